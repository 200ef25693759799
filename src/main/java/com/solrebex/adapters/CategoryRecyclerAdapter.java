/*
 * Feeds a copied list of CategoryModel items into CategoryItemRecyclerViewHolder rows and hands
 * each new holder the current click listener. setCategories must run before the RecyclerView asks
 * for a count, since mObjects starts null.
 */
package com.solrebex.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.solrebex.R;
import com.solrebex.fragments.OnItemClickListener;
import com.solrebex.models.CategoryModel;

import java.util.ArrayList;
import java.util.List;

public class CategoryRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater mLayoutInflater;
    private List<CategoryModel> mObjects;
    private OnItemClickListener<CategoryModel> mOnClickListener;

    public CategoryRecyclerAdapter(Context context) {
        mLayoutInflater = LayoutInflater.from(context);
    }

    public void setCategories(List<CategoryModel> items) {
        // Copies the list so later changes by the caller do not reach the adapter; observers are
        // not notified here.
        this.mObjects = new ArrayList<>(items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // The listener is read at each holder creation, so setItemClickListener should run before
        // rows are created.
        return CategoryItemRecyclerViewHolder.newInstance(mLayoutInflater.inflate(R.layout.categories_item, parent, false), getItemClickListener());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 int position) {
        CategoryItemRecyclerViewHolder recyclerHolder = (CategoryItemRecyclerViewHolder) holder;
        CategoryModel category = this.getItem(position);
        recyclerHolder.setItem(category);
    }

    public void setItemClickListener(OnItemClickListener<CategoryModel> onClickListener) {
        mOnClickListener = onClickListener;
    }

    public CategoryModel getItem(int position) {
        // Positions past the end give null, which setItem tolerates.
        return (position < mObjects.size()) ? mObjects.get(position) : null;
    }

    private OnItemClickListener<CategoryModel> getItemClickListener() {
        return mOnClickListener;
    }

    @Override
    public int getItemCount() {
        return mObjects.size();
    }
}
