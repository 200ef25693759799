/*
 * Stores guides in an SQLite table named guides and converts between three shapes: parsed server
 * maps with keys such as "ID" and "Places", ContentValues rows with snake_case columns, and
 * GuideModel objects. Writes go from a map through getValues to insertOrUpdate or bulkReplace on
 * the helper. Reads go from a cursor through load(Cursor) to a GuideModel. Each ID list, such as
 * place IDs, lives in a single text column, so a one-ID edit reads that column with loadField,
 * rewrites the string and writes it back with saveField. The cursor and value helpers come from
 * StructureStore.
 */
package com.solrebex.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solrebex.models.GuideModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class GuideTable extends StructureStore {
	static final String GUIDE_ID = "guide_id";
	static final String CITY_ID = "city_id";
	static final String MORE = "more";
	static final String TITLE = "title";
	static final String DESCRIPTION = "description";
	static final String TAGLINE = "tagline";
	static final String ITEMS = "items";
	static final String THUMBNAIL = "thumbnail";
	static final String IMAGE_ID = "image_id";
	static final String IMAGE = "image";
	static final String URL = "url";
	static final String PUBLIC_URL = "public_url";
	static final String INVITE_URL = "invite_url";
	static final String UPDATED_AT = "updated_at";
	public static final String OWNER_ID = "owner_id";
	static final String FEATURED = "featured";
	static final String EDITORS_CHOICE = "editors_choice";
	static final String THEME = "theme";
	static final String HIGHLIGHTED = "highlighted";
	static final String IS_PUBLIC = "is_public";
	static final String START_AT = "start_at";
	static final String END_AT = "end_at";
	public static final String PLACE_IDS = "place_ids";
	static final String TRAVELER_IDS = "traveler_ids";
	public static final String COMMENT_IDS = "comment_ids";
	public static final String COMMENT_COUNT = "comment_count";
	public static final String DELETED_PLACE_IDS = "deleted_place_ids";
	public static final String IMAGE_AVERAGE_COLOR = "image_average_color";
	public static final String ADDED_BY_IDS = "added_by_ids";
	
	
	  /**
	   * Filled from columnMap's key set in the static block, so its order is HashMap iteration
	   * order, not the order of the constants or of the CREATE TABLE columns. It is the column
	   * list passed to bulkReplace.
	   */
	  static String[] TABLE_COLUMNS = new String[]{};
	  static HashMap<String, String> columnMap = new HashMap<String, String>();
	  static {
	   columnMap.put(GUIDE_ID, GUIDE_ID);
	   columnMap.put(MORE, MORE);
	   columnMap.put(TITLE, TITLE);
	   columnMap.put(DESCRIPTION, DESCRIPTION);
	   columnMap.put(TAGLINE, TAGLINE);
	   columnMap.put(CITY_ID, CITY_ID);
	   columnMap.put(ITEMS, ITEMS);
	   columnMap.put(THUMBNAIL, THUMBNAIL);
	   columnMap.put(IMAGE_ID, IMAGE_ID);
	   columnMap.put(IMAGE, IMAGE);
	   columnMap.put(URL, URL);
	   columnMap.put(PUBLIC_URL, PUBLIC_URL);
	   columnMap.put(INVITE_URL, INVITE_URL);
	   columnMap.put(UPDATED_AT, UPDATED_AT);
	   columnMap.put(OWNER_ID, OWNER_ID);
	   columnMap.put(FEATURED, FEATURED);
	   columnMap.put(EDITORS_CHOICE, EDITORS_CHOICE);
	   columnMap.put(THEME, THEME);
	   columnMap.put(HIGHLIGHTED, HIGHLIGHTED);
	   columnMap.put(IS_PUBLIC, IS_PUBLIC);
	   columnMap.put(START_AT, START_AT);
	   columnMap.put(END_AT, END_AT);
	   columnMap.put(PLACE_IDS, PLACE_IDS);
	   columnMap.put(TRAVELER_IDS, TRAVELER_IDS);
	   columnMap.put(COMMENT_IDS, COMMENT_IDS);
	   columnMap.put(COMMENT_COUNT, COMMENT_COUNT);
	   columnMap.put(DELETED_PLACE_IDS, DELETED_PLACE_IDS);
	   columnMap.put(ADDED_BY_IDS, ADDED_BY_IDS);
	   columnMap.put(IMAGE_AVERAGE_COLOR, IMAGE_AVERAGE_COLOR);
	   TABLE_COLUMNS = columnMap.keySet().toArray(TABLE_COLUMNS);
	  }	
	  
	  
	static final String TABLE_NAME = "guides";

	/**
	 * Content-provider MIME types for a collection of guides and for a single guide, built on the
	 * platform's cursor base types.
	 */
	static final String DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.stay.guides";
	static final String ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.stay.guides";


	/**
	 * GUIDE_ID is UNIQUE, which the ID-keyed upserts, lookups, renames and deletes below depend
	 * on. Flag columns such as FEATURED are INTEGER and are read back as booleans.
	 */
	static void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
				GUIDE_ID + " TEXT UNIQUE, " +
				MORE + " TEXT, " +
				TITLE + " TEXT, " +
				DESCRIPTION + " TEXT, " +		
				TAGLINE + " TEXT, " +		
				CITY_ID + " TEXT, " +
				ITEMS + " INTEGER, " +
				THUMBNAIL + " TEXT, " +	
				IMAGE_ID + " TEXT, " +	
				IMAGE + " TEXT, " +	
				URL + " TEXT, " +	
				PUBLIC_URL + " TEXT, " +	
				INVITE_URL + " TEXT, " +					
			    UPDATED_AT + " INTEGER, " +
				OWNER_ID + " TEXT, " +
				FEATURED + " INTEGER, " +
				EDITORS_CHOICE + " INTEGER, " +
				THEME + " TEXT, " +
				HIGHLIGHTED + " INTEGER, " +
				IS_PUBLIC + " INTEGER, " +
				START_AT + " TEXT, " +
				END_AT + " TEXT, " +
				PLACE_IDS + " TEXT, " +
				TRAVELER_IDS + " TEXT, " +
				COMMENT_IDS + " TEXT, " +
				COMMENT_COUNT + " INTEGER, " +
				DELETED_PLACE_IDS + " TEXT, " +					
				IMAGE_AVERAGE_COLOR + " TEXT, " +
				ADDED_BY_IDS + " TEXT " +
				");");		
	}

	
	/**
	 * Reads the cursor's current row; the caller positions the cursor and closes it. Each flag
	 * becomes true for any nonzero value, so 0 is false and 2 is true. The four ID-list columns
	 * are decoded with getList.
	 */
	private static GuideModel load(Cursor cursor) {
		//create new guide
		GuideModel guide = new GuideModel(); 
		guide.setID(getString(cursor, GUIDE_ID));
		guide.setMore(getString(cursor, MORE));
		guide.setTitle(getString(cursor, TITLE));
		guide.setDescription(getString(cursor, DESCRIPTION));
		guide.setTagline(getString(cursor, TAGLINE));
		guide.setCityID(getString(cursor, CITY_ID));
		guide.setItems(getInt(cursor, ITEMS));
		guide.setThumbnail(getString(cursor, THUMBNAIL));
		guide.setImageID(getString(cursor, IMAGE_ID));
		guide.setImage(getString(cursor, IMAGE));
		guide.setUrl(getString(cursor, URL));
		guide.setPublicUrl(getString(cursor, PUBLIC_URL));
		guide.setInviteUrl(getString(cursor, INVITE_URL));
		guide.setUpdatedAt(getInt(cursor, UPDATED_AT));
		guide.setOwnerID(getString(cursor, OWNER_ID));
		
		guide.setFeatured(getInt(cursor, FEATURED) != 0);
		guide.setEditorChoice(getInt(cursor, EDITORS_CHOICE) != 0);
		guide.setTheme(getString(cursor, THEME));
		guide.setHighlighted(getInt(cursor, HIGHLIGHTED) != 0);
		guide.setIsPublic(getInt(cursor, IS_PUBLIC) != 0);
		guide.setStartAt(getString(cursor, START_AT));
		guide.setEndAt(getString(cursor, END_AT));
		guide.setPlaceIDs(getList(getString(cursor, PLACE_IDS)));
		guide.setTravelerIDs(getList(getString(cursor, TRAVELER_IDS)));		
		guide.setDeletedPlaceIDs(getList(getString(cursor, DELETED_PLACE_IDS)));
		guide.setAddedByIDs(getList(getString(cursor, ADDED_BY_IDS)));
		guide.setImageAverageColor(getString(cursor, IMAGE_AVERAGE_COLOR));

		return guide;
	}	

	/**
	 * Maps server field names ("ID", "Title", "EditorChoice" and so on) to columns. Each of the
	 * four ID lists is put only when the map holds that key, so a map without "Places" yields
	 * values with no PLACE_IDS entry at all.
	 */
	private static ContentValues getValues(Map<String, Object> map) {
		ContentValues values = new ContentValues();
		
		putString(values, GUIDE_ID, map, "ID");
		putString(values, MORE, map, "More");		
		putString(values, TITLE, map, "Title");
		putString(values, DESCRIPTION, map, "Description");
		putString(values, TAGLINE, map, "Tagline");		
		putString(values, CITY_ID, map, "CityID");	
		putInteger(values, ITEMS, map, "Items");
		putString(values, THUMBNAIL, map, "Thumbnail");
		putString(values, IMAGE_ID, map, "ImageID");
		putString(values, IMAGE, map, "Image");
		putString(values, URL, map, "Url");
		putString(values, PUBLIC_URL, map, "PublicUrl");
		putString(values, INVITE_URL, map, "InviteUrl");
		putInteger(values, UPDATED_AT, map, "UpdatedAt");
		putString(values, OWNER_ID, map, "OwnerID");
		
		putBoolean(values, FEATURED, map, "Featured");
		putBoolean(values, EDITORS_CHOICE, map, "EditorChoice");
		putString(values, THEME, map, "Theme");
		putBoolean(values, HIGHLIGHTED, map, "Highlighted");
		putBoolean(values, IS_PUBLIC, map, "IsPublic");
		putString(values, START_AT, map, "StartAt");
		putString(values, END_AT, map, "EndAt");

		putString(values, IMAGE_AVERAGE_COLOR, map, "ImageAverageColor");

		List<Object> idArray = getListFromMap(map, "Places");
		if (idArray!=null) {
			values.put(PLACE_IDS, getSeparatedString(idArray));
		}
		
		idArray = getListFromMap(map, "Travelers");
		if (idArray!=null) {
			values.put(TRAVELER_IDS, getSeparatedString(idArray));
		}
		
		idArray = getListFromMap(map, "DeletedPlaces");
		if (idArray!=null) {
			values.put(DELETED_PLACE_IDS, getSeparatedString(idArray));
		}
		
		idArray = getListFromMap(map, "AddedBy");
		if (idArray!=null) {
			values.put(ADDED_BY_IDS, getSeparatedString(idArray));
		}

		return values;
	}
	
	/**
	 * Removes each element from the front of the list as it converts it, so the caller's list is
	 * empty afterwards. Every element must be a Map<String, Object>, or the cast throws.
	 */
	private static ContentValues[] getValuesArray(List<Object> array) {
		List<ContentValues> allValues = new ArrayList<ContentValues>();
		
		while (array.size() > 0) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>)array.remove(0);
			ContentValues values = getValues(map);
			allValues.add(values);
		}
		
		ContentValues[] valuesArray = new ContentValues[0];
		return allValues.toArray(valuesArray);
	}
	
	
	/**
	 * Returns the first matching row as a model, or null when no row matches or the query returns
	 * no cursor.
	 */
	static GuideModel load(DatabaseHelper db, String guideID) {
		GuideModel guide = null;
		Cursor cursor = db.query(TABLE_NAME, null, GUIDE_ID+ " = ?", new String[]{guideID}, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				guide = load(cursor);
			}
			cursor.close();
		}				
		return guide;
	}
		
	static long save(DatabaseHelper db, Map<String, Object> map) {
		ContentValues values = getValues(map);
		// The upsert is keyed on the map's "ID" value.
		String guideID = values.getAsString(GUIDE_ID);
        return db.insertOrUpdate(TABLE_NAME, values, GUIDE_ID + " = ?", new String[] { guideID });		
	}
	
	static long save(DatabaseHelper db, List<Object> array) {			
        ContentValues[] valuesArray = getValuesArray(array);
        // Writes all rows in one bulk call; getValuesArray empties the source list on the way.
        return db.bulkReplace(TABLE_NAME, TABLE_COLUMNS, valuesArray);		
	}
	
	static int delete(DatabaseHelper db, String guideID) {
		return db.delete(TABLE_NAME, GUIDE_ID + " = ?", new String[] { guideID });	
	}	
	
	/**
	 * LinkedHashMap keeps the cursor's row order when the result is iterated, keyed by guide ID.
	 */
	static Map<String, GuideModel> getGuides(DatabaseHelper db, String cityID) {
		Map<String, GuideModel> guides = new LinkedHashMap<String, GuideModel>();
		
		String selection = CITY_ID + " = ?";
		String[] selectionArgs = new String[]{cityID};
		
		Cursor cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null);
		while (cursor != null && cursor.moveToNext()) {				
			GuideModel guide = load(cursor);
			guides.put(guide.getID(), guide);
		}
		if (cursor != null) {
			cursor.close();
		}
		return guides;		
	}
	
	static String loadField(DatabaseHelper db, String guideID, String field) {
		return loadField(db, TABLE_NAME, GUIDE_ID, guideID, field);
	}
		
	static long saveField(DatabaseHelper db, String guideID, String field, String value) {
		return saveField(db, TABLE_NAME, GUIDE_ID, guideID, field, value);
	}

	/**
	 * Renames a guide by rewriting its GUIDE_ID key column, matching the row on the old ID.
	 */
	static long updateGuideID(DatabaseHelper db, String oldGuideID, String newGuideID) {
		return saveField(db, TABLE_NAME, GUIDE_ID, oldGuideID, GUIDE_ID, newGuideID);
	}
	
	
	//places
	static long addPlaceID(DatabaseHelper db, String guideID, String placeID) {
		// Appends to the dot-separated PLACE_IDS string. A null or empty value becomes just the
		// new ID; otherwise a dot goes first, so "a.b" plus "c" gives "a.b.c". An ID already in
		// the list is not checked for, so it can appear twice.
		String placeIDs = loadField(db, guideID, PLACE_IDS);
		if (placeIDs==null) {
			placeIDs = "";
		} else {
			if (placeIDs.length()>0) {
				placeIDs += ".";
			}
		}
		placeIDs += placeID;
		return saveField(db, guideID, PLACE_IDS, placeIDs);
	}
	
	static long updatePlaceID(DatabaseHelper db, String guideID, String oldPlaceID, String newPlaceID) {
		String placeIDs = loadField(db, guideID, PLACE_IDS);
		
		// Stays 0 when the guide has no PLACE_IDS value, and in that case nothing is written.
		long result = 0;
		if (placeIDs!=null) {
			// The lookarounds match the old ID only as a whole dot-delimited element: replacing p1
			// with x in "p1.p12.p1" gives "x.p12.x" and leaves p12 alone. Pattern.quote makes dots
			// in the old ID literal, and Matcher.quoteReplacement stops $ or \ in the new ID from
			// being read as group references.
			placeIDs = placeIDs.replaceAll("(?<=^|\\.)" + Pattern.quote(oldPlaceID) + "(?=\\.|$)", Matcher.quoteReplacement(newPlaceID));
			result = saveField(db, guideID, PLACE_IDS, placeIDs);
		}
		return result;
	}
		
	/**
	 * True when any guide lists the place and, if userID is non-empty, also lists that user among
	 * its travelers.
	 */
	static boolean inGuide(DatabaseHelper db, String placeID, String userID) {
		boolean result = false;
		String selection = null;
		String[] selectionArgs = null;

		if (userID!=null && userID.length()>0) {
			// LIKE with % on both sides is only a substring prefilter: "%p1%" also matches a row
			// holding only p12, so the loop rechecks each row with exact list membership.
			selection = PLACE_IDS + " like ? and " + TRAVELER_IDS + " like ?";
			selectionArgs = new String[]{"%"+placeID+"%", "%"+userID+"%"};
		} else {
			selection = PLACE_IDS + " like ?";
			selectionArgs = new String[]{"%"+placeID+"%"};
		}

		Cursor cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null);

		while (cursor != null && cursor.moveToNext()) {
			List<String> placeIDs = getList(cursor.getString(cursor.getColumnIndex(PLACE_IDS)));
			// Exact membership in the decoded list; a row that passed LIKE only by substring is
			// skipped here.
			if (placeIDs.contains(placeID)) {
				if (userID!=null && userID.length()>0) {
					List<String> userIDs = getList(cursor.getString(cursor.getColumnIndex(TRAVELER_IDS)));
					if (userIDs.contains(userID)) {
						result = true;
						break;
					}
				} else {
					result = true;
					break;
				}
			}
		}

		if (cursor!=null) {
			cursor.close();
		}
		return result;
	}
	
	
	/**
	 * Returns up to 200 guides in the city whose title or tagline contains the keyword, newest
	 * UPDATED_AT first. With a null keyword no selection is passed, so up to 200 rows of the whole
	 * table come back whatever cityID is.
	 */
	static List<GuideModel> findByKeyword(DatabaseHelper db, String cityID, String keyword) {
		List<GuideModel> guides = new ArrayList<GuideModel>();
		String selection = null;
		String[] selectionArgs = null;
		if (keyword!=null) {
			selection = CITY_ID + " = ? and (" + TITLE + " like  ? or " + TAGLINE + " like ?)";
			selectionArgs = new String[]{cityID, "%"+keyword+"%", "%"+keyword+"%"};
		}
        // The limit "0, 200" means offset 0 and at most 200 rows.
        Cursor cursor = db.query(TABLE_NAME, null, selection, selectionArgs, UPDATED_AT + " DESC", "0, 200");
        while (cursor != null && cursor.moveToNext()) {
           guides.add(load(cursor));	  
        }		
        if (cursor!=null) {
        	cursor.close();
        }
		return guides;
	}
}
