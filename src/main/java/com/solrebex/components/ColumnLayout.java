/*
 * Lays children side by side on a grid of equal columns separated by a fixed gutter. Each child's
 * LayoutParams give the column it starts in, how many columns it spans and whether it keeps the
 * gutters on its left and right. onMeasure and onLayout turn these into pixels through
 * getColumnWidth and getLeftPosition. The column width is the width minus padding and one gutter,
 * divided by the column count, and every child gets the full inner height. An optional dashed
 * overlay marks the column edges.
 */
package com.solrebex.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.solrebex.R;

/**
 * Splits the content of the layout in to a given number of columns.  The actual width is determined
 * by dividing the content space by the number of columns.
 * 
 * Children will be arranged in a column fashion.
 */
public class ColumnLayout extends ViewGroup {
    private static final String TAG = "ColumnLayout";

    // Defaults
    private static final int DEFAULT_COLUMNS = 4;
    private static final int DEFAULT_SPACING = 0;
    private static final boolean DEFAULT_DEBUG = false;
    
    // Debugging layout
    private static final Paint paint = new Paint();
    static { 
        // Shared by all instances: semi-transparent red, stroked with 5 px dashes and 5 px gaps.
        paint.setARGB(200, 255, 0, 0); 
        paint.setStyle(Paint.Style.STROKE); 
        paint.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 0)); 
    }
    
    private int mColumns = DEFAULT_COLUMNS;
    private int mSpacing = DEFAULT_SPACING;
    private boolean mLayoutDebug = DEFAULT_DEBUG;
    /**
     * Column width from the last measure pass; onLayout works out its own value from the final
     * bounds.
     */
    private int mColumnWidth = 0;
    
    public ColumnLayout(Context context) {
        super(context);
    }
    
    public ColumnLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColumnLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // Process attributes
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ColumnLayout);
        // The container's attributes and the children's LayoutParams attributes both come from the
        // ColumnLayout styleable.
        mColumns = a.getInt(R.styleable.ColumnLayout_columnCount, DEFAULT_COLUMNS);
        mSpacing = a.getDimensionPixelSize(R.styleable.ColumnLayout_columnSpacing, DEFAULT_SPACING);
        mLayoutDebug = a.getBoolean(R.styleable.ColumnLayout_columnsDebug, DEFAULT_DEBUG);
        a.recycle();
    }
    
    public int getColumns() {
        return mColumns;
    }
    
    /**
     * Only redraws; sizes change the next time the view is measured and laid out.
     */
    public void setColumns(int columns) {
        mColumns = columns;
        invalidate();
    }
    
    public int getSpacing() {
        return mSpacing;
    }
    
    public void setSpacing(int spacing) {
        mSpacing = spacing;
        invalidate();
    }
    
    public int getColumnWidth() {
        return mColumnWidth;
    }
    
    /**
     * Pixel width of a span for the given params, based on the column width from the last measure.
     */
    public int getColumnWidth(LayoutParams params) {
        return params.getColumnWidth(mColumnWidth, mSpacing);
    }
    
    /**
     * Children are repositioned on every layout pass. Each child gets the full height inside the
     * vertical padding.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int contentWidth = right - left;
        // For example, 1000 px wide with no padding, 20 px spacing and 4 columns gives (1000 - 20)
        // / 4 = 245. Each column carries its own left gutter, so the one gutter subtracted is the
        // gap after the last column.
        int columnWidth = (contentWidth - mSpacing - getPaddingLeft() - getPaddingRight()) / mColumns;
        
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // The top and bottom are the padding edges in local coordinates, so each child spans
            // the full inner height.
            onLayoutChild(child, columnWidth, getPaddingTop(), bottom - top - getPaddingBottom());
        }
    }
    
    protected void onLayoutChild(View child, int columnWidth, int top, int bottom) {
        LayoutParams params = (LayoutParams) child.getLayoutParams();
        // With 245 px columns and 20 px spacing, a child with left 1, cols 2 and both spacing
        // flags set starts at 1*245+20 = 265. It is 2*245-20 = 470 wide, so it ends at 735, the
        // end of column 2's content.
        int left = params.getLeftPosition(columnWidth, mSpacing) + getPaddingLeft();
        int right = left + params.getColumnWidth(columnWidth, mSpacing);
        child.layout(left, top, right, bottom);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        // Determine dimensions of content
        int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int contentHeight = MeasureSpec.getSize(heightMeasureSpec);
        int heightWithoutPadding = contentHeight - getPaddingTop() - getPaddingBottom();
        
        // Allocate space for spacing
        int count = getChildCount();
        // Same formula as onLayout, but based on the spec size, which includes padding.
        mColumnWidth = Math.round((contentWidth - mSpacing - getPaddingLeft() - getPaddingRight()) / mColumns);
        
        // Measure each view
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Every child is measured exactly, to its span width and the inner height.
            onMeasureChild(child, heightWithoutPadding, widthMeasureSpec, heightMeasureSpec);           
        }
        
        // Figure out actual dimensions
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            setMeasuredDimension(contentWidth, contentHeight);
        } else {
            // Determine maximum bounds
            int height = 0;
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                int bottom = child.getBottom();
                if (bottom > height) {
                    height = bottom;
                }
            }
            // Specify dimensions
            setMeasuredDimension(contentWidth, height);
        }
    }
    
    /**
     * The two specs are passed along but not used here; only the span width and the inner height
     * matter.
     */
    protected void onMeasureChild(View child, int heightWithoutPadding, int widthMeasureSpec, int heightMeasureSpec) {
        LayoutParams params = (LayoutParams) child.getLayoutParams();
        int columnWidth = getColumnWidth(params);
        int width = MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(heightWithoutPadding, MeasureSpec.EXACTLY);
        child.measure(width, height);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children, so the overlay lies on top of them.
        if (mLayoutDebug) {
            drawColumnOverlay(canvas);
        }
    }
    
    protected void drawColumnOverlay(Canvas canvas) {
        Path path = new Path();
        buildDebugPaths(path);
        canvas.drawPath(path, paint);
    }
    
    /**
     * Draws lines at both padding edges and at the start and end of each column's content. With
     * 245 px columns and 20 px spacing, column 1 runs from 265 to 490.
     */
    protected void buildDebugPaths(Path path) {
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        int margin = mSpacing;
        int startPadding = getPaddingLeft();
        int endPadding = width - getPaddingRight();
        path.moveTo(startPadding, 0);
        path.lineTo(startPadding, height);
        for (int i = 0; i < mColumns; i++) {
            int start = mColumnWidth * i + margin + startPadding;
            int end = mColumnWidth + start - margin;
            path.moveTo(start, 0);
            path.lineTo(start, height);
            path.moveTo(end, 0);
            path.lineTo(end, height);
        }
        path.moveTo(endPadding, 0);
        path.lineTo(endPadding, height);
    }
    
    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }
    
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }
    
    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }
    
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }
    
    public static class LayoutParams extends ViewGroup.LayoutParams {
        
        private static final int DEFAULT_LEFT = 0;
        private static final int DEFAULT_COLS = 1;
        private static final boolean DEFAULT_SPACE_LEFT = true;
        private static final boolean DEFAULT_SPACE_RIGHT = true;
        
        /** What column to start in */
        public int left = DEFAULT_LEFT;
        
        /** How many columns to span */
        public int cols = DEFAULT_COLS;
        
        /** Whether to include spacing to the left */
        public boolean spaceLeft = DEFAULT_SPACE_LEFT;
        
        /** Whether to include spacing to the right */
        public boolean spaceRight = DEFAULT_SPACE_RIGHT;
        
        /**
         * Default params fill the parent, start in column 0, span one column and keep both
         * gutters.
         */
        public LayoutParams() {
            super(MATCH_PARENT, MATCH_PARENT);
        }
        
        public LayoutParams(int width, int height) {
            super(width, height);
        }
        
        /**
         * The superclass reads width and height; the column attributes are read here.
         */
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            
            // Process attributes
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColumnLayout);
            left = a.getInt(R.styleable.ColumnLayout_columnLayoutLeft, DEFAULT_LEFT);
            cols = a.getInt(R.styleable.ColumnLayout_columnLayoutSpan, DEFAULT_COLS);
            spaceLeft = a.getBoolean(R.styleable.ColumnLayout_columnSpacingLeft, DEFAULT_SPACE_LEFT);
            spaceRight = a.getBoolean(R.styleable.ColumnLayout_columnSpacingRight, DEFAULT_SPACE_RIGHT);
            a.recycle();
        }
        
        /**
         * Column fields keep their defaults. generateLayoutParams passes an argument whose static
         * type is ViewGroup.LayoutParams, so Java picks this overload even when the source is a
         * ColumnLayout.LayoutParams.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
        
        public LayoutParams(LayoutParams source) {
            super(source);
            
            // Copy additional properties
            left = source.left;
            cols = source.cols;
            spaceLeft = source.spaceLeft;
            spaceRight = source.spaceRight;
        }
        
        /**
         * spaceRight removes one gutter from the span, and a false spaceLeft adds one back. Two
         * 245 px columns with 20 px spacing give 470 with both flags set and 510 with neither.
         */
        protected int getColumnWidth(int natural, int spacing) {
            int width = cols * natural;
            if (spaceRight) {
                width -= spacing;
            }
            if (!spaceLeft) {
                width += spacing;
            }
            return width;
        }
        
        /**
         * With spaceLeft the child starts after its column's gutter; otherwise it starts at the
         * column's outer edge.
         */
        protected int getLeftPosition(int natural, int spacing) {
            int left = this.left * natural;
            if (spaceLeft) {
                left += spacing;
            }
            return left;
        }
    }
}
