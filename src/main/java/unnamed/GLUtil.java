/*
 * Builds alpha-only OpenGL ES textures with one byte per texel, from either a filled circle or a
 * repeated on/off pattern. They are uploaded through the GL11 instance held in GLState.gl, and the
 * new texture id is returned.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL11;

class GLUtil {

    static int createCircleTexture(int size) {
        int textureSize = size;
        ByteBuffer buffer = ByteBuffer.allocateDirect(textureSize * textureSize);
        buffer.order(ByteOrder.BIG_ENDIAN);
        // The division is done on integers before the conversion to double, so size 5 gives r =
        // 2.0. Texel (x, y) becomes 0xFF when its distance from (2, 2) is below 2, and 0
        // otherwise.
        double r = textureSize / 2;
        for (int y = textureSize - 1; y > -1; y--) {
            for (int x = 0; x < textureSize; x++) {
                double dx = r - x;
                double dy = r - y;
                buffer.put(y * textureSize + x, (byte) (Math.sqrt(dx * dx + dy * dy) < r ? 0xFF : 0x0));
            }
        }
        return uploadTexture(textureSize, textureSize, buffer);
    }

    // Repeats the pattern along every row of a square texture
    static int createBitmapTexture(boolean[] bitmap, int patternLength, int textureSize) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(textureSize * textureSize);
        for (int y = 0; y < textureSize; y++) {
            // The pattern index restarts on every row, so all rows are identical. The pattern
            // [true, false, false] over size 8 gives FF 00 00 FF 00 00 FF 00.
            int i = 0;
            for (int x = 0; x < textureSize; x++) {
                buffer.put(y * textureSize + x, (byte) (bitmap[i] ? 0xFF : 0x0));
                i++;
                if (i == patternLength) {
                    i = 0;
                }
            }
        }
        return uploadTexture(textureSize, textureSize, buffer);
    }

    private static int uploadTexture(int width, int height, ByteBuffer buffer) {
        // glTexImage2D reads the buffer from its current position, which is set to the start here.
        buffer.position(0);
        GL11 gl = GLState.gl;
        int[] tmp = new int[1];
        gl.glGenTextures(1, tmp, 0);
        int textureId = tmp[0];
        gl.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        gl.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        gl.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        gl.glTexImage2D(GL11.GL_TEXTURE_2D, 
            /*level*/ 0, 
            GL11.GL_ALPHA, width, height, 
            /*border*/ 0, 
            GL11.GL_ALPHA, GL11.GL_UNSIGNED_BYTE, buffer);
        // Unbinds the texture so that later GL calls do not change it; the caller keeps the id.
        gl.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        return textureId;
    }
}
