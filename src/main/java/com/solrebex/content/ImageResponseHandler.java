package com.solrebex.content;

import com.solrebex.models.ImageModel;
import com.solrebex.models.Parser;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

/**
 * Adds owner details from the image info response to images already cached for a city. When the
 * city is available offline, it also stores them in the database.
 */
public class ImageResponseHandler extends ContentResponseHandler{
	final String mCityID;
	
	public ImageResponseHandler(WeakReference<ContentManager> contentManager, String cityID){
		super(contentManager);
		mCityID = cityID;
	}
	
    @Override
    public void onSuccess(String response) {
		parseImageInfo(response);
    }

    /**
     * Processes image response and stores in database.
     * @param response
     */
    private void parseImageInfo(String response) {
		Parser parser = new Parser(new Parser.StructureHandler() {
			@Override
			public Object onMapComplete(Stack<Parser.State> path,
					Map<String, Object> map) {
				Object result = null;
				
				Object oType = map.get("ObjectType");
			    Object oID = map.get("ID");
			    
			    //Add objects to cache as they are parsed
				if (oType != null && oID != null) {
					result = oID;
					// Only images already in the cache are updated. Info for an unknown image ID
					// is ignored, but that ID is still returned as the result.
					ImageModel im = mContentManager.get().getCacheManager().getImage(oID.toString());
					if (im != null) {
						// Assumes OwnerID and OwnerName are present for every cached image, since
						// toString() is called on both values.
						im.setOwnerID(map.get("OwnerID").toString());
						im.setOwnerName(map.get("OwnerName").toString());
						mContentManager.get().getCacheManager().putImage(im);
						storeImage(map);
					}
				}
				else if (map.containsKey("Error")) {
					//An error occurred on the server, return the map as the error object
					result = map;
				}
				
				return result;
			}

			// The city ID goes out with the broadcast so listeners can tell which city's image
			// info changed.
			@Override
			public void onParsingComplete(Object root) {
				//TODO handle parsing errors
				mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.PLACE_IMAGE_INFO_CHANGED", mCityID);
			}
		});
		try {
			parser.execute(response);
		} catch (RejectedExecutionException e) {
			onFailure(e);
		}
    }
    
    /**
     * Store image info in database.
     * @param map the image data
     */
    protected void storeImage(Map<String, Object> map){
    	//Only if the database is available for this city
    	if(mContentManager.get().isCityAvailableOffline(mCityID)) {
    	    // The database write happens only for offline cities. Otherwise the cache update is
    	    // the only record.
    	    mContentManager.get().getDatabaseManager().storeImageAsync(mCityID, map);
        }
    }
    
    @Override
    public void onFailure(Throwable error) {
		mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.PLACE_IMAGE_INFO_FAILED", null);
	}
}
