/*
 * Packs bitmaps into one fixed-size RGBA texture, row by row from left to right, and returns an
 * AtlasRegion with texture coordinates for each. The cursor fields hold where the next bitmap goes
 * and the height of the tallest bitmap in the current row. When a bitmap would pass the right
 * edge, the cursor moves down by that height. addBitmap returns null once a bitmap no longer fits,
 * and space is never reused. GLState.gl must be set before construction or any add.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL11;

class BitmapAtlas
{
    int width;
    int height;
    int textureId;

    float cursorX;
    float cursorY;
    float rowHeight;

    public BitmapAtlas(int width, int height)
    {
        GL11 gl = GLState.gl;

        this.width = width;
        this.height = height;

        // allocateDirect returns a zeroed buffer, so the atlas texture starts as transparent black
        // at 4 bytes per pixel.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(this.width
                * this.height * 4);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);

        int[] result = new int[1];
        gl.glGenTextures(1, result, 0);
        textureId = result[0];

        gl.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        gl.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                GL11.GL_LINEAR);
        gl.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER,
                GL11.GL_LINEAR);

        gl.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, this.width,
                this.height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, byteBuffer);

        gl.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        resetCursor();
    }

    void resetCursor()
    {
        cursorX = 0;
        cursorY = 0;
        rowHeight = 0;
    }

    AtlasRegion addBitmap(String key, Bitmap bitmap)
    {
        GL11 gl = GLState.gl;

        AtlasRegion region = null;

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        // Wrapping only moves the cursor down, so a bitmap too tall for the current row cannot fit
        // in any later row either.
        if (cursorY + bitmapHeight > height)
        {
            // The atlas has been exhausted
            return null;
        }

        // Rows are packed with no gap: the next row starts right under the tallest bitmap of this
        // one.
        if (cursorX + bitmapWidth > width)
        {
            // Advance to the next row
            float nextY = cursorY + rowHeight + 0;
            if (nextY + bitmapHeight > height)
            {
                // Unable to store the image.
                return null;
            }

            cursorX = 0;
            cursorY = nextY;
            rowHeight = 0;
        }

        int[] pixels = new int[bitmapWidth * bitmapHeight];

        Matrix flip = new Matrix();
        flip.setTranslate(0, bitmapHeight);
        flip.setScale(1, -1);
        // The mirrored copy is a new bitmap; only the local reference changes, not the caller's
        // bitmap.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth,
                bitmapHeight, flip, true);

        bitmap.getPixels(pixels, 0, bitmapWidth, 0, 0,
                bitmapWidth, bitmapHeight);

        // Convert the ARGB pixels to the RGBA layout used for the texture.
        for (int y = 0; y < bitmapHeight; y++)
        {
            for (int x = 0; x < bitmapWidth; x++)
            {
                int index = y * bitmapWidth + x;
                int pixel = pixels[index];
                // Same result as rotating left by 8 bits: 0x80FF4020 becomes 0xFF402080, so the
                // big-endian buffer holds the bytes R, G, B, A.
                pixels[index] = ((pixel & 0x000000ff) << 8) | // Blue
                        ((pixel & 0x00ff0000) >> 16 << 24) | // Red
                        ((pixel & 0x0000ff00) >> 8 << 16) | // Green
                        (pixel >>> 24); // Alpha
            }
        }        
        
        // The pixel data is passed to OpenGL in big-endian order.
        ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(pixels.length * 4);
        pixelBuffer.order(ByteOrder.BIG_ENDIAN);
        IntBuffer pixelData = pixelBuffer.asIntBuffer();
        pixelData.put(pixels);
        pixelData.position(0);

        gl.glBindTexture(GL11.GL_TEXTURE_2D, textureId);

        gl.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                GL11.GL_LINEAR);
        gl.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER,
                GL11.GL_LINEAR);

        // Only the bitmap's rectangle at the cursor is replaced; the rest of the texture keeps
        // earlier uploads.
        gl.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, (int) cursorX, (int) cursorY,
                bitmapWidth, bitmapHeight, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE,
                pixelData);

        gl.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        // In a 512x512 atlas, a 32x16 bitmap placed at (128, 64) gets U from 0.25 to 0.3125 and V
        // from 0.125 to 0.15625.
        float startU = cursorX / width;
        float startV = cursorY / height;
        float endU = (cursorX + bitmapWidth) / width;
        float endV = (cursorY + bitmapHeight) / height;
        
        cursorX += (bitmapWidth + 0);
        // rowHeight holds the tallest bitmap in the row, so the next wrap moves below all of them.
        rowHeight = Math.max(rowHeight, bitmapHeight);

        region = new AtlasRegion(key, bitmapWidth, bitmapHeight, textureId, startU, 
                startV, endU, endV);
        
        return region;
    }
}
