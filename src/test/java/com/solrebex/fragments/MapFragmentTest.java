/*
 * Exercises the city map inside StaySingleFragmentActivity against the test server. It covers a
 * tap handed to the map's tap listener, a long press, a drag, a double tap, a pinch, the stop at
 * the city's edge, and the user position with the crosshair button. Every test first calls open,
 * which waits for the cities, builds the activity with MapFragment and the city id, and draws a
 * frame with glFrame so the map is sized before any touch. touch and pinch dispatch hand-made
 * MotionEvents to the map view. The GPS singleton is cleared around each test.
 */
package com.solrebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import com.google.android.gms.common.internal.MetadataValueReader;
import com.google.android.gms.common.wrappers.Wrappers;
import com.obnolin.mapkit.GeoPoint;
import com.obnolin.mapkit.Point;
import com.obnolin.mapkit.layers.FICircleLayer;
import com.obnolin.mapkit.layers.FIUserPositionIndicator;
import com.solrebex.R;
import com.solrebex.ServerTest;
import com.solrebex.StayGpsLocation;
import com.solrebex.Utils;
import com.solrebex.activities.StaySingleFragmentActivity;
import com.solrebex.components.StayMapView;
import com.solrebex.content.ContentManager;
import com.solrebex.map.StayPOI;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static com.solrebex.activities.ChangeLocationActivityTest.glFrame;

/** The city map screen: moving and zooming the map within the city (26), tapping a place and long press to add one (27), the user position (28). */
public class MapFragmentTest extends ServerTest {
    /**
     * Set by open and used by every test and by the touch and pinch helpers.
     */
    private StaySingleFragmentActivity activity;
    private StayMapView map;

    /** StayGpsLocation keeps the first app it is given: each test starts and ends without it. */
    @Before
    @After
    public void forgetTheGpsSingleton() {
        ReflectionHelpers.setStaticField(StayGpsLocation.class, "mSingleInstance", null);
    }

    /** Opens the city map as the app does (StayHandlers.onGuideMapClicked without a guide), after the cities are fetched. */
    private void open(String city) {
        ContentManager.getInstance().fetchAllCities(null);
        // fetchAllCities answers later, so the test polls until getCity finds the city before
        // building the screen for it.
        waitFor("the cities", () -> ContentManager.getInstance().getCity(city) != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StaySingleFragmentActivity.class)
                .putExtra("com.solrebex.fragment_canonical_name", MapFragment.class.getCanonicalName())
                .putExtra("com.solrebex.city_id", city);
        activity = Robolectric.buildActivity(StaySingleFragmentActivity.class, intent).setup().get();
        map = (StayMapView) activity.findViewById(R.id.map);
        // Draws one frame so the map has a size and a position before the tests read them or send
        // touches.
        glFrame(map);
    }

    private void touch(int action, Point p, long time) {
        // Single-pointer event (pointer id 0) whose down time equals its event time, at p with no
        // meta state.
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, action, p.x, p.y, 0));
    }

    @Test
    public void tapOnAPlaceOpensItsBubbleAndDetails() {
        // The place must be cached first, because the StayPOI below is built from
        // getPlaceBlocking.
        ContentManager.getInstance().fetchCityPlace("1", "201", "Venue");
        waitFor("the place", () -> ContentManager.getInstance().getPlaceBlocking("1", "201") != null);
        open("1");
        // RendererGL.onSingleTap hands the place under the finger to the map's tap listener (without a GL
        // context here, the icons can't be hit-tested, so the place is handed on as the map finds it)
        StayPOI place = new StayPOI(ContentManager.getInstance().getPlaceBlocking("1", "201"));
        // consumeTap must return true, claiming the tap; the view point is derived from the
        // place's own position.
        assertTrue(map.consumeTap(place, map, map.getViewCoordinates(place.getPosition()), place.getPosition()));
        TextView title = (TextView) map.findViewById(R.id.location_title);
        assertEquals("Brugs Beertje", title.getText().toString());
        map.findViewById(R.id.location_root).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Tapping the bubble starts the place screen with the tapped place's id "201".
        assertEquals("201", next.getStringExtra("com.solrebex.place_id"));
    }

    @Test
    public void longPressOffersToAddAPlace() {
        open("1");
        Point p = new Point(map.getWidth() / 2, map.getHeight() / 3);
        // The finger stays down until the bubble appears, so the long press is recognised while
        // held; it is lifted afterwards.
        touch(MotionEvent.ACTION_DOWN, p, SystemClock.uptimeMillis());
        waitFor("the add-place bubble", () -> map.findViewById(R.id.addplace_root) != null);
        touch(MotionEvent.ACTION_UP, p, SystemClock.uptimeMillis());
        map.findViewById(R.id.addplace_root).performClick();
        // No user logs in here, so the bubble's click answers with the sign-in toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(activity.getString(R.string.signin_add_a_place)));
    }

    @Test
    public void dragAndDoubleTapMoveTheMap() {
        open("1");
        GeoPoint before = map.getPosition();
        Point c = new Point(map.getWidth() / 2, map.getHeight() / 2);
        // Taken before the drag: the geo point 100 px left of centre, which should be centred
        // afterwards.
        GeoPoint left = map.getGeoCoordinates(new Point(c.x - 100, c.y));
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, c, t);
        // Ten moves of 10 px each, 20 ms apart, carry the finger from c.x+10 to c.x+100.
        for (int i = 1; i <= 10; i++) touch(MotionEvent.ACTION_MOVE, new Point(c.x + 10 * i, c.y), t + 20 * i);
        touch(MotionEvent.ACTION_UP, new Point(c.x + 100, c.y), t + 400);
        // the finger dragged the map right by 100 px: the point 100 px left is now in the middle
        assertEquals(left.longitude, map.getPosition().longitude, 1e-4);
        // A purely horizontal drag must leave the latitude unchanged.
        assertEquals(before.latitude, map.getPosition().latitude, 1e-4);
        double scale = map.getScale();
        // Two taps of 50 ms, 50 ms apart, start 2 s after the drag, so they count as a double tap
        // and aren't joined to the drag.
        touch(MotionEvent.ACTION_DOWN, c, t + 2000);
        touch(MotionEvent.ACTION_UP, c, t + 2050);
        touch(MotionEvent.ACTION_DOWN, c, t + 2100);
        touch(MotionEvent.ACTION_UP, c, t + 2150);
        // The zoom is animated, so each poll draws a frame; nearly doubling the scale counts as
        // the double tap's zoom in.
        waitFor("the zoom in", () -> {
            glFrame(map);
            return map.getScale() > 1.9 * scale;
        });
    }

    @Test
    public void pinchZoomsAndTheMapStaysInTheCity() {
        open("1");
        double scale = map.getScale();
        int cx = map.getWidth() / 2, cy = map.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, new Point(cx - 20, cy), t);
        // OR-ing 1 << ACTION_POINTER_INDEX_SHIFT marks pointer index 1 as the finger going down,
        // 20 px each side of centre.
        pinch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 20, t);
        // Twenty moves spread the fingers from 25 to 120 px each side, six times the starting gap
        // of 20, so more than double the scale is expected.
        for (int d = 25; d <= 120; d += 5) pinch(MotionEvent.ACTION_MOVE, d, t);
        pinch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 120, t);
        // The first finger lifts last, at cx-120, where the pinch left it.
        touch(MotionEvent.ACTION_UP, new Point(cx - 120, cy), t);
        assertTrue("zoomed in from " + scale + " to " + map.getScale(), map.getScale() > 2 * scale);
        // a long drag west stops at the city's accessible region (Brugge: west 3.205)
        for (int i = 0; i < 40; i++) {
            // Each pass drags from x=10 to the right edge, which moves the view west. The passes
            // are 1 s apart so none is read as a double tap, and glFrame applies each pass.
            touch(MotionEvent.ACTION_DOWN, new Point(10, cy), t + 1000 * i);
            touch(MotionEvent.ACTION_MOVE, new Point(map.getWidth() - 10, cy), t + 1000 * i + 10);
            touch(MotionEvent.ACTION_UP, new Point(map.getWidth() - 10, cy), t + 1000 * i + 500);
            glFrame(map);
        }
        double west = map.getPosition().longitude;
        // The lower bound allows a 1e-3 degree tolerance at the edge; the upper bound shows that
        // the map did move west.
        assertTrue("west edge " + west, west >= 3.205 - 1e-3 && west < 3.216);
    }

    /** Two fingers d px left and right of the middle. */
    private void pinch(int action, int d, long t) {
        // Pointer ids 0 and 1: id 0 continues the finger that touch put down.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            // For d = 20, the fingers are at width/2 - 20 and width/2 + 20.
            coords[i].x = map.getWidth() / 2f + (i == 0 ? -d : d);
            coords[i].y = map.getHeight() / 2f;
        }
        // Two pointers, no meta or button state, precision 1, and device, edge flags, source and
        // flags all 0.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void userPositionAndTheCrosshairButton() {
        // Play services keeps the first reader of its metadata in statics across tests; its own hooks let this app answer
        Wrappers.resetForTests();
        MetadataValueReader.resetForTesting();
        // Both location permissions are granted before the screen opens, so the map may show the
        // user.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        open("1");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.2100);
        here.setLongitude(3.2300);
        here.setAccuracy(40);
        here.setTime(System.currentTimeMillis());
        // The shadow LocationManager hands the fix at 51.21, 3.23 (accuracy 40 m) to the app as if
        // GPS had reported it.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        waitFor("the position", () -> Utils.getLastKnownLocation(activity) != null);
        // The map's first child keeps its layers in a field named "layers", read by reflection to
        // find the position marker and its accuracy circle.
        List<?> layers = ReflectionHelpers.getField(map.getChildAt(0), "layers");
        assertTrue("the user and the accuracy circle", layers.stream().anyMatch(l -> l instanceof FIUserPositionIndicator)
                && layers.stream().anyMatch(l -> l instanceof FICircleLayer));
        map.findViewById(R.id.crosshair_button).performClick();
        waitFor("the map at the user", () -> {
            glFrame(map);
            // The crosshair must centre the map within 1e-4 degrees of the simulated fix; each
            // poll draws a frame while the map moves.
            return Math.abs(map.getPosition().latitude - 51.21) < 1e-4 && Math.abs(map.getPosition().longitude - 3.23) < 1e-4;
        });
    }
}
