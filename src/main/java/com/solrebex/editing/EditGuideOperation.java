package com.solrebex.editing;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solrebex.Utils;
import com.solrebex.api.StayApiBase;
import com.solrebex.content.ContentManager;
import com.solrebex.database.ContentDatabaseManager;
import com.solrebex.database.StructureStore;
import com.solrebex.models.GuideModel;
import com.solrebex.models.ImageModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Edit operation that creates, updates, deletes and favorites guides.
 */
public class EditGuideOperation extends EditOperation {
	static private final String TAG = "EditGuideOperation";

	/**
	 * Serial version for serialization.
	 */
	private static final long serialVersionUID = 1609814745846808930L;
	
	static final String URL = "/guide";
	
	static final String CREATE = "Create";
	static final String DELETE = "Delete";
	static final String UPDATE = "Update";
	static final String CHANGE_OWNER = "ChangeOwner";
	static final String REMOVE_TRAVELER = "RemoveTraveler";
	static final String FAVORITE = "Favorite";
	static final String UNFAVORITE = "Unfavorite";

	public String mGuideID = null;
	public String mImagePath = null;
	
	// maps a place ID to its source guide ID
	// used for adding source guide id to places
	protected Map<String,String> mSourceGuideMap = null;
	
	// real guide ID mapped from the temporary ID
	// set once the created guide has been reported to the server
	public String mUpdatedGuideID = null;
	
	protected EditGuideOperation(String userID, String cityID, String guideID) {
		super(userID, cityID);
		mGuideID = guideID;
		mSourceGuideMap = new HashMap<String,String>();
		
		this.put("Url", URL);
	}

	  /**
	   * Objects serialized before mSourceGuideMap existed come back with it null; it is recreated
	   * here because appendSourceGuideIDs and mergeUpdateOperation dereference it without a null
	   * check.
	   */
	  private void readObject(ObjectInputStream ois
	    	) throws IOException, ClassNotFoundException
	    	{
	    	    // Serialization
	    		ois.defaultReadObject();
	    		
	    		// not previously in serialized object
	    		if (mSourceGuideMap == null) {
	    			mSourceGuideMap = new HashMap<String,String>();
	    		}
	    	}
	
	public static EditGuideOperation createGuide(String userID, String cityID, String title, String description, Access access, List<String> places) {
		// create temporary guide id
		final EditGuideOperation guideOp = new EditGuideOperation(userID, cityID, getTemporaryID());
		
		guideOp.post("Action", CREATE);
		guideOp.post("ID", guideOp.mGuideID);
		guideOp.post("TemporaryID", guideOp.mGuideID);
		guideOp.post("City", cityID);
		
		if (title != null) {
			guideOp.post("Title", title);
		}
		if (description != null) {
			guideOp.post("Description", description);
		}
		
		if (access == Access.Private) {
			guideOp.post("Access", "private");
		} else if (access == Access.Public) {
			guideOp.post("Access", "public");
		}
		
		if (places != null) {
			guideOp.post("Add", StructureStore.getString(places, ','));
		}

		return guideOp;
	}
	
	public static EditGuideOperation updateGuide(String userID, String cityID, String guideID, String title, String description, Access access, 
			String startAt, String endAt, List<String> addPlacePairs, String sourceGuideID, List<String> removePlaces, List<String> restorePlaces, String stayImageID, String image) {
		final EditGuideOperation guideOp = new EditGuideOperation(userID, cityID, guideID);
		
		guideOp.post("Action", UPDATE);
		guideOp.post("ID", guideID);
		
		if (title != null) {
			guideOp.post("Title", title);
		}
		if (description != null) {
			guideOp.post("Description", description);
		}
		
		if (access == Access.Private) {
			guideOp.post("Access", "private");
		} else if (access == Access.Public) {
			guideOp.post("Access", "public");
		}

		if (startAt != null) {
			guideOp.post("StartAt", startAt);
		}
		if (endAt != null) {
			guideOp.post("EndAt", endAt);
		}
		
		if (addPlacePairs != null) {
			guideOp.post("Add", StructureStore.getString(addPlacePairs, ','));
			// map these IDs to the source guide ID
			// if a source guide ID exists
			
			if (sourceGuideID != null && sourceGuideID.length() > 0) {
				for (String placeID : addPlacePairs) {
					guideOp.mSourceGuideMap.put(placeID, sourceGuideID);
				}
			}
		}
		
		if (removePlaces != null) {
			guideOp.post("Remove", StructureStore.getString(removePlaces, ','));
		}
		if (restorePlaces != null) {
			guideOp.post("Restore", StructureStore.getString(restorePlaces, ','));
		}
		
		
		if (stayImageID != null) {
			guideOp.post("ImageID", stayImageID);
		}
		
		if (image != null) {
			// Kept so onReportSuccess can upload the file once the server has returned the real
			// guide ID.
			guideOp.mImagePath = image;
			guideOp.post("Image", image);
		}

		return guideOp;
	}

	public static EditGuideOperation deleteGuide(String userID, String cityID, String guideID) {
		final EditGuideOperation guideOp = new EditGuideOperation(userID, cityID, guideID);
		
		guideOp.post("Action", DELETE);
		guideOp.post("ID", guideID);

		return guideOp;
	}
	
	public static EditGuideOperation changeGuideOwner(String userID, String cityID, String guideID, String newOwnerID) {
		final EditGuideOperation guideOp = new EditGuideOperation(userID, cityID, guideID);
		
		guideOp.post("Action", CHANGE_OWNER);
		guideOp.post("ID", guideID);
		guideOp.post("NewOwner", newOwnerID);

		return guideOp;
	}
	
	public static EditGuideOperation removeTraveler(String userID, String cityID, String guideID, String travelerID) {
		final EditGuideOperation guideOp = new EditGuideOperation(userID, cityID, guideID);
		
		guideOp.post("Action", REMOVE_TRAVELER);
		guideOp.post("ID", guideID);
		guideOp.post("TravelerID", travelerID);

		return guideOp;
	}
	
	public static EditGuideOperation favoriteGuide(String userID, String cityID, String guideID) {
		final EditGuideOperation guideOp = new EditGuideOperation(userID, cityID, guideID);
		
		guideOp.post("Action", FAVORITE);
		guideOp.post("ID", guideID);

		return guideOp;
	}
	
	public static EditGuideOperation unfavoriteGuide(String userID, String cityID, String guideID) {
		final EditGuideOperation guideOp = new EditGuideOperation(userID, cityID, guideID);
		
		guideOp.post("Action", UNFAVORITE);
		guideOp.post("ID", guideID);

		return guideOp;
	}
	
	/**
	 * Returns a new list of converted IDs and leaves the input untouched; null stays null.
	 */
	private static List<String> getPlaceList(List<String> places) {
		if (places != null) {
    		final List<String> newList = new ArrayList<String>();
    		// convert to place IDs
    		for (String placeID : places) {
    			newList.add(EditOperation.idFromTypePlaceID(placeID));
    		}
    		
    		places = newList;
    	}
    	
    	return places;
	}
	
	/**
	 * Order matters: removals apply first, then adds and restores. A place both removed and added
	 * in one update therefore ends up present. addAll does not check for places already in the
	 * list.
	 */
	private static List<String> getPlaceIDs(Map<String,Object> map, GuideModel guide) {
    	final List<String> placeIDs = guide.getPlaceIDs();
		
		// removing/adding/restoring places
    	final List<String> removePlaces = StructureStore.getList((String) map.get("Remove"), ',');
		// remove places, convert to place IDs first
    	if (removePlaces != null) {
    		placeIDs.removeAll(getPlaceList(removePlaces));
    	}
    	
    	final List<String> addPlaces = StructureStore.getList((String) map.get("Add"), ',');
    	// add places, convert to place IDs first
    	if (addPlaces != null) {
    		placeIDs.addAll(getPlaceList(addPlaces));
    	}
    	
    	final List<String> restorePlaces = StructureStore.getList((String) map.get("Restore"), ',');
    	// add restored places, convert to place IDs first
    	if (restorePlaces != null) {
    		placeIDs.addAll(getPlaceList(restorePlaces));
    	}
    	
    	return placeIDs;		
	}
	
	/**
	 * Removed places are added before restored ones are taken out, so a place both removed and
	 * restored ends up not deleted.
	 */
	private static List<String> getDeletedPlaceIDs(Map<String,Object> map, GuideModel guide) {
    	final List<String> deletedPlaceIDs = guide.getDeletedPlaceIDs();
		
		// removed places become deleted places
    	final List<String> removePlaces = StructureStore.getList((String) map.get("Remove"), ',');
    	if (removePlaces != null) {
    		deletedPlaceIDs.addAll(getPlaceList(removePlaces));
    	}
    	
    	// restored places are no longer deleted
    	final List<String> restorePlaces = StructureStore.getList((String) map.get("Restore"), ',');
    	if (restorePlaces != null) {
    		deletedPlaceIDs.removeAll(getPlaceList(restorePlaces));
    	}
    	
    	return deletedPlaceIDs;		
	}

	@Override
	public String getObjectID() {
		return mGuideID;
	}

	@Override
	public void applyToDatabase(ContentDatabaseManager databaseManager) {
		// Local changes are applied only for cities stored offline.
		if (databaseManager.isCityAvailableOffline(mCityID)) {
			final String action = getAction();
    		
    		if (action.equals(CREATE)) {
    			// create guide in database
    			// so set its data, then put it in db
    			Map<String,Object> map = new HashMap<String,Object>(mPostMap);
    			map.put("CityID", mCityID);

    			// guide has city's thumbnail also
    			map.put("Thumbnail", databaseManager.getCityBlocking(mCityID).getThumbnail());
    			
    			final List<String> places = StructureStore.getList((String) mPostMap.get("Add"), ',');
    			// add places, convert to place IDs first
    			if (places != null) {
    				map.put("Places", getPlaceList(places));
    			}
    			
    			map.put("OwnerID", mUserID);
    			map.put("IsPublic", "public".equals(mPostMap.get("Access")));
    			
    			List<String> travelerIDs = new ArrayList<String>();
    			travelerIDs.add(mUserID);
    			map.put("Travelers", travelerIDs);
    			
    			// The returned value is only logged.
    			long guideID = databaseManager.editPutUserGuide(map);
    			Utils.d(TAG, "created " + guideID + " new guides");

    			// also add this guide to the user's guides
    			databaseManager.editAddGuideToUser(mUserID, mGuideID);
    		} else if (action.equals(UPDATE)) {
    			// update guide
    			// so set its data, then put it in db
    			Map<String,Object> map = new HashMap<String,Object>(mPostMap);
    			
    			final GuideModel guide = databaseManager.getUserGuideBlocking(mGuideID);
        		// If the guide is not stored locally, the update is skipped and the database is
        		// left unchanged.
        		if (guide != null) {
        			final List<String> placeIDs = getPlaceIDs(map, guide);
        			final List<String> deletedPlaceIDs = getDeletedPlaceIDs(map, guide);
        			
        			map.put("Places", placeIDs);
        			// Item count follows the edited place list, not the guide's stored count.
        			map.put("Items", placeIDs.size());
        			
        			map.put("DeletedPlaces", deletedPlaceIDs);

    				// access
        			if (map.containsKey("Access")) {
        				map.put("IsPublic", "public".equals(map.get("Access")));
        			}
        			
        			// use the selected stay image as the guide image
        			if (map.containsKey("ImageID")) {
        				final String imageID = (String) map.get("ImageID");
        				ImageModel image = null;
        				
        				// If the image cannot be found, any Image value already in the posted map
        				// stays as it is.
        				if (imageID != null) {
        					image = ContentManager.getInstance().getImageBlocking(mCityID, imageID);
        				} 
        				
        				if (image != null) {
        					map.put("Image", image.getImage());
        				} 
        			}
        			
					databaseManager.editPutUserGuide(map);
        		}
        	} else if (action.equals(DELETE)) {
    			// delete guide
    			
    			// remove this guide from the user's guides
    			// first
    			databaseManager.editRemoveGuideFromUser(mUserID, mGuideID);
    			// second, delete the guide
    			databaseManager.editRemoveUserGuide(mGuideID);
    		} else if (action.equals(CHANGE_OWNER)) {
    			final String newOwnerID = (String) mPostMap.get("NewOwner");
    			databaseManager.editUpdateUserGuideOwner(mGuideID, newOwnerID);
    		} else if (action.equals(FAVORITE)) {
    			databaseManager.editFavoriteGuide(mUserID, mGuideID);
    		} else if (action.equals(UNFAVORITE)) {
    			databaseManager.editUnfavoriteGuide(mUserID, mGuideID);
    		}
		}
	}
	
	@Override
	public void updateDatabaseIDs(ContentManager contentManager, String realGuideID, Map<String,String> idMap) {
		final String action = getAction();
		
		// only update ID if creating a guide with a real ID
		if (action.equals(CREATE)) {
			if (contentManager.getDatabaseManager().isCityAvailableOffline(mCityID)) {
				// All three IDs must be known to rewrite the local row.
				if (mUserID != null && mGuideID != null && realGuideID != null) {
					contentManager.getDatabaseManager().editUpdateUserGuideID(mUserID, mGuideID, realGuideID);
				}
			}

			if (realGuideID != null && idMap != null) {
				// if guide ID is temporary
				// 	save the real ID mapped from the temporary ID
				if (isTemporaryID(mGuideID)) {
					// Taken from idMap rather than realGuideID, so this stays null if the map has
					// no entry for the temporary ID.
					mUpdatedGuideID = idMap.get(mGuideID);
				}
			}
		}
	}

	@Override
	public void refetch(ContentManager contentManager, String realGuideID, Map<String,String> idMap) {
		// refetch current user
		contentManager.fetchCurrentUser();
		
		// refetch guide details
		final String action = getAction();
		// don't refetch for deleting or (un)favoriting
		if (!action.equals(DELETE) && !action.equals(FAVORITE) && !action.equals(UNFAVORITE)) {
			String guideID = mGuideID;
			
			if (realGuideID != null) {
				// A guide that already had a real ID is fetched under its own ID.
				if (isTemporaryID(mGuideID)) {
					guideID = realGuideID;
				}
			}
			
			contentManager.fetchGuideDetails(mCityID, guideID, false, false);		
		}
	}
	
	/**
	 * For DELETE, drops earlier guide, comment and place operations keyed by this guide ID. After
	 * each removal i is lowered by the count, so it still points at this delete for the next pass:
	 * a delete at 5 with 2 earlier guide ops continues at 3. For CREATE, later updates are folded
	 * in instead. Only removals before i are counted; removing this delete itself is not.
	 */
	@Override
	public int compactOperations(List<EditOperation> ops, int i) {
		int removedPreviousOps = 0;
		
		final String action = getAction();
		if (action.equals(DELETE)) {
			final int numGuideOps = removePrecedingOperations(ops, i, URL, "ID", mGuideID);
			Utils.d(TAG, "removed guide ops " + numGuideOps);
			i = i - numGuideOps;
			
			final int numCommentOps = removePrecedingOperations(ops, i, "/comment", "GuideID", mGuideID);
			Utils.d(TAG, "removed comment ops " + numCommentOps);
			i = i - numCommentOps;

			final int numPlaceOps = removePrecedingOperations(ops, i, "/place", "GuideID", mGuideID);
			Utils.d(TAG, "removed place ops " + numPlaceOps);
			i = i - numPlaceOps;
			
			// if guide has a temporary ID 
			// it never reached the server, so remove this delete action too
			if (isTemporaryID(mGuideID)) {
				// A temporary ID means the guide never reached the server, so the delete has
				// nothing to act on there.
				ops.remove(this);
			}
			
			removedPreviousOps = numGuideOps + numCommentOps + numPlaceOps;
		} else if (action.equals(CREATE)) {
			// now need to look for updates of this guide
			// and merge them into this create
			mergeUpdateOperations(this, mGuideID, ops, i + 1);
		}
		
		// number of removed preceding operations
		return removedPreviousOps;
	}

	/**
	 * Merge update guide operations that follow in the batch.
	 */
	static private void mergeUpdateOperations(EditOperation createOp, String key, List<EditOperation> ops, int i) {
		// i advances only when nothing is removed, because ops.remove(i) shifts the next operation
		// into slot i.
		while (i < ops.size()) {
			final EditOperation op = ops.get(i);
			if (op.getUrl().equals(URL) && op.getAction().equals(UPDATE) && op.mPostMap.get("ID").equals(key)) {
				mergeUpdateOperation(createOp, ops.remove(i));
			} else {
				i++;
			}
		}
	}
	
	/**
	 * Later update values overwrite the create's. Added places are appended to the create's Add
	 * list, and removed places are taken out of it, so the merged create posts only the net set.
	 */
	static private void mergeUpdateOperation(EditOperation createOp, EditOperation updateOp) {
		// title
		Object title = updateOp.mPostMap.get("Title");
		if (title != null) {
			createOp.mPostMap.put("Title", title);
		}
		
		// description
		Object description = updateOp.mPostMap.get("Description");
		if (description != null) {
			createOp.mPostMap.put("Description", description);
		}
		
		// access
		Object access = updateOp.mPostMap.get("Access");
		if (access != null) {
			createOp.mPostMap.put("Access", access);
		}
		
		// image
		Object image = updateOp.mPostMap.get("Image");
		if (image != null) {
			createOp.mPostMap.put("Image", image);
			
			if (createOp instanceof EditGuideOperation && updateOp instanceof EditGuideOperation) {
				final EditGuideOperation createGuideOp = (EditGuideOperation) createOp;
				final EditGuideOperation updateGuideOp = (EditGuideOperation) updateOp;
				
				createGuideOp.mImagePath = updateGuideOp.mImagePath;
			}
		}
		
		// adding/removing places
		Object add = updateOp.mPostMap.get("Add");
		if (add != null) {
			final List<String> addPlaces = StructureStore.getList((String) add, ',');
			final List<String> places = StructureStore.getList((String) createOp.mPostMap.get("Add"), ',');
			
			// append the places in updateOp to places
			places.addAll(addPlaces);
			
			createOp.mPostMap.put("Add", StructureStore.getString(places, ','));
			
			if (createOp instanceof EditGuideOperation && updateOp instanceof EditGuideOperation) {
				final EditGuideOperation createGuideOp = (EditGuideOperation) createOp;
				final EditGuideOperation updateGuideOp = (EditGuideOperation) updateOp;
				
				// copy source guide map into the create operation
				createGuideOp.mSourceGuideMap.putAll(updateGuideOp.mSourceGuideMap);
			}
		}
		
		Object remove = updateOp.mPostMap.get("Remove");
		if (remove != null) {
			final List<String> removePlaces = StructureStore.getList((String) remove, ',');
			final List<String> places = StructureStore.getList((String) createOp.mPostMap.get("Add"), ',');
			
			// remove the places in updateOp from places
			places.removeAll(removePlaces);
			
			createOp.mPostMap.put("Add", StructureStore.getString(places, ','));
		}
	}
	
	@Override
	protected String getBatchContentValuePair(String key, String value) {		
		// if we're creating with a temporary ID 
		// need to switch key from ID to TemporaryID
		if (key.equals("ID") && isTemporaryID(value) && CREATE.equals(getAction())) {
			key = "TemporaryID";
		}
		
		// Only create and update carry place lists whose entries may need source guide tags.
		if (key.equals("Add")) {
			if (CREATE.equals(getAction()) || UPDATE.equals(getAction())) {
				// append source guide ids
				value = this.appendSourceGuideIDs(value);						
			}
		}
		
		return super.getBatchContentValuePair(key, value);
	}
	
	/**
	 * Tags each added place that has a source guide as "place:guide". For example "p1,p2" with map
	 * {p1=g9} becomes "p1:g9,p2". Empty entries and a null or unmapped value pass through
	 * unchanged.
	 */
	private String appendSourceGuideIDs(String value) {
		if (value != null && mSourceGuideMap.isEmpty() == false) {
			// parse values
			final List<String> addPlaces = StructureStore.getList(value, ',');
			
			// append if place is a key in mSourceGuideMap
			for (int i = 0; i < addPlaces.size(); i++) {
				final String placeID = addPlaces.get(i);
				
				if (placeID != null && placeID.length() > 0) {
					// if source guide exists
					if (mSourceGuideMap.containsKey(placeID) == true) {
						addPlaces.set(i, placeID + ":" + mSourceGuideMap.get(placeID));						
					}
				}				
			}
			
			// create string from parsed values
			value = StructureStore.getString(addPlaces, ',');
		}
		
		return value;
	}
	
	@Override
	public void onReportSuccess(final ContentManager contentManager, final String realGuideID, final Map<String,String> idMap) {
		// continue with multipart image upload if it is necessary
		if (realGuideID != null && mImagePath != null && mImagePath.length() > 0) {

			try {
				RequestParams imageParams = new RequestParams();
				
				imageParams.put("Action", "Update");
				imageParams.put("ID", realGuideID);

				imageParams.put("ImageUpload", new File(mImagePath));
				
				StayApiBase.post(contentManager.getContext(), StayApiBase.STAY_API_GUIDE_URL, imageParams, new AsyncHttpResponseHandler() {
					
				    @Override
					public void onSuccess(String response) {
						// delete temporary image
				    	Utils.asyncDelete(mImagePath);
				    	
				    	// fetch the guide details
						refetch(contentManager, realGuideID, idMap);
					}
				    
				    @Override
					public void onFailure(Throwable error) {
				    	// fetch the guide details
						refetch(contentManager, realGuideID, idMap);
					}
				});
			} catch (FileNotFoundException e) {
				// Thrown when the image file no longer exists; the guide is still refetched.
				e.printStackTrace();
				// fetch the guide details
				refetch(contentManager, realGuideID, idMap);
			}
		} else {
			
			// fetch the guide details
			refetch(contentManager, realGuideID, idMap);
		}
	}
}
