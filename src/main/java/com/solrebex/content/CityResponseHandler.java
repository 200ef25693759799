/*
 * Applies one city's detail response to the cache and, for offline cities, to the database. Before
 * parsing, the featured partial-guide cache is purged. The parse handler then routes each map by
 * its Class to facet terms, featured guides, the city itself, the current user or friends, images
 * and guide groupings, collecting grouping IDs as it goes. When parsing completes, a logged-in
 * user's cities are reloaded from the database and the collected grouping IDs are saved to the
 * city's row if the city is offline. Groupings are then refreshed with guide data, and
 * CITY_CHANGED is broadcast with the city ID.
 */
package com.solrebex.content;

import com.solrebex.models.CityModel;
import com.solrebex.models.FacetTermModel;
import com.solrebex.models.GuideGroupingModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.ImageModel;
import com.solrebex.models.Parser;
import com.solrebex.models.UserModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

public class CityResponseHandler extends ContentResponseHandler {

    /**
     * City whose details this response carries; also the owner ID given to every image parsed
     * here.
     */
    final String mCityID;

    CityResponseHandler(WeakReference<ContentManager> m, String cityID) {
        super(m);
        this.mCityID = cityID;
    }

    public void onSuccess(String response) {
        parseCityDetails(response);
    }

    @Override
    public void onFailure(Throwable e) {
        super.onFailure(e);
        mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.CITY_FAILED", mCityID);
    }

    private void parseCityDetails(String response) {
        // Featured guides are replaced rather than merged, so guides missing from this response
        // disappear from that cache.
        mContentManager.get().getCacheManager().purgePartialGuidesCache(ContentCacheManager.GuideCache.FEATURED);
        // Grouping IDs in parse order, shared by the parse callback that fills it and the
        // completion callback that stores it.
        final List<String> guideGroupingIDs = new ArrayList<String>();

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

                // The checks form one else-if chain, so each map is stored under its first
                // matching Class only; a "Stay" map with a Caption is not also stored as an image.
                if (objectClass.equals("Area")) {
                    return map.get("Name");
                } else if (objectClass.equals("FacetTerm")) {
                    mContentManager.get().getCacheManager().putFacetTerm(new FacetTermModel(map));
                } else if (objectClass.equals("Stay")) {
                    mContentManager.get().getCacheManager().putPartialGuide(new GuideModel(map), ContentCacheManager.GuideCache.FEATURED);
                } else if (objectClass.equals("City")) {
                    mContentManager.get().getCacheManager().putCity(new CityModel(map));
                } else if (objectClass.equals("User")) {
                    // A User map with UserName is taken as the signed-in user; any other User map
                    // becomes a friend.
                    if (map.containsKey("UserName")) {
                        mContentManager.get().getCacheManager().setUser(new UserModel(map));
                    } else {
                        mContentManager.get().getCacheManager().putFriend(new UserModel(map));
                    }
                } else if (objectClass.equals("Image") || map.containsKey("Caption")) {
                    mContentManager.get().getCacheManager().putImage(new ImageModel(map, mCityID));
                } else if (objectClass.equals("GuideGrouping")) {
                    GuideGroupingModel guideGrouping = new GuideGroupingModel(map);
                    guideGroupingIDs.add(guideGrouping.getID());
                    mContentManager.get().getCacheManager().putGuideGrouping(guideGrouping);

                    //store when city available offline
                    storeGuideGrouping(map);
                }

                return idObject;
            }

            @Override
            public void onParsingComplete(Object result) {
                if (mContentManager.get().isLoggedIn()) {
                    String userID = mContentManager.get().getUserID();
                    Map<String, CityModel> myCities = mContentManager.get().getDatabaseManager().getUserCitiesBlocking(userID);
                    mContentManager.get().getCacheManager().putCities(myCities);

                    // Runs only for a logged-in user, and stores nothing unless at least one
                    // grouping was seen and the city is offline; the IDs go in as a list under the
                    // key "GuideGrouping".
                    storeGuideGroupingIDsToCityTable();
                }

                // update all guide groupings that have this guide with the new guide information
                mContentManager.get().getCacheManager().updateGuideGroupingWithGuide(mCityID);

                // The broadcast comes last so listeners see the reloaded cities and refreshed
                // groupings.
                mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.CITY_CHANGED", mCityID);
            }

            protected void storeGuideGrouping(Map<String, Object> map) {
                if (mContentManager.get().isCityAvailableOffline(mCityID)) {
                    mContentManager.get().getDatabaseManager().storeGuideGroupingAsync(mCityID, map);
                }
            }

            protected void storeGuideGroupingIDsToCityTable() {
                if (null != guideGroupingIDs && guideGroupingIDs.size() > 0 && mContentManager.get().isCityAvailableOffline(mCityID)) {

                    Map<String, Object> guideGroupingIDsMap = new HashMap<String, Object>();
                    guideGroupingIDsMap.put("GuideGrouping", guideGroupingIDs);

                    mContentManager.get().getDatabaseManager().storeGuideGroupingIdsToCityAsync(mCityID, guideGroupingIDsMap);
                }

            }
        });
        try {
            p.execute(response);
        } catch (RejectedExecutionException e) {
            onFailure(e);
        }
    }
}
