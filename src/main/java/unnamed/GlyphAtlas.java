/*
 * Packs glyph images into one alpha-only texture row by row, as BitmapAtlas does for colour
 * images, but with a one-pixel gap between glyphs and between rows. allocate creates the texture
 * and resets the cursor. addGlyph uploads a glyph at the cursor, advances the cursor and returns
 * the glyph's region, or null once a glyph no longer fits. GLState.gl must be set before either
 * method runs.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL11;

class GlyphAtlas
{
    int width;
    int height;
    int textureId;

    float cursorX;
    float cursorY;
    float rowHeight;

    public GlyphAtlas(int width, int height)
    {
        this.width = width;
        this.height = height;
        allocate();
    }

    void allocate()
    {
        GL11 gl = GLState.gl;

        // One byte per pixel for GL_ALPHA, and the direct buffer starts zeroed, so the texture
        // starts fully transparent; a later allocate call gets a new texture id and restarts
        // packing at the top left.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.position(0);

        int[] name = new int[1];
        gl.glGenTextures(1, name, 0);
        textureId = name[0];

        gl.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        gl.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                GL11.GL_LINEAR);
        gl.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER,
                GL11.GL_LINEAR);

        gl.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_ALPHA, width, height, 0,
                GL11.GL_ALPHA, GL11.GL_UNSIGNED_BYTE, buffer);

        gl.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        cursorX = 0;
        cursorY = 0;
        rowHeight = 0;
    }

    /**
     * Copies the glyph into the atlas.
     * 
     * @return The region holding the glyph, or null if it does not fit.
     */
    AtlasRegion addGlyph(String key, Glyph glyph)
    {
        GL11 gl = GLState.gl;

        int glyphWidth = glyph.getWidth();
        int glyphHeight = glyph.getHeight();

        if (cursorY + glyphHeight > height)
        {
            // The atlas has been exhausted
            return null;
        }

        // Wrapping adds 1 to the row height, which leaves an empty pixel row between rows of
        // glyphs.
        if (cursorX + glyphWidth > width)
        {
            // Advance to the next row
            float nextY = cursorY + rowHeight + 1;
            if (nextY + glyphHeight > height)
            {
                // Unable to store the glyph.
                return null;
            }
            
            cursorX = 0;
            cursorY = nextY;
            rowHeight = 0;
        }

        AtlasRegion region = null;
        
        {
            // Rewound because the upload reads from the buffer's current position.
            glyph.buffer.position(0);
            GLState.checkError();

            gl.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
            GLState.checkError();

            gl.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                    GL11.GL_LINEAR);
            GLState.checkError();
            gl.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER,
                    GL11.GL_LINEAR);
            GLState.checkError();

            // Glyph rows are packed at the glyph's width in bytes, which need not be a multiple of
            // 4 (a 7-pixel glyph has 7-byte rows). Alignment 1 reads them without padding, and 4,
            // the GL default, is restored after the upload.
            gl.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);

            gl.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, (int) cursorX, (int) cursorY,
                    glyphWidth, glyphHeight, GL11.GL_ALPHA, GL11.GL_UNSIGNED_BYTE,
                    glyph.buffer);

            gl.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
            GLState.checkError();

            gl.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            GLState.checkError();

            // In a 256x256 atlas, a 7x16 glyph at (0, 0) spans U 0 to 0.02734375 and V 0 to
            // 0.0625, and the cursor then moves to x 8.
            float startU = cursorX / width;
            float startV = cursorY / height;
            float endU = (cursorX + glyphWidth) / width;
            float endV = (cursorY + glyphHeight) / height;                
            
            cursorX += (glyphWidth + 1);
            rowHeight = Math.max(rowHeight, glyphHeight);
            
            region = new AtlasRegion(key, glyphWidth, glyphHeight, 
                    textureId, startU, startV, endU, endV);
        }
        
        return region;
    }
}
