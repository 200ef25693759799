/*
 * Converts category records between parsed maps, rows of the "categories" table and CategoryModel
 * objects. Parsed maps use keys such as "ID" and "SingularName"; getValues renames them to column
 * names, and load(Cursor) reads columns back into a model. A single map is written through
 * saveMap, keyed on category_id. A whole list is converted and passed to bulkReplace with
 * TABLE_COLUMNS.
 */
package com.solrebex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solrebex.models.CategoryModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CategoryTable extends StructureStore {

  static final String TABLE_NAME = "categories";

  static final String CATEGORY_ID = "category_id";
  static final String MORE = "more";
  static final String SINGULAR_NAME = "singular_name";
  static final String PLURAL_NAME = "plural_name";
  static final String PATH = "path";

  static final String DIR_TYPE = "vnd.android.cursor.dir/vnd.stay.categories";
  static final String ITEM_TYPE = "vnd.android.cursor.item/vnd.stay.categories";

  static String[] TABLE_COLUMNS = new String[0];
  static HashMap<String, String> columnMap = new HashMap<String, String>();

  static {
    columnMap.put(CATEGORY_ID, CATEGORY_ID);
    columnMap.put(MORE, MORE);
    columnMap.put(SINGULAR_NAME, SINGULAR_NAME);
    columnMap.put(PLURAL_NAME, PLURAL_NAME);
    columnMap.put(PATH, PATH);
    // The array is built from the HashMap key set, so its order is the map's iteration order, not
    // the order declared above.
    TABLE_COLUMNS = columnMap.keySet().toArray(TABLE_COLUMNS);
  }

  static void onCreate(SQLiteDatabase db) {

    // The UNIQUE constraint on category_id allows at most one row per non-null category ID.
    String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + CATEGORY_ID + " TEXT UNIQUE, " + MORE + " TEXT, " + SINGULAR_NAME
        + " TEXT, " + PLURAL_NAME + " TEXT, " + PATH + " TEXT " + ");";
    db.execSQL(CREATE_TABLE);
  }

  private static ContentValues getValues(Map<String, Object> map) {
    ContentValues values = new ContentValues();

    putString(values, CATEGORY_ID, map, "ID");
    putString(values, MORE, map, "More");
    putString(values, SINGULAR_NAME, map, "SingularName");
    putString(values, PLURAL_NAME, map, "PluralName");
    putString(values, PATH, map, "Path");

    return values;
  }

  /**
   * Reads the row the cursor is on; positioning and closing the cursor are left to the caller.
   */
  private static CategoryModel load(Cursor c) {

    CategoryModel category = new CategoryModel();

    category.setID(getString(c, CATEGORY_ID));

    category.setMore(getString(c, MORE));

    category.setSingularName(getString(c, SINGULAR_NAME));
    category.setPluralName(getString(c, PLURAL_NAME));

    return category;
  }

  static CategoryModel load(DatabaseHelper db, String id) {
    CategoryModel category = null;

    // Only the first matching row is read; null is returned when no row has this ID.
    Cursor c = db.query(TABLE_NAME, null, CATEGORY_ID + " = ?", new String[] { id }, null, null);
    if (c != null && c.moveToFirst()) {
      category = load(c);
      c.close();
    } else {
      c.close();
    }

    return category;
  }

  /**
   * Every row, in the order the query returns them; an empty table yields an empty list.
   */
  static List<CategoryModel> load(DatabaseHelper db) {
    List<CategoryModel> categories = new ArrayList<CategoryModel>();
    Cursor c = db.query(TABLE_NAME, null, null, null, null, null);

    while (c != null && c.moveToNext()) {
      CategoryModel category = load(c);
      categories.add(category);
    }

    c.close();

    return categories;
  }

  /**
   * The map's own ID selects the row for insertOrUpdate; for example, a map with ID "7" and
   * SingularName "Hotel" targets the row whose category_id is "7".
   */
  static long saveMap(DatabaseHelper db, Map<String, Object> map) {
    ContentValues values = getValues(map);
    String id = values.getAsString(CATEGORY_ID);
    return db.insertOrUpdate(TABLE_NAME, values, CATEGORY_ID + " = ?", new String[] { id });
  }

  private static ContentValues[] getValuesArray(List<Object> array) {
    List<ContentValues> allValues = new ArrayList<ContentValues>();
    // Drains the caller's list: each element is removed from the front as it is converted, so the
    // list is empty on return. An element that is not a Map makes the cast throw
    // ClassCastException.
    while (array.size() > 0) {
      Map<String, Object> map = (Map<String, Object>)array.remove(0);
      ContentValues values = getValues(map);
      allValues.add(values);
    }
    ContentValues[] values = new ContentValues[0];
    values = allValues.toArray(values);
    return values;
  }

  /**
   * The passed list is emptied by the conversion before bulkReplace runs; the return value is
   * whatever bulkReplace reports.
   */
  static long save(DatabaseHelper db, List<Object> array) {
    ContentValues[] values = getValuesArray(array);
    return db.bulkReplace(TABLE_NAME, TABLE_COLUMNS, values);
  }

}
