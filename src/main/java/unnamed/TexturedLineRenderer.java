/*
 * Paints a text item in a BitmapFont into an int pixel array as runs of pattern-coloured samples
 * laid along the text's direction. LabelLayout supplies the item's bounds and anchor points. Items
 * that miss the clip rectangle are skipped, and items touching its edges have every run clipped
 * through LineGeometry. For each font row, fillRunIndices fills spans with the start and end
 * indices of runs, which are then scaled by the glyph width and stepped across rows. The spans,
 * offsets, line and layout objects are static and reused, so all calls share that state.
 */
package unnamed;

import fim.rendering.Line;
import fim.rendering.LabelLayout;
import fim.rendering.TextItem;

final class TexturedLineRenderer {
  private static int[] spans;
  private static int[] offsets = new int[0];
  private static Line line = new Line();
  private static final LabelLayout viewport = new LabelLayout();

  static void drawPattern(int[] pixels, int buffSize, int bufferHeight, Rect2 bounds, TextItem item) {
    viewport.layout(item);
    Rect2 rect = viewport.bounds;
    if (!rect.intersects(bounds))
      return;

    // Clipping is needed when the layout bounds touch or cross any edge of the clip rectangle;
    // fully inside items skip it.
    boolean clip = (rect.left <= bounds.left || rect.right >= bounds.right ||
        rect.top <= bounds.top || rect.bottom >= bounds.bottom);

    int patternColor = item.style.color;
    char[] text = item.text;
    int length = item.size;
    BitmapFont font = (BitmapFont) item.style.font;

    int lines = font.getRowCount();

    // Row height is in 17.15 fixed point, capped at 32768 (1.0): height 4 over 8 rows gives 16384,
    // while height 16 over 8 rows would give 65536 and is capped.
    int patternHeight = Math.min(32768, (item.style.height << 15) / lines);

    int newWidth = item.style.scaleX;
    // The threshold is 3.0 in 17.15 divided by the row count, for example 12288 for 8 rows; an
    // item whose scaled width or row height falls below it draws nothing.
    int minVal = 98304 / lines;

    if ((newWidth * patternHeight) >> 15 < minVal || (patternHeight << 15) >> 15 < minVal) {
      return;
    }

    newWidth = (newWidth * patternHeight) >> 15;
    // The height is at most 32768 here, so shifting left and back by 15 leaves it unchanged.
    patternHeight = (patternHeight << 15) >> 15;

    if (newWidth >= 5000 && patternHeight >= 5000) {
      int[] dir = new int[2];
      LineGeometry.computeDirection(viewport.x0, viewport.y0, viewport.x1, viewport.y1, dir);

      int alpha = dir[0];

      int cosAlf = FixedMath.cos(alpha);
      int sinAlf = FixedMath.sin(alpha);

      int x2 = viewport.x0;
      int y2 = viewport.y0;

      // xDelta and yDelta step one run index along the baseline, with y negated because pixel rows
      // grow downward; dx and dy step one font row across it.
      int xDelta = (newWidth * cosAlf) >> 15;
      int yDelta = -((newWidth * sinAlf) >> 15);

      int dx = (patternHeight * sinAlf) >> 15;
      int dy = (patternHeight * cosAlf) >> 15;

      int length_count = (lines * 2) * 2;

      if (offsets.length < length_count + 1) {
        offsets = new int[length_count + 1];
      }

      // x/y pairs of pixel offsets along a run, in 17.15 fixed point
      offsets[0] = dx / 2;
      offsets[1] = dy / 2;

      // After the first pair at half a row step, each pair adds one run-index step, giving 2 *
      // lines sample points; the i++ in the body moves to the y entry.
      for (int i = 2; i < length_count; i++) {
        offsets[i] = (offsets[i - 2] + xDelta);
        i++;
        offsets[i] = (offsets[i - 2] + yDelta);
      }

      offsets[length_count] = 0;

      int xx = x2 << 15;
      int yy = y2 << 15;

      int buffer_size = font.getMaxWidth() * length;

      if (spans == null || spans.length < buffer_size) {
        spans = new int[buffer_size];
      }

      for (int i = 0; i < lines; i++) {
        int spanCount = font.fillRunIndices(spans, i, text, length);
        for (int q = 0; q < spanCount; q += 2) {
          int startX, startY, test_size;

          // Clip result 0 skips the run. Result 2 restarts at the clipped start with a sample
          // count taken from the clipped length. Any other result keeps the unclipped positions.
          if (clip) {
            startX = x2 + ((((i * dx) + spans[q] * xDelta) >> 15));
            startY = y2 + ((((i * dy) + spans[q] * yDelta) >> 15));

            int width = (((spans[q + 1] - spans[q]) * newWidth) >> 15);

            line.setLine(startX, startY, alpha, width);
            int res = LineGeometry.clipAndUpdateLine(line, bounds);

            if (res == 0) {
              continue;
            }

            if (res == 2) {
              startX = (line.x0) << 15;
              startY = (line.y0) << 15;
              test_size = ((line.length << 15) / newWidth) << 1;
            } else {
              startX = xx + spans[q] * xDelta;
              startY = yy + spans[q] * yDelta;
              // The sample count is doubled because each sample reads an x and a y offset; a run
              // from index 3 to 7 gives 8.
              test_size = (spans[q + 1] - spans[q]) << 1;
            }
          } else {
            startX = xx + spans[q] * xDelta;
            startY = yy + spans[q] * yDelta;
            test_size = (spans[q + 1] - spans[q]) << 1;
          }

          for (int k = 0, endX = startX, endY = startY, endX_inc = dx, endY_inc = dy; k < test_size; ) {
            pixels[((offsets[k++] + endX) >> 15) + ((offsets[k++] + endY) >> 15) * buffSize] = patternColor;
          }
        }
        xx += dx;
        yy += dy;
      }
    }
  }
}
