package com.obnolin.gl20renderer;

import java.nio.FloatBuffer;

/**
 * Vertex data for a set of line segments drawn as quads, with meshes for end
 * caps and dash patterns that are created on demand.
 */
public class LineMesh extends GL20RenderingList {

    public int segmentCount;

    /**
     * Built in the constructor, so getPlainMesh normally returns it at once.
     */
    private PointMesh plainMesh; // square-cap and round-cap meshes start off the same

    private PatternMesh patternMesh;

    private float lineWidth;

    /**
     * Own copies kept only so the pattern mesh can be built later; released once both meshes
     * exist.
     */
    private float[] xs, ys;

    /**
     * Creates a line mesh. This takes two arrays of coordinates, defining each
     * line segment as two `x` and `y` coordinates.
     * 
     * @param xs
     *            Array of x coordinates like `x0, x0a, x1, x1a, ...`
     * @param ys
     *            Array of y coordinates like `y0, y0a, y1, y1a, ...`
     * @param segmentCount
     *            Number of line segments
     * @param lineWidth
     *            The width of the line to draw
     */
    public LineMesh(float[] xs, float[] ys, int segmentCount, float lineWidth) {

        this.segmentCount = segmentCount;

        this.lineWidth = lineWidth;

        // e.g. 10 segments give 60 vertices.
        this.vertexCount = segmentCount * 6; // one rectangle (2 triangles), six points

        // Matches packVertices4 below: quad corner x, y and the segment end point x, y for each
        // vertex.
        this.componentCount = 4; // four components: one vertex and one texture coordinate for each axis

        FloatBuffer buffer = buildVertexBuffer(xs, ys, segmentCount, lineWidth);

        this.bufferId = uploadBuffer(buffer);

        this.plainMesh = new PointMesh(xs, ys, segmentCount); 

        // Copies so later changes to the caller's arrays cannot reach the mesh built on demand;
        // the arrays need at least 2 * segmentCount entries.
        copyCoords(xs, ys, segmentCount);

    }

    private void copyCoords(float[] xs2, float[] ys2, int segmentCount) {

        int points = segmentCount * 2; // each segment has two points

        this.xs = new float[points];

        this.ys = new float[points];

        System.arraycopy(xs2, 0, this.xs, 0, points);

        System.arraycopy(ys2, 0, this.ys, 0, points);

    }

    public PointMesh getPlainMesh() {
        if (plainMesh == null) {
            plainMesh = new PointMesh(xs, ys, segmentCount);
        }
        // the coordinates are no longer needed once both meshes exist
        if (plainMesh != null && patternMesh != null) {
            // Both meshes are cached from here on, so neither getter reads xs or ys again.
            xs = null;
            ys = null;
        }
        return plainMesh;
    }

    public PatternMesh getPatternMesh() {
        if (patternMesh == null) {
            // Reads the kept copies; they are still present here because they are only released
            // once patternMesh is set.
            patternMesh = new PatternMesh(xs, ys, segmentCount, lineWidth);
        }
        // the coordinates are no longer needed once both meshes exist
        if (plainMesh != null && patternMesh != null) {
            xs = null;
            ys = null;
        }
        return patternMesh;
    }

    /**
     * Each line segment we have defines 6 points in two triangles, which is one
     * square or rectangle. The quad coordinates and the segment end points
     * repeated for each quad vertex are packed into one buffer.
     * 
     * @param points1xs
     *            x coordinates of the segment end points
     * @param points1ys
     *            y coordinates of the segment end points
     * @param segmentCount
     *            Number of line segments
     * @param lineWidth
     *            Width of the quads
     * @return the packed vertex buffer
     */
    public static FloatBuffer buildVertexBuffer(float[] points1xs, float[] points1ys, int segmentCount, float lineWidth) {

        float[] points2xs = new float[segmentCount * 6];

        float[] points2ys = new float[segmentCount * 6];

        int point2 = 0;

        // Segments are independent pairs at indices 2i and 2i + 1, not a connected polyline.
        for (int lineOffset = 0; lineOffset < segmentCount; lineOffset++) {

            float x0 = points1xs[lineOffset * 2];

            float x1 = points1xs[lineOffset * 2 + 1];

            // writes the six vertices of the rectangle around this segment
            // and returns the offset after them

            point2 = writeQuad(x0, points1ys[lineOffset * 2], x1, points1ys[lineOffset * 2 + 1], point2, points2xs, points2ys, lineWidth);

        }

        // Each vertex gets its quad corner and the end point it was derived from, four floats in
        // all.
        return packVertices4(points2xs, points2ys, expandToQuads(points1xs, segmentCount), expandToQuads(points1ys, segmentCount), segmentCount * 6);

    }

    /**
     * For each segment with end coordinates c0 and c1 this writes
     * [c0, c0, c1, c1, c1, c0], one value per quad vertex, to be used
     * alongside the coordinates of the rectangles.
     * 
     * @param coordinates
     *            End point coordinates, two per segment
     * @param segmentCount
     *            Number of line segments
     * @return six coordinates per segment
     */
    private static float[] expandToQuads(float[] coordinates, int segmentCount) {

        // The c0, c0, c1, c1, c1, c0 order matches writeQuad's vertex order, where ca comes from
        // the first end point and cb and cc from the second.
        float[] quadPoints = new float[segmentCount * 6];

        int quadCoord = 0;

        for (int segment = 0; segment < segmentCount; segment++) {

            // each segment has two points with one coordinate
            
            float c0 = coordinates[segment * 2];
            
            float c1 = coordinates[segment * 2 + 1];

            quadPoints[quadCoord++] = c0;

            quadPoints[quadCoord++] = c0;

            quadPoints[quadCoord++] = c1;

            quadPoints[quadCoord++] = c1;

            quadPoints[quadCoord++] = c1;

            quadPoints[quadCoord++] = c0;

        }

        return quadPoints;

    }

    /**
     * Takes coordinates for two points (x0, y0) and (x1, y1) and writes the
     * six vertices of the two triangles of a rectangle around that line,
     * starting at the given offset.
     * 
     * @param x0
     * @param y0
     * @param x1
     * @param y1
     * @param offset
     *            Index of the first vertex to write
     * @param xs
     *            Receives the x coordinates
     * @param ys
     *            Receives the y coordinates
     * @param lineWidth
     *            Width of the rectangle
     * @return the offset after the written vertices
     */
    public static int writeQuad(float x0, float y0, float x1, float y1, int offset, float[] xs, float[] ys, float lineWidth) {

        // When y1 equals y0 the double division gives an infinity and atan gives plus or minus
        // pi/2, so horizontal segments still work; a zero-length segment gives 0/0, which is NaN,
        // and every corner becomes NaN.
        float rads = (float) Math.atan((double) (x1 - x0) / (y1 - y0));

        // e.g. a vertical segment has atan(0) = 0, so with width 30 the offset is (30, 0) and the
        // quad spans x - 15 to x + 15.
        float lineWidthX = (float) Math.cos(rads) * lineWidth;

        float lineWidthY = -1f * (float) Math.sin(rads) * lineWidth;

        // Half the width offset, so the first corner sits half a width to one side and the quad is
        // centred on the segment.
        float negativeLineWidthX = lineWidthX * 0.5f;

        float negativeLineWidthY = lineWidthY * 0.5f;

        // x,y of first corner of rect

        float ca_x = x0 - negativeLineWidthX;

        float ca_y = y0 - negativeLineWidthY;

        float cb_x = x1 - negativeLineWidthX;

        float cb_y = y1 - negativeLineWidthY;

        // corner opposite the first one; the vertices go
        // ca, ca + width, cc, cc, cb, ca

        float cc_x = cb_x + lineWidthX;

        float cc_y = cb_y + lineWidthY;

        xs[offset] = ca_x;

        ys[offset++] = ca_y;

        xs[offset] = ca_x + lineWidthX;

        ys[offset++] = ca_y + lineWidthY;

        xs[offset] = cc_x;

        ys[offset++] = cc_y;

        xs[offset] = cc_x;

        ys[offset++] = cc_y;

        xs[offset] = cb_x;

        ys[offset++] = cb_y;

        xs[offset] = ca_x;

        ys[offset++] = ca_y;

        // Always offset + 6.
        return offset;

    }

    /** Releases this mesh and the meshes derived from it. */
    @Override
    public void dispose() {

        // Derived meshes are released before this mesh's own buffer; either may never have been
        // built.
        if (plainMesh != null) {

            plainMesh.dispose();

        }

        if (patternMesh != null) {

            patternMesh.dispose();

        }

        super.dispose();

    }

}
