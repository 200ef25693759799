/*
 * Chooses one piece of profile information to ask for (home country, birth year or profile image)
 * and shows or hides an inline prompt for it. updateUserInfoCollectionAction makes the choice from
 * the launches since first login and from which prompts are already marked shown, then fills the
 * prompt views. showUserInfoPrompt repeats that choice and shows the prompt only while the
 * matching user field is empty. Confirm stores the country code or birth-year text through
 * ContentManager, and both confirm and cancel mark the prompt shown and collapse it. A local
 * receiver, held from onCreate to onDestroy, re-checks the prompt on each USER_CHANGED broadcast.
 */
package com.solrebex.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.Utils;
import com.solrebex.components.NumberPickerDialog;
import com.solrebex.content.ContentManager;
import com.solrebex.countrypicker.Country;
import com.solrebex.countrypicker.CountryPicker;
import com.solrebex.countrypicker.CountryPickerListener;
import com.solrebex.models.UserModel;

import java.util.Calendar;
import java.util.Locale;

public class UserInfoCollectionFragment extends CitiesCommonSearchListFragment implements View.OnClickListener {
	
	/**
	 * Milliseconds for each of the two hide animations, which run one after the other, so hiding
	 * takes 600 ms.
	 */
	private static int ANIMATION_DURATION = 300;
	/**
	 * Code saved on confirm: set from the detected device country when the prompt is filled, and
	 * replaced by a pick from the country picker.
	 */
	private String mCountryCode;
	private enum UserInfoCollectionAction {
		NONE,
		HOME_COUNTRY,
		BIRTH_YEAR,
		USER_PROFILE_IMAGE
	}
	/**
	 * Starts as NONE and is never reset, so it keeps the last chosen request when no threshold
	 * matches on a later check.
	 */
	private UserInfoCollectionAction mUserInfoCollectionAction = UserInfoCollectionAction.NONE;
	/**
	 * Read once by the birth-year dialog; zero means the year has not been read yet.
	 */
	private int mCurrentYear = 0;
	private BroadcastReceiver mBroadcastReceiver = null;

	public UserInfoCollectionFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		updateUserInfoPrompt();

		return super.onCreateView(inflater, container, savedInstanceState);

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		registerReceiver();
	}

	@Override
	public void onDestroy() {
		// Unregisters only while an activity is available, then drops the receiver reference.
		if (mBroadcastReceiver != null && getActivity() != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
		super.onDestroy();
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.user_info_collection_confirm:
			updateUserConfirmAction();
			break;
			
		case R.id.cancel_button:
			updateUserCancelAction();
			break;
			
		case R.id.user_info:
			showHomeCountryOrBirthYearSelectionDialog();
			break;
		}

		// super.onClick runs for every click, so the avatar and update-icon clicks, which have no
		// case here, are handled only by the parent class.
		super.onClick(v);
	}

	/**
	 * Confirm does nothing for USER_PROFILE_IMAGE or NONE. The birth year is stored as the field's
	 * raw text, and the prompt is marked shown even when the field is not found.
	 */
	private void updateUserConfirmAction() {
		switch(mUserInfoCollectionAction) {
		case HOME_COUNTRY:
			ContentManager.getInstance().updateUserCountry(mCountryCode);
			ContentManager.getInstance().setUserHomeCountryPromptShown(true);
			hideUserInfoPrompt();
			break;
			
		case BIRTH_YEAR:
			EditText edit = (EditText)findViewById(R.id.user_info);
			if (edit != null) {
				String birthYear = edit.getText().toString();
				ContentManager.getInstance().updateUserBirthYear(birthYear);
			}
			
			ContentManager.getInstance().setUserBirthYearPromptShown(true);
			hideUserInfoPrompt();
			break;
			
		default:
			break;
		}
	}


	/**
	 * Cancel changes no user data. It only marks the current prompt shown so that it is not chosen
	 * again.
	 */
	private void updateUserCancelAction() {
		switch(mUserInfoCollectionAction) {
		case HOME_COUNTRY:
			ContentManager.getInstance().setUserHomeCountryPromptShown(true);
			hideUserInfoPrompt();
			
			break;
			
		case BIRTH_YEAR:
			ContentManager.getInstance().setUserBirthYearPromptShown(true);
			hideUserInfoPrompt();

			break;
			
		case USER_PROFILE_IMAGE:
			ContentManager.getInstance().setUserProfileImagePromptShown(true);
			hideUserInfoPrompt();

			break;

		default:
			break;
		}
	}
	
    private void registerReceiver() {
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("com.solrebex.content.USER_CHANGED");
    
    	mBroadcastReceiver = null;
    	mBroadcastReceiver = new BroadcastReceiver() {
    		@Override
    		public void onReceive(Context context, Intent intent) {

    			String action = intent.getAction();
    			if (action == null) {
    				return;
    			}

    			if (action.equals("com.solrebex.content.USER_CHANGED")) {
    				updateUserInfoPrompt();
    			}
    		}
    	};
    	
        LocalBroadcastManager mBroadcastManager = null;
    	// Runs from onCreate, when the fragment is already attached, so getActivity supplies the
    	// context.
    	mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
    	mBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
    }
    
	private void showHomeCountryOrBirthYearSelectionDialog() {
		switch(mUserInfoCollectionAction) {
		case HOME_COUNTRY:
			// The picker only fills the field and mCountryCode; the code is stored when confirm is
			// pressed.
			final CountryPicker picker = CountryPicker.newInstance(getString(R.string.select_country));
			picker.setListener(new CountryPickerListener() {
				@Override
				public void onSelectCountry(String name, String code) {
					EditText countryEdit = (EditText)findViewById(R.id.user_info);
					countryEdit.setText(name);
					mCountryCode = code;
					picker.dismiss();
				}
			});

			picker.show(getFragmentManager(), "COUNTRY_PICKER");
			break;

		case BIRTH_YEAR:
			// The picker starts at the year already in the field. Text that is not a number leaves
			// it at 0.
			int setValue = 0;
			EditText edit = (EditText)findViewById(R.id.user_info);
			if (edit != null) {
				try {
					setValue = Integer.parseInt(edit.getText().toString());
					
				} catch (NumberFormatException ex) {}
			}
	
			if (mCurrentYear <= 0) {
				mCurrentYear = Calendar.getInstance().get(Calendar.YEAR);
			}
			
			// For current year Y the picker spans Y - 100 to Y.
			int startYear = mCurrentYear - 100;
			final NumberPickerDialog birthYearDialog = NumberPickerDialog.newInstance(getString(
					R.string.select_birth_year), 
					startYear, mCurrentYear, setValue);
			birthYearDialog.setListener(new OnItemClickListener<Integer>() {

				@Override
				public void onItemClick(View view, Integer item) {
					switch(view.getId()) {
					case R.id.cancel_button:
						birthYearDialog.dismiss();
						break;
						
					case R.id.set_button:
						EditText countryEdit = (EditText)findViewById(R.id.user_info);
						if (countryEdit != null) {
							// The chosen year is only written into the field; confirm saves it.
							countryEdit.setText(Integer.toString(item));
						}

						birthYearDialog.dismiss();
						break;
						
					default:
						break;
					}
				}

			});
			
			birthYearDialog.show(getFragmentManager(), " * ");
			break;

		default:
			break;
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		updateUserInfoCollectionAction();
	}

	private void updateUserInfoCollectionAction() {
		// Thresholds on launches since first login: country after 1, birth year after 10, profile
		// image after 15.
		final int launchCountDelay = 1;
		final int sessionCountForBirthYear = 10;
		final int sessionCountForProfileImage = 15;

		int firstLoginLaunchCount = ContentManager.getInstance().getFirstLoginLaunchCount();
		// A negative first-login launch count skips both the choice and the prompt setup.
		if (firstLoginLaunchCount >= 0) {
			int deltaLaunchCount = ContentManager.getInstance().getLaunchCount() - 
					firstLoginLaunchCount;
			
			// At most one request is chosen per call, in priority order. With first-login count 3
			// and launch count 14 the delta is 11, giving HOME_COUNTRY if that prompt is unshown
			// and otherwise BIRTH_YEAR; the profile image needs a delta of 15.
			if (!ContentManager.getInstance().getUserHomeCountryPromptShown() &&
					deltaLaunchCount >= launchCountDelay) {
				mUserInfoCollectionAction = UserInfoCollectionAction.HOME_COUNTRY;
			} else if (!ContentManager.getInstance().getUserBirthYearPromptShown() &&
					deltaLaunchCount >= sessionCountForBirthYear) {
				mUserInfoCollectionAction = UserInfoCollectionAction.BIRTH_YEAR;
			} else if (!ContentManager.getInstance().getUserProfileImagePromptShown() &&
					deltaLaunchCount >= sessionCountForProfileImage) {
				mUserInfoCollectionAction = UserInfoCollectionAction.USER_PROFILE_IMAGE;
			}

			Activity activity = getActivity();
			// getString and the country lookup need an attached fragment with an activity.
			if (activity != null && isAdded()) {
				switch(mUserInfoCollectionAction) {
				case BIRTH_YEAR:
					final String birthYearText = "1980";
					String birthYearHelpText = getString(R.string.birth_year_help_text);

					initializeCommonPrompt(birthYearText, birthYearHelpText);
					break;
	
				case HOME_COUNTRY:
					final String countryText = "";
					String homeCountryHelpText = getString(R.string.country_help_text);
	
					String userCountryCode = getUserCountryCode(getActivity().getBaseContext());
					String userCountryName = countryText;
					// A detected code becomes mCountryCode, so confirming without opening the
					// picker stores the detected country. Otherwise the field starts empty and
					// mCountryCode keeps its earlier value.
					if (userCountryCode != null) {
						mCountryCode = userCountryCode;
						Country userCountry = Utils.getCountry(userCountryCode, getActivity().getBaseContext());
						userCountryName = userCountry.getName();
					}
	
					initializeCommonPrompt(userCountryName, homeCountryHelpText);
					break;
	
				case USER_PROFILE_IMAGE:
					initializeUserProfileImagePrompt();
					break;
	
				default:
					break;
				}
			}
		}
	}

	/**
	 * Hides the text-field outline. Only the cancel, avatar and update-icon views get this
	 * fragment as click listener.
	 */
	private void initializeUserProfileImagePrompt() {
		View view = findViewById(R.id.user_info_outline);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
		
		TextView promptHelpText = (TextView)findViewById(R.id.prompt_help_text);
		if (promptHelpText != null) {
			promptHelpText.setText(Html.fromHtml(
					getString(R.string.user_info_prompt_help_text, 
							getString(R.string.user_profile_image_help_text))));
		}
		
		view = findViewById(R.id.cancel_button);
		if (view != null) {
			view.setOnClickListener(this);
		}

		view = findViewById(R.id.user_avatar);
		if (view != null) {
			view.setOnClickListener(this);
		}

		view = findViewById(R.id.update_avatar_icon);
		if (view != null) {
			view.setOnClickListener(this);
		}
	}

	/**
	 * Tapping the field opens the country or year picker through onClick; the avatar shadow is
	 * hidden for these text prompts.
	 */
	private void initializeCommonPrompt(final String userDefaultInfo, String promptText) {
		EditText edit = (EditText)findViewById(R.id.user_info);
		if (edit != null) {
			edit.setText(userDefaultInfo);
			edit.setOnClickListener(this);
		}
		
		TextView promptHelpText = (TextView)findViewById(R.id.prompt_help_text);
		if (promptHelpText != null) {
			promptHelpText.setText(Html.fromHtml(
					getString(R.string.user_info_prompt_help_text, promptText)));
		}
		
		View view = findViewById(R.id.user_info_collection_confirm);
		if (view != null) {
			view.setOnClickListener(this);
		}

		view = findViewById(R.id.cancel_button);
		if (view != null) {
			view.setOnClickListener(this);
		}
		
		view = findViewById(R.id.user_avatar_shadow);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Tries the SIM country when it is a two-letter code, then the network country on non-CDMA
	 * phones, then the locale's country, upper-casing the result. Any exception stops the lookup
	 * and returns what was found so far, possibly null.
	 */
	private static String getUserCountryCode(Context context) {
		String countryCode = null;

		try {
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			final String simCountry = tm.getSimCountryIso();
			if (simCountry != null && simCountry.length() == 2) { // SIM country code is available 
				countryCode = simCountry.toUpperCase();
			}
			else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // device is not CDMA
				final String networkCountry = tm.getNetworkCountryIso();
				if (networkCountry != null && networkCountry.length() == 2) { // network country code is available 
					countryCode = networkCountry.toUpperCase();
				}
			}

			if (countryCode == null) {
				// Fall back to the locale's country
				Locale locale = context.getResources().getConfiguration().locale;
		         if(locale != null){
		        	 countryCode = locale.getCountry().toUpperCase();
		         }
			}
		} catch (Exception e) {}

		return countryCode;
	}

	/**
	 * Shows the prompt when ContentManager.isSyncEnabled(null, true) is true and hides it
	 * otherwise.
	 */
	private void updateUserInfoPrompt() {
		boolean disableImageHW = ContentManager.getInstance().isSyncEnabled(null, true);
		if (disableImageHW) {
			showUserInfoPrompt();
		} else {
			hideUserInfoPrompt();			
		}
	}

	private void showUserInfoPrompt() {
    	boolean shouldShow = false;

		UserModel user = ContentManager.getInstance().getUser();
		if (user != null) {
			// Repeats the choice so the prompt matches the current launch counts and shown flags.
			updateUserInfoCollectionAction();
			
			switch(mUserInfoCollectionAction) {
			case HOME_COUNTRY:
				// A field that is already filled marks its prompt shown instead of showing it, so
				// that request is skipped from then on.
				if (user.getCountry() == null || 
						user.getCountry().toString().trim().length() <= 0) {
					shouldShow = true;
				} else {
					ContentManager.getInstance().setUserHomeCountryPromptShown(true);
				}
				
				break;
				
			case BIRTH_YEAR:
				if (user.getBirthYear() == null ||
						user.getBirthYear().toString().trim().length() <= 0) {
					shouldShow = true;
				} else {
					ContentManager.getInstance().setUserBirthYearPromptShown(true);
				}

				break;
				
			case USER_PROFILE_IMAGE:
				if (user.getImageID() == null ||
						user.getImageID().toString().trim().length() <= 1) {
					shouldShow = true;
				} else {
					ContentManager.getInstance().setUserProfileImagePromptShown(true);
				}

				break;
				
			default:
				break;
			}
		}
    	
    	if (shouldShow) {
			// Showing restores user_info_collection_prompt and its root, while hiding collapses
			// user_info_collection_prompt_root.
			View root = findViewById(R.id.user_info_collection_prompt_root);
			if (root != null) {
				root.setVisibility(View.VISIBLE);
			}
			View view = findViewById(R.id.user_info_collection_prompt);
			if (view != null) {
				view.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
			}
    	} else {
    		hideUserInfoPrompt();
    	}
	}

	/**
	 * Fades the root to transparent, then shrinks its height from the measured height to 0. At the
	 * end it sets the root GONE and restores the original height and full alpha, so a later show
	 * displays it at full size.
	 */
	private void hideUserInfoPrompt() {
		View view = findViewById(R.id.user_info_collection_prompt_root);
		if (view != null) {
			try {
				final int finalHeight = view.getMeasuredHeight();
				ViewGroup.LayoutParams promptViewLayoutParams = view.getLayoutParams();
				final int originalHeight = promptViewLayoutParams.height;
				
				// Add alpha animation
				final ObjectAnimator anim = ObjectAnimator.ofFloat(view,
						"alpha", 0).setDuration(ANIMATION_DURATION);
				
				// Add height animation
				final ValueAnimator valueAnimator = 
						ValueAnimator.ofInt(finalHeight, 0).setDuration(ANIMATION_DURATION);
				valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	
					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						View view = findViewById(R.id.user_info_collection_prompt_root);
						if (view != null) {
							// myLayoutParams is the LayoutParams object read before the animation,
							// so each step writes the animated height into the root's own
							// parameters.
							myLayoutParams.height = (Integer) valueAnimator.getAnimatedValue();
							view.setLayoutParams(myLayoutParams);
						}

					}

					final ViewGroup.LayoutParams myLayoutParams = promptViewLayoutParams;
				});

				// Combine the animations
				final AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.playSequentially(anim, valueAnimator);
				animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
				animatorSet.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						View view = findViewById(R.id.user_info_collection_prompt_root);
						if (view != null) {
							view.setVisibility(View.GONE);
							ViewGroup.LayoutParams params = view.getLayoutParams();
							params.height = originalHeight;
							view.setLayoutParams(params);
							view.setAlpha(1f);
						}
					}
				});
				animatorSet.start(); 

			} catch(NullPointerException ex) {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			} catch(OutOfMemoryError ex) {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hides the prompt when the parent class reports that an image capture has finished.
		if (hasUserImageCaptureActionCompleted()) {
			hideUserInfoPrompt();
		}
    }


}
