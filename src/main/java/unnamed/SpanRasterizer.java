package unnamed;

final class SpanRasterizer {
  private static int[] rowBuffer = new int[0];
  private static int filledWidth;

  // Fills the triangle (x0,y0), (x1,y1), (x2,y2) row by row with patternColor.
  static void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2, int color, int[] pixels, int bufferWidth, int bufferHeight, int patternColor) {
    // Every span is copied from rowBuffer, so it must first hold at least bufferWidth entries of the
    // color.
    fillBuffer(bufferWidth, patternColor);

    int x, y;
    // These swaps sort the vertices by row so that top <= y <= y2.
    if (y1 > y2) {
      y = y1;
      x = x1;
    } else {
      y = y2;
      x = x2;
      y2 = y1;
      x2 = x1;
    }

    int top;
    if (y0 > y2) {
      top = y2;
      y2 = y0;
      int swap = x0;
      x0 = x2;
      x2 = swap;
    } else {
      top = y0;
    }

    if (y2 <= y) {
      int swap = y;
      y = y2;
      y2 = swap;
      swap = x;
      x = x2;
      x2 = swap;
    }

    // top vertex is (x0, top), middle vertex (x, y), bottom vertex (x2, y2)
    if (top == y2) {
      return;
    }

    // A flat top would make y - top zero in the left slope division, so both lower vertices move
    // down one row. For example, top = y = 10 gives y = 11.
    if (top == y) {
      y++;
      y2++;
    }

    // Horizontal positions and slopes are 24.8 fixed point.
    int length = (x2 - x) << 8;
    int delta_height = (x2 - x0) << 8;
    int abs_delta_height = y2 - y;
    int start_height = y2 - top;

    int left_width = x0 << 8;
    int delta_left = ((x - x0) << 8) / (y - top);
    int delta_right = delta_height / start_height;

    int screen_pos = top * bufferWidth;

    int right_inc = 0;
    int left_inc = 0;
    int l_x = 0;
    int right_width = left_width;

    for (int row = top; row < y; row++) {
      right_width += delta_left;
      left_width += delta_right;

      int right, left;
      if (left_width >= right_width) {
        right = left_width >> 8;
        left = right_width >> 8;
      } else {
        right = right_width >> 8;
        left = left_width >> 8;
      }

      if (left != right) {
        int span = right - left;
        int left_step = (left_inc - l_x) / span;
        int right_step = (0 - right_inc) / span;

        // Row 0 and rows at or past bufferHeight are skipped, and spans are clamped to columns 0
        // through bufferWidth - 1.
        if (row < bufferHeight && row > 0 && right >= 0 && left < bufferWidth) {
          if (left < 0) {
            l_x += -left * left_step;
            left_inc += -left * right_step;
            left = 0;
          }

          if (right >= bufferWidth) {
            right = bufferWidth - 1;
          }

          int start = screen_pos + left;
          int count = right + screen_pos - start;
          System.arraycopy(rowBuffer, 0, pixels, start, count);
          right_inc = count * right_step + right_inc;
          l_x += left_step * count;
        }
      }

      screen_pos += bufferWidth;
    }

    // The lower half exists only when the middle vertex is above the bottom, which also keeps
    // abs_delta_height nonzero.
    if (y != y2) {
      int lower_step = length / abs_delta_height;

      for (int row = y; row < y2; row++) {
        right_width += lower_step;
        left_width += delta_right;

        int right, left;
        if (left_width >= right_width) {
          right = left_width >> 8;
          left = right_width >> 8;
        } else {
          right = right_width >> 8;
          left = left_width >> 8;
        }

        if (left != right) {
          int span = right - left;
          int left_step = (left_inc - l_x) / span;
          int right_step = (0 - right_inc) / span;

          if (row < bufferHeight && row > 0 && right >= 0 && left < bufferWidth) {
            if (left < 0) {
              l_x += -left * left_step;
              left_inc += -left * right_step;
              left = 0;
            }

            if (right >= bufferWidth) {
              right = bufferWidth - 1;
            }

            int start = screen_pos + left;
            int count = right + screen_pos - start;
            System.arraycopy(rowBuffer, 0, pixels, start, count);
            right_inc = count * right_step + right_inc;
            l_x += left_step * count;
          }
        }

        screen_pos += bufferWidth;
      }
    }
  }

  private static final void fillBuffer(int width, int color) {
    if (rowBuffer.length < width) {
      rowBuffer = new int[width];
    }
    // The refill is skipped when the first entry already holds color and the last fill covered at
    // least width entries, so the rest are taken to hold it too.
    if (rowBuffer[0] != color || filledWidth < width) {
      for (int x = width - 1; x >= 0; x--) {
        rowBuffer[x] = color;
      }
      filledWidth = width;
    }
  }
}
