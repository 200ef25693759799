/*
 * Reads the map server's file info and one gzipped tile over HTTP and decodes them with the map
 * engine's readers. MapFile gives the zoom, tile sizes, styles and bounding box; ProjectionFactory
 * builds a projection from it, and the projection turns Brugge Markt's latitude and longitude into
 * map coordinates. TileIndex must pick the same cell centres that the test computes with floor
 * division, and the tile at that centre must hold POI 102, streets and areas. A tile whose first
 * byte is damaged must be rejected with MapDataException.
 */
package fim.inMAP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrebex.ServerTest;
import fim.projection.Projection;
import fim.projection.ProjectionFactory;
import fim.projection.SphericalMercatorProjection;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import org.junit.Test;
import unnamed.AreaLayer;
import unnamed.IconLayer;
import unnamed.MapLayer;
import unnamed.MapTile;
import unnamed.StreetLayer;

/** The map server's map file and tiles, decoded by the engine's readers. */
public class MapFileTest extends ServerTest {
    private static final String SERVER = "http://127.0.0.1:18081/osm1/";

    /**
     * Reads the whole response body for a path under the map server's base URL.
     */
    private static byte[] get(String path) throws Exception {
        try (InputStream in = new URL(SERVER + path).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void mapFileAndTileDecodeToTheCityData() throws Exception {
        MapFile mf = new MapFile(get("GetServerInfo"), 160f);
        assertEquals(13, mf.baseZoom);
        assertEquals(4, mf.tileSizes.length);
        assertEquals(256, mf.tileSizes[0]);
        assertEquals("street", mf.styles[7].name);
        Projection p = ProjectionFactory.create(mf);
        assertTrue(p instanceof SphericalMercatorProjection);

        // the zl 1 cell holding Brugge Markt (POI 102 at 51.2086, 3.2244)
        p.fromLatLon(51.2086, 3.2244);
        int s = mf.tileSizes[1];
        // A cell centre is floor(coordinate / size) * size + size / 2; for example, with size 512
        // and x = 1300 that gives 2 * 512 + 256 = 1280.
        int xc = (int) Math.floor(p.x / s) * s + s / 2, yc = (int) Math.floor(p.y / s) * s + s / 2;
        assertTrue(p.x >= mf.boundingBox.left && p.x <= mf.boundingBox.right);
        // the engine asks for the same cells as the server cuts, west and south of 0 too
        int[] cell = new int[3];
        TileIndex index = new TileIndex(mf.zoomScales, mf.tileSizes, p);
        index.toTileCenter((int) p.x, (int) p.y, 1, cell);
        assertArrayEquals(new int[] {xc, yc, 1}, cell);
        // Floor, not truncation, is needed below 0: x = -s gives floor(-1) * s + s/2 = -s/2, and y
        // = -s - 1 gives floor(-1 - 1/s) = -2, so -2s + s/2 = -s - s/2.
        index.toTileCenter(-s, -s - 1, 1, cell);
        assertArrayEquals(new int[] {-s / 2, -s - s / 2, 1}, cell);
        // The tile body is gzip-compressed, so it is inflated before MapTile reads it.
        byte[] raw = new GZIPInputStream(new ByteArrayInputStream(
                get("GetArea?xc=" + xc + "&yc=" + yc + "&zl=1&cf=2"))).readAllBytes();
        MapTile tile = new MapTile(new ByteArrayInputStream(raw), xc, yc, 1, MapTile.MODE_HIGH, mf);
        boolean markt = false, streets = false, areas = false;
        for (MapLayer layer : tile.layers) {
            if (layer instanceof IconLayer) {
                IconLayer icons = (IconLayer) layer;
                for (int i = 0; i < icons.iconCount; i++) {
                    // Icons are matched on an iconFlags value of 102, the POI's number.
                    if (icons.iconFlags[i] != 102) continue;
                    markt = true;
                    assertEquals("Brugge Markt", new String(icons.iconNames[i]));
                    assertEquals(11, icons.iconIds[i]);
                    // The projection is reused to turn the icon's map coordinates back into
                    // latitude and longitude.
                    p.x = icons.xs[i];
                    p.y = icons.ys[i];
                    double[] ll = p.toLatLon();
                    assertEquals(51.2086, ll[0], 1e-4);
                    assertEquals(3.2244, ll[1], 1e-4);
                }
            }
            // The flags are OR-ed over all layers, so one non-empty street layer and one non-empty
            // area layer are enough.
            streets |= layer instanceof StreetLayer && ((StreetLayer) layer).streetCount > 0;
            areas |= layer instanceof AreaLayer && ((AreaLayer) layer).areaCount > 0;
        }
        assertTrue("POI 102 in the tile", markt);
        assertTrue(streets);
        assertTrue(areas);

        // Flipping the lowest bit of the first byte damages the tile's magic number, while the
        // rest of the data stays valid.
        raw[0] ^= 1; // a damaged magic number
        try {
            new MapTile(new ByteArrayInputStream(raw), xc, yc, 1, MapTile.MODE_HIGH, mf);
            fail("bad magic accepted");
        } catch (MapDataException expected) {
        }
    }
}
