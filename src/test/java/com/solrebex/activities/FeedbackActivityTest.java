package com.solrebex.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import com.solrebex.AppData;
import com.solrebex.R;
import com.solrebex.ServerTest;
import com.solrebex.content.ContentManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class FeedbackActivityTest extends ServerTest {
    /** Job 15: feedback from settings, then a report on a place: both are sent and the server takes them. */
    @Test
    public void feedbackAndReportAreSent() {
        AppData.login("traveler@example.com");
        SettingsMainActivity settings = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        AppData rec = AppData.record(ContentManager.CONTENT_EDITS_SUCCESS, ContentManager.CONTENT_EDITS_FAILED);
        settings.findViewById(R.id.settings_review_button).performClick();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        feedback.findViewById(R.id.missingcity_radio_button).performClick();
        ((EditText) feedback.findViewById(R.id.feedback_comment)).setText("Please add Gent");
        shadowOf(feedback).clickMenuItem(R.id.send);
        rec.await(ContentManager.CONTENT_EDITS_SUCCESS);
        assertTrue(feedback.isFinishing());

        // the intent of the place screen's "report" (PlaceDetailFragment.onReportVenueClicked)
        Intent report = new Intent(RuntimeEnvironment.getApplication(), ReportVenueActivity.class)
                .putExtra("com.solrebex.place_id", "201").putExtra("com.solrebex.city_id", "1");
        ReportVenueActivity venue = Robolectric.buildActivity(ReportVenueActivity.class, report).setup().get();
        venue.findViewById(R.id.reportvenue_closedvenue).performClick();
        ((EditText) venue.findViewById(R.id.reportvenue_description)).setText("Closed since May");
        shadowOf(venue).clickMenuItem(R.id.send);
        rec.await(ContentManager.CONTENT_EDITS_SUCCESS, 2);
        assertTrue(rec.count(ContentManager.CONTENT_EDITS_FAILED) == 0 && venue.isFinishing());
    }
}
