package com.solrebex.content;

import com.solrebex.models.GuideModel;
import com.solrebex.models.Parser;
import com.solrebex.models.UserModel;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

/**
 * Handles the hot list guides response. A 202 status means the server is still processing; any
 * other status is parsed into the hot guide cache.
 */
public class HotListGuidesResponseHandler extends ContentResponseHandler{
	HotListGuidesResponseHandler(WeakReference<ContentManager> contentManager){
		super(contentManager);
	}
	
    @Override
    public void onSuccess(int statusCode, String response) {
    	// Only 202 is treated as pending. Every other status reaching here is parsed as content.
    	if (statusCode == 202) {
	    	//The server is still processing the data, notify presenters
    		mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.HOTLIST_GUIDES_PROCESSING", null);
    	}
    	else {
    		//A content response must be parsed and the result cached
    		parseHotListGuides(response);
    	}
    }

    /**
     * Processes hot list guides response and adds the results to the cache.
     * @param response
     */
    private void parseHotListGuides(String response) {
    	// The partial hot cache is emptied before parsing, so guides absent from this response do
    	// not remain.
    	mContentManager.get().getCacheManager().purgePartialGuidesCache(ContentCacheManager.GuideCache.HOT);
		Parser parser = new Parser(new Parser.StructureHandler() {
			@Override
			public Object onMapComplete(Stack<Parser.State> path,
					Map<String, Object> map) {
				Object result = null;
				
				Object oType = map.get("Class");
			    Object oID = map.get("ID");
			    
			    //Add objects to cache as they are parsed
				if (oType != null && oID != null) {
					// A map with both a class and an ID resolves to its ID in the parsed
					// structure, even for classes not cached here.
					result = oID;
					if (oType.equals("Stay")) {
						mContentManager.get().getCacheManager().putPartialGuide(new GuideModel(map), ContentCacheManager.GuideCache.HOT);
	                }
					else if (oType.equals("User")) {
						mContentManager.get().getCacheManager().putFriend(new UserModel(map));
	                }
				}
				else if (map.containsKey("Error")) {
					//An error occurred on the server, return the map as the error object
					result = map;
				}
				
				return result;
			}

			@Override
			public void onParsingComplete(Object root) {
				//TODO handle parsing errors
				mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.HOTLIST_GUIDES_CHANGED", null);
			}
		});
		// A rejected parse task is caught here and reported with a FAILED broadcast.
		try {
			parser.execute(response);
		} catch (RejectedExecutionException e) {
			onFailure(e);
		}
    }
    
    @Override
    public void onFailure(Throwable error) {
	    super.onFailure(error);
	    mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.HOTLIST_GUIDES_FAILED", null);
	}
}
