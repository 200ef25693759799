/*
 * A Switch with empty on and off labels, the download thumb and track drawables, and an extra
 * in-progress drawable state. setInProgress flips that state, checks the switch and refreshes the
 * drawable state. onCreateDrawableState adds the in-progress state only while the switch is
 * checked, so the drawables can give it its own look. Before Jelly Bean, the thumb and track are
 * written into Switch's fields by reflection.
 */
package com.solrebex.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Switch;

import com.solrebex.R;

import java.lang.reflect.Field;

public class DownloadSwitchButton extends Switch
{
	private static final String TAG = "DownloadSwitchButton";
	private static final int THUMB = R.drawable.switch_download_thumb;
	private static final int TRACK = R.drawable.switch_download_track;
	private static final int[] STATE_IN_PROGRESS = {R.attr.state_inprogress};
	private boolean mInProgress = false;

	public DownloadSwitchButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	protected void init(Context context, AttributeSet attrs) {
		setTextOn("");
		setTextOff("");
		Resources res = context.getResources();
		setThumbDrawable(res.getDrawable(THUMB));
		setTrackDrawable(res.getDrawable(TRACK));
	}

	public void setInProgress(boolean inProgress)
	{
		// Only a change of the flag has an effect, and it checks the switch even when progress is
		// turned off.
		if (this.mInProgress != inProgress)
		{
			this.mInProgress = inProgress;
			this.setChecked(true);
			refreshDrawableState();
		}
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace)
	{
		// One extra slot is reserved so the merge has room for the in-progress state.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + STATE_IN_PROGRESS.length);
		if (mInProgress && this.isChecked())
		{
			mergeDrawableStates(drawableState, STATE_IN_PROGRESS);
		}
		return drawableState;
	}

	@Override
	public void setTrackDrawable(Drawable drawable) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
			super.setTrackDrawable(drawable);
		} else {
			invokeSetDrawable(this, drawable, "mTrackDrawable");
		}
	}

	@Override
	public void setThumbDrawable(Drawable drawable) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
			super.setThumbDrawable(drawable);
		} else {
			invokeSetDrawable(this, drawable, "mThumbDrawable");
		}
	}

	private void invokeSetDrawable(Object obj, Drawable drawable, String declaredFieldName) {
		try {
			Class<Switch> stopClass = Switch.class;//Class containing declared fields
			Class clazz = obj.getClass();//Child class

			//Traverse until we get to declaringClass
			 while (clazz != stopClass) {
				 clazz = clazz.getSuperclass();
				 if ( clazz == Object.class ) break;
			 }
			if (clazz == stopClass) {
				Field f;
				f = clazz.getDeclaredField(declaredFieldName);
				// Only the field is assigned; nothing else is called on the view.
				f.setAccessible(true);
				f.set(obj, drawable);
			}
		} catch (NoSuchFieldException e) {
			// Failures are printed and ignored, which leaves the previous drawable in place.
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
}
