/*
 * Collects triangles that share a key into one vertex array and draws them with a single
 * glDrawArrays call. addQuad appends three 2D vertices, mirroring y against the given height, and
 * flushes first when the key changes. flush copies the floats into a direct buffer, draws
 * untextured triangles in the key's colour, updates static counters and resets. hasQuads reports
 * whether anything is pending.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL11;

class PolylineBatch {

    /**
     * Running totals across all instances, which are only ever increased.
     */
    private static int totalQuads = 0;
    private static int totalVertices = 0;
    private static int flushCount = 0;
    FloatBuffer vertexBuffer;
    private float[] vertexArray;
    private int capacity;
    private int quadCount;
    private int textureId;
    private int writePosition;

    public PolylineBatch() {
        allocate();
        reset();
    }

    private void allocate() {
        capacity = 1000;
        // Six floats per entry: three vertices, each with x and y.
        vertexArray = new float[capacity * 3 * 2];
        rebuildBuffer();
    }

    private void grow() {
        capacity += 500;
        float[] newVertices = new float[capacity * 3 * 2];
        System.arraycopy(vertexArray, 0, newVertices, 0, vertexArray.length);
        vertexArray = newVertices;
        rebuildBuffer();
    }

    private void rebuildBuffer() {
        ByteBuffer buf = ByteBuffer.allocateDirect(capacity * 3 * 2 * 4);
        buf.order(ByteOrder.nativeOrder());
        vertexBuffer = buf.asFloatBuffer();
    }

    void addQuad(fim.rendering.Triangle tri, int height) {
        int textureId = tri.color;
        if (quadCount == 0) {
            this.textureId = textureId;
        } else {
            if (this.textureId != textureId) {
                flush();
                this.textureId = textureId;
            }
        }
        // Grows by 500 entries before the array can fill. At capacity 1000, adding the 1000th
        // entry (quadCount 999) grows it to 1500.
        if (quadCount >= capacity - 1) {
            grow();
        }
        vertexArray[writePosition++] = tri.x0;
        // y is mirrored against height, so height 800 and y0 100 give 700.
        vertexArray[writePosition++] = height - tri.y0;
        vertexArray[writePosition++] = tri.x1;
        vertexArray[writePosition++] = height - tri.y1;
        vertexArray[writePosition++] = tri.x2;
        vertexArray[writePosition++] = height - tri.y2;
        quadCount++;
    }

    void flush() {
        uploadVertices();
        GL11 gl = GLState.gl;
        GLState.setClientArrays(false, false);
        GLState.setTexture2DEnabled(false);
        GLState.setColor(textureId);
        gl.glVertexPointer(2, GL11.GL_FLOAT, 0, vertexBuffer);
        int totalVertices = quadCount * 3;
        gl.glDrawArrays(GL11.GL_TRIANGLES, 0, totalVertices);
        flushCount++;
        totalQuads += quadCount;
        PolylineBatch.totalVertices += totalVertices;
        reset();
        // Texturing is switched back on after the untextured draw.
        GLState.setTexture2DEnabled(true);
    }

    private void uploadVertices() {
        vertexBuffer.put(vertexArray, 0, writePosition);
        vertexBuffer.position(0);
    }

    void reset() {
        writePosition = 0;
        quadCount = 0;
        vertexBuffer.position(0);
    }

    boolean hasQuads() {
        return quadCount > 0;
    }
}
