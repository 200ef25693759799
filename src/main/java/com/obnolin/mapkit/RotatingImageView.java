/*
 * Shows a bitmap that turns with the map. setBitmap or a size change draws the bitmap scaled down
 * and centred on a canvas the size of the container. Each render call compares the viewpoint's
 * rotation with the stored one, and on a change posts a matrix update that rotates the image about
 * the view centre. Priority is 0 for every instance, so compareTo ranks all of them as equal.
 */
package com.obnolin.mapkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

import fim.inMAP.Renderable;
import fim.inMAP.Viewpoint;
import fim.projection.Projection;
import fim.rendering.GraphicsContext;

class RotatingImageView extends ImageView implements Renderable {
    RotatingImageView(Context context) {
        super(context);
        configure(context);
    }

    private void configure(Context context) {
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    public int comparePriority(Renderable other) {
        return 0;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public int compareTo(Renderable another) {
        return comparePriority(another);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Redraws the bitmap for the new size, then rotates about the new centre using the stored
        // rotation.
        updateImage(w, h);
        applyRotation(w, h);
    }

    public void setBitmap(Bitmap bitmap, int containerWidth, int containerHeight) {
        this.bitmap = bitmap;
        updateImage(containerWidth, containerHeight);
    }

    private Bitmap bitmap;

    private void updateImage(int containerWidth, int containerHeight) {
        // Before layout the size is zero, so nothing is drawn. onSizeChanged calls this again once
        // the size is known.
        if (containerWidth < 1 || containerHeight < 1) {
            return;
        }
        if (bitmap == null) {
            setImageBitmap(null);
        } else {
            setImageBitmap(scaleBitmapToFit(bitmap, containerWidth, containerHeight));
        }
    }

    // Scales the bitmap so that its diagonal fits the smaller side, so it never clips while rotating
    private static Bitmap scaleBitmapToFit(Bitmap originalBitmap, int dstWidth, int dstHeight) {
        int originalBitmapWidth = originalBitmap.getWidth();
        int originalBitmapHeight = originalBitmap.getHeight();

        double hypotenuse = Math.sqrt(originalBitmapWidth * originalBitmapWidth + originalBitmapHeight * originalBitmapHeight);
        // Example: a 300 by 400 bitmap has a hypotenuse of 500. In a 1000 by 800 container the
        // scale is 800/500 = 1.6, which gives 480 by 640 placed at left 260 and top 80.
        double scaleAmount = Math.min(dstWidth, dstHeight) / hypotenuse;

        int scaledWidth = (int) (originalBitmapWidth * scaleAmount);
        int scaledHeight = (int) (originalBitmapHeight * scaleAmount);

        int left = (dstWidth - scaledWidth) / 2;
        int top = (dstHeight - scaledHeight) / 2;

        Rect rectDest = new Rect(left, top, left + scaledWidth, top + scaledHeight);

        Bitmap destinationBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Canvas destinationCanvas = new Canvas(destinationBitmap);
        destinationCanvas.drawBitmap(originalBitmap, null, rectDest, new Paint());
        return destinationBitmap;
    }


    private int rotation = 0; // radians * 32768

    @Override
    public void render(Viewpoint view, GraphicsContext gc, Projection projection) {
        // Only a changed rotation queues any work, so unchanged frames cost nothing here.
        if(view.getRotation() != rotation) {
            rotation = view.getRotation();
            // post runs the update on the view's UI thread, and reads the width and height when it
            // runs rather than now.
            post(new Runnable() {
                @Override
                public void run() {
                    applyRotation(getWidth(), getHeight());
                    invalidate();
                }
            });
        }
    }

    /** Rotates the image by the current rotation about the centre of a width by height view. */
    private void applyRotation(int width, int height) {
        Matrix matrix = new Matrix();
        double cx = width/2d;
        double cy = height/2d;
        // Matrix.setRotate takes degrees, so the stored rotation is converted before the matrix
        // turns about (cx, cy).
        double angle = rotation*180.0/102943.70807283034;
        matrix.setRotate((float)angle, (float)cx, (float)cy);
        setImageMatrix(matrix);
    }
}
