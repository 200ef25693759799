/*
 * Holds the shared map helpers and the tests of how a city's map is chosen. download fetches a
 * city database, canvasMap builds a Canvas-rendered view on a fresh activity, and drawUntil
 * redraws into a bitmap until a condition on its sampled colours holds. The tests in the other
 * packages rely on all three. Here, a downloaded database yields the offline provider. Without
 * one, the online provider is used, shared by both cities, and it fills a SQLite tile cache. A
 * database file of junk is refused when it is opened.
 */
package com.solrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import com.obnolin.mapkit.FasterMapView;
import com.obnolin.mapkit.dataproviders.FIDataProvider;
import com.obnolin.mapkit.dataproviders.FIOfflineDataProvider;
import com.obnolin.mapkit.dataproviders.FIOnlineDataProvider;
import com.obnolin.mapkit.serverwrappers.FIAPIServer;
import com.obnolin.mapkit.serverwrappers.RequestSigner;
import com.solrebex.http.DownloadAndStore;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The city map: the downloaded database when there is one, else the map server and its tile cache; drawn by the Canvas back end. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StayApplicationTest extends ServerTest {
    private final StayApplication app = (StayApplication) RuntimeEnvironment.getApplication();

    /** Downloads the city's map database as MapsDownloader does. */
    public static void download(String city) throws Exception {
        // The single worker thread comes from DownloadAndStore's HttpThreadFactory, given the HTTP
        // client the task uses.
        ExecutorService executor = Executors.newSingleThreadExecutor(new DownloadAndStore.HttpThreadFactory(new DefaultHttpClient()));
        DownloadAndStore task = new DownloadAndStore("http://127.0.0.1:18081/offline/inmap_" + city + ".db",
                RuntimeEnvironment.getApplication().getDatabasePath("inmap_" + city + ".db").getAbsolutePath());
        // get() blocks until the task ends and rethrows any exception it raised, wrapped in an
        // ExecutionException.
        executor.submit(task).get();
        executor.shutdown();
        // A normal return from get() only means the task ended, so success is read from the task
        // itself.
        assertTrue(task.isSuccess());
    }

    /** A map view drawn by the Canvas back end, at the point, on the provider's data. */
    public static FasterMapView canvasMap(FIDataProvider provider, double lat, double lon) {
        FasterMapView.FasterMapViewConfig config = new FasterMapView.FasterMapViewConfig();
        // The 2D Canvas renderer is the one that drawUntil's map.draw into a Bitmap goes through.
        config.renderer = FasterMapView.FasterMapViewConfig.FIRendererType.RENDERER_2D_CANVAS;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FasterMapView map = new FasterMapView(activity, config);
        activity.setContentView(map);
        // Runs the main-looper work posted by setup and setContentView before the provider,
        // position and scale are applied.
        shadowOf(Looper.getMainLooper()).idle();
        map.addDataProvider(provider);
        map.onResume();
        map.setPosition(lat, lon);
        map.setScale(1.0 / 5000);
        return map;
    }

    /** Draws the map until the condition holds for its pixel colours and counts. */
    public static void drawUntil(FasterMapView map, String what, Predicate<Map<Integer, Integer>> condition) {
        // Sized from the view's size after canvasMap. It is created once and redrawn on every
        // attempt.
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        waitFor(what, () -> {
            map.draw(new Canvas(bitmap));
            Map<Integer, Integer> colours = new HashMap<>();
            // Every second pixel is sampled in each direction, a quarter of the pixels in all.
            // Each ARGB colour maps to its number of samples, so a 720 x 1280 view gives 360 x 640
            // = 230400 samples.
            for (int y = 0; y < bitmap.getHeight(); y += 2) {
                for (int x = 0; x < bitmap.getWidth(); x += 2) colours.merge(bitmap.getPixel(x, y), 1, Integer::sum);
            }
            return condition.test(colours);
        });
    }

    /** Many colours, and many pixels off the ground colour: the city's areas, streets and labels. */
    private static void drawnCity(FIDataProvider provider, double lat, double lon) {
        // Total samples minus the commonest colour's count is the number of samples off the ground
        // colour. For example, 230400 samples with 226000 of ground leaves 4400, which passes the
        // > 3000 check.
        drawUntil(canvasMap(provider, lat, lon), "the city drawn", colours -> colours.size() > 5
                && colours.values().stream().mapToInt(Integer::intValue).sum() - Collections.max(colours.values()) > 3000);
    }

    @Test
    public void downloadedCityMapIsDrawnOffline() throws Exception {
        // No database exists yet, so the city counts as online.
        assertFalse(app.isMapProviderOffline("1"));
        download("1");
        assertTrue(app.isMapProviderOffline("1"));
        FIDataProvider provider = app.getMapProviderBlocking("1");
        assertTrue(provider instanceof FIOfflineDataProvider);
        drawnCity(provider, 51.20885, 3.2247);
    }

    @Test
    public void cityMapIsDrawnFromTheServer() {
        FIDataProvider provider = app.getMapProviderBlocking("2");
        assertTrue(provider instanceof FIOnlineDataProvider);
        // Without a database, both ids get one and the same online provider instance.
        assertSame(provider, app.getMapProviderBlocking("1"));
        drawnCity(provider, 47.7985, 13.047);
        // the tiles went into the tile cache
        String cache = RequestSigner.sign(app.getString(R.string.map_server_url) + FIAPIServer.API_SERVER_MAP_PATH);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(cache).getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertTrue(DatabaseUtils.queryNumEntries(db, "tiles") > 0);
        }
    }

    @Test
    public void damagedDatabaseIsRefused() throws Exception {
        // Writes bytes that cannot be a database to the file of city "2".
        try (FileOutputStream out = new FileOutputStream(app.getDatabasePath("inmap_2.db"))) {
            out.write("not a map".getBytes());
        }
        // The junk file is enough to make isMapProviderOffline return true. The damage shows up
        // only when the provider is opened.
        assertTrue(app.isMapProviderOffline("2"));
        try {
            app.getMapProviderBlocking("2");
            fail("a damaged map opened");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
