/*
 * Callbacks for a tap, double tap or long press on an annotation, given the screen point and
 * geographic point, plus a request for more information.
 */
package com.obnolin.mapkit;

public interface TapListener {
	abstract public boolean consumeTap(FIAnnotation annotation, FasterMapView container, Point location, GeoPoint geoLoc);
	abstract public boolean consumeDoubleTap(FIAnnotation annotation, FasterMapView container, Point location, GeoPoint geoLoc);
	abstract public boolean consumeLongPress(FIAnnotation annotation, FasterMapView container, Point location, GeoPoint geoLoc);
	abstract public void moreInfoRequested(FIAnnotation annotation);
}
