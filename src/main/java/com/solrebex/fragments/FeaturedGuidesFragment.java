/*
 * Lists a city's guides in a RecyclerView whose RecyclerViewMergeAdapter stacks a city image
 * header, the user's favourite guides, one labelled section per guide grouping or, when no
 * grouping has guides and the city is available offline, a plain featured list without the
 * favourites, then a bottom spacer. onCreate reads the city ID from the arguments, falling back to
 * saved state, and onCreateView builds the header, registers a local broadcast receiver and starts
 * a fetch through ContentManager. The receiver shows progress on CITY_FETCHING and on CITY_CHANGED
 * rebuilds the adapter, guarded by mLoadGuide, and refreshes the partner banner in the header. The
 * receiver is unregistered in onDestroyView, and a tapped guide is tracked and handed to
 * StayHandlers.
 */
package com.solrebex.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.StayHandlers;
import com.solrebex.Utils;
import com.solrebex.adapters.GuideRecyclerAdapter;
import com.solrebex.adapters.GuideRecyclerBaseAdapter;
import com.solrebex.components.PartnerBanner;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideGroupingModel;
import com.solrebex.models.GuideModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.util.List;

import me.mvdw.recyclerviewmergeadapter.adapter.RecyclerViewMergeAdapter;

/**
 * A Fragment displaying the featured guides of a city.
 */
public class FeaturedGuidesFragment extends StayDragToRefreshFragment implements OnItemClickListener<GuideModel> {
    /**
     * Broadcast receiver providing callbacks for state changes for cities, et al.
     */
    private BroadcastReceiver mBroadcastReceiver = null;

    /**
     * The local broadcast manager to set mBroadcastReceiver on.
     */
    private LocalBroadcastManager mBroadcastManager = null;

    /**
     * The city ID to operate on, if it's not set this fragment is essentially useless.
     */
    private String mCityID = "";

    /**
     * Header inflated in onCreateView when the city is cached; it is the first row of each rebuilt
     * merge adapter and holds the partner banner, and stays null when the city was not cached.
     */
    private View mImageHeader;

    /**
     * We need a flag to determine if we need to reload the adapter with updated guide data
     * or if this is a change in the partner banner.
     */
    boolean mLoadGuide;

    /**
     * Fetch the city content data for rendering the UI.
     */
    private void updateContent() {
        // Only starts the fetch; the list is rebuilt when the receiver handles CITY_CHANGED.
        ContentManager manager = ContentManager.getInstance();
        manager.fetchCityDetails(mCityID);

        updatePartnerBanner();
    }

    public FeaturedGuidesFragment() {
        super();
        // Starts true so the first CITY_CHANGED builds the list.
        mLoadGuide = true;
    }

    /**
     * Factory method for the {@link com.solrebex.fragments.FeaturedGuidesFragment}.
     *
     * @param cityID The city ID.
     * @return FeaturedGuidesFragment instance.
     */
    public static final FeaturedGuidesFragment newInstance(String cityID) {
        FeaturedGuidesFragment fragment = new FeaturedGuidesFragment();

        // Assign the args.
        Bundle args = new Bundle(1);
        // The same key is read in onCreate and written in onSaveInstanceState.
        args.putString("com.solrebex.city_id", cityID);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore the city ID, check first in our argument and then in the instance state.
        mCityID = getArguments().getString("com.solrebex.city_id");
        // Saved state is consulted only when the arguments carry no city ID.
        if (savedInstanceState != null && mCityID == null) {
            mCityID = savedInstanceState.getString("com.solrebex.city_id");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate recover the city ID after the fragment is recreated.
        outState.putString("com.solrebex.city_id", mCityID);
    }

    /**
     * Register needed broadcast receivers.
     */
    private void registerReceiver() {
        // Register a receiver that gets notified when new content has arrived, or changes have happened.
        IntentFilter stateChangeIntents = new IntentFilter();
        // Only these four actions reach onReceive; each branch below handles one of them.
        stateChangeIntents.addAction("com.solrebex.content.CITY_FETCHING");
        stateChangeIntents.addAction("com.solrebex.content.CITY_CHANGED");
        stateChangeIntents.addAction("com.solrebex.content.USER_CHANGED");
        stateChangeIntents.addAction("com.solrebex.content.PARTNERS_CHANGED");

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.solrebex.content.CITY_FETCHING".equals(action)) {
                    showProgress();
                } else if ("com.solrebex.content.CITY_CHANGED".equals(action)) {
                    hideProgress();
                    // updateAdapter sets the flag back to true when it ends.
                    if (mLoadGuide) {
                        mLoadGuide = false;
                        updateAdapter();
                    }
                    updatePartnerBanner();
                } else if ("com.solrebex.content.USER_CHANGED".equals(action)) {
                    // A user change refetches city details and refreshes the banner, which leads
                    // back to a CITY_CHANGED rebuild.
                    updateContent();
                } else if ("com.solrebex.content.PARTNERS_CHANGED".equals(action)) {
                    updatePartnerBanner();
                }
            }
        };

        // Needs an attached activity, so registration happens from onCreateView.
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mBroadcastReceiver, stateChangeIntents);
    }

    /**
     * Rebuilds the whole list from scratch into a new merge adapter; if the RecyclerView or the
     * cached city is missing nothing changes, but the flag is still reset at the end.
     */
    private void updateAdapter() {


        RecyclerView rv = (RecyclerView) findViewById(R.id.recycler_view);

        if (rv != null) {
            CityModel currentCity = ContentManager.getInstance().getCity(mCityID);

            if (currentCity != null) {
                List<String> groupingIds = currentCity.getGuideGroupingIDs();
                boolean editorChoice = false;
                // editorChoice is fixed to false here, and the sync state read with it is passed
                // to every guide adapter as offline.
                boolean offline = ContentManager.getInstance().isSyncEnabled(mCityID, editorChoice);
                Activity activity = getActivity();
                RecyclerViewMergeAdapter mergeAdapter = new RecyclerViewMergeAdapter();
                rv.setAdapter(mergeAdapter);

                if(mImageHeader != null) {
                    mergeAdapter.addView(mImageHeader);
                }

                // displayHeading stays true only for the first label, which gets extra margins in
                // inflateListLabel; displayCityList is cleared once any grouping shows guides.
                // Example: favourites plus two non-empty groupings give a spaced favourites label,
                // two plain grouping labels and no full list.
                boolean displayHeading = true;
                boolean displayCityList = true;

                // Check for Favorite list
                List<GuideModel> favoriteList = ContentManager.getInstance().getPartialFavoriteGuidesForCity(mCityID);
                if(favoriteList != null && !favoriteList.isEmpty() && activity != null) {

                    GuideRecyclerAdapter adapter = new GuideRecyclerAdapter(favoriteList, mCityID, offline, GuideRecyclerBaseAdapter.DisplayMode.USE_MODEL_HINT, editorChoice);
                    adapter.setItemClickListener(FeaturedGuidesFragment.this);

                    View heading = inflateListLabel(rv, getResources().getString(R.string.favorite_guide), displayHeading);
                    mergeAdapter.addView(heading);
                    mergeAdapter.addAdapter(adapter);
                    displayHeading = false;

                }

                // Check for guidelist
                if(groupingIds != null && !groupingIds.isEmpty()) {

                    // Get GuideGrouping for each entry in the list
                    for(String guideGroupingId: groupingIds) {
                        // Groupings are fetched one by one in list order; one that comes back null
                        // or with no guides adds nothing.
                        GuideGroupingModel guideGroupingModel = ContentManager.getInstance().getGuideGroupingBlocking(mCityID, guideGroupingId);

                        if(guideGroupingModel != null ) {
                            List<GuideModel> guidesList = guideGroupingModel.getGuideList();

                            // Once a grouping is shown, the full guide list is skipped
                            if(guidesList != null && !guidesList.isEmpty() && activity != null) {
                                GuideRecyclerAdapter adapter = new GuideRecyclerAdapter(guidesList, mCityID, offline, GuideRecyclerBaseAdapter.DisplayMode.USE_MODEL_HINT, editorChoice);
                                adapter.setItemClickListener(FeaturedGuidesFragment.this);

                                View heading = inflateListLabel(rv, guideGroupingModel.getName(), displayHeading);
                                mergeAdapter.addView(heading);
                                mergeAdapter.addAdapter(adapter);

                                displayHeading = false;
                                displayCityList = false;
                            }


                        }
                    }

                }

                // If no grouping was shown, fall back to the full featured guide list
                if(displayCityList && currentCity!= null && currentCity.getAvailableOffline() && activity != null) {
                    // This fallback section has no label, and favourites are removed by equality.
                    // Example: featured A, B, C with favourite B leaves A and C.
                    List<GuideModel> guideList = ContentManager.getInstance().getPartialFeaturedGuidesForCity(mCityID);
                    if(favoriteList != null && !favoriteList.isEmpty()) {
                        guideList.removeAll(favoriteList);
                    }

                    GuideRecyclerAdapter adapter = new GuideRecyclerAdapter(guideList, mCityID, offline, GuideRecyclerBaseAdapter.DisplayMode.USE_MODEL_HINT, editorChoice);
                    adapter.setItemClickListener(FeaturedGuidesFragment.this);
                    mergeAdapter.addAdapter(adapter);
                }

                // The spacer is always the last row; notifyDataSetChanged runs after every section
                // is added.
                mergeAdapter.addView(getFooterMargin());
                mergeAdapter.notifyDataSetChanged();
            }

        }

        // Allow the next city change to reload the adapter.
        mLoadGuide = true;
    }

    /**
     * The label text is parsed as HTML; with updateLayoutParams true it gets marginBase on the
     * left, top and right and marginBaseEighth at the bottom.
     */
    private View inflateListLabel(ViewGroup parent, String label, boolean updateLayoutParams) {
        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View heading = mInflater.inflate(R.layout.guide_grouping_names, parent, false);

        if(heading != null) {
            TextView titleView = (TextView)heading.findViewById(R.id.title_text);
            if(titleView != null) {
                titleView.setText(Html.fromHtml(label));
                if(updateLayoutParams) {
                    RelativeLayout.LayoutParams RelParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    RelParam.setMargins(getResources().getDimensionPixelSize(R.dimen.marginBase), getResources().getDimensionPixelSize(R.dimen.marginBase), getResources().getDimensionPixelSize(R.dimen.marginBase), getResources().getDimensionPixelSize(R.dimen.marginBaseEighth));
                    titleView.setLayoutParams(RelParam);
                }

            }
        }

        return heading;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null inflation result skips receiver registration and the content fetch.
        View result = inflater.inflate(R.layout.fragment_featured_guide, container, false);
        if (result == null) {
            return null;
        }

        // Header and layout manager are set up only when the city is already cached.
        CityModel city = ContentManager.getInstance().getCity(mCityID);
        if(city != null) {
            RecyclerView rv = (RecyclerView) result.findViewById(R.id.recycler_view);
            // The layout manager is set only once, so a RecyclerView that already has one keeps
            // it.
            inItRecyclerAdapter(rv);

            // Update Header Image
            mImageHeader = inflater.inflate(R.layout.featured_guides_cityimage, rv, false);
            if(mImageHeader != null) {
                ImageView header = (ImageView) mImageHeader.findViewById(R.id.featured_guides_image);
                // Loads the city's secondary image from its URL or local file at display width,
                // passing the city's sync state.
                StayApplication.mImageDownloader.download(
                        city.getSecondaryImage(),
                        header, true, 0, 0,
                        city.toLocalFile(city.getSecondaryImage()), Utils.displayWidth(getActivity()), -1, ContentManager.getInstance().isSyncEnabled(mCityID, false), false);

                TextView textView = (TextView)mImageHeader.findViewById(R.id.city_guides_title);

                if(textView!= null) {
                    textView.setText(getString(R.string.city_guides, city.getName()));
                }
            }
        }



        // Register to state changes.
        registerReceiver();

        // Runs after registration so the receiver is already listening when the fetch starts.
        updateContent();
        return result;
    }

    private void inItRecyclerAdapter(RecyclerView rv) {
        // A vertical LinearLayoutManager gives one scrolling column for all merged sections.
        if(rv != null &&  rv.getLayoutManager() == null) {
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            rv.setLayoutManager(layoutManager);
        }
    }


    @Override
    public void onDestroyView() {
        // mBroadcastManager stays null when onCreateView returned early, and then there is nothing
        // to unregister.
        if (mBroadcastManager != null) {
            mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        }
        super.onDestroyView();

    }

    @Override
    public void onItemClick(View v, GuideModel data) {
        // A null guide is ignored; otherwise the tracking event is sent before the guide is
        // opened.
        if (data != null) {
            TrackingData trData = new TrackingData("SelectFeaturedGuide");
            trData.setView("FeaturedGuideListView");
            trData.setCityID(mCityID);
            trData.setGuideID(data.getID());
            Tracker.track(trData);
            StayHandlers.onGuideSelected(getActivity(), data);
        }
    }

    private View getFooterMargin() {
        // A plain view with a minimum height of marginBaseDouble keeps space below the last
        // section.
        View footerMargin = new View(getActivity());
        footerMargin.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.marginBaseDouble));
        return footerMargin;
    }

    @Override
    public void onRefresh() {
        // Refresh only refetches; the list itself is rebuilt by the receiver on CITY_CHANGED.
        updateContent();
    }

    private void updatePartnerBanner() {
        // Get the activity, may be null.
        Activity activity = getActivity();
        // Before attach or without a header there is no banner to update.
        if (activity == null || mImageHeader == null) {
            // We're not here yet.
            return;
        }

        // The banner lives inside the image header, so it is found there rather than in the
        // fragment's root view.
        PartnerBanner partnerBanner = (PartnerBanner) mImageHeader.findViewById(R.id.partner_banner_holder);
        if(partnerBanner != null) {
            partnerBanner.updatePartnerBanner();
        }
    }

}
