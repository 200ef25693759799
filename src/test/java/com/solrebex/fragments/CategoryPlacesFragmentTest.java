package com.solrebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import com.solrebex.AppData;
import com.solrebex.R;
import com.solrebex.Screen;
import com.solrebex.ServerTest;
import com.solrebex.StayHandlers;
import com.solrebex.activities.CitiesActivity;
import com.solrebex.activities.PlaceFilterDialogActivity;
import com.solrebex.activities.StaySingleFragmentActivity;
import com.solrebex.content.ContentManager;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CategoryPlacesFragmentTest extends ServerTest {
    /** Job 5: the sights of Brugge, then the filter dialog's area "Begijnhof": only the place in that area stays. */
    @Test
    public void areaFilterNarrowsTheCategory() {
        Activity launcher = Robolectric.buildActivity(CitiesActivity.class).setup().get();
        AppData rec = AppData.record(ContentManager.CONTENT_CITY_CHANGED);
        ContentManager.getInstance().fetchCityDetails("1");
        rec.await(ContentManager.CONTENT_CITY_CHANGED);
        StayHandlers.onCategoryClicked(launcher, "1", "5");
        Activity sights = Robolectric.buildActivity(StaySingleFragmentActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        View root = sights.getWindow().getDecorView();
        waitFor("both sights", () -> Screen.texts(root).contains("Belfort") && Screen.texts(root).contains("Onze-Lieve-Vrouwekerk"));

        sights.findViewById(R.id.placefilter).performClick();
        Intent open = shadowOf(sights).getNextStartedActivity();
        assertEquals(PlaceFilterDialogActivity.class.getName(), open.getComponent().getClassName());
        PlaceFilterDialogActivity filter = Robolectric.buildActivity(PlaceFilterDialogActivity.class, open).setup().get();
        Screen.find(filter.getWindow().getDecorView(), "Begijnhof").performClick();
        filter.findViewById(R.id.view_results).performClick();
        assertTrue(filter.isFinishing());
        shadowOf(sights).receiveResult(open, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        waitFor("the filtered list", () -> !Screen.texts(root).contains("Belfort"));
        assertTrue(Screen.texts(root).contains("Onze-Lieve-Vrouwekerk"));
    }
}
