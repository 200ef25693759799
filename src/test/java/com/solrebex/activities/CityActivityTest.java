package com.solrebex.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import com.solrebex.AppData;
import com.solrebex.R;
import com.solrebex.Screen;
import com.solrebex.ServerTest;
import com.solrebex.adapters.StayCityCollectionPagerAdapter.Page;
import com.solrebex.adapters.StayCityCollectionPagerAdapter.TabletPage;
import com.solrebex.content.ContentManager;
import com.solrebex.fragments.CityBaseFragment;
import com.solrebex.fragments.CityFragment;
import com.solrebex.fragments.CitySidebarFragment;
import com.solrebex.fragments.TopLevelEvents;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class CityActivityTest extends ServerTest {
    /** The user's own guide picked on the top level: the intent the app sends for it opens the city. */
    private static CityActivity openCityAtOwnGuide() {
        ContentManager content = AppData.login("traveler@example.com");
        // the top level's guide click (TopLevelEvents); the tablet's top level screen is not needed for its intent
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TopLevelEvents.onGuideClicked(launcher, content.getAnyGuide("103"));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Page.MYGUIDE_TAB.ordinal(), intent.getIntExtra("com.solrebex.tab_number", -1));
        return Robolectric.buildActivity(CityActivity.class, intent).setup().get();
    }

    private static int currentTab(CityActivity city) {
        CityBaseFragment shown = (CityBaseFragment) city.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return shown instanceof CityFragment ? ((CityFragment) shown).getCurrentTab() : ((CitySidebarFragment) shown).getCurrentTab();
    }

    /** The city screen on a phone and the tab_number rule: CityFragment's four tabs, on the Added tab with the user's guide. */
    @Test
    public void phoneShowsTheCityTabs() {
        CityActivity city = openCityAtOwnGuide();
        TabLayout tabs = (TabLayout) city.findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.append(tabs.getTabAt(i).getText()).append(' ');
        assertEquals("Browse Guides Map Added ", titles.toString());
        assertEquals(Page.MYGUIDE_TAB.ordinal(), currentTab(city));
        View root = city.getWindow().getDecorView();
        waitFor("the user's guide", () -> Screen.texts(root).contains("My Brugge weekend"));
    }

    /** The city screen on a tablet and the tab_number rule: CitySidebarFragment maps the phone's Added tab to its own, which shows the user's guide; Guides lists the city's guides. */
    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void tabletShowsTheCitySidebar() {
        CityActivity city = openCityAtOwnGuide();
        assertEquals(TabletPage.MYGUIDE_TAB.ordinal(), currentTab(city));
        View page = city.findViewById(R.id.fragment_container);
        waitFor("the user's guide beside the list", () -> Screen.texts(page).contains("The Chocolate Line"));
        assertEquals("Brugge", ((android.widget.TextView) city.findViewById(R.id.current_city_name)).getText().toString());
        ListView sidebar = (ListView) city.findViewById(R.id.sidebar_navigation);
        sidebar.performItemClick(sidebar.getChildAt(TabletPage.GUIDES_TAB.ordinal()), TabletPage.GUIDES_TAB.ordinal(), 0);
        waitFor("the featured guides", () -> Screen.texts(page).contains("Beer and chocolate") && Screen.texts(page).contains("Brugge classics"));
        assertEquals(TabletPage.GUIDES_TAB.ordinal(), currentTab(city));
    }
}
