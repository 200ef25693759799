/*
 * Shows a city's guides as a list: the user's favorites first, then featured guides that are not
 * already favorites, under a header naming the city. Creating the view asks ContentManager to
 * fetch city details and registers a local receiver. Each CITY_CHANGED broadcast passes the
 * rebuild to a MinDelayedRunner and may open a requested guide, while USER_CHANGED starts another
 * fetch. The receiver and runner belong to the current view and are released in onDestroyView.
 */
package com.solrebex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrebex.MinDelayedRunner;
import com.solrebex.R;
import com.solrebex.StayDrawerHandler;
import com.solrebex.adapters.GuideGridAdapter;
import com.solrebex.components.PicassoScrollListener;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.util.List;

public class FeaturedGuidesGridFragment extends StayListFragment implements OnItemClickListener<GuideModel> {
    private static final String TAG = "FeaturedGuidesGridFragment";

    private String mCityID = "";
    /**
     * ID of a guide to open once city data arrives; it is set to null after opening, so only the
     * first matching update opens it.
     */
    private String mGuideID = null;
    /**
     * Makes sure each ListView gets the city header at most once.
     */
    private boolean mCityTitleAdded = false;

    private MinDelayedRunner mBatch;
    private BroadcastReceiver mBroadcastReceiver = null;
    private LocalBroadcastManager mBroadcastManager = null;

    public static final FeaturedGuidesGridFragment newInstance(String cityID, String guideID) {

        FeaturedGuidesGridFragment f = new FeaturedGuidesGridFragment();
        final Bundle args = new Bundle(1);

        args.putString("com.solrebex.city_id", cityID);
        args.putString("com.solrebex.guide_id", guideID);

        // Add arguments to fragment
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get arguments from bundle, falling back to the saved state for the city
        mCityID = getArguments().getString("com.solrebex.city_id");
        mGuideID = getArguments().getString("com.solrebex.guide_id");

        // The guide ID from saved state replaces the argument even when it is null, so a guide
        // already opened and cleared before saving is not opened again after recreation; the city
        // ID only falls back when the argument is missing.
        if(savedInstanceState != null) {
            if(mCityID == null) {
                mCityID = savedInstanceState.getString("com.solrebex.city_id");
            }
            mGuideID = savedInstanceState.getString("com.solrebex.guide_id");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Add the necessary data to the content manager
        updateContent();
        // A new receiver is registered for each view, and onDestroyView unregisters it.
        registerReceiver();

        return inflater.inflate(R.layout.featured_guides_grid_fragment, container, false   );
    }


    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        outState.putString("com.solrebex.city_id", mCityID);
        outState.putString("com.solrebex.guide_id", mGuideID);
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Add the city title as list header
        createCityTitle(getLayoutInflater(savedInstanceState));
        // Update the contents
        if(mGuideID == null) {
            // With a pending guide ID the list stays empty until a CITY_CHANGED broadcast runs
            // mBatch, which fills it.
            updateAdapter(buildGuides());
        }
    }
    
    @Override
    public void onDestroyView() {
    	resetAdapters();
        // Reset because the next view brings a new ListView that has no header yet.
        mCityTitleAdded = false;
        if (mBroadcastManager != null)
            mBroadcastManager.unregisterReceiver(mBroadcastReceiver);

        if (mBatch != null) {
            mBatch.cleanUp();
        }
    	super.onDestroyView();
    }
    
    private void updateContent() {
        ContentManager contentManager = ContentManager.getInstance();
        contentManager.fetchCityDetails(mCityID);
    }
    
    /**
     * The first call builds the adapter, passing the city's image sync setting from
     * ContentManager, and routes item clicks back to this fragment; later calls only swap in the
     * new list. Setting the adapter to null makes the next call take the full build path.
     */
    protected void updateAdapter(final List<GuideModel> guides) {
        GuideGridAdapter adapter = (GuideGridAdapter) getListAdapter();
        if(adapter == null) {
            boolean imageSyncEnabled = ContentManager.getInstance().isSyncEnabled(mCityID, false);
            adapter = new GuideGridAdapter(getActivity(),
                                           guides, 
                                           mCityID,
                                           imageSyncEnabled);
            adapter.setItemClickListener(this);
            setListAdapter(adapter);
            //add scroll listener so we don't {over} fetch stuff
            getListView().setOnScrollListener(new PicassoScrollListener(getActivity()));
        } else {
            adapter.setGuides(guides);
        }
    }

    /**
     * Featured guides equal to a favorite are dropped before appending: favorites [A, B] and
     * featured [B, C] give [A, B, C]. Both lists from ContentManager are changed in place.
     */
    protected List<GuideModel> buildGuides() {
        final ContentManager cm = ContentManager.getInstance();
        final List<GuideModel> favorites = cm.getPartialFavoriteGuidesForCity(mCityID);
        final List<GuideModel> features = cm.getPartialFeaturedGuidesForCity(mCityID);
        features.removeAll(favorites);
        favorites.addAll(features);
        return favorites;
    }

    protected void resetAdapters() {
        setListAdapter(null);
    }

    private void registerReceiver() {
        // Register for city and user changes
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrebex.content.CITY_CHANGED");
        filter.addAction("com.solrebex.content.USER_CHANGED");

        mBatch = new MinDelayedRunner(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    // If the city was not cached when the view was set up, the header is added
                    // now. The adapter is dropped first because a ListView may need its headers
                    // before an adapter is set, and updateAdapter then builds a fresh one.
                    if (!mCityTitleAdded && ContentManager.getInstance().getCity(mCityID) != null) {
                        resetAdapters();
                        createCityTitle(LayoutInflater.from(getActivity()));
                    }
                    updateAdapter(buildGuides());
                }
            }
        });

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // The rebuild goes through mBatch, while loadGuide checks right away whether the
                // requested guide is now available.
                if ("com.solrebex.content.CITY_CHANGED".equals(action)) {
                    Log.i(TAG, "CONTENT_CITY_CHANGED");
                    mBatch.update();
                    loadGuide();
                } else if ("com.solrebex.content.USER_CHANGED".equals(action)) {
                    Log.i(TAG,  "CONTENT_USER_CHANGED");
                    updateContent();
                }
            }
        };

        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
    }

    private void loadGuide() {
        // A guide that is missing or not featured leaves mGuideID set, so each later CITY_CHANGED
        // tries again.
        if (mGuideID != null && !mGuideID.isEmpty()) {
            final GuideModel guide = ContentManager.getInstance().getAnyGuide(mGuideID);
            if (guide != null && guide.getFeatured()) {
                // Uses the click path so that a guide opened this way is tracked like a tap;
                // onItemClick reads only the guide, so a null container is fine.
                onItemClick(null, guide);
                //Clear guide id here so that we don't perform this logic when user nav back
                mGuideID = null;
            }
        }
    }

    protected void createCityTitle(LayoutInflater localInflater) {
        final TextView title = (TextView) localInflater.inflate(R.layout.city_header, null,
                false);

        final CityModel city = ContentManager.getInstance().getCity(mCityID);
        // If the city is not cached yet, no header is added here; a later city update adds it.
        if (city != null && title != null) {
            final String txt = getString(R.string.feature_guides_city_title, city.getName());
            title.setText(Html.fromHtml(txt));
            title.setPadding(getResources().getDimensionPixelSize(R.dimen.marginBaseTriple),
                    getResources().getDimensionPixelSize(R.dimen.marginBaseTriple), 0, 0);

            // Added with no data object and as not selectable, so the header cannot be picked like
            // a guide.
            getListView().addHeaderView(title, null, false);
            mCityTitleAdded = true;
        }
    }

    @Override
    public void onItemClick(View container, GuideModel guide) {
        if (guide != null) {
            TrackingData trackingData = new TrackingData("SelectFeaturedGuide");
            trackingData.setView("FeaturedGuideListView");
            trackingData.setCityID(mCityID);
            trackingData.setGuideID(guide.getID());
            Tracker.track(trackingData);
            StayDrawerHandler.onGuideSelected(this, 0, guide, null);
        }
    }
}
