/*
 * Fills polygons scanline by scanline into a LineRenderer's packed pixel array, using masks copied
 * from its ColorQuantizer. For each row, edges are intersected, clamped to the clip columns and
 * sorted, and coincident crossing pairs are dropped. Spans between consecutive crossings are then
 * filled. In solid mode fillRun adds coverage to the packed pixels; otherwise a prefilled pattern
 * row is copied. Masks, current color and scratch arrays are static state shared between calls.
 * setupMasks or initPattern must therefore run for the current color before any span is written.
 */
package unnamed;

final class SpanFiller {
  /**
   * The mask fields are copies of the colorMapper layout, refreshed by every solid fillPolygon
   * call.
   */
  static int colorMask;

  static int secondColorMask;

  static int coverageShift;

  static int coverageMask;

  static int secondCoverageMask;

  static int currentColor;

  static int keepMask;

  static int colorBits;

  static int indexBits;

  static int initialPixel;

  static int gridSize;

  /**
   * Scratch buffers grown to the renderer's paddedWidth and reused across calls.
   */
  private static int[] crossings = new int[0];

  private static int[] patternRow = new int[0];

  private static int[] uniqueCrossings = new int[0];

  /**
   * Fills a polygon scanline by scanline. Each edge is stored as four ints:
   * start x, start y, end y and the x step per scanline in 16.16 fixed point.
   */
  static void fillPolygon(int edges[], int minY, int maxY, int edgeCount, LineRenderer r, int colorIndex, boolean solid) {
    int color = r.getColor(colorIndex, 0x10);
    if (solid) {
      setupMasks(r, color);
    } else {
      initPattern(color, r);
    }
    // Crossings are clamped to the clip range, so paddedWidth entries hold one row's crossings
    // when edges do not exceed it.
    if (crossings == null || crossings.length < r.paddedWidth) {
      crossings = new int[r.paddedWidth];
    }
    int top = Math.max(r.clipTop, minY);
    int bottom = Math.min(maxY, r.clipBottom - 1);
    int clipLeft = r.clipLeft;
    int clipRight = r.clipRight - 1;
    for (int y = top; y <= bottom; y++) {
      int scanY;
      // The bottom row samples edges one row above it.
      if (y == bottom) {
        scanY = y - 1;
      } else {
        scanY = y;
      }
      int index = 0;
      // edgeCount counts ints, not edges; each edge takes four slots.
      for (int ei = 0; ei < edgeCount; ei += 4) {
        int x = edges[ei];
        int yStart = edges[ei + 1];
        int yEnd = edges[ei + 2];
        int m = edges[ei + 3];
        // The half-open test yStart <= scanY < yEnd counts a vertex shared by two edges only once.
        if (yEnd > scanY && yStart <= scanY) {
          // Computed in long so the slope times the row distance cannot overflow before the 16-bit
          // shift.
          long ix = ((long) m * (scanY - yStart) >> 0x10) + (long) x;
          if (ix < (long) clipLeft) {
            crossings[index++] = clipLeft;
          } else if (ix > (long) clipRight) {
            crossings[index++] = clipRight;
          } else {
            crossings[index++] = (int) ix;
          }
        }
      }
      ArrayUtils.sortInts(crossings, index);
      if (index < 1) {
        continue;
      }
      if (uniqueCrossings.length < index) {
        uniqueCrossings = new int[index];
      }
      // Pairs of equal crossings cancel out; remaining repeats are collapsed.
      int count = 0;
      // Crossings 5,5,9,12,12,12,20 become 9,12,20: the pair of 5s is skipped, one 12 pair is
      // skipped and the third 12 is kept.
      for (int i = 0; i < index; ++i) {
        if (i < index - 1 && crossings[i] == crossings[i + 1]) {
          ++i;
        } else if (count <= 0 || crossings[i] != uniqueCrossings[count - 1]) {
          uniqueCrossings[count++] = crossings[i];
        }
      }
      for (int i = 0; i < count; i++) {
        crossings[i] = uniqueCrossings[i];
      }
      // Crossings are absolute columns, so a span starts at the row's base plus its left crossing.
      int pi = r.paddedWidth * y;
      if (count > 1) {
        // Spans pair crossings 0–1, 2–3 and so on, each inclusive of both ends; an odd leftover
        // crossing is ignored.
        for (int etc = 0; etc < count; etc += 2) {
          if (etc == count - 1) {
            break;
          }
          int pixelIndex = pi + crossings[etc];
          int length = crossings[etc + 1] - crossings[etc] + 1;
          if (solid) {
            fillRun(r.pixels, pixelIndex, length);
          } else {
            System.arraycopy(patternRow, 0, r.pixels, pixelIndex, length);
          }
          // The first and last rows are also drawn into the neighbouring row.
          if (y == bottom - 1) {
            int totalPixels = r.paddedWidth * r.paddedHeight;
            pixelIndex += r.paddedWidth;
            // The copy into the row below is trimmed to the end of the pixel array.
            if (pixelIndex < totalPixels) {
              if (pixelIndex + length >= totalPixels) {
                length = totalPixels - pixelIndex;
              }
              if (solid) {
                fillRun(r.pixels, pixelIndex, length);
              } else {
                System.arraycopy(patternRow, 0, r.pixels, pixelIndex, length);
              }
            }
          } else if (y == top) {
            pixelIndex -= r.paddedWidth;
            // The copy into the row above is trimmed at index 0 and skipped if it lies entirely
            // before it.
            if (pixelIndex + length > 0) {
              if (pixelIndex < 0) {
                length -= -pixelIndex;
                pixelIndex = 0;
              }
              if (solid) {
                fillRun(r.pixels, pixelIndex, length);
              } else {
                System.arraycopy(patternRow, 0, r.pixels, pixelIndex, length);
              }
            }
          }
        }
      }
    }
  }

  private static void initPattern(int surfaceColor, LineRenderer patternLine) {
    if (patternRow == null || patternRow.length < patternLine.paddedWidth) {
      patternRow = new int[patternLine.paddedWidth];
    }
    // The pattern packs the color index into the top bits with a fixed low value; the row is
    // refilled only if its first or last entry differs.
    int patternValue = (surfaceColor << patternLine.colorMapper.colorShift) + 0x10;
    boolean firstBlank = patternRow[0] == patternValue;
    boolean lastBlank = (patternRow[patternLine.paddedWidth - 1] == patternValue);
    boolean patternWasSet = firstBlank && lastBlank;
    if (!patternWasSet) {
      for (int i = patternRow.length - 1; i >= 0; i--) {
        patternRow[i] = patternValue;
      }
    }
  }

  private static void setupMasks(LineRenderer plane, int surfaceColor) {
    // A 4×4 grid gives 8 as both the coverage a fill adds and the coverage of a freshly painted
    // pixel.
    gridSize = 4;
    int padColor = gridSize * gridSize / 2;
    colorMask = plane.colorMapper.colorMask;
    secondColorMask = plane.colorMapper.secondColorMask;
    coverageShift = plane.colorMapper.coverageShift;
    coverageMask = plane.colorMapper.coverageMask;
    secondCoverageMask = plane.colorMapper.secondCoverageMask;
    currentColor = surfaceColor << plane.colorMapper.colorShift;
    keepMask = secondColorMask | secondCoverageMask;
    colorBits = surfaceColor << plane.colorMapper.colorShift;
    indexBits = plane.colorMapper.indexBits;
    initialPixel = padColor | colorBits;
  }

  /** Adds coverage of the current color to a run of packed pixels. */
  private static void fillRun(int[] pixels, int pixelIndex, int length) {
    int increment = gridSize * gridSize / 2;
    for (int i = 0; i < length; i++) {
      int pixelIndexPlusI = pixelIndex + i;
      int pixel = pixels[pixelIndexPlusI];
      int pixelColor = pixel & colorMask;
      // Same primary color: only its coverage count grows by 8.
      if (pixelColor == currentColor) {
        pixels[pixelIndexPlusI] = pixels[pixelIndexPlusI] + increment;
      } else if (pixel == 0) {
        pixels[pixelIndexPlusI] = initialPixel;
      } else {
        int coverage = pixel & coverageMask;
        int secondCoverage = pixel & secondCoverageMask;
        int shiftedCoverage = secondCoverage >> coverageShift;
        int halfCoverage = shiftedCoverage >> 1;
        // Another color is on top. If half the second coverage still reaches the first coverage,
        // the second slot is kept and the top slot is replaced. For example, first 24 and second
        // 10 give half 5, which is below 24, so the else branch runs.
        if (halfCoverage >= coverage) {
          pixels[pixelIndexPlusI] = pixel & keepMask | initialPixel;
        } else {
          // The old top color shifts down into the second color slot and its coverage into the
          // second coverage field, while the current color takes the top with coverage 8.
          pixels[pixelIndexPlusI] = initialPixel | (pixelColor >>> indexBits) | (coverage << coverageShift);
        }
      }
    }
  }
}
