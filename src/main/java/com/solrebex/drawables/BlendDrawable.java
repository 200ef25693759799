/*
 * Composites two drawables: the source drawable is drawn straight onto the target canvas, then the
 * destination drawable, rendered into a cached ARGB bitmap the size of the bounds, is drawn over
 * it through a Porter-Duff transfer mode. Both drawables get this drawable's bounds on every draw,
 * and the bitmap is rebuilt only when the bounds' width or height changes.
 */
package com.solrebex.drawables;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class BlendDrawable extends Drawable {

    private final Paint mPaint = new Paint();
    private final PorterDuff.Mode mBlendMode;
    private final Rect mDstRect;
    private final Drawable mSrcDrawable;
    private final Drawable mDstDrawable;
    /**
     * Offscreen copy of the destination drawable, reused across draws while its size still matches
     * the bounds.
     */
    private Bitmap mBitmap;

    public BlendDrawable(Drawable src, Drawable dst, PorterDuff.Mode mode) {
        mBlendMode = mode;
        mDstRect = new Rect();
        mSrcDrawable = src;
        mDstDrawable = dst;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mSrcDrawable != null && mDstDrawable != null) {

            copyBounds(mDstRect);
            mSrcDrawable.setBounds(mDstRect);
            mDstDrawable.setBounds(mDstRect);
            mSrcDrawable.draw(canvas);
            // Bitmap.createBitmap rejects a zero width or height, so with empty bounds only the
            // source is shown.
            if (mDstRect.isEmpty()) {
                return;
            }


            if (mBitmap == null || (mBitmap.getWidth() != mDstRect.width())
                    || (mBitmap.getHeight() != mDstRect.height())) {
                mBitmap = Bitmap.createBitmap(mDstRect.width(), mDstRect.height(), Bitmap.Config.ARGB_8888);
                Canvas bitmapCanvas = new Canvas(mBitmap);
                // Shifting by the bounds' origin moves the destination, whose bounds are in canvas
                // coordinates, to the bitmap's top-left; bounds (10, 20, 110, 70) give a 100×50
                // bitmap drawn from (0, 0).
                bitmapCanvas.translate(-mDstRect.left, -mDstRect.top);
                mDstDrawable.draw(bitmapCanvas);
            }

            final PorterDuffXfermode xfer = new PorterDuffXfermode(mBlendMode);
            mPaint.setXfermode(xfer);

            final Rect srcRect = new Rect(0, 0, mDstRect.width(), mDstRect.height());
            canvas.drawBitmap(mBitmap, srcRect, mDstRect, mPaint);
        }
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
