/*
 * Manages all local storage of travel content: one per-user database and at most one open per-city
 * database, which is selected by city ID and reopened when a different city is requested. The
 * blocking getters and edit methods are synchronized on the manager and delegate to static table
 * classes. The async methods wrap their work in command objects and queue them on one
 * single-thread executor, so queued commands run one at a time in the order they were submitted.
 * Fetch and search commands load models, put them into a ContentCacheManager and then broadcast a
 * change or failure action. Store commands copy their input on the caller's thread and write it
 * later. Keyword searches can also schedule a debounced OpenStreetMap geocoder lookup on a second
 * executor.
 */
package com.solrebex.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnolin.mapkit.FIAnnotation;
import com.obnolin.mapkit.dataproviders.FIGeocoder;
import com.solrebex.Utils;
import com.solrebex.content.ContentCacheManager;
import com.solrebex.content.ContentCacheManager.GuideCache;
import com.solrebex.content.ContentManager;
import com.solrebex.editing.EditOperation;
import com.solrebex.models.CategoryModel;
import com.solrebex.models.CityModel;
import com.solrebex.models.CommentRatingModel;
import com.solrebex.models.FacetTermModel;
import com.solrebex.models.GuideGroupingModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.ImageModel;
import com.solrebex.models.PartnerModel;
import com.solrebex.models.PlaceModel;
import com.solrebex.models.SubBrandModel;
import com.solrebex.models.UserModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ContentDatabaseManager {

    /**
     * Used to build database helpers and to resolve database file paths.
     */
    Context mContext;
    /**
     * Helper for the per-user database, assigned only in the constructor. User, guide, comment,
     * category, partner and sub-brand data are read from and written to it.
     */
    UserDatabaseHelper mUserDatabase = null;
    /**
     * The one cached city helper. mCityID names the city it belongs to, and getCityDatabase and
     * dropCity always set or clear the two fields together, so a non-null helper is always paired
     * with its ID.
     */
    CityDatabaseHelper mCityDatabase = null;
    String mCityID = null;

    /**
     * Runs every fetch, search and store command in turn, so a store queued before a fetch is
     * written before that fetch reads.
     */
    ExecutorService mSingleThreadExecutor = null;
    /**
     * A separate executor for the delayed OpenStreetMap lookups, so the one-second wait never
     * holds up the main command queue.
     */
    ScheduledExecutorService mScheduledSingleThreadExecutor = null;
    /**
     * The pending geocoder lookup from the most recent qualifying keyword search; it is cancelled
     * when a newer lookup is scheduled.
     */
    ScheduledFuture<?> mLastScheduledFuture = null;

    /**
     * The user database is opened immediately, while city databases are opened lazily on first
     * request.
     */
    public ContentDatabaseManager(Context context, String userID) {
        mContext = context;
        mUserDatabase = new UserDatabaseHelper(context, userID);
        mSingleThreadExecutor = Executors.newSingleThreadExecutor();
        mScheduledSingleThreadExecutor = Executors.newSingleThreadScheduledExecutor();
    }

    public synchronized UserDatabaseHelper getUserDatabase() {
        return mUserDatabase;
    }

    /**
     * Each city has its own file named after its ID; for example, city "42" maps to "42.db".
     * Lookup, creation and deletion all go through this name.
     */
    private String getCityDatabaseName(String cityID) {
        return cityID + ".db";
    }

    /**
     * Returns a new helper without storing it in mCityDatabase, so a later getCityDatabase call
     * for the same city opens a helper of its own once the file exists.
     */
    public synchronized CityDatabaseHelper createCityDatabase(String cityID) {
        return new CityDatabaseHelper(mContext, getCityDatabaseName(cityID));
    }

    /**
     * Returns the cached helper when it still fits the request, and otherwise swaps it. For
     * example, with city "A" cached, a request for "B" closes A and opens "B.db" if that file
     * exists. If "B.db" is missing, the method returns null and leaves nothing cached.
     */
    public synchronized CityDatabaseHelper getCityDatabase(String cityID) {
        // Reopens when nothing is cached, when another city is cached, or when the cached city's
        // table no longer reports that city as available offline.
        if (mCityDatabase == null || mCityID == null || !mCityID.equals(cityID) || !CityTable.isAvailableOffline(mCityDatabase, cityID)) {
            if (mCityDatabase != null) {
                // The old helper is closed before it is dropped, so at most one city connection is
                // held by this manager.
                mCityDatabase.close();
            }
            mCityDatabase = null;
            mCityID = null;
            String name = getCityDatabaseName(cityID);
            // Only an existing file is opened. A missing file leaves both cache fields null, and
            // callers read the null result as "no local data for this city".
            if (mContext.getDatabasePath(name).exists()) {
                mCityDatabase = new CityDatabaseHelper(mContext, name);
                mCityID = cityID;
            }
        }

        return mCityDatabase;
    }

    /**
     * Falls back to createCityDatabase when the file is missing, so a caller that is about to
     * write a new city always gets a helper. A helper created this way is not cached.
     */
    public synchronized DatabaseHelper getOrCreateCityDatabase(String cityID) {
        CityDatabaseHelper database = getCityDatabase(cityID);
        if (database == null) {
            database = createCityDatabase(cityID);
        }
        return database;
    }

    /**
     * Closes the cached helper if it belongs to this city, clears the offline preference, then
     * deletes the file. Returns the result of File.delete, which is false when the file was
     * already gone.
     */
    public synchronized boolean dropCity(String cityID) {
        if (mCityDatabase != null && cityID.equals(mCityID)) {
            mCityDatabase.close();
            mCityDatabase = null;
            mCityID = null;
        }

        setCityAvailableOffline(cityID, false);

        return mContext.getDatabasePath(getCityDatabaseName(cityID)).delete();
    }

    /**
     * Turning offline on writes a flag under the bare city ID plus a timestamp key; turning it off
     * removes both keys. commit() writes synchronously, so isCityAvailableOffline sees the change
     * as soon as this returns.
     */
    public synchronized void setCityAvailableOffline(String cityID, boolean availableOffline) {
        SharedPreferences.Editor prefs = ContentManager.getInstance().getSharedPreferences().edit();
        if (availableOffline) {
            prefs.putBoolean(cityID, true);
            prefs.putLong("com.solrebex.preferences.city_offlined_timestamp_prefix" + cityID, System.currentTimeMillis());
        }
        else {
            prefs.remove(cityID);
            prefs.remove("com.solrebex.preferences.city_offlined_timestamp_prefix" + cityID);
        }
        prefs.commit();
    }

    /**
     * Not synchronized, because it reads only preferences and the file system. A city counts as
     * offline only when the preference flag is set and its .db file exists; a null or empty ID
     * gives false.
     */
    public boolean isCityAvailableOffline(String cityID) {
        boolean isOffline = false;
        if (cityID != null && cityID.length() != 0) {
            boolean prefIsOnline = ContentManager.getInstance().getSharedPreferences().getBoolean(cityID, false);
            boolean dbExists = mContext.getDatabasePath(cityID + ".db").exists();
            isOffline = (prefIsOnline && dbExists);
        }

        return isOffline;
    }

    /**
     * Answers from the user table in the user database, not from preferences.
     */
    public synchronized boolean isUserAvailableOffline(String userID) {
        return UserTable.isAvailableOffline(mUserDatabase, userID);
    }

    public synchronized List<CategoryModel> getCategoriesBlocking() {
        return CategoryTable.load(mUserDatabase);
    }

    public synchronized UserModel getFriendBlocking(String userID) {
        return UserTable.load(mUserDatabase, userID);
    }

    public synchronized GuideModel getUserGuideBlocking(String guideID) {
        return GuideTable.load(mUserDatabase, guideID);
    }

    private synchronized UserModel getUserBlocking(String userID) {
        return UserTable.load(mUserDatabase, userID);
    }

    /**
     * Comments are always read from the user database, even when they belong to a city place.
     */
    private synchronized CommentRatingModel getPlaceCommentBlocking(String commentID) {
        return CommentTable.load(mUserDatabase, commentID);
    }

    private synchronized UserModel getTravelerBlocking(String userID) {
        return UserTable.load(mUserDatabase, userID);
    }

    public synchronized List<PartnerModel> getPartnersBlocking() {
        return PartnerTable.load(mUserDatabase);
    }

    public synchronized List<SubBrandModel> getSubBrandsBlocking() {

        return SubBrandTable.load(mUserDatabase);
    }

    /**
     * The result arrives later through the cache's USER_CHANGED or USER_FAILED broadcast.
     */
    public void fetchUserContentAsync(ContentCacheManager cache, String userID) {
        mSingleThreadExecutor.execute(new FetchUserContentCommand(cache, userID));
    }

    /**
     * Loads a guide and everything it shows into the cache, and returns false only when the guide
     * itself is missing. FEATURED guides come from the city database and every other type from the
     * user database. Places and images are always read from the city database, while comments and
     * travelers are read from the user database.
     */
    private boolean fetchGuideDetailsBlocking(ContentCacheManager cache, String cityID, String guideID, GuideCache type) {
        boolean success = false;

        GuideModel guide = null;
        if (type == GuideCache.FEATURED) {
            guide = getCityGuideBlocking(cityID, guideID);
        }
        else {
            guide = getUserGuideBlocking(guideID);
        }

        if (guide != null) {
            cache.putCompleteGuide(guide, type);
            // Deleted places are appended to the live ones so they are cached too, but they are
            // kept out of placeIDsToStore. For example, places [a, b] with deleted [c] visits a, b
            // and c, and for a USER guide stores only the IDs of a and b, provided both load.
            List<String> imageIDs = new ArrayList<>();
            List<String> placeIDs = new ArrayList<>(guide.getPlaceIDs());
            Set<String> placeIDsToStore = new HashSet<>();
            List<String> deletedPlaceIDs = new ArrayList<>(guide.getDeletedPlaceIDs());
            placeIDs.addAll(deletedPlaceIDs);
            Iterator<String> iterator = placeIDs.iterator();
            while (iterator.hasNext()) {
                String placeID = iterator.next();
                // A place that fails to load is skipped, and then its images and comments are
                // never fetched.
                PlaceModel place = getPlaceBlocking(cityID, placeID);
                if (place != null) {
                    cache.putPlace(place);
                    imageIDs.addAll(place.getImageIDs());
                    List<String> commentIDs = place.getCommentIDs();
                    for (String commentID : commentIDs) {
                        CommentRatingModel comment = getPlaceCommentBlocking(commentID);
                        if (comment != null) {
                            cache.putComment(comment);
                        }
                    }

                    if (type == GuideCache.USER && !deletedPlaceIDs.contains(placeID)) {
                        // The place is stored in the type-prefixed form built by
                        // EditOperation.toTypePlaceID, not as the raw place ID.
                        placeIDsToStore.add(EditOperation.toTypePlaceID(place));
                    }
                }
            }

            // for a user guide the current user owns or travels on, replace the cached typePlaceIDs
            if (type == GuideCache.USER && guide.isOwnerOrTraveler(ContentManager.getInstance().getUserID())) {
                // Clearing before adding drops the IDs of places that are no longer in the guide.
                // The set is built for every USER guide but applied only when the current user
                // owns the guide or travels on it.
                cache.clearUserGuidesTypePlaceID(guideID);
                cache.addUserGuidesTypePlaceIDs(guideID, placeIDsToStore);
            }
            // Images are fetched after the place loop, once the image IDs of every loaded place
            // have been collected; images that fail to load are skipped.
            iterator = imageIDs.iterator();
            while (iterator.hasNext()) {
                String imageID = iterator.next();
                ImageModel image = getImageBlocking(cityID, imageID);
                if (image != null) {
                    cache.putImage(image);
                }
            }

            // Travelers are loaded from the user database and cached as friends; unknown IDs are
            // skipped.
            List<String> travelerIDs = guide.getTravelerIDs();
            for(String travelerID : travelerIDs) {
                UserModel user = getTravelerBlocking(travelerID);
                if (user != null) {
                    cache.putFriend(user);
                }
            }

            // Success depends only on the guide; a missing place, image, comment or user does not
            // change it.
            success = true;
        }

        return success;
    }

    /**
     * The outcome is broadcast as GUIDE_CHANGED or GUIDE_FAILED, carrying both the guide ID and
     * the city ID.
     */
    public void fetchGuideDetailsAsync(ContentCacheManager cache, String cityID, String guideID, GuideCache type) {
        mSingleThreadExecutor.execute(new FetchGuideDetailsCommand(cache, cityID, guideID, type));
    }

    /**
     * The result is broadcast as RATING_CHANGED with the city ID as the extra.
     */
    public void fetchRatingsForPlaceAsync(ContentCacheManager cache, String cityID, String typePlaceID) {
        mSingleThreadExecutor.execute(new FetchRatingsForPlaceCommand(cache, cityID, typePlaceID));
    }

    /**
     * Builds a map keyed by city ID from the user's city list. Cities whose file is missing are
     * left out, and an unknown user gives an empty map rather than null. Each getCityBlocking call
     * may swap the cached city helper, so only the last city's helper stays open after the loop.
     */
    public synchronized Map<String, CityModel> getUserCitiesBlocking(String userID) {
        Map<String, CityModel> cities = new HashMap<>();

        UserModel user = getUserBlocking(userID);
        if (user != null) {
            Iterator<String> cityIDIt = user.getCityIDs().iterator();
            while (cityIDIt.hasNext()) {
                String cityID = cityIDIt.next();
                CityModel city = getCityBlocking(cityID);
                if (city != null) {
                    cities.put(cityID, city);
                }
            }
        }

        return cities;
    }

    /**
     * Returns null when the city file is missing or the row is not found. The availableOffline
     * flag is set from ContentManager's answer, not from the stored row.
     */
    public synchronized CityModel getCityBlocking(String cityID) {
        CityModel city = null;

        CityDatabaseHelper database = getCityDatabase(cityID);
        if (database != null) {
            city = CityTable.load(database, cityID);
        }

        if(city != null) {
            city.setAvailableOffline(ContentManager.getInstance().isCityAvailableOffline(cityID));
        }

        return city;
    }

    /**
     * Returns null when the city file is missing, without falling back to the user database.
     */
    public synchronized GuideModel getCityGuideBlocking(String cityID, String guideID) {
        GuideModel guide = null;

        CityDatabaseHelper database = getCityDatabase(cityID);
        if (database != null) {
            guide = GuideTable.load(database, guideID);
        }

        return guide;
    }

    /**
     * Returns null, not an empty map, when the city database file is missing;
     * FetchCityGuidesCommand treats that as failure.
     */
    public synchronized Map<String, GuideModel> getCityGuidesBlocking(String cityID) {
        Map<String, GuideModel> guides = null;

        CityDatabaseHelper database = getCityDatabase(cityID);
        if (database != null) {
            guides = GuideTable.getGuides(database, cityID);
        }

        return guides;
    }

    /**
     * Runs the same per-city guide query as getCityGuidesBlocking, but against the user database.
     */
    public synchronized Map<String, GuideModel> getUserGuidesBlocking(String cityID) {
        Map<String, GuideModel> guides = null;

        UserDatabaseHelper database = getUserDatabase();
        if (database != null) {
            guides = GuideTable.getGuides(database, cityID);
        }

        return guides;
    }

    /**
     * Reads only the hash_code column of the city's row; returns null when the city database is
     * missing.
     */
    public synchronized String getCityHashCodeBlocking(String cityID) {
        String hashCode = null;

        CityDatabaseHelper database = getCityDatabase(cityID);
        if (database != null) {
            hashCode = CityTable.loadField(database, cityID, "hash_code");
        }

        return hashCode;
    }

    /**
     * Marks a loaded place with bit flags. Value 1 means a guide of the current user in the user
     * database contains it; otherwise, value 2 means some guide in the city database contains it.
     * Because of the else-if, this method adds at most one of the two bits, and the OR keeps any
     * bits already set. For example, a flag of 0 becomes 1 or 2.
     */
    public synchronized PlaceModel getPlaceBlocking(String cityID, String placeID) {
        PlaceModel place = null;

        CityDatabaseHelper database = getCityDatabase(cityID);
        if (database != null) {
            place = PlaceTable.load(database, placeID);
        }
        if(place != null){
            if(GuideTable.inGuide(mUserDatabase, place.getID(), ContentManager.getInstance().getUserID())){
                place.setFlag(place.getFlag() | 1);
            }
            else if(GuideTable.inGuide(database, placeID, null)) {
                place.setFlag(place.getFlag() | 2);
            }
        }

        return place;
    }

    /**
     * Brand places are read from the user database, and cityID plays no part. Only the user-guide
     * bit, value 1, can be set here.
     */
    public synchronized PlaceModel getBrandPlaceBlocking(String cityID, String placeID) {
        PlaceModel place = null;

        UserDatabaseHelper database = getUserDatabase();
        if (database != null) {
            place = PlaceTable.load(database, placeID);
        }

        if(place != null){
            if(GuideTable.inGuide(mUserDatabase, place.getID(), ContentManager.getInstance().getUserID())){
                place.setFlag(place.getFlag() | 1);
            }
        }

        return place;
    }

    public synchronized ImageModel getImageBlocking(String cityID, String imageID) {
        ImageModel image = null;

        CityDatabaseHelper database = getCityDatabase(cityID);
        if (database != null) {
            image = ImageTable.load(database, imageID);
        }

        return image;
    }

    /**
     * The city helper is passed straight through, so a missing city file reaches the table as
     * null. The same applies to the next method and to getPlaceRatingsBlocking.
     */
    public synchronized FacetTermModel getFacetTermBlocking(String cityID, String facetTermID) {
        return FacetTermTable.load(getCityDatabase(cityID), facetTermID);
    }

    public synchronized GuideGroupingModel getGuideGroupingBlocking(String cityID, String guideGroupingID) {
        return GuideGroupingTable.load(getCityDatabase(cityID), guideGroupingID);
    }

    private synchronized List<CommentRatingModel> getPlaceRatingsBlocking(String cityID, String typePlaceID) {
        CityDatabaseHelper database = getCityDatabase(cityID);

        return CommentTable.getRatings(database, typePlaceID);
    }

    /**
     * The outcome is broadcast as PLACE_CHANGED or PLACE_FAILED with the place ID.
     */
    public void fetchCityPlaceAsync(ContentCacheManager cache, String cityID, String placeID) {
        mSingleThreadExecutor.execute(new FetchCityPlaceCommand(cache, cityID, placeID));
    }

    /**
     * The outcome is broadcast as CITY_CHANGED or CITY_FAILED with the city ID.
     */
    public void fetchCityGuidesAsync(ContentCacheManager cache, String cityID) {
        mSingleThreadExecutor.execute(new FetchCityGuidesCommand(cache, cityID));
    }

    /**
     * The handler is passed places only when the city file exists; otherwise this method hands it
     * nothing.
     */
    public synchronized void loadCityPlacesBlocking(String cityID, PlaceTable.PlaceHandler handler) {
        CityDatabaseHelper database = getCityDatabase(cityID);
        if (database != null) {
            PlaceTable.loadCityPlaces(database, cityID, handler);
        }
    }

    /**
     * Returns 0 without deleting anything when the city database is missing; otherwise returns the
     * count from PlaceTable.delete.
     */
    public synchronized long testingRemovePlace(String cityID, String placeID) {
        long rowsAffected = 0;
        CityDatabaseHelper database = getCityDatabase(cityID);
        if (database != null) {
            rowsAffected = PlaceTable.delete(database, placeID);
        }
        return rowsAffected;
    }

    /**
     * Returns 0 when the city database is missing, so a city that has no file yet cannot be
     * written here.
     */
    public synchronized long testingPutCity(String cityID, Map<String, Object> map) {
        long rowID = 0;
        CityDatabaseHelper database = getCityDatabase(cityID);
        if (database != null) {
            rowID = CityTable.save(database, map);
        }
        return rowID;
    }

    /**
     * Unlike dropCity, this deletes only the file: the cached helper and the offline preference
     * are left as they are, and the path is resolved through the given context.
     */
    public synchronized boolean testingRemoveCity(Context context, String cityID) {
        String name = getCityDatabaseName(cityID);
        return context.getDatabasePath(name).delete();
    }
    /**
     * Each edit method applies one local change synchronously while holding the manager's lock;
     * user-scoped changes go to the user database.
     */
    public synchronized long editPutUser(Map<String, Object> map) {
        return UserTable.save(mUserDatabase, map);
    }

    public synchronized long editRemoveUser(String userID) {
        return UserTable.delete(mUserDatabase, userID);
    }

    /**
     * Comments are saved in the user database; cityID is passed to the table rather than used to
     * choose a database.
     */
    public synchronized long editPutComment(String cityID, Map<String, Object> map) {
        return CommentTable.save(mUserDatabase, map, cityID);
    }

    public synchronized void editRemoveComment(String cityID, String commentID) {
        CommentTable.delete(mUserDatabase, commentID);
    }

    public synchronized long editPutUserGuide(Map<String, Object> map) {
        return GuideTable.save(mUserDatabase, map);
    }

    public synchronized long editRemoveUserGuide(String guideID) {
        return GuideTable.delete(mUserDatabase, guideID);
    }

    /**
     * Returns 0 and writes nothing when the city database is missing. The image and place-image
     * edits below follow the same rule.
     */
    public synchronized long editPutPlace(String cityID, Map<String, Object> map) {
         long rowID = 0;
         CityDatabaseHelper database = getCityDatabase(cityID);
         if (database != null) {
             rowID = PlaceTable.save(database, map);
         }
         return rowID;
    }
    public synchronized long editPutPlaceImage(String cityID, String placeID, String imageID) {
         long rowID = 0;
         CityDatabaseHelper database = getCityDatabase(cityID);

         if (database != null) {
            rowID = PlaceTable.addImageID(database, placeID, imageID);
         }
         return rowID;
    }

    /**
     * Once getCityDatabase has returned a non-null helper, mCityID equals cityID, so the image
     * rows are tagged with the requested city.
     */
    public synchronized long editPutImage(String cityID, List<Object> list) {
        long rowID = 0;
        CityDatabaseHelper database = getCityDatabase(cityID);
        if (database != null) {
            rowID = ImageTable.save(database, list, mCityID);
        }
        return rowID;
    }

    public synchronized long editRemoveImage(String cityID, String imageID) {
        long rowsAffected = 0;
        CityDatabaseHelper database = getCityDatabase(cityID);
        if (database != null) {
            rowsAffected = ImageTable.deleteImage(database, imageID);
        }

        return rowsAffected;
    }

    public synchronized long editRemovePlaceImage(String cityID, String placeID, String imageID) {
        long rowsAffected = 0;
        CityDatabaseHelper database = getCityDatabase(cityID);
        if (database != null) {
            rowsAffected = PlaceTable.removeImageID(database, placeID, imageID);
        }

        return rowsAffected;
    }

    /**
     * The user's city, guide and favorite lists are all edited in the user database; the return
     * values come straight from UserTable.
     */
    public synchronized long editAddCityToUser(String userID, String cityID) {
        return UserTable.addUserCity(mUserDatabase, userID, cityID);
    }

    public synchronized long editRemoveCityFromUser(String userID, String cityID) {
        return UserTable.removeUserCity(mUserDatabase, userID, cityID);
    }

    public synchronized long editAddGuideToUser(String userID, String guideID) {
        return UserTable.addUserGuide(mUserDatabase, userID, guideID);
    }

    public synchronized long editRemoveGuideFromUser(String userID, String guideID) {
        return UserTable.removeUserGuide(mUserDatabase, userID, guideID);
    }

    public synchronized long editFavoriteGuide(String userID, String guideID) {
        return UserTable.addFavoriteGuide(mUserDatabase, userID, guideID);
    }

    public synchronized long editUnfavoriteGuide(String userID, String guideID) {
        return UserTable.removeFavoriteGuide(mUserDatabase, userID, guideID);
    }

    /**
     * Only the guide row in the user database changes; the place itself is not touched.
     */
    public synchronized long editAddPlaceToUserGuide(String guideID, String placeID) {
        return GuideTable.addPlaceID(mUserDatabase, guideID, placeID);
    }

    /**
     * Writes the owner_id column directly, without reloading the guide.
     */
    public synchronized void editUpdateUserGuideOwner(String guideID, String userID) {
        GuideTable.saveField(mUserDatabase, guideID, "owner_id", userID);
    }

    /**
     * Renames the comment in the user database first, then the reference in the place's comment
     * list in the city database. If the city file is missing, the second step is skipped and only
     * the comment row is renamed.
     */
    public synchronized void editUpdatePlaceCommentID(String cityID, String placeID, String addOrUpdate, String commentID, String newCommentID) {
        CommentTable.updateCommentID(mUserDatabase, commentID, newCommentID);

        CityDatabaseHelper database = getCityDatabase(cityID);
        if (database != null) {
            PlaceTable.updateCommentID(database, placeID, commentID, newCommentID);
        }
    }
    
    /**
     * Both IDs must be non-null. The user's guide list and the guide row are renamed in the same
     * call so that they keep referring to each other.
     */
    public synchronized void editUpdateUserGuideID(String userID, String guideID, String newGuideID) {
        if (guideID != null && newGuideID != null) {
            UserTable.updateGuideID(mUserDatabase, userID, guideID, newGuideID);
            GuideTable.updateGuideID(mUserDatabase, guideID, newGuideID);
        }
    }

    /**
     * Does nothing if either ID is null.
     */
    public synchronized void editUpdateUserID(String oldUserID, String newUserID) {
        if (oldUserID != null && newUserID != null) {
            UserTable.updateUserID(mUserDatabase, oldUserID, newUserID);
        }
    }

    /**
     * Replaces one place ID inside the guide's place list; does nothing if either place ID is
     * null.
     */
    public synchronized void editUpdateUserGuidePlaceID(String guideID, String oldPlaceID, String newPlaceID) {
        if (oldPlaceID != null && newPlaceID != null) {
            GuideTable.updatePlaceID(mUserDatabase, guideID, oldPlaceID, newPlaceID);
        }
    }

    /**
     * Renames only when no place already has newPlaceID, so an existing row is never overwritten.
     * For example, if place "b" was already stored before a rename of "a" to "b", place "a" is
     * left as it is.
     */
    public synchronized void editUpdatePlaceID(String cityID, String oldPlaceID, String newPlaceID) {
        CityDatabaseHelper database = getCityDatabase(cityID);
        if (database != null) {
            PlaceModel place = PlaceTable.load(database, newPlaceID);
            if(place == null) {
                PlaceTable.updatePlaceID(database, oldPlaceID, newPlaceID);
            }
        }
    }

    /**
     * imageSetID is used as the city ID to pick the database. The flag is reset after the rename,
     * and this order matters because the flag update looks the image up by newImageID.
     */
    public synchronized void editUpdateImageID(String imageSetID, String oldImageID, String newImageID) {
        if (imageSetID != null && oldImageID != null && newImageID != null) {
            CityDatabaseHelper database = getCityDatabase(imageSetID);
            if (database != null) {
                ImageTable.updateImageID(database, oldImageID, newImageID);
                ImageTable.updateImageFlag(database, newImageID, 0);
            }
        }
    }

    /**
     * The rating and the remarks are written as two separate updates on the same place.
     */
    public synchronized void editUpdatePlaceUserRating(String cityID, String placeID, String addOrUpdate, String userRating, String userRemarks) {
        CityDatabaseHelper database = getCityDatabase(cityID);
        if (database != null) {
            PlaceTable.updateUserRating(database, placeID, userRating);
            PlaceTable.updateUserRemarks(database, placeID, userRemarks);
        }
    }

    /**
     * Only the place's comment list in the city database changes; the comment row itself is
     * handled by editPutComment and editRemoveComment. The same holds for the removal below.
     */
    public synchronized void editAddCommentToPlace(String cityID, String placeID, String addOrUpdate, String commentID) {
        CityDatabaseHelper database = getCityDatabase(cityID);
        if (database != null) {
            PlaceTable.addCommentID(database, placeID, commentID);
        }
    }

    public synchronized void editRemoveCommentFromPlace(String cityID, String placeID, String addOrUpdate, String commentID) {
        CityDatabaseHelper database = getCityDatabase(cityID);
        if (database != null) {
            PlaceTable.removeCommentID(database, placeID, commentID);
        }
    }

    //
    // Searches
    //
    public void searchPlaceAsync(ContentCacheManager cache, FIGeocoder geocoder, String cityID, String categoryID, String keyword, String tag, boolean isFind) {
        // The city helper is resolved now, on the caller's thread, and the local search is queued
        // on the main executor.
        mSingleThreadExecutor.execute(new PlaceKeywordSearchCommand(getCityDatabase(cityID), cache, cityID, categoryID, keyword, tag, isFind));

        // The geocoder is also asked only for category "0" with a non-empty keyword. For example,
        // keyword "ca" with category "0" runs both searches, while category "5" runs only the
        // local one.
        if (categoryID != null && categoryID.equals("0") && keyword != null && keyword.length() >= 1) {
            // wait 1 sec before starting the OSM query; a newer keyword cancels the pending query
            if (mLastScheduledFuture != null) {
                // Passing false lets a lookup that is already running finish; only a lookup that
                // has not started yet is dropped.
                mLastScheduledFuture.cancel(false);
            }

            // Runs 1000 ms later on its own executor; its results reach the cache independently of
            // the local search.
            mLastScheduledFuture = mScheduledSingleThreadExecutor.schedule(new PlaceKeywordOsmSearchCommand(cache, geocoder, keyword, tag, isFind), 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Looks up places in one database by keyword and category and routes them into the cache's
     * find or search results.
     */
    class PlaceKeywordSearchCommand extends SearchCommand {

        protected final String mKeyword;
        protected final String mTag;
        protected final boolean mAddToFindResult;

        public PlaceKeywordSearchCommand(DatabaseHelper database, ContentCacheManager cache, String cityID, String categoryID, String keyword, String tag, boolean isFind) {
            super(database, cache, cityID, categoryID);
            mKeyword = keyword;
            mTag = tag;
            mAddToFindResult = isFind;
        }

        public void run() {
            if (mDatabaseHelper != null) {
                // Places whose type equals "Place" are skipped; every other result is routed to
                // the cache.
                List<PlaceModel> places = PlaceTable.findByKeyword(mDatabaseHelper, mCityID, mKeyword, mCategoryID);
                Iterator<PlaceModel> iterator = places.iterator();
                while (iterator.hasNext()) {
                    PlaceModel place = iterator.next();
                    if (!place.getType().equals("Place")) {
                        // Find mode splits the results into address and place lists by the place's
                        // IsAddress value; search mode puts all of them into one list.
                        if (mAddToFindResult) {
                            if (place.getIsAddress()) {
                                mCache.addToAddressFindResults(place);
                            }
                            else {
                                mCache.addToPlaceFindResults(place);
                            }
                        } else {
                            mCache.addToPlaceSearchResults(place);
                        }
                    }
                }
                // the broadcast carries the tag if one was given, otherwise the category
                mCache.broadcastChange(mAddToFindResult ? "com.solrebex.content.FIND_RESULTS_CHANGED" : "com.solrebex.content.PLACE_SEARCH_RESULTS_CHANGED", mTag == null ? mCategoryID : mTag);
            }
        }
    }

    /**
     * Reuses the parent's keyword and tag fields but queries the geocoder instead of a database.
     */
    class PlaceKeywordOsmSearchCommand extends PlaceKeywordSearchCommand {

        private static final int OSM_OFFLINE_SEARCH_LIMIT = 50;
        protected final FIGeocoder mGeocoder;
        /**
         * Shadows the parent's field. The parent is built with false, so run() here reads this
         * copy to learn the caller's mode.
         */
        protected final boolean mAddToFindResult;

        public PlaceKeywordOsmSearchCommand(ContentCacheManager cache, FIGeocoder geocoder, String keyword, String tag, boolean isFind) {
            // No database, city or category is passed; this class overrides run(), so the parent's
            // null-database check never runs.
            super(null, cache, null, null, keyword, tag, false);
            mGeocoder = geocoder;
            mAddToFindResult = isFind;
        }

        public void run() {
            if (mGeocoder != null) {
                List<FIAnnotation> records = mGeocoder.getLocations(mKeyword);
                // At most 50 records are turned into places; for example, 120 geocoder hits yield
                // 50.
                for (int i = 0; i < records.size() && i < OSM_OFFLINE_SEARCH_LIMIT ; i++) {
                    FIAnnotation anno = records.get(i);
                    if (anno != null) {
                        // NUL characters in the title become spaces before the title is trimmed.
                        String title = anno.getTitle().replace('\0', ' ').trim();
                        // The place ID is derived from the annotation by Utils and is used as both
                        // ID and SourceID.
                        String placeID = Utils.fakeFIAnnotationPlaceID(anno);

                        // The coordinates are stored as strings, and the class is always "Place".
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("Name", title);
                        map.put("Tagline", "Source: OpenStreetMap");
                        map.put("Description", "");
                        map.put("Latitude", Double.toString(anno.getPosition().latitude));
                        map.put("Longitude", Double.toString(anno.getPosition().longitude));
                        map.put("Class", "Place");
                        map.put("ID", placeID);
                        map.put("SourceID", placeID);
                        map.put("StayRank", "-1");
                        map.put("SourceName", "osm");
                        // Only a subtitle of exactly "Street" marks the result as an address;
                        // otherwise the IsAddress key is absent.
                        if (anno.getSubtitle().equals("Street")) {
                            map.put("IsAddress", true);
                        }

                        PlaceModel place = new PlaceModel(map);
                        place.setStayPlace(false);
                        // Each hit is put into the place cache as well as added to a result list.
                        mCache.putPlace(place);

                        // In find mode every geocoder hit goes to the address results, whether or
                        // not it is a street.
                        if (mAddToFindResult) {
                            mCache.addToAddressFindResults(place);
                        }
                        else {
                            mCache.addToPlaceSearchResults(place);
                        }
                    }
                }
                Utils.d("OSM", "found: " + (records != null ? records.size() : 0) + " places for keyword: " + mKeyword);

                // mCategoryID is null here, so the extra is the tag or null.
                mCache.broadcastChange(mAddToFindResult ? "com.solrebex.content.FIND_RESULTS_CHANGED" : "com.solrebex.content.PLACE_SEARCH_RESULTS_CHANGED", mTag == null ? mCategoryID : mTag);
            }
        }
    }

    /**
     * Queues two distance searches, on the city database first and then on the user database. Each
     * one broadcasts PLACE_SEARCH_RESULTS_CHANGED, so listeners are notified twice; if the city
     * file is missing, only the first search does nothing.
     */
    public void searchPlaceAsync(ContentCacheManager cache, String cityID, String categoryID, double latitude, double longitude) {
        mSingleThreadExecutor.execute(new PlaceDistanceSearchCommand(getCityDatabase(cityID), cache, cityID, categoryID, latitude, longitude));
        mSingleThreadExecutor.execute(new PlaceDistanceSearchCommand(getUserDatabase(), cache, cityID, categoryID, latitude, longitude));
    }

    class PlaceDistanceSearchCommand extends SearchCommand {

        protected final double mLatitude;
        protected final double mLongitude;

        public PlaceDistanceSearchCommand(DatabaseHelper database, ContentCacheManager cache, String cityID, String categoryID, double latitude, double longitude) {
            super(database, cache, cityID, categoryID);
            mLatitude = latitude;
            mLongitude = longitude;
        }

        public void run() {
            if (mDatabaseHelper != null) {
                // The coordinates are passed to the table as strings.
                List<PlaceModel> places = PlaceTable.findByDistance(mDatabaseHelper, mCityID , mCategoryID, Double.toString(mLatitude), Double.toString(mLongitude));
                Iterator<PlaceModel> iterator = places.iterator();
                while (iterator.hasNext()) {
                    PlaceModel place = iterator.next();
                    if (!place.getType().equals("Place")) {
                        mCache.addToPlaceSearchResults(place);
                    }
                }
                mCache.broadcastChange("com.solrebex.content.PLACE_SEARCH_RESULTS_CHANGED", mCategoryID);
            }
        }
    }

    /**
     * Only the city database is searched, and the broadcast carries a null extra.
     */
    public void searchGuideAsync(ContentCacheManager cache, String cityID, String keyword, boolean isFind) {
        mSingleThreadExecutor.execute(new GuideKeywordSearchCommand(getCityDatabase(cityID), cache, cityID, keyword, isFind));
    }

    /**
     * A keyword search over guides; unlike the place searches, it has no category and does not
     * extend SearchCommand.
     */
    class GuideKeywordSearchCommand extends ContentDatabaseCommand {

        protected final String mKeyword;
        protected final String mCityID;
        protected final ContentCacheManager mCache;
        protected final boolean mAddToFindResults;

        public GuideKeywordSearchCommand(DatabaseHelper database, ContentCacheManager cache, String cityID, String keyword, boolean isFind) {
            super(database);
            mKeyword = keyword;
            mCityID = cityID;
            mCache = cache;
            mAddToFindResults = isFind;
        }

        public void run() {
            if (mDatabaseHelper != null) {
                List<GuideModel> guides = GuideTable.findByKeyword(mDatabaseHelper, mCityID, mKeyword);
                Iterator<GuideModel> iterator = guides.iterator();
                while (iterator.hasNext()) {
                    GuideModel guide = iterator.next();
                    if (mAddToFindResults) {
                        mCache.addToGuideFindResults(guide);
                    } else {
                        mCache.addToGuideSearchResults(guide);
                    }
                }
                mCache.broadcastChange(mAddToFindResults ? "com.solrebex.content.FIND_RESULTS_CHANGED" : "com.solrebex.content.GUIDE_SEARCH_RESULTS_CHANGED", null);
            }
        }
    }

    /**
     * Holds the state shared by the place searches: the target cache, the city and the category.
     * The database comes from ContentDatabaseCommand.
     */
    abstract class SearchCommand extends ContentDatabaseCommand {
        protected final ContentCacheManager mCache;
        protected final String mCityID;
        protected final String mCategoryID;

        public SearchCommand(DatabaseHelper database, ContentCacheManager cache, String cityID, String categoryID) {
            super(database);
            mCache = cache;
            mCityID = cityID;
            mCategoryID = categoryID;
        }
    }

    //
    // Store Actions
    //
    public void storePlaceAsync(String cityID, Map<String, Object> map) {
        // As with searches, the city helper is looked up when the command is queued. If the file
        // is missing, the command is queued with null and writes nothing.
        mSingleThreadExecutor.execute(new StorePlaceCommand(getCityDatabase(cityID), map));
    }

    class StorePlaceCommand extends StoreCommand {
        StorePlaceCommand(DatabaseHelper database, Map<String, Object> map) {
            super(database, map);
        }

        public void store() {
            PlaceTable.save(mDatabaseHelper, mMap);
        }
    }

    public void storeImageAsync(String cityID, Map<String, Object> map) {
        mSingleThreadExecutor.execute(new StoreImageCommand(getCityDatabase(cityID), map, cityID));
    }

    class StoreImageCommand extends StoreCommand {
        private final String mCityID;
        StoreImageCommand(DatabaseHelper database, Map<String, Object> map, String cityID) {
            super(database, map);
            mCityID = cityID;
        }

        public void store() {
            ImageTable.saveMap(mDatabaseHelper, mMap, mCityID);
        }
    }

    public void storeUserGuideAsync(Map<String, Object> map) {
        mSingleThreadExecutor.execute(new StoreGuideCommand(mUserDatabase, map));
    }

    class StoreGuideCommand extends StoreCommand {
        StoreGuideCommand(DatabaseHelper database, Map<String, Object> map) {
            super(database, map);
        }

        public void store() {
            GuideTable.save(mDatabaseHelper, mMap);
        }
    }

    public void storeCommentAsync(String cityID, Map<String, Object> map) {
        // Comments stored this way go to the user database, while storeCityCommentAsync writes the
        // same kind of map to the city database.
        mSingleThreadExecutor.execute(new StoreCommentCommand(mUserDatabase, map, cityID));
    }

    public void storeGuideGroupingAsync(String cityID, Map<String, Object> map) {
        mSingleThreadExecutor.execute(new StoreGuideGroupingCommand(getCityDatabase(cityID), map, cityID));
    }

    public void storeGuideGroupingIdsToCityAsync(String cityID, Map<String, Object> map) {
        // Updates the guide-grouping IDs on the city's row from the map through CityTable.
        mSingleThreadExecutor.execute(new storeGuideGroupingIdsToCityCommand(getCityDatabase(cityID), map, cityID));
    }

    public void storeCityCommentAsync(String cityID, Map<String, Object> map) {
        mSingleThreadExecutor.execute(new StoreCommentCommand(getCityDatabase(cityID), map, cityID));
    }

    class StoreCommentCommand extends StoreCommand {
        String mCityID;
        StoreCommentCommand(DatabaseHelper database, Map<String, Object> map, String cityID) {
            super(database, map);
            mCityID = cityID;
        }

        public void store() {
            CommentTable.save(mDatabaseHelper, mMap, mCityID);
        }
    }

    class StoreGuideGroupingCommand extends StoreCommand {
        String mCityID;
        StoreGuideGroupingCommand(DatabaseHelper database, Map<String, Object> map, String cityID) {
            super(database, map);
            mCityID = cityID;
        }

        public void store() {
            GuideGroupingTable.save(mDatabaseHelper, mMap);
        }
    }

    class storeGuideGroupingIdsToCityCommand extends StoreCommand {
        String mCityID;
        storeGuideGroupingIdsToCityCommand(DatabaseHelper database, Map<String, Object> map, String cityID) {
            super(database, map);
            mCityID= cityID;
        }

        public void store() {
            CityTable.updateGuideGroupingID(mDatabaseHelper,mCityID, mMap);
        }
    }

    public void storeUserAsync(Map<String, Object> map) {
        mSingleThreadExecutor.execute(new StoreUserCommand(mUserDatabase, map));
    }

    /**
     * Overload that writes a user into whichever database the caller passes instead of the user
     * database.
     */
    public void storeUserAsync(DatabaseHelper database, Map<String, Object> map) {
        mSingleThreadExecutor.execute(new StoreUserCommand(database, map));
    }

    /**
     * Builds a partial user map that holds only the ID and the new guide list, and queues it like
     * any other user write.
     */
    public void storeUpdateUserGuideIDsAsync(String userID, List<String> guideIDs) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ID", userID);
        map.put("Guides", guideIDs);

        mSingleThreadExecutor.execute(new StoreUserCommand(mUserDatabase, map));
    }

    /**
     * Same as storeUpdateUserGuideIDsAsync, but the map carries the favorite guide list under
     * "FavoriteGuides".
     */
    public void storeUpdateUserFavoriteGuideIDsAsync(String userID, List<String> guideIDs) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ID", userID);
        map.put("FavoriteGuides", guideIDs);

        mSingleThreadExecutor.execute(new StoreUserCommand(mUserDatabase, map));
    }

    /**
     * The caller supplies the helper, so this can write into a city database other than the cached
     * one.
     */
    public void storeCityAsync(DatabaseHelper database, Map<String, Object> map) {
        mSingleThreadExecutor.execute(new StoreCityCommand(database, map));
    }

    class StoreUserCommand extends StoreCommand {
        StoreUserCommand(DatabaseHelper database, Map<String, Object> map) {
            super(database, map);
        }

        public void store() {
            UserTable.save(mDatabaseHelper, mMap);
        }
    }

    class StoreCityCommand extends StoreCommand {
        StoreCityCommand(DatabaseHelper database, Map<String, Object> map) {
            super(database, map);
        }

        public void store() {
            CityTable.save(mDatabaseHelper, mMap);
        }
    }

    /**
     * The list variants take the helper from the caller and copy the list before it is queued.
     */
    public void storeCategoryListAsync(DatabaseHelper database, List<Object> list) {
        mSingleThreadExecutor.execute(new StoreCategoryListCommand(database, list));
    }

    class StoreCategoryListCommand extends StoreListCommand {
        StoreCategoryListCommand(DatabaseHelper database, List<Object> list) {
            super(database, list);
        }

        public void store() {
            CategoryTable.save(mDatabaseHelper, mList);
        }
    }

    public void storePlaceListAsync(DatabaseHelper database, List<Object> list) {
        mSingleThreadExecutor.execute(new StorePlaceListCommand(database, list));
    }

    class StorePlaceListCommand extends StoreListCommand {
        StorePlaceListCommand(DatabaseHelper database, List<Object> list) {
            super(database, list);
        }

        public void store() {
            PlaceTable.save(mDatabaseHelper, mList);
        }
    }

    /**
     * The city ID travels with the list so that the image rows are tagged with it.
     */
    public void storeImageListAsync(DatabaseHelper database, List<Object> list, String cityID) {
        mSingleThreadExecutor.execute(new StoreImageListCommand(database, list, cityID));
    }

    class StoreImageListCommand extends StoreListCommand {
        protected final String mCityID;
        StoreImageListCommand(DatabaseHelper database, List<Object> list, String cityID) {
            super(database, list);
            mCityID = cityID;
        }

        public void store() {
            ImageTable.save(mDatabaseHelper, mList, mCityID);
        }
    }

    public void storeGuideListAsync(DatabaseHelper database, List<Object> list) {
        mSingleThreadExecutor.execute(new StoreGuideListCommand(database, list));
    }

    class StoreGuideListCommand extends StoreListCommand {
        StoreGuideListCommand(DatabaseHelper database, List<Object> list) {
            super(database, list);
        }

        public void store() {
            GuideTable.save(mDatabaseHelper, mList);
        }
    }

    public void storeUserListAsync(DatabaseHelper database, List<Object> list) {
        mSingleThreadExecutor.execute(new StoreUserListCommand(database, list));
    }

    class StoreUserListCommand extends StoreListCommand {
        StoreUserListCommand(DatabaseHelper database, List<Object> list) {
            super(database, list);
        }

        public void store() {
            UserTable.save(mDatabaseHelper, mList);
        }
    }

    /**
     * The city ID is passed to CommentTable with each batch, which lets comments be written to
     * whatever database the caller supplies.
     */
    public void storeCommentListAsync(DatabaseHelper database, List<Object> list, String cityID) {
        mSingleThreadExecutor.execute(new StoreCommentListCommand(database, list, cityID));
    }

    class StoreCommentListCommand extends StoreListCommand {
        protected final String mCityID;
        StoreCommentListCommand(DatabaseHelper database, List<Object> list, String cityID) {
            super(database, list);
            mCityID = cityID;
        }

        public void store() {
            CommentTable.save(mDatabaseHelper, mList, mCityID);
        }
    }
    public void storePartnerListAsync(DatabaseHelper database, List<Object> partners) {
        mSingleThreadExecutor.execute(new StorePartnerListCommand(database, partners));
    }

    class StorePartnerListCommand extends StoreListCommand {
        StorePartnerListCommand(DatabaseHelper database, List<Object> partners) {
            super(database, partners);
        }

        public void store() {
            PartnerTable.save(mDatabaseHelper, mList);
        }
    }

    public void storeSubBrandListAsync(DatabaseHelper database, List<Object> subbrands) {
        mSingleThreadExecutor.execute(new StoreSubBrandsListCommand(database, subbrands));
    }

    class StoreSubBrandsListCommand extends StoreListCommand {
        StoreSubBrandsListCommand(DatabaseHelper database, List<Object> subbrands) {
            super(database, subbrands);
        }

        public void store() {
            SubBrandTable.save(mDatabaseHelper, mList);
        }
    }

    //
    // NullDatabaseCommand doesn't use any database
    //
    abstract class NullDatabaseCommand extends ContentDatabaseCommand {
        /**
         * Subclasses receive no helper; instead they read through the manager's synchronized
         * getters when they run, so they use whatever city database exists at that moment.
         */
        protected final ContentCacheManager mCache;

        public NullDatabaseCommand(ContentCacheManager cache) {
            super(null);
            mCache = cache;
        }
    }

    class FetchUserContentCommand extends NullDatabaseCommand {
        private final String mUserID;

        public FetchUserContentCommand(ContentCacheManager cache, String userID) {
            super(cache);
            mUserID = userID;
        }

        /**
         * Rebuilds the user's cache entry: it loads the user, caches offlined cities, resolves the
         * user's own and favorite guides, and then replaces the cache in one call.
         */
        public void run() {
            UserModel user = getUserBlocking(mUserID);

            // LinkedHashMap keeps the guides in the order of the user's ID lists; a repeated ID
            // keeps its first position.
            Map<String, GuideModel> userGuides = new LinkedHashMap<String, GuideModel>();
            Map<String, GuideModel> favoriteGuides = new LinkedHashMap<String, GuideModel>();

            // An unknown user still resets the cache, with a null user and empty guide maps,
            // before USER_FAILED is sent.
            if (user == null) {
                mCache.setUserCache(user, userGuides, favoriteGuides);
                mCache.broadcastChange("com.solrebex.content.USER_FAILED", mUserID);
            }
            else {
                // for offline mode, add any offlined cities to the memory cache
                Iterator<String> iterator = ContentManager.getInstance().getOfflinedCityIDs().iterator();
                // Each getCityBlocking call may swap the cached city helper; cities whose file is
                // missing are skipped.
                while (iterator.hasNext()) {
                    String cityID = iterator.next();
                    CityModel city = getCityBlocking(cityID);
                    if (city != null) {
                        mCache.putCity(city);
                    }
                }

                // The user's own guides come only from the user database, and guides that fail to
                // load are dropped.
                iterator = user.getGuideIDs().iterator();
                while (iterator.hasNext()) {
                    String guideID = iterator.next();
                    GuideModel guide = getUserGuideBlocking(guideID);
                    if (guide != null) {
                        userGuides.put(guide.getID(), guide);
                    }
                }
                // A favorite is looked up in the user database first, then in each offlined city
                // in turn until one has it. Every city tried may swap the cached city helper.
                iterator = user.getFavoriteGuideIDs().iterator();
                while (iterator.hasNext()) {
                    GuideModel guide = null;
                    String guideID = iterator.next();
                    if (guide == null) {
                        guide = getUserGuideBlocking(guideID);
                    }
                    if (guide == null) {
                        Iterator<String> cityIDs = ContentManager.getInstance().getOfflinedCityIDs().iterator();
                        while (cityIDs.hasNext()) {
                            String cityID = cityIDs.next();
                            guide = getCityGuideBlocking(cityID, guideID);
                            if(guide != null) break;
                        }
                    }

                    if (guide != null) {
                        favoriteGuides.put(guide.getID(), guide);
                    }
                }

                // The cache is replaced only after all lookups have finished, and then
                // USER_CHANGED is sent.
                mCache.setUserCache(user, userGuides, favoriteGuides);
                mCache.broadcastChange("com.solrebex.content.USER_CHANGED", mUserID);
            }
        }
    }

    class FetchGuideDetailsCommand extends NullDatabaseCommand {

        protected final String mCityID;
        protected final String mGuideID;
        protected final GuideCache mType;

        public FetchGuideDetailsCommand(ContentCacheManager cache, String cityID, String guideID, GuideCache type) {
            super(cache);
            mCityID = cityID;
            mGuideID = guideID;
            mType = type;
        }

        /**
         * Success and failure are decided only by fetchGuideDetailsBlocking's return value.
         */
        public void run() {
            if (fetchGuideDetailsBlocking(mCache, mCityID, mGuideID, mType)) {
                mCache.broadcastChange("com.solrebex.content.GUIDE_CHANGED", mGuideID, mCityID);
            }
            else {
                mCache.broadcastChange("com.solrebex.content.GUIDE_FAILED", mGuideID, mCityID);
            }
        }
    }

    class FetchRatingsForPlaceCommand extends NullDatabaseCommand {
        private final String mCityID;
        private final String mTypePlaceID;

        public FetchRatingsForPlaceCommand(ContentCacheManager cache, String cityID, String typePlaceID) {
            super(cache);
            mCityID = cityID;
            mTypePlaceID = typePlaceID;
        }

        /**
         * Every rating found is put into the cache, and RATING_CHANGED is sent even when none were
         * found.
         */
        public void run() {
            List<CommentRatingModel> comments = getPlaceRatingsBlocking(mCityID, mTypePlaceID);
            Iterator<CommentRatingModel> iterator = comments.iterator();
            while(iterator.hasNext()){
                CommentRatingModel comment = iterator.next();
                mCache.putRating(comment);
            }
            mCache.broadcastChange("com.solrebex.content.RATING_CHANGED", mCityID);
        }
    }

    class FetchCityPlaceCommand extends NullDatabaseCommand {

        protected final String mCityID;
        protected final String mPlaceID;

        public FetchCityPlaceCommand(ContentCacheManager cache, String cityID, String placeID) {
            super(cache);
            mCityID = cityID;
            mPlaceID = placeID;
        }

        public void run() {
            // Goes through getPlaceBlocking, so the cached place carries the guide-membership flag
            // bits.
            PlaceModel place = getPlaceBlocking(mCityID, mPlaceID);
            if (place != null) {
                mCache.putPlace(place);
                mCache.broadcastChange("com.solrebex.content.PLACE_CHANGED", mPlaceID);
            } else {
                mCache.broadcastChange("com.solrebex.content.PLACE_FAILED", mPlaceID);
            }
        }
    }

    class FetchCityGuidesCommand extends NullDatabaseCommand {

        protected final String mCityID;

        public FetchCityGuidesCommand(ContentCacheManager cache, String cityID) {
            super(cache);
            mCityID = cityID;
        }

        /**
         * A null or empty guide map counts as failure. Guides are cached as partial FEATURED
         * entries, and for each guide only the traveler whose ID equals the owner's is loaded as a
         * friend; the other travelers are loaded only by fetchGuideDetailsBlocking.
         */
        public void run() {
            Map<String, GuideModel> guides = getCityGuidesBlocking(mCityID);
            if (guides != null && !guides.isEmpty()) {
                mCache.putPartialGuides(guides, GuideCache.FEATURED);

                Iterator<Map.Entry<String, GuideModel>> iterator = guides.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, GuideModel> entry = iterator.next();
                    GuideModel guide = entry.getValue();
                    List<String> travelerIDs = guide.getTravelerIDs();
                    Iterator<String> it = travelerIDs.iterator();
                    while (it.hasNext()) {
                        String id = it.next();
                        if (id != null && id.equals(guide.getOwnerID())) {
                            UserModel user = getTravelerBlocking(id);
                            if (user != null) {
                                mCache.putFriend(user);
                            }
                        }
                    }
                }

                mCache.broadcastChange("com.solrebex.content.CITY_CHANGED", mCityID);
            } else {
                mCache.broadcastChange("com.solrebex.content.CITY_FAILED", mCityID);
            }
        }
    }

    //
    // Blocking methods for tests
    //
    public UserModel testingGetUserBlocking(String userID) {
        // Exposes the private user lookup for tests; it is synchronized through getUserBlocking.
        return getUserBlocking(userID);
    }

    public CommentRatingModel testingGetGuideCommentBlocking(String commentID) {
        CommentRatingModel ratings = null;
        return ratings;
    }

    /**
     * Exposes the private comment lookup, which reads from the user database.
     */
    public CommentRatingModel testingGetPlaceCommentBlocking(String commentID) {
        return getPlaceCommentBlocking(commentID);
    }

    //
    // An empty class that is extended to write new database command objects
    // with appropriate constructors
    //
    public static class ContentDatabaseCommand implements Runnable {

        /**
         * The target helper, which may be null. This base class's run() does nothing, and
         * subclasses decide what a null helper means.
         */
        protected DatabaseHelper mDatabaseHelper = null;

        public ContentDatabaseCommand(DatabaseHelper database) {
            mDatabaseHelper = database;
        }

        public void run() {
        }
    }

    /**
     * A template for single-map writes: subclasses implement store(), and run() calls it only when
     * a helper is present.
     */
    abstract class StoreCommand extends ContentDatabaseCommand {

        protected final Map<String, Object> mMap;

        StoreCommand(DatabaseHelper database, Map<String, Object> map) {
            super(database);
            // The copy is made on the caller's thread, so later changes to the caller's top-level
            // map do not reach the queued write; nested values are still shared.
            mMap = new HashMap<String, Object>(map);
        }

        public abstract void store();

        public void run() {
            if (mDatabaseHelper != null && mMap != null) {
                store();
            }
        }
    }

    /**
     * A template for list writes that works the same way as StoreCommand.
     */
    abstract class StoreListCommand extends ContentDatabaseCommand {

        protected final List<Object> mList;

        StoreListCommand(DatabaseHelper database, List<Object> list) {
            super(database);
            // The list is copied when the command is built, so later additions or removals by the
            // caller do not affect the queued batch.
            mList = new ArrayList<Object>(list);
        }

        public abstract void store();

        public void run() {
            if (mDatabaseHelper != null && mList != null) {
                store();
            }
        }
    }

}
