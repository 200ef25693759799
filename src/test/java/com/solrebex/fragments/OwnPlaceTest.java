/*
 * Follows a new own place from the add-place screen to the server. With guide "103" loaded,
 * onAddPlaceClicked opens the screen, the name is typed, and a map tap routed through
 * AddEditPlaceFragment.consumeTap starts ChangeLocationActivity. The picker's point is delivered
 * while the screen is stopped, and the screen is then restarted. Saving from the menu waits for
 * the edits success broadcast and then for the guide to list a place with that name at the picked
 * latitude.
 */
package com.solrebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import com.obnolin.mapkit.GeoPoint;
import com.solrebex.AppData;
import com.solrebex.R;
import com.solrebex.ServerTest;
import com.solrebex.StayHandlers;
import com.solrebex.activities.ChangeLocationActivity;
import com.solrebex.activities.CitiesActivity;
import com.solrebex.activities.StaySingleFragmentActivity;
import com.solrebex.components.StayMapView;
import com.solrebex.content.ContentManager;
import com.solrebex.models.PlaceModel;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class OwnPlaceTest extends ServerTest {
    /** A new own place, its position picked in ChangeLocationActivity, saved into the user's guide on the server. */
    @Test
    public void ownPlaceIsStoredAtThePickedPosition() {
        ContentManager content = AppData.login("traveler@example.com");
        Activity launcher = Robolectric.buildActivity(CitiesActivity.class).setup().get();
        AppData guide = AppData.record(ContentManager.CONTENT_GUIDE_CHANGED);
        content.fetchGuideDetails("1", "103", false, true); // the guide the user adds to is open
        guide.await(ContentManager.CONTENT_GUIDE_CHANGED);
        // The null last argument is passed as the app's handler takes it; the handler queues the
        // add-place screen's intent on the launcher.
        StayHandlers.onAddPlaceClicked(launcher, "1", "103", null);
        // The controller is kept so the screen can later be paused, stopped and restarted around
        // the picker.
        ActivityController<StaySingleFragmentActivity> screen = Robolectric.buildActivity(StaySingleFragmentActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        Activity add = screen.get();
        ((EditText) add.findViewById(R.id.completeredit)).setText("Minnewater kiosk");
        StayMapView map = (StayMapView) add.findViewById(R.id.map);
        // The test waits until the city's accessible region contains the point that will be
        // picked, so the map is ready before the tap.
        waitFor("the city's map region", () -> map.insideAccessibleRegion(new GeoPoint(51.2012, 3.2265)));
        // a tap on the map, as the map hands it to its tap listener, opens the position picker
        ((AddEditPlaceFragment) ((StaySingleFragmentActivity) add).getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).consumeTap(null, map, null, null);
        Intent pick = shadowOf(add).getNextStartedActivity();
        while (pick.getComponent() == null) pick = shadowOf(add).getNextStartedActivity(); // past the permission request
        assertEquals(ChangeLocationActivity.class.getName(), pick.getComponent().getClassName());
        screen.pause().saveInstanceState(new Bundle()).stop(); // the picker covers the screen, then returns its point
        // The picked point travels back in the CHANGE_LOCATION_LATITUDE and
        // CHANGE_LOCATION_LONGITUDE extras.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra("CHANGE_LOCATION_LATITUDE", 51.2012).putExtra("CHANGE_LOCATION_LONGITUDE", 3.2265));
        // The result has arrived while the screen was stopped, as with a real picker; the screen
        // then comes back to the foreground.
        screen.restart().start().resume();
        AppData rec = AppData.record(ContentManager.CONTENT_EDITS_SUCCESS, ContentManager.CONTENT_GUIDE_CHANGED);
        shadowOf(add).clickMenuItem(R.id.save);
        // Waiting for edit success first means the guide's place list is read only after the
        // server has taken the save.
        rec.await(ContentManager.CONTENT_EDITS_SUCCESS);
        PlaceModel[] stored = new PlaceModel[1];
        waitFor("the place in the guide", () -> {
            // The guide's place ids are scanned on every poll until one resolves to a place named
            // "Minnewater kiosk" whose id has no "%".
            for (String id : content.getAnyGuide("103").getPlaceIDs()) {
                PlaceModel place = content.getPlaceBlocking("1", id);
                if (place != null && "Minnewater kiosk".equals(place.getName()) && !id.contains("%")) stored[0] = place;
            }
            return stored[0] != null;
        });
        // The latitude is kept as a string, so it is parsed before the comparison to within 1e-6
        // degrees.
        assertEquals(51.2012, Double.parseDouble(stored[0].getLatitude()), 1e-6);
    }
}
