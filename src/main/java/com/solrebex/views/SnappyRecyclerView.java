package com.solrebex.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal RecyclerView that comes to rest with a card aligned to its left edge: when a
 * scroll ends, it settles on the card that shows more than half of itself. Each scroll state
 * change is reported to the listener.
 */
public class SnappyRecyclerView extends RecyclerView {

    public interface SnappyRecyclerViewListener {
        void onSnappyRecyclerViewScrollStateChanged();
    }

    private SnappyRecyclerViewListener mListener = null;

    public SnappyRecyclerView(Context context) {
        super(context);
    }

    public SnappyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSnappyRecyclerViewScrollListener(SnappyRecyclerViewListener listener) {
        mListener = listener;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);

        if (state == SCROLL_STATE_IDLE && getChildCount() > 0) {
            View first = getChildAt(0);
            int left = first.getLeft() - getPaddingLeft();
            // More than half of the first card scrolled out: settle on the next one. At either end
            // of the list there is nothing to settle.
            int dx = (-left > first.getWidth() / 2) ? first.getRight() - getPaddingLeft() : left;
            if (dx != 0 && canScrollHorizontally(dx)) {
                smoothScrollBy(dx, 0);
            }
        }

        if (mListener != null) {
            mListener.onSnappyRecyclerViewScrollStateChanged();
        }
    }
}
