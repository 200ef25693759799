/*
 * Lists the places deleted from one guide and lets each one be restored. makeAdapter pulls the
 * deleted places from ContentManager, sorts them by category and binds them with this fragment as
 * the restore-click handler. A local receiver, registered in onCreateView and removed in
 * onDestroyView, rebuilds the list when this guide changes and toggles the progress indicator
 * while it is fetched. A restore click reads the guide and place IDs from the button's tags and
 * restores the place through ContentManager.
 */
package com.solrebex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrebex.DeviceUtils;
import com.solrebex.R;
import com.solrebex.ToolbarUtils;
import com.solrebex.adapters.PlaceListAdapter;
import com.solrebex.content.ContentManager;
import com.solrebex.models.PlaceModel;

import java.util.ArrayList;
import java.util.Collections;

public class DeletedPlacesFragment extends StayListFragment implements View.OnClickListener {
	/**
	 * Both IDs are overwritten in onCreate from the arguments.
	 */
	protected String mGuideID = "";
	protected String mCityID = "";

	private BroadcastReceiver mBroadcastReceiver = null;
	private LocalBroadcastManager mBroadcastManager = null;

	public static final DeletedPlacesFragment newInstance(String guideID, String cityID) {
		final DeletedPlacesFragment f = new DeletedPlacesFragment();
		final Bundle args = new Bundle(2);
		args.putString("com.solrebex.city_id", cityID);
		args.putString("com.solrebex.guide_id", guideID);
		f.setArguments(args);
		return f;
	}

	public DeletedPlacesFragment() {
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mCityID = getArguments().getString("com.solrebex.city_id");
		mGuideID = getArguments().getString("com.solrebex.guide_id");

		if (savedInstanceState != null) {
			// Saved state is only consulted for an ID the arguments did not supply.
			if (mCityID == null) {
				mCityID = savedInstanceState.getString("com.solrebex.city_id");
			}
			if (mGuideID == null) {
				mGuideID = savedInstanceState.getString("com.solrebex.guide_id");
			}
		}
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("com.solrebex.city_id", mCityID);
		outState.putString("com.solrebex.guide_id", mGuideID);
	}

	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.solrebex.content.GUIDE_FETCHING");
		intentFilter.addAction("com.solrebex.content.GUIDE_CHANGED");
		intentFilter.addAction("com.solrebex.content.GUIDE_FAILED");

		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				String id = intent.getStringExtra("com.solrebex.content.ID");

				// Each action applies only when its ID extra equals this guide; a change rebuilds
				// the whole adapter from ContentManager instead of patching rows.
				if ("com.solrebex.content.GUIDE_CHANGED".equals(action) && mGuideID.equals(id)) {
					setListAdapter(makeAdapter());
					hideProgress();
				} else if ("com.solrebex.content.GUIDE_FETCHING".equals(action) &&  mGuideID.equals(id)) {
					showProgress();
				} else if ("com.solrebex.content.GUIDE_FAILED".equals(action) && mGuideID.equals(id)) {
					hideProgress();
				}
			}
		};

		mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		mBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.deleted_places_fragment, parent, false);
		// The adapter is built synchronously from stored data, so no progress is shown at first;
		// later fetch broadcasts toggle it.
		hideProgress();
		setListAdapter(makeAdapter());
		// Registered with the view and removed in onDestroyView, so updates only arrive while the
		// list exists.
		registerReceiver();
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
			// The last argument is true on phones and false on tablets.
			ToolbarUtils.handleToolbarOnCreate((AppCompatActivity) getActivity(),
				getString(R.string.deleted_places_title), !DeviceUtils.isTablet(getActivity()));
		}
	}

	@Override public void onDestroyView() {
		if (mBroadcastManager != null) {
			mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}

		super.onDestroyView();
	}

	private PlaceListAdapter makeAdapter() {
		boolean imageSyncEnabled = ContentManager.getInstance().isSyncEnabled(mCityID, false);
		ArrayList<PlaceModel> aList = (ArrayList<PlaceModel>)ContentManager.getInstance().getDeletedPlacesForGuide(mGuideID);
		// The sort happens in place on the list ContentManager returned, grouping places by
		// category.
		Collections.sort(aList, new PlaceModel.PlaceModelComparator(PlaceModel.PlaceModelComparator.SortOrder.Category));
		// Passing this as the listener routes each row's restore button to onClick below.
		PlaceListAdapter adapter = new PlaceListAdapter(getActivity(), R.layout.list_item_deleted_place, null, this, false);
		adapter.setPlaces(aList, mGuideID);
		adapter.setImageSyncEnabled(imageSyncEnabled);

		return adapter;
	}

	@Override public void onClick(View v) {
		if (v.getId() == R.id.list_item_venue_restore) {
			// The guide ID comes from the button's tag, not from mGuideID.
			final String guideID = (String) v.getTag(R.id.RESTORE_GUIDE_TAG);
			final String placeID = (String) v.getTag(R.id.RESTORE_PLACE_TAG);
			// A place that cannot be loaded is skipped silently; after a restore, the list
			// refreshes only if a GUIDE_CHANGED broadcast for this guide follows.
			final PlaceModel place = ContentManager.getInstance().getPlaceBlocking(mCityID, placeID);
			if (place != null) {
				ContentManager.getInstance().restorePlaceToUserGuide(mCityID, guideID, place);
			}
		}
	}
}
