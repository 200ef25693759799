/*
 * Fetches the category list over HTTP and stores every parsed map whose "Class" is "Category".
 * download() owns the HTTP entity: it streams the entity's content into parseAndSave, which
 * collects the category maps during a streaming parse and then hands the whole list to the
 * database manager for the given helper. Errors from the request or the parse reach the caller.
 */
package com.solrebex.database;

import com.solrebex.Utils;
import com.solrebex.api.StayApiBase;
import com.solrebex.content.ContentManager;
import com.solrebex.models.Parser;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;

/**
 * Downloads Categories.
 * 
 */
class CategoriesDownloader {

  private Downloader.DownloaderData mThat = null;
  private DatabaseHelper mDatabaseHelper = null;

  CategoriesDownloader(Downloader.DownloaderData that, DatabaseHelper databaseHelper) {
    mThat = that;
    mDatabaseHelper = databaseHelper;
  }

  void download() throws ClientProtocolException, IOException {
    HttpEntity entity = mThat.http.get(StayApiBase.STAY_API_CATEGORY_URL, null);
    try {
      parseAndSave(entity.getContent());
    } finally {
      // Reached whether or not parsing and queuing the save complete without throwing.
      entity.consumeContent();
    }
    // Logged only when the request, the parse and the hand-off all return without throwing.
    Utils.d("Downloader", "categories download success");
  }

  private void parseAndSave(InputStream inputStream) throws EOFException, IllegalStateException, IOException {
    final List<Object> categories = new ArrayList<Object>();
    Parser.parse(inputStream, new Parser.StructureHandler() {

      @Override
      public Object onMapComplete(Stack<Parser.State> parseStack, Map<String, Object> map) {
        // Maps lacking Class or ID are returned whole; any map with both is reduced to its ID, and
        // Category maps are also kept in the list for saving.
        Object o;
        Object cls = map.get("Class");
        Object id = map.get("ID");
        if (cls == null || id == null) {
          o = map;
        } else if (cls.equals("Category")) {
          categories.add(map);
          o = id;
        } else {
          o = id;
        }

        return o;
      }
    });

    // Runs only after the whole stream has been parsed, so the list passed on holds every Category
    // map found; an empty response passes an empty list.
    ContentManager.getInstance().getDatabaseManager().storeCategoryListAsync(mDatabaseHelper, categories);
  }

}
