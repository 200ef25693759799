/*
 * Static helpers that turn a click on a city or a guide into a tracking event and a launch of
 * CityActivity; both clicks go through the private openCity, which builds the intent. A city opens
 * only when sync is enabled or the city is available offline, while a non-null guide always opens,
 * after a toast naming its city when that name is known. City names are kept in a static map
 * shared by all callers for the life of the process, so a city with a name is looked up in
 * ContentManager once.
 */
package com.solrebex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.solrebex.R;
import com.solrebex.activities.CityActivity;
import com.solrebex.adapters.StayCityCollectionPagerAdapter;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages events in top level.
 */
public class TopLevelEvents {

    private static final String TAG = "TopLevelEvents";
    /**
     * Only non-null names are stored, so a city that is missing or has no name is looked up again
     * on the next click. A HashMap has no synchronization of its own.
     */
    private static final Map<String, String> mCityNameCache = new HashMap<>();

    public static void onCityClick(Activity activity, CityModel city) {

        // A null city, or one that can be reached neither through sync nor offline, shows the
        // network-missing toast instead. A city that does open is tracked before it is launched.
        Log.i(TAG, "Clicked city:" + city);

        // open the city if sync is enabled or the city is available offline
        if (city != null && (ContentManager.getInstance().isSyncEnabled(null, true) || ContentManager.getInstance().isCityAvailableOffline(city.getID()))) {
            TrackingData data = new TrackingData("ViewCity");
            data.setView("CityListView");
            data.setCityID(city.getID());
            Tracker.track(data);

            openCity(activity, city.getID(), null);
        } else {
            Toast.makeText(activity, R.string.error_network_missing, Toast.LENGTH_SHORT).show();
        }
    }

    public static void onGuideClicked(Activity activity, GuideModel guide) {

        Log.i(TAG, "Clicked guide:" + guide);

        if (guide != null) {

            if (!mCityNameCache.containsKey(guide.getCityID())) {
                CityModel city = ContentManager.getInstance().getCity(guide.getCityID());
                if(city!=null) {
                    String cityName = city.getName();
                    if (cityName != null) {
                        mCityNameCache.put(guide.getCityID(), cityName);
                    }
                }
            }

            String cityName = mCityNameCache.get(guide.getCityID());
            if (cityName != null) {
                Toast.makeText(activity, activity.getString(R.string.entering_city, cityName), Toast.LENGTH_SHORT).show();
            }

            openCity(activity, guide.getCityID(), guide);

            // Tracking happens only for a logged-in user. A guide the user owns or travels in
            // counts as SelectGuide; any other guide counts as SelectFavoriteGuide.
            if (ContentManager.getInstance().isLoggedIn()) {
                TrackingData data;
                if (guide.isOwnerOrTraveler(ContentManager.getInstance().getUserID())) {
                    data = new TrackingData("SelectGuide");
                } else {
                    data = new TrackingData("SelectFavoriteGuide");
                }
                data.setView("MeView");
                data.setCityID(guide.getCityID());
                data.setGuideID(guide.getID());
                Tracker.track(data);
            }
        }
    }

    /**
     * A guide the user owns or travels in becomes the selected guide for its city and opens on the
     * MYGUIDE tab. Any other guide is passed under a separate extra and opens on the GUIDES tab.
     * Tab numbers are Page ordinals, and without a guide no tab is set.
     */
    private static void openCity(Activity activity, String cityID, GuideModel guide) {
        Intent intent = new Intent(activity, CityActivity.class);
        intent.putExtra("com.solrebex.city_id", cityID);
        if (guide != null) {
            if (guide.isOwnerOrTraveler(ContentManager.getInstance().getUserID())) {
                ContentManager.getInstance().setSelectedGuideIDForCity(cityID, guide.getID());
                intent.putExtra("com.solrebex.guide_id", guide.getID());
                intent.putExtra("com.solrebex.tab_number", StayCityCollectionPagerAdapter.Page.MYGUIDE_TAB.ordinal());
            } else {
                intent.putExtra("com.solrebex.extra_guide_id", guide.getID());
                intent.putExtra("com.solrebex.tab_number", StayCityCollectionPagerAdapter.Page.GUIDES_TAB.ordinal());
            }
        }
        // With FLAG_ACTIVITY_CLEAR_TOP, a CityActivity already in the task is brought forward and
        // the activities above it are closed, so repeated clicks do not stack new copies.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
}
