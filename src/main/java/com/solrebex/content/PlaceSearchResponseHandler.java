/*
 * Parses a place search response and caches each classified map by type. Images are tagged with
 * the search city. Places, venues, hotels and locations go into the place cache and are appended
 * to the search results, and comments go to the comment store. Maps with no Class, or with neither
 * ID nor SourceID, yield their string form. PLACE_SEARCH_RESULTS_CHANGED is broadcast after
 * parsing, and failures broadcast the FAILED variant.
 */
package com.solrebex.content;

import com.solrebex.models.CommentRatingModel;
import com.solrebex.models.HotelModel;
import com.solrebex.models.ImageModel;
import com.solrebex.models.LocationModel;
import com.solrebex.models.Parser;
import com.solrebex.models.PlaceModel;
import com.solrebex.models.VenueModel;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

public class PlaceSearchResponseHandler extends ContentResponseHandler{
	/**
	 * City of the search; it is attached to every ImageModel built from this response.
	 */
	final String mCityID;
	
	PlaceSearchResponseHandler(WeakReference<ContentManager> contentManager, String cityID){
		super(contentManager);
		mCityID = cityID;
	}
	
    @Override
    public void onSuccess(String response) {
		parseCityPlaces(response);
    }

    /**
     * Processes place search response and adds the results to the cache.
     * @param response
     */
    private void parseCityPlaces(String response) {
		Parser parser = new Parser(new Parser.StructureHandler() {
			@Override
			public Object onMapComplete(Stack<Parser.State> path,
					Map<String, Object> map) {
				Object result = null;

				Object oType = map.get("Class");
			    Object oID = map.get("ID");
			    Object oSID = map.get("SourceID");
			    
			    //Add objects to cache as they are parsed
				if (oType == null) {
					result = map.toString();
				}
				else {
					// Either ID or SourceID is enough to go on, because places known only by a
					// SourceID are still cached.
					if (oID == null && oSID == null) {
						result = map.toString();
					}
					else if (oType.equals("Image") || map.containsKey("Caption")) {
						result = oID;
						mContentManager.get().getCacheManager().putImage(new ImageModel(map, mCityID));
					}
					else {
						result = oID;
						if (oType.equals("Place")) {
							PlaceModel pm = new PlaceModel(map);
							// With no ID, the SourceID becomes the ID. For example, {Class: Place,
							// SourceID: "s1"} is cached as "s1" with stay rank "-1" and stay-place
							// false.
							if(oID == null) {
							    //No ID, so use the source ID and mark it as not a Stay place
							    pm.setID((String)oSID);
							    pm.setStayRank("-1");
							    pm.setStayPlace(false);
							}
							mContentManager.get().getCacheManager().putPlace(pm);
							mContentManager.get().getCacheManager().addToPlaceSearchResults(pm);
		                }
						else if (oType.equals("Venue")) {
							VenueModel pm = new VenueModel(map);
							mContentManager.get().getCacheManager().putPlace(pm);
							mContentManager.get().getCacheManager().addToPlaceSearchResults(pm);
		                }
						else if (oType.equals("Hotel")) {
							HotelModel pm = new HotelModel(map);
							mContentManager.get().getCacheManager().putPlace(pm);
							mContentManager.get().getCacheManager().addToPlaceSearchResults(pm);
		                }
						else if (oType.equals("Location")) {
							LocationModel pm = new LocationModel(map);
							mContentManager.get().getCacheManager().putPlace(pm);
							mContentManager.get().getCacheManager().addToPlaceSearchResults(pm);
		                }
						else if (oType.equals("Comment")) {
							mContentManager.get().getCacheManager().putComment(new CommentRatingModel(map));
		                }
					}
				}
				
				return result;
			}

			@Override
			public void onParsingComplete(Object root) {
				//TODO handle parsing errors
				mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.PLACE_SEARCH_RESULTS_CHANGED", null);
			}
		});
		try {
			parser.execute(response);
		} catch (RejectedExecutionException e) {
			onFailure(e);
		}
    }
    
    @Override
    public void onFailure(Throwable error) {
		// The base failure handling runs before listeners are told the search failed.
		super.onFailure(error);
		mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.PLACE_SEARCH_RESULTS_FAILED", null);
	}
}
