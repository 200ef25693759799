/*
 * Keeps a palette of up to maxColors colors, each tagged with an owner id where -1 means unowned.
 * computeBits derives the bit layout that packs two palette indices and two coverage counts into
 * one int pixel. findOrAddColor reuses an exact match with the same id, then claims an unowned
 * exact match, then appends. Once the palette is full it takes the nearest color and warns once.
 * Each added or changed color refreshes blendMatrix ramps between it and every palette entry.
 * refresh builds each owned color's lookup table, using its id as the table length.
 */
package unnamed;

final class ColorQuantizer {
  int indexBits;

  int colorShift;

  int secondColorShift;

  int colorMask;

  int secondColorMask;

  int coverageMask;

  int secondCoverageMask;

  int coverageShift;

  int[] colors;

  int[] colorIds;

  int[][] distanceCache;

  int[][] blendMatrix;

  int colorCount;

  private int maxColors;

  private boolean limitWarned;

  private int tableSize;

  private int tableSizeSq;

  private int[] defaultTable;

  ColorQuantizer(int size, int maxColorCount) {
    tableSize = size;
    tableSizeSq = size * size;
    setCapacity(maxColorCount);
    defaultTable = buildTable(tableSizeSq);
  }

  void setCapacity(int maxColorCount) {
    maxColors = maxColorCount;
    computeBits();
    colors = new int[maxColors];
    colorIds = new int[maxColors];
    distanceCache = new int[maxColors][];
    blendMatrix = new int[maxColors][];
    // One slot per ordered pair of indices, addressed as (from << indexBits) + to; 16 colors give
    // 256 slots.
    blendMatrix = new int[1 << (indexBits << 1)][];
    colorCount = 0;
    limitWarned = false;
  }

  /**
   * Order matters: an owned match wins, an unowned one is re-tagged, and only then is a new slot
   * used or, when full, the nearest color.
   */
  int findOrAddColor(int color, int surfaceId) {
    int index = indexOf(color, surfaceId);
    if (index == -1) {
      index = indexOf(color, -1);
      if (index != -1) {
        colorIds[index] = surfaceId;
      } else if (colorCount == maxColors) {
        index = nearestColor(color, surfaceId);
        if (!limitWarned) {
          warnLimit();
        }
      } else {
        index = addColor(color, surfaceId);
      }
    }
    return index;
  }

  private void warnLimit() {
    System.err.println("Warning: color limit " + maxColors + " exceeded.");
    limitWarned = true;
  }

  private int indexOf(int color, int surfaceId) {
    int index = -1;
    for (int i = 0; i < colorCount; i++) {
      if (colors[i] == color && colorIds[i] == surfaceId) {
        index = i;
        break;
      }
    }
    return index;
  }

  /**
   * Ties keep the lower index because the comparison is strict; the nearest color is tagged only
   * if no id owns it yet.
   */
  private int nearestColor(int color, int surfaceId) {
    int distance = Integer.MAX_VALUE;
    int bestIndex = -1;
    for (int i = 0; i < colorCount; i++) {
      int distanceToCurrent = colorDistance(color, colors[i]);
      if (distanceToCurrent < distance) {
        distance = distanceToCurrent;
        bestIndex = i;
      }
    }
    if (colorIds[bestIndex] == -1) {
      colorIds[bestIndex] = surfaceId;
    }
    return bestIndex;
  }

  /**
   * Squared RGB distance; alpha is ignored.
   */
  private int colorDistance(int a, int b) {
    int deltaR = Math.abs(((b & 0xFF0000) >> 16) - ((a & 0xFF0000) >> 16));
    int deltaG = Math.abs(((b & 0xFF00) >> 8) - ((a & 0xFF00) >> 8));
    int deltaB = Math.abs((b & 0xFF) - (a & 0xFF));
    return deltaR * deltaR + deltaG * deltaG + deltaB * deltaB;
  }

  /**
   * An index outside 0..colorCount-1 yields 0.
   */
  int colorAt(int index) {
    return !isValidIndex(index) ? 0 : colors[index];
  }

  /**
   * Out-of-range indices are ignored; a change recomputes that color's blend ramps.
   */
  void setColor(int index, int color) {
    if (isValidIndex(index)) {
      colors[index] = color;
      updateMatrix(index);
    }
  }

  private int addColor(int color, int surfaceId) {
    int index = colorCount;
    colors[colorCount] = color;
    colorIds[colorCount] = surfaceId;
    colorCount++;
    updateMatrix(index);
    return index;
  }

  private boolean isValidIndex(int colorIndex) {
    return colorIndex >= 0 && colorIndex < colorCount;
  }

  /** Spreads maxIndex entries over tableSize + 1 steps in 17.15 fixed point. */
  private int[] buildTable(int maxIndex) {
    int[] lookupTable = new int[maxIndex];
    // With tableSize 4 and maxIndex 16, startValue is 131072 and range is 98304. The step bounds
    // come out as 4, 7, 10, 13 and 16. So entries 0–3 map to 0, 4–6 to 1, 7–9 to 2, 10–12 to 3 and
    // 13–15 to 4.
    int startValue = Math.max(0x8000, (tableSize - 3) * 0x8000 * maxIndex / tableSize);
    int endValue = maxIndex << 15;
    int range = (endValue - startValue) / tableSize;
    // Holds ten bounds, so tableSize must be at most 9.
    int[] rangeValues = new int[2 + 8];
    rangeValues[0] = startValue >> 15;
    for (int i = 1; i < tableSize; i++) {
      rangeValues[i] = range * i + startValue + 0x4000 >> 0xF;
    }
    rangeValues[tableSize] = maxIndex;
    int j = 0;
    for (int i = 0; i < tableSize + 1; i++) {
      int count = rangeValues[i] - j;
      for (int k = 0; k < count; k++, j++) {
        lookupTable[j] = i;
      }
    }
    return lookupTable;
  }

  /**
   * Returns steps + 1 colors, running from fromColor at index steps to toColor at index 0. Channel
   * deltas are truncated, so only index 0 is exact. For red 0 to 100 over 4 steps, the values from
   * the top are 0, 25, 50, 75 and 100. steps must be at least 1.
   */
  private static int[] interpolate(int fromColor, int toColor, int steps) {
    int[] result = new int[steps + 1];
    int alpha = (fromColor & 0xFF000000) >>> 24;
    int red = (fromColor & 0xFF0000) >> 16;
    int green = (fromColor & 0xFF00) >> 8;
    int blue = fromColor & 0xFF;
    int deltaAlpha = (((toColor & 0xFF000000) >>> 24) - alpha) / steps;
    int deltaRed = (((toColor & 0xFF0000) >> 16) - red) / steps;
    int deltaGreen = (((toColor & 0xFF00) >> 8) - green) / steps;
    int deltaBlue = ((toColor & 0xFF) - blue) / steps;
    while (steps >= 1) {
      result[steps] = (alpha << 24) | (red << 16) | (green << 8) | blue;
      alpha += deltaAlpha;
      red += deltaRed;
      green += deltaGreen;
      blue += deltaBlue;
      steps--;
    }
    result[0] = toColor;
    return result;
  }

  /**
   * numBits is the smallest n ≥ 1 with 2^n ≥ maxColors. For 16 colors it is 4, and the masks fall
   * into place by bit: colorMask 28–31, secondColorMask 24–27, secondCoverageMask 12–23,
   * coverageMask 0–11, with coverageShift 12.
   */
  private void computeBits() {
    int numBits = 1;
    int size = 2;
    while (size < maxColors) {
      numBits++;
      size *= 2;
    }
    int doubleBits = 2 * numBits;
    indexBits = numBits;
    colorShift = 32 - numBits;
    secondColorShift = colorShift - numBits;
    colorMask = bitRange(32 - numBits, 32);
    secondColorMask = bitRange(32 - (doubleBits), 32 - numBits);
    coverageShift = (32 - (doubleBits)) >> 1;
    secondCoverageMask = bitRange(coverageShift, 32 - (doubleBits));
    coverageMask = bitRange(0, coverageShift);
  }

  private int bitRange(int from, int to) {
    int result = 0;
    for (int i = from; i < to; i++) {
      result += 1 << i;
    }
    return result;
  }

  private void updateTables() {
    for (int i = 0; i < colorCount; i++) {
      int surface = colorIds[i];
      if (surface != -1) {
        // A table is rebuilt only when missing or when its length no longer equals the owner id;
        // unowned colors keep their old table.
        boolean needsUpdate = distanceCache[i] == null;
        if (!needsUpdate) {
          needsUpdate = distanceCache[i].length != surface;
        }
        if (needsUpdate) {
          // An id equal to tableSize squared shares the table built in the constructor instead of
          // allocating a new one.
          if (surface == tableSizeSq) {
            distanceCache[i] = defaultTable;
          } else {
            distanceCache[i] = buildTable(surface);
          }
        }
      }
    }
  }

  /**
   * Rebuilds both the column into colorIndex and the row out of it, including the ramp from the
   * color to itself.
   */
  private void updateMatrix(int colorIndex) {
    int row;
    for (row = 0; row < colorCount; row++) {
      int index = (row << indexBits) + (colorIndex);
      int fromColor = colors[row];
      int toColor = colors[colorIndex];
      blendMatrix[index] = interpolate(fromColor, toColor, tableSize);
    }
    for (row = 0; row < colorCount; row++) {
      int index = (colorIndex << indexBits) + row;
      int fromColor = colors[colorIndex];
      int toColor = colors[row];
      blendMatrix[index] = interpolate(fromColor, toColor, tableSize);
    }
  }

  void refresh() {
    updateTables();
  }

  /**
   * Releases every owner while keeping the colors, so later findOrAddColor calls can reclaim them
   * through the unowned lookup.
   */
  void clearIndices() {
    for (int i = 0; i < colorCount; i++) {
      colorIds[i] = -1;
    }
  }
}
