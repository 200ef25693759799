/*
 * Parses an invites response into InviteModels and records each one in the cache, as a sent invite
 * (guide ID and recipient ID only) or as a pending invite, depending on the direction fixed at
 * construction. A single INVITES_CHANGED broadcast follows the full parse, and failures broadcast
 * INVITES_FAILED.
 */
package com.solrebex.content;

import com.solrebex.models.InviteModel;
import com.solrebex.models.Parser;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

public class InviteResponseHandler extends ContentResponseHandler{
	/**
	 * True for invites this user sent and false for invites received; read in the parser callback
	 * for each map.
	 */
	private boolean mOutgoing = false;
	
	public InviteResponseHandler(WeakReference<ContentManager> contentManager, boolean outgoing){
		super(contentManager);
		mOutgoing = outgoing;
	}
	
    @Override
    public void onSuccess(String response) {
    	parseInvites(response);
    }

    @Override
    public void onFailure(Throwable error) {
		mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.INVITES_FAILED", null);
	}
    
    /**
     * Processes invites response and adds the invites to the cache.
     * @param response
     */
    private void parseInvites(String response) {
		Parser parser = new Parser(new Parser.StructureHandler() {
			@Override
			public Object onMapComplete(Stack<Parser.State> path,
					Map<String, Object> map) {
				// No Class or ID check is made, so every map handed to this callback is treated as
				// an invite.
				if(mOutgoing) {
					InviteModel im = new InviteModel(map);
					mContentManager.get().getCacheManager().addSentInvite(im.getGuideID(), im.getToID());
				}
				else {
					mContentManager.get().getCacheManager().addPendingInvite(new InviteModel(map));
				}
		        // The map itself is returned as the parsed value rather than an ID.
		        return map;
			}

			@Override
			public void onParsingComplete(Object root) {
				mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.INVITES_CHANGED", null);
			}
		});
		try {
			parser.execute(response);
		} catch (RejectedExecutionException e) {
			onFailure(e);
		}
    }
}
