/*
 * Stand-in for me.mvdw.recyclerviewmergeadapter.adapter.RecyclerViewSubAdapter (RecyclerViewMergeAdapter
 * library), which no registry serves: a RecyclerView adapter meant as a piece of a
 * RecyclerViewMergeAdapter, with its view holder base.
 */
package me.mvdw.recyclerviewmergeadapter.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class RecyclerViewSubAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
