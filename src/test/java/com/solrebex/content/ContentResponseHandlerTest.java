/*
 * Checks which broadcasts ContentManager sends when a content request fails: a missing guide gives
 * GUIDE_FAILED plus GUIDE_NOT_FOUND with its ids and no NETWORK_ERROR, and, once the test server
 * is stopped, the city and city-list fetches fail and NETWORK_ERROR is sent.
 */
package com.solrebex.content;

import static org.junit.Assert.*;

import com.solrebex.AppData;
import com.solrebex.ServerTest;
import org.junit.Test;

/** A failed request: its *_FAILED broadcast (and GUIDE_NOT_FOUND for a 404), and NETWORK_ERROR when unreachable. */
public class ContentResponseHandlerTest extends ServerTest {
    @Test
    public void failedRequestsBroadcastTheirFailure() {
        ContentManager cm = ContentManager.getInstance();
        AppData rec = AppData.record(ContentManager.CONTENT_GUIDE_FAILED, "com.solrebex.content.GUIDE_NOT_FOUND",
                ContentManager.CONTENT_CITY_FAILED, ContentManager.CONTENT_ALL_CITIES_FAILED,
                "com.solrebex.content.NETWORK_ERROR");
        // Guide 999 does not exist in city 1, so NOT_FOUND carries the guide id and GUIDE_FAILED
        // the city id.
        cm.fetchGuideDetails("1", "999", true, true);
        assertEquals("999", rec.await("com.solrebex.content.GUIDE_NOT_FOUND").getStringExtra(ContentManager.CONTENT_ID));
        assertEquals("1", rec.await(ContentManager.CONTENT_GUIDE_FAILED).getStringExtra(ContentManager.CONTENT_CITY_ID));
        assertNull(rec.last("com.solrebex.content.NETWORK_ERROR"));

        // Stopping the inherited server makes the next requests fail to connect instead of getting
        // an error status.
        api.stop();
        cm.fetchCityDetails("2");
        assertEquals("2", rec.await(ContentManager.CONTENT_CITY_FAILED).getStringExtra(ContentManager.CONTENT_ID));
        rec.await("com.solrebex.content.NETWORK_ERROR");
        cm.fetchAllCities(null);
        rec.await(ContentManager.CONTENT_ALL_CITIES_FAILED);
    }
}
