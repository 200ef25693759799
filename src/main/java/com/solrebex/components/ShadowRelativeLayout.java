/*
 * Paints a plain or blurred rectangle, offset from one child, as that child's shadow. The
 * constructor reads the colour, offsets, blur flag and target view id from XML attributes.
 * onLayout works out the rectangle from the target's position after each layout. onDraw then
 * paints it; a ViewGroup's onDraw runs before its children are drawn, so the shadow lies beneath
 * them.
 */
package com.solrebex.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.solrebex.R;

public class ShadowRelativeLayout extends RelativeLayout {
	
	Paint mPaint  			= null;
	Rect mRect		      	= null;
	int mShadowColor 		= 0;
	int mShadowDx	  		= 0;
	int mShadowDy	  		= 0;
	int mViewID				= 0;
	boolean mShadowBlur		= false;
	
	public ShadowRelativeLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		mPaint = new Paint();
		mRect = new Rect();
		
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ShadowRelativeLayout, 0, 0);
           
        try
        {
        	// -1 when the attribute is absent, which makes onLayout use the first child.
        	mViewID = a.getResourceId(R.styleable.ShadowRelativeLayout_shadowBaseView, -1);
            // defaults are resolved from resources, not the raw resource ids
            mShadowColor = a.getColor(R.styleable.ShadowRelativeLayout_shadowColour, context.getResources().getColor(R.color.shadowColor));
            int defaultDepth = context.getResources().getDimensionPixelOffset(R.dimen.shadowDepth);
            // Both offsets default to the same shadowDepth dimension, so the shadow is shifted
            // equally on both axes unless the attributes set otherwise.
            mShadowDx = a.getDimensionPixelOffset(R.styleable.ShadowRelativeLayout_shadowDx, defaultDepth);
            mShadowDy = a.getDimensionPixelOffset(R.styleable.ShadowRelativeLayout_shadowDy, defaultDepth);
            mShadowBlur = a.getBoolean(R.styleable.ShadowRelativeLayout_shadowIsBlurred, false);
        } finally 
        {
            a.recycle();
        }
        
        mPaint.setColor(mShadowColor);
        
        if (mShadowBlur)
        {
        	mPaint.setAntiAlias(true);
	        // A blur mask filter is not drawn on hardware-accelerated canvases, hence the software
	        // layer for this view.
	        mPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
	        setSoftwareLayer();
        }
	    
	    // ViewGroups skip onDraw by default; without this call the shadow would never be painted.
	    setWillNotDraw(false);
	}

    private void setSoftwareLayer() 
    {
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }
    
	@Override
	protected void onDraw(Canvas canvas) 
	{
		if (!mRect.isEmpty())
			canvas.drawRect(mRect, mPaint);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		View view = null;
		
		if (mViewID == -1)
			view = getChildAt(0);
			
		else
			view = findViewById(mViewID);
		
		// A missing, invisible or gone target empties the rectangle, and onDraw then draws
		// nothing.
		if (view != null && view.getVisibility() == View.VISIBLE)
		{
			// Child bounds are in this layout's coordinates: a child at (10, 20, 110, 70) with
			// offsets of 4 and 4 gives a shadow at (14, 24, 114, 74).
			mRect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
			mRect.offset(mShadowDx, mShadowDy);
		}
		else
			mRect.setEmpty();
			
	}
}
