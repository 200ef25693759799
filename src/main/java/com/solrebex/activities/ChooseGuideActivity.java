/*
 * Lets the user pick one of their guides for a city to add a place to, or start a new guide. City,
 * place ID and place type come from the intent extras, with saved state filling only the values
 * the intent lacks. updateAdapter lists the user's guides that do not yet hold the place, and it
 * runs again whenever a USER_CHANGED local broadcast arrives. Choosing a guide returns RESULT_OK
 * with its guide ID. The footer returns result code 4 or 5 depending on whether a place was given,
 * and cancel returns RESULT_CANCELED. Each of these results carries the launching intent's extras.
 */
package com.solrebex.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.Utils;
import com.solrebex.adapters.GuideListAdapter;
import com.solrebex.content.ContentManager;
import com.solrebex.editing.EditOperation;
import com.solrebex.fragments.OnItemClickListener;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.UserModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.util.ArrayList;
import java.util.List;

public class ChooseGuideActivity extends StayListActivity implements View.OnClickListener, 
																	 OnItemClickListener<GuideModel> {

	/**
	 * These empty defaults are overwritten in onCreate by getStringExtra, which gives null for any
	 * missing extra.
	 */
	String mCityID = "";
	String mPlaceID = "";
	String mPlaceType = "";
	BroadcastReceiver mBroadcastReceiver = null;
	LocalBroadcastManager mBroadcastManager = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set content view
		setContentView(R.layout.choose_guide_activity);
		
		// Fill in city/place ID from the intent
		mCityID = getIntent().getStringExtra("com.solrebex.city_id");
		mPlaceID = getIntent().getStringExtra("com.solrebex.place_id");
		mPlaceType = getIntent().getStringExtra("com.solrebex.place_type");
		
		// Check for saved instance state (e.g., rotation, etc.)
		if (savedInstanceState != null) {
			// Saved values are used only where the intent had no value, so the intent takes
			// precedence.
			if (mCityID == null)
				mCityID = savedInstanceState.getString("com.solrebex.city_id");
			if (mPlaceID == null)
				mPlaceID = savedInstanceState.getString("com.solrebex.place_id");
			if (mPlaceType == null)
				mPlaceType = savedInstanceState.getString("com.solrebex.place_type");
		}
		
		ContentManager.getInstance().getCity(mCityID);
		
		// Set up the empty view
		TextView emptyDisclaimer = (TextView) findViewById(R.id.empty_textview);
		if (emptyDisclaimer != null)
			emptyDisclaimer.setText(Utils.addHtmlColor(getString(R.string.choose_guide_empty)));
		
		// Hide progress bar
		setProgressBarVisibility(View.INVISIBLE);
		
		// The footer is added before updateAdapter sets the list adapter, which is the order older
		// ListView versions require for addFooterView.
		ListView lv = this.getListView();
		if (lv != null) {
			addNewGuideFooter(lv);
		}

		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		if (cancelButton != null) {
			cancelButton.setText(getString(R.string.ic_action_cancel));
			cancelButton.setOnClickListener(this);
		}
		
		// Fill up adapter
		updateAdapter();
		
		// Set broadcast receiver to update on user changes
		registerReceiver();
	}
	
	// Implementation of OnItemClickListener
	@Override
	public void onItemClick(View v, GuideModel item) {
		TrackingData trackingData = new TrackingData("SelectGuide");
		trackingData.setView("ChooseGuideView");
		trackingData.setCityID(mCityID);
		trackingData.setGuideID(item.getID());
		Tracker.track(trackingData);
		
		Intent data = new Intent();
		// Copying the launching intent's extras returns the city, place ID and place type
		// alongside the chosen guide ID.
		data.putExtras(getIntent());
		data.putExtra("com.solrebex.guide_id", item.getID());
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onSaveInstanceState (Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		savedInstanceState.putString("com.solrebex.city_id", mCityID);
		savedInstanceState.putString("com.solrebex.place_id", mPlaceID);
		savedInstanceState.putString("com.solrebex.place_type", mPlaceType);
	}

	private void updateAdapter() {
		List<GuideModel> guides = ContentManager.getInstance().getPartialUserGuidesForCity(mCityID);
		List<GuideModel> guidesToShow = new ArrayList<GuideModel>();
		for (GuideModel guide : guides) {
			// If the guide does not already contain this place
			if (!ContentManager.getInstance().getCacheManager().getUserGuideContainsTypePlaceID(guide.getID(), EditOperation.toTypePlaceID(mPlaceType, mPlaceID))) {
				guidesToShow.add(guide);
			}
		}
		
		ListAdapter adapter = this.getListAdapter();
		// The adapter is built only once. Later calls, triggered by USER_CHANGED broadcasts, just
		// replace its guide list and keep the click listener set here.
		if (adapter == null) {
			GuideListAdapter.DisplayMode displayMode = GuideListAdapter.DisplayMode.ALL_LARGE_SINGLE;
			// Guide images are shown as valid only when sync is enabled for this city.
			boolean hasValidImages = ContentManager.getInstance().isSyncEnabled(mCityID, false);
			adapter = new GuideListAdapter(this, guidesToShow, mCityID, hasValidImages, displayMode, false);
			((GuideListAdapter)adapter).setItemClickListener(this);
			setListAdapter(adapter);
		} else {
			((GuideListAdapter)adapter).setGuides(guidesToShow);
		}
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solrebex.content.USER_FETCHING");
		filter.addAction("com.solrebex.content.USER_CHANGED");
		filter.addAction("com.solrebex.content.USER_FAILED");
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// FETCHING shows the progress bar, FAILED hides it, and CHANGED hides it and
				// filters the guide list again.
				if ("com.solrebex.content.USER_FETCHING".equals(action)) {
					setProgressBarVisibility(View.VISIBLE);
				} else if ("com.solrebex.content.USER_CHANGED".equals(action)) {
					setProgressBarVisibility(View.INVISIBLE);
					updateAdapter();
				} else if ("com.solrebex.content.USER_FAILED".equals(action)) {
					setProgressBarVisibility(View.INVISIBLE);
				}
			}
		};
		 // The receiver listens to local broadcasts within the app and is unregistered in
		 // onDestroy.
		 mBroadcastManager = LocalBroadcastManager.getInstance(this);
		mBroadcastManager.registerReceiver(mBroadcastReceiver,
				filter);
	}

	@Override
	protected void onDestroy() {
		// The manager is null only if registerReceiver never ran, and then there is nothing to
		// unregister.
		if(mBroadcastManager!=null){
			mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}
		Tracker.flush();
		super.onDestroy();
	}

	protected void addNewGuideFooter(ListView listView) {
		View footerView = getLayoutInflater().inflate(R.layout.add_new_guide_footer, listView, false);
		View rootView = footerView.findViewById(R.id.create_new_guide_root);
		if (rootView != null) {
			rootView.setOnClickListener(this);
		}
		// The footer is added as non-selectable, so clicks reach createNewGuideAction only through
		// the listener on its root view.
		listView.addFooterView(footerView, null, false);
	}

	private void setProgressBarVisibility(int visibility) {
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.list_progress);
		if (progressBar != null) {
			progressBar.setVisibility(visibility);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create_new_guide_root:
			createNewGuideAction();
			break;
		case R.id.cancel_button:
			cancelAction();
			break;
		}		
	}

	private void createNewGuideAction() {
		TrackingData trackingData = new TrackingData("CreateNewGuide");
		trackingData.setView("ChooseGuideView");
		trackingData.setCityID(mCityID);
		Tracker.track(trackingData);
		
		CityModel city = ContentManager.getInstance().getCity(mCityID);
		UserModel user = ContentManager.getInstance().getUser();
		Intent intent = new Intent();
		intent.putExtras(getIntent());
		// A new guide containing the place is created only when both place ID and place type are
		// known, and result code 4 is returned. Otherwise result code 5 is returned and no guide
		// is created here.
		if (mPlaceID != null && mPlaceType != null) {
			// The default guide name is built from the city and the current user.
			ContentManager.getInstance().createUserGuideWithPlace(mCityID, 
																  Utils.defaultGuideName(city, user), 
																  "", false, 
																  EditOperation.toTypePlaceID(mPlaceType, mPlaceID),
																  null,
																  null);
			
			setResult(4, intent);
		} else {
			setResult(5, intent);
		}
		finish();
	}

	private void cancelAction() {
		Intent i = new Intent();
		i.putExtras(getIntent());
		setResult(RESULT_CANCELED, i);
		finish();
	}
}
