/*
 * Shows one city as a tabbed screen: a pager of city sections with a tab strip, and a toolbar with
 * a search action and a download button. onCreate resolves the city and guide IDs from the
 * arguments, falls back to the first partial user guide, restores saved IDs, may schedule a
 * delayed download prompt on phones, and registers a local receiver for download events.
 * onCreateView builds the adapter and toolbar, and onActivityCreated binds the tabs to the pager
 * and selects a tab. mInitialTab holds a requested tab until the pager can take it. onDestroy
 * cancels the pending prompt and unregisters the receiver.
 */
package com.solrebex.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solrebex.DeviceUtils;
import com.solrebex.FragmentUtils;
import com.solrebex.R;
import com.solrebex.StayHandlers;
import com.solrebex.ToolbarUtils;
import com.solrebex.activities.CityActivity;
import com.solrebex.activities.DownloadPromptDialogActivity;
import com.solrebex.adapters.StayCityCollectionPagerAdapter;
import com.solrebex.components.DownloadButton;
import com.solrebex.components.ViewPagerEx;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.util.List;

/**
 * A {@link CityBaseFragment} subclass.
 */
public class CityFragment extends CityBaseFragment implements
        ViewPager.OnPageChangeListener,
        View.OnClickListener {

    /**
     * Read from the arguments in onCreate, or from saved state when the arguments gave none; keys
     * every content lookup and filters the download broadcasts.
     */
    private String mCityID = null;
    /**
     * Guide ID handed to the pager adapter; stays null when none was given and the city has no
     * partial user guides.
     */
    private String mMyGuideID = null;
    /**
     * Tab to select once the pager exists, or a requested page that was out of range;
     * getCurrentTab returns it while there is no pager.
     */
    private int mInitialTab = StayCityCollectionPagerAdapter.Page.PLACES_TAB.ordinal();
    private ViewPagerEx mViewPager = null;
    private TabLayout mTabLayout = null;

    
    /**
     * Runs the delayed download prompt; all its pending callbacks are cleared in onDestroy.
     */
    private Handler mHandler = new Handler();
    
    /**
     * Set together by registerReceiver and used by onDestroy to unregister.
     */
    BroadcastReceiver mBroadcastReceiver = null;
    LocalBroadcastManager mBroadcastManager = null;
    
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment CityFragment.
     */
    public static CityFragment newInstance(String cityID, String guideID, String extraGuideID) {
        CityFragment fragment = new CityFragment();

        // The same keys are used for saved state, so onCreate reads arguments and restored values
        // with the same names.
        Bundle args = new Bundle(1);
        args.putString("com.solrebex.city_id", cityID);
        args.putString("com.solrebex.guide_id", guideID);
        args.putString("com.solrebex.extra_guide_id", extraGuideID);
        fragment.setArguments(args);
        return fragment;
    }

    public CityFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Needs the arguments set by newInstance; without them getArguments returns null and this
        // line throws.
        mCityID = getArguments().getString("com.solrebex.city_id");
        mMyGuideID = getArguments().getString("com.solrebex.guide_id");

        CityModel city = ContentManager.getInstance().getCity(mCityID);
        // The prompt is only considered on phones, for a known city that is not stored offline and
        // whose wizard flag is not yet set.
        if ((city != null) && (shouldDisplayDownloadWizard())) {
        	if (!city.getAvailableOffline() && !ContentManager.getInstance().getCityDownloadWizardShown())
                showDownloadWizard();
        }
        
        // Starts a recommended-places fetch for this city each time the fragment is created.
        ContentManager.getInstance().fetchRecommendedPlaces(getActivity(), mCityID, true);

        // A null or empty guide ID falls back to the first partial user guide of the city, or to
        // null if the list is empty.
        if ((mMyGuideID == null) || (mMyGuideID.length()==0)) {
            List<GuideModel> guides = ContentManager.getInstance().getPartialUserGuidesForCity(mCityID);
            mMyGuideID = (guides.isEmpty()) ? null : guides.get(0).getID();
        }

        // A saved city ID only fills a missing argument, but a non-empty saved guide ID overrides
        // both the argument and the fallback, so the guide in use before recreation is kept.
        if (savedInstanceState != null) {
        	if (mCityID == null)
        		mCityID = savedInstanceState.getString("com.solrebex.city_id");
        	
        	String id = savedInstanceState.getString("com.solrebex.guide_id");
        	if ((id != null) && (id.length() > 0))
        		mMyGuideID = id;
        }
        
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // fragment, not its view.
        registerReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putString("com.solrebex.city_id", mCityID);
        outState.putString("com.solrebex.guide_id", mMyGuideID);
        
        // Saved so onActivityCreated can reselect the tab after recreation; before the pager
        // exists this is mInitialTab.
        int tab = getCurrentTab();
        outState.putInt("com.solrebex.tab_number", tab);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.city_fragment, container, false);

        if (view != null) {
            Context context = getActivity();
            // The host must be a CityActivity; any other activity makes this cast throw.
            CityActivity activity = (CityActivity)context;

            // Built with the child fragment manager, so the page fragments are nested inside this
            // fragment.
            StayCityCollectionPagerAdapter pagerAdapter = new StayCityCollectionPagerAdapter(getChildFragmentManager(), mCityID, mMyGuideID, DeviceUtils.isTablet(activity));

            CityModel city = ContentManager.getInstance().getCity(mCityID);
            
        	Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

            // Falls back to the generic city name string when the city is not found.
            ToolbarUtils.handleToolbarOnCreate(activity, (city != null) ? city.getName() : getString(R.string.city_name), toolbar,!DeviceUtils.isTablet(activity), false);
            ToolbarUtils.setActionButton(toolbar, R.id.action_search, this, false);
            
            // Handles a download already running when the view is built, matching what the
            // receiver does on a START broadcast.
            if (ContentManager.getInstance().isDownloadingCity(mCityID)) {
            	ToolbarUtils.showHideActionViews(toolbar, R.id.action_search, false);
            	ToolbarUtils.showHideActionViews(toolbar, R.id.toolbar_title, false);
            }
            
            mTabLayout = (TabLayout) view.findViewById(R.id.tabs);

            if ((toolbar != null) && (context != null) && (context instanceof AppCompatActivity)) {
                RelativeLayout relativeLayout = (RelativeLayout)toolbar.findViewById(R.id.toolbar_items);
                if (relativeLayout != null) {
                	// The action_download view marks the spot: the DownloadButton is inserted at
                	// its index in the same parent, which pushes the placeholder one place later
                	// rather than replacing it.
                	View dButton = relativeLayout.findViewById(R.id.action_download);
                    
                	ViewGroup vg = (ViewGroup)dButton.getParent();
                    int index = vg.indexOfChild(dButton);
                    
                    DownloadButton downloadButton = new DownloadButton(getActivity(), mCityID);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // -1 is the value RelativeLayout uses as TRUE for a rule.
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                    
                    // This fixed ID lets onActivityResult find the toolbar button again.
                    downloadButton.setId(R.id.DOWNLOAD_BUTTON_ID);
                    vg.addView(downloadButton, index, params);
                    
                }
            }

            mViewPager = (ViewPagerEx) view.findViewById(R.id.pager);
            mViewPager.setAdapter(pagerAdapter);
        }
        
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mViewPager != null) {
            // Creates one tab per adapter page, which the loop below gives the custom tab layout.
            mTabLayout.setupWithViewPager(mViewPager);

            int nElements = mTabLayout.getTabCount();
            for (int i = 0; i<nElements; i++) {
                TabLayout.Tab tab = mTabLayout.getTabAt(i);
                if (tab != null) {
                    tab.setCustomView(R.layout.cities_tab);
                }
            }

            // Only the last tab's custom view shows its divider.
            TabLayout.Tab tab = mTabLayout.getTabAt(nElements-1);
            if (tab != null) {
                View customView = tab.getCustomView();
                if (customView != null) {
                    View divider = customView.findViewById(R.id.tab_divider);
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                }
            }

            // When the adapter's data changes, the tabs are rebuilt from its current count and
            // titles, each added without being selected.
            mViewPager.getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();

                    PagerAdapter adapter = mViewPager.getAdapter();
                    if (adapter != null) {
                        mTabLayout.removeAllTabs();

                        int nTabs = adapter.getCount();
                        for (int i=0; i<nTabs; i++) {
                            mTabLayout.addTab(mTabLayout.newTab().setText(adapter.getPageTitle(i)).setCustomView(R.layout.cities_tab), false);
                        }
                    }
                }
            });

            mViewPager.addOnPageChangeListener(this);

            // A saved tab wins over mInitialTab; for example, saved 3 with a four-page adapter
            // selects page 3, while saved 5 is only stored back into mInitialTab.
            int page = (savedInstanceState != null) ? savedInstanceState.getInt("com.solrebex.tab_number", mInitialTab) : mInitialTab;
            setCurrentTab(page, false);
        }
    }

    private void trackTabs(int page) {

        String tabName = "";

        // The page index is looked up in Page.values(), so pages must follow the enum order; an
        // index past the enum's length throws ArrayIndexOutOfBoundsException, and a page not named
        // in the switch is tracked with an empty tab name.
        switch (StayCityCollectionPagerAdapter.Page.values()[page]) {
            case MYGUIDE_TAB: tabName = "My Guides"; break;
            case GUIDES_TAB: tabName = "Guides"; break;
            // The places tab also sends its own view event before the common SelectMainTab event
            // below.
            case PLACES_TAB: {
                tabName = "Places";
                TrackingData trackingData = new TrackingData("ShowPlacesCategoriesView");
                trackingData.setView("PlacesCategoriesView");
                trackingData.setCityID(mCityID);
                Tracker.track(trackingData);
            }; break;
            case CITYMAP_TAB: tabName = "City Map"; break;
        }

        TrackingData trackingData = new TrackingData("SelectMainTab");
        trackingData.setTab(tabName);
        trackingData.setCityID(mCityID);
        Tracker.track(trackingData);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Only when no guide is known yet: picks the first partial guide that may have appeared
        // since onCreate and, if found, resets the adapter's guide detail page.
        if (mMyGuideID == null) {
            List<GuideModel> guides = ContentManager.getInstance().getPartialUserGuidesForCity(mCityID);
            mMyGuideID = (guides.isEmpty()) ? null : guides.get(0).getID();

            if (mMyGuideID != null)
                resetMyGuideDetailFragment(mMyGuideID);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK from the download prompt acts: it clicks the download button's inner
        // view in code, so accepting the prompt starts the same action as tapping the button.
        if (requestCode == DownloadPromptDialogActivity.DOWNLOAD_PROMPT_DIALOG_ACTIVITY_CODE) {
            Activity activity = getActivity();
            switch (resultCode) {
                case Activity.RESULT_OK: {
                    DownloadButton downloadButton;

                    // On phones the button is the toolbar one found by its fixed ID; otherwise it
                    // is the first child of download_holder.
                    if (isDisplayingActionBar()) {
                        downloadButton = (DownloadButton)findViewById(R.id.DOWNLOAD_BUTTON_ID);

                    } else {
                        LinearLayout ll = (LinearLayout)findViewById(R.id.download_holder);
                        downloadButton = (DownloadButton)ll.getChildAt(0);
                    }

                    if (downloadButton != null) {
                        downloadButton.onClick(downloadButton.findViewById(R.id.downloadButton));
                    }
                };
            }
        }
        
    	// Forwarded to the nested fragments for every request code, including the prompt's.
    	FragmentUtils.callOnActivityResultOnAllNestedFragments(this, requestCode, resultCode, data);
    }

    /**
     * The action bar counts as displayed on any device that is not a tablet.
     */
    private boolean isDisplayingActionBar() {
        return (!DeviceUtils.isTablet(getActivity()));
    }

    @Override
    public void setCurrentTab(int page, boolean smoothScroll) {
        // With no pager or adapter yet, or a page outside 0 to count-1, the page is only
        // remembered; onActivityCreated later passes it back here.
        if ((mViewPager == null) || (mViewPager.getAdapter() == null) || (page < 0) || (page >= mViewPager.getAdapter().getCount())) {
            mInitialTab = page;
        } else {
            mViewPager.setCurrentItem(page, smoothScroll);
        }
    }
    
    public int getCurrentTab() {
    	return (mViewPager != null) ? mViewPager.getCurrentItem() : mInitialTab;
    }

    @Override
    public void resetMyGuideDetailFragment(String guideID) {
        // Ignored until the view has set a StayCityCollectionPagerAdapter on the pager.
        if ((mViewPager != null) && (mViewPager.getAdapter() instanceof StayCityCollectionPagerAdapter)) {
            ((StayCityCollectionPagerAdapter)mViewPager.getAdapter()).resetMyGuideDetailFragment(guideID);
        }
    }

    @Override
    public void updateMyGuideID(String guideID) {
        if ((mViewPager != null) && (mViewPager.getAdapter() instanceof StayCityCollectionPagerAdapter)) {
            ((StayCityCollectionPagerAdapter)mViewPager.getAdapter()).updateMyGuideID(guideID);
        }
    }

    
    @Override
    public void disableSwipe() {
        if (mViewPager != null) {
            mViewPager.disableSwipe();
        }
    }


    @Override
    public void enableSwipe() {
        // Swipe is only re-enabled on phones, while disableSwipe acts on any device.
        if ((mViewPager != null) && (!DeviceUtils.isTablet(getActivity()))) {
            mViewPager.enableSwipe();
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Runs on every selection, including one made by setCurrentTab when it changes the page.
        trackTabs(position);

        if ((mViewPager != null) && (mViewPager.getAdapter() != null) && (mViewPager.getAdapter() instanceof StayCityCollectionPagerAdapter)) {
            AppBarLayout barLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
            if (barLayout != null) {
                // Expands the app bar, with animation, each time a tab is selected.
                barLayout.setExpanded(true, true);
            }

            // The map tab is recognised by the type of fragment the adapter returns for the
            // position, then announced through the cache manager's broadcast.
            Fragment f = ((StayCityCollectionPagerAdapter)mViewPager.getAdapter()).getItem(position);
            if (f != null) {
                if (f instanceof MapFragment) {
                    ContentManager.getInstance().getCacheManager().broadcastChange("com.solrebex.content.CITY_MAP_TAB_SELECTED", null, null);
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
    
    private Runnable showDownloadWizardTask = new Runnable() {
		@Override
		public void run() {
            // Checked again because the flag may have been set during the 2-second delay; it is
            // set before launching, so the prompt is started at most once while the flag stays
            // set.
            if (!ContentManager.getInstance().getCityDownloadWizardShown()) {
            	ContentManager.getInstance().setCityDownloadWizardShown(true);
    			Intent intent = new Intent(getActivity().getApplication(), DownloadPromptDialogActivity.class);
    			intent.putExtra("com.solrebex.city_id", mCityID);
    			// Started with the prompt's request code, which onActivityResult matches to act on
    			// the answer.
    			FragmentUtils.startActivityForResultOnRootFragment(CityFragment.this, intent, DownloadPromptDialogActivity.DOWNLOAD_PROMPT_DIALOG_ACTIVITY_CODE);
    			// Replaces the default activity transition with a fade.
    			getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }			
		}
    };

	private void showDownloadWizard() {
		// Waits 2000 ms after onCreate before trying to show the prompt.
		mHandler.postDelayed(showDownloadWizardTask, 2000L);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A null token removes every pending callback, so a scheduled prompt does not run after
		// the fragment is destroyed.
		mHandler.removeCallbacksAndMessages(null);
		if ((mBroadcastManager != null) && (mBroadcastReceiver != null))
			mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
	}

	private boolean shouldDisplayDownloadWizard() {
        boolean isTablet = DeviceUtils.isTablet(getActivity());
        return (!isTablet);
	}

	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		// Only the search action is handled; clicks on other views do nothing.
		case R.id.action_search: StayHandlers.onSearchClicked(this, mCityID); break;
		}
	}

	/**
	 * Listens for four download actions; each broadcast's city ID extra must equal mCityID, and
	 * any other or missing city ID is ignored.
	 */
	private void registerReceiver() {
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("com.solrebex.downloader.START");
    	filter.addAction("com.solrebex.downloader.DONE");
    	filter.addAction("com.solrebex.downloader.CANCELED");
    	filter.addAction("com.solrebex.downloader.FAILED");
	    
		mBroadcastReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	String action = intent.getAction();
	        	String cityID = intent.getStringExtra("com.solrebex.downloader.CITY_ID");
	        	if ((mCityID != null) && (cityID != null) && mCityID.equals(cityID)) {
		        	// START hides the search action and the title, and CANCELED, FAILED or DONE
		        	// shows them again.
		        	if ("com.solrebex.downloader.START".equals(action)) {
		            	Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		            	ToolbarUtils.showHideActionViews(toolbar, R.id.action_search, false);
		            	ToolbarUtils.showHideActionViews(toolbar, R.id.toolbar_title, false);
		        	} else if ("com.solrebex.downloader.CANCELED".equals(action) ||
		        			"com.solrebex.downloader.FAILED".equals(action) ||
		        			"com.solrebex.downloader.DONE".equals(action)) {
		            	Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		            	ToolbarUtils.showHideActionViews(toolbar, R.id.action_search, true);
		            	ToolbarUtils.showHideActionViews(toolbar, R.id.toolbar_title, true);
		        	}
	        	}
	    	}
	    };
	    
	    // The local broadcast manager delivers only broadcasts sent within this app's process.
	    mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
	    mBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
    }

}
