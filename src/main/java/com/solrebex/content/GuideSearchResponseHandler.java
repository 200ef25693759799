/*
 * Builds guide search results from one Parser pass: each completed Stay map with an ID becomes a
 * GuideModel appended to the cache manager's guide search results, and users are stored as
 * friends, and in the database unless it is the signed-in user. Completion broadcasts
 * GUIDE_SEARCH_RESULTS_CHANGED; request failures and rejected parse tasks broadcast
 * GUIDE_SEARCH_RESULTS_FAILED.
 */
package com.solrebex.content;

import com.solrebex.Utils;
import com.solrebex.models.GuideModel;
import com.solrebex.models.Parser;
import com.solrebex.models.UserModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

public class GuideSearchResponseHandler extends ContentResponseHandler {

    GuideSearchResponseHandler(WeakReference<ContentManager> contentManager) {
        super(contentManager);
    }

    @Override
    public void onSuccess(String content) {
        parseGuides(content);
    }

    @Override
    public void onFailure(Throwable error) {
        super.onFailure(error);
        mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.GUIDE_SEARCH_RESULTS_FAILED", null);
    }

    // -------------------------------------------------------------------------
    //
    // parse all GuideModels
    //
    // -------------------------------------------------------------------------
    private void parseGuides(String content) {
        final List<Object> addedBy = new ArrayList<>();
        Parser parser = new Parser(new Parser.StructureHandler() {
            @Override
            public Object onMapComplete(Stack<Parser.State> path, Map<String, Object> content) {
                Object clazz = content.get("Class");
                Object dateCreated = content.get("ID");
                // Maps without Class or ID are not stored; their string form is returned to the
                // parser.
                if (clazz == null) {
                    dateCreated = content.toString();
                } else if (dateCreated == null) {
                    dateCreated = content.toString();
                } else if (clazz.equals("Stay")) {
                    // Featured must be present as a Boolean, since unboxing null throws;
                    // non-featured Stays have AddedBy overwritten with a copy of the list before
                    // the model is built.
                    if (!(boolean) content.get("Featured")) {
                        content.put("AddedBy", new ArrayList<>(addedBy));
                    }
                    GuideModel model = new GuideModel(content);
                    // Results are appended in the order their Stay maps complete; nothing in this
                    // handler purges earlier search results.
                    mContentManager.get().getCacheManager().addToGuideSearchResults(model);
                    addedBy.clear();
                } else if (clazz.equals("User")) {
                    storeUser(content);
                } else {
                    // Other classes are logged and skipped.
                    Utils.d("GuideResponseHandler", (String) clazz);
                }
                return dateCreated;
            }

            @Override
            public void onParsingComplete(Object top) {
                mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.GUIDE_SEARCH_RESULTS_CHANGED", null);
            }
        });
        try {
            // A rejected parse task is reported with a FAILED broadcast.
            parser.execute(content);
        } catch (RejectedExecutionException ex) {
            onFailure(ex);
        }
    }

    /**
     * Each user goes to the friends cache; the database write is skipped for the signed-in user.
     */
    protected void storeUser(Map<String, Object> map) {
        mContentManager.get().getCacheManager().putFriend(new UserModel(map));
        if (!mContentManager.get().getUserID().equals(map.get("ID"))) {
            mContentManager.get().getDatabaseManager().storeUserAsync(map);
        }
    }
}
