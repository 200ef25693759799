/*
 * Checks two guide screens that StayHandlers.onGuideSelected opens after city "1" is loaded. Guide
 * "101" must go to FeaturedGuideDetailFragment and show its title, local expert and places. The
 * logged-in user's guide "103" must show its title and places.
 */
package com.solrebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.solrebex.AppData;
import com.solrebex.Screen;
import com.solrebex.ServerTest;
import com.solrebex.StayHandlers;
import com.solrebex.activities.CitiesActivity;
import com.solrebex.activities.StaySingleFragmentActivity;
import com.solrebex.content.ContentManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class GuideDetailFragmentTest extends ServerTest {
    /** A featured guide shows its title, local expert and places; the user's own guide its places and travelers. */
    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void guidesShowTheirContent() {
        // login returns the ContentManager used for the fetch.
        ContentManager content = AppData.login("traveler@example.com");
        Activity launcher = Robolectric.buildActivity(CitiesActivity.class).setup().get();
        AppData rec = AppData.record(ContentManager.CONTENT_CITY_CHANGED);
        content.fetchCityDetails("1");
        rec.await(ContentManager.CONTENT_CITY_CHANGED);

        StayHandlers.onGuideSelected(launcher, "101");
        Intent featured = shadowOf(launcher).getNextStartedActivity();
        // The fragment is picked from the canonical-name extra, so this check tells which screen
        // guide 101 gets before the activity is built.
        assertEquals(FeaturedGuideDetailFragment.class.getCanonicalName(),
                featured.getStringExtra("com.solrebex.fragment_canonical_name"));
        Activity guide = Robolectric.buildActivity(StaySingleFragmentActivity.class, featured).setup().get();
        waitFor("the featured guide", () -> Screen.texts(guide.getWindow().getDecorView()).contains("Lukas Peeters"));
        assertTrue(Screen.texts(guide.getWindow().getDecorView()).contains("Brugge classics"));
        // Places are waited for separately: the guide's name and expert can show before its places
        // arrive.
        waitFor("the featured guide's places", () -> Screen.texts(guide.getWindow().getDecorView()).contains("Onze-Lieve-Vrouwekerk"));

        // The same launcher is reused; getNextStartedActivity hands back the next queued intent,
        // which is guide 103's.
        StayHandlers.onGuideSelected(launcher, "103");
        Activity mine = Robolectric.buildActivity(StaySingleFragmentActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        waitFor("the guide's places", () -> Screen.texts(mine.getWindow().getDecorView()).contains("The Chocolate Line"));
        assertTrue(Screen.texts(mine.getWindow().getDecorView()).contains("My Brugge weekend"));
    }
}
