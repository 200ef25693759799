/*
 * Parses a ratings response for one city into the content cache. Each completed map with Class and
 * ID is sorted by class: StayRating maps are cached and, for cities kept offline, also stored in
 * the database; User maps are cached as friends; other classes are only logged. When parsing ends,
 * RATING_CHANGED is broadcast with the city ID; a failure broadcasts RATING_FAILED with no extra.
 */
package com.solrebex.content;

import com.solrebex.Utils;
import com.solrebex.models.CommentRatingModel;
import com.solrebex.models.Parser;
import com.solrebex.models.UserModel;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

public class RatingResponseHandler extends ContentResponseHandler {

	final String mCityID;
	
	public RatingResponseHandler(WeakReference<ContentManager> contentManager, String cityID) {
		super(contentManager);
		mCityID = cityID;
	}

	@Override
	public void onSuccess(String response) {
		parseRating(response);
	}

	@Override
	public void onFailure(Throwable error) {
		super.onFailure(error);
		mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.RATING_FAILED", null);
	}

	private void parseRating(String response) {
		Parser parser = new Parser(new Parser.StructureHandler() {
			
			@Override
			public void onParsingComplete(Object root) {
				mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.RATING_CHANGED", mCityID);
			}
			
			@Override
			public Object onMapComplete(Stack<Parser.State> listOrDict, Map<String, Object> map) {
				// The ID is handed back to the parser in place of the map; a map holding only an
				// Error key is handed back whole, and anything else yields null.
				Object parseObject = null;
				Object parseClass = map.get("Class");
				Object parseID = map.get("ID");

				if (parseClass != null && parseID != null) {
					parseObject = parseID;

					if (parseClass.equals("StayRating")) {
						storeRating(map);
					} else if (parseClass.equals("User")) {
						storeUser(map);
					} else {
						Utils.d("RatingResponseHandler", (String) parseClass);
					}
				} else if (map.containsKey("Error")) {
					parseObject = map;
				}
				return parseObject;
			}
		});
		// If execution is rejected, nothing is parsed and the failure is reported.
		try {
			parser.execute(response);
		} catch (RejectedExecutionException e) {
			onFailure(e);
		}
	}

	protected void storeRating(Map<String, Object> map) {
		// The cached model is built before the Rating value is normalised below, so it sees the
		// value as parsed.
		mContentManager.get().getCacheManager().putRating(new CommentRatingModel(map));
		if (mContentManager.get().isCityAvailableOffline(mCityID)) {
			try {
				// Rating is converted to a Double in the same map before database storage: an
				// Integer 4 becomes 4.0 and the string "4.5" becomes 4.5; an unparseable value is
				// left unchanged.
				Object rateNumber = map.get("Rating");
				if (rateNumber != null)
					if (rateNumber.getClass().equals(Double.class))
						map.put("Rating", rateNumber);
					else
						map.put("Rating", Double.valueOf(rateNumber.toString()));
			}catch(NumberFormatException e) {
				
				e.printStackTrace();
			}
			mContentManager.get().getDatabaseManager().storeCityCommentAsync(mCityID, map);
		}
	}

	protected void storeUser(Map<String, Object> map) {
		mContentManager.get().getCacheManager().putFriend(new UserModel(map));
	}
}
