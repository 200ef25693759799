/*
 * Opens a Canvas-drawn map of city "1" and waits until its icons show. It then taps the starting
 * point again and again until the tap listener receives a POI, and checks that POI's title and the
 * details page the server returned for it. Last, it checks that setRegion centres on a region that
 * straddles zero longitude. The one-element tapped array is the only state shared between the
 * listener and the waiting loop.
 */
package com.obnolin.mapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import com.solrebex.ServerTest;
import com.solrebex.StayApplication;
import com.solrebex.StayApplicationTest;
import fim.io.http.HttpResponse;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

/** Server POIs inside tiles: a tap on a tile's Transport icon hands its POI, with the server's details page, to the tap listener. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FasterMapViewTest extends ServerTest {
    @Test
    public void tapOnAServerPoiGivesItsDetails() {
        StayApplication app = (StayApplication) RuntimeEnvironment.getApplication();
        FasterMapView map = StayApplicationTest.canvasMap(app.getMapProviderBlocking("1"), 51.2086, 3.2244);
        // The condition needs more than five distinct sampled colours, which is taken to mean the
        // icons have been drawn over the ground.
        StayApplicationTest.drawUntil(map, "the icons", colours -> colours.size() > 5);
        // A one-element array lets the anonymous listener hand its result back, since it cannot
        // assign a local variable.
        FIAnnotation[] tapped = new FIAnnotation[1];
        map.setTapListener(new TapListener() {
            public boolean consumeTap(FIAnnotation poi, FasterMapView view, Point p, GeoPoint g) {
                tapped[0] = poi;
                return true;
            }
            public boolean consumeLongPress(FIAnnotation poi, FasterMapView view, Point p, GeoPoint g) { return false; }
            public boolean consumeDoubleTap(FIAnnotation poi, FasterMapView view, Point p, GeoPoint g) { return false; }
            public void moreInfoRequested(FIAnnotation poi) {}
        });
        // This is computed once, before the loop. Nothing moves the map while the test waits.
        Point p = map.getViewCoordinates(new GeoPoint(51.2086, 3.2244));
        waitFor("the tapped POI", () -> {
            // A condition that always holds makes drawUntil draw exactly one frame on each
            // attempt, before the touch events are sent.
            StayApplicationTest.drawUntil(map, "a frame", colours -> true);
            long t = SystemClock.uptimeMillis();
            // A DOWN and an UP at the same pixel, 50 ms apart, form a single tap.
            map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
            // Moving the shadow clock a minute ahead keeps the next attempt's DOWN from being
            // paired with this UP.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1)); // no double taps
            return tapped[0] != null;
        });
        assertEquals("Brugge Markt", tapped[0].getTitle());
        assertTrue(tapped[0].hasDetails());
        HttpResponse details = tapped[0].getDetails();
        assertEquals(200, details.responseCode);
        assertTrue(new String(details.content).contains("Bus stop on the market square"));
        // The centre longitude is (-0.2 + 0.1) / 2 = -0.05, so the assertion checks that a region
        // spanning both signs of longitude is centred on its midpoint.
        map.setRegion(new GeoRect(51.4, -0.2, 51.6, 0.1)); // across Greenwich
        assertEquals(-0.05, map.getPosition().longitude, 0.01);
    }
}
