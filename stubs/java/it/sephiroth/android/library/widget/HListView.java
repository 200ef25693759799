/*
 * Stand-in for it.sephiroth.android.library.widget.HListView of the HListView library, which no registry
 * serves: a horizontal list. It lays out one child per adapter item from left to right, scrolls by
 * dragging, refills when the adapter's data changes and fires item clicks on a tap.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a child for every adapter item, lays the children out in a row and scrolls them by touch
 * drag, telling the scroll listener about touch-scroll and idle states and about the visible
 * range. Unlike the library's HListView, which like ListView makes views only for the items on
 * screen and recycles them through a pool, this stub builds all items at once and rebuilds them
 * all on each data change.
 */
public class HListView extends AbsHListView {
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };
    private final List<Integer> mChildTypes = new ArrayList<Integer>();
    private final int mTouchSlop;
    private ListAdapter mAdapter;
    private int mContentWidth;
    private float mDownX;
    private float mLastX;
    private boolean mDragging;

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        removeAllViews();
        mChildTypes.clear();
        scrollTo(0, 0);
        fill();
    }

    /** Makes one child per item, handing the old child of the same view type back to getView. */
    private void fill() {
        List<View> old = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            old.add(getChildAt(i));
        }
        List<Integer> oldTypes = new ArrayList<Integer>(mChildTypes);
        removeAllViews();
        mChildTypes.clear();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            int type = mAdapter.getItemViewType(i);
            // An old child goes back to getView only when it sat at the same position with the
            // same view type; there is no recycle pool as in the library.
            boolean reuse = i < old.size() && type >= 0 && oldTypes.get(i) == type;
            View child = mAdapter.getView(i, reuse ? old.get(i) : null, this);
            addView(child);
            mChildTypes.add(type);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight();
        int height = 0;
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChildWithMargins(child, unspecified, 0, heightMeasureSpec, 0);
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                width += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                height = Math.max(height, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            }
        }
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                x += lp.leftMargin;
                int top = getPaddingTop() + lp.topMargin;
                child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                x += child.getMeasuredWidth() + lp.rightMargin;
            }
        }
        mContentWidth = x + getPaddingRight();
        scrollToClamped(getScrollX());
        reportVisibleItems();
    }

    private void scrollToClamped(int x) {
        scrollTo(Math.max(0, Math.min(x, mContentWidth - getWidth())), 0);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        reportVisibleItems();
    }

    private void reportVisibleItems() {
        int first = -1;
        int visible = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getRight() > getScrollX() && child.getLeft() < getScrollX() + getWidth()) {
                first = first < 0 ? i : first;
                visible++;
            }
        }
        reportScroll(Math.max(first, 0), visible, getChildCount());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = mLastX = ev.getX();
            mDragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            startDragIfMoved(ev.getX());
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = x;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(x);
                if (mDragging) {
                    scrollToClamped(getScrollX() + (int) (mLastX - x));
                    mLastX = x;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    clickItemAt((int) x + getScrollX(), (int) ev.getY());
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                // On lift the state goes straight to idle, since there is no fling here, unlike
                // the library, which keeps scrolling after a fast drag and reports
                // SCROLL_STATE_FLING.
                reportScrollStateChange(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                break;
        }
        return true;
    }

    private void startDragIfMoved(float x) {
        if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) {
            mDragging = true;
            mLastX = x;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            reportScrollStateChange(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        }
    }

    private void clickItemAt(int x, int y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom() && mAdapter.isEnabled(i)) {
                performItemClick(child, i, mAdapter.getItemId(i));
                return;
            }
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
