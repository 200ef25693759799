/*
 * Keeps places in a local SQLite table named places and turns its rows back into model objects.
 * Incoming places arrive as maps with capitalized remote keys such as "ID" and "Class". getValues
 * flattens each map into a ContentValues row, joining list-valued fields into single text columns,
 * and the save methods hand those rows to DatabaseHelper. Every read goes through load(Cursor),
 * which picks a PlaceModel subclass from the type column. Lookups by ID, the paged city scan, the
 * keyword search and the distance sort all build models that way, while the per-field helpers
 * change one column at a time through StructureStore.loadField and saveField.
 */
package com.solrebex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solrebex.models.HotelModel;
import com.solrebex.models.LocationModel;
import com.solrebex.models.PlaceModel;
import com.solrebex.models.VenueModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends StructureStore for the row helpers it calls, among them putString, putInteger,
 * getString, getInt, getList, getSeparatedString, loadField and saveField.
 */
public class PlaceTable extends StructureStore
{
    final static String TAG = "PlaceTable";

    final static String TABLE_NAME = "places";

    /**
     * MIME types in Android's content-provider convention: the dir form describes a set of place
     * rows, and the item form describes a single row.
     */
    final static String DIR_TYPE = "vnd.android.cursor.dir/vnd.stay.places";
    final static String ITEM_TYPE = "vnd.android.cursor.item/vnd.stay.places";

    /**
     * Column names. IS_HIGHLIGHT, IS_LANDMARK, IS_RECOMMENDED, BRAND_REVIEWS_COUNT and OWNER_ID
     * keep the capitalized spelling, so SQL text built from these constants must use the values
     * exactly as given.
     */
    final static String PLACE_ID = "place_id";
    final static String MORE = "more";
    final static String TYPE = "type";
    final static String NAME = "name";
    final static String TAGLINE = "tagline";
    final static String DESCRIPTION = "description";
    final static String CATEGORY_ID = "category_id";
    final static String CATEGORY = "category";
    final static String ADDRESS = "address";
    final static String CITY_ID = "city_id";
    final static String CITY = "city";
    final static String LATITUDE = "latitude";
    final static String LONGITUDE = "longitude";
    final static String THUMBNAIL = "thumbnail";
    final static String THUMBNAIL_LARGE = "thumbnail_large";
    final static String THUMBNAIL_X_LARGE = "thumbnail_x_large";
    final static String PUBLIC_URL = "public_url";
    final static String IMAGE_URL = "image_url";
    final static String IMAGE_ID = "image_id";
    final static String WEBSITE = "website";
    final static String EMAIL = "email";
    final static String PHONE = "phone";
    final static String UPDATED_AT = "updated_at";
    final static String CREATED_AT = "created_at";
    final static String FLAG = "flag";
    final static String IMAGE_IDS = "image_ids";
    public static final String COMMENT_IDS = "comment_ids";
    final static String USER_REMARKS = "user_remarks";
    final static String USER_RATING = "user_rating";
    final static String STAY_RANK = "stay_rank";
    final static String IS_HIGHLIGHT = "IsHighlight";
    final static String IS_LANDMARK  = "IsLandmark";
    final static String IS_RECOMMENDED  = "IsRecommended";
    final static String BRAND_CODE  = "brand_code";
    final static String BRAND_REVIEWS_COUNT = "BrandReviewsCount";
    final static String OWNER_ID = "OwnerID";
    static final String AREAS = "areas";
    static final String FACET_TERM_IDS = "facet_term_ids";

    /**
     * Hotel-only columns: getValues writes them only when the incoming Class is Hotel, and load
     * reads them back only into a HotelModel.
     */
    final static String HOTEL_CHECK_IN_TIME = "check_in_time";
    final static String HOTEL_CHECK_OUT_TIME = "check_out_time";
    final static String HOTEL_PROPERTY_INFO = "property_info";
    final static String HOTEL_ROOM_INFO = "room_info";
    final static String HOTEL_FACILITIES = "facilities";
    final static String HOTEL_AMENITIES = "amenities";
    final static String HOTEL_DRIVING = "driving";
    final static String HOTEL_POLICIES = "policies";

    /**
     * Venue-only columns, written for Class Venue and read back into a VenueModel; VENUE_FLAGS
     * holds the bitmask built in getValues.
     */
    final static String VENUE_CUISINE_TYPE = "cusine_type";
    final static String VENUE_PRICE_RANGE = "price_range";
    final static String VENUE_POSTAL_CODE = "postal_code";
    final static String VENUE_OPEN_HOURS = "open_hours";
    final static String VENUE_CREDIT_CARDS = "credit_cards";
    final static String VENUE_READ_MORE = "read_more";
    final static String VENUE_TAGS = "tags";
    final static String VENUE_FLAGS = "flags";

    /**
     * Starts empty and is replaced in the static block by the map's keys; the empty array serves
     * only as the type argument to toArray, which allocates an array of the right size.
     */
    static String[] TABLE_COLUMNS = new String[] {};
    /**
     * Every key maps to itself, so the map acts as the set of known columns. It and the CREATE
     * TABLE statement in onCreate must name the same columns, so a new column needs an entry in
     * both.
     */
    static HashMap<String, String> columnMap = new HashMap<String, String>();
    static
    {
        columnMap.put(PLACE_ID, PLACE_ID);
        columnMap.put(MORE, MORE);
        columnMap.put(TYPE, TYPE);
        columnMap.put(NAME, NAME);
        columnMap.put(TAGLINE, TAGLINE);
        columnMap.put(DESCRIPTION, DESCRIPTION);
        columnMap.put(CATEGORY_ID, CATEGORY_ID);
        columnMap.put(CATEGORY, CATEGORY);
        columnMap.put(ADDRESS, ADDRESS);
        columnMap.put(CITY_ID, CITY_ID);
        columnMap.put(CITY, CITY);
        columnMap.put(LATITUDE, LATITUDE);
        columnMap.put(LONGITUDE, LONGITUDE);
        columnMap.put(THUMBNAIL, THUMBNAIL);
        columnMap.put(THUMBNAIL_LARGE, THUMBNAIL_LARGE);
        columnMap.put(THUMBNAIL_X_LARGE, THUMBNAIL_X_LARGE);
        columnMap.put(PUBLIC_URL, PUBLIC_URL);
        columnMap.put(IMAGE_URL, IMAGE_URL);
        columnMap.put(IMAGE_ID, IMAGE_ID);
        columnMap.put(EMAIL, EMAIL);
        columnMap.put(PHONE, PHONE);
        columnMap.put(UPDATED_AT, UPDATED_AT);
        columnMap.put(CREATED_AT, CREATED_AT);
        columnMap.put(FLAG, FLAG);
        columnMap.put(IMAGE_IDS, IMAGE_IDS);
        columnMap.put(COMMENT_IDS, COMMENT_IDS);
        columnMap.put(WEBSITE, WEBSITE);
        columnMap.put(USER_REMARKS, USER_REMARKS);
        columnMap.put(USER_RATING, USER_RATING);
        columnMap.put(STAY_RANK, STAY_RANK);

        columnMap.put(VENUE_CUISINE_TYPE, VENUE_CUISINE_TYPE);
        columnMap.put(VENUE_PRICE_RANGE, VENUE_PRICE_RANGE);
        columnMap.put(VENUE_POSTAL_CODE, VENUE_POSTAL_CODE);
        columnMap.put(VENUE_OPEN_HOURS, VENUE_OPEN_HOURS);
        columnMap.put(VENUE_CREDIT_CARDS, VENUE_CREDIT_CARDS);
        columnMap.put(VENUE_READ_MORE, VENUE_READ_MORE);
        columnMap.put(VENUE_TAGS, VENUE_TAGS);
        columnMap.put(VENUE_FLAGS, VENUE_FLAGS);

        columnMap.put(HOTEL_CHECK_IN_TIME, HOTEL_CHECK_IN_TIME);
        columnMap.put(HOTEL_CHECK_OUT_TIME, HOTEL_CHECK_OUT_TIME);
        columnMap.put(HOTEL_PROPERTY_INFO, HOTEL_PROPERTY_INFO);
        columnMap.put(HOTEL_ROOM_INFO, HOTEL_ROOM_INFO);
        columnMap.put(HOTEL_FACILITIES, HOTEL_FACILITIES);
        columnMap.put(HOTEL_AMENITIES, HOTEL_AMENITIES);
        columnMap.put(HOTEL_DRIVING, HOTEL_DRIVING);
        columnMap.put(HOTEL_POLICIES, HOTEL_POLICIES);

        columnMap.put(IS_LANDMARK, IS_LANDMARK);
        columnMap.put(IS_HIGHLIGHT, IS_HIGHLIGHT);
        columnMap.put(IS_RECOMMENDED, IS_RECOMMENDED);
        columnMap.put(BRAND_REVIEWS_COUNT, BRAND_REVIEWS_COUNT);
        columnMap.put(OWNER_ID, OWNER_ID);
        columnMap.put(AREAS, AREAS);
        columnMap.put(FACET_TERM_IDS, FACET_TERM_IDS);
        columnMap.put(BRAND_CODE, BRAND_CODE);

        // HashMap key order is unspecified, so TABLE_COLUMNS does not follow declaration order,
        // and code that uses it must not rely on position.
        TABLE_COLUMNS = columnMap.keySet().toArray(TABLE_COLUMNS);
    }

    /**
     * Creates the places table with one column per constant. Latitude and longitude are TEXT, so
     * findByDistance relies on SQLite converting them to numbers inside its ORDER BY arithmetic.
     */
    static void onCreate(SQLiteDatabase db)
    {
        // place_id is UNIQUE, so a second row with the same ID conflicts with the first; SQLite's
        // UNIQUE still admits several rows whose ID is NULL.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + PLACE_ID + " TEXT UNIQUE, "
                + MORE + " TEXT, "
                + TYPE + " TEXT, "
                + NAME + " TEXT, "
                + TAGLINE + " TEXT, "
                + DESCRIPTION + " TEXT, "
                + CATEGORY_ID + " TEXT, "
                + CATEGORY + " TEXT, "
                + ADDRESS + " TEXT, "
                + CITY_ID + " TEXT, "
                + CITY + " TEXT, "
                + LATITUDE + " TEXT, "
                + LONGITUDE + " TEXT, "
                + THUMBNAIL + " TEXT, "
                + THUMBNAIL_LARGE + " TEXT, "
                + PUBLIC_URL + " TEXT, "
                + IMAGE_URL + " TEXT, "
                + IMAGE_ID + " TEXT, "
                + EMAIL + " TEXT, "
                + PHONE + " TEXT, "
                + UPDATED_AT + " INTEGER, "
                + FLAG + " INTEGER, "
                + IMAGE_IDS + " TEXT, "
                + COMMENT_IDS + " TEXT, "
                + WEBSITE + " TEXT, "
                + USER_REMARKS + " TEXT, "
                + USER_RATING + " TEXT, "
                + STAY_RANK + " TEXT, "

                + VENUE_CUISINE_TYPE + " TEXT, "
                + VENUE_PRICE_RANGE + " TEXT, "
                + VENUE_POSTAL_CODE + " TEXT, "
                + VENUE_OPEN_HOURS + " TEXT, "
                + VENUE_CREDIT_CARDS + " TEXT, "
                + VENUE_READ_MORE + " TEXT, "
                + VENUE_TAGS + " TEXT, "
                + VENUE_FLAGS + " INTEGER, "

                + HOTEL_CHECK_IN_TIME + " TEXT, "
                + HOTEL_CHECK_OUT_TIME + " TEXT, "
                + HOTEL_PROPERTY_INFO + " TEXT, "
                + HOTEL_ROOM_INFO + " TEXT, "
                + HOTEL_FACILITIES + " TEXT, "
                + HOTEL_AMENITIES + " TEXT, "
                + HOTEL_DRIVING + " TEXT, "
                + HOTEL_POLICIES + " TEXT, "

                + IS_LANDMARK + " INTEGER, "
                + IS_HIGHLIGHT + " INTEGER, "
                + IS_RECOMMENDED + " INTEGER, "

                + BRAND_REVIEWS_COUNT + " INTEGER, "
                + OWNER_ID + " TEXT, "
                + AREAS + " TEXT, "
                + FACET_TERM_IDS + " TEXT, "
                + THUMBNAIL_X_LARGE + " TEXT, "
                + BRAND_CODE + " TEXT, "

                + CREATED_AT + " INTEGER "
                + ");");
    }

    // Joins a list of strings with SEPARATOR; falls back to toString() if the value is not a list.
    private static String getStringListString(Map<String, Object> map, String key)
    {
        // A missing key leaves o null, and casting null to List succeeds. No exception is raised,
        // so the result is an empty string rather than null; callers' null checks then pass and
        // the column is written as empty.
        String value = null;
        Object o = map.get(key);
        try
        {
            StringBuilder sb = new StringBuilder();
            // The cast checks only that o is a List, not its element types. A plain String such as
            // "Pool" fails here and comes back through toString in the catch, while a list goes
            // whole to getSeparatedString.
            List<Object> a = (List<Object>)o;
            if(a != null)
                sb.append(getSeparatedString(a));
            value = sb.toString();
        }
        catch(ClassCastException e)
        {
            if(o != null)
                value = o.toString();
        }
        return value;
    }

    /**
     * Flattens one incoming place map into a row, copying one remote key into one column per call.
     * List-valued fields such as Images, Comments, Areas and FacetTerms are not handled here, so
     * each caller adds the ones it needs.
     */
    private static ContentValues getValues(Map<String, Object> place)
    {
        ContentValues cv = new ContentValues();
        putString(cv, PLACE_ID, place, "ID");
        putString(cv, MORE, place, "More");
        putString(cv, TYPE, place, "Class");
        putString(cv, NAME, place, "Name");
        putString(cv, TAGLINE, place, "Tagline");
        putString(cv, DESCRIPTION, place, "Description");
        putString(cv, CATEGORY_ID, place, "CategoryID");
        putString(cv, CATEGORY, place, "Category");
        putString(cv, ADDRESS, place, "Address");
        putString(cv, CITY_ID, place, "CityID");
        putString(cv, CITY, place, "City");
        putString(cv, LATITUDE, place, "Latitude");
        putString(cv, LONGITUDE, place, "Longitude");
        putString(cv, THUMBNAIL, place, "Thumbnail");
        putString(cv, THUMBNAIL_LARGE, place, "ThumbnailLarge");
        putString(cv, THUMBNAIL_X_LARGE, place, "ThumbnailXLarge");
        putString(cv, PUBLIC_URL, place, "PublicUrl");
        putString(cv, EMAIL, place, "Email");
        putString(cv, PHONE, place, "Phone");
        putInteger(cv, UPDATED_AT, place, "UpdatedAt");
        putInteger(cv, CREATED_AT, place, "CreatedAt");
        putInteger(cv, FLAG, place, "Flag");
        putString(cv, IMAGE_URL, place, "Image");
        putString(cv, IMAGE_ID, place, "ImageID");
        putString(cv, WEBSITE, place, "Website");
        putString(cv, USER_REMARKS, place, "UserRemarks");
        putString(cv, USER_RATING, place, "UserRating");
        putString(cv, STAY_RANK, place, "StayRank");
        // The three booleans go into their own INTEGER columns. For venues, IsLandmark and
        // IsHighlight are written a second time as bits 1 and 2 of VENUE_FLAGS.
        putBoolean(cv, IS_HIGHLIGHT, place, "IsHighlight");
        putBoolean(cv, IS_LANDMARK, place, "IsLandmark");
        putBoolean(cv, IS_RECOMMENDED, place, "IsRecommended");
        putInteger(cv, BRAND_REVIEWS_COUNT, place, "BrandReviewsCount");
        putString(cv, OWNER_ID, place, "OwnerID");
        putString(cv, BRAND_CODE, place, "BrandCode");

        // Class decides which type-specific columns are filled. A non-String value here throws
        // ClassCastException, and a null or any other class writes only the common columns.
        String type = (String)place.get("Class");
        if(type != null)
        {
            if(type.equals("Hotel"))
            {
                putString(cv, HOTEL_CHECK_IN_TIME, place, "CheckInTime");
                putString(cv, HOTEL_CHECK_OUT_TIME, place, "CheckOutTime");
                putString(cv, HOTEL_PROPERTY_INFO, place, "PropertyInfo");
                putString(cv, HOTEL_ROOM_INFO, place, "RoomInfo");
                // Facilities, Amenities and Policies may arrive as lists and are stored as one
                // joined string, while Driving and the check-in and check-out times are copied as
                // single values.
                String hotelString = getStringListString(place, "Facilities");
                if(hotelString != null)
                    cv.put(HOTEL_FACILITIES, hotelString);
                hotelString = getStringListString(place, "Amenities");
                if(hotelString != null)
                    cv.put(HOTEL_AMENITIES, hotelString);
                putString(cv, HOTEL_DRIVING, place, "Driving");
                hotelString = getStringListString(place, "Policies");
                if(hotelString != null)
                    cv.put(HOTEL_POLICIES, hotelString);
            }
            else if(type.equals("Venue"))
            {
                putString(cv, VENUE_CUISINE_TYPE, place, "CuisineType");
                putString(cv, VENUE_PRICE_RANGE, place, "PriceRange");
                putString(cv, VENUE_POSTAL_CODE, place, "PostalCode");
                putString(cv, VENUE_OPEN_HOURS, place, "OpenHours");
                putString(cv, VENUE_CREDIT_CARDS, place, "CreditCards");
                putString(cv, VENUE_READ_MORE, place, "ReadMore");
                String venueString = getStringListString(place, "Tags");
                if(venueString != null)
                    cv.put(VENUE_TAGS, venueString);

                // Each true Boolean sets one bit, so a venue's markers fit in one integer:
                // IsLandmark and RecommendedTeens true give 1 | 32 = 33, and a venue with none set
                // stores 0. A missing key leaves its bit clear, and a non-Boolean value throws
                // ClassCastException.
                int flag = 0;
                Boolean flagValue = (Boolean)place.get("IsLandmark");
                if((flagValue != null) && flagValue)
                    flag |= 1;
                flagValue = (Boolean)place.get("IsHighlight");
                if((flagValue != null) && flagValue)
                    flag |= 2;

                flagValue = (Boolean)place.get("IsGoodForKids");
                if((flagValue != null) && flagValue)
                    flag |= 4;
                flagValue = (Boolean)place.get("RecommendedOlder");
                if((flagValue != null) && flagValue)
                    flag |= 8;
                flagValue = (Boolean)place.get("RecommendedHoneymoon");
                if((flagValue != null) && flagValue)
                    flag |= 16;
                flagValue = (Boolean)place.get("RecommendedTeens");
                if((flagValue != null) && flagValue)
                    flag |= 32;
                flagValue = (Boolean)place.get("RecommendedChildren");
                if((flagValue != null) && flagValue)
                    flag |= 64;
                flagValue = (Boolean)place.get("RecommendedSingles");
                if((flagValue != null) && flagValue)
                    flag |= 128;
                flagValue = (Boolean)place.get("RecommendedBusiness");
                if((flagValue != null) && flagValue)
                    flag |= 256;

                // The mask is put even when it is 0, so every venue row carries a VENUE_FLAGS
                // value.
                cv.put(VENUE_FLAGS, flag);
            }
        }

        return cv;
    }

    /**
     * Converts a list of place maps into rows for save. The list is consumed: remove(0) takes each
     * element off the front, so the caller's list is empty afterwards. Each element must be a Map;
     * the runtime cast fails with ClassCastException on anything else.
     */
    private static ContentValues[] getValuesArray(List<Object> l)
    {
        List<ContentValues> list = new ArrayList<ContentValues>();
        while(l.size() > 0)
        {
            @SuppressWarnings("unchecked")
            Map<String, Object> place = (Map<String, Object>)l.remove(0);
            ContentValues cv = getValues(place);

            // Images, Areas, FacetTerms and Comments are joined into their text columns, and a
            // missing list leaves that column out of the row.
            List<Object> images = getListFromMap(place, "Images");
            if(images != null)
                cv.put(IMAGE_IDS, getSeparatedString(images));

            List<Object> areas = getListFromMap(place, "Areas");
            if(areas != null)
                cv.put(AREAS, getSeparatedString(areas));

            List<Object> facetTermIds = getListFromMap(place, "FacetTerms");
            if(facetTermIds != null)
                cv.put(FACET_TERM_IDS, getSeparatedString(facetTermIds));

            List<Object> comments = getListFromMap(place, "Comments");
            if(comments != null)
                cv.put(COMMENT_IDS, getSeparatedString(comments));

            list.add(cv);
        }

        // toArray with an empty array allocates a new array sized to the list, so an empty input
        // gives an empty array.
        ContentValues[] a = new ContentValues[0];
        a = list.toArray(a);
        return a;
    }

    /**
     * Builds a model from the cursor's current row, so the caller must position the cursor first.
     * Hotel and Venue rows get their own columns read, Location yields a LocationModel with no
     * extra fields, and a null or unrecognized type falls back to a plain PlaceModel. The common
     * fields are then set on whichever object was made, so a new common column belongs after the
     * branch.
     */
    private static PlaceModel load(Cursor cursor)
    {
        PlaceModel placeModel = null;
        String type = getString(cursor, TYPE);
        if(type == null)
            placeModel = new PlaceModel();
        else if(type.equals("Hotel"))
        {
            HotelModel hm = new HotelModel();
            hm.setCheckInTime(getString(cursor, HOTEL_CHECK_IN_TIME));
            hm.setCheckOutTime(getString(cursor, HOTEL_CHECK_OUT_TIME));
            hm.setPropertyInfo(getString(cursor, HOTEL_PROPERTY_INFO));
            hm.setRoomInfo(getString(cursor, HOTEL_ROOM_INFO));
            // The stored joined strings are passed through getList to become lists again.
            hm.setFacilities(getList(getString(cursor, HOTEL_FACILITIES)));
            hm.setAmenities(getList(getString(cursor, HOTEL_AMENITIES)));
            hm.setDriving(getString(cursor, HOTEL_DRIVING));
            hm.setPolicies(getList(getString(cursor, HOTEL_POLICIES)));
            placeModel = hm;
        }
        else if(type.equals("Venue"))
        {
            VenueModel vm = new VenueModel();
            vm.setWebsite(getString(cursor, WEBSITE));
            vm.setCuisineType(getString(cursor, VENUE_CUISINE_TYPE));
            vm.setPriceRange(getString(cursor, VENUE_PRICE_RANGE));
            vm.setPostalCode(getString(cursor, VENUE_POSTAL_CODE));
            vm.setOpeningHours(getString(cursor, VENUE_OPEN_HOURS));
            vm.setCreditCards(getString(cursor, VENUE_CREDIT_CARDS));
            vm.setReadMore(getString(cursor, VENUE_READ_MORE));
            vm.setTags(getList(getString(cursor, VENUE_TAGS)));
            vm.setVenueFlags(getInt(cursor, VENUE_FLAGS));
            // Brand code is read only for venues, although getValues writes it for every place.
            vm.setBrandCode(getString(cursor, BRAND_CODE));
            placeModel = vm;
        }
        else if(type.equals("Location"))
        {
            placeModel = new LocationModel();
        }
        else
        {
            placeModel = new PlaceModel();
        }

        placeModel.setID(getString(cursor, PLACE_ID));
        placeModel.setMore(getString(cursor, MORE));
        placeModel.setType(getString(cursor, TYPE));
        placeModel.setName(getString(cursor, NAME));
        placeModel.setTagline(getString(cursor, TAGLINE));
        placeModel.setDescription(getString(cursor, DESCRIPTION));
        placeModel.setCategoryID(getString(cursor, CATEGORY_ID));
        placeModel.setCategory(getString(cursor, CATEGORY));
        placeModel.setAddress(getString(cursor, ADDRESS));
        placeModel.setCityID(getString(cursor, CITY_ID));
        placeModel.setCity(getString(cursor, CITY));
        placeModel.setLatitude(getString(cursor, LATITUDE));
        placeModel.setLongitude(getString(cursor, LONGITUDE));
        placeModel.setThumbnail(getString(cursor, THUMBNAIL));
        placeModel.setThumbnailLarge(getString(cursor, THUMBNAIL_LARGE));
        placeModel.setThumbnailXLarge(getString(cursor, THUMBNAIL_X_LARGE));
        placeModel.setPublicUrl(getString(cursor, PUBLIC_URL));
        placeModel.setEmail(getString(cursor, EMAIL));
        placeModel.setPhone(getString(cursor, PHONE));

        placeModel.setUpdatedAt(getInt(cursor, UPDATED_AT));
        placeModel.setcreatedAt(getInt(cursor, CREATED_AT));
        placeModel.setFlag(getInt(cursor, FLAG));

        placeModel.setImage(getString(cursor, IMAGE_URL));
        placeModel.setImageID(getString(cursor, IMAGE_ID));
        placeModel.setImageIDs(getList(getString(cursor, IMAGE_IDS)));
        placeModel.setCommentIDs(getList(getString(cursor, COMMENT_IDS)));

        placeModel.setWebsite(getString(cursor, WEBSITE));
        placeModel.setUserRemarks(getString(cursor, USER_REMARKS));
        placeModel.setUserRating(getString(cursor, USER_RATING));
        placeModel.setStayRank(getString(cursor, STAY_RANK));

        // Booleans were stored as INTEGER, and any non-zero value reads back as true.
        placeModel.setIsHighlight(getInt(cursor, IS_HIGHLIGHT) != 0);
        placeModel.setIsLandmark(getInt(cursor, IS_LANDMARK) != 0);
        placeModel.setIsRecommended(getInt(cursor, IS_RECOMMENDED) != 0);

        placeModel.setBrandReviewsCount(getInt(cursor, BRAND_REVIEWS_COUNT));
        placeModel.setOwnerID(getString(cursor, OWNER_ID));
        placeModel.setAreas(getList(getString(cursor, AREAS)));
        placeModel.setFacetTermIDs(getList(getString(cursor, FACET_TERM_IDS)));

        return placeModel;
    }

    /**
     * Looks up one place by ID. A null ID returns null without querying, and no matching row also
     * gives null. Only the first row is read, which is enough because place_id is UNIQUE, and the
     * cursor is closed whether or not a row was found.
     */
    static PlaceModel load(DatabaseHelper dbHelper, String placeID)
    {
        PlaceModel placeModel = null;
        if(placeID != null)
        {
            Cursor cursor = dbHelper.query(TABLE_NAME, null, PLACE_ID + " = ?", new String[] { placeID }, null, null);
            if(cursor != null)
            {
                if(cursor.moveToFirst())
                    placeModel = load(cursor);
                cursor.close();
            }
        }
        return placeModel;
    }

    /**
     * Saves a batch of place maps in one bulkReplace call, passing TABLE_COLUMNS as the column
     * list; getValuesArray empties the input list.
     */
    static long save(DatabaseHelper dbHelper, List<Object> l)
    {
        ContentValues[] an = getValuesArray(l);
        return dbHelper.bulkReplace(TABLE_NAME, TABLE_COLUMNS, an);
    }

    /**
     * Saves one place map through insertOrUpdate, matching on place_id. Only Images and Comments
     * are added as joined columns here; Areas and FacetTerms, which the list save also writes, are
     * left out of this row.
     */
    public static long save(DatabaseHelper dbHelper, Map<String, Object> map)
    {
        ContentValues cv = getValues(map);

        List<Object> images = getListFromMap(map, "Images");
        if(images != null)
            cv.put(IMAGE_IDS, getSeparatedString(images));

        List<Object> comments = getListFromMap(map, "Comments");
        if(comments != null)
            cv.put(COMMENT_IDS, getSeparatedString(comments));

        // The match key comes from the values just built, so a map without "ID" gives a null
        // place_id for the where argument.
        String placeID = cv.getAsString(PLACE_ID);
        return dbHelper.insertOrUpdate(TABLE_NAME, cv, PLACE_ID + " = ?", new String[] { placeID });
    }

    /**
     * Deletes the row whose place_id equals placeID and returns whatever dbHelper.delete reports.
     */
    static int delete(DatabaseHelper dbHelper, String placeID)
    {
        return dbHelper.delete(TABLE_NAME, PLACE_ID + " = ?", new String[] { placeID });
    }

    // Loads the places of a city in pages and hands each page to the handler.
    static void loadCityPlaces(DatabaseHelper dbHelper, String cityID, PlaceTable.PlaceHandler handler)
    {
        // When dbHelper or cityID is null, nothing is queried and the handler is never called;
        // otherwise the handler must be non-null.
        if((dbHelper != null) && (cityID != null))
        {
            final String select = CITY_ID + " = ?";
            final String[] args = new String[] { cityID };
            // Pages of 300 rows keep each cursor small. The limit text "skip, pageSize" is
            // SQLite's offset-then-count form, for example "300, 300" for the second page.
            final int pageSize = 300;
            int skip = 0;
            boolean proceed;
            do
            {
                final String limit = (Integer.toString(skip) + ", " + Integer.toString(pageSize));
                Cursor cursor = dbHelper.query(TABLE_NAME, null, select, args, null, limit);
                // Another page is fetched only when this one came back full. With 650 matching
                // places the pages hold 300, 300 and 50 rows, and the loop stops after the third.
                // With exactly 600, a third query returns no rows and the handler receives an
                // empty list.
                proceed = ((cursor != null) && (cursor.getCount() == pageSize));
                skip += pageSize;
                List<PlaceModel> list = new ArrayList<>();
                while((cursor != null) && cursor.moveToNext())
                {
                    PlaceModel placeModel = load(cursor);
                    if(placeModel != null)
                        list.add(placeModel);
                }
                // The handler runs synchronously on the calling thread before the cursor is
                // closed. It is called even when the cursor is null, and then it gets an empty
                // list.
                handler.onPlaces(list);
                if(cursor != null)
                    cursor.close();
            }while(proceed);
        }
    }

    /**
     * Callback for loadCityPlaces. Its onPlaces does nothing, so callers subclass it and override
     * onPlaces to receive each page as a new list.
     */
    public static class PlaceHandler
    {
        public void onPlaces(List<PlaceModel> places)
        {

        }
    }

    /**
     * Searches one city, optionally within a category and by keyword, and returns at most 200
     * places. A catID of null or "0" means any category, and a null keyword skips the text match.
     */
    static List<PlaceModel> findByKeyword(DatabaseHelper dbHelper, String cityID, String keyword, String catID)
    {
       List<PlaceModel> list = new ArrayList<>();

        String query;
        String[] arg;
        // stay_rank is a TEXT column, so DESC compares the stored text values; with offset 0 and
        // count 200, only the first 200 rows in that order come back.
        final String order = PlaceTable.STAY_RANK + " DESC";
        final String limit = "0, 200";
        Cursor cursor;

        if(keyword == null)
        {
            if((catID != null) && !catID.equals("0"))
            {
                query = PlaceTable.CITY_ID + " = ? and " + PlaceTable.CATEGORY_ID + " = ?";
                arg = new String[] { cityID, catID };
            }
            else
            {
                query = PlaceTable.CITY_ID + " = ?";
                arg = new String[] { cityID };
            }
        }
        else
        {

            if((catID != null) && !catID.equals("0"))
            {
                query = PlaceTable.CITY_ID + " = ? and " + PlaceTable.CATEGORY_ID + " = ? and (" +
                        PlaceTable.NAME + " like  ? or " + PlaceTable.TAGLINE + " like ?)";
                // The keyword is wrapped in % on both sides for a substring LIKE on name or
                // tagline. SQLite's LIKE ignores case for ASCII letters, and a % or _ inside the
                // keyword acts as a wildcard. The keyword appears twice because each LIKE has its
                // own placeholder.
                arg = new String[] { cityID, catID, "%" + keyword + "%", "%" + keyword + "%"};
            }
            else
            {
                query = PlaceTable.CITY_ID + " = ? and (" +
                        PlaceTable.NAME + " like  ? or " + PlaceTable.TAGLINE + " like ?)";
                arg = new String[] { cityID, "%" + keyword + "%", "%" + keyword + "%"};
            }
        }
        // Every row goes through load(Cursor), so results keep their hotel or venue subclass.
        cursor = dbHelper.query(PlaceTable.TABLE_NAME, null, query, arg, order, limit);
        while((cursor != null) && cursor.moveToNext())
        {
            PlaceModel place = PlaceTable.load(cursor);
            list.add(place);
        }
        if(cursor != null)
            cursor.close();

        return list;
    }

    /**
     * Lists a city's places, optionally in one category, nearest first to the point lat, lon, with
     * no row limit.
     */
    static List<PlaceModel> findByDistance(DatabaseHelper dbHelper, String cityID, String catID, String lat, String lon)
    {
        List<PlaceModel> list = new ArrayList<>();

        String query;
        String[] arg;
        // Orders by squared distance in degrees; the square root is left out because it does not
        // change the order. For lat 1.0, lon 2.0 and a place at 1.3, 2.4, the key is 0.09 + 0.16 =
        // 0.25.
        final String order = "((" + LATITUDE + " - ?) * (" + LATITUDE + " - ?)) + (("
                + LONGITUDE + " - ?) * (" + LONGITUDE + " - ?))";
        final String limit = null;
        Cursor cursor;

        if((catID != null) && !catID.equals("0"))
        {
            query = PlaceTable.CITY_ID + " = ? and " + PlaceTable.CATEGORY_ID + " = ?";
            // Values follow the order in which the ? marks appear: the city, and the category when
            // present, for the WHERE clause first, then lat, lat, lon, lon for the ORDER BY
            // expression.
            arg = new String[] { cityID, catID, lat, lat, lon, lon };
        }
        else
        {
            query = PlaceTable.CITY_ID + " = ?";
            arg = new String[] { cityID, lat, lat, lon, lon };
        }

        cursor = dbHelper.query(PlaceTable.TABLE_NAME, null, query, arg, order, limit);
        while((cursor != null) && cursor.moveToNext())
        {
            PlaceModel place = PlaceTable.load(cursor);
            list.add(place);
        }
        if(cursor != null)
            cursor.close();

        return list;
    }

    /**
     * Reads one column of the row with this place ID, delegating to StructureStore with this table
     * and its key column.
     */
    static String loadField(DatabaseHelper dbHelper, String placeID, String column)
    {
        return StructureStore.loadField(dbHelper, TABLE_NAME, PLACE_ID, placeID, column);
    }

    static long saveField(DatabaseHelper dbHelper, String placeID, String column, String value)
    {
        return StructureStore.saveField(dbHelper, TABLE_NAME, PLACE_ID, placeID, column, value);
    }

    /**
     * Rewrites place_id itself through saveField. newPlaceID must not already belong to another
     * row, because the column is UNIQUE.
     */
    static long updatePlaceID(DatabaseHelper dbHelper, String currentPlaceID, String newPlaceID)
    {
        return saveField(dbHelper, currentPlaceID, PLACE_ID, newPlaceID);
    }

    /**
     * Appends commentID to the dot-separated list: a stored "c1.c2" becomes "c1.c2.c3", and a null
     * column becomes just "c3". Duplicates are not checked, so adding an ID twice stores it twice.
     */
    static long addCommentID(DatabaseHelper dbHelper, String placeID, String commentID)
    {
        String s = loadField(dbHelper, placeID, COMMENT_IDS);
        if(s == null)
            s = "";
        else
            s += ".";
        s += commentID;

        return saveField(dbHelper, placeID, COMMENT_IDS, s);
    }

    static long updateCommentID(DatabaseHelper dbHelper, String placeID, String currentCommentID, String newCommentID)
    {
        String s = loadField(dbHelper, placeID, COMMENT_IDS);
        // With no stored list, nothing is written and 0 is returned. currentCommentID must be
        // non-null, because equals is called on it.
        if(s == null)
            return 0;
        else
        {
            // Every stored ID equal to currentCommentID is replaced.
            List<String> list = getList(s);
            for(int i = 0; i < list.size(); i++)
                if(currentCommentID.equals(list.get(i)))
                    list.set(i, newCommentID);
            return saveField(dbHelper, placeID, COMMENT_IDS, getString(list, '.'));
        }
    }

    static long removeCommentID(DatabaseHelper dbHelper, String placeID, String commentID)
    {
        String s = loadField(dbHelper, placeID, COMMENT_IDS);
        // A null column means there is no list, so nothing is written and 0 is returned.
        if(s == null)
            return 0;
        else
        {
            List<String> list = getList(s);
            // List.remove(Object) drops only the first matching entry, so "a.b.a" without "a"
            // becomes "b.a". An ID not in the list leaves it unchanged, but the list is still
            // saved.
            list.remove(commentID);
            return saveField(dbHelper, placeID, COMMENT_IDS, getString(list, '.'));
        }
    }

    /**
     * Stores the rating text as given, replacing the column's earlier value for this place.
     */
    static long updateUserRating(DatabaseHelper dbHelper, String placeID, String rating)
    {
        return saveField(dbHelper, placeID, USER_RATING, rating);
    }

    static long updateUserRemarks(DatabaseHelper dbHelper, String placeID, String remarks)
    {
        return saveField(dbHelper, placeID, USER_REMARKS, remarks);
    }

    /**
     * Same append rule as addCommentID, applied to image_ids: a null column becomes just imageID,
     * and duplicates are kept.
     */
    static long addImageID(DatabaseHelper dbHelper, String placeID, String imageID)
    {
        String s = loadField(dbHelper, placeID, IMAGE_IDS);
        if(s == null)
            s = "";
        else
            s += ".";
        s += imageID;

        return saveField(dbHelper, placeID, IMAGE_IDS, s);
    }

    static long removeImageID(DatabaseHelper dbHelper, String placeID, String imageID)
    {
        String s = loadField(dbHelper, placeID, IMAGE_IDS);
        if(s == null)
            return 0;
        else
        {
            List<String> list = getList(s);
            // Removes the first entry equal to imageID and writes the rest back joined with '.'; a
            // null column returns 0 without writing.
            list.remove(imageID);
            return saveField(dbHelper, placeID, IMAGE_IDS, getString(list, '.'));
        }
    }
}
