/*
 * Static helpers shared by the table classes (SubBrandTable extends this class). They copy fields
 * from parsed maps into ContentValues and join lists into separator-delimited strings, splitting
 * those strings back into lists. Cursor columns are read with defaults when a column is absent.
 * One field can be loaded or saved by a key column. Every put helper skips keys that are missing
 * or null, so those columns are simply left out of the ContentValues.
 */
package com.solrebex.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public abstract class StructureStore 
{
	public static final char SEPARATOR = '.';

	protected static void putString(final ContentValues map, final String key, 
			final Map<String, Object> map2, final String objKey) 
	{
		Object obj = map2.get(objKey);
		if (obj != null)
		{
			if (obj.getClass().equals(String.class))
			{
				map.put(key, (String) obj);
			}
			else
			{
				// Non-String values are stored by their text form, e.g. Integer 5 becomes "5".
				map.put(key, obj.toString());
			}
		}
	}

	protected static void putBoolean(final ContentValues map, final String key, 
			final Map<String, Object> map2, final String objKey) 
	{
		Object obj = map2.get(objKey);
		if (obj != null)
		{
			// Throws ClassCastException if the value is not a Boolean; true is stored as 1, false
			// as 0.
			map.put(key, ((Boolean) obj) ? 1 : 0);
		}
	}
	
	protected static void putDouble(final ContentValues map, final String key, 
			final Map<String, Object> map2, final String objKey) 
	{
		Object obj = map2.get(objKey);
		if (obj != null)
		{
			map.put(key, (Double) obj);
		}
	}
	
	protected static void putInteger(final ContentValues map, final String key, 
			final Map<String, Object> map2, final String objKey) 
	{
		Object obj = map2.get(objKey);
		if (obj != null)
		{
			if (obj.getClass().equals(String.class))
			{
				// A String such as "42" is parsed to 42; non-numeric text throws
				// NumberFormatException.
				map.put(key, Integer.parseInt((String) obj));
			}
			else
			{
				map.put(key, (Integer) obj);
			}
		}
	}

	protected static String getSeparatedString(final List<Object> list)
	{
		return getSeparatedString(list, SEPARATOR);
	}
	
	/**
	 * Example: [a, b, c] with '.' gives "a.b.c"; an empty list gives "". Elements are joined by
	 * their toString form.
	 */
	protected static String getSeparatedString(final List<Object> list, final char separator)
	{
		String str = "";
		for (int i = 0; i < list.size(); i++)
		{
			str += list.get(i);
			if (i < list.size() - 1)
			{
				str += separator;
			}
		}
		return str;
	}

	public static List<String> getList(final String str)
	{
		return getList(str, SEPARATOR);
	}


	public static List<String> getList(final String str, final char separator)
	{
		String [] array = null;
		List<String> list = null;
		if (str != null && str.length() > 0) 
		{
			// The separator is escaped so '.' splits literally rather than as a regex wildcard;
			// e.g. "a.b" gives [a, b]. String.split drops trailing empty pieces, so "a.b." also
			// gives [a, b].
			array = str.split("\\"+separator);
			// Copied into an ArrayList so callers get a modifiable list; null or empty input also
			// yields an empty modifiable list.
			list = new ArrayList<String>(Arrays.asList(array));
		}
		else
		{
			list = new ArrayList<String>();
		}

		return list;
	}

	public static String getString(final List<String> list, final char separator)
	{
		String str = "";
		for (int i = 0; i < list.size(); i++)
		{
			str += list.get(i);
			if (i < list.size() - 1)
			{
				str += separator;
			}
		}
		return str;
	}


	static String getString(Cursor c, String key)
	{
		String value = "";
		int columnIndex = c.getColumnIndex(key);
		// getColumnIndex returns -1 for an unknown column, so these getters fall back to "", 0 or
		// 0.0 instead of reading.
		if (columnIndex != -1)
		{
			value = c.getString(columnIndex);
		}
		return value;
	}

	static int getInt(Cursor c, String key)
	{
		int value = 0;
		int columnIndex = c.getColumnIndex(key);
		if (columnIndex != -1)
		{
			value = c.getInt(columnIndex);
		}
		return value;
	}

	static double getDouble(Cursor c, String key)
	{
		double value = 0d;
		int columnIndex = c.getColumnIndex(key);
		if (columnIndex != -1)
		{
			value = c.getDouble(columnIndex);
		}
		return value;
	}

	public static String loadField(final DatabaseHelper db, 
			final String tableName, final String key, final String value, final String field)
	{
		String returnedField = null;
		Cursor c = db.query(tableName, null, key+" = ?", new String[] {value}, null, null);
		// Only the first matching row is read; null is returned when no row matches.
		if (c != null && c.moveToFirst())
		{
			returnedField = c.getString(c.getColumnIndex(field));
		}
		if (c != null)
		{
			c.close();
		}
		return returnedField;
	}

	public static long saveField(final DatabaseHelper db, final String tableName, 
			final String key, final String value, final String field, final String fieldValue)
	{
		ContentValues fieldMap = new ContentValues();
		fieldMap.put(field, fieldValue);
		// Updates the row whose key column equals value, or inserts one, through
		// DatabaseHelper.insertOrUpdate.
		return db.insertOrUpdate(tableName, fieldMap, key+" = ?", new String[] {value});
	}

	public static long saveField(final DatabaseHelper db, final String tableName, 
			final String key, final String value, final String field, final int fieldValue)
	{
		ContentValues fieldMap = new ContentValues();
		fieldMap.put(field, fieldValue);
		return db.insertOrUpdate(tableName, fieldMap, key+" = ?", new String[] {value});
	}
	
	@SuppressWarnings("unchecked")
	protected static List<Object> getListFromMap(final Map<String, Object> objectMap, 
			final String key)
	{
		List<Object> objectList = null;
		// Returns null for a null map or an absent key.
		if (objectMap != null)
		{
			try
			{
				objectList = (List<Object>) objectMap.get(key); 
			}
			catch (ClassCastException ex)
			{
				objectList = null;
			}
		}
		return objectList;
	}
}
