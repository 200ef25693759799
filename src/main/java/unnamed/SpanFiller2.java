package unnamed;

/**
 * Spanfiller for triangles
 *
 */
final class SpanFiller2 {
	
    /**
     * Fills the triangle a, b, c given in whole pixels. Edges are interpolated in quarter pixels,
     * so each pixel is blended once per covered sub-sample.
     */
    static void fillTriangle(int ax, int ay, int bx, int by, int cx, int cy, int color, LineRenderer renderer) {
		// Order the points: (x0, y0) top, (x1, y1) middle, (x2, y2) bottom
		int x0;
		int y0;
		int x1;
		int y1;
		int x2;
		int y2;
		if (by > cy) {
			x1 = bx;
			y1 = by;
			y2 = cy;
			x2 = cx;
		} else {
			y2 = by;
			x2 = bx;
			x1 = cx;
			y1 = cy;
		}
		// After these swaps y0 <= y1 <= y2: the first step makes y1 >= y2, this step puts the
		// smallest y in y0, and the last step orders the other two.
		if (ay > y2) {
			y0 = y2;
			y2 = ay;
			x0 = x2;
			x2 = ax;
		} else {
			x0 = ax;
			y0 = ay;
		}
		if (y2 <= y1) {
			final int swapY = y1;
			y1 = y2;
			y2 = swapY;
			final int swapX = x1;
			x1 = x2;
			x2 = swapX;
		}
		// check if we need to fill at all (so no horizontal slabs)
		if (y0 != y2) {
			final int colorReference = renderer.getColor(color, 16);
	    	final int[] target = renderer.pixels;
			// get the constants for combining colors in the same frame;
			final int colorMask = renderer.colorMapper.colorMask;
			final int secondColorMask = renderer.colorMapper.secondColorMask;
			final int coverageShift = renderer.colorMapper.coverageShift;
			final int coverageMask = renderer.colorMapper.coverageMask;
			final int secondCoverageMask = renderer.colorMapper.secondCoverageMask;
			final int initialPixel = (colorReference << renderer.colorMapper.colorShift) | 1;
			final int indexBits = renderer.colorMapper.indexBits;
			// get constants for brighter blending
			final int keepMask = secondColorMask | secondCoverageMask;
			final int currentColor = colorReference << renderer.colorMapper.colorShift;

			// convert to subpixels
			int ax_4 = x0 << 2;
			int ay_4 = y0 << 2;
			int bx_4 = x1 << 2;
			int by_4 = y1 << 2;
			int cx_4 = x2 << 2;
			int cy_4 = y2 << 2;
			// fill the triangles
			int xa;
			int xb;
			for (int y = ay_4; y < cy_4; y++) {
				// xa follows the long edge from top to bottom, and xb follows whichever short edge
				// covers this sub-row.
				xa = (ax_4 + ((cx_4 - ax_4) * (y - ay_4)) / (cy_4 - ay_4));
				if (y < by_4) {
					xb = (ax_4 + ((bx_4 - ax_4) * (y - ay_4)) / (by_4 - ay_4));
					if (xa < xb) {
						ax = xa;
						bx = xb;
					} else {
						ax = xb;
						bx = xa;
					}
				} else {
					xb = (bx_4 + ((cx_4 - bx_4) * (y - by_4)) / (cy_4 - by_4));
					if (xa < xb) {
						ax = xa;
						bx = xb;
					} else {
						ax = xb;
						bx = xa;
					}
				}
				// now fill a line
				// note, the pixels will be downgraded here.
	    		final int offset = (ax >> 2) + (y >> 2) * renderer.paddedWidth;
				for (int x = ax, o = ax & 3; x < bx; x++, o++) {
					final int i = (o >> 2) + offset;
		    		final int c = target[i];
		    		final int e = c & colorMask;
		    		if (e == currentColor) {
		    			target[i]++;
		    		} else {
		    			// nothing there
		    			if (c == 0) {
			    			target[i] = initialPixel;
			    		} else {
			    			final int d2 = c & coverageMask; //get the raster count from the current pixel
			    			if ((((c & secondCoverageMask) >> coverageShift) >> 1) >= d2) {
								// dominant color... So just add one, and then set maximum color to the correct color
								target[i] = ((c & keepMask) | initialPixel);
							} else {
								// Colormixing!
								target[i] = ((e >>> indexBits) | initialPixel | (d2 << coverageShift));
							}
			    		}
			    	}
	    		}
			}
		}
	}


}
