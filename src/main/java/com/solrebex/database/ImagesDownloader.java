/*
 * Downloads every image URL gathered in the shared downloader data into local files, using a
 * ten-thread pool whose threads are built with the shared HTTP client. City images go under a
 * per-city folder, partner images under the download root and user images under a user folder,
 * each file named by the hex hash code of its URL. After queuing all tasks it polls their futures
 * until all finish or the owning downloader is cancelled, publishing progress on top of the count
 * already reached.
 */
package com.solrebex.database;

import com.solrebex.StayApplication;
import com.solrebex.Utils;
import com.solrebex.http.DownloadAndStore;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class ImagesDownloader {
	private final Downloader mDownloader;
	private final Downloader.DownloaderData mThat;
	
	ImagesDownloader(Downloader downloader, Downloader.DownloaderData that) {
		mDownloader = downloader;
		mThat = that;
	}
	
	void download() {
		ExecutorService threadPool = Executors.newFixedThreadPool(10, new DownloadAndStore.HttpThreadFactory(mThat.http.getAndroidHttpClient()));
		ArrayList<Future<?>> downloaders = new ArrayList<Future<?>>();
		
		Utils.d("Downloader", "downloading: " + mThat.cityImageURLs.size() + " images of the city");

		// create a folder for city image
		String imageDownloadPath = StayApplication.downloadPath() + mThat.cityID + "/";
		new File(imageDownloadPath).mkdirs();

		// download city images into the city folder
		for (String imageURL : mThat.cityImageURLs) {
			// On cancellation the pool is shut down without waiting; tasks already submitted still
			// run, because shutdown only refuses new ones.
			if (mDownloader.isCancelled()) { threadPool.shutdown(); return; }
			// Null or empty URLs, such as the empty defaults the partner parser fills in, are
			// skipped.
			if (imageURL == null || imageURL.length() == 0) continue;
			// Equal URLs, and URLs with equal hash codes, map to the same file.
			String filename = imageDownloadPath + Integer.toHexString(imageURL.hashCode());
			downloaders.add(threadPool.submit(new DownloadAndStore(imageURL, filename)));
		}

		Utils.d("Downloader", "downloading: " + mThat.partnerImageURLs.size() + " images of the partner");
		
		// create a folder for partner image
		imageDownloadPath = StayApplication.downloadPath() + "/"; // store banners in a global folder
		new File(imageDownloadPath).mkdirs();

		// download partner images
		for (String imageURL : mThat.partnerImageURLs) {
			if (mDownloader.isCancelled()) { threadPool.shutdown(); return; }
			if (imageURL == null || imageURL.length() == 0) continue;
			String filename = imageDownloadPath + Integer.toHexString(imageURL.hashCode());
			downloaders.add(threadPool.submit(new DownloadAndStore(imageURL, filename)));
		}
		
		Utils.d("Downloader", "downloading: " + mThat.userImageURLs.size() + " user images");

		// create a folder for user images
		imageDownloadPath = StayApplication.downloadPath() + "user/"; // store in user folder
		new File(imageDownloadPath).mkdirs();

		// download user image
		for (String imageURL : mThat.userImageURLs) {
			if (mDownloader.isCancelled()) { threadPool.shutdown(); return; }
			if (imageURL == null || imageURL.length() == 0) continue;
			String filename = imageDownloadPath + Integer.toHexString(imageURL.hashCode());
			downloaders.add(threadPool.submit(new DownloadAndStore(imageURL, filename)));
		}

		// wait for all downloads completed
		int count = downloaders.size(), progress = 0;
		// If nothing was queued the loop never runs, so count is never zero in the division below.
		while (!mDownloader.isCancelled() && downloaders.size() > 0) {
			int oldProgress = progress;
			// Finished futures are removed in place, and i only advances when the current entry
			// stays, so no entry is skipped after a removal.
			for (int i = 0; i < downloaders.size(); ) {
				if (downloaders.get(i).isDone()) {
					downloaders.remove(i);
				} else 
					i++;
			}
			
			// The share of finished tasks is scaled by the images fraction and truncated; with 4
			// tasks and 3 done, a fraction of 20 would give 15.
			progress = (int)(Downloader.IMAGES_PROGRESS_FRACTION * ((float)(count - downloaders.size()) / count));
			// Progress is sent only when it rises, so each step is published once, offset by the
			// progress count reached before images started.
			if (progress > oldProgress) 
				mDownloader.doPublishProgress(mThat.progressCount + progress);
		}
		threadPool.shutdown();
		Utils.d("Downloader", "done downloading images");
	}
}
