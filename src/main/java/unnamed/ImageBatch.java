/*
 * Quads are queued by addImage into two parallel float arrays, and the batch is drawn by flush,
 * which copies them into direct buffers, binds the texture, draws and empties the queue. Both a
 * texture change and an alpha change force a flush first, so each draw call uses one texture and
 * one alpha. The arrays grow by 100 quads at a time and keep whatever is already queued.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Queues textured icon quads (two triangles each) that share one texture, and draws them with one
 * glDrawArrays call. Coordinates are already bottom-up. The icon alpha (0..255) modulates the
 * texture colour.
 */
class ImageBatch {

    /**
     * Twelve floats per quad (six vertices of x, y), filled in step with texCoords through
     * floatCount.
     */
    private float[] vertices;
    private float[] texCoords;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private int capacity;
    private int quadCount;
    private int floatCount;
    private int textureId;
    private int alpha = 255;

    ImageBatch() {
        capacity = 100;
        allocate();
    }

    private void allocate() {
        float[] oldVertices = vertices, oldTexCoords = texCoords;
        // With the starting capacity of 100 this gives 1200 floats per array.
        vertices = new float[capacity * 12];
        texCoords = new float[capacity * 12];
        if (oldVertices != null) {
            // Only the queued floatCount floats are copied over; the direct buffers are made anew
            // empty, since flush refills them from the arrays.
            System.arraycopy(oldVertices, 0, vertices, 0, floatCount);
            System.arraycopy(oldTexCoords, 0, texCoords, 0, floatCount);
        }
        // Four bytes per float, in native byte order as GL reads client arrays.
        vertexBuffer = ByteBuffer.allocateDirect(capacity * 12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer = ByteBuffer.allocateDirect(capacity * 12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /** Sets the alpha of the icons that follow; queued icons are drawn first with the old one. */
    void setAlpha(int alpha) {
        if (alpha != this.alpha) {
            if (hasImages()) {
                flush();
            }
            this.alpha = alpha;
        }
    }

    /** Adds the region centred on (x, y). */
    void addImage(AtlasRegion region, int x, int y) {
        float x1 = x - region.width / 2f, y1 = y - region.height / 2f;
        float x2 = x1 + region.width, y2 = y1 + region.height;
        addImage(region, x1, y2, x2, y2, x2, y1, x1, y1);
    }

    /** Adds the region on four corners: top-left, top-right, bottom-right, bottom-left. */
    void addImage(AtlasRegion region, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3) {
        addImage(region, (float) x0, (float) y0, (float) x1, (float) y1, (float) x2, (float) y2, (float) x3, (float) y3);
    }

    private void addImage(AtlasRegion region, float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
        if (region == null || !region.valid) {
            return;
        }
        // One draw call binds one texture, so quads queued for the old texture are drawn before
        // this one is taken.
        if (quadCount > 0 && region.textureId != textureId) {
            flush();
        }
        textureId = region.textureId;
        // Growth example: the 101st quad raises capacity to 200, so each array becomes 2400
        // floats.
        if (quadCount == capacity) {
            capacity += 100;
            allocate();
        }
        // (top-left, top-right, bottom-right) and (bottom-right, bottom-left, top-left).
        put(x0, y0, region.startU, region.endV);
        put(x1, y1, region.endU, region.endV);
        put(x2, y2, region.endU, region.startV);
        put(x2, y2, region.endU, region.startV);
        put(x3, y3, region.startU, region.startV);
        put(x0, y0, region.startU, region.endV);
        quadCount++;
    }

    /**
     * u and v share the index of x and y, so after two increments both arrays are advanced by one
     * vertex.
     */
    private void put(float x, float y, float u, float v) {
        texCoords[floatCount] = u;
        vertices[floatCount++] = x;
        texCoords[floatCount] = v;
        vertices[floatCount++] = y;
    }

    void flush() {
        GL11 gl = GLState.gl;
        vertexBuffer.position(0);
        vertexBuffer.put(vertices, 0, floatCount).position(0);
        texCoordBuffer.position(0);
        texCoordBuffer.put(texCoords, 0, floatCount).position(0);
        GLState.setClientArrays(true, false);
        GLState.setTexture2DEnabled(true);
        gl.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        // Below 255 the texture colour is multiplied by white at that alpha, e.g. 128 gives
        // 0x80FFFFFF; REPLACE mode is set back after the draw.
        if (alpha < 255) {
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
            GLState.setColor((Math.max(0, alpha) << 24) | 0xFFFFFF);
        }
        gl.glVertexPointer(2, GL11.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, texCoordBuffer);
        // Six vertices per quad, two triangles.
        gl.glDrawArrays(GL11.GL_TRIANGLES, 0, quadCount * 6);
        if (alpha < 255) {
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
        }
        gl.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        reset();
    }

    void reset() {
        quadCount = 0;
        floatCount = 0;
    }

    boolean hasImages() {
        return quadCount > 0;
    }
}
