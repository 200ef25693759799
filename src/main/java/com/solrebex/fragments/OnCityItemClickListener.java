package com.solrebex.fragments;

import android.view.View;

/**
 * Listener for city item click events
 */
public interface OnCityItemClickListener<T> {

    /**
     * An item was clicked.
     * 
     * @param container
     *            the view that was clicked
     * @param city
     *            the city object for the click
     */
    public void onCityItemClick(View container, T city);
}
