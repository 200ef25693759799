/*
 * Renders a text glyph, usually from an icon font, scaled to fill its bounds' height minus padding
 * and centred vertically by the first character's measured bounds. The text, paint, padding and
 * intrinsic size live in an IconState that serves as the ConstantState. Drawables built from that
 * state share its Paint and padding Rect, so colour or typeface changes on one show in the others.
 */
package com.solrebex.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class IconDrawable extends Drawable {
    private static final String TAG = "IconDrawable";

    public IconDrawable() {
        this(null);
    }

    public IconDrawable(IconState state) {
        mState = new IconState(state);
    }


    @Override
    public void draw(final Canvas canvas) {
        final Rect bounds = getBounds();
        final Rect dim = new Rect();
        final Rect padding = mState.getPadding();

        // getPadding treats absent padding as zero on every side.
        int height = bounds.height() - padding.top - padding.bottom;

        // Resize font to fit vertically
        mState.mPaint.setTextSize(height);
        // Only the first character is measured, so the text must hold at least one character.
        mState.mPaint.getTextBounds(mState.mText, 0, 1, dim);

        // Baseline that centres the first glyph vertically within the padded area
        float y = dim.height() - dim.bottom + (height - dim.height()) / 2.0f;

        // With a padded height of 40 and glyph bounds from top -30 to bottom 2, y is 32 - 2 + 4 =
        // 34, so the glyph spans 4 to 36 of the 40 px before the bounds and padding offsets are
        // added.
        canvas.drawText(mState.mText, bounds.left + padding.left, bounds.top + y + padding.top, mState.mPaint);
    }

    /**
     * Sets only the reported intrinsic size that layouts read; draw scales the glyph to the actual
     * bounds instead.
     */
    public void setSize(int size) {
        mState.mIntrinsicWidth = size;
        mState.mIntrinsicHeight = size;
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return mState.mIntrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mState.mIntrinsicHeight;
    }

    public void setText(final String text) {
        mState.mText = text;
    }

    public void setColor(final int color) {
        mState.mPaint.setColor(color);
    }


    public void setTypeface(final Typeface type) {
        mState.mPaint.setTypeface(type);
    }

    @Override
    public void setAlpha(final int alpha) {
        mState.mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        mState.mPaint.setColorFilter(cf);
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | mState.mChangingConfigurations;
    }

    @Override
    public ConstantState getConstantState() {
        // Stores the framework's changing configurations in the state before handing it out, so
        // the state reports them too.
        mState.mChangingConfigurations = super.getChangingConfigurations();
        return mState;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setPadding(Rect padding) {
        if (padding == null) {
            mState.mPadding = null;
        }
        else {
            if (mState.mPadding == null) {
                mState.mPadding = new Rect();
            }
            // The argument is copied into the state's own Rect, so later changes to the caller's
            // Rect have no effect here.
            mState.mPadding.set(padding);
        }
        invalidateSelf();
    }

    static final class IconState extends ConstantState {
        private int mChangingConfigurations;

        private String mText = "\u2713";
        private Paint mPaint;

        private int mIntrinsicWidth;
        private int mIntrinsicHeight;
        private Rect mPadding;

        /**
         * A copy shares the source's Paint and padding Rect by reference, while intrinsic size is
         * not carried over. A null source builds a new anti-aliased, left-aligned fill Paint.
         */
        IconState(IconState state) {
            if (state != null) {
                mText = state.mText;
                mPaint = state.mPaint;
                mPadding = state.mPadding;
            } else {
                mPaint = new Paint();
                mPaint.setAntiAlias(true);
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setTextAlign(Paint.Align.LEFT);
            }
        }

        private Rect getPadding() {
            return mPadding == null ? new Rect() : mPadding;
        }

        @Override
        public Drawable newDrawable() {
            return new IconDrawable(this);
        }

        @Override
        public int getChangingConfigurations() {
            return mChangingConfigurations;
        }
    }

    private IconState mState;
}
