/*
 * Shows the places of one category in one city as a filterable, sorted list. A search is started
 * through ContentManager and labelled with a tag built from the category and the current filters.
 * A local broadcast receiver matches that tag, then reads the cached results, filters them
 * locally, sorts them and hands them to a PlaceListAdapter. The filter fields are shared state:
 * the filter dialog (through onActivityResult) or the side-bar child fragment (through
 * onFilterChanged) updates them, and each change rebuilds the tag and runs a new search.
 * onCreateView must run before onActivityCreated, because it builds the filter bar and registers
 * the receiver that the initial search and the bar refresh rely on.
 */
package com.solrebex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solrebex.DeviceUtils;
import com.solrebex.FragmentUtils;
import com.solrebex.PermissionUtils;
import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.StayDrawerHandler;
import com.solrebex.StayHandlers;
import com.solrebex.StayLocationListener;
import com.solrebex.ToolbarUtils;
import com.solrebex.Utils;
import com.solrebex.activities.PlaceFilterDialogActivity;
import com.solrebex.adapters.CategoryFilterAdapter;
import com.solrebex.adapters.PlaceListAdapter;
import com.solrebex.components.DrawerLayout;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CategoryModel;
import com.solrebex.models.FacetTermModel;
import com.solrebex.models.PlaceModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own click handler for the suggest button and filter bar, as a user-location listener
 * for re-sorting, and as the filter-change listener of the side-bar PlaceFilterFragment.
 */
public class CategoryPlacesFragment extends StayListFragment
        implements View.OnClickListener,
        StayLocationListener.UserLocationListener,
        CategoryFilterAdapter.OnFilterChanged {

    private static final String TAG = "CategoryPlacesFragment";

    /**
     * Created and registered in registerReceiver from onCreateView, and unregistered in
     * onDestroyView, so it lives exactly as long as the view.
     */
    BroadcastReceiver mBroadcastReceiver = null;
    LocalBroadcastManager mBroadcastManager = null;
    /**
     * Taken from the arguments first; the saved state only fills it in when the arguments hold
     * null.
     */
    private String mCityID;
    private String mCategoryID;
    private LinearLayout mPlaceFilter = null;
    /**
     * Identifies the current search in broadcasts; for category "5", areas [a, b], no terms,
     * highlight on and recommended off it reads "(5:[a, b]:null:true:false)".
     */
    private String mSearchResultTag;
    /**
     * A null or empty list means no area restriction; the same holds for mFilterFacetTerms.
     */
    private ArrayList<String> mFilterAreas = null;
    private ArrayList<String> mFilterFacetTerms = null;
    private boolean mFilterIsHighlight = false;
    private boolean mFilterIsRecommended = false;
    /**
     * Refreshed from the last known location each time results are shown; onUserLocationChanged
     * compares new fixes against it.
     */
    Location mCurrentLocation = null;
    /**
     * Initial selection from the arguments, used only to seed the side-bar PlaceFilterFragment.
     */
    private ArrayList<String> mSelectedFilters = null;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.suggest_a_place: {
                // With a custom DrawerLayout in the activity, the request goes through the parent
                // fragment to StayDrawerHandler; otherwise StayHandlers gets this fragment
                // directly.
                View drawerLayout = getActivity().findViewById(R.id.drawer_layout);
                if (drawerLayout != null && drawerLayout instanceof DrawerLayout) {
                    StayDrawerHandler.onSuggestPlaceClicked(
                            getParentFragment(),
                            mCityID,
                            mCategoryID);
                } else {
                    StayHandlers.onSuggestPlaceClicked(
                            this,
                            mCityID,
                            mCategoryID);
                }
                break;
            }

            case R.id.placefilter: {
                Intent intent = new Intent(getActivity(), PlaceFilterDialogActivity.class);

                // Passes the current filter so the dialog opens with it preselected; the dialog
                // returns the same extra keys, which onActivityResult reads back.
                intent.putExtra("com.solrebex.city_id", mCityID);
                intent.putExtra("com.solrebex.category_id", mCategoryID);
                intent.putExtra("com.solrebex.filter.areas", mFilterAreas);
                intent.putExtra("com.solrebex.filter.facet_terms", mFilterFacetTerms);
                intent.putExtra("com.solrebex.filter.highlight", mFilterIsHighlight);
                intent.putExtra("com.solrebex.filter.recommended", mFilterIsRecommended);

                // This request code is what onActivityResult checks before it reads the filter
                // extras.
                FragmentUtils.startActivityForResultOnRootFragment(this, intent, PlaceFilterDialogActivity.PLACE_FILTER_UPDATE_CODE);

                // Called right after the start so the dialog fades instead of using the default
                // transition.
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                break;
            }
        }
    }

    static public CategoryPlacesFragment newInstance(String cityID,
                                                     String categoryID,
                                                     ArrayList<String> selectedFilters) {

        CategoryPlacesFragment f = new CategoryPlacesFragment();

        Bundle args = new Bundle(2);
        args.putString("com.solrebex.city_id", cityID);
        args.putString("com.solrebex.category_id", categoryID);
        args.putStringArrayList("com.solrebex.category_filters", selectedFilters);

        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments win over saved state; savedInstanceState is consulted only for values that are
        // still null after this.
        mCityID = getArguments().getString("com.solrebex.city_id");
        mCategoryID = getArguments().getString("com.solrebex.category_id");
        mCurrentLocation = Utils.getLastKnownLocation(getActivity());
        mSelectedFilters = getArguments().getStringArrayList("com.solrebex.category_filters");

        if (savedInstanceState != null) {
            if (mCityID == null) mCityID = savedInstanceState.getString("com.solrebex.city_id");
            if (mCategoryID == null)
                mCategoryID = savedInstanceState.getString("com.solrebex.category_id");
        }

        // Logs a view-opened tracking event tagged with the category's plural name.
        CategoryModel category = ContentManager.getInstance().getCategory(mCategoryID);
        TrackingData trackingData = new TrackingData("ShowPlacesResultView");
        trackingData.setView("PlacesResultView");
        trackingData.setCityID(mCityID);
        trackingData.setCategory(category.getPluralName());
        Tracker.track(trackingData);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Kept so onCreate can restore the IDs if the arguments lack them.
        outState.putString("com.solrebex.city_id", mCityID);
        outState.putString("com.solrebex.category_id", mCategoryID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built before the main layout so it can be inserted into the header; updateFiltersBar
        // later reads mPlaceFilter, so this must run first.
        mPlaceFilter = createAndSetupFilterBar(inflater);

        // Registered before any search is started, so the first FETCHING and CHANGED broadcasts
        // are not missed.
        registerReceiver();

        View v = inflater.inflate(R.layout.browse_and_search_fragment, null);
        if (v == null)
            return null;

        ViewGroup headerView = (ViewGroup) v.findViewById(R.id.fixed_header);
        if (headerView != null) {
            if (DeviceUtils.showCategoryFilterListHeader(getActivity())) {
                // For category "1008" the bar is never put into the header; other categories, and
                // a null ID, get it when the device setting allows.
                if (mCategoryID == null || !mCategoryID.equals("1008")) {
                    headerView.addView(mPlaceFilter);
                }
            }
        }

        View filterContainer = v.findViewById(R.id.filter);
        // Where the device shows a side bar, filters come from PlaceFilterFragment instead, and
        // its changes reach onFilterChanged because this fragment is set as the listener.
        if (DeviceUtils.showCategoryFilterSideBar(getActivity())) {
            filterContainer.setVisibility(View.VISIBLE);

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            PlaceFilterFragment filterFragment = PlaceFilterFragment.newInstance(mCityID, mCategoryID, mSelectedFilters);
            filterFragment.setOnFilterChangedListener(this);
            ft.replace(R.id.filter, filterFragment);
            ft.commit();
        }

        if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
            CategoryModel category = ContentManager.getInstance().getCategory(mCategoryID);
            Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
            // Falls back to the unknown_category string as title when ContentManager has no
            // category for the ID.
            ToolbarUtils.handleToolbarOnCreate((AppCompatActivity) getActivity(),
                    (category != null) ? category.getPluralName() : getString(R.string.unknown_category),
                    toolbar,
                    !DeviceUtils.isTablet(getActivity()),
                    false);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the adapter with the view; updateSearchResultAdapter creates a fresh one on the
        // next view.
        setListAdapter(null);
        if (mBroadcastManager != null) mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListView listView = getListView();
        if (listView != null) {
            // Removes separators between rows entirely.
            listView.setDivider(null);
            listView.setDividerHeight(0);

            // Add the footer.
            LayoutInflater inflater = getLayoutInflater(savedInstanceState);
            // The footer is added here, before any adapter is set, which older ListView versions
            // require.
            View footerView = inflater.inflate(R.layout.categories_footer, null, false);
            View suggestButton = footerView.findViewById(R.id.suggest_a_place);
            if (suggestButton != null) {
                suggestButton.setOnClickListener(this);
                // Enabled only when sync is allowed for the city; the network-detected broadcast
                // re-checks this later.
                suggestButton.setEnabled(ContentManager.getInstance().isSyncEnabled(mCityID, true));
            }

            listView.addFooterView(footerView);
        }

        // Fetch user guides
        ContentManager.getInstance().ensureAllCityUserGuidesFetched(mCityID);

        // Starts the search; the adapter itself is only created once results arrive.
        setInitialAdapter();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The footer was added without a data object, so a tap on it yields null and is ignored.
        Object item = l.getItemAtPosition(position);
        if (item != null) {

            // Tracking
            CategoryModel category = ContentManager.getInstance().getCategory(mCategoryID);
            TrackingData trackingData = new TrackingData("SelectVenue");
            trackingData.setView("PlacesResultView");
            trackingData.setCityID(mCityID);
            trackingData.setCategory(category.getPluralName());

            // Only PlaceModel rows navigate, but the SelectVenue event is sent for any non-null
            // item.
            if (item instanceof PlaceModel) {
                PlaceModel place = (PlaceModel) item;
                trackingData.setSource(Tracker.getPlaceSourceNameForTracking(place.getSourceName()));
                trackingData.setVenueType(place.getType());

                View drawerLayout = getActivity().findViewById(R.id.drawer_layout);
                if (drawerLayout != null && drawerLayout instanceof DrawerLayout) {
                    StayDrawerHandler.onPlaceClicked(
                            getParentFragment(),
                            null,
                            place);
                } else {
                    StayHandlers.onPlaceClicked(
                            getActivity(),
                            mCityID,
                            null,
                            place.getID(),
                            place.getType(),
                            null,
                            null);
                }
            }
            Tracker.track(trackingData);
        }
    }

    protected void setInitialAdapter() {

        // The search runs asynchronously; the filter bar is drawn at once without sending a
        // tracking event.
        doCategorySearch();
        updateFiltersBar(false);
    }

    protected void updateSearchResultAdapter() {
        // Reads the results that the CHANGED broadcast announced, then applies the local area,
        // facet, highlight and recommended filters before display.
        List<PlaceModel> places = ContentManager.getInstance().getCacheManager().getPlaceSearchResults();

        places = filterPlaces(places);

        updateSearchResultAdapter(places);
    }

    /**
     * Sorts the given places and shows them in the list.
     *
     * @param places The places to be displayed in the list.
     */
    protected void updateSearchResultAdapter(List<PlaceModel> places) {
        // Check if there is an activity to avoid crashes.
        if (getActivity() != null) {

            // Outside the city we sort by popularity, inside it by distance.
            boolean sortByPopularity = !Utils.isInsideCity(getContext(), mCityID);

            // Taken again on each refresh so that the distance sort uses the newest known fix.
            mCurrentLocation = Utils.getLastKnownLocation(getActivity());
            if (places != null) {
                // Outside the city the list is ordered by StayRank; inside it is ordered by
                // distance, and with no known location the server order is kept.
                if (sortByPopularity) {
                    Collections.sort(places, new PlaceModel.PlaceModelComparator(PlaceModel.PlaceModelComparator.SortOrder.StayRank));
                } else if (mCurrentLocation != null) {
                    // In a city we want to sort by distance.
                    Collections.sort(places, new PlaceModel.PlaceModelComparator(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
                }
            }

            // Passing false here, unlike the suggest button's true, controls image sync for the
            // list.
            boolean syncEnabled = ContentManager.getInstance().isSyncEnabled(mCityID, false);

            // Reused across refreshes; only the first call passes a location to the adapter's
            // constructor.
            PlaceListAdapter adapter = (PlaceListAdapter) getListAdapter();
            if (adapter == null) {
                adapter = new PlaceListAdapter(getActivity(), R.layout.list_item_venue, mCurrentLocation, null, false);
                setListAdapter(adapter);
            }
            adapter.setPlaces(places, null);
            adapter.setImageSyncEnabled(syncEnabled);
        }
    }

    private void doCategorySearch() {
        // Every filter value is part of the tag, so a new filter gives a new tag and broadcasts
        // from older searches stop matching.
        mSearchResultTag = "(" + mCategoryID + ":" + mFilterAreas + ":"
                + mFilterFacetTerms + ":" + mFilterIsHighlight + ":" + mFilterIsRecommended + ")";
        Log.i(TAG, "Do category search:" + mSearchResultTag);

        // Category "1008" runs a location search with category "0", the user's coordinates and
        // "1000"; it is only requested inside the city and when a last known location exists.
        if (mCategoryID.equals("1008")) {
            if (Utils.isInsideCity(ContentManager.getInstance().getContext(), mCityID)) {
                Location lastKnownLocation = Utils.getLastKnownLocation(getActivity());
                if (lastKnownLocation != null) {
                    ContentManager.getInstance().searchCityPlacesCompact(
                            getActivity(),
                            mCityID,
                            null,
                            "0",
                            false,
                            mSearchResultTag,
                            Double.toString(lastKnownLocation.getLatitude()),
                            Double.toString(lastKnownLocation.getLongitude()),
                            "1000");
                }
            } else {
                // Not inside the city: report the search as failed
                ContentManager.getInstance().getCacheManager().broadcastChange("com.solrebex.content.PLACE_SEARCH_RESULTS_FAILED", mSearchResultTag, mCityID);
            }
        } else {
            // The category argument maps null to "0", an empty ID to null and any other ID to
            // itself, e.g. "42" stays "42".
            ContentManager.getInstance().searchCityPlacesCompact(
                    getActivity(),
                    mCityID,
                    null,
                    mCategoryID == null ? "0" : (mCategoryID.length() > 0 ? mCategoryID : null),
                    false,
                    mSearchResultTag,
                    null,
                    null,
                    null);
        }
    }

    private void registerReceiver() {
        IntentFilter filter;

        filter = new IntentFilter();
        // Search events plus guide updates and network detection, each handled in onReceive below.
        filter.addAction("com.solrebex.content.PLACE_SEARCH_RESULTS_FETCHING");
        filter.addAction("com.solrebex.content.PLACE_SEARCH_RESULTS_CHANGED");
        filter.addAction("com.solrebex.content.PLACE_SEARCH_RESULTS_FAILED");
        filter.addAction("com.solrebex.content.GUIDE_CHANGED");
        filter.addAction("com.solrebex.http.network_connection_detected");

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The search ID the broadcast refers to, compared against mSearchResultTag.
                String ID = intent.getStringExtra("com.solrebex.content.ID");

                // All three search branches act only when the ID equals the current tag, so
                // results of a superseded filter never reach the list.
                if ("com.solrebex.content.PLACE_SEARCH_RESULTS_FETCHING".equals(action) &&
                        mSearchResultTag != null &&
                        mSearchResultTag.equals(ID)) {
                    showProgress();
                } else if ("com.solrebex.content.PLACE_SEARCH_RESULTS_CHANGED".equals(action) &&
                        mSearchResultTag != null &&
                        mSearchResultTag.equals(ID)) {

                    Log.i(TAG, "Updating results:" + mSearchResultTag);

                    updateSearchResultAdapter();
                    hideProgress();
                } else if ("com.solrebex.content.PLACE_SEARCH_RESULTS_FAILED".equals(action) &&
                        mSearchResultTag != null &&
                        mSearchResultTag.equals(ID)) {
                    hideProgress();
                } else if ("com.solrebex.content.GUIDE_CHANGED".equals(action)) {
                    String updatedCityID = intent.getStringExtra("com.solrebex.content.CITY_ID");
                    ListAdapter adapter = getListAdapter();
                    // Redraws rows only when a non-blank city ID matches this fragment's city and
                    // the adapter is an ArrayAdapter.
                    if (adapter != null && adapter instanceof ArrayAdapter && updatedCityID != null && updatedCityID.trim().length() > 0 && updatedCityID.equals(mCityID)) {
                        ((ArrayAdapter) adapter).notifyDataSetChanged();
                    }
                } else if ("com.solrebex.http.network_connection_detected".equals(action)) {
                    // Connectivity can change whether sync is allowed, so the suggest button's
                    // enabled state is computed again.
                    View suggestButton = findViewById(R.id.suggest_a_place);
                    if (suggestButton != null) {
                        suggestButton.setEnabled(ContentManager.getInstance().isSyncEnabled(mCityID, true));
                    }
                }
            }
        };

        // Local broadcasts stay within the app process.
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Inflated without a parent; a tap on its placefilter view opens the filter dialog through
     * onClick.
     */
    protected LinearLayout createAndSetupFilterBar(LayoutInflater inflater) {
        LinearLayout ll = null;

        ll = (LinearLayout) inflater.inflate(R.layout.placefilter, null);
        if (ll != null) {
            View filter = ll.findViewById(R.id.placefilter);
            if (filter != null) filter.setOnClickListener(this);
        }

        return ll;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Unlike onFilterChanged, the dialog path also redraws the bar and sends a FilterPlaces
        // tracking event before searching.
        if (requestCode == PlaceFilterDialogActivity.PLACE_FILTER_UPDATE_CODE) {
            mFilterAreas = (ArrayList<String>) data.getSerializableExtra("com.solrebex.filter.areas");
            mFilterFacetTerms = (ArrayList<String>) data.getSerializableExtra("com.solrebex.filter.facet_terms");
            mFilterIsHighlight = data.getBooleanExtra("com.solrebex.filter.highlight", false);
            mFilterIsRecommended = data.getBooleanExtra("com.solrebex.filter.recommended", false);

            updateFiltersBar(true);
            // Force a new search, so filters can be applied
            doCategorySearch();
        }
    }

    @Override
    public void onFilterChanged(List<CategoryFilterAdapter.CategoryFilter> items) {
        // Checked AREA items become the area list, TERM items the facet terms, and the two CUSTOM
        // values set the highlight and recommended flags.
        mFilterAreas = CategoryFilterAdapter.CategoryFilter.getCheckedValues(items, CategoryFilterAdapter.CategoryFilter.Type.AREA);
        mFilterFacetTerms = CategoryFilterAdapter.CategoryFilter.getCheckedValues(items, CategoryFilterAdapter.CategoryFilter.Type.TERM);
        mFilterIsHighlight = CategoryFilterAdapter.CategoryFilter.hasCheckedFilter(items, CategoryFilterAdapter.CategoryFilter.Type.CUSTOM, PlaceFilterDialogActivity.VALUE_FAMOUS);
        mFilterIsRecommended = CategoryFilterAdapter.CategoryFilter.hasCheckedFilter(items, CategoryFilterAdapter.CategoryFilter.Type.CUSTOM, PlaceFilterDialogActivity.VALUE_LOCALS_PICKS);

        // Force a new search, so filters can be applied
        doCategorySearch();
    }

    /**
     * Rebuilds the bar from scratch in three groups: attributes, areas and types. An empty group
     * shows an "all" placeholder that the counts leave out; e.g. recommended on, areas [x] and no
     * terms give locals picks, x and all types, with counts 1, 1 and 0.
     */
    private void updateFiltersBar(boolean track) {
        LinearLayout ll = (LinearLayout) mPlaceFilter.findViewById(R.id.placefilter);
        ll.removeAllViews();

        int attributeCount = 0;
        int areaCount = 0;
        int typeCount = 0;

        List<FacetTermModel> attributeFacetTerms = new ArrayList<>();
        List<FacetTermModel> typeFacetTerms = new ArrayList<>();

        // Get matching and ordered facet terms
        if (mFilterFacetTerms != null && !mFilterFacetTerms.isEmpty()) {
            // Resolves the selected IDs to models for display names and for the split into
            // attribute facets and type facets.
            List<FacetTermModel> facetTerms = ContentManager.getInstance().getFacetTermsBlocking(mCityID, mFilterFacetTerms);

            // Split into type and attribute
            for (FacetTermModel facetTerm : facetTerms) {
                if (facetTerm.isAttributeFacet()) {
                    attributeFacetTerms.add(facetTerm);
                } else {
                    typeFacetTerms.add(facetTerm);
                }
            }
        }

        // Recommended comes before highlight, and both come before attribute facets.
        if (mFilterIsRecommended || mFilterIsHighlight || !attributeFacetTerms.isEmpty()) {
            if (mFilterIsRecommended) {
                ll.addView(getFilterItem(PlaceFilterDialogActivity.VALUE_LOCALS_PICKS));
                attributeCount++;
            }

            if (mFilterIsHighlight) {
                ll.addView(getFilterItem(PlaceFilterDialogActivity.VALUE_FAMOUS));
                attributeCount++;
            }

            if (!attributeFacetTerms.isEmpty()) {
                for (FacetTermModel attribute : attributeFacetTerms) {
                    ll.addView(getFilterItem(attribute.getFacetTermName()));
                    attributeCount++;
                }
            }

        } else {
            ll.addView(getFilterItem(PlaceFilterDialogActivity.VALUE_ALL_ATTRIBUTES));
        }

        if (mFilterAreas != null && !mFilterAreas.isEmpty()) {
            for (String filter : mFilterAreas) {
                ll.addView(getFilterItem(filter));
                areaCount++;
            }
        } else {
            ll.addView(getFilterItem(PlaceFilterDialogActivity.VALUE_ALL_AREAS));
        }

        if (typeFacetTerms.isEmpty()) {
            ll.addView(getFilterItem(PlaceFilterDialogActivity.VALUE_ALL_TYPES));
        } else {
            for (FacetTermModel type : typeFacetTerms) {
                ll.addView(getFilterItem(type.getFacetTermName()));
                typeCount++;
            }
        }

        // Sends the three group counts as Group1 to Group3.
        if (track) {
            // Tracking
            CategoryModel category = ContentManager.getInstance().getCategory(mCategoryID);
            TrackingData trackingData = new TrackingData("FilterPlaces");
            trackingData.setView("PlacesResultView");
            trackingData.setCityID(mCityID);
            trackingData.put("Group1", Integer.toString(attributeCount));
            trackingData.put("Group2", Integer.toString(areaCount));
            trackingData.put("Group3", Integer.toString(typeCount));
            trackingData.setCategory(category.getPluralName());
            Tracker.track(trackingData);
        }
    }

    private TextView getFilterItem(String text) {
        // Inflated without a parent, so layout params are set by hand; the right margin spaces the
        // chips apart.
        TextView item = (TextView) getLayoutInflater(null).inflate(R.layout.placefilter_item, null);
        if (item != null) {
            item.setText(text);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = getResources().getDimensionPixelSize(R.dimen.marginBase);
            params.setMargins(0, 0, margin, 0);
            item.setLayoutParams(params);
        }

        return item;
    }

    /**
     * Passes when no term is selected; otherwise the place needs at least one selected term ID.
     * With filter [t1, t2], a place with [t2] passes, while one with null or no terms fails.
     */
    private boolean placeMatchesFacetFilter(PlaceModel place) {
        boolean result = true;

        if (mFilterFacetTerms != null && !mFilterFacetTerms.isEmpty()) {
            List<String> terms = place.getFacetTermIDs();
            result = terms != null && !terms.isEmpty();
            if (result) {
                result = false;
                for (String term : mFilterFacetTerms) {
                    if (terms.contains(term)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }


    /**
     * Same any-of rule as the facet check, applied to area names.
     */
    private boolean placeMatchesAreasFilter(PlaceModel place) {
        boolean result = true;

        if (mFilterAreas != null && !mFilterAreas.isEmpty()) {
            List<String> areas = place.getAreas();
            result = areas != null && !areas.isEmpty();
            if (result) {
                result = false;
                for (String filterArea : mFilterAreas) {
                    if (areas.contains(filterArea)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * With the highlight flag off every place passes; with it on the place's own flag decides, and
     * the recommended check works the same way.
     */
    private boolean placeMatchesHighlightFilter(PlaceModel place) {
        boolean result = true;

        if (mFilterIsHighlight) {
            result = place.getIsHighlight();
        }

        return result;
    }

    private boolean placeMatchesRecommendedFilter(PlaceModel place) {
        boolean result = true;

        if (mFilterIsRecommended) {
            result = place.getIsRecommended();
        }

        return result;
    }

    /**
     * A place is kept only if it passes all four checks: any-of inside a group, all-of across
     * groups.
     */
    private List<PlaceModel> filterPlaces(List<PlaceModel> places) {
        List<PlaceModel> filteredPlaces = new ArrayList<>();

        for (PlaceModel place : places) {
            boolean areaFilter = placeMatchesAreasFilter(place);
            boolean highlightFilter = placeMatchesHighlightFilter(place);
            boolean recommendedFilter = placeMatchesRecommendedFilter(place);
            boolean facetTermFilter = placeMatchesFacetFilter(place);

            if (areaFilter && highlightFilter && recommendedFilter && facetTermFilter) {
                filteredPlaces.add(place);
            }
        }

        return filteredPlaces;
    }

    @Override
    public void onResume() {
        // Location updates are received only while resumed; onPause removes the listener again.
        super.onResume();
        ((StayApplication) getActivity().getApplication()).addToLocationListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((StayApplication) getActivity().getApplication()).removeFromLocationListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Force any events to be flushed.
        Tracker.flush();
    }

    // StayLocationListener.UserLocationListener methods
    @Override
    public void onUserLocationChanged(Location location) {
        // Refreshes only for a fix that differs, is accurate to 200 m or better and lies 5 m or
        // more away; e.g. accuracy 50 and a 10 m move re-sorts, a 3 m move does not.
        if (mCurrentLocation != null && !mCurrentLocation.equals(location) && location.getAccuracy() <= 200.0F) {
            if (location.distanceTo(mCurrentLocation) >= 5.0F) {
                updateSearchResultAdapter();
            }
        }
        // The first fix is stored without a refresh; later fixes update mCurrentLocation only
        // through updateSearchResultAdapter.
        if (mCurrentLocation == null) {
            mCurrentLocation = location;
        }
    }

    @Override
    public int preferredLocationRequest() {
        // Asks the listener for low-priority location updates, enough for sorting by distance.
        return StayLocationListener.LOW;
    }

    @Override
    public void showMissingGooglePlayServicesDialog(int errorCode) {
        Utils.showMissingGooglePlayServicesDialog(getActivity(), errorCode);
    }

    @Override
    public boolean hasLocationPermissions() {
        return PermissionUtils.hasLocationPermissions(getActivity());
    }

    @Override
    public void loadLocationPermissions() {
        // The second argument is true while the location permission has never been asked for.
        PermissionUtils.loadLocationPermissions(getActivity(),
                !ContentManager.getInstance().getPermissionLocationAsked());
    }
}
