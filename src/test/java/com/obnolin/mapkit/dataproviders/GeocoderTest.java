/*
 * Checks both kinds of geocoding. One test downloads city "1" and searches its geocoder by text
 * for POIs and streets. The other asks the reverse geocoder of city "2" what lies in a rectangle
 * and around a point. Both pick results through find, which fails with the result count when a
 * title is missing.
 */
package com.obnolin.mapkit.dataproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnolin.mapkit.FIAnnotation;
import com.obnolin.mapkit.GeoPoint;
import com.obnolin.mapkit.GeoRect;
import com.solrebex.ServerTest;
import com.solrebex.StayApplication;
import com.solrebex.StayApplicationTest;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Geocoding: text search in the downloaded map database, reverse geocoding from the map server. */
public class GeocoderTest extends ServerTest {
    private final StayApplication app = (StayApplication) RuntimeEnvironment.getApplication();

    private static FIAnnotation find(List<FIAnnotation> found, String title) {
        // The first result whose title matches after trimming leading and trailing whitespace
        // wins.
        for (FIAnnotation a : found) if (a.getTitle().trim().equals(title)) return a;
        throw new AssertionError(title + " not in " + found.size() + " results");
    }

    @Test
    public void offlineSearchFindsPoisAndStreets() throws Exception {
        // After this download, getMapProviderBlocking returns the offline provider
        // (StayApplicationTest checks this), so the search runs on the database.
        StayApplicationTest.download("1");
        FIGeocoder geocoder = app.getMapProviderBlocking("1").getGeocoder();
        FIAnnotation belfort = find(geocoder.getLocations("Belfort"), "Belfort");
        assertEquals("Sights", belfort.getSubtitle());
        // A partial name returns several streets, and the test tells them apart by their
        // subtitles.
        List<FIAnnotation> streets = geocoder.getLocations("straat");
        assertEquals("Street", find(streets, "Vlamingstraat").getSubtitle().trim());
        assertEquals("Pedestrian", find(streets, "Steenstraat").getSubtitle().trim());
        // An unknown name gives an empty list, not an exception.
        assertTrue(geocoder.getLocations("Salzburg").isEmpty());
    }

    @Test
    public void onlineReverseGeocodingNamesWhatIsThere() {
        FIReverseGeocoder reverse = app.getMapProviderBlocking("2").getReverseGeocoder();
        List<FIAnnotation> found = reverse.getLocations(new GeoRect(47.795, 13.040, 47.802, 13.050));
        assertEquals("pedestrian", find(found, "Getreidegasse").getSubtitle());
        GeoPoint dom = find(found, "Salzburger Dom").getPosition();
        assertEquals(47.798, dom.latitude, 1e-4);
        assertEquals(13.0466, dom.longitude, 1e-4);
        // No assert is needed here, because find throws if the Dom is missing from the point
        // query's results.
        find(reverse.getLocations(new GeoPoint(47.7981, 13.0465), 200, 200), "Salzburger Dom");
        // A rectangle that holds nothing gives an empty list.
        assertTrue(reverse.getLocations(new GeoRect(47.70, 13.20, 47.71, 13.21)).isEmpty());
    }
}
