/*
 * Parses a list of user connections and replaces the cached connections with it. Every completed
 * map that has any Class value becomes a UserModel, whatever that class is; maps without Class go
 * back to the parser unchanged. A network failure clears the cached connections, and no broadcast
 * is sent in either case.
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

public class UserConnectionsResponseHandler extends ContentResponseHandler {

	UserConnectionsResponseHandler(WeakReference<ContentManager> contentManager) {
		super(contentManager);
	}

	@Override
	public void onSuccess(int statusCode, String response) {

		parseConnections(response);
	}

	@Override
	public void onFailure(Throwable error, String content) {
		super.onFailure(error, content);
		
		// clear existing user connections
		mContentManager.get().getCacheManager().clearUserConnections();
	}

	public void parseConnections(String response) {
		
		final List<UserModel> userConnections = new ArrayList<UserModel>();
		Parser parser = new Parser(new Parser.StructureHandler() {
			
			@Override
			public void onParsingComplete(Object root) {
				
				mContentManager.get().getCacheManager().setUserConnections(userConnections);
			}
			
			@SuppressWarnings("unchecked")
			@Override
			public Object onMapComplete(Stack<Parser.State> listOrDict, Map<String, Object> map) {
				// Maps without Class are returned as they are; maps turned into users return null.
				Object parseObject = map;
				Object parseClass = map.get("Class");

				if (parseClass != null) {
					userConnections.add(new UserModel(map));
					parseObject = null;
				}
				
				return parseObject;
			}
		});
		// A rejected execution is ignored, so the cache keeps its previous connections.
		try {
			parser.execute(response);
		} catch (RejectedExecutionException e) {
		}
	}
}
