/*
 * Describes one rectangle of an OpenGL texture by texture id, pixel size and texture coordinates,
 * and serves as a cache item keyed by its name. The first constructor takes a region already
 * placed in a shared texture by an atlas. The second uploads a whole bitmap into a texture of its
 * own, padded to power-of-two sides. Both fill the base, alt and trim coordinate sets from the
 * same start and end values. A region built from a null bitmap is marked invalid and keeps zero
 * size, texture id 0 and zero coordinates.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import fim.rendering.CacheItem;

import javax.microedition.khronos.opengles.GL11;

class AtlasRegion implements CacheItem
{
    String name;
    int width;
    int height;
    int textureId;

    float startU;
    float startV;
    float endU;
    float endV;

    float baseStartU;
    float baseStartV;
    float altStartU;
    float altStartV;
    float altEndU;
    float altEndV;
    float trimEndU;
    float trimEndV;
    
    /**
     * pending starts false in the first constructor; valid is false only for a region built from a
     * null bitmap.
     */
    boolean pending;
    boolean valid;

    public AtlasRegion(String name, int width, int height, int textureId, 
            float startU, float startV, float endU, float endV)
    {
        this.name = name;
        this.width = width;
        this.height = height;
        this.textureId = textureId;
        
        this.pending = false;
        this.valid = true;
        
        this.startU = startU;
        this.endV = endV;
        this.endU = endU;
        this.startV = startV;
        
        // The extra sets start as copies: base and alt start equal the start, alt end pairs endU
        // with startV, and trim end equals the end.
        baseStartU = startU;
        baseStartV = startV;
        altStartU = startU;
        altStartV = startV;
        altEndU = endU;
        altEndV = startV;
        trimEndU = endU;
        trimEndV = endV;
    }

    public AtlasRegion(String name, Bitmap bitmap)
    {
        this.name = name;

        if (bitmap == null)
        {
            this.valid = false;
            height = 0;
            width = 0;
        }
        else
        {
            this.valid = true;

            int originalWidth = bitmap.getWidth();
            int originalHeight = bitmap.getHeight();
            // Each side is rounded up to a power of two, so a 100x60 bitmap gets a 128x64 texture;
            // the area outside the bitmap stays zero in pixels.
            int paddedWidth = nextPowerOfTwo(originalWidth);
            int paddedHeight = nextPowerOfTwo(originalHeight);
            int[] pixels = new int[paddedWidth * paddedHeight];

            // Flip the image vertically and copy it into the power-of-two buffer.
            Matrix flip = new Matrix();
            flip.setTranslate(0, originalHeight);
            flip.setScale(1, -1);
            Bitmap.createBitmap(bitmap, 0, 0, originalWidth, originalHeight, flip, true)
                    .getPixels(pixels, 0, paddedWidth, 0, 0, originalWidth,
                    originalHeight);

            // Rotates each ARGB int left by 8 bits into RGBA, so 0xFF112233 becomes 0x112233FF,
            // which the buffer below stores as the bytes R, G, B, A that GL_RGBA with
            // GL_UNSIGNED_BYTE reads.
            for (int i = 0; i < pixels.length; i++)
                pixels[i] = (pixels[i] << 8) | (pixels[i] >>> 24);

            // The pixel data is passed to OpenGL in big-endian order.
            ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(pixels.length * 4);
            pixelBuffer.order(ByteOrder.BIG_ENDIAN);
            IntBuffer pixelData = pixelBuffer.asIntBuffer();
            pixelData.put(pixels);
            pixelData.position(0);

            // GLState.gl must already hold the current context, because the texture is created
            // inside this constructor.
            GL11 gl = GLState.gl;
            int[] textureName = new int[1];
            gl.glGenTextures(1, textureName, 0);
            this.textureId = textureName[0];

            gl.glBindTexture(GL11.GL_TEXTURE_2D, this.textureId);
            gl.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                    GL11.GL_LINEAR);
            gl.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER,
                    GL11.GL_LINEAR);

            gl.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, paddedWidth,
                    paddedHeight, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixelData);

            gl.glBindTexture(GL11.GL_TEXTURE_2D, 0);

            width = originalWidth;
            height = originalHeight;
            
            float startU = 0f;
            float startV = 0f;
            // Coordinates cover only the bitmap's part of the padded texture: 100/128 gives endU
            // 0.78125 and 60/64 gives endV 0.9375.
            float endU = (float) originalWidth / paddedWidth;
            float endV = (float) originalHeight / paddedHeight;

            this.startU = startU;
            this.endV = endV;
            this.endU = endU;
            this.startV = startV;
            
            baseStartU = startU;
            baseStartV = startV;            
            altStartU = startU;
            altStartV = startV;
            altEndU = endU;
            altEndV = startV;
            trimEndU = endU;
            trimEndV = endV;
        }
    }

    @Override
    public int getWidth()
    {
        return width;
    }

    @Override
    public int getHeight()
    {
        return height;
    }

    /**
     * Computes the smallest power of two that is not less than the given number.
     * 
     * @param i
     *        The number to start with.
     * @return The smallest 2^n with 2^n &ge; i, or 1 if i &le; 1.
     */
    int nextPowerOfTwo(int i)
    {
        // Doubles from 1 until reaching i, so 100 gives 128 and an exact power such as 64 comes
        // back unchanged.
        int power = 1;
        while (power < i)
            power *= 2;

        return power;
    }

    @Override
    public String getKey()
    {
        return name;
    }
}
