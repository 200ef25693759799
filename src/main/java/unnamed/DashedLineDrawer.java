package unnamed;

import fim.rendering.Line;

/**
 * Specialized dashed linedrawer
 */

class DashedLineDrawer {
	
	/** length of the expanded pattern */
	private static int patternLength;
	
	/** offset of the pattern to use */
	private static int patternOffset = 0;
	
	/** Buffer for the pattern */
	private static boolean[] patternBuffer = new boolean[0];
	
	/**
	 * Resets the pattern offset for the dash animation 
	 */
    static void resetOffset() {
		patternOffset = 0;
	}
	
    /**
     * Draw a line using dashes
     * @param line line that has to be drawn
     * @param renderer renderer that will draw the line
     */
    static void drawLine(Line line, LineRenderer renderer) {
		// Convert to subpixel accuracy
		// convert color to internal format
		final int colorReference = renderer.getColor(line.color, 16);
		final int length = line.length;
		// The pattern buffer repeats each pattern entry four times, so the line length is counted
		// in the same quarter steps: a length of 10 gives 40 pattern steps.
		final int length4 = length << 2;
		final int width4 = line.width << 2;
		final int drawWidth = width4 >> 2;
		final int sinAlfa = line.sinAlfa;
		final int cosAlfa = line.cosAlfa;
		final int dfsDx = sinAlfa / 4;
		final int dfsDy = cosAlfa / 4;
		// Multiplying by length and dividing by length4 leaves about a quarter of cosAlfa per
		// step. For example, length 10 with cosAlfa 32768 gives 327680 / 40 = 8192.
		final int dsDx = (length * cosAlfa) / length4; // the division by length4 is due to the sinAlfa
		final int dsDy = (-length * sinAlfa) / length4; // and cosAlfa values of the line
		
		// get the pattern
		updatePattern(line.pattern);
		
		// setup variables
		final int renderWidth = patternLength;
		final boolean[] renderPattern = patternBuffer;
		int renderStart = patternOffset;
		
		final int x0 = line.x0 << 15;
		final int y0 = line.y0 << 15;
		int xs;
		int ys;
		final int renderLength;

		// End style 3 draws exactly length4 steps. Other styles extend the run by drawWidth, half
		// a width at each end, so the pattern start moves back by half a width to keep the dashes
		// where they would be without the extension.
		if (line.endStyle == 3) {
			renderLength = length4;
			xs = x0 + (-sinAlfa * drawWidth / 8);
			ys = y0 + (-cosAlfa * drawWidth / 8);
		} else {
			renderLength = length4 + drawWidth;
			renderStart = renderStart - (drawWidth >> 1);
			// put into the correct range
			while (renderStart >= renderWidth) {
				renderStart = renderStart - renderWidth;
			}
			while (renderStart < 0) {
				renderStart = renderStart + renderWidth;
			}
			xs = x0 - ((sinAlfa + cosAlfa) * drawWidth / 8);
			ys = y0 + ((sinAlfa - cosAlfa) * drawWidth / 8); 
		}

		final boolean circularEnd = line.endStyle == 1; // used to indicate that a line has round ends or not
		
		// get the reference to the currently used render info
    	final int[] target = renderer.pixels;
		final int width = renderer.paddedWidth;
		// get the constants for combining colors in the same frame;
		final int colorMask = renderer.colorMapper.colorMask;
		final int secondColorMask = renderer.colorMapper.secondColorMask;
		final int coverageShift = renderer.colorMapper.coverageShift;
		final int coverageMask = renderer.colorMapper.coverageMask;
		final int secondCoverageMask = renderer.colorMapper.secondCoverageMask;
		final int initialPixel = (colorReference << renderer.colorMapper.colorShift) | 1;
		final int indexBits = renderer.colorMapper.indexBits;
		// get constants for brighter cofort
		final int keepMask = secondColorMask | secondCoverageMask;
		final int currentColor = colorReference << renderer.colorMapper.colorShift;

		final int dfr = drawWidth >> 1;
		final int radiusSQuared = (drawWidth * drawWidth) >> 2;
		// loop trough all the pixels in the f direction
		for (int f = 0; f < drawWidth; f++) {
			int renderX;
			final int renderY;
			final int boundedRenderStart;
			final int boundedRenderLength;
			// For round ends, df2 is how far the circle of diameter drawWidth sits inside its
			// square at row f. The run is shortened by df2 at both ends and starts df2 steps
			// later, both on screen and in the pattern.
			if (circularEnd == true) {
				// fq2 is twice the row centre's offset from the line's middle: a width of 4 gives
				// -3, -1, 1, 3.
				final int fq2 = (f << 1) - drawWidth + 1;
				final int df2 = dfr - FixedMath.sqrt((long) ((radiusSQuared) - (fq2 * fq2 >> 2)));
				// check if we are not out of bounds
				boundedRenderLength = renderLength - (df2 << 1);
				renderX = (xs + dsDx * df2);
				renderY = (ys + dsDy * df2);
				// Put into correct intervals;
				boundedRenderStart = renderStart + df2;
			} else {
				boundedRenderStart = renderStart;
				renderY = ys;
				renderX = xs;
				boundedRenderLength = renderLength;
			}
			// The start is wrapped separately for each row because df2 can push it past
			// renderWidth.
			int pattern = boundedRenderStart;
			while (pattern >= renderWidth) {
				pattern = pattern - renderWidth;
			}
			while (pattern < 0) {
				pattern = pattern + renderWidth;
			}
			int x = renderX;
			int y = renderY;
			// loop throug pattern
			for (int s = 0; s < boundedRenderLength; s++) {
				if (renderPattern[pattern] == true) {
					// Coordinates carry 15 fraction bits, so the shifts give whole pixels.
					final int i = (x >> 15) + (y >> 15) * width;
					final int c = target[i];
		    		final int e = c & colorMask;
		    		// If the pixel already holds this colour in this frame, only its low count
		    		// bits go up. An empty pixel gets the colour with a count of 1.
		    		if (e == currentColor) {
		    			target[i]++;
		    		} else {
		    			// nothing there
		    			if (c == 0) {
			    			target[i] = initialPixel;
			    		} else {
			    			final int d = c & coverageMask; //get the raster count from the current pixel
			    			if ((((c & secondCoverageMask) >> coverageShift) >> 1) >= d) {
								// dominant color... So just add one, and then set maximum color to the correct color
								target[i] = ((c & keepMask) | initialPixel);
							} else {
								// Colormixing!
								target[i] = ((e >>> indexBits) | initialPixel | (d << coverageShift));
							}
		    			}
		    		}
				}
				x += dsDx;
				y += dsDy;
				pattern++;
				// The pattern wraps at its expanded length.
				if (pattern >= renderWidth) {
					pattern = 0;
				}
			}
    		xs += dfsDx; // next step in f direction
			ys += dfsDy;
		}
		// give the pattern a new startoffset for the animation
		patternOffset = patternOffset + length4;
		while (patternOffset >= renderWidth) {
			patternOffset = patternOffset - renderWidth;
		}
    }

    /**
     * Updates the current pattern. Accelerated for already used patterns
     * @param pattern pattern to use
     */
    private static void updatePattern(boolean[] pattern) {
		// A different pattern changes the buffer length, so the old offset no longer applies and
		// is reset.
		if (matchesPattern(pattern) == false) {
			storePattern(pattern);
			// reset the offset
			patternOffset = 0;
		}
	}
    
    /**
     * checks if the requested pattern allready is in place
     * @param pattern pattern to check
     * @return true if the stored pattern matches
     */
    private static boolean matchesPattern(boolean[] pattern) {
		boolean retval =false;
		// The stored buffer repeats each entry four times, so only every fourth entry is compared.
		// The length check comes first so refPattern stays inside patternLength.
		if ((pattern.length << 2) == patternLength) {
			// now loop both length and pattern and se if they match
			int refPattern = 0;
			for (int p = 0; p < pattern.length; p++) {
				if (pattern[p] != patternBuffer[refPattern]) {
					return retval;
				}
				refPattern += 4;
			}
			retval = true;
		}
		return retval; 
	}
    
    /**
     * The buffer only grows. Entries past patternLength are left over from longer patterns and are
     * never read. For example, {true, false} is stored as T T T T F F F F.
     */
    private static void storePattern(boolean[] pattern) {
		final int length = pattern.length;
		patternLength = length << 2;
		if (patternBuffer.length < patternLength) {
			// expand buffer
			patternBuffer = new boolean[patternLength];
		}
		int refPattern = 0;
		for (int p = 0; p < length; p++) {
			for (int i = 0; i < 4; i++) {
				patternBuffer[refPattern] = pattern[p];
				refPattern++;
			}
		}
	}

}
