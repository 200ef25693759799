/*
 * Hosts a tabbed pager of top-level pages whose tab headers use a custom layout, and keeps those
 * tabs in line with the pager. Tabs are rebuilt from the adapter's page titles in two cases: when
 * the adapter reports a data change, and when a local USER_CHANGED broadcast arrives after the
 * stored user name is refreshed. The current page survives recreation through the saved state, and
 * page selections are sent to tracking. While resumed, the fragment is one of the application's
 * location listeners. The broadcast receiver is registered in onCreate and unregistered in
 * onDestroy, so those two calls must stay paired.
 */
package com.solrebex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrebex.FragmentUtils;
import com.solrebex.PermissionUtils;
import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.StayLocationListener;
import com.solrebex.Utils;
import com.solrebex.activities.CitiesActivity;
import com.solrebex.adapters.StayCitiesCollectionPagerAdapter;
import com.solrebex.content.ContentManager;
import com.solrebex.models.UserModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

public class CitiesFragment extends StayFragment implements ViewPager.OnPageChangeListener, StayLocationListener.UserLocationListener
{
    /**
     * Bundle key for the selected pager page, written in onSaveInstanceState and read back in
     * onActivityCreated.
     */
    private static final String EXTRA_PAGE_INDEX = "com.solrebex.extra_page_index";

    private ViewPager mViewPager = null;
    private TabLayout mTabLayout = null;

    private BroadcastReceiver mBroadcastReceiver = null;
    private LocalBroadcastManager mBroadcastManager = null;

    /**
     * Creates a new instance of CitiesFragment.
     *
     * @return a new CitiesFragment object.
     */
    public static CitiesFragment newInstance()
    {
        return new CitiesFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Relies on onCreateView having already set mViewPager.
        outState.putInt(EXTRA_PAGE_INDEX, mViewPager.getCurrentItem());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        registerReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.cities_fragment, container, false);

        mTabLayout = (TabLayout) v.findViewById(R.id.tabs);
        mViewPager = (ViewPager) v.findViewById(R.id.pager);

        mViewPager.setAdapter(new StayCitiesCollectionPagerAdapter(getChildFragmentManager()));
        // setupWithViewPager creates one tab per page, and the loop below swaps each tab's view
        // for the custom tab layout.
        mTabLayout.setupWithViewPager(mViewPager);

        int numberOfTabs = mTabLayout.getTabCount();

        for (int x = 0; x < numberOfTabs; x++)
        {
            TabLayout.Tab tab = mTabLayout.getTabAt(x);
            
            if (tab != null)
            {
               tab.setCustomView(R.layout.cities_tab);
            }
        }

        // When the adapter reports a change, all tabs are removed and re-added from getCount and
        // getPageTitle, so the number of tabs and their titles follow the adapter. Adding each tab
        // with false keeps the rebuild from selecting a tab.
        mViewPager.getAdapter().registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                super.onChanged();

                PagerAdapter adapter = mViewPager.getAdapter();

                if (adapter != null)
                {
                    mTabLayout.removeAllTabs();

                    int count = adapter.getCount();

                    for (int i = 0; i < count; i++)
                    {
                        mTabLayout.addTab(mTabLayout.newTab().setText(adapter.getPageTitle(i)).
                                setCustomView(R.layout.cities_tab), false);
                    }
                }
            }
        });

        mViewPager.addOnPageChangeListener(this);

        setHasOptionsMenu(true);

        // Starts a partner fetch through ContentManager each time the view is created.
        ContentManager.getInstance().fetchPartners();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null)
        {
            // Restores the page saved in onSaveInstanceState, or the first page if the key is
            // missing.
            mViewPager.setCurrentItem(savedInstanceState.getInt(EXTRA_PAGE_INDEX, 0));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The fragment joins the location listeners only when this permission check passes, but
        // onPause removes it in either case.
        if (PermissionUtils.canAddToLocationListener(getActivity()))
        {
            ((StayApplication) getActivity().getApplication()).addToLocationListener(this);
        }

        getActivity().supportInvalidateOptionsMenu();

        if (mViewPager.getAdapter() instanceof StayCitiesCollectionPagerAdapter && getActivity() instanceof CitiesActivity)
        {
            // The one-shot flag is cleared before switching, so later resumes stay on the user's
            // chosen page. Page 1 is picked only when at least three pages exist; with fewer pages
            // the pager stays where it is.
            if (((CitiesActivity) getActivity()).showUserFragment())
            {
                ((CitiesActivity) getActivity()).resetShowUserFragment();

                if (mViewPager.getAdapter().getCount() >= 3)
                {
                    mViewPager.setCurrentItem(1);
                }
            }
        }
    }

    /**
     * Maps page 0 to "Cities", 1 to "ME" and 2 to "Discover". Any other index is still tracked,
     * but with no tab set.
     */
    private void trackTabs(int page)
    {
        TrackingData trackingData = new TrackingData("SelectGlobalTab");
        switch (page)
        {
            case 0:
                trackingData.setTab("Cities");
                break;
            case 1:
                trackingData.setTab("ME");
                break;
            case 2:
                trackingData.setTab("Discover");
        }
        Tracker.track(trackingData);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Sends any queued tracking events when the view goes away.
        Tracker.flush();
    }

    @Override
    public void onDestroy()
    {
        // Counterpart to the registration made in onCreate.
        mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position)
    {
        trackTabs(position);
        // Hides the search field's keyboard whenever the user changes page.
        Utils.hideSoftKeyboard(getActivity(), R.id.search_field);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result on to nested child fragments as well.
        FragmentUtils.callOnActivityResultOnAllNestedFragments(this, requestCode, resultCode, data);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        ((StayApplication) getActivity().getApplication()).removeFromLocationListener(this);
    }

    @Override
    public void onUserLocationChanged(Location currentLocation)
    {

    }

    @Override
    public int preferredLocationRequest()
    {
        return StayLocationListener.LOW;
    }

    @Override
    public void showMissingGooglePlayServicesDialog(int errorCode)
    {
        Utils.showMissingGooglePlayServicesDialog(getActivity(), errorCode);
    }

    @Override
    public boolean hasLocationPermissions()
    {
        return PermissionUtils.hasLocationPermissions(getActivity());
    }

    @Override
    public void loadLocationPermissions()
    {
        // The second argument is true while the location permission has not been asked for yet.
        PermissionUtils.loadLocationPermissions(getActivity(), !ContentManager.getInstance().getPermissionLocationAsked());
    }

    private void registerReceiver()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrebex.content.USER_CHANGED");

        mBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                final String action = intent.getAction();

                // Stores the user name from ContentManager, or the "me" string when getUser
                // returns null. It then rebuilds the tabs from the adapter, as the data-set
                // observer does, so their titles are read again.
                if (action != null && action.equals("com.solrebex.content.USER_CHANGED"))
                {
                    // Update the user name pulling from my own user not the city guide user
                    UserModel myUser = ContentManager.getInstance().getUser();

                    ContentManager.getInstance().setUserName((myUser != null) ?
                            myUser.getUserName() : CitiesFragment.this.getString(R.string.me));

                    PagerAdapter adapter = mViewPager.getAdapter();

                    if (adapter != null)
                    {
                        mTabLayout.removeAllTabs();

                        for (int i = 0; i < adapter.getCount(); i++)
                        {
                            mTabLayout.addTab(mTabLayout.newTab().setText(adapter.getPageTitle(i)).
                                    setCustomView(R.layout.cities_tab), false);
                        }
                    }
                }
            }
        };

        mBroadcastManager = LocalBroadcastManager.getInstance(this.getActivity());
        mBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
    }
}
