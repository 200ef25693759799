/*
 * Shows a city map in one of three modes picked from the fragment arguments: a single place, the
 * places of one guide, or every place of the city with filter controls. Lifecycle methods build
 * the map once the activity exists, save and restore its scale and position, and attach or detach
 * location updates. A local broadcast receiver, registered with each created view, reloads POIs,
 * filter buttons and guide buttons when content or the user changes. Filter state lives in two
 * SparseBooleanArray maps that click handlers toggle and that getVisibleCategories and
 * getVisibleGuideIDs turn into the sets handed to StayMapView.setFilters. City POIs come from one
 * of two background tasks, a compact text file parser or a database loader, both ending in setPOIs
 * on the UI thread when the map is still reachable. Tablets keep the filter drawer open and route
 * place actions through StayDrawerHandler, while phones use a sliding drawer, an option overlay
 * and StayHandlers.
 */
package com.solrebex.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolin.mapkit.FasterMapView;
import com.obnolin.mapkit.GeoPoint;
import com.obnolin.mapkit.dataproviders.FIDataProvider;
import com.solrebex.DeviceUtils;
import com.solrebex.FragmentUtils;
import com.solrebex.PermissionUtils;
import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.StayDrawerHandler;
import com.solrebex.StayHandlers;
import com.solrebex.ToolbarUtils;
import com.solrebex.Utils;
import com.solrebex.activities.ChooseGuideActivity;
import com.solrebex.components.StayMapView;
import com.solrebex.content.ContentManager;
import com.solrebex.content.PlacesCompactResponseHandler;
import com.solrebex.database.PlaceTable;
import com.solrebex.map.ScaleAndPosition;
import com.solrebex.map.StayPOI;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.PlaceModel;
import com.solrebex.models.UserModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers itself as the map's POI, map-click and add-place listener, as the key listener of its
 * root view and as the click listener of the category and option filter buttons, so most user
 * input on this screen arrives through methods of this class.
 */
public class MapFragment extends StayFragment
                         implements StayMapView.StayPOIClickedListener,
                                    View.OnClickListener,
                                    StayMapView.MapClickedListener,
                                    View.OnKeyListener,
                                    StayMapView.AddPlaceClickedListener,
                                    PermissionUtils.PermissionUtilsDialogListener {

    private static final String TAG = "MapFragment";

    /**
     * Request code for the guide chooser started in onAddPlaceClicked; onActivityResult acts only
     * on results carrying this code.
     */
    private static int ADD_PLACE_CODE = 43567;
    /**
     * Milliseconds between a qualifying map tab selection and the hint drawer sliding in, used by
     * showHintDialog.
     */
    public static final int SHOW_LONG_PRESS_HINT_DELAY = 500;
    /**
     * showHintDialog increments the stored map tab load count until it reaches this value; only
     * from then on can the long-press hint be scheduled.
     */
    public static final int MAP_TAB_LOAD_COUNT_BEFORE_LONG_PRESS_HINT = 4;

    /**
     * Filled from the arguments with saved state as fallback. Which of mPlaceID and mGuideID is
     * non-null picks the map mode in onActivityCreated; both null means the city-wide map with
     * filters.
     */
    private String mCityID = null;
    private String mPlaceID = null;
    private String mGuideID = null;
    /**
     * Guide chosen in the chooser for a pending add-place, kept only for a non-featured guide;
     * null sends the add-place request without a guide.
     */
    private String mAddPlaceActionGuideID = null;
    /**
     * Set by onActivityResult and consumed by the next onResume, which opens the add-place screen
     * and clears it again.
     */
    private boolean mCreatePlace = false;

    /**
     * Receiver and manager are kept so onDestroyView can unregister the receiver that onCreateView
     * registered.
     */
    private BroadcastReceiver mBroadcastReceiver = null;
    private LocalBroadcastManager mBroadcastManager = null;

    /**
     * Bundle keys under which onSaveInstanceState stores the three option filter states that
     * onCreate reads back.
     */
    private static String MAP_FILTER_MY_GUIDES = "com.solrebex.mapfilter.myguides";
    private static String MAP_FILTER_FAVORITED_GUIDES = "com.solrebex.mapfilter.favoritedguides";
    private static String MAP_FILTER_FEATURED_GUIDES = "com.solrebex.mapfilter.featuredguides";

    /**
     * Scale ranges passed as min and max to addZoomLevel in city mode: the featured pair for the
     * none and featured flags, the my-guides pair for the MyGuides and favorited flags.
     */
    private final double mFeaturedGuidesMinZoomLevel = 1.200000480000192e-05;
    private final double mFeaturedGuidesMaxZoomLevel = Double.MAX_VALUE;
    private final double mMyGuidesMinZoomLevel = 0.0;
    private final double mMyGuidesMaxZoomLevel = Double.MAX_VALUE;
    private final double mDotMinZoomLevel = 0.0;
    /**
     * Passed as the second min and max pair of addZoomLevel for the none and featured flags in
     * city mode.
     */
    private final double mDotMaxZoomLevel = 1.276596287913314e-05;
    /**
     * Initial scale set on the map before any region, saved scale and position or place position
     * is applied.
     */
    private final double mZoomLevel = 9.99990000099999e-06;

    /**
     * True between onResume and onPause; PLACESCOMPACT_CHANGED broadcasts are ignored while it is
     * false.
     */
    private boolean mIsRunning = false;

    /**
     * Whether the sliding filter drawer is open or opening. slideMap flips it right after starting
     * each slide, before the animation ends.
     */
    boolean mFilterDrawerVisible = false;

    /**
     * Captured in onStop and given back to the map in onActivityCreated, so a recreated view keeps
     * the user's scale and position; null or invalid lets the city map auto-move to the user.
     */
    private ScaleAndPosition mMapScaleAndPosition = null;
    /**
     * Checked state per filter button view ID. SparseBooleanArray.get returns false for a missing
     * key, so a category button never toggled reads as unchecked, while the three option buttons
     * are seeded in onCreate.
     */
    private SparseBooleanArray mFilterButtonsCheckedState = new SparseBooleanArray();
    /**
     * Checked state per user guide, keyed by the hash of the guide ID; an entry also marks that
     * the guide already has a button in the drawer.
     */
    private SparseBooleanArray mGuideFilterButtonsCheckedState = new SparseBooleanArray();
    /**
     * Map point of the last add-place request, reused by onResume when the chooser returns.
     */
    private GeoPoint mAddPlaceLastClicked = null;
    /**
     * Set when add-place starts with no user guide yet; the next USER_CHANGED broadcast then
     * forwards the first user guide ID to a CityBaseFragment parent and clears it.
     */
    private boolean mUpdateMyGuideID = false;

    /**
     * Builds a fragment whose arguments carry the three IDs under the same keys
     * onSaveInstanceState uses; any of them may be null, and the null pattern decides the map
     * mode.
     */
    public static final MapFragment newInstance (String cityID, String placeID, String guideID) {
        MapFragment fragment = new MapFragment();

        // The capacity is only an initial size hint; three strings are stored.
        Bundle args = new Bundle (4);
        args.putString("com.solrebex.city_id", cityID);
        args.putString("com.solrebex.place_id", placeID);
        args.putString("com.solrebex.guide_id", guideID);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Arguments take precedence and saved state fills only IDs the arguments left null. The three
     * option filters start checked on a fresh start and take their saved values after recreation,
     * where Bundle.getBoolean yields false for a missing key.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        boolean myguides = true;
        boolean favorited = true;
        boolean featured = true;

        mCityID = getArguments().getString("com.solrebex.city_id");
        mPlaceID = getArguments().getString("com.solrebex.place_id");
        mGuideID = getArguments().getString("com.solrebex.guide_id");

        if (savedInstanceState != null) {
            if (mCityID == null) {
                mCityID = savedInstanceState.getString("com.solrebex.city_id");
            }
            if (mGuideID == null) {
                mGuideID = savedInstanceState.getString("com.solrebex.guide_id");
            }
            if (mPlaceID == null) {
                mPlaceID = savedInstanceState.getString("com.solrebex.place_id");
            }
            myguides = savedInstanceState.getBoolean(MAP_FILTER_MY_GUIDES);
            favorited = savedInstanceState.getBoolean(MAP_FILTER_FAVORITED_GUIDES);
            featured = savedInstanceState.getBoolean(MAP_FILTER_FEATURED_GUIDES);
        }

        // Seeding these three keys is what makes the option buttons start checked; every other
        // filter button stays absent and reads as false.
        mFilterButtonsCheckedState.put(R.id.mapFilterOptionMyGuidesButton, myguides);
        mFilterButtonsCheckedState.put(R.id.mapFilterOptionFavoritedButton, favorited);
        mFilterButtonsCheckedState.put(R.id.mapFilterOptionFeaturedButton, featured);
    }

    /**
     * Inflates the layout without a parent, registers the broadcast receiver for this view, and
     * makes the root focusable in touch mode so onKey can receive the back key. A top-level
     * fragment sets up its toolbar through ToolbarUtils; nested in a parent fragment, its own
     * toolbar is hidden.
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate (R.layout.map_fragment, null);
        if (fragmentView != null) {
            // Paired with the unregister call in onDestroyView, so each created view has one
            // receiver attached.
            registerReceiver();
            // Without focus in touch mode the root view gets no key events, and the back handling
            // in onKey would never run.
            fragmentView.setFocusableInTouchMode(true);
            fragmentView.setOnKeyListener(this);


            Toolbar toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);
            if (getParentFragment() == null) {
                if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
                    // The fourth argument is true only on phones.
                    ToolbarUtils.handleToolbarOnCreate((AppCompatActivity) getActivity(), null, toolbar, DeviceUtils.isTablet(getActivity()) ? false : true, false);
                }
            } else {
                if (toolbar != null) {
                    toolbar.setVisibility(View.GONE);
                }
            }
        }
        PermissionUtils permissionUtils = new PermissionUtils();
        permissionUtils.setOnPermissionUtilsDialogListener(this);

        return fragmentView;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated (view, savedInstanceState);
    }


    /**
     * Configures the map once the activity exists. It clears old data providers, attaches the
     * city's provider, centres on the city and limits panning to its bounds, then branches: a
     * place ID shows that one POI, a guide ID shows the guide's places and fits the region to
     * them, and otherwise the city-wide filtered map is set up. Title and subtitle gathered on the
     * way reach the action bar only when the fragment has no parent.
     */
    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();

        if (activity != null) {
            // Asks the content manager to make sure the city's user guides are fetched; the guide
            // buttons and filters built later read them.
            ContentManager.getInstance().ensureAllCityUserGuidesFetched (mCityID);

            StayMapView map = (StayMapView) findViewById(R.id.map);
            if (map != null) {
                // Done before addDataProvider so providers attached by an earlier call are not
                // left on the same map.
                map.removeAllDataProviders();
            }
            StayApplication app = (StayApplication) activity.getApplication();

            FIDataProvider provider = null;
            try {
                // Blocking call on the UI thread; if it throws, provider stays null and the map
                // gets no data provider below.
                provider = app.getMapProviderBlocking(mCityID);
            } catch (Exception e) {

            }

            String subTitle = null;
            String title = null;
            // Default title by provider mode; the place and guide branches may replace it.
            if (app.isMapProviderOffline(mCityID)) {
                title = getString(R.string.map_header_offline);
            } else {
                title = getString(R.string.map_header_online);
            }

            if (map != null) {
                if (provider != null) {
                    try {
                        map.addDataProvider(provider);
                    } catch (Exception e) {

                    }
                }
                CityModel city = ContentManager.getInstance().getCity (mCityID);


                if (city != null) {
                    try {
                        // An exception from any of these city calls skips the remaining ones and
                        // the subtitle, but the map setup below still runs.
                        map.setPosition(city.getLatitude(), city.getLongitude(), false);
                        map.setAccessibleRegion(city.getNorth(), city.getSouth(), city.getWest(), city.getEast());
                        subTitle = city.getName();
                    } catch (Exception e) {

                    }
                }
                map.setCityID (mCityID);
                map.setViewMode (StayMapView.ViewMode.PanAndZoom);
                map.setShowLoadProgress (true);
                map.setScale (mZoomLevel);
                map.setShowUserPosition (true);
                // The second argument is true only in city-wide mode, when both IDs are null.
                map.setShowCrosshair (true, (mPlaceID == null && mGuideID == null));

                // Single place mode registers the MyGuides level with false and the none level
                // with true, both over the full scale range, then shows only this one place.
                if (mPlaceID != null) {

                    map.addZoomLevel(StayPOI.FLAG_MYGUIDES, false, 0.0, Double.MAX_VALUE);
                    map.addZoomLevel(StayPOI.FLAG_NONE, true, 0.0, Double.MAX_VALUE);
                    PlaceModel place = ContentManager.getInstance().getPlaceBlocking (mCityID, mPlaceID);

                    if (place != null) {
                        StayPOI singlePOI = new StayPOI (place);
                        // overrideFlag replaces the flag the POI took from the place with the one
                        // PlaceDetailFragment computes for this place, guide and city.
                        singlePOI.overrideFlag (PlaceDetailFragment.calculatePlaceFlag (mPlaceID, mGuideID, mCityID));

                        map.setPOI (singlePOI);
                        // Centring on the place comes after the city centring above, so the place
                        // position wins.
                        map.setPosition (place.getLatitude(), place.getLongitude(), true);
                        // The place name replaces the offline or online title, while subTitle
                        // keeps the city name.
                        title = place.getName();
                    }
                } else if (mGuideID != null) {
                    // Guide mode sets up POIs only for a guide found here; a missing guide leaves
                    // the map centred on the city with no POIs and no click listener.
                    GuideModel guide = ContentManager.getInstance().getAnyCompleteGuide (mGuideID);

                    if (guide != null) {
                        subTitle = guide.getTitle();

                        map.addZoomLevel(StayPOI.FLAG_MYGUIDES, false, 0.0, Double.MAX_VALUE);
                        // The none level gets the guide's featured value as its second argument,
                        // unlike city mode, which always passes true.
                        map.addZoomLevel(StayPOI.FLAG_NONE, guide.getFeatured(), 0.0, Double.MAX_VALUE);

                        List<PlaceModel> places = ContentManager.getInstance().getPlacesBlocking (mCityID, guide.getPlaceIDs());
                        List<StayPOI> poiList = new ArrayList<StayPOI>();
                        String userID = ContentManager.getInstance().getUserID();

                        // A featured guide forces flag 2 even for the user's own guide. A place
                        // whose StayPOI constructor throws NumberFormatException is left out of
                        // the list.
                        for (PlaceModel place : places) {
                            try {
                                // places of the user's own guides get flag 1, all others flag 2
                                place.setFlag (guide.getFeatured() ? 2 :
                                                (guide.isOwnerOrTraveler(userID) ? 1 : 2));
                                poiList.add (new StayPOI(place));
                            } catch (NumberFormatException e) {

                            }
                        }
                        map.setPOIs (poiList);
                        // Fits the visible region to the guide's POIs; the saved scale and
                        // position are applied right after it.
                        map.setRegion (poiList, true);
                        map.setOnStayPOIClickedListener (this);
                        map.setScaleAndPosition (mMapScaleAndPosition);

                        if (app.isMapProviderOffline(mCityID)) {
                            title = getString(R.string.guide_map_header_offline);
                        } else {
                            title = getString(R.string.guide_map_header_online);
                        }
                    }
                } else {
                    // City-wide mode enables the download wizard, shows the filter overlay,
                    // listens for map clicks and add-place requests, and fits the region to the
                    // city's area bounds.
                    ContentManager.getInstance().setCityDownloadWizardCanBeShown();
                    setShowMapFilter (true);
                    map.setOnMapClickedListener (this);
                    map.setOnAddPlaceClickedListener(this);

                    if (city != null) {
                        map.setRegion (city.getAreaNorth(),
                                       city.getAreaSouth(),
                                       city.getAreaWest(),
                                       city.getAreaEast());
                    }

                    // Four flag levels are registered: none and featured with the featured range
                    // plus the dot range, MyGuides and favorited with the full my-guides range.
                    map.addZoomLevel(StayPOI.FLAG_NONE, true, mFeaturedGuidesMinZoomLevel, mFeaturedGuidesMaxZoomLevel, true, mDotMinZoomLevel, mDotMaxZoomLevel);
                    map.addZoomLevel(StayPOI.FLAG_FEATURED, true, mFeaturedGuidesMinZoomLevel, mFeaturedGuidesMaxZoomLevel, true, mDotMinZoomLevel, mDotMaxZoomLevel);
                    map.addZoomLevel(StayPOI.FLAG_MYGUIDES, false, mMyGuidesMinZoomLevel, mMyGuidesMaxZoomLevel);
                    map.addZoomLevel(StayPOI.FLAG_FAVORITED, false, mMyGuidesMinZoomLevel, mMyGuidesMaxZoomLevel);
                    map.setOnStayPOIClickedListener (this);
                    map.setScaleAndPosition (mMapScaleAndPosition);

                    // Auto-move to the user only on a first show; with a valid saved scale and
                    // position the map stays where the user left it.
                    map.setAutoMoveToUserPosition (mMapScaleAndPosition == null || !mMapScaleAndPosition.isValid());

                    if (app.isMapProviderOffline (mCityID)) {
                        title = getString(R.string.map_header_offline);
                    } else {
                        title = getString(R.string.map_header_online);
                    }
                }
            }

            // Only a top-level fragment in an AppCompatActivity owns the toolbar; a nested map
            // leaves titles to its parent.
            if (getParentFragment() == null && getActivity() instanceof AppCompatActivity) {
                if (title != null && ((AppCompatActivity)getActivity()).getSupportActionBar() != null) {
                    ToolbarUtils.updateTitleText(getActivity(), title);
                }
                if (subTitle != null && ((AppCompatActivity)getActivity()).getSupportActionBar() != null) {
                    ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(subTitle);
                }
            }

            // On tablets the drawer is slid open at once in city mode, and since
            // alwaysShowFilterBar is true there, onClick, onKey and consumeMapClick never slide it
            // closed.
            if (alwaysShowFilterBar() && mPlaceID == null && mGuideID == null) {
                slideMap();
            }
        }
    }

    /**
     * Captures scale and position while the map view still exists, for onActivityCreated to
     * restore after recreation.
     */
    @Override
    public void onStop() {
        super.onStop();

        StayMapView map = (StayMapView) findViewById(R.id.map);
        if (map != null) {
            mMapScaleAndPosition = map.getScaleAndPosition();
        }
    }

    /**
     * Finishes an add-place started from the chooser: onActivityResult runs before onResume, so
     * the flag set there is seen here. It then marks the fragment running, resumes the map with
     * location updates and asks for city POIs without forcing a refetch.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mCreatePlace) {
            if (DeviceUtils.isTablet(getActivity())) {
                StayDrawerHandler.onAddEditPlaceClicked(getParentFragment(), mCityID, mAddPlaceActionGuideID, null, mAddPlaceLastClicked);
            } else {
                StayHandlers.onAddPlaceClicked(getActivity(), mCityID, mAddPlaceActionGuideID, mAddPlaceLastClicked);
            }

            // Both are cleared after use so a later resume does not open the add-place screen
            // again.
            mAddPlaceActionGuideID = null;
            mCreatePlace = false;
        }

        mIsRunning = true;

        StayMapView map = (StayMapView) findViewById(R.id.map);
        if (map != null) {
            map.onResume();
            map.addLocationListener(getActivity());
        }

        // Has no effect in place or guide mode.
        updateCityPOIs (false);
    }

    /**
     * Mirrors onResume in reverse order: location updates stop before the map pauses, and clearing
     * mIsRunning makes compact-place broadcasts received while paused skip parsing.
     */
    @Override
    public void onPause() {
        StayMapView map = (StayMapView) findViewById(R.id.map);
        if (map != null) {
            map.removeLocationListener(getActivity());
            map.onPause();
        }

        mIsRunning = false;

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The receiver reaches views through findViewById, so it is unregistered here before the
        // view goes away.
        if (mBroadcastManager != null) {
            mBroadcastManager.unregisterReceiver (mBroadcastReceiver);
        }

        Tracker.flush();

        super.onDestroyView();
    }

    /**
     * Records one Filter event for the map view with the chosen option label, the filter type and
     * the city.
     */
    private void trackFilter(String option, String filterType) {
        TrackingData trackingData = new TrackingData("Filter");
        trackingData.setView("MapView");
        trackingData.setFilterType(filterType);
        trackingData.setFilterOption(option);
        trackingData.setCityID(mCityID);
        Tracker.track(trackingData);
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed
     * so that the state can be restored in onCreate(Bundle) or
     * onRestoreInstanceState(Bundle) (the Bundle populated by this method
     * will be passed to both).
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // IDs are saved even when null; onCreate reads them back only where the arguments lack
        // them.
        outState.putString("com.solrebex.city_id", mCityID);
        outState.putString("com.solrebex.guide_id", mGuideID);
        outState.putString("com.solrebex.place_id", mPlaceID);
        // Only the three option filters persist; category states and per-guide states are not
        // saved and start over after recreation.
        outState.putBoolean(MAP_FILTER_MY_GUIDES, mFilterButtonsCheckedState.get(R.id.mapFilterOptionMyGuidesButton));
        outState.putBoolean(MAP_FILTER_FAVORITED_GUIDES, mFilterButtonsCheckedState.get(R.id.mapFilterOptionFavoritedButton));
        outState.putBoolean(MAP_FILTER_FEATURED_GUIDES, mFilterButtonsCheckedState.get(R.id.mapFilterOptionFeaturedButton));
    }


    /**
     * Listens on the app-local broadcast manager for four content actions. Compact places changing
     * reparses the compact file only while running; city edits ending forces a city POI update; a
     * user change refreshes favorite visibility, guide buttons, filters and the my-guides section;
     * the map tab being selected may schedule the long-press hint.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction ("com.solrebex.content.PLACESCOMPACT_CHANGED");
        filter.addAction ("com.solrebex.content.CITY_EDITS_ENDED");
        filter.addAction ("com.solrebex.content.USER_CHANGED");
        filter.addAction ("com.solrebex.content.CITY_MAP_TAB_SELECTED");

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive (Context context, Intent intent) {
                String action = intent.getAction();
                Utils.getStringExtra(intent, "com.solrebex.content.ID", "");

                if ("com.solrebex.content.PLACESCOMPACT_CHANGED".equals (action)) {
                    // Ignored while paused; updateCityPOIs in onResume asks for places again on
                    // return.
                    if (mIsRunning) {
                        parseCompactPlaces();
                        updateFavoriteFilterButtonVisibility();
                    }
                } else if ("com.solrebex.content.CITY_EDITS_ENDED".equals(action)) {
                    updateFavoriteFilterButtonVisibility();
                    // true forces fetchCityCompact to refetch when sync is enabled.
                    updateCityPOIs (true);
                } else if ("com.solrebex.content.USER_CHANGED".equals (action)) {
                    updateFavoriteFilterButtonVisibility();

                    // After an add-place that began with no user guide, the first user guide now
                    // listed is handed once to a CityBaseFragment parent; the flag is cleared
                    // whether or not an ID was found.
                    if (mUpdateMyGuideID) {
                        List<GuideModel> userGuides = ContentManager.getInstance().getPartialUserGuidesForCity(mCityID);
                        String guideID = userGuides.size() > 0 ? userGuides.get(0).getID() : null;

                        if (getParentFragment() instanceof CityBaseFragment) {
                            if (guideID != null && guideID.length() > 0) {
                                ((CityBaseFragment) getParentFragment()).updateMyGuideID(guideID);
                            }
                        }

                        mUpdateMyGuideID = false;
                    }

                    // New guides get a checked button, then filters are rebuilt so their POIs are
                    // included at once.
                    addUpdateUserGuideButtons();
                    setMapFilters();
                    updateMyGuidesVisibility();
                } else if ("com.solrebex.content.CITY_MAP_TAB_SELECTED".equals(action)) {
                    // showHintDialog repeats this check; this outer one only skips the call once
                    // the hint has been shown.
                    if (!ContentManager.getInstance().hasMapLongPressHintShown()) {
                        showHintDialog();
                    }
                }
            }
        };
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver (mBroadcastReceiver, filter);
    }

    /**
     * Handles the category and option filter buttons and the more button. A filter click toggles
     * its stored state and pushes the new category and guide sets to the map; the more button
     * opens or closes the drawer on phones. A second switch then records a tracking event for the
     * same button.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mapFilterArtCultureButton:
            case R.id.mapFilterNightlifeButton:
            case R.id.mapFilterThingsToDoButton:
            case R.id.mapFilterHotelButton:
            case R.id.mapFilterRestaurantButton:
            case R.id.mapFilterShoppingButton:
            case R.id.mapFilterHealthAndBeautyButton:
            case R.id.mapFilterCafesButton:
            case R.id.mapFilterOptionMyGuidesButton:
            case R.id.mapFilterOptionFavoritedButton:
            case R.id.mapFilterOptionFeaturedButton:
            case R.id.mapFilterLocalsPicksButton:
            case R.id.mapFilterFamousButton:

                // On phones an option button tapped while the drawer is open also closes the
                // drawer.
                if (view.getId() == R.id.mapFilterOptionFavoritedButton
                    || view.getId() == R.id.mapFilterOptionFeaturedButton
                    || view.getId() == R.id.mapFilterOptionMyGuidesButton) {

                    if (mFilterDrawerVisible && !alwaysShowFilterBar()) {
                        slideMap();
                    }
                }

                // The stored state for this button ID, not the view's own checked state, is what
                // getVisibleCategories reads next.
                toggleFilterButtonState(view.getId());

                StayMapView map = (StayMapView) findViewById(R.id.map);
                if (map != null) {
                    // Unlike setShowMapFilter, which passes every user guide ID, this uses
                    // getVisibleGuideIDs, which on tablets honours the per-guide buttons.
                    map.setFilters (getVisibleCategories(), getVisibleGuideIDs());
                }
                break;

            case R.id.mapFilterMoreButton:
                if (!alwaysShowFilterBar()) {
                    slideMap();
                }
                break;

        }

        /* track
         */
        switch (view.getId()) {
            case R.id.mapFilterArtCultureButton:
                trackFilter(getResources().getString(R.string.map_filter_art_culture), "Places");
                break;

            case R.id.mapFilterNightlifeButton:
                trackFilter(getResources().getString(R.string.map_filter_nightlife), "Places");
                break;

            case R.id.mapFilterThingsToDoButton:
                trackFilter(getResources().getString(R.string.map_filter_things_to_do), "Places");
                break;

            case R.id.mapFilterHotelButton:
                trackFilter(getResources().getString(R.string.map_filter_hotel), "Places");
                break;

            case R.id.mapFilterRestaurantButton:
                trackFilter(getResources().getString(R.string.map_filter_restaurant), "Places");
                break;

            case R.id.mapFilterShoppingButton:
                trackFilter(getResources().getString(R.string.map_filter_shopping), "Places");
                break;

            case R.id.mapFilterHealthAndBeautyButton:
                trackFilter(getResources().getString(R.string.map_filter_health_and_beauty), "Places");
                break;

            case R.id.mapFilterCafesButton:
                trackFilter(getResources().getString(R.string.map_filter_cafes), "Places");
                break;

            case R.id.mapFilterOptionFavoritedButton:
                trackFilter(getResources().getString(R.string.map_filter_favorited), "MyGuides");
                break;

            case R.id.mapFilterOptionFeaturedButton:
                trackFilter(getResources().getString(R.string.map_filter_featured), "Places");
                break;

            case R.id.mapFilterLocalsPicksButton:
                trackFilter(getResources().getString(R.string.map_filter_locals_picks), "Places");
                break;

            case R.id.mapFilterFamousButton:
                trackFilter(getResources().getString(R.string.map_filter_famous), "Places");
                break;

            case R.id.mapFilterOptionMyGuidesButton:
                trackFilter(getResources().getString(R.string.map_filter_my_guides), "MyGuides");
                break;

            case R.id.mapFilterMoreButton:
                trackFilter(getResources().getString(R.string.map_filter_more), "Places");
                break;
        }
    }

    /**
     * Pushes the current categories with every user guide ID to the map, then either adds the
     * option overlay and wires its buttons or removes it. The map lookup has no null check, so
     * this must run only once the fragment view with the map exists.
     */
    public void setShowMapFilter (boolean aShow) {
        StayMapView map = (StayMapView) findViewById(R.id.map);
        map.setFilters (getVisibleCategories(), getAllGuideIDs());

        if (aShow) {
            View mapFilterLayout = map.findViewById(R.id.mapFilterOptions);

            Activity activity = getActivity();
            // A repeated call with true finds the overlay and skips inflation, so only one is
            // added; on tablets displayFilterOptions is false and no overlay or wiring happens.
            if (mapFilterLayout == null && activity != null && displayFilterOptions()) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mapFilterLayout = inflater.inflate(R.layout.map_filter_options, map, false);
                if (mapFilterLayout != null) {
                    CompoundButton myguides = (CompoundButton)mapFilterLayout.findViewById(R.id.mapFilterOptionMyGuidesButton);
                    if (myguides != null) {
                        // Checked states come from mFilterButtonsCheckedState so the overlay
                        // matches the saved or default option filters.
                        myguides.setChecked(isFilterButtonChecked(R.id.mapFilterOptionMyGuidesButton));
                    }
                    CompoundButton favorited = (CompoundButton)mapFilterLayout.findViewById(R.id.mapFilterOptionFavoritedButton);
                    if (favorited != null) {
                        favorited.setChecked(isFilterButtonChecked(R.id.mapFilterOptionFavoritedButton));
                    }
                    CompoundButton featured = (CompoundButton)mapFilterLayout.findViewById(R.id.mapFilterOptionFeaturedButton);
                    if (featured != null) {
                        featured.setChecked(isFilterButtonChecked(R.id.mapFilterOptionFeaturedButton));
                    }

                    // Anchored at the map's top right, with the x offset being the negated
                    // right-margin dimension and the y offset the top-margin dimension.
                    map.addView(mapFilterLayout, new FasterMapView.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            -getResources().getDimensionPixelSize(R.dimen.mapFilterOptionsMarginRight),
                            getResources().getDimensionPixelSize(R.dimen.mapFilterOptionsMarginTop),
                            Gravity.TOP | Gravity.RIGHT));
                }

                // Runs only when the overlay was just inflated; the more button, handled by
                // onClick, is wired here along with the three options.
                int[] buttons = { R.id.mapFilterOptionMyGuidesButton, R.id.mapFilterOptionFavoritedButton, R.id.mapFilterOptionFeaturedButton, R.id.mapFilterMoreButton };
                for (int ButtonID : buttons) {
                    Button button = (Button)findViewById(ButtonID);
                    if (button != null) {
                        button.setOnClickListener(this);
                    }
                }

                // Hides the favorited option when the city has no favorite guides.
                updateFavoriteFilterButtonVisibility();
            }
        } else {
            // Detaches the overlay if present; a false call with none present does nothing.
            View mapFilterLayout = map.findViewById (R.id.mapFilterOptions);

            if (mapFilterLayout != null) {
                map.removeView (mapFilterLayout);
                mapFilterLayout.setOnClickListener(null);
            }
        }
    }

    /**
     * Toggles the filter drawer by sliding the whole map sideways. Opening first makes the drawer
     * visible, inflating it on first use, then animates the map to minus the drawer width; closing
     * animates it back to 0 and the drawer is hidden when that animation ends. For a drawer width
     * of 300 px, the first call moves translationX to -300 and sets the flag true; the next moves
     * it back to 0 and sets it false.
     */
    private void slideMap() {
        StayMapView map = (StayMapView) findViewById(R.id.map);
        if (map != null) {
            if (!mFilterDrawerVisible) {
                setFilterDrawerVisibility(View.VISIBLE);
            }

            int filterDrawerWidth = getResources().getDimensionPixelSize(R.dimen.mapFilterDrawerWidth);
            slideView(map, mFilterDrawerVisible ? 0 : -filterDrawerWidth);
            // Flipped right after starting, so onAnimationEnd sees the new value: false after a
            // close, which hides the drawer, true after an open, which leaves it shown.
            mFilterDrawerVisible = !mFilterDrawerVisible;
        }
    }

    /**
     * Animates translationX from its current value to toPosition with ObjectAnimator's default
     * duration and interpolator.
     */
    private void slideView (final View view, int toPosition) {
        ObjectAnimator slideAnimator = ObjectAnimator.ofFloat (view, "translationX", toPosition);

        slideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                // If another slideMap reopened the drawer before this animation ended, the flag is
                // true again and the drawer stays visible.
                if (!mFilterDrawerVisible) {
                    setFilterDrawerVisibility(View.INVISIBLE);
                }
            }
        });

        slideAnimator.start();
    }

    /**
     * Shows or hides the drawer if it can be found. When it cannot, only a VISIBLE request
     * inflates the ViewStub and sets up every filter button with listener, stored checked state
     * and restyled label, plus the section headers, user guide buttons and my-guides section; a
     * hide request for a drawer not yet inflated does nothing.
     */
    private void setFilterDrawerVisibility(int nVisibility) {
        View drawerView = findViewById (R.id.showMapFilterDrawer);

        if (drawerView != null) {
            drawerView.setVisibility(nVisibility);
        } else if (nVisibility == View.VISIBLE) {
            ViewStub stub = (ViewStub) findViewById(R.id.mapFilterStub);
            // A ViewStub inflates once and removes itself from the layout, so later calls must
            // reach the drawer through showMapFilterDrawer, and the stub is only looked up while
            // that ID is not found.
            drawerView = stub.inflate();

            if (drawerView != null) {
                int [] buttons = { R.id.mapFilterArtCultureButton, R.id.mapFilterNightlifeButton,
                                   R.id.mapFilterThingsToDoButton, R.id.mapFilterHotelButton,
                                   R.id.mapFilterRestaurantButton, R.id.mapFilterShoppingButton,
                                   R.id.mapFilterHealthAndBeautyButton, R.id.mapFilterCafesButton,
                                   R.id.mapFilterOptionMyGuidesButton, R.id.mapFilterOptionFavoritedButton,
                                   R.id.mapFilterOptionFeaturedButton, R.id.mapFilterLocalsPicksButton, R.id.mapFilterFamousButton };

                for (int buttonID : buttons) {
                    CompoundButton button = (CompoundButton)drawerView.findViewById(buttonID);

                    if (button != null) {
                        button.setOnClickListener (this);
                        button.setChecked(isFilterButtonChecked(buttonID));
                        // Labels pass through a Utils text helper with false here; the section
                        // headers below use true.
                        button.setText(Utils.getTextWithProximaNovaFont(button.getText().toString(), false));
                    }
                }

                int [] textBoxes = {R.id.categories_text, R.id.recommendations_text, R.id.my_guide_text};
                for(int textID : textBoxes) {
                    TextView text = (TextView) drawerView.findViewById(textID);
                    if (text != null) {
                        text.setText(Utils.getTextWithProximaNovaFont(text.getText().toString(), true));
                    }
                }

                // Done here because addUpdateUserGuideButtons does nothing while guides_layout
                // cannot be found.
                addUpdateUserGuideButtons();
                updateMyGuidesVisibility();
            }
        }
    }

    /**
     * Sends the current category set and visible guide IDs to the map; used after guide toggles
     * and user changes.
     */
    private void setMapFilters() {
        StayMapView map = (StayMapView) findViewById(R.id.map);
        if (map != null) {
            map.setFilters (getVisibleCategories(), getVisibleGuideIDs());
        }
    }

    /**
     * Adds one checked toggle per user guide of the city that has no state entry yet; guides that
     * already have an entry keep their button and state untouched.
     */
    private void addUpdateUserGuideButtons() {
        LinearLayout guidesLayout = (LinearLayout) findViewById(R.id.guides_layout);

        if (guidesLayout != null) {
            List<GuideModel> guides = ContentManager.getInstance().getPartialUserGuidesForCity(mCityID);

            for (GuideModel guide : guides) {
                // Per-guide state is keyed by the hash of the guide ID. A guide that already
                // has a state gets no second button when this runs again after USER_CHANGED.
                if (mGuideFilterButtonsCheckedState.indexOfKey(guide.getID().hashCode()) < 0) {
                    CompoundButton button = (CompoundButton) LayoutInflater.from(getActivity()).inflate(R.layout.map_filter_drawer_item, guidesLayout, false);

                    if (button != null) {
                        // The hash is captured in the listener so each button toggles its own
                        // guide's entry.
                        final int guideIDHashCode = guide.getID().hashCode();
                        // New guides start visible, in the stored state and on the button alike.
                        mGuideFilterButtonsCheckedState.put(guideIDHashCode, true);
                        button.setChecked(true);
                        button.setText(guide.getTitle());
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Toggle and tracking come first, then filters are rebuilt so the
                                // map reflects the new state.
                                toggleGuideFilterState(guideIDHashCode);
                                setMapFilters();
                            }
                        });
                        guidesLayout.addView(button);
                    }
                }
            }
        }
    }

    /**
     * Shows the my-guides section when the city has favorite guides or at least one user guide,
     * and sets it GONE otherwise; nothing happens without a city ID or container.
     */
    private void updateMyGuidesVisibility() {
        View container = findViewById(R.id.my_guides_container);
        if (mCityID != null && container != null) {
            ContentManager cm = ContentManager.getInstance();
            boolean hasGuides = (cm.hasFavoriteGuides(mCityID) || (cm.getUserGuideCountForCity(mCityID) > 0));
            container.setVisibility(hasGuides ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Flips the stored visibility of one guide; a missing key reads as false and becomes true.
     * Each toggle records a MyGuides filter event.
     */
    void toggleGuideFilterState(int guideIDHashCode) {
        boolean state = mGuideFilterButtonsCheckedState.get(guideIDHashCode);
        mGuideFilterButtonsCheckedState.put(guideIDHashCode, !state);

        trackFilter("MyGuides", "MyGuides");
    }

    /**
     * Flips a filter button's stored state; a category button never touched reads false, so its
     * first click turns it on.
     */
    void toggleFilterButtonState(int nButtonID) {
        boolean bButtonChecked = mFilterButtonsCheckedState.get(nButtonID);
        mFilterButtonsCheckedState.put(nButtonID, !bButtonChecked);
    }

    /**
     * Builds the guide IDs to show. On tablets only guides whose per-guide entry is true are
     * included, so a guide with no button yet is left out; on phones every user guide of the city
     * is included. Example: guides A and B on a tablet with A toggled off gives {B}, while a phone
     * gives {A, B}.
     */
    private Set<String> getVisibleGuideIDs() {
        Set<String> visibleGuideIDs = new HashSet<String>();
        List<GuideModel> guides = ContentManager.getInstance().getPartialUserGuidesForCity(mCityID);

        for (GuideModel guide : guides) {
            if (alwaysShowFilterBar()) {
                if (mGuideFilterButtonsCheckedState.get(guide.getID().hashCode())) {
                    visibleGuideIDs.add(guide.getID());
                }
            } else {
                visibleGuideIDs.add(guide.getID());
            }
        }

        return visibleGuideIDs;
    }

    /**
     * Every user guide ID of the city, regardless of per-guide state; used when the filter overlay
     * is set up.
     */
    private Set<String> getAllGuideIDs() {
        Set<String> allGuideIDs = new HashSet<String>();
        List<GuideModel> guides = ContentManager.getInstance().getPartialUserGuidesForCity(mCityID);

        for (GuideModel guide : guides) {
            allGuideIDs.add(guide.getID());
        }

        return allGuideIDs;
    }

    /**
     * Maps each checked filter button to one or two category codes for setFilters. Art culture,
     * nightlife and things to do each add two codes, the other buttons one. With only the three
     * option buttons checked, as on a fresh start, the set holds 1003, 1005 and 1004.
     */
    private Set<String> getVisibleCategories() {
        Set<String> visibleCategories = new HashSet<String>();

        if (isFilterButtonChecked(R.id.mapFilterOptionMyGuidesButton)) {
            visibleCategories.add("1003");
        }
        if (isFilterButtonChecked(R.id.mapFilterOptionFavoritedButton)) {
            visibleCategories.add("1005");
        }
        if (isFilterButtonChecked(R.id.mapFilterOptionFeaturedButton)) {
            visibleCategories.add("1004");
        }
        if (isFilterButtonChecked(R.id.mapFilterLocalsPicksButton)) {
            visibleCategories.add("1006");
        }
        if (isFilterButtonChecked(R.id.mapFilterFamousButton)) {
            visibleCategories.add("1007");
        }
        if (isFilterButtonChecked(R.id.mapFilterArtCultureButton)) {
            visibleCategories.add("5");
            visibleCategories.add("6");
        }
        if (isFilterButtonChecked(R.id.mapFilterNightlifeButton)) {
            visibleCategories.add("8");
            visibleCategories.add("9");
        }
        if (isFilterButtonChecked(R.id.mapFilterThingsToDoButton)) {
            visibleCategories.add("3");
            visibleCategories.add("11");
        }
        if (isFilterButtonChecked(R.id.mapFilterHotelButton)) {
            visibleCategories.add("1");
        }
        if (isFilterButtonChecked(R.id.mapFilterRestaurantButton)) {
            visibleCategories.add("2");
        }
        if (isFilterButtonChecked(R.id.mapFilterShoppingButton)) {
            visibleCategories.add("7");
        }
        if (isFilterButtonChecked(R.id.mapFilterHealthAndBeautyButton)) {
            visibleCategories.add("10");
        }
        if (isFilterButtonChecked(R.id.mapFilterCafesButton)) {
            visibleCategories.add("12");
        }

        return visibleCategories;
    }

    private boolean isFilterButtonChecked(int nButtonID) {
        // Missing IDs read as false.
        return mFilterButtonsCheckedState.get(nButtonID);
    }

    /**
     * Tracks a SelectVenue event with the view, city, guide and place type, then opens the place:
     * on tablets through StayDrawerHandler with the parent fragment, on phones through
     * StayHandlers with the activity. dateSuggestion is always null here.
     */
    @Override
    public void onStayPOIClicked (StayPOI poi) {
        if (poi != null) {
            String dateSuggestion = null;

            TrackingData trackingData = new TrackingData("SelectVenue");
            trackingData.setView("MapView");
            trackingData.setCityID(mCityID);
            trackingData.setGuideID(mGuideID);
            trackingData.setVenueType(poi.getPlaceType());
            Tracker.track(trackingData);

            if (DeviceUtils.isTablet(getActivity())) {
                StayDrawerHandler.onPlaceClicked(getParentFragment(), mGuideID, mCityID, poi.getPlaceID(), poi.getPlaceType(), dateSuggestion, null);
            } else {
                StayHandlers.onPlaceClicked(getActivity(), mCityID, mGuideID, poi.getPlaceID(), poi.getPlaceType(), dateSuggestion, null);
            }
        }
    }

    /**
     * Refreshes POIs only in city mode. With sync enabled it asks the content manager to fetch
     * compact places, forcing a refetch when bForce is true; otherwise a city available offline is
     * loaded from the database by POILoaderTask. With neither, nothing is loaded.
     */
    protected void updateCityPOIs (boolean bForce) {
        if (mPlaceID == null && mGuideID == null) {
            if (ContentManager.getInstance().isSyncEnabled (mCityID, false)) {
                ContentManager.getInstance().fetchCityCompact (mCityID, bForce);
            } else if (ContentManager.getInstance().isCityAvailableOffline (mCityID)) {
                loadAllCityPOIs();
            }
        }
    }

    /**
     * Reads the user's compact places file for a city off the UI thread and turns each usable
     * tab-separated line into a StayPOI. As an inner class it refers to the fragment and finds the
     * map through the activity in onPostExecute, so a fragment that has lost its activity drops
     * the result.
     */
    class ParseCompactPlaces extends AsyncTask <String, Void, List <StayPOI>> {

        @Override
        protected List <StayPOI> doInBackground (String... args) {
            long nStart = System.currentTimeMillis();
            String cityID = args[0];
            List <StayPOI> result = new ArrayList <StayPOI>();

            FileInputStream input = null;
            try {
                // The file name is built from both the user ID and the city, so a different user
                // reads a different file.
                input = ContentManager.getInstance().getContext().openFileInput (PlacesCompactResponseHandler.compactFileName(ContentManager.getInstance().getUserID(), cityID));
                BufferedReader reader = new BufferedReader (new InputStreamReader (input));
                String line;
                int nSkippedPOIs = 0;

                while ((line = reader.readLine()) != null) {
                    // tab separated columns, lines with fewer than 8 columns are skipped
                    String[] tokens = line.split ("\t", -1);

                    if (tokens.length < 8) {
                        ++nSkippedPOIs;
                        continue;
                    }

                    // Columns 0, 1, 5, 6, 7 and 18 pass as strings, 2 and 3 are parsed as latitude
                    // and longitude, 4 as the integer flag. A bad number or a line with fewer than
                    // 19 columns lands in a catch and only raises the skip count. Because split
                    // was given -1, trailing empty columns are kept and still count toward the
                    // length.
                    try {
                        double lat = Double.parseDouble (tokens[2]);

                        double lng = Double.parseDouble (tokens[3]);
                        int flag = Integer.parseInt (tokens[4]);

                        StayPOI poi = new StayPOI (new GeoPoint (lat, lng), tokens[5], tokens[7], tokens[0], tokens[1], tokens[6], flag, tokens[18]);
                        result.add (poi);
                    } catch (NumberFormatException e) {
                        ++nSkippedPOIs;
                    } catch (IndexOutOfBoundsException e) {
                        ++nSkippedPOIs;
                    }
                }

                long nStop = System.currentTimeMillis();

                // Logs counts and elapsed time only; skipped lines produce no other report.
                Utils.d (TAG, "found: " + result.size() + " POIs and skipped " + nSkippedPOIs + " POIs - took: " + (nStop - nStart) + "ms");

            } catch (FileNotFoundException e) {
                Utils.w (TAG, "Compact places file not found", e);
            } catch (IOException e) {
                Utils.w (TAG, "I/O error while reading compact places", e);
            } finally {
                // Closing the file stream here also releases the reader built on it.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        // nothing more to do
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute (List <StayPOI> poiList) {
            // Runs on the UI thread; getActivity is null once the fragment is detached, and then
            // the list is dropped.
            Activity activity = getActivity();
            StayMapView map = activity != null ? (StayMapView) activity.findViewById(R.id.map) : null;
            if (map != null) {
                map.setPOIs (poiList);
            }
        }
    }

    /**
     * Each call starts a new task, so overlapping broadcasts can run several, and the last to
     * finish sets the map's POIs.
     */
    protected void parseCompactPlaces() {
        ParseCompactPlaces task = new ParseCompactPlaces();
        task.execute (mCityID);
    }

    /**
     * Loads every place of the city from the database, recomputes three flag bits per place from
     * the city guides, the user's own guides and the user's favorite guides, and hands the POIs to
     * the map. Being static and holding the map only weakly, it keeps neither fragment nor map
     * alive; if the map is gone by onPostExecute, the result is dropped.
     */
    static class POILoaderTask extends AsyncTask <String, Void, List <StayPOI>> {

        final WeakReference <StayMapView> mMapReference;

        public POILoaderTask (StayMapView map) {
            mMapReference = new WeakReference<StayMapView>(map);
        }

        @Override
        protected List <StayPOI> doInBackground (String... args) {
            long nStart = System.currentTimeMillis();
            final String cityID = args[0];
            final List <StayPOI> result = new ArrayList <StayPOI>();

            PlaceTable.PlaceHandler handler = new PlaceTable.PlaceHandler() {
                @Override
                public void onPlaces (List <PlaceModel> places) {
                    UserModel user = ContentManager.getInstance().getUser();
                    // With no user, result stays empty and the map is given an empty POI list.
                    if (user != null) {
                        List <String> favoriteGuideIDs = user.getFavoriteGuideIDs();
                        Set<String> favoritePlaces = new HashSet<String>();

                        // Puts all places belonging to Favorite Guides into favoritePlaces
                        Map <String, GuideModel> cityGuides = ContentManager.getInstance().getDatabaseManager().getCityGuidesBlocking(cityID);
                        Set<String> cityPlaces = new HashSet<String>();
                        // Each city guide adds its places to cityPlaces; a favorited city guide
                        // also adds them to favoritePlaces.
                        for (GuideModel guide : cityGuides.values()) {
                            if (favoriteGuideIDs.contains(guide.getID())) {
                                favoritePlaces.addAll(guide.getPlaceIDs());
                            }
                            cityPlaces.addAll(guide.getPlaceIDs());
                        }

                        // Collects the places of the guides the user owns or travels with
                        String userID = ContentManager.getInstance().getUserID();
                        Map <String, GuideModel> userGuides = ContentManager.getInstance().getDatabaseManager().getUserGuidesBlocking(cityID);
                        Set<String> userPlaces = new HashSet<String>();
                        // Without a user ID neither own places nor favorites from user guides are
                        // collected, so every place loses the MyGuides bit below.
                        if (userID != null && userID.length() > 0) {
                            for (GuideModel guide : userGuides.values()) {
                                if (guide.isOwnerOrTraveler(userID)) {
                                    userPlaces.addAll(guide.getPlaceIDs());
                                }
                                if (favoriteGuideIDs.contains(guide.getID())) {
                                    favoritePlaces.addAll(guide.getPlaceIDs());
                                }
                            }
                        }

                        // Bit 2 is only ever added here, while bits 1 and 0x1000 are set or
                        // cleared, so stored values of those two are recomputed every load.
                        // Example: a place with flag 0 in a city guide and a user guide but no
                        // favorite guide gets 0|2 = 2, then 2|1 = 3, then 3 & ~0x1000 = 3.
                        for (PlaceModel place : places) {
                            // Sets the Guides flag for any place which belongs to a city guide.
                            if (cityPlaces.contains(place.getID())) {
                                place.setFlag(place.getFlag() | 2);
                            }

                            // Sets the MyGuides flag for any place which belongs to a user guide.
                            if (userPlaces.contains(place.getID())) {
                                place.setFlag(place.getFlag() | 1);
                            } else {
                                place.setFlag(place.getFlag() & ~1);
                            }

                            // If a FavoriteGuide contains a specific place, that place is "FAVORITED".
                            if (favoritePlaces.contains(place.getID())) {
                                place.setFlag(place.getFlag() | 0x1000);
                            } else {
                                place.setFlag(place.getFlag() & ~0x1000);
                            }

                            try {
                                // A place whose StayPOI constructor throws NumberFormatException
                                // is left out.
                                result.add(new StayPOI(place));
                            } catch (NumberFormatException e) {

                            }
                        }
                    }
                }
            };
            ContentManager.getInstance().getDatabaseManager().loadCityPlacesBlocking(cityID, handler);

            long nStop = System.currentTimeMillis();
            Utils.d(TAG, "db found: " + result.size() + " POIs - took: " + (nStop - nStart) + "ms");
            return result;
        }

        @Override
        protected void onPostExecute (List <StayPOI> poiList) {
            // Null when the map view has been garbage collected since the task started.
            StayMapView map = mMapReference.get();
            if (map != null) {
                map.setPOIs(poiList);
            }
        }
    }

    /**
     * Looks up the map through the activity; without an activity no task starts. A null map is
     * also passed on, and then the finished task sets nothing.
     */
    protected void loadAllCityPOIs() {
        Activity activity = getActivity();
        if (activity != null) {
            POILoaderTask task = new POILoaderTask((StayMapView) activity.findViewById(R.id.map));
            task.execute(mCityID);
        }
    }

    /**
     * Called when a hardware key is dispatched to a view. This allows listeners to
     * get a chance to respond before the target view.
     * <p>Key presses in software keyboards will generally NOT trigger this method,
     * although some may elect to do so in some situations. Do not assume a
     * software input method has to be key-based; even if it is, it may use key presses
     * in a different way than you expect, so there is no way to reliably catch soft
     * input key presses.
     *
     * @param view The view the key has been dispatched to.
     * @param keyCode The code for the physical key that was pressed
     * @param event The KeyEvent object containing full information about the event.
     * @return True if the listener has consumed the event, false otherwise.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean result = false;

        // Only a back key-down with the drawer open is handled, and only on phones; the drawer
        // closes and the event is consumed, and in every other case false lets back proceed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && mFilterDrawerVisible) {
            if (!alwaysShowFilterBar()) {
                slideMap();
                result = true;
            }
        }

        return result;
    }

    /**
     * Looks up the favorited option button in the fragment view and shows it only when the city
     * has favorite guides; with no view or button nothing changes.
     */
    protected void updateFavoriteFilterButtonVisibility() {
        View view = getView();
        if (view != null) {
            CompoundButton button = (CompoundButton)view.findViewById(R.id.mapFilterOptionFavoritedButton);
            if (button != null) {
                boolean bFavoriteGuidesUsed = ContentManager.getInstance().hasFavoriteGuides (mCityID);
                button.setVisibility (bFavoriteGuidesUsed ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Remembers the point, then: not logged in shows a sign-in toast; more than one user guide
     * opens ChooseGuideActivity and continues in onActivityResult and onResume; zero or one guide
     * opens the add-place screen at once. Example: with zero guides guideID is null and
     * mUpdateMyGuideID becomes true, so the next USER_CHANGED can pass the first user guide to the
     * parent.
     */
    @Override
    public void onAddPlaceClicked(GeoPoint geoPoint) {

        mAddPlaceLastClicked = geoPoint;

        if (!ContentManager.getInstance().isLoggedIn()) {
            Toast.makeText(getActivity (), getString(R.string.please_sign_in_to) + " " + getString(R.string.signin_add_a_place), Toast.LENGTH_SHORT).show();
        } else {
            List<GuideModel> userGuides = ContentManager.getInstance().getPartialUserGuidesForCity(mCityID);

            if (userGuides.size() > 1) {
                Intent intent = new Intent(getActivity(), ChooseGuideActivity.class);
                intent.putExtra ("com.solrebex.city_id", mCityID);
                // ADD_PLACE_CODE lets onActivityResult pick out the chooser's result.
                FragmentUtils.startActivityForResultOnRootFragment(this, intent, ADD_PLACE_CODE);
            } else {
                mUpdateMyGuideID = userGuides.isEmpty();
                String guideID = userGuides.size() > 0 ? userGuides.get(0).getID() : null;
                if (DeviceUtils.isTablet(getActivity())) {
                    StayDrawerHandler.onAddEditPlaceClicked(getParentFragment(), mCityID, guideID, null, mAddPlaceLastClicked);
                } else {
                    StayHandlers.onAddPlaceClicked(getActivity(), mCityID, guideID, mAddPlaceLastClicked);
                }
            }
        }
    }

    /**
     * For the chooser's request code, marks a pending add-place for onResume. RESULT_OK carries
     * the chosen guide ID, kept only when it names a non-featured guide; result code 5 keeps the
     * pending add-place without a guide; any other code cancels it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ADD_PLACE_CODE) {
            mCreatePlace = true;
            mAddPlaceActionGuideID = null;

            if (resultCode == Activity.RESULT_OK) {
                String guideID = data.getStringExtra("com.solrebex.guide_id");
                GuideModel guide = ContentManager.getInstance().getAnyUserOrFriendGuide(guideID);
                if (guide != null && !guide.getFeatured()) {
                    mAddPlaceActionGuideID = guideID;
                }
            } else if (resultCode != 5) {
                mCreatePlace = false;
            }
        }
    }

    /**
     * Opens the app's settings screen when the permission dialog asks to try again.
     */
    @Override
    public void onAskForPermissionAgain() {
        PermissionUtils.openAppSettingsView(getActivity());
    }

    /**
     * On a phone with the drawer open a map tap only closes the drawer, and returning true reports
     * the tap as consumed.
     */
    @Override
    public boolean consumeMapClick() {
        boolean result = false;
        if (mFilterDrawerVisible && !alwaysShowFilterBar()) {
            slideMap();
            result = true;
        }
        return result;
    }

    public boolean alwaysShowFilterBar() {
        // Tablets keep the filter bar open; every path that slides the drawer closed checks this
        // first.
        return DeviceUtils.isTablet(getActivity());
    }

    public boolean displayFilterOptions() {
        // The option overlay is only shown on phones, the opposite of alwaysShowFilterBar.
        return !DeviceUtils.isTablet(getActivity());
    }


    // This function checks if a user is logged in. If they are, and the map
    // tab has been loaded often enough, we'll show a hint dialog.
    private void showHintDialog() {
        if (ContentManager.getInstance().isLoggedIn()) {
            // Example: with a load count of 3 this call only raises it to 4; the next selection
            // sees 4 and, if the hint is still unseen, schedules slideInHintView 500 ms later on a
            // Handler bound to the current thread's looper.
            if (ContentManager.getInstance().getMapTabLoadCount() >= MAP_TAB_LOAD_COUNT_BEFORE_LONG_PRESS_HINT) {
                if (!ContentManager.getInstance().hasMapLongPressHintShown()) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            slideInHintView();
                        }
                    }, SHOW_LONG_PRESS_HINT_DELAY);
                }
            } else {
                // Increase map tab count load
                ContentManager.getInstance().incrementMapTabLoadCount();
            }
        }
    }

    /**
     * Adds the hint drawer at the bottom of the map if it is not already there, slides it in from
     * the bottom over 500 ms and wires both the cancel button and the drawer itself to
     * hideHintDrawer. The hint is marked shown whenever the map exists, even when the drawer was
     * already present.
     */
    private void slideInHintView() {
        StayMapView map = (StayMapView) findViewById(R.id.map);
        if (map != null) {
            View mapHintDrawerLayout = map.findViewById(R.id.map_hint_drawer_root);
            Activity activity = getActivity();
            if (mapHintDrawerLayout == null && activity != null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mapHintDrawerLayout = inflater.inflate(R.layout.map_long_press_hint_drawer, map, false);
                map.addView(mapHintDrawerLayout, new FasterMapView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        0,
                        mapHintDrawerLayout.getMeasuredHeight(),
                        Gravity.BOTTOM | Gravity.FILL_HORIZONTAL));

                // Set GONE first, then animated and set VISIBLE, so the slide starts from the
                // hidden state.
                mapHintDrawerLayout.setVisibility(View.GONE);

                Animation anim = AnimationUtils.makeInChildBottomAnimation(activity);
                anim.setDuration(500);

                mapHintDrawerLayout.startAnimation(anim);
                mapHintDrawerLayout.setVisibility(View.VISIBLE);

                ImageButton cancelHintDrawer = (ImageButton) findViewById(R.id.cancel_hint_drawer);
                if (cancelHintDrawer != null) {
                    cancelHintDrawer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideHintDrawer();
                        }
                    });
                }

                View mapDrawerRoot = map.findViewById(R.id.map_hint_drawer_root);
                if (mapDrawerRoot != null) {
                    mapDrawerRoot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideHintDrawer();
                        }
                    });
                }

                TextView mapLongPressHint = (TextView) findViewById(R.id.map_long_press_hint);
                if (mapLongPressHint != null) {
                    // Passed through Html.fromHtml so markup in the string resource is applied to
                    // the text.
                    mapLongPressHint.setText(Html.fromHtml(getString(R.string.map_long_press_hint)));
                }
            }
            ContentManager.getInstance().setMapLongPressHintShown();
        }
    }

    /**
     * Starts a 500 ms accelerating slide-down animation and sets the drawer GONE right away. The
     * drawer stays attached to the map, so a later slideInHintView finds it and adds no second
     * one.
     */
    private void hideHintDrawer() {
        View mapHintDrawerRoot = findViewById(R.id.map_hint_drawer_root);
        if (mapHintDrawerRoot != null) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_down);
            anim.setInterpolator(new AccelerateInterpolator());
            anim.setDuration(500);
            mapHintDrawerRoot.startAnimation(anim);
            mapHintDrawerRoot.setVisibility(View.GONE);
        }
    }
}
