package com.solrebex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.solrebex.AppData;
import com.solrebex.R;
import com.solrebex.ServerTest;
import com.solrebex.Utils;
import com.solrebex.content.ContentManager;
import com.solrebex.fragments.TopLevelHeaderFragment;
import com.solrebex.views.CityCardView;
import com.solrebex.views.GuideCardView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class CitiesActivityTest extends ServerTest {
    /** The launcher, started from the manifest's launcher intent, lists the server's cities and caches them. */
    @Test
    public void launcherListsTheServersCities() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(CitiesActivity.class.getName(), launch.getComponent().getClassName());
        CitiesActivity activity = Robolectric.buildActivity(CitiesActivity.class, launch).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        List<String> names = new ArrayList<>();
        waitFor("the city rows", () -> {
            names.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.cityitem_name);
                if (name != null) names.add(name.getText().toString());
            }
            return names.size() >= 2;
        });
        assertEquals(List.of("Brugge", "Salzburg"), names);
        String cached = Utils.readStringFromFile(activity, ContentManager.CITIES_FILE);
        assertTrue(cached.contains("Brugge") && cached.contains("Salzburg"));
    }

    /** The offline city's mistake path: offline, a tap on a city that isn't downloaded (with the Me tab's city list made too) says there is no network. */
    @Test
    public void offlineTapOnACityNotDownloaded() {
        AppData.login("traveler@example.com");
        CitiesActivity activity = Robolectric.buildActivity(CitiesActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        waitFor("the city rows", () -> list.getChildCount() >= 2);
        AppData.network(false);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.cityitem_name);
            if (name != null && name.getText().toString().equals("Salzburg")) list.getChildAt(i).performClick();
        }
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertFalse(next.getComponent() != null && next.getComponent().getClassName().equals(CityActivity.class.getName()));
        }
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
    }

    /** The launcher on a tablet, signed in: the top level's grid holds a card for each of the server's cities, and the band of the user's guide cards is as tall as its sized cards; so again when the launcher is made again from its saved state. With both grids' views made again (as a host's detach and attach do), a new guide of the user's adds a card and a downloaded city's card says it is offline. */
    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void tabletTopLevelShowsEveryCityCardAndTheUsersGuides() {
        ContentManager content = AppData.login("traveler@example.com");
        ActivityController<CitiesActivity> launcher = Robolectric.buildActivity(CitiesActivity.class).setup();
        content.fetchCurrentUser(); // as on a start, the user arrives once the launcher shows
        for (int made = 1; made <= 2; made++) {
            if (made == 2) launcher.recreate(); // as a rotation does, with the content already in memory
            List<View> cities = new ArrayList<>(), guides = new ArrayList<>();
            waitFor("the city and guide cards", () -> {
                cities.clear();
                guides.clear();
                cards(launcher.get().getWindow().getDecorView(), cities, guides);
                return cities.size() == 2 && !guides.isEmpty() && guides.get(0).getWidth() > 0;
            });
            for (View city : cities) assertTrue(city.getBottom() <= ((View) city.getParent()).getHeight());
            assertTrue(guides.get(0).getHeight() > 0 && guides.get(0).getHeight() <= ((View) guides.get(0).getParent()).getHeight());
        }
        FragmentManager grids = launcher.get().getSupportFragmentManager().findFragmentById(android.R.id.content)
                .getChildFragmentManager().findFragmentByTag(TopLevelHeaderFragment.class.getSimpleName()).getChildFragmentManager();
        for (int id : new int[] {R.id.city_list, R.id.user_guides_list}) {
            Fragment grid = grids.findFragmentById(id);
            grids.beginTransaction().detach(grid).commitNow();
            grids.beginTransaction().attach(grid).commitNow();
        }
        View root = launcher.get().getWindow().getDecorView();
        List<View> cities = new ArrayList<>(), guides = new ArrayList<>();
        cards(root, cities, guides);
        int guideCards = guides.size();
        content.createUserGuide("1", "Brugge by night", "", true);
        waitFor("the new guide's card", () -> {
            guides.clear();
            cards(root, cities, guides);
            return guides.size() == guideCards + 1;
        });
        AppData.download("1");
        waitFor("Brugge's card offline", () -> {
            cities.clear();
            cards(root, cities, guides);
            for (View city : cities) {
                if (((TextView) city.findViewById(R.id.city_name)).getText().toString().equals("Brugge")) {
                    return city.findViewById(R.id.city_offline).getVisibility() == View.VISIBLE;
                }
            }
            return false;
        });
    }

    private static void cards(View view, List<View> cities, List<View> guides) {
        if (view instanceof CityCardView) cities.add(view);
        if (view instanceof GuideCardView) guides.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            cards(((ViewGroup) view).getChildAt(i), cities, guides);
        }
    }
}
