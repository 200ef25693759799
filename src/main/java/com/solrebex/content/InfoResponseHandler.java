/*
 * Parses the info response and, once the whole document has been parsed, passes its "domain" value
 * to the session manager and broadcasts INFO_CHANGED with the "video" value as payload. Failures,
 * including a parse task the executor rejects, run the base failure handling and then broadcast
 * INFO_FAILED.
 */
package com.solrebex.content;

import com.solrebex.StaySessionManager;
import com.solrebex.models.Parser;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

class InfoResponseHandler extends ContentResponseHandler{
	InfoResponseHandler(WeakReference<ContentManager> contentManager){
		super(contentManager);
	}
	
    @Override
    public void onSuccess(String response) {
    	parseInfo(response);
    }

    @Override
    public void onFailure(Throwable error) {
	    super.onFailure(error);
		mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.INFO_FAILED", null);
	}
    
    /**
     * Processes info response and initializes the session with the returned domain.
     * @param response
     */
    private void parseInfo(String response) {
		Parser parser = new Parser(new Parser.StructureHandler() {
			@Override
			public void onParsingComplete(Object root) {
				//TODO handle parsing errors
				if (root != null) {
					// The root is cast to a map of strings to values; a null root skips both the
					// session setup and the broadcast.
					Map<String, Object> map = (Map<String, Object>) root;
					// The session is set up before the broadcast, so listeners reacting to
					// INFO_CHANGED find it already initialized.
					StaySessionManager.initialize((String) map.get("domain"));
					mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.INFO_CHANGED", (String) map.get("video"));
				}
			}
		});
		try {
			parser.execute(response);
		} catch (RejectedExecutionException e) {
			onFailure(e);
		}
    }
}
