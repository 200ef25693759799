package com.solrebex.editing;

import com.solrebex.Utils;
import com.solrebex.content.ContentManager;
import com.solrebex.database.ContentDatabaseManager;

import java.util.List;
import java.util.Map;

/**
 * Offline edit that saves a user's rating and remarks for a place of a given type.
 */
public class EditRatingOperation extends EditOperation {

    /** Tag for logging log entries originating from this class */
    private static final String TAG = "EditRatingOperation";
    
    /**
     *  Standard serial ID.
     */
    private static final long serialVersionUID = 1566519536235548664L;

    /** REST API endpoint */
    static final String URL = "/rating";

    static final String SAVE = "Save";                      // Action type: save the rating

    public String mPlaceID  = null;
    public String mType = null;
    public String mRating  = null;
    public String mRemarks = null;

    /**
     * Constructor
     * @param userID ID of user owning the place
     * @param cityID ID of city in which to edit this place
     */
    protected EditRatingOperation(String userID, String cityID, String placeID, String type, String rating, String remarks) {
        super(userID, cityID);

        mPlaceID = placeID;
        mType = type;
        mRating = rating;
        mRemarks = remarks;

        put("Url", URL);
    }

    public static EditRatingOperation saveRating(String userID, String cityID, String placeID, String type, String rating, String remarks) {
    	
        // Construct the edit operation
    	EditRatingOperation slm = new EditRatingOperation(userID, cityID, placeID, type, rating, remarks);
        slm.post("Action", SAVE);
        // Type and place ID joined by a hyphen, e.g. type "x" and place "42" give "x-42".
        slm.post("ObjectID", slm.mType + "-" + slm.mPlaceID);
        // Rating and remarks are posted even when null, unlike the optional place fields.
        slm.post("Rating", rating);
        slm.post("Remarks", remarks);

        return slm;
    }

    @Override
    public String getObjectID() {
        // No object ID, so this operation is not identified by a single object.
        return null;
    }    

    @Override
    public void applyToDatabase(ContentDatabaseManager manager) {

    	Utils.d(TAG, "applyToDatabase");
    	
        String action = getAction();
        
        // The cache is left untouched for cities not stored offline. The server request still goes
        // out.
        if (manager.isCityAvailableOffline(mCityID) == false) {
        	
        	Utils.d(TAG, "applyToDatabase: city was not available offline");
            
        	return;
        }
        
        if (action.equals(SAVE) == true) {

        	manager.editUpdatePlaceUserRating(mCityID, mPlaceID, mType, mRating, mRemarks);
        }
    }    
    
    @Override
    public void refetch(ContentManager contentManager, String id, Map<String, String> idMap) {
    	contentManager.fetchCityPlace(mCityID, mPlaceID, mType);
    }
    
    @Override
    public void updateDatabaseIDs(ContentManager contentManager, String id, Map<String, String> idMap) {
            
        // No database ID update required
        
        // For offline mode reasons, you may have to update the place rating here as well to be on the safe side
        if (contentManager.getDatabaseManager().isCityAvailableOffline(mCityID) == true) {
        	
        	// Reapplies the values already written in applyToDatabase, once the server has
        	// accepted the operation.
        	contentManager.getDatabaseManager().editUpdatePlaceUserRating(mCityID, mPlaceID, mType, mRating, mRemarks);
        }    
    }
    
    @Override
    public int compactOperations(List<EditOperation> operations, int index) {
        // Always 0: ratings are never compacted.
        int matchCount = 0;
        return matchCount;
    }
}
