package com.solrebex.fragments;

/**
 * Listener for the back presses
 */
public interface OnBackPressedListener {

    /**
     * Receive the back pressed call.
     * 
     * @return true if handled otherwise false.
     */
    public boolean onBackPressed();

}
