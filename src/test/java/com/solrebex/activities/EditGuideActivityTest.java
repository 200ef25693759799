/*
 * Drives several guide edits against the test server in one flow, signed in as one user. It
 * restores a removed place from guide 103's removed-places list, makes a new guide from the "add
 * to guide" chooser, favourites guide 101, and hands guide 103 to its co-traveler. One recorder
 * counts success and failure broadcasts from the start, so each step awaits the running success
 * count (1, 2, 3), and the failure count must stay 0. Each screen is built from the intent the
 * previous one started, read from that screen's shadow. The edit screen from the first part is
 * reused for the owner change.
 */
package com.solrebex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import com.solrebex.AppData;
import com.solrebex.R;
import com.solrebex.Screen;
import com.solrebex.ServerTest;
import com.solrebex.StayHandlers;
import com.solrebex.content.ContentManager;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class EditGuideActivityTest extends ServerTest {
    /** My guide, manage, removed places, restore; a new guide made for a place; a featured guide favourited; owner change. */
    @Test
    public void myGuidesAreEditedOnTheServer() {
        // login returns the ContentManager that the test queries and calls directly.
        ContentManager content = AppData.login("traveler@example.com");
        // The set-up launcher is the context whose started intents are read back in the steps
        // below.
        Activity launcher = Robolectric.buildActivity(CitiesActivity.class).setup().get();
        // Recording starts here, so every later edit adds to these counts.
        AppData rec = AppData.record(ContentManager.CONTENT_EDITS_SUCCESS, ContentManager.CONTENT_EDITS_FAILED);
        // The removed place was seen before (the place screen's fetch): online, only known places are listed as removed.
        content.fetchCityPlace("1", "203", "Venue");
        waitFor("the removed place known", () -> !content.getDeletedPlacesForGuide("103").isEmpty());
        // The handler starts the guide screen from the launcher, and the next line builds it from
        // that intent.
        StayHandlers.onGuideSelected(launcher, "103");
        Activity guide = Robolectric.buildActivity(StaySingleFragmentActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        waitFor("the guide", () -> Screen.texts(guide.getWindow().getDecorView()).contains("The Chocolate Line"));
        guide.findViewById(R.id.manage).performClick();
        EditGuideActivity edit = Robolectric.buildActivity(EditGuideActivity.class,
                shadowOf(guide).getNextStartedActivity()).setup().get();
        edit.onDeletedPlacesButtonClick(null); // the layout's "removed places" button (android:onClick)
        Activity deleted = Robolectric.buildActivity(StaySingleFragmentActivity.class,
                shadowOf(edit).getNextStartedActivity()).setup().get();
        View list = deleted.getWindow().getDecorView();
        waitFor("the removed place", () -> Screen.texts(list).contains("De Halve Maan"));
        deleted.findViewById(R.id.list_item_venue_restore).performClick();
        // The restore is the first success broadcast.
        rec.await(ContentManager.CONTENT_EDITS_SUCCESS);
        waitFor("the restored place gone from the list", () -> !Screen.texts(list).contains("De Halve Maan"));
        // The local model drops the place as well as the server.
        assertTrue(content.getDeletedPlacesForGuide("103").isEmpty());

        // the chooser as the place screen opens it for "add to guide"
        Intent choose = new Intent(RuntimeEnvironment.getApplication(), ChooseGuideActivity.class)
                .putExtra("com.solrebex.city_id", "1").putExtra("com.solrebex.place_id", "205")
                .putExtra("com.solrebex.place_type", "Location");
        ChooseGuideActivity chooser = Robolectric.buildActivity(ChooseGuideActivity.class, choose).setup().get();
        chooser.findViewById(R.id.create_new_guide_root).performClick();
        // The result code is read before any await, so the chooser sets it on the click itself.
        assertEquals(4, shadowOf(chooser).getResultCode());
        // The new guide is created on the server as the second success.
        rec.await(ContentManager.CONTENT_EDITS_SUCCESS, 2);
        // City 1 then holds two of the user's guides, 103 and the new one.
        waitFor("the new guide", () -> content.getPartialUserGuidesForCity("1").size() == 2);

        StayHandlers.onFavoriteClicked("1", "101");
        // The favourite is the third success, and no failure has been recorded by then.
        rec.await(ContentManager.CONTENT_EDITS_SUCCESS, 3);
        assertEquals(0, rec.count(ContentManager.CONTENT_EDITS_FAILED));
        // Favourite status is checked only after the user is fetched again and the user-changed
        // broadcast arrives.
        AppData user = AppData.record(ContentManager.CONTENT_USER_CHANGED);
        content.fetchCurrentUser();
        user.await(ContentManager.CONTENT_USER_CHANGED);
        assertTrue(content.isFavoriteGuide("101"));

        // the owner hands the guide to its one co-traveler: the owner dialog lists the owner, then Mia
        AppData changed = AppData.record(ContentManager.CONTENT_GUIDE_CHANGED);
        edit.findViewById(R.id.guideChangeOwnerButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The server's stored guide is checked, not the app's model; "14" is the co-traveler's ID.
        waitFor("the new owner", () -> "14".equals(AppData.stored(api, "guides", "103").get("OwnerID")));
        // Both travelers stay on the guide after the handover.
        assertEquals("[11, 14]", String.valueOf(AppData.stored(api, "guides", "103").get("Travelers")));
        // the guide's refreshes (the restore's, the owner change's refetch) leave the screen open
        changed.await(ContentManager.CONTENT_GUIDE_CHANGED);
        // One second of looper time lets delayed posts run before checking that the edit screen
        // has not finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(edit.isFinishing());
    }
}
