package com.solrebex.editing;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solrebex.Utils;
import com.solrebex.api.StayApiBase;
import com.solrebex.content.ContentManager;
import com.solrebex.database.ContentDatabaseManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

/**
 * Represents an offline edit operation for a user.
 */
public class EditUserOperation extends EditOperation {

    /**
     *  Standard serial ID.
     */
    private static final long serialVersionUID = 7227536770922459565L;

    /** REST API endpoint */
    static final String URL = "/user";

    /**
     * Create, AddCity and RemoveCity have no factory method in this class.
     */
    static final String CREATE = "Create";              // Create a user
    static final String ADD_CITY = "AddCity";               // Adds a city to the user
    static final String REMOVE_CITY = "RemoveCity";               // Removes a city from the user
    static final String UPDATE = "Update";              // Update an existing user 
    static final String ACCEPT_AGREEMENT = "AcceptAgreement"; // Marks this user as having accepted the user agreement

    public String mImagePath = null;                    // Local path of the profile image to upload
    public String mCoverImagePath = null;               // Local path of the cover image to upload
    
    /**
     * Constructor
     * @param userID ID of user
     * @param cityID ID of city to add (when appropriate)
     */
    protected EditUserOperation(String userID, String cityID) {
        super(userID, cityID);
        
        put("Url", URL);
    }
    
    public static EditUserOperation update(String userID, String firstName, String lastName, String email, String birthYear, String city, String countryCode, int notificationFrequency) {
        // User-level updates carry an empty city ID, not null.
        EditUserOperation slm = new EditUserOperation(userID, "");
        slm.post("Action", UPDATE);
        if (firstName != null)
            slm.post("FirstName", firstName);
        if (lastName != null)
            slm.post("LastName", lastName);
        if (email != null)
            slm.post("Email", email);
        if (birthYear != null)
            slm.post("BirthYear", birthYear);
        if (city != null)
            slm.post("City", city);
        if (countryCode != null)
            slm.post("Country", countryCode);
        // Always posted, because an int cannot be null.
        slm.post("FeedInterval", notificationFrequency);
        return slm;
    }
    
    public static EditUserOperation updateCountry(String userID, String countryCode) {
        EditUserOperation slm = new EditUserOperation(userID, "");
        slm.post("Action", UPDATE);
        if (countryCode != null)
            slm.post("Country", countryCode);
        return slm;
    }
    
    // Update birth year
    public static EditUserOperation updateBirthYear(String userID, String birthYear) {
        EditUserOperation slm = new EditUserOperation(userID, "");
        slm.post("Action", UPDATE);
        if (birthYear != null)
            slm.post("BirthYear", birthYear);
        return slm;
    }

    // Update ref code
    public static EditUserOperation updateRefCode(String userID, String refCode) {
        EditUserOperation slm = new EditUserOperation(userID, "");
        slm.post("Action", UPDATE);
        if (refCode != null)
            slm.post("Ref", refCode);
        return slm;
    }
    
    // Set the users profile image
    public static EditUserOperation updateImage(String userID, String image) {
        EditUserOperation slm = new EditUserOperation(userID, "");
        slm.post("Action", UPDATE);
        // The path is also kept in mImagePath for the separate file upload that follows a
        // successful report. "Image" posts the path string itself.
        slm.mImagePath = image;
        if (image != null)
            slm.post("Image", image);
        return slm;
    }
    
    // Set the users cover image
    public static EditUserOperation updateCoverImage(String userID, String image) {
        EditUserOperation slm = new EditUserOperation(userID, "");
        slm.post("Action", UPDATE);
        // The path is also kept in mCoverImagePath for the separate upload in handleCoverImage.
        slm.mCoverImagePath = image;
        if (image != null)
            slm.post("CoverImage", image);
        return slm;
    }
    
    public static EditUserOperation updateAgreement(String userID) {
        EditUserOperation slm = new EditUserOperation(userID, "");
        slm.post("Action", ACCEPT_AGREEMENT);
        return slm;
    }
    
    @Override
    public String getObjectID() {
        // The object is identified by the user ID.
        return mUserID;
    }
    
    @Override
    public void applyToDatabase(ContentDatabaseManager manager) {
    
        String action = getAction();
        
        // A create operation puts a new user into the cache.
        if (action.equals(CREATE)) {
            
            // Store the user from the post values
            manager.editPutUser(mPostMap);
        }
        else
        if (action.equals(ADD_CITY)) {
            // Adds a city to the list of user cities in the DB.
            manager.editAddCityToUser(mUserID, mCityID);
        }
        else
        if (action.equals(REMOVE_CITY)) {
            // Removes a city from the user in the cache.
            manager.editRemoveCityFromUser(mUserID, mCityID);
        }
    }
    
    /**
     * Implements a refetch for a user
     */
    @Override
    public void refetch(ContentManager contentManager, String id, Map<String, String> idMap) {
        contentManager.fetchCurrentUser();
    }

    /**
     * After a create operation, replaces the user ID in the database with the ID
     * returned by the server.
     */
    @Override
    public void updateDatabaseIDs(ContentManager contentManager, String id, Map<String, String> idMap) {
        
        String action = getAction();
        // Only a create replaces the temporary user ID with the server's id.
        if (action.equals(CREATE)) {
        	
        	// Only needed if the user is stored offline
        	if (contentManager.getDatabaseManager().isUserAvailableOffline(mUserID)) {

            	contentManager.getDatabaseManager().editUpdateUserID(mUserID, id);
        	}
        }
    }
    
    /**
     * Cleans up the list of operations. When a city is removed, preceding operations for
     * the same city are removed, and if any were found this operation is removed as well.
     * @param operations
     * @param index
     */
    @Override
    public int compactOperations(List<EditOperation> operations, int index) {
        int matchCount = 0;
        // If earlier operations for the same city were found, they are removed and this RemoveCity
        // is dropped as well. If none were found, this operation stays in the list.
        if (getAction().equals(REMOVE_CITY)) {
            matchCount = removePrecedingOperations(operations, index, URL, "City", mCityID);
            if (matchCount > 0)
                operations.remove(this);
        }
        return matchCount;
    }

    /**
     * Uploads pending images or refetches the user once the operation was reported
     */
    @Override
    public void onReportSuccess(ContentManager contentManager, String id, Map<String, String> idMap) {

        // With an id, the profile image is uploaded first. The cover image is uploaded only when
        // there is no profile image, and a plain refetch happens only when neither is set. When
        // both paths are set, only the profile image is uploaded here.
        if (id != null) {
            if (!handleImage(contentManager, id, idMap) && !handleCoverImage(contentManager, id, idMap)) {
            	refetch(contentManager, id, idMap);
            }
        }
        else
        if ((getAction() != null) && ACCEPT_AGREEMENT.equals(getAction())) {
        	
        	refetch(contentManager, id, idMap);
        }
    }
    
    /**
     * Returns true whenever an upload was started or its file was missing. Every such path ends in
     * a refetch, so the caller must not refetch again.
     */
    protected boolean handleImage(final ContentManager contentManager, final String id, final Map<String, String> idMap) {
        
        // Initiate an image upload, if required
        if ((mImagePath != null) && (mImagePath.length() > 0)) {
            
            try {
                RequestParams imageUploadParams = new RequestParams();
                imageUploadParams.put("Action", UPDATE);
                imageUploadParams.put("ID", id);
                imageUploadParams.put("ImageUpload", new File(mImagePath));

                StayApiBase.post(contentManager.getContext(), StayApiBase.STAY_API_USER_URL, imageUploadParams, new AsyncHttpResponseHandler() {
                    
                    @Override
                    public void onSuccess(String response) {
                        // The local file is deleted only after a successful upload. On failure it
                        // is kept.
                        Utils.asyncDelete(mImagePath);
                        EditUserOperation.this.refetch(contentManager, id, idMap);
                    }
                    @Override
                    public void onFailure(Throwable e) {
                        EditUserOperation.this.refetch(contentManager, id, idMap);
                    } 
                });
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A missing file still counts as handled and refetches immediately.
                refetch(contentManager, id, idMap);
            }
            
            return true;    // Executed
        }
        else {
            return false;   // Not executed
        }
    }

    /**
     * Same flow as handleImage, for the cover image path and the "CoverImageUpload" field.
     */
    protected boolean handleCoverImage(final ContentManager contentManager, final String id, final Map<String, String> idMap) {
        
        // Initiate an image upload, if required
        if ((mCoverImagePath != null) && (mCoverImagePath.length() > 0)) {
            
            try {
                RequestParams imageUploadParams = new RequestParams();
                imageUploadParams.put("Action", UPDATE);
                imageUploadParams.put("ID", id);
                imageUploadParams.put("CoverImageUpload", new File(mCoverImagePath));

                StayApiBase.post(contentManager.getContext(), StayApiBase.STAY_API_USER_URL, imageUploadParams, new AsyncHttpResponseHandler() {
                    
                    @Override
                    public void onSuccess(String response) {
                        // The local cover file is deleted only after a successful upload.
                        Utils.asyncDelete(mCoverImagePath);
                        EditUserOperation.this.refetch(contentManager, id, idMap);
                    }
                    @Override
                    public void onFailure(Throwable e) {
                        EditUserOperation.this.refetch(contentManager, id, idMap);
                    } 
                });
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                refetch(contentManager, id, idMap);
            }
            
            return true;    // Executed
        }
        else {
            return false;   // Not executed
        }
    }
}
