package com.obnolin.gl20renderer;

import java.nio.ByteBuffer;

/**
 * Internal class for storing image data (gray pixels).
 * Holds the raw data and dimensions.
 */
class ImageData {

	/** Raw pixel data. */
	ByteBuffer pixels;

	/** Image dimensions. */
	int width, height;

	/** Creates the internal image data object.
	 * @param pixels pixel buffer of gray pixels
	 * @param width width of image (in pixels)
	 * @param height height of image (in pixels) */
	ImageData(ByteBuffer pixels, int width, int height) {
		// The buffer is held as given, not copied. It holds one byte per pixel (width * height
		// bytes) and is rewound to position zero before each upload.
		this.pixels = pixels;
		this.width = width;
		this.height = height;
	}

	/** Returns the image width. */
	int getWidth() { return width; }

	/** Returns the image height. */
	int getHeight() { return height; }
}
