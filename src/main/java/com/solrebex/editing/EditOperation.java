/*
 * Base type for a queued edit. The operation is itself a HashMap holding "Url" and a nested "Post"
 * map of form fields, so a list of them can be written with Java serialization and each renders as
 * one element of a batch request. Subclasses fill the post map through post() and define local
 * apply, refetch and server-ID handling. They may also drop earlier duplicates in
 * compactOperations, for which removePrecedingOperations is provided. Static helpers build and
 * test marked temporary IDs and join or split "type-placeID" strings.
 */
package com.solrebex.editing;

import android.content.Context;

import com.solrebex.content.ContentManager;
import com.solrebex.database.ContentDatabaseManager;
import com.solrebex.models.PlaceModel;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.io.JsonStringEncoder;

public abstract class EditOperation extends HashMap<String, Object> {
	private static final long serialVersionUID = -338752440901691116L;
	
	public static enum Access {Private, Public, Unknown};	
	protected static final String PRIVATE = "private";
	protected static final String PUBLIC = "public";
	protected static final String TEMPORARY_MARKER = "%";
	protected final String mUserID, mCityID;
	protected Map<String, Object> mPostMap = new HashMap<String, Object>();
	
	
	protected EditOperation(String userID, String cityID) {
		this.mUserID = userID;
		this.mCityID = cityID;
		// The post map is stored by reference, so later post() calls also show up under "Post".
		this.put("Post", mPostMap);
	}
	
	protected void post(String key, Object value) {
		mPostMap.put(key, value);
	}
	
	protected String getUrl() { return (String)this.get("Url"); }
	
	protected String getAction() { return (String)mPostMap.get("Action"); }
	
	protected static String getTemporaryID() {
		// Example: "%" + random UUID + "%"; isTemporaryID only checks the leading marker.
		return TEMPORARY_MARKER + UUID.randomUUID().toString() + TEMPORARY_MARKER;
	}
	
	public static boolean isTemporaryID(String ID) {
		return ID != null && ID.startsWith(TEMPORARY_MARKER);
	}
	
	/**
	 * Builds {"Url":"...","Post":{...}} by hand. Only values are JSON-escaped, not keys or the
	 * Url, and every value becomes a string, e.g. 5 is sent as "5", and null as "".
	 */
	public String getBatchContent() {
		String content = "";
		content += "{";
		// "Url" must be set before this is called, since toString is called on it directly.
		content += "\"Url\":" + "\"" + this.get("Url").toString() + "\",";
		content += "\"Post\":";
		Iterator<Map.Entry<String, Object>> iterator = mPostMap.entrySet().iterator();
		content += "{";
		while (iterator.hasNext()) {
			JsonStringEncoder jsonEncoder = JsonStringEncoder.getInstance();   
		    Map.Entry<String, Object> pair = iterator.next();
		    String key = pair.getKey();
		    String value = "";
		    try {
				value = new String(jsonEncoder.quoteAsUTF8( pair.getValue() == null ? "" : pair.getValue().toString() ), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported; the value stays empty otherwise
			}
		    String pairString = getBatchContentValuePair(key, value);
		    if( pairString != null && pairString.length() > 0 ) {
		    	  content += pairString;
				 if (iterator.hasNext()) {
					 content += ",";
				 }
		    }
		    
		}
		content += "}";
		content += "}";
		return content;
	}
	
	/**
	 * Subclasses may override this; returning null or an empty string leaves that pair out of the
	 * batch object.
	 */
	protected String getBatchContentValuePair(String key, String value) {
		String pairString = "";
		pairString += "\"" + key + "\"";
		pairString += ":";
		pairString += "\"" + value + "\"";
		return pairString;
	}
	
	/**
	 * Scans backwards from index-1 to 0, removes matching earlier operations and returns how many
	 * went. With key "City", any operation whose city ID equals value matches, whatever its URL,
	 * so value must be non-null there. Otherwise a match needs the same URL and the key in its
	 * post map, with any value when value is null. Example: index 3 with operations 0 and 2
	 * matching removes both, returns 2, and the caller's entry moves to index 1.
	 */
	protected static int removePrecedingOperations(List<EditOperation> operations, int index, String url, String key, Object value) {
		int count = 0;
		while (--index >= 0 && operations.size() > 0) {
			EditOperation operation = operations.get(index);
			if( key.equals("City") && value.equals(operation.mCityID ) ) {			
				operations.remove(index);
				count++;
			}
			else if( operation.getUrl().equals(url) && operation.mPostMap.containsKey(key) && ( value == null || operation.mPostMap.get(key).equals(value) ) ) {
				operations.remove(index);
				count++;
			}		
		}
		return count;
		
	}
	
	public abstract void applyToDatabase(ContentDatabaseManager database);
	
	public abstract void refetch(ContentManager manager, String ID, Map<String, String> idMap);
	
	public abstract void updateDatabaseIDs(ContentManager manager, String ID, Map<String, String> idMap);
	
	/**
	 * The default success path refetches; EditIssueOperation calls super before broadcasting, so
	 * it keeps this step.
	 */
	public void onReportSuccess(ContentManager manager, String ID, Map<String, String> idMap) {
		refetch(manager, ID, idMap);
	}
	
	public void onReportFailure(ContentManager manager, String ID, Map<String, String> idMap) {
		
	}
	
	public abstract String getObjectID();
	
	public void updateIDs(String ID, Map<String, String> idMap) {

	}
	
	/**
	 * A non-null result marks the operation as non-batch: EditOperationManager runs it on its
	 * executor instead of adding it to the batch request.
	 */
	public Runnable getRunnable(Context context, String fileName, String tag) {
		return null;
	}
	
	public abstract int compactOperations(List<EditOperation> operations, int index);
	
	/**
	 * Example: ("Venue", "42") gives "Venue-42".
	 */
	public static String toTypePlaceID(String type, String placeID) {
		return type + "-" + placeID;
	}
	
	public static String toTypePlaceID(PlaceModel placeModel) {
		return toTypePlaceID(placeModel.getType(), placeModel.getID());
	}
	
	public static String idFromTypePlaceID(String typePlaceID) {
		// Splits at the first dash, so "Venue-a-b" gives "a-b"; with no dash the whole string is
		// returned.
		int dashIndex = typePlaceID.indexOf("-");
		if( dashIndex != -1 ) {
			return typePlaceID.substring(dashIndex+1);
		}
		return typePlaceID;
	}
	
	public static String typeFromTypePlaceID(String typePlaceID) {
		int dashIndex = typePlaceID.indexOf("-");
		// With no dash, the whole string is returned as the type as well.
		if( dashIndex != -1 ) {
			return typePlaceID.substring(0, dashIndex);
		}
		return typePlaceID;
	}
	
}
