/*
 * Draws the circular image scaled by one factor on both axes about the view's centre, and redraws
 * whenever setScaleBoth changes that factor.
 */
package com.solrebex.components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class ScalableCircularImageView extends CircularImageView
{
	private float scale = 1f;
	
	public ScalableCircularImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ScalableCircularImageView(Context context)
	{
		this(context, null);
	}

	public void setScaleBoth(float scale)
	{
		this.scale = scale;
		invalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		int w = getWidth();
		int h = getHeight();
		
		// Scaling about (w/2, h/2) keeps the centre fixed: in a 100-pixel view at scale 0.5 the
		// image spans 25 to 75 on each axis, and the view's bounds stay unchanged.
		canvas.scale(scale, scale, w/2, h/2);
		super.onDraw(canvas);
	}
}
