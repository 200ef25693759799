/*
 * Maps facet-term records between key/value maps, SQLite rows and FacetTermModel objects for the
 * facet_terms table. Incoming maps become ContentValues in getValues, then are written one at a
 * time through save, which upserts on facet_term_id, or as a batch through saveArray and
 * bulkReplace with TABLE_COLUMNS. Reads use the cursor-based load, which fills a model from the
 * current row, wrapped by the single-ID, ID-list and whole-table loaders.
 */
package com.solrebex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solrebex.models.FacetTermModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class FacetTermTable extends StructureStore {
    static final String TABLE_NAME = "facet_terms";

    static final String FACET_TERM_ID = "facet_term_id";
    static final String FACET_ID = "facet_id";
    static final String FACET_TERM_NAME = "facet_term_name";
    static final String FACET_NAME = "facet_name";
    static final String CATEGORY_ID = "category_id";

    /**
     * Filled in the static block from columnMap's key set, so its order follows HashMap iteration
     * rather than the order the column constants are declared; bulkReplace receives the columns in
     * that order.
     */
    static String[] TABLE_COLUMNS = new String[] {};
    static HashMap<String, String> columnMap = new HashMap<String, String>();

    static {
        columnMap.put(FACET_TERM_ID, FACET_TERM_ID);
        columnMap.put(FACET_ID, FACET_ID);
        columnMap.put(FACET_TERM_NAME, FACET_TERM_NAME);
        columnMap.put(FACET_NAME, FACET_NAME);
        columnMap.put(CATEGORY_ID, CATEGORY_ID);

        // Passing the empty array lets toArray allocate a new array sized to the five keys.
        TABLE_COLUMNS = columnMap.keySet().toArray(TABLE_COLUMNS);
    }

    static void onCreate(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE " + TABLE_NAME + " (");
        // UNIQUE makes a second row with the same non-null ID a constraint conflict, though SQLite
        // still allows several rows whose ID is NULL.
        builder.append(FACET_TERM_ID + " TEXT UNIQUE, ");
        builder.append(FACET_ID + " TEXT, ");
        builder.append(FACET_TERM_NAME + " TEXT, ");
        builder.append(FACET_NAME + " TEXT, ");
        builder.append(CATEGORY_ID + " TEXT ");

        builder.append(");");
        db.execSQL(builder.toString());
    }

    private static FacetTermModel load(Cursor cursor) {
        final FacetTermModel ft = new FacetTermModel();
        ft.setID(getString(cursor, FACET_TERM_ID));
        ft.setFacetID(getString(cursor, FACET_ID));
        ft.setFacetTermName(getString(cursor, FACET_TERM_NAME));
        ft.setFacetName(getString(cursor, FACET_NAME));
        ft.setCategoryID(getString(cursor, CATEGORY_ID));
        return ft;
    }

    private static long save(DatabaseHelper databaseHelper, String facetTermID, ContentValues values) {
        return databaseHelper.insertOrUpdate(TABLE_NAME, values,FACET_TERM_ID + " = ?", new String[]{facetTermID});
    }

    static FacetTermModel load(DatabaseHelper databaseHelper, String facetTermID) {
        FacetTermModel ft = null;
        // Returns null when the cursor is null or has no matching row, and closes any non-null
        // cursor after reading.
        final Cursor cursor = databaseHelper.query(TABLE_NAME, null, FACET_TERM_ID + " = ?", new String[] { facetTermID }, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            ft = load(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return ft;
    }

    static int delete(DatabaseHelper databaseHelper, String id) {
        return databaseHelper.delete(TABLE_NAME, FACET_TERM_ID + " = ?", new String[] { id} );
    }

    static List<FacetTermModel> load(DatabaseHelper databaseHelper, List<String> facetTermIDs) {
        final List<FacetTermModel> facetTerms = new ArrayList<FacetTermModel>();
        // Each ID is looked up with its own query and a missing ID adds null, so the result keeps
        // the length and order of facetTermIDs.
        for (String id : facetTermIDs) {
            final FacetTermModel ft = load(databaseHelper, id);
            facetTerms.add(ft);
        }
        return facetTerms;
    }

    /**
     * Loads all stored facet terms, keyed by their ID.
     */
    static Map<String, FacetTermModel> getFacetTerms(DatabaseHelper databaseHelper){

        Map<String, FacetTermModel> facetTerms = new HashMap<String, FacetTermModel>();
        Cursor cursor = databaseHelper.query(TABLE_NAME, null, null, null, null, null);

        while (cursor != null && cursor.moveToNext())
        {
            FacetTermModel tempFacetTerm = load(cursor);
            // Rows are keyed by the model's ID, so a later row with an equal ID, such as a second
            // row with a NULL ID, replaces the earlier one in the map.
            facetTerms.put(tempFacetTerm.getID(), tempFacetTerm);
        }

        if (cursor != null) {
            cursor.close();
        }
        return facetTerms;
    }

    private static ContentValues getValues(Map<String, Object> data) {
        ContentValues values = new ContentValues();
        // The incoming map's keys ID, FacetID, Name, FacetName and CategoryID are copied into the
        // matching columns.
        putString(values, FACET_TERM_ID, data, "ID");
        putString(values, FACET_ID, data, "FacetID");
        putString(values, FACET_TERM_NAME, data, "Name");
        putString(values, FACET_NAME, data, "FacetName");
        putString(values, CATEGORY_ID, data, "CategoryID");
        return values;
    }

    public static long save(DatabaseHelper databaseHelper, Map<String, Object> data) {
        ContentValues values = getValues(data);
        // The upsert is matched on the ID read back from the converted values.
        final String facetTermID = values.getAsString(FACET_TERM_ID);
        return save(databaseHelper, facetTermID, values);
    }

    private static ContentValues[] getValuesArray(List<Object> data){
        List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
        // Removes each element from the front of data, so the caller's list is empty afterwards;
        // an element that is not a map fails the cast with ClassCastException.
        while (data.size() > 0) {
            Map<String, Object> facetTermMap = (Map<String, Object>) data.remove(0);
            final ContentValues values = getValues(facetTermMap);
            contentValuesList.add(values);
        }
        return contentValuesList.toArray(new ContentValues[0]);
    }

    static long saveArray(DatabaseHelper databaseHelper, List<Object> data) {
        final ContentValues[] facetTermArray = getValuesArray(data);
        return databaseHelper.bulkReplace(TABLE_NAME, TABLE_COLUMNS, facetTermArray);
    }

}
