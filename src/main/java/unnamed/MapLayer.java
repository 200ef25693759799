/*
 * Base for tile layers. The constructor records the tile, style index and priority, then calls
 * readData, so a subclass decodes its body during super construction. Subclass field initializers
 * run after that, which means fields set in readData must not have initializers. Subclasses supply
 * drawing, visibility, size estimates and a type number.
 */
package unnamed;

import fim.inMAP.MapFile;
import fim.inMAP.Style;
import fim.inMAP.Viewpoint;
import fim.rendering.GraphicsContext;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public abstract class MapLayer {
    public MapTile tile;
    public int index, priority;
    protected Style style;

    MapLayer() {
    }

    MapLayer(MapTile tile, int index, Style style, DataInputStream dos) throws IOException {
        this.tile = tile;
        this.index = index;
        this.style = style;
        this.priority = style.priority;
        readData(dos, style);
    }

    /**
     * A null viewpoint or detail level 2 selects styles; any other level selects altStyles. Both
     * are indexed by this layer's style index.
     */
    public Style getStyle(Viewpoint viewpoint) {
        if (viewpoint != null && viewpoint.getDetailLevel() != 2) {
            return tile.mapFile.altStyles[index];
        } else {
            return tile.mapFile.styles[index];
        }
    }

    abstract void readData(DataInputStream in, Style style) throws IOException;

    public abstract void draw(GraphicsContext g);

    public abstract boolean isVisible(Viewpoint viewpoint);

    public abstract int getSize();

    public abstract void reset();

    public abstract int getLayerType();

    /**
     * The length is an unsigned byte (0 to 255) and 0 yields null. Text is decoded with the map
     * file's encoding, and with the platform default if that encoding is unsupported.
     */
    final char[] readText(DataInputStream in) throws IOException {
        char[] text;
        int length = in.readByte() & 255;
        if (length < 1) {
            text = null;
        } else {
            byte[] encodedText = new byte[length];
            in.readFully(encodedText, 0, encodedText.length);
            try {
                text = new String(encodedText, tile.mapFile.encoding).toCharArray();
            } catch (UnsupportedEncodingException ex) {
                text = new String(encodedText).toCharArray();
            }
        }
        return text;
    }

    /**
     * Requires a non-null other. Matches on concrete class, the same MapFile instance and the same
     * style index; the tiles may differ.
     */
    public boolean isSameLayer(MapLayer other) {
        return ((other.getClass() == this.getClass()) && (other.tile.mapFile == this.tile.mapFile) && (other.index == this.index));
    }

    /**
     * Rescales a stored angle of angleBits bits to 15 bits; with angleBits 15 the shift is zero
     * and the angle is unchanged.
     */
    protected static int scaleAngle(int angle) {
        // For example, angleBits 12 shifts left by 3. A value above 15 shifts right.
        int shift = 15 - MapFile.angleBits;
        if (shift > 0) {
            angle <<= shift;
        } else {
            angle >>= -shift;
        }
        return angle;
    }
}
