/*
 * Horizontal scroll view whose width is capped at a maximum, 500 px unless set. After each
 * measure, it shows the attached gradient view only while its first child is wider than itself,
 * and hides it otherwise.
 */
package com.solrebex.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

import java.lang.ref.WeakReference;

/**
 * HorizontalScrollView that can show an overscroll gradient view while its content is wider
 * than itself.
 */
public class BoundedHorizontalScrollView extends HorizontalScrollView {
    private int mMaxWidth = 500;
    /**
     * Held weakly, so the scroll view does not keep the gradient alive; once it is collected, the
     * visibility step is skipped.
     */
    private WeakReference<View> mOverscrollGradient = null;

    public BoundedHorizontalScrollView(Context context) {
        super(context);
    }

    public BoundedHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public BoundedHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setMaxWidth(int width) {
        mMaxWidth = width;
        requestLayout();
    }
    
    public void setOverScrollGradient(View gradient) {
        mOverscrollGradient = new WeakReference<View>(gradient);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size is capped and the parent's mode is kept, so an offer of 800 becomes 500.
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                Math.min(View.MeasureSpec.getSize(widthMeasureSpec), mMaxWidth),
                View.MeasureSpec.getMode(widthMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mOverscrollGradient != null && mOverscrollGradient.get() != null) {
            // INVISIBLE rather than GONE keeps the gradient's space in its parent's layout.
            mOverscrollGradient.get().setVisibility(canScroll() ? View.VISIBLE : View.INVISIBLE);
        }
    }
    
    private boolean canScroll() {
        View child = getChildAt(0);
        // Compares widths measured in this pass, so it has to run after super.onMeasure.
        return child != null && child.getMeasuredWidth() > getMeasuredWidth();
    }
}
