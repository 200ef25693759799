/*
 * Rasterizes a wide Line into a LineRenderer's pixel buffer, whose entries pack a colour with a
 * coverage count laid out by the masks and shifts of renderer.colorMapper. The stroke is walked as
 * h parallel rows of samples in 17.15 fixed point, starting from (x0, y0) shifted according to
 * endStyle. Each row blends its first and last four samples into what the buffer already holds.
 * The four outermost rows on each side blend every sample, while the rows between overwrite every
 * fourth sample with a full-coverage value. Lines shorter than 1 draw nothing.
 */
package unnamed;

import fim.rendering.Line;

class WideLineRasterizer {
  static void drawWideLine(Line line, LineRenderer renderer) {

    if (!line.xyxyValid) {
      line.calculateXyXy();
    }
    if (!line.alfaLengthValid) {
      line.calculateAlfaLength();
    }

    if (line.length < 1) {
      return;
    }

    int color = renderer.getColor(line.color, 16);

    int length = line.length * 4;
    int h = (line.width * 4) >> 2;
    int sinAlfa = line.sinAlfa;
    int cosAlfa = line.cosAlfa;

    // Each sample steps a quarter of (cosAlfa, -sinAlfa) along the line, and each row steps a
    // quarter of (sinAlfa, cosAlfa) across it, so 4 * line.length samples span the line; length 10
    // gives 40 samples per row.
    int rowStepX = sinAlfa / 4;
    int rowStepY = cosAlfa / 4;
    int delta_h2 = (line.length * cosAlfa) / length;
    int delta_v2 = (-(line.length * sinAlfa)) / length;

    int delta_h = delta_h2 * 4;
    int delta_v = delta_v2 * 4;

    int x = line.x0 << 15;
    int y = line.y0 << 15;

    // endStyle 3 only centres the rows across the line by moving back half of the h row steps.
    // Other styles also start h/2 samples before the first endpoint and add h samples, so the
    // stroke reaches half its width past each end.
    if (line.endStyle == 3) {
      x += (-sinAlfa) * h / 8;
      y += (-cosAlfa) * h / 8;
    } else {
      x -= (cosAlfa + sinAlfa) * h / 8;
      y += (sinAlfa - cosAlfa) * h / 8;
      length += h;
    }

    boolean flat = (line.endStyle == 1);

    int[] buffer = renderer.pixels;
    int bufferW = renderer.paddedWidth;

    int mask1 = renderer.colorMapper.colorMask;
    int mask2 = renderer.colorMapper.secondColorMask;
    int countShift = renderer.colorMapper.coverageShift;
    int coverageMask = renderer.colorMapper.coverageMask;
    int countMask = renderer.colorMapper.secondCoverageMask;

    int color_m4p1a = (color << renderer.colorMapper.colorShift) | 1;
    int blendShift = renderer.colorMapper.indexBits;
    int countMask_mask2 = mask2 | countMask;

    int color_m4p1b = (color << renderer.colorMapper.colorShift) | 0;
    int color_m4p16 = (color << renderer.colorMapper.colorShift) | 16;

    int FFL = 4;

    int half_h = h >> 1;
    int fh2v2 = (h * h) >> 2;

    for (int q = 0; q < h; q++) {
      int new_length;
      int tx;
      int ty;

      if (flat) {
        // shorten the row so that its end follows a circle
        int d = 2 * q - h + 1;
        // The row's ends are pulled in by d samples each: with h = 8 and q = 0, d starts at -7 and
        // the square-root argument is 16 - 12 = 4, so the outermost rows shrink most.
        d = half_h - FixedMath.sqrt(fh2v2 - ((d * d) >> 2));

        tx = (x + delta_h2 * d);
        ty = (y + d * delta_v2);
        // Two FFL lengths are removed because the blended edge loops add FFL samples at each end
        // of the row.
        new_length = length - (d << 1) - 2 * FFL;
      } else {
        ty = y;
        tx = x;
        new_length = length - 2 * FFL;
      }

      // Rows with q below 4 or above width - 5 are edge rows whose every sample is blended.
      boolean start = (q < FFL);
      boolean end = (q > (line.width - 1 - FFL));

      boolean normal = start || end;

      // the first and last samples of each row blend with what is already in the buffer
      for (int step = 0; step < FFL; step++) {
        int i = (ty >> 15) * bufferW + (tx >> 15);
        int val = buffer[i];
        int mask1_val = val & mask1;
        // A sample already holding this colour has its count incremented, and an empty one gets
        // the colour with count 1. Otherwise, when half the field under countMask is at least the
        // field under coverageMask, the colour takes over with count 1 and keeps the second-slot
        // bits. If not, the old colour shifts down by indexBits and its coverage moves up by
        // coverageShift.
        if (mask1_val == color_m4p1b) {
          buffer[i]++;
        } else if (val == 0) {
          buffer[i] = color_m4p1a;
        } else {
          int val2 = val & coverageMask;
          int div = ((val & countMask) >> countShift) >> 1;
          if (div >= val2) {
            buffer[i] = color_m4p1a | (val & countMask_mask2);
          } else {
            buffer[i] = (mask1_val >>> blendShift) | color_m4p1a | (val2 << countShift);
          }
        }
        tx += delta_h2;
        ty += delta_v2;
      }

      if (normal) {
        for (int step = 0; step < new_length; step++) {
          int i = (ty >> 15) * bufferW + (tx >> 15);
          int val = buffer[i];
          int mask1_val = val & mask1;
          if (mask1_val == color_m4p1b) {
            buffer[i]++;
          } else if (val == 0) {
            buffer[i] = color_m4p1a;
          } else {
            int val2 = val & coverageMask;
            int div = ((val & countMask) >> countShift) >> 1;
            if (div >= val2) {
              buffer[i] = color_m4p1a | (val & countMask_mask2);
            } else {
              buffer[i] = (mask1_val >>> blendShift) | color_m4p1a | (val2 << countShift);
            }
          }
          tx += delta_h2;
          ty += delta_v2;
        }
      } else {
        // inner rows are fully covered: write every fourth sample directly
        for (int step = 0; step < new_length; step += FFL) {
          buffer[(tx >> 15) + (ty >> 15) * bufferW] = color_m4p16;
          ty += delta_v;
          tx += delta_h;
        }
      }

      // The row's last FFL samples are blended by the same rule as its first ones.
      for (int step = 0; step < FFL; step++) {
        int i = (ty >> 15) * bufferW + (tx >> 15);
        int val = buffer[i];
        int mask1_val = val & mask1;
        if (mask1_val == color_m4p1b) {
          buffer[i]++;
        } else if (val == 0) {
          buffer[i] = color_m4p1a;
        } else {
          int val2 = val & coverageMask;
          int div = ((val & countMask) >> countShift) >> 1;
          if (div >= val2) {
            buffer[i] = color_m4p1a | (val & countMask_mask2);
          } else {
            buffer[i] = (mask1_val >>> blendShift) | color_m4p1a | (val2 << countShift);
          }
        }
        tx += delta_h2;
        ty += delta_v2;
      }

      // The next row starts one row step across the line from this one.
      x += rowStepX;
      y += rowStepY;
    }
  }
}
