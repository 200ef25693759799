/*
 * Opens place 202 the way a click in the app does, through StayHandlers.onPlaceClicked on a cities
 * screen, and builds the place activity from the intent that call started. It then waits until
 * both the tagline and the address appear among the screen's texts. The gallery is started
 * directly with the extras the image click would put, and its pager must hold one page.
 */
package com.solrebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import com.solrebex.R;
import com.solrebex.Screen;
import com.solrebex.ServerTest;
import com.solrebex.StayHandlers;
import com.solrebex.activities.CitiesActivity;
import com.solrebex.activities.GalleryActivity;
import com.solrebex.activities.StaySingleFragmentActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PlaceScreenTest extends ServerTest {
    /** A place's detail shows its tagline and address; its photo gallery pages through its images. */
    @Test
    public void placeShowsItsDetailsAndGallery() {
        Activity launcher = Robolectric.buildActivity(CitiesActivity.class).setup().get();
        // The handler only records the intent; the next line builds the activity from it.
        StayHandlers.onPlaceClicked(launcher, "1", null, "202", "Venue", null, null);
        Activity place = Robolectric.buildActivity(StaySingleFragmentActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        View root = place.getWindow().getDecorView();
        waitFor("the place", () -> Screen.texts(root).contains("Pralines with a twist")
                && Screen.texts(root).contains("Simon Stevinplein 19, Brugge"));

        // the intent of the place's image click (PlaceDetailFragment.onImageClicked)
        Intent open = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
                .putExtra("com.solrebex.place_id", "202").putExtra("com.solrebex.city_id", "1")
                .putExtra("com.solrebex.gallery_current_image_position", "0");
        // The position extra is passed as the string "0", as the image click puts it.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, open).setup().get();
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.venue_gallery)).getAdapter().getCount());
    }
}
