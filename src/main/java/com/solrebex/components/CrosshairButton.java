/*
 * A button with a LocationDrawable background that exposes three independent custom drawable
 * states: out of bounds, location failed and in progress. Each setter stores its flag and calls
 * refreshDrawableState. Android then calls onCreateDrawableState again and passes the new state
 * set to the background drawable.
 */
package com.solrebex.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.solrebex.R;
import com.solrebex.drawables.LocationDrawable;

public class CrosshairButton extends Button {

	private boolean mOutOfBounds = false;

	private boolean mLocationFailed = false;

	private boolean mInProgress = false;

	/**
	 * Custom attribute merged into the drawable state while the matching flag is true.
	 */
	private static final int[] STATE_OUT_OF_BOUNDS = {
		R.attr.state_outofbounds
	};

	private static final int[] STATE_LOCATION_FAILED = {
		R.attr.state_locationfailed
	};

	private static final int[] STATE_IN_PROGRESS = {
		R.attr.state_inprogress
	};

	public CrosshairButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LocationDrawable drawable = new LocationDrawable(context);
		setBackgroundDrawable(drawable);
	}

	public void setOutOfBounds(boolean outOfBoundsFlag) {
		mOutOfBounds = outOfBoundsFlag;
		refreshDrawableState();
	}

	public boolean getOutOfBounds() {
		return mOutOfBounds;
	}

	public void setLocationFailed(boolean locationFailedFlag) {
		mLocationFailed = locationFailedFlag;
		refreshDrawableState();
	}

	public boolean getLocationFailed() {
		return mLocationFailed;
	}

	public void setInProgress(boolean inProgressFlag) {
		mInProgress = inProgressFlag;
		refreshDrawableState();
	}

	public boolean getInProgress() {
		return mInProgress;
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Reserves three extra slots, one per custom state, because mergeDrawableStates writes
		// into the given array and all three flags may be true at once.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);

		if (mOutOfBounds) {
			mergeDrawableStates(drawableState, STATE_OUT_OF_BOUNDS);
		}

		if (mLocationFailed) {
			mergeDrawableStates(drawableState, STATE_LOCATION_FAILED);
		}

		if (mInProgress) {
			mergeDrawableStates(drawableState, STATE_IN_PROGRESS);
		}

		return drawableState;
	}
}
