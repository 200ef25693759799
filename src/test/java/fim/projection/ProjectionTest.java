/*
 * Checks that the spherical Mercator and UTM projections turn latitude and longitude into x and y
 * and back to within 1e-6 degrees. The roundTrip helper also checks that toLatLon reads x and y
 * without changing them. The Mercator test also checks the formula, the wrap past 180 degrees and
 * the distance on the sphere.
 */
package fim.projection;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The map file's projections: the name picks one, and lat/lon survive a round trip through each. */
public class ProjectionTest {
    private static void roundTrip(Projection p, double lat, double lon) {
        p.fromLatLon(lat, lon);
        double x = p.x, y = p.y;
        double[] ll = p.toLatLon();
        assertEquals(p.getName() + " lat", lat, ll[0], 1e-6);
        assertEquals(p.getName() + " lon", lon, ll[1], 1e-6);
        // A tolerance of 0 catches any write to x or y that toLatLon might make.
        assertEquals("x kept", x, p.x, 0);
        assertEquals("y kept", y, p.y, 0);
    }

    @Test
    public void sphericalMercatorRoundTripsAndMatchesTheFormula() {
        Projection p = new SphericalMercatorProjection(6378137);
        p.fromLatLon(51.20885, 3.2247);
        assertEquals(6378137 * Math.toRadians(3.2247), p.x, 1e-3);
        assertEquals(6378137 * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(51.20885) / 2)), p.y, 1e-2);
        roundTrip(p, 51.20885, 3.2247);
        roundTrip(p, 47.7985, 13.047);
        roundTrip(p, -33.9, -70.6);
        // An x worth 190 degrees of longitude wraps to -170, and a y of 0 lies on the equator.
        p.x = 6378137 * Math.toRadians(190);
        p.y = 0;
        assertEquals(-170, p.toLatLon()[1], 1e-9);
        assertEquals(0, p.toLatLon()[0], 1e-9);
        // Brugge to Salzburg on the sphere: haversine 804262.2 m, truncated
        p.fromLatLon(51.20885, 3.2247);
        double x0 = p.x, y0 = p.y;
        p.fromLatLon(47.7985, 13.047);
        assertEquals(804262, p.getDistance(x0, y0, p.x, p.y), 0);
    }

    @Test
    public void utmRoundTripsInItsZone() {
        UtmProjection p = new UtmProjection(31);
        p.fromLatLon(0, 3);
        // Zone 31's central meridian is 3 degrees east, so on the equator it gives the 500000 m
        // false easting and a northing of 0.
        assertEquals(500000, p.x, 1e-6);
        assertEquals(0, p.y, 1e-6);
        roundTrip(p, 51.20885, 3.2247);
        roundTrip(new UtmProjection(33), 47.7985, 13.047);
        roundTrip(new UtmProjection(19), -33.9, -70.6);
        assertEquals("UTM33", new UtmProjection(33).getName());
    }
}
