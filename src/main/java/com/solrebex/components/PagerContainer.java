package com.solrebex.components;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds a ViewPager (its first child) narrower than itself, so the neighbouring pages show at the
 * sides. Touches anywhere in the container go to the pager, and the pager's scroll progress is
 * handed to its adapter when the adapter implements OnPageScrolled.
 */
public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {

    /**
     * Implemented by a pager adapter that follows the scrolling of its pages.
     */
    public interface OnPageScrolled {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
    }

    private ViewPager mPager;
    private final Point mCenter = new Point();
    private final Point mInitialTouch = new Point();

    public PagerContainer(Context context) {
        super(context);
        init();
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The side pages are drawn outside the pager's bounds.
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPager = (ViewPager) getChildAt(0);
        mPager.addOnPageChangeListener(this);
    }

    public ViewPager getViewPager() {
        return mPager;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCenter.x = w / 2;
        mCenter.y = h / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A touch that starts outside the pager is moved into the pager's centre, so the side
        // pages can be dragged and tapped too.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mInitialTouch.x = (int) ev.getX();
                mInitialTouch.y = (int) ev.getY();
            default:
                ev.offsetLocation(mCenter.x - mInitialTouch.x, mCenter.y - mInitialTouch.y);
                break;
        }
        return mPager.dispatchTouchEvent(ev);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The side pages lie outside the pager, so the container redraws them.
        invalidate();
        PagerAdapter adapter = mPager.getAdapter();
        if (adapter instanceof OnPageScrolled) {
            ((OnPageScrolled) adapter).onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
