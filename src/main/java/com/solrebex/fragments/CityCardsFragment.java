/*
 * Builds a grid of at most six city cards and keeps it current. getCities builds the list in
 * priority order: the city at the user's location, then cities being downloaded, offline and user
 * cities, shuffled featured cities, and finally the rest by name. Local broadcasts, and location
 * fixes that leave the current city's bounds, call mBatch, whose runnable rebuilds the list and
 * gives it to the grid adapter. The receiver is registered in onCreateView and released in
 * onDestroyView, while the location listener is joined in onResume and left in onPause. A long
 * press on an offline city can open a dialog that removes its offline copy.
 */
package com.solrebex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.solrebex.MinDelayedRunner;
import com.solrebex.PermissionUtils;
import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.StayLocationListener;
import com.solrebex.Utils;
import com.solrebex.adapters.CityCardsAdapter;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CityModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class CityCardsFragment extends StayFragment implements StayLocationListener.UserLocationListener,
                                                                AdapterView.OnItemClickListener,
                                                                AdapterView.OnItemLongClickListener
{
    /**
     * Upper limit on the number of cards; getCities fills the list up to this count and trims
     * anything beyond it.
     */
    private static final int MAX_CITIES                 = 6;

    private static final String TAG = "CityCardsFragment";

    private OnItemClickListener<CityModel> mListener;

    /**
     * Set by getCities; onUserLocationChanged checks new positions against this city's bounds.
     */
    private CityModel mUserCurrentLocationCity = null;
    private BroadcastReceiver mBroadcastReceiver = null;
    private LocalBroadcastManager mBroadcastManager = null;

    private MinDelayedRunner mBatch;

    /**
     * Turns the long-press delete dialog on or off, and is true by default.
     */
    private boolean mCanDeleteOfflineCity = true;

    /**
     * Create a new instance of CityCardsFragment.
     */
    public static final CityCardsFragment newInstance()
    {
        return new CityCardsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        updateAdapter(getCities());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.city_cards_fragment, container, false);
        registerReceiver();
        return v;
    }

    @Override
    public void onResume()
    {
        ((StayApplication) getActivity().getApplication()).addToLocationListener(CityCardsFragment.this);
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        ((StayApplication) getActivity().getApplication()).removeFromLocationListener(CityCardsFragment.this);
    }

    @Override
    public void onDestroyView()
    {
        resetAdapters();

        if (mBroadcastManager != null)
        {
            mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        }


        if (mBatch != null)
        {
            mBatch.cleanUp();
        }

        super.onDestroyView();
    }

    /**
     * Ignores null locations. If no location city is known yet, any fix triggers a refresh;
     * otherwise a refresh happens only when the fix falls outside the city's bounds.
     */
    @Override
    public void onUserLocationChanged(Location currentLocation)
    {
        if (currentLocation != null)
        {
            if (mUserCurrentLocationCity == null)
            {
                this.mBatch.update();
            }
            else
            {
                if (mUserCurrentLocationCity.getID() != null)
                {
                    double south = Double.parseDouble(mUserCurrentLocationCity.getSouth());
                    double west = Double.parseDouble(mUserCurrentLocationCity.getWest());
                    double north = Double.parseDouble(mUserCurrentLocationCity.getNorth());
                    double east = Double.parseDouble(mUserCurrentLocationCity.getEast());

                    double currentLatitude = currentLocation.getLatitude();
                    double currentLongitude = currentLocation.getLongitude();

                    // The bounds are strict, so a point exactly on an edge counts as outside. With
                    // south 10 and north 20, latitude 20 fails currentLatitude < north and
                    // triggers a refresh.
                    boolean userCityIsInBounds = (currentLatitude < north && currentLatitude > south &&
                            currentLongitude > west && currentLongitude < east);

                    if (userCityIsInBounds == false)
                    {
                        this.mBatch.update();
                    }
                }
            }
        }
    }



    @Override
    public int preferredLocationRequest()
    {
        return StayLocationListener.LOW;
    }

    @Override
    public void showMissingGooglePlayServicesDialog(int error)
    {
        Utils.showMissingGooglePlayServicesDialog(getActivity(), error);
    }

    public void setCanDeleteOfflineCity(boolean canDeleteOfflineCity)
    {
        mCanDeleteOfflineCity = canDeleteOfflineCity;
    }

    /**
     * Skips the work when the fragment has no activity. The offline flag is read only when the
     * adapter is first created; later calls reuse that adapter and just pass it the new cities
     * through set.
     */
    private void updateAdapter(List<CityModel> cities)
    {
        if (getActivity() != null)
        {
            CityCardsAdapter adapter = (CityCardsAdapter) getGridAdapter();

            if (adapter == null )
            {
                boolean enableOffline = ContentManager.getInstance().isSyncEnabled(null, true);
                setGridAdapter(new CityCardsAdapter(getActivity(), cities, enableOffline));
            }
            else
            {
                adapter.set(cities);
            }
        }
    }

    protected void resetAdapters()
    {
        setGridAdapter(null);
    }

    protected ListAdapter getGridAdapter()
    {
        ListAdapter adapter = null;
        GridView gridView = getGridView();

        if (gridView != null)
        {
            adapter = gridView.getAdapter();
        }

        return adapter;
    }
    /**
     * The item click and long-click listeners are attached every time an adapter is set, including
     * when resetAdapters sets null.
     */
    protected void setGridAdapter(ListAdapter listAdapter)
    {
        GridView gridView = getGridView();

        if (gridView != null)
        {
            gridView.setOnItemClickListener(this);
            gridView.setOnItemLongClickListener(this);
            gridView.setAdapter(listAdapter);
        }
    }
    protected GridView getGridView()
    {
        return (GridView) findViewById(R.id.city_list);
    }

    public void setOnClickListener(OnItemClickListener<CityModel> listener)
    {
        mListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The city is taken from the adapter at the clicked position. The click is passed on only
        // if the grid still exists and a listener has been set.
        CityModel city = (CityModel) parent.getAdapter().getItem(position);

        if (getGridView() != null && mListener != null)
        {
            mListener.onItemClick(view, city);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        CityModel city = (CityModel) parent.getAdapter().getItem(position);

        // The press is handled only when deletion is allowed, the city is non-null and it is
        // available offline. Otherwise the method returns false and the long press is not
        // consumed.
        boolean didHandleLongClick = (mCanDeleteOfflineCity &&
                                      city != null &&
                                      city.getAvailableOffline());

        if (didHandleLongClick)
        {
            showDeleteDialog(city);
        }
        return didHandleLongClick;
    }

    protected void showDeleteDialog(final CityModel city)
    {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(getResources().getString(R.string.download_offline_delete_title, city.getName()));
        alert.setMessage(getResources().getString(R.string.download_offline_delete_message, city.getName()));

        alert.setPositiveButton("Delete", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Confirming removes the offline copy by city ID, while the cancel button just
                // closes the dialog.
                ContentManager.getInstance().removeOfflineCity(city.getID());
            }
        });

        alert.setNegativeButton("Cancel", null);
        alert.show();
    }

    protected List<CityModel> getCities()
    {
        List<CityModel> allCities = ContentManager.getInstance().getAllCities();
        // The full list is sorted by name here because both fallbacks below draw from it in this
        // order.
        Collections.sort(allCities, new CityModel.CityModelComparator(CityModel.CityModelComparator.SortOrder.NameOnly, null));

        List<CityModel> downloadingCities = ContentManager.getInstance().downloadingCities();

        List<CityModel> cities = ContentManager.getInstance().getOfflinedAndUserCities();

        Location mLocation = Utils.getLastKnownLocation(getActivity());
        Collections.sort(cities, new CityModel.CityModelComparator(CityModel.CityModelComparator.SortOrder.OfflineThenName, mLocation));

        // Downloading cities are moved to the front. removeAll first drops their copies elsewhere
        // in the list so that no city appears twice.
        if(downloadingCities.size() > 0)
        {
            cities.removeAll(downloadingCities); // move duplicates instead of listing them twice
            cities.addAll(0, downloadingCities);// insert at the beginning
        }

        mUserCurrentLocationCity = Utils.getUserCurrentLocationCity(getActivity());

        // The location city goes ahead even of downloading cities. For example, offline cities A
        // and B, no downloads and location city C give [C, A, B].
        if (mUserCurrentLocationCity != null)
        {
            cities.remove(mUserCurrentLocationCity);
            cities.add(0,mUserCurrentLocationCity);
        }

        /**
         * Fill up to MAX_CITIES city cards.
         */
        if (cities.size() < MAX_CITIES)
        {
            List<CityModel> featuredCities = featuredCities(allCities);
            // The seed is the number of whole hours since the epoch, so the featured order stays
            // the same within an hour and changes in the next one. In the example, [C, A, B] then
            // gains the shuffled featured cities other than those three.
            Collections.shuffle(featuredCities, new Random(System.currentTimeMillis() / (3600 * 1000)));

            // Dedupe
            featuredCities.removeAll(cities);

            cities.addAll(featuredCities);
        }

        // If the list is still short, every remaining city is appended in name order without
        // duplicates. With only one featured city D, for instance, [C, A, B, D] gains all other
        // cities by name and is then cut to six.
        if (cities.size() < MAX_CITIES)
        {
            // This is going to happen if there are not enough total cities, so don't randomize
            allCities.removeAll(cities);    // de-dupe
            cities.addAll(allCities);
        }

        if (cities.size() > MAX_CITIES)
        {
            // subList gives a view of the first six entries of the list built above.
            cities = cities.subList(0,MAX_CITIES);
        }

        return cities;
    }

    /**
     * Returns the cities whose featured value is 1. When none is featured, it falls back to the
     * first six of the given list, or all of it when the list is shorter. getCities passes the
     * name-sorted full list, so the fallback is the first names in alphabetical order.
     */
    protected List<CityModel> featuredCities(List<CityModel> cities)
    {
        List<CityModel> featuredCities = new ArrayList<CityModel>();

        for (CityModel city : cities)
        {
            if (city.getFeatured() == 1)
            {
                featuredCities.add(city);
            }
        }

        if (featuredCities.size() == 0)
        {
            if (cities.size() > MAX_CITIES)
            {
                featuredCities.addAll(cities.subList(0, MAX_CITIES));
            }
            else
            {
                featuredCities.addAll(cities);
            }
        }

        return featuredCities;
    }

    private void registerReceiver()
    {
        // Covers user and city-list changes and failures, changes in download progress, and a
        // detected network connection.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrebex.content.USER_CHANGED");
        intentFilter.addAction("com.solrebex.content.USER_FAILED");
        intentFilter.addAction("com.solrebex.content.ALL_CITIES_CHANGED");
        intentFilter.addAction("com.solrebex.content.ALL_CITIES_FAILED");
        intentFilter.addAction("com.solrebex.content.CITY_DOWNLOAD_CHANGED");
        intentFilter.addAction("com.solrebex.http.network_connection_detected");

        mBatch = new MinDelayedRunner(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    updateAdapter(getCities());
                }
            }
        });

        mBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                final String action = intent.getAction();
                // Every matching action is logged by name and triggers the same refresh through
                // mBatch, whichever action it is.
                Log.i(TAG, action);
                CityCardsFragment.this.mBatch.update();
            }
        };

        // getActivity() is called from onCreateView, so the fragment must already be attached here.
        mBroadcastManager = LocalBroadcastManager.getInstance(this.getActivity());
        mBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    public boolean hasLocationPermissions()
    {
        return PermissionUtils.hasLocationPermissions(getActivity());
    }

    @Override
    public void loadLocationPermissions()
    {
        PermissionUtils.loadLocationPermissions(getActivity(), !ContentManager.getInstance().getPermissionLocationAsked());
    }


}
