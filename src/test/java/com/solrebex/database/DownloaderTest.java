/*
 * Downloads cities for offline use and checks what follows: the start, progress and done
 * broadcasts, the notification, the city in the local database, its image directory and offline
 * map, a re-download flagged as an update after the server copy changes, cancelling a second city,
 * and deleting the first. The second test cuts the network after a download and checks that the
 * city list, city, guide and place details, searches and find are served from the local databases.
 */
package com.solrebex.database;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.solrebex.AppData;
import com.solrebex.ServerTest;
import com.solrebex.StayApplication;
import com.solrebex.api.FindApi;
import com.solrebex.content.ContentCacheManager;
import com.solrebex.content.ContentManager;
import com.solrebex.models.HotelModel;
import com.solrebex.models.PlaceModel;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Downloading a city for offline use (progress notification, cancel, delete), and using it offline. */
public class DownloaderTest extends ServerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void downloadCancelAndDeleteACity() {
        ContentManager cm = AppData.login("traveler@example.com");
        AppData rec = AppData.record(Downloader.DOWNLOAD_ACTION_START, Downloader.DOWNLOAD_ACTION_PROGRESS,
                Downloader.DOWNLOAD_ACTION_DONE, Downloader.DOWNLOAD_ACTION_CANCELED);
        AppData.download("1");
        // AppData.download returns after the download, so the recorder already holds every
        // broadcast; the last progress value must reach 100.
        assertEquals("1", rec.last(Downloader.DOWNLOAD_ACTION_START).getStringExtra("com.solrebex.downloader.CITY_ID"));
        assertTrue(rec.count(Downloader.DOWNLOAD_ACTION_PROGRESS) > 0);
        assertEquals(100, rec.last(Downloader.DOWNLOAD_ACTION_PROGRESS).getIntExtra(Downloader.DOWNLOAD_PROGRESS_VALUE, 0));
        // The default of true makes a missing extra fail, and a first download must not be an
        // update.
        assertFalse(rec.last(Downloader.DOWNLOAD_ACTION_DONE)
                .getBooleanExtra("com.solrebex.downloader.DOWNLOAD_WAS_AN_UPDATE", true));
        assertTrue(cm.isCityAvailableOffline("1"));
        assertFalse(cm.isDownloadingCity("1"));
        assertEquals("Brugge", cm.getDatabaseManager().getCityBlocking("1").getName());
        assertTrue(((StayApplication) app).isMapProviderOffline("1"));
        // The images sit in a directory named by the city id under downloadPath; it must be
        // non-empty here and gone after deletion.
        File images = new File(StayApplication.downloadPath() + "1");
        assertTrue(images.list().length > 0);
        // The notification is looked up by tag CityDownloadNotification and id 1, and its title
        // must name the city.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("CityDownloadNotification", 1);
        assertNotNull(shown);
        assertTrue(shadowOf(shown).getContentTitle().toString().contains("Brugge"));

        // the city changes on the server (a new rating changes its hash): the list flags it, and the download updates it
        AppData edits = AppData.record(ContentManager.CONTENT_EDITS_SUCCESS, ContentManager.CONTENT_ALL_CITIES_CHANGED);
        // Rating place 205 changes the city's hash on the server; the test waits for the second
        // success broadcast before refetching the list.
        cm.saveUserRating("1", cm.getDatabaseManager().getPlaceBlocking("1", "205"), "5", "Great view");
        edits.await(ContentManager.CONTENT_EDITS_SUCCESS, 2);
        cm.fetchAllCities(null);
        edits.await(ContentManager.CONTENT_ALL_CITIES_CHANGED);
        // Back-dates the offline timestamp by 31 days (31 × 86,400,000 ms), so the check below
        // runs with an old download and the new hash from the list.
        app.getSharedPreferences("StayPreferences", 0).edit().putLong(
                ContentManager.PREFERENCES_CITY_OFFLINED_TIMESTAMP_PREFIX + "1", System.currentTimeMillis() - 31L * 86400000L).commit();
        assertTrue(cm.doesCityAvailableOfflineNeedSyncing("1"));
        cm.downloadCity("1");
        // The recorder's second DONE comes from this re-download and must carry the update flag.
        assertTrue(rec.await(Downloader.DOWNLOAD_ACTION_DONE, 2)
                .getBooleanExtra("com.solrebex.downloader.DOWNLOAD_WAS_AN_UPDATE", false));
        assertFalse(cm.doesCityAvailableOfflineNeedSyncing("1"));

        cm.downloadCity("2");
        // Waits for the third START (city 1 twice, then city 2) so the cancel hits a running
        // download; cancelDownload must return true.
        rec.await(Downloader.DOWNLOAD_ACTION_START, 3);
        assertTrue(cm.cancelDownload("2"));
        assertEquals("2", rec.await(Downloader.DOWNLOAD_ACTION_CANCELED).getStringExtra("com.solrebex.downloader.CITY_ID"));
        // The downloading state clears asynchronously after the cancel broadcast, hence the poll.
        waitFor("the canceled city dropped", () -> !cm.isDownloadingCity("2"));
        assertFalse(cm.isCityAvailableOffline("2"));

        // Removal is asynchronous: the offline flag goes first, then the image directory and the
        // offline map are polled for.
        cm.removeOfflineCity("1");
        waitFor("the city deleted", () -> !cm.isCityAvailableOffline("1"));
        waitFor("its files deleted", () -> !images.exists() && !((StayApplication) app).isMapProviderOffline("1"));
    }

    @Test
    public void useADownloadedCityOffline() {
        ContentManager cm = AppData.login("traveler@example.com");
        AppData.download("1");
        // The network is cut after the download, so each fetch below must be answered from the
        // local databases.
        AppData.network(false);
        AppData rec = AppData.record(ContentManager.CONTENT_CITY_CHANGED, ContentManager.CONTENT_GUIDE_CHANGED,
                ContentManager.CONTENT_PLACE_CHANGED, ContentManager.CONTENT_GUIDE_SEARCH_RESULTS_CHANGED,
                ContentManager.CONTENT_ALL_CITIES_CHANGED, ContentManager.CONTENT_PLACE_SEARCH_RESULTS_CHANGED);
        cm.fetchAllCities(null);
        rec.await(ContentManager.CONTENT_ALL_CITIES_CHANGED);
        // Both cities are still listed offline, though only city 1 was downloaded.
        assertEquals(2, cm.getCacheManager().getAllCities().size());
        cm.fetchCityDetails("1");
        rec.await(ContentManager.CONTENT_CITY_CHANGED);
        assertEquals(2, cm.getCacheManager().getPartialGuidesForCity("1", ContentCacheManager.GuideCache.FEATURED).size());
        cm.fetchGuideDetails("1", "101", true, false);
        Intent guide = rec.await(ContentManager.CONTENT_GUIDE_CHANGED);
        assertEquals("101", guide.getStringExtra(ContentManager.CONTENT_ID));
        assertEquals("Brugge classics", cm.getCacheManager()
                .getCompleteGuide("101", ContentCacheManager.GuideCache.FEATURED).getTitle());
        cm.fetchCityPlace("1", "204", "Hotel");
        assertEquals("204", rec.await(ContentManager.CONTENT_PLACE_CHANGED).getStringExtra(ContentManager.CONTENT_ID));
        // The hotel's room info, facilities, amenities and policies read from the offline copy
        // must match the server's.
        HotelModel hotel = (HotelModel) cm.getCacheManager().getPlace("204"); // as the server has it
        assertEquals("Casa Brugge Hotel", hotel.getName());
        assertEquals("24 rooms", hotel.getRoomInfo());
        assertEquals(List.of("Pool", "Terrace"), hotel.getFacilities());
        assertEquals(List.of("Wifi", "Breakfast"), hotel.getAmenities());
        assertEquals(List.of("No smoking"), hotel.getPolicies());
        // A null screen is accepted here, and category 5 gives the same ordered sights as the
        // online search.
        cm.searchCityPlacesCompact(null, "1", null, "5", false, "sights", null, null, null);
        rec.await(ContentManager.CONTENT_PLACE_SEARCH_RESULTS_CHANGED);
        List<String> sights = new ArrayList<>();
        for (PlaceModel place : cm.getCacheManager().getPlaceSearchResults()) sights.add(place.getID());
        assertEquals(List.of("205", "206"), sights);
        // the search screen's find: places and guides from the city database, streets from the map database
        AppData found = AppData.record(ContentManager.CONTENT_FIND_RESULTS_CHANGED);
        // One find over several types yields three FIND_RESULTS_CHANGED broadcasts, so the poll
        // waits for all three before reading the street.
        cm.find(Robolectric.buildActivity(Activity.class).get(), "1", "Steenstraat", new FindApi.Type[] {
                FindApi.Type.PLACES, FindApi.Type.ADDRESSES, FindApi.Type.GUIDES, FindApi.Type.TOP }, false, null);
        waitFor("the street found and shown", () -> found.count(ContentManager.CONTENT_FIND_RESULTS_CHANGED) == 3);
        assertEquals("Steenstraat", cm.getCacheManager().getAddressFindResults(10).get(0).getName());
        cm.searchCityGuides(null, "1", "beer", false);
        rec.await(ContentManager.CONTENT_GUIDE_SEARCH_RESULTS_CHANGED);
        assertEquals("102", cm.getCacheManager().getGuideSearchResults().get(0).getID());
    }
}
