/*
 * Shows a city's place categories in a vertical RecyclerView, with an optional horizontal row of
 * recommended places above them, and sends category and place taps to navigation and guide-editing
 * handlers. onCreateView registers a local broadcast receiver and asks ContentManager to fetch
 * categories. Each categories, recommendations or user broadcast rebuilds the list through
 * updateAdapter, which is also called once from onActivityCreated. Adding a recommended place to a
 * guide either finishes at once or opens a guide chooser, whose answer returns through
 * onActivityResult. The city ID is the state all of these share; it is kept in the arguments and
 * the saved state.
 */
package com.solrebex.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.solrebex.DeviceUtils;
import com.solrebex.R;
import com.solrebex.StayHandlers;
import com.solrebex.ToolbarUtils;
import com.solrebex.Utils;
import com.solrebex.activities.LoginSignupActivity;
import com.solrebex.adapters.CategoryRecyclerAdapter;
import com.solrebex.adapters.PlaceCardHorizontalRecyclerAdapter;
import com.solrebex.content.ContentManager;
import com.solrebex.editing.EditGuideOperation;
import com.solrebex.editing.EditOperation;
import com.solrebex.models.CategoryModel;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.PlaceModel;
import com.solrebex.models.UserModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.util.ArrayList;
import java.util.List;

import me.mvdw.recyclerviewmergeadapter.adapter.RecyclerViewMergeAdapter;

//create a fragment class the implements both item listeners.
public class CategoriesFragment extends StayFragment implements OnItemClickListener<CategoryModel>, OnPlaceItemClickListener<PlaceModel> {

	private static final String TAG = "CategoriesFragment";
	/**
	 * Request code for the guide chooser; onPlaceAddedToGuide ignores any result that carries a
	 * different code.
	 */
	private static final int ADD_PLACE_TO_GUIDE_CODE = 20530;
	private String mCityID;

	/**
	 * Created and registered in onCreateView and unregistered in onDestroyView, so each view has
	 * exactly one registration.
	 */
	BroadcastReceiver mBroadcastReceiver = null;
	LocalBroadcastManager mBroadcastManager = null;

	/**
	 * Created in onCreateView, which runs before onActivityCreated, so updateAdapter can rely on
	 * it being non-null on its first call.
	 */
	private CategoryRecyclerAdapter mCategoryRecyclerAdapter = null;
	/**
	 * Created lazily by updateAdapter and reused, so the merge adapter can find and remove the
	 * same instance on every refresh.
	 */
	private PlaceCardHorizontalRecyclerAdapter mPlaceCardHorizontalRecyclerAdapter = null;

	/**
	 * The city ID goes into the arguments under "com.solrebex.city_id", the same key that onCreate
	 * reads and onSaveInstanceState writes.
	 */
	public static final CategoriesFragment newInstance(String cityID)
	{
		CategoriesFragment f = new CategoriesFragment();
		Bundle bundle = new Bundle(1);
		bundle.putString("com.solrebex.city_id", cityID);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The arguments are read first; the saved state is used only if they hold no city ID.
		mCityID = getArguments().getString("com.solrebex.city_id");
		if (savedInstanceState != null && mCityID == null)
		{
			mCityID = savedInstanceState.getString("com.solrebex.city_id");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("com.solrebex.city_id", mCityID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.categories_fragment, null);

		RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);

		inItRecyclerAdapter(recyclerView);

		// The receiver is registered before the fetch starts, so the FETCHING and CHANGED
		// broadcasts from that fetch are not missed.
		registerReceiver();

		ContentManager.getInstance().fetchCategories();

		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

		if(toolbar != null) {

			// The toolbar title is the city name, or null when ContentManager has no city for this
			// ID.
			CityModel city = ContentManager.getInstance().getCity(mCityID);
			ToolbarUtils.handleToolbarOnCreate((AppCompatActivity) getActivity(), city != null ? city.getName() : null, toolbar, !DeviceUtils.isTablet(getActivity()), false);

			ToolbarUtils.setToolbarVisibility(getActivity(), true);
		}

		mCategoryRecyclerAdapter = new CategoryRecyclerAdapter(getActivity());

		return view;
	}

	private void inItRecyclerAdapter(RecyclerView recyclerView) {
		// A layout manager already on the view is kept; a vertical LinearLayoutManager is set only
		// when none exists.
		if (recyclerView != null) {
			if (recyclerView.getLayoutManager() == null) {

				LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
				layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

				recyclerView.setLayoutManager(layoutManager);

			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (mBroadcastManager != null) {
			mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// First fill of the list; later fills come from the broadcast receiver.
		updateAdapter();
	}

	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.solrebex.content.CATEGORIES_FETCHING");
		intentFilter.addAction("com.solrebex.content.CATEGORIES_CHANGED");
		intentFilter.addAction("com.solrebex.content.CATEGORIES_FAILED");

		intentFilter.addAction("com.solrebex.content.PLACE_RECOMMENDED_RESULTS_CHANGED");
		intentFilter.addAction("com.solrebex.content.PLACE_RECOMMENDED_RESULTS_FETCHING");
		intentFilter.addAction("com.solrebex.content.PLACE_RECOMMENDED_RESULTS_FAILED");

		intentFilter.addAction("com.solrebex.content.USER_CHANGED");

		mBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if ("com.solrebex.content.CATEGORIES_FETCHING".equals(action)) {

					showProgress();

				} else if ("com.solrebex.content.CATEGORIES_CHANGED".equals(action)
						|| "com.solrebex.content.PLACE_RECOMMENDED_RESULTS_CHANGED".equals(action)
						|| "com.solrebex.content.PLACE_RECOMMENDED_RESULTS_FAILED".equals(action)
						|| "com.solrebex.content.USER_CHANGED".equals(action)) {
					// A failed recommendations fetch still rebuilds the list, so the stale
					// recommendations row is dropped when ContentManager now returns no places.
					hideProgress();

					updateAdapter();

				} else if ("com.solrebex.content.CATEGORIES_FAILED".equals(action)) {

					// A failed categories fetch only stops the progress indicator and leaves the
					// current list as it is.
					hideProgress();
				}
			}

		};

		mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		mBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
	}

	private void updateAdapter() {
		final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

		// Broadcasts can arrive while the fragment is detached or has no view; in that case
		// nothing is updated.
		if (getActivity() != null && recyclerView != null) {

			recyclerView.setNestedScrollingEnabled(false);

			List<PlaceModel> places = ContentManager.getInstance().getRecommendedPlaces();


			if(mPlaceCardHorizontalRecyclerAdapter == null){
				mPlaceCardHorizontalRecyclerAdapter = new PlaceCardHorizontalRecyclerAdapter(getActivity(), mCityID);
				mPlaceCardHorizontalRecyclerAdapter.setItemClickListener(this);
			}


			List<CategoryModel> cats = new ArrayList<CategoryModel>();

			// The synthetic nearby category is put first, and only when Utils.isInsideCity is true
			// for this city.
			if(getActivity() != null && Utils.isInsideCity(getActivity(),mCityID)) {
				cats.add(CategoryModel.getNearByCategory());
			}

			cats.addAll(ContentManager.getInstance().getCategories());

			// The category with ID "1" is moved to index 6 if more than six others remain after it
			// is taken out, and dropped otherwise. For example, with 10 categories and "1" at
			// index 2, it is removed (leaving 9) and put back at index 6.
			for (int i = 0; i < cats.size(); i++) {
				CategoryModel categoryModel = cats.get(i);
				if ("1".equals(categoryModel.getID())) {
					cats.remove(i);
					if (cats.size() > 6) {
						cats.add(6, categoryModel);
					}
				}
			}
			// The merge adapter is built once per RecyclerView: the category adapter first, then
			// two separator header views after it.
			RecyclerViewMergeAdapter mergeAdapter = (RecyclerViewMergeAdapter)recyclerView.getAdapter();

			if (mergeAdapter == null) {
				mergeAdapter = new RecyclerViewMergeAdapter();
				mergeAdapter.addAdapter(mCategoryRecyclerAdapter);

				recyclerView.setAdapter(mergeAdapter);

				View separatorLabel = Utils.inflateViewLabel(getActivity(), recyclerView, R.layout.list_header_text, R.id.title_text, null);
				if (separatorLabel != null) {
					mergeAdapter.addView(separatorLabel);
				}
				View separatorLabelTwo = Utils.inflateViewLabel(getActivity(), recyclerView, R.layout.list_header_text, R.id.title_text, null);
				if (separatorLabelTwo != null) {
					mergeAdapter.addView(separatorLabelTwo);
				}
			}

			// The recommendations adapter is always taken out first, so an empty or failed
			// recommendations result leaves only categories and separators.
			mergeAdapter.removeAdapter(mPlaceCardHorizontalRecyclerAdapter);

			if (places != null && places.size() > 0) {


				mPlaceCardHorizontalRecyclerAdapter.setImageSyncEnabled(ContentManager.getInstance().isSyncEnabled(null, true));
				mPlaceCardHorizontalRecyclerAdapter.setData(places);
				mPlaceCardHorizontalRecyclerAdapter.notifyDataSetChanged();

				// It is put back at position 0, above the categories, only if it is not already
				// there.
				if(mergeAdapter.getSubAdapter(0) != mPlaceCardHorizontalRecyclerAdapter){
					mergeAdapter.addAdapter(0, mPlaceCardHorizontalRecyclerAdapter);
				}

			}

			// Categories are pushed on every call, even when the list is empty.
			mCategoryRecyclerAdapter.setItemClickListener(this);
			mCategoryRecyclerAdapter.setCategories(cats);
			mCategoryRecyclerAdapter.notifyDataSetChanged();

			mergeAdapter.notifyDataSetChanged();
		}
	}


	@Override
	public void onPause() {
		super.onPause();
		Tracker.flush();
	}

	@Override
	public void onItemClick(View v, CategoryModel category) {

		if(category != null)
		{
			// Any exception from tracking or navigation is swallowed, so a failing tap does
			// nothing.
			try
			{
				TrackingData trackingData = new TrackingData("SelectCategory");
				trackingData.setView("PlacesCategoriesView");
				trackingData.setCityID(mCityID);
				trackingData.setCategory(category.getPluralName());
				Tracker.track(trackingData);

				StayHandlers.onCategoryClicked(getActivity(), mCityID, category.getID());

			} catch(Exception e) {}
		}
	}

	@Override
	public void onPlaceItemClick(View view, PlaceModel place, boolean addToGuide) {
		if(addToGuide) {
			TrackingData trackingData = new TrackingData("AddToGuide");
			trackingData.setView("RecommendationsView");
			trackingData.setCityID(mCityID);
			Tracker.track(trackingData);

			// Users who are not logged in are sent to sign in and nothing is added.
			if (!ContentManager.getInstance().isLoggedIn()) {
				StayHandlers.pleaseSignIn(getActivity(), place.getName(), LoginSignupActivity.LOGIN_SIGNUP_CODE_ADD_PLACE, "com.solrebex.action.login_signup_add_place");
				return;
			}

			String typePlaceID = EditOperation.toTypePlaceID(place.getType(), place.getID());

			List<GuideModel> guides = ContentManager.getInstance().getPartialUserGuidesForCity(mCityID);

			boolean addPlace = false;
			// More than one guide for the city opens the chooser, and the place is added later in
			// onPlaceAddedToGuide. With one guide the place is added directly. With none, a guide
			// with a default name is created that contains the place.
			if (guides.size() > 1) {
				StayHandlers.onChooseGuideActivity(CategoriesFragment.this, mCityID, typePlaceID, CategoriesFragment.ADD_PLACE_TO_GUIDE_CODE);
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

			// The button shows "added" only when the place was added here; in the chooser case it
			// keeps the add label until the user picks a guide.
			view.setSelected(addPlace);

			((Button) view).setText(Utils.mergeIconFontAndText(getString(R.string.ic_action_add), getString(R.string.add_to_guide).toUpperCase()));

			// The add label is set first and then replaced when the place was added, so the text
			// always matches addPlace.
			if (addPlace) {
				((Button) view).setText(Utils.mergeIconFontAndText(getString(R.string.ic_status_tick), getString(R.string.place_detail_added_to_guide).toUpperCase()));
			}

		} else {

			TrackingData trackingData = new TrackingData("SelectVenue");
			trackingData.setView("RecommendationsView");
			trackingData.setCityID(mCityID);
			Tracker.track(trackingData);

			StayHandlers.onPlaceClicked(getActivity(), mCityID, null, place.getID(), place.getType(), null, null);

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		onPlaceAddedToGuide(requestCode, resultCode, data);
	}

	/**
	 * Handles only results for ADD_PLACE_TO_GUIDE_CODE, and only while the fragment is attached.
	 */
	private void onPlaceAddedToGuide(int requestCode, int resultCode, Intent data) {

		if (getActivity() != null
				&& requestCode == ADD_PLACE_TO_GUIDE_CODE) {

			switch (resultCode) {

				// The chooser returns the guide ID, place ID and place type as extras; these are
				// joined back into the type-place ID that addPlaceToUserGuide expects.
				case Activity.RESULT_OK:

					if (data == null) {
						break;
					}

					String guideID = data.getStringExtra("com.solrebex.guide_id");
					String placeID = data.getStringExtra("com.solrebex.place_id");
					String placeType = data.getStringExtra("com.solrebex.place_type");

					ContentManager.getInstance().addPlaceToUserGuide(mCityID, guideID, EditGuideOperation.toTypePlaceID(placeType, placeID), null, TAG);

					break;

				// Result code 4 is handled the same way as RESULT_CANCELED: the list is rebuilt,
				// which resets the add button's state.
				case 4:

				case Activity.RESULT_CANCELED:

					updateAdapter();

					break;

				default:

					break;

			}
		}
	}
	@Override
	public void onDestroy() {
		// Pending tracking events are flushed before the fragment is destroyed, just as in
		// onPause.
		Tracker.flush();
		super.onDestroy();
	}

}
