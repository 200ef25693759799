/*
 * Static factories that return each kind of map layer as its interface type, creating a new
 * implementation object on every call.
 */
package com.obnolin.mapkit.layers;

import android.content.Context;
import android.graphics.Bitmap;

import com.obnolin.mapkit.FasterMapView;

public final class Layers {

    /**
     * The layer draws this icon for every annotation, and the icon's hash code becomes its
     * graphics cache key.
     */
    public static FIPoiLayer getPoiLayer(Bitmap icon) {
        return new PoiLayerImplementation(icon);
    }

    public static FIUserPositionIndicator getUserPositionIndicator(Bitmap userPosIndicator,
            Context context, FasterMapView mapView) {
        return new UserPositionLayer(userPosIndicator, context, mapView);
    }

    public static FIPoiLayerGroup getPoiLayerGroup() {
        return new PoiLayerGroup();
    }

    /**
     * Outside this package, this is the way to get a polyline layer, since its constructor is
     * package-private.
     */
    public static FIPolylineLayer getPolylineLayer() {
        return new FIPolylineLayerImplementation();
    }

    public static FIPolygonLayer getPolygonLayer() {
        return new FIPolygonLayerImplementation();
    }

    public static FICircleLayer getCircleLayer() {
        return new FICircleLayerImplementation();
    }
}
