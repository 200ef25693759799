package com.solrebex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.solrebex.content.ContentManager;
import com.solrebex.notifications.CityDownloadNotification;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.apiserver.StayApiServer;
import stubs.mapserver.MapServer;

/**
 * Base of the tests that talk to the stand-in servers: a fresh API and map server on this machine for each test.
 * Robolectric makes a new application for each test, but the support library's LocalBroadcastManager (and the
 * download notification) are process-wide singletons that would keep the first test's context and the receivers of
 * earlier tests' content managers: isolate() points it at this test's application, drops all receivers, and
 * registers this app's content manager again.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected StayApiServer api;
    protected MapServer maps;

    @Before
    public void isolate() throws Exception {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        for (Field f : LocalBroadcastManager.class.getDeclaredFields()) {
            f.setAccessible(true);
            if (f.getType() == Context.class) f.set(broadcasts, RuntimeEnvironment.getApplication());
            if (f.get(broadcasts) instanceof Map) ((Map<?, ?>) f.get(broadcasts)).clear();
            if (f.get(broadcasts) instanceof Collection) ((Collection<?>) f.get(broadcasts)).clear();
        }
        Field download = CityDownloadNotification.class.getDeclaredField("singleton");
        download.setAccessible(true);
        download.set(null, null);
        Field instance = ContentManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Method register = ContentManager.class.getDeclaredMethod("registerReceiver");
        register.setAccessible(true);
        register.invoke(instance.get(null));
    }

    @Before
    public void startServers() throws Exception {
        api = StayApiServer.start(StayApiServer.DEFAULT_PORT);
        maps = MapServer.start(MapServer.DEFAULT_PORT);
    }

    @After
    public void stopServers() {
        api.stop();
        maps.stop();
    }

    /** Runs the main looper (and its clock, which Picasso's delivery waits on) until the condition holds (async callbacks arrive through it), 20 s at most. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
