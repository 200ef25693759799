/*
 * Loads the full city list from a server response into the cache and flags offline cities whose
 * server copy has changed. onSuccess parses the response and then writes the raw text to
 * cities.json in the app context. The parse handler adds uncached cities and stores images. For
 * each city available offline it compares the response's HashCode with the one stored in the
 * database, recording mismatches in the cache's offlined-differs set. ALL_CITIES_CHANGED or
 * ALL_CITIES_FAILED is broadcast with the constructor's tag.
 */
package com.solrebex.content;

import com.solrebex.Utils;
import com.solrebex.models.CityModel;
import com.solrebex.models.ImageModel;
import com.solrebex.models.Parser;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

public class CitiesResponseHandler extends ContentResponseHandler {
    /**
     * Tag sent as the payload of the changed and failed broadcasts.
     */
    final String mTag;

    CitiesResponseHandler(WeakReference<ContentManager> m, String tag) {
        super(m);
        mTag = tag;
    }

    public void onSuccess(String response) {
        parseCities(response);
        try {
            Utils.writeStringToFile(mContentManager.get().getContext(), "cities.json", response);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(Throwable e) {
        super.onFailure(e);
        mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.ALL_CITIES_FAILED", mTag);
    }

    public void parseCities(String response) {
        // The differs set is cleared first so it holds only cities found changed in this response.
        mContentManager.get().getCacheManager().clearOfflinedCitiesDiffer();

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
                }

                if (objectClass.equals("City")) {
                    String cityID = (String) idObject;
                    // An already cached city is kept as is; the response only adds cities missing
                    // from the cache.
                    if (!mContentManager.get().getCacheManager().hasCity(cityID)) {
                        mContentManager.get().getCacheManager().putCity(new CityModel(map));
                    }

                    //check for modified offlined cities
                    if (mContentManager.get().isCityAvailableOffline(cityID)) {
                        Object hashCodeObj = map.get("HashCode");
                        String offlinedHashCode = mContentManager.get().getDatabaseManager().getCityHashCodeBlocking(cityID);
                        // No stored hash means nothing to compare, so the city is not flagged.
                        if (null != offlinedHashCode && !offlinedHashCode.equals(hashCodeObj)) {
                            mContentManager.get().getCacheManager().addOfflinedCityDiffers(cityID);
                        }
                    }
                }

                // This check is not chained to the ones above, so a map is stored as an image
                // whenever it has a Caption, whatever its Class.
                if (objectClass.equals("Image") || map.containsKey("Caption")) {
                    mContentManager.get().getCacheManager().putImage(new ImageModel(map, (String) idObject));
                }

                return idObject;
            }

            @Override
            public void onParsingComplete(Object result) {
                mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.ALL_CITIES_CHANGED", mTag);
            }
        });
        try {
            p.execute(response);
        } catch (RejectedExecutionException e) {
            onFailure(e);
        }
    }
}
