/*
 * Parses a search suggestion response into a list of suggestion models and hands that list to the
 * content cache. Only maps with both Type and Class set to Suggestion are collected; the list
 * replaces the cache's suggestions when parsing completes, and SEARCH_SUGGESTION_CHANGED follows.
 * A network failure or a rejected parse broadcasts SEARCH_SUGGESTION_FAILED instead.
 */
package com.solrebex.content;

import com.solrebex.models.Parser;
import com.solrebex.models.SearchSuggestionModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

public class SearchSuggestionResponseHandler extends ContentResponseHandler {
	
	SearchSuggestionResponseHandler(WeakReference<ContentManager> contentManager) {
		super(contentManager);
	}

	@Override
	public void onSuccess(String response) {

		parseSuggestions(response);
	}

	@Override
	public void onFailure(Throwable error) {
		super.onFailure(error);
		mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.SEARCH_SUGGESTION_FAILED", null);
	}

	private void parseSuggestions(String response) {
		// Filled during parsing and given to the cache only in onParsingComplete, so a parse that
		// never completes leaves earlier suggestions in place.
		final List<SearchSuggestionModel> searchSuggestionResults = new ArrayList<SearchSuggestionModel>();
		Parser parser = new Parser(new Parser.StructureHandler() {
			
			@Override
			public void onParsingComplete(Object root) {
				// Results are set before the broadcast so receivers read the new list.
				mContentManager.get().getCacheManager().setSuggestionResults(searchSuggestionResults);
				mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.SEARCH_SUGGESTION_CHANGED", null);
			}
			
			@SuppressWarnings("unchecked")
			@Override
			public Object onMapComplete(Stack<Parser.State> listOrDict, Map<String, Object> map) {
				Object parseObject = null;
				Object parseClass = map.get("Class");
				Object parseType = map.get("Type");

				// Type, not ID, is what goes back to the parser for maps carrying both keys.
				if (parseType != null && parseClass != null) {
					parseObject = parseType;
					if (parseClass.equals("Suggestion")) {
						searchSuggestionResults.add(new SearchSuggestionModel(map));
					}
				} else if (map.containsKey("Error")) {
					parseObject = map;
				}
				return parseObject;
			}
		});
		// If execution is rejected, the results are not set and the failure is reported.
		try {
			parser.execute(response);
		} catch (RejectedExecutionException e) {
			onFailure(e);
		}
	}
}
