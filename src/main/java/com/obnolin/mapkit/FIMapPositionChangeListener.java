package com.obnolin.mapkit;

/**
 * Listener notified when the visible region of a FasterMapView changes.
 * 
 */
public interface FIMapPositionChangeListener {

	/**
	 * Called with the map whose visible region changed.
	 */
	public void positionChanged(FasterMapView mapView, boolean isAnimating);
}
