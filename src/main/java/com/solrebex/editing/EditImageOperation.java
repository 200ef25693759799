/*
 * Builds queued edit operations that either upload an image for a place or delete one. The factory
 * methods set the posted action and image ID. applyToDatabase mirrors the edit in the offline city
 * database, and updateDatabaseIDs reconciles that copy with the ID the server reports.
 * compactOperations drops earlier operations on a deleted image. After a report or refetch, the
 * guide's details are fetched when a guide ID is set; otherwise the place itself is fetched.
 */
package com.solrebex.editing;

import android.content.Context;

import com.solrebex.content.ContentManager;
import com.solrebex.database.ContentDatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Edit operation that uploads and deletes place images.
 */
public class EditImageOperation extends EditOperation {
	private static final long serialVersionUID = -3249543133791308779L;
	private static final String URL = "/image";
	
	static final String UPLOAD = "Upload";
	static final String DELETE = "Delete";
	
	/**
	 * For uploads this holds the temporary ID from getTemporaryID until the database copy is
	 * renamed in updateDatabaseIDs.
	 */
	public String mImageID = null;
	public String mPlaceType = null;
	public String mPlaceID = null;
	public String mImagePath = null;
	public String mGuideID = null;
	
	/**
	 * Use the builder methods to build edit operation objects. 
	 */
	protected EditImageOperation(String userID, String cityID, String placeType, String placeID, 
			String imagePath, String guideID, String imageID) {
		super(userID, cityID);
		
		mPlaceType = placeType;
		mPlaceID = placeID;
		mImagePath = imagePath;
		mGuideID = guideID;
		mImageID = imageID;
		
		this.put("Url", URL);
	}

	public static EditImageOperation removePlaceImage(
			String userID, String cityID, String placeID, String placeType, String imageID, String guideID) {

		// A delete uploads nothing, so the image path is empty. The ID is posted under TempID
		// while the image still has a temporary ID, and under ID otherwise.
		final EditImageOperation op = new EditImageOperation(userID, cityID, placeType, placeID, "", guideID, imageID);
		op.post("Action", DELETE);
		op.post(isTemporaryID(imageID) ? "TempID" : "ID", imageID);
		
		return op;
	}
	
	public static EditImageOperation uploadImage(
			String userID, String cityID, String placeType, 
			String placeID, String imagePath, String guideID) {
		// create a temporary ID for image
		final String imageID = getTemporaryID();

		// The same temporary ID serves as the object ID and the posted ID, so later operations and
		// the database copy refer to one key.
		final EditImageOperation op = new EditImageOperation(userID, cityID, placeType, placeID, imagePath, guideID, imageID);
		op.post("Action", UPLOAD);
		op.post("ID", imageID);

		return op;
	}

	@Override
	public void onReportSuccess(final ContentManager contentManager, final String realImageID, final Map<String,String> idMap) {
		// A guide ID, when present, takes priority over the place, so an image added through a
		// guide refreshes that guide.
		if (this.mGuideID != null) {
			contentManager.fetchGuideDetails(mCityID, mGuideID, false, false);
		} else {
			ContentManager.getInstance().fetchCityPlace(mCityID, mPlaceID, mPlaceType);
		}
	}

	@Override
	public String getObjectID() {
		return mImageID;
	}

	public String getImagePath() {
		return mImagePath;
	}

	public String getPlaceID() {
		return mPlaceID;
	}

	public String getPlaceType() {
		return mPlaceType;
	}

	@Override
	public void applyToDatabase(ContentDatabaseManager databaseManager) {
		if (databaseManager.isCityAvailableOffline(mCityID)) {
			if (UPLOAD.equals(getAction())) {
				// editPutImage receives a one-element list holding a map of the new image's
				// fields. The stored Image value is the local file path, not a server URL.
				final List<Object> images = new ArrayList<Object>();				
				final Map<String,Object> imageMap = new HashMap<String,Object>();
				imageMap.put("ID", this.getObjectID());
				imageMap.put("Image", mImagePath);
				imageMap.put("OwnerID", mUserID);
				imageMap.put("ImageFlags", 1);
				
				images.add(imageMap);
				
				// put image in database first
				databaseManager.editPutImage(mCityID, images);
				// put image ID in place details
				databaseManager.editPutPlaceImage(mCityID, mPlaceID, mImageID);
			} else if (DELETE.equals(getAction())) {
				// remove image from database
				databaseManager.editRemoveImage(mCityID, this.getObjectID());
				// remove place image from database
				databaseManager.editRemovePlaceImage(mCityID, mPlaceID, this.getObjectID());
			}
		}
	}
	
	@Override
	public void refetch(ContentManager contentManager, final String realImageID, final Map<String,String> idMap) {
		if (this.mGuideID != null) {
			contentManager.fetchGuideDetails(mCityID, mGuideID, false, false);
		} else {
			ContentManager.getInstance().fetchCityPlace(mCityID, mPlaceID, mPlaceType);
		}
	}

	@Override
	public void updateDatabaseIDs(ContentManager contentManager, String realImageID, Map<String,String> idMap) {
		final String action = getAction();
		
		// Nothing happens without a real ID from the server. An upload renames the stored
		// temporary image ID to the real one; a delete removes the record under the real ID.
		if (realImageID != null && UPLOAD.equals(action)) {
			if (contentManager.getDatabaseManager().isCityAvailableOffline(mCityID)) {
				
				contentManager.getDatabaseManager().editUpdateImageID(mCityID, mImageID, realImageID);
			}
		} else if (realImageID != null && DELETE.equals(getAction())) {
			contentManager.getDatabaseManager().editRemoveImage(mCityID, realImageID);
		}
	}
	
	// after deleting an image
	// look for preceding operations on the same image
	//  	and remove them
	@Override
	public int compactOperations(List<EditOperation> ops, int i) {
		int removedPreviousOps = 0;
		
		if (DELETE.equals(getAction())) {
			// This removes earlier /image operations whose ID matches this image. The returned
			// count lets the caller shift its index back by that many.
			removedPreviousOps = removePrecedingOperations(ops, i, URL, "ID", mImageID);
			// if image has a temporary ID 
			// it never reached the server, so remove this delete action too
			if (isTemporaryID(mImageID)) {
				// This delete itself is also dropped, but it is not counted in the returned
				// number.
				ops.remove(this);
			}
		}
		
		// number of removed preceding operations
		return removedPreviousOps;
	}
	
	@Override
	public Runnable getRunnable(Context context, String fileName, String tag) {
		Runnable task = null;
		
		// Only uploads get a background task; deletes return null.
		if (UPLOAD.equals(getAction())) {
			task = new EditImageUploadRunnable(this, context, fileName, tag);
		}

		return task;
	}

	@Override
	public void updateIDs(String ID, Map<String, String> idMap) {
		// A temporary place ID is replaced by its mapped real ID. The guide ID is remapped only
		// when the place ID has no mapping.
		if (idMap.containsKey(mPlaceID)) {
			this.mPlaceID = idMap.get(mPlaceID);
		} else if (idMap.containsKey(mGuideID)) {
			this.mGuideID = idMap.get(mGuideID);
		}
	}
}
