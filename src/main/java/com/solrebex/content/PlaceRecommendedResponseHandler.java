/*
 * Empties the recommended places list, then parses the recommendations response and dispatches
 * each map by its Class. Images go to the image cache tagged with the city. Places, venues, hotels
 * and locations go both into the place cache and onto the recommended list. Comments and ratings
 * go to their own stores. Maps without a Class, or with neither ID nor SourceID, yield their
 * string form. PLACE_RECOMMENDED_RESULTS_CHANGED is broadcast once parsing completes, and failures
 * broadcast the FAILED variant.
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

public class PlaceRecommendedResponseHandler extends ContentResponseHandler{
	/**
	 * City the request was made for; it is attached to every ImageModel built from this response.
	 */
	final String mCityID;
	
	PlaceRecommendedResponseHandler(WeakReference<ContentManager> contentManager, String cityID){
		super(contentManager);
		mCityID = cityID;
	}
	
    @Override
    public void onSuccess(String response) {
		parseCityPlaces(response);
    }

    /**
     * Processes recommended places response and adds the results to the cache.
     * @param response
     */
    private void parseCityPlaces(String response) {
    	// The list is cleared before parsing so that it holds only the results of this response.
    	mContentManager.get().getCacheManager().clearRecommendedPlaces();
    	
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
					// Maps without a Class are not cached; their string form becomes their value.
					result = map.toString();
				}
				else {
					if (oID != null || oSID != null) {
						result = oID;
						// A Caption key makes a map an image whatever its Class, so this test
						// comes before the place types are checked.
						if ((oType.equals("Image") || map.containsKey("Caption"))) {
							mContentManager.get().getCacheManager().putImage(new ImageModel(map, mCityID));
						}
						else if (oType.equals("Place")) {
							PlaceModel pm = new PlaceModel(map);
							// A Place known only by SourceID, e.g. {Class: Place, SourceID: "s1"},
							// is given "s1" as its ID, a stay rank of "-1" and stay-place false
							// before it is cached.
							if(oID == null) {
							    //No ID, so use the source ID and mark it as not a Stay place
								pm.setID((String)oSID);
								pm.setStayRank("-1");
								pm.setStayPlace(false);
							}
							mContentManager.get().getCacheManager().putPlace(pm);
							mContentManager.get().getCacheManager().addToRecommendedPlaces(pm);
		                }
						else if (oType.equals("Venue")) {
							// Venue, Hotel and Location maps follow the same path as Place, but
							// without the SourceID fallback.
							VenueModel pm = new VenueModel(map);
							mContentManager.get().getCacheManager().putPlace(pm);
							mContentManager.get().getCacheManager().addToRecommendedPlaces(pm);
		                }
						else if (oType.equals("Hotel")) {
							HotelModel pm = new HotelModel(map);
							mContentManager.get().getCacheManager().putPlace(pm);
							mContentManager.get().getCacheManager().addToRecommendedPlaces(pm);
		                }
						else if (oType.equals("Location")) {
							LocationModel pm = new LocationModel(map);
							mContentManager.get().getCacheManager().putPlace(pm);
							mContentManager.get().getCacheManager().addToRecommendedPlaces(pm);
		                }
						else if (oType.equals("Comment")) {
							mContentManager.get().getCacheManager().putComment(new CommentRatingModel(map));
		                }
						else if (oType.equals("StayRating")) {
							mContentManager.get().getCacheManager().putRating(new CommentRatingModel(map));
		                }
					}
					else {
						result = map.toString();
					}
				}
				
				return result;
			}

			@Override
			public void onParsingComplete(Object root) {
				//TODO handle parsing errors
				mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.PLACE_RECOMMENDED_RESULTS_CHANGED", null);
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
		super.onFailure(error);
		mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.PLACE_RECOMMENDED_RESULTS_FAILED", null);
	}
}
