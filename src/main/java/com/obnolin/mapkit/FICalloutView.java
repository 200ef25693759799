/*
 * Shows a callout bubble above an annotation on a FasterMapView, using the drawable resolved by
 * the name bubble as its background. setAnnotation stores the annotation and its icon offset, and
 * updateLayout then turns them into layout params anchored at the annotation's position.
 */
package com.obnolin.mapkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import unnamed.LogFacade;

/**
 * This class displays the information about a particular FIAnnotation
 * 
 */
public class FICalloutView extends LinearLayout {

	FIAnnotation annotation;
	OffsetPoint offset;
	private int bubbleWidth;
	private int backgroundResId;

	/**
	 * Creates a new CalloutView
	 * 
	 * @param context
	 */
	public FICalloutView(Context context) {
		super(context);
		resolveBackground(context);
		applyBackground(context);
	}

	public FICalloutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		resolveBackground(context);
		applyBackground(context);
	}

	void setAnnotation(FIAnnotation ann, OffsetPoint offs) {
		this.annotation = ann;
		this.offset = offs;
	}

	/**
	 * Skipped without an annotation, because computeLayoutParams reads the annotation's position.
	 */
	void updateLayout() {
		if (annotation != null)
			setLayoutParams(computeLayoutParams());
	}

	private void resolveBackground(Context context) {
		backgroundResId = ImageResourceResolver.getDrawableResourceId("bubble", context);
	}

	private void applyBackground(Context context) {
		try {
			setBackgroundResource(backgroundResId);

			// The bitmap is decoded only to learn the bubble width used for centring. If decoding
			// or the resource fails, bubbleWidth stays 0 and the bubble is not shifted left.
			Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), backgroundResId);
			if (bmp != null)
				bubbleWidth = bmp.getWidth();
		} catch (Throwable t) {
			LogFacade.log("FasterMapView missing callout background image");
		}
	}

	/**
	 * getHeight is 0 until the view has been laid out. Example: with bubble width 200, height 80
	 * and icon offsetY 40, the offsets are -100 and -100. An anchor point of (10, 35) with offsetX
	 * 20 then adds 0 and 15, giving -100 and -85.
	 */
	FasterMapView.LayoutParams computeLayoutParams() {
		int xOffset = 0;
		int yOffset = 0;

		// left x
		xOffset -= bubbleWidth / 2;

		// bottom y
		yOffset -= getHeight();

		// offset y including icon
		if (offset != null)
			yOffset -= offset.offsetY / 2;

		// shift by the icon's anchor point
		if (offset != null && offset.point != null) {
			int extraXOffset = offset.offsetX / 2 - offset.point.x;
			int extraYOffset = offset.offsetY / 2 - offset.point.y;
			xOffset -= extraXOffset;
			yOffset -= extraYOffset;
		}

		GeoPoint point = new GeoPoint(
				annotation.getPosition().latitude,
				annotation.getPosition().longitude);
		return new FasterMapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, point, xOffset, yOffset, Gravity.BOTTOM
						| Gravity.LEFT);
	}
}
