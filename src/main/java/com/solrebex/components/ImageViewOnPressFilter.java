package com.solrebex.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.solrebex.R;

/**
 * ImageView which shows Filter on press of a view.
 */
public class ImageViewOnPressFilter extends ImageView {

    private boolean mEnabled = true;
    private boolean mShow = false;
    /**
     * ARGB black at alpha 0x77, so the filter darkens without hiding the image.
     */
    private static final int DEFAULT_COLOR = 0x77000000;
    private int mFilter;

    /**
     * ImageView which shows Filter on press of a view.
     * 
     * @param context
     * @param attrs
     */
    public ImageViewOnPressFilter(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.ImageViewOnPressFilter);
        // Attribute indices: 1 is enabled, 2 is always show, 0 is the filter color.
        mEnabled = a.getBoolean(R.styleable.ImageViewOnPressFilter_pressFilterEnabled, true);
        mShow = a.getBoolean(R.styleable.ImageViewOnPressFilter_pressFilterShown, false);
        mFilter = a.getColor(R.styleable.ImageViewOnPressFilter_pressFilterColor,
                DEFAULT_COLOR);
        a.recycle();
    }

    /**
     * ImageView which shows Filter on press of a view.
     * 
     * @param context
     */
    public ImageViewOnPressFilter(Context context) {
        this(context, null);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // mEnabled gates only press handling. The setImage* overrides still apply the filter when
        // mShow is set.
        if (mEnabled && getDrawable() != null) {
            // mShow keeps the filter on even when the view is not pressed.
            if (pressed || mShow) {
                showFilter();
            } else {
                getDrawable().clearColorFilter();
                invalidate();
            }
        }
    }

    @Override
    public void setImageResource(int resId) {
        // A newly set image carries no filter, so it is reapplied after every image change while
        // mShow is set.
        super.setImageResource(resId);
        if (mShow) {
            showFilter();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mShow)
            showFilter();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (mShow)
            showFilter();
    }

    /**
     * Applies the filter color over the ImageView source, if a drawable is set.
     */
    protected void showFilter() {
        if (getDrawable() != null) {
            // SRC_ATOP tints only where the image has pixels; transparent areas stay clear.
            getDrawable().setColorFilter(mFilter, PorterDuff.Mode.SRC_ATOP);
            invalidate();
        }
    }
}
