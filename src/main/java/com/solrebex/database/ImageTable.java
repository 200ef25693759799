/*
 * Stores image records in an SQLite table named images, converting parsed server maps to rows and
 * rows back to ImageModel objects. Each row is keyed by the UNIQUE IMAGE_ID and tagged with the
 * city ID the caller passes, and delete(db, cityID) removes rows by that tag. A single map is
 * upserted with insertOrUpdate, a list is written with bulkReplace, and one-field edits go through
 * StructureStore's saveField.
 */
package com.solrebex.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solrebex.models.ImageModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ImageTable extends StructureStore {
	  static final String IMAGE_ID = "image_id";
	  static final String MORE = "more";
	  static final String IMAGE_URL = "image_url";
	  static final String CAPTION = "caption";	  
	  static final String CITY_ID = "city_id";
	  static final String OWNER_ID = "owner_id";
	  static final String OWNER_NAME = "owner_name";
	  static final String IMAGE_FLAGS = "image_flags";
	  static final String CREDIT_TEXT = "credit_text";
	  
	  /**
	   * Built from columnMap's keys, so it follows HashMap order; it is the column list passed to
	   * bulkReplace.
	   */
	  static String[] TABLE_COLUMNS = new String[]{};
	  static HashMap<String, String> columnMap = new HashMap<String, String>();
	  static {
	   columnMap.put(IMAGE_ID, IMAGE_ID);
	   columnMap.put(MORE, MORE);
	   columnMap.put(IMAGE_URL, IMAGE_URL);
	   columnMap.put(CAPTION, CAPTION);
	   columnMap.put(CITY_ID, CITY_ID);
	   columnMap.put(OWNER_ID, OWNER_ID);
	   columnMap.put(OWNER_NAME, OWNER_NAME);
	   columnMap.put(IMAGE_FLAGS, IMAGE_FLAGS);
	   columnMap.put(CREDIT_TEXT, CREDIT_TEXT);
	   TABLE_COLUMNS = columnMap.keySet().toArray(TABLE_COLUMNS);
	  }
	  
	  
	  static final String TABLE_NAME = "images";
	  
	  static final String DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.stay.images";
	  static final String ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.stay.images";

	  static void onCreate(SQLiteDatabase db) {
	    db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
	        IMAGE_ID + " TEXT UNIQUE, " +
	        MORE + " TEXT, " +
	        IMAGE_URL + " TEXT, " +
	        CAPTION + " TEXT, " +
	        CITY_ID + " TEXT, " +
	        OWNER_ID + " TEXT, " +
	        OWNER_NAME + " TEXT, " +
	        IMAGE_FLAGS + " INTEGER, " +
	        CREDIT_TEXT + " TEXT " +
	        ");");
	  }

	  /**
	   * CITY_ID comes from the argument, not the map, so every image saved in one call carries the
	   * caller's city. The server keys "Image", "ID", "Caption" and so on map to their columns.
	   */
	  private static ContentValues getValues(Map<String, Object> map, String cityID) {
		  ContentValues values = new ContentValues();		  
		  
		  putString(values, IMAGE_URL, map, "Image");
		  putString(values, IMAGE_ID, map, "ID");
		  putString(values, CAPTION, map, "Caption");
		  putString(values, OWNER_ID, map, "OwnerID");
		  putString(values, OWNER_NAME, map, "OwnerName");
		  
		  putInteger(values, IMAGE_FLAGS, map, "ImageFlags");
		  putString(values, CREDIT_TEXT, map, "CreditText");		  				
			
		  values.put(CITY_ID, cityID);		
		  return values;
	 }
	  
	  static long saveMap(DatabaseHelper db, Map<String, Object> map, String cityID) {
		  ContentValues values = getValues(map, cityID);
	      // The upsert is keyed on the map's "ID" value.
	      String imageID = values.getAsString(IMAGE_ID);
	      return db.insertOrUpdate(TABLE_NAME, values, IMAGE_ID + " = ?", new String[] { imageID });		
	  }

	  
	  /**
	   * Removes each map from the front of the list as it converts it, leaving the caller's list
	   * empty.
	   */
	  private static ContentValues[] getValuesArray(List<Object> array, String cityID) {
			List<ContentValues> allValues = new ArrayList<ContentValues>();
			
			while (array.size() > 0) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>)array.remove(0);
				ContentValues values = getValues(map, cityID);
				allValues.add(values);
			}
			
			ContentValues[] valuesArray = new ContentValues[0];
			return allValues.toArray(valuesArray);
		}
	  
	  
	  static long save(DatabaseHelper db, List<Object> array, String cityID) {			
          ContentValues[] valuesArray = getValuesArray(array, cityID);
          return db.bulkReplace(TABLE_NAME, TABLE_COLUMNS, valuesArray);		
	  }
	  
	  /**
	   * Runs one query per ID. An ID with no row adds null, so the result keeps the size and order
	   * of imageIDs.
	   */
	  static List<ImageModel> load(DatabaseHelper db, List<String> imageIDs) {
		  List<ImageModel> images = new ArrayList<ImageModel>();
		  for (String imageID : imageIDs) {
			  ImageModel image = load(db, imageID);
			  images.add(image);
		  }
		  return images;
	  }
	  
	  
	  /**
	   * Returns null when no row matches; the cursor is closed either way.
	   */
	  static ImageModel load(DatabaseHelper db, String imageID) {
		  ImageModel image = null;
		  
		  Cursor cursor = db.query(TABLE_NAME, null, IMAGE_ID + " = ?", new String[]{imageID}, null, null);
		  
		  if (cursor!=null && cursor.moveToFirst()) {
			  image = new ImageModel();
			  
			  image.setID(getString(cursor, IMAGE_ID));			  
			  image.setImage(getString(cursor, IMAGE_URL));
			  image.setCaption(getString(cursor, CAPTION));
			  image.setCityID(getString(cursor, CITY_ID));
			  image.setOwnerID(getString(cursor, OWNER_ID));
			  image.setOwnerName(getString(cursor, OWNER_NAME));
			  
			  image.setImageFlags(getInt(cursor, IMAGE_FLAGS));
			  image.setCreditText(getString(cursor, CREDIT_TEXT));
		  }
		  
		  if (cursor!=null) {
			  cursor.close();
		  }		
		  return image;		  
	  }
	  
	  /**
	   * Deletes a single image by its ID, unlike delete, which removes by city.
	   */
	  static int deleteImage(DatabaseHelper db, String imageID) {
		return db.delete(TABLE_NAME, IMAGE_ID + " = ?", new String[] { imageID });	
	  }
	  
	  /**
	   * Removes every image saved under this city ID.
	   */
	  static int delete(DatabaseHelper db, String cityID) {
		  return db.delete(TABLE_NAME, CITY_ID + " = ?", new String[] { cityID });		
	  }
	  
	  /**
	   * Renames the key column itself, matching the row by its old ID.
	   */
	  static long updateImageID(DatabaseHelper db, String oldImageID, String newImageID) {
		  return saveField(db, TABLE_NAME, IMAGE_ID, oldImageID, IMAGE_ID, newImageID);
	  }

	  /**
	   * Writes the int value into IMAGE_FLAGS, matching the row on IMAGE_ID.
	   */
	  static long updateImageFlag(DatabaseHelper db, String imageID, int imageFlag) {
		 return saveField(db, TABLE_NAME, IMAGE_ID, imageID, IMAGE_FLAGS, imageFlag);
	  }
	  
	  
}
