package com.solrebex.fragments;

import android.view.View;

/**
 * Listener for place item click events
 */
public interface OnPlaceItemClickListener<T> {

    /**
     * An item was clicked.
     * 
     * @param container
     *            the view that was clicked
     * @param item
     *            the object for the click
     * @param openDetails
     *            true to open the item's details
     */
    public void onPlaceItemClick(View container, T item, boolean openDetails);
}
