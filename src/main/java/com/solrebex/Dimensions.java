package com.solrebex;

import android.content.Context;
import android.util.TypedValue;
import android.widget.Adapter;
import android.widget.BaseAdapter;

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
	 * Hands a holder's measured width and columns to its adapter when the adapter sizes its items
	 * from them and they differ from the last ones handed on, then has the items bound again at the
	 * new size. Returns the dimensions now in force.
	 */
	public static Dimensions handOn(Adapter adapter, Dimensions last, int width, int columns)
	{
		if (!(adapter instanceof OnParentMeasure) || (last != null && last.width == width && last.columns == columns))
			return last;
		Dimensions dimensions = new Dimensions(width, columns);
		((OnParentMeasure) adapter).onParentMeasure(dimensions);
		((BaseAdapter) adapter).notifyDataSetChanged();
		return dimensions;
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
