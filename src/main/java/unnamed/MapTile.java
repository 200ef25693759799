/*
 * Decodes one map tile from a stream. It checks the header against the MapFile, reads each layer
 * by its style's type and runs LayerDispatch preprocessing on each in the requested mode. It then
 * inserts, after every street layer, a derived point label layer holding one label per path, when
 * that layer has any. getSize, reset and draw loop over the final layer order.
 */
package unnamed;

import fim.inMAP.MapDataException;
import fim.inMAP.MapFile;
import fim.inMAP.Style;
import fim.rendering.GraphicsContext;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MapTile {
    /**
     * Public, static and not final; the constructor compares mode against MODE_HIGH to choose the
     * high dispatch branch.
     */
    public static int MODE_LOW = 1;
    public static int MODE_HIGH = 2;
    public Rect2 bounds;
    public MapLayer layers[];
    public int mode;
    public int tileX, tileY, zoom;
    public MapFile mapFile;

    public MapTile(InputStream in, int x, int y, int z, int mode, MapFile mapFile) throws MapDataException, IOException {
        tileX = x;
        tileY = y;
        zoom = z;
        this.mode = mode;
        this.mapFile = mapFile;
        // The tile is centred on x,y with side tileSizes[z]. For example, size 256 and x 1000
        // give left 872 and right 1128. Y is negated, so top is -(ytile+size).
        int size = mapFile.tileSizes[z];
        int sz2 = size >> 1;
        int xtile = x - sz2;
        int ytile = y - sz2;
        bounds = new Rect2(xtile, -(ytile + size), xtile + size, -ytile);
        // Bounds are set even when the stream is null. Error codes: 0 for a null stream, 1 for a
        // bad magic value, 4 for a version mismatch and 5 for a base zoom mismatch.
        if (in == null) {
            throw new MapDataException(0);
        }
        DataInputStream dis = new DataInputStream(in);
        // All three header ints are read before any check, so a short stream fails with an
        // IOException before the magic value is compared.
        int magic = dis.readInt();
        int version = dis.readInt();
        int baseZoom = dis.readInt();
        if (magic != -23051975) {
            throw new MapDataException(1);
        }
        if (mapFile.version != version) {
            throw new MapDataException(4);
        }
        if (mapFile.baseZoom != baseZoom) {
            throw new MapDataException(5);
        }
        // Unsigned byte, so at most 255 stored layers.
        int layerCount = dis.readByte() & 255;
        layers = new MapLayer[layerCount];
        int namesCount = 0;
        for (int i = 0; i < layerCount; i++) {
            int id = dis.readByte() & 255;
            Style style = mapFile.styles[id];
            // The style id is an unsigned byte indexing mapFile.styles.
            int type = mapFile.styles[id].layerType;
            // Type 1 gives an area layer, 2 a street layer (counted for the label layers added
            // later), 4 an icon layer and 3 a point label layer.
            if (type == 1) {
                MapLayer layer = new AreaLayer(this, id, style, dis);
                layers[i] = layer;
            } else if (type == 2) {
                MapLayer layer = new StreetLayer(this, id, style, dis);
                layers[i] = layer;
                namesCount++;
            } else if (type == 4) {
                MapLayer layer = new IconLayer(this, id, style, dis);
                layers[i] = layer;
            } else if (type == 3) {
                MapLayer layer = new PointLabelLayer(this, id, style, dis);
                layers[i] = layer;
            }
        }
        // Runs before the derived label layers are built, since those read each path's current
        // points.
        for (int i = 0; i < layers.length; i++) {
            MapLayer layer = layers[i];
            LayerDispatch.dispatch(layer, mapFile, mode == MODE_HIGH);
        }

        // street layers get an extra layer with one label per path
        MapLayer[] layers2 = new MapLayer[layerCount + namesCount];
        int pos = 0;
        for (int i = 0; i < layers.length; i++) {
            layers2[pos++] = layers[i];
            if (layers[i] instanceof StreetLayer) {
                PointLabelLayer tmp = new PointLabelLayer((StreetLayer) layers[i]);
                if (tmp.count > 0) {
                    // The derived layer has building false, so its transform call changes nothing.
                    LayerDispatch.dispatch(tmp, mapFile, mode == MODE_HIGH);
                    layers2[pos++] = tmp;
                }
            }
        }
        layers = new MapLayer[pos];
        for (int i = 0; i < pos; i++) {
            layers[i] = layers2[i];
        }
    }

    /**
     * Sums each layer's own estimate.
     */
    public int getSize() {
        int requiredMemory = 0;
        for (int i = 0; i < layers.length; i++) {
            requiredMemory += layers[i].getSize();
        }
        return requiredMemory;
    }

    public void reset() {
        for (int i = 0; i < layers.length; i++) {
            layers[i].reset();
        }
    }

    public void draw(GraphicsContext g) {
        for (int i = 0; i < layers.length; i++) {
            layers[i].draw(g);
        }
    }
}
