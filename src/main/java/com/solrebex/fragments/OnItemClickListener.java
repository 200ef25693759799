package com.solrebex.fragments;

import android.view.View;

/**
 * Listener for item click events
 */
public interface OnItemClickListener<T> {

    /**
     * An item was clicked.
     * 
     * @param container
     *            the view that was clicked
     * @param item
     *            the object for the click
     */
    public void onItemClick(View container, T item);
}
