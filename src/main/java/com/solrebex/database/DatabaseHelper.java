/*
 * Owns the app's SQLite database. It creates every table when the file is new, migrates older
 * schemas version by version, and provides the read and write calls that table classes such as
 * CommentTable use. Every data method is synchronized on this helper, so calls from different
 * threads run one after another, and each method fetches the readable or writable database itself.
 * Bulk writes and insertOrUpdate run inside one transaction, so an exception part-way through
 * rolls back the whole batch. Cursors returned by query belong to the caller, who must close them.
 */
package com.solrebex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.solrebex.Utils;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper
{
    static final String TAG = "StayDatabaseHelper";

    /**
     * Replaces the hash_code of every row in cities with one fixed marker value. Most upgrade
     * blocks below run it after changing columns.
     */
    static final String SQL_FORCEUPDATE_CITYTABLE_HASHCODE = "UPDATE cities SET hash_code='forceupdate'";

    // Database schema version.
    static final int DATABASE_VERSION = 35;

    /**
     * SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file when the
     * database is first opened, and calls onCreate or onUpgrade as needed.
     */
    DatabaseHelper(Context context, String databaseName)
    {
        super(context, databaseName, null, DATABASE_VERSION);
    }


    /**
     * Runs only for a brand-new file and builds each table directly in its current form, so none
     * of the onUpgrade steps are applied to it.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        UserTable.onCreate(db);
        CityTable.onCreate(db);
        GuideTable.onCreate(db);
        PlaceTable.onCreate(db);
        ImageTable.onCreate(db);
        CategoryTable.onCreate(db);
        PartnerTable.onCreate(db);
        CommentTable.onCreate(db);
        FacetTermTable.onCreate(db);
        SubBrandTable.onCreate(db);
        GuideGroupingTable.onCreate(db);
    }


    /**
     * Migrates the database structure step by step from the old schema version
     * to the new one, keeping the existing data.
     *
     * @param db         The database
     * @param oldVersion The old schema version
     * @param newVersion The new schema version
     */
    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Utils.w(TAG, "Upgrading database from version " +
                oldVersion + " to " + newVersion);

        // A read-only database is only logged here; the migration steps below still run.
        if (db.isReadOnly())
        {
            Utils.d(TAG, "WARNING: trying to upgrade read-only database!");
        }

        // Each block migrates from the schema of version N-1 to the schema of version N.
        if (oldVersion < 12 && newVersion >= 12)
        {
            // A block runs only when the upgrade crosses its version. For example, going from 20
            // to 35 skips the blocks up to 20 and runs 21 through 35 in ascending order, so later
            // blocks can rely on what earlier ones added.
            db.execSQL("ALTER TABLE " + CommentTable.TABLE_NAME + " ADD COLUMN " + CommentTable.GUIDE_ID + " TEXT");
        }

        if (oldVersion < 13 && newVersion >= 13)
        {
            db.execSQL("ALTER TABLE guides ADD COLUMN added_by_ids TEXT");
        }

        if (oldVersion < 14 && newVersion >= 14)
        {
            db.execSQL("ALTER TABLE users ADD COLUMN social TEXT");
        }

        if (oldVersion < 15 && newVersion >= 15)
        {
            db.execSQL("ALTER TABLE guides ADD COLUMN image TEXT");
        }

        if (oldVersion < 16 && newVersion >= 16)
        {
            db.execSQL("ALTER TABLE places ADD COLUMN thumbnail_large TEXT");
            // Many later blocks repeat this UPDATE, so an upgrade that spans several versions runs
            // it several times; each run writes the same value, so repeating it changes nothing
            // further.
            db.execSQL(SQL_FORCEUPDATE_CITYTABLE_HASHCODE);
        }

        if (oldVersion < 17 && newVersion >= 17)
        {
            db.execSQL("ALTER TABLE users ADD COLUMN country TEXT");
            db.execSQL(SQL_FORCEUPDATE_CITYTABLE_HASHCODE);
        }

        if (oldVersion < 18 && newVersion >= 18)
        {
            db.execSQL("ALTER TABLE users ADD COLUMN brandname TEXT");
            db.execSQL("ALTER TABLE users ADD COLUMN tagline TEXT");
            db.execSQL("ALTER TABLE users ADD COLUMN about TEXT");
            db.execSQL("ALTER TABLE users ADD COLUMN cover_image_url TEXT");
            db.execSQL("ALTER TABLE users ADD COLUMN cover_image_id TEXT");

            db.execSQL("ALTER TABLE guides ADD COLUMN editors_choice INTEGER");
            db.execSQL("ALTER TABLE guides ADD COLUMN highlighted INTEGER");

            db.execSQL(SQL_FORCEUPDATE_CITYTABLE_HASHCODE);
        }

        if (oldVersion < 19 && newVersion >= 19)
        {
            // Adds five of the columns that CommentTable.onCreate declares, alongside guide_id
            // from the version 12 block.
            db.execSQL("ALTER TABLE " + CommentTable.TABLE_NAME + " ADD COLUMN " + CommentTable.OBJECT_ID + " TEXT");
            db.execSQL("ALTER TABLE " + CommentTable.TABLE_NAME + " ADD COLUMN " + CommentTable.CREATED_BY + " TEXT");
            db.execSQL("ALTER TABLE " + CommentTable.TABLE_NAME + " ADD COLUMN " + CommentTable.UPDATED_AT + " TEXT");
            db.execSQL("ALTER TABLE " + CommentTable.TABLE_NAME + " ADD COLUMN " + CommentTable.UPDATED_BY + " TEXT");
            db.execSQL("ALTER TABLE " + CommentTable.TABLE_NAME + " ADD COLUMN " + CommentTable.USER_TYPE + " TEXT");

            db.execSQL(SQL_FORCEUPDATE_CITYTABLE_HASHCODE);
        }

        if (oldVersion < 20 && newVersion >= 20)
        {
            db.execSQL("ALTER TABLE users ADD COLUMN notification_frequency INTEGER");
            db.execSQL("ALTER TABLE users ADD COLUMN birthday TEXT");
            db.execSQL("ALTER TABLE users ADD COLUMN city TEXT");

            db.execSQL(SQL_FORCEUPDATE_CITYTABLE_HASHCODE);
        }

        if (oldVersion < 21 && newVersion >= 21)
        {
            db.execSQL("ALTER TABLE places ADD COLUMN IsHighlight INTEGER");
            db.execSQL("ALTER TABLE places ADD COLUMN IsLandmark INTEGER");
            db.execSQL("ALTER TABLE places ADD COLUMN IsRecommended INTEGER");

            db.execSQL("ALTER TABLE cities ADD COLUMN image_ids TEXT");

            db.execSQL(SQL_FORCEUPDATE_CITYTABLE_HASHCODE);
        }

        if (oldVersion < 22 && newVersion >= 22)
        {
            db.execSQL("ALTER TABLE places ADD COLUMN OwnerID TEXT");
            db.execSQL("ALTER TABLE images ADD COLUMN owner_id TEXT");
            db.execSQL("ALTER TABLE images ADD COLUMN owner_name TEXT");
            db.execSQL("ALTER TABLE images ADD COLUMN image_flags INTEGER");

            db.execSQL("ALTER TABLE cities ADD COLUMN areas TEXT");

            db.execSQL("ALTER TABLE cities ADD COLUMN facet_term_ids TEXT");
            db.execSQL("ALTER TABLE places ADD COLUMN facet_term_ids TEXT");
            db.execSQL("ALTER TABLE places ADD COLUMN areas TEXT");
            // Creates the whole facet term table with the same method onCreate uses, rather than
            // altering an existing table.
            FacetTermTable.onCreate(db);

            db.execSQL(SQL_FORCEUPDATE_CITYTABLE_HASHCODE);
        }

        if (oldVersion < 23 && newVersion >= 23)
        {
            db.execSQL("ALTER TABLE users ADD COLUMN favorite_guide_ids TEXT");
        }

        if (oldVersion < 24 && newVersion >= 24)
        {
            db.execSQL("ALTER TABLE guides ADD COLUMN theme TEXT");
            db.execSQL(SQL_FORCEUPDATE_CITYTABLE_HASHCODE);
        }

        if (oldVersion < 25 && newVersion >= 25)
        {
            db.execSQL("ALTER TABLE cities ADD COLUMN popular_searches TEXT");
            db.execSQL("ALTER TABLE guides ADD COLUMN image_average_color TEXT");

            db.execSQL(SQL_FORCEUPDATE_CITYTABLE_HASHCODE);
        }

        if (oldVersion < 26 && newVersion >= 26)
        {
            db.execSQL("ALTER TABLE places ADD COLUMN thumbnail_x_large TEXT");

            db.execSQL(SQL_FORCEUPDATE_CITYTABLE_HASHCODE);
        }

        if (oldVersion < 27 && newVersion >= 27)
        {
            db.execSQL("ALTER TABLE images ADD COLUMN credit_text TEXT");

            db.execSQL(SQL_FORCEUPDATE_CITYTABLE_HASHCODE);
        }

        if( oldVersion < 28 && newVersion >= 28 )
        {
            db.execSQL("ALTER TABLE places ADD COLUMN brand_code TEXT");

            db.execSQL(SQL_FORCEUPDATE_CITYTABLE_HASHCODE);

            // An upgrade that crosses both 28 and 32 builds this table here and again in block 32.
            // The DROP in that block removes it first, so the second creation starts from an empty
            // slot.
            PartnerTable.onCreate(db);
        }

        if (oldVersion < 29 && newVersion >= 29)
        {
            db.execSQL("ALTER TABLE users ADD COLUMN birth_year TEXT");

            db.execSQL(SQL_FORCEUPDATE_CITYTABLE_HASHCODE);
        }

        if (oldVersion < 30 && newVersion >= 30)
        {
            db.execSQL("ALTER TABLE users ADD COLUMN twitter_id TEXT");
            db.execSQL("ALTER TABLE users ADD COLUMN facebook_page TEXT");
            db.execSQL("ALTER TABLE users ADD COLUMN instagram TEXT");
            db.execSQL("ALTER TABLE users ADD COLUMN website TEXT");

            db.execSQL(SQL_FORCEUPDATE_CITYTABLE_HASHCODE);
        }

        if (oldVersion < 31 && newVersion >= 31)
        {
            db.execSQL("ALTER TABLE places ADD COLUMN created_at INTEGER");

            db.execSQL(SQL_FORCEUPDATE_CITYTABLE_HASHCODE);
        }

        if (oldVersion < 32 && newVersion >= 32)
        {
            // Drop the old partners table and create a new one
            db.execSQL("DROP TABLE IF EXISTS partners");
            // Must come after the DROP above so that the table built here takes the place of the
            // one removed.
            PartnerTable.onCreate(db);

            SubBrandTable.onCreate(db);

            db.execSQL("ALTER TABLE users ADD COLUMN ref_code TEXT");

            db.execSQL(SQL_FORCEUPDATE_CITYTABLE_HASHCODE);
        }

        if (oldVersion < 33 && newVersion >= 33)
        {
            // Nothing is created in place of the dropped table.
            db.execSQL("DROP TABLE IF EXISTS suggestions");

            db.execSQL(SQL_FORCEUPDATE_CITYTABLE_HASHCODE);
        }

        if (oldVersion < 34 && newVersion >= 34)
        {
            // Creates the guide grouping table before cities receives its guide_grouping_ids
            // column.
            GuideGroupingTable.onCreate(db);

            db.execSQL("ALTER TABLE cities ADD COLUMN guide_grouping_ids TEXT");

            db.execSQL(SQL_FORCEUPDATE_CITYTABLE_HASHCODE);
        }

        if (oldVersion < 35 && newVersion >= 35)
        {
            db.execSQL("ALTER TABLE places ADD COLUMN BrandReviewsCount INTEGER");

            db.execSQL(SQL_FORCEUPDATE_CITYTABLE_HASHCODE);
        }

        // Log the column names of the guides table
        Cursor c = db.rawQuery("PRAGMA table_info(guides)", null);
        if (c != null && c.moveToFirst())
        {
            do
            {
                Utils.d(TAG, c.getString(1));
            } while (c.moveToNext());
        }
        if (c != null)
        {
            c.close();
        }
    }


    /**
     * Drops each listed table, skipping any that are missing, then rebuilds everything through
     * onCreate. All stored rows are lost.
     */
    protected void dropAll(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS users");
        db.execSQL("DROP TABLE IF EXISTS cities");
        db.execSQL("DROP TABLE IF EXISTS guides");
        db.execSQL("DROP TABLE IF EXISTS places");
        db.execSQL("DROP TABLE IF EXISTS images");
        db.execSQL("DROP TABLE IF EXISTS categories");
        db.execSQL("DROP TABLE IF EXISTS " + CommentTable.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS facet_terms");
        db.execSQL("DROP TABLE IF EXISTS partners");
        db.execSQL("DROP TABLE IF EXISTS sub_brand");
        db.execSQL("DROP TABLE IF EXISTS " + GuideGroupingTable.TABLE_NAME);

        onCreate(db);
    }


    /**
     * Column indexes are looked up once, and columns[i] stays paired with columnIds[i] by
     * position. Each value is bound as text from the row entry of that name, so a column missing
     * from a row gets getAsString's null. SQLite's REAL and INTEGER affinity converts text such as
     * "4.5" in rating. The result counts only rows whose execute did not return -1; for example,
     * three rows with one rejected give 2. An empty array returns 0 before any helper or
     * transaction is created.
     */
    synchronized long bulkInsert(String table, String[] columns, ContentValues[] values)
    {
        SQLiteDatabase db = getWritableDatabase();
        long total = 0;

        if (values.length <= 0)
        {
            return 0;
        }

        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, table);

        ArrayList<Integer> columnIds = new ArrayList<>();
        for (String column : columns)
        {
            columnIds.add(ih.getColumnIndex(column));
        }

        db.beginTransaction();
        try
        {
            for (ContentValues row : values)
            {
                ih.prepareForInsert();

                for (int i = 0; i < columnIds.size(); i++)
                {
                    ih.bind(columnIds.get(i), row.getAsString(columns[i]));
                }

                long ret = ih.execute();
                if (ret != -1)
                {
                    total++;
                }
            }
            // Reached only when no exception left the loop; without it endTransaction rolls back
            // every row in the batch.
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        ih.close();

        return total;
    }

    /**
     * Works like bulkInsert but uses prepareForReplace, which makes each row an INSERT OR REPLACE.
     * A row that conflicts on a UNIQUE column such as comment_id deletes the stored row and writes
     * the new one. There is no early return, so an empty array opens and commits an empty
     * transaction and returns 0.
     */
    synchronized long bulkReplace(String table, String[] columns, ContentValues[] values)
    {
        SQLiteDatabase db = getWritableDatabase();
        long total = 0;

        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, table);

        ArrayList<Integer> columnIds = new ArrayList<>();
        for (String column : columns)
        {
            columnIds.add(ih.getColumnIndex(column));
        }

        db.beginTransaction();

        try
        {
            for (ContentValues row : values)
            {
                ih.prepareForReplace();

                for (int i = 0; i < columnIds.size(); i++)
                {
                    ih.bind(columnIds.get(i), row.getAsString(columns[i]));
                }

                long ret = ih.execute();
                if (ret != -1)
                {
                    total++;
                }
            }
            // Without this call endTransaction discards every replaced row in the batch.
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        ih.close();

        return total;
    }


    /**
     * Builds a SELECT over a single table with no grouping. A null projection selects every
     * column. The returned cursor stays open until the caller closes it, as CommentTable's load
     * and getRatings do.
     */
    synchronized Cursor query(String table, String[] projection, String selection, String[] selectionArgs, String sortOrder,
                              String limit)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);
        String groupBy = null;
        String having = null;

        SQLiteDatabase db = getReadableDatabase();

        return qb.query(db, projection, selection, selectionArgs, groupBy,
                having, sortOrder, limit);
    }


    /**
     * Returns the new row ID, or -1 when SQLite rejects the row, for example a comment whose
     * comment_id is already stored.
     */
    synchronized long insert(String table, ContentValues values)
    {
        SQLiteDatabase db = getWritableDatabase();

        return db.insert(table, null, values);
    }


    /**
     * Returns the number of rows changed.
     */
    synchronized int update(String table, ContentValues values, String selection,
                            String[] selectionArgs)
    {
        SQLiteDatabase db = getWritableDatabase();

        return db.update(table, values, selection, selectionArgs);
    }


    /**
     * Returns the number of rows deleted.
     */
    synchronized int delete(String table, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = getWritableDatabase();

        return db.delete(table, selection, selectionArgs);
    }


    /**
     * First checks whether any row matches the selection, then either updates all matching rows or
     * inserts values as a new row. The result is the update count, 1 for a successful insert, or 0
     * when the insert fails. For example, saving comment "c1" twice inserts and returns 1, then
     * updates and returns 1. The transaction and the object lock are held across the check and the
     * write, so no other call on this helper can add the same key in between.
     */
    synchronized long insertOrUpdate(String table, ContentValues values, String selection,
                                     String[] selectionArgs)
    {
        SQLiteDatabase db = getWritableDatabase();

        long total = 0;

        db.beginTransaction();

        Cursor cursor = null;
        try
        {
            String where = selection;

            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(table);

            cursor = qb.query(db, null, where, selectionArgs, null, null, null);

            if (cursor != null && cursor.moveToFirst())
            {
                // When several rows match, all of them receive the same values and total becomes
                // their count.
                total = db.update(table, values, where, selectionArgs);
            }
            else
            {
                long ret = db.insert(table, null, values);
                if (ret != -1)
                {
                    total = 1;
                }
            }

            if (cursor != null)
            {
                cursor.close();
            }

            // Runs only after the cursor is closed and the write has succeeded. If the query,
            // update or insert throws, the transaction ends without this call and nothing is kept.
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        return total;
    }


    /**
     * Closes the writable database first, then lets SQLiteOpenHelper finish its own close.
     */
    @Override public synchronized void close()
    {
        SQLiteDatabase db = getWritableDatabase();
        if (db != null)
        {
            db.close();
        }

        super.close();
    }
}
