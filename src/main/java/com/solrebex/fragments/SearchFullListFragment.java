/*
 * Shows the complete list of cached find results for one city and one result kind: places,
 * addresses or guides. The kind is stored as a string in the arguments, mapped back to
 * FindApi.Type in onCreate, and then chosen by updateAdapter. updateAdapter builds a fresh adapter
 * from the cache manager each time. It reruns whenever a local FIND_RESULTS_CHANGED broadcast
 * arrives, which can happen from onCreateView until onDestroyView, and whenever the user's
 * location moves far enough. A tap on a place or guide opens it through the drawer handler when
 * the activity has a DrawerLayout, otherwise through the plain handlers, and each tap is tracked.
 */
package com.solrebex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solrebex.DeviceUtils;
import com.solrebex.PermissionUtils;
import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.StayDrawerHandler;
import com.solrebex.StayHandlers;
import com.solrebex.StayLocationListener;
import com.solrebex.ToolbarUtils;
import com.solrebex.adapters.GuideListAdapter;
import com.solrebex.adapters.PlaceListAdapter;
import com.solrebex.api.FindApi;
import com.solrebex.components.DrawerLayout;
import com.solrebex.content.ContentManager;
import com.solrebex.models.GuideModel;
import com.solrebex.models.PlaceModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.util.List;

public class SearchFullListFragment extends StayListFragment
    implements TextView.OnEditorActionListener,
               OnItemClickListener<GuideModel>,
               StayLocationListener.UserLocationListener, View.OnKeyListener {

    /**
     * Passed as the count to every find-result getter of the cache manager in updateAdapter.
     */
    public static final int ALL_SEARCH_RESULTS_DISPLAY = -1;

    private String mCityID;
    private FindApi.Type mType;

    /**
     * Handed to each new PlaceListAdapter, so a changed location only shows once updateAdapter
     * rebuilds the adapter.
     */
    protected Location mCurrentLocation = null;
    protected BroadcastReceiver mBroadcastReceiver = null;
    protected LocalBroadcastManager mBroadcastManager = null;

    public static final SearchFullListFragment newInstance(String cityID,
                                                           FindApi.Type type) {
        SearchFullListFragment f = new SearchFullListFragment();

        Bundle bundle = new Bundle(2);
        bundle.putString("com.solrebex.city_id", cityID);
        // The type travels in its toString form, which onCreate matches against lowercase names.
        bundle.putString("com.solrebex.search_type", type.toString());
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCityID = getArguments().getString("com.solrebex.city_id");
        String type = getArguments().getString("com.solrebex.search_type");
        // Only the strings places, addresses, guides and top are recognised; a missing or
        // different string leaves mType null.
        if (type != null) {
            switch(type) {
            case "places":
                mType = FindApi.Type.PLACES;
                break;
            case "addresses":
                mType = FindApi.Type.ADDRESSES;
                break;
            case "guides":
                mType = FindApi.Type.GUIDES;
                break;
            case "top":
                mType = FindApi.Type.TOP;
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.search_full_list_fragment, container, false);
        if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
            Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
            ToolbarUtils.handleToolbarOnCreate((AppCompatActivity) getActivity(),
                                               getTitleString(),
                                               toolbar,
                                               !DeviceUtils.isTablet(getActivity()),
                                               false);
        }

        // The adapter is filled before the receiver is registered. Each onCreateView registers a
        // new receiver, and onDestroyView unregisters it.
        updateAdapter();
        registerReceiver();
        return v;
    }

    private void updateAdapter() {
        // Image sync is looked up once per rebuild and passed to whichever adapter is created.
        boolean imageSyncEnabled = ContentManager.getInstance().isSyncEnabled(mCityID, false);
        // Places and addresses share the place adapter. Guides get a guide adapter whose item
        // clicks come back to onItemClick. TOP has no case, so the current adapter is left as it
        // is.
        switch(mType) {
        case PLACES: {
            List<PlaceModel> places = ContentManager.getInstance().getCacheManager().
                getPlaceFindResults(ALL_SEARCH_RESULTS_DISPLAY);
            setListAdapter(getPlaceListAdapter(places, imageSyncEnabled));
            break;
        }
        case ADDRESSES:
            List<PlaceModel> addresses = ContentManager.getInstance().getCacheManager().
                getAddressFindResults(ALL_SEARCH_RESULTS_DISPLAY);
            setListAdapter(getPlaceListAdapter(addresses, imageSyncEnabled));
            break;
        case GUIDES: {
            List<GuideModel> filteredGuides = ContentManager.getInstance().getCacheManager().
                getGuideFindResults(ALL_SEARCH_RESULTS_DISPLAY);
            GuideListAdapter guidesAdapter = new GuideListAdapter(getActivity(),
                                                                  filteredGuides,
                                                                  mCityID,
                                                                  imageSyncEnabled,
                                                                  GuideListAdapter.DisplayMode.ALL_SMALL,
                                                                  false);
            guidesAdapter.setItemClickListener(this);
            setListAdapter(guidesAdapter);
            break;
        }
        }
    }

    private PlaceListAdapter getPlaceListAdapter(List<PlaceModel> places, boolean imageSyncEnabled) {
        // The current location, which is still null before the first fix, is fixed into the
        // adapter when it is constructed.
        PlaceListAdapter placesListAdapter = new PlaceListAdapter(getActivity(),
                                                                  R.layout.list_item_venue,
                                                                  mCurrentLocation,
                                                                  null,
                                                                  false);
        placesListAdapter.setPlaces(places, null);
        placesListAdapter.setImageSyncEnabled(imageSyncEnabled);
        return placesListAdapter;
    }

    private String getTitleString() {
        if (mType != null) {
            switch (mType) {
            case PLACES:
                return getString(R.string.places);
            case ADDRESSES:
                return getString(R.string.addresses);
            case GUIDES:
                return getString(R.string.guides);
            }
        }
        // TOP and a null type have no title, so null is passed to the toolbar setup.
        return null;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Editor actions are not handled here and always return false.
        return false;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The cast to PlaceModel fits the place and address lists; guide taps arrive through
        // onItemClick instead.
        PlaceModel f = (PlaceModel)l.getItemAtPosition(position);
        if (f != null) {
            View dLayout = getActivity().findViewById(R.id.drawer_layout);
            // A DrawerLayout in the activity sends the place through the drawer handler with the
            // parent fragment; otherwise StayHandlers gets the city id, place id and type.
            if (dLayout != null && dLayout instanceof DrawerLayout) {
                StayDrawerHandler.onPlaceClicked(getParentFragment(), null, f);
            }
            else {
                StayHandlers.onPlaceClicked(getActivity(), mCityID, null,
                                            f.getID(), f.getType(),
                                            null, null);
            }

            TrackingData trackingData = new TrackingData("SelectVenue");
            trackingData.setView("SearchResultView");
            trackingData.setCityID(mCityID);
            trackingData.setSource(Tracker.getPlaceSourceNameForTracking(f.
                                                                         getSourceName()));
            // Addresses are tracked with the fixed type Address; other places report their own
            // type.
            trackingData.setVenueType(f.getIsAddress() ? "Address" : f.getType());
            Tracker.track(trackingData);
        }
    }

    @Override
    public void onItemClick(View v, GuideModel g) {
        if (g != null) {
            View dLayout = getActivity().findViewById(R.id.drawer_layout);
            if (dLayout != null && dLayout instanceof DrawerLayout) {
                // The same drawer-or-plain choice as for places applies; the 0 and null arguments
                // are passed as given.
                StayDrawerHandler.onGuideSelected(getParentFragment(),
                                                  0,
                                                  g, null);
            }
            else {
                StayHandlers.onGuideSelected(getActivity(), g);
            }

            TrackingData trackingData = new TrackingData("SelectSearchedGuide");
            trackingData.setView("SearchResultView");
            trackingData.setCityID(mCityID);
            trackingData.setGuideID(g.getID());
            Tracker.track(trackingData);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Keys are not handled here, so every key event goes on to the view's normal handling.
        return false;
    }


    @Override
    public void onUserLocationChanged(Location location) {
        // A new fix replaces the stored one, and the adapter is rebuilt, only when the fix
        // differs, has an accuracy of 200 m or better and lies at least 5 m away. For example,
        // with a stored fix, a fix 10 m away at 150 m accuracy causes a rebuild, while a fix 3 m
        // away, or one at 250 m accuracy, is dropped.
        if (mCurrentLocation != null && !mCurrentLocation.equals(location) &&
            location.getAccuracy() <= 200.0F &&
            location.distanceTo(mCurrentLocation) >= 5) {
            mCurrentLocation = location;
            updateAdapter();
        }

        // The first fix is stored here. Later fixes replace it only when they trigger a rebuild,
        // and the first fix takes effect at the next rebuild.
        if (mCurrentLocation == null) {
            mCurrentLocation = location;
        }
    }

    @Override
    public int preferredLocationRequest() {
        return StayLocationListener.LOW;
    }

    @Override
    public void showMissingGooglePlayServicesDialog(int errorCode) {}

    private void registerReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrebex.content.FIND_RESULTS_CHANGED");

        mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // The action is checked again in onReceive even though the filter admits only
                    // this one action.
                    if ("com.solrebex.content.FIND_RESULTS_CHANGED".equals(action)) {
                        updateAdapter();
                    }
                }
            };

        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // Registered with the local broadcast manager, so only broadcasts sent through that
        // manager inside this app reach it.
        mBroadcastManager.registerReceiver(mBroadcastReceiver,
                                           intentFilter);
    }

    public void onDestroyView() {
        // Unregistering before super.onDestroyView stops FIND_RESULTS_CHANGED from rebuilding an
        // adapter for a view that is going away.
        if (mBroadcastManager != null) {
            mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((StayApplication)getActivity().getApplication()).addToLocationListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((StayApplication)getActivity().getApplication()).removeFromLocationListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Dividers are removed here, once the list view exists.
        if (getListView() != null) {
            getListView().setDivider(null);
            getListView().setDividerHeight(0);
        }
    }

    @Override
    public boolean hasLocationPermissions() {
        return PermissionUtils.hasLocationPermissions(getActivity());
    }

    @Override
    public void loadLocationPermissions() {
        // The second argument is true only when the content manager reports that the location
        // permission was never asked.
        PermissionUtils.loadLocationPermissions(getActivity(), !ContentManager.getInstance().
                                                getPermissionLocationAsked());
    }
}
