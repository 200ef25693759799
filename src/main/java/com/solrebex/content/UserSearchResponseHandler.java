/*
 * Parses a user search response into a list of user models and stores it as the cache's search
 * results. Only maps with Class User and an ID are collected; the list replaces earlier results
 * once parsing completes and USER_SEARCH_RESULTS_CHANGED follows. A network failure or a rejected
 * parse broadcasts USER_SEARCH_RESULTS_FAILED with no extra.
 */
package com.solrebex.content;

import com.solrebex.models.Parser;
import com.solrebex.models.UserModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

public class UserSearchResponseHandler extends ContentResponseHandler {
	
	UserSearchResponseHandler(WeakReference<ContentManager> contentManager) {
		super(contentManager);
	}

	@Override
	public void onSuccess(String response) {

		parseUsers(response);
	}

	@Override
	public void onFailure(Throwable error) {
		super.onFailure(error);
		mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.USER_SEARCH_RESULTS_FAILED", null);
	}

	private void parseUsers(String response) {
		// Handed to the cache only in onParsingComplete, so an incomplete parse leaves earlier
		// results in place.
		final List<UserModel> users = new ArrayList<UserModel>();
		Parser parser = new Parser(new Parser.StructureHandler() {
			
			@Override
			public void onParsingComplete(Object root) {
				// Results are set before the broadcast so receivers read the new list.
				mContentManager.get().getCacheManager().setUserSearchResults(users);
				mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.USER_SEARCH_RESULTS_CHANGED", null);
			}
			
			@SuppressWarnings("unchecked")
			@Override
			public Object onMapComplete(Stack<Parser.State> listOrDict, Map<String, Object> map) {
				Object parseObject = null;
				Object parseClass = map.get("Class");
				Object parseID = map.get("ID");

				// Maps with both keys hand their ID back to the parser, whatever their class; a
				// map with only an Error key goes back whole.
				if (parseClass != null && parseID != null) {
					parseObject = parseID;
					if (parseClass.equals("User")) {
						users.add(new UserModel(map));
					}
				} else if (map.containsKey("Error")) {
					parseObject = map;
				}
				return parseObject;
			}
		});
		// If execution is rejected, nothing is set and the failure is reported.
		try {
			parser.execute(response);
		} catch (RejectedExecutionException e) {
			onFailure(e);
		}
	}
}
