/*
 * A label's polyline, stored as a start point plus an angle and a length per segment. fillPoints
 * turns this into pointCount+1 offset, zoom-scaled and y-flipped vertices in points and refreshes
 * bounds. fillPointsLinear reads the two arrays as absolute x and y instead. length,
 * pointAtDistance and segmentAngle read the filled points, so one of the fill methods must run
 * first.
 */
package unnamed;

import fim.inMAP.MapFile;

public class LabelPath {
    /**
     * Interleaved x,y pairs, (pointCount+1)*2 ints; all zero until a fill method runs.
     */
    public int points[];
    public int pointCount, charSize, startX, startY, angles[], lengths[];
    private Rect2 bounds;

    public LabelPath(int sx, int sy, int count, int cs) {
        startX = sx;
        startY = sy;
        pointCount = count;
        charSize = cs;
        angles = new int[count];
        lengths = new int[count];
        points = new int[(count + 1) * 2];
        bounds = new Rect2(0, 0, 0, 0);
    }

    /**
     * A fixed 32 plus 8 per segment; five segments give 72.
     */
    public int sizeBytes() {
        return 32 + pointCount * 8;
    }

    /**
     * Coordinates are summed unscaled, and each vertex is scaled on its own, so rounding does not
     * build up along the path.
     */
    void fillPoints(int xOffset, int yOffset, int zoomShift) {
        if (pointCount >= 1) {
            int currentX = startX;
            int currentY = startY;
            int yOffset2 = yOffset * -1;
            // Stored angles are widened by 15 - angleBits bits before the cos/sin lookup. For
            // example, the shift is 3 bits when angleBits is 12.
            int angleShift = 15 - MapFile.angleBits;
            int pIndex = 0;
            for (int i = 0; i < pointCount; i++) {
                int angle = angles[i];
                angle <<= angleShift;
                int length = lengths[i];
                // Multiplying by length and shifting right 15 treats the lookup result as a
                // fraction over 32768. The unary minus on dy applies before the shift, so the
                // negative value is rounded toward negative infinity.
                int dx = (FixedMath.cos(angle) * length) >> 15;
                int dy = -(FixedMath.sin(angle) * length) >> 15;
                int x2 = scaleFixed(currentX, zoomShift);
                int y2 = scaleFixed(currentY, zoomShift);
                points[pIndex++] = x2 + xOffset;
                // y is subtracted from the negated yOffset, which reverses its direction.
                points[pIndex++] = yOffset2 - y2;
                currentY += dy;
                currentX += dx;
            }
            // The final endpoint is emitted after the loop, so pointCount segments yield
            // pointCount+1 vertices.
            int x2 = scaleFixed(currentX, zoomShift);
            int y2 = scaleFixed(currentY, zoomShift);
            points[pIndex++] = x2 + xOffset;
            points[pIndex++] = yOffset2 - y2;
            updateBounds();
        }
    }

    // variant that treats the path arrays as absolute coordinates
    void fillPointsLinear(int xOffset, int yOffset, int zoom) {
        int currentX, currentY;
        if (pointCount >= 1) {
            int yOffset2 = yOffset * -1;
            currentX = startX;
            currentY = startY;
            int pIndex = 0;
            int x2 = scaleFixed(currentX, zoom);
            int y2 = scaleFixed(currentY, zoom);
            points[pIndex++] = x2 + xOffset;
            points[pIndex++] = yOffset2 - y2;

            // Here angles[i] and lengths[i] act as the x and y of vertex i+1.
            for (int i = 0; i < pointCount; i++) {
                int angle = angles[i];
                int length = lengths[i];
                int dx = scaleFixed(angle, zoom);
                int dy = scaleFixed(length, zoom);
                points[pIndex++] = dx + xOffset;
                points[pIndex++] = yOffset2 - dy;
            }
            updateBounds();
        }
    }

    /**
     * A negative shift scales up; a positive one divides and rounds to nearest, because + binds
     * tighter than >>. For example, 5 with shift 1 gives (5+1)>>1 = 3, and 5 with shift -2 gives
     * 20.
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

    /**
     * Negates the y extremes back, so points with y 10 and 40 give top -40 and bottom -10.
     */
    void updateBounds() {
        int pCount = pointCount + 1;
        int xmin = Integer.MAX_VALUE;
        int ymin = Integer.MAX_VALUE;
        int xmax = Integer.MIN_VALUE;
        int ymax = Integer.MIN_VALUE;
        int index = 0;
        for (int i = 0; i < pCount; i++) {
            int x = points[index++];
            int y = points[index++];
            xmin = Math.min(xmin, x);
            ymin = Math.min(ymin, y);
            xmax = Math.max(xmax, x);
            ymax = Math.max(ymax, y);
        }
        bounds.left = xmin;
        bounds.top = -ymax;
        bounds.right = xmax;
        bounds.bottom = -ymin;
    }

    /**
     * Sum of the Euclidean segment lengths over the filled points; 0 when there are no segments.
     */
    float length() {
        double result = 0.0;

        for (int i = 0; i < pointCount; i++) {
            double x1 = points[i * 2];
            double y1 = points[(i * 2) + 1];
            double x2 = points[(i * 2) + 2];
            double y2 = points[(i * 2) + 3];
            double dx = x2 - x1;
            double dy = y2 - y1;
            double dist = Math.sqrt((dx * dx) + (dy * dy));
            result += dist;
        }
        return (float) result;
    }

    /**
     * Returns {x, y, segment angle}, or null with no segments. Distances at or below 0 clamp to
     * the first vertex, and those at or beyond the length clamp to the last. For segments of
     * length 3 and 4, distance 5 lands in the second segment with t = (5-3)/4 = 0.5.
     */
    float[] pointAtDistance(float distance) {
        if (pointCount == 0) {
            return null;
        }
        int last = pointCount - 1;
        if (distance <= 0) {
            return new float[]{points[0], points[1], segmentAngle(0)};
        }
        float length = length();
        if (distance >= length) {
            return new float[]{points[pointCount * 2], points[pointCount * 2 + 1], segmentAngle(last)};
        }
        float current = 0.0f;
        for (int i = 0; i < pointCount; i++) {
            float x1 = points[i * 2];
            float y1 = points[(i * 2) + 1];
            float x2 = points[(i * 2) + 2];
            float y2 = points[(i * 2) + 3];
            float dx = x2 - x1;
            float dy = y2 - y1;
            float dist = (float) Math.sqrt((dx * dx) + (dy * dy));
            current += dist;
            if (current >= distance) {
                // Interpolates within the first segment whose running total reaches the distance.
                float t = (distance - (current - dist)) / dist;
                return new float[]{x1 + (dx * t), y1 + (dy * t), segmentAngle(i)};
            }
        }
        // Reached only when the float running total stays just below a distance that is under the
        // double-summed length.
        return new float[]{points[pointCount * 2], points[pointCount * 2 + 1], segmentAngle(last)};
    }

    /**
     * Passes the segment with y negated back and returns the first value written into the
     * two-element array.
     */
    private int segmentAngle(int i) {
        float x1 = points[i * 2];
        float y1 = -points[i * 2 + 1];
        float x2 = points[i * 2 + 2];
        float y2 = -points[i * 2 + 3];
        int[] angle = new int[2];
        LineGeometry.computeDirection((int) x1, (int) y1, (int) x2, (int) y2, angle);
        return angle[0];
    }
}
