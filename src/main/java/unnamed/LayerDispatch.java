/*
 * Routes a decoded layer to its preprocessing call by concrete type. For area and street layers
 * the high flag picks one of two calls; point label layers are transformed whatever the flag. Any
 * other layer, or null, falls through untouched.
 */
package unnamed;

import fim.inMAP.MapFile;

class LayerDispatch {
    static void dispatch(MapLayer layer, MapFile styles, boolean high) {
        if (layer instanceof AreaLayer) {
            dispatchLine((AreaLayer) layer, styles, high);
        } else if (layer instanceof StreetLayer) {
            dispatchText((StreetLayer) layer, styles, high);
        } else if (layer instanceof PointLabelLayer) {
            dispatchPointLabel((PointLabelLayer) layer, styles, high);
        }
    }

    static void dispatchLine(AreaLayer line, MapFile styles, boolean high) {
        if (high) {
            line.drawOutline(styles);
        } else {
            line.drawFill(styles);
        }
        // Runs after either branch.
        line.flushAll();
    }

    static void dispatchText(StreetLayer text, MapFile styles, boolean high) {
        if (high) {
            text.drawStreetNames(styles);
        } else {
            text.drawStreets(styles);
        }
    }

    static void dispatchPointLabel(PointLabelLayer pointLabel, MapFile styles, boolean high) {
        pointLabel.transform(styles);
    }
}
