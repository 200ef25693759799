/*
 * Runs the intro animation of the login and signup screens and gives subclasses small view
 * helpers. A Handler-posted runnable and two shared alpha animations form a state machine driven
 * by mTaskID. The runnable fades the background and the middle dots. The listeners of the fade-out
 * and fade-in animations then trigger each other to reveal the button layout and rotate the info
 * captions. An intent carrying an action skips this intro and may show a slide for that action
 * instead. onCreate also fills the suggested brand venue list and the partner banner.
 */
package com.solrebex.activities;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.Utils;
import com.solrebex.adapters.PlaceListAdapter;
import com.solrebex.components.PartnerBanner;
import com.solrebex.content.ContentManager;
import com.solrebex.models.PlaceModel;

import java.util.ArrayList;
import java.util.List;

public class LoginSignupBaseActivity extends StayFragmentActivity{

	/**
	 * Durations in milliseconds. MAX_DELAY_FOR_BACKGROUND spaces the runnable's steps and times
	 * the dots fade-out; the fade-out is switched to MAX_DELAY_FOR_FADE_OUT once the captions
	 * start rotating.
	 */
	private static final int MAX_DELAY_FOR_FADE_IN = 1600;
	private static final int MAX_DELAY_FOR_FADE_OUT = 3000;
	private static final int MAX_DELAY_FOR_BACKGROUND = 360;

	/**
	 * Captions are picked by mTaskID modulo 4. The first change happens when mTaskID is 1, so
	 * signup_caption_2 shows first and signup_caption_1 only appears when mTaskID reaches 4.
	 */
	private final int[] mSignUpCaption = new int[] {
    		R.string.signup_caption_1,
    		R.string.signup_caption_2,
    		R.string.signup_caption_3,
    		R.string.signup_caption_4
    };
	
	/**
	 * Each animation is a single shared instance. Its listener is set once in onCreate and its
	 * duration is changed in place, so every startAnimation call uses whichever duration was set
	 * last.
	 */
	final Animation mFadeIn = new AlphaAnimation( 0.0f, 1.0f);
	final Animation mFadeOut = new AlphaAnimation( 1.0f, 0.0f);
	/**
	 * Step counter. -2 and -1 are runnable steps, 0 means the dots have faded out and the buttons
	 * should appear, and positive values index the caption rotation. It is incremented both by the
	 * runnable and at the end of each fade-out.
	 */
	private int mTaskID = -2;
	private final Handler mHandler = new Handler();
	private final Runnable mRunnable = new Runnable() {

		@Override
		public void run() {

			// The post-increment means the case matches the old value. For example, a run with
			// mTaskID at -2 executes case -2 and leaves mTaskID at -1.
			switch (mTaskID++) {
			case -2:
				//first task: large gradient
				final View splashRoot = findViewById(R.id.splash_root);
				if (splashRoot != null) {
	            	// Animates the background colour from blue to ARGB 0, which is fully
	            	// transparent.
	            	final ObjectAnimator backgroundColorAnimator = ObjectAnimator.ofObject(splashRoot,
	                        "backgroundColor",
	                        new ArgbEvaluator(),
	                        getResources().getColor(R.color.blue),
	                        0);
	                backgroundColorAnimator.setDuration( MAX_DELAY_FOR_BACKGROUND );
	                backgroundColorAnimator.start();
				}
				// Reposts the runnable so the -1 step starts once the colour animation has
				// finished.
				startTimer( MAX_DELAY_FOR_BACKGROUND );				
				break;
			case -1:
				//start fade out the middle dots.
				final View splashMiddle = findViewById(R.id.splash_middle);
				if (splashMiddle != null) {
					// When this fade-out ends, its listener sees mTaskID 0 and reveals the button
					// layout.
					mFadeOut.setDuration( MAX_DELAY_FOR_BACKGROUND );
					splashMiddle.startAnimation(mFadeOut);
				}
				break;
			// Later runs, such as the one onResume posts after an action intent set mTaskID to 0,
			// only increment the counter and start no animation.
			default : // 0, 1, 2 ...
				break;
			}
		}
	};

	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_signup_activity);

        mFadeIn.setDuration( MAX_DELAY_FOR_FADE_IN );
        mFadeIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation a) {
				
			}

			@Override
			public void onAnimationRepeat(Animation a) {
				
			}

			@Override
			public void onAnimationEnd(Animation a) {
						
				final View buttonLayout = findViewById(R.id.button_layout);
				// Only once captions are rotating (mTaskID above 0) does the end of a fade-in
				// start the caption fade-out, whose end in turn sets the next caption.
				if (buttonLayout != null && mTaskID > 0) {
					final TextView textView = (TextView)buttonLayout.findViewById(R.id.info_text);
					if (textView != null) {
						// This replaces the 360 ms duration used for the dots, so each caption
						// fades out over 3 seconds.
						mFadeOut.setDuration( MAX_DELAY_FOR_FADE_OUT );
						textView.startAnimation(mFadeOut);
						textView.setVisibility(View.VISIBLE);

					}
					
				}
			}

		});
        
        mFadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation a) {
				
			}

			@Override
			public void onAnimationRepeat(Animation a) {
				
			}

			@Override
			public void onAnimationEnd(Animation a) {
				
				final View buttonLayout = findViewById(R.id.button_layout);
				if (buttonLayout != null && mTaskID >= 0) {
					// At 0 the fade-out that just ended is the middle dots, so the splash is
					// hidden and the buttons are revealed instead of a caption being changed.
					if (mTaskID == 0) {
						final View splashRoot = findViewById(R.id.splash_root);
						if (splashRoot != null) {
							splashRoot.setVisibility(View.GONE);
						}

						final TextView textView = (TextView)buttonLayout.findViewById(R.id.info_text);
						if (textView != null) {
							// Attaches mFadeIn to the now-visible layout. Its end, with mTaskID
							// already at 1, starts the first caption fade-out.
							buttonLayout.setAnimation( mFadeIn );
							buttonLayout.setVisibility(View.VISIBLE);
						}
								
					}				
					else {					
						final TextView textView = (TextView)buttonLayout.findViewById(R.id.info_text);
						if (textView != null) {
							// For example, with mTaskID 5 the index is 5 % 4 = 1, giving
							// signup_caption_2.
							textView.setText(mSignUpCaption[mTaskID % mSignUpCaption.length]);
							textView.startAnimation( mFadeIn );
						}				

					}
				}
				// Advances the counter even when no views were found, so the next fade-out picks
				// the next caption.
				mTaskID++;
			}
			
		});

        // With an action, the intro is skipped: the counter jumps to 0, the splash is hidden and
        // the buttons show at once.
        if (getIntent() != null && getIntent().getAction() != null) {
        	mTaskID = 0;
			final View splashRoot = findViewById(R.id.splash_root);
			if (splashRoot != null) {
				splashRoot.setVisibility(View.GONE);
			}
			
			final View buttonLayout = findViewById(R.id.button_layout);
			if (buttonLayout != null) {
				buttonLayout.setVisibility(View.VISIBLE);
			}

			// The extra text is inserted into some slide captions in place of their resource
			// fallback.
			setUpLoginSignupActionSlide(getIntent().getAction(), getIntent().getStringExtra("com.solrebex.extra_text"));
        }
        
        // Blocks on place loading inside updateVenueView, or starts a fetch, only when a suggested
        // brand venue exists.
        if(ContentManager.getInstance().hasSuggestedBrandVenue()) {
    		updateVenueView();
        }
        
    	updatePartnerBanner();    	
    }
    
    private void setUpLoginSignupActionSlide(final String action, final String text) {

    	if (action != null) {

    		final String stringToSet;
    		final int drawableID;

	    	// signin, let_me_browse and unknown actions leave the screen unchanged.
	    	switch (action) {
	    	    case "com.solrebex.action.signin":
	    	    	break;
	    	    case "com.solrebex.action.login_signup_favorit_guide":
	    	    	// Cancels any pending runnable. onResume still posts it again later, but with
	    	    	// mTaskID at 0 it falls to the default case.
	    	    	stopTimer();
	    	    	stringToSet = getString(R.string.signup_slide_caption_favorite);
	    	    	drawableID = R.drawable.login_favorite_guide_icon;
	    	    	setUpActionSlide(stringToSet, drawableID);
	    	    	break;
	    	    case "com.solrebex.action.login_signup_add_photo":
	    	    	stopTimer();
	    	    	stringToSet = getString(R.string.signup_slide_caption_add_photo);
	    	    	drawableID = R.drawable.login_add_photo_icon;
	    	    	setUpActionSlide(stringToSet, drawableID);
	    	    	break;
	    	    case "com.solrebex.action.login_signup_create_first_guide":
	    	    	stopTimer();
	    	    	stringToSet = getString(R.string.signup_slide_caption_create_first_guide);
	    	    	drawableID = R.drawable.login_create_guide_icon;
	    	    	setUpActionSlide(stringToSet, drawableID);
	    	    	break;
	    	    case "com.solrebex.action.login_signup_add_place":
	    	    	stopTimer();
	    	    	// Falls back to the generic place string when no extra text was passed. The
	    	    	// review case does the same with the venue string.
	    	    	stringToSet = getString(R.string.signup_slide_caption_add_place, text == null ? getString(R.string.place) : text);
	    	    	drawableID = R.drawable.login_create_guide_icon;
	    	    	setUpActionSlide(stringToSet, drawableID);
	    	    	break;
	    	    case "com.solrebex.action.login_signup_download":
	    	    	stopTimer();
	    	    	stringToSet = getString(R.string.signup_slide_caption_download, text == null ? "" : text);
	    	    	drawableID = R.drawable.login_download_city_icon;
	    	    	setUpActionSlide(stringToSet, drawableID);
	    	    	break;
	    	    case "com.solrebex.action.login_signup_review":
	    	    	stopTimer();
	    	    	stringToSet = getString(R.string.signup_slide_caption_review_venue, text == null ? getString(R.string.venue) : text);
	    	    	drawableID = R.drawable.login_review_venue_icon;
	    	    	setUpActionSlide(stringToSet, drawableID);
	    	    	break;
	    	    case "com.solrebex.action.login_signup_let_me_browse":
	    	    	break;
	    	    default:
	    	    	break;
	    	}
    	}
    }
    
    /**
     * Replaces the caption area with a slide: the info text and surface are hidden, the slide text
     * and action icon are shown, and the splash root is made visible again with a gradient even
     * though onCreate hid it.
     */
    private void setUpActionSlide(final String text, final int drawableID) {
		final TextView textInfo = (TextView)findViewById(R.id.info_text);
		if (textInfo != null) {
			textInfo.setVisibility(View.GONE);
		}
		
		final View surface = findViewById(R.id.surface);
		if (surface != null) {
			surface.setVisibility(View.GONE);
		}
		
		final TextView textInfoSlide = (TextView)findViewById(R.id.info_text_slide);
		if (textInfoSlide != null) {
			textInfoSlide.setVisibility(View.VISIBLE);
			textInfoSlide.setText(text);
		}
		
		final ImageView splashIcon = (ImageView)findViewById(R.id.splash_icon);
		final ImageView splashMiddle = (ImageView)findViewById(R.id.splash_middle);
		if (splashIcon != null && splashMiddle != null) {
			splashIcon.setImageResource(drawableID);
			splashIcon.setVisibility(View.VISIBLE);
			splashMiddle.setVisibility(View.GONE);
		}
		
		final View splashRoot = findViewById(R.id.splash_root);
		if (splashRoot != null) {
			splashRoot.setBackgroundResource(R.drawable.login_signup_slide_gradient);
			splashRoot.setVisibility(View.VISIBLE);
		}

    }
    
    /**
     * Removes any pending post first, so at most one instance of mRunnable is queued.
     */
    protected void startTimer(final int maxDelay) {
    	stopTimer();
    	mHandler.postDelayed(mRunnable, maxDelay);
    }

    protected void stopTimer() {
        mHandler.removeCallbacks(mRunnable);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Each resume restarts the runnable after 360 ms, which continues the state machine from
    	// the current mTaskID.
    	startTimer( MAX_DELAY_FOR_BACKGROUND );
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();

    	// Removes the pending callback so the runnable cannot look up views after the activity is
    	// destroyed.
    	stopTimer();
    }
        
    /**
     * Set text of a TextView (if it can be found) in the layout.
     */
    protected void setTextView(final int idResource, final String text){
    	final TextView textView = (TextView) findViewById(idResource);
    	if(textView != null) {
    		textView.setText(text);
    	}
    }

    /**
     * Set text of a EditText (if it can be found) in the layout.
     */
    protected void setEditText(final int idResource, final String text){
    	final EditText editText = (EditText) findViewById(idResource);
    	if(editText != null) {
    		editText.setText(text);
    	}
    }

    /**
     * Request focus to an EditText (if it can be found) in the layout.
     */
	protected void requestFocusAndShowSoftKeyPad(final int idResource){
		final EditText editText = (EditText) findViewById(idResource);
    	if(editText != null) {
    		editText.requestFocus(); //requesting focus doesn't bring up the keyboard yet!!!
    		Utils.showSoftKeyboard(this, idResource);
    	}

	}
	
	/**
	 * 
	 * try to shake the TextView (e.g an error label ) with the given String
	 * 
	 * @param errorViewID an TextView ID (e.g an error lable)
	 * @param errorString a String
	 */
	protected void shakeAndShowError(final int errorViewID, final String errorString) {
        final TextView formErrorView = (TextView) findViewById(errorViewID);
        
        if (formErrorView != null) {
            formErrorView.setText(errorString);
            formErrorView.setVisibility(View.VISIBLE);
            // The shake animation is loaded afresh on each call and plays on the now-visible error
            // label.
            final Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
            formErrorView.startAnimation(shakeAnimation);
        }    	
    }

	/**
	 * Hide a given View
	 * 
	 * @param errorViewID an TextView ID (e.g an error lable)
	 */
    protected void hideErrorView(final int errorViewID) {
        final TextView formErrorView = (TextView) findViewById(errorViewID);   
        
        if (formErrorView != null) {
        	// INVISIBLE rather than GONE keeps the label's space in the layout, so the form does
        	// not shift when errors toggle.
        	formErrorView.setVisibility(View.INVISIBLE);
        }
    }  
    
    /**
     * Needs non-blank city and venue IDs. A place with a non-blank name is shown as a one-item
     * list; otherwise only a fetch of that venue is requested.
     */
    protected void updateVenueView() {
    	final String cityID = ContentManager.getInstance().getSuggestedBrandVenue("cityid");
    	final String venueID = ContentManager.getInstance().getSuggestedBrandVenue("venueid");
    	
    	if (cityID != null && cityID.trim().length() > 0 && venueID != null && venueID.trim().length() > 0) {
    		final PlaceModel place = ContentManager.getInstance().getBrandPlaceBlocking(cityID, venueID);
    		
    		if (place != null && place.getName().trim().length() > 0) {
    			final List<PlaceModel> places = new ArrayList<PlaceModel>();
   	 		
    			places.add(place);
    			final View brandCityContainer  = findViewById(R.id.brand_hotel_container );
    			if (brandCityContainer != null) {
    				// The list always holds exactly one place here, so the container is always
    				// made visible.
    				brandCityContainer.setVisibility(places.size() > 0 ? View.VISIBLE : View.GONE);
    			}
    			
    			if (places.size() > 0) {
   			    	// Whether list images sync depends on the sync setting of the suggested city.
   			    	final boolean isImageSyncEnabled = ContentManager.getInstance().isSyncEnabled(ContentManager.getInstance().getSuggestedBrandVenue("cityid"), false);
   			    	final ListView venueList = (ListView) findViewById( R.id.list_item_brand);
   			    	
	   				if (venueList != null) {
	
						// Reuses the adapter already set on the list, so repeated calls only swap
						// its places.
						PlaceListAdapter venueListAdapter = (PlaceListAdapter) venueList.getAdapter();
						if (venueListAdapter == null) {
							venueListAdapter = new PlaceListAdapter(this, R.layout.list_item_venue, null, null, false);
							venueList.setAdapter( venueListAdapter );
						}	
							
						venueListAdapter.setPlaces(places, null );
						venueListAdapter.setImageSyncEnabled(isImageSyncEnabled);
		        	}    					
    			}
    			
    		}
    		else {
    			//just sync
    			ContentManager.getInstance().fetchCityPlace(cityID, venueID, "Venue");
    		}
    	}
    }    

    protected void updatePartnerBanner() {    	
    	final PartnerBanner partnerLayout = (PartnerBanner)findViewById( R.id.partner_banner_holder);
    	if (partnerLayout != null) {
    		partnerLayout.updatePartnerBanner();
    	}
    }    
    
    /**
     * A semi-transparent call tints the container with 60 percent white before showing the bar.
     * hideProgress resets that tint.
     */
    protected void showProgress(boolean semiTransparent) {
    	
    	if (semiTransparent) {
	    	View progressContainer = findViewById(R.id.progressContainer);
	    	if (progressContainer != null) {
	    		progressContainer.setBackgroundColor(getResources().getColor(R.color.white60opacity));
	    	}
    	}
    	
        showProgress();
    }
    
    protected void showProgress() {
        final ProgressBar progressBar = (ProgressBar)findViewById(R.id.progress);
        if (progressBar != null) {
        	progressBar.setVisibility(View.VISIBLE);
        }
    }
    
    protected void hideProgress() {
        final View progressContainer = findViewById(R.id.progressContainer);
        final View progressBar = findViewById(R.id.progress);
    	// Only acts when both views exist. The container is made transparent rather than hidden.
    	if (progressBar != null && progressContainer != null) {
    		progressBar.setVisibility(View.GONE);
    		progressContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    	}
    }
}
