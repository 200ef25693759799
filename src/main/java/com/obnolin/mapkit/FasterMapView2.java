package com.obnolin.mapkit;

import com.obnolin.mapkit.dataproviders.FIDataProvider;

import fim.inMAP.Loadable;
import fim.inMAP.MapLayerRenderer;
import fim.rendering.GraphicsContext;

import java.util.Vector;

/**
 * Operations a map view exposes to the rest of the kit: coordinate conversion, camera control,
 * layers, tile sources and gesture switches. Angles are in radians throughout.
 */
interface FasterMapView2 {

	/**
	 * Current context to use when accessing resources, etc.
	 * @return the view's context
	 */
	Object getViewContext();

	/**
	 * Converts a point in screen coordinates to a geographic point.
	 * @param point the point in screen coordinates 
	 * @return the equivalent geographic point
	 */
	GeoPoint pointToGeo(Point point);

	/**
	 * Creates a new geographic rectangle by extending an existing rectangle.
	 * @param geoRect the original bounds
	 * @param paddingTop the number of pixels to extend from the top
	 * @param paddingLeft the number of pixels to extend from the left
	 * @param paddingBottom the number of pixels to extend from the bottom
	 * @param paddingRight the number of pixels to extend from the right
	 * @return the extended geographic rectangle
	 */
	GeoRect getBoundsForView(GeoRect geoRect, int paddingTop, int paddingLeft, int paddingBottom, int paddingRight);

	/**
	 * Sets the heading by rotating the view around the center. 
	 * @param radians clockwise angle from north, in radians 
	 */
	void setMapRotation(double radians);

	/**
	 * Sets the view center by specifying the latitude (north-south location) and the longitude (east-west location).
	 * @param latitude the location between the south and north poles
	 * @param longitude the location around the earth
	 */
	void setCenterLatLon(double latitude, double longitude);

	/**
	 * Sets a listener for tile read events.
	 * @param listener callback to receive tile events
	 */
	void setTileReadListener(FIMapTileReadListener listener);

	/**
	 * Adds a layer to the map.
	 * @param layer object to display on the map
	 */
	void addLayer(FasterMapViewLayer layer);

	/**
	 * Moves the view center, sets the zoom level, and rotates the view to the specified center point, zoom level, and heading.
	 * @param geoPoint the center of the view
	 * @param zoom the desired zoom level
	 * @param heading clockwise angle from north, in radians
	 * @param type the animation style
	 */
	void animateToPointZoomRotate(GeoPoint geoPoint, double zoom, double heading, FrameAnimator.AnimationType type);

	/**
	 * Moves the view center and sets the zoom level to the specified center point and zoom level.
	 * @param geoPoint the center of the view
	 * @param zoom the desired zoom level
	 * @param type the animation style
	 */
	void animateToPointZoom(GeoPoint geoPoint, double zoom, FrameAnimator.AnimationType type);

	/**
	 * Moves the view center to the specified location on the map.
	 * @param geoPoint the center of the view
	 * @param type the animation style
	 */
	void animateToPoint(GeoPoint geoPoint, FrameAnimator.AnimationType type);

	/**
	 * Sets the view bounds. The center may not be exactly in the center of the view, the zoom level will be the same for both north-south and east-west, and the rotation and tilt are reset.
	 * @param rect the desired bounds
	 */
	void setVisibleRect(GeoRect rect);

	/**
	 * Same as setVisibleRect, but animated.
	 * @param boundingBox the desired bounds
	 * @param type the animation style
	 */
	void animateToRect(GeoRect boundingBox, FrameAnimator.AnimationType type);

	/**
	 * Adds a source for displaying map tiles.
	 * @param provider a map tile source
	 */
	void addDataProvider(FIDataProvider provider);

	/**
	 * Lets the animation update the current viewpoint and marks the view dirty.
	 */
	void onMapEvent(Loadable animation);

	/**
	 * Sets the base URL from which remote resources (icons) are loaded.
	 * @param path the base URL
	 */
	void setRemoteResourcePath(String path);

	/**
	 * Allows, or disallows, the view to pan with touch events.
	 * @param isEnabled false would disable panning
	 */
	void setPanEnabled(boolean isEnabled);

	/**
	 * Check if a geographic location can be plotted in the current view.
	 * @param geoPoint the location to check
	 * @return true if the location is currently visible
	 */
	boolean isPointVisible(GeoPoint geoPoint);

	/**
	 * Get the location in screen coordinates corresponding a geographic point.
	 * @param geoPoint the equivalent geographic point
	 * @return a point in screen coordinates
	 */
	Point geoToPoint(GeoPoint geoPoint);

	/**
	 * Sets the tilt angle.
	 * @param angleRadians the desired tilt angle, from 0 to ~ Pi / 2 
	 */
	void setTilt(double angleRadians);

	/**
	 * Removes a layer from the view.
	 * @param annotation the object that was added
	 */
	void removeLayer(FasterMapViewLayer annotation);

	/**
	 * Sets the bounds that limit the map.
	 * @param rect the limiting bounds
	 */
	void setLimitRect(GeoRect rect);

	/**
	 * Removes a map tile source from the view.
	 * @param provider the source to remove
	 */
	void removeDataProvider(FIDataProvider provider);

	/**
	 * Allows, or disallows, two finger scaling gestures.
	 * @param isEnabled false would disable zooming
	 */
	void setZoomEnabled(boolean isEnabled);

	/**
	 * Allows, or disallows, two finger rotation gestures.
	 * @param isEnabled false would disable rotation
	 */
	void setRotateEnabled(boolean isEnabled);
	
	/**
	 * Changes the zoom level at the current center point.
	 * @param zoom the desired zoom level
	 */
	void setZoom(double zoom);

	/**
	 * Gets a list of the tile sources used by the view.
	 * @return the tile sources
	 */
	Vector<FIDataProvider> getDataProviders();

	/**
	 * Sets the zoom limit kept as the viewpoint's minimum scale.
	 * @param zoom the zoom limit
	 */
	void setMinZoom(double zoom);

	/**
	 * Allows, or disallows, tilt gestures.
	 * @param isEnabled false would disable tilt gestures
	 */
	void setTiltEnabled(boolean isEnabled);

	/**
	 * Removes all data providers from the view.
	 */
	void removeAllDataProviders();

	/**
	 * Sets the zoom limit kept as the viewpoint's maximum scale.
	 * @param zoom the zoom limit
	 */
	void setMaxZoom(double zoom);

	/**
	 * Allows, or disallows, double-tap screen location setting gestures.
	 * @param isEnabled false would disable the gesture
	 */
	void setDoubleTapEnabled(boolean isEnabled);

	/**
	 * Draws labels over the upper layers, such as 3D areas, or under them.
	 * @param isEnabled false would draw labels under the upper layers
	 */
	void setDrawTextOver3DAreas(boolean isEnabled);

	/**
	 * Forces a redraw by requesting a frame to render in the GL thread.
	 */
	void scheduleRedraw();
	
	/**
	 * Marks the view dirty, lowers the detail level and requests a redraw.
	 */
	void markDirty();

	/**
	 * Gets the bounds held by the data provider manager.
	 * @return the map bounds
	 */
	GeoRect getLimitRect();

	/**
	 * Returns the rectangle visible in the view, measured without rotation and tilt.
	 * @return the bounds that may be smaller than the view
	 */
	GeoRect getVisibleBounds();

	/**
	 * Gets the center geographic location of the view.
	 * @return the center location
	 */
	GeoPoint getCenter();

	/**
	 * Gets the heading of the view camera in radians.
	 * @return clockwise angle from north, in radians
	 */
	double getMapRotation();

	/**
	 * Gets the last set tilt angle in radians.
	 * @return the previous set angle, 0 to ~Pi / 2
	 */
	double getTilt();

	/**
	 * Called when the host pauses, so the view can stop reading tiles and let go of drawing
	 * resources until onResume.
	 */
	void onPause();

	/**
	 * Called when the host resumes; data sources closed during pause are reopened and a redraw is
	 * requested.
	 */
	void onResume();

	/**
	 * Gets the current zoom value of the view.
	 * @return the zoom of the view center
	 */
	double getZoom();

	/**
	 * Gets the minimum zoom limit used by the view.
	 * @return the current minimum zoom
	 */
	double getMinZoom();

	/**
	 * Gets the maximum zoom limit used by the view.
	 * @return the current maximum zoom
	 */
	double getMaxZoom();

	/**
	 * Checks whether labels are drawn over the upper layers, such as 3D areas.
	 * @return true if labels are drawn over them
	 */
	boolean drawTextOver3DAreas();

	/**
	 * Notifies the position change listener that the position has settled.
	 */
	void firePositionSettled();

	/**
	 * Graphics context used to load and draw map resources; callers should expect it to change
	 * across pause and resume.
	 */
	GraphicsContext getRenderer();

	/**
	 * Engine that holds the map layers and draws them; layers added through addLayer are
	 * registered here as well.
	 */
	MapLayerRenderer getMapEngine();

	/**
	 * Handler that turns touch events into pan, zoom, rotate and tilt changes on the viewpoint.
	 */
	MapGestureHandler getGestureHandler();
}
