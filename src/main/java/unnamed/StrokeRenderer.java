package unnamed;

import fim.rendering.Line;
import fim.rendering.LabelLayout;
import fim.rendering.TextItem;

/**
 * Draws bitmap-font text along the direction of the layout path, blending each filled run of each
 * glyph row into the renderer's pixels.
 */
final class StrokeRenderer {
	
	/** Buffer used to store renderinstructions for the bitmap font */
	private static int[] pointBuffer;
	
	/** buffer used to store instructions for horizontal stretching */
	private static int[] segmentSteps = new int[0];
	
	/** Reusable line */
	private static Line scratchLine = new Line();
	
	/** static factor depending on the maximum strokesize */
	private static final int sizeTable[] = new int[] {4, 3, 2, 1};
	
	/** Scrath path that will be used */
	private static final LabelLayout scratchPath = new LabelLayout();

	
	static void renderStroke(LineRenderer renderer, TextItem strokeItem) {
		final Rect2 clip = renderer.expandedBounds;
		// calculate the bounding box
		scratchPath.layout(strokeItem);
		// if the bounding box is outside the clip area we dont have to draw anything
		final Rect2 stringRect = scratchPath.bounds;
		if (stringRect.intersects(clip) == false) {
			return;
		}
		// bounding box is completely inside the clip area... so it needs no further clipping
		final boolean completelyInside = stringRect.left > clip.left && stringRect.right < clip.right && stringRect.top > clip.top && stringRect.bottom < clip.bottom;
		// get the color for the stroke
		final int color = strokeItem.style.color;
		// get the text parts
		final char[] chars = strokeItem.text;
		// get the offset
		final int offset = strokeItem.size;

		final BitmapFont font = (BitmapFont)(strokeItem.style.font);
		final int fontsize = font.getRowCount();
		// The scale has 15 fraction bits and is capped at 1.0 (32768). For example, a style scale
		// of 8 on a 16-row font gives 16384.
		final int scale = Math.min(32768, (strokeItem.style.height << 15) / fontsize);
		final int aspect = strokeItem.style.scaleX;

		// This sets the sub-steps per bitmap pixel: 4 above 0.75, 3 above 0.5, 2 above 0.25, and 1
		// otherwise.
		int size = 0;
		if (scale > 24576) {
			size = sizeTable[0];
		} else if (scale > 16384) {
			size = sizeTable[1];
		} else if (scale > 8192) {
			size = sizeTable[2];
		} else {
			size = sizeTable[3];
		}
		
		final int swidth = (aspect * scale) >> 15;
		final int sheight = (32768 * scale) >> 15;
		final int ssize = (swidth * sheight) >> 15;
		// now transform this to an alpha value
		final int salpha = Math.min(65535, (size * size << 15) / (ssize == 0 ? 1 : ssize));
		final int mindotarea = (98304 /*3/2 * 65536*/ / fontsize);
		// With 16 rows, text narrower or shorter than 6144 is skipped.
		if (swidth < mindotarea || sheight < mindotarea) {
			return; // nothing to draw at all
		}
		final int colorReference = renderer.getColor(color, salpha == 16 ? salpha + 2 : salpha);
		final int scaleX = (scale * aspect) >> 15;
		final int scaleY = (scale * 32768) >> 15;
		if (scaleX < 5000 || scaleY < 5000) {
			return; // too small to render
		}
		// this will render the string
		final int[] currentvalues = new int[2];
		LineGeometry.computeDirection(scratchPath.x0, scratchPath.y0, scratchPath.x1, scratchPath.y1, currentvalues); 
		final int f = currentvalues[0];
		// setup scale and rotation for rendering
		final int cosf = FixedMath.cos(f);
		final int sinf = FixedMath.sin(f);
		
		// set start pos
		final int x0 = scratchPath.x0;
		final int y0 = scratchPath.y0;
		// get stepsize in subpixels
		final int dlf = (scaleX * cosf) >> 15;
		final int duf = -((scaleX * sinf) >> 15);
		final int dlu = (scaleY * sinf) >> 15;
		final int dld = (scaleY * cosf) >> 15;
		// steps of a pixel on the bitmap in f and d direction
		final int dl = dlf / size;
		final int dls = duf / size;
		final int dud = dlu / size;
		final int dud2 = dld / size;
		// build horizontal stretch lookup buffer
		final int maxCount = fontsize * 2 * 2 * size;
		if (segmentSteps.length < (maxCount + 1)) {
			segmentSteps = new int[maxCount + 1];
		}
		// fill lookup buffer
		segmentSteps[0] = dud / 2;
		segmentSteps[1] = dud2 / 2;
		for (int count = 2; count < maxCount; count++) {
			segmentSteps[count] = segmentSteps[count - 2] + dl;
			count++;
			segmentSteps[count] = segmentSteps[count - 2] + dls;
		}
		segmentSteps[maxCount] = 0;

    	final int width = renderer.paddedWidth;
		// get the constants for combining colors in the same frame;
		final int colorMask = renderer.colorMapper.colorMask;
		final int secondColorMask = renderer.colorMapper.secondColorMask;
		final int coverageShift = renderer.colorMapper.coverageShift;
		final int coverageMask = renderer.colorMapper.coverageMask;
		final int secondCoverageMask = renderer.colorMapper.secondCoverageMask;
		final int initialPixel = (colorReference << renderer.colorMapper.colorShift) | 1;
		final int indexBits = renderer.colorMapper.indexBits;
		// get constants for brighter comfort
		final int keepMask = secondColorMask | secondCoverageMask;
		final int currentColor = colorReference << renderer.colorMapper.colorShift;

		final int[] target = renderer.pixels;

		// text
		final char table[] = chars;
		int startd = x0 << 15;
		int starts = y0 << 15;
		// create the temporary buffer that space will be required
		final int bufferLength = font.maxWidth * offset;
		if (pointBuffer == null || pointBuffer.length < bufferLength) {
			pointBuffer = new int[bufferLength];
		}
		// loop all rows (horizontally ones)
		for (int row = 0; row < fontsize; row++) {
			// fillRunIndices returns the number of ints written. They come as start and end column
			// pairs, so the loop steps by 2.
			final int length = font.fillRunIndices(pointBuffer, row, table, offset);
			for (int line = 0; line < length; line += 2) {
				int startx;
				int starty;
				int max;
				if (completelyInside == false) {
					// check where we possible are
					final int clipx = ((row * dlu) + (pointBuffer[line] * dlf)) >> 15;
					final int clipy = ((row * dld) + (pointBuffer[line] * duf)) >> 15;
					final int clipwidth = ((pointBuffer[line + 1] - pointBuffer[line]) * scaleX) >> 15;
					scratchLine.setLine(x0 + clipx, y0 + clipy, f, clipwidth);
					final int result = LineGeometry.clipAndUpdateLine(scratchLine, clip);
					// In clipAndUpdateLine's result, 0 means the run is fully outside and 2 means
					// the run was clipped. The scratch line then holds the clipped start and
					// length.
					if (result == 0) {
						continue; // Nothing to draw here
					}
					// if myline has been clipped update values
					if (result == 2) {
						startx = scratchLine.x0 << 15;
						starty = scratchLine.y0 << 15;
						// The clipped length is turned back into table entries using the same size
						// / scaleX ratio.
						max = (((scratchLine.length << 15) * size) / scaleX) << 1;
					} else { // resume with normal values
						startx = startd + pointBuffer[line] * dlf;
						starty = starts + pointBuffer[line] * duf;
						// columns × size sub-steps, × 2 entries per sub-step.
						max = ((pointBuffer[line + 1] - pointBuffer[line]) * size) << 1;
					}
				} else {
					startx = startd + pointBuffer[line] * dlf;
					starty = starts + pointBuffer[line] * duf;
					max = ((pointBuffer[line + 1] - pointBuffer[line]) * size) << 1;
				}
				int doff = 0;
				int soff = 0;
				// Each bitmap row is covered by size parallel sub-rows, offset across the row by
				// dud and dud2.
				for (int d = 0; d < size; d++) {
					int x = startx + doff;
					int y = starty + soff;
					if ((f == 0) & false) {
						x += (1 << 14);
						x = (x >> 15) << 15;
						y += (1 << 14);
						y = (y >> 15) << 15;
					}
					doff = doff + dud;
					soff = soff + dud2;
					for (int s = 0; s < max; s++) {
						// s advances twice per sample: once here and once in the loop header.
						final int i = (x + segmentSteps[s++]) >> 15;
						final int j = (y + segmentSteps[s]) >> 15;
						final int index = (j * width) + i;
			    		final int c = target[index];
			    		final int e = c & colorMask;
			    		if (e == currentColor) {
			    			target[index]++;
			    		} else {
			    			// nothing there
			    			if (c == 0) {
				    			target[index] = initialPixel;
				    		} else {
				    			final int d2 = c & coverageMask; //get the raster count from the current pixel
				    			if ((((c & secondCoverageMask) >> coverageShift) >> 1) >= d2) {
									// dominant color... So just add one, and then set maximum color to the correct color
									target[index] = ((c & keepMask) | initialPixel);
								} else {
									// Colormixing!
									target[index] = ((e >>> indexBits) | initialPixel | (d2 << coverageShift));
								}
				    		}
			    		}
					}
				}
			}
			// Move the origin one bitmap row across the text.
			starts = starts + dld;
			startd = startd + dlu;
		}
	}
}
