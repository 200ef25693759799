package com.solrebex.components;

import android.content.Context;
import android.util.AttributeSet;

import it.sephiroth.android.library.widget.HListView;

/**
 * The app's horizontal list (travelers, guide cards, the cities index), an HListView.
 */
public class HorizontalListView extends HListView {

    public HorizontalListView(Context context) {
        super(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
