package com.solrebex.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.solrebex.DeviceUtils;
import com.solrebex.StayHandlers;
import com.solrebex.content.ContentManager;
import com.solrebex.fragments.CitiesFragment;
import com.solrebex.fragments.TopLevelEvents;
import com.solrebex.fragments.TopLevelFragment;
import com.solrebex.models.CityModel;

/**
 * The launcher. Phones get the Cities / Me / Discover tabs (CitiesFragment), tablets the top-level
 * screen (TopLevelFragment). Every way back into the app starts it with CLEAR_TOP, which creates it
 * anew, so the intent's action is handled in onCreate:
 * signin (the login screen), open_me_tab (the Me tab), view_guide with guide_id (that guide),
 * fetch_invites (the pending invitations), and a data URI with cityid (and venueid) query values.
 */
public class CitiesActivity extends StayFragmentActivity {

    private boolean mShowUserFragment = false;
    private boolean mFetchingUserData = false;
    private boolean mFetchingCityData = false;
    /** A guide to open once the user's guides are known, for view_guide. */
    private String mPendingGuideID = null;

    private BroadcastReceiver mBroadcastReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerReceiver();

        if (savedInstanceState == null) {
            ContentManager.getInstance().incrementLaunchCount();
            addFragment(DeviceUtils.isTablet(this) ? TopLevelFragment.newInstance() : CitiesFragment.newInstance(), false);
            handleIntent(getIntent());
        }
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();

        if ("com.solrebex.action.signin".equals(action)) {
            // Each log out ends here: its cleanup purged the content, which is fetched again.
            ContentManager.getInstance().initialize(null);
            Intent login = new Intent(this, LoginSignupActivity.class);
            login.setAction(action);
            startActivity(login);
        } else if ("com.solrebex.action.open_me_tab".equals(action)) {
            mShowUserFragment = true;
        } else if ("com.solrebex.action.view_guide".equals(action)) {
            String guideID = intent.getStringExtra("com.solrebex.guide_id");
            if (guideID != null && guideID.length() > 0) {
                if (ContentManager.getInstance().getAnyGuide(guideID) != null) {
                    StayHandlers.onGuideSelected(this, guideID);
                } else {
                    // An accepted invitation's guide arrives with the user's next USER_CHANGED.
                    mPendingGuideID = guideID;
                }
            }
        } else if ("com.solrebex.action.fetch_invites".equals(action)) {
            ContentManager.getInstance().fetchInvites();
        } else if (!ContentManager.getInstance().isLoggedIn()) {
            // A plain start without a session shows the login screen with its splash.
            startActivity(new Intent(this, LoginSignupActivity.class));
        }

        Uri data = intent.getData();
        if (data != null && data.isHierarchical()) {
            String cityID = data.getQueryParameter("cityid");
            String venueID = data.getQueryParameter("venueid");
            if (cityID != null && venueID != null) {
                ContentManager.getInstance().setSuggestedBrandVenue(cityID, venueID);
            }
            CityModel city = (cityID != null) ? ContentManager.getInstance().getCity(cityID) : null;
            if (city != null) {
                TopLevelEvents.onCityClick(this, city);
            }
        }
    }

    /**
     * Whether the Me tab was asked for (open_me_tab). CitiesFragment resets it once shown.
     */
    public boolean showUserFragment() {
        return mShowUserFragment;
    }

    public void resetShowUserFragment() {
        mShowUserFragment = false;
    }

    public boolean isFetchingUserData() {
        return mFetchingUserData;
    }

    public boolean isFetchingCityData() {
        return mFetchingCityData;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrebex.content.USER_FETCHING");
        filter.addAction("com.solrebex.content.USER_CHANGED");
        filter.addAction("com.solrebex.content.USER_FAILED");
        filter.addAction("com.solrebex.content.ALL_CITIES_FETCHING");
        filter.addAction("com.solrebex.content.ALL_CITIES_CHANGED");
        filter.addAction("com.solrebex.content.ALL_CITIES_FAILED");

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.solrebex.content.USER_FETCHING".equals(action)) {
                    mFetchingUserData = true;
                } else if ("com.solrebex.content.ALL_CITIES_FETCHING".equals(action)) {
                    mFetchingCityData = true;
                } else if ("com.solrebex.content.ALL_CITIES_CHANGED".equals(action) ||
                        "com.solrebex.content.ALL_CITIES_FAILED".equals(action)) {
                    mFetchingCityData = false;
                } else {
                    mFetchingUserData = false;
                    if (mPendingGuideID != null && ContentManager.getInstance().getAnyGuide(mPendingGuideID) != null) {
                        StayHandlers.onGuideSelected(CitiesActivity.this, mPendingGuideID);
                        mPendingGuideID = null;
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
    }
}
