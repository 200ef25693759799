/*
 * Shows every city in a sorted, filterable list, with a "suggest missing city" footer, sticky
 * section headers and a partner banner, and lets the user enter a city or send feedback. A local
 * broadcast receiver is registered in onCreate and unregistered in onDestroy. It tracks user and
 * city fetches in two flags that drive the progress indicator, and it rebuilds the list after each
 * changed or failed fetch. updateAdapter is the shared refresh path: onCreateView, onResume, the
 * receiver, the search icon and the back key all call it. It also refreshes the partner banner and
 * may launch the terms-acceptance screen. Cancelling that screen backs out of the activity.
 */
package com.solrebex.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrebex.PermissionUtils;
import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.StayLocationListener;
import com.solrebex.Utils;
import com.solrebex.activities.CitiesActivity;
import com.solrebex.activities.FeedbackActivity;
import com.solrebex.activities.ToCAcceptanceActivity;
import com.solrebex.adapters.CityRecyclerAdapter;
import com.solrebex.adapters.StickyHeaderDecoration;
import com.solrebex.components.PartnerBanner;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CityModel;
import com.solrebex.models.UserModel;

import java.util.Collections;
import java.util.List;

import me.mvdw.recyclerviewmergeadapter.adapter.RecyclerViewMergeAdapter;

/**
 * The fragment is its own listener for search-field text, editor actions, keys and touches, for
 * button clicks, for location updates and for city taps. Each of those callbacks lands in one of
 * the methods below.
 */
public class CityListFragment extends UserInfoCollectionFragment implements View.OnClickListener,
		TextView.OnEditorActionListener, TextWatcher, View.OnTouchListener, StayLocationListener.UserLocationListener,
                View.OnKeyListener, OnCityItemClickListener<CityModel> {
	private static final String TAG = "CityListFragment";

    /**
     * Set by the USER_FETCHING broadcast and cleared by USER_CHANGED or USER_FAILED.
     * onActivityCreated first seeds it from CitiesActivity.
     */
    private boolean mFetchingUserData = false;
    /**
     * Same lifecycle as mFetchingUserData, but driven by the ALL_CITIES_* broadcasts.
     */
    private boolean mFetchingCityData = false;
    /**
     * Recomputed on every updateAdapter call and handed to the adapter together with its ID.
     */
    private CityModel mUserCurrentLocationCity = null;
    /**
     * Latches true the first time the terms screen is launched, so later refreshes of this
     * fragment instance don't launch it again.
     */
    private boolean mAcceptedTerms = false;

    /**
     * Inflated in onCreateView, but only appended to the merge adapter when that adapter is first
     * created.
     */
    private View mFooter = null;
    private CityRecyclerAdapter mCityRecyclerAdapter = null;
    /**
     * Built lazily from mCityRecyclerAdapter. toggleSearchFieldVisibility dereferences it, so
     * updateAdapter must have built the merge adapter before search can be toggled.
     */
    private StickyHeaderDecoration mDecor = null;
    /**
     * Non-null only between registerReceiver and onDestroy.
     */
    private BroadcastReceiver mBroadcastReceiver = null;



    public static final CityListFragment newInstance() {
		return new CityListFragment();
    }

    /**
     * Progress stays visible while either fetch is running. Example: user fetch done (false) and
     * cities still fetching (true) keeps showing progress.
     */
    private void updateProgress() {
        if (mFetchingUserData || mFetchingCityData) {
            showProgress();
        } else {
            hideProgress();
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering in onCreate rather than onResume keeps the fetch flags accurate while the
        // fragment is paused, because broadcasts are still received then.
        registerReceiver();
	}

	@Override
	public void onDestroy() {
        if (mBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }

        super.onDestroy();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.cities_common_fragment, container, false);

        RecyclerView recyclerView = (RecyclerView) fragmentView.findViewById(R.id.recycler_view);
        if (recyclerView != null) {
            LinearLayoutManager manager = new LinearLayoutManager(getActivity());
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(manager);

            // Inflated with the RecyclerView as parent so layout params resolve, but not attached,
            // because the merge adapter adds it as a row.
            mFooter = inflater.inflate(R.layout.suggest_missing_city_footer, recyclerView, false);
            if (mFooter != null) {
                View button = mFooter.findViewById(R.id.suggest_missing_city);
                if (button != null) {
                    button.setOnClickListener(this);
                }
            }
        }

        RelativeLayout layout = (RelativeLayout) fragmentView.findViewById(R.id.search_layout);
        if (layout != null) {

            // Sizes the search bar to the theme's action bar height. Passing true to
            // resolveAttribute follows references, and complexToDimensionPixelSize converts that
            // dimension to pixels for this display.
            TypedValue typeValue = new TypedValue();
            Resources.Theme theme = getActivity().getTheme();
            if (theme != null) {
                if (theme.resolveAttribute(android.R.attr.actionBarSize, typeValue, true)) {
                    ViewGroup.LayoutParams searchParams = layout.getLayoutParams();
                    if (searchParams != null) {
                        searchParams.height = TypedValue.complexToDimensionPixelSize(typeValue.data, getResources().getDisplayMetrics());
                        layout.setLayoutParams(searchParams);
                    }
                }
            }
        }


		EditText cityField = (EditText) fragmentView.findViewById(R.id.search_field);
		if (cityField != null) {
			cityField.addTextChangedListener(this);

			cityField.setOnEditorActionListener(this);
			cityField.setOnKeyListener(this);
			cityField.setOnTouchListener(this);
        }

        ImageButton citySearchImageButton = (ImageButton) fragmentView.findViewById(R.id.search_image_button);
        if (citySearchImageButton != null) {
            // Starts hidden but keeps its click listener, so toggleSearchFieldVisibility can still
            // be reached once it is shown.
            citySearchImageButton.setVisibility(View.GONE);
            citySearchImageButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            citySearchImageButton.setOnClickListener(this);
        }

        ImageButton searchIconButton = (ImageButton) fragmentView.findViewById(R.id.search_image_icon_button);
        if (searchIconButton != null) {
            searchIconButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));

            int pading = getResources().getDimensionPixelSize(R.dimen.marginBaseDouble);
            searchIconButton.setPadding(pading, 0, 0, 0);
            searchIconButton.setOnClickListener(this);
        }

        // Created before the first updateAdapter call, which configures this adapter and wraps it
        // in the merge adapter and the header decoration.
        mCityRecyclerAdapter = new CityRecyclerAdapter(getActivity(), true);

        updateAdapter();

		return fragmentView;
	}

	@Override
	public void onResume() {
        // Only subscribes to location updates when permitted, while onPause unsubscribes
        // unconditionally.
        if (PermissionUtils.canAddToLocationListener(getActivity())) {
		    ((StayApplication)getActivity().getApplication()).addToLocationListener(this);
        }

        // The receiver stays registered while paused, so the flags may have changed since the last
        // onResume.
        updateProgress();
		updateAdapter();
		updatePartnerBanner();

        mCityRecyclerAdapter.notifyDataSetChanged();

		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

        ((StayApplication)getActivity().getApplication()).removeFromLocationListener(this);
		Utils.hideSoftKeyboard(getActivity(), R.id.search_field);
	}

	/**
	 * Rebuilds the list from ContentManager's cities, sorted by name, plus the current-location
	 * city. It builds the merge adapter, decoration and footer only once per RecyclerView. It then
	 * pushes state into the city adapter, syncs headers with the search mode, refreshes the banner
	 * and checks the terms. It does nothing when the fragment is detached or the RecyclerView is
	 * absent.
	 */
	private void updateAdapter() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

		if (getActivity() != null && recyclerView != null) {
            String currentLocationCityID = null;
            mUserCurrentLocationCity = Utils.getUserCurrentLocationCity(getActivity());
            if (mUserCurrentLocationCity != null) {
                currentLocationCityID = mUserCurrentLocationCity.getID();
            }

			List<CityModel> cities = ContentManager.getInstance().getAllCities();
			// Sorts the list returned by getAllCities in place, by name only.
			Collections.sort(cities, new CityModel.CityModelComparator(CityModel.CityModelComparator.SortOrder.NameOnly, null));

			boolean imageSyncEnabled = ContentManager.getInstance().isSyncEnabled(null, true);

        	// A missing adapter means this is the first pass for this RecyclerView. The decoration
        	// and footer are only added inside this branch, so repeated calls don't stack them.
        	RecyclerViewMergeAdapter adapter = (RecyclerViewMergeAdapter) recyclerView.getAdapter();
        	if (adapter == null) {
                adapter = new RecyclerViewMergeAdapter();
                recyclerView.setAdapter(adapter);

                if (mDecor == null) {
                    mDecor = new StickyHeaderDecoration(mCityRecyclerAdapter);
                }

                // Index 0 makes the sticky headers the first decoration drawn.
                recyclerView.addItemDecoration(mDecor, 0);

                adapter.addAdapter(mCityRecyclerAdapter);

                if (mFooter != null) {
                    adapter.addView(mFooter);
                }
            }

            mCityRecyclerAdapter.setCurrentLocationCityID(currentLocationCityID);
            mCityRecyclerAdapter.setCurrentUserLocationCity(mUserCurrentLocationCity);
            // The user-city count is always reset to 0 here.
            mCityRecyclerAdapter.setUserCityCount(0);
            mCityRecyclerAdapter.setImageSyncEnabled(imageSyncEnabled);
            mCityRecyclerAdapter.setItemClickListener(this);
            mCityRecyclerAdapter.setCities(cities);

            // Headers are hidden while the search field is enabled, so filtered results show
            // without section headers.
            mDecor.enabledHeader(!isSearchFieldEnabled());

            updatePartnerBanner();

            // Runs on every refresh, so a user who needs new terms is caught as soon as their data
            // arrives. mAcceptedTerms stops it from launching twice.
            acceptNewToC();

            mCityRecyclerAdapter.notifyDataSetChanged();
            adapter.notifyDataSetChanged();
		}
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();

        // Each fetch has a FETCHING, CHANGED and FAILED action. PARTNERS_CHANGED only refreshes
        // the banner.
        filter.addAction("com.solrebex.content.USER_FETCHING");
        filter.addAction("com.solrebex.content.USER_CHANGED");
        filter.addAction("com.solrebex.content.USER_FAILED");
        filter.addAction("com.solrebex.content.ALL_CITIES_FETCHING");
		filter.addAction("com.solrebex.content.ALL_CITIES_CHANGED");
        filter.addAction("com.solrebex.content.ALL_CITIES_FAILED");
        filter.addAction("com.solrebex.content.PARTNERS_CHANGED");

        // Dispatches on the action: FETCHING sets a flag, CHANGED and FAILED clear it and rebuild
        // the list, and PARTNERS_CHANGED refreshes the banner.
        mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, final Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals("com.solrebex.content.USER_FETCHING")) {
                        mFetchingUserData = true;
                        updateProgress();
                    } else if (action.equals("com.solrebex.content.ALL_CITIES_FETCHING")) {
                        mFetchingCityData = true;
                        updateProgress();
                    } else if (action.equals("com.solrebex.content.USER_CHANGED")) {
                        mFetchingUserData = false;
                        updateProgress();

                        // After the user data arrives, a sign-up tied to a suggested venue with a
                        // non-blank cityid jumps straight into that city. The list is still
                        // rebuilt afterwards.
                        if (ContentManager.getInstance().hasSignUpWithSuggestedVenue()) {
                            String cityid = ContentManager.getInstance().getSuggestedBrandVenue("cityid");
                            if (cityid != null && cityid.trim().length() > 0) {
                                Utils.enterCity(getActivity(), cityid, true, "CityListView", null);
                            }
                        }

                        updateAdapter();
                    } else if (action.equals("com.solrebex.content.ALL_CITIES_CHANGED")) {
                        mFetchingCityData = false;
                        updateProgress();

                        updateAdapter();
                    } else if (action.equals("com.solrebex.content.USER_FAILED")) {
                        mFetchingUserData = false;
                        updateProgress();

                        updateAdapter();
                    } else if (action.equals("com.solrebex.content.ALL_CITIES_FAILED")) {
                        mFetchingCityData = false;
                        updateProgress();

                        updateAdapter();
                    } else if ("com.solrebex.content.PARTNERS_CHANGED".equals(action)) {
                        updatePartnerBanner();
                    }
                }

            }
		};

		LocalBroadcastManager mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		mBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
	}

	/**
	 * Launches ToCAcceptanceActivity at most once per fragment instance, only for a logged-in user
	 * whose model requires accepting a new agreement.
	 */
	private void acceptNewToC() {
		if (ContentManager.getInstance().hasUser() && ContentManager.getInstance().isLoggedIn()) {
            UserModel user = ContentManager.getInstance().getUser();
            if (user != null) {
                if (user.requireToAcceptNewAgreement() && mAcceptedTerms == false) {
                    mAcceptedTerms = true;
                    Intent intent = new Intent(getActivity().getApplication(), ToCAcceptanceActivity.class);
                    // The result comes back in onActivityResult under TOC_ACCEPT.
                    startActivityForResult(intent, ToCAcceptanceActivity.TOC_ACCEPT);
                }
            }
		}
	}

    private void updatePartnerBanner() {
        if (getActivity() != null) {
            PartnerBanner partnerBannerHolder = (PartnerBanner) findViewById(R.id.partner_banner_holder);
            if (partnerBannerHolder != null) {
                // Forces the holder visible before asking it to load its banner.
                partnerBannerHolder.setVisibility(View.VISIBLE);
                partnerBannerHolder.updatePartnerBanner();
            }
        }
    }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		if (getActivity() != null && recyclerView != null) {
            if (mCityRecyclerAdapter != null) {
                // Filters with the full current text on every change, not just the changed range.
                mCityRecyclerAdapter.updateFilter(s.toString());
            }
		}
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        int id = textView.getId();

        switch(id) {
            case R.id.search_field:
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Utils.hideSoftKeyboard(getActivity(), R.id.search_field);
                }
                break;

            default:
                break;
        }

        // Returns true for every action, so the default IME handling never runs, including for
        // other actions on the search field.
        return true;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
            case R.id.search_image_button: {
                toggleSearchFieldVisibility();

            }
            break;

            // Only enters search mode. A second tap while search is on does nothing. The list is
            // rebuilt so the header state follows the new mode.
            case R.id.search_image_icon_button: {
                if (!isSearchFieldEnabled()) {
                    toggleSearchFieldVisibility();

                    updateAdapter();
                }
            }
            break;

            case R.id.suggest_missing_city: {
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                intent.setAction("com.solrebex.action.feedbackappmissincity");
                // Pre-fills the feedback comment with whatever the user has typed in the search
                // field.
                intent.putExtra("com.solrebex.data.feedback_comment", getSearchFieldString());
                startActivity(intent);
            }
            break;

            default:
                break;
        }

        // The base class gets every click after the cases here are handled.
        super.onClick(view);
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
        int id = view.getId();


        switch(id) {
            case R.id.search_field:
                // A touch on the search field switches to search mode when it is off. Returning
                // false lets the EditText still take focus and place the cursor.
                if (!isSearchFieldEnabled()) {
                    toggleSearchFieldVisibility();
                }
                break;

            default:
                break;
        }

		return false;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Seeds the flags from the hosting activity, so progress shows for a fetch already under
        // way before this fragment's receiver could see its FETCHING broadcast.
        Activity activity = getActivity();
        if (activity instanceof CitiesActivity) {
            mFetchingUserData = ((CitiesActivity)activity).isFetchingUserData();
            mFetchingCityData = ((CitiesActivity)activity).isFetchingCityData();
        }
    }

    @Override
    public void onUserLocationChanged(Location currentLocation) {

    }

    @Override
    public int preferredLocationRequest() {
        // Asks for low-priority location updates; onUserLocationChanged ignores them.
        return StayLocationListener.LOW;
    }

    @Override
    public void showMissingGooglePlayServicesDialog(int errorcode) {
        Utils.showMissingGooglePlayServicesDialog(getActivity(), errorcode);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
        boolean consumed = false;
        // Acts only on key release. It rebuilds the list and then toggles the search mode, and
        // consuming the key keeps the activity from handling back.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            updateAdapter();
            toggleSearchFieldVisibility();

            consumed = true;
        }

        return consumed;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh result arrives through the ALL_CITIES_* broadcasts, which clear the
        // progress flag and rebuild the list.
        ContentManager.getInstance().fetchAllCities("com.solrebex.content.REFRESH_TAG");
    }

    @Override
    protected void toggleSearchFieldVisibility() {
        super.toggleSearchFieldVisibility();

        // Headers and pull-to-refresh are on only when search is off, so dragging a filtered list
        // doesn't trigger a refetch.
        mDecor.enabledHeader(!isSearchFieldEnabled());
        enableDragToRefresh(!isSearchFieldEnabled());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (getActivity() != null) {
            switch (requestCode) {
                case ToCAcceptanceActivity.TOC_ACCEPT:
                    switch(resultCode) {
                        // Cancelling the terms screen backs out of the current activity; any other
                        // result stays here.
                        case Activity.RESULT_CANCELED:
                            getActivity().onBackPressed();
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean hasLocationPermissions() {
        return PermissionUtils.hasLocationPermissions(getActivity());
    }

    @Override
    public void loadLocationPermissions() {
        // The flag tells the helper whether location permission has never been asked for.
        PermissionUtils.loadLocationPermissions(getActivity(), !ContentManager.getInstance().getPermissionLocationAsked());
    }

    @Override
    public void onCityItemClick(View v, CityModel city) {
        // A null city comes with the footer button's view, and it opens the same feedback screen
        // as onClick.
        if (city == null) {
            if (v.getId() == R.id.suggest_missing_city) {
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                intent.setAction("com.solrebex.action.feedbackappmissincity");
                intent.putExtra("com.solrebex.data.feedback_comment", getSearchFieldString());

                startActivity(intent);
            }
        } else {
            boolean cityOfflineSyncEnabled = ContentManager.getInstance().isSyncEnabled(null, true);
            // A city opens if image sync is enabled or the city is cached offline. Example: sync
            // off and city not cached shows the network-missing toast; sync off but cached enters
            // the city.
            if (!cityOfflineSyncEnabled && !ContentManager.getInstance().isCityAvailableOffline(city.getID())) {
                Toast.makeText(getActivity(), R.string.error_network_missing, Toast.LENGTH_SHORT).show();
            } else {
                Utils.enterCity(getActivity(), city.getID(), false, "CityListView", city.getName());
            }
        }
    }

}
