/*
 * Checks that a place's detail screen, hosted by StaySingleFragmentActivity with extras that name
 * PlaceDetailFragment, city 1 and place 201, shows a static map centred on the place and that a
 * tap on it starts a map screen for the same place. The cities are fetched and awaited first, so
 * the city the extras name is already in ContentManager when the screen is built. Position,
 * snapshot and layout all arrive asynchronously, so each step polls with waitFor before it
 * asserts.
 */
package com.solrebex.fragments;

import static com.solrebex.activities.ChangeLocationActivityTest.glFrame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import com.solrebex.R;
import com.solrebex.ServerTest;
import com.solrebex.activities.StaySingleFragmentActivity;
import com.solrebex.components.StayMapView;
import com.solrebex.content.ContentManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The place's static map: a snapshot of the map around the place, and a tap opens the full map. */
public class PlaceDetailFragmentTest extends ServerTest {
    @Test
    public void staticMapShowsThePlaceAndOpensTheMap() {
        ContentManager.getInstance().fetchAllCities(null);
        waitFor("the cities", () -> ContentManager.getInstance().getCity("1") != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StaySingleFragmentActivity.class)
                .putExtra("com.solrebex.fragment_canonical_name", PlaceDetailFragment.class.getCanonicalName())
                .putExtra("com.solrebex.city_id", "1").putExtra("com.solrebex.place_id", "201")
                .putExtra("com.solrebex.place_type", "Venue");
        StaySingleFragmentActivity activity = Robolectric.buildActivity(StaySingleFragmentActivity.class, intent).setup().get();
        waitFor("the map", () -> activity.findViewById(R.id.map) != null);
        StayMapView map = (StayMapView) activity.findViewById(R.id.map);
        // The map's centre moves to place 201's latitude only once the place data arrives, so this
        // polls within 1e-4 instead of asserting at once.
        waitFor("the place", () -> Math.abs(map.getPosition().latitude - 51.2069) < 1e-4);
        assertEquals(3.2213, map.getPosition().longitude, 1e-4);
        assertTrue(map.usingBitmapMode());
        // The map's second child is taken to be the ImageView that shows the snapshot.
        ImageView snapshot = (ImageView) map.getChildAt(1);
        waitFor("the snapshot", () -> {
            // Each poll renders a frame through glFrame, so the map gets the chance to produce and
            // show its bitmap.
            glFrame(map);
            return snapshot.getVisibility() == View.VISIBLE && snapshot.getDrawable() instanceof BitmapDrawable;
        });
        // The snapshot is as wide as the map view, so it was taken at the view's size and not
        // scaled.
        assertEquals(map.getWidth(), ((BitmapDrawable) snapshot.getDrawable()).getBitmap().getWidth());
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart and with no move between them, make a
        // tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        // Robolectric does not launch started activities; it only records the intent that the tap
        // started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapFragment.class.getCanonicalName(), next.getStringExtra("com.solrebex.fragment_canonical_name"));
        assertEquals("201", next.getStringExtra("com.solrebex.place_id"));
    }
}
