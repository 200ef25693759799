package com.solrebex;

import android.content.Context;
import android.util.TypedValue;

/**
 * The measured width of a parent and its number of columns, handed to the adapters that size their
 * items from them.
 */
public class Dimensions
{
	public int width;
	public int columns;

	public interface OnParentMeasure
	{
		void onParentMeasure(Dimensions dimensions);
	}

	public Dimensions(int width, int columns)
	{
		this.width = width;
		this.columns = columns;
	}

	public int calculateItemWidth(int columns)
	{
		return columns > 0 ? width / columns : width;
	}

	/**
	 * The height for the width at the ratio (width / height) given as a float dimension resource.
	 */
	public static int heightOfRatio(Context context, int width, int ratioDimenRes)
	{
		TypedValue value = new TypedValue();
		context.getResources().getValue(ratioDimenRes, value, true);
		return Math.round(width / value.getFloat());
	}
}
