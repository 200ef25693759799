/*
 * Parses the response for a single place and refreshes its cache entry. Image maps go to the image
 * cache. Place, Venue, Hotel and Location maps become models that inherit comment IDs from any
 * cached place with the same ID; each is then put in the cache and followed by a PLACE_CHANGED
 * broadcast carrying that ID. A Venue that matches the suggested brand venue held by the
 * ContentManager is also written to the user database. Failures broadcast PLACE_FAILED with the
 * requested place ID.
 */
package com.solrebex.content;

import com.solrebex.database.DatabaseHelper;
import com.solrebex.models.HotelModel;
import com.solrebex.models.ImageModel;
import com.solrebex.models.LocationModel;
import com.solrebex.models.Parser;
import com.solrebex.models.PlaceModel;
import com.solrebex.models.VenueModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

public class PlaceResponseHandler extends ContentResponseHandler{
	/**
	 * ID the request asked for; it is used only as the payload of the failure broadcast.
	 */
	final String mPlaceID;
	/**
	 * City of the request; it tags the images built here and is compared with the suggested brand
	 * venue's city.
	 */
	final String mCityID;
	
	PlaceResponseHandler(WeakReference<ContentManager> contentManager, String placeID, String cityID){
		super(contentManager);
		mPlaceID = placeID;
		mCityID = cityID;
	}
	
    @Override
    public void onSuccess(String response) {
		parsePlace(response);
    }

    /**
     * Processes place response and adds the result to the cache.
     * @param response
     */
    private void parsePlace(String response) {
		Parser parser = new Parser(new Parser.StructureHandler() {
			@Override
			public Object onMapComplete(Stack<Parser.State> path,
					Map<String, Object> map) {
				Object result = null;

				Object oType = map.get("Class");
			    Object oID = map.get("ID");
			    
			    //Add objects to cache as they are parsed
				if (oType == null) {
					result = map.toString();
				}
				else {
					// A classified map without an ID is not cached, and its string form becomes
					// its value.
					if (oID == null) {
						result = map.toString();
					}
					else if (oType.equals("Image") || map.containsKey("Caption")) {
						result = oID;
						mContentManager.get().getCacheManager().putImage(new ImageModel(map, mCityID));
					}
					else {
						// Area maps are not cached; their Name becomes their value instead of an
						// ID.
						if(oType.equals("Area")) {
							result = map.get("Name");
						}
						else {
							result = oID;
							if (oType.equals("Place")) {
								PlaceModel newPlace = new PlaceModel(map);
								// Comment IDs are copied before putPlace runs, so the lookup finds
								// the model that was cached before this response.
								transferCachedComments((String)result, newPlace);
			                    mContentManager.get().getCacheManager().putPlace(newPlace);
			                    // The broadcast is sent per object, so a response that contains
			                    // several places produces one PLACE_CHANGED for each of them.
			                    mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.PLACE_CHANGED", (String)result);
			                }
							else if (oType.equals("Venue")) {
								VenueModel newVenue = new VenueModel(map);
								transferCachedComments((String)result, newVenue);
			                    mContentManager.get().getCacheManager().putPlace(newVenue);
			                    mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.PLACE_CHANGED", (String)result);
			                    
			                    //Save brand venue returned from server in database when it matches
			                    if(ContentManager.getInstance().hasSuggestedBrandVenue()) {
				                    // The suggestion is read by key, and both the venue ID and the
				                    // city ID must be present before any comparison is made.
				                    String venueID = ContentManager.getInstance().getSuggestedBrandVenue("venueid");
				                    String cityID = ContentManager.getInstance().getSuggestedBrandVenue("cityid");
				                    if(venueID != null && cityID != null) {
				                    	String resultPlaceID = (String)result;
				                    	String resultCityID = mCityID;
				                    	if(resultPlaceID != null && resultCityID != null) {
				                    		// Only the result ID and this handler's city are
				                    		// trimmed, not the suggestion. For example, result "
				                    		// v1 " with city "c1" matches venueid "v1" with cityid
				                    		// "c1".
				                    		resultPlaceID = resultPlaceID.trim();
				                    		resultCityID = resultCityID.trim();
				                    		if(resultPlaceID.equals(venueID) && resultCityID.equals(cityID)) {
				                    	        DatabaseHelper mUserDatabaseHelper = mContentManager.get().getDatabaseManager().getUserDatabase();
									    		// The raw map is wrapped in a one-element list
									    		// because the database manager stores place lists.
									    		final List<Object> mPlaces = new ArrayList<Object>();
									    		mPlaces.add(map);
												if (mPlaces != null && mPlaces.size() > 0 && mUserDatabaseHelper != null) {
													ContentManager.getInstance().getDatabaseManager().storePlaceListAsync(mUserDatabaseHelper, mPlaces);
													mPlaces.clear();
												}
				                    		}
				                    	}
				                    }
			                    }

		                    }
							else if (oType.equals("Hotel")) {
								HotelModel newHotel = new HotelModel(map);
								transferCachedComments((String)result, newHotel);
								mContentManager.get().getCacheManager().putPlace(newHotel);
			                    mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.PLACE_CHANGED", (String)result);
			                }
							else if (oType.equals("Location")) {
								LocationModel newLocation = new LocationModel(map);
								transferCachedComments((String)result, newLocation);
								mContentManager.get().getCacheManager().putPlace(newLocation);
		                        mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.PLACE_CHANGED", (String)result);
		                    }
						}
	                }
				}
				
				return result;
			}
		});
		try {
			parser.execute(response);
		} catch (RejectedExecutionException e) {
			onFailure(e);
		}
    }
    
    /**
     * Saves the current cached comments with the new PlaceModel
     * @param placeID
     * @param place
     */
    private void transferCachedComments(String placeID, PlaceModel place) {
        // Copies the comment IDs of the cached place with the same ID onto the new model. The new
        // model is left unchanged when nothing is cached for that ID, when the cached list of
        // comment IDs is empty, or when place is null.
        PlaceModel existingPlace = mContentManager.get().getCacheManager().getPlace(placeID);
        if(existingPlace != null && existingPlace.getCommentIDs().isEmpty() == false) {
           if(place != null) {
        	   place.setCommentIDs(existingPlace.getCommentIDs());
           }
        }
    }
    
    @Override
    public void onFailure(Throwable error) {
		super.onFailure(error);
		// The payload is the requested place ID, so listeners can tell which place failed to load.
		mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.PLACE_FAILED", mPlaceID);
	}
}
