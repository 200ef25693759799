/*
 * Rebuilds the cached category list from a server response. The cache's categories are purged
 * first, then a Parser reads the response and each map with Class "Category" and an ID becomes a
 * CategoryModel. CATEGORIES_CHANGED is broadcast when parsing completes, and CATEGORIES_FAILED on
 * network failure or a rejected parse task.
 */
package com.solrebex.content;

import com.solrebex.models.CategoryModel;
import com.solrebex.models.Parser;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

public class CategoriesResponseHandler extends ContentResponseHandler {

    CategoriesResponseHandler(WeakReference<ContentManager> m) {
        super(m);
    }

    public void onSuccess(String response) {
        parseCategories(response);
    }

    @Override
    public void onFailure(Throwable e) {
        super.onFailure(e);
        mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.CATEGORIES_FAILED", null);
    }

    private void parseCategories(String response) {
        // Purging before parsing means a response with no Category maps leaves the cache with no
        // categories rather than old ones.
        mContentManager.get().getCacheManager().purgeCategories();

        Parser p = new Parser(new Parser.StructureHandler() {
            @Override
            public Object onMapComplete(Stack<Parser.State> hierarchy, Map<String, Object> map) {
                Object objectClass = map.get("Class");
                Object idObject = map.get("ID");
                // Maps without Class or ID yield null, except error maps, which are returned whole
                // instead of being reduced to null.
                if (objectClass == null || idObject == null) {
                    if (map.containsKey("Error")) {
                        return map;
                    }

                    return null;
                }

                if (objectClass.equals("Category")) {
                    mContentManager.get().getCacheManager().addCategory(new CategoryModel(map));
                }
                return idObject;
            }

            @Override
            public void onParsingComplete(Object result) {
                mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.CATEGORIES_CHANGED", null);
            }
        });
        try {
            p.execute(response);
        } catch (RejectedExecutionException e) {
            onFailure(e);
        }
    }
}
