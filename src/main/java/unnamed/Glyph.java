/*
 * Pairs a glyph's pixel buffer with its size; GlyphRasterizer passes its one shared buffer, so the
 * next rasterize overwrites it.
 */
package unnamed;

import java.nio.ByteBuffer;

class Glyph
{
    ByteBuffer buffer;
    int width;
    int height;

    Glyph(ByteBuffer buffer, int width, int height)
    {
        this.buffer = buffer;
        this.width = width;
        this.height = height;
    }

    int getWidth()
    {
        return width;
    }

    int getHeight()
    {
        return height;
    }
}
