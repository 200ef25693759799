/*
 * Animates an image view's colour saturation between two values over 600 ms by setting a new
 * colour-matrix filter on every frame. The animation is its own listener and, when it ends with a
 * target of full saturation, clears the view's image.
 */
package com.solrebex.components;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

public class DesaturateAnimation extends Animation implements Animation.AnimationListener {
	
    private final ImageView mView;
    private final float mFromSaturate;
    private final float mToSaturate;
    private final ColorMatrix mMatrix;
    private ColorMatrixColorFilter mFilter;    


    public DesaturateAnimation(ImageView view, float fromSaturate, float toSaturate) {
        mView = view;
        mFromSaturate = fromSaturate;
        mToSaturate = toSaturate;
        mMatrix = new ColorMatrix();
        setDuration(600);
        setAnimationListener(this);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend by interpolated time: going from 0 to 1, time 0.25 gives 0.25. Saturation 0
        // is grayscale and 1 leaves colours unchanged.
        float saturate = mFromSaturate + (mToSaturate - mFromSaturate) * interpolatedTime;
        mMatrix.setSaturation(saturate);
        mFilter = new ColorMatrixColorFilter(mMatrix);            
        mView.setColorFilter(mFilter);
        mView.invalidate();
    }

	public void onAnimationEnd(Animation animation) {
		// Exact float comparison, so only a target of precisely 1.0f clears the drawable.
		if(mToSaturate == 1.0f) {
			mView.setImageDrawable(null);
		}
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {		
	}
}
