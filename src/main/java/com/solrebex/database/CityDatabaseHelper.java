package com.solrebex.database;

import android.content.Context;

/**
 * Database helper for city data.
 * 
 */
public class CityDatabaseHelper extends DatabaseHelper {

  /**
   * Only forwards the context and database name to DatabaseHelper.
   */
  CityDatabaseHelper(Context context, String name) {
    super(context,
        name);
  }

}
