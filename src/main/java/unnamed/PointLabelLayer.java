/*
 * Point labels kept as parallel arrays of x, y, angle and text. A layer read from the stream holds
 * tile-local coordinates, which transform later converts. A layer built from a street layer takes
 * the midpoint and direction of each path, already in the path's filled coordinates. The static
 * maxPriority lets these derived layers rank above every stream-read label layer seen so far. draw
 * and reset do nothing.
 */
package unnamed;

import fim.inMAP.MapFile;
import fim.inMAP.Style;
import fim.inMAP.Viewpoint;
import fim.rendering.GraphicsContext;
import fim.rendering.TextItem;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class PointLabelLayer extends MapLayer {
    /**
     * Shared across all instances and map files; it only grows. A derived layer's priority
     * therefore depends on how many tiles were loaded before it.
     */
    private static int maxPriority = 0;
    public char texts[][];
    public int count, angles[], xs[], ys[];
    /**
     * Lets transform act only on stream-read layers; derived layers clear it.
     */
    private boolean building;
    public boolean built;

    /**
     * readData has already filled the arrays inside super before building is set.
     */
    PointLabelLayer(MapTile tile, int index, Style style, DataInputStream in) throws IOException {
        super(tile, index, style, in);
        building = true;
        built = false;
        maxPriority = Math.max(maxPriority, priority);
    }

    PointLabelLayer(StreetLayer parent) {
        tile = parent.tile;
        index = parent.index;
        style = parent.style;
        // For example, maxPriority 5 and style priority 3 give 6.
        priority = Math.max(maxPriority + 1, style.priority);
        Vector items = new Vector();
        for (int i = 0; i < parent.streetCount; i++) {
            TextLabel parentLabel = parent.streets[i];

            char[] text = parentLabel.text;
            // Labels with null or empty text are skipped. Each path adds its own entry, so a label
            // with three paths gives three entries sharing one char array.
            if (text != null && text.length >= 1) {
                for (int j = 0; j < parentLabel.pathCount; j++) {
                    LabelPath path = parentLabel.paths[j];

                    // The midpoint by arc length; its angle is truncated to int.
                    float[] mpoint = path.pointAtDistance(path.length() / 2.0f);
                    int x = (int) mpoint[0];
                    int y = (int) mpoint[1];
                    int a = (int) mpoint[2];

                    // TextItem is only a temporary record; its fields are copied into the arrays
                    // below.
                    items.add(new TextItem(text, text.length, x, y, a, null));
                }
            }
        }
        count = items.size();
        xs = new int[count];
        ys = new int[count];
        angles = new int[count];
        texts = new char[count][];
        for (int i = 0; i < count; i++) {
            TextItem item = (TextItem) items.get(i);
            xs[i] = item.x;
            ys[i] = item.y;
            angles[i] = item.angle;
            texts[i] = item.text;
        }
        building = false;
        built = true;
    }

    @Override
    void readData(DataInputStream dis, Style style) throws IOException {
        // The count and each coordinate are unsigned 16-bit values from readChar (0 to 65535), and
        // each angle is rescaled by scaleAngle.
        count = dis.readChar();
        xs = new int[count];
        ys = new int[count];
        angles = new int[count];
        texts = new char[count][];
        for (int i = 0; i < count; i++) {
            xs[i] = dis.readChar();
            ys[i] = dis.readChar();
            angles[i] = scaleAngle(dis.readChar());
            texts[i] = readText(dis);
        }
    }

    @Override
    public void draw(GraphicsContext g) {
    }

    @Override
    public boolean isVisible(Viewpoint viewpoint) {
        if (style.enabled && viewpoint.pointnamesEnabled && viewpoint.getScaleFactor() >= style.minScale && viewpoint.getScaleFactor() <= style.maxScale) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getSize() {
        // 80 fixed, 16 per label and 2 per char; two labels of 5 chars give 80+32+20 = 132.
        int size = 80;
        size += count * 16;
        for (int i = 0; i < count; i++) {
            if (texts[i] != null) {
                size += texts[i].length * 2;
            }
        }
        return size;
    }

    @Override
    public void reset() {
    }

    /**
     * Converts tile-local points: x is scaled and offset by the tile's left edge, and y becomes
     * the negated top minus the scaled y. For a tile with top -1128 and shift 0, y 100 becomes
     * 1028.
     */
    void transform(MapFile styles) {
        if (count >= 1 && building) {
            Rect2 tb = tile.bounds;
            int xOffset = tb.left;
            int yOffset = tb.top;
            int zoom = tile.zoom;
            byte zoomShift = styles.zoomShifts[zoom];
            yOffset = yOffset * -1;
            for (int i = 0; i < count; i++) {
                xs[i] = scaleFixed(xs[i], zoomShift) + xOffset;
                ys[i] = yOffset - scaleFixed(ys[i], zoomShift);
            }
        }
    }

    /**
     * Same rounding as LabelPath.scaleFixed: a negative shift multiplies, a positive shift divides
     * rounding to nearest.
     */
    int scaleFixed(int x, int shift) {
        if (shift != 0) {
            if (shift < 0) {
                x = x << -shift;
            } else {
                int half = 1 << (Math.abs(shift) - 1);
                x = x + half >> shift;
            }
        }
        return x;
    }

    @Override
    public int getLayerType() {
        return 3;
    }
}
