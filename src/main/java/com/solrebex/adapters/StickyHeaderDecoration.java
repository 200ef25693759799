/*
 * Sticky section headers for a RecyclerView, drawn by an item decoration instead of as rows.
 * getItemOffsets reserves a gap the height of the header above each section's first row, and
 * onDrawOver paints the header into that gap, or at the top for the first visible row. Both go
 * through getHeader, which keeps one view holder per header ID, binds it to the position and
 * measures it to the list's width. A section starts wherever a row's header ID differs from the
 * previous row's.
 */
package com.solrebex.adapters;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws section headers from a StickyHeaderAdapter above the first row of each section, and keeps
 * the current section's header pinned to the top of the list until the next one pushes it away.
 * A header ID of -1 means the row has no header. enabledHeader(false) hides all headers.
 */
@SuppressWarnings("unchecked")
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    private static final long NO_HEADER_ID = -1;

    private final StickyHeaderAdapter mAdapter;
    /**
     * One holder per distinct header ID. It is created on first use, kept for the decoration's
     * lifetime and rebound on every getHeader call.
     */
    private final Map<Long, RecyclerView.ViewHolder> mHeaders = new HashMap<Long, RecyclerView.ViewHolder>();
    private boolean mEnabled = true;

    public StickyHeaderDecoration(StickyHeaderAdapter adapter) {
        mAdapter = adapter;
    }

    public void enabledHeader(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // The top offset equals the header's height, so onDrawOver has an empty band above the row
        // to draw into.
        if (mEnabled && position != RecyclerView.NO_POSITION && isFirstOfSection(position)) {
            outRect.set(0, getHeader(parent, position).getHeight(), 0, 0);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (!mEnabled) {
            return;
        }
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // The first visible child is always handled, even in mid-section, because its
            // section's header is the one that stays pinned.
            if (position == RecyclerView.NO_POSITION || (i > 0 && !isFirstOfSection(position))) {
                continue;
            }
            long headerId = mAdapter.getHeaderId(position);
            if (headerId == NO_HEADER_ID) {
                continue;
            }
            View header = getHeader(parent, position);
            // This places the header in the band left by getItemOffsets. For a first child in
            // mid-section the value is negative, and it is clamped to 0 below.
            int top = child.getTop() - header.getHeight();
            if (i == 0) {
                // Pinned to the top, and pushed up by the next section's header.
                top = Math.max(0, top);
                for (int j = 1; j < count; j++) {
                    View next = parent.getChildAt(j);
                    int nextPosition = parent.getChildAdapterPosition(next);
                    if (nextPosition != RecyclerView.NO_POSITION && isFirstOfSection(nextPosition)
                            && mAdapter.getHeaderId(nextPosition) != headerId) {
                        // The next header is drawn at next.getTop() minus one height, so the
                        // pinned header stops just above it. With height 40 and next.getTop() 60,
                        // top is -20, and the pinned header slides off as the next one rises.
                        top = Math.min(top, next.getTop() - 2 * header.getHeight());
                        break;
                    }
                }
            }
            int save = canvas.save();
            canvas.translate(child.getLeft(), top);
            header.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    private boolean isFirstOfSection(int position) {
        long headerId = mAdapter.getHeaderId(position);
        // For header IDs 5, 5, 7, positions 0 and 2 start sections and position 1 does not.
        return headerId != NO_HEADER_ID && (position == 0 || headerId != mAdapter.getHeaderId(position - 1));
    }

    /**
     * The header view of the position's section, bound to it and laid out to the list's width.
     */
    private View getHeader(RecyclerView parent, int position) {
        long headerId = mAdapter.getHeaderId(position);
        RecyclerView.ViewHolder holder = mHeaders.get(headerId);
        if (holder == null) {
            holder = mAdapter.onCreateHeaderViewHolder(parent);
            mHeaders.put(headerId, holder);
        }
        mAdapter.onBindHeaderViewHolder(holder, position);

        View header = holder.itemView;
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        // The height is unspecified so the header takes its wrapped height. getChildMeasureSpec
        // subtracts the list's padding.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(),
                lp != null ? lp.width : ViewGroup.LayoutParams.MATCH_PARENT);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(),
                lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT);
        header.measure(childWidth, childHeight);
        // The header is laid out at the origin. onDrawOver places it with a canvas translate
        // instead.
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        return header;
    }
}
