/*
 * Parses a single guide response into the cache, and into the database when the city is available
 * offline. One Parser pass stores images, users, places of each kind and comments, and stores the
 * Stay whose ID equals mGuideID as the complete guide in cache mType. AddedBy values of place-like
 * maps bound to "Places" accumulate until the next Stay completes, which takes them if it is not
 * featured. With purgeCacheOnParse the complete-guides cache of mType is purged once, on the first
 * completed map or at completion; for the USER cache the collected type-place IDs replace the
 * guide's set when the user owns or travels on it.
 */
package com.solrebex.content;

import com.solrebex.Utils;
import com.solrebex.editing.EditOperation;
import com.solrebex.models.CommentRatingModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.HotelModel;
import com.solrebex.models.ImageModel;
import com.solrebex.models.LocationModel;
import com.solrebex.models.Parser;
import com.solrebex.models.PlaceModel;
import com.solrebex.models.UserModel;
import com.solrebex.models.VenueModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.client.HttpResponseException;

public class GuideResponseHandler extends ContentResponseHandler {

    final String mCityID;
    final String mGuideID;
    final ContentCacheManager.GuideCache mType;
    final boolean mPurgeCacheOnParse;

    /**
     * Set by storeCompleteGuide and read in onParsingComplete; it stays false when the requested
     * guide never appears in the response.
     */
    boolean mCurrentUserIsOwnerOrTraveler = false;

    /**
     * Set once the cache of this type has been purged for this response.
     */
    boolean mCachePurged = false;

    public GuideResponseHandler(WeakReference<ContentManager> contentManager,
                                String cityID, String guideID,
                                ContentCacheManager.GuideCache type,
                                boolean purgeCacheOnParse) {
        super(contentManager);
        mCityID = cityID;
        mGuideID = guideID;
        mType = type;
        mPurgeCacheOnParse = purgeCacheOnParse;
    }

    @Override
    public void onSuccess(String content) {
        parseGuide(content);
    }

    @Override
    public void onFailure(Throwable error, String content) {
        super.onFailure(error, content);
        // Only a 404 adds GUIDE_NOT_FOUND with the guide ID; other statuses get just the base
        // handling.
        if (error != null && error instanceof HttpResponseException) {
            HttpResponseException httpError = (HttpResponseException) error;
            if (httpError.getStatusCode() == 404) {
                mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.GUIDE_NOT_FOUND", mGuideID);
            }
        }
    }

    @Override
    public void onFailure(Throwable error) {
        super.onFailure(error);
        // Also reached for rejected parse tasks, from parseGuide.
        mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.GUIDE_FAILED", mGuideID, mCityID);
    }

    // -------------------------------------------------------------------------
    //
    // helpers
    //
    // -------------------------------------------------------------------------

    private void handleAddedBy(Stack<Parser.State> path, Map<String, Object> content, List<Object> addedBy) {
        // Only maps bound directly to the "Places" property count; an AddedBy that isn't a String
        // becomes "" so it still takes a slot, and an absent one adds nothing, so "u1", a nested
        // map and none give ["u1", ""].
        Parser.State currentState = path.peek();
        if (currentState != null && "Places".equals(currentState.getBoundToPropertyName())) {
            Object addedByUser = content.get("AddedBy");
            if(addedByUser != null) {
                if(addedByUser.getClass() != String.class)
                    addedByUser = "";
                addedBy.add(addedByUser);
            }
        }
    }

    /**
     * The flag limits the purge to one per handler instance, whichever callback reaches it first.
     */
    private void purgeCacheOnce() {
        if (mPurgeCacheOnParse && !mCachePurged) {
            mCachePurged = true;
            mContentManager.get().getCacheManager().purgeCompleteGuidesCache(mType);
        }
    }

    private void handleUserTypePlaceID(Stack<Parser.State> path, Map<String, Object> content, Set<String> typePlaceIDs) {
        if(mType == ContentCacheManager.GuideCache.USER) {
            Parser.State currentState = path.peek();
            if (currentState != null && "Places".equals(currentState.getBoundToPropertyName())) {
                PlaceModel place = new PlaceModel(content);
                // Only the USER cache collects these; the Set drops duplicate IDs of places listed
                // twice.
                typePlaceIDs.add(EditOperation.toTypePlaceID(place));
            }
        }
    }

    // -------------------------------------------------------------------------
    //
    // parse all BaseModels and put them into the respective caches
    //
    // -------------------------------------------------------------------------
    private void parseGuide(String content) {
        // Shared by every callback of this parse: addedBy fills from places and is emptied at each
        // Stay, while typePlaceIDs is read at completion.
        final List<Object> addedBy = new ArrayList<>();
        final Set<String> typePlaceIDs = new HashSet<>();
        // Purging before the first map is stored means the cache of this type holds only what
        // this response brings.
        Parser parser = new Parser(new Parser.StructureHandler() {
            @Override
            public Object onMapComplete(Stack<Parser.State> path, Map<String, Object> content) {
                purgeCacheOnce();
                Object clazz = content.get("Class");
                Object dateCreated = content.get("ID");
                // Maps lacking Class or ID are not stored; their string form is returned to the
                // parser instead.
                if (clazz == null) {
                    dateCreated = content.toString();
                } else if (dateCreated == null) {
                    dateCreated = content.toString();
                } else if (clazz.equals("Image") || content.containsKey("Caption")) {
                    // Checked before the other classes, so any map with a Caption key is stored as
                    // an image whatever its Class.
                    storeImage(content);
                } else if (clazz.equals("Area")) {
                    // Areas are not stored; their Name is returned to the parser in place of the
                    // ID.
                    dateCreated = content.get("Name");
                } else if (clazz.equals("Stay")) {
                    // Featured must be present as a Boolean, since unboxing null throws. A
                    // non-featured Stay has AddedBy replaced by a copy, because the list is
                    // cleared just below.
                    if (!(boolean) content.get("Featured")) {
                        content.put("AddedBy", new ArrayList<>(addedBy));
                    }
                    // Other Stays in the response are not stored; they only reset addedBy.
                    if (dateCreated.equals(mGuideID)) {
                        storeCompleteGuide(content);
                    }
                    addedBy.clear();
                } else if (clazz.equals("User")) {
                    storeUser(content);
                } else if (clazz.equals("Place")) {
                    handleAddedBy(path, content, addedBy);
                    handleUserTypePlaceID(path, content, typePlaceIDs);
                    storePlace(content);
                } else if (clazz.equals("Venue")) {
                    handleAddedBy(path, content, addedBy);
                    handleUserTypePlaceID(path, content, typePlaceIDs);
                    storeVenue(content);
                } else if (clazz.equals("Hotel")) {
                    handleAddedBy(path, content, addedBy);
                    handleUserTypePlaceID(path, content, typePlaceIDs);
                    storeHotel(content);
                } else if (clazz.equals("Location")) {
                    handleAddedBy(path, content, addedBy);
                    handleUserTypePlaceID(path, content, typePlaceIDs);
                    storeLocation(content);
                } else if (clazz.equals("Comment")) {
                    storeComment(content);
                } else {
                    // Unknown classes are logged and skipped.
                    Utils.d("GuideResponseHandler", (String) clazz);
                }
                return dateCreated;
            }

            @Override
            public void onParsingComplete(Object top) {
                // Purging here too means a response that yields no maps still leaves the cache of
                // this type purged.
                purgeCacheOnce();
                // The guide's type-place IDs are replaced, not merged, and only when the current
                // user owns or travels on the guide.
                if(mType == ContentCacheManager.GuideCache.USER && mCurrentUserIsOwnerOrTraveler) {
                    mContentManager.get().getCacheManager().clearUserGuidesTypePlaceID(mGuideID);
                    mContentManager.get().getCacheManager().addUserGuidesTypePlaceIDs(mGuideID, typePlaceIDs);
                }
                mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.GUIDE_CHANGED", mGuideID, mCityID);
            }
        });
        try {
            parser.execute(content);
        } catch (RejectedExecutionException ex) {
            onFailure(ex);
            return;
        }
    }

    protected void storeImage(Map<String, Object> map) {
        mContentManager.get().getCacheManager().putImage(new ImageModel(map, mCityID));
        // The cache always gets the image; the database copy is made only when the city is
        // available offline.
        if (mContentManager.get().isCityAvailableOffline(mCityID)) {
            mContentManager.get().getDatabaseManager().storeImageAsync(mCityID, map);
        }
    }

    protected void storeCompleteGuide(Map<String, Object> map) {
        GuideModel guide = new GuideModel(map);
        // Sets the flag read at completion; the database write below is skipped for the FEATURED
        // cache.
        mCurrentUserIsOwnerOrTraveler = guide.isOwnerOrTraveler(mContentManager.get().getUserID());
        mContentManager.get().getCacheManager().putCompleteGuide(guide, mType);
        if (mType != ContentCacheManager.GuideCache.FEATURED && mContentManager.get().isCityAvailableOffline(mCityID))
            mContentManager.get().getDatabaseManager().storeUserGuideAsync(map);
    }

    protected void storeUser(Map<String, Object> map) {
        mContentManager.get().getCacheManager().putFriend(new UserModel(map));
        // The database write is skipped for the signed-in user, whose ID equals getUserID().
        if (!mContentManager.get().getUserID().equals(map.get("ID"))) {
            mContentManager.get().getDatabaseManager().storeUserAsync(map);
        }
    }

    /**
     * storePlace, storeVenue, storeHotel and storeLocation differ only in the model class put in
     * the cache; the database gets the raw map in each.
     */
    protected void storePlace(Map<String, Object> map) {
        PlaceModel place = new PlaceModel(map);
        mContentManager.get().getCacheManager().putPlace(place);
        if (mContentManager.get().isCityAvailableOffline(mCityID))
            mContentManager.get().getDatabaseManager().storePlaceAsync(mCityID, map);
    }

    protected void storeVenue(Map<String, Object> map) {
        VenueModel place = new VenueModel(map);
        mContentManager.get().getCacheManager().putPlace(place);
        if (mContentManager.get().isCityAvailableOffline(mCityID))
            mContentManager.get().getDatabaseManager().storePlaceAsync(mCityID, map);
    }

    protected void storeHotel(Map<String, Object> map) {
        HotelModel place = new HotelModel(map);
        mContentManager.get().getCacheManager().putPlace(place);
        if (mContentManager.get().isCityAvailableOffline(mCityID))
            mContentManager.get().getDatabaseManager().storePlaceAsync(mCityID, map);
    }

    protected void storeLocation(Map<String, Object> map) {
        LocationModel place = new LocationModel(map);
        mContentManager.get().getCacheManager().putPlace(place);
        if (mContentManager.get().isCityAvailableOffline(mCityID))
            mContentManager.get().getDatabaseManager().storePlaceAsync(mCityID, map);
    }

    protected void storeComment(Map<String, Object> map) {
        // The map is tagged with the guide ID before both the cache model and the database copy
        // are built from it.
        map.put("Guide", mGuideID);
        mContentManager.get().getCacheManager().putComment(new CommentRatingModel(map));
        if (mContentManager.get().isCityAvailableOffline(mCityID))
            mContentManager.get().getDatabaseManager().storeCommentAsync(mCityID, map);
    }

}
