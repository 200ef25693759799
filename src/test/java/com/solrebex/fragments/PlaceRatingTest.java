package com.solrebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import com.solrebex.AppData;
import com.solrebex.R;
import com.solrebex.ServerTest;
import com.solrebex.StayHandlers;
import com.solrebex.activities.CitiesActivity;
import com.solrebex.activities.LoginSignupActivity;
import com.solrebex.activities.StaySingleFragmentActivity;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CommentRatingModel;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PlaceRatingTest extends ServerTest {
    /** Rating a place and the sign-in result rule: "Rate" while signed out asks to sign in; the result reaches the place screen, which opens the rating editor; the rating is stored, and with the city downloaded it is read back offline. */
    @Test
    public void ratingAfterSignInIsStored() {
        Activity launcher = Robolectric.buildActivity(CitiesActivity.class).setup().get();
        StayHandlers.onPlaceClicked(launcher, "1", null, "206", "Location", null, null);
        Activity place = Robolectric.buildActivity(StaySingleFragmentActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        waitFor("the rate button", () -> place.findViewById(R.id.venue_rate_place_button) != null
                && place.findViewById(R.id.venue_rate_place_button).isShown());
        place.findViewById(R.id.venue_rate_place_button).performClick();
        Intent signIn = shadowOf(place).getNextStartedActivity();
        while (!LoginSignupActivity.class.getName().equals(signIn.getComponent() == null ? null : signIn.getComponent().getClassName())) {
            signIn = shadowOf(place).getNextStartedActivity();
        }
        assertEquals("com.solrebex.action.login_signup_review", signIn.getAction());
        ContentManager content = AppData.login("mia@example.com");
        AppData.download("1"); // offline use: ratings fetched online go to the city's database too
        shadowOf(place).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, place.findViewById(R.id.rating_editor).getVisibility());
        place.findViewById(R.id.rate_place_great).performClick();
        ((EditText) place.findViewById(R.id.rate_place_text)).setText("Stunning altar piece");
        AppData rec = AppData.record(ContentManager.CONTENT_EDITS_SUCCESS);
        place.findViewById(R.id.rate_place_done).performClick();
        rec.await(ContentManager.CONTENT_EDITS_SUCCESS);
        // a Salzburg place looked at in between: its city's database is asked for, and there is none
        StayHandlers.onPlaceClicked(launcher, "2", null, "215", "Location", null, null);
        Robolectric.buildActivity(StaySingleFragmentActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        content.fetchRatingsForPlace("1", "206", "Location", "all");
        BooleanSupplier shown = () -> {
            for (CommentRatingModel review : content.getReviewsForPlace("206", "Location", "all")) {
                if ("Stunning altar piece".equals(review.getRemarks())) return true;
            }
            return false;
        };
        waitFor("the stored review", shown);
        AppData.network(false);
        content.initialize(null); // the next start, offline: the ratings come from the city's database
        content.fetchRatingsForPlace("1", "206", "Location", "all");
        waitFor("the review read offline", shown);
    }
}
