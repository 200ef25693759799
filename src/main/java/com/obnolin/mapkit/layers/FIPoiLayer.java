package com.obnolin.mapkit.layers;

import com.obnolin.mapkit.FIAnnotation;
import com.obnolin.mapkit.FasterMapViewLayer;
import com.obnolin.mapkit.Point;

import java.util.List;

/**
 * Layer of FIAnnotation points of interest. Besides scale limits it carries the icon anchor, a
 * fixed icon rotation in radians, and the rendering order. ORDER_AS_ADDED is 0 and the other
 * ORDER_ values are distinct powers of two (1, 2, 4, 8), so each occupies its own bit. Whatever is
 * drawn later appears on top, which is how the ordering descriptions below express their effect.
 */
public interface FIPoiLayer extends FasterMapViewLayer {
	/**
	 * Indicates that POIs in this layer should be rendered using the order they
	 * were added to the layer.
	 */
	public final static int ORDER_AS_ADDED = 0;
	/**
	 * Indicates that POIs in this layer should be rendered in order top to
	 * bottom. This renders POIs with a low vertical (i.e. Y) offset first, so
	 * POIs lower on the screen appear on top.
	 */
	public final static int ORDER_Y_ASCENDING = 1;
	/**
	 * Indicates that POIs in this layer should be rendered in order bottom to
	 * top. This renders POIs with a high vertical (i.e. Y) offset first, so
	 * POIs higher on the screen appear on top.
	 */
	public final static int ORDER_Y_DESCENDING = 2;

	/**
	 * Indicates that POIs in this layer should be rendered in order left to
	 * right. This renders POIs with a low horizontal (i.e. X) offset last
	 * regardless of their vertical position.
	 */
	public final static int ORDER_X_ASCENDING = 4;
	/**
	 * Indicates that POIs in this layer should be rendered in order right to
	 * left. This renders POIs with a high horizontal (i.e. X) offset last
	 * regardless of their vertical position.
	 */
	public final static int ORDER_X_DESCENDING = 8;

	/**
	 * Same default as the circle and polygon layers: 0.0000125 is a 1:80,000 scale. Below the
	 * minimum scale POIs are not shown. Pass MIN_SCALE_ALWAYS_VISIBLE, which is 0, to remove this
	 * lower bound.
	 */
	public final static double DEFAULT_MIN_SCALE = 0.0000125;
	/**
	 * Double.MAX_VALUE, the same value as MAX_SCALE_ALWAYS_VISIBLE, so by default there is no
	 * upper bound. A finite maximum such as 0.001 would hide POIs at scales larger than 1:1,000.
	 */
	public final static double DEFAULT_MAX_SCALE = Double.MAX_VALUE;

	/**
	 * A minimum scale to be used with POI layers to indicate that their POIs
	 * should always appear, regardless of how far the user is zoomed in.
	 */
	public final static double MIN_SCALE_ALWAYS_VISIBLE = 0;
	/**
	 * A maximum scale to be used with POI layers to indicate that their POIs
	 * should always appear, regardless of how far the user is zoomed out.
	 */
	public final static double MAX_SCALE_ALWAYS_VISIBLE = Double.MAX_VALUE;

	/**
	 * Adds a new POI to the layer. The POI is passed as a parameter.
	 */
	public void addPoi(FIAnnotation poi);

	/**
	 * Add multiple POIs at once.
	 * 
	 * @param pois
	 */
	public void addPois(FIAnnotation[] pois);

	/**
	 * Removes all POIs from the layer.
	 */
	public void removeAllPois();

	/**
	 * Removes an existing POI. The POI is passed as a parameter.
	 */
	public void removePoi(FIAnnotation poi);

	/**
	 * Removes multiple POIs at once.
	 */
	public void removePois(FIAnnotation[] pois);

	/**
	 * This defines the minimum scale at which POIs shall be shown. See the
	 * MIN_SCALE_ALWAYS_VISIBLE definition above for more information on usage.
	 */
	public void setMinScale(double minScale);

	/**
	 * This defines the maximum scale at which POIs shall be shown. See the
	 * MAX_SCALE_ALWAYS_VISIBLE definition above for more information on usage.
	 */
	public void setMaxScale(double maxScale);

	/**
	 * This returns the minimum scale at which POIs will be shown.
	 */
	public double getMinScale();

	/**
	 * This returns the maximum scale at which POIs will be shown.
	 */
	public double getMaxScale();

	/**
	 * Returns a list of all POIs currently stored in the layer.
	 * 
	 * @return A List object of FIAnnotation objects.
	 */
	public List<FIAnnotation> getPoiList();

	/**
	 * Defines the point on each POI's bitmap that should be used to anchor the
	 * POI to its geographic position.
	 * 
	 * The anchor is specified in the coordinate system of the POI's bitmap with
	 * (0.0, 0.0) representing the top left pixel, and (1.0, 1.0) representing
	 * the bottom right pixel.
	 * 
	 * Common values include (0.5, 0.5) for the center, (0.5, 1.0) for bottom
	 * center, and (0.0, 0.5) for the center-left edge.
	 * 
	 */
	public void setIconCenterPoint(Point point);

	/**
	 * Rotates POI rendering by a fixed value. The amount of rotation is
	 * specified in radians, and may be negative.
	 */
	public void setIconAngle(double angle);

	/**
	 * Defines the order in which FIAnnotations in this layer should be
	 * rendered. Possible values are:
	 * 
	 * <UL>
	 * <LI>ORDER_AS_ADDED: the first POI added to the layer is rendered first,
	 * followed by all other POIs in the order they were added.
	 * <LI>ORDER_Y_ASCENDING: POIs lower on the screen appear on top of POIs
	 * higher on the screen
	 * <LI>ORDER_Y_DESCENDING: POIs higher on the screen appear on top of POIs
	 * lower on the screen
	 * <LI>ORDER_X_ASCENDING: POIs further left appear on top of POIs further
	 * right, regardless of their height on the screen
	 * <LI>ORDER_X_DESCENDING: POIs further right appear on top of POIs further
	 * left, regardless of their height on the screen
	 * </UL>
	 * 
	 * @param order
	 */
	public void setRenderingOrder(int order);

	/**
	 * There are many cases where FIAnnotation ordering is a complicated value
	 * computed from more than one variable. For example, when simple stacking
	 * with ORDER_AS_ADDED is undesirable, an order can be defined that orders
	 * POIs first by ORDER_X_ASCENDING and then by ORDER_Y_ASCENDING value. In
	 * these cases, it may be desirable for whatever anchor position is defined
	 * on the icon-bitmap to be ignored for the purpose of determining POI
	 * rendering order.
	 * 
	 * @param _ignore
	 */
	public void setIgnoreIconCenterAdjustmentWhenSorting(boolean _ignore);
}
