/*
 * Runs a search screen: typing updates the query and restarts a 300 ms timer, which fetches
 * suggestions for the autocomplete dropdown, and a search action or a picked suggestion runs a
 * find across places, addresses, guides and top places. Results and suggestions arrive as local
 * broadcasts, which the receiver turns into a merged, sectioned list or a refreshed dropdown.
 * mQuery is the shared state: the text watcher, editor actions and suggestion picks write it, and
 * the receiver reads it to drop broadcasts once the query is empty. The receiver is registered in
 * onCreateView and unregistered in onDestroyView, and subclasses supply the layout setup and the
 * place and guide click handling.
 */
package com.solrebex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.solrebex.R;
import com.solrebex.StayDrawerHandler;
import com.solrebex.StayLocationListener;
import com.solrebex.Utils;
import com.solrebex.activities.StaySingleFragmentActivity;
import com.solrebex.adapters.CitySearchSuggestionAdapter;
import com.solrebex.adapters.GuideListAdapter;
import com.solrebex.adapters.PlaceListAdapter;
import com.solrebex.api.FindApi;
import com.solrebex.components.DrawerLayout;
import com.solrebex.components.FlowLayout;
import com.solrebex.content.ContentManager;
import com.solrebex.models.GuideModel;
import com.solrebex.models.PlaceModel;
import com.solrebex.models.SearchSuggestionModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.util.ArrayList;
import java.util.List;

/**
 * Find fragment is responsible for listening to find changes, and by
 * extension, the find state, and displays the active query from the model.
 */
public abstract class BaseSearchFragment extends StayListFragment implements
		TextView.OnEditorActionListener,
		OnItemClickListener<GuideModel>,
		StayLocationListener.UserLocationListener, View.OnClickListener,
		View.OnKeyListener {
	/**
	 * Created in registerReceiver, so it stays null until onCreateView has run.
	 */
	protected BroadcastReceiver mBroadcastReceiver = null;
	/**
	 * Non-null only after registration, so onDestroyView uses it to tell whether there is a
	 * receiver to unregister.
	 */
	protected LocalBroadcastManager mBroadcastManager = null;
	/**
	 * Set only by hideKeyboard and showKeyboard, so it holds the last keyboard request rather than
	 * the measured keyboard state.
	 */
	protected boolean mIsKeyboardVisible = true;
	/**
	 * Written on every text change, on an editor action and on a suggestion pick, and seeded in
	 * onCreate from the arguments or the saved state.
	 */
	protected String mQuery;
	/**
	 * Last query sent for suggestions; if the text goes "ab" to "abc" and back to "ab" within one
	 * timer period, the timer fires with "ab" equal to this and no fetch is made.
	 */
	protected String mPrevQuery;
	protected String mCityID;
	protected Location mCurrentLocation = null;
	/**
	 * Used both as the cap on the cache reads and as the count at which a "View All" row is added.
	 */
	public final static int LIMITED_SEARCH_RESULTS_DISPLAY = 5;
	/**
	 * Debounce delay in milliseconds between the last text change and the suggestion fetch.
	 */
	private static final int MAX_DELAY_FOR_SEARCH = 300;
	ArrayAdapter<String> adapter;
	/**
	 * Backs the autocomplete dropdown; after a suggestion broadcast it holds the raw query first,
	 * then the fetched suggestions.
	 */
	List<SearchSuggestionModel> mSearchSuggestions;

	// auto complete suggestion timer code

	private final Handler mHandler = new Handler();

	/**
	 * A single instance, so removeCallbacks in stopTimer can find and cancel a pending post.
	 */
	private final Runnable mRunnable = new Runnable() {
		public void run() {
			suggestionSearch();
		}
	};

	/**
	 * Debounces typing: each change cancels the pending run and reposts it, so five keystrokes 100
	 * ms apart cause one suggestion fetch, 300 ms after the fifth.
	 */
	protected void startTimer() {
		stopTimer();
		mHandler.postDelayed(mRunnable, MAX_DELAY_FOR_SEARCH);
	}

	protected void stopTimer() {
		mHandler.removeCallbacks(mRunnable);

	}

	// *******end of timer code

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// if triggered by an action key, the event returned is null
		boolean handled = true;
		// Key-up events return false and are not consumed; only key-down events and IME actions,
		// which arrive with a null event, run the search.
		if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
			handled = false;
		} else {
			// Perform action on key press
			if (actionId == EditorInfo.IME_ACTION_SEARCH || event == null
					|| event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				CharSequence s = v.getText();
				if (s != null) {
					// The text is copied into mQuery before search() because search reads the
					// field, not the view.
					mQuery = s.toString();
					search();
					hideKeyboard(R.id.editor);
				}
			}
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments take priority; the saved state below only fills values the arguments lack.
		// getArguments() must be non-null here.
		this.mCityID = this.getArguments().getString(
				"com.solrebex.city_id");
		this.mQuery = this.getArguments().getString(
				"com.solrebex.query_string");
		// Taken once; onUserLocationChanged measures movement against this first location.
		this.mCurrentLocation = Utils.getLastKnownLocation(getActivity());
		mSearchSuggestions = new ArrayList<SearchSuggestionModel>();

		if (savedInstanceState != null) {
			if (this.mCityID == null) {
				this.mCityID = savedInstanceState
						.getString("com.solrebex.city_id");
			}

			if (this.mQuery == null) {
				this.mQuery = savedInstanceState
						.getString("com.solrebex.query_string");
			}
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so the checks in onCreate can restore the city and query after recreation.
		outState.putString("com.solrebex.city_id", this.mCityID);
		outState.putString("com.solrebex.query_string", this.mQuery);
	}

	@Override
	public void onDestroyView() {
		// Cancelling the timer keeps a pending suggestion fetch from running after the view is
		// gone.
		stopTimer();
		// The null check covers a view whose inflation failed before registerReceiver ran.
		if (this.mBroadcastManager != null) {
			this.mBroadcastManager.unregisterReceiver(this.mBroadcastReceiver);
		}
		super.onDestroyView();
	}

	/**
	 * Reads the cached find results, wraps each kind in its own adapter, and rebuilds the whole
	 * list as labelled sections in the order top places, places, addresses, guides; empty sections
	 * get no label. The list adapter is replaced, not updated, on each call.
	 */
	private void updateSearchResultAdapter() {
		List<PlaceModel> topPlaces;
		List<GuideModel> guides;
		List<PlaceModel> places;
		List<PlaceModel> addresses;
		PlaceListAdapter topListAdapter;
		PlaceListAdapter placesListAdapter;
		PlaceListAdapter addressListAdapter;
		GuideListAdapter guidesAdapter;

		topPlaces = ContentManager.getInstance().getCacheManager()
				.getTopPlaceFindResults(LIMITED_SEARCH_RESULTS_DISPLAY);
		// Guides are read with a limit of 10, while the other three kinds are capped at
		// LIMITED_SEARCH_RESULTS_DISPLAY.
		guides = ContentManager
				.getInstance()
				.getCacheManager()
				.getGuideFindResults(10);
		places = ContentManager.getInstance().getCacheManager()
				.getPlaceFindResults(LIMITED_SEARCH_RESULTS_DISPLAY);
		addresses = ContentManager.getInstance().getCacheManager()
				.getAddressFindResults(LIMITED_SEARCH_RESULTS_DISPLAY);
		boolean imageSyncEnabled = ContentManager.getInstance().isSyncEnabled(
				this.mCityID, false);

		// Adapter for top places
		Location currentLocation = Utils.getLastKnownLocation(getActivity());
		topListAdapter = new PlaceListAdapter(getActivity(),
				R.layout.list_item_venue, currentLocation, null, false);
		topListAdapter.setImageSyncEnabled(imageSyncEnabled);
		if (topPlaces != null && topPlaces.size() > 0) {
			topListAdapter.setPlaces(topPlaces, null);
		}

		// Adapter for regular places
		placesListAdapter = new PlaceListAdapter(getActivity(),
				R.layout.list_item_venue, currentLocation, null, false);
		placesListAdapter.setImageSyncEnabled(imageSyncEnabled);
		if (places != null && places.size() > 0) {
			placesListAdapter.setPlaces(places, null);
		}

		// Adapter for addresses
		addressListAdapter = new PlaceListAdapter(getActivity(),
				R.layout.list_item_venue, currentLocation, null, false);
		addressListAdapter.setImageSyncEnabled(imageSyncEnabled);
		if (addresses != null && addresses.size() > 0) {
			addressListAdapter.setPlaces(addresses, null);
		}

		// Adapter for guides
		guidesAdapter = new GuideListAdapter(getActivity(), guides,
				this.mCityID, imageSyncEnabled,
				GuideListAdapter.DisplayMode.ALL_SMALL, false);
		guidesAdapter.setItemClickListener(this);

		MergeAdapter adapter = new MergeAdapter();

		// Add views for Top Places
		if (topListAdapter.getCount() > 0) {
			// Top places get a label but never a "View All" row.
			adapter.addView(inflateListLabel(getListView(),
					R.string.find_top_separator_text,
					R.layout.search_list_separator_text, false));
			adapter.addAdapter(topListAdapter);
		}

		// Add views for Places and corresponding "View All" button
		if (placesListAdapter.getCount() > 0) {
			adapter.addView(inflateListLabel(getListView(), R.string.places,
					R.layout.search_list_separator_text, false));
			adapter.addAdapter(placesListAdapter);

			// If there are more results, add the view all button
			if (placesListAdapter.getCount() >= LIMITED_SEARCH_RESULTS_DISPLAY) {
				View row = inflateListLabel(getListView(), R.string.view_all,
						R.layout.search_list_separator_text, true);
				View v = row.findViewById(R.id.title_text);
				if (v != null) {
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Opens the full list for the section whose "View All" title was
							// tapped.
							showFullSearchList(FindApi.Type.PLACES);
						}
					});
				}
				adapter.addView(row);
			}
		}
		// Add views for Addresses and corresponding "View All" button
		if (addressListAdapter.getCount() > 0) {
			adapter.addView(inflateListLabel(getListView(), R.string.addresses,
					R.layout.search_list_separator_text, false));
			adapter.addAdapter(addressListAdapter);

			// If there are more results, add the view all button
			if (addressListAdapter.getCount() >= LIMITED_SEARCH_RESULTS_DISPLAY) {
				View row = inflateListLabel(getListView(), R.string.view_all,
						R.layout.search_list_separator_text, true);
				View v = row.findViewById(R.id.title_text);
				if (v != null) {
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showFullSearchList(FindApi.Type.ADDRESSES);
						}
					});
				}
				adapter.addView(row);
			}
		}

		// Add views for Guides
		if (guidesAdapter.getCount() > 0) {
			adapter.addView(inflateListLabel(getListView(), R.string.guides,
					R.layout.search_list_separator_text, false));
			adapter.addAdapter(guidesAdapter);

			// If there are more results, add the view all button
			if (guidesAdapter.getCount() >= LIMITED_SEARCH_RESULTS_DISPLAY) {
				View row = inflateListLabel(getListView(), R.string.view_all,
						R.layout.search_list_separator_text, true);
				View v = row.findViewById(R.id.title_text);
				if (v != null) {
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showFullSearchList(FindApi.Type.GUIDES);
						}
					});
				}
				adapter.addView(row);
			}
		}

		// Set view visibility
		setViewsVisibility(
				adapter.isEmpty() && this.mQuery != null
						&& this.mQuery.length() > 0, false, false);

		// Store parameters and update adapter
		setListAdapter(adapter);
	}

	/**
	 * Inflates without attaching, because the MergeAdapter places the row. The text goes through
	 * Html.fromHtml, so the string resources can carry markup, and hideSeparator removes the
	 * divider for "View All" rows.
	 */
	private View inflateListLabel(ViewGroup container, int stringID,
			int layoutID, boolean hideSeparator) {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(layoutID, container, false);
		if (row != null) {
			TextView textView = (TextView) row.findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText(Html.fromHtml(getString(stringID)));
			}
			if (hideSeparator) {
				View separator = row.findViewById(R.id.separator);
				if (separator != null) {
					separator.setVisibility(View.GONE);
				}
			}
		}
		return row;
	}

	protected void clearSearchResults() {
		// purgeAllFindResults will trigger an empty update to the views
		ContentManager.getInstance().getCacheManager().purgeAllFindResults();
		// reset the UI to remove any possible empty text

		this.setViewsVisibility(false, false, false);
		// An empty MergeAdapter replaces the old list so stale rows disappear at once rather than
		// waiting for a broadcast.
		MergeAdapter adapter = new MergeAdapter();
		setListAdapter(adapter);
	}

	/**
	 * Toggles the three hint areas; the popular-search help is shown only if requested and the
	 * flow layout already holds at least one child.
	 */
	protected void setViewsVisibility(boolean showEmptyView,
			boolean noNetwork, boolean popularSearch) {
		setViewVisibility(R.id.empty_textview, showEmptyView);
		if (popularSearch) {
			FlowLayout flowLayout = (FlowLayout) findViewById(R.id.popular_searches_layout);
			setViewVisibility(R.id.search_help_text_views,
					flowLayout != null && flowLayout.getChildCount() > 0);
		} else {
			// popularSearch is false on this branch, so the help views are always hidden here.
			setViewVisibility(R.id.search_help_text_views, popularSearch);
		}
		setViewVisibility(R.id.no_network_hint, noNetwork);
	}

	private void setViewVisibility(int viewID, boolean visible) {
		View view = findViewById(viewID);
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	protected void suggestionSearch() {
		// Skips empty queries and repeats of the last suggestion query, so the debounce timer
		// firing without a text change costs no fetch.
		if (this.mQuery != null && this.mQuery.length() > 0
				&& !this.mQuery.equals(mPrevQuery)) {
			mPrevQuery = this.mQuery;
			ContentManager.getInstance().fetchSearchSuggestions(this.mCityID,
					this.getActivity(), this.mQuery);
		}
	}

	protected void search() {
		if (this.mQuery != null && this.mQuery.length() > 0) {
			// The find asks for all four result kinds; its progress and results come back through
			// the broadcasts handled in registerReceiver.
			ContentManager
					.getInstance()
					.find(getActivity(),
							this.mCityID,
							this.mQuery,
							new FindApi.Type[] { FindApi.Type.PLACES,
									FindApi.Type.ADDRESSES,
									FindApi.Type.GUIDES, FindApi.Type.TOP },
							false, null);

			// tracking
			TrackingData tdSearch = new TrackingData("SearchPlaces");
			tdSearch.setView("SearchResultView");
			tdSearch.setCityID(mCityID);
			tdSearch.setContent(mQuery);
			Tracker.track(tdSearch);

		} else {
			// Empty query, show the hint views if the list is empty
			ListView listView = this.getListView();
			if (listView != null && (listView.getAdapter() == null
					|| listView.getAdapter().getCount() == 0)) {
				// Sync being enabled with a null city is read as being online: offline shows the
				// no-network hint, online shows popular searches.
				boolean online = ContentManager.getInstance().isSyncEnabled(
						null, true);
				setViewsVisibility(false, !online, online);
			}
			// Notify listeners that the find results changed
			ContentManager
					.getInstance()
					.getCacheManager()
					.broadcastChange("com.solrebex.content.FIND_RESULTS_CHANGED",
							null);
		}
	}

	@Override
	public void onUserLocationChanged(Location userLocation) {
		// Rebuilds only for a fix that is at most 200 m inaccurate and at least 5 m from the
		// stored location; a fix 3 m away does nothing, one 10 m away with 50 m accuracy rebuilds.
		// userLocation must be non-null.
		if (mCurrentLocation != null && !mCurrentLocation.equals(userLocation)
				&& userLocation.getAccuracy() <= 200
				&& userLocation.distanceTo(mCurrentLocation) >= 5) {
			updateSearchResultAdapter();
		}
		// Only the first fix is stored, so later fixes are always compared with it.
		if (mCurrentLocation == null) {
			mCurrentLocation = userLocation;
		}
	}

	@Override
	public void onStop() {

		// The keyboard is hidden before the fragment stops.
		hideKeyboard(R.id.editor);
		super.onStop();
	}

	protected void hideKeyboard(int editText) {
		Utils.hideSoftKeyboard(getActivity(), editText);
		mIsKeyboardVisible = false;
	}

	protected void showKeyboard(int editText) {
		Utils.showSoftKeyboard(getActivity(), editText);
		mIsKeyboardVisible = true;
	}

	/**
	 * Subscribes to find progress, result and failure actions plus suggestion changes through the
	 * local broadcast manager.
	 */
	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("com.solrebex.content.FIND_RESULTS_CHANGED");
		intentFilter.addAction("com.solrebex.content.FIND_RESULTS_FAILED");
		intentFilter.addAction("com.solrebex.content.FIND_RESULTS_FETCHING");
		intentFilter.addAction("com.solrebex.content.SEARCH_SUGGESTION_CHANGED");

		this.mBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (mQuery != null && mQuery.length() > 0) { // Clear results
																// got received
																// after user
																// cleared his
																// query => we
																// won't display
																// them
					if ("com.solrebex.content.FIND_RESULTS_CHANGED".equals(action)) {
						// Scroll position is saved around the rebuild so that replacing the
						// adapter keeps the user's place.
						storeScrollPosition();
						updateSearchResultAdapter();
						restoreScrollPosition();
						hideProgress();
					} else if ("com.solrebex.content.FIND_RESULTS_FAILED"
							.equals(action)) {
						// A failure is handled like a change: the list is rebuilt from whatever
						// the cache holds and progress is hidden.
						storeScrollPosition();
						updateSearchResultAdapter();
						restoreScrollPosition();
						hideProgress();
						// TODO: inform the user that something went wrong
					} else if ("com.solrebex.content.FIND_RESULTS_FETCHING"
							.equals(action)) {
						showProgress();
					} else if ("com.solrebex.content.SEARCH_SUGGESTION_CHANGED"
							.equals(action)) {

						List<SearchSuggestionModel> result = ContentManager
								.getInstance().getSearchSuggestions();
						// The placeholder carries the raw query so the typed text itself appears
						// as the first pickable entry.
						SearchSuggestionModel dummySuggestionModel = new SearchSuggestionModel();
						dummySuggestionModel.setName(mQuery);
						mSearchSuggestions.clear();
						// With no suggestions the full search runs at once and the dropdown is
						// emptied; result must be non-null.
						if (result.size() == 0) {
							search();
						} else {
							mSearchSuggestions.add(dummySuggestionModel);
							mSearchSuggestions.addAll(result);
						}
						updateSearchSuggestionAdapter();
					}
				}
			}
		};
		this.mBroadcastManager = LocalBroadcastManager
				.getInstance(getActivity());
		this.mBroadcastManager.registerReceiver(this.mBroadcastReceiver,
				intentFilter);
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		// The instanceof check skips label rows and guide rows, which reach onItemClick through
		// the guide adapter's listener.
		if (list.getItemAtPosition(position) instanceof PlaceModel) {
			PlaceModel place = (PlaceModel) list.getItemAtPosition(position);
			if (place != null) {

				hideKeyboard(R.id.editor);
				onPlaceClicked(place);
				// tracking
				TrackingData tdSelectPlace = new TrackingData("SelectVenue");
				tdSelectPlace
						.setView("SearchResultView");
				tdSelectPlace.setCityID(mCityID);

				// transform API name into tracking source name
				tdSelectPlace.setSource(Tracker
						.getPlaceSourceNameForTracking(place.getSourceName()));
				// Address results are tracked as "Address", while other places use their own type.
				tdSelectPlace.setVenueType(place.getIsAddress() ? "Address" : place.getType());

				Tracker.track(tdSelectPlace);
			}
		}
	}

	protected abstract void onPlaceClicked(PlaceModel place);

	@Override
	public void onItemClick(View containerView, GuideModel guide) {

		// The keyboard is hidden before the subclass handles the guide, then the selection is
		// tracked.
		if (guide != null) {

			hideKeyboard(R.id.editor);
			onGuideClicked(guide);
			// tracking
			TrackingData tdSelectGuide = new TrackingData(
					"SelectSearchedGuide");
			tdSelectGuide
					.setView("SearchResultView");
			tdSelectGuide.setCityID(mCityID);
			tdSelectGuide.setGuideID(guide.getID());

			Tracker.track(tdSelectGuide);
			// end tracking

		}
	}

	protected abstract void onGuideClicked(GuideModel guide);

	@Override
	public void onClick(View view) {
		// Tapping the editor shows the keyboard again after a scroll or a selection hid it.
		switch (view.getId()) {
		case R.id.editor:
			showKeyboard(R.id.editor);
			break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.hideProgress();

		// The initial hints use the same online test as the empty-query branch of search().
		boolean online = ContentManager.getInstance().isSyncEnabled(null, true);
		setViewsVisibility(false, !online, online);

		if (getListView() != null) {
			// Section spacing comes from the label rows, so the list's own divider is removed.
			getListView().setDivider(null);
			getListView().setDividerHeight(0);
			setScrollListener(getListView());
		}
		// Requests the city's user guides as soon as the view is ready.
		ContentManager.getInstance().ensureAllCityUserGuidesFetched(
				this.mCityID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.search_fragment, container, false);
		// Returning early also skips receiver registration, which onDestroyView allows for through
		// its null check.
		if (view == null)
			return null;

		this.initView(view, inflater);

		EditText editText = (EditText) view.findViewById(R.id.editor);
		if (editText != null) {
			this.initializeEditor(editText);
		}

		// The same R.id.editor view is used again as an AutoCompleteTextView for the dropdown
		// setup.
		AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) view
				.findViewById(R.id.editor);
		if (autoCompleteTextView != null) {
			autoCompleteTextView
					.setDropDownHorizontalOffset(
							(int) getResources().getDimension(
									R.dimen.marginBaseQuadruple) * -1);
			autoCompleteTextView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View itemView,
								int position, long id) {
							// A picked suggestion becomes the query and runs a full search at
							// once.
							mQuery = parent.getItemAtPosition(position).toString();
							search();
							hideKeyboard(R.id.editor);
						}
					});
		}

		// Paired with the unregister in onDestroyView.
		this.registerReceiver();

		return view;
	}

	protected abstract void initView(View view, LayoutInflater inflater);

	/**
	 * The first call creates the adapter over mSearchSuggestions; later calls clear it and reload
	 * it from that list.
	 */
	private void updateSearchSuggestionAdapter() {

		AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.editor);
		if (autoCompleteTextView != null) {

			CitySearchSuggestionAdapter adapter = (CitySearchSuggestionAdapter) autoCompleteTextView
					.getAdapter();
			if (adapter == null) {
				adapter = new CitySearchSuggestionAdapter(getActivity(),
						this.mSearchSuggestions);
				autoCompleteTextView.setAdapter(adapter);
			} else {
				adapter.clear();
				adapter.set(this.mSearchSuggestions);
			}
		}
	}

	/**
	 * The watcher only records the text and restarts the debounce timer; searches run from an
	 * editor action or a suggestion pick.
	 */
	private void initializeEditor(EditText editText) {
		editText.setOnEditorActionListener(this);

		editText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence queryString, int start,
					int before, int count) {

				mQuery = queryString.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence queryString, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				startTimer();

			}

		});

		editText.setOnKeyListener(this);
		editText.setOnClickListener(this);
	}

	private void showFullSearchList(FindApi.Type searchType) {
		// Without a DrawerLayout a standalone activity is started with the full-list fragment
		// name, city and result type; with one, the drawer handler shows the list through the
		// parent fragment.
		final View v = getActivity().findViewById(R.id.drawer_layout);
		if (v == null || !(v instanceof DrawerLayout)) {
			if (getActivity() != null) {
				Intent intent = new Intent(getActivity(),
						StaySingleFragmentActivity.class);
				intent.putExtra("com.solrebex.fragment_canonical_name",
						SearchFullListFragment.class.getCanonicalName());
				intent.putExtra("com.solrebex.city_id", mCityID);
				intent.putExtra("com.solrebex.search_type",
						searchType.toString());
				getActivity().startActivity(intent);
			}
		} else {
			StayDrawerHandler.onShowFullFindResultClicked(getParentFragment(),
					this.mCityID, searchType);
		}
	}

	protected void setScrollListener(ListView listView) {
		if (listView != null) {
			// Any change in scroll state hides the keyboard so it does not cover the results.
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					hideKeyboard(R.id.editor);
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

				}
			});
		}
	}
}
