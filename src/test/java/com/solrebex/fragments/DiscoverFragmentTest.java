package com.solrebex.fragments;

import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import com.solrebex.AppData;
import com.solrebex.R;
import com.solrebex.Screen;
import com.solrebex.ServerTest;
import com.solrebex.activities.CitiesActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class DiscoverFragmentTest extends ServerTest {
    /** Job 7 and discover's guide search (job 6): the Discover tab shows the server's sections; a search lists matching guides. */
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

    /** Job 7 on a tablet: the top level screen lists the server's hot-list guides. */
    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void tabletTopLevelShowsTheHotList() {
        AppData.login("traveler@example.com");
        CitiesActivity launcher = Robolectric.buildActivity(CitiesActivity.class).setup().get();
        View root = launcher.getWindow().getDecorView();
        waitFor("a hot-list guide", () -> Screen.texts(root).contains("Altstadt food walk"));
    }
}
