/*
 * Draws a filled overlay with a round hole. On each draw it fills a canvas-sized bitmap with a
 * colour resource, clears a circle of the given radius to transparency, and copies the bitmap onto
 * the canvas. A height or width of zero falls back to the canvas size on the first draw.
 */
package com.solrebex.drawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import com.solrebex.R;

public class CircleImageDrawable extends Drawable {
    private final Paint mPaint = new Paint();
    private final int mRadius;
    private Context mContext;
    private int mHeight = 0;
    private int mWidth = 0;
    public CircleImageDrawable(Context context, int radius,int h,int w) {

        mRadius = radius;
        mContext = context;
        mHeight = h;
        mWidth = w;
    }

    @Override
    public void draw(Canvas canvas) {

        Bitmap bitmap;
        try{
            // A new bitmap is allocated on every draw; if memory runs out, the frame is skipped
            // and nothing is drawn.
            bitmap = Bitmap.createBitmap(canvas.getWidth(),canvas.getHeight(), Bitmap.Config.ARGB_8888);
        }catch (java.lang.OutOfMemoryError e){
            return;
        }
        Canvas temp = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mContext.getResources().getColor(R.color.white01));
        temp.drawRect(0, 0, temp.getWidth(), temp.getHeight(), paint);
        Paint transparent = new Paint();
        transparent.setColor(mContext.getResources().getColor(android.R.color.transparent));
        // CLEAR zeroes the pixels under the circle whatever the paint's colour, which punches the
        // hole.
        transparent.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Once filled in, these values are kept, so later draws on a canvas of another size still
        // centre on the first size.
        if(mHeight == 0){
            mHeight = temp.getHeight();
        }
        if(mWidth == 0){
            mWidth = temp.getWidth();
        }
        // Integer division: a width of 101 gives a centre x of 50.
        temp.drawCircle((mWidth)/2, mHeight/2, mRadius, transparent);
        canvas.drawBitmap(bitmap, 0, 0, mPaint);

    }

    @Override
    public void setAlpha(int alpha) {
        // Empty.
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Empty.
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
