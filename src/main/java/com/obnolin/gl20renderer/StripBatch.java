/*
 * Collects triangles from Triangle items into one float array and draws them with ColorProgram2 in
 * runs of a single color. addSegment flushes whenever the color changes; flush copies the used
 * floats into a direct buffer, draws and resets. The constructor allocates and resets, so the
 * batch works at once. setViewport supplies a y-up orthographic matrix, and addSegment flips y
 * with height - y.
 */
package com.obnolin.gl20renderer;

import android.opengl.Matrix;

import fim.rendering.Triangle;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import unnamed.ColorProgram2;

class StripBatch {
    private float[] vertices;
    FloatBuffer vertexBuffer;
    private int capacity;
    private int count;
    private int vertexIndex;
    private int color;
    /**
     * Shared by all instances; each flush adds its triangle count, and nothing here resets it.
     */
    private static int totalSegments;
    private ColorProgram2 program = new ColorProgram2();

    public StripBatch() {
        this.allocate();
        this.reset();
    }

    public void setViewport(int width, int height) {
        float[] matrix = new float[16];
        Matrix.orthoM(matrix, 0, 0.0f, width, 0.0f, height, -1.0f, 1.0f);
        this.program.use();
        this.program.setMvpMatrix(matrix);
    }

    private void allocate() {
        this.capacity = 1000;
        // Six floats per triangle: three x/y vertices.
        this.vertices = new float[this.capacity * 3 * 2];
        this.allocateBuffer();
    }

    /**
     * Adds room for 500 triangles; the new direct buffer starts empty and uploadBuffer refills it
     * from the array.
     */
    private void grow() {
        this.capacity += 500;
        float[] newVertices = new float[this.capacity * 3 * 2];
        System.arraycopy(this.vertices, 0, newVertices, 0, this.vertices.length);
        this.vertices = newVertices;
        this.allocateBuffer();
    }

    private void allocateBuffer() {
        ByteBuffer b = ByteBuffer.allocateDirect(this.capacity * 3 * 2 * 4);
        b.order(ByteOrder.nativeOrder());
        this.vertexBuffer = b.asFloatBuffer();
    }

    void addSegment(Triangle line, int height) {
        int lineColor = line.color;
        if (this.count == 0) {
            this.color = lineColor;
        } else if (this.color != lineColor) {
            this.flush();
            this.color = lineColor;
        }
        // Grows while one slot is still free, keeping the six floats written below in range.
        if (this.count >= this.capacity - 1) {
            this.grow();
        }
        this.vertices[this.vertexIndex++] = line.x0;
        this.vertices[this.vertexIndex++] = (float)height - line.y0;
        this.vertices[this.vertexIndex++] = line.x1;
        this.vertices[this.vertexIndex++] = (float)height - line.y1;
        this.vertices[this.vertexIndex++] = line.x2;
        this.vertices[this.vertexIndex++] = (float)height - line.y2;
        ++this.count;
    }

    void flush() {
        this.uploadBuffer();
        StripBatch.totalSegments += this.count;
        this.program.use();
        this.program.setColor(this.color);
        int n = this.count;
        this.program.use();
        // Passes the number of triangles gathered since the last reset.
        this.program.draw(n, 2, this.vertexBuffer);
        this.reset();
    }

    private void uploadBuffer() {
        this.vertexBuffer.put(this.vertices, 0, this.vertexIndex);
        ((Buffer) this.vertexBuffer).position(0);
    }

    void reset() {
        this.vertexIndex = 0;
        this.count = 0;
        ((Buffer) this.vertexBuffer).position(0);
    }

    boolean hasSegments() {
        return this.count > 0;
    }

}
