/*
 * Rasterizes single characters with an Android Paint into a fontSize by fontSize ARGB bitmap,
 * white on black. The drawn columns are then reduced to an 8-bit coverage mask wrapped in
 * ImageData. renderGlyph drives the sequence: drawGlyph measures, paints and copies the pixels,
 * and toAlphaMask converts them. The bitmap, pixel array and mask buffer are reused on every call,
 * so one instance must not render on two threads at once.
 */
package com.obnolin.gl20renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import java.nio.ByteBuffer;

public class GLFontBitmapCreator {
	private String fontName;
	private int fontSize;
	
	private Paint paint;
	private Bitmap bitmap;
	private Canvas canvas;
	private Rect bounds;
	private final char[] charBuffer = new char[1];
	private int[] pixels;
	private ByteBuffer alphaMask;
	private float ascent;
	private float descent;
	private int glyphWidth;

	public GLFontBitmapCreator(String fontName, int size) {
		this.fontName = fontName;
		this.fontSize = size;
		
		Typeface typeface = Typeface.create(fontName, Typeface.NORMAL);

		if (typeface == null)
			throw new IllegalArgumentException("Unable to create font "
					+ fontName);

		paint = new Paint();
		bitmap = Bitmap.createBitmap(fontSize, fontSize, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		bounds = new Rect();

		paint.setTypeface(typeface);
		// The text size is 0.8666667 of the cell; for example, size 30 gives 26 px text in a 30 px
		// square.
		paint.setTextSize(size * 0.8666667f);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);

		pixels = new int[size * size];
		alphaMask = ByteBuffer.allocateDirect(size * size);

		// Both depend only on typeface and text size, so they are read once. drawGlyph uses
		// descent to place the baseline.
		ascent = paint.ascent();
		descent = paint.descent();
	}
	
	/**
	 * Returns null for a space or for a glyph with no width.
	 */
	ImageData renderGlyph(char c) {
		ImageData image = null;
		
		if (c != ' ' && drawGlyph(c)) {
			resetCanvas();
			toAlphaMask();
			image = new ImageData(alphaMask, glyphWidth, fontSize);
		}

		return image;
	}
	
	boolean drawGlyph(char c) {
		boolean drawn = false;
		
		charBuffer[0] = c;
		paint.getTextBounds(charBuffer, 0, 1, bounds);

		// Clamped to the cell; for example, bounds 34 px wide at size 30 give 30.
		glyphWidth = Math.min(bounds.width(), fontSize);
		
		if (glyphWidth < 1) {
			return false;
		}
		
		paint.setColor(Color.BLACK);
		// Only the glyph's columns are cleared to black before the white glyph is drawn.
		Rect clear = new Rect(0, 0, glyphWidth, fontSize);
		canvas.drawRect(clear, paint);
		
		paint.setColor(Color.WHITE);
		// The baseline sits descent above the bottom edge, and x = -bounds.left moves the ink to
		// start at column 0.
		float y = fontSize - descent;
		canvas.drawText(charBuffer, 0, 1, (-bounds.left), y, paint);
		bitmap.getPixels(pixels, 0, fontSize, 0, 0, fontSize, fontSize);
		
		drawn = true;
		
		return drawn;
	}

	void resetCanvas() {
	}

	/**
	 * Reads pixels with row stride fontSize and writes the mask with row stride glyphWidth. For
	 * example, at width 12, pixel (3, 2) goes to index 2 * 12 + 3 = 27. The absolute puts leave
	 * the buffer position unchanged.
	 */
	void toAlphaMask() {
		try {
			final int width = this.glyphWidth;
			final int height = this.fontSize;
			int r, g, b;
			int v;
			int x, y;
			
			for (y = 0; y < height; y++) {
				for (x = 0; x < width; x++) {
					v = pixels[y * fontSize + x];

					r = (v >> 16) & 0xff;
					g = (v >> 8) & 0xff;
					b = (v & 0xff);

					// the mask value is the mean of the three colour channels
					v = (r + g + b) / 3;
					alphaMask.put(y * width + x, (byte) v);
				}
			}
		} catch(IndexOutOfBoundsException e) {
			Log.w("GLFontBitmapCreator", "transformPixelsToAlphaMask");
		}
	}
}
