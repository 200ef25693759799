package com.solrebex.editing;

import com.solrebex.content.ContentManager;
import com.solrebex.database.ContentDatabaseManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an offline edit operation for a place associated with a user.
 */
public class EditPlaceOperation extends EditOperation {

    /** Tag for logging log entries originating from this class */
    private static final String TAG = "EditPlaceOperation";
    
    /**
     *  Standard serial ID.
     */
    private static final long serialVersionUID = -1592116856967080501L;

    /** REST API endpoint */
    static final String URL = "/place";

    static final String ADD_TO_GUIDE = "AddToGuide";    // Action type: add a place to a guide
    static final String UPDATE = "Update";              // Update an existing place
    static final String UPLOAD = "Upload";              // Action type: upload

    public String mGuideID  = null;                     // The guide to add to
    public String mPlaceID  = null;                     // The place being modified or added

    public String mUpdatedGuideID = null;               // Permanent guide ID after a successful AddToGuide operation, if a temporary ID was used
    public String mUpdatedPlaceID = null;               // Permanent place ID after a successful AddToGuide operation, if a temporary ID was used
    
    /**
     * Constructor
     * @param userID ID of user owning the place
     * @param cityID ID of city in which to edit this place
     * @param guideID ID of the guide to which the place is added
     * @param placeID ID of the place being added or modified
     */
    protected EditPlaceOperation(String userID, String cityID, String guideID, String placeID) {
        super(userID, cityID);
        
        this.mGuideID = guideID;
        this.mPlaceID = placeID;
        
        put("Url", URL);
    }
    
    /**
     * Creates the place under a temporary ID, because the permanent ID only exists once the server
     * has accepted the operation. In batch requests this "ID" value is sent under the key
     * "TemporaryID" (see getBatchContentValuePair), and updateDatabaseIDs later swaps the
     * temporary ID for the server's ID.
     */
    public static EditPlaceOperation addUserPlace(String userID, String cityID, String guideID, String name, Access access, String categoryID, String latitude, String longitude, String description, String address, String phone, String email, String website, String thumbnail) {
    	
    	String temporaryID = getTemporaryID();
    	
        EditPlaceOperation slm = new EditPlaceOperation(userID, cityID, guideID, temporaryID);
        slm.post("Action", ADD_TO_GUIDE);
        slm.post("ID", slm.mPlaceID);
        slm.post("SourceName", "user");
        slm.post("GuideID", guideID);
        slm.post("Name", name);
        if (access == Access.Private)
            slm.post("Access", "private");
        else
            slm.post("Access", "public");
        // A null category and the category "0" both mean no category, so the key is left out
        // rather than sent as "0".
        if ((categoryID != null) && !"0".equals(categoryID))
            slm.post("CategoryID", categoryID);
        // Optional fields are posted only when non-null, so a null leaves the key out of the
        // request instead of sending an empty value.
        if (latitude != null)
            slm.post("Latitude", latitude);
        if (longitude != null)
            slm.post("Longitude", longitude);
        if (description != null)
            slm.post("Description", description);
        if (address != null)
            slm.post("Address", address);
        if (phone != null)
            slm.post("Phone", phone);
        if (email != null)
            slm.post("Email", email);
        if (website != null)
            slm.post("Website", website);
        if (thumbnail != null)
            slm.post("Thumbnail", thumbnail);
        
        return slm;
    }
    
    /**
     * Same field rules as addUserPlace, but keeps the caller's place ID and posts no SourceName or
     * GuideID.
     */
    public static EditPlaceOperation updateUserPlace(String userID, String cityID, String guideID, String placeID, String name, Access access, String categoryID, String latitude, String longitude, String description, String address, String phone, String email, String website, String thumbnail) {
    	
        EditPlaceOperation slm = new EditPlaceOperation(userID, cityID, guideID, placeID);
        slm.post("Action", UPDATE);
        slm.post("ID", placeID);
        slm.post("Name", name);
        if (access == Access.Private)
            slm.post("Access", "private");
        else
            slm.post("Access", "public");
        if ((categoryID != null) && !"0".equals(categoryID))
            slm.post("CategoryID", categoryID);
        if (latitude != null)
            slm.post("Latitude", latitude);
        if (longitude != null)
            slm.post("Longitude", longitude);
        if (description != null)
            slm.post("Description", description);
        if (address != null)
            slm.post("Address", address);
        if (phone != null)
            slm.post("Phone", phone);
        if (email != null)
            slm.post("Email", email);
        if (website != null)
            slm.post("Website", website);
        if (thumbnail != null)
            slm.post("Thumbnail", thumbnail);
        
        return slm;
    }    
    
    /// Report back to the caller
    @Override
    public void onReportSuccess(ContentManager contentManager, String id, Map<String, String> idMap) {

    	refetch(contentManager, id, idMap);
    }

    @Override
    public String getObjectID() {
        return mPlaceID;
    }    
    
    @Override
    public void applyToDatabase(ContentDatabaseManager manager) {
    
        // The local cache is only edited for cities stored offline. Otherwise the operation only
        // reaches the server.
        if (manager.isCityAvailableOffline(mCityID)) {

            String action = getAction();
            
            if (ADD_TO_GUIDE.equals(action)) {
                // This adds to place to a user guide
                manager.editAddPlaceToUserGuide(mGuideID, mPlaceID);
            }

            // Create a map of post values and update the cached place map
            Map<String, Object> placeMap = new HashMap<String, Object>(mPostMap);
            placeMap.put("CityID", mCityID);
            
            // Make sure the category name is included too
            String categoryID = (String) placeMap.get("CategoryID");
            // Adds the category's plural name under "Category" next to its ID. Only happens when a
            // CategoryID was posted.
            if (categoryID != null) {
            	placeMap.put("Category", ContentManager.getInstance().getCategory(categoryID).getPluralName());
            }
            
            manager.editPutPlace(mCityID, placeMap);
        }
        
    }

    /**
     * Implements a refetch for a place
     */
    @Override
    public void refetch(ContentManager contentManager, String id, Map<String, String> idMap) {
    	contentManager.fetchCurrentUser();
    	
    	// Specify new guide ID if a temporary ID was used to create the guide
    	String guideID = mGuideID;
    	// A temporary guide ID is swapped for the server's ID only if idMap has an entry for it.
    	// Otherwise the ID as stored is fetched.
    	if (isTemporaryID(mGuideID) && (idMap != null) && idMap.containsKey(mGuideID)) {
    		guideID = idMap.get(mGuideID);
    	}
    	
    	contentManager.fetchGuideDetails(mCityID, guideID, false, false);
    }

    /**
     * Updates IDs in database for places and guides that are referenced in post values of this object
     */
    @Override
    public void updateDatabaseIDs(ContentManager contentManager, String id, Map<String, String> idMap) {
        
        // The id is set for AddToGuide operations
        // In that case, we'll have to replace the new place ID everywhere where the temporary place ID
        // was used so far
        String action = getAction();

        // Only AddToGuide uses a temporary place ID. Update already carries a known ID, so nothing
        // needs replacing.
        if (action.equals(ADD_TO_GUIDE)) {
	
	        if (contentManager.getDatabaseManager().isCityAvailableOffline(mCityID) == true) {

	            // Replace all instances where the new place ID is used
	            
	            contentManager.getDatabaseManager().editUpdateUserGuidePlaceID(mGuideID, mPlaceID, id);
	            // The user guide's reference to the place is updated first, then the place itself,
	            // both from mPlaceID to id.
	            contentManager.getDatabaseManager().editUpdatePlaceID(mCityID, mPlaceID, id);
	        }

	        // Remember the mapped IDs for temporary place and guide IDs
	        
	        if ((id != null) && (idMap != null)) {
	        	
	            // Stays null when the ID was already permanent or idMap has no entry for it.
	            if (EditOperation.isTemporaryID(mPlaceID)) {
	                mUpdatedPlaceID = idMap.get(mPlaceID);
	            }
	            
	        	if (EditOperation.isTemporaryID(mGuideID)) {
	        		mUpdatedGuideID = idMap.get(mGuideID);
	        	}
	        }
        }
    }
    
    /**
     * Place operations are not compacted.
     */
    @Override
    public int compactOperations(List<EditOperation> operations, int index) {
        // Always 0: no earlier operation is ever merged or removed.
        int matchCount = 0;
        return matchCount;
    }
    
    @Override
    protected String getBatchContentValuePair(String key, String value) {
        // If this a temporary place ID, we use a special key that
        // will help us to replace the temporary place ID with its
        // new ID.
        if (key.equals("ID")) {
            // Only AddToGuide renames the key. An Update whose ID is still temporary keeps "ID".
            if (isTemporaryID(value) && ADD_TO_GUIDE.equals(getAction())) {
                key = "TemporaryID";
            }
        }
        
        return super.getBatchContentValuePair(key, value);
    }
}
