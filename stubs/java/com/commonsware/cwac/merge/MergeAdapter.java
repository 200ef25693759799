/*
 * Stand-in for com.commonsware.cwac.merge.MergeAdapter (CWAC Merge), which no registry serves: a
 * ListAdapter that shows its pieces, whole adapters and single views, one after another. Positions,
 * items, ids and view types are mapped to the piece that holds them; a change in a piece adapter is
 * passed on. Single views (labels, headers) are not enabled as items and are never recycled.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {
    private final List<Object> mPieces = new ArrayList<Object>();
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };
    private int mLocalPosition;

    public void addView(View view) {
        mPieces.add(view);
        notifyDataSetChanged();
    }

    public void addAdapter(ListAdapter adapter) {
        mPieces.add(adapter);
        adapter.registerDataSetObserver(mObserver);
        notifyDataSetChanged();
    }

    private static int countOf(Object piece) {
        return piece instanceof View ? 1 : ((ListAdapter) piece).getCount();
    }

    /** The piece that holds the position; sets mLocalPosition to the position within it. */
    private Object pieceAt(int position) {
        for (Object piece : mPieces) {
            int count = countOf(piece);
            if (position < count) {
                mLocalPosition = position;
                return piece;
            }
            position -= count;
        }
        throw new IndexOutOfBoundsException("No item at position " + position);
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Object piece : mPieces) {
            count += countOf(piece);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        Object piece = pieceAt(position);
        return piece instanceof View ? piece : ((ListAdapter) piece).getItem(mLocalPosition);
    }

    @Override
    public long getItemId(int position) {
        Object piece = pieceAt(position);
        return piece instanceof View ? position : ((ListAdapter) piece).getItemId(mLocalPosition);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object piece = pieceAt(position);
        return piece instanceof View ? (View) piece
                : ((ListAdapter) piece).getView(mLocalPosition, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (Object piece : mPieces) {
            if (piece instanceof ListAdapter) {
                count += ((ListAdapter) piece).getViewTypeCount();
            }
        }
        return Math.max(count, 1);
    }

    /** A piece adapter's types follow those of the adapters before it. */
    @Override
    public int getItemViewType(int position) {
        int offset = 0;
        for (Object piece : mPieces) {
            int count = countOf(piece);
            if (position < count) {
                if (piece instanceof View) {
                    return IGNORE_ITEM_VIEW_TYPE;
                }
                int type = ((ListAdapter) piece).getItemViewType(position);
                return type < 0 ? type : offset + type;
            }
            position -= count;
            if (piece instanceof ListAdapter) {
                offset += ((ListAdapter) piece).getViewTypeCount();
            }
        }
        throw new IndexOutOfBoundsException("No item at position " + position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        Object piece = pieceAt(position);
        return piece instanceof ListAdapter && ((ListAdapter) piece).isEnabled(mLocalPosition);
    }
}
