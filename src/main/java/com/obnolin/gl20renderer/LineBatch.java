/*
 * Collects screen-space line segments into float arrays and draws them in batches that share one
 * color, one cap setting and one pattern entry. addLine turns each line into a two-triangle quad.
 * It can also add pattern texture coordinates and, for end style 1, two extra cap quads. Any
 * change of color, caps or pattern first calls flush, which copies the arrays into direct
 * FloatBuffers, draws the body with ColorProgram2 or, when patterned, with TextureShaderProgram,
 * then draws the caps and resets the counters. reset must run before the first addLine because it
 * allocates the arrays on first use, and setViewport gives both programs the same orthographic
 * matrix.
 */
package com.obnolin.gl20renderer;

import android.opengl.Matrix;

import fim.rendering.Line;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import unnamed.ColorProgram2;
import unnamed.FixedMath;
import unnamed.TextureShaderProgram;

public class LineBatch {
    /**
     * Body geometry uses 12 floats per line, six x/y vertices forming two triangles; vertexCount
     * is the next free index.
     */
    float[] vertices;
    /**
     * Pattern texture coordinates sit parallel to vertices at 12 floats per line, and are written
     * only while hasPattern is set.
     */
    float[] patternCoords;
    /**
     * Cap geometry uses 24 floats per line for two quads of two triangles each, and is written
     * only for lines with end style 1.
     */
    float[] capVertices;
    /**
     * Cap texture coordinates are prefilled for the whole capacity by fillCapCoords, so only
     * capVertices change per line.
     */
    float[] capCoords;
    FloatBuffer vertexBuffer;
    FloatBuffer patternBuffer;
    FloatBuffer capBuffer;
    FloatBuffer capCoordBuffer;
    /**
     * Number of lines the arrays and buffers can hold; it starts at 2000 and grows in steps of
     * 2000.
     */
    int capacity;
    int lineCount;
    int vertexCount;
    int patternCount;
    int capCount;
    /**
     * The batch-wide color, hasCaps, hasPattern and pattern are taken from the first line after a
     * reset, and a line that differs in any of them forces a flush.
     */
    int color;
    int capTexture;
    boolean hasCaps;
    /**
     * Running total of lines drawn; every flush adds to it and nothing here resets it.
     */
    public int drawCount;
    boolean hasPattern;
    /**
     * addLine compares entries from this cache by reference, so two patterned lines stay in one
     * batch only when the cache returns the same object for both.
     */
    PatternCache styleCache = new PatternCache();
    PatternEntry pattern = null;
    /**
     * Set by allocate; reset checks it, so the arrays are created on the first reset rather than
     * in the constructor.
     */
    private boolean buffersReady = false;
    private ColorProgram2 lineProgram = new ColorProgram2();
    private TextureShaderProgram capProgram = new TextureShaderProgram();

    /**
     * Builds an orthographic projection with y running from 0 at the bottom to height at the top
     * and installs it in both programs; addLine stores height - y to match.
     */
    public void setViewport(int width, int height) {
        float[] matrix = new float[16];
        Matrix.orthoM(matrix, 0, 0.0F, width, 0.0F, height, -1.0F, 1.0F);
        lineProgram.use();
        lineProgram.setMvpMatrix(matrix);
        capProgram.useProgram();
        capProgram.setMatrix(matrix);
    }

    /**
     * Sizes everything for 2000 lines. Each direct buffer holds as many floats as its array, at 4
     * bytes each, in native byte order for OpenGL. It also fills the cap coordinates and creates
     * the cap texture once.
     */
    private void allocate() {
        this.capacity = 2000;
        this.vertices = new float[this.capacity * 12];
        this.patternCoords = new float[this.capacity * 12];
        this.capVertices = new float[this.capacity * 24];
        this.capCoords = new float[this.capacity * 24];
        ByteBuffer b1 = ByteBuffer.allocateDirect(this.capacity * 12 * 4);
        b1.order(ByteOrder.nativeOrder());
        this.vertexBuffer = b1.asFloatBuffer();
        ByteBuffer b2 = ByteBuffer.allocateDirect(this.capacity * 12 * 4);
        b2.order(ByteOrder.nativeOrder());
        this.patternBuffer = b2.asFloatBuffer();
        ByteBuffer b3 = ByteBuffer.allocateDirect(this.capacity * 24 * 4);
        b3.order(ByteOrder.nativeOrder());
        this.capBuffer = b3.asFloatBuffer();
        ByteBuffer b4 = ByteBuffer.allocateDirect(this.capacity * 24 * 4);
        b4.order(ByteOrder.nativeOrder());
        this.capCoordBuffer = b4.asFloatBuffer();
        this.fillCapCoords();
        this.capTexture = TextureFactory.createCircleTexture(512);
        this.buffersReady = true;
    }

    /**
     * Adds room for 2000 more lines and keeps written data in the arrays. The direct buffers are
     * replaced empty, which is enough because uploadBuffers refills them from the arrays at each
     * flush.
     */
    private void grow() {
        this.capacity += 2000;
        this.vertices = copyOf(this.vertices, this.capacity * 12);
        this.patternCoords = copyOf(this.patternCoords, this.capacity * 12);
        this.capVertices = copyOf(this.capVertices, this.capacity * 24);
        this.capCoords = copyOf(this.capCoords, this.capacity * 24);
        ByteBuffer b1 = ByteBuffer.allocateDirect(this.capacity * 12 * 4);
        b1.order(ByteOrder.nativeOrder());
        this.vertexBuffer = b1.asFloatBuffer();
        ByteBuffer b2 = ByteBuffer.allocateDirect(this.capacity * 12 * 4);
        b2.order(ByteOrder.nativeOrder());
        this.patternBuffer = b2.asFloatBuffer();
        ByteBuffer b3 = ByteBuffer.allocateDirect(this.capacity * 24 * 4);
        b3.order(ByteOrder.nativeOrder());
        this.capBuffer = b3.asFloatBuffer();
        ByteBuffer b4 = ByteBuffer.allocateDirect(this.capacity * 24 * 4);
        b4.order(ByteOrder.nativeOrder());
        this.capCoordBuffer = b4.asFloatBuffer();
        // Rewrites every cap coordinate, including the new slots beyond the old capacity.
        this.fillCapCoords();
    }

    /**
     * Copies only the used prefix of each array, then rewinds each buffer to 0 so drawing reads
     * from the start. Cap coordinates use capCount because they line up float for float with
     * capVertices.
     */
    private void uploadBuffers() {
        this.vertexBuffer.put(this.vertices, 0, this.vertexCount);
        this.patternBuffer.put(this.patternCoords, 0, this.patternCount);
        this.capBuffer.put(this.capVertices, 0, this.capCount);
        this.capCoordBuffer.put(this.capCoords, 0, this.capCount);
        ((Buffer) this.vertexBuffer).position(0);
        ((Buffer) this.patternBuffer).position(0);
        ((Buffer) this.capBuffer).position(0);
        ((Buffer) this.capCoordBuffer).position(0);
    }

    /**
     * Returns a new array of the given length with as many leading values copied as fit; any extra
     * slots stay 0.
     */
    private static final float[] copyOf(float[] source, int length) {
        float[] copy = new float[length];
        System.arraycopy(source, 0, copy, 0, Math.min(length, source.length));
        return copy;
    }

    // texture coordinates of the two cap quads of every line
    void fillCapCoords() {
        // Each line gets 12 coordinate pairs, six per cap quad, in the vertex order addLine
        // writes. u is 1 at the outer cap corners and 0.5 at the corners on the body edge; v is 1
        // on the corner 0 or 2 side and 0 on the corner 1 or 3 side.
        int c = 0;
        for (int i = 0; i < this.capacity; ++i) {
            this.capCoords[c++] = 1.0F;
            this.capCoords[c++] = 1.0F;
            this.capCoords[c++] = 1.0F;
            this.capCoords[c++] = 0.0F;
            this.capCoords[c++] = 0.5F;
            this.capCoords[c++] = 1.0F;
            this.capCoords[c++] = 0.5F;
            this.capCoords[c++] = 1.0F;
            this.capCoords[c++] = 0.5F;
            this.capCoords[c++] = 0.0F;
            this.capCoords[c++] = 1.0F;
            this.capCoords[c++] = 0.0F;
            this.capCoords[c++] = 1.0F;
            this.capCoords[c++] = 1.0F;
            this.capCoords[c++] = 1.0F;
            this.capCoords[c++] = 0.0F;
            this.capCoords[c++] = 0.5F;
            this.capCoords[c++] = 1.0F;
            this.capCoords[c++] = 0.5F;
            this.capCoords[c++] = 1.0F;
            this.capCoords[c++] = 0.5F;
            this.capCoords[c++] = 0.0F;
            this.capCoords[c++] = 1.0F;
            this.capCoords[c++] = 0.0F;
        }
    }

    /**
     * Appends one line; height is the viewport height used to flip y. Widths below 8 drop end
     * styles 1 and 2, so such lines get neither caps nor stretching.
     */
    void addLine(Line line, int height) {
        boolean thickCap = line.endStyle == 1;
        boolean dyn = line.endStyle == 2;
        if (line.width < 8) {
            dyn = false;
            thickCap = false;
        }
        // A null or empty pattern counts as no pattern.
        boolean tp = line.pattern != null && line.pattern.length > 0;
        // The first line of a batch sets the state without flushing.
        if (this.lineCount == 0) {
            this.color = line.color;
            this.hasCaps = thickCap;
            this.hasPattern = tp;
            if (this.hasPattern) {
                this.pattern = this.styleCache.getOrCreate(line.pattern, line.pattern.length);
            }
        } else {
            PatternEntry p = null;
            boolean nc = this.color != line.color;
            boolean nst = this.hasCaps != thickCap;
            boolean ntp = tp != this.hasPattern;
            // The cache is queried only for patterned lines, so p stays null otherwise. The old
            // pattern field is then left as is, and flush ignores it because hasPattern is false.
            boolean flag = tp ? this.pattern != (p = this.styleCache.getOrCreate(line.pattern, line.pattern.length)) : false;
            // Any difference draws the lines gathered so far with the old state before switching;
            // for example, a red line after blue ones flushes the blue batch first.
            if (nc || nst || ntp || flag) {
                this.flush();
                this.color = line.color;
                this.hasCaps = thickCap;
                this.hasPattern = tp;
                if (this.hasPattern) {
                    this.pattern = p;
                }
            }
        }
        // Checked after a possible flush, which empties the batch; growing keeps lineCount below
        // capacity so the 12-float and 24-float slots written below fit.
        if (this.lineCount >= this.capacity) {
            this.grow();
        }
        if (!line.alfaLengthValid) {
            line.calculateAlfaLength();
        } else if (!line.xyxyValid) {
            line.calculateXyXy();
        }
        float length = line.length;
        boolean varying = line.isMultiWidthLine;
        float width = line.width;
        // A multi-width line whose two ends are equal is drawn as a uniform line of that width.
        if (varying && line.startWidth == line.endWidth) {
            width = line.startWidth;
            varying = false;
        }
        // offsets along the line that extend its ends and place the caps
        float endCapX;
        float startCapY;
        float startCapX;
        float endCapY;
        // Without an end style nothing is extended and all four offsets stay 0.
        if (!dyn && !thickCap) {
            endCapX = 0.0f;
            startCapY = 0.0f;
            startCapX = 0.0f;
            endCapY = 0.0f;
        } else {
            // Direction along the line comes from cosAlfa and sinAlfa divided by 32758; its y part
            // is negated in the offsets below.
            float dirX = line.cosAlfa / 32758.0f;
            float dirY = line.sinAlfa / 32758.0f;
            if (varying) {
                // Each end extends by an eighth of its own width, and the pattern length grows by
                // both extensions.
                float startExt = line.startWidth / 8.0f;
                float endExt = line.endWidth / 8.0f;
                endCapX = dirX * endExt;
                startCapY = -dirY * startExt;
                startCapX = dirX * startExt;
                length = thickCap || dyn ? length + (startExt + endExt) : length;
                endCapY = -dirY * endExt;
            } else {
                // Both ends extend by width / 8; for example, width 16 gives ext 2, so a line of
                // length 100 gets pattern length 104.
                float ext = width / 8.0f;
                startCapX = dirX * ext;
                endCapY = -dirY * ext;
                if (!thickCap && !dyn) {
                    endCapX = startCapX;
                    startCapY = endCapY;
                } else {
                    length += ext + ext;
                    endCapX = startCapX;
                    startCapY = endCapY;
                }
            }
        }
        // direction across the line, scaled by its width
        int normalAngle = line.alfa + 51472;
        float normalX = (float)FixedMath.cos(normalAngle) / 32758.0f;
        float normalY = (float)FixedMath.sin(normalAngle) / 32758.0f;
        float startNormalX;
        float startNormalY;
        float startHalfX;
        float startHalfY;
        float endNormalX;
        float endNormalY;
        float endHalfX;
        float endHalfY;
        if (varying) {
            // Body thickness is a quarter of the width at each end. Half of it is subtracted from
            // the endpoint so the quad is centred on the line.
            float startSize = line.startWidth / 4.0f;
            float endSize = line.endWidth / 4.0f;
            startNormalX = normalX * startSize;
            startNormalY = -normalY * startSize;
            startHalfX = startNormalX * 0.5f;
            startHalfY = startNormalY * 0.5f;
            endNormalX = normalX * endSize;
            endNormalY = -normalY * endSize;
            endHalfX = endNormalX * 0.5f;
            endHalfY = 0.5f * endNormalY;
        } else {
            // A uniform line has thickness width / 4; for example, width 16 gives size 4 and
            // half-offset 2, so the edges lie half the thickness to either side.
            float size = width / 4.0f;
            endNormalX = normalX * size;
            endNormalY = -normalY * size;
            endHalfX = endNormalX * 0.5f;
            endHalfY = 0.5f * endNormalY;
            startNormalY = endNormalY;
            startNormalX = endNormalX;
            startHalfY = endHalfY;
            startHalfX = endHalfX;
        }
        // Corners 0 and 1 are the two sides at the start, and corners 2 and 3 the two sides at the
        // end.
        float x0 = line.x0 - startHalfX;
        float y0 = line.y0 - startHalfY;
        float x1 = startNormalX + x0;
        float y1 = startNormalY + y0;
        float x2 = line.x1 - endHalfX;
        float y2 = line.y1 - endHalfY;
        float x3 = x2 + endNormalX;
        float y3 = y2 + endNormalY;
        // End style 2 stretches the body itself: the start corners move back along the line and
        // the end corners move forward by the cap offsets.
        if (dyn) {
            y3 += endCapY;
            x3 += endCapX;
            x0 -= startCapX;
            y2 += endCapY;
            x2 += endCapX;
            y1 -= startCapY;
            x1 -= startCapX;
            y0 -= startCapY;
        }
        // Two triangles, 0-1-3 and 3-2-0, cover the quad, and each y is stored as height - y.
        this.vertices[this.vertexCount++] = x0;
        this.vertices[this.vertexCount++] = (float)height - y0;
        this.vertices[this.vertexCount++] = x1;
        this.vertices[this.vertexCount++] = (float)height - y1;
        this.vertices[this.vertexCount++] = x3;
        this.vertices[this.vertexCount++] = (float)height - y3;
        this.vertices[this.vertexCount++] = x3;
        this.vertices[this.vertexCount++] = (float)height - y3;
        this.vertices[this.vertexCount++] = x2;
        this.vertices[this.vertexCount++] = (float)height - y2;
        this.vertices[this.vertexCount++] = x0;
        this.vertices[this.vertexCount++] = (float)height - y0;
        // Texture coordinates run from 0 to length / 64 along the line and from 0 to width / 256
        // across it, in the same vertex order. For example, width 16 and length 104 give across
        // 0.0625 and along 1.625. This uses line.width even for a varying line.
        if (this.hasPattern) {
            float across = width / 4.0f / 64.0f;
            float along = length / 64.0f;
            this.patternCoords[this.patternCount++] = 0.0f;
            this.patternCoords[this.patternCount++] = 0.0f;
            this.patternCoords[this.patternCount++] = 0.0f;
            this.patternCoords[this.patternCount++] = across;
            this.patternCoords[this.patternCount++] = along;
            this.patternCoords[this.patternCount++] = across;
            this.patternCoords[this.patternCount++] = along;
            this.patternCoords[this.patternCount++] = across;
            this.patternCoords[this.patternCount++] = along;
            this.patternCoords[this.patternCount++] = 0.0f;
            this.patternCoords[this.patternCount++] = 0.0f;
            this.patternCoords[this.patternCount++] = 0.0f;
        }
        // End style 1 adds a quad beyond each end, reaching outward from the body edge by the cap
        // offset, instead of stretching the body.
        if (thickCap) {
            float capX1 = x1 - startCapX;
            float capY1 = y1 - startCapY;
            this.capVertices[this.capCount++] = x0 - startCapX;
            this.capVertices[this.capCount++] = (float)height - (y0 - startCapY);
            this.capVertices[this.capCount++] = capX1;
            this.capVertices[this.capCount++] = (float)height - capY1;
            this.capVertices[this.capCount++] = x0;
            this.capVertices[this.capCount++] = (float)height - y0;
            this.capVertices[this.capCount++] = x0;
            this.capVertices[this.capCount++] = (float)height - y0;
            this.capVertices[this.capCount++] = x1;
            this.capVertices[this.capCount++] = (float)height - y1;
            this.capVertices[this.capCount++] = capX1;
            this.capVertices[this.capCount++] = (float)height - capY1;
            // The end cap mirrors the start cap but extends forward from corners 2 and 3.
            float capX3 = endCapX + x3;
            float capY3 = endCapY + y3;
            this.capVertices[this.capCount++] = x2 + endCapX;
            this.capVertices[this.capCount++] = (float)height - (y2 + endCapY);
            this.capVertices[this.capCount++] = capX3;
            this.capVertices[this.capCount++] = (float)height - capY3;
            this.capVertices[this.capCount++] = x2;
            this.capVertices[this.capCount++] = (float)height - y2;
            this.capVertices[this.capCount++] = x2;
            this.capVertices[this.capCount++] = (float)height - y2;
            this.capVertices[this.capCount++] = x3;
            this.capVertices[this.capCount++] = (float)height - y3;
            this.capVertices[this.capCount++] = capX3;
            this.capVertices[this.capCount++] = (float)height - capY3;
        }
        ++this.lineCount;
    }

    /**
     * Both programs receive the batch color. The patterned and solid bodies are alternatives, and
     * caps are drawn over the body when hasCaps is set.
     */
    void flush() {
        this.uploadBuffers();
        this.drawCount += this.lineCount;
        this.lineProgram.use();
        this.lineProgram.setColor(this.color);
        this.capProgram.useProgram();
        this.capProgram.setColor(this.color);
        if (this.hasPattern) {
            this.drawPatternCaps();
        } else {
            this.drawSolid();
        }
        if (this.hasCaps) {
            this.drawCaps();
        }
        this.reset();
    }

    void drawPatternCaps() {
        // Passes two per line, matching the two triangles addLine writes; pattern.hash goes where
        // drawCaps passes its texture id.
        int n = this.lineCount * 2;
        this.capProgram.useProgram();
        this.capProgram.draw(n, false, this.vertexBuffer, this.patternBuffer, this.pattern.hash);
    }

    void drawSolid() {
        int n = this.lineCount * 2;
        this.lineProgram.use();
        this.lineProgram.draw(n, 2, this.vertexBuffer);
    }

    void drawCaps() {
        // Passes four per line: two triangles in each of the two cap quads.
        int n = this.lineCount * 4;
        this.capProgram.useProgram();
        this.capProgram.draw(n, false, this.capBuffer, this.capCoordBuffer, this.capTexture);
    }

    /**
     * The first call allocates storage. Every call empties the batch but keeps its color and
     * pattern state, which the next addLine overwrites because lineCount is 0.
     */
    void reset() {
        if (!this.buffersReady) {
            this.allocate();
        }
        this.lineCount = 0;
        this.vertexCount = 0;
        this.patternCount = 0;
        this.capCount = 0;
        ((Buffer) this.vertexBuffer).position(0);
        ((Buffer) this.patternBuffer).position(0);
        ((Buffer) this.capBuffer).position(0);
        ((Buffer) this.capCoordBuffer).position(0);
    }

    boolean hasLines() {
        return this.lineCount > 0;
    }

}
