package com.solrebex.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Interface for the RecyclerView.Adapter to add sticky headers capabilities.
 *
 * @param <T> ViewHolder that will be used to display section headers.
 */
public interface StickyHeaderAdapter<T extends RecyclerView.ViewHolder> {

    /**
     * Returns Header ID for the adapter position.
     */
    long getHeaderId(int position);

    /**
     * Creates a new header View
     */
    T onCreateHeaderViewHolder(ViewGroup parent);

    /**
     * Updates the header view to reflect the header IDs of the adapter position
     */
    void onBindHeaderViewHolder(T viewholder, int position);
}
