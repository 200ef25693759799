/*
 * Drives the category places screens against ServerTest's server. The first test loads city "1",
 * opens category "5" in a single-fragment activity and passes the filter dialog's result back by
 * hand, so the list narrows. The second test runs on a tablet configuration. It opens the city
 * screen, picks the sidebar's first entry and checks that the category grid keeps its size after a
 * second categories fetch, then taps Sights. Both tests load the city details and wait for the
 * city-changed broadcast before they open any screen.
 */
package com.solrebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import com.solrebex.AppData;
import com.solrebex.R;
import com.solrebex.Screen;
import com.solrebex.ServerTest;
import com.solrebex.StayHandlers;
import com.solrebex.activities.CitiesActivity;
import com.solrebex.activities.CityActivity;
import com.solrebex.activities.PlaceFilterDialogActivity;
import com.solrebex.activities.StaySingleFragmentActivity;
import com.solrebex.content.ContentManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * waitFor is inherited from ServerTest; it polls the named condition until it holds.
 */
public class CategoryPlacesFragmentTest extends ServerTest {
    /** The sights of Brugge, then the filter dialog's area "Begijnhof": only the place in that area stays. */
    @Test
    public void areaFilterNarrowsTheCategory() {
        Activity launcher = Robolectric.buildActivity(CitiesActivity.class).setup().get();
        // The recorder is created before the fetch starts, so the await can't miss a broadcast
        // sent before it is called.
        AppData rec = AppData.record(ContentManager.CONTENT_CITY_CHANGED);
        ContentManager.getInstance().fetchCityDetails("1");
        rec.await(ContentManager.CONTENT_CITY_CHANGED);
        // Robolectric doesn't launch started activities on its own, so the intent this queues on
        // the launcher is taken with getNextStartedActivity and built by hand.
        StayHandlers.onCategoryClicked(launcher, "1", "5");
        Activity sights = Robolectric.buildActivity(StaySingleFragmentActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        View root = sights.getWindow().getDecorView();
        // Both sights must be listed before filtering; otherwise Belfort's absence later would
        // prove nothing.
        waitFor("both sights", () -> Screen.texts(root).contains("Belfort") && Screen.texts(root).contains("Onze-Lieve-Vrouwekerk"));

        sights.findViewById(R.id.placefilter).performClick();
        // The dialog's intent is kept in open because receiveResult matches the result to this
        // request.
        Intent open = shadowOf(sights).getNextStartedActivity();
        assertEquals(PlaceFilterDialogActivity.class.getName(), open.getComponent().getClassName());
        PlaceFilterDialogActivity filter = Robolectric.buildActivity(PlaceFilterDialogActivity.class, open).setup().get();
        Screen.find(filter.getWindow().getDecorView(), "Begijnhof").performClick();
        filter.findViewById(R.id.view_results).performClick();
        // A finishing dialog shows that view_results closed it after setting its result.
        assertTrue(filter.isFinishing());
        // Robolectric doesn't return results by itself, so the dialog's result intent is delivered
        // to the sights activity here.
        shadowOf(sights).receiveResult(open, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        waitFor("the filtered list", () -> !Screen.texts(root).contains("Belfort"));
        // Onze-Lieve-Vrouwekerk still showing proves that the filter kept the Begijnhof place
        // rather than emptying the list.
        assertTrue(Screen.texts(root).contains("Onze-Lieve-Vrouwekerk"));
    }

    /** Browsing a category on a tablet: the city's Browse page shows every category in its grid, once also when the categories come again; a tap opens that category's places in the drawer. */
    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void tabletCategoryGridOpensACategory() {
        Activity launcher = Robolectric.buildActivity(CitiesActivity.class).setup().get();
        AppData rec = AppData.record(ContentManager.CONTENT_CITY_CHANGED);
        ContentManager.getInstance().fetchCityDetails("1");
        rec.await(ContentManager.CONTENT_CITY_CHANGED);
        CityActivity city = Robolectric.buildActivity(CityActivity.class,
                new Intent(launcher, CityActivity.class).putExtra("com.solrebex.city_id", "1")).setup().get();
        ListView sidebar = (ListView) city.findViewById(R.id.sidebar_navigation);
        // A click on sidebar position 0 is expected to open the city's Browse page, which holds
        // the category grid.
        sidebar.performItemClick(sidebar.getChildAt(0), 0, 0);
        // The grid may not exist yet, so the null check comes before its texts are read.
        waitFor("the categories", () -> city.findViewById(R.id.category_grid) != null
                && Screen.texts(city.findViewById(R.id.category_grid)).contains("Sights"));
        // The count is taken after Sights appears, so it is the full first set of categories.
        int shown = ((GridView) city.findViewById(R.id.category_grid)).getCount();
        AppData again = AppData.record("com.solrebex.content.CATEGORIES_CHANGED");
        ContentManager.getInstance().fetchCategories(); // as the add-place form does when it opens
        again.await("com.solrebex.content.CATEGORIES_CHANGED");
        // The grid is looked up again in case the second fetch replaced the view.
        GridView grid = (GridView) city.findViewById(R.id.category_grid);
        // An equal count means the repeated categories replaced the old ones instead of adding a
        // second copy.
        assertEquals(shown, grid.getCount());
        int sights = 0;
        while (!Screen.texts(grid.getChildAt(sights)).contains("Sights")) sights++;
        grid.performItemClick(grid.getChildAt(sights), sights, 0);
        waitFor("the sights", () -> city.findViewById(R.id.category_places_drawer) != null
                && Screen.texts(city.findViewById(R.id.category_places_drawer)).contains("Onze-Lieve-Vrouwekerk"));
    }
}
