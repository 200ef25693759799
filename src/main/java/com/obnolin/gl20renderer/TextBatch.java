/*
 * Lays out TextItem labels as runs of textured glyph quads along the direction between two layout
 * corners, and draws them with TextureShaderProgram. addText gets the corners from LabelLayout,
 * measures the text with GLUTF8Font and writes two triangles per glyph with a bitmap. It flushes
 * first when the color or outline style differs, or when a glyph lives in a texture other than the
 * batch's. flush binds that texture, draws an outline by redrawing through shifted viewports when
 * enabled, then draws the fill. setViewport must get the real surface size, because drawOutline
 * restores the viewport from it.
 */
package com.obnolin.gl20renderer;

import android.opengl.GLES20;
import android.opengl.Matrix;

import fim.rendering.LabelLayout;
import fim.rendering.LabelStyle;
import fim.rendering.TextItem;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import unnamed.TextureShaderProgram;

class TextBatch {
    /**
     * Holds six x/y vertices per quad. vertexCount indexes both this and texCoords, which advance
     * together.
     */
    float[] vertices;
    float[] texCoords;
    FloatBuffer vertexBuffer;
    FloatBuffer texBuffer;
    int capacity;
    int quadCount;
    int vertexCount;
    int texture;
    int textColor;
    boolean outlined;
    int outlineColor;
    LabelLayout state = new LabelLayout();
    GLUTF8Font font;
    /**
     * False until the first glyph with a bitmap sets texture; reset clears it.
     */
    private boolean textureBound = false;
    private TextureShaderProgram program;
    private int width;
    private int height;
    /**
     * These counters are shared by all instances and only grow; drawQuads adds to them on each
     * fill pass and each outline pass.
     */
    static int totalQuads;
    static int flushCount;
    static int totalVertices;

    public TextBatch(GLUTF8Font f) {
        this.font = f;
        this.program = new TextureShaderProgram();
        this.allocate();
        this.reset();
    }

    void setViewport(int width, int height) {
        this.width = width;
        this.height = height;
        float[] matrix = new float[16];
        Matrix.orthoM(matrix, 0, 0.0f, width, 0.0f, height, -1.0f, 1.0f);
        this.program.useProgram();
        this.program.setMatrix(matrix);
    }

    private void allocate() {
        this.capacity = 1000;
        // 12 floats per quad: six vertices of two coordinates each.
        this.vertices = new float[this.capacity * 6 * 2];
        this.texCoords = new float[this.capacity * 6 * 2];
        ByteBuffer b1 = ByteBuffer.allocateDirect(this.capacity * 6 * 2 * 4);
        b1.order(ByteOrder.nativeOrder());
        this.vertexBuffer = b1.asFloatBuffer();
        ByteBuffer b2 = ByteBuffer.allocateDirect(this.capacity * 6 * 2 * 4);
        b2.order(ByteOrder.nativeOrder());
        this.texBuffer = b2.asFloatBuffer();
    }

    /**
     * Adds room for 500 quads; the buffers are replaced empty and refilled from the arrays at
     * flush.
     */
    private void grow() {
        this.capacity += 500;
        this.vertices = TextBatch.copyOf(this.vertices, this.capacity * 6 * 2);
        this.texCoords = TextBatch.copyOf(this.texCoords, this.capacity * 6 * 2);
        ByteBuffer b1 = ByteBuffer.allocateDirect(this.capacity * 6 * 2 * 4);
        b1.order(ByteOrder.nativeOrder());
        this.vertexBuffer = b1.asFloatBuffer();
        ByteBuffer b2 = ByteBuffer.allocateDirect(this.capacity * 6 * 2 * 4);
        b2.order(ByteOrder.nativeOrder());
        this.texBuffer = b2.asFloatBuffer();
    }

    private static final float[] copyOf(float[] source, int length) {
        float[] copy = new float[length];
        System.arraycopy(source, 0, copy, 0, Math.min(length, source.length));
        return copy;
    }

    private void applyStyle(LabelStyle style) {
        this.textColor = style.color;
        this.outlined = style.hasOutline;
        this.outlineColor = style.outlineColor;
    }

    /**
     * Only the color, outline flag and outline color decide whether labels share a batch; height
     * plays no part.
     */
    private boolean matchesStyle(LabelStyle style) {
        return this.textColor == style.color && this.outlined == style.hasOutline && this.outlineColor == style.outlineColor;
    }

    /**
     * Stores y values from the layout as top - y.
     */
    void addText(TextItem item, int top) {
        if (this.quadCount == 0) {
            this.applyStyle(item.style);
        } else if (!this.matchesStyle(item.style)) {
            this.flush();
            this.applyStyle(item.style);
        }
        // s characters make at most s quads, so growing until quadCount + s is below capacity
        // leaves room for the whole label.
        int s = item.size;
        while (this.quadCount + s >= this.capacity) {
            this.grow();
        }
        // Reads the start (0), end (1) and bottom (3) points from the layout.
        this.state.layout(item);
        int startY = top - this.state.y0;
        int endY = top - this.state.y1;
        int bottomY = top - this.state.y3;
        int startX = this.state.x0;
        int endX = this.state.x1;
        int bottomX = this.state.x3;
        // Measures at the font's own size by setting style.height temporarily, then writes the
        // saved value back cast to int.
        float savedHeight = item.style.height;
        item.style.height = this.font.getFontSize();
        float pixelWidth = this.font.measure(item);
        item.style.height = (int)savedHeight;
        // Scales the measured width from the font size to the label height.
        float textureWidthTotal = item.style.height * pixelWidth / (float)this.font.getFontSize();
        float ppx = endX - startX;
        float ppy = endY - startY;
        // The gap between glyphs is glyphSpacing scaled by the label height over nominalSize; ppxc
        // and ppyc turn it into a step along the edge vector.
        float sx = this.font.glyphSpacing * savedHeight / this.font.nominalSize;
        float ppxc = sx * ppx / textureWidthTotal;
        float ppyc = sx * ppy / textureWidthTotal;
        float penBottomX = bottomX;
        float penY = startY;
        float penX = startX;
        float penBottomY = bottomY;
        // The pen walks two points, one on the start edge and one on the bottom edge, so each
        // glyph quad follows the label's slant.
        for (int n = 0; n < s; ++n) {
            char cc = item.text[n];
            GLGlyphTexture texture = this.font.getGlyph(cc);
            // A glyph without a bitmap is treated as a space: it advances the pen by spaceWidth
            // but writes no quad.
            boolean isSpace = !texture.hasBitmap;
            if (!isSpace) {
                // When the glyph cache is full, the batch is drawn, the cache is cleared and the
                // glyph is fetched again; its texture then becomes the batch texture.
                if (texture == GLUTF8Font.cacheFullGlyph) {
                    this.flush();
                    this.font.clearGlyphs();
                    texture = this.font.getGlyph(cc);
                    this.texture = texture.textureId;
                } else if (!this.textureBound) {
                    this.texture = texture.textureId;
                    this.textureBound = true;
                } else if (this.texture != texture.textureId) {
                    this.flush();
                    this.texture = texture.textureId;
                    this.textureBound = true;
                }
            }
            float ts = isSpace ? this.font.spaceWidth : texture.getWidth();
            // The glyph's share of the measured width sets its advance; for example, ppx 100, ppy
            // 0, pixelWidth 50 and glyph width 10 give w 0.2 and xo 20.
            float w = ts / pixelWidth;
            float xo = ppx * w;
            float yo = w * ppy;
            float rightX = penX + xo;
            float rightY = penY + yo;
            float rightBottomX = penBottomX + xo;
            float rightBottomY = penBottomY + yo;
            float nextX = penX + (xo + ppxc);
            float nextY = penY + (yo + ppyc);
            float nextBottomX = penBottomX + (xo + ppxc);
            float nextBottomY = penBottomY + (yo + ppyc);
            if (!isSpace) {
                // Vertices run pen bottom, right bottom, pen, then pen, right, right bottom; the
                // texture pairs come from the glyph in the same order, and only the texCoords
                // writes advance vertexCount.
                this.vertices[this.vertexCount] = penBottomX;
                this.vertices[this.vertexCount + 1] = penBottomY;
                this.vertices[this.vertexCount + 2] = rightBottomX;
                this.vertices[this.vertexCount + 3] = rightBottomY;
                this.vertices[this.vertexCount + 4] = penX;
                this.vertices[this.vertexCount + 5] = penY;
                this.vertices[this.vertexCount + 6] = penX;
                this.vertices[this.vertexCount + 7] = penY;
                this.vertices[this.vertexCount + 8] = rightX;
                this.vertices[this.vertexCount + 9] = rightY;
                this.vertices[this.vertexCount + 10] = rightBottomX;
                this.vertices[this.vertexCount + 11] = rightBottomY;
                this.texCoords[this.vertexCount++] = texture.texU0;
                this.texCoords[this.vertexCount++] = texture.texV0;
                this.texCoords[this.vertexCount++] = texture.texU1;
                this.texCoords[this.vertexCount++] = texture.texV1;
                this.texCoords[this.vertexCount++] = texture.texU2;
                this.texCoords[this.vertexCount++] = texture.texV2;
                this.texCoords[this.vertexCount++] = texture.texU3;
                this.texCoords[this.vertexCount++] = texture.texV3;
                this.texCoords[this.vertexCount++] = texture.texU4;
                this.texCoords[this.vertexCount++] = texture.texV4;
                this.texCoords[this.vertexCount++] = texture.texU5;
                this.texCoords[this.vertexCount++] = texture.texV5;
                ++this.quadCount;
            }
            penBottomY = nextBottomY;
            penBottomX = nextBottomX;
            penY = nextY;
            penX = nextX;
        }
    }

    /**
     * The outline is drawn before the fill so the fill covers its centre; the texture is unbound
     * afterwards.
     */
    void flush() {
        this.uploadBuffers();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.texture);
        this.program.useProgram();
        if (this.outlined) {
            this.drawOutline();
        }
        this.program.setColor(this.textColor);
        this.drawQuads();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        this.reset();
    }

    // draws the text shifted in eight directions by one and two pixels
    private void drawOutline() {
        // With n = 1 and 2 this gives 16 outline passes, and the final viewport call moves the
        // origin back to 0, 0.
        int[] dx = new int[]{-1, 1, -1, 1, 0, -1, 0, 1};
        int[] dy = new int[]{-1, 1, 1, -1, -1, 0, 1, 0};
        this.program.setColor(this.outlineColor);
        for (int n = 1; n <= 2; ++n) {
            for (int i = 0; i < 8; ++i) {
                GLES20.glViewport(dx[i] * n, dy[i] * n, this.width, this.height);
                this.drawQuads();
            }
        }
        GLES20.glViewport(0, 0, this.width, this.height);
    }

    private void drawQuads() {
        // Two triangles per quad.
        int n = this.quadCount * 2;
        this.program.draw(n, false, this.vertexBuffer, this.texBuffer, this.texture);
        int drawCount = this.quadCount * 6;
        TextBatch.totalQuads += this.quadCount;
        ++TextBatch.flushCount;
        TextBatch.totalVertices += drawCount;
    }

    private void uploadBuffers() {
        this.vertexBuffer.put(this.vertices, 0, this.vertexCount);
        this.texBuffer.put(this.texCoords, 0, this.vertexCount);
        ((Buffer) this.vertexBuffer).position(0);
        ((Buffer) this.texBuffer).position(0);
    }

    /**
     * Leaves the style alone; the next addText sets it again because quadCount is 0.
     */
    void reset() {
        this.textureBound = false;
        this.texture = 0;
        this.vertexCount = 0;
        this.quadCount = 0;
    }

    boolean hasQuads() {
        return this.quadCount > 0;
    }
}
