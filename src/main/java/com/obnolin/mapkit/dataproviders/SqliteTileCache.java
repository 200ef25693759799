/*
 * Stores map tile blobs and one server-info blob in an SQLite database opened through an Android
 * Context. open must run first: it creates the database and the tiles and metadata tables, and the
 * other methods use the handle it sets, while close drops that handle so isOpen turns false. Reads
 * return null when no row matches or an error occurs. Reads, writes, clear and open log and
 * swallow any Throwable instead of passing it on.
 */
package com.obnolin.mapkit.dataproviders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import unnamed.LogFacade;

public class SqliteTileCache implements TileCache
{	
	/**
	 * Kept after close, so open can be called again on the same database file.
	 */
	private String dbName = null;
	/**
	 * Set by open and cleared by close; isOpen reports only whether this is non-null.
	 */
	private SQLiteDatabase database = null;

	public SqliteTileCache(String dbName)
	{
		this.dbName = dbName;
	}
	
	@Override
	public void open(Object context)
	{
		try {
			// Creates the file if it is absent and skips building localized collators for it.
			database = ((Context)context).openOrCreateDatabase(dbName, Context.MODE_NO_LOCALIZED_COLLATORS, null);
			// IF NOT EXISTS lets a reopened cache keep its stored tiles; this class reads and
			// writes only the xc, yc, zl and data columns.
			database.execSQL("CREATE TABLE IF NOT EXISTS \"tiles\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \"xc\" INTEGER, \"yc\" INTEGER, \"zl\" INTEGER, \"cf\" INTEGER, \"data\" BLOB);");
			database.execSQL("CREATE TABLE IF NOT EXISTS \"metadata\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \"key\" STRING, \"value\" BLOB);");
		}
		catch (Throwable e) {
			LogFacade.log("TILE_CACHE unable to open tile cache");
			e.printStackTrace();
		}
	}
	
	@Override
	public void close()
	{
		// Makes a second close a no-op.
		if (database != null)
		{
			database.close();
			database = null;
		}
	}
	

	@Override
	public boolean isOpen()
	{
		return database != null;
	}
	
	@Override
	public byte[] getTile(int xc, int yc, int zl)
	{
		// Stays null when no row matches or the query throws.
		byte[] data = null;
		Cursor cursor = null;

		try {
			String sql = "SELECT data FROM tiles WHERE xc=" + xc + " AND yc=" + yc + " AND zl=" + zl + ";";
			
			cursor = database.rawQuery(sql, null);
			// Only the first matching row is read; putTile keeps one row per coordinate.
			if(cursor.moveToFirst()) {
				data = cursor.getBlob(cursor.getColumnIndex("data"));
			}
			
		} catch (Throwable e) {
			LogFacade.log("TILE_CACHE error occurred while reading cached tile");
			e.printStackTrace();
		}
		finally {
			// cursor is still null when rawQuery threw or database was null; the empty catch
			// swallows the failing close so the method still returns.
			try	{ cursor.close(); } catch (Throwable e1) { };
		}
		
		return data;
	}
	
	/**
	 * Each call replaces any row already stored for the tile with a new row.
	 */
	@Override
	public void putTile(byte[] data, int xc, int yc, int zl)
	{
		try {
			ContentValues values = new ContentValues();
			values.put("xc", xc);
			values.put("yc", yc);
			values.put("zl", zl);
			values.put("data", data);
			// For example, putTile(bytes, 3, 5, 12) deletes every row with xc=3, yc=5, zl=12 and
			// then inserts one new row.
			database.delete("tiles", "xc=? AND yc=? AND zl=?", new String[] { String.valueOf(xc), String.valueOf(yc), String.valueOf(zl) });
			database.insert("tiles", null, values);
			if (data != null) {
				int length = data.length;
			}
		}
		catch (Throwable e)
		{
			// A null data array is logged as -1 bytes.
			LogFacade.log("TILE_CACHE unable to set " + (data == null ? -1 : data.length) + " bytes to tile " + xc + ", " + yc + ", " + zl);
			e.printStackTrace();
		}
	}

	@Override
	public void clear()
	{
		try {
			// Empties both tables, server info included, but keeps the tables and the open handle.
			database.delete("tiles", null, null);
			database.delete("metadata", null, null);
		}
		catch (Throwable e) {
			LogFacade.log("TILE_CACHE unable to clear tile cache");
			e.printStackTrace();
		}
	}
	
	@Override
	public byte[] getServerInfo()
	{		
		byte[] data = null;
		Cursor cursor = null;
		
		try {
			// Looks up the fixed key that putServerInfo writes.
			String sql = "SELECT value FROM metadata WHERE key='serverinfo';";
			cursor = database.rawQuery(sql, null);
			
			if(cursor.moveToFirst()) {
				data = cursor.getBlob(cursor.getColumnIndex("value"));
			}
		}
		catch (Throwable e) {
			LogFacade.log("TILE_CACHE error occurred while reading cached tile");
			e.printStackTrace();
		}
		finally {
			try	{ cursor.close(); } catch (Throwable e1) { };
		}

		return data;
	}

	/**
	 * Same replacing insert as putTile, so only one serverinfo row is kept.
	 */
	@Override
	public void putServerInfo(byte[] data)
	{
		try {
			ContentValues values = new ContentValues();
			values.put("key", "serverinfo");
			values.put("value", data);
			// Bound arguments match the same fixed key that getServerInfo queries.
			database.delete("metadata", "key=?", new String[] { "serverinfo" });
			database.insert("metadata", null, values);
			if (data != null) {
				int length = data.length;
			}
		}
		catch (Throwable e)
		{
			LogFacade.log("TILE_CACHE unable to set " + (data == null ? -1 : data.length) + " bytes to serverinfo");
			e.printStackTrace();
		}		
	}

}
