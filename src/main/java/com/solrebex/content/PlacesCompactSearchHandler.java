/*
 * Searches one city's stored compact places file in the background and hands the matching places
 * to the content cache. The inherited onSuccess writes the file and calls parseCompact, which here
 * first broadcasts whether the file exists and then starts SearchCompactPlacesTask. The task reads
 * tab-separated rows, keeps those that pass the category, keyword and radius filters, and sorts
 * them by distance or stay rank. Results and failures are broadcast with the tag, or the category
 * ID when the tag is null.
 */
package com.solrebex.content;

import android.os.AsyncTask;

import com.solrebex.Utils;
import com.solrebex.models.PlaceModel;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class PlacesCompactSearchHandler extends PlacesCompactResponseHandler {
	
	/**
	 * mTag is used only as the broadcast extra.
	 */
	private final String mKeyword, mCategoryID, mLatitude, mLongitude, mTag, mRadius;
	
	public PlacesCompactSearchHandler(WeakReference<ContentManager> contentManager, String cityID, String keyword, String categoryID, String latitude, String longitude, String tag, String radius) {
		super(contentManager, cityID);
		mKeyword = keyword;
		mCategoryID = categoryID;
		mLatitude = latitude;
		mLongitude = longitude;
		mTag = tag;
		mRadius = radius;
	}
	
	@Override
	public void parseCompact() {
		super.parseCompact();
		// The array order (category, keyword, latitude, longitude, radius) must match the indices
		// read in doInBackground.
		new SearchCompactPlacesTask().execute(new String[] {mCategoryID, mKeyword, mLatitude, mLongitude, mRadius});
	}
	
	class SearchCompactPlacesTask extends AsyncTask<String, Void, List<PlaceModel>> {
		@Override
		protected List<PlaceModel> doInBackground(String... params) {
			String categoryID =  null;
			if (params.length >= 1) {
				categoryID = params[0];
			}
			String keywordLowerCased = null;
			if (params.length >= 2 && params[1] != null) {
				keywordLowerCased = params[1].toLowerCase();
			}
			// latLanOK becomes true only once both coordinates parse, and it alone decides the
			// sort order.
			double latitude = 0, longitude = 0; boolean latLanOK = false;
			int radius = 0;
			if (params.length >= 4 && params[2] != null && params[3] != null) {
				try {
					latitude = Double.parseDouble(params[2]);
					longitude = Double.parseDouble(params[3]);
					latLanOK = true;
					// If the radius fails to parse, latLanOK is already true and radius stays 0:
					// for radius "abc" nothing is filtered by distance, but results are still
					// sorted by distance.
					if (params[4] != null) {
						radius = Integer.parseInt(params[4]);
					}
				} catch (NumberFormatException e) {
					// keep the values parsed so far
				}
			}
			ArrayList<PlaceModel> searchResults = new ArrayList<PlaceModel>();
			FileInputStream inputStream = null;
			try {
				inputStream = mContentManager.get().getContext().openFileInput(compactFileName(mContentManager.get().getUserID(), mCityID));
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader reader = new BufferedReader(inputStreamReader);
				String line;
				Pattern pattern = Pattern.compile("\t");
				
				// Must list the same 21 columns, in the same order, as compactFileName; index 1 is
				// CategoryID, 5 Name, 6 Class and 7 Tagline.
				String[] propertyNames = "ID,CategoryID,Latitude,Longitude,Flag,Name,Class,Tagline,Thumbnail,ThumbnailLarge,ThumbnailXLarge,StayRank,IsLandmark,IsHighlight,IsRecommended,Areas,FacetTerms,Image,BrandCode,CreatedAt,BrandReviewsCount".split(",", -1);
				while ((line = reader.readLine()) != null)   {
					// The limit of -1 keeps trailing empty fields, so a row whose last columns are
					// blank still yields 21 components.
					String[] components = pattern.split(line, -1);
					// Rows with any other column count are skipped, so the index checks below
					// always hold.
					if (components.length != propertyNames.length)
						continue;
					
					String placeClass = components.length >= 7 ? components[6] : null;
					if (placeClass != null && placeClass.equals("Place"))
						continue;
					
					String placeCategoryID = components.length >= 2 ? components[1] : null;
					// A null category or "0" means every category.
					if (categoryID != null && !categoryID.equals("0")) {
						if (placeCategoryID == null || !categoryID.equals(placeCategoryID))
							continue;
					}
						
					// The keyword matches a case-insensitive substring of the name or, failing
					// that, the tagline: keyword "Bar" matches the name "Sunset bar".
					if (keywordLowerCased != null) {
						String placeName = components.length >= 6 ? components[5] : null;
						if (placeName == null || !placeName.toLowerCase().contains(keywordLowerCased)) {
							String tagline = components.length >= 8 ? components[7] : null;
							if (tagline == null || !tagline.toLowerCase().contains(keywordLowerCased))
								continue;
						}
					}
					
					PlaceModel newPlace = new PlaceModel(propertyNames, components);
					newPlace.setCityID(mCityID);
					
					// Radius 0 keeps every row; otherwise a row needs non-blank coordinates, a
					// distance from the search point of at most radius, and a category other than
					// "1".
					if (radius == 0 || ((newPlace.getLatitude().trim().length() > 0 && newPlace.getLongitude().trim().length() > 0 
							&& Utils.getDistance(latitude, longitude, Double.parseDouble(newPlace.getLatitude()), Double.parseDouble(newPlace.getLongitude())) <= radius)
							&& !"1".equals(categoryID))) {
						searchResults.add(newPlace);
					}
					
					// Cancellation is checked once per row; returning null after cancel leads
					// AsyncTask to call onCancelled instead of onPostExecute.
					if (isCancelled()) {
						return null;
					}
				}
				
				if (latLanOK) {
					Collections.sort(searchResults, new PlaceModel.PlaceModelComparator(latitude, longitude));
				} else {
					Collections.sort(searchResults, new PlaceModel.PlaceModelComparator(PlaceModel.PlaceModelComparator.SortOrder.StayRank));
				}
			} catch (FileNotFoundException e) {
				// A missing or unreadable file returns null, so onPostExecute adds nothing but
				// still broadcasts a change.
				return null;
			} catch (IOException e) {
				return null;
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						// nothing more to do
					}
				}
			}
			return searchResults;
		}
		@Override
		protected void onPostExecute(List<PlaceModel> placeResult) {
			ContentCacheManager contentCacheManager = mContentManager.get().getCacheManager();
			
			// Results are appended to the cache's search results; nothing here clears earlier
			// ones.
			if (placeResult != null) {
				for (PlaceModel place : placeResult) {
					contentCacheManager.addToPlaceSearchResults(place);
				}
			}
			contentCacheManager.broadcastChange("com.solrebex.content.PLACE_SEARCH_RESULTS_CHANGED", mTag==null?mCategoryID:mTag);
		}
		@Override
		protected void onCancelled() {
			ContentCacheManager contentCacheManager = mContentManager.get().getCacheManager();
			
			contentCacheManager.broadcastChange("com.solrebex.content.PLACE_SEARCH_RESULTS_FAILED", mTag==null?mCategoryID:mTag);
		}
	}
	
	@Override
	public void onFailure(Throwable error) {
		super.onFailure(error);
		// The inherited onFailure already broadcasts the compact failure; this adds the search
		// failure for listeners of search results.
		mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.PLACE_SEARCH_RESULTS_FAILED", mTag==null?mCategoryID:mTag);
	}
}
