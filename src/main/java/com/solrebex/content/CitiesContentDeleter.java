/*
 * Removes the offline copy of one or more cities on a background thread. For each city ID it drops
 * the city's database data, marks the cached CityModel as not available offline, deletes the image
 * folder under the download path and deletes the city's map database file. ALL_CITIES_FETCHING is
 * broadcast before the work and ALL_CITIES_CHANGED after it, and a toast confirms completion on
 * the UI thread.
 */
package com.solrebex.content;

import android.os.AsyncTask;
import android.widget.Toast;

import com.obnolin.mapkit.dataproviders.FIDPCreator;
import com.solrebex.FileUtils;
import com.solrebex.StayApplication;
import com.solrebex.Utils;
import com.solrebex.models.CityModel;

import java.io.File;
import java.io.IOException;

/**
 * Class to asynchronously delete offline city data
 */
class CitiesContentDeleter extends AsyncTask<String, Void, Void> {

    private final ContentManager mContentManager;

    CitiesContentDeleter(ContentManager manager) {
        mContentManager = manager;
    }

    @Override
    protected Void doInBackground(String... cityIDs) {

        mContentManager.getCacheManager().broadcastChange("com.solrebex.content.ALL_CITIES_FETCHING", mContentManager.getUserID());

        String rootPath = StayApplication.downloadPath();
        for (String cityID : cityIDs) {
            Utils.d("ContentManager", "starting database delete....");
            //Clear all data from local and in-memory database
            mContentManager.getDatabaseManager().dropCity(cityID);
            CityModel city = mContentManager.getCacheManager().getCity(cityID);
            // The city may not be cached; only a cached instance gets its offline flag cleared.
            if (null != city) {
                city.setAvailableOffline(false);
            }
            Utils.d("ContentManager", "stopping database delete....");

            Utils.d("ContentManager", "starting images delete....");
            //empty image directory
            File imageDirectory = new File(rootPath + "/" + cityID + "/");

            // Errors and IO failures while deleting images are only logged, so the map file and
            // the remaining cities are still processed.
            try {
                FileUtils.deleteDirectory(imageDirectory);
            } catch (Error e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Utils.d("ContentManager", "stopping images delete....");

            Utils.d("ContentManager", "starting map delete....");
            //delete inmap db file
            FIDPCreator.deleteDB(mContentManager.getContext(), "inmap_" + cityID + ".db");
            Utils.d("ContentManager", "stopping map delete....");
        }

        //broadcast cities changed
        mContentManager.getCacheManager().broadcastChange("com.solrebex.content.ALL_CITIES_CHANGED", ContentManager.getInstance().getUserID());

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        Toast.makeText(mContentManager.getContext(), "Offline data deleted", Toast.LENGTH_SHORT).show();
    }
}
