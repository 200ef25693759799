/*
 * Collects circle quads of one colour in growable float arrays and draws them with a single
 * glDrawArrays call. submit appends two triangles per circle and calls flush first whenever the
 * colour changes, so each draw uses one colour. flush copies the arrays into direct buffers,
 * draws, and sets the count back to zero. pending counts queued quads; reset clears it along with
 * the start fields.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL11;

/**
 * Contains the current state of a rendering batch.
 */
public class BatchState
{
    int startX;
    int startY;
    int startZ;
    int pending;

    // Circles are quads textured with the circle texture whose id is startZ, one colour per draw.
    private int color;
    /**
     * Each quad takes 12 floats, six vertices of two coordinates, so the arrays start with room
     * for 16 quads.
     */
    private float[] vertices = new float[16 * 12];
    private float[] texCoords = new float[16 * 12];
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;

    BatchState()
    {
    }

    void submit(float cx, float cy, float radius, int color)
    {
        if (pending > 0 && color != this.color)
        {
            flush();
        }
        this.color = color;
        // Both arrays double when the next quad would overrun: the 17th quad needs 204 floats
        // against 192, so they grow to 384.
        if ((pending + 1) * 12 > vertices.length)
        {
            vertices = java.util.Arrays.copyOf(vertices, vertices.length * 2);
            texCoords = java.util.Arrays.copyOf(texCoords, texCoords.length * 2);
        }
        float x0 = cx - radius, y0 = cy - radius, x1 = cx + radius, y1 = cy + radius;
        // Two triangles cover the circle's bounding square, and the UVs map the whole texture onto
        // it.
        float[] quad = { x0, y0, x1, y0, x1, y1, x1, y1, x0, y1, x0, y0 };
        float[] uv = { 0, 0, 1, 0, 1, 1, 1, 1, 0, 1, 0, 0 };
        System.arraycopy(quad, 0, vertices, pending * 12, 12);
        System.arraycopy(uv, 0, texCoords, pending * 12, 12);
        pending++;
    }

    void flush()
    {
        // The direct buffers are replaced only after the arrays have grown past their capacity;
        // otherwise they are rewritten from position 0.
        if (vertexBuffer == null || vertexBuffer.capacity() < vertices.length)
        {
            vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            texCoordBuffer = ByteBuffer.allocateDirect(texCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        vertexBuffer.position(0);
        vertexBuffer.put(vertices, 0, pending * 12).position(0);
        texCoordBuffer.position(0);
        texCoordBuffer.put(texCoords, 0, pending * 12).position(0);
        GL11 gl = GLState.gl;
        GLState.setClientArrays(true, false);
        GLState.setTexture2DEnabled(true);
        GLState.setColor(color);
        gl.glBindTexture(GL11.GL_TEXTURE_2D, startZ);
        gl.glVertexPointer(2, GL11.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, texCoordBuffer);
        // Six vertices are drawn per queued quad.
        gl.glDrawArrays(GL11.GL_TRIANGLES, 0, pending * 6);
        gl.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        pending = 0;
    }

    void reset()
    {
        startX = 0;
        startY = 0;
        startZ = 0;
        pending = 0;
    }

    boolean hasPending()
    {
        return pending > 0;
    }
}
