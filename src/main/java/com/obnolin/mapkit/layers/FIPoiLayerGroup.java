package com.obnolin.mapkit.layers;

import com.obnolin.mapkit.FasterMapViewLayer;

/**
 * Groups POI layers so their POIs are sorted together for rendering, using the ORDER_ values
 * defined in FIPoiLayer.
 */
public interface FIPoiLayerGroup extends FasterMapViewLayer {
	/**
	 * POIs of layers added here are interleaved across layers according to the group's rendering
	 * order.
	 */
	public void addLayer(FIPoiLayer layer);
	
	public void removeLayer(FIPoiLayer layer);
	
	public void removeAllLayers();	

	/**
	 * This defines the order in which FIAnnotation objects within a group should be
	 * ordered for rendering. Only those objects added to layers inside this
	 * group will be interleaved. See setRenderingOrder documentation for more
	 * information on how this works.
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
