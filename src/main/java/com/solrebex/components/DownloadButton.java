/*
 * A city download control that inflates its own layout and, when hosted in an AppCompatActivity,
 * paints download progress into the action bar background through a clip drawable. While attached,
 * it listens on the local broadcast manager for downloader, content-edit and login events and
 * passes each one to updateView. updateView rereads the city state from ContentManager and
 * switches between the download button, update button, offline text, syncing layout and progress
 * text. Progress is animated by UpdateTask, which steps the shared mDisplayedProgressLevel toward
 * mDownloadProgress on the UI thread. Clicks start, cancel or ask about a download, or send the
 * user to log in first.
 */
package com.solrebex.components;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrebex.R;
import com.solrebex.Utils;
import com.solrebex.activities.CancelUpdateDialogActivity;
import com.solrebex.activities.DownloadHelpDialogActivity;
import com.solrebex.activities.LoginSignupActivity;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CityModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

public class DownloadButton extends RelativeLayout implements View.OnClickListener {

	private BroadcastReceiver mBroadcastReceiver = null;
	private LocalBroadcastManager mBroadcastManager = null;
	/**
	 * mAnimatable and mClipDrawable stay null unless the host context is an AppCompatActivity, and
	 * every use of them checks for null.
	 */
	private Animatable mAnimatable = null;
	private ClipDrawable mClipDrawable = null;
	/**
	 * Target percentage last handed to setProgressValueAndVisibility, 0 to 100; the drawn bar
	 * animates toward it.
	 */
	private int mDownloadProgress = 0;
	/**
	 * Drawn progress in ClipDrawable level units, which is percent times 100, so 0 is an empty bar
	 * and 10000 a full one; for example, 37% is drawn as level 3700.
	 */
	private int mDisplayedProgressLevel = 0;
	private String mCityID = null;
	private String mCityName = null;
	/**
	 * A new animation task is created only when none exists or the last one has finished, so at
	 * most one runs at a time.
	 */
	private UpdateTask mUpdateTask = null;
	
	public DownloadButton(Context context, String cityID) {
		super(context);
		mCityID = cityID;
		// The name is cached here and used by every tip text through setDownloadTipText.
		mCityName = getCityName(cityID);
		
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.download_action, this);
		
		setProgressBackground(context);
		
		setOnClickListeners();
	}
	
	/**
	 * Get city name for city id
	 * @param cityID City id
	 * @return City name, or null if there is no values for corresponding city id
	 */
	private String getCityName(String cityID) {
		String ret = null;
		CityModel city = ContentManager.getInstance().getCity(cityID);
		if ( city != null ) {
			ret = city.getName();
		}
		return ret;
	}

	protected String getCityID() {
		return mCityID;
	}
	
	protected String getCityName() {
		return mCityName;
	}
	
	protected boolean isCityAvailableOffline() {
		return ContentManager.getInstance().isCityAvailableOffline(getCityID());
	}

	/**
	 * Layers the background under a left-anchored horizontal clip of the progress bar plus the
	 * animated overlay; the clip's level, set in updateProgressBar, decides how much of the bar
	 * shows. Other contexts get nothing, which leaves both bar drawables null.
	 */
	private void setProgressBackground(Context context) {
		if ( context instanceof AppCompatActivity  ) {
			mAnimatable = (Animatable)getResources().getDrawable(R.drawable.download_animated_bar);
			Drawable inner[] = new Drawable[2];
			inner[0] = getResources().getDrawable(R.drawable.download_progressbar);
			inner[1] = (Drawable)mAnimatable;			
			LayerDrawable layers = new LayerDrawable(inner);
			mClipDrawable = new ClipDrawable(layers, Gravity.LEFT, ClipDrawable.HORIZONTAL);

			Drawable outerLayers[] = new Drawable[2];
			outerLayers[0] = getResources().getDrawable(R.drawable.download_background);
			outerLayers[1] = mClipDrawable;
			LayerDrawable backgroundDrawable = new LayerDrawable(outerLayers);
			setProgressBackground(context, backgroundDrawable);
		}
	}
	
	/**
	 * Casts without checking, so callers must pass an AppCompatActivity, as the private overload
	 * does; without a support action bar the drawable is not used.
	 */
	protected void setProgressBackground(Context context, LayerDrawable backgroundDrawable){
		if ( ((AppCompatActivity)context).getSupportActionBar() != null ) {
			ActionBar actionBar = ((AppCompatActivity)context).getSupportActionBar();
			actionBar.setBackgroundDrawable(backgroundDrawable);
		}
	}
	
	protected View getCancelButton() {
		return findViewById(R.id.download_progress_cancel);
	}
	
	/**
	 * The button, the cancel button and the help text all report to onClick, which tells them
	 * apart by view id; any view the layout lacks is skipped.
	 */
	private void setOnClickListeners() {
		View downloadButton = findViewById(R.id.downloadButton);
		if ( downloadButton != null ) {
			downloadButton.setOnClickListener(this);
		}
		View cancelButton = getCancelButton();
		if ( cancelButton != null ) {
			cancelButton.setOnClickListener(this);
		}
		View downloadText = findViewById(R.id.download_text);
		if ( downloadText != null ) {
			downloadText.setOnClickListener(this);
		}
	}

	/**
	 * A new receiver is built on each attach and released on detach.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solrebex.downloader.START");
		filter.addAction("com.solrebex.downloader.PROGRESS");
		filter.addAction("com.solrebex.downloader.DONE");
		filter.addAction("com.solrebex.downloader.CANCELED");
		filter.addAction("com.solrebex.downloader.FAILED");
		filter.addAction("com.solrebex.content.CITY_EDITS_STARTED");
		filter.addAction("com.solrebex.content.CITY_EDITS_ENDED");
		filter.addAction("com.solrebex.api.LOGIN_WITH_STAY_SUCCESS");
		filter.addAction("com.solrebex.api.LOGIN_CREATE_STAY_ACCOUNT_SUCCESS");
		filter.addAction("com.solrebex.api.LOGIN_WITH_FACEBOOK_SUCCESS");
		
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				String downloadID = intent.getStringExtra("com.solrebex.downloader.CITY_ID");
				String contentID = intent.getStringExtra("com.solrebex.content.ID");
				// Downloader events are matched on the downloader city extra and edit events on
				// the content id extra, so broadcasts for other cities are ignored; login
				// successes carry no city and refresh every attached button.
				if ( downloadID != null && downloadID.equals(mCityID) ) {
					if ( "com.solrebex.downloader.START".equals(action) ) {
						updateView(UpdateReason.DownloadStart);
					} else if ( "com.solrebex.downloader.PROGRESS".equals(action) ) {
						updateView(UpdateReason.DownloadProgress);
					} else if ( "com.solrebex.downloader.DONE".equals(action) ) {
						updateView(UpdateReason.DownloadDone);
					} else if ( "com.solrebex.downloader.CANCELED".equals(action) ) {
						updateView(UpdateReason.DownloadCanceled);
					} else if ( "com.solrebex.downloader.FAILED".equals(action) ) {
			            updateView(UpdateReason.DownloadFailed);
					}
				} else if ( contentID != null && contentID.equals(mCityID) ) {
					if ( "com.solrebex.content.CITY_EDITS_STARTED".equals(action) ) {
			            updateView(UpdateReason.EditStarted);
					} else if ( "com.solrebex.content.CITY_EDITS_ENDED".equals(action) ) {
			            updateView(UpdateReason.EditEnded);
					}
				} else if ( "com.solrebex.api.LOGIN_WITH_STAY_SUCCESS".equals(action) 
						|| "com.solrebex.api.LOGIN_CREATE_STAY_ACCOUNT_SUCCESS".equals(action) 
						|| "com.solrebex.api.LOGIN_WITH_FACEBOOK_SUCCESS".equals(action)) {
					updateView(UpdateReason.Other);
				}
			}
		};
		
		mBroadcastManager = LocalBroadcastManager.getInstance(getContext());
		mBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		registerReceiver();
		
		// Seeding mDownloadProgress with the current value makes setProgressValueAndVisibility
		// draw the bar at that value at once instead of animating up from zero; a download at 60%
		// is drawn at level 6000.
		if ( ContentManager.getInstance().isDownloadingCity(mCityID) ) {
			mDownloadProgress = ContentManager.getInstance().getDownloadingCityProgress(mCityID);
			updateView(UpdateReason.DownloadAttachedProgress);
		} else {
	        updateView(UpdateReason.Other);
		}

	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The null check keeps a second detach from unregistering the receiver twice.
		if ( mBroadcastManager != null ) {
			mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
			mBroadcastManager = null;
			mBroadcastReceiver = null;
		}
	}

	/**
	 * DownloadAttachedProgress is used only on attach; Other covers login events and the first
	 * display of a city that is not downloading.
	 */
	protected enum UpdateReason {
		DownloadStart,
		DownloadAttachedProgress,
		DownloadProgress,
		DownloadDone,
		DownloadCanceled,
		DownloadFailed,
		EditStarted,
		EditEnded,
		Other
	}
		
	/**
	 * State is reread from ContentManager on every call instead of being taken from the broadcast.
	 * The first switch lays out the views for the reason; the second adds the tip text, toast and
	 * tracking event for finished, canceled and failed downloads.
	 */
	protected void updateView(UpdateReason reason) {
		boolean cityAvailableOffline = ContentManager.getInstance().isCityAvailableOffline(mCityID);
		boolean cityNeedsUpdate = ContentManager.getInstance().doesCityAvailableOfflineNeedSyncing(mCityID);
		boolean cityDownloading = ContentManager.getInstance().isDownloadingCity(mCityID);
		int cityDownloadProgress = ContentManager.getInstance().getDownloadingCityProgress(mCityID);
		
    	switch ( reason ) {
    	case DownloadStart:
    		// DownloadStart only adds hiding the tip and then falls through to the shared progress
    		// handling.
    		setDownloadTipTextVisibility(false);
    		//$FALL-THROUGH$
    	case DownloadAttachedProgress:
    	case DownloadProgress:
    		setDownloadTipTextVisibility(false);
    		updateViewOnDownload(reason, cityDownloadProgress);
    		break;
    	case EditStarted:
    		// Edit events are ignored while the city downloads, so the syncing layout does not
    		// replace the progress; returning here also skips the second switch.
    		if ( !cityDownloading ) {
    			updateViewOnEditStarted();
    			break;
    		}
    		return;
    	case EditEnded:
    		if ( !cityDownloading ) {
	    		updateViewOnEditEnded();
	    		// Ending an edit restores the cancel controls and the idle layout the same way a
	    		// finished download does.
	    		updateViewOnDownloadEnded(reason, cityAvailableOffline);
	    		updateViewOnOther(cityAvailableOffline, cityNeedsUpdate);
	    	}
    		break;
    	case DownloadDone:
    	case DownloadCanceled:
    		updateViewOnDownloadEnded(reason, cityAvailableOffline);
    		updateViewOnOther(cityAvailableOffline, cityNeedsUpdate);
    		break;
    	case DownloadFailed:
    	case Other:
    		updateViewOnOther(cityAvailableOffline, cityNeedsUpdate);
    		break;
    	}
    	
    	// Runs after the first switch, so for DownloadDone the available_offline text replaces the
    	// tip set by updateViewOnOther.
    	switch ( reason ) {
    	case DownloadDone:
    		setDownloadTipText(R.string.available_offline);
    		setDownloadTipTextVisibility(true);
    		break;
    	case DownloadCanceled:
			setDownloadTipTextVisibility(true);
    		Toast.makeText(getContext(), getString(R.string.city_download_canceled), Toast.LENGTH_SHORT).show();
    		// Tracked as DownloadingCity with progress Cancel; the failure case below uses Error.
    		TrackingData trackingData = new TrackingData("DownloadingCity");
    		trackingData.setCityID(mCityID);
    		trackingData.setProgress("Cancel");
    		Tracker.track(trackingData);
    		break;
    	case DownloadFailed:
			setDownloadTipTextVisibility(true);
    		Toast.makeText(getContext(), getString(R.string.city_download_failed), Toast.LENGTH_SHORT).show();
    		trackingData = new TrackingData("DownloadingCity");
    		trackingData.setCityID(mCityID);
    		trackingData.setProgress("Error");
    		Tracker.track(trackingData);
    		break;
    	}
	}


	protected void updateViewOnOther(boolean cityAvailableOffline,
			boolean cityNeedsUpdate) {
		// A zero value resets the drawn progress, which empties the bar and stops the overlay
		// animation.
		setProgressValueAndVisibility(0, View.GONE, true);
		// A pending update wins over offline availability, so a city stored offline that needs
		// syncing shows the update button; -1 keeps the button's current background.
		if ( cityNeedsUpdate ) {
			setOfflineTextVisibility(View.GONE);
			updateButton(getString(R.string.downloadbar_update_buttonoff), View.VISIBLE, true, -1);
		} else if ( !cityAvailableOffline ) {
			setOfflineTextVisibility(View.GONE);
			updateButton(getString(R.string.downloadbar_download_buttonoff), View.VISIBLE, true, -1);
		} else {
			setOfflineTextVisibility(View.VISIBLE);
			setButtonVisibility(View.GONE);
			setDownloadTipText(R.string.download_help_text_downloaded);
		}
	}

	protected void updateViewOnDownloadEnded(UpdateReason reason,
			boolean cityAvailableOffline) {
		// Both parameters are unused here; this only swaps the cancel spinner back to the cancel
		// button.
		hideCancelProgress();
	}

	protected void updateViewOnEditEnded() {
		setSyncVisibility(View.GONE);
	}

	/**
	 * Hides everything except the syncing layout, which updateViewOnEditEnded hides again.
	 */
	protected void updateViewOnEditStarted() {
		setOfflineTextVisibility(View.GONE);
		setProgressTextVisibility(View.GONE);
		setButtonVisibility(View.GONE);
		setSyncVisibility(View.VISIBLE);
	}

	protected void updateViewOnDownload(UpdateReason reason,
			int cityDownloadProgress) {
		setOfflineTextVisibility(View.GONE);
		setButtonVisibility(View.GONE);
		// Only start and attach draw at once; for plain progress events the bar changes only
		// through UpdateTask's steps.
		setProgressValueAndVisibility(cityDownloadProgress, View.VISIBLE, reason == UpdateReason.DownloadStart || reason == UpdateReason.DownloadAttachedProgress);
	}
	
	protected void setButtonVisibility(int visibility) {
		View downloadButton = findViewById(R.id.downloadButton);
		if ( downloadButton != null ) {
			downloadButton.setVisibility(visibility);
		}
	}
	
	protected void updateButton(String text, int visibility, boolean enabled, int backgroundResourceID) {
		Button downloadButton = (Button)findViewById(R.id.downloadButton);
		if ( downloadButton != null ) {
			downloadButton.setText(text);
			downloadButton.setVisibility(visibility);
			downloadButton.setEnabled(enabled);
			// -1 means the background is left as it is.
			if ( backgroundResourceID != -1 ) {
				downloadButton.setBackgroundResource(backgroundResourceID);
			}
			setDownloadTipText(R.string.download_help_text);
		} else {
			// When the layout has no button, the tip falls back to the downloaded text.
			setDownloadTipText(R.string.download_help_text_downloaded);
		}
	}
	
	protected void setOfflineTextVisibility(int visibility) {
		View offlineFlexLayout = findViewById(R.id.download_text_layout);
		if ( offlineFlexLayout != null ) {
			offlineFlexLayout.setVisibility(visibility);
		}
	}
	
	protected void setProgressTextVisibility(int visibility) {
		View downloadProgressLayout = findViewById(R.id.download_progress_layout);
		if ( downloadProgressLayout != null ) {
			downloadProgressLayout.setVisibility(visibility);
		}
	}
	
	protected void setProgressValueAndVisibility(int progressValue, int visibility, boolean updateImmediately) {	
		// The drawn level first jumps to the previous target, so each report animates only from
		// the last reported value; going from 30 to 40 percent sets level 3000, then UpdateTask
		// adds 10 per step, about 100 steps 40 ms apart.
		mDisplayedProgressLevel = (mDownloadProgress * 100);
		mDownloadProgress = progressValue;
		// Zero empties the bar instead of animating it.
		if ( mDownloadProgress == 0 ) {
			resetDisplayedProgress();
		} else {
			// A running task rereads mDownloadProgress on each loop, so it picks up the new target
			// without a restart.
			if (mUpdateTask == null || mUpdateTask.getStatus().equals(AsyncTask.Status.FINISHED)){
				mUpdateTask = new UpdateTask();
				mUpdateTask.execute();
			}
		}
		setProgressTextVisibility(visibility);
		if ( updateImmediately ) {
			updateDisplayedProgressBarAndText();
		}
	}
	
	protected TextView getDownloadProgressTextView() {
		return (TextView)findViewById(R.id.download_progress_text);
	}

	protected void setDownloadTipText(int tipString) {
		TextView textView = (TextView)findViewById(R.id.download_help_text);
		if ( textView != null ) {
			textView.setText(getResources().getString(tipString, mCityName));
		}
	}
	
	protected void setDownloadTipTextVisibility(boolean visibility) {
		View textView = findViewById(R.id.download_help_text);
		if ( textView != null ) {
			textView.setVisibility(visibility ? View.VISIBLE : View.GONE);
		}
	}

	private class UpdateTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void...params){
			// Runs off the UI thread until the displayed percent reaches the target, asking the UI
			// thread every 40 ms to add one step.
			while(mDisplayedProgressLevel / 100 < mDownloadProgress){
				publishProgress();
				try{
					Thread.sleep(40);
				} catch (InterruptedException e){
					// An interrupt is only printed, and the loop carries on.
					e.printStackTrace();
				}
			}
			return null;
		}
		
		/**
		 * Runs on the UI thread, where the level and views are changed.
		 */
		protected void onProgressUpdate(Void...progress){
			incrementDisplayedProgress();
		}	
	}
	
	private void updateDownloadProgress() {
		// Level 4730 gives 47, which falls in the 26 to 50 band and shows the guides message; each
		// band's string receives the percent as its argument.
		int progress = mDisplayedProgressLevel/100;
		TextView progressTextView = getDownloadProgressTextView();
		if (progressTextView != null) {
			Context context = getContext();
			if ( context != null ) {
				String text;
				if (progress < 26) {
					text = context.getString(R.string.download_info_downloading_maps, progress);
				} else if (progress < 51) {
					text = context.getString(R.string.download_info_downloading_guides, progress);
				} else if (progress < 76) {
					text = context.getString(R.string.download_info_downloading_images, progress);
				} else {
					text = context.getString(R.string.download_info_downloading_places, progress);
				}
				progressTextView.setText(text);
			}
		}
	}
	
	/**
	 * Empties the bar, asks the animation task to cancel without interrupting it, and halts the
	 * moving overlay.
	 */
	protected void resetDisplayedProgress() {
		mDisplayedProgressLevel = 0;
		if (mUpdateTask != null) {
			mUpdateTask.cancel(false);
		}
		if ( mAnimatable != null ) {
			if (mAnimatable.isRunning()) {
				mAnimatable.stop();
			}
		}
		updateProgressBar();

	}
	
	protected void incrementDisplayedProgress(){
		// Steps of 10 from a multiple of 100 land exactly on 10000, the full clip level, and stop
		// there.
		if ( mDisplayedProgressLevel < 10000 ) {
			mDisplayedProgressLevel += 10;
		}
		
		updateDisplayedProgressBarAndText();
	}

	private void updateDisplayedProgressBarAndText() {
		updateDownloadProgress();
		
		// Starting the animatable here keeps the overlay moving whenever progress is drawn;
		// resetDisplayedProgress stops it.
		if ( mAnimatable != null ) {
			if (!mAnimatable.isRunning()) {
				mAnimatable.start();
			}
		}
		updateProgressBar();
	}
	
	protected void updateProgressBar() {
		// The clip drawable exists only for AppCompatActivity hosts, matching the check in
		// setProgressBackground.
		AppCompatActivity activity = getContext() instanceof AppCompatActivity ? (AppCompatActivity)getContext() : null;
		if (activity != null) {
			if ( mClipDrawable != null ) {
				mClipDrawable.setLevel(mDisplayedProgressLevel);
			}
		}
	}
	
	private void setSyncVisibility(int visibility) {
		View syncingLayout = getSyncingLayout();
		if ( syncingLayout != null ) {
			syncingLayout.setVisibility(visibility);
		}
	}
	
	protected View getSyncingLayout() {
		return findViewById(R.id.syncing_layout);
	}
	
	public interface DownloadButtonActionListener {
		void onDownloadButtonAction(boolean checked);
	}

	@Override
	public void onClick(View v) {
		// Clicks do nothing without a city id; the host context is cast to Activity to start the
		// dialogs and the login screen.
		if ( mCityID != null ) {
			Activity activity = (Activity)getContext();
			if ( activity != null ) {
				if ( v.getId() == R.id.download_text ) {
					Intent intent = new Intent(getContext(), DownloadHelpDialogActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("com.solrebex.city_id", mCityID);
					intent.putExtra("com.solrebex.dialog_id", DownloadHelpDialogActivity.DOWNLOAD_SUCCESS_DIALOG);
					activity.startActivity(intent);
				} else if ( v.getId() == R.id.downloadButton || v.getId() == R.id.download_progress_cancel || v.getId() == R.id.downloadSwitch ) {
					// if we are not logged in, go to the log in screen
					if ( !ContentManager.getInstance().isLoggedIn() ) {
						
						// Hook that runs before the login screen opens; it is empty here.
						onClickWhenNotLoggedIn();
						
						Intent intent = new Intent(activity, LoginSignupActivity.class);
				    	intent.setAction("com.solrebex.action.login_signup_download");
				    	CityModel city = ContentManager.getInstance().getCity(mCityID);
				    	if ( city != null ) {
				    		intent.putExtra("com.solrebex.extra_text", city.getName());
				    	}
				    	// The result comes back to the host activity under
				    	// LOGIN_SIGNUP_CODE_DOWNLOAD.
				    	activity.startActivityForResult(intent, LoginSignupActivity.LOGIN_SIGNUP_CODE_DOWNLOAD);
					} else if ( ContentManager.getInstance().isDownloadingCity(mCityID) ) {
			        	boolean cityAvailableOffline = ContentManager.getInstance().isCityAvailableOffline(mCityID);
			        	// A running download for a city already stored offline is treated as an
			        	// update and goes to CancelUpdateDialogActivity instead of being cancelled
			        	// here.
			        	if ( cityAvailableOffline ) {
			        		// ask whether to cancel the update
			        		Intent intent = new Intent(activity, CancelUpdateDialogActivity.class);
							intent.putExtra("com.solrebex.city_id", mCityID);
							activity.startActivity(intent);
			        	} else {
			        		// cancel download
			        		showCancelProgress();
			        		ContentManager.getInstance().cancelDownload(mCityID);
			        		TrackingData trackingData = new TrackingData("CancelDownloadCity");
			        		trackingData.setCityID(mCityID);
			        		Tracker.track(trackingData);
			        	}
			        } else {
			        	// initiate download
			        	if ( !Utils.networkConnectionMissing(getContext(), getContext().getString(R.string.error_network_missing)) ) {
		        			ContentManager.getInstance().downloadCity(mCityID);
		        		}
			        }					
				}
			}
		}		
	}
	
	protected void onClickWhenNotLoggedIn() {}

	protected View getCancelProgressIndicator() {
		return findViewById(R.id.download_progress_cancel_doing);
	}
	
	private void showCancelProgress(){
		View download_progress_cancel = getCancelButton();
		if ( download_progress_cancel != null ) {
			download_progress_cancel.setVisibility(View.GONE);
		}
		View indeterminateProgressView = getCancelProgressIndicator();
		if ( indeterminateProgressView != null ) {
			indeterminateProgressView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * This and showCancelProgress swap the cancel button and its indeterminate indicator, skipping
	 * whichever the layout lacks.
	 */
	private void hideCancelProgress(){
		View download_progress_cancel = getCancelButton();
		if ( download_progress_cancel != null ) {
			download_progress_cancel.setVisibility(View.VISIBLE);
		}
		View indeterminateProgressView = getCancelProgressIndicator();
		if ( indeterminateProgressView != null ) {
			indeterminateProgressView.setVisibility(View.GONE);
		}		
	}


	/**
	 * Returns null when the view has no context; callers pass the result straight to Toast or
	 * setText.
	 */
	protected String getString(int idRes) {
		String ret = null;
		Context context = getContext();
		if ( context != null ) {
			ret = context.getString(idRes);
		}
		return ret;
	}
}
