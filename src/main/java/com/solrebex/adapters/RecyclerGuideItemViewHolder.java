/*
 * Wraps a row view for a merged RecyclerView sub-adapter and binds guide items by casting the item
 * view to GuideGridItemView, so it must be built around such a view.
 */
package com.solrebex.adapters;

import android.view.View;

import com.solrebex.views.GuideGridItemView;

import me.mvdw.recyclerviewmergeadapter.adapter.RecyclerViewSubAdapter;

public class RecyclerGuideItemViewHolder extends RecyclerViewSubAdapter.ViewHolder {
    public static RecyclerGuideItemViewHolder newInstance(View parent) {
        return new RecyclerGuideItemViewHolder(parent);
    }

    public RecyclerGuideItemViewHolder(View itemView) {
        super(itemView);
    }

    public void setItem(GuideRecyclerBaseAdapter.GuideItem item, String guideID) {
        GuideGridItemView itemView = (GuideGridItemView)this.itemView;
        itemView.setItem(item, guideID);
    }
}
