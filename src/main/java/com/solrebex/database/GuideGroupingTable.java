/*
 * Stores guide groupings, each an ID, a name and a list of guide IDs, in the guide_grouping table
 * and rebuilds GuideGroupingModel objects from it. The guide ID list is flattened into one text
 * column on write by getValues and split back into a list on read by the cursor-based load. Single
 * maps are upserted on guide_group_id, while a list of maps goes through getValuesArray and
 * bulkReplace.
 */
package com.solrebex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solrebex.models.GuideGroupingModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuideGroupingTable extends StructureStore {
    static final String TABLE_NAME = "guide_grouping";

    static final String GUIDE_GROUPING_ID = "guide_group_id";
    static final String NAME = "name";
    static final String GUIDE_IDS = "guide_ids";

    static String[] TABLE_COLUMNS = new String[] {};
    static HashMap<String, String> columnMap = new HashMap<String, String>();

    static {
        columnMap.put(GUIDE_GROUPING_ID, GUIDE_GROUPING_ID);
        columnMap.put(NAME, NAME);
        columnMap.put(GUIDE_IDS, GUIDE_IDS);

        // The key set of columnMap fixes the column order handed to bulkReplace, which follows
        // HashMap iteration rather than declaration order.
        TABLE_COLUMNS = columnMap.keySet().toArray(TABLE_COLUMNS);
    }

    static void onCreate(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE " + TABLE_NAME + " (");
        builder.append(GUIDE_GROUPING_ID + " TEXT UNIQUE, ");
        builder.append(NAME + " TEXT, ");
        builder.append(GUIDE_IDS + " TEXT ");

        builder.append(");");
        db.execSQL(builder.toString());
    }

    private static GuideGroupingModel load(Cursor cursor) {
        final GuideGroupingModel ft = new GuideGroupingModel();
        ft.setID(getString(cursor, GUIDE_GROUPING_ID));
        ft.setName(getString(cursor, NAME));
        // Reverses the flattening done in getValues, turning the stored guide_ids text back into a
        // list for the model.
        ft.setGuides(getList(getString(cursor, GUIDE_IDS)));
        return ft;
    }

    private static ContentValues getValues(Map<String, Object> data) {
        ContentValues values = new ContentValues();
        putString(values, GUIDE_GROUPING_ID, data, "ID");
        putString(values, NAME, data, "name");

        // The guide IDs arrive under the key items; when getListFromMap yields null the guide_ids
        // column is left out of the values entirely rather than set.
        final List<Object> cityIDs = getListFromMap(data, "items");
        if (cityIDs != null) {
            values.put(GUIDE_IDS, getSeparatedString(cityIDs));
        }

        return values;
    }

    private static ContentValues[] getValuesArray(List<Object> data) {
        List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
        // Drains data from the front, leaving the caller's list empty, and each element must be a
        // map or the cast throws ClassCastException.
        while (data.size() > 0) {
            Map<String, Object> guideGroupingMap = (Map<String, Object>) data.remove(0);
            final ContentValues values = getValues(guideGroupingMap);
            contentValuesList.add(values);
        }
        return contentValuesList.toArray(new ContentValues[0]);
    }

    static GuideGroupingModel load(DatabaseHelper databaseHelper, String guideGroupingID) {
        final Cursor cursor = databaseHelper.query(TABLE_NAME, null, GUIDE_GROUPING_ID + " = ?", new String[] { guideGroupingID }, null, null);
        GuideGroupingModel ft = null;
        // A null cursor or no matching row gives null; only a non-null cursor is closed.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ft = load(cursor);
            }
            cursor.close();
        }
        return ft;
    }

    static long save(DatabaseHelper databaseHelper, Map<String, Object> data) {
        ContentValues values = getValues(data);
        final String cityID = values.getAsString(GUIDE_GROUPING_ID);
        return databaseHelper.insertOrUpdate(TABLE_NAME, values, GUIDE_GROUPING_ID + " = ?", new String[]{cityID});
    }

    static long save(DatabaseHelper databaseHelper, List<Object> data) {
        final ContentValues[] guideGroupingArray = getValuesArray(data);
        return databaseHelper.bulkReplace(TABLE_NAME, TABLE_COLUMNS, guideGroupingArray);
    }

    static int delete(DatabaseHelper databaseHelper, String id) {
        return databaseHelper.delete(TABLE_NAME, GUIDE_GROUPING_ID + " = ?", new String[] { id} );
    }

}
