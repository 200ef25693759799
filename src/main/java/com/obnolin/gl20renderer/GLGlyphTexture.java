/*
 * Describes one rectangle of a GL texture as a cache entry: its content size, texture name, and
 * six (u, v) pairs forming two triangles over the rectangle. The first constructor records a
 * region inside an existing texture without any GL calls. The second uploads a bitmap alone as a
 * power-of-two RGBA texture, flipped vertically, with the content at the origin. A null bitmap
 * gives an entry with hasBitmap false and zero size, which GLUTF8Font uses for characters without
 * an image.
 */
package com.obnolin.gl20renderer;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import fim.rendering.CacheItem;

class GLGlyphTexture implements CacheItem {

	boolean pending;
	boolean hasBitmap;
	int imageWidth;
	int imageHeight;
	int textureId;

	/**
	 * The pairs form two triangles: (u0,v1), (u1,v1), (u0,v0) and (u0,v0), (u1,v0), (u1,v1).
	 */
	float texU0;
	float texV0;

	float texU1;
	float texV1;

	float texU2;
	float texV2;

	float texU3;
	float texV3;

	float texU4;
	float texV4;

	float texU5;
	float texV5;

	private int textureWidth;
	private int textureHeight;
	String name;
	
	public GLGlyphTexture(String name, int contentWidth, int contentHeight,
			int textureId, float u0, float v0, float u1, float v1,
			int textureWidth, int textureHeight) {

		this.textureWidth = textureWidth;
		this.textureHeight = textureHeight;
		this.name = name;
		this.imageWidth = contentWidth;
		this.imageHeight = contentHeight;
		this.textureId = textureId;

		pending = false;
		hasBitmap = true;
		
		texU0 = u0;
		texV0 = v1;
		
		texU1 = u1;
		texV1 = v1;
		
		texU2 = u0;
		texV2 = v0;
		
		texU3 = u0;
		texV3 = v0;
		
		texU4 = u1;
		texV4 = v0;
		
		texU5 = u1;
		texV5 = v1;
	}


	public GLGlyphTexture(String name, Bitmap bitmap) {
		this.name = name;

		if (bitmap == null) {
			hasBitmap = false;
			imageWidth = imageHeight = 0;
		} else {
			hasBitmap = true;
			int contentWidth = bitmap.getWidth();
			int contentHeight = bitmap.getHeight();

			// For example, a 20x9 bitmap gets a 32x16 texture; the unused area stays zero in
			// pixels.
			textureWidth = nextPowerOfTwo(contentWidth);
			textureHeight = nextPowerOfTwo(contentHeight);

			int[] pixels = new int[textureWidth * textureHeight];
			Matrix flip = new Matrix();
			flip.setTranslate(0, contentHeight);
			flip.setScale(1, -1);

			Bitmap flipped = Bitmap.createBitmap(bitmap, 0, 0, contentWidth,
					contentHeight, flip, true);
			// Stride textureWidth starts each content row at the beginning of a texture row.
			flipped.getPixels(pixels, 0, textureWidth, 0, 0, contentWidth,
					contentHeight);
			
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(textureWidth
					* textureHeight * 4);
			// Big-endian so the high byte of each int is written first.
			byteBuffer.order(ByteOrder.BIG_ENDIAN);

			IntBuffer pixelBuffer = byteBuffer.asIntBuffer();

			// Reorder each ARGB int to RGBA so the bytes match GL_RGBA.
			for (int i = 0; i < pixels.length; i++)
				pixels[i] = Integer.rotateLeft(pixels[i], 8);

			pixelBuffer.put(pixels);
			pixelBuffer.position(0);

			int[] ref = new int[1];
			// Needs a current GL context on this thread.
			GLES20.glGenTextures(1, ref, 0);
			textureId = ref[0];

			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
					textureWidth, textureHeight, 0, GLES20.GL_RGBA,
					GLES20.GL_UNSIGNED_BYTE, pixelBuffer);

			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

			imageWidth = contentWidth;
			imageHeight = contentHeight;

			// The content starts at the origin. For example, width 20 in 32 gives u0 = 0 and
			// u1 = 20 / 32 = 0.625.
			float u0 = 0f;
			float v0 = 0f;
			float u1 = (float) contentWidth / textureWidth;
			float v1 = (float) contentHeight / textureHeight;

			texU0 = u0;
			texV0 = v1;
			
			texU1 = u1;
			texV1 = v1;
			
			texU2 = u0;
			texV2 = v0;
			
			texU3 = u0;
			texV3 = v0;
			
			texU4 = u1;
			texV4 = v0;
			
			texU5 = u1;
			texV5 = v1;
		}
	}
	
	public int getTextureWidth() {
		return textureWidth;
	}

	public int getTextureHeight() {
		return textureHeight;
	}
	
	@Override
	public int getWidth() {
		return imageWidth;
	}

	@Override
	public int getHeight() {
		return imageHeight;
	}

	@Override
	public String getKey() {
		return name;
	}
	
	/**
	 * Smallest power of two not below size; for example, 33 gives 64, and 0 or less gives 1.
	 */
	int nextPowerOfTwo(int size) {
		int n = 1;
		while (n < size)
			n *= 2;

		return n;
	}
	
	/**
	 * Asks the driver for its limit, so a current context is required.
	 */
	static int getMaxTextureSize() {
		int[] maxWidth = new int[1];
		
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxWidth, 0);
		
		return maxWidth[0];
	}
}
