/*
 * Shows all cities, sorted by name, in a horizontal list whose adapter updateAdapter creates or
 * refreshes. The list is filled once when the activity is created and again after each of four
 * local broadcasts about the user or the city list. Every broadcast goes through mBatch, whose
 * runnable reads the cities again and updates the adapter. The receiver is registered in onCreate,
 * and both the receiver and mBatch are released in onDestroyView. The listener given through
 * setOnClickListener is handed to the adapter when that adapter is created.
 */
package com.solrebex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.solrebex.MinDelayedRunner;
import com.solrebex.R;
import com.solrebex.adapters.CitiesIndexAdapter;
import com.solrebex.components.HorizontalListView;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CityModel;

import java.util.Collections;
import java.util.List;

public class CitiesIndexFragment extends StayFragment
{
    private static final String TAG = "CitiesIndexFragment";

    /**
     * Read only when a new adapter is built, so it must be set before updateAdapter creates one.
     */
    private OnItemClickListener<CityModel> mListener;

    private BroadcastReceiver mBroadcastReceiver = null;
    private LocalBroadcastManager mBroadcastManager = null;

    private MinDelayedRunner mBatch;

    /**
     * Create a new instance of CitiesIndexFragment.
     */
    public static final CitiesIndexFragment newInstance()
    {
        return new CitiesIndexFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        registerReceiver();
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
        View v = inflater.inflate(R.layout.cities_index_fragment, container, false);

        return v;
    }

    @Override
    public void onDestroyView()
    {
        // Detaches the adapter from the list first, then releases the receiver and mBatch.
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
     * Does nothing once the fragment has no activity. Otherwise an existing adapter gets the new
     * list through setCities, and when there is none a new adapter is built with the cities and
     * the current listener.
     */
    private void updateAdapter(List<CityModel> cities)
    {
        if (getActivity() != null)
        {
            CitiesIndexAdapter adapter = (CitiesIndexAdapter) getListAdapter();

            if (adapter == null)
            {
                setListAdapter(new CitiesIndexAdapter(getActivity(), cities, mListener));
            }
            else
            {
                adapter.setCities(cities);
            }
        }
    }

    protected void resetAdapters()
    {
        setListAdapter(null);
    }

    /**
     * Returns null here, so updateAdapter takes the create branch on each call unless a subclass
     * overrides this method.
     */
    protected ListAdapter getListAdapter()
    {
        return null;
    }
    /**
     * Does nothing when the list view cannot be found, for example before the view is created or
     * after it is gone.
     */
    protected void setListAdapter(ListAdapter listAdapter)
    {
        HorizontalListView listView =  getListView();

        if (listView != null)
        {
            listView.setAdapter(listAdapter);
        }
    }
    protected HorizontalListView getListView()
    {
        return (HorizontalListView) findViewById(R.id.cities_index_list);
    }

    public void setOnClickListener(OnItemClickListener<CityModel> listener)
    {
        mListener = listener;
    }

    /**
     * Sorts the list returned by getAllCities in place, by name only; no location is passed to the
     * comparator.
     */
    protected List<CityModel> getCities()
    {
        List<CityModel> cities = ContentManager.getInstance().getAllCities();
        Collections.sort(cities, new CityModel.CityModelComparator(CityModel.CityModelComparator.SortOrder.NameOnly, null));
        return cities;
    }

    private void registerReceiver()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrebex.content.USER_CHANGED");
        intentFilter.addAction("com.solrebex.content.USER_FAILED");
        intentFilter.addAction("com.solrebex.content.ALL_CITIES_CHANGED");
        intentFilter.addAction("com.solrebex.content.ALL_CITIES_FAILED");

        mBatch = new MinDelayedRunner(new Runnable() {
            @Override
            public void run()
            {
                // The runnable can run after the fragment has left its activity, so it checks
                // first.
                if (getActivity() != null)
                {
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

                // The success and failure actions for both the user and the city list lead to the
                // same refresh. A failed load therefore still redraws the list with whatever
                // cities ContentManager holds.
                if (action != null)
                {
                    if (action.equals("com.solrebex.content.USER_CHANGED"))
                    {
                        CitiesIndexFragment.this.mBatch.update();
                    }
                    else if (action.equals("com.solrebex.content.ALL_CITIES_CHANGED"))
                    {
                        CitiesIndexFragment.this.mBatch.update();
                    }
                    else if (action.equals("com.solrebex.content.USER_FAILED"))
                    {
                        CitiesIndexFragment.this.mBatch.update();
                    }
                    else if (action.equals("com.solrebex.content.ALL_CITIES_FAILED"))
                    {
                        CitiesIndexFragment.this.mBatch.update();
                    }
                }
            }
        };

        mBroadcastManager = LocalBroadcastManager.getInstance(this.getActivity());
        mBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
    }
}
