/*
 * Represents one queued create or delete of a comment on a guide, optionally tied to a place. The
 * factory methods fill in the request fields. applyToDatabase mirrors the edit into the offline
 * city database right away. After the server answers, updateDatabaseIDs moves a new comment's
 * place link from its temporary ID to the server's ID. compactOperations lets a delete cancel
 * earlier queued operations on the same comment.
 */
package com.solrebex.editing;

import com.solrebex.content.ContentManager;
import com.solrebex.database.ContentDatabaseManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditCommentOperation extends EditOperation {
    
    static final String URL = "/comment";
    static final String CREATE = "Create";
    static final String DELETE = "Delete";
    
    public String mGuideID = null;
    public String mTypePlaceID = null;
    public String mCommentID = null;
    /**
     * Unknown leaves the Visited field out of the request entirely.
     */
    public enum Visited {
        True,
        False,
        Unknown;
    }

    private static final long serialVersionUID = 5677151259434666731L;

    protected EditCommentOperation(String userID, String cityID, String guideID, String typePlaceID, String commentID) {
        super(userID, cityID);
        this.mGuideID = guideID;
        this.mTypePlaceID = typePlaceID;
        this.mCommentID = commentID;
        put("Url", URL);
    }
    
    public static EditCommentOperation createComment(String userID, String cityID, String guideID, String typePlaceID, String commenter, String remarks, Visited visited, double rating) {
        // A new comment starts with a temporary ID, so it can be stored and referenced before the
        // server assigns the real one.
        EditCommentOperation operation = new EditCommentOperation(userID, cityID, guideID, typePlaceID, getTemporaryID());
        operation.post("Action", CREATE);
        operation.post("ID", operation.mCommentID);
        operation.post("GuideID", guideID);
        if (typePlaceID != null) {
            operation.post("PlaceID", typePlaceID);
        }
        if (commenter != null) {
            operation.post("Commenter", commenter);
        }
        if (remarks != null) {
            operation.post("Remarks", remarks);
        }
        if (visited == Visited.True) {
            operation.post("Visited", true);
        } else if (visited == Visited.False) {
            operation.post("Visited", false);
        }
        // A negative rating means no rating: -1 omits the Rating field, while 0 is sent.
        if (rating >= 0) {
            operation.post("Rating", rating);
        }
        return operation;
    }
    
    public static EditCommentOperation deleteComment(String userID, String cityID, String guideID, String typePlaceID, String commentID) {
        // The ID is kept as given, so it can still be temporary if its create has not been
        // answered yet; compactOperations depends on this.
        EditCommentOperation operation = new EditCommentOperation(userID, cityID, guideID, typePlaceID, commentID);
        operation.post("Action", DELETE);
        operation.post("ID", commentID);
        if (typePlaceID != null) {
            operation.post("PlaceID", typePlaceID);
        }
        return operation;
    }

    /**
     * newValue and idMap are ignored; the whole guide's details are fetched again.
     */
    public void refetch(ContentManager contentManager, String newValue, Map<String, String> idMap) {
        contentManager.fetchGuideDetails(mCityID, mGuideID, false, false);
    }
    
    public String getObjectID() {
        return mCommentID;
    }

    /**
     * Only creates tied to a place change anything here, and only when the city is stored offline.
     * The place's comment reference is renamed from the temporary mCommentID to the server's
     * newValue.
     */
    public void updateDatabaseIDs(ContentManager contentManager, String newValue, Map<String, String>idMap) {
        String action = getAction();
        if (action.equals(CREATE)) {
            if (mTypePlaceID != null) {
                // take the type: prefix out of the mTypePlaceID
                String placeID = idFromTypePlaceID(mTypePlaceID);
                String placeType = typeFromTypePlaceID(mTypePlaceID);
                
                ContentDatabaseManager databaseManager = contentManager.getDatabaseManager();
                if (databaseManager.isCityAvailableOffline(mCityID)) {
                    databaseManager.editUpdatePlaceCommentID(mCityID, placeID, placeType, mCommentID, newValue);
                }
            }
        }
    }
    
    public void applyToDatabase(ContentDatabaseManager databaseManager) {
        String action = getAction();
        // A city that is not stored offline gets no local changes, whatever the action.
        if (databaseManager.isCityAvailableOffline(mCityID)) {
            if (action.equals(CREATE)) {
                // insert into database
                if (mTypePlaceID != null) {
                    String placeID = idFromTypePlaceID(mTypePlaceID);
                    String placeType = typeFromTypePlaceID(mTypePlaceID);
                    databaseManager.editAddCommentToPlace(mCityID, placeID, placeType, mCommentID);
                }
                // Creation time is whole seconds since the epoch, narrowed to int.
                int creationDate = (int)(System.currentTimeMillis() / 1000);
                // The stored comment is a copy of the posted request fields plus the user and
                // creation time, so adding those keys leaves mPostMap untouched.
                Map<String, Object> commentMap = new HashMap<String, Object>(mPostMap);
                commentMap.put("User", mUserID);
                commentMap.put("CreatedAt", creationDate);
                databaseManager.editPutComment(mCityID, commentMap);
            } else if (action.equals(DELETE)) {
                if (mTypePlaceID != null) {
                    String placeID = idFromTypePlaceID(mTypePlaceID);
                    String placeType = typeFromTypePlaceID(mTypePlaceID);
                    databaseManager.editRemoveCommentFromPlace(mCityID, placeID, placeType, mCommentID);
                }
                // The comment row is removed even when no place is linked.
                databaseManager.editRemoveComment(mCityID, mCommentID);
            }
        }
    }

    /**
     * Only a delete compacts. It removes earlier queued /comment operations whose ID equals this
     * comment's ID. The returned count covers only those earlier removals, never this operation's
     * own. For example, a create followed by a delete of a temporary comment removes the create,
     * returns 1, and also drops the delete.
     */
    public int compactOperations(List<EditOperation> operations, int index) {
        int count = 0;
        String action = getAction();
        if (action.equals(DELETE)) {
            count = removePrecedingOperations(operations, index, URL, "ID", mCommentID);
            
            // can this operation be eliminated?
            if (isTemporaryID(mCommentID)) {
                operations.remove(this);
            }
        }
        return count;
    }
}
