/*
 * Drives the main settings screen: it shows the current user's name, email and avatar, routes taps
 * to sub-screens, sign-out, feedback and the avatar picker, and reveals controls meant only for
 * admins. onCreate wires the clickable ids to onClick, asks ContentManager for a fresh user, and
 * listens for local USER_CHANGED and USER_FAILED broadcasts, each of which reruns updateUser.
 * Picking an avatar goes from onClick through uploadAvatar to either the camera-or-gallery dialog
 * or a gallery intent. onActivityResult then resizes the chosen file, previews it and hands its
 * path to ContentManager. mCapturePath and mImagePath carry the image between those steps.
 */
package com.solrebex.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrebex.IntentUtils;
import com.solrebex.PermissionUtils;
import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.StaySessionManager;
import com.solrebex.ToolbarUtils;
import com.solrebex.Utils;
import com.solrebex.content.ContentManager;
import com.solrebex.models.UserModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;
import com.solrebex.tracking.TrackingDebugView;

import java.io.File;

public class SettingsMainActivity extends SettingsActivity {
	/**
	 * Id shared by the showDialog call in uploadAvatar and the switch in onCreateDialog.
	 */
	private static final int SELECT_IMAGES_DIALOG = 101;
	private BroadcastReceiver mBroadcastReceiver = null;
	private LocalBroadcastManager mBroadcastManager = null;
	/**
	 * File the camera intent writes to; set in the dialog callback, then read and cleared in
	 * onActivityResult, with a copy kept in ContentManager as a fallback.
	 */
	private String mCapturePath = null;
	/**
	 * Resized image from onActivityResult; a non-null value at the end of that method triggers the
	 * preview and the upload.
	 */
	private String mImagePath = null;

	/**
	 * Fills the version label through a format string; it does nothing if the layout has no such
	 * view.
	 */
	protected void updateVersion() {
		TextView versionTextView = (TextView) findViewById(R.id.settings_version);

		if (versionTextView != null) {
			versionTextView.setText(getString(R.string.settings_version, Utils.getVersionName(this)));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_main_activity);
		ToolbarUtils.handleToolbarOnCreate(this, getString(R.string.settings_main_title), true);

		// All these taps go to this activity's onClick; the three avatar ids share one upload
		// path.
		Utils.registerOnClickListeners(new int[]{
				R.id.settings_menu_user,
				R.id.settings_menu_connection,
				R.id.settings_menu_privacy,
				R.id.settings_logout,
				R.id.settings_review_button,
				R.id.avatar_shadow,
				R.id.style_overview,
				R.id.settings_menu_attribution,
				R.id. avatar_outline,
				R.id.settings_avatar,
		}, this, this);

		updateVersion();
		Utils.forceTileMode(findViewById(R.id.settings_main_activity_root));
		// The receiver is registered before the fetch starts, so the broadcast that answers it
		// reaches updateUser; the direct updateUser call shows the cached user until then.
		registerReceiver();

		ContentManager.getInstance().fetchCurrentUser();
		updateUser();
	}

	/**
	 * Both actions lead to the same refresh, whether the user fetch succeeded or failed.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solrebex.content.USER_CHANGED");
		filter.addAction("com.solrebex.content.USER_FAILED");

		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (action != null
						&& (action.equals("com.solrebex.content.USER_CHANGED")
						|| action.equals("com.solrebex.content.USER_FAILED"))) {
					updateUser();
				}
			}
		};

		mBroadcastManager = LocalBroadcastManager.getInstance(this);
		mBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		// The manager is null only if onCreate never reached registerReceiver; unregistering stops
		// updateUser from running on a destroyed activity.
		if (mBroadcastManager != null) {
			mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}

		Tracker.flush();
		super.onDestroy();
	}

	/**
	 * The avatar hint and its arrow are visible only while sync is enabled, which matches onClick
	 * ignoring avatar taps otherwise.
	 */
	private void hideAvatarTipIfOffline() {
		boolean online = ContentManager.getInstance().isSyncEnabled(null, true);
		View hint = findViewById(R.id.settings_avatar_hint);
		View arrow = findViewById(R.id.settings_main_arrow);

		if (hint != null) {
			hint.setVisibility(online ? View.VISIBLE : View.GONE);
		}

		if (arrow != null) {
			arrow.setVisibility(online ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onResume() {
		// Offline-dependent controls are re-evaluated on every resume, not just once in onCreate.
		final View signOutButton = findViewById(R.id.settings_logout);
		disableWhenOffline(signOutButton);

		final View avatar = findViewById(R.id.avatar_shadow);
		disableWhenOffline(avatar);
		hideAvatarTipIfOffline();

		super.onResume();
	}

	/**
	 * Rebuilds the header from ContentManager's cached user, or from placeholders and the
	 * add-photo hint when there is none; it runs from onCreate and from every user broadcast, so
	 * it must cope with repeated calls.
	 */
	protected void updateUser() {
		final UserModel user = ContentManager.getInstance().getUser();
		TextView username = (TextView) findViewById(R.id.settings_username);
		ImageView avatar = (ImageView) findViewById(R.id.settings_avatar);
		TextView email = (TextView) findViewById(R.id.settings_email);
		TextView avatarHint = (TextView) findViewById(R.id.settings_avatar_hint);

		if (user != null) {
			if (username != null) {
				username.setText(user.getFullName());
			}

			String image = user.getImage();
			// Loads the avatar behind a placeholder, tied to the user's local file for that image,
			// at half the display width; on a 1080-pixel-wide screen the width argument is 540.
			StayApplication.mImageDownloader.download(image, avatar, true, R.drawable.placeholder_no_user, 0, user.toLocalFile(image), Utils.displayWidth(this) / 2, -1, true, false);

			if (email != null) {
				email.setText(user.getEmail());
			}

			// A user with an image gets the change-photo hint, and one without gets the add-photo
			// hint.
			if (image != null && avatarHint != null) {
				avatarHint.setText(getText(R.string.settings_hint_change_photo));
			} else if (avatarHint != null) {
				avatarHint.setText(getText(R.string.settings_hint_add_photo));
			}

			// Admin controls are only ever made visible here; for other users they keep the
			// layout's own visibility.
			if (Utils.isUserAdmin()) {
				View styleOverview = findViewById(R.id.style_overview);

				if (styleOverview != null) {
					styleOverview.setVisibility(View.VISIBLE);
				}

				final Button toggleTrackingDebug = (Button) findViewById(R.id.toggle_tracking_debug);

				if (toggleTrackingDebug != null) {
					toggleTrackingDebug.setVisibility(View.VISIBLE);
					boolean debug = ContentManager.getInstance().showDebugTracking();
					toggleTrackingDebug.setText(debug ? "Hide Tracking Debug View" : "Show Tracking Debug View");
					// Flips the stored debug flag and labels the button from the new value; the
					// overlay is reached through the application context rather than this
					// activity.
					toggleTrackingDebug.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							boolean show = ContentManager.getInstance().showDebugTracking();
							ContentManager.getInstance().setShowDebugTracking(!show);
							toggleTrackingDebug.setText(!show ? "Hide Tracking Debug View" : "Show Tracking Debug View");

							// show holds the value before the flip, so true means the overlay was
							// on and is now hidden.
							if (show) {
								TrackingDebugView.fromContext(getApplicationContext()).hide();
							} else {
								TrackingDebugView.fromContext(getApplicationContext()).show();
							}
						}
					});
				}
			}

		} else {
			if (username != null) {
				username.setText(getText(R.string.settings_username));
			}

			avatar.setBackgroundResource(R.drawable.placeholder_50dp50dp);

			if (email != null) {
				email.setText("");
			}

			if (avatarHint != null) {
				avatarHint.setText(getText(R.string.settings_hint_add_photo));
			}
		}
	}

	/**
	 * Records the sign-out, ends the session, resets the stored user name to the localized "me"
	 * string and returns to the city list.
	 */
	private void logoutAndOpenCityList() {
		final TrackingData trackingData = new TrackingData("SignOut");
		trackingData.setView("SettingsMainView");
		Tracker.track(trackingData);

		// Close the session
		// and forward the user to the non-logged in area
		StaySessionManager.logout(this);
		ContentManager.getInstance().setUserName(getString(R.string.me));
		Intent intent = new Intent(this, CitiesActivity.class);
		intent.setAction("com.solrebex.action.signin");
		// If a CitiesActivity is already in the task, CLEAR_TOP removes the activities above it,
		// this screen included.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void openFeedbackDialog() {
		Intent intent = new Intent(this, FeedbackActivity.class);
		startActivity(intent);
	}

	private void openSettingsUser(View view) {
		Intent intent = new Intent(view.getContext(), SettingsUserActivity.class);
		startActivity(intent);
	}

	private void openSettingsConnection(View view) {
		Intent intent = new Intent(view.getContext(), SettingsConnectionActivity.class);
		startActivity(intent);
	}

	private void openSettingsPrivacy(View view) {
		Intent intent = new Intent(view.getContext(), SettingsPrivacyActivity.class);
		startActivity(intent);
	}

	/**
	 * With storage read permission, a device with a camera gets the choice dialog and one without
	 * goes straight to the gallery; without permission it only requests it.
	 */
	private void uploadAvatar() {
		if (PermissionUtils.hasStorageReadPermission(this)) {
			final TrackingData trackingData = new TrackingData("AddPicture");
			trackingData.setView("SettingsMainView");
			trackingData.setTarget("UserImage");
			Tracker.track(trackingData);

			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				showDialog(SELECT_IMAGES_DIALOG);
			} else {
				IntentUtils.selectImage(this);
			}
		} else {
			// The second argument is true while the storage permission has not been asked for
			// before.
			PermissionUtils.loadStorageReadPermissionIfNeeded(this, !ContentManager.getInstance().getPermissionStorageAsked());
		}
	}

	private void openStyleOverview(View view) {
		// Admin status is checked again at tap time instead of relying on the view's visibility.
		if (Utils.isUserAdmin()) {
			Intent styleOverviewIntent = new Intent(view.getContext(), StyleOverviewActivity.class);
			startActivity(styleOverviewIntent);
		}
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case SELECT_IMAGES_DIALOG:
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				final Activity activity = this;

                builder.setTitle(getString(R.string.settings_choose_photo));

                builder.setItems(R.array.settings_choose_photo_choices, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Positions follow the choices array: 0 starts the camera and 1 opens the
                        // gallery.
                        switch (item) {
                            case 0:
                                mCapturePath = IntentUtils.captureImage(activity);
                                // The path is also stored so onActivityResult can recover it if
                                // this field is null when the camera returns.
                                ContentManager.getInstance().setLastCapturedImagePath(mCapturePath);
                                break;
                            case 1:
                                IntentUtils.selectImage(activity);
                                break;
                            default:
                                break;
                        }
                    }
                });
                return builder.create();
        }
        return null;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Result from TakePicture
			case IntentUtils.REQUEST_CAPTURE_IMAGE:
				if (mCapturePath == null)
					mCapturePath = ContentManager.getInstance().getLastCapturedImagePath();

				if (resultCode == Activity.RESULT_OK && mCapturePath != null) {
					// Resizes with a 600 by 600 target and keeps the result, then deletes the
					// camera original in the background.
					mImagePath = Utils.resizeAndSaveImage(mCapturePath, 600, 600);
					Utils.asyncDelete(mCapturePath);
					mCapturePath = null;
				} else if (resultCode == Activity.RESULT_CANCELED) {
					Utils.asyncDelete(mCapturePath);
					mImagePath = null;
					mCapturePath = null;
				} else {
					mImagePath = null;
					mCapturePath = null;
				}

				break;

			// Result from selecting images
			case IntentUtils.REQUEST_SELECT_IMAGE:
				if (resultCode == Activity.RESULT_OK && data != null) {
					// Turns the picked content URI into a file path before resizing it.
					mImagePath = Utils.resizeAndSaveImage(Utils.getPath(this, data.getData()), 600, 600);
				} else if (resultCode == Activity.RESULT_CANCELED) {
					mImagePath = null;
				} else {
					mImagePath = null;
				}

				break;
		}

		if (mImagePath != null) {
			ImageView avatar = (ImageView) findViewById(R.id.settings_avatar);

			if (avatar != null) {
				File localImgFile = new File(mImagePath);

				// The preview is decoded at the avatar dimension only if the resized file exists;
				// the upload below runs either way.
				if (localImgFile.exists()){
					Bitmap newBitmap = Utils.decodeScaleBitmapFile(localImgFile.getAbsolutePath(), getResources().getDimensionPixelSize(R.dimen.settingsAvatarWidth));
					avatar.setImageBitmap(newBitmap);
				}
			}

			ContentManager.getInstance().updateUserImage(mImagePath);
			// Clears the stored capture path so a later result cannot fall back to it.
			ContentManager.getInstance().setLastCapturedImagePath(null);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.settings_menu_user:
				openSettingsUser(view);
				break;
			case R.id.settings_menu_connection:
				openSettingsConnection(view);
				break;
			case R.id.settings_menu_privacy:
				openSettingsPrivacy(view);
				break;
			case R.id.settings_menu_attribution:
				openAttributions();
				break;
			case R.id.settings_review_button:
				openFeedbackDialog();
				break;
			case R.id.settings_logout:
				logoutAndOpenCityList();
				break;
			case R.id.style_overview:
				openStyleOverview(view);
				break;
			case R.id.avatar_shadow:
			case R.id.avatar_outline:
			case R.id.settings_avatar:
				// Avatar taps do nothing while sync is disabled, just as the hint is hidden then.
				if (ContentManager.getInstance().isSyncEnabled(null, true)) {
					uploadAvatar();
				}

				break;
			default:
				break;
		}
	}

	private void openAttributions() {
		// Opens the attributions page in whichever app handles the view intent.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.travelguide.example/version/?platform=android")));
	}
}
