/*
 * Shows the privacy settings: two checkboxes mirror ContentManager's tracking and crash-log flags,
 * and a button opens the privacy policy page. onCreate copies both stored flags into the
 * checkboxes, and each tap writes the box's new checked state straight back, so the stored flag
 * follows the screen. The policy button is rechecked for offline state on each resume.
 */
package com.solrebex.activities;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;

import com.solrebex.R;
import com.solrebex.ToolbarUtils;
import com.solrebex.Utils;
import com.solrebex.content.ContentManager;
import com.solrebex.tracking.Tracker;

public class SettingsPrivacyActivity extends SettingsActivity {
	private BroadcastReceiver mBroadcastReceiver = null;
	private LocalBroadcastManager mBroadcastManager = null;

	/**
	 * setChecked does not fire the click listener, so loading the flag here does not write it back
	 * through setTrackingEnabled.
	 */
	protected void updateTrackingButton() {
		boolean trackingEnabled = ContentManager.getInstance().isTrackingEnabled();
		CheckBox checkboxTracking = (CheckBox) findViewById(R.id.settings_tracking_checkbox);

		if (checkboxTracking != null) {
			checkboxTracking.setChecked(trackingEnabled);
		}
	}

	/**
	 * Works like updateTrackingButton, but for the crash-log flag and its checkbox.
	 */
	protected void updateCrashLogButton() {
		boolean crashLogEnabled = ContentManager.getInstance().isCrashLogEnabled();
		CheckBox checkboxCrashLog = (CheckBox) findViewById(R.id.settings_crash_checkbox);

		if (checkboxCrashLog != null) {
			checkboxCrashLog.setChecked(crashLogEnabled);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_privacy_activity);
		ToolbarUtils.handleToolbarOnCreate(this, getString(R.string.settings_privacy_title), true);

		Utils.registerOnClickListeners(new int[]{
				R.id.settings_tracking_checkbox,
				R.id.settings_crash_checkbox,
				R.id.settings_privacy_policy,
		}, this, this);

		updateTrackingButton();
		updateCrashLogButton();
		Utils.forceTileMode(findViewById(R.id.settings_user_activity_root));
	}

	@Override
	protected void onDestroy() {
		if (mBroadcastManager != null) {
			mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		}

		Tracker.flush();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		final View policyButton = findViewById(R.id.settings_privacy_policy);
		disableWhenOffline(policyButton);

		super.onResume();
	}

	/**
	 * By the time the click arrives the box has already toggled, so isChecked is the value the
	 * user just chose.
	 */
	private void onTrackingCheckboxClick(View v) {
		CheckBox checkboxTracking = (CheckBox) v;

		if (checkboxTracking != null) {
			ContentManager.getInstance().setTrackingEnabled(checkboxTracking.isChecked());
		}
	}

	private void onCrashLogCheckboxClick(View v) {
		CheckBox checkboxCrashLog = (CheckBox) v;

		if (checkboxCrashLog != null) {
			ContentManager.getInstance().setCrashLogEnabled(checkboxCrashLog.isChecked());
		}
	}

	private void openPrivacyPolicy() {
		// Opens the privacy policy page in whichever app handles the view intent.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.travelguide.example/privacy/")));
	}

	@Override
	public void onClick(View view) {
		// Each checkbox id writes only its own flag, and any id not listed is ignored.
		switch (view.getId()) {
			case R.id.settings_tracking_checkbox:
				onTrackingCheckboxClick(view);
				break;
			case R.id.settings_crash_checkbox:
				onCrashLogCheckboxClick(view);
				break;
			case R.id.settings_privacy_policy:
				openPrivacyPolicy();
				break;
			default:
				break;
		}
	}
}
