/*
 * Rasterizes one Line into an int pixel array through LineRasterizer, using a quarter of each
 * width value as the pixel width.
 */
package unnamed;

import fim.rendering.Line;

final class LineDrawing {
  static void drawLine(Line line, int[] pixels, int width, int height, int bounds) {
    if (line.width < 1) {
      return;
    }

    int x0 = line.x0;
    int y0 = line.y0;
    int x1 = line.x1;
    int y1 = line.y1;

    // Widths whose quarters differ by less than 2 are drawn as one thick line of their rounded
    // mean: start 8 and end 12 give 2 and 3, drawn at 3. Otherwise the line tapers.
    if (line.isMultiWidthLine) {
      int aW = line.startWidth >> 2;
      int bW = line.endWidth >> 2;

      if (Math.abs(aW - bW) < 2) {
        LineRasterizer.drawThickLine(pixels, width, height, x0, y0, x1, y1, (aW + bW + 1) >> 1, bounds);
      } else {
        LineRasterizer.drawTaperedLine(pixels, width, height, x0, y0, x1, y1, aW, bW, bounds, 0, 0);
      }
    } else {
      LineRasterizer.drawThickLine(pixels, width, height, x0, y0, x1, y1, line.width >> 2, bounds);
    }
  }
}
