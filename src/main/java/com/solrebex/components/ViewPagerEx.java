package com.solrebex.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off (a map page needs the drags for itself). Pages can
 * still be changed with setCurrentItem while swiping is off.
 */
public class ViewPagerEx extends ViewPager {

    private boolean mSwipeEnabled = true;

    public ViewPagerEx(Context context) {
        super(context);
    }

    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableSwipe() {
        mSwipeEnabled = true;
    }

    public void disableSwipe() {
        mSwipeEnabled = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mSwipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mSwipeEnabled && super.onTouchEvent(event);
    }
}
