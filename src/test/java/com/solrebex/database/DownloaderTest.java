package com.solrebex.database;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.solrebex.AppData;
import com.solrebex.ServerTest;
import com.solrebex.StayApplication;
import com.solrebex.content.ContentCacheManager;
import com.solrebex.content.ContentManager;
import java.io.File;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 18 (download a city for offline use, progress notification, cancel, delete) and job 19 (use it offline). */
public class DownloaderTest extends ServerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void job18_downloadCancelAndDeleteACity() {
        ContentManager cm = AppData.login("traveler@example.com");
        AppData rec = AppData.record(Downloader.DOWNLOAD_ACTION_START, Downloader.DOWNLOAD_ACTION_PROGRESS,
                Downloader.DOWNLOAD_ACTION_DONE, Downloader.DOWNLOAD_ACTION_CANCELED);
        AppData.download("1");
        assertEquals("1", rec.last(Downloader.DOWNLOAD_ACTION_START).getStringExtra("com.solrebex.downloader.CITY_ID"));
        assertTrue(rec.count(Downloader.DOWNLOAD_ACTION_PROGRESS) > 0);
        assertFalse(rec.last(Downloader.DOWNLOAD_ACTION_DONE)
                .getBooleanExtra("com.solrebex.downloader.DOWNLOAD_WAS_AN_UPDATE", true));
        assertTrue(cm.isCityAvailableOffline("1"));
        assertFalse(cm.isDownloadingCity("1"));
        assertEquals("Brugge", cm.getDatabaseManager().getCityBlocking("1").getName());
        assertTrue(((StayApplication) app).isMapProviderOffline("1"));
        File images = new File(StayApplication.downloadPath() + "1");
        assertTrue(images.list().length > 0);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("CityDownloadNotification", 1);
        assertNotNull(shown);
        assertTrue(shadowOf(shown).getContentTitle().toString().contains("Brugge"));

        cm.downloadCity("2");
        rec.await(Downloader.DOWNLOAD_ACTION_START, 2);
        assertTrue(cm.cancelDownload("2"));
        assertEquals("2", rec.await(Downloader.DOWNLOAD_ACTION_CANCELED).getStringExtra("com.solrebex.downloader.CITY_ID"));
        waitFor("the canceled city dropped", () -> !cm.isDownloadingCity("2"));
        assertFalse(cm.isCityAvailableOffline("2"));

        cm.removeOfflineCity("1");
        waitFor("the city deleted", () -> !cm.isCityAvailableOffline("1"));
        waitFor("its files deleted", () -> !images.exists() && !((StayApplication) app).isMapProviderOffline("1"));
    }

    @Test
    public void job19_useADownloadedCityOffline() {
        ContentManager cm = AppData.login("traveler@example.com");
        AppData.download("1");
        AppData.network(false);
        AppData rec = AppData.record(ContentManager.CONTENT_CITY_CHANGED, ContentManager.CONTENT_GUIDE_CHANGED,
                ContentManager.CONTENT_PLACE_CHANGED, ContentManager.CONTENT_GUIDE_SEARCH_RESULTS_CHANGED,
                ContentManager.CONTENT_ALL_CITIES_CHANGED);
        cm.fetchAllCities(null);
        rec.await(ContentManager.CONTENT_ALL_CITIES_CHANGED);
        assertEquals(2, cm.getCacheManager().getAllCities().size());
        cm.fetchCityDetails("1");
        rec.await(ContentManager.CONTENT_CITY_CHANGED);
        assertEquals(2, cm.getCacheManager().getPartialGuidesForCity("1", ContentCacheManager.GuideCache.FEATURED).size());
        cm.fetchGuideDetails("1", "101", true, false);
        Intent guide = rec.await(ContentManager.CONTENT_GUIDE_CHANGED);
        assertEquals("101", guide.getStringExtra(ContentManager.CONTENT_ID));
        assertEquals("Brugge classics", cm.getCacheManager()
                .getCompleteGuide("101", ContentCacheManager.GuideCache.FEATURED).getTitle());
        cm.fetchCityPlace("1", "201", "Venue");
        assertEquals("201", rec.await(ContentManager.CONTENT_PLACE_CHANGED).getStringExtra(ContentManager.CONTENT_ID));
        assertNotNull(cm.getCacheManager().getPlace("201").getName());
        cm.searchCityGuides(null, "1", "beer", false);
        rec.await(ContentManager.CONTENT_GUIDE_SEARCH_RESULTS_CHANGED);
        assertEquals("102", cm.getCacheManager().getGuideSearchResults().get(0).getID());
    }
}
