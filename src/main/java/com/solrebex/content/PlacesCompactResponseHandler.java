/*
 * Saves a downloaded compact places listing for one city to app-private storage, then broadcasts,
 * with the city ID, whether that file exists. A successful response is written first and then
 * checked; a network failure reports failure directly. The file name and the columns read by
 * PlacesCompactSearchHandler come from the same property list, so the two must change together.
 */
package com.solrebex.content;

import com.solrebex.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class PlacesCompactResponseHandler extends ContentResponseHandler {

	final String mCityID;

	PlacesCompactResponseHandler(WeakReference<ContentManager> contentManager, String cityID) {
		super(contentManager);
		mCityID = cityID;
	}

	@Override
	public void onSuccess(String response) {

		try {
			// The write comes before parseCompact so the existence check sees the new file; if the
			// write throws, parseCompact still runs and reports on whatever file is already there.
			Utils.writeStringToFile(mContentManager.get().getContext(), compactFileName(mContentManager.get().getUserID(), mCityID), response);
		} catch (IOException e) {
		}
		parseCompact();
	}

	/** Broadcasts whether the compact file for this city has been stored */
	public void parseCompact() {
		// Only the file's presence is tested, not its content.
		if (mContentManager.get().getContext().getFileStreamPath(compactFileName(mContentManager.get().getUserID(), mCityID)).exists()) {
			// compact file available
			mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.PLACESCOMPACT_CHANGED", mCityID);
		} else {
			// compact file missing
			mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.PLACESCOMPACT_FAILED", mCityID);
		}
	}

	
	@Override
	public void onFailure(Throwable error) {
		super.onFailure(error);
		mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.PLACESCOMPACT_FAILED", mCityID);
	}
	
	public static String compactFileName(String userID, String cityID) {
		final String IncludePropertyNames = "ID,CategoryID,Latitude,Longitude,Flag,Name,Class,Tagline,Thumbnail,ThumbnailLarge,ThumbnailXLarge,StayRank,IsLandmark,IsHighlight,IsRecommended,Areas,FacetTerms,Image,BrandCode,CreatedAt,BrandReviewsCount";
		
		// For user u1 and city c2 the name is u1c2, then the list's hash, then placescompact.txt;
		// a different property list usually gives a different hash and so a separate file.
		return userID + cityID + IncludePropertyNames.hashCode() + "placescompact.txt";
	}
	
}
