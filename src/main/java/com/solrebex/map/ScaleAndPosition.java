/*
 * Immutable pairing of a map scale and a GeoPoint; isValid is false while the scale is NaN or the
 * position is null.
 */
package com.solrebex.map;

import com.obnolin.mapkit.GeoPoint;

public class ScaleAndPosition {

    private double mScale = Double.NaN;
    private GeoPoint mPosition = null;

    public ScaleAndPosition(double scale, GeoPoint position) {
        this.mScale = scale;
        this.mPosition = position;
    }

    public double getScale() {
        return mScale;
    }

    public GeoPoint getPosition() {
        return mPosition;
    }

    public boolean isValid() {
        return !Double.isNaN(mScale) && mPosition != null;
    }
}
