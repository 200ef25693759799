package com.solrebex.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import com.solrebex.Dimensions;

import it.sephiroth.android.library.widget.HListView;

/**
 * The app's horizontal list (travelers, guide cards, the cities index), an HListView.
 * An adapter that sizes its items from the list's width (Dimensions.OnParentMeasure) gets it here.
 */
public class HorizontalListView extends HListView {

    private Dimensions mDimensions;

    public HorizontalListView(Context context) {
        super(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mDimensions = null;
        super.setAdapter(adapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mDimensions = Dimensions.handOn(getAdapter(), mDimensions, MeasureSpec.getSize(widthMeasureSpec), 0);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
