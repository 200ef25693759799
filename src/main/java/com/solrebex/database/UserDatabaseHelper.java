/*
 * A DatabaseHelper subtype for the user database, adding nothing beyond construction.
 */
package com.solrebex.database;

import android.content.Context;

public class UserDatabaseHelper extends DatabaseHelper
{     
    UserDatabaseHelper(Context context, String name) 
    {
        super(context, name);
    }    
}
