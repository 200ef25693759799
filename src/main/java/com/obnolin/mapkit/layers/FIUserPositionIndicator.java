package com.obnolin.mapkit.layers;

import android.location.LocationListener;

import com.obnolin.mapkit.GeoPoint;

/**
 * A POI layer that is also an Android LocationListener, so it can be fed position updates
 * directly.
 */
public interface FIUserPositionIndicator extends LocationListener, FIPoiLayer {

    public double getUserHeading();
    public GeoPoint getUserPosition();

    /**
     * These flags say whether the indicator should obtain location and compass data itself.
     */
    public boolean getShouldListenForLocationInternally();
    public boolean getShouldListenForCompassInternally();
    public void setShouldListenForLocationInternally(boolean should);
    public void setShouldListenForCompassInternally(boolean should);

    /**
     * Start listening for position and compass information
     * in a background thread.
     */
    public void startListening(boolean location, boolean compass);

    /**
     * Stop listening for background position and compass
     * information.
     */
    public void stopListening(boolean location, boolean compass);
}
