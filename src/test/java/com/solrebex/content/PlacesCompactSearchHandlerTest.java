package com.solrebex.content;

import static org.junit.Assert.*;

import android.app.Activity;
import com.solrebex.AppData;
import com.solrebex.ServerTest;
import com.solrebex.models.PlaceModel;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The compact (tab-separated) place list of a city: its parsing and the category, keyword and radius filters. */
public class PlacesCompactSearchHandlerTest extends ServerTest {
    private ContentManager cm;
    private AppData rec;
    private int searches;
    private final Activity screen = Robolectric.buildActivity(Activity.class).get();

    private List<String> search(String keyword, String categoryID, String lat, String lon, String radius) {
        cm.searchCityPlacesCompact(screen, "1", keyword, categoryID, false, "t" + searches, lat, lon, radius);
        rec.await(ContentManager.CONTENT_PLACE_SEARCH_RESULTS_CHANGED, ++searches);
        List<String> ids = new ArrayList<>();
        for (PlaceModel place : cm.getCacheManager().getPlaceSearchResults()) ids.add(place.getID());
        return ids;
    }

    @Test
    public void compactListParsedAndFiltered() {
        cm = AppData.login("traveler@example.com"); // she also sees her own private Place 207, which lists leave out
        rec = AppData.record(ContentManager.CONTENT_PLACE_SEARCH_RESULTS_CHANGED);
        assertEquals(List.of("205", "206"), search(null, "5", null, null, null)); // Sights, by StayRank
        assertEquals("Belfort", cm.getCacheManager().getPlaceSearchResults().get(0).getName());
        assertEquals("1", cm.getCacheManager().getPlaceSearchResults().get(0).getCityID());
        assertEquals(List.of("201"), search("BEER", "0", null, null, null)); // name, any case
        assertEquals(List.of("202"), search("twist", null, null, null, null)); // tagline
        // within 300 m of the Belfort, nearest first (202 at 259 m, 204 at 270 m, 201 at 284 m)
        assertEquals(List.of("205", "202", "204", "201"), search(null, "0", "51.2082", "3.2248", "300"));
        assertEquals(List.of("205"), search(null, "0", "51.2082", "3.2248", "200"));
    }
}
