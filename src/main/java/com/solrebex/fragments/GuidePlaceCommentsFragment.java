/*
 * Shows the comments on one place of a guide and lets the user post a new one through the
 * CommentsComponent in the layout. IDs for city, guide, place and place type come from the
 * arguments, and saved state fills only those that are missing. Once the activity is created, a
 * local receiver is registered and the comments are loaded. After that, fetch broadcasts for this
 * place or its guide turn the progress indicator on and off and reload the comments when a fetch
 * succeeds.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrebex.DeviceUtils;
import com.solrebex.R;
import com.solrebex.ToolbarUtils;
import com.solrebex.Utils;
import com.solrebex.components.CommentsComponent;
import com.solrebex.content.ContentManager;
import com.solrebex.models.PlaceModel;

public class GuidePlaceCommentsFragment extends StayListFragment implements CommentsComponent.CommentsListener {
	
	private String mPlaceID;
	private String mGuideID;
	private String mPlaceType;
	
	/**
	 * Kept past onDestroyView: onDestroy releases them, and registerReceiver drops an earlier
	 * receiver before creating a new one.
	 */
	BroadcastReceiver mBroadcastReceiver = null;
    LocalBroadcastManager mBroadcastManager = null;
	protected String mCityID;
	public static final GuidePlaceCommentsFragment newInstance(    String cityID, String guideID, String placeID, String placeType) {

		GuidePlaceCommentsFragment fragment = new GuidePlaceCommentsFragment();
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View fragmentView = inflater.inflate(R.layout.comments_fragment, container, false);
        mCityID = getArguments().getString("com.solrebex.city_id");
		mGuideID = getArguments().getString("com.solrebex.guide_id");
		mPlaceID = getArguments().getString("com.solrebex.place_id");
		mPlaceType = getArguments().getString("com.solrebex.place_type");
                
		// Saved values fill only the IDs that the arguments lack, so the arguments win whenever
		// both hold a value.
		if(savedInstanceState != null) {
			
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

        CommentsComponent commentsComponent = (CommentsComponent) fragmentView.findViewById(R.id.comment_edit_bar);
        // Without this view nothing is initialised here, and updatePlaceComments does nothing.
        if (commentsComponent != null) {
            commentsComponent.init(mCityID, 0);
            commentsComponent.setCommentsListener(this);
        }
        // Set up the toolbar with the comments title
        if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
            // Runs only when an AppCompatActivity hosts the fragment; the fourth argument is true
            // on phones and false on tablets.
            Toolbar toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);
            ToolbarUtils.handleToolbarOnCreate((AppCompatActivity) getActivity(),
                    getString(R.string.comments_title),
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
	
	protected void registerReceiver() {
        // Drop a receiver left from an earlier view before creating a new one
        if (mBroadcastManager != null && mBroadcastReceiver != null) {
            mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        }
    	
        // Register for guide and place fetch state changes to update the UI
    	IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrebex.content.GUIDE_FETCHING");
        filter.addAction("com.solrebex.content.GUIDE_CHANGED");
        filter.addAction("com.solrebex.content.GUIDE_FAILED");
        filter.addAction("com.solrebex.content.PLACE_FETCHING");
        filter.addAction("com.solrebex.content.PLACE_CHANGED");
        filter.addAction("com.solrebex.content.PLACE_FAILED");
        
        // Create the receiver
        mBroadcastReceiver = new BroadcastReceiver() {		
    		@Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The ID extra defaults to an empty string, so a broadcast without one fails every
                // equals test and is ignored, as are events for other places or guides.
                String id = Utils.getStringExtra(intent, "com.solrebex.content.ID", "");
                // FETCHING shows progress, FAILED hides it, and CHANGED hides it and reloads the
                // comments, whether the event names the place or its guide.
                if ("com.solrebex.content.PLACE_FETCHING".equals(action) && id.equals(mPlaceID)) {
                	showProgress();
                } 
                else if ("com.solrebex.content.PLACE_CHANGED".equals(action) && id.equals(mPlaceID)) {
                	hideProgress();
                	updatePlaceComments();
                } 
                else if ("com.solrebex.content.PLACE_FAILED".equals(action) && id.equals(mPlaceID)) {                	
                	hideProgress();                	
                }
                else if ("com.solrebex.content.GUIDE_FETCHING".equals(action) && id.equals(mGuideID)) {
                	showProgress();
                } 
                else if ("com.solrebex.content.GUIDE_CHANGED".equals(action) && id.equals(mGuideID)) {
                	hideProgress();
                	updatePlaceComments();
                } 
                else if ("com.solrebex.content.GUIDE_FAILED".equals(action) && id.equals(mGuideID)) {                	
                	hideProgress();                	
                }
            }
        };	
    	
        // Register local receivers
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
    }
	
    /**
     * Reads the place's comments from ContentManager on each call and replaces the component's
     * adapter; it does nothing without a place ID or the component.
     */
    public void updatePlaceComments() {
        CommentsComponent commentEditBar =  (CommentsComponent) findViewById(R.id.comment_edit_bar);
        if (commentEditBar != null && mPlaceID != null) {
            commentEditBar.setAdapter(ContentManager.getInstance().getCommentsForPlace(mPlaceID));
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered before the first load, so a CHANGED event that comes after it still reloads
        // the comments.
        registerReceiver();

        CommentsComponent commentEditBar =  (CommentsComponent) findViewById(R.id.comment_edit_bar);
        if (mPlaceID != null && commentEditBar != null) {
            // The editor hint names the place when ContentManager returns one; otherwise the
            // layout's own hint stays.
            PlaceModel place = ContentManager.getInstance().getPlaceBlocking(mCityID, mPlaceID);
            if(place != null) {
	       		 commentEditBar.setEditorHint(getString(R.string.edit_bar_hint, place.getName()));
            }
        }
        updatePlaceComments();
    }

    @Override
    public void onMoreCommentsClicked() {
        // Not used
    }

    @Override
    public void onCommentPosted(String userComment) {
        // getUser() is used before the ID check, so a user must be available whenever a comment is
        // posted. The list is not refreshed here; only a matching CHANGED broadcast reloads it.
        String userName = ContentManager.getInstance().getUser().getFirstName();
        if (mCityID != null && mGuideID != null && mPlaceID != null) {
            ContentManager.getInstance().createPlaceComment(mCityID, mGuideID, mPlaceType, mPlaceID, userName, userComment);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBroadcastManager != null) {
            mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
            // Cleared so that the null check in registerReceiver does not unregister the same
            // receiver twice.
            mBroadcastManager = null;
            mBroadcastReceiver = null;
        }
    }
}
