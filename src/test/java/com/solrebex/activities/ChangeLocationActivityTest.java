/*
 * Opens the add-place position screen at a given point, then taps the map at a known pixel offset
 * from that point. It then recreates the activity, as a rotation would, and checks that the
 * "change" menu item returns the tapped geo point. The expected point comes from the map's own
 * projection before the tap, so the test does not depend on a fixed zoom. glFrame stands in for
 * the GL thread that Robolectric lacks, drawing one frame with a GL that does nothing.
 */
package com.solrebex.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import com.obnolin.mapkit.FasterMapView;
import com.obnolin.mapkit.GeoPoint;
import com.obnolin.mapkit.Point;
import com.solrebex.R;
import com.solrebex.ServerTest;
import java.lang.reflect.Proxy;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Add-place position: a tap on the map moves the marker there, and "change" returns that point, also after a rotation. */
public class ChangeLocationActivityTest extends ServerTest {
    /** Robolectric has no GL thread: runs the map's GLSurfaceView renderer once, as the device's GL thread would, with a GL that does nothing. */
    public static void glFrame(FasterMapView map) {
        // Child 0 of the map must be its GLSurfaceView; the cast throws if the layout puts another
        // view first.
        GLSurfaceView view = (GLSurfaceView) map.getChildAt(0);
        // GLSurfaceView keeps its renderer in the private field mRenderer and offers no getter, so
        // reflection reads it.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        // The proxy implements GL11, which extends GL10. Each call answers 0 for int, false for
        // boolean, 0f for float, and null otherwise, so drawing code runs without real graphics.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] {GL11.class}, (p, m, a) ->
                m.getReturnType() == int.class ? (Object) 0 : m.getReturnType() == boolean.class ? (Object) false : m.getReturnType() == float.class ? (Object) 0f : null);
        // The calls follow the GL thread's order: surface created, then sized to the view's
        // laid-out width and height, then one frame drawn.
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
        renderer.onDrawFrame(gl);
    }

    @Test
    public void tapOnTheMapPicksThePosition() {
        // The extras centre the map on 47.7985, 13.047 and ask for the user's position to be
        // shown.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangeLocationActivity.class)
                .putExtra("com.solrebex.city_id", "2").putExtra("com.solrebex.category_id", "17")
                .putExtra("CHANGE_LOCATION_LATITUDE", 47.7985).putExtra("CHANGE_LOCATION_LONGITUDE", 13.047)
                .putExtra("SHOW_USER_POSITION", true);
        ActivityController<ChangeLocationActivity> controller = Robolectric.buildActivity(ChangeLocationActivity.class, intent).setup();
        ChangeLocationActivity activity = controller.get();
        FasterMapView map = (FasterMapView) activity.findViewById(R.id.map);
        assertEquals(47.7985, map.getPosition().latitude, 1e-5);
        assertEquals(13.047, map.getPosition().longitude, 1e-5);
        Point centre = map.getViewCoordinates(new GeoPoint(47.7985, 13.047));
        // This is 60 px right and 90 px up, since screen y grows downward.
        Point p = new Point(centre.x + 60, centre.y - 90);
        // It is computed before any touch, so it uses the same projection the tap will be read
        // with.
        GeoPoint there = map.getGeoCoordinates(p);
        glFrame(map);
        long t = SystemClock.uptimeMillis();
        // Down and up come at the same point 50 ms apart, which makes a tap rather than a drag.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        activity = controller.recreate().get(); // as a rotation does: the marker stays where it was tapped
        shadowOf(activity).clickMenuItem(R.id.change);
        // The result is checked to 1e-6, tighter than the 1e-5 used for the start position.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(there.latitude, result.getDoubleExtra("CHANGE_LOCATION_LATITUDE", 0), 1e-6);
        assertEquals(there.longitude, result.getDoubleExtra("CHANGE_LOCATION_LONGITUDE", 0), 1e-6);
    }
}
