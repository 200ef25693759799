/*
 * Stores one row per city in the "cities" table and converts between parsed maps, rows and
 * CityModel objects. getValues copies parsed keys into columns and flattens list fields such as
 * Guides or Images into one string with getSeparatedString. load(Cursor) reverses this, splitting
 * those columns with getList. Rows are written one at a time through insertOrUpdate selected by
 * city_id, or in bulk through bulkReplace. Reads return single models, lists or an ID-keyed map.
 * Each public reader opens and closes its own cursor.
 */
package com.solrebex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solrebex.models.CityModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The database table for city data.
 * 
 */
class CityTable extends StructureStore {

  static final String TABLE_NAME = "cities";

  static final String CITY_ID = "city_id";
  static final String MORE = "more";
  static final String NAME = "name";
  static final String TAGLINE = "tagline";
  static final String DESCRIPTION = "description";
  static final String URL = "url";
  static final String LATITUDE = "latitude";
  static final String LONGITUDE = "longitude";
  static final String THUMBNAIL = "thumbnail";
  static final String IMAGE_URL = "image_url";
  static final String IMAGE_ID = "image_id";
  static final String SECONDARY_IMAGE_URL = "secondary_image_url";
  static final String SECONDARY_IMAGE_ID = "secondary_image_id";
  static final String CONTINENT = "continent";
  static final String NORTH = "north";
  static final String SOUTH = "south";
  static final String EAST = "east";
  static final String WEST = "west";
  static final String AREA_NORTH = "area_north";
  static final String AREA_SOUTH = "area_south";
  static final String AREA_EAST = "area_east";
  static final String AREA_WEST = "area_west";
  static final String OFFLINE_MAP = "offline_map";
  static final String GUIDE_IDS = "guide_ids";
  static final String HASH_CODE = "hash_code";
  static final String IMAGE_IDS = "image_ids";
  static final String AREAS = "areas";
  static final String FACET_TERM_IDS = "facet_term_ids";
  static final String POPULAR_SEARCHES = "popular_searches";
  static final String GUIDE_GROUPING_IDS = "guide_grouping_ids";

  static final String DIR_TYPE = "vnd.android.cursor.dir/vnd.stay.cities";
  static final String ITEM_TYPE = "vnd.android.cursor.item/vnd.stay.cities";

  static String[] TABLE_COLUMNS = new String[0];
  static HashMap<String, String> columnMap = new HashMap<String, String>();

  static {
    columnMap.put(CITY_ID, CITY_ID);
    columnMap.put(MORE, MORE);
    columnMap.put(NAME, NAME);
    columnMap.put(TAGLINE, TAGLINE);
    columnMap.put(DESCRIPTION, DESCRIPTION);
    columnMap.put(URL, URL);
    columnMap.put(LATITUDE, LATITUDE);
    columnMap.put(LONGITUDE, LONGITUDE);
    columnMap.put(THUMBNAIL, THUMBNAIL);
    columnMap.put(IMAGE_URL, IMAGE_URL);
    columnMap.put(IMAGE_ID, IMAGE_ID);
    columnMap.put(SECONDARY_IMAGE_URL, SECONDARY_IMAGE_URL);
    columnMap.put(SECONDARY_IMAGE_ID, SECONDARY_IMAGE_ID);
    columnMap.put(CONTINENT, CONTINENT);
    columnMap.put(NORTH, NORTH);
    columnMap.put(SOUTH, SOUTH);
    columnMap.put(EAST, EAST);
    columnMap.put(WEST, WEST);
    columnMap.put(AREA_NORTH, AREA_NORTH);
    columnMap.put(AREA_SOUTH, AREA_SOUTH);
    columnMap.put(AREA_EAST, AREA_EAST);
    columnMap.put(AREA_WEST, AREA_WEST);
    columnMap.put(OFFLINE_MAP, OFFLINE_MAP);
    columnMap.put(GUIDE_IDS, GUIDE_IDS);
    columnMap.put(HASH_CODE, HASH_CODE);
    columnMap.put(IMAGE_IDS, IMAGE_IDS);
    columnMap.put(AREAS, AREAS);
    columnMap.put(FACET_TERM_IDS, FACET_TERM_IDS);
    columnMap.put(POPULAR_SEARCHES, POPULAR_SEARCHES);
    columnMap.put(GUIDE_GROUPING_IDS, GUIDE_GROUPING_IDS);
    // The array is built from the HashMap key set, so its order follows the map's iteration, not
    // the declaration order above.
    TABLE_COLUMNS = columnMap.keySet().toArray(TABLE_COLUMNS);
  }

  static void onCreate(SQLiteDatabase db) {

    // Every column is TEXT, including coordinates and bounds, so numeric values round-trip as
    // strings. The UNIQUE constraint on city_id allows at most one row per non-null ID.
    String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
        CITY_ID + " TEXT UNIQUE, " +
        MORE + " TEXT, " +
          NAME + " TEXT, " +
        TAGLINE + " TEXT, " +
        DESCRIPTION + " TEXT, " +
        URL + " TEXT, " +
        LATITUDE + " TEXT, " +
        LONGITUDE + " TEXT, " +
        THUMBNAIL + " TEXT, " +
        IMAGE_URL + " TEXT, " +
        IMAGE_ID + " TEXT, " +
        SECONDARY_IMAGE_URL + " TEXT, " +
        SECONDARY_IMAGE_ID + " TEXT, " +
        CONTINENT + " TEXT, " +
        NORTH + " TEXT, " +
        SOUTH + " TEXT, " +
        EAST + " TEXT, " +
        WEST + " TEXT, " +
        AREA_NORTH + " TEXT, " +
        AREA_SOUTH + " TEXT, " +
        AREA_EAST + " TEXT, " +
        AREA_WEST + " TEXT, " +
        OFFLINE_MAP + " TEXT, " +
        GUIDE_IDS + " TEXT, " +
        HASH_CODE + " TEXT, " +
        AREAS + " TEXT, " +
        IMAGE_IDS + " TEXT, " +
        FACET_TERM_IDS + " TEXT, " +
        POPULAR_SEARCHES + " TEXT, " +
        GUIDE_GROUPING_IDS + " TEXT " +
        ");";
    db.execSQL(CREATE_TABLE);
  }

  /**
   * Reads every column of the current row. The six list-valued columns are split back into lists
   * with getList. The caller positions and closes the cursor.
   */
  private static CityModel load(Cursor cursor) {

    CityModel city = new CityModel();

    city.setID(getString(cursor, CITY_ID));
    city.setMore(getString(cursor, MORE));
    city.setName(getString(cursor, NAME));
    city.setTagline(getString(cursor, TAGLINE));
    city.setDescription(getString(cursor, DESCRIPTION));
    city.setUrl(getString(cursor, URL));
    city.setLatitude(getString(cursor, LATITUDE));
    city.setLongitude(getString(cursor, LONGITUDE));
    city.setThumbnail(getString(cursor, THUMBNAIL));
    city.setImage(getString(cursor, IMAGE_URL));
    city.setImageID(getString(cursor, IMAGE_ID));
    city.setSecondaryImage(getString(cursor, SECONDARY_IMAGE_URL));
    city.setSecondaryImageID(getString(cursor, SECONDARY_IMAGE_ID));
    city.setContinent(getString(cursor, CONTINENT));
    city.setNorth(getString(cursor, NORTH));
    city.setSouth(getString(cursor, SOUTH));
    city.setEast(getString(cursor, EAST));
    city.setWest(getString(cursor, WEST));
    city.setAreaNorth(getString(cursor, AREA_NORTH));
    city.setAreaSouth(getString(cursor, AREA_SOUTH));
    city.setAreaEast(getString(cursor, AREA_EAST));
    city.setAreaWest(getString(cursor, AREA_WEST));
    city.setOfflineMap(getString(cursor, OFFLINE_MAP));
    city.setGuideIDs(getList(getString(cursor, GUIDE_IDS)));
    city.setHashCode(getString(cursor, HASH_CODE));
    city.setImageIDs(getList(getString(cursor, IMAGE_IDS)));
    city.setAreas(getList(getString(cursor, AREAS)));
    city.setFacetTermIDs(getList(getString(cursor, FACET_TERM_IDS)));
    city.setPopularSearches(getList(getString(cursor, POPULAR_SEARCHES)));
    city.setGuideGroupingIDs(getList(getString(cursor, GUIDE_GROUPING_IDS)));

    return city;
  }

  /**
   * The ID is passed apart from values so that a caller can select a row by an ID that is not in
   * values, as updateGuideGroupingID does.
   */
  private static long save(DatabaseHelper db, String id, ContentValues values) {
    return db.insertOrUpdate(TABLE_NAME, values, CITY_ID + " = ?", new String[] { id });
  }

  /**
   * Only the first matching row is read; null is returned when no row has this ID.
   */
  static CityModel load(DatabaseHelper db, String city) {
    CityModel model = null;

    Cursor cursor = db.query(TABLE_NAME, null, CITY_ID + " = ?", new String[] { city }, null, null);
    if (cursor != null && cursor.moveToFirst()) {
      model = load(cursor);
    }
    cursor.close();

    return model;
  }

  /**
   * Returns what the helper's delete reports for rows whose city_id equals the given ID.
   */
  static int delete(DatabaseHelper db, String city) {
    return db.delete(TABLE_NAME, CITY_ID + " = ?", new String[] {city});
  }

  /**
   * One query per ID. IDs without a row add null entries, so the result has the same size and
   * order as ids.
   */
  static List<CityModel> load(DatabaseHelper db, List<String> ids) {
    List<CityModel> cities = new ArrayList<CityModel>();
    for (String id : ids) {
      CityModel city = load(db, id);
      cities.add(city);
    }
    return cities;
  }

  /**
   * Keyed by each row's city_id. An empty table yields an empty map.
   */
  static Map<String, CityModel> getCities(DatabaseHelper db) {
    Map<String, CityModel> cities = new HashMap<String, CityModel>();
    Cursor c = db.query(TABLE_NAME, null, null, null, null, null);

    while (c != null && c.moveToNext()) {
      CityModel city = load(c);
      cities.put(city.getID(), city);
    }
    c.close();

    return cities;
  }

  /**
   * Scalar keys are copied with putString. A list field is written only when the map holds it, so
   * an absent list leaves that column out of values. For example, Guides holding two IDs becomes
   * one string built by getSeparatedString in GUIDE_IDS, and getList splits it again on load.
   */
  private static ContentValues getValues(Map<String, Object> map) {
    ContentValues values = new ContentValues();

    putString(values, CITY_ID, map, "ID");
    putString(values, MORE, map, "More");
    putString(values, NAME, map, "Name");
    putString(values, TAGLINE, map, "Tagline");
    putString(values, DESCRIPTION, map, "Description");
    putString(values, URL, map, "Url");
    putString(values, LATITUDE, map, "Latitude");
    putString(values, LONGITUDE, map, "Longitude");
    putString(values, THUMBNAIL, map, "Thumbnail");
    putString(values, IMAGE_URL, map, "Image");
    putString(values, IMAGE_ID, map, "ImageID");
    putString(values, SECONDARY_IMAGE_URL, map, "SecondaryImage");
    putString(values, SECONDARY_IMAGE_ID, map, "SecondaryImageID");
    putString(values, CONTINENT, map, "Continent");
    putString(values, NORTH, map, "North");
    putString(values, SOUTH, map, "South");
    putString(values, EAST, map, "East");
    putString(values, WEST, map, "West");
    putString(values, AREA_NORTH, map, "AreaNorth");
    putString(values, AREA_SOUTH, map, "AreaSouth");
    putString(values, AREA_EAST, map, "AreaEast");
    putString(values, AREA_WEST, map, "AreaWest");
    putString(values, OFFLINE_MAP, map, "OfflineMap");

    List<Object> ids = getListFromMap(map, "Guides");
    if (ids != null ) values.put(GUIDE_IDS, getSeparatedString(ids));
    putString(values, HASH_CODE, map, "HashCode");
    List<Object> imgs = getListFromMap(map, "Images");
    if (imgs != null) values.put(IMAGE_IDS, getSeparatedString(imgs));
    List<Object> areas = getListFromMap(map, "Areas");
    if (areas != null) values.put(AREAS, getSeparatedString(areas));
    List<Object> facetTerms = getListFromMap(map, "FacetTerms");
    if (facetTerms != null) values.put(FACET_TERM_IDS, getSeparatedString(facetTerms));
    List<Object> popularSearches = getListFromMap(map, "PopularSearches");
    if (popularSearches != null) {
      values.put(POPULAR_SEARCHES, getSeparatedString(popularSearches));
    }
    List<Object> guideGroupingIDs = getListFromMap(map, "GuideGrouping");
    if (guideGroupingIDs != null) {
      values.put(GUIDE_GROUPING_IDS, getSeparatedString(guideGroupingIDs));
    }

    return values;
  }

  /**
   * The map's own ID selects the row; a map without ID gives a null selection argument.
   */
  public static long save(DatabaseHelper db, Map<String, Object> map) {
    ContentValues values = getValues(map);
    String id = values.getAsString(CITY_ID);
    return save(db, id, values);
  }

  private static ContentValues[] getValuesArray(List<Object> array) {
    List<ContentValues> allValues = new ArrayList<ContentValues>();
    // Drains the caller's list from the front, so the list is empty on return. An element that is
    // not a Map makes the cast throw ClassCastException.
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
  static long saveArray(DatabaseHelper db, List<Object> array) {
    ContentValues[] values = getValuesArray(array);
    return db.bulkReplace(TABLE_NAME, TABLE_COLUMNS, values);
  }

  /**
   * True when at least one row has this ID; the row's contents are not checked. A null cursor
   * counts as not available.
   */
  static boolean isAvailableOffline(DatabaseHelper db, String cityID) {
    boolean result = false;
    Cursor cursor = db.query(TABLE_NAME, null, CITY_ID + " = ?", new String[] { cityID }, null, null);
    if (cursor != null && cursor.moveToFirst()) {
      result = true;
    }
    if (cursor != null) cursor.close();
    return result;
  }

  /**
   * Unlike load(db, ids), this skips IDs without a row, so the result can be shorter than cityIDs.
   * For example, IDs "a", "b" and "c" with only "b" stored return one model.
   */
  static List<CityModel> loadOffline(DatabaseHelper db, List<String> cityIDs) {
    List<CityModel> cities = new ArrayList<CityModel>();
    for (String id : cityIDs) {
      Cursor cursor = db.query(TABLE_NAME, null, CITY_ID + " = ?", new String[] { id }, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        cities.add(load(cursor));
      }
      if (cursor != null) cursor.close();
    }
    return cities;
  }

  static String loadField(DatabaseHelper db, String cityID, String fieldID) {
    // Delegates to the five-argument loadField with this table and its city_id key column, so the
    // lookup matches on the city ID.
    return loadField(db, TABLE_NAME, CITY_ID, cityID, fieldID);
  }

  public static void updateGuideGroupingID(DatabaseHelper dbHelper, String cityID, Map<String, Object> map) {
    // A null or empty map is ignored. Otherwise the map is converted like a full city map and
    // written to the row selected by cityID, not by any ID the map holds.
    if (map != null && map.size() > 0) {
      ContentValues values = getValues(map);
      save(dbHelper, cityID, values);
    }
  }

}
