package com.solrebex.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.solrebex.Dimensions;

/**
 * A GridView of cards (cities, categories). An adapter that sizes its items from the grid's width
 * and columns (Dimensions.OnParentMeasure) gets them here; inside a scrolling parent, which leaves
 * the height open, the grid is as tall as all its rows.
 */
public class CardGridView extends GridView {

    private Dimensions mDimensions;

    public CardGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mDimensions = null;
        super.setAdapter(adapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mDimensions = Dimensions.handOn(getAdapter(), mDimensions,
                getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), getNumColumns());
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
