/*
 * Shows categories in a grid and reports taps as category clicks. setCategories copies the list.
 * On the first call it creates a CategoryListAdapter and registers this view for item clicks; on
 * later calls it hands the copy to the existing adapter. A tap looks up the CategoryModel at that
 * position and passes its ID and plural name to the listener.
 */
package com.solrebex.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.solrebex.R;
import com.solrebex.adapters.CategoryListAdapter;
import com.solrebex.adapters.PlaceGridAdapter;
import com.solrebex.models.CategoryModel;

import java.util.ArrayList;
import java.util.List;

public class CategoryGridView extends FrameLayout implements AdapterView.OnItemClickListener {

    private static final int LAYOUT = R.layout.category_grid_view;
    private PlaceGridAdapter.Listener mListener;
    private GridView grid;

    public CategoryGridView(Context context, PlaceGridAdapter.Listener listener) {
        super(context);
        this.mListener = listener;
        init(context);
    }

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(LAYOUT, this, true);
        grid = (GridView) findViewById(R.id.category_grid);
    }

    /**
     * Copying means later changes to the caller's list don't reach the adapter; categories must be
     * non-null. Any adapter already on the grid must be a CategoryListAdapter, or the cast throws.
     */
    public void setCategories(List<CategoryModel> categories) {
        List<CategoryModel> list = new ArrayList<>(categories);
        if (grid != null) {
            CategoryListAdapter adapter = (CategoryListAdapter) grid.getAdapter();
            if (adapter == null) {
                adapter = new CategoryListAdapter(getContext(), R.layout.categories_grid_item, list, true);
                grid.setAdapter(adapter);
                grid.setOnItemClickListener(this);
            } else
                adapter.set(list);
        }
    }

    /**
     * Taps are ignored when no listener was given.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListener != null) {
            CategoryModel category = (CategoryModel) parent.getItemAtPosition(position);
            mListener.onCategoryClick(view, category.getID(), category.getPluralName());
        }
    }
}
