package com.obnolin.mapkit;

/**
 * A geographic coordinate in degrees. The fields are public and mutable.
 */
public class GeoPoint {

    public double latitude;

    public double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
