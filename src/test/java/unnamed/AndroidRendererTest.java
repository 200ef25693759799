package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import com.solrebex.ServerTest;
import fim.inMAP.CandidateTile;
import fim.inMAP.MapFile;
import fim.inMAP.MapLayerRenderer;
import fim.inMAP.Viewpoint;
import fim.projection.Projection;
import fim.projection.ProjectionFactory;
import fim.rendering.Font;
import fim.rendering.GraphicsContext;
import fim.rendering.LabelLayout;
import fim.rendering.LabelStyle;
import fim.rendering.TextItem;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Both Canvas back ends draw the server's tiles of Brugge into a bitmap: areas, streets and labels in colour; a frame
 * that keeps the labels draws the city name in the same place; a slanted label's box keeps its height.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AndroidRendererTest extends ServerTest {
    private static InputStream get(String path) throws Exception {
        return new URL("http://127.0.0.1:18081/osm1/" + path).openStream();
    }

    @Test
    public void canvasBackEndsDrawTheCity() throws Exception {
        DeviceInfo.initialize(RuntimeEnvironment.getApplication());
        MapFile mf = new MapFile(get("GetServerInfo").readAllBytes(), 160f);
        Projection p = ProjectionFactory.create(mf);
        p.fromLatLon(51.20885, 3.2247);
        for (int mode = 0; mode < 2; mode++) {
            Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            GraphicsContext gc = mode == 0 ? new AndroidRenderer(canvas, 400, 400, 256, Platform.getStorage())
                    : new AndroidRenderer2(400, 400, canvas, Platform.getStorage());
            MapLayerRenderer engine = new MapLayerRenderer(50);
            engine.setMapFile(mf);
            Viewpoint vp = new Viewpoint(400, 400);
            vp.setXLocation((float) p.x);
            vp.setYLocation((float) p.y);
            vp.setScaleFactor(32768);
            for (CandidateTile c : engine.getVisibleTiles(vp)) {
                InputStream gz = new GZIPInputStream(get("GetArea?xc=" + c.x + "&yc=" + c.y + "&zl=" + c.zoom + "&cf=2"));
                MapTile tile = new MapTile(new ByteArrayInputStream(gz.readAllBytes()), c.x, c.y, c.zoom, MapTile.MODE_HIGH, mf);
                tile.draw(gc);
                engine.addTile(tile, vp);
            }
            gc.beginFrame();
            gc.setCameraMatrix(vp.getCameraMatrix());
            gc.setProjectionMatrix(vp.getProjectionMatrix());
            engine.render(vp, gc, true);
            gc.endFrame();
            // pixels that differ from the most common colour (the ground)
            Map<Integer, Integer> colours = new HashMap<>();
            for (int y = 0; y < 400; y += 2) {
                for (int x = 0; x < 400; x += 2) colours.merge(bitmap.getPixel(x, y), 1, Integer::sum);
            }
            int drawn = 40000 - Collections.max(colours.values());
            assertTrue("back end " + mode + ": " + drawn + " pixels, " + colours.size() + " colours",
                    drawn > 2000 && colours.size() > 5);

            // a frame that keeps the placed labels projects them again: the city name stays where it was
            Bitmap first = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            gc.beginFrame();
            engine.render(vp, gc, false);
            gc.endFrame();
            for (int y = 180; y < 220; y++) {
                for (int x = 150; x < 250; x++) assertEquals("back end " + mode, first.getPixel(x, y), bitmap.getPixel(x, y));
            }
        }
    }

    /** A style's slant (tilt, 30 degrees) turns the label box's left and right edges about their middles: each stays about 40 px long (the corners are truncated to whole pixels). */
    @Test
    public void slantedLabelBoxKeepsItsHeight() {
        Font font = new Font() {
            @Override
            public int measure(TextItem text) {
                return 100;
            }

            @Override
            public String getName() {
                return "sans";
            }
        };
        LabelStyle style = new LabelStyle(font, 0, 40);
        style.tilt = 30;
        LabelLayout box = new LabelLayout();
        box.layout(new TextItem("Markt".toCharArray(), 5, 200, 200, 0, style));
        assertEquals(40, Math.hypot(box.x0 - box.x3, box.y0 - box.y3), 2);
        assertEquals(40, Math.hypot(box.x1 - box.x2, box.y1 - box.y2), 2);
    }
}
