/*
 * Stores screen-space line segments for street batches. Segment data lives in static parallel
 * arrays shared by every instance and filled in order by store; each instance owns the slice
 * starting at start, length entries long. init resets the store, so batches stay valid only until
 * the next init. build projects a street path, drops tiny steps, clips each segment to the view
 * with a margin and stores what is left; draw replays the slice with the style chosen by
 * setStyleFor and caches the direction and length that drawing computes.
 */
package unnamed;

import fim.inMAP.Style;
import fim.inMAP.Viewpoint;
import fim.rendering.GraphicsContext;
import fim.rendering.Line;

class LineBatch {
    /**
     * Segments stored since init; the next store writes this slot.
     */
    static int count;
    static int lineWidth;
    private static Viewpoint viewpoint;
    private static fim.inMAP.MapFile context;
    /**
     * Per-segment arrays indexed by slot; alfas and lengths hold meaningful values only where
     * alfaValid is true.
     */
    static short[] x0s = new short[50];
    static short[] y0s = new short[50];
    static short[] x1s = new short[50];
    static short[] y1s = new short[50];
    static int[] alfas = new int[50];
    static short[] lengths = new short[50];
    static short[] startWidths = new short[50];
    static short[] endWidths = new short[50];
    static boolean[] alfaValid = new boolean[50];
    /**
     * Clip rectangle set by init: the view plus a 10 pixel margin, with the top taken from the
     * viewpoint's minimum y.
     */
    private static final Rect2 bounds = new Rect2(0, 0, 0, 0);
    private static final int[] scratch = new int[3];
    byte endStyle;
    int start;
    int length;
    char[] label;
    char width;
    /**
     * Slot of the longest visible segment seen by build.
     */
    int anchorIndex;
    Line line = new Line();

    static void init(Viewpoint viewpoint, Style style, fim.inMAP.MapFile context) {
        int maxW = 1;
        LineBatch.viewpoint = viewpoint;
        LineBatch.context = context;
        int minY = viewpoint.getMinY();
        // Example: a 240 by 320 view with minimum y 0 gives bounds from (-10,-10) to (250,330).
        bounds.left = -10;
        bounds.top = minY - 10;
        bounds.right = LineBatch.viewpoint.getWidth() + 10;
        bounds.bottom = LineBatch.viewpoint.getHeight() + 10;
        count = 0;
        // Width becomes the largest scaled width but at least 1; when lineWidths is null or empty
        // it stays 1.
        boolean multiWidth = style.lineWidths != null && style.lineWidths.length > 0;
        if(multiWidth) {
            for(int w = 0; w < style.scaledLineWidths.length; ++w) {
                if(style.scaledLineWidths[w] > maxW) {
                    maxW = style.scaledLineWidths[w];
                }
            }
        }

        lineWidth = (char)maxW;
    }

    private static void grow() {
        // All nine arrays grow by the same step so every slot stays aligned across them.
        x0s = ArrayUtils.expandShorts(x0s, 50);
        y0s = ArrayUtils.expandShorts(y0s, 50);
        x1s = ArrayUtils.expandShorts(x1s, 50);
        y1s = ArrayUtils.expandShorts(y1s, 50);
        alfas = ArrayUtils.expandInts(alfas, 50);
        lengths = ArrayUtils.expandShorts(lengths, 50);
        startWidths = ArrayUtils.expandShorts(startWidths, 50);
        endWidths = ArrayUtils.expandShorts(endWidths, 50);
        alfaValid = ArrayUtils.expandBooleans(alfaValid, 50);
    }

    /**
     * Coordinates and length are cast to short; widths are written only for multi-width lines, so
     * other slots keep whatever widths they held before.
     */
    static void store(Line ln) {
        if(count >= x0s.length) {
            grow();
        }

        x0s[count] = (short)ln.x0;
        y0s[count] = (short)ln.y0;
        x1s[count] = (short)ln.x1;
        y1s[count] = (short)ln.y1;
        alfaValid[count] = ln.alfaLengthValid;
        alfas[count] = ln.alfa;
        lengths[count] = (short)ln.length;
        if(ln.isMultiWidthLine) {
            startWidths[count] = (short)ln.startWidth;
            endWidths[count] = (short)ln.endWidth;
        }

        ++count;
    }

    void setStyleFor(Style style, int styleIndex) {
        int color = style.lineColors[styleIndex];
        byte lineStyle = style.lineEndStyles[styleIndex];
        boolean[] pattern = style.linePatterns[styleIndex];
        boolean antialiasing = style.lineAntialiasing[styleIndex];
        byte lineWidth = style.scaledLineWidths[styleIndex];
        line.setStyle(color, lineWidth, lineStyle, pattern, antialiasing);
        // The width of the chosen pass is remembered on the batch.
        this.width = (char)lineWidth;
    }

    void draw(GraphicsContext gc) {
        for(int lineIndex = this.start; lineIndex < this.start + this.length; ++lineIndex) {
            line.setCoordinates(x0s[lineIndex], y0s[lineIndex], x1s[lineIndex], y1s[lineIndex]);
            // With a cached direction and length, the line is given them along with the
            // coordinates.
            if(alfaValid[lineIndex]) {
                line.setLine(x0s[lineIndex], y0s[lineIndex], alfas[lineIndex], lengths[lineIndex]);
                line.xyxyValid = true;
            }

            gc.drawLine(line);
            // If drawing computed direction and length, they are cached so later style passes and
            // label placement reuse them.
            if(!alfaValid[lineIndex] && line.alfaLengthValid) {
                alfaValid[lineIndex] = true;
                alfas[lineIndex] = line.alfa;
                lengths[lineIndex] = (short)line.length;
            }
        }

    }

    private void computeEndStyle(int info) {
        // The result equals info & 3: bit 0 marks a round start, bit 1 a round end, so info 2
        // gives 2.
        boolean startRound = (info & 1) != 0;
        boolean endRound = (info & 2) != 0;
        if(startRound & endRound) {
            this.endStyle = 3;
        } else if(startRound) {
            this.endStyle = 1;
        } else if(endRound) {
            this.endStyle = 2;
        } else {
            this.endStyle = 0;
        }

    }

    void build(LabelPath streetPath, int layer, Rect2 area, char[] label) {
        this.line.width = lineWidth;
        this.anchorIndex = 0;
        // The slice begins at the current count, so each batch's segments are contiguous.
        this.start = count;
        this.label = label;
        this.length = 0;
        this.computeEndStyle(streetPath.charSize);
        int pointCount = streetPath.pointCount;
        int[] streetPoints = streetPath.points;
        int pointIndex = 0;
        int maxLength = 0;
        // Points are interleaved x, y pairs; the first pair is read before the loop and each pass
        // reads one more, so the array holds pointCount + 1 points. Each y is negated before
        // projection.
        int idx = 2;
        int prevY = streetPoints[1];
        viewpoint.translateAbsoluteCoordinates(streetPoints[0], -prevY, scratch);
        int prevX = scratch[0];
        prevY = scratch[1];
        int prevW = scratch[2];

        while(pointIndex < pointCount) {
            int maxX = streetPoints[idx++];
            int maxY = streetPoints[idx++];
            viewpoint.translateAbsoluteCoordinates(maxX, -maxY, scratch);
            maxX = scratch[0];
            maxY = scratch[1];
            int maxW = scratch[2];
            // Only segments whose bounding box overlaps the bounds are handled; skipped ones still
            // advance the previous point.
            if(Math.max(prevX, maxX) >= bounds.left && Math.min(prevX, maxX) <= bounds.right && Math.max(prevY, maxY) >= bounds.top && Math.min(prevY, maxY) <= bounds.bottom) {
                int dx = maxX - prevX;
                int dy = maxY - prevY;
                int length = dx * dx + dy * dy;
                // Squared length of at most 1 means identical endpoints or a one-pixel horizontal
                // or vertical step; a diagonal step (2) is kept.
                if(length > 1) {
                    if(length > maxLength) {
                        // Records the slot this segment will take if it survives clipping.
                        this.anchorIndex = count;
                        maxLength = length;
                    }

                    this.line.setCoordinates(prevX, prevY, maxX, maxY);
                    boolean store = false;
                    // Differing end widths need interpolation after clipping; equal widths only
                    // need the plain clip.
                    if(prevW != maxW) {
                        store = this.interpolateWidth(prevW, maxW, length);
                    } else {
                        store = LineGeometry.clipAndUpdateLine(this.line, bounds) != 0;
                    }

                    if(store) {
                        store(this.line);
                        ++this.length;
                    }
                } else {
                    // segment too short: merge it into the next one
                    maxX = prevX;
                    maxY = prevY;
                    maxW = prevW;
                }
            }

            ++pointIndex;
            prevX = maxX;
            prevY = maxY;
            prevW = maxW;
        }

    }

    // clips the current line; if it was cut, the end widths are interpolated along the original segment
    private boolean interpolateWidth(int prevWidth, int newWidth, int segLength) {
        boolean result = false;
        // Original endpoints are saved to measure how far clipping moved each end.
        int ox0 = this.line.x0;
        int oy0 = this.line.y0;
        int ox1 = this.line.x1;
        int oy1 = this.line.y1;
        int clipMask = LineGeometry.clipAndUpdateLine(this.line, bounds);
        if(clipMask != 0) {
            // Widths are adjusted only when the mask is 2; other non-zero masks keep the line as
            // clipped.
            if(clipMask == 2) {
                int dx0 = this.line.x0 - ox0;
                int dy0 = this.line.y0 - oy0;
                int dx1 = this.line.x1 - ox1;
                int dy1 = this.line.y1 - oy1;
                int widthDelta = newWidth - prevWidth;
                int segLen = FixedMath.sqrt((long)segLength);
                int startLen = FixedMath.sqrt((long)(dx0 * dx0 + dy0 * dy0));
                int endLen = FixedMath.sqrt((long)(dx1 * dx1 + dy1 * dy1));
                // Example: widths 2 to 6 over a segment whose root is 100, start moved by 25 and
                // end unmoved, give 2 + 25 * 4 / 100 = 3 and 6.
                int startWidth = prevWidth + startLen * widthDelta / segLen;
                int endWidth = newWidth - endLen * widthDelta / segLen;
                this.line.setMultiWidth(startWidth, endWidth);
            }

            // True whenever clipping left part of the segment.
            result = clipMask != 0;
        }

        return result;
    }
}
