package com.obnolin.mapkit;

public class GeoRect {

    /**
     * The south-west coordinate of the rect.
     */
    public GeoPoint southWest;

    /**
     * The north-east coordinate of the rect.
     */
    public GeoPoint northEast;

    /**
     * Initializes the rect to span from 90.0 degrees north to -90 degrees south
     * and from -180 degrees west to 180 degrees east.
     */
    public GeoRect() {
        this.southWest = new GeoPoint(-90, -180);
        this.northEast = new GeoPoint(90, 180);
    }

    /**
     * Initializes the rect to point from the passed south-west and north-east coordinates.
     */
    public GeoRect(GeoPoint southWest, GeoPoint northEast) {
        // The passed points are stored as they are, so changing them later changes this rect.
        this.southWest = southWest;
        this.northEast = northEast;
    }

    /**
     * Initializes the rect to point from the passed south, west, north and east coordinates.
     */
    public GeoRect(double south, double west, double north, double east) {
        this.southWest = new GeoPoint(south, west);
        this.northEast = new GeoPoint(north, east);
    }

    /**
     * Returns the amount of latitude degrees the rect spans.
     */
    public double latSpan() {
        // Takes the absolute difference, so the order of the two latitudes does not matter.
        return Math.abs(southWest.latitude - northEast.latitude);
    }

    /**
     * For the returned value, please note that the following always holds:
     * $ 0 <= lonSpan <= 360 $
     */
    public double lonSpan() {
        // Zero counts as non-negative here.
        boolean bothWest = southWest.longitude < 0;
        boolean bothEast = northEast.longitude < 0;
        // Differing signs with the west longitude above the east one are read as crossing the
        // 180 line: 170 to -170 gives 10 + 10 = 20, while -10 to 10 gives 20 directly.
        if (bothWest == bothEast || southWest.longitude <= northEast.longitude) {
            return Math.abs(southWest.longitude - northEast.longitude);
        } else {
            return (180 - Math.abs(southWest.longitude)) + (180 - Math.abs(northEast.longitude));
        }
    }

    /**
     * Returns the middle point of the latitude range.
     */
    public double latCenter() {
        return (southWest.latitude + northEast.latitude) / 2;
    }

    /**
     * Returns the middle point of the longitude range.
     * If the longitudes have different signs and the west one is greater, the rectangle is taken
     * to span the +180 / -180 line.
     */
    public double lonCenter() {
        // Here east holds the south-west longitude and west holds the north-east one.
        double east = southWest.longitude;
        double west = northEast.longitude;

        boolean bothWest = west < 0;
        boolean bothEast = east < 0;

        if (bothWest == bothEast || east <= west) {
            return (east + west) / 2;
        } else {
            double eastDiff = 180 - Math.abs(east);
            double westDiff = 180 - Math.abs(west);
            double changeAmount = (eastDiff + westDiff) / 2;

            // For south-west 170 and north-east -170, both diffs are 10 and the centre is -170 -
            // 10 = -180.
            if (eastDiff > westDiff) {
                return (bothEast) ? east - changeAmount : east + changeAmount;
            } else {
                return (bothWest) ? west - changeAmount : west + changeAmount;
            }
        }
    }
}
