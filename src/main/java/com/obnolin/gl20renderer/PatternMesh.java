package com.obnolin.gl20renderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Vertex data for drawing dash-patterned lines. Each line segment becomes a
 * rectangle of six vertices, and every vertex carries the segment end points,
 * its own position, its index in the rectangle and a side flag.
 */
public class PatternMesh extends GL20RenderingList {

    /**
     * The eight floats are x0, y0, x1, y1, corner x, corner y, vertex index and side flag: 32
     * bytes.
     */
    final int vertexStride = 8; // floats per vertex

    /**
     * Creates a pattern mesh.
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
    public PatternMesh(final float[] xs, final float[] ys, final int segmentCount, final float lineWidth) {

        vertexCount = segmentCount * 6; // one rectangle (two triangles), six points

        componentCount = 8; // each vertex is described by 8 floats

        // e.g. one segment gives 6 * 8 * 4 = 192 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertexCount * componentCount * 4); // four bytes per float

        // use the device's native byte order

        byteBuffer.order(ByteOrder.nativeOrder());

        FloatBuffer buffer = byteBuffer.asFloatBuffer();

        ((Buffer) buffer).position(0);

        // expand all the x, y ordinates into a square-topped rectangle

        float[] rectXs = new float[6]; // six x values, one for each vertex of the two triangls

        float[] rectYs = new float[6]; // ditto for the y values

        // Entries below 2 are at indices 0, 1 and 5, which writeQuad builds from the first end
        // point; those vertices get side flag 1 and the rest get 0.
        int[] sFactors = new int[] { 0, 1, 3, 3, 2, 0 };
        
        // for each line segment, write 6 vertices of the corresponding rectangle

        for (int segment = 0; segment < segmentCount; segment++) {

            float x0 = xs[segment * 2];

            float x1 = xs[segment * 2 + 1];

            float y0 = ys[segment * 2];

            float y1 = ys[segment * 2 + 1];

            // this creates a rectangle around the line as two triangles

            LineMesh.writeQuad(x0, y0, x1, y1, 0, rectXs, rectYs, lineWidth);

            // write this fannedTriangle's data to the buffer

            for (int trianglePoint = 0; trianglePoint < 6; trianglePoint++) {

                buffer.put(x0);

                buffer.put(y0);

                buffer.put(x1);

                buffer.put(y1);

                buffer.put(rectXs[trianglePoint]);

                buffer.put(rectYs[trianglePoint]);

                // The vertex index 0 to 5 stored as a float.
                buffer.put(trianglePoint);

                buffer.put(sFactors[trianglePoint] < 2 ? 1.0f : 0.0f);

            }

        }

        this.bufferId = uploadBuffer(buffer);

    }

}
