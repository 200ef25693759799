/*
 * Adds a red circle layer, a blue polygon layer and a green polyline layer to a Canvas map. It
 * then redraws until each colour covers more than 50 sampled pixels. near counts pixels whose
 * colour lies within a channel-distance threshold, so antialiased edges still count. Along the way
 * the test checks that removing a polygon that was added twice empties the layer.
 */
package com.obnolin.mapkit.layers;

import static org.junit.Assert.assertTrue;

import com.obnolin.mapkit.FasterMapView;
import com.obnolin.mapkit.GeoPoint;
import com.solrebex.ServerTest;
import com.solrebex.StayApplication;
import com.solrebex.StayApplicationTest;
import java.util.Map;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Overlays: a circle, a polygon and a polyline layer are drawn over the city in their colours. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlaysTest extends ServerTest {
    /** Pixels within a small distance of the colour (antialiased edges aside). */
    private static int near(Map<Integer, Integer> colours, int rgb) {
        int n = 0;
        for (Map.Entry<Integer, Integer> e : colours.entrySet()) {
            int d = 0;
            // Shifts 0, 8 and 16 cover blue, green and red, so alpha is ignored. For example,
            // pixel 0xff10e010 against 0x00ff00 gives 16 + 31 + 16 = 63, which is not under 60 and
            // so is not counted.
            for (int shift = 0; shift < 24; shift += 8) d += Math.abs((e.getKey() >> shift & 255) - (rgb >> shift & 255));
            // The values are counts of the pixels drawUntil samples, which is every second pixel,
            // so the threshold of 50 counts samples, not screen pixels.
            if (d < 60) n += e.getValue();
        }
        return n;
    }

    @Test
    public void circlePolygonAndPolylineAreDrawn() {
        StayApplication app = (StayApplication) RuntimeEnvironment.getApplication();
        FasterMapView map = StayApplicationTest.canvasMap(app.getMapProviderBlocking("1"), 51.20885, 3.2247);
        FICircleLayer circles = Layers.getCircleLayer();
        FICircle circle = new FICircle(new GeoPoint(51.2095, 3.2235), 40);
        circle.setColor(0xffff0000);
        circles.addCircle(circle);
        map.addLayer(circles);
        FIPolygonLayer polygons = Layers.getPolygonLayer();
        FIPolygon square = new FIPolygon();
        // Eight values make four latitude/longitude pairs, hence the count 4. The last corner does
        // not repeat the first.
        square.setPoints(new double[] {51.2075, 3.2255, 51.2075, 3.2270, 51.2083, 3.2270, 51.2083, 3.2255}, 4); // open corners
        polygons.add(square);
        polygons.add(square);
        // The assertion below shows that a single remove takes out both adds of the same object.
        polygons.remove(square); // every copy
        assertTrue(polygons.getPolygons().isEmpty());
        // The square is added once more so that it is actually drawn.
        polygons.add(square);
        polygons.setColor(0xff0000ff);
        map.addLayer(polygons);
        FIPolylineLayer lines = Layers.getPolylineLayer();
        FIPolyline line = new FIPolyline(); // level: its bounds have no height
        // Both points have latitude 51.2089, so the line runs east-west.
        line.setPoints(new double[] {51.2089, 3.2240, 51.2089, 3.2265}, 2);
        lines.add(line);
        lines.setColor(0xff00ff00);
        lines.setWidth(6);
        lines.setScaleLineWidthWhenZooming(false);
        map.addLayer(lines);
        // Colours are given without alpha because near skips the alpha byte, so 0xffff0000 set on
        // the circle is matched by 0xff0000.
        StayApplicationTest.drawUntil(map, "the overlays", colours ->
                near(colours, 0xff0000) > 50 && near(colours, 0x0000ff) > 50 && near(colours, 0x00ff00) > 50);
    }
}
