/*
 * Stand-in for me.mvdw.recyclerviewmergeadapter.adapter.RecyclerViewMergeAdapter (RecyclerViewMergeAdapter
 * library), which no registry serves: a RecyclerView adapter that shows its pieces, whole adapters and
 * single views, one after another. Positions and view types are mapped to the piece that holds them, and a
 * change in a piece adapter is passed on.
 */
package me.mvdw.recyclerviewmergeadapter.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class RecyclerViewMergeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<Object> mPieces = new ArrayList<Object>();
    // A merged view type is an index into these: the piece that owns it and the piece's own type.
    private final List<Object> mTypeOwners = new ArrayList<Object>();
    private final List<Integer> mTypeLocal = new ArrayList<Integer>();
    private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            notifyDataSetChanged();
        }
    };
    private int mLocalPosition;

    public void addView(View view) {
        mPieces.add(view);
        notifyDataSetChanged();
    }

    public void addAdapter(RecyclerView.Adapter adapter) {
        addAdapter(mPieces.size(), adapter);
    }

    /** Puts the adapter at the index among the pieces (adapters and views). */
    public void addAdapter(int index, RecyclerView.Adapter adapter) {
        mPieces.add(index, adapter);
        adapter.registerAdapterDataObserver(mObserver);
        notifyDataSetChanged();
    }

    public void removeAdapter(RecyclerView.Adapter adapter) {
        if (mPieces.remove(adapter)) {
            adapter.unregisterAdapterDataObserver(mObserver);
            notifyDataSetChanged();
        }
    }

    /** The adapter at the index among the pieces, or null when that piece is a view. */
    public RecyclerView.Adapter getSubAdapter(int index) {
        Object piece = mPieces.get(index);
        return piece instanceof RecyclerView.Adapter ? (RecyclerView.Adapter) piece : null;
    }

    private static int countOf(Object piece) {
        return piece instanceof View ? 1 : ((RecyclerView.Adapter) piece).getItemCount();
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
    public int getItemCount() {
        int count = 0;
        for (Object piece : mPieces) {
            count += countOf(piece);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        Object piece = pieceAt(position);
        int local = piece instanceof View ? 0 : ((RecyclerView.Adapter) piece).getItemViewType(mLocalPosition);
        for (int type = 0; type < mTypeOwners.size(); type++) {
            if (mTypeOwners.get(type) == piece && mTypeLocal.get(type) == local) {
                return type;
            }
        }
        mTypeOwners.add(piece);
        mTypeLocal.add(local);
        return mTypeOwners.size() - 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Object owner = mTypeOwners.get(viewType);
        if (owner instanceof View) {
            return new RecyclerViewSubAdapter.ViewHolder((View) owner);
        }
        return ((RecyclerView.Adapter) owner).onCreateViewHolder(parent, mTypeLocal.get(viewType));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object piece = pieceAt(position);
        if (piece instanceof RecyclerView.Adapter) {
            ((RecyclerView.Adapter) piece).onBindViewHolder(holder, mLocalPosition);
        }
    }
}
