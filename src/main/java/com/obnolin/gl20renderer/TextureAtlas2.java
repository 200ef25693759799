/*
 * Packs bitmaps into a single RGBA OpenGL texture row by row, left to right, with a one-pixel gap
 * between neighbours and between rows. cursorX and cursorY mark where the next bitmap goes, and
 * rowHeight holds the tallest bitmap in the current row. addBitmap uploads each bitmap at the
 * cursor and returns a glyph holding its texture coordinates.
 */
package com.obnolin.gl20renderer;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

class TextureAtlas2 {
	int textureId;
	int width;
	int height;
	
	float cursorX;
	float cursorY;
	float rowHeight;
	
	public TextureAtlas2(int width, int height) {
		this.width = width;
		this.height = height;

		// Direct buffers start zeroed, so the texture begins as fully transparent black.
		ByteBuffer tempBuf = ByteBuffer.allocateDirect(this.width * this.height * 4);
		tempBuf.order(ByteOrder.BIG_ENDIAN);
		int[] tempInt = new int[1];
		GLES20.glGenTextures(1, tempInt, 0);
		this.textureId = tempInt[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.width, this.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, tempBuf);
		// Unbinds so that later GL code does not write into this atlas by accident.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		resetCursor();
	}

	void resetCursor() {
		this.cursorX = 0;
		this.cursorY = 0;
		this.rowHeight = 0;		
	}

	GLGlyphTexture addBitmap(String key, Bitmap bitmap) {
		GLGlyphTexture glyph = null;
		
		int bmpWdt = bitmap.getWidth();
		int bmpHgt = bitmap.getHeight();
		
		// Even the current row lacks vertical room; returning null lets the caller try another
		// atlas.
		if(cursorY + bmpHgt > this.height) {
			return glyph;
		}
		if(cursorX + bmpWdt > this.width) {
			// The next row starts below the tallest bitmap so far, plus the one-pixel gap.
			float newcursory = cursorY + rowHeight + 1;
			if(newcursory + bmpHgt > this.height) {
				return glyph;
			}
			cursorX = 0;
			cursorY = newcursory;
			rowHeight = 0;
		}

        int tempSize = bmpWdt * bmpHgt;
        int[] tempInt = new int[tempSize];

		Matrix matrix = new Matrix();
		matrix.setTranslate(0,bmpHgt);
		// Produces a vertically flipped copy, so the first pixel row read is the original's last
		// row.
		matrix.setScale(1,-1);
		Bitmap nbit = Bitmap.createBitmap(bitmap, 0, 0, bmpWdt, bmpHgt, matrix, true);

		nbit.getPixels(tempInt, 0, bmpWdt, 0, 0, bmpWdt, bmpHgt);
		
		//convert from an ARGB buffer to RGBA
		for(int i=0;i<bmpHgt;i++) {
			for(int j=0;j<bmpWdt;j++) {
				// Converts ARGB to RGBA: 0xFF112233 (alpha FF, red 11, green 22, blue 33) becomes
				// 0x112233FF. Written big-endian, its bytes come out as red, green, blue, alpha,
				// which is what GL_RGBA with unsigned bytes expects.
				tempInt[i*bmpWdt+j] = ((tempInt[i*bmpWdt+j] & 0xFF) << 8) + ((((tempInt[i*bmpWdt+j] & 0xFF0000) >> 16) << 24) + (((tempInt[i*bmpWdt+j] & 0xFF00) >> 8) << 16)) + (tempInt[i*bmpWdt+j] >>> 24);
			}
		}
		
		ByteBuffer tempBuf = ByteBuffer.allocateDirect(tempInt.length * 4); // 1 int = 4 bytes, 1 byte = 8 bits
		tempBuf.order(ByteOrder.BIG_ENDIAN);
		IntBuffer intBuffer = tempBuf.asIntBuffer();
		intBuffer.put(tempInt);
		intBuffer.position(0);
		
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, (int)(cursorX), (int)(cursorY), bmpWdt, bmpHgt, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intBuffer);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		
		// Texture coordinates are fractions of the atlas size; a bitmap at x 100 in a 512-wide
		// atlas starts at about 0.195.
		float tx0 = cursorX/(float)this.width;
		float ty0 = cursorY/(float)this.height;
		float tx1 = (cursorX + bmpWdt)/(float)this.width;
		float ty1 = (cursorY + bmpHgt)/(float)this.height;

		// Advances past the bitmap plus the one-pixel gap.
		cursorX += bmpWdt+1;
		if(bmpHgt > rowHeight) {
			rowHeight = bmpHgt;
		}
		
		glyph = new GLGlyphTexture(key, bmpWdt, bmpHgt, this.textureId, tx0, ty0, tx1, ty1, this.width, this.height);

		return glyph;
	}
}
