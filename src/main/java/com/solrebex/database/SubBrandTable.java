/*
 * Maps sub-brand records between parsed server maps and the sub_brand table. getValues() turns the
 * server keys ("Code", "Name", "LogoWhite" and the rest) into column values, and load(Cursor)
 * reverses this into a SubBrandModel. The code column is UNIQUE and serves as the key for
 * single-row loads and for saveMap's insert-or-update. save() converts a whole list and hands it
 * to bulkReplace with TABLE_COLUMNS.
 */
package com.solrebex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solrebex.models.SubBrandModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SubBrandTable extends StructureStore {

	static final String TABLE_NAME = "sub_brand";

	/**
	 * Filled in the static block from columnMap's keys, so its order follows HashMap iteration,
	 * not the order of the constants.
	 */
	static String[] TABLE_COLUMNS = {};

	static HashMap<String, String> columnMap = new HashMap<String, String>();

	static final String CODE = "code";
	static final String BACKGROUND = "background";
	static final String NAME = "name";
	static final String LOGO_WHITE = "logo_white";
	static final String LOGO_COLOR = "logo_color";
	static final String BANNER = "banner";

	static 
	{
		columnMap.put(CODE, CODE);
		columnMap.put(BACKGROUND, BACKGROUND);
		columnMap.put(NAME, NAME);
		columnMap.put(LOGO_WHITE, LOGO_WHITE);
		columnMap.put(LOGO_COLOR, LOGO_COLOR);
		columnMap.put(BANNER, BANNER);
		TABLE_COLUMNS = columnMap.keySet().toArray(TABLE_COLUMNS);
	}

	static void onCreate(SQLiteDatabase db) {
		final String TABLE_CREATE =
				"CREATE TABLE " + TABLE_NAME + " (" +
						CODE + " TEXT UNIQUE, " +
						BACKGROUND + " TEXT, " +
						NAME + " TEXT, " +
						LOGO_WHITE + " TEXT, " +
						LOGO_COLOR + " TEXT, " +
						BANNER + " TEXT " +
						");";

		db.execSQL(TABLE_CREATE);
	}

	private static ContentValues getValues(Map<String, Object> map) {
		ContentValues values = new ContentValues();

		putString(values, CODE, map, "Code");
		putString(values, BACKGROUND, map, "Background");
		putString(values, NAME, map, "Name");
		putString(values, LOGO_WHITE, map, "LogoWhite");
		putString(values, LOGO_COLOR, map, "LogoColor");
		putString(values, BANNER, map, "Banner");

		return values;
	}

	private static SubBrandModel load(Cursor c) {
		SubBrandModel subBrand = new SubBrandModel();
		
		subBrand.setCode(getString(c, CODE));
		subBrand.setBackground(getString(c, BACKGROUND));
		subBrand.setName(getString(c, NAME));
		subBrand.setLogoWhite(getString(c, LOGO_WHITE));
		subBrand.setLogoColor(getString(c, LOGO_COLOR));
		subBrand.setBanner(getString(c, BANNER));
		
		return subBrand;
	}

	static SubBrandModel load(DatabaseHelper db, String Code) {
		SubBrandModel subBrand = null;
		Cursor c = db.query(TABLE_NAME, null, CODE + " = ?", new String[] {Code}, null, null);
		// Yields null when no row has this code; the cursor is closed on both paths.
		if (c != null && c.moveToFirst()) {
			subBrand = load(c);
			c.close();
		} else {
			c.close();
			subBrand = null;
		}
		return subBrand;
	}

	static List<SubBrandModel> load(DatabaseHelper db) {
		List<SubBrandModel> subBrands = new ArrayList<SubBrandModel>();
		Cursor c = db.query(TABLE_NAME, null, null, null, null, null);
		// moveToNext from the initial position visits every row; an empty table returns an empty
		// list.
		while (c != null && c.moveToNext()) {
			SubBrandModel subBrand = load(c);
			subBrands.add(subBrand);
		}
		c.close();

		return subBrands;
	}

	static long saveMap(DatabaseHelper db, Map<String, Object> Maps) {
		ContentValues values = getValues(Maps);
		// The code read back from the values selects the row to update, or an insert is done when
		// none matches.
		String code = values.getAsString(CODE);
		return db.insertOrUpdate(TABLE_NAME, values, CODE + " = ?", new String[] {code});
	}

	private static ContentValues[] getValuesArray(List<Object> Maps) 
	{
		List<ContentValues> values = new ArrayList<ContentValues>();

		// Removes entries from the front of the caller's list, so the list is empty when this
		// returns.
		while (Maps.size() > 0) 
		{
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) Maps.remove(0);
			ContentValues v = getValues(map);
			values.add(v);
		}

		ContentValues[] vArr1 = {};
		return values.toArray(vArr1);
	}

	static long save(DatabaseHelper db, List<Object> Maps) {
		ContentValues[] values = getValuesArray(Maps);
		return db.bulkReplace(TABLE_NAME, TABLE_COLUMNS, values);
	}
}
