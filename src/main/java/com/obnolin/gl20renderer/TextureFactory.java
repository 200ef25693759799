package com.obnolin.gl20renderer;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Helper for common procedural textures.
 */
public class TextureFactory {

	/** Creates a circle-shaped alpha texture. */
	public static int createCircleTexture( int diameter ) {

		// create pixel map
		ByteBuffer pixels = ByteBuffer.allocateDirect( diameter * diameter );
		pixels.order( ByteOrder.BIG_ENDIAN );

		// initialize pixel map
		double r = diameter / 2;
		// Writes use absolute indices, so the order of the loops does not change the result and
		// the buffer position stays at zero.
		for ( int y = diameter-1; y > -1; y-- ) {
			for ( int x = 0; x < diameter; x++ ) {
				// r comes from integer division, so a diameter of 5 gives r = 2.0. Distance is
				// measured from the pixel's corner index, and a pixel at exactly r stays 0.
				double dx = r - x;
				double dy = r - y;
				boolean inCircle = Math.sqrt( (dx*dx) + (dy*dy) ) < r;
				int color = inCircle ? 255 : 0;
				pixels.put(y * diameter + x, (byte) color );
			}
		}

		// upload texture
		return uploadTexture( diameter, diameter, pixels );
	}

	/** Creates a stripe pattern texture with a given pattern.
	 * The pattern repeats every pointSize pixels along each row. */
	static int createPatternTexture( boolean[] pattern, int pointSize, int textureSize ) {

		ByteBuffer pixels = ByteBuffer.allocateDirect( textureSize * textureSize );

		for ( int y = 0; y < textureSize; y++ ) {
			// i restarts on every row, so each row begins at pattern[0]. pattern must hold at
			// least pointSize entries.
			int i = 0;
			for ( int x = 0; x < textureSize; x++ ) {
				pixels.put( y * textureSize + x, (byte) ( pattern[i] ? 255 : 0 ) );
				i++;
				if ( i == pointSize ) {
					i = 0;
				}
			}
		}

		return uploadTexture( textureSize, textureSize, pixels );
	}

	/** Uploads an alpha-channel texture to the OpenGL context. */
	private static int uploadTexture( int width, int height, ByteBuffer pixels ) {

		// rewind the pixel buffer
		( (Buffer) pixels ).position( 0 );

		// Returns the generated id. Nothing here deletes it. The 2D binding is left at 0
		// afterwards.
		int[] textureIds = new int[1];
		GLES20.glGenTextures(1, textureIds, 0);
		int textureId = textureIds[0];

		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, textureId );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
		// GL_ALPHA with unsigned bytes reads one byte per pixel, width * height bytes from the
		// buffer.
		GLES20.glPixelStorei( GLES20.GL_UNPACK_ALIGNMENT, 1 );
		GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_ALPHA, width, height, 0, GLES20.GL_ALPHA, GLES20.GL_UNSIGNED_BYTE, pixels );
		GLES20.glPixelStorei( GLES20.GL_UNPACK_ALIGNMENT, 4 );
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );

		return textureId;
	}
}
