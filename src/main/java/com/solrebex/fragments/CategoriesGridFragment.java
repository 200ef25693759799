/*
 * Shows a city header, a grid of place categories and a set of city place search results in one
 * ListFragment, all backed by a single PlaceGridAdapter. onCreateView registers a broadcast
 * receiver and starts a categories fetch; onActivityCreated adds the header, sets the adapter and
 * starts a place search. Broadcasts then refill mCategories or mPlaces and push them into the
 * adapter. Category and place taps open drawers through StayDrawerHandler. Adding a place to a
 * guide remembers the tapped button, so a later guide-chooser result can update that button.
 */
package com.solrebex.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solrebex.FragmentUtils;
import com.solrebex.R;
import com.solrebex.StayDrawerHandler;
import com.solrebex.StayHandlers;
import com.solrebex.Utils;
import com.solrebex.activities.LoginSignupActivity;
import com.solrebex.adapters.PlaceGridAdapter;
import com.solrebex.components.PicassoScrollListener;
import com.solrebex.content.ContentManager;
import com.solrebex.editing.EditGuideOperation;
import com.solrebex.models.CategoryModel;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.PlaceModel;
import com.solrebex.models.UserModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.util.ArrayList;
import java.util.List;

public class CategoriesGridFragment extends ListFragment implements PlaceGridAdapter.Listener
{
	private static final String   TAG                    = "CategoriesGridFragment";
	/**
	 * The receiver uses only place search results whose ID extra equals this value, the same "0"
	 * that loadPlaces passes to the search.
	 */
	private static final String   SEARCH_CATEGORY_ID     = "0";
	/**
	 * Request code for the guide chooser started from onAddPlaceClick; results carrying other
	 * codes are ignored.
	 */
	private static final int      ADD_PLACE_TO_GUIDE_CODE = 4570;

	private String                    mCityID;
	BroadcastReceiver       mBroadcastReceiver = null;
	LocalBroadcastManager   mBroadcastManager  = null;

	private List<CategoryModel>       mCategories = new ArrayList<CategoryModel>();
	private List<PlaceModel>          mPlaces     = new ArrayList<PlaceModel>();
	/**
	 * The add button from the last onAddPlaceClick, kept so the chooser result can mark it
	 * selected or not.
	 */
	private View                      mCurrentAddButtonView = null;

	public static final CategoriesGridFragment newInstance(String cityID)
	{
		CategoriesGridFragment f = new CategoriesGridFragment();
		Bundle bundle = new Bundle(1);
		bundle.putString("com.solrebex.city_id", cityID);
		f.setArguments(bundle);
		return f;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The arguments take priority; the saved state is read only if they hold no city ID.
		mCityID = getArguments().getString("com.solrebex.city_id");
		if (savedInstanceState != null && mCityID == null)
		{
			mCityID = savedInstanceState.getString("com.solrebex.city_id");
		}

		TrackingData trackingData = new TrackingData("ShowPlacesCategoriesView");
		trackingData.setView("PlacesCategoriesView");
		trackingData.setCityID(mCityID);
		Tracker.track(trackingData);
    }
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("com.solrebex.city_id", mCityID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.browse_category_grid_fragment, container, false);

		// Registered before the fetch starts, so its CATEGORIES_CHANGED broadcast reaches
		// updateCategories.
		registerReceiver();

		ContentManager.getInstance().fetchCategories();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The header is added before updateAdapter sets the list adapter.
		createCityTitle(getLayoutInflater(savedInstanceState));

		updateAdapter();

		// The search runs after the adapter exists; its results arrive later through the
		// PLACE_SEARCH_RESULTS_CHANGED broadcast.
		loadPlaces();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		onPlaceAddedToGuide(requestCode, resultCode, data);
	}

	@Override
	public void onDestroyView() {

		// Clearing the list adapter makes updateAdapter build a new PlaceGridAdapter for the next
		// view instead of reusing one tied to the old list.
		resetAdapters();

		if (mBroadcastManager != null) {
			mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}

		super.onDestroyView();
	}

	protected void resetAdapters() {
		setListAdapter(null);
	}


	protected void updateAdapter() {
		if (getActivity() == null) {
			return;
		}

		// The adapter is created only on the first call after the view exists; it gets the Picasso
		// scroll listener at the same moment.
		PlaceGridAdapter adapter = (PlaceGridAdapter)getListAdapter();

		if (adapter == null) {
			adapter = new PlaceGridAdapter(getActivity(), mCityID, this);

			setListAdapter(adapter);
			getListView().setOnScrollListener(new PicassoScrollListener(getActivity()));
		}

		Log.i(TAG, "Update adapter, places:" + mPlaces.size() + ", cats:" + mCategories.size());
		// Empty lists are never pushed, so a refresh before data arrives leaves whatever the
		// adapter already shows.
		if (mCategories.size() > 0) {
			adapter.setCategories(mCategories);
		}
		if (mPlaces.size() > 0) {
			adapter.setPlaces(mPlaces);
		}
	}

	protected void updateCategories() {
		// The list is rebuilt from scratch on each categories broadcast, so no entries are
		// duplicated across refreshes.
		mCategories.clear();
		if(Utils.isInsideCity(ContentManager.getInstance().getContext(),mCityID)) {
			mCategories.add(CategoryModel.getNearByCategory());
		}
		mCategories.addAll(ContentManager.getInstance().getCategories());

		// The category with ID "1" is moved to index 6 when more than six others remain after it
		// is taken out, and dropped otherwise. For example, with 8 categories and "1" at index 0,
		// it is removed (leaving 7) and put back at index 6.
		for (int i = 0; i < mCategories.size(); i++) {
			CategoryModel categoryModel = mCategories.get(i);
			if ("1".equals(categoryModel.getID())) {
				mCategories.remove(i);
				if (mCategories.size() > 6) {
					mCategories.add(6, categoryModel);
				}
			}
		}

		updateAdapter();
	}

	protected void updatePlaces() {
		// mPlaces is replaced with the cache manager's current search results rather than appended
		// to.
		mPlaces = ContentManager.getInstance().getCacheManager().getPlaceSearchResults();
		updateAdapter();
	}

	protected void createCityTitle(LayoutInflater inflater) {
		TextView txtHeader = (TextView)inflater.inflate(R.layout.city_header, null, false);

		CityModel city = ContentManager.getInstance().getCity(mCityID);
		// No header is added when the city is unknown.
		if (city != null && txtHeader != null) {
			String title = getString(R.string.browse_places_in_city_title, city.getName());

			txtHeader.setText(Html.fromHtml(title));
			txtHeader.setPadding(getResources().getDimensionPixelSize(R.dimen.marginBaseTriple), getResources().getDimensionPixelSize(R.dimen.marginBaseTriple), 0, 0);

			// Marked not selectable, so taps on the title do not act as list item clicks.
			getListView().addHeaderView(txtHeader, null, false);
		}
	}

	protected void loadPlaces() {
		ContentManager.getInstance().searchCityPlacesCompact(getActivity(), mCityID, null, "0", false, null, null, null, null);
	}

	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("com.solrebex.content.CATEGORIES_CHANGED");
		intentFilter.addAction("com.solrebex.content.PLACE_SEARCH_RESULTS_CHANGED");
		intentFilter.addAction("com.solrebex.content.USER_CHANGED");

		mBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// The ID extra is read for every action but is checked only for place search
				// results.
				String id = intent.getStringExtra("com.solrebex.content.ID");

				Log.i(TAG, "action:" + action + ", id:" + id);

				if ("com.solrebex.content.CATEGORIES_CHANGED".equals(action)) {
					updateCategories();
				} else if ("com.solrebex.content.PLACE_SEARCH_RESULTS_CHANGED".equals(action) &&
						SEARCH_CATEGORY_ID.equals(id)) {
					// Results from other searches that share this broadcast action are ignored
					// here.
					updatePlaces();
				} else if ("com.solrebex.content.USER_CHANGED".equals(action)) {
					updateAdapter();
				}
			}

		};

		mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		mBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
	}

	/////////////////////////////////////////
	//PlaceGridAdapter.Listener
	/////////////////////////////////////////
	@Override
	public void onCategoryClick(View view, String id, String name) {

		TrackingData trackingData = new TrackingData("SelectCategory");
		trackingData.setView("PlacesCategoriesView");
		trackingData.setCityID(mCityID);
		trackingData.setCategory(name);
		Tracker.track(trackingData);

		// The category's ID and name come from the adapter; the category opens in the category
		// places drawer with no filters.
		StayDrawerHandler.onCategoryClicked(this, R.id.drawer_layout, R.id.category_places_drawer, mCityID, id, null);
	}

	@Override
	public void onShowMoreCategory(View view, String id, ArrayList<String> filters) {
		// The same drawer as onCategoryClick, but with the filters the adapter provides.
		StayDrawerHandler.onCategoryClicked(this, R.id.drawer_layout, R.id.category_places_drawer, mCityID, id, filters);
	}

	@Override
	public void onShowPlaceClick(View view, PlaceModel place) {
		StayDrawerHandler.onPlaceClicked(this, null, place);
	}

	@Override
	public void onAddPlaceClick(View view, PlaceModel place) {

		// Stored before the login check, so the button is remembered even when the user is sent to
		// sign in.
		mCurrentAddButtonView = view;

		if (!ContentManager.getInstance().isLoggedIn()) {
			StayHandlers.pleaseSignIn(getActivity(), place.getName(), LoginSignupActivity.LOGIN_SIGNUP_CODE_ADD_PLACE, "com.solrebex.action.login_signup_add_place");
			return;
		}

		// The type-place ID comes from a tag that PlaceGridAdapter puts on the button, not from
		// the place model.
		String typePlaceID = (String)view.getTag(R.id.ADD_PLACE_TYPEPLACEID_TAG);

		List<GuideModel> guides = ContentManager.getInstance().getPartialUserGuidesForCity(mCityID);

		boolean addPlace = false;

		// More than one guide opens the chooser and defers the result to onPlaceAddedToGuide. One
		// guide gets the place directly. With none, a guide with a default name is created that
		// contains the place. Only the last two set the button to the tick icon.
		if (guides.size() > 1) {
			StayHandlers.onChooseGuideActivity(this, mCityID, typePlaceID, ADD_PLACE_TO_GUIDE_CODE);
		} else if (guides.size() == 1) {
			GuideModel guideModel = guides.get(0);
			ContentManager.getInstance().addPlaceToUserGuide(mCityID, guideModel.getID(), typePlaceID, null, TAG);
			addPlace = true;
		} else if (guides.size() <= 0) {
			CityModel city = ContentManager.getInstance().getCity(mCityID);
			UserModel user = ContentManager.getInstance().getUser();
			String guideName = Utils.defaultGuideName(city, user);
			ContentManager.getInstance().createUserGuideWithPlace(mCityID, guideName, "", false, typePlaceID, null, TAG);
			addPlace = true;
		}

		((Button)view).setText(addPlace ? getResources().getString(R.string.ic_status_tick) : getResources().getString(R.string.ic_action_add));
		view.setSelected(addPlace);
	}

	private void setAddButtonSelected(boolean isSelected) {
		// Does nothing if no add button has been tapped since this fragment was created.
		if (mCurrentAddButtonView != null) {
			((Button)mCurrentAddButtonView).setText(isSelected ? getResources().getString(R.string.ic_status_tick) : getResources().getString(R.string.ic_action_add));
			mCurrentAddButtonView.setSelected(isSelected);
		}
	}

	private void onPlaceAddedToGuide(int requestCode, int resultCode, Intent data) {

		// Reacts only to chooser results for ADD_PLACE_TO_GUIDE_CODE, and only while attached.
		if (getActivity() != null && requestCode == ADD_PLACE_TO_GUIDE_CODE) {
			switch (resultCode) {

				case Activity.RESULT_OK:

					if (data == null) {
						break;
					}

					// The button is marked before the add request is sent, so it shows the tick
					// whether or not the request later succeeds.
					setAddButtonSelected(true);

					String guideID = data.getStringExtra("com.solrebex.guide_id");
					String placeID = data.getStringExtra("com.solrebex.place_id");
					String placeType = data.getStringExtra("com.solrebex.place_type");

					ContentManager.getInstance().addPlaceToUserGuide(mCityID, guideID, EditGuideOperation.toTypePlaceID(placeType, placeID), null, TAG);

					break;

				// Result code 4 marks the button as added but sends no add request from here.
				case 4:
					setAddButtonSelected(true);
					break;

				// A cancelled chooser returns the button to the add icon, matching what
				// onAddPlaceClick showed before the chooser opened.
				case Activity.RESULT_CANCELED:

					setAddButtonSelected(false);

					break;

				default:

					break;

			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Tracker.flush();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		FragmentUtils.onDetach(this);
	}

}
