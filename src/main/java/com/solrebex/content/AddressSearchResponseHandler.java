/*
 * Turns an address search response into LocationModel places for one city and publishes them
 * through the cache manager. onSuccess hands the raw text to a Parser whose handler builds a place
 * from every map tagged Class "Place". Each place is stored both as a place and as an address
 * search result, and ADDRESS_SEARCH_RESULTS_CHANGED is broadcast once parsing completes. Failures,
 * including the Parser rejecting its task, broadcast ADDRESS_SEARCH_RESULTS_FAILED after the base
 * handler's error handling.
 */
package com.solrebex.content;

import com.solrebex.models.LocationModel;
import com.solrebex.models.Parser;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

public class AddressSearchResponseHandler extends ContentResponseHandler {

    /**
     * City ID stamped on every place built from this response.
     */
    final String mCityID;

    AddressSearchResponseHandler(WeakReference<ContentManager> m, String cityID) {
        super(m);
        this.mCityID = cityID;
    }

    public void onSuccess(String response) {
        parseAddresses(response);
    }

    @Override
    public void onFailure(Throwable e) {
        super.onFailure(e);
        mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.ADDRESS_SEARCH_RESULTS_FAILED", null);
    }

    private void parseAddresses(String response) {
        Parser p = new Parser(new Parser.StructureHandler() {
            @Override
            public Object onMapComplete(Stack<Parser.State> hierarchy, Map<String, Object> map) {
                Object objectClass = map.get("Class");
                if ("Place".equals(objectClass)) {
                    String address = ((String) map.get("Address"));
                    // Coordinates may arrive as any Number and are narrowed to float before being
                    // stored as strings.
                    Float latitude = ((Number) map.get("Latitude")).floatValue();
                    Float longitude = ((Number) map.get("Longitude")).floatValue();
                    String sourceName = (String) map.get("SourceName");

                    LocationModel place = new LocationModel();
                    // The ID is the address's hash code in hex, so equal addresses get equal IDs;
                    // for example "a" hashes to 97 and gives "61", while a negative hash such as
                    // -1 gives "ffffffff".
                    place.setID(Integer.toHexString(address.hashCode()));
                    place.setName(address);
                    place.setAddress(address);
                    place.setLatitude(latitude.toString());
                    place.setLongitude(longitude.toString());
                    place.setCityID(mCityID);
                    place.setSourceName(sourceName);
                    place.setCategory("Others");
                    place.setCategoryID("0");
                    place.setIsAddress(true);
                    place.setStayPlace(false);

                    mContentManager.get().getCacheManager().putPlace(place);
                    mContentManager.get().getCacheManager().addToAddressSearchResults(place);
                }
                return map;
            }

            @Override
            public void onParsingComplete(Object result) {
                mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.ADDRESS_SEARCH_RESULTS_CHANGED", null);
            }
        });
        try {
            p.execute(response);
        } catch (RejectedExecutionException e) {
            onFailure(e);
        }
    }
}
