/*
 * Stores users in a SQLite "users" table, one row each, and converts between three forms:
 * key-value maps with keys such as "FirstName", the table's snake_case columns, and UserModel
 * objects. Writes go through getValues, which renames map keys to columns and flattens the Guides,
 * Cities and FavoriteGuides lists into single strings. Reads go through the cursor-based load,
 * which splits those strings back into lists. The add, remove and update helpers edit one list
 * column for one user by loading it with loadField, changing it and writing it back with
 * saveField.
 */
package com.solrebex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solrebex.models.UserModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class UserTable extends StructureStore {

	static final String TABLE_NAME = "users";
	/**
	 * MIME types that follow Android's cursor convention: the item type describes a single user
	 * row and the dir type describes a set of rows.
	 */
	static final String ITEM_TYPE = "vnd.android.cursor.item/vnd.stay.users";
	static final String DIR_TYPE = "vnd.android.cursor.dir/vnd.stay.users";

	/**
	 * Column names. The same constants name the columns in onCreate, getValues, load and
	 * columnMap, so renaming one here changes it everywhere.
	 */
	static final String USER_ID = "user_id";
	static final String MORE = "more";
	static final String FIRSTNAME = "firstname";
	static final String LASTNAME = "lastname";
	static final String IMAGE_URL = "image_url";
	static final String IMAGE_ID = "image_id";
	static final String URL = "url";
	static final String EMAIL = "email";
	
	static final String USERNAME = "username";
	static final String SOCIAL = "social";
	static final String COUNTRY = "country";
	static final String BRANDNAME = "brandname";
	static final String TAGLINE = "tagline";
	static final String ABOUT = "about";
	static final String COVER_IMAGE_URL = "cover_image_url";
	static final String COVER_IMAGE_ID = "cover_image_id";
	
	public static final String NOTIFICATION_FREQUENCY = "notification_frequency";
	public static final String BIRTHDAY = "birthday";
	public static final String CITY = "city";
	public static final String BIRTH_YEAR = "birth_year";
	
	public static final String GUIDE_IDS = "guide_ids";
	public static final String CITY_IDS = "city_ids";
	public static final String FAVORITE_GUIDE_IDS = "favorite_guide_ids";
	public static final String TWITTER_ID = "twitter_id";
	public static final String FACEBOOK_PAGE = "facebook_page";
	public static final String INSTAGRAM = "instagram";
	public static final String WEBSITE = "website";
	public static final String REF_CODE = "ref_code";
	
	/**
	 * Every column is TEXT except notification_frequency, which is INTEGER. No primary key is
	 * declared, and user_id's UNIQUE is the only constraint, so that column is what lets load,
	 * save, delete and the field helpers match a single row by user ID.
	 */
	static void onCreate(SQLiteDatabase db) {
		
		db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
				+ USER_ID + " TEXT UNIQUE, "
				
				+ MORE + " TEXT, "
				+ FIRSTNAME + " TEXT, "
				+ LASTNAME + " TEXT, "
				+ IMAGE_URL + " TEXT, "
				+ IMAGE_ID + " TEXT, "
				+ URL + " TEXT, "
				+ EMAIL + " TEXT, "
				+ USERNAME + " TEXT, "
				+ SOCIAL + " TEXT, "
				+ COUNTRY + " TEXT, "
				+ BRANDNAME + " TEXT, "
				+ TAGLINE + " TEXT, "
				+ ABOUT + " TEXT, "
				+ COVER_IMAGE_URL + " TEXT, "
				+ COVER_IMAGE_ID + " TEXT, "
				+ GUIDE_IDS + " TEXT, "
				+ CITY_IDS + " TEXT, "
				+ FAVORITE_GUIDE_IDS + " TEXT, "
				+ NOTIFICATION_FREQUENCY + " INTEGER, "
				+ BIRTHDAY + " TEXT, "
				+ BIRTH_YEAR + " TEXT, "
				+ TWITTER_ID + " TEXT, "
				+ FACEBOOK_PAGE + " TEXT, "
				+ INSTAGRAM + " TEXT, "
				+ WEBSITE + " TEXT, "
				+ CITY + " TEXT, "
				+ REF_CODE + " TEXT );");
	}

	/**
	 * Builds a UserModel from the cursor's current row, so the caller must position the cursor
	 * first. The url and more columns are written by getValues but not read here.
	 */
	private static UserModel load(Cursor cursor) {
		
		UserModel user = new UserModel();
		user.setID(getString(cursor, USER_ID));
		user.setEmail(getString(cursor, EMAIL));
		user.setUserName(getString(cursor, USERNAME));
		user.setLastName(getString(cursor, LASTNAME));
		user.setFirstName(getString(cursor, FIRSTNAME));
		user.setImage(getString(cursor, IMAGE_URL));
		user.setImageID(getString(cursor, IMAGE_ID));

		// Social is stored as text, and only the exact string "1" gives true; null, "0" and "true"
		// all give false.
		user.setSocial("1".equals(getString(cursor, SOCIAL)));
		user.setCountry(getString(cursor, COUNTRY));
		user.setBrandName(getString(cursor, BRANDNAME));
		user.setTagline(getString(cursor, TAGLINE));
		user.setAbout(getString(cursor, ABOUT));
		user.setCoverImage(getString(cursor, COVER_IMAGE_URL));
		user.setCoverImageID(getString(cursor, COVER_IMAGE_ID));

		user.setGuideIDs(getList(getString(cursor, GUIDE_IDS)));
		user.setNotificationFrequency(getInt(cursor, NOTIFICATION_FREQUENCY));
		user.setBirthday(getString(cursor, BIRTHDAY));
		user.setCity(getString(cursor, CITY));
		
		// The three list columns hold joined ID strings, and getList turns each back into a list.
		List<String> cityIDs = getList(getString(cursor, CITY_IDS));
		user.setCityIDs(cityIDs);
		user.setFavoriteGuideIDs(getList(getString(cursor, FAVORITE_GUIDE_IDS)));
		user.setBirthYear(getString(cursor, BIRTH_YEAR));
		user.setTwitterID(getString(cursor, TWITTER_ID));
		user.setFacebookPage(getString(cursor, FACEBOOK_PAGE));
		user.setInstagram(getString(cursor, INSTAGRAM));
		user.setWebsite(getString(cursor, WEBSITE));
		
		user.setRefCode(getString(cursor, REF_CODE));
		
		return user;
	}
	
	/**
	 * Renames source map keys to column names, for example "FeedInterval" to
	 * notification_frequency and "BornDate" to birthday.
	 */
	private static ContentValues getValues(Map<String, Object> map) {
		ContentValues values = new ContentValues();

		putString(values, MORE, map, "More");
		putString(values, USER_ID, map, "ID");
		putString(values, FIRSTNAME, map, "FirstName");
		putString(values, LASTNAME, map, "LastName");
		putString(values, IMAGE_URL, map, "Image");
		putString(values, IMAGE_ID, map, "ImageID");
		putString(values, URL, map, "Url");
		putString(values, EMAIL, map, "Email");
		putString(values, USERNAME, map, "UserName");
		putString(values, SOCIAL, map, "Social");
		putString(values, COUNTRY, map, "Country");
		putString(values, BRANDNAME, map, "BrandName");
		putString(values, TAGLINE, map, "Tagline");
		putString(values, ABOUT, map, "About");
		putString(values, COVER_IMAGE_URL, map, "CoverImage");
		putString(values, COVER_IMAGE_ID, map, "CoverImageID");
		
		putInteger(values, NOTIFICATION_FREQUENCY, map, "FeedInterval");
		putString(values, BIRTHDAY, map, "BornDate");
		putString(values, CITY, map, "City");
		putString(values, BIRTH_YEAR, map, "BirthYear");
		putString(values, TWITTER_ID, map, "TwitterID");
		putString(values, FACEBOOK_PAGE, map, "FacebookPage");
		putString(values, INSTAGRAM, map, "Instagram");
		putString(values, WEBSITE, map, "Website");
		
		putString(values, REF_CODE, map, "RefCode");

		// Each list column is added to values only when getListFromMap returns a non-null list;
		// otherwise the column is left out of values rather than set to null.
		List<Object> guides = getListFromMap(map, "Guides");
		
		if (guides != null) {

			values.put(GUIDE_IDS, getSeparatedString(guides));
		}
		
		List<Object> cities = getListFromMap(map, "Cities");
		
		if (cities != null) {

			values.put(CITY_IDS, getSeparatedString(cities));
		}
		
		List<Object> favoriteGuides = getListFromMap(map, "FavoriteGuides");
		
		if (favoriteGuides != null) {

			values.put(FAVORITE_GUIDE_IDS, getSeparatedString(favoriteGuides));
		}

		return values;

	}

	static UserModel load(DatabaseHelper db, String userID) {

		final String where = USER_ID + " = ?";

		String[] args = { userID };

		Cursor cursor = db.query(TABLE_NAME, null, where, args, null, null);

		UserModel user = null;

		if (cursor != null && cursor.moveToFirst()) {

			user = load(cursor);
		}

		if (cursor != null) {

			cursor.close();
		}

		return user;
	}
	
	
	static long save(DatabaseHelper db, Map<String, Object> map) {

		ContentValues values = getValues(map);

		// The match key comes from the mapped values, that is from the map's "ID" entry, so the
		// row updated or inserted is the one whose user_id equals that entry.
		String userID = values.getAsString(USER_ID);

		final String where = USER_ID + " = ?";

		String[] args = { userID };
		
		return db.insertOrUpdate(TABLE_NAME, values, where, args);
	}

	/**
	 * Drains the given list by removing each element from the front and converting it, so the
	 * caller's list is empty afterwards. Every element must be a Map<String, Object>, or the cast
	 * throws ClassCastException. On an array-backed list each front removal shifts the remaining
	 * elements.
	 */
	private static ContentValues[] getValuesArray(List<Object> array) {

		List<ContentValues> allValues = new ArrayList<ContentValues>();

		while (array.size() > 0) {

			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) array.remove(0);

			ContentValues values = getValues(map);

			allValues.add(values);
		}

		// Passing a zero-length array lets toArray allocate a ContentValues[] of exactly the right
		// size.
		ContentValues[] valuesArray = new ContentValues[0];
		
		return allValues.toArray(valuesArray);
	}

	static long save(DatabaseHelper db, List<Object> array) {

		ContentValues[] valuesArray = getValuesArray(array);

		// The bulk replace relies on TABLE_COLUMNS, which the static block fills when the class
		// initializes, before this method can run.
		return db.bulkReplace(TABLE_NAME, TABLE_COLUMNS, valuesArray);
	}

	static int delete(DatabaseHelper db, String userID) {

		final String where = USER_ID + " = ?";

		String[] whereArgs = { userID };

		// Deletes the row, if any, whose user_id equals the given ID, and returns whatever
		// DatabaseHelper.delete returns.
		return db.delete(TABLE_NAME, where, whereArgs);
	}

	/**
	 * Both field helpers fix the table to users and the key column to user_id, then defer to the
	 * StructureStore overloads.
	 */
	static String loadField(DatabaseHelper db, String userID,
			String field) {

		return loadField(db, TABLE_NAME, USER_ID, userID, field);
	}
	
	static long saveField(DatabaseHelper db, String userID,
			String field, String value) {

		return saveField(db, TABLE_NAME, USER_ID, userID, field,
				value);
	}
	
	/**
	 * Appends cityID to the stored city_ids string with a '.' separator. Stored "c1.c2" plus "c3"
	 * gives "c1.c2.c3", and when nothing is stored the result is just "c3". There is no duplicate
	 * check, so adding "c2" to "c1.c2" stores "c1.c2.c2".
	 */
	static long addUserCity(DatabaseHelper db, String userID, String cityID){
		
		String cityIDs = loadField(db, userID, CITY_IDS);
		
		if(cityIDs == null){
			
			cityIDs = cityID;
		}else{
			
			cityIDs += ("." + cityID);
		}
		
		return saveField(db, userID, CITY_IDS, cityIDs);
	}
	
	
	/**
	 * Removes cityID from the stored list and writes the list back joined with '.'.
	 * List.remove(Object) drops only the first equal entry, so one copy of a duplicated ID
	 * remains. When nothing is stored, nothing is written and 0 is returned.
	 */
	static long removeUserCity(DatabaseHelper db, String userID, String cityID){
		
		String cityIDs = loadField(db, userID, CITY_IDS);
		
		long result = 0;
		
		if(cityIDs != null){
			
			List<String> ids = getList(cityIDs);
			
			ids.remove(cityID);
			
			cityIDs = getString(ids, '.');
			
			result = saveField(db, userID, CITY_IDS, cityIDs);
		}
		
		return result;
	}
	
	
	
	/**
	 * Applies the same append rule as addUserCity, to guide_ids.
	 */
	static long addUserGuide(DatabaseHelper db, String userID, String guideID){
		
		String guideIDs = loadField(db, userID, GUIDE_IDS);
		
		if(guideIDs == null){
			
			guideIDs = guideID;
		}else{
			
			guideIDs += ("." + guideID);
		}
		
		return saveField(db, userID, GUIDE_IDS, guideIDs);
	}
	
	
	/**
	 * Applies the same removal rule as removeUserCity, to guide_ids, including returning 0 when
	 * nothing is stored.
	 */
	static long removeUserGuide(DatabaseHelper db, String userID, String guideID){
		
		String guideIDs = loadField(db, userID, GUIDE_IDS);
		
		long result = 0;
		
		if(guideIDs != null){
			
			List<String> ids = getList(guideIDs);
			
			ids.remove(guideID);
			
			guideIDs = getString(ids, '.');
			
			result = saveField(db, userID, GUIDE_IDS, guideIDs);
		}
		
		return result;
	}
	
	/**
	 * Applies the same append rule, to favorite_guide_ids.
	 */
	static long addFavoriteGuide(DatabaseHelper db, String userID, String guideID){
		
		String guideIDs = loadField(db, userID, FAVORITE_GUIDE_IDS);
		
		if(guideIDs == null){
			
			guideIDs = guideID;
		}else{
			
			guideIDs += ("." + guideID);
		}
		
		return saveField(db, userID, FAVORITE_GUIDE_IDS, guideIDs);
	}
	
	
	/**
	 * Applies the same removal rule, to favorite_guide_ids.
	 */
	static long removeFavoriteGuide(DatabaseHelper db, String userID, String guideID){
		
		String guideIDs = loadField(db, userID, FAVORITE_GUIDE_IDS);
		
		long result = 0;
		
		if(guideIDs != null){
			
			List<String> ids = getList(guideIDs);
			
			ids.remove(guideID);
			
			guideIDs = getString(ids, '.');
			
			result = saveField(db, userID, FAVORITE_GUIDE_IDS, guideIDs);
		}
		
		return result;
	}
	
	
	/**
	 * Rewrites the key column itself, matching the row by oldUserID. Because user_id is UNIQUE, a
	 * newUserID already held by another row conflicts with that constraint.
	 */
	static long updateUserID(DatabaseHelper db, String oldUserID, String newUserID){
		
		return saveField(db, TABLE_NAME, USER_ID, oldUserID, USER_ID, newUserID);
	}
	
	/**
	 * The stored list is rewritten, with every ID equal to oldGuideID replaced. When
	 * nothing is stored, 0 is returned.
	 */
	static long updateGuideID(DatabaseHelper db, String userID, String oldGuideID, String newGuideID){
		
		String guideIDs = loadField(db, userID, GUIDE_IDS);
		
		long result = 0;
		
		if(guideIDs != null){
		
			List<String> ids = getList(guideIDs);
			
			// Every match is replaced, not just the first. If getList gives ["a","b","a"], an old
			// ID of "a" and a new ID of "z" give ["z","b","z"], saved as "z.b.z".
			for (int i = 0; i < ids.size(); i++) {
				
				if (oldGuideID.equals(ids.get(i))) {
					
					ids.set(i, newGuideID);
				}
			}
			
			guideIDs = getString(ids, '.');
			
			// The literal "guide_ids" has the same value as GUIDE_IDS.
			result = saveField(db, TABLE_NAME, USER_ID, userID, "guide_ids", guideIDs);
		}
		
		return result;
	}
	
	/**
	 * Returns true exactly when a row with this user_id exists, and closes the cursor whether or
	 * not a row was found.
	 */
	static boolean isAvailableOffline(DatabaseHelper db, String userID){
		
		final String where = USER_ID + " = ?";

		String[] args = { userID };

		Cursor cursor = db.query(TABLE_NAME, null, where, args, null, null);

		boolean available = cursor != null && cursor.moveToFirst();

		if (cursor != null) {

			cursor.close();
		}

		return available;
	}
	
	/**
	 * Starts empty and is replaced in the static block below. Static initializers run in source
	 * order, so columnMap exists before the block fills it.
	 */
	static String[] TABLE_COLUMNS = {};
	
	/**
	 * Maps each column name to itself.
	 */
	static HashMap<String, String> columnMap = new HashMap<String, String>();
	
	static{
		
		columnMap.put(USER_ID, USER_ID); 
		columnMap.put(MORE, MORE); 
		columnMap.put(FIRSTNAME, FIRSTNAME); 
		columnMap.put(LASTNAME, LASTNAME); 
		columnMap.put(IMAGE_URL, IMAGE_URL); 
		columnMap.put(IMAGE_ID, IMAGE_ID); 
		columnMap.put(URL, URL); 
		columnMap.put(EMAIL, EMAIL); 
		columnMap.put(USERNAME, USERNAME); 
		columnMap.put(SOCIAL, SOCIAL); 
		columnMap.put(COUNTRY, COUNTRY); 
		columnMap.put(BRANDNAME, BRANDNAME); 
		columnMap.put(TAGLINE, TAGLINE); 
		columnMap.put(ABOUT, ABOUT); 
		columnMap.put(COVER_IMAGE_URL, COVER_IMAGE_URL); 
		columnMap.put(COVER_IMAGE_ID, COVER_IMAGE_ID); 
		
		columnMap.put(GUIDE_IDS, GUIDE_IDS); 
		columnMap.put(CITY_IDS, CITY_IDS); 
		columnMap.put(FAVORITE_GUIDE_IDS, FAVORITE_GUIDE_IDS); 
		columnMap.put(NOTIFICATION_FREQUENCY, NOTIFICATION_FREQUENCY); 
		columnMap.put(BIRTHDAY, BIRTHDAY); 
		columnMap.put(CITY, CITY); 
		columnMap.put(BIRTH_YEAR, BIRTH_YEAR); 
		columnMap.put(TWITTER_ID, TWITTER_ID); 
		columnMap.put(FACEBOOK_PAGE, FACEBOOK_PAGE); 
		columnMap.put(INSTAGRAM, INSTAGRAM); 
		columnMap.put(WEBSITE, WEBSITE); 
		columnMap.put(REF_CODE, REF_CODE);
		
		// The array comes from HashMap key iteration, so its column order is unspecified and need
		// not match the order of the columns in onCreate.
		TABLE_COLUMNS = columnMap.keySet().toArray(TABLE_COLUMNS);
	}

}
