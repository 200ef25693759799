/*
 * Downloads the data for the city whose ID is in the shared DownloaderData and routes each parsed
 * map by its "Class". City maps feed image and offline-map URLs into DownloaderData and are handed
 * to the database manager. Stay IDs are collected as guide IDs, and facet terms and guide
 * groupings are written to their tables at once. Image maps are buffered in mImages and flushed in
 * batches. After the parse, download() hands any images still buffered to the database manager.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

/**
 * Downloads data for a specific city.
 * 
 */
class CityDownloader {

  /**
   * Batch size for synchronous image writes: when the 200th buffered image arrives,
   * ImageTable.save runs and the buffer is cleared, so at most 199 images remain for the final
   * hand-off in download().
   */
  static final int LIMIT = 200;

  private Downloader.DownloaderData mThat = null;
  private DatabaseHelper mDatabaseHelper = null;
  /**
   * Image maps not yet written, shared between the parse callbacks and download().
   */
  final List<Object> mImages = new ArrayList<Object>();
  /**
   * Image URLs seen since the last City map. A City map moves them into cityImageURLs, so images
   * parsed before it are attributed to that city; URLs added after the last City map stay here and
   * are not copied.
   */
  final Set<String> mUrls = new HashSet<String>();

  CityDownloader(Downloader.DownloaderData that, DatabaseHelper databaseHelper) {
    mThat = that;
    mDatabaseHelper = databaseHelper;
  }

  void download() throws ClientProtocolException, IOException {
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair("id", mThat.cityID));
    HttpEntity entity = mThat.http.get(StayApiBase.STAY_API_CITY_URL, params);
    try {
      parseAndSave(entity.getContent());
    } finally {
      entity.consumeContent();
    }
    // Store the images that were not saved during parsing.
    ContentManager.getInstance().getDatabaseManager().storeImageListAsync(mDatabaseHelper, mImages, mThat.cityID); 
    // Logged only when the request, the parse and both hand-offs return without throwing.
    Utils.d("Downloader", "city download success " + mThat.cityID);
  }

  private void parseAndSave(InputStream inputStream) throws EOFException, IllegalStateException, IOException {

    Parser.parse(inputStream, new Parser.StructureHandler() {

      @Override
      public Object onMapComplete(Stack<Parser.State> parseStack, Map<String, Object> map) {
        Object o;
        Object cls = map.get("Class");
        Object id = map.get("ID");
        // Maps without Class or ID that carry a Caption or Image key are buffered as images and
        // reduced to their ID, which may be null; any other such map is returned whole.
        if (cls == null || id == null) {
          if (map.containsKey("Caption")) {
            // An image
            mUrls.add((String)map.get("Image"));
            mImages.add(map);
            o = id;
          } else if (map.containsKey("Image")) {
            // An image without caption
            mUrls.add((String)map.get("Image"));
            mImages.add(map);
            o = id;
          } else {
            o = map;
          }
        } else if (cls.equals("City")) {
          // A key absent from the map adds null to the list.
          mThat.cityImageURLs.add((String)map.get("Thumbnail"));
          mThat.cityImageURLs.add((String)map.get("Image"));
          mThat.cityImageURLs.add((String)map.get("SecondaryImage"));
          mThat.cityImageURLs.addAll(mUrls);
          mUrls.clear();
          mThat.mapURLs.add((String)map.get("OfflineMap"));
          // The city row goes through the database manager, while facet terms and guide groupings
          // below are written straight to their tables inside the callback.
          ContentManager.getInstance().getDatabaseManager().storeCityAsync(mDatabaseHelper, map);
          o = id;
        } else if (cls.equals("Stay")) {
          // Guide IDs are collected in DownloaderData, not stored here.
          mThat.cityGuideIDs.add((String)id);
          o = id;
        } else if (cls.equals("Image")) {
          mUrls.add((String)map.get("Image"));
          mImages.add(map);
          if (mImages.size() >= LIMIT) {
            ImageTable.save(mDatabaseHelper, mImages, mThat.cityID);
            mImages.clear();
          }
          o = id;
        } else if(cls.equals("Area")) {
          // Areas are reduced to their Name rather than their ID.
          o = map.get("Name");
        } else if(cls.equals("FacetTerm")) {
          FacetTermTable.save(mDatabaseHelper, map);
          o = id;
        } else if(cls.equals("GuideGrouping")) {
          GuideGroupingTable.save(mDatabaseHelper, map);
          o = id;
        } else {
          o = id;
        }

        return o;
      }
    });
  }

}
