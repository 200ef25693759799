/*
 * Draws street lines and places one name label per street. begin loads the layer's style, resets
 * the shared LineBatch segment store and clears the visible list. add turns each street path into
 * a LineBatch of clipped screen segments. flush draws every style pass over all batches and, when
 * a font and a collider are present, hands each label's midpoint to the collider. Batches are
 * pooled in static vectors shared by all instances, so begin, add and flush for one layer must
 * finish before another layer begins.
 */
package unnamed;

import fim.inMAP.Style;
import fim.inMAP.Viewpoint;
import fim.rendering.GraphicsContext;

import java.util.Vector;

class LabelPlacer {
    /**
     * Every LineBatch ever made is pooled here; visibleLines always equals the leading part of
     * allLines, in the same order, because nextLine hands out the entry right after the visible
     * ones.
     */
    private static Vector<LineBatch> allLines = new Vector<>();
    private static Vector<LineBatch> visibleLines = new Vector<>();
    private static int[] scratchInt = new int[2];
    /**
     * pointAtDistance returns this array itself, so its contents hold only until the next call
     * writes it.
     */
    private static float[] scratchFloat = new float[3];
    private Style style;
    private Viewpoint viewpoint;
    private int layer;
    private LabelCollider drawer;
    /**
     * The 256-char buffer is only initial content; placeLabel replaces the text with each label's
     * own array.
     */
    private final fim.rendering.TextItem textLayout = new fim.rendering.TextItem(new char[256], 0, 0, 0, 0, null);

    LabelPlacer() {
        this.textLayout.upsideDown = true;
    }

    void begin(StreetLayer streetLayer, Viewpoint viewpoint, LabelCollider drawer, GraphicsContext graphicsContext) {
        this.style = streetLayer.getStyle(viewpoint);
        this.viewpoint = viewpoint;
        this.layer = streetLayer.index;
        this.drawer = drawer;
        MapRenderer.applyTextStyle(this.style, graphicsContext, viewpoint);
        this.textLayout.style = this.style.textStyle;
        // Resets the shared segment count, so this layer's segments overwrite those of any earlier
        // layer.
        LineBatch.init(viewpoint, this.style, streetLayer.tile.mapFile);
        visibleLines.removeAllElements();
    }

    private LineBatch nextLine() {
        int itemCount = allLines.size();
        LineBatch line;
        // A batch that built no segments is not made visible, so the same object is handed out
        // again by the next call.
        if(visibleLines.size() < itemCount) {
            line = allLines.elementAt(visibleLines.size());
        } else {
            line = new LineBatch();
            allLines.addElement(line);
        }

        return line;
    }

    public void add(LabelPath streetPath, char[] label, Rect2 bounds) {
        LineBatch line = this.nextLine();
        line.build(streetPath, this.layer, bounds, label);
        // Batches with no stored segment, such as streets entirely off screen, are dropped.
        if(line.length > 0) {
            visibleLines.addElement(line);
        }

    }

    public void flush(GraphicsContext graphicsContext, boolean labels, boolean lines) {
        if(lines) {
            this.drawLines(graphicsContext);
        }

        // Without a font or a collider only lines are drawn.
        if(labels && this.textLayout.style.font != null && this.drawer != null) {
            this.placeLabels();
        }

    }

    private void drawLines(GraphicsContext gc) {
        int count = visibleLines.size();
        int styleCount = this.style.lineColors.length;

        // Style index is the outer loop so each pass covers all lines before the next pass paints
        // over them; 2 styles and 3 lines give 6 draw calls.
        for(int styleIndex = 0; styleIndex < styleCount; ++styleIndex) {
            for(int lineIndex = 0; lineIndex < count; ++lineIndex) {
                LineBatch line = visibleLines.elementAt(lineIndex);
                line.setStyleFor(this.style, styleIndex);
                line.draw(gc);
            }
        }

    }

    private void placeLabels() {
        int count = visibleLines.size();

        for(int index = 0; index < count; ++index) {
            LineBatch line = visibleLines.elementAt(index);
            this.placeLabel(line);
        }

    }

    private void placeLabel(LineBatch line) {
        char[] text = line.label;
        if(text != null) {
            this.textLayout.text = text;
            int measuredWidth = this.textLayout.measureWidth();
            int lineLength = this.totalLength(line);
            // A label wider than the connected run is not placed.
            if(measuredWidth <= lineLength) {
                // The anchor sits at half the run length, truncated: a run of 11 gives 5.
                float[] point = this.pointAtDistance(line, lineLength >> 1);
                if(point != null) {
                    // Values are read out first because setWorldCoordinates writes into the same
                    // scratchFloat array that pointAtDistance returned.
                    float wx = point[0];
                    float wy = point[1];
                    int direction = (int)point[2];
                    this.viewpoint.setWorldCoordinates(wx, wy, scratchFloat);
                    float ax = scratchFloat[0];
                    float ay = scratchFloat[1];
                    // The converted y is passed negated.
                    this.drawer.addLabel(text, (int)wx, (int)wy, (int)ax, -(int)ay, direction, this.viewpoint, this.style, this.textLayout.style);
                }
            }

        }
    }

    // length of the leading run of connected segments (gaps of up to 2 pixels tolerated)
    private int totalLength(LineBatch line) {
        int total = 0;
        if(line.length == 0) {
            return 0;
        } else {
            int count = line.length;
            int index = line.start;
            // The run begins at the first segment's start, so the first segment always passes the
            // gap test.
            short px1 = LineBatch.x0s[index];
            short py1 = LineBatch.y0s[index];
            int i = 0;

            // Example: (0,0)-(3,4) adds 5, then (4,4)-(4,10) starts 1 pixel from (3,4) and adds 6,
            // total 11; a next segment starting at (20,20) ends the run.
            while(i < count) {
                int distX = Math.abs(LineBatch.x0s[index] - px1);
                int distY = Math.abs(LineBatch.y0s[index] - py1);
                if(distX <= 2 && distY <= 2) {
                    px1 = LineBatch.x1s[index];
                    py1 = LineBatch.y1s[index];
                    int len;
                    // A cached length is used when present; otherwise it is recomputed from the
                    // endpoints without being stored.
                    if(LineBatch.alfaValid[index]) {
                        len = LineBatch.lengths[index];
                    } else {
                        int dx = LineBatch.x0s[index] - LineBatch.x1s[index];
                        int dy = LineBatch.y0s[index] - LineBatch.y1s[index];
                        len = FixedMath.sqrt((long)(dx * dx + dy * dy));
                    }

                    total += len;
                    ++i;
                    ++index;
                } else {
                    return total;
                }
            }

            return total;
        }
    }

    // returns x, y and direction of the point at the given distance along the connected run
    private float[] pointAtDistance(LineBatch line, int distance) {
        // Stays null when the run ends or breaks before the distance is reached.
        float[] result = null;
        if(line.length == 0) {
            return result;
        } else {
            int count = line.length;
            int index = line.start;
            short px1 = LineBatch.x0s[index];
            short py1 = LineBatch.y0s[index];

            for(int i = 0; i < count; ++i) {
                int distX = Math.abs(LineBatch.x0s[index] - px1);
                int distY = Math.abs(LineBatch.y0s[index] - py1);
                if(distX <= 2 && distY <= 2) {
                    int len;
                    if(LineBatch.alfaValid[index]) {
                        len = LineBatch.lengths[index];
                    } else {
                        int dx = LineBatch.x0s[index] - LineBatch.x1s[index];
                        int dy = LineBatch.y0s[index] - LineBatch.y1s[index];
                        len = FixedMath.sqrt((long)(dx * dx + dy * dy));
                    }

                    // Strict comparison: a distance exactly at a segment's end moves on to the
                    // next segment's start; with the run above, distance 5 uses up the first
                    // segment and yields (4,4).
                    if(len > distance) {
                        int dx = LineBatch.x1s[index] - LineBatch.x0s[index];
                        int dy = LineBatch.y1s[index] - LineBatch.y0s[index];
                        // Integer division truncates toward zero, so the point can fall up to one
                        // pixel short.
                        dx = dx * distance / len;
                        dy = dy * distance / len;
                        dx += LineBatch.x0s[index];
                        dy += LineBatch.y0s[index];
                        int alfa;
                        if(LineBatch.alfaValid[index]) {
                            alfa = LineBatch.alfas[index];
                        } else {
                            // Direction and length computed here are cached in the shared arrays,
                            // so later draws and placements reuse them.
                            LineGeometry.computeDirection(LineBatch.x0s[index], LineBatch.y0s[index], LineBatch.x1s[index], LineBatch.y1s[index], scratchInt);
                            LineBatch.alfaValid[index] = true;
                            alfa = LineBatch.alfas[index] = scratchInt[0];
                            LineBatch.lengths[index] = (short)scratchInt[1];
                        }

                        scratchFloat[0] = dx;
                        scratchFloat[1] = dy;
                        scratchFloat[2] = alfa;
                        // The shared static array is returned, not a copy.
                        return scratchFloat;
                    }

                    px1 = LineBatch.x1s[index];
                    py1 = LineBatch.y1s[index];
                    distance -= len;
                    ++index;
                } else {
                    return result;
                }
            }

            return result;
        }
    }
}
