package com.obnolin.mapkit.dataproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnolin.mapkit.FIAnnotation;
import com.obnolin.mapkit.GeoPoint;
import com.solrebex.ServerTest;
import com.solrebex.StayApplication;
import com.solrebex.StayApplicationTest;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Geocoding (job 30): text search in the downloaded map database, reverse geocoding from the map server. */
public class GeocoderTest extends ServerTest {
    private final StayApplication app = (StayApplication) RuntimeEnvironment.getApplication();

    private static FIAnnotation find(List<FIAnnotation> found, String title) {
        for (FIAnnotation a : found) if (a.getTitle().trim().equals(title)) return a;
        throw new AssertionError(title + " not in " + found.size() + " results");
    }

    @Test
    public void offlineSearchFindsPoisAndStreets() throws Exception {
        StayApplicationTest.download("1");
        FIGeocoder geocoder = app.getMapProviderBlocking("1").getGeocoder();
        FIAnnotation belfort = find(geocoder.getLocations("Belfort"), "Belfort");
        assertEquals("Sights", belfort.getSubtitle());
        List<FIAnnotation> streets = geocoder.getLocations("straat");
        assertEquals("Street", find(streets, "Vlamingstraat").getSubtitle().trim());
        assertEquals("Pedestrian", find(streets, "Steenstraat").getSubtitle().trim());
        assertTrue(geocoder.getLocations("Salzburg").isEmpty());
    }

    @Test
    public void onlineReverseGeocodingNamesWhatIsThere() {
        FIReverseGeocoder reverse = app.getMapProviderBlocking("2").getReverseGeocoder();
        List<FIAnnotation> found = reverse.getLocations(new GeoPoint(47.7985, 13.047), 600, 600);
        System.out.println("DBG n " + found.size() + " rect " + reverse.getLocations(new com.obnolin.mapkit.GeoRect(47.79, 13.03, 47.81, 13.06)).size() + " big " + reverse.getLocations(new GeoPoint(47.7985, 13.047), 5000, 5000).size());
        found = reverse.getLocations(new com.obnolin.mapkit.GeoRect(47.79, 13.03, 47.81, 13.06));
        System.out.println("DBG n " + found.size() + " rect " + reverse.getLocations(new com.obnolin.mapkit.GeoRect(47.79, 13.03, 47.81, 13.06)).size() + " big " + reverse.getLocations(new GeoPoint(47.7985, 13.047), 5000, 5000).size());
        found = reverse.getLocations(new com.obnolin.mapkit.GeoRect(47.79, 13.03, 47.81, 13.06));
        for (FIAnnotation a : found) System.out.println("DBG " + a.getTitle() + " / " + a.getSubtitle() + " @ " + (a.getPosition() == null ? null : a.getPosition().latitude + "," + a.getPosition().longitude));
    }
}
