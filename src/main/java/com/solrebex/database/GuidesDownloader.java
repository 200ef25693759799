/*
 * Fetches full guide data one guide ID at a time from the guide API and collects the results
 * before storing them. download() sends an HTTP GET for each ID and passes each response body to
 * parse(). The parser handler in parse() sorts every completed map by its "Class" value into the
 * guide, traveler and comment lists, and adds image URLs, place IDs and place comment lists to the
 * shared DownloaderData. Only when every ID has been fetched without cancellation are the three
 * lists handed to the DatabaseManager's async store calls.
 */
package com.solrebex.database;

import com.solrebex.api.StayApiBase;
import com.solrebex.content.ContentManager;
import com.solrebex.models.Parser;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

class GuidesDownloader {
	private Downloader mDownloader = null;	
	private Downloader.DownloaderData mThat = null;
	private DatabaseHelper mCityDatabaseHelper = null;
	private DatabaseHelper mUserDatabaseHelper = null;
	private Collection<String> mGuideIDs = null;
	
	private final List<Object> mGuides = new ArrayList<Object>();
	private final List<Object> mTravelers = new ArrayList<Object>();
	private final List<Object> mComments = new ArrayList<Object>();
	private int mTotal = 0;
	private int mCount = 0;
	/**
	 * Share of the overall progress range this downloader covers. Published progress reaches
	 * progressCount plus this value once mCount equals mTotal.
	 */
	private int mProgressFraction = 0;
	
	GuidesDownloader(Downloader downloader, Downloader.DownloaderData that, DatabaseHelper userDatabaseHelper, DatabaseHelper cityDatabaseHelper, Collection<String> guideIDs, int progressFraction) {
		mDownloader = downloader;
		mThat = that;
		mCityDatabaseHelper = cityDatabaseHelper;
		mUserDatabaseHelper = userDatabaseHelper;
		mGuideIDs = guideIDs;
		mTotal = guideIDs.size();
		mProgressFraction = progressFraction;
	}
	
	void download() throws ClientProtocolException, IOException {		
		mCount = 0;
		for (String id : mGuideIDs) {
			// Cancellation is checked before each request. Returning here skips the final store
			// step, so nothing collected so far is written.
			if (mDownloader.isCancelled()) {
				return;
			}
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("id", id));

			HttpEntity entity = mThat.http.get(StayApiBase.STAY_API_GUIDE_URL, params);
			try {
				parse(entity.getContent());
			} finally {
				// Releases the response body after parsing, whether or not parsing completed.
				entity.consumeContent();
			}
		}
		
		if (!mDownloader.isCancelled()) {				
			// Guides and comments go to the city database when one was given, otherwise to the
			// user database. Users always go to the user database.
			ContentManager.getInstance().getDatabaseManager().storeGuideListAsync(mCityDatabaseHelper!=null ? mCityDatabaseHelper : mUserDatabaseHelper, mGuides);
			
			//store users	
			ContentManager.getInstance().getDatabaseManager().storeUserListAsync(mUserDatabaseHelper, mTravelers);
			    
			//store comments
			ContentManager.getInstance().getDatabaseManager().storeCommentListAsync(mCityDatabaseHelper!=null ? mCityDatabaseHelper : mUserDatabaseHelper, mComments, mThat.cityID);
		}
	}
	
	private void parse(InputStream stream) throws EOFException, IllegalStateException,	IOException {
		Parser.parse(stream, new Parser.StructureHandler() {
			// Both lists gather items completed since the previous "Stay" map. They are attached
			// to that guide and cleared when it completes.
			List<Object> comments = new ArrayList<Object>();
			List<Object> addedBy = new ArrayList<Object>();
			
			@Override
			public Object onMapComplete(Stack<Parser.State> stack, Map<String, Object> map) {
				Object id;
				try {
					Object className = map.get("Class");
					id = map.get("ID");
					
					if (className==null) {
						// A map with neither Class nor ID but with Caption or Image counts as an
						// image entry: its Image URL is queued and null is returned.
						if (id==null) {
							if (map.containsKey("Caption")) {
								mThat.cityImageURLs.add((String)map.get("Image"));
								return id;
							}
							else if (map.containsKey("Image")) {
								mThat.cityImageURLs.add((String)map.get("Image"));
								return id;
							}
						}
						id = map;
					} else if (className.equals("Image")) {
						mThat.cityImageURLs.add((String)map.get("Image"));
					} else if (className.equals("Stay")) {
						mThat.cityImageURLs.add((String)map.get("Thumbnail"));		
						mThat.cityImageURLs.add((String)map.get("Image"));	
						if (!(Boolean)map.get("Featured")) {
							// A copy is stored because addedBy is cleared on the next line.
							// Featured guides get no AddedBy list, but addedBy is still cleared
							// for them.
							map.put("AddedBy", new ArrayList<Object>(addedBy));
						}
						addedBy.clear();
						mGuides.add(map);     
						
						mCount++;
						// For example, with mProgressFraction 30, mTotal 4 and mCount 1, (int)(30
						// * 0.25) = 7, which is published as progressCount + 7.
						int progress = (int)(mProgressFraction * ((float)mCount/(float)mTotal));
						mDownloader.doPublishProgress(mThat.progressCount + progress);
							
						for (Object comment : comments) {
							if (comment!=null) {
								@SuppressWarnings("unchecked")
								Map<String, Object> m = (Map<String, Object>)comment;
								// Tags each comment collected since the last guide with this
								// guide's ID.
								m.put("Guide", id);
							}
						}
						comments.clear();
					} else if (className.equals("User")) {
						// A user whose ID equals mThat.userID is not collected as a traveler, and
						// neither are that user's images.
						if (!mThat.userID.equals(map.get("ID"))) {
							mTravelers.add(map);	
							mThat.userImageURLs.add((String)map.get("Image"));
							mThat.userImageURLs.add((String)map.get("CoverImage"));
						}
					} else if (className.equals("Venue") || className.equals("Hotel") || className.equals("Location") || className.equals("Place")) {
						mThat.placeIDs.add((String)id);   	   	
						Object object = map.get("Comments");
						if (object!=null) {
							@SuppressWarnings("unchecked")
							List<Object> array = (List<Object>)object;
							// Only non-empty comment lists are recorded, keyed by place ID.
							if (array!=null && array.size() > 0) {		
								mThat.placeCommentIDs.put(id, object);		
							}
						}
						object = map.get("AddedBy");
						// Only a String AddedBy value is kept; it waits in addedBy for the next
						// Stay map.
						if (object!=null && object.getClass()==String.class) {
							addedBy.add(object);
						}
					} else if (className.equals("Comment")) {
						mComments.add(map);
						comments.add(map);				
					} else if (className.equals("Area")) {
						// Area maps return their Name instead of an ID.
						id = map.get("Name");
					} else if (id==null) {
						id = map;
					}
				} catch (Exception e) {
					// Any exception, such as a ClassCastException from an unexpected value type,
					// is printed, and the map itself becomes the returned value.
					e.printStackTrace();
					id = map;
				}
				return id;
			}									
		});		
	}
}
