/*
 * Hosts a city's tablet screen, where a left sidebar list of TabletPage entries chooses which
 * child fragment fills R.id.fragment_container. The arguments give the city, my-guide and
 * featured-guide IDs, and onCreate fills a missing my-guide ID from ContentManager. Sidebar clicks
 * and city-name taps go through setSelectedSidebar, which moves the highlight, and setCurrentTab,
 * which either reuses the tab fragment tagged with the page name or replaces the container with a
 * new one. mInitialTab holds the current tab and is saved across recreation. A local broadcast
 * receiver lives from onCreate to onDestroy and reacts to guide additions, guide selection changes
 * and city downloads, alongside a one-time offline-download tooltip.
 */
package com.solrebex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solrebex.FragmentUtils;
import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.ToolbarUtils;
import com.solrebex.adapters.SidebarNavigationAdapter;
import com.solrebex.adapters.StayCityCollectionPagerAdapter;
import com.solrebex.components.AddToGuideToast;
import com.solrebex.components.ColumnDrawerLayout;
import com.solrebex.components.TabletDownloadButton;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;
import com.solrebex.utils.ToolTipUtils;

import java.util.List;

import tourguide.tourguide.TourGuide;

/**
 * CitySidebarFragment is a container fragment that holds different tab-based content organized by a sidebar on the left hand side
 */
public class CitySidebarFragment extends CityBaseFragment implements View.OnClickListener, OnBackPressedListener {
	/**
	 * Comes from the arguments, or from saved state when the arguments lack it; it is used for
	 * every ContentManager lookup and to match broadcasts to this city.
	 */
	private String mCityID = null;
	/**
	 * Stays null when the city has no user guides; onResume then tries again, and the value is
	 * passed to each tab fragment created afterwards.
	 */
	private String mMyGuideID = null;
	/**
	 * Handed to newly created tab fragments; onActivityCreated sets it to null when the starting
	 * tab equals Page.GUIDES_TAB's ordinal.
	 */
	private String mInitialFeaturedGuideID = null;
	/**
	 * Despite the name, this holds the current tab index; setCurrentTab updates it and
	 * getCurrentTab and onSaveInstanceState read it.
	 */
	private int mInitialTab = StayCityCollectionPagerAdapter.TabletPage.MYGUIDE_TAB.ordinal();

	private LinearLayout mFragmentContainer = null;
	private BroadcastReceiver mSidebarBroadcastReceiver = null;
	private LocalBroadcastManager mBroadcastManager = null;
	/**
	 * Once non-null, showToolTipForOfflineCityButton returns early, so at most one tooltip is
	 * created per fragment instance.
	 */
	private TourGuide mToolTipOfflineCityHandler;

	/**
	 * Creates a new instance
	 * 
	 * @param cityID The current city id
	 * @param myGuideID The current guide id (for my guide)
	 * @param featuredGuideID A secondary guide id (for guides list)
	 */
    public static final CitySidebarFragment newInstance(String cityID, String myGuideID, String featuredGuideID) {
        final CitySidebarFragment f = new CitySidebarFragment();
        Bundle args = new Bundle(1);
        // These keys are the ones onCreate reads back; the Bundle capacity of 1 is only a sizing
        // hint.
        args.putString("com.solrebex.city_id", cityID);
        args.putString("com.solrebex.guide_id", myGuideID);
        args.putString("com.solrebex.extra_guide_id", featuredGuideID);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onClick(View v) {
		switch (v.getId()) {
			case R.id.home:
				// navigate back if there is no parent activity, otherwise navigate up
				if (NavUtils.getParentActivityIntent(getActivity()) == null)
					getActivity().finish();
				else
					NavUtils.navigateUpFromSameTask(getActivity());
				break;
			// A tap on the city name jumps to the my-guide tab; unlike sidebar clicks it skips
			// onTabSelected, so no tracking event or tooltip change happens.
			case R.id.current_city_name:
				int page = StayCityCollectionPagerAdapter.TabletPage.MYGUIDE_TAB.ordinal();
				setSelectedSidebar(page);
				setCurrentTab(page, false);
				break;
		}
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The arguments are read first, and saved state later only fills the city ID if the
		// arguments had none.
		mCityID = getArguments().getString("com.solrebex.city_id");
		mMyGuideID = getArguments().getString("com.solrebex.guide_id");
		mInitialFeaturedGuideID = getArguments().getString("com.solrebex.extra_guide_id");

		// make sure my guide ID actually exists!
		if (mMyGuideID == null || mMyGuideID.length() == 0) {
			mMyGuideID = ContentManager.getInstance().getSelectedGuideIDForCity(mCityID);
		}

		if (mMyGuideID == null || mMyGuideID.length() == 0) {
			List<GuideModel> guideModels = ContentManager.getInstance().getPartialUserGuidesForCity(mCityID);
			mMyGuideID = guideModels.isEmpty() ? null : guideModels.get(0).getID();
		}

		// A saved non-empty guide ID overrides the argument-derived one, so a guide chosen by
		// broadcast survives recreation.
		if (savedInstanceState != null) {
			if (mCityID == null) {
				mCityID = savedInstanceState.getString("com.solrebex.city_id");
			}
			String tmpGuideID = savedInstanceState.getString("com.solrebex.guide_id");
			if (tmpGuideID != null && tmpGuideID.length() > 0) {
				mMyGuideID = tmpGuideID;
			}
		}

		// Registered here instead of with the view, so guide-change broadcasts still reach the
		// fragment while its view is destroyed.
		registerSidebarReceiver();
    }

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("com.solrebex.city_id", mCityID);
		outState.putString("com.solrebex.guide_id", mMyGuideID);
		// onActivityCreated reads this back to restore the same tab.
		outState.putInt("com.solrebex.tab_number", getCurrentTab());
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.city_fragment, container, false);

		if (v != null) {
			// A non-null container lets setCurrentTab run fragment transactions; before this point
			// it only records the tab.
			mFragmentContainer = (LinearLayout) v.findViewById(R.id.fragment_container);
		}

		return v;
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		CityModel city = ContentManager.getInstance().getCity(mCityID);

		// The activity toolbar is hidden because this layout supplies its own home button and city
		// title.
		ToolbarUtils.setToolbarVisibility(getActivity(), false);

		TextView tv = (TextView) findViewById(R.id.current_city_name);
		if (tv != null && city != null) {
			tv.setText(city.getName());
			tv.setOnClickListener(this);
		}

		// add the download button
		LinearLayout downloadHolder = (LinearLayout) findViewById(R.id.download_holder);
		if (downloadHolder != null) {
			// Weight 1 lets the download button take the holder's spare space.
			downloadHolder.addView(new TabletDownloadButton(getActivity(), mCityID), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		// build the list adapter
		SidebarNavigationAdapter sidebarNavigationAdapter = new SidebarNavigationAdapter(getActivity(), R.layout.sidebar_item,
			StayCityCollectionPagerAdapter.TabletPage.values());

		ListView sidebarNavigation = (ListView) findViewById(R.id.sidebar_navigation);
		if (sidebarNavigation != null) {
			// The highlight is set before the adapter is attached, so the first draw already marks
			// the starting tab.
			sidebarNavigationAdapter.setActiveTab(mInitialTab);
			sidebarNavigation.setAdapter(sidebarNavigationAdapter);
			sidebarNavigation.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				// Highlight and content switch first, then tracking and the tooltip for the chosen
				// page.
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					setSelectedSidebar(position);
					setCurrentTab(position, false);
					onTabSelected(position);
				}
			});
		}

		int tab;
		if (savedInstanceState != null) {
			// Falls back to mInitialTab when the saved bundle lacks the key.
			tab = savedInstanceState.getInt("com.solrebex.tab_number", mInitialTab);
		} else {
			tab = mInitialTab;
		}

		setCurrentTab(tab, false);

		if (tab == StayCityCollectionPagerAdapter.Page.GUIDES_TAB.ordinal()) {
			mInitialFeaturedGuideID = null;
		}
		View v = findViewById(R.id.home);
		if (v != null) {
            v.setOnClickListener(this);
		}
	}

	/**
	 * Runs only for sidebar clicks; it maps the position to a tracking name and shows or hides the
	 * download hint.
	 */
	private void onTabSelected(int position) {
		String tabName = "City", trackingTab = "";
		CityModel city = ContentManager.getInstance().getCity(mCityID);
		if (city != null) {
			tabName = city.getName();
		}
		// track tab selection
		switch (StayCityCollectionPagerAdapter.TabletPage.values()[position]) {
			case MYGUIDE_TAB: {
				// no download tooltip for my guide
				trackingTab = "My Guides";
				hideToolTipForOfflineCityButton();
				break;
			}
			case GUIDES_TAB:
				trackingTab = "Guides";
				// The hint text is formatted with the city name, falling back to "City" if the
				// city lookup failed; the map tab does the same with its own string.
				showToolTipForOfflineCityButton(getString(R.string.download_hint_guides, tabName), position);
				break;
			case PLACES_TAB:
				trackingTab = "Places";
				hideToolTipForOfflineCityButton();
				break;
			case SEARCH_TAB:
				trackingTab = "Search";
				hideToolTipForOfflineCityButton();
				break;
			case CITYMAP_TAB:
				trackingTab = "City Map";
				showToolTipForOfflineCityButton(getString(R.string.download_hint_map, tabName), position);
				break;
			default: break;
		}

		// The event is sent even when the default case leaves trackingTab empty.
		TrackingData trackingData = new TrackingData("SelectMainTab");
		trackingData.setTab(trackingTab);
		Tracker.track(trackingData);
	}

	@Override public void onResume() {
		super.onResume();

		// for on my guide creation we need to handle the case in which you may navigate back and there may have been a change in your guides
		if (mMyGuideID == null) {
			List<GuideModel> guideList = ContentManager.getInstance().getPartialUserGuidesForCity(mCityID);
			mMyGuideID = guideList.isEmpty() ? null : guideList.get(0).getID();
			if (mMyGuideID != null) {
				// resetMyGuideDetailFragment is empty in this class, but the new ID still reaches
				// tab fragments created later.
				resetMyGuideDetailFragment(mMyGuideID);
			}
		}
	}

	private void setSelectedSidebar(int currentItemNumber)
	{
		// Only the highlight changes here; notifyDataSetChanged makes the list redraw its rows.
		ListView sidebarNavigation = (ListView) findViewById(R.id.sidebar_navigation);
		if (sidebarNavigation != null) {
			SidebarNavigationAdapter sidebarNavigationAdapter = (SidebarNavigationAdapter) sidebarNavigation.getAdapter();
			if (sidebarNavigationAdapter != null)
			{
				sidebarNavigationAdapter.setActiveTab(currentItemNumber);
				sidebarNavigationAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Nested tab fragments would not otherwise receive results started from inside them.
		FragmentUtils.callOnActivityResultOnAllNestedFragments(this, requestCode, resultCode, data);
	}

	@Override
	public void setCurrentTab(int tab, boolean smoothScroll) {
		if (mFragmentContainer != null) {
			// The tab is recorded in both branches, so getCurrentTab reflects the request even
			// before any fragment exists.
			mInitialTab = tab;
			final StayCityCollectionPagerAdapter.TabletPage page = StayCityCollectionPagerAdapter.TabletPage.values()[tab];

			// The page name is both the lookup tag and the tag used in replace below; because
			// replace removes the previous tab, this normally finds a fragment only when the
			// visible tab is chosen again.
			final Fragment f = getChildFragmentManager().findFragmentByTag(page.toString());
			// Re-selecting the visible tab adds no transaction and only closes its open drawers.
			if (f != null && f.getView() != null) {
				// just close all the drawers!
				ColumnDrawerLayout drawerLayout = (ColumnDrawerLayout) f.getView().findViewById(R.id.drawer_layout);
				if (drawerLayout != null) {
					drawerLayout.closeAllVisibleDrawers();
				}
			} else {
				// instantiate the fragment that represent this tab
				Fragment newFragment = StayCityCollectionPagerAdapter.getFragmentForItemForTablet(page, mCityID, mMyGuideID, mInitialFeaturedGuideID, true /* isMyGuideProxyView */);
				// use the view fragment id to replace the fragment here
				FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
				// Not added to the back stack, so Back does not undo tab switches.
				fragmentTransaction.replace(R.id.fragment_container, newFragment, page.toString());
				fragmentTransaction.commit();

			}

			// The shared image cache is cleared on every call, including re-selection of the same
			// tab.
			StayApplication.mImageDownloader.clearCache();
		} else {
			// Without a view only the index is stored; onActivityCreated later calls setCurrentTab
			// with it and shows that tab.
			mInitialTab = tab;
		}
	}

	public int getCurrentTab() {
		return mInitialTab;
	}

	@Override
	public void resetMyGuideDetailFragment(String guideID) {
		// we have no view to reset
	}

	@Override //We don't care here
	public void updateMyGuideID(String guideID) {	}


	@Override //We don't care here
	public void disableSwipe() { }

	@Override //We don't care here
	public void enableSwipe() { }


	@Override public void onDestroy() {
		if (mBroadcastManager != null) {
			// The receiver is removed before super.onDestroy so no broadcast reaches a destroyed
			// fragment.
			mBroadcastManager.unregisterReceiver(mSidebarBroadcastReceiver);
		}

		super.onDestroy();
	}

	private void updateSelectedMyGuideID(Intent intent) {
		// Only broadcasts for this city change the guide, and a missing ID extra leaves the
		// current one unchanged.
		if (mCityID != null && mCityID.equals(intent.getStringExtra("com.solrebex.content.CITY_ID"))) {
			String id = intent.getStringExtra("com.solrebex.content.ID");
			if (id != null) {
				mMyGuideID = id;
			}
		}
	}

	private void registerSidebarReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.solrebex.event.ADD_PLACE_TO_GUIDE");
		intentFilter.addAction("com.solrebex.event.PER_CITY_SELECTED_GUIDE_CHANGED");
		intentFilter.addAction("com.solrebex.downloader.START");

		mSidebarBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// This extra is only checked for the download-start action; the guide-change
				// action carries its city under a different key.
				String cityID = intent.getStringExtra("com.solrebex.downloader.CITY_ID");

				if ("com.solrebex.event.ADD_PLACE_TO_GUIDE".equals(action)) {
					showAddToGuideAnimation();
				} else if ("com.solrebex.event.PER_CITY_SELECTED_GUIDE_CHANGED".equals(action)) {
					updateSelectedMyGuideID(intent);
				} else if ("com.solrebex.downloader.START".equals(action)) {
					// if the city download has started hide the tooltip
					if (cityID != null && cityID.equals(mCityID)) {
						hideToolTipForOfflineCityButton();
					}
				}
			}
		};

		// A local broadcast manager keeps these events inside the app process.
		mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		mBroadcastManager.registerReceiver(mSidebarBroadcastReceiver, intentFilter);
	}

	private void showAddToGuideAnimation() {
		FrameLayout fl = (FrameLayout)findViewById(R.id.frame_container);
		if (fl != null) {
			// The animation needs both the outer frame and the sidebar inside it, and it targets
			// the my-guide row.
			ListView sidebar = (ListView)fl.findViewById(R.id.sidebar_navigation);
			if (sidebar != null) {
				AddToGuideToast.animate(getActivity(), fl, sidebar, StayCityCollectionPagerAdapter.TabletPage.MYGUIDE_TAB.ordinal());
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		// forward onBackPressed to the appropriate tab container
		final FragmentManager fragmentManager = getChildFragmentManager();
		List<Fragment> fragments = fragmentManager.getFragments();
		OnBackPressedListener backPressedListener = null;
		// When several child fragments implement the listener, the last one in the list handles
		// the event.
		for (Fragment fragment : fragments) {
			if (fragment instanceof OnBackPressedListener) {
				backPressedListener = (OnBackPressedListener) fragment;
			}
		}
		// Returns false when no child listener exists or the chosen child declines the event.
		return (backPressedListener != null) && backPressedListener.onBackPressed();
	}
	private void showToolTipForOfflineCityButton(String msg, int position)
	{
		// tooltip is already shown
		if(ContentManager.getInstance().getCityDownloadHintShown(position))
			return ;
		// show the tooltip only if the city is not offline yet
		if(ContentManager.getInstance().isCityAvailableOffline(mCityID))
			return;
		// a tooltip has already been created
		if(mToolTipOfflineCityHandler!=null)
			return ;
		// show this message only to logged-in users
		if(!ContentManager.getInstance().isLoggedIn())
			return;
		// if message is null return
		if(msg == null)
			return ;



		// The tooltip is anchored to the download button's holder, and the hint is only marked as
		// shown if that holder exists.
		View holderView = findViewById(R.id.download_holder);
		if  (holderView != null) {
			View.OnClickListener buttonClickListener = new View.OnClickListener() {
				public void onClick(View view) {
					hideToolTipForOfflineCityButton();
				}
			};

			// Clicking the tooltip button only hides it.
			mToolTipOfflineCityHandler = ToolTipUtils.addTooTip(getActivity(),
					holderView,
					msg,
					getResources().getString(R.string.download_hint_guides), // use the guide string (same in both places)
					Gravity.TOP | Gravity.RIGHT,
					buttonClickListener);
			// The flag is stored per tab position, so the guides and map hints are each shown
			// once, independently.
			ContentManager.getInstance().setCityDownloadHintShown(true, position);
		}
	}
	private void hideToolTipForOfflineCityButton() {
		if (mToolTipOfflineCityHandler != null) {
			// cleanUp removes the tooltip but keeps the field set, so later calls to show it
			// return early.
			mToolTipOfflineCityHandler.cleanUp();
		}
	}
}
