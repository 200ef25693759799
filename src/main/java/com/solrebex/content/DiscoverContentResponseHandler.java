/*
 * Loads discover sections from a JSON response into the cache. A 202 status only broadcasts
 * DISCOVER_CONTENT_PROCESSING. Any other success purges discover content and walks the top-level
 * JSON object, whose values are arrays of section objects. Each section's Type and Title become a
 * DiscoverModel, and its Items are run through their own Parser, which caches guides, cities,
 * users, facet terms and images and gives the model an ID. When a section finishes parsing, the
 * model is added to the cache and DISCOVER_CONTENT_CHANGED is broadcast, so there is one such
 * broadcast per section.
 */
package com.solrebex.content;

import com.solrebex.models.CityModel;
import com.solrebex.models.DiscoverModel;
import com.solrebex.models.FacetTermModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.ImageModel;
import com.solrebex.models.Parser;
import com.solrebex.models.UserModel;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverContentResponseHandler extends ContentResponseHandler {

    DiscoverContentResponseHandler(WeakReference<ContentManager> m) {
        super(m);
    }

    @Override
    public void onSuccess(int statuscode, String response) {
        // On 202 Accepted the cached discover content is left untouched and listeners are only
        // told processing is underway.
        if (statuscode == 202) {
            mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.DISCOVER_CONTENT_PROCESSING", null);
        } else {
            // Purged once per response, before any section is added, so only this response's
            // sections remain.
            mContentManager.get().getCacheManager().purgeDiscoverContent();
            try {
                JSONObject jsonResponseObject = new JSONObject(response);
                Iterator iter = jsonResponseObject.keys();
                while (iter.hasNext()) {
                    String key = iter.next().toString();
                    if (key != null) {
                        JSONArray sectionObjects = (JSONArray) jsonResponseObject.opt(key);
                        if (sectionObjects != null && sectionObjects.length() > 0) {
                            for (int i = 0; i < sectionObjects.length(); i++) {
                                JSONObject objectItem = (JSONObject) sectionObjects.get(i);
                                if (objectItem != null) {
                                    parseDiscoverGuideContent(objectItem);
                                }
                            }
                        }
                    }
                }

            } catch (JSONException je) {
                // A JSONException or NullPointerException ends the walk at that point; sections
                // already handed to a Parser are not undone.
                mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.DISCOVER_CONTENT_FAILED", null);
                je.printStackTrace();

            } catch (NullPointerException ne) {
                mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.DISCOVER_CONTENT_FAILED", null);
                ne.printStackTrace();
            }
        }
    }

    /**
     * Callback method to notify failed call
     */
    @Override
    public void onFailure(Throwable e) {
        super.onFailure(e);
        mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.DISCOVER_CONTENT_FAILED", null);
    }

    /**
     * Throws JSONException from get when Type, Items or Title is absent, which ends the walk in
     * onSuccess with a failure broadcast.
     */
    private void parseDiscoverGuideContent(JSONObject objectItem) throws JSONException {
        Object type = objectItem.get("Type");
        Object items = objectItem.get("Items");
        Object title = objectItem.get("Title");
        if (type == null || items == null || title == null) {
            return;
        }

        // One model per section, shared by the parse and completion callbacks of that section's
        // Parser.
        final DiscoverModel discoverItems = new DiscoverModel(type.toString(), title.toString());
        Parser p = new Parser(new Parser.StructureHandler() {
            @Override
            public Object onMapComplete(Stack<Parser.State> hierarchy, Map<String, Object> map) {
                Object objectClass = map.get("Class");
                Object idObject = map.get("ID");
                if (objectClass == null || idObject == null) {
                    if (map.containsKey("Error")) {
                        return map;
                    }
                    return null;
                }

                if (objectClass.equals("Area")) {
                    return map.get("Name");
                } else if (objectClass.equals("FacetTerm")) {
                    mContentManager.get().getCacheManager().putFacetTerm(new FacetTermModel(map));
                } else if (objectClass.equals("Stay")) {
                    // A Stay is stored twice from separate GuideModel instances: as a featured
                    // partial guide and as a partial discover guide.
                    mContentManager.get().getCacheManager().putPartialGuide(new GuideModel(map), ContentCacheManager.GuideCache.FEATURED);
                    GuideModel guide = new GuideModel(map);
                    mContentManager.get().getCacheManager().putPartialDiscoverGuide(guide);
                    // Each Stay or City overwrites the model's ID, so it ends with the last one
                    // parsed; Items holding guide "g1" then city "c2" leave the ID as "c2".
                    discoverItems.setID(guide.getID());
                } else if (objectClass.equals("City")) {
                    CityModel city = new CityModel(map);
                    discoverItems.setID(city.getID());
                    mContentManager.get().getCacheManager().putCity(city);
                } else if (objectClass.equals("User")) {
                    if (map.containsKey("UserName")) {
                        mContentManager.get().getCacheManager().setUser(new UserModel(map));
                    } else {
                        mContentManager.get().getCacheManager().putFriend(new UserModel(map));
                    }
                } else if (objectClass.equals("Image") || map.containsKey("Caption")) {
                    // The image gets the map's own ID as its second argument, where
                    // CityResponseHandler passes the city ID.
                    mContentManager.get().getCacheManager().putImage(new ImageModel(map, idObject.toString()));
                }

                return idObject;
            }

            @Override
            public void onParsingComplete(Object result) {
                super.onParsingComplete(result);
                mContentManager.get().getCacheManager().putDiscoverContent(discoverItems);
                mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.DISCOVER_CONTENT_CHANGED", null);
            }
        });
        try {
            // Items is turned back into JSON text for the Parser; a rejected task broadcasts
            // DISCOVER_CONTENT_FAILED while later sections are still parsed.
            p.execute(items.toString());
        } catch (RejectedExecutionException e) {
            onFailure(e);
        }
    }
}
