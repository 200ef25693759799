/*
 * Adapts the download button for tablets, where an on/off switch stands for a city's offline copy.
 * The progress, cancel and sync views are looked up in the hosting Activity, not inside the
 * button. Download updates from the base class set the progress views, the tip text and the
 * switch. Turning the switch off for a city that is available offline asks for confirmation before
 * its data is removed. Turning it on for a city that is not yet offline hands the change to the
 * inherited click handling. The listenToCheckChanged flag stops switch changes made by the code
 * from being treated as user choices.
 */
package com.solrebex.components;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.activities.DownloadHelpDialogActivity;
import com.solrebex.content.ContentManager;

public class TabletDownloadButton extends DownloadButton implements CompoundButton.OnCheckedChangeListener {

	private static final String TAG ="TabletDownloadButton";
	
	
	private boolean listenToCheckChanged = true;
	public TabletDownloadButton(Context context, String cityId) {
		super(context, cityId);
		Switch downloadSwitch = (Switch) findViewById(R.id.downloadSwitch);
		// The switch first gets the current offline state and only then the listener, so this
		// initial setChecked does not reach onCheckedChanged.
		boolean isCityAvailableOffline = isCityAvailableOffline();
		
		if (downloadSwitch != null) {
			downloadSwitch.setChecked(isCityAvailableOffline);
			downloadSwitch.setOnCheckedChangeListener(this);
		}
		View helpView = findViewById(R.id.download_help_text);
		if (helpView != null) {
			helpView.setOnClickListener(showHelp);
		}
	}

	@Override
	protected void onClickWhenNotLoggedIn() {
		// Clears the switch's progress state, and unchecks the switch when the city is not
		// available offline.
		updateSwitch(isCityAvailableOffline(), false);
	}

	@Override
	protected View getCancelProgressIndicator() {
		// Looked up in the Activity's view tree, not in this button's; null when the Activity has
		// no such view.
		return findGlobalViewById(R.id.download_progress_cancel_doing);
	}

	@Override
	protected TextView getDownloadProgressTextView() {
		return (TextView) findGlobalViewById(R.id.download_progress_text);
	}

	@Override
	protected void setProgressTextVisibility(int visibility)
	{
		View progressLayout = findGlobalViewById(R.id.download_progress_layout);
		if (null != progressLayout)
			progressLayout.setVisibility(visibility);
	}

	@Override
	protected View getCancelButton() {
		return findGlobalViewById(R.id.download_progress_cancel);
	}

	@Override
	protected void setProgressBackground(Context context, LayerDrawable layerDrawable) {

		View progressBackgroundLayout = findGlobalViewById(R.id.download_progress_layout);
		if ( null != progressBackgroundLayout )
			progressBackgroundLayout.setBackgroundDrawable(layerDrawable);
	}

	@Override
	protected void updateViewOnDownload(UpdateReason reason, int progress) 
	{
		setOfflineTextVisibility(View.GONE);
		// Shows the progress views with the given value; the last argument is true only for start
		// and attached-progress updates.
		setProgressValueAndVisibility( progress, View.VISIBLE, 
				reason == UpdateReason.DownloadStart || reason == UpdateReason.DownloadAttachedProgress);
		updateButton(getString(
				R.string.downloadbar_update_button_downloading), View.VISIBLE
				, false, R.drawable.button_ghost_blue_light
				);
		// Puts the switch into its in-progress state while the download runs.
		updateSwitch(false, true);
	}

	@Override
	protected void updateViewOnDownloadEnded(UpdateReason reason, boolean cityAvailableOffline) 
	{
		super.updateViewOnDownloadEnded(reason, cityAvailableOffline);
		// After the base handling, the switch leaves its in-progress state and is unchecked unless
		// the city is available offline.
		updateSwitch(cityAvailableOffline, false );
	}

	@Override
	protected View getSyncingLayout() 
	{
		return findGlobalViewById(R.id.syncing_layout);
	}

	private View findGlobalViewById( int id )
	{
		// Assumes the view was created with an Activity context; with any other Context this cast
		// throws ClassCastException.
		Activity activity = (Activity)getContext();
		View result = null;
		if ( activity != null ){
			result = activity.findViewById( id );
		}
		return result;
	}
	
	@Override
	protected void updateViewOnOther(boolean isCityAvailableOffline, boolean isWaitingForUpdate) 
	{
		// Hides and zeroes the progress, then picks one tip, with a pending update taking priority
		// over the offline state.
		setProgressValueAndVisibility( 0, View.GONE, true);
		
		if (isWaitingForUpdate)
		{
			setDownloadTipText(R.string.downloadbar_update_buttonoff);
		}
		else if (!isCityAvailableOffline)
		{
			setDownloadTipText(R.string.download_help_text);
		}
		else
		{
			setDownloadTipText(R.string.available_offline);
		}
	}

	private View.OnClickListener showHelp = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Activity activity = (Activity)getContext();
			Intent intent = new Intent(getContext(), DownloadHelpDialogActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The help dialog gets the city id and a dialog id under these extra keys.
			intent.putExtra("com.solrebex.city_id", getCityID());
			intent.putExtra("com.solrebex.dialog_id", DownloadHelpDialogActivity.DOWNLOAD_SUCCESS_DIALOG);
			activity.startActivity(intent);
		}
	};

	@Override
	protected void updateViewOnEditStarted()
	{	
	}

	@Override
	protected void updateViewOnEditEnded()
	{
	}

	protected void updateSwitch( boolean isCityAvailableOffline, boolean isWaiting )
	{
		DownloadSwitchButton downloadSwitch = (DownloadSwitchButton) findViewById(R.id.downloadSwitch);
		
		ProgressBar downloadSwitchProgress = (ProgressBar) findViewById(R.id.downloadSwitchProgress);
		
		if (null != downloadSwitch)
		{
			// Turns off onCheckedChanged for the switch changes below, then turns it back on.
			listenToCheckChanged = false;
			//if downloading, display progress
			downloadSwitch.setInProgress(isWaiting && !isCityAvailableOffline);
			
			// Unchecks only when not waiting and the current isCityAvailableOffline() result, not
			// the parameter, is false; this method never checks the switch.
			if (!isWaiting && !isCityAvailableOffline())
				downloadSwitch.setChecked(false);
			
			listenToCheckChanged = true;
		}
	}
	
	protected void showDeleteDialog() {
		AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(getContext());
		deleteDialogBuilder.setTitle(getResources().getString(R.string.download_offline_delete_title, getCityName()));
		deleteDialogBuilder.setMessage(getResources().getString(R.string.download_offline_delete_message, getCityName()));
		deleteDialogBuilder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteOfflineData();
			}
		});
		
		deleteDialogBuilder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelDeleteOfflineData();
			}
		});
		
		deleteDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelDeleteOfflineData();
			}
		});
		
		AlertDialog deleteDialog = deleteDialogBuilder.create();
		deleteDialog.show();		
		// Dialog buttons exist only after show(), so they are styled afterwards: the positive
		// button gets bold white text on red.
		Button deleteButton = deleteDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (null != deleteButton) {
			deleteButton.setBackgroundColor(Color.RED);
			deleteButton.setTextColor(Color.WHITE);
            deleteButton.setTypeface(null, Typeface.BOLD);
		}
	}

	protected void deleteOfflineData() {
		Log.i(TAG, "Delete offline data");
		// Resets the tip to the download help before ContentManager is asked to remove the city's
		// offline data.
		setDownloadTipTextVisibility(true);
		setDownloadTipText(R.string.download_help_text);
		ContentManager.getInstance().removeOfflineCity(getCityID());
	}
	
	protected void cancelDeleteOfflineData() {
		DownloadSwitchButton downloadSwitch = (DownloadSwitchButton) findViewById(R.id.downloadSwitch);
		// Checks the switch again after the user turned it off. The listener is active, but a
		// checked switch for an offline city only reaches the logging branch.
		if (null != downloadSwitch)
			downloadSwitch.setChecked(true);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		if (listenToCheckChanged)
		{
			// Unchecking a city that is available offline asks for confirmation. Any change while
			// the city is not offline goes to the inherited onClick. Checking a city that is
			// already offline only logs.
			if (!isChecked && isCityAvailableOffline()) {
				showDeleteDialog();
			}
			else if (!isCityAvailableOffline())
			{
				Log.i(TAG, "Download");
				onClick(buttonView);
			}
			else
			{
				Log.i(TAG, "Some other state");
			}
		}
	}
	
}
