/*
 * Shows the reviews of one place in a full, read-only ReviewsComponent under a toolbar titled with
 * the reviews string. The IDs come from the arguments, saved state fills any that are missing, and
 * all four are written back on save. The reviews are read from ContentManager once, when the
 * activity is created. No broadcasts are handled here, so later content changes do not reload
 * them.
 */
package com.solrebex.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrebex.DeviceUtils;
import com.solrebex.R;
import com.solrebex.ToolbarUtils;
import com.solrebex.components.ReviewsComponent;
import com.solrebex.content.ContentManager;

public class GuidePlaceReviewsFragment extends StayListFragment {
	
	protected String mCityID;
	private String mGuideID;
	private String mPlaceID;
	private String mPlaceType;
		
	public static final GuidePlaceReviewsFragment newInstance(	String cityID, 
																String guideID, 
																String placeID, 
																String placeType) {

		GuidePlaceReviewsFragment fragment = new GuidePlaceReviewsFragment();
		final Bundle args = new Bundle(2);		
		// Add arguments to fragment
		args.putString("com.solrebex.city_id", cityID);
		args.putString("com.solrebex.guide_id", guideID);		
		args.putString("com.solrebex.place_id", placeID);
		args.putString("com.solrebex.place_type", placeType);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View fragmentView = inflater.inflate(R.layout.reviews_fragment, container, false);
		mCityID = getArguments().getString("com.solrebex.city_id");
		mGuideID = getArguments().getString("com.solrebex.guide_id");
		mPlaceID = getArguments().getString("com.solrebex.place_id");
		mPlaceType = getArguments().getString("com.solrebex.place_type");
                
		// Saved values fill only the IDs that the arguments lack.
		if (savedInstanceState != null) {			
			if(mCityID == null) {
                mCityID = savedInstanceState.getString("com.solrebex.city_id");
            }			
			if(mGuideID == null) {
                mGuideID = savedInstanceState.getString("com.solrebex.guide_id");
            }			
			if(mPlaceID == null) {
				mPlaceID = savedInstanceState.getString("com.solrebex.place_id");
			}			
			if(mPlaceType == null) {
				mPlaceType = savedInstanceState.getString("com.solrebex.place_type");
			}
		}

        // The toolbar is set up only under an AppCompatActivity; the fourth argument is true on
        // phones and false on tablets.
        if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
            Toolbar toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);
            ToolbarUtils.handleToolbarOnCreate((AppCompatActivity) getActivity(),
                    getString(R.string.reviews_title),
                    toolbar,
                    !DeviceUtils.isTablet(getActivity()),
                    false);
        }

		return fragmentView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {		
		outState.putString("com.solrebex.city_id", mCityID);
		outState.putString("com.solrebex.guide_id", mGuideID);		
		outState.putString("com.solrebex.place_id", mPlaceID);
		outState.putString("com.solrebex.place_type", mPlaceType);
		super.onSaveInstanceState(outState);
	}
	
    public void updatePlaceReviews() {
    	// The lookup needs both place ID and place type. The reviews component sits under the
    	// comment_edit_bar ID, and its adapter is replaced on each call.
    	if (mPlaceID!=null && mPlaceType!= null) {
    		ReviewsComponent reviewsComponent =  (ReviewsComponent) findViewById(R.id.comment_edit_bar);
			if (reviewsComponent != null) {				
				reviewsComponent.setIsFullView(true);
				reviewsComponent.setEditable(false);
				reviewsComponent.setAdapter(ContentManager.getInstance().getReviewsForPlace(mPlaceID,mPlaceType,"normal"));
			}
		}
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Progress is hidden before loading because nothing here waits on a fetch; the reviews
        // come straight from ContentManager.
        hideProgress();
        updatePlaceReviews();
    }
}
