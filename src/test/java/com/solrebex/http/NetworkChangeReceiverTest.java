/*
 * Drives ContentManager.isSyncEnabled through the connectivity broadcast. Sync is on while the
 * network is up and off while it is down. When the API port instead answers every request with a
 * redirect, a connection change turns sync off, and the city list is then served from cities.json.
 * Once the real API server is back on the same port and another connection change arrives, sync is
 * on again and stays on after a city fetch.
 */
package com.solrebex.http;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import com.solrebex.AppData;
import com.solrebex.ServerTest;
import com.solrebex.content.ContentManager;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import stubs.apiserver.StayApiServer;

/** The connection broadcast, and the walled-garden check that gates syncing. */
public class NetworkChangeReceiverTest extends ServerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends one CONNECTIVITY_ACTION broadcast and waits for the n-th detected and changed events
     * counted since the recorder was made, so n must be the number of broadcasts sent so far.
     */
    private void connectionChanged(AppData rec, int n) {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        rec.await(NetworkChangeReceiver.NETWORK_CONNECTION_DETECTED, n);
        rec.await(NetworkChangeReceiver.NETWORK_CONNECTION_CHANGED, n);
    }

    @Test
    public void walledGardenGatesSyncUntilTheNextConnection() throws Exception {
        ContentManager cm = ContentManager.getInstance();
        AppData rec = AppData.record(NetworkChangeReceiver.NETWORK_CONNECTION_DETECTED,
                NetworkChangeReceiver.NETWORK_CONNECTION_CHANGED, ContentManager.CONTENT_ALL_CITIES_CHANGED);
        rec.await(ContentManager.CONTENT_ALL_CITIES_CHANGED); // fetched at start, and kept in cities.json
        assertTrue(cm.isSyncEnabled(null, true));
        AppData.network(false);
        assertFalse(cm.isSyncEnabled(null, true));
        AppData.network(true);

        // a hotel network: every request is sent to its sign-in page
        api.stop();
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", StayApiServer.DEFAULT_PORT), 0);
        portal.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Location", "http://127.0.0.1:9/login");
            // A 302 with length -1 sends the redirect with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        portal.start();
        try {
            connectionChanged(rec, 1);
            // The value right after the change is not asserted; the test only requires sync to
            // turn off within waitFor.
            cm.isSyncEnabled(null, true);
            waitFor("the walled garden found", () -> !cm.isSyncEnabled(null, true));
            cm.fetchAllCities(null); // from cities.json, not the network
            // This is the second CONTENT_ALL_CITIES_CHANGED; the first was the fetch at start.
            rec.await(ContentManager.CONTENT_ALL_CITIES_CHANGED, 2);
            assertEquals(2, cm.getCacheManager().getAllCities().size());
        } finally {
            portal.stop(0);
        }
        // The server comes back on the same port, and the api field now holds the new instance.
        api = StayApiServer.start(StayApiServer.DEFAULT_PORT);
        // n is 2 because this is the second broadcast sent.
        connectionChanged(rec, 2);
        assertTrue(cm.isSyncEnabled(null, true));
        AppData city = AppData.record(ContentManager.CONTENT_CITY_CHANGED);
        cm.fetchCityDetails("2");
        city.await(ContentManager.CONTENT_CITY_CHANGED);
        // A real fetch after recovery leaves sync on.
        assertTrue(cm.isSyncEnabled(null, true));
    }
}
