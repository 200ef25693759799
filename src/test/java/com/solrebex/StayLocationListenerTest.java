/*
 * Checks the GPS fallback of the location listener with fine-location permission granted.
 * Registering a screen on the application reports a nonzero error through the screen's
 * missing-Play-services callback and starts the GPS fallback listening. A simulated GPS fix then
 * reaches the screen and is kept as the shared listener's last location, and removing the screen
 * stops the fallback. The anonymous screen records what its callbacks receive in local holders
 * that the assertions read.
 */
package com.solrebex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user's position, here from the GPS fallback (no Play services), handed to the listening screens. */
@RunWith(RobolectricTestRunner.class)
public class StayLocationListenerTest {
    @Test
    public void gpsFallbackHandsFixesToListeners() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted at the system level too; the screen's hasLocationPermissions
        // answers true, and loadLocationPermissions fails the test if it is ever called.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<Location> got = new ArrayList<>();
        // A one-element array lets the anonymous class write to it. It stays 0 unless the dialog
        // callback runs.
        int[] missingDialog = {0};
        StayLocationListener.UserLocationListener screen = new StayLocationListener.UserLocationListener() {
            public void onUserLocationChanged(Location location) {
                got.add(location);
            }

            public void showMissingGooglePlayServicesDialog(int errorCode) {
                missingDialog[0] = errorCode;
            }

            public boolean hasLocationPermissions() {
                return true;
            }

            public void loadLocationPermissions() {
                fail("permissions are granted");
            }

            public int preferredLocationRequest() {
                return StayLocationListener.HIGH;
            }
        };
        ((StayApplication) app).addToLocationListener(screen);
        // A nonzero value proves the dialog callback ran with an error code before the fallback
        // was checked.
        assertNotEquals(0, missingDialog[0]);
        assertTrue(StayGpsLocation.fromContext(app).isListening());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.20885);
        fix.setLongitude(3.2247);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        // The fix carries a current time and a 10 m accuracy, so it looks like a fresh GPS
        // reading.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling the main looper runs anything posted there, so the delivery has happened before
        // the list size is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals(51.20885, got.get(0).getLatitude(), 1e-9);
        // The same fix is read back through the application's static listener, not the screen, so
        // both paths are covered.
        assertEquals(3.2247, StayApplication.sLocationListener.getLastLocation().getLongitude(), 1e-9);

        ((StayApplication) app).removeFromLocationListener(screen);
        // With its only screen removed, the fallback must have stopped listening.
        assertFalse(StayGpsLocation.fromContext(app).isListening());
    }
}
