/*
 * Checks the comments and reviews screens for place "202" ("Venue") in guide "103" of city "1".
 * The test loads the guide, opens the comments through StayHandlers, sends a new comment from the
 * edit bar and waits for the server's success before the text must show. It then loads the place's
 * ratings and opens the reviews screen.
 */
package com.solrebex.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import com.solrebex.AppData;
import com.solrebex.R;
import com.solrebex.Screen;
import com.solrebex.ServerTest;
import com.solrebex.StayHandlers;
import com.solrebex.activities.CitiesActivity;
import com.solrebex.activities.StaySingleFragmentActivity;
import com.solrebex.content.ContentManager;
import org.junit.Test;
import org.robolectric.Robolectric;

public class GuidePlaceCommentsFragmentTest extends ServerTest {
    /** A place's comments in a guide, a new comment posted and shown from the server; the place's reviews listed. */
    @Test
    public void commentIsPostedAndReviewsShown() {
        AppData.login("traveler@example.com");
        Activity launcher = Robolectric.buildActivity(CitiesActivity.class).setup().get();
        // One recorder covers both broadcasts: the guide change now and the edit success after the
        // comment is sent.
        AppData guide = AppData.record(ContentManager.CONTENT_GUIDE_CHANGED, ContentManager.CONTENT_EDITS_SUCCESS);
        ContentManager.getInstance().fetchGuideDetails("1", "103", false, true);
        guide.await(ContentManager.CONTENT_GUIDE_CHANGED);
        // The launcher only queues the intent; the comments activity is built from it on the next
        // line.
        StayHandlers.onMoreCommentsClicked(launcher, "1", "103", "202", "Venue");
        Activity comments = Robolectric.buildActivity(StaySingleFragmentActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        View root = comments.getWindow().getDecorView();
        waitFor("the comment", () -> Screen.texts(root).contains("Try the chili pralines"));
        EditText bar = (EditText) comments.findViewById(R.id.editbar_field);
        bar.setText("Bought a box for home");
        // The send action on the edit bar is what submits the comment; setText alone does not.
        bar.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The success broadcast is awaited before the text check, so the new comment is looked for
        // only after the server has accepted it.
        guide.await(ContentManager.CONTENT_EDITS_SUCCESS);
        waitFor("the new comment", () -> Screen.texts(root).contains("Bought a box for home"));

        // the ratings as the place screen loads them before it offers "more reviews"
        ContentManager.getInstance().fetchRatingsForPlace("1", "202", "Venue", "all");
        // The reviews screen is opened only after the "normal" reviews are cached, so it has
        // something to list.
        waitFor("the ratings", () -> !ContentManager.getInstance().getReviewsForPlace("202", "Venue", "normal").isEmpty());
        StayHandlers.onMoreReviewsClicked(launcher, "1", "103", "202", "Venue");
        Activity reviews = Robolectric.buildActivity(StaySingleFragmentActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        waitFor("the review", () -> Screen.texts(reviews.getWindow().getDecorView()).contains("Worth every cent"));
    }
}
