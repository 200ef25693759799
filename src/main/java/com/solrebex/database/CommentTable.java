/*
 * Moves comment-and-rating records between key/value maps, the SQLite table "comments" and
 * CommentRatingModel objects. getValues turns each incoming map into ContentValues under this
 * table's column names, with the city ID passed in separately. Those values are written one at a
 * time through DatabaseHelper.insertOrUpdate or in one batch through bulkReplace. Reads go through
 * DatabaseHelper.query and the cursor-to-model load, matching either comment_id or object_id. The
 * column array and map are filled once when the class loads and are shared by every caller.
 */
package com.solrebex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solrebex.models.CommentRatingModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CommentTable extends StructureStore
{
    static final String TABLE_NAME = "comments";

    static final String DIR_TYPE = "vnd.android.cursor.dir/vnd.stay.comments";
    static final String ITEM_TYPE = "vnd.android.cursor.item/vnd.stay.comments";

    static final String COMMENT_ID = "comment_id";
    static final String MORE = "more";
    static final String REMARKS = "remarks";
    static final String COMMENTER = "commenter";
    static final String VISITED = "visited";
    static final String RATING = "rating";
    static final String USER_ID = "user_id";
    static final String CREATED_AT = "created_at";
    static final String CITY_ID = "city_id";
    static final String GUIDE_ID = "guide_id";
    static final String OBJECT_ID = "object_id";
    static final String CREATED_BY = "created_by";
    static final String UPDATED_AT = "updated_at";
    static final String UPDATED_BY = "updated_by";
    static final String USER_TYPE = "user_type";

    /**
     * Filled from columnMap's keys in the static block, so its order follows HashMap iteration
     * rather than the declarations above; bulkReplace stays correct because it reads each row's
     * value by the column name at the same index.
     */
    static String[] TABLE_COLUMNS = new String[0];
    /**
     * Maps each of the fifteen columns created in onCreate to itself.
     */
    static HashMap<String, String> columnMap = new HashMap<>();


    static
    {
        columnMap.put(COMMENT_ID, COMMENT_ID);
        columnMap.put(MORE, MORE);
        columnMap.put(REMARKS, REMARKS);
        columnMap.put(CREATED_AT, CREATED_AT);
        columnMap.put(COMMENTER, COMMENTER);
        columnMap.put(VISITED, VISITED);
        columnMap.put(RATING, RATING);
        columnMap.put(USER_ID, USER_ID);
        columnMap.put(CITY_ID, CITY_ID);
        columnMap.put(GUIDE_ID, GUIDE_ID);
        columnMap.put(OBJECT_ID, OBJECT_ID);
        columnMap.put(CREATED_BY, CREATED_BY);
        columnMap.put(UPDATED_BY, UPDATED_BY);
        columnMap.put(UPDATED_AT, UPDATED_AT);
        columnMap.put(USER_TYPE, USER_TYPE);

        // The empty array only supplies the element type; toArray returns a new array sized to the
        // map.
        TABLE_COLUMNS = columnMap.keySet().toArray(TABLE_COLUMNS);
    }


    /**
     * comment_id is UNIQUE, which is what lets the bulk save overwrite a stored comment instead of
     * adding a second row with the same ID.
     */
    static void onCreate(SQLiteDatabase db)
    {
        db.execSQL(
                "CREATE TABLE " + TABLE_NAME + " (" +
                        COMMENT_ID + " TEXT UNIQUE, " +
                        MORE + " TEXT, " +
                        REMARKS + " TEXT, " +
                        CREATED_AT + " TEXT, " +
                        COMMENTER + " TEXT, " +
                        VISITED + " INTEGER, " +
                        RATING + " REAL, " +
                        USER_ID + " TEXT, " +
                        CITY_ID + " TEXT, " +
                        GUIDE_ID + " TEXT, " +
                        OBJECT_ID + " TEXT, " +
                        CREATED_BY + " TEXT, " +
                        UPDATED_AT + " TEXT, " +
                        UPDATED_BY + " TEXT, " +
                        USER_TYPE + " TEXT );"
        );
    }


    /**
     * Copies each known map key into its column, for example "ID" into comment_id and "Visited"
     * into visited. city_id never comes from the map; it is always set from the cityID argument,
     * even when that argument is null.
     */
    private static ContentValues getValues(Map<String, Object> map, String cityID)
    {
        ContentValues values = new ContentValues();

        putString(values, COMMENT_ID, map, "ID");
        putString(values, MORE, map, "More");
        putString(values, REMARKS, map, "Remarks");
        putString(values, CREATED_AT, map, "CreatedAt");
        putString(values, COMMENTER, map, "Commenter");
        putBoolean(values, VISITED, map, "Visited");
        putDouble(values, RATING, map, "Rating");
        putString(values, USER_ID, map, "User");
        putString(values, GUIDE_ID, map, "Guide");
        putString(values, OBJECT_ID, map, "ObjectID");
        putString(values, CREATED_BY, map, "CreatedBy");
        putString(values, UPDATED_AT, map, "UpdatedAt");
        putString(values, UPDATED_BY, map, "UpdatedBy");
        putString(values, USER_TYPE, map, "UserType");

        values.put(CITY_ID, cityID);

        return values;
    }

    /**
     * Upserts one comment keyed by the map's "ID" value. Returns 1 for a new row, the number of
     * updated rows when the ID already exists, or 0 when the insert fails.
     */
    static long save(DatabaseHelper db, Map<String, Object> map, String cityID)
    {
        ContentValues values = getValues(map, cityID);

        String commentID = values.getAsString(COMMENT_ID);

        return db.insertOrUpdate(TABLE_NAME,
                values,
                COMMENT_ID + " = ?",
                new String[]{commentID});
    }


    /**
     * Converts the maps in list order. remove(0) consumes the caller's list, so it is empty
     * afterwards. Each element must be a Map<String, Object>, or the cast throws
     * ClassCastException.
     */
    private static ContentValues[] getValuesArray(List<Object> array, String cityID)
    {
        List<ContentValues> allValues = new ArrayList<>();

        while (array.size() > 0)
        {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) array.remove(0);

            ContentValues values = getValues(map, cityID);

            allValues.add(values);
        }

        ContentValues[] values = new ContentValues[0];

        return allValues.toArray(values);
    }

    /**
     * Writes all maps in one transaction; a comment whose comment_id is already stored replaces
     * that row. Returns the number of rows written and leaves the passed list empty.
     */
    static long save(DatabaseHelper db, List<Object> array, String cityID)
    {
        ContentValues[] values = CommentTable.getValuesArray(array, cityID);

        return db.bulkReplace(TABLE_NAME, TABLE_COLUMNS, values);
    }

    /**
     * Reads the cursor's current row, so the caller must position the cursor first. visited is
     * stored as an integer: 0 reads as false, and any other value, such as 1, reads as true.
     */
    private static CommentRatingModel load(Cursor cursor)
    {
        CommentRatingModel comment = new CommentRatingModel();

        comment.setID(getString(cursor, COMMENT_ID));
        comment.setMore(getString(cursor, MORE));
        comment.setRemarks(getString(cursor, REMARKS));
        comment.setCommenter(getString(cursor, COMMENTER));
        comment.setCreatedAt(getString(cursor, CREATED_AT));
        comment.setVisited(getInt(cursor, VISITED) == 0 ? false : true);
        comment.setRating(getDouble(cursor, RATING));
        comment.setUserID(getString(cursor, USER_ID));
        comment.setGuideID(getString(cursor, GUIDE_ID));
        comment.setObjectID(getString(cursor, OBJECT_ID));
        comment.setCreatedBy(getString(cursor, CREATED_BY));
        comment.setUpdatedAt(getString(cursor, UPDATED_AT));
        comment.setUpdatedBy(getString(cursor, UPDATED_BY));

        return comment;
    }


    /**
     * Returns the first matching row, or null when nothing matches or no cursor comes back. The
     * cursor is closed either way.
     */
    static CommentRatingModel load(DatabaseHelper db, String commentID)
    {
        CommentRatingModel comment = null;

        Cursor cursor = db.query(TABLE_NAME,
                null,
                COMMENT_ID + " = ?",
                new String[]{commentID},
                null,
                null);
        if (cursor != null && cursor.moveToFirst())
        {
            comment = load(cursor);
        }

        if (cursor != null)
        {
            cursor.close();
        }

        return comment;
    }


    /**
     * No sort order is passed, so the list follows SQLite's return order. It is empty when no
     * comment has that object_id.
     */
    static List<CommentRatingModel> getRatings(DatabaseHelper db, String TypePlaceID)
    {
        List<CommentRatingModel> ratings = new ArrayList<>();

        Cursor cursor = db.query(TABLE_NAME,
                null,
                OBJECT_ID + " = ?",
                new String[]{TypePlaceID},
                null,
                null);
        while (cursor != null && cursor.moveToNext())
        {
            CommentRatingModel comment = load(cursor);
            ratings.add(comment);
        }

        if (cursor != null)
        {
            cursor.close();
        }

        return ratings;
    }

    /**
     * Returns the number of rows removed, which is 0 when no comment has that ID.
     */
    static int delete(DatabaseHelper db, String commentID)
    {
        return db.delete(CommentTable.TABLE_NAME,
                COMMENT_ID + " = ?",
                new String[]{commentID});
    }

    /**
     * Passes COMMENT_ID to the StructureStore saveField helper twice, once next to oldCommentID
     * and once next to newCommentID.
     */
    static long updateCommentID(DatabaseHelper db, String oldCommentID, String newCommentID)
    {
        return saveField(db, TABLE_NAME, COMMENT_ID, oldCommentID, COMMENT_ID, newCommentID);
    }
}
