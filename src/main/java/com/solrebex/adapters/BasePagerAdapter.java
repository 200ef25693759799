package com.solrebex.adapters;

import android.content.Context;

import java.util.List;

public abstract class BasePagerAdapter<T> extends RecyclingPagerAdapter {

    private List<T> mItems;
    private Context mContext;

    /**
     * Constructor.
     *
     * @param context Context
     * @param items   List
     */
    public BasePagerAdapter(Context context,
                            List<T> items) {
        this.mContext = context;
        this.set(items);
    }

    /**
     * Replaces the current list and notifies about the data set change.
     *
     * @param items List
     */
    public void set(List<T> items) {
        // The list is kept by reference, not copied, so later changes to it show up after the next
        // notify. It must be non-null before getCount() is called.
        this.mItems = items;
        notifyDataSetChanged();
    }

    /**
     * Returns the context.
     *
     * @return Context
     */
    protected Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    public T get(int position) {
        return mItems.get(position);
    }
}
