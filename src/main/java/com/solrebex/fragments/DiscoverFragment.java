/*
 * Shows the discover content for all cities as a vertical list of titled sections, and swaps that
 * list for guide search results when the user searches from the search field. onCreateView wires
 * the search field and buttons to this fragment, registers a local broadcast receiver and loads
 * the cached discover list, and onActivityCreated renders it. Broadcasts from the content manager
 * update the shared mFetchingData flag, and the changed actions also replace mDiscoverList or
 * mSearchResultGuides before updateDiscoverAdapter rebuilds the list. The receiver is registered
 * in onCreateView and unregistered in onDestroyView, so broadcasts reach this fragment only while
 * its view exists. Guide and city taps open content through StayHandlers or Utils and send
 * tracking events.
 */
package com.solrebex.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrebex.R;
import com.solrebex.StayHandlers;
import com.solrebex.Utils;
import com.solrebex.adapters.CityCardRecyclerHorizontalAdapter;
import com.solrebex.adapters.GuideRecyclerAdapter;
import com.solrebex.adapters.GuideRecyclerBaseAdapter;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CityModel;
import com.solrebex.models.DiscoverModel;
import com.solrebex.models.GuideModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.mvdw.recyclerviewmergeadapter.adapter.RecyclerViewMergeAdapter;

/**
 * The discover content of all cities.
 */
public class DiscoverFragment extends CitiesCommonSearchListFragment implements View.OnClickListener, TextView.OnEditorActionListener, View.OnTouchListener, View.OnKeyListener, OnItemClickListener<GuideModel>, OnCityItemClickListener<CityModel> {

    /*
     * Member variables
     */

    /** The search query */
    private String mSearchQuery = null;

    /** The discover data */
    private List<DiscoverModel> mDiscoverList = new ArrayList<DiscoverModel>();

    /** The guide search results */
    private List<GuideModel> mSearchResultGuides = new ArrayList<GuideModel>();

    /** True if the data is being fetched from the content manager */
    private boolean mFetchingData = false;

    /** A map of city IDs and names. Used to not look up the city for every guide click to get the city's name */
    private final Map<String, String> mCityNameCache = new HashMap<>();

    /** The receiver for content broadcasts, registered while the view exists */
    private BroadcastReceiver mBroadcastReceiver = null;

    /**
     * Takes no arguments and sets no bundle, so every instance starts with the field defaults
     * above.
     */
    public static final DiscoverFragment newInstance() {
        return new DiscoverFragment();
    }

    /*
     * Overrides
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.cities_common_fragment, container, false);

        // Setup the RecyclerView
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        if (recyclerView != null) {
            // A vertical layout stacks the section labels and their adapters one below the other.
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
        }

        // Set search layout height
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.search_layout);
        if (layout != null) {
            TypedValue typeValue = new TypedValue();
            // If the theme does not resolve actionBarSize, the search layout keeps the height from
            // its layout file.
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, typeValue, true)) {
                // Use the action bar size
                ViewGroup.LayoutParams searchParams = layout.getLayoutParams();
                // Converts the packed dimension into pixels for the current screen; for example, a
                // 56dp value on a density 2.0 display gives 112 pixels.
                searchParams.height = TypedValue.complexToDimensionPixelSize(typeValue.data, getResources().getDisplayMetrics());
                layout.setLayoutParams(searchParams);
            }
        }

        // Setup the search field click listeners
        EditText searchField = (EditText) v.findViewById(R.id.search_field);
        // This fragment handles the field's editor actions, touches and keys, which arrive in
        // onEditorAction, onTouch and onKey.
        if (searchField != null) {
            searchField.setOnEditorActionListener(this);
            searchField.setOnTouchListener(this);
            searchField.setOnKeyListener(this);
            searchField.setHint(R.string.header_discover_searchhint);

            // Initial search field state
            enableDisableSearchField(true, "");

            // mFetchingData is still false on a new instance, so this call hides the progress
            // indicator.
            updateProgress();
        }

        // The close button starts hidden; its clicks reach onCloseSearchButtonClicked through
        // onClick.
        ImageButton citySearchImageButton = (ImageButton) v.findViewById(R.id.search_image_button);
        if (citySearchImageButton != null) {
            citySearchImageButton.setVisibility(View.GONE);
            citySearchImageButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            citySearchImageButton.setOnClickListener(this);
        }

        // Tapping the search icon opens the search field through onClick, but only while the field
        // is closed.
        ImageButton searchIconButton = (ImageButton) v.findViewById(R.id.search_image_icon_button);
        if (searchIconButton != null) {
            searchIconButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            searchIconButton.setPadding(getResources().getDimensionPixelSize(R.dimen.marginBaseDouble), 0, 0, 0);
            searchIconButton.setOnClickListener(this);
        }

        // Register to global discover/search broadcast messages
        registerReceiver();

        // Progress
        updateProgress();

        // Fetch the discover data
        mDiscoverList = ContentManager.getInstance().getPartialDiscoverContentForAllCities();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter is built here because updateDiscoverAdapter needs both the activity and the
        // recycler view, and it silently does nothing without them.
        super.onActivityCreated(savedInstanceState);

        // No drag to refresh
        enableDragToRefresh(false);

        // Display the content
        updateDiscoverAdapter(true);
    }

    @Override
    public void onResume() {
        // Applies the progress indicator from mFetchingData and the offline overlay from the
        // current sync state each time the fragment resumes.
        updateProgress();

        // Enable/disable
        enableDisableView();

        super.onResume();
    }

    /**
     * Register to receive event broadcasts
     */
    private void registerReceiver() {
        // Only these eight actions reach onReceive; any other broadcast is ignored.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrebex.content.DISCOVER_CONTENT_FETCHING");
        filter.addAction("com.solrebex.content.DISCOVER_CONTENT_CHANGED");
        filter.addAction("com.solrebex.content.DISCOVER_CONTENT_FAILED");
        filter.addAction("com.solrebex.content.GUIDE_SEARCH_RESULTS_CHANGED");
        filter.addAction("com.solrebex.content.GUIDE_SEARCH_RESULTS_FETCHING");
        filter.addAction("com.solrebex.content.GUIDE_SEARCH_RESULTS_FAILED");
        filter.addAction("com.solrebex.content.NETWORK_ERROR");

        // HTTP broadcast listeners
        filter.addAction("com.solrebex.http.network_connection_detected");

        // Kept in a field so onDestroyView can unregister the same instance.
        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Discover and guide search share the single mFetchingData flag. A fetching
                // broadcast from either one shows progress, and a changed, failed or network error
                // broadcast from either one hides it.
                if ("com.solrebex.content.DISCOVER_CONTENT_FETCHING".equals(action) || "com.solrebex.content.GUIDE_SEARCH_RESULTS_FETCHING".equals(action)) {

                    // Update the fetching state
                    mFetchingData = true;

                    // Toggle progress
                    updateProgress();

                } else if ("com.solrebex.content.DISCOVER_CONTENT_CHANGED".equals(action)) {

                    // Update the fetching state
                    mFetchingData = false;

                    // Toggle progress
                    updateProgress();

                    // Get the data from the manager
                    mDiscoverList = ContentManager.getInstance().getPartialDiscoverContentForAllCities();

                    // Update the adapter
                    updateDiscoverAdapter(true);

                } else if ("com.solrebex.content.GUIDE_SEARCH_RESULTS_CHANGED".equals(action)) {

                    // Update the fetching state
                    mFetchingData = false;

                    // Toggle progress
                    updateProgress();

                    // Get the data from the manager
                    mSearchResultGuides = ContentManager.getInstance().getCacheManager().getGuideSearchResults();

                    // Update the adapter
                    updateDiscoverAdapter(false);

                } else if ("com.solrebex.content.DISCOVER_CONTENT_FAILED".equals(action) || "com.solrebex.content.GUIDE_SEARCH_RESULTS_FAILED".equals(action)) {

                    // Update the fetching state
                    mFetchingData = false;

                    // Toggle progress
                    updateProgress();

                } else if ("com.solrebex.http.network_connection_detected".equals(action)) {

                    // Update the offline overlay
                    enableDisableView();

                } else if ("com.solrebex.content.NETWORK_ERROR".equals(action)) {

                    // Update the fetching state
                    mFetchingData = false;

                    // Toggle progress
                    updateProgress();

                    // Update the offline overlay
                    enableDisableView();

                }
            }
        };

        // LocalBroadcastManager delivers only broadcasts sent within this app's process.
        LocalBroadcastManager mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Builds a new merge adapter on every call. With true and a non-empty mDiscoverList it shows
     * the discover sections; in every other case, including true with an empty discover list, it
     * shows mSearchResultGuides, which may itself be empty.
     */
    private void updateDiscoverAdapter(boolean displayDiscoverList) {
        // Get the guide image sync enabled state
        boolean imageSyncEnabled = ContentManager.getInstance().isSyncEnabled(null, false);

        Activity activity = getActivity();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // Returns without changes when the fragment is detached or the recycler view is missing,
        // for example when a broadcast arrives while the view is gone.
        if (activity != null && recyclerView != null) {

            RecyclerViewMergeAdapter adapter = new RecyclerViewMergeAdapter();

            // For example, a guide section with 3 guides followed by a city section with no cities
            // gives one label plus one guide adapter; the empty section adds nothing, not even its
            // title.
            if (displayDiscoverList && mDiscoverList.size() > 0) { // Special discover data
                for (DiscoverModel discoverItem : mDiscoverList) {
                    View label;
                    GuideRecyclerAdapter guideRecyclerAdapter;
                    // Items whose type is neither guide nor city are skipped.
                    if (DiscoverModel.DISCOVER_TYPE_GUIDE.equals(discoverItem.getType())) {
                        // Add data
                        List<GuideModel> guides = discoverItem.getGuides();
                        if (guides != null && guides.size() > 0) {
                            label = Utils.inflateViewLabel(getActivity(), recyclerView, R.layout.cities_list_header_text, R.id.title_text, discoverItem.getTitle());
                            if (label != null) {
                                adapter.addView(label);
                            }
                            // Discover sections use the ALL_SMALL display mode, while search
                            // results below use FOUR_SMALL_ONE_LARGE.
                            guideRecyclerAdapter = new GuideRecyclerAdapter(guides, null, imageSyncEnabled, GuideRecyclerBaseAdapter.DisplayMode.ALL_SMALL, true);
                            guideRecyclerAdapter.setItemClickListener(this);
                            adapter.addAdapter(guideRecyclerAdapter);
                        }
                    } else if (DiscoverModel.DISCOVER_TYPE_CITY.equals(discoverItem.getType())) {
                        List<CityModel> cities = discoverItem.getCities();
                        if (cities != null && cities.size() > 0) {
                            label = Utils.inflateViewLabel(getActivity(), recyclerView, R.layout.cities_list_header_text, R.id.title_text, discoverItem.getTitle());
                            if (label != null) {
                                adapter.addView(label);
                            }
                            // Recycler view adapter
                            CityCardRecyclerHorizontalAdapter cityCardRecyclerAdapter = new CityCardRecyclerHorizontalAdapter(getActivity());
                            // City card images follow the sync state queried with true as the
                            // second argument, unlike the guide lists.
                            cityCardRecyclerAdapter.setImageSyncEnabled(ContentManager.getInstance().isSyncEnabled(null, true));
                            cityCardRecyclerAdapter.setItemClickListener(this);
                            // Passes the same list that was checked for null and emptiness above.
                            cityCardRecyclerAdapter.setData(discoverItem.getCities());
                            cityCardRecyclerAdapter.notifyDataSetChanged();

                            adapter.addAdapter(cityCardRecyclerAdapter);
                        }
                    }
                }
            } else { // Search results
                // This branch also runs when the discover list was requested but is empty, so
                // stale or empty search results show in that case.
                GuideRecyclerAdapter guideRecyclerAdapter = new GuideRecyclerAdapter(mSearchResultGuides, null, imageSyncEnabled, GuideRecyclerBaseAdapter.DisplayMode.FOUR_SMALL_ONE_LARGE, true);
                guideRecyclerAdapter.setItemClickListener(this);
                adapter.addAdapter(guideRecyclerAdapter);
            }

            // Padding view
            View label = Utils.inflateViewLabel(getActivity(), recyclerView, R.layout.cities_list_header_text, R.id.title_text, null);
            if (label != null) {
                adapter.addView(label);
            }

            // The old adapter is replaced, not updated, so the displayed items always match the
            // lists at the moment of this call.
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Removing the adapter empties the list so discover content does not stay visible under an
     * opened search field while results are pending.
     */
    private void clearRecyclerAdapter() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
    }

    // OnClickListener

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Search field buttons
            case R.id.search_image_button:
                onCloseSearchButtonClicked();
                break;

            case R.id.search_image_icon_button:
                // When the search field is already open, the icon does nothing, so repeated taps
                // never toggle it closed.
                if (!isSearchFieldEnabled()) {
                    clearRecyclerAdapter();
                    toggleSearchFieldVisibility();
                }
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // A null event comes from an IME action. Hardware key events are handled only on
        // ACTION_DOWN, so the matching ACTION_UP returns false.
        if ((event == null) || (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // If triggered by an enter key, this is the event, otherwise this is coming from the keyboard and is actionId
            if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (event == null) || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                CharSequence query = v.getText();
                if (query != null) {
                    // Remember the query
                    mSearchQuery = query.toString();

                    // Perform the search
                    performGlobalGuideSearch();

                    // Hide the soft keyboard
                    Utils.hideSoftKeyboard(getActivity(), R.id.search_field);
                }
            }
            // Every null-event or key-down call is reported as handled, even when no search was
            // started.
            handled = true;
        }
        return handled;
    }

    /**
     * Perform a global guide search, or show the discover content again if the query is empty.
     */
    private void performGlobalGuideSearch() {
        // An empty or null query, for example after clearing the field and pressing search,
        // restores the discover sections instead of searching.
        if (mSearchQuery == null || mSearchQuery.length() <= 0) {
            // When the list is empty it is fetched again from the content manager before
            // rendering.
            if (mDiscoverList != null) {

                // No search, but still need to update the UI
                if (mDiscoverList.size() <= 0) {
                    // Get the data fetched from the manager
                    mDiscoverList = ContentManager.getInstance().getPartialDiscoverContentForAllCities();
                }
                updateDiscoverAdapter(true);
            }
            return;
        }

        // Nothing is rendered here; the receiver's GUIDE_SEARCH_RESULTS_CHANGED branch reads the
        // cached results and rebuilds the list.
        ContentManager.getInstance().searchCityGuides(getActivity(), null, mSearchQuery, false);
    }

    @Override
    public void onItemClick(View view, GuideModel guide) {
        // A null guide is ignored, with no toast, navigation or tracking.
        if (guide != null) {
            // Try to get the city name from the cache
            if (!mCityNameCache.containsKey(guide.getCityID())) {
                CityModel city = ContentManager.getInstance().getCity(guide.getCityID());
                if (city != null) {
                    String cityName = city.getName();
                    if (cityName != null) {
                        mCityNameCache.put(guide.getCityID(), cityName);
                    }
                }
            }

            String cityName = mCityNameCache.get(guide.getCityID());
            if (cityName != null) {
                // The toast appears only when a city name is known; the guide opens either way.
                Toast.makeText(getActivity(), getString(R.string.entering_city, cityName), Toast.LENGTH_SHORT).show();
            }

            // Open the guide
            StayHandlers.onGuideSelected(getActivity(), guide);

            TrackingData trackingData;
            // The event name depends on whether the search field is open at the moment of the
            // click.
            if (!isSearchFieldEnabled()) {
                // Tracker
                trackingData = new TrackingData("SelectFeaturedGuide");
            } else {
                // Tracker
                trackingData = new TrackingData("SelectSearchedGuide");
            }
            trackingData.setView("DiscoverView");
            trackingData.setCityID(guide.getCityID());
            trackingData.setGuideID(guide.getID());
            Tracker.track(trackingData);
        }
    }


    @Override
    public void onDestroyView() {
        // If the activity is already gone, the receiver is not unregistered and stays in the
        // field.
        super.onDestroyView();

        // Stop receiving broadcasts for this view
        if (mBroadcastReceiver != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }

        // Flush the tracker events
        Tracker.flush();
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        switch (v.getId()) {
            case R.id.search_field:
                // The first touch while the field is closed clears the list, opens the search
                // field and records one FocusSearchInput event; touches while it is open do
                // nothing here.
                if (!isSearchFieldEnabled()) {
                    clearRecyclerAdapter();
                    toggleSearchFieldVisibility();

                    // Tracker
                    TrackingData trackingData = new TrackingData("FocusSearchInput");
                    trackingData.setView("DiscoverView");
                    Tracker.track(trackingData);
                }
                break;
        }
        // Returning false lets the EditText also handle the touch, so it still takes focus and
        // places the cursor.
        return false;
    }

    /**
     * Update the fragment UI based on the data fetching state
     */
    private void updateProgress() {
        // Shows or hides progress only from the shared flag, so the callers set mFetchingData
        // before calling.
        if (mFetchingData) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    /**
     * Shows the disable overlay when isSyncEnabled(null, true) is false and hides it otherwise.
     */
    protected void enableDisableView() {
        int visibility;
        // Check the sync state
        boolean isNetworkAvailable = ContentManager.getInstance().isSyncEnabled(null, true);
        if (isNetworkAvailable) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }

        // Update the disable overlay
        View disableOverlayView = findViewById(R.id.disable_overlay);
        if (disableOverlayView != null) {
            disableOverlayView.setVisibility(visibility);
        }

        // When online, an open search field is closed; when offline, the disable stub is inflated.
        if (visibility == View.GONE) {
            // Close the search field if needed
            if (isSearchFieldEnabled()) {
                toggleSearchFieldVisibility();
            }
        } else {
            // Inflate the stub
            ViewStub stub = (ViewStub) findViewById(R.id.disable_stub);
            // Inflating a ViewStub removes it from the hierarchy, so later lookups return null and
            // the stub is inflated at most once.
            if (stub != null) {
                stub.inflate();
            }
        }
    }

    /**
     * Handler for when the close button is being clicked on the search field.
     */
    private void onCloseSearchButtonClicked() {
        // Clearing the results means a later render that falls back to the search branch does not
        // show the old results.
        mSearchResultGuides.clear();

        // Update the content
        updateDiscoverAdapter(true);

        // Toggle the search field visibility
        toggleSearchFieldVisibility();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean eventHandled = false;
        // Only the key release of the back key is consumed; the key press and all other keys
        // return false and pass through.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
            onCloseSearchButtonClicked();
            eventHandled = true;
        }
        return eventHandled;
    }

    // Implement cities list listener

    @Override
    public void onCityItemClick(View view, CityModel city) {

        // Check parameters
        if (city == null || city.getID() == null || city.getID().trim().length() <= 0) {
            // A null city, a null ID or a blank ID such as "  " ends here without entering any
            // city.
            return;
        }

        if (getActivity() != null) {
            // Passes "DiscoverView" as the view name and false as the flag, together with the
            // city's ID and name.
            Utils.enterCity(getActivity(), city.getID(), false, "DiscoverView", city.getName());
        }
    }
}
