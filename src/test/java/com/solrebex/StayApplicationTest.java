package com.solrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import com.obnolin.mapkit.FasterMapView;
import com.obnolin.mapkit.dataproviders.FIDataProvider;
import com.obnolin.mapkit.dataproviders.FIOfflineDataProvider;
import com.obnolin.mapkit.dataproviders.FIOnlineDataProvider;
import com.solrebex.http.DownloadAndStore;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The city map (jobs 24, 25): the downloaded database when there is one, else the map server; drawn by the Canvas back end. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StayApplicationTest extends ServerTest {
    private final StayApplication app = (StayApplication) RuntimeEnvironment.getApplication();

    /** Downloads the city's map database as MapsDownloader does. */
    public static void download(String city) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor(new DownloadAndStore.HttpThreadFactory(new DefaultHttpClient()));
        DownloadAndStore task = new DownloadAndStore("http://127.0.0.1:18081/offline/inmap_" + city + ".db",
                RuntimeEnvironment.getApplication().getDatabasePath("inmap_" + city + ".db").getAbsolutePath());
        executor.submit(task).get();
        executor.shutdown();
        assertTrue(task.isSuccess());
    }

    /** Shows the provider's map around the point on a Canvas-drawn map view; returns the pixels that are not ground. */
    private int drawn(FIDataProvider provider, double lat, double lon) {
        FasterMapView.FasterMapViewConfig config = new FasterMapView.FasterMapViewConfig();
        config.renderer = FasterMapView.FasterMapViewConfig.FIRendererType.RENDERER_2D_CANVAS;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FasterMapView map = new FasterMapView(activity, config);
        activity.setContentView(map);
        shadowOf(Looper.getMainLooper()).idle();
        map.addDataProvider(provider);
        map.onResume();
        map.setPosition(lat, lon);
        map.setScale(1.0 / 5000);
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        int[] result = new int[1];
        waitFor("the map drawn", () -> {
            map.draw(new Canvas(bitmap));
            Map<Integer, Integer> colours = new HashMap<>();
            for (int y = 0; y < bitmap.getHeight(); y += 2) {
                for (int x = 0; x < bitmap.getWidth(); x += 2) colours.merge(bitmap.getPixel(x, y), 1, Integer::sum);
            }
            result[0] = colours.values().stream().mapToInt(Integer::intValue).sum() - colours.values().stream().mapToInt(Integer::intValue).max().getAsInt();
            return colours.size() > 5 && result[0] > 3000;
        });
        map.onPause();
        return result[0];
    }

    @Test
    public void downloadedCityMapIsDrawnOffline() throws Exception {
        assertFalse(app.isMapProviderOffline("1"));
        download("1");
        assertTrue(app.isMapProviderOffline("1"));
        FIDataProvider provider = app.getMapProviderBlocking("1");
        assertTrue(provider instanceof FIOfflineDataProvider);
        drawn(provider, 51.20885, 3.2247);
    }

    @Test
    public void cityMapIsDrawnFromTheServer() {
        FIDataProvider provider = app.getMapProviderBlocking("2");
        assertTrue(provider instanceof FIOnlineDataProvider);
        assertSame(provider, app.getMapProviderBlocking("1"));
        drawn(provider, 47.7985, 13.047);
    }

    @Test
    public void damagedDatabaseIsRefused() throws Exception {
        try (FileOutputStream out = new FileOutputStream(app.getDatabasePath("inmap_2.db"))) {
            out.write("not a map".getBytes());
        }
        assertTrue(app.isMapProviderOffline("2"));
        try {
            app.getMapProviderBlocking("2");
            fail("a damaged map opened");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
