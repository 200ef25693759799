/*
 * Shows the screen for inviting travelers to a stay guide, listing the user's connections while
 * the search field is empty and cached search results while it has text. Typing starts a search
 * through ContentManager, and local broadcasts about search progress, results, failures and
 * changed invites then show or hide the progress wheel and refill the list. The list is a
 * MergeAdapter with a header view (an invite-others button and a background tile) above a
 * TravelerListAdapter. Tapping a traveler's button creates an invite and records a tracking event.
 * City and guide IDs come from the arguments, with saved state filling in any that are null.
 */
package com.solrebex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.solrebex.DeviceUtils;
import com.solrebex.R;
import com.solrebex.StayHandlers;
import com.solrebex.ToolbarUtils;
import com.solrebex.Utils;
import com.solrebex.adapters.TravelerListAdapter;
import com.solrebex.components.ColumnDrawerLayout;
import com.solrebex.components.ProgressWheel;
import com.solrebex.content.ContentManager;
import com.solrebex.models.UserModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.util.List;

public class InviteStayUserFragment extends StayListFragment implements TextWatcher, 
                                                                        View.OnClickListener, View.OnKeyListener {
	private String mCityID = null;
	private String mGuideID = null;
	private BroadcastReceiver mBroadcastReceiver = null;
	private LocalBroadcastManager mBroadcastManager = null;
	/**
	 * Built lazily by updateAdapter and set back to null on INVITES_CHANGED, which forces the
	 * whole merged adapter to be rebuilt.
	 */
	private TravelerListAdapter mAdapter = null;
	/**
	 * Inflated once and reused, so a rebuilt adapter keeps the same header and its click listener.
	 */
	private View mListHeaderView = null;
	private ColumnDrawerLayout.SimpleDrawerListener mDrawerListener = new ColumnDrawerLayout.SimpleDrawerListener() {
		@Override
		public void onDrawerClose(View drawerView) {
            // hide keyboard when drawer closes
            Utils.hideSoftKeyboard(getActivity(), R.id.searchbar_field);
		}
	};

	/**
	 * The argument keys must match the ones onActivityCreated and onSaveInstanceState use.
	 */
	public static final InviteStayUserFragment newInstance (String cityID, String guideID) {
		InviteStayUserFragment fragment = new InviteStayUserFragment();
		Bundle args = new Bundle(2);
		args.putString("com.solrebex.city_id", cityID);
		args.putString("com.solrebex.guide_id", guideID);
		fragment.setArguments(args);
		return fragment;

	}
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.invite_stay_user_activity, container, false);
        // The toolbar is only set up when the host is an AppCompatActivity; otherwise the inflated
        // toolbar is left as it is.
        if ((getActivity() != null) && (getActivity() instanceof AppCompatActivity)) {
            Toolbar toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);
            ToolbarUtils.handleToolbarOnCreate((AppCompatActivity) getActivity(),
                    getString(R.string.invite_traveler), toolbar, !DeviceUtils.isTablet(getActivity()), false);
        }
        return fragmentView;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Arguments take priority, and saved state only fills an ID that the arguments left null.
		mCityID = getArguments().getString("com.solrebex.city_id");
		mGuideID = getArguments().getString("com.solrebex.guide_id");
		if (savedInstanceState != null) {
			if (mCityID == null) {
				mCityID = savedInstanceState.getString("com.solrebex.city_id");
			}
			if (mGuideID == null) {
				mGuideID = savedInstanceState.getString("com.solrebex.guide_id");
			}
		}

		View searchbar = findViewById(R.id.search_share_friends);
		if (searchbar != null) {
			EditText edit = (EditText)findViewById(R.id.searchbar_field);
			if (edit != null) {
				edit.setHint(R.string.invite_stay_user_search_hint);
				edit.addTextChangedListener(this);
				edit.setOnKeyListener(this);
				edit.requestFocus();
			}
		}

		View clearButton = findViewById(R.id.searchbar_clear);
		if (clearButton != null) {
			clearButton.setOnClickListener(this);
		}

		// Drops results from any earlier search before the list is first built.
		ContentManager.getInstance().getCacheManager().clearUserSearchResults();
		// The order matters: updateAdapter creates the header and adapter that updateView reads,
		// and the receiver is registered only once they exist.
		updateAdapter(false);
		updateView();
		registerReceiver();
		Utils.forceTileMode(findViewById(R.id.invite_stay_user_root));

		// The drawer listener is added only when the activity's drawer is a ColumnDrawerLayout.
		View drawerLayout = getActivity().findViewById(R.id.drawer_layout);
		if (drawerLayout != null && drawerLayout instanceof ColumnDrawerLayout) {
			ColumnDrawerLayout columnDrawerLayout = (ColumnDrawerLayout)drawerLayout;
			columnDrawerLayout.addDrawerListener(mDrawerListener);
		}
	}

	private void registerReceiver() {
		// register receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solrebex.content.USER_SEARCH_RESULTS_FETCHING");
		filter.addAction("com.solrebex.content.USER_SEARCH_RESULTS_CHANGED");
		filter.addAction("com.solrebex.content.USER_SEARCH_RESULTS_FAILED");
		filter.addAction("com.solrebex.content.INVITES_CHANGED");

		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// FETCHING and FAILED refresh only the list, while CHANGED also calls updateView,
				// so the background tile changes only when new results arrive.
				String action = intent.getAction();
				if ("com.solrebex.content.USER_SEARCH_RESULTS_FETCHING".equals(action)) {
					showProgress();
					updateAdapter(false);
				} else if ("com.solrebex.content.USER_SEARCH_RESULTS_CHANGED".equals(action)) {
					hideProgress();
					updateAdapter(false);
					updateView();
				} else if ("com.solrebex.content.USER_SEARCH_RESULTS_FAILED".equals(action)) {
					hideProgress();
					updateAdapter(false);
				} else if ("com.solrebex.content.INVITES_CHANGED".equals(action)) {
					// The scroll position is saved before the adapter is discarded, and
					// updateAdapter(true) restores it once the list has been rebuilt.
					storeScrollPosition();
					mAdapter = null;
					updateAdapter(true);
				}
			}
		};
		mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		mBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	protected void hideProgress() {
		ProgressWheel progress = (ProgressWheel) findViewById(R.id.stay_user_list_progress);
		if (progress != null) {
			// INVISIBLE rather than GONE, so the wheel keeps its space in the layout.
			progress.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void showProgress() {
		ProgressWheel progress = (ProgressWheel) findViewById(R.id.stay_user_list_progress);
		if (progress != null) {
			progress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns null when the search bar is missing, and callers then treat the search as empty.
	 */
	protected EditText getSearchEditText() {
		View searchbar = findViewById(R.id.search_share_friends);
		EditText edit = null;
		if (searchbar != null) {
			edit = (EditText)searchbar.findViewById(R.id.searchbar_field);
		}
		return edit;
	}

	@Override
	public void onDestroy() {
		// The manager is null only if registerReceiver never ran, in which case there is nothing
		// to unregister.
		if (mBroadcastManager != null) {
			mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}

		Tracker.flush();

		super.onDestroy();
	}

	/**
	 * The user list comes from the search text: if it has any characters, the cached search
	 * results are used, otherwise the connections. On the first call, the header and
	 * TravelerListAdapter are merged and set on the ListView. If there is no ListView yet,
	 * mAdapter stays null and the next call tries again. Later calls refill the existing adapter
	 * in place.
	 */
	protected void updateAdapter(boolean keepScrollPosition) {
		List<UserModel> users;
		EditText edit = getSearchEditText();
		if (edit != null && edit.getText().length() > 0) {
			// get search results if user is searching
			users = ContentManager.getInstance().getCacheManager().getUserSearchResults();
		} else {
			// get connections when not searching
			// updateView() manages whether or not tile is visible (if connections list has items, its hidden)
			users = ContentManager.getInstance().getUserConnections();
		}
		if (mAdapter == null) {
			ListView list = getListView();
			if (list != null) {
				inflateHeaderListView(list);
				MergeAdapter adapter = new MergeAdapter();
				adapter.addView(mListHeaderView);
				mAdapter = new TravelerListAdapter(getActivity(),
						R.layout.list_item_traveler, null, users,
						mCityID, mGuideID, this);
				adapter.addAdapter(mAdapter);
				list.setAdapter(adapter);
			}
		} else {
			// Turns off notification on change while the entries are replaced, so the list is
			// refreshed once by notifyDataSetChanged below instead of once for every clear and
			// add.
			mAdapter.setNotifyOnChange(false);
			// remove old entries
			mAdapter.clear();
			// add new ones
			for (UserModel u : users) {
				mAdapter.add(u);
			}
			mAdapter.notifyDataSetChanged();
		}
    	// Only the INVITES_CHANGED rebuild asks for this, because building a new adapter would
    	// otherwise reset the list to the top.
    	if (keepScrollPosition) {
    		restoreScrollPosition();
    	}
	}
	private void inflateHeaderListView(ViewGroup container) {
		// inflate the list header once
		if (mListHeaderView == null) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mListHeaderView = inflater.inflate(R.layout.invite_others, container, false);
			Button inviteOthers = (Button) mListHeaderView.findViewById(R.id.invite_others);
			if (inviteOthers != null) {
				inviteOthers.setOnClickListener(this);
			}
		}
	}
	/**
	 * Shows the background tile when the adapter holds no users and hides it otherwise. For
	 * example, an empty search with zero connections gives a count of 0, so the tile is VISIBLE.
	 * This expects mAdapter to be set whenever the header exists.
	 */
	protected void updateView() {
		if (mListHeaderView != null) {
			View inviteBackground = mListHeaderView.findViewById(R.id.invite_background);
			if (inviteBackground != null) {
				inviteBackground.setVisibility((mAdapter.getCount() <= 0) ? View.VISIBLE : View.GONE);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("com.solrebex.city_id", mCityID);
		outState.putString("com.solrebex.guide_id", mGuideID);
	}
	@Override
	public void afterTextChanged(Editable s) {
		// A non-empty query only starts the search, and the list updates later through the
		// broadcasts. An empty query clears the cache and shows the connections right away.
		if (s.length() > 0) {
			showClearSearch();
			ContentManager.getInstance().searchStayUsers(getActivity(), s.toString());
		} else {
			hideClearSearch();
			ContentManager.getInstance().getCacheManager().clearUserSearchResults();
			updateAdapter(false);
			updateView();
		}
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.searchbar_clear) {
			EditText edit = getSearchEditText();
			if (edit != null) {
				// Setting empty text fires afterTextChanged, which clears the cached results and
				// reloads the connections.
				edit.setText("");
			}
			hideClearSearch();
		} else if (v.getId() == R.id.list_item_traveler_button) {
			// Buttons in the list rows use this id and carry the user ID as a view tag.
			onStayUserClicked(v);
		} else if  (v.getId() == R.id.invite_others) {
			StayHandlers.inviteGuide(getActivity(), mCityID, mGuideID);
		}
	}

	private void onStayUserClicked(View view) {
		String userID = (String)view.getTag(R.id.INVITE_FRIEND_ID_TAG);
		// A button without the tag is ignored, so no invite or tracking event is created.
		if (userID != null) {
            // The list itself is not changed here; it is rebuilt when the INVITES_CHANGED
            // broadcast arrives.
            ContentManager.getInstance().createStayInvite(mGuideID, userID);
            TrackingData trackingData = new TrackingData("GoalInviteToGuide");
            trackingData.setView("SearchUsersListView");
            trackingData.setCityID(mCityID);
            trackingData.setVia("Stay");
            trackingData.setGuideID(mGuideID);
            trackingData.setGuideType("MyGuide");
            Tracker.track(trackingData);
		}
	}
	private void hideClearSearch() {
		View clearSearch = findViewById(R.id.searchbar_clear);
		if (clearSearch != null) {
			clearSearch.setVisibility(View.GONE);
		}
	}
	private void showClearSearch() {
		View clearSearch = findViewById(R.id.searchbar_clear);
		if (clearSearch != null) {
			clearSearch.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Back is consumed on both key down and key up but acts only on up, so one press triggers
		// onBackPressed once and the search field never handles the key itself.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				getActivity().onBackPressed();
			}
			return true;
		}
		return false;
	}

}
