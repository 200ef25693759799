package com.solrebex.components;

import android.widget.ListView;

/**
 * ListView helpers.
 */
public class ListViewHelper {

    /**
     * Scrolls smoothly until the item at position is offset pixels below the list's top.
     */
    public static void smoothScrollToPositionFromTop(ListView listView, int position, int offset) {
        listView.smoothScrollToPositionFromTop(position, offset);
    }
}
