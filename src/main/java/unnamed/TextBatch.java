/*
 * Batches label glyphs into two parallel float arrays, one of positions and one of texture
 * coordinates, and draws them as textured triangles with one glDrawArrays per pass. addText lays
 * out a label along a possibly slanted strip and fetches each glyph from the TextFont atlas. It
 * flushes whenever the label style changes, the glyph texture changes or the glyph cache is full.
 * flush copies the arrays into direct buffers, draws 16 offset outline passes when an outline is
 * set, then draws the glyphs in the text colour and resets the counts.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL11;

class TextBatch {

    /**
     * Running statistics over all batches. Every drawGlyphs call adds to them, outline passes
     * included.
     */
    static int totalGlyphs;
    static int totalVertices;
    static int flushCount;
    TextFont font;
    FloatBuffer vertexBuffer;
    FloatBuffer texCoordBuffer;
    int texture;
    float[] vertices;
    float[] texCoords;
    int capacity;
    int glyphCount;
    /**
     * Number of floats written, 12 per drawn glyph. It is also the next write index in both
     * arrays.
     */
    int vertexCount;
    int textColor;
    boolean hasOutline;
    int outlineColor;
    fim.rendering.LabelLayout glyphMetrics = new fim.rendering.LabelLayout();

    public TextBatch(TextFont font) {
        this.font = font;
        allocate();
        reset();
    }

    private void allocate() {
        capacity = 1000;
        // 12 floats per glyph: six vertices, each with x and y.
        vertices = new float[capacity * 6 * 2];
        texCoords = new float[capacity * 6 * 2];
        ByteBuffer buf = ByteBuffer.allocateDirect(capacity * 6 * 2 * 4);
        buf.order(ByteOrder.nativeOrder());
        vertexBuffer = buf.asFloatBuffer();
        ByteBuffer buf2 = ByteBuffer.allocateDirect(capacity * 6 * 2 * 4);
        buf2.order(ByteOrder.nativeOrder());
        texCoordBuffer = buf2.asFloatBuffer();
    }

    /**
     * The direct buffers are recreated empty, not copied; uploadBuffers refills them from the
     * arrays at each flush.
     */
    private void grow() {
        capacity += 500;
        vertices = resizeFloats(vertices, capacity * 6 * 2);
        texCoords = resizeFloats(texCoords, capacity * 6 * 2);
        ByteBuffer buf = ByteBuffer.allocateDirect(capacity * 6 * 2 * 4);
        buf.order(ByteOrder.nativeOrder());
        vertexBuffer = buf.asFloatBuffer();
        ByteBuffer buf2 = ByteBuffer.allocateDirect(capacity * 6 * 2 * 4);
        buf2.order(ByteOrder.nativeOrder());
        texCoordBuffer = buf2.asFloatBuffer();
    }

    private static final float[] resizeFloats(float[] oldArray, int newSize) {
        float[] newArray = new float[newSize];
        System.arraycopy(oldArray, 0, newArray, 0, Math.min(newSize, oldArray.length));
        return newArray;
    }

    private void applyStyle(fim.rendering.LabelStyle style) {
        this.textColor = style.color;
        this.hasOutline = style.hasOutline;
        this.outlineColor = style.outlineColor;
    }

    /**
     * Only the colour, the outline flag and the outline colour are compared; labels that match in
     * these three share a batch.
     */
    private boolean sameStyle(fim.rendering.LabelStyle style) {
        return textColor == style.color &&
               hasOutline == style.hasOutline &&
               outlineColor == style.outlineColor;
    }

    void addText(fim.rendering.TextItem text, int height) {

        // If the label's style differs from the one of the batch, the current
        // batch is flushed first. Then the batch is grown if it cannot hold
        // all the glyphs of the label, so that no bounds checks are needed.
        if (glyphCount == 0) {
            applyStyle(text.style);
        } else if (!sameStyle(text.style)) {
            flush();
            applyStyle(text.style);
        }

        int textCount = text.size;
        // Grows until the whole label fits. With capacity 1000, 990 glyphs queued and a 20-glyph
        // label, 1010 ≥ 1000, so capacity grows to 1500.
        while (glyphCount + textCount >= capacity) {
            grow();
        }

        glyphMetrics.layout(text);
        // The label runs from point 0 to point 1, and point 3 is where the opposite edge of the
        // glyph strip starts. All y values are mirrored against height.
        int startY = height - glyphMetrics.y0;
        int endY = height - glyphMetrics.y1;
        int initialY = height - glyphMetrics.y3;
        int startX = glyphMetrics.x0;
        int endX = glyphMetrics.x1;
        int initialX = glyphMetrics.x3;

        // Float form of the fixed-point factor in measure: height 20, scaleX 32768 and size 16
        // give 1.25.
        float fixedPointScale = text.style.height * text.style.scaleX / (32768f * font.getSize());
        // Width of the label in font pixels after style scaling. It converts pixel widths into
        // steps along the label's world vector.
        float labelPixelWidth = font.measure(text);
        float labelWorldWidth = (endX - startX);
        float labelWorldHeight = (endY - startY);

        float spacingScale = font.spacing * fixedPointScale;
        // Spacing as a world step along the label. With spacing 3, scale 1.25, world width 100 and
        // pixel width 50: 3 × 1.25 × 100 / 50 = 7.5.
        float deltaX0 = spacingScale * labelWorldWidth / labelPixelWidth;
        float deltaY0 = spacingScale * labelWorldHeight / labelPixelWidth;

        float currentX0 = startX;
        float currentY0 = startY;
        float currentX1 = initialX;
        float currentY1 = initialY;

        for (int i = 0; i < textCount; i++) {
            AtlasRegion glyph = font.getGlyph(text.text[i]);

            // Invalid glyphs only take up space and are not drawn.
            boolean rebind = !glyph.valid;

            // When the glyph cache is full, the batch is drawn, the cache is
            // cleared and the glyph is fetched again. A glyph on another
            // texture also flushes the batch.
            if (rebind == false) {
                // After the flush, clearGlyphs resets the atlases, and the texture of the
                // refetched glyph becomes the batch texture.
                if (glyph == TextFont.fullGlyph) {
                    flush();
                    font.clearGlyphs();
                    glyph = font.getGlyph(text.text[i]);
                    this.texture = glyph.textureId;
                } else if (glyphCount == 0) {
                    this.texture = glyph.textureId;
                } else if (this.texture != glyph.textureId) {
                    flush();
                    this.texture = glyph.textureId;
                }
            }

            // Advance along the label by the glyph's width, plus the spacing
            // for the next glyph.
            float glyphWidth = rebind ? font.spaceWidth : glyph.width;
            float glyphWorldWidth = glyphWidth * fixedPointScale;
            // A glyph 10 pixels wide at scale 1.25 spans 12.5 world units. With world width 100
            // over pixel width 50, it advances x by 25.
            float glyphAdvanceX = labelWorldWidth * glyphWorldWidth / labelPixelWidth;
            float glyphAdvanceY = glyphWorldWidth * labelWorldHeight / labelPixelWidth;

            float startX_n = currentX0 + glyphAdvanceX;
            float startY_n = currentY0 + glyphAdvanceY;
            float endX_n = currentX1 + glyphAdvanceX;
            float endY_n = currentY1 + glyphAdvanceY;
            // The next glyph starts one advance plus one spacing step further along both edges.
            float nextX0 = currentX0 + (glyphAdvanceX + deltaX0);
            float nextY0 = glyphAdvanceY + deltaY0 + currentY0;
            float nextX1 = glyphAdvanceX + deltaX0 + currentX1;
            float nextY1 = glyphAdvanceY + deltaY0 + currentY1;

            // Each glyph is drawn as two triangles: 6 vertices, 12 floats.
            if (!rebind) {
                // Two triangles share the diagonal from the current point on edge 0 to the
                // advanced point on edge 1. The first is edge 1, edge 1 advanced, edge 0; the
                // second is edge 0, edge 0 advanced, edge 1 advanced.
                int index = vertexCount;
                vertices[index++] = currentX1;
                vertices[index++] = currentY1;
                vertices[index++] = endX_n;
                vertices[index++] = endY_n;
                vertices[index++] = currentX0;
                vertices[index++] = currentY0;
                vertices[index++] = currentX0;
                vertices[index++] = currentY0;
                vertices[index++] = startX_n;
                vertices[index++] = startY_n;
                vertices[index++] = endX_n;
                vertices[index] = endY_n;

                // Texture coordinates use the same indices as the vertices.
                texCoords[vertexCount++] = glyph.startU;
                texCoords[vertexCount++] = glyph.endV;
                texCoords[vertexCount++] = glyph.endU;
                texCoords[vertexCount++] = glyph.startV;
                texCoords[vertexCount++] = glyph.baseStartU;
                texCoords[vertexCount++] = glyph.baseStartV;
                texCoords[vertexCount++] = glyph.altStartU;
                texCoords[vertexCount++] = glyph.altStartV;
                texCoords[vertexCount++] = glyph.altEndU;
                texCoords[vertexCount++] = glyph.altEndV;
                texCoords[vertexCount++] = glyph.trimEndU;
                texCoords[vertexCount++] = glyph.trimEndV;
                glyphCount++;
            }
            // The position also advances for invalid glyphs, which leaves a gap of spaceWidth.
            currentX0 = nextX0;
            currentY0 = nextY0;
            currentX1 = nextX1;
            currentY1 = nextY1;
        }
    }

    void flush() {

        // Upload the accumulated batch
        uploadBuffers();
        GL11 gl = GLState.gl;
        GLState.setClientArrays(true, false);
        // The outline passes and the fill all use this one texture. The outline is drawn first so
        // that the fill lands on top.
        gl.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        if (hasOutline) {
            drawOutline();
        }
        GLState.setColor(this.textColor);
        drawGlyphs();
        gl.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        // Reset the state
        reset();
    }

    /**
     * Draws the glyphs shifted by one and two pixels in eight directions to
     * simulate an outline.
     */
    private void drawOutline() {
        int[] dx = new int[]{-1, 1, -1, 1, 0, -1, 0, 1};
        int[] dy = new int[]{-1, 1, 1, -1, -1, 0, 1, 0};
        GLState.setColor(outlineColor);
        for (int outlineWidth = 1; outlineWidth <= 2; outlineWidth++) {
            for (int i = 0; i < 8; i++) {
                // GLState.applyViewport receives the pixel offset. Eight directions times widths 1
                // and 2 make 16 passes, and the call with (0, 0) afterwards restores the unshifted
                // state.
                GLState.applyViewport(dx[i] * outlineWidth, dy[i] * outlineWidth);
                drawGlyphs();
            }
        }
        GLState.applyViewport(0, 0);
    }

    private void drawGlyphs() {
        GL11 gl = GLState.gl;
        gl.glVertexPointer(2, GL11.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, texCoordBuffer);
        // Holds six vertices per glyph, so 40 glyphs draw 240 vertices.
        int quadCount = glyphCount * 6;
        gl.glDrawArrays(GL11.GL_TRIANGLES, 0, quadCount);
        totalGlyphs += glyphCount;
        flushCount++;
        totalVertices += quadCount;
    }

    private void uploadBuffers() {
        // Copies vertexCount floats into each buffer, then rewinds both so that GL reads from the
        // start and the next upload writes from the start.
        vertexBuffer.put(vertices, 0, vertexCount);
        texCoordBuffer.put(texCoords, 0, vertexCount);
        vertexBuffer.position(0);
        texCoordBuffer.position(0);
    }

    void reset() {
        // Texture 0 lets the next first glyph choose the texture. The float arrays are overwritten
        // later rather than cleared.
        this.texture = 0;
        this.vertexCount = 0;
        this.glyphCount = 0;
    }

    boolean hasGlyphs() {
        return glyphCount > 0;
    }
}
