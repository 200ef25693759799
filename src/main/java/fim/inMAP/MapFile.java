package fim.inMAP;

import unnamed.LogFacade;
import unnamed.Rect2;

/**
 * Parses a map file held in memory. The layout is a header, then zoom level records starting at
 * the offset stored in the header, then one style record per style.
 */
public class MapFile{

    /**
     * Holds the style count of the most recently loaded file and is shared by all instances. It is
     * also the index of the extra shared style.
     */
    static int layerCount;
    public static int angleBits = 13;

    /** Projection id, such as "sphmer" or "utm33n", that ProjectionFactory reads */
    public String projectionName;

    /** Bounding box of the feature data in the file */
    public Rect2 boundingBox;

    /** Suggested initial display zoom level */
    public int baseZoom;

    /** Background color to display behind the map features, as a fully
     * opaque packed 32-bit ARGB value */
    public int backgroundColor;

    /** Protocol version number */
    public int version;

    /** Map styles for use in map tiles */
    public Style[] styles;

    /** Alternate map styles for use in map tiles */
    public Style[] altStyles;

    /** Zoom factors to use for the different zoom levels */
    public float[] zoomScales = null;

    /** Tile side, in projected units, at each zoom level */
    public int[] tileSizes = null;

    /** Zoom shifts to use for the different zoom levels */
    public byte[] zoomShifts = null;
    
    /** Scale for which the scaled style sizes were last computed */
    private int cachedScale = Integer.MIN_VALUE;

    /** Encoding for text */
    public String encoding = "ISO8859_1";

    public MapFile(byte[] data, float tileDepth) throws MapDataException {
        load(data, tileDepth);
    }

    public void load(byte[] data, float tileDepth) throws MapDataException {
        // Null data maps to -1 so that it fails the length check with error 2 instead of throwing
        // on data.length.
        int dataLen = data == null ? -1 : data.length;

        // 39 bytes is the fixed part of the header: signature 4, size 4, version 4, base zoom 4,
        // colour 4, box 16, and three single length or count bytes.
        if (dataLen >= 31+8) {
            // The first int must equal this signature, otherwise error 1 is thrown.
            if (ScaleUtil.readInt(data, 0) == -14031977) {
                int offset = 8;

                // Despite its name, this value is used as the offset where the zoom level records
                // begin.
                int fileSize = ScaleUtil.readInt(data, 4);

                version = ScaleUtil.readInt(data, offset);
                // Major is in the high 16 bits and minor in the low 16, so 0x00020003 is version
                // 2.3.
                int major = version>>>16, minor = version&0xffff;
                offset += 4;
                if (major != 2)
                    throw new MapDataException(5, "The server version is too recent: only protocol major component 2 is supported.");

                if (minor > 3) {
                    LogFacade.log("Warning: minor protocol version too high. Attempting to run as version 3");
                    minor = 3;
                }

                if (minor < 1) {
                    LogFacade.log("Warning: minor protocol version too low. Attempting to run as version 3");
                }

                int layerCount, styleCount;
                
                try {
                    baseZoom = ScaleUtil.readInt(data, offset); offset += 4;
                    // The top byte is forced to 0xff, so the colour is opaque whatever alpha was
                    // stored.
                    backgroundColor = ScaleUtil.readInt(data, offset) | 0xff000000; offset += 4;

                    int left = ScaleUtil.readInt(data, offset);  offset += 4;
                    int top = ScaleUtil.readInt(data, offset);  offset += 4;
                    int right = ScaleUtil.readInt(data, offset);  offset += 4;
                    int bottom = ScaleUtil.readInt(data, offset);
                    offset += 4;

                    boundingBox = new Rect2(left, top, right, bottom);
                    // The name length is one unsigned byte, so names are at most 255 bytes. They
                    // are decoded with the platform default charset.
                    int len = data[offset++]&0xff;
                    projectionName = new String(data, offset, len); offset += len;
                    layerCount = data[offset++]&0xff;
                    styleCount = data[offset++]&0xff;
                    // The encoding field is present only when the header ends before the zoom
                    // record offset.
                    if(offset<fileSize) {
                        len = data[offset++]&0xff;
                        encoding = new String(data, offset, len); offset += len;
                    }
                } catch (Exception e) {
                    throw new MapDataException(3, "Reading world bounding box and projection.");
                }

                /* The zoom level records start at the offset given in the header */
                offset = fileSize;

                try {
                    zoomScales = new float[layerCount];
                    tileSizes = new int[layerCount];
                    zoomShifts = new byte[layerCount];

                    for (int i = 0;i < layerCount;++i) {
                        // Each zoom record is 9 bytes: tile size int, divisor int, signed shift byte.
                        int tileSize = ScaleUtil.readInt(data, offset); offset += 4;

                        long div = (long) ScaleUtil.readInt(data, offset); offset += 4;
                        // A zero divisor stays 0. Any other divisor is converted through its
                        // reciprocal. The result is truncated to a whole number when stored in the
                        // float array.
                        if (div != 0)
                            div = (long) ScaleUtil.metresToScale(1/((double)div), tileDepth);

                        byte shift = data[offset++];
                        tileSizes[i] = tileSize;
                        zoomScales[i] = (int)div;
                        zoomShifts[i] = shift;
                    }
                } catch (Exception ex) {
                    throw new MapDataException(3, "Building zoom levels.");
                }

                /*
                 * Create the map styles array so that styles
                 * can be referenced by index number
                 */
                Style style, altStyle;

                int i = 0;
                // One extra slot at index styleCount holds the shared layer type 4 style.
                this.styles = new Style[styleCount+1];
                this.altStyles = new Style[styleCount+1];

                while(i<styleCount) {
                    try {
                        style = new Style();
                        altStyle = new Style();
                        // Both styles parse the same record from the same offset. Only the second
                        // call's return value advances the offset.
                        style.readFrom(data, offset, this, tileDepth);
                        offset = altStyle.readFrom(data, offset, this, tileDepth);
                        this.styles[i] = style;
                        this.altStyles[i] = altStyle;
                        altStyle.reduceToLastLine();
                    }
                    catch (Exception ex) {
                        String msg = "Creating map Style " + i + " of " + styleCount;
                        ex.printStackTrace();
                        throw new MapDataException(3, msg);
                    }
                    ++i;
                }

                MapFile.layerCount = styleCount;

                /* Extra style of layer type 4 shared by both arrays after the last read style */
                style = new Style();
                style.layerType = Style.LAYER_TYPE_ICON;
                this.styles[MapFile.layerCount] = style;
                this.altStyles[MapFile.layerCount] = style;

                // Resets the cached scale so the next updateScale recomputes the scaled sizes.
                invalidateScale();
            } else
                throw new MapDataException(1);
        } else
            throw new MapDataException(2);
    }

    /**
     * A negative shift multiplies by 2^-shift. A positive shift divides with rounding, e.g. shift
     * 2 turns 7 into (7+2)>>2 = 2.
     */
    public long scaleLong(long l, int z) {
        int shift = zoomShifts[z];
        if(shift != 0) {
            if(shift<0)
                l <<= -shift;
            else {
                int factor = 1<<(shift-1);
                l = l < 0 ? -((-l+factor)>>shift) : (l+factor)>>shift;
            }
        }
        return l;
    }

    /**
     * Same shift as scaleLong but without rounding, e.g. shift 2 turns 7 into 1.75.
     */
    public float scaleFloat(float l, int z) {
        int shift = zoomShifts[z];
        if(shift != 0) {
            if(shift<0)
                l *= (1<<-shift);
            else
                l = l/(1<<shift);
        }
        return l;
    }
   
    public void updateScale(double scaleFactor){
        // The fractional part is dropped, so 2.9 and 2.1 share cached sizes.
        int nearest = (int)scaleFactor;
        // Both style arrays are created with the same length in load.
        int count = this.altStyles.length;
        
        // Recompute the unscaled sizes on every call, and the scaled sizes only
        // when the scale has changed since the last call.
        for(int i=0;i<count;i++) {
            this.altStyles[i].updateRealSizes(nearest);
            this.styles[i].updateRealSizes(nearest);
        }

        // The MIN_VALUE sentinel guarantees that the first call after load or invalidation
        // recomputes the sizes.
        if(this.cachedScale != nearest) {
            for(int i=0;i<count;i++) {
                this.altStyles[i].updateScaledSizes(nearest);
                this.styles[i].updateScaledSizes(nearest);
            }
            
            this.cachedScale = nearest;
        }
    }
    
    public void invalidateScale() {
        this.cachedScale = Integer.MIN_VALUE;
    }

    /**
     * Returns the first level whose scale is at or below depth. If none matches, or depth is NaN,
     * it returns the last level. With no levels it returns 0. For scales {100, 50, 10}, depth 60
     * gives 1 and depth 5 gives 2.
     */
    public int zoomLevelFor(double depth) {
        int scale = 0;
        final int count = this.zoomScales.length;
        while(scale<count && !(depth>=this.zoomScales[scale])) {
            if(++scale == count) {
                scale = count-1;
                break;
            }
        }
        return scale;
    }
}
