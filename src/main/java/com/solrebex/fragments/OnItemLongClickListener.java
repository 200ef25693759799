package com.solrebex.fragments;

import android.view.View;

/**
 * Listener for item long click events
 */
public interface OnItemLongClickListener<T> {

    /**
     * An item was long clicked.
     * 
     * @param v
     *            the view of the item
     * @param item
     *            the object for the click
     * @return true if handled otherwise false.
     */
    boolean onItemLongClick(View v, T item);
}
