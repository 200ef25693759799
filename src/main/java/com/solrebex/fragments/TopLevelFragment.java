/*
 * Shows the app's top-level list screen, where one ListView displays a grid of hot guides, global
 * search results or offline cities. Which one it shows depends on whether sync is enabled and
 * whether a search is active. Two non-selectable header views are created in onCreateView and
 * filled in onActivityCreated with a top bar fragment (holding the search input) and a header
 * fragment. updateAdapters picks the data, reusing the current adapter when it already has the
 * right type and building a new one only when the mode changes. A local broadcast receiver lives
 * from onCreateView to onDestroyView and reruns updateAdapters or toggles the progress bar as
 * fetches start, finish or fail, while the search callbacks flip showSearchResults and place a
 * city-name suggestion list under the top bar.
 */
package com.solrebex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.StaySessionManager;
import com.solrebex.activities.CitiesActivity;
import com.solrebex.adapters.GlobalSearchResultAdapter;
import com.solrebex.adapters.GuideListAdapter;
import com.solrebex.adapters.OfflineCitiesAdapter;
import com.solrebex.adapters.SearchSuggestionsAdapter;
import com.solrebex.components.PicassoScrollListener;
import com.solrebex.content.ContentManager;
import com.solrebex.models.BaseModel;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TopLevelFragment extends StayListFragment implements CitySearchInputFragment.SearchListener, ListView.OnItemClickListener, OnBackPressedListener {
    private static final String TAG = "TopLevelFragment";
    private FrameLayout mTopBarContainer;
    private FrameLayout mMainContainer;
    private OnItemClickListener<GuideModel> guideListener;
    private OnItemClickListener<CityModel> cityListener;
    /**
     * Selects search results over hot guides while online; onSearch and onSearchFocus set it, and
     * only onClearSearch resets it.
     */
    private boolean showSearchResults = false;
    private ProgressBar mProgress;
    private ListView mSearchSuggestions;
    /**
     * Assigned in onActivityCreated, which runs after onCreateView has registered the receiver, so
     * a broadcast arriving in between sees it as null.
     */
    private TopLevelTopBarFragment topLevelBar;

    // Receiver to register to broadcast notifications
    private BroadcastReceiver mBroadcastReceiver = null;
    private LocalBroadcastManager mBroadcastManager = null;

    public static TopLevelFragment newInstance() {
        return new TopLevelFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both listeners are built here so they already exist when onActivityCreated creates the
        // first adapter.
        setupListeners();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.top_level_fragment, container, false);
        // Registered together with the view and unregistered in onDestroyView, so broadcasts only
        // reach a fragment that has a view.
        registerReceiver();
        mProgress = (ProgressBar) root.findViewById(R.id.progress);
        mSearchSuggestions = (ListView) root.findViewById(R.id.search_suggestions);
        final ListView listView = (ListView) root.findViewById(android.R.id.list);

        // Refresh partners.
        ContentManager.getInstance().fetchPartners();

        if (listView != null) {

            // The header containers get fixed IDs so the child transaction in onActivityCreated
            // can target them, and they are added before any adapter is set, which older ListView
            // versions require. Passing false for isSelectable keeps header taps from acting as
            // list item clicks.
            mTopBarContainer = (FrameLayout) inflater.inflate(R.layout.header_fragment_container, listView, false);
            mTopBarContainer.setId(R.id.TOPBAR_CONTAINER_ID);
            listView.addHeaderView(mTopBarContainer, null, false);

            mMainContainer = (FrameLayout) inflater.inflate(R.layout.header_fragment_container, listView, false);
            mMainContainer.setId(R.id.MAIN_CONTAINER_ID);
            listView.addHeaderView(mMainContainer, null, false);
        }

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        topLevelBar = TopLevelTopBarFragment.newInstance();
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // The tag is what onItemClick later uses with findFragmentByTag to reach the top bar.
        ft.replace(R.id.TOPBAR_CONTAINER_ID, topLevelBar, TopLevelTopBarFragment.class.getSimpleName());
        ft.replace(R.id.MAIN_CONTAINER_ID, TopLevelHeaderFragment.newInstance(), TopLevelHeaderFragment.class.getSimpleName());
        ft.commit();

        // updateAdapters always ends with hideProgress, so the bar shows only until the first data
        // is bound; FETCHING broadcasts show it again later.
        showProgress();
        updateAdapters();
    }

    @Override
    public void onDestroyView() {
        // Dropping the adapter here makes the next onActivityCreated build a fresh one against the
        // new ListView instead of reusing one bound to the destroyed view.
        resetAdapters();
        // Set by registerReceiver during onCreateView.
        if(mBroadcastManager!=null) {
            mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        }
        super.onDestroyView();
    }

    protected void setupListeners() {
        guideListener = new OnItemClickListener<GuideModel>() {
            @Override
            public void onItemClick(View v, GuideModel guide) {
                TopLevelEvents.onGuideClicked(TopLevelFragment.this.getActivity(), guide);
            }
        };

        cityListener = new OnItemClickListener<CityModel>() {
            @Override
            public void onItemClick(View v, CityModel city) {
                TopLevelEvents.onCityClick(TopLevelFragment.this.getActivity(), city);
            }
        };
    }

    /**
     * When sync is enabled, the list shows search results if showSearchResults is set and hot
     * guides otherwise; when sync is off, it shows offline cities. For example, with a search
     * active but sync off, offline cities are shown, and because showSearchResults stays true, the
     * search results return once sync comes back. The search input is hidden while offline.
     */
    protected void updateAdapters() {
        boolean online = ContentManager.getInstance().isSyncEnabled(null, true);
        Log.i(TAG, "online:" + online);

        // guide search bar
        if (null != topLevelBar) {
            topLevelBar.showSearchInput(online);
        }

        if (online) {

            if (showSearchResults) {
                updateSearchAdapter(getSearchResults());
            } else {
                updateHotGuidesAdapter(getHotGuides());
            }
        } else {
            updateOfflineAdapter(getOfflineCities());
        }

        hideProgress();
    }

    @Override
    protected void showProgress() {
        if (mProgress != null) {
            mProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void hideProgress() {
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }
    }

    /**
     * If the list already holds a GuideListAdapter, only its guides are swapped, which keeps the
     * adapter, its click listener and the scroll listener. Otherwise a GRID-mode adapter is
     * created and the scroll listener is attached once. The whole method does nothing when the
     * fragment has no activity.
     */
    protected void updateHotGuidesAdapter(List<GuideModel> guides) {
        if (getActivity() != null) {
            // The main header is visible only in hot-guides mode; the search and offline modes
            // hide it.
            showMainHeader(true);

            ListAdapter adapter = getListAdapter();
            if (null != adapter && adapter instanceof GuideListAdapter) {
                ((GuideListAdapter) adapter).setGuides(guides);
            } else {
                // Whether images are synced is checked separately, with false as the second
                // argument rather than the true used for the online check.
                boolean imageSyncEnabled = ContentManager.getInstance().isSyncEnabled(null, false);
                GuideListAdapter guideAdapter = new GuideListAdapter(getActivity(), guides, null, imageSyncEnabled, GuideListAdapter.DisplayMode.GRID, true);
                guideAdapter.setItemClickListener(guideListener);
                setListAdapter(guideAdapter);

                getListView().setOnScrollListener(new PicassoScrollListener(getActivity()));
            }

        }
    }

    /**
     * The results are a mixed BaseModel list, so the adapter gets both the guide and the city
     * listener.
     */
    protected void updateSearchAdapter(List<BaseModel> results) {
        if (getActivity() != null) {

            showMainHeader(false);

            ListAdapter adapter = getListAdapter();
            if (null != adapter && adapter instanceof GlobalSearchResultAdapter) {
                ((GlobalSearchResultAdapter) adapter).setResults(results);
            } else {
                adapter = new GlobalSearchResultAdapter(getActivity(), results, guideListener, cityListener);
                setListAdapter(adapter);
            }

        }
    }

    protected void updateOfflineAdapter(List<CityModel> cities) {
        if (getActivity() != null) {

        	showMainHeader(false);

            ListAdapter adapter = getListAdapter();
            if (null != adapter && adapter instanceof OfflineCitiesAdapter) {
                ((OfflineCitiesAdapter) adapter).setCities(cities);
            } else {
                adapter = new OfflineCitiesAdapter(getActivity(), cities, cityListener);
                setListAdapter(adapter);
            }

        }
    }

    /**
     * Looks inside the header fragment's inflated layout; it does nothing if that child view has
     * not been created yet.
     */
    protected void showMainHeader(boolean show) {
    	if (null != mMainContainer) {
    		View layout = mMainContainer.findViewById(R.id.header_layout);
    		if (null != layout) {
    			layout.setVisibility(show ? View.VISIBLE : View.GONE);
    		}
    	}
    }
    
    /**
     * Of the offlined and user cities, keeps only those marked available offline, then sorts them
     * by name only; an empty source gives an empty list.
     */
    protected List<CityModel> getOfflineCities() {
        List<CityModel> cities = new ArrayList<CityModel>();
        for (CityModel city : ContentManager.getInstance().getOfflinedAndUserCities()) {
            if (city.getAvailableOffline()) {
                cities.add(city);
            }
        }
        Collections.sort(cities, new CityModel.CityModelComparator(CityModel.CityModelComparator.SortOrder.NameOnly, null));
        return cities;
    }

    protected List<BaseModel> getSearchResults() {
        return ContentManager.getInstance().getCacheManager().getGlobalSearchResults();
    }

    protected List<GuideModel> getHotGuides() {
        return ContentManager.getInstance().getPartialHotListGuidesForAllCities();
    }

    protected void resetAdapters() {
        setListAdapter(null);
    }

    /**
     * FETCHING actions show progress. Hot-list CHANGED and FAILED, search CHANGED, USER_CHANGED
     * and NETWORK_ERROR rebuild the list. Search FAILED only hides progress and leaves the current
     * list in place. A connection change starts a hot-list fetch, whose own broadcasts then
     * refresh the list.
     */
    private void registerReceiver() {

        // Create the intent filter
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrebex.content.HOTLIST_GUIDES_FETCHING");
        filter.addAction("com.solrebex.content.HOTLIST_GUIDES_CHANGED");
        filter.addAction("com.solrebex.content.HOTLIST_GUIDES_FAILED");
        filter.addAction("com.solrebex.content.GLOBAL_SEARCH_RESULTS_FETCHING");
        filter.addAction("com.solrebex.content.GLOBAL_SEARCH_RESULTS_CHANGED");
        filter.addAction("com.solrebex.content.GLOBAL_SEARCH_RESULTS_FAILED");
        filter.addAction("com.solrebex.http.network_connection_changed");
        filter.addAction("com.solrebex.content.NETWORK_ERROR");
        filter.addAction("com.solrebex.content.USER_CHANGED");

        // Create an anonymous Intent receiver
        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.i(TAG, "action:" + action);

                if ("com.solrebex.content.HOTLIST_GUIDES_FETCHING".equals(action)) {
                    showProgress();
                } else if ("com.solrebex.content.HOTLIST_GUIDES_CHANGED".equals(action)) {
                    updateAdapters();
                } else if ("com.solrebex.content.HOTLIST_GUIDES_FAILED".equals(action)) {
                    updateAdapters();
                } else if ("com.solrebex.content.GLOBAL_SEARCH_RESULTS_FETCHING".equals(action)) {
                    showProgress();
                } else if ("com.solrebex.content.GLOBAL_SEARCH_RESULTS_CHANGED".equals(action)) {
                    updateAdapters();
                } else if ("com.solrebex.content.GLOBAL_SEARCH_RESULTS_FAILED".equals(action)) {
                    hideProgress();
                } else if ("com.solrebex.content.USER_CHANGED".equals(action)) {

                    // The suggested-venue flag is cleared before navigating, so later USER_CHANGED
                    // broadcasts do not open the same city again. Navigation happens only for a
                    // non-blank city ID that resolves to a known city, and the list is refreshed
                    // in every case.
                    if (ContentManager.getInstance().hasSignUpWithSuggestedVenue()) {
                        String cityID = ContentManager.getInstance().getSuggestedBrandVenue("cityid");
                        if (cityID != null && cityID.trim().length() > 0) {                        	
                            CityModel city = ContentManager.getInstance().getCity(cityID);
                            if (city != null) {	                            	
                                ContentManager.getInstance().setSignUpWithSuggestedVenue(false);
                                TopLevelEvents.onCityClick(TopLevelFragment.this.getActivity(), city);
                            } 
                        }
                    }

                    updateAdapters();
                } else if ("com.solrebex.http.network_connection_changed".equals(action)) {
                    ContentManager.getInstance().fetchHotListGuides();
                } else if ("com.solrebex.content.NETWORK_ERROR".equals(action)) {
                    updateAdapters();
                }
            }
        };

        // Register the intent receiver
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
    }


    @Override
    public void onSearch(String text) {
        Log.i(TAG, "Search:" + text);
        // Results arrive asynchronously through the GLOBAL_SEARCH_RESULTS_CHANGED broadcast, which
        // calls updateAdapters with search mode already on.
        showSearchResults = true;
        ContentManager.getInstance().globalSearch(text, true);
        hideSearchSuggestions();
    }

    /**
     * Non-empty text positions the list if it is hidden and then filters it; empty text hides it.
     * The start, before and count arguments are not used.
     */
    @Override
    public void onSuggest(String text, int start, int before, int count) {
        if (mSearchSuggestions != null) {
            if (text.length() > 0) {
                // Positioning runs only when the list becomes visible, not on every keystroke.
                if (mSearchSuggestions.getVisibility() != View.VISIBLE) {
                    attachSearchSuggestions();
                }
                updateSearchSuggestions(text);
            } else {
                hideSearchSuggestions();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        FragmentManager manager = getChildFragmentManager();
        TopLevelTopBarFragment topBarFragment = (TopLevelTopBarFragment) manager.findFragmentByTag(TopLevelTopBarFragment.class.getSimpleName());

        if (topBarFragment != null && view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            topBarFragment.doSearch(text);
        }
    }

    protected void hideSearchSuggestions() {
        if (mSearchSuggestions != null) {
            mSearchSuggestions.setVisibility(View.GONE);
        }
    }

    /**
     * The suggestion list is sized to the search input's width, centred horizontally in the top
     * bar container, and placed just below it. For example, a 1080-wide container with an 800-wide
     * input gives leftMargin 140, and a 150-high container gives topMargin 150. If the
     * search_input view is not found, nothing changes and the list stays hidden.
     */
    protected void attachSearchSuggestions() {
        View search = findViewById(R.id.search_input);
        if (search != null) {
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) mSearchSuggestions.getLayoutParams();

            int width = search.getRight() - search.getLeft();
            int left = (mTopBarContainer.getWidth() - width) / 2;
            int top = mTopBarContainer.getHeight();

            // The first time, params are created with MATCH_PARENT height; width and margins are
            // overwritten just below either way.
            if (layout == null) {
                layout = new FrameLayout.LayoutParams(
                        width, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            layout.width = width;
            layout.leftMargin = left;
            layout.topMargin = top;

            mSearchSuggestions.setLayoutParams(layout);
            mSearchSuggestions.setVisibility(View.VISIBLE);
            mSearchSuggestions.setOnItemClickListener(this);
        }
    }

    /**
     * City names are read only when the adapter is first created; later calls only refilter that
     * same list by the typed text.
     */
    protected void updateSearchSuggestions(String text) {
        if (getActivity() != null) {
            SearchSuggestionsAdapter adapter = (SearchSuggestionsAdapter) mSearchSuggestions.getAdapter();

            if (adapter == null) {
                adapter = new SearchSuggestionsAdapter(getActivity(), android.R.layout.simple_list_item_1, getCityNames());
                mSearchSuggestions.setAdapter(adapter);
            }

            adapter.filter(text);
        }
    }

    protected List<String> getCityNames() {

        ArrayList<String> names = new ArrayList<String>();

        List<CityModel> cities = ContentManager.getInstance().getAllCities();
        for (CityModel city : cities) {
            names.add(city.getName());
        }

        // Sorting with a Collator for the current locale orders names by that language's rules
        // rather than by raw character codes.
        Collections.sort(names, Collator.getInstance(getResources().getConfiguration().locale));

        return names;
    }

    /**
     * The search is always cleared in ContentManager, but the list is rebuilt only if search
     * results were showing, which avoids rebuilding the hot-guides list.
     */
    @Override
    public void onClearSearch() {
        ContentManager.getInstance().clearGlobalSearch();
        if (showSearchResults) {
            showSearchResults = false;
            updateAdapters();
        }
        hideSearchSuggestions();
    }

    @Override
    public void onSearchFocus() {
        // Switches to search mode at once, showing whatever global results are already cached
        // before a new search runs.
        showSearchResults = true;
        updateAdapters();
        hideSearchSuggestions();
    }

    /**
     * The top bar gets the first chance, and it consumes back only to clear a non-empty search.
     * Otherwise a user who is not logged in is logged out and sent to CitiesActivity to sign in,
     * with activities above it cleared. A logged-in user gets false, so the host handles back.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = topLevelBar.onBackPressed();
        if (!handled) {

            if (!ContentManager.getInstance().isLoggedIn()) {

                // Log out the anonymous user too.
                StaySessionManager.logout(getActivity());

                Intent intent = new Intent(getActivity(), CitiesActivity.class);
                intent.setAction("com.solrebex.action.signin");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
                handled = true;
            }
        }

        return handled;
    }

}
