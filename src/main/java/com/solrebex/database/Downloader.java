package com.solrebex.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.solrebex.api.StayApiBase;
import com.solrebex.content.ContentManager;
import com.solrebex.notifications.CityDownloadNotification;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

/**
 * Runs a city download as a fixed sequence of steps on its own single-thread executor. It starts
 * itself from the constructor, so callers only construct it and listen for the DOWNLOAD_ACTION_*
 * local broadcasts.
 */
public class Downloader extends AsyncTask<String, Integer, Void> {
	final static String TAG = "Downloader";
	// distribution given amount of 100
	// should total 100 for full progress completion
	private final static int CITY_PROGRESS_FRACTION = 7;
	/**
	 * The user and city guide steps each add GUIDES_PROGRESS_FRACTION, so the steps sum to
	 * 8+3+7+10+7+10+25+5+10+15 = 100. Changing one fraction means rebalancing another.
	 */
	private final static int RATING_PROGRESS_FRACTION = 5;
	private final static int CATEGORIES_PROGRESS_FRACTION = 8;
	private final static int PARTNERS_PROGRESS_FRACTION = 3;
	private final static int USER_PROGRESS_FRACTION = 7;
	private final static int GUIDES_PROGRESS_FRACTION = 10;
    private final static int PLACES_PROGRESS_FRACTION = 25;
    final static int IMAGES_PROGRESS_FRACTION = 15;
    private final static int MAPS_PROGRESS_FRACTION = 10;
    
    /**
     * onProgressUpdate drops the broadcast of any update arriving within this many milliseconds of
     * the previous broadcast, except the final full-progress one.
     */
    private final static long MS_BETWEEN_BROADCASTS = 1000;
    
    private final static String BEGINDOWNLOAD = "BeginDownload";
    private final static String ENDDOWNLOAD = "EndDownload";
	
	public final static String DOWNLOAD_ACTION_START = "com.solrebex.downloader.START";
	public final static String DOWNLOAD_ACTION_FAILED = "com.solrebex.downloader.FAILED";
	public final static String DOWNLOAD_ACTION_CANCELED = "com.solrebex.downloader.CANCELED";
	public final static String DOWNLOAD_ACTION_PROGRESS = "com.solrebex.downloader.PROGRESS";
	public final static String DOWNLOAD_CITY_ID = "com.solrebex.downloader.CITY_ID";
	public final static String DOWNLOAD_PROGRESS_VALUE = "com.solrebex.downloader.PROGRESS_VALUE";
	public final static String DOWNLOAD_ACTION_DONE = "com.solrebex.downloader.DONE";
	public final static String DOWNLOAD_WAS_AN_UPDATE = "com.solrebex.downloader.DOWNLOAD_WAS_AN_UPDATE";
	
	LocalBroadcastManager mBroadcastManager = null;
	int mCurrentProgressValue = 0;
	long mLastBroadcast = 0;
	
	private Context mContext = null;
	private DatabaseHelper mCityDatabaseHelper = null;
    private DatabaseHelper mUserDatabaseHelper = null;
    private ExecutorService mDownloadSingleThread = null;
    String mCityID = "";
    boolean mSuccess = false;
    
    boolean mCityAlreadyAvailableOffline = false;
	
	
	@SuppressLint("NewApi")
	public Downloader(Context context, DatabaseHelper userDatabaseHelper, DatabaseHelper cityDatabaseHelper,
			String userID, String cityID, String accessToken, String appId) {
		// Only the application context is kept, so a running download does not hold on to the
		// Activity that started it.
		mContext = context.getApplicationContext();
        mCityDatabaseHelper = cityDatabaseHelper;
        mUserDatabaseHelper = userDatabaseHelper;
        mBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        
        // get and hold the city offline status
        mCityAlreadyAvailableOffline = ContentManager.getInstance().isCityAvailableOffline(cityID);
        
        mDownloadSingleThread = Executors.newSingleThreadExecutor();
        // The notification listens before the task starts, so it does not miss START.
        CityDownloadNotification.with(context);
        // The array order userID, cityID, accessToken, appId must match the indices read in
        // doInBackground.
        executeOnExecutor(mDownloadSingleThread, new String[]{userID, cityID, accessToken, appId});
    }
	
	/**
     * Do not call this functions unless you absolutely must. It is mostly for use by 
     * subtasks held by this Downloader which need to mimic publishProgress(). As these
     * subtasks cannot call the protected publishProgress() function directly, this
     * function should be used no-where else.
     * @param progress
     */
    public void doPublishProgress(int progress) {
		// Routes through publishProgress, so the value still passes the cancel check and throttle
		// in onProgressUpdate.
		publishProgress(new Integer[] { progress });
	}
    
	/**
	 * Called from doInBackground, so it runs on the worker thread. mCityID must already be set
	 * there or START carries an empty ID.
	 */
	protected void publishStart() {
		// reset the current progress
		mCurrentProgressValue = 0;
		
		// fire the start broadcast
		Intent intent = new Intent(Downloader.DOWNLOAD_ACTION_START);
		intent.putExtra(DOWNLOAD_CITY_ID, mCityID);
		mBroadcastManager.sendBroadcast(intent);
		
		TrackingData trackingData = new TrackingData("ConfirmDownloadCity");
		trackingData.setView("DownloadCityView");
		trackingData.setCityID(mCityID);
		Tracker.track(trackingData);
	}
    
    public synchronized int getProgress() {
    	return mCurrentProgressValue;
    }
    
	@Override
	protected void onProgressUpdate(Integer... progress) {
		long timeDelta = SystemClock.elapsedRealtime() - mLastBroadcast;
		// mLastBroadcast starts at 0, so the first update only passes once uptime exceeds
		// MS_BETWEEN_BROADCASTS. A dropped broadcast still stores the new progress value.
		if (isCancelled()) {
			// drop any updates done because of a cancellation
			return;
		}
		
		// update the current progress state value
		mCurrentProgressValue = progress[0];
		
		if (timeDelta <= MS_BETWEEN_BROADCASTS && progress[0] < 100) {
			// drop messages which come in too quickly
			return;
		}
		
		// fire a broadcast saying we've updated in the background
		Intent intent = new Intent(Downloader.DOWNLOAD_ACTION_PROGRESS);
		intent.putExtra(DOWNLOAD_PROGRESS_VALUE, progress[0]);
		intent.putExtra(DOWNLOAD_CITY_ID, mCityID);
		mBroadcastManager.sendBroadcast(intent);
		
		mLastBroadcast = SystemClock.elapsedRealtime();
	}
	
	/**
	 * Also runs after a failed step, because doInBackground returns normally there. mSuccess is
	 * then false, so listeners get FAILED and never DONE.
	 */
	protected void onPostExecute(Void result) {
        // close our database references
        mUserDatabaseHelper.close();
        mCityDatabaseHelper.close();
        
        // attempts to shut down the thread, threads in the queue
        // will still run to completion, new threads won't run
        if( mDownloadSingleThread != null){
        	mDownloadSingleThread.shutdown();
        }
        
        if (mSuccess) {
	        // fire a broadcast saying we've successfully stored the downloaded data
			Intent intent = new Intent(Downloader.DOWNLOAD_ACTION_DONE);
			intent.putExtra(DOWNLOAD_CITY_ID, mCityID);
			// Captured in the constructor before this run marks the city offline, so it tells
			// listeners whether the city was already downloaded before.
			intent.putExtra(DOWNLOAD_WAS_AN_UPDATE, mCityAlreadyAvailableOffline);
			mBroadcastManager.sendBroadcast(intent);
        }
    }
    
    /**
     * AsyncTask calls this instead of onPostExecute once the task is cancelled, so CANCELED and
     * DONE are never both sent.
     */
    protected void onCancelled() { 
    	mCurrentProgressValue = 0;
    	
        // close our database references
        mUserDatabaseHelper.close();
        mCityDatabaseHelper.close();
        
        // attempts to shut down the thread, threads in the queue
        // will still run to completion, new threads won't run
        if( mDownloadSingleThread != null){
        	mDownloadSingleThread.shutdown();
        }
        
        // fire a broadcast saying we've cancelled downloading
		Intent intent = new Intent(Downloader.DOWNLOAD_ACTION_CANCELED);
		intent.putExtra(DOWNLOAD_CITY_ID, mCityID);
		mBroadcastManager.sendBroadcast(intent);
        
		super.onCancelled();
    }
    
    /**
     * Called when a download step failed 
     * @param data the current downloader data
     */
    protected void onFailed(DownloaderData data) {
    	// Aborting first stops any in-flight request before the client is closed.
    	data.http.abort();
        data.http.close();
        
        // explicitly close our database references
        mUserDatabaseHelper.close();
        mCityDatabaseHelper.close();
        
        // attempts to shut down the thread, threads in the queue
        // will still run to completion, new threads won't run
        if( mDownloadSingleThread != null){
        	mDownloadSingleThread.shutdown();
        }
        
        // fire a broadcast saying the download failed
		Intent intent = new Intent(Downloader.DOWNLOAD_ACTION_FAILED);
		intent.putExtra(DOWNLOAD_CITY_ID, mCityID);
		mBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * @return The on current progress value for the downloader.
     */
    public int currentProgressValue()
    {
    	return mCurrentProgressValue;
    }
    
    @Override
	protected Void doInBackground(String... params) {
    	// Set before publishStart and every broadcast, which all read mCityID.
    	mCityID = params[1];
    	DownloaderData data = new DownloaderData(params[0], params[1], params[2], params[3], mContext);
    	    	
    	// inform listeners that we've started the download step
    	publishStart();
    	
    	// Each step is skipped once cancelled and the HTTP client is aborted instead. Any step
    	// that throws reports failure and ends the run.
    	if (!isCancelled()) {
    		// report the start of the city download to the server
    		reportCityDownload(data, BEGINDOWNLOAD);
    		
    		// track the download of this city
    		TrackingData trackingData = new TrackingData("DownloadingCity");
    		trackingData.setCityID(data.cityID);
    		trackingData.setProgress("Start");
    		Tracker.track(trackingData);
    	}
    	
    	if (!isCancelled()) {
    		// Sends 0 so listeners see progress begin before the first step finishes.
    		publishProgress(new Integer[] { 0 });
        	CategoriesDownloader catDL = new CategoriesDownloader(data, mUserDatabaseHelper);
        	try {
        		catDL.download();
        	} catch (Exception e) {
        		e.printStackTrace();
        		// download of the categories failed, abort the entire download
        		onFailed(data);
        		return null;
        	}
        	data.progressCount += CATEGORIES_PROGRESS_FRACTION;
        	publishProgress(new Integer[] { data.progressCount });
    	} else {
    		data.http.abort();
    	}
    	
    	if (!isCancelled()) {
        	PartnersDownloader partDL = new PartnersDownloader(data, mUserDatabaseHelper);
        	try {
        		partDL.download();
        	} catch (Exception e) {
        		e.printStackTrace();
        		// download of the partners failed, abort the entire download
        		onFailed(data);
        		return null;
        	}
        	data.progressCount += PARTNERS_PROGRESS_FRACTION;
        	publishProgress(new Integer[] { data.progressCount });
    	} else {
    		data.http.abort();
    	}
    	
    	if (!isCancelled()) {
        	UserDownloader userDL = new UserDownloader(data, mUserDatabaseHelper);
        	try {
        		userDL.download();
        	} catch (Exception e) {
        		e.printStackTrace();
        		// download of the user failed, abort the entire download
        		onFailed(data);
        		return null;
        	}
        	data.progressCount += USER_PROGRESS_FRACTION;
        	publishProgress(new Integer[] { data.progressCount });
    	} else {
    		data.http.abort();
    	}
    	
    	if (!isCancelled()) {
    		// user guides in the user database
        	GuidesDownloader guideDL = new GuidesDownloader(this, data, mUserDatabaseHelper, null,
        			data.userGuideIDs, GUIDES_PROGRESS_FRACTION);
        	try {
        		guideDL.download();
        	} catch (Exception e) {
        		e.printStackTrace();
        		// download of the guides failed, abort the entire download
        		onFailed(data);
        		return null;
        	}
        	// Cleared once the guides are stored. The set is not needed after this step.
        	data.userGuideIDs.clear();
        	data.progressCount += GUIDES_PROGRESS_FRACTION;
        	publishProgress(new Integer[] { data.progressCount });
    	} else {
    		data.http.abort();
    	}
    	
    	if (!isCancelled()) {
        	// Writes to the city database, unlike the earlier steps, which write to the user
        	// database.
        	CityDownloader cityDL = new CityDownloader(data, mCityDatabaseHelper);
        	try {
        		cityDL.download();
        	} catch (Exception e) {
        		e.printStackTrace();
        		// download of the city failed, abort the entire download
        		onFailed(data);
        		return null;
        	}
        	data.progressCount += CITY_PROGRESS_FRACTION;
        	publishProgress(new Integer[] { data.progressCount });
    	} else {
    		data.http.abort();
    	}
    	
    	if (!isCancelled()) {
    		// city guides in the city database
        	GuidesDownloader guideDL = new GuidesDownloader(this, data, mUserDatabaseHelper, 
        			mCityDatabaseHelper, data.cityGuideIDs, GUIDES_PROGRESS_FRACTION);
        	try {
        		guideDL.download();
        	} catch (Exception e) {
        		e.printStackTrace();
        		// download of the guides failed, abort the entire download
        		onFailed(data);
        		return null;
        	}
        	data.cityGuideIDs.clear();
        	data.progressCount += GUIDES_PROGRESS_FRACTION;
        	publishProgress(new Integer[] { data.progressCount });
    	} else {
    		data.http.abort();
    	}
    	
    	if (!isCancelled()) {
        	// PlacesDownloader and GuidesDownloader get this Downloader and their fraction so they
        	// can report progress inside their step through doPublishProgress.
        	PlacesDownloader placeDL = new PlacesDownloader(this, data, mCityDatabaseHelper, PLACES_PROGRESS_FRACTION);
        	try {
        		placeDL.download();
        	} catch (Exception e) {
        		e.printStackTrace();
        		// download of the places failed, abort the entire download
        		onFailed(data);
        		return null;
        	}
        	data.progressCount += PLACES_PROGRESS_FRACTION;
        	publishProgress(new Integer[] { data.progressCount });
    	} else {
    		data.http.abort();
    	}
    	
    	if (!isCancelled()) {
    		RatingDownloader ratingDL = new RatingDownloader(data, mCityDatabaseHelper, mUserDatabaseHelper);
        	try {
        		ratingDL.download();
        	} catch (Exception e) {
        		e.printStackTrace();
        		// download of the ratings failed, abort the entire download
        		onFailed(data);
        		return null;
        	}
        	data.progressCount += RATING_PROGRESS_FRACTION;
        	publishProgress(new Integer[] { data.progressCount });
    	} else {
    		data.http.abort();
    	}
        
        if (!isCancelled()) {
            MapsDownloader mapDL = new MapsDownloader(data);
            // This step reports failure through its return value instead of an exception.
            boolean mapDLSuccess = mapDL.download();
            if (!mapDLSuccess) {
                // download of the maps failed, abort the entire download
                onFailed(data);
                return null;
            }
            data.progressCount += MAPS_PROGRESS_FRACTION;
            publishProgress(new Integer[] { data.progressCount });
        } else {
            data.http.abort();
        }    	

        if (!isCancelled()) {
            ImagesDownloader imageDL = new ImagesDownloader(this, data);
            // Unlike the other steps, no result is checked and no exception is caught here, so the
            // download continues to the offline flag whatever the images step does.
            imageDL.download();
            data.cityImageURLs.clear();
            data.userImageURLs.clear();
            data.progressCount += IMAGES_PROGRESS_FRACTION;
            publishProgress(new Integer[] { data.progressCount });
        } else {
            data.http.abort();
        }
        
        if (!isCancelled()) {
        	// set our offline status to true and save
            ContentManager.getInstance().setCityAvailableOffline(data.cityID, true);
            
            // report the end of the city download to the server
            reportCityDownload(data, ENDDOWNLOAD);
            
            // track the download of this city
    		TrackingData trackingData = new TrackingData("DownloadingCity");
    		trackingData.setCityID(data.cityID);
    		trackingData.setProgress("Complete");
    		Tracker.track(trackingData);
    		
        }
        
        data.http.close();
        // Also set on the cancelled path, but onPostExecute does not run after a cancel, so no
        // DONE broadcast follows.
        mSuccess = true;
		return null;
	}

    /**
     * Best effort: a failed report is only logged and never fails the download.
     */
    private void reportCityDownload(DownloaderData data, String action) {
    	try {
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("Action", action));
			kvps.add(new BasicNameValuePair("id", mCityID));
			final HttpEntity postEntity = data.http.post(StayApiBase.STAY_API_CITY_URL, kvps); 
    		// Consumes the response body so the shared HTTP client can be used for the next
    		// request.
    		postEntity.consumeContent();
    	} catch (ClientProtocolException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Convenience class to pass along the downloader state and content references
     * down through to all the various subtasks. Basically a very verbose function
     * parameter list made bearable.
     */
    static class DownloaderData {
       	final String userID, cityID, accessToken, appId;
       	final Context context;
        final StayApiBase.DefaultHttp http;
        final Collection<String> userGuideIDs = new HashSet<String>();
        /**
         * Kept in insertion order, unlike the other sets. Each set drops duplicate IDs and URLs
         * collected across steps.
         */
        final Collection<String> cityGuideIDs = new LinkedHashSet<String>();
        final Collection<String> cityImageURLs = new HashSet<String>();
        final Collection<String> userImageURLs = new HashSet<String>();
        final Collection<String> placeIDs = new HashSet<String>();
        final Collection<String> mapURLs = new HashSet<String>();
        final Map<Object, Object> placeCommentIDs = new HashMap<Object, Object>();
        final Collection<String> partnerImageURLs = new HashSet<String>();
        int progressCount = 0;
        
        DownloaderData(String userID, String cityID, String accessToken, 
        					String appId, Context context) {
        	this.userID = userID;
        	this.cityID = cityID;
        	this.accessToken = accessToken;
        	this.appId = appId;
        	this.context = context;
        	this.http = new StayApiBase.DefaultHttp(context);
        }
    }
}
