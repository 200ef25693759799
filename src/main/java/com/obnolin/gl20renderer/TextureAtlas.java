package com.obnolin.gl20renderer;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An internal texture page.
 * Images are stored as sub-images (regions) in a large texture.
 */
class TextureAtlas {

	/** Internal texture atlas allocation cursors. */
	float cursorX, cursorY, rowHeight;

	/** Internal texture ID. */
	int textureId;

	/** Internal texture width.
	 * Cursors can never exceed this value. */
	int width;

	/** Internal texture height.
	 * Cursors can never exceed this value. */
	int height;

	/** Creates the internal texture atlas.
	 * @param width initial width
	 * @param height initial height */
	TextureAtlas( int width, int height ) {
		this.width = width;
		this.height = height;
		allocateTexture();
	}

	/** Allocates a new transparent texture and uploads it to OpenGL.
	 * Cursor allocation pointers are reset to the origin.
	 * Contents of previous textures are not retained. */
	void allocateTexture() {

		// create an image filled with transparent pixels
		ByteBuffer pixels = ByteBuffer.allocateDirect(width * height);
		// A new direct buffer starts all zero, so the texture begins fully transparent.
		pixels.order( ByteOrder.BIG_ENDIAN );

		// rewind the pixel buffer
		( (Buffer) pixels ).position( 0 );

		// create image and get a reference to it
		int[] textureIds = new int[1];
		GLES20.glGenTextures(1, textureIds, 0);
		// The previous textureId is overwritten, not deleted. Regions created earlier keep the old
		// id.
		textureId = textureIds[0];

		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, textureId );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
		GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_ALPHA, width, height, 0, GLES20.GL_ALPHA, GLES20.GL_UNSIGNED_BYTE, pixels );
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );

		// Packing restarts at the origin of the new texture.
		cursorX = 0;
		cursorY = 0;
		rowHeight = 0;
	}

	/** Adds a new region of texture.
	 * @param name identifying name of the region
	 * @param image the image data to transfer into the texture
	 * @return a new region instance, or null if there is no room left */
	GLGlyphTexture addRegion( String name, ImageData image ) {

		// Shelf packing: images go left to right along a row. A row is as tall as its tallest
		// image, and one pixel separates neighbouring images and rows.
		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();

		// no room left in this texture
		if ( cursorY + imgHeight > height ) {
			return null;
		}

		// bump down to next row
		if ( cursorX + imgWidth > width ) {
			// The next row starts one pixel below the tallest image so far. Example: cursorY 0 and
			// rowHeight 16 give nextY 17.
			float nextY = cursorY + rowHeight + 1;
			if ( imgHeight + nextY > height ) {
				return null;
			}
			cursorY = nextY;
			cursorX = 0;
			rowHeight = 0;
		}

		// rewind the pixel buffer
		( (Buffer) image.pixels ).position( 0 );

		// copy the image into the texture
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

		// Rows of one-byte pixels need alignment 1, or widths that are not a multiple of 4 are
		// read with padded rows. It is set back to 4, the GL default, afterwards.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1 );
		GLES20.glTexSubImage2D( GLES20.GL_TEXTURE_2D, 0, (int) cursorX, (int) cursorY, imgWidth, imgHeight, GLES20.GL_ALPHA, GLES20.GL_UNSIGNED_BYTE, image.pixels );
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4 );

		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );

		// create a new region
		float x1 = cursorX / (float) width;
		// Normalised to 0..1. Example: cursorX 32 in a 256-wide atlas gives x1 = 0.125.
		float y1 = cursorY / (float) height;
		float x2 = ( cursorX + imgWidth ) / (float) width;
		float y2 = ( cursorY + imgHeight ) / (float) height;
		cursorX += imgWidth + 1;		// keep one pixel between images
		rowHeight = Math.max( rowHeight, imgHeight );
		return new GLGlyphTexture( name, imgWidth, imgHeight, textureId, x1, y1, x2, y2, width, height );
	}
}
