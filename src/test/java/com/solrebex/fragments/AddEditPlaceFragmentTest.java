package com.solrebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import com.solrebex.AppData;
import com.solrebex.R;
import com.solrebex.ServerTest;
import com.solrebex.StayHandlers;
import com.solrebex.activities.ChangeLocationActivity;
import com.solrebex.activities.CitiesActivity;
import com.solrebex.activities.StaySingleFragmentActivity;
import com.solrebex.content.ContentManager;
import com.solrebex.models.PlaceModel;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AddEditPlaceFragmentTest extends ServerTest {
    /** Job 13: a new own place, its position picked in ChangeLocationActivity, saved into the user's guide on the server. */
    @Test
    public void ownPlaceIsStoredAtThePickedPosition() {
        ContentManager content = AppData.login("traveler@example.com");
        Activity launcher = Robolectric.buildActivity(CitiesActivity.class).setup().get();
        StayHandlers.onAddPlaceClicked(launcher, "1", "103", null);
        Activity add = Robolectric.buildActivity(StaySingleFragmentActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.completeredit)).setText("Minnewater kiosk");
        View map = add.findViewById(R.id.map); // a tap on the map opens the position picker
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 3f, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 3f, 0));
        Intent[] started = new Intent[1];
        waitFor("the position picker", () -> {
            Intent next = shadowOf(add).getNextStartedActivity();
            if (next != null && next.getComponent() != null) started[0] = next;
            return started[0] != null;
        });
        Intent pick = started[0];
        assertEquals(ChangeLocationActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra("CHANGE_LOCATION_LATITUDE", 51.2012).putExtra("CHANGE_LOCATION_LONGITUDE", 3.2265));
        AppData rec = AppData.record(ContentManager.CONTENT_EDITS_SUCCESS, ContentManager.CONTENT_GUIDE_CHANGED);
        shadowOf(add).clickMenuItem(R.id.save);
        rec.await(ContentManager.CONTENT_EDITS_SUCCESS);
        PlaceModel[] stored = new PlaceModel[1];
        waitFor("the place in the guide", () -> {
            for (String id : content.getAnyGuide("103").getPlaceIDs()) {
                PlaceModel place = content.getPlaceBlocking("1", id);
                if (place != null && "Minnewater kiosk".equals(place.getName()) && !id.contains("%")) stored[0] = place;
            }
            return stored[0] != null;
        });
        assertEquals(51.2012, Double.parseDouble(stored[0].getLatitude()), 1e-6);
    }
}
