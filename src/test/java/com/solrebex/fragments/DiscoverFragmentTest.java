package com.solrebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import com.solrebex.AppData;
import com.solrebex.R;
import com.solrebex.Screen;
import com.solrebex.ServerTest;
import com.solrebex.activities.CitiesActivity;
import com.solrebex.content.ContentManager;
import java.lang.reflect.Field;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class DiscoverFragmentTest extends ServerTest {
    /** Discover and its guide search: the Discover tab shows the server's sections; a search lists matching guides. */
    @Test
    public void discoverShowsSectionsAndFindsGuides() {
        AppData.login("traveler@example.com");
        CitiesActivity launcher = Robolectric.buildActivity(CitiesActivity.class).setup().get();
        ((TabLayout) launcher.findViewById(R.id.tabs)).getTabAt(2).select();
        DiscoverFragment discover = null;
        for (android.support.v4.app.Fragment f : launcher.getSupportFragmentManager()
                .findFragmentById(android.R.id.content).getChildFragmentManager().getFragments()) {
            if (f instanceof DiscoverFragment) discover = (DiscoverFragment) f;
        }
        View page = discover.getView();
        waitFor("the discover sections", () -> Screen.texts(page).contains("Best of Brugge"));
        EditText search = (EditText) page.findViewById(R.id.search_field);
        search.setText("beer");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the guides found", () -> Screen.texts(page).contains("Beer and chocolate") && !Screen.texts(page).contains("Best of Brugge"));
    }

    /** Discover on a tablet: the top level screen lists the server's hot-list guides, three in its featured row. */
    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void tabletTopLevelShowsTheHotList() {
        AppData.login("traveler@example.com");
        CitiesActivity launcher = Robolectric.buildActivity(CitiesActivity.class).setup().get();
        View root = launcher.getWindow().getDecorView();
        waitFor("a hot-list guide", () -> Screen.texts(root).contains("Altstadt food walk"));
        assertTrue(Screen.texts(root).contains("Brugge classics"));
        // a new hot-list fetch (on a network change) keeps the user's favourite guides, 102 and 104
        AppData hot = AppData.record(ContentManager.CONTENT_HOTLIST_GUIDES_CHANGED);
        LocalBroadcastManager.getInstance(launcher).sendBroadcast(new Intent("com.solrebex.http.network_connection_changed"));
        hot.await(ContentManager.CONTENT_HOTLIST_GUIDES_CHANGED);
        assertEquals(2, ContentManager.getInstance().getPartialUserFavoriteGuidesForAllCities().size());
    }

    /** Discover's hot list answered with 202: while the server has no public guide with places to rank, a new hot-list fetch (on a network change) leaves the top level's progress showing. */
    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    @SuppressWarnings("unchecked")
    public void tabletHotListStillProcessing() throws Exception {
        Field store = api.getClass().getDeclaredField("mStore");
        store.setAccessible(true);
        Object s = store.get(api);
        Field guides = s.getClass().getDeclaredField("guides");
        guides.setAccessible(true);
        synchronized (s) {
            for (Map<String, Object> guide : ((Map<String, Map<String, Object>>) guides.get(s)).values()) guide.put("IsPublic", false);
        }
        AppData.login("traveler@example.com");
        CitiesActivity launcher = Robolectric.buildActivity(CitiesActivity.class).setup().get();
        AppData processing = AppData.record(ContentManager.CONTENT_HOTLIST_GUIDES_PROCESSING);
        LocalBroadcastManager.getInstance(launcher).sendBroadcast(new Intent("com.solrebex.http.network_connection_changed"));
        processing.await(ContentManager.CONTENT_HOTLIST_GUIDES_PROCESSING);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.progress).getVisibility());
    }
}
