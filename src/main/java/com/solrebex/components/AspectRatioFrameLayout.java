/*
 * Frame layout that takes a width-to-height ratio from XML, code or a resource and forces an exact
 * size from one measured side. With no ratio set, it measures like a plain FrameLayout.
 */
package com.solrebex.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.solrebex.R;

public class AspectRatioFrameLayout extends FrameLayout {
	/**
	 * Width divided by height; zero by default.
	 */
	double mAspectRatio = 0;
	
	/**
	 * This constructor reads no attributes, so the ratio stays 0 until it is set.
	 */
	public AspectRatioFrameLayout(Context context) {
	    super(context);
    }
	public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
	}
	public AspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	/**
	 * Takes effect on the next measure pass.
	 */
	public void setAspectRatio(double ratio) {
		mAspectRatio = ratio;
	}
	
	public void setAspectRatioResource(int id) {
		TypedValue ratio = new TypedValue();
		// Passing true follows resource references to the final value, which getFloat then reads
		// as a float.
		getResources().getValue(id, ratio, true);
		mAspectRatio = ratio.getFloat();
	}

	/**
	 * A ratio of zero or less falls back to the default measurement.
	 */
	public double getAspectRatio() {
		return mAspectRatio;
	}
	
	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioFrameLayout);
		mAspectRatio = a.getFloat(R.styleable.AspectRatioFrameLayout_aspectRatio, 0);
		a.recycle();
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mAspectRatio <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
			int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

			int width = measuredWidth;
			int height = measuredHeight;

			// When one side is zero, it is derived from the other: a ratio of 2 and a width of 400
			// give a height of 200.
			if (measuredWidth > 0 && measuredHeight == 0) {
				height = (int) (measuredWidth / mAspectRatio);
			} else if (measuredHeight > 0 && measuredWidth == 0) {
				width = (int) (measuredHeight * mAspectRatio);
			} else if (mAspectRatio > 1){
				height  = (int) (measuredWidth / mAspectRatio);
			} else if (mAspectRatio < 1){
				width  = (int) (measuredHeight * mAspectRatio);
			} else if (mAspectRatio == 1){
				height  = measuredWidth;
			}
			// Both sides go down as EXACTLY, so the children are laid out inside the forced box.
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}
}
