package com.solrebex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.apiserver.StayApiServer;
import stubs.mapserver.MapServer;

/** Base of the tests that talk to the stand-in servers: a fresh API and map server on this machine for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected StayApiServer api;
    protected MapServer maps;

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
