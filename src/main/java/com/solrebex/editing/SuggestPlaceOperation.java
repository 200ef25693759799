/*
 * Builds a queued request that suggests a new place in a city by posting values with the action
 * "Suggest" to the "/place" endpoint. It writes nothing to the local database and needs no ID
 * remapping, refetch or compaction. Its only additions to the base class report handlers are
 * broadcasts sent after they run.
 */
package com.solrebex.editing;

import com.solrebex.content.ContentManager;
import com.solrebex.database.ContentDatabaseManager;

import java.util.List;
import java.util.Map;

/**
 * Represents an offline edit operation for a place suggested by a user.
 */
public class SuggestPlaceOperation extends EditOperation {

    /**
     *  Standard serial ID.
     */
    private static final long serialVersionUID = 4658559231915524235L;

    /** REST API endpoint */
    static final String URL = "/place";

    static final String SUGGEST = "Suggest";             // Suggest a place

    /**
     * Constructor
     * @param cityID ID of city in which to suggest this place
     */
    protected SuggestPlaceOperation(String cityID) {
        // Passes null as the user ID, so the operation is tied only to the city.
        super(null, cityID);
        
        put("Url", URL);
    }
    
    /**
     * Name, category ID and city ID are always posted, even when null, while the remaining fields
     * are posted only when non-null; opening hours go under the key "OpenHours".
     */
    public static SuggestPlaceOperation suggestPlace(String cityID, String name, String categoryID, String description, String phone, String email, String hours, String latitude, String longitude, String address, String website) {
        
    	SuggestPlaceOperation slm = new SuggestPlaceOperation(cityID);
        slm.post("Action", SUGGEST);
        slm.post("Name", name);
        slm.post("CategoryID", categoryID);
        // The city also goes into the post values, not only into the base class field set by the
        // constructor.
        slm.post("CityID", cityID);
        if (latitude != null)
            slm.post("Latitude", latitude);
        if (longitude != null)
            slm.post("Longitude", longitude);
        if (description != null)
            slm.post("Description", description);
        if (address != null)
            slm.post("Address", address);
        if (hours != null)
            slm.post("OpenHours", hours);
        if (phone != null)
            slm.post("Phone", phone);
        if (email != null)
            slm.post("Email", email);
        if (website != null)
            slm.post("Website", website);
        return slm;
    }
    
    @Override
    public String getObjectID() {
        // No object ID is reported for a suggestion.
        return null;
    }    
    
    @Override
    public void applyToDatabase(ContentDatabaseManager manager) {
    }
    
    @Override
    public void refetch(ContentManager contentManager, String id, Map<String, String> idMap) {
    	
    	// Do nothing
    }
    
    @Override
    public void updateDatabaseIDs(ContentManager contentManager, String id, Map<String, String> idMap) {
        
        // No database ID update required
    }
    
    /**
     * Does nothing.
     */
    @Override
    public int compactOperations(List<EditOperation> operations, int index) {
        // Returning zero reports no matches, and the operations list is left unchanged.
        return 0;
    }

    /**
     * Broadcasts that the suggestion was reported successfully
     */
    @Override
    public void onReportSuccess(ContentManager contentManager, String id, Map<String, String> idMap) {

    	// The base class handling runs first; the broadcast then carries the id passed in, which
    	// may be null.
    	super.onReportSuccess(contentManager, id, idMap);
    	
    	contentManager.getCacheManager().broadcastChange("com.solrebex.content.SUGGEST_PLACE_SUCCESS", id);
    }
    
    /**
     * Broadcasts that reporting the suggestion failed
     */
    @Override
    public void onReportFailure(ContentManager contentManager, String id, Map<String, String> idMap) {

    	// Runs the base class failure handling before broadcasting the failure with the id passed
    	// in.
    	super.onReportFailure(contentManager, id, idMap);
    	
    	contentManager.getCacheManager().broadcastChange("com.solrebex.content.SUGGEST_PLACE_FAILED", id);
    }
}
