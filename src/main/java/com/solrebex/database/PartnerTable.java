/*
 * Stores partner records in an SQLite table: parsed maps keyed by server field names are converted
 * to ContentValues column by column and saved one at a time by ID or in bulk, while cursor rows
 * are read back into PartnerModel objects. The static initializer fills the column map and derives
 * TABLE_COLUMNS from it before any bulk save uses that array.
 */
package com.solrebex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solrebex.models.PartnerModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * PARTNER FIELDS
 * 
 * ID
 * Name
 * WebUrl
 * RefCode
 * Enabled
 * Banner10x1
 * Banner8x5
 * SubBrands
 */

class PartnerTable extends StructureStore {
	static final String TABLE_NAME = "partners";
	static final String DIR_TYPE = "vnd.android.cursor.dir/vnd.stay.partners";
	static final String ITEM_TYPE = "vnd.android.cursor.item/vnd.stay.partners";
	
	static final String ID = "id";
	static final String NAME = "name";
	static final String WEB_URL = "web_url";
	static final String REF_CODE = "ref_code";
	static final String ENABLED = "enabled";
	static final String BANNER_10_1 = "banner_10_1";
	static final String BANNER_8_5 = "banner_8_5";
	static final String SUB_BRANDS = "sub_brands";
	
	/**
	 * Starts empty and is replaced in the static block with the column map's keys.
	 */
	static String[] TABLE_COLUMNS = {
		
	};
	/**
	 * Maps each column name to itself.
	 */
	static HashMap<String, String> columnMap = new HashMap<String, String>();
	static {
		columnMap.put(ID, ID);
		columnMap.put(NAME, NAME);
		columnMap.put(WEB_URL, WEB_URL);
		columnMap.put(REF_CODE, REF_CODE);
		columnMap.put(ENABLED, ENABLED);
		columnMap.put(BANNER_10_1, BANNER_10_1);
		columnMap.put(BANNER_8_5, BANNER_8_5);
		columnMap.put(SUB_BRANDS, SUB_BRANDS);
		
		// Column order follows HashMap key order, which is unspecified, not the declaration order
		// above; toArray allocates a new array because the one passed has length zero.
		TABLE_COLUMNS = columnMap.keySet().toArray(TABLE_COLUMNS);
	}

	static void onCreate(SQLiteDatabase db) {
		// ID is UNIQUE, so no two rows can share one; all other columns may hold null.
		db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
				+ ID + " TEXT UNIQUE, "
				+ NAME + " TEXT, "
				+ WEB_URL + " TEXT, "
				+ REF_CODE + " TEXT, "
				+ ENABLED + " INTEGER, "
				+ BANNER_10_1 + " TEXT, "
				+ BANNER_8_5 + " TEXT, "
				+ SUB_BRANDS + " TEXT "
				+ ");");
	}
	
	/**
	 * Server field names such as "Banner10x1" are translated to column names such as banner_10_1;
	 * Enabled goes through putBoolean into the INTEGER column.
	 */
	private static ContentValues getValues(Map<String, Object> map) {
		ContentValues values = new ContentValues();
		putString(values, ID, map, "ID");
		putString(values, NAME, map, "Name");
		putString(values, WEB_URL, map, "WebUrl");
		putString(values, REF_CODE, map, "RefCode");
		putBoolean(values, ENABLED, map, "Enabled");
		putString(values, BANNER_10_1, map, "Banner10x1");
		putString(values, BANNER_8_5, map, "Banner8x5");
		putString(values, SUB_BRANDS, map, "SubBrands");
		return values;
	}
	
	/**
	 * Reads the row the cursor currently points to; the caller positions and closes the cursor.
	 */
	private static PartnerModel load(Cursor cursor) {
		PartnerModel partner = new PartnerModel();
		partner.setID(getString(cursor, ID));
		partner.setName(getString(cursor, NAME));
		partner.setWebUrl(getString(cursor, WEB_URL));
		partner.setRefCode(getString(cursor, REF_CODE));
		// Any nonzero stored value reads as enabled.
		partner.setEnabled(getInt(cursor, ENABLED) != 0);
		partner.setBanner10x1(getString(cursor, BANNER_10_1));
		partner.setBanner8x5(getString(cursor, BANNER_8_5));
		return partner;
	}
	
	/**
	 * Returns null when no row has the given ID; only the first matching row is read.
	 */
	static PartnerModel load(DatabaseHelper db, String id) {
		PartnerModel partner = null;
		Cursor cursor = db.query(TABLE_NAME, null, ID + " = ?", new String[] {id}, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			partner = load(cursor);
			cursor.close();
		} else {
			// no matching partner
			cursor.close();
		}
		return partner;
	}
	
	/**
	 * Returns an empty list when the table has no rows.
	 */
	static List<PartnerModel> load(DatabaseHelper db) {
		List<PartnerModel> partners = new ArrayList<PartnerModel>();
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null);
		while (cursor != null && cursor.moveToNext()) {
			PartnerModel partner = load(cursor);
			partners.add(partner);
		}
		cursor.close();
		return partners;
	}
	
	static long saveMap(DatabaseHelper db, Map<String, Object> map) {
		ContentValues values = getValues(map);
		// The ID becomes the match key, so a record whose ID already exists updates that row
		// instead of adding one.
		String id = values.getAsString(ID);
		return db.insertOrUpdate(TABLE_NAME, values, ID + " = ?", new String[] {id});
	}
	
	private static ContentValues[] getValuesArray(List<Object> array) {
		List<ContentValues> list = new ArrayList<ContentValues>(); 
		// Drains the given list: each element is removed as it is converted, leaving the caller's
		// list empty; an element that is not a Map makes the cast throw ClassCastException.
		while (array.size() > 0) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) array.remove(0);
			ContentValues values = getValues(map);
			list.add(values);
		}
		return list.toArray(new ContentValues[0]);
	}
	
	static long save(DatabaseHelper db, List<Object> array) {
		ContentValues[] bulkValues = getValuesArray(array);
		// Every row is written with the full column list, and the result is whatever bulkReplace
		// reports.
		return db.bulkReplace(TABLE_NAME, TABLE_COLUMNS, bulkValues);
	}
}
