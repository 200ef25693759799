/*
 * Builds an issue report to send to the server. createIssue fills the post map with action
 * "create", a source of "Android " plus the given version, and each optional field that is
 * non-null; an object type is posted only when it is "Venue" or "Hotel". The issue type is also
 * kept in mIssueType and sent as the extra value of the success or failure broadcast. The
 * database, refetch and ID hooks do nothing, and this operation's compactOperations removes no
 * other operation.
 */
package com.solrebex.editing;

import com.solrebex.content.ContentManager;
import com.solrebex.database.ContentDatabaseManager;

import java.util.List;
import java.util.Map;

public class EditIssueOperation extends EditOperation {

	public static final String ISSUE_TYPE_VENUE_INCORRECT = "10";
	public static final String ISSUE_TYPE_VENUE_CLOSED = "20";
	public static final String ISSUE_TYPE_QUESTION = "30";
	public static final String ISSUE_TYPE_VENUE_INACCURATE_LOCATION = "70";
	public static final String ISSUE_TYPE_MISSING_CITY = "80";
	public static final String ISSUE_TYPE_OTHER = "100";
	
	private static final long serialVersionUID = 7855175831568443729L;
	static final String URL = "/issue";
	static final String CREATE = "create";

	public String mIssueType = null;

	protected EditIssueOperation(String userID, String issueType) {
		// The city ID is null, so EditOperationManager groups issue reports under a null city key.
		super(userID, null);
		mIssueType = issueType;
		put("Url", URL);
	}

	public static EditIssueOperation createIssue(String userID, String issueType, String objectType, String objectID, String description, String email, String version) {
		EditIssueOperation operation = new EditIssueOperation(userID, issueType);
		operation.post("Action", "create");
		operation.post("Source", "Android " + version);
		if( issueType != null ) {
			operation.post("Type", issueType);
		}
		if( description != null ) {
			operation.post("Description",description);
		}
		// Example: objectType "Hotel" is posted, while "City" is dropped even though a given
		// objectID is still posted.
		if( objectType != null  && ( objectType.equals("Venue") || objectType.equals("Hotel"))) {
			operation.post("ObjectType", objectType);
		}
		if( objectID != null ) {
			operation.post("ObjectID", objectID);
		}
		if( email != null ) {
			operation.post("Email", email);
		}
		return operation;
	}

	@Override
	public void applyToDatabase(ContentDatabaseManager database) {
		
	}

	@Override
	public void refetch(ContentManager manager, String ID, Map<String, String> idMap) {
		
	}

	@Override
	public void updateDatabaseIDs(ContentManager manager, String ID,
			Map<String, String> idMap) {
		
	}

	@Override
	public String getObjectID() {
		return null;
	}
	
	@Override
	public int compactOperations(List<EditOperation> operations, int position) {
		// Returning 0 leaves EditOperationManager.compactOperations' index where it was.
		return 0;
	}
	
	@Override
	public void onReportSuccess(ContentManager manager, String ID, Map<String, String> idMap) {
		// super refetches, which does nothing for this type, before the broadcast goes out.
		super.onReportSuccess(manager, ID, idMap);
		manager.getCacheManager().broadcastChange("com.solrebex.content.REPORTISSUE_SUCCESS", mIssueType);
	}
	
	@Override
	public void onReportFailure(ContentManager manager, String ID, Map<String, String> idMap) {
		super.onReportFailure(manager, ID, idMap);
		manager.getCacheManager().broadcastChange("com.solrebex.content.REPORTISSUE_FAILED", mIssueType);
	}

}
