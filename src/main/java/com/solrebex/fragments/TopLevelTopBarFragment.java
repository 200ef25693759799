/*
 * Top bar of the top-level screen. It holds the city search input as a child fragment, a logo that
 * clears the search, and either a profile button or a sign-up button depending on login state. A
 * local receiver for USER_CHANGED, registered in onCreateView and unregistered in onDestroyView,
 * rebuilds the profile area when the user changes. TopLevelFragment drives it through
 * showSearchInput, doSearch and onBackPressed.
 */
package com.solrebex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.StaySessionManager;
import com.solrebex.activities.CitiesActivity;
import com.solrebex.activities.SettingsMainActivity;
import com.solrebex.api.SessionApi;
import com.solrebex.content.ContentManager;
import com.solrebex.models.UserModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

public class TopLevelTopBarFragment extends StayFragment implements OnBackPressedListener {
    @SuppressWarnings("unused")
	private static final String TAG = "TopLevelTopBarFragment";
    private CitySearchInputFragment mSearchInputFragment;

    // Receiver to register to broadcast notifications
    private BroadcastReceiver mBroadcastReceiver = null;
    private LocalBroadcastManager mBroadcastManager = null;

    public static TopLevelTopBarFragment newInstance() {
        return new TopLevelTopBarFragment();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.top_level_top_bar_fragment, container, false);

        // setupChildFragments must run before setupLogoView because it assigns
        // mSearchInputFragment; with the order reversed, input would be null and the logo would
        // get no click listener.
        registerReceiver();
        setupChildFragments(view);
        setupLoginProfile(view);
        setupLogoView(view, mSearchInputFragment);

        return view;
    }
    
    @Override
	public void onDestroyView() {
        if(mBroadcastManager!=null) {
            mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        }
		super.onDestroyView();
	}

    /**
     * Does nothing once the view is gone, so a late broadcast does not touch destroyed views.
     */
    protected void updateUserProfileInfo() {
        if(getView() != null) {
            setupLoginProfile(getView());
        }
    }
    
    protected void setupChildFragments(View root) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        mSearchInputFragment = CitySearchInputFragment.newInstance();
        ft.replace(R.id.search_input, mSearchInputFragment);

        ft.commit();
    }

    /**
     * The listener is installed only when both the logo view and the search input exist.
     */
    protected void setupLogoView(View root, final CitySearchInputFragment input) {
        // Clicking the logo clears the search input.
        View logo = root.findViewById(R.id.header_logo);
        if (null != logo && input != null) {
            logo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					input.clearSearch();
				}
            });        	
        }


    }
    
    /**
     * Does nothing before the child search input has been created.
     */
    public void doSearch(String text) {
        if (mSearchInputFragment != null) {
        	mSearchInputFragment.doSearch(text);
        }
    }
    
    /**
     * TopLevelFragment calls this from updateAdapters with its online flag, so the input is hidden
     * whenever sync is off.
     */
    public void showSearchInput(boolean show) {
        View input = findViewById(R.id.search_input);
        if (input != null) {
            input.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Exactly one of the sign-up button and the profile view is visible. This runs when the view
     * is created and again on USER_CHANGED, so the two swap when the login state changes.
     */
    protected void setupLoginProfile(View root) {
    	View profile = root.findViewById(R.id.user_profile);
    	View signUp = root.findViewById(R.id.sign_up_button);
    	
    	if (SessionApi.isLoggedIn(getActivity())) {
    		signUp.setVisibility(View.GONE);
    		profile.setVisibility(View.VISIBLE);
    		updateUserProfile(profile);
    	} else {
    		signUp.setVisibility(View.VISIBLE);
    		profile.setVisibility(View.GONE);
    		setupSignUpButton(signUp);
    	}    	
    }
    
    /**
     * The click listener is set even when there is no user; the name and picture are filled only
     * when ContentManager has one.
     */
    protected void updateUserProfile(View profile) {
    	profile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// A ViewSettings tracking event is sent before the settings screen opens.
				TrackingData trackingData = new TrackingData("ViewSettings");
		    	trackingData.setView("CityListView");
				Tracker.track(trackingData);
				
				Intent intent = new Intent(getActivity(), SettingsMainActivity.class);
            	startActivity(intent);
			}
		});
    	    	
    	UserModel user = ContentManager.getInstance().getUser();
    	if (null != user) {        
    		TextView name = (TextView) profile.findViewById(R.id.user_name);
    		if (null != name) {
    			name.setText(user.getFirstName());
    		}
    		
    		ImageView image = (ImageView) profile.findViewById(R.id.user_image);
    		if (null != image) {    
    			// The image size is read at call time, so before layout it can be zero.
    			StayApplication.mImageDownloader.download(user.getImage(), image, true, R.drawable.placeholder_no_user, 0, user.toLocalFile(user.getImage()), 
                        image.getWidth(), image.getHeight(), false, false);
    		}
    	}
    }
    
    /**
     * The current session is logged out first, then CitiesActivity is opened with the signin
     * action and the activities above it are cleared, the same path TopLevelFragment takes on back
     * for a user who is not logged in.
     */
    protected void setupSignUpButton(View signUp) {
    	signUp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				StaySessionManager.logout(getActivity());
            	
                Intent intent = new Intent(getActivity(), CitiesActivity.class);
                intent.setAction("com.solrebex.action.signin");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
			}
		});
        
    }

    private void registerReceiver() {

        // Create the intent filter
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrebex.content.USER_CHANGED");

        // Create an anonymous Intent receiver
        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Handle the intent based on the broadcasted action
                if ("com.solrebex.content.USER_CHANGED".equals(action)) {
                    updateUserProfileInfo();
                }
            }
        };

        // Register the intent receiver
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
    }
    
    @Override
	public boolean onBackPressed() {
		// Back is consumed only to clear a search that has text; with the search already clear,
		// false lets TopLevelFragment continue.
		boolean handled = false;
    	    	
		if (false == mSearchInputFragment.isSearchClear()) {
			mSearchInputFragment.clearSearch();
    		handled = true;
    	}
		
		return handled;
	}
}
