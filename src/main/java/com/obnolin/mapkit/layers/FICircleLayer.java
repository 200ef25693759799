package com.obnolin.mapkit.layers;

import com.obnolin.mapkit.FasterMapViewLayer;

import java.util.List;

/**
 * The FICircleLayer object defines the interface of a layer that can
 * display circles at given map coordinates. It provides methods for
 * adding or removing circles, and to get all circles that are
 * currently stored in the circle layer. Circle layers can also have
 * minimum and maximum scale values assigned to them. These are used to
 * make circles only visible at specific zooming levels. All scales are
 * defined as a fraction, e.g. 0.25 is a quarter scale.
 */


public interface FICircleLayer extends FasterMapViewLayer {
	/**
	 * Default lower scale bound, used by the implementation's constructor; below it circles are
	 * not drawn. Scales are fractions, so 0.0000125 is 1:80,000.
	 */
	public static final double	DEFAULT_MIN_SCALE	= 0.0000125;
	/**
	 * Effectively no upper bound. Converted by scaleToScaleFactor it becomes infinite for any
	 * density above about 1e-6, so no scale factor exceeds it.
	 */
	public static final double	DEFAULT_MAX_SCALE	= Double.MAX_VALUE;

	/**
	 * Adds a new circle to the layer. The circle is passed as parameter.
	 */
	public void addCircle(FICircle circle);

	/**
	 * Add multiple circles at once.
	 * 
	 */
	public void addCircles(FICircle[] circles);

	/**
	 * Removes all circles from the layer.
	 */
	public void removeAllCircles();

	/**
	 * Removes an existing circle. The circle is passed as parameter.
	 */
	public void removeCircle(FICircle circle);

	/**
	 * Removes multiple circles at once.
	 */
	public void removeCircles(FICircle[] circles);

	/**
	 * This defines the minimum scale at which circles shall be shown.
	 */
	public void setMinScale(double minScale);

	/**
	 * This defines the maximum scale at which circles shall be shown.
	 */
	public void setMaxScale(double maxScale);

	/**
	 * This returns the minimum scale at which circles will be shown.
	 */
	public double getMinScale();

	/**
	 * This returns the maximum scale at which circles will be shown.
	 */
	public double getMaxScale();

	/**
	 * Returns a list of all circles currently stored in the layer.
	 */
	public List<FICircle> getCircleList();
}
