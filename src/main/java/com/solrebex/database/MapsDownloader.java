/*
 * Fetches the city's offline map database into the app's database path on a single-thread
 * executor, with the task set to retry up to three times at an interval of 500. It reports success
 * only when the download succeeded and the application marks the city's map provider as offline; a
 * failed download has its partial file deleted.
 */
package com.solrebex.database;

import android.util.Log;

import com.solrebex.StayApplication;
import com.solrebex.Utils;
import com.solrebex.http.DownloadAndStore;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class MapsDownloader {
	private static final int MAX_RETRIES = 3;
	private static final long RETRY_INTERVAL = 500;
	
	private final Downloader.DownloaderData mThat;
	
	MapsDownloader(Downloader.DownloaderData that) {
		mThat = that;
	}
	
	boolean download() {
		boolean downloadSuccess = false;
		
		Utils.d("Downloader", "downloading maps");
		
		// download offline map
		String dbName = "inmap_" + mThat.cityID + ".db";
		// the last map URL wins
		String mapURL = null;
		// With URLs a, b and c only c is downloaded; an empty list leaves mapURL null and the
		// method returns false.
		for (String s : mThat.mapURLs)
			mapURL = s;

		if (mapURL != null) {
			Log.i("Downloader", "Downloading map:" + mapURL);
			ExecutorService executor = Executors.newSingleThreadExecutor(new DownloadAndStore.HttpThreadFactory(mThat.http.getAndroidHttpClient()));
			String filename = mThat.context.getDatabasePath(dbName).getAbsolutePath();
			DownloadAndStore task = new DownloadAndStore(mapURL, filename);
			task.setMaxRetries(MAX_RETRIES);
			task.setRetryInterval(RETRY_INTERVAL);
			Future<?> future = executor.submit(task);
			// Spins until the task ends; the outcome is then read from the task itself, not the
			// future.
			while (!future.isDone()) {}
			executor.shutdown();
			Log.i("Downloader", "done downloading maps, success = " + (task.isSuccess() ? "YES" : "NO"));
			if (!task.isSuccess()) {
				// download failed, delete incomplete local file to save space
				Log.i("Downloader", "Deleting local incomplete map database");
				new File(filename).delete();
			}
			
			// Both conditions are required, so a downloaded map still yields false when the
			// provider is not offline.
			downloadSuccess = isMapProviderOffline() && task.isSuccess();
		}
		
		return downloadSuccess;
	}
	
	private boolean isMapProviderOffline() {
		boolean offline = false;
		StayApplication application = (StayApplication) mThat.context.getApplicationContext();
		// A null application context counts as not offline.
		if (application != null && application.isMapProviderOffline(mThat.cityID))
			offline = true;
		return offline;
	}
}
