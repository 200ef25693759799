/*
 * Sends three messages through the app to the test server, and each must raise the next success
 * broadcast. First a signed-out "suggest a missing city" from the launcher is sent, and its stored
 * issue is checked for the typed e-mail, type "80" and no creator. Then the user signs in and
 * sends feedback from settings. Last comes a report from a place screen, which must close its
 * screen with no failure recorded. Each form is built from the intent its opener started.
 */
package com.solrebex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import com.solrebex.AppData;
import com.solrebex.R;
import com.solrebex.Screen;
import com.solrebex.ServerTest;
import com.solrebex.StayHandlers;
import com.solrebex.content.ContentManager;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;

public class FeedbackActivityTest extends ServerTest {
    /** A signed-out "suggest a missing city", feedback from settings, then a report from a place screen: the server takes them. */
    @Test
    public void feedbackAndReportAreSent() {
        // One recorder serves all three sends, so the awaits below step through counts 1, 2 and 3.
        AppData rec = AppData.record(ContentManager.CONTENT_EDITS_SUCCESS, ContentManager.CONTENT_EDITS_FAILED);
        CitiesActivity cities = Robolectric.buildActivity(CitiesActivity.class).setup().get();
        // The suggest button can appear after setup, so the test waits for it before clicking.
        waitFor("the suggest button", () -> cities.findViewById(R.id.suggest_missing_city) != null);
        cities.findViewById(R.id.suggest_missing_city).performClick();
        FeedbackActivity missing = Robolectric.buildActivity(FeedbackActivity.class,
                shadowOf(cities).getNextStartedActivity()).setup().get();
        ((EditText) missing.findViewById(R.id.feedback_email)).setText("guest@example.com");
        ((EditText) missing.findViewById(R.id.feedback_comment)).setText("Please add Gent");
        // Sending goes through the form's send menu item.
        shadowOf(missing).clickMenuItem(R.id.send);
        rec.await(ContentManager.CONTENT_EDITS_SUCCESS);
        Map<String, Object> issue = AppData.stored(api, "issues", "10001"); // the first ID the fresh store gives
        assertEquals("guest@example.com", issue.get("Email"));
        // The type is stored as the string "80".
        assertEquals("80", issue.get("Type"));
        // No creator is stored because nobody was signed in yet.
        assertNull(issue.get("CreatedBy"));

        // From here the sends are made by the signed-in user.
        AppData.login("traveler@example.com");
        SettingsMainActivity settings = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        settings.findViewById(R.id.settings_review_button).performClick();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ((EditText) feedback.findViewById(R.id.feedback_comment)).setText("Great app");
        shadowOf(feedback).clickMenuItem(R.id.send);
        rec.await(ContentManager.CONTENT_EDITS_SUCCESS, 2);
        // The feedback screen finishes once its send has succeeded.
        assertTrue(feedback.isFinishing());

        // This opens place 201 of city 1 as a Venue; the nulls leave the optional arguments unset.
        StayHandlers.onPlaceClicked(cities, "1", null, "201", "Venue", null, null);
        Activity place = Robolectric.buildActivity(StaySingleFragmentActivity.class,
                shadowOf(cities).getNextStartedActivity()).setup().get();
        View root = place.getWindow().getDecorView();
        // Screen.find returns null until the place has loaded and the link is shown.
        waitFor("the report link", () -> Screen.find(root, "Report a problem") != null);
        Screen.find(root, "Report a problem").performClick();
        ReportVenueActivity venue = Robolectric.buildActivity(ReportVenueActivity.class,
                shadowOf(place).getNextStartedActivity()).setup().get();
        // The closed-venue reason is picked before the description is typed.
        venue.findViewById(R.id.reportvenue_closedvenue).performClick();
        ((EditText) venue.findViewById(R.id.reportvenue_description)).setText("Closed since May");
        shadowOf(venue).clickMenuItem(R.id.send);
        rec.await(ContentManager.CONTENT_EDITS_SUCCESS, 3);
        // Both conditions share one assertion: no failures, and the report screen has closed.
        assertTrue(rec.count(ContentManager.CONTENT_EDITS_FAILED) == 0 && venue.isFinishing());
    }
}
