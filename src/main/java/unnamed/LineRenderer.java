/*
 * Rasterizes lines, arrowheads, polygons and text into one int pixel array, in one of two modes.
 * In normal mode the array is laid out with a 40-pixel margin on every side. Shapes are shifted
 * into that margin space and stored as packed palette indices from colorMapper. fillTexture later
 * converts the clipped area into ARGB, writing it in place at the unpadded stride. In negative
 * mode shapes are drawn straight as ARGB at view stride with no shift. setSize and setBounds fix
 * the buffer layout and clip rectangles that the draw calls and PolygonEdges.clear read, so they
 * must run before drawing.
 */
package unnamed;

import fim.rendering.Attributes;
import fim.rendering.Line;
import fim.rendering.PointBuffer;
import fim.rendering.Renderer;
import fim.rendering.TextItem;
import fim.rendering.Triangle;

final class LineRenderer {
   /**
    * View width plus 40 on each side; pixels uses this stride in normal mode.
    */
   int paddedWidth;
   int paddedHeight;
   /**
    * Shared drawing target; it can be longer than the current layout because setSize only ever
    * grows it.
    */
   int[] pixels;
   /**
    * Background ARGB; setBackColor keeps it in palette slot 0.
    */
   private int backColor = -6250336;
   /**
    * Template row that fillBackground copies in normal mode; it is never filled, so its zeros mark
    * pixels that fillTexture treats as undrawn.
    */
   private int[] normalRow;
   /**
    * Template row for negative mode; resetRows sets its first viewWidth entries to backColor.
    */
   private int[] invertedRow;
   int viewWidth;
   int viewHeight;
   private int rowOffset;
   /**
    * When true, fillTexture writes 0 instead of backColor for undrawn pixels.
    */
   private boolean transparent = false;
   ColorQuantizer colorMapper;
   private PolygonEdges edges;
   /**
    * Selects direct ARGB drawing at view stride instead of palette indices in the padded buffer.
    */
   boolean negative = false;
   /**
    * Clip rectangle in padded coordinates (raw bounds plus 40); fillTexture converts only this
    * area.
    */
   int clipLeft;
   int clipRight;
   int clipTop;
   int clipBottom;
   /**
    * Same padded-space rectangle as the clip fields; outline strokes of polygons are clipped to
    * it.
    */
   Rect2 bounds;
   /**
    * Left and top equal the raw bounds, while right and bottom lie 80 past them; normal-mode lines
    * are clipped to it.
    */
   Rect2 expandedBounds;
   /**
    * Bounds in view coordinates, used by negative-mode lines and text.
    */
   Rect2 rawBounds;
   private Line strokeLine;
   private boolean clipEnabled;
   private Line polyLine;

   LineRenderer(int width, int height, int maxEntries) {
      this.bounds = new Rect2(0, 0, 0, 0);
      this.expandedBounds = new Rect2(0, 0, 0, 0);
      this.rawBounds = new Rect2(0, 0, 0, 0);
      this.strokeLine = new Line();
      this.clipEnabled = true;
      this.polyLine = new Line();
      this.colorMapper = new ColorQuantizer(4, maxEntries);
      // Registers the default background before any shape color; setBackColor later reads it back
      // as slot 0.
      this.colorMapper.findOrAddColor(this.backColor, 16);
      this.setSize(width, height);
      this.strokeLine.endStyle = 1;
      // Built only after setSize, because its clear() reads the renderer's bounds and mode.
      this.edges = new PolygonEdges(this);
      // Empties the static scratch buffers that every instance shares.
      ScanlineFill.reset();
   }

   void setNegative(boolean value) {
      this.negative = value;
   }

   /**
    * Example: setBounds(0, 0, 100, 50) gives rawBounds 0,0,100,50, clip and bounds 40,40,140,90,
    * and expandedBounds 0,0,180,130, which spans the whole 180x130 padded buffer of a 100x50 view.
    */
   void setBounds(int startX, int startY, int endX, int endY) {
      this.rawBounds.left = startX;
      this.rawBounds.top = startY;
      this.rawBounds.right = endX;
      this.rawBounds.bottom = endY;
      startX = startX + 40;
      startY = startY + 40;
      endX = endX + 40;
      endY = endY + 40;
      this.clipLeft = startX;
      this.clipTop = startY;
      this.clipRight = endX;
      this.clipBottom = endY;
      this.bounds.left = startX;
      this.bounds.top = startY;
      this.bounds.right = endX;
      this.bounds.bottom = endY;
      this.expandedBounds.left = startX - 40;
      this.expandedBounds.top = startY - 40;
      this.expandedBounds.right = endX + 40;
      this.expandedBounds.bottom = endY + 40;
   }

   int getWidth() {
      return this.viewWidth;
   }

   int[] getPixels() {
      return this.pixels;
   }

   /**
    * Resets DashedLineDrawer's offset, then rewrites all paddedHeight rows. Normal mode writes
    * zeros across the padded width; negative mode writes backColor rows of viewWidth.
    */
   void fillBackground() {
      DashedLineDrawer.resetOffset();
      int[] row = this.negative ? this.invertedRow : this.normalRow;
      int length = this.negative ? this.viewWidth : this.paddedWidth;
      int offset = 0;

      for(int y = 0; y < this.paddedHeight; ++y) {
         System.arraycopy(row, 0, this.pixels, offset, length);
         offset += length;
      }

   }

   /**
    * Replaces palette slot 0 only when it differs, then refreshes the negative-mode template row.
    */
   void setBackColor(int value) {
      if(this.colorMapper.colorAt(0) != value) {
         this.colorMapper.setColor(0, value);
         this.backColor = value;
         this.resetRows();
      }

   }

   void draw(Line line) {
      if(line.triangularEnd) {
         this.drawTriangle(line);
      } else {
         this.drawLine(line);
      }

   }

   private void drawLine(Line line) {
      if(line.isMultiWidthLine) {
         // A multi-width line is drawn at its mean width, e.g. start 4 and end 8 give 6; the shift
         // applies to the sum.
         line.width = line.startWidth + line.endWidth >> 1;
         line.isMultiWidthLine = false;
      }

      if(this.negative) {
         this.drawInverted(line);
      } else {
         this.drawNormal(line);
      }

   }

   private void drawNormal(Line line) {
      // shift into the padded buffer
      line.x0 += 40;
      line.y0 += 40;
      line.x1 += 40;
      line.y1 += 40;
      // Clipped in padded coordinates against expandedBounds; with clipping off, every line is
      // drawn.
      boolean inBounds = this.clipEnabled?LineGeometry.clipAndUpdateLine(line, this.expandedBounds) != 0:true;
      if(inBounds) {
         try {
            // Soft-edged lines go to the dashed or wide rasterizers, which receive this renderer
            // itself.
            if(line.softEdge) {
               if(!line.alfaLengthValid) {
                  line.calculateAlfaLength();
               }

               if(line.isMultiWidthLine) {
                  line.width = line.startWidth + line.endWidth >> 1;
               }

               if(line.pattern != null) {
                  DashedLineDrawer.drawLine(line, this);
               } else {
                  WideLineRasterizer.drawWideLine(line, this);
               }
            } else {
               if(!line.xyxyValid) {
                  line.calculateXyXy();
               }

               int color = this.getColor(line.color, 16);
               // Packs the palette index above colorShift; fillTexture reads it back with pixel >>>
               // colorShift.
               color = color << this.colorMapper.colorShift | 16;
               LineDrawing.drawLine(line, this.pixels, this.paddedWidth, this.paddedHeight, color);
            }
         } catch (Exception ignored) {
            ;
         }
      }

      // Undo the padding shift so the caller keeps view coordinates.
      line.x0 -= 40;
      line.y0 -= 40;
      line.x1 -= 40;
      line.y1 -= 40;
   }

   private void drawInverted(Line line) {
      // Negative mode clips in view coordinates because it uses no margin.
      boolean inBounds = this.clipEnabled?LineGeometry.clipAndUpdateLine(line, this.rawBounds) != 0:true;
      if(inBounds) {
         int color = line.color;
         try {
            if(!line.xyxyValid) {
               line.calculateXyXy();
            }

            // Dashed lines are drawn in a color screened with 18000; finally restores the caller's
            // color even if drawing throws.
            if(line.pattern != null) {
               line.color = ColorBlend.screen(color, 18000);
            }

            LineDrawing.drawLine(line, this.pixels, this.viewWidth, this.viewHeight, line.color);
         } catch (Exception e) {
            e.printStackTrace();
            LogFacade.log(line.toString());
         } finally {
            line.color = color;
         }
      }

   }

   /**
    * Draws the shaft first and then an arrowhead based at the end point (x1, y1), aimed along
    * alfa; alfa and the xyxy values are computed first if stale.
    */
   private void drawTriangle(Line line) {
      if(!line.alfaLengthValid) {
         line.calculateAlfaLength();
      }

      if(!line.xyxyValid) {
         line.calculateXyXy();
      }

      this.drawLine(line);
      Triangle shape = this.buildTriangle(line.x1, line.y1, line.alfa, line.triangleWidth, line.triangleHeight);
      shape.setFill(line.color, line.softEdge);
      this.drawTriangleShape(shape);
   }

   /**
    * The tip lies length along alfa from the start point, and the two base corners lie half the
    * width away on each perpendicular side. Sine terms are negated because y grows downward in the
    * pixel buffer, and >> 15 removes the fixed-point scale of the FixedMath results.
    */
   private Triangle buildTriangle(int startX, int startY, int alfa, int width, int length) {
      int l2 = width >> 1;
      // 51472 is a quarter turn in 15-bit fixed point
      int xb = FixedMath.cos(alfa) * length >> 15;
      int yb = -(FixedMath.sin(alfa) * length) >> 15;
      int xc = FixedMath.cos(alfa - 51472) * l2 >> 15;
      int yc = -(FixedMath.sin(alfa - 51472) * l2) >> 15;
      int xd = FixedMath.cos(alfa + 51472) * l2 >> 15;
      int yd = -(l2 * FixedMath.sin(51472 + alfa)) >> 15;
      return new Triangle(xb + startX, yb + startY, xc + startX, yc + startY, xd + startX, yd + startY);
   }

   /**
    * Fills one triangle in the current mode, with coordinates given in view space.
    */
   void drawTriangleShape(Triangle shape) {
      // The centroid is tested against the padded size, shifted by the padding, and the whole
      // triangle is skipped when it falls outside.
      int tmpX = (shape.x0 + shape.x1 + shape.x2) / 3 + 40;
      int tmpY = (shape.y0 + shape.y1 + shape.y2) / 3 + 40;
      if(tmpX >= 0 && tmpX < this.paddedWidth && tmpY >= 0 && tmpY < this.paddedHeight) {
         // Negative mode fills in view coordinates with the raw ARGB color, though the centroid
         // test above still uses the padded size.
         if(this.negative) {
            SpanRasterizer.fillTriangle(shape.x0, shape.y0, shape.x1, shape.y1, shape.x2, shape.y2, shape.color, this.pixels, this.viewWidth, this.viewHeight, shape.color);
         } else {
            shape.x0 += 40;
            shape.x1 += 40;
            shape.x2 += 40;
            shape.y0 += 40;
            shape.y1 += 40;
            shape.y2 += 40;

            try {
               int dstColor;
               // Soft-edged triangles go to SpanFiller2 with the ARGB color; hard ones are written
               // as a packed palette index.
               if(shape.softEdge) {
                  SpanFiller2.fillTriangle(shape.x0, shape.y0, shape.x1, shape.y1, shape.x2, shape.y2, shape.color, this);
               } else {
                  dstColor = this.getColor(shape.color, 16);
                  dstColor = dstColor << this.colorMapper.colorShift | 16;
                  SpanRasterizer.fillTriangle(shape.x0, shape.y0, shape.x1, shape.y1, shape.x2, shape.y2, shape.color, this.pixels, this.paddedWidth, this.paddedHeight, dstColor);
               }
            } catch (Exception ignored) {
               ;
            }

            // Restores the caller's coordinates after drawing.
            shape.x0 -= 40;
            shape.x1 -= 40;
            shape.x2 -= 40;
            shape.y0 -= 40;
            shape.y1 -= 40;
            shape.y2 -= 40;
         }
      }

   }

   void drawPolygon(PointBuffer buffer, Attributes style) {
      // clear() must come first: it empties the edge table and re-reads the current mode's offset
      // and vertical clip range.
      this.edges.clear();
      this.edges.render(buffer);
      this.drawShape(this.edges, style);
   }

   /**
    * Both branches cast geometry to PolygonEdges, so it must come from createEdges or from
    * drawPolygon.
    */
   void drawShape(Renderer geometry, Attributes style) {
      if(this.negative) {
         PolygonEdges shape = (PolygonEdges)geometry;
         // Converts the padded clip rectangle back to view coordinates and narrows it to the
         // polygon's rows and to the view, e.g. clipTop 40 and shape.minY 12 give minY 12.
         int minX = Math.max(this.clipLeft - 40, 0);
         int maxX = Math.min(this.clipRight - 40, this.viewWidth - 1);
         int minY = Math.max(0, Math.max(this.clipTop - 40, shape.minY));
         int maxY = Math.min(this.viewHeight - 1, Math.min(this.clipBottom - 40, shape.maxY));
         ScanlineFill.fillPolygon(shape.edges, minX, maxX, minY, maxY, shape.size, this.pixels, this.viewWidth, this.viewHeight, style.color);
      } else {
         PolygonEdges tmp = (PolygonEdges)geometry;
         SpanFiller.fillPolygon(tmp.edges, tmp.minY, tmp.maxY, tmp.size, this, style.color, false);
         // Soft-edged fills also get an outline stroked along every stored edge.
         if(style.softEdge) {
            this.drawPolygonEdges((PolygonEdges)geometry, style);
         }
      }

   }

   void drawText(TextItem text) {
      // Negative mode draws with a screened copy of the style color and then restores it; normal
      // mode shifts the text origin into the margin and back.
      if(this.negative) {
         int color = text.style.color;
         text.style.color = ColorBlend.screen(color, 18000);
         TexturedLineRenderer.drawPattern(this.pixels, this.viewWidth, this.viewHeight, this.rawBounds, text);
         text.style.color = color;
      } else {
         text.x += 40;
         text.y += 40;
         StrokeRenderer.renderStroke(this, text);
         text.x -= 40;
         text.y -= 40;
      }

   }

   /**
    * Each call returns a fresh edge table tied to this renderer and set up for the current mode.
    */
   Renderer createEdges() {
      return new PolygonEdges(this);
   }

   private void drawPolygonEdges(PolygonEdges geometry, Attributes style) {
      this.polyLine.setStyle(style.color, 8, (byte)1, null, true);
      // Each edge takes four ints: top x, top y, bottom y and a 16.16 inverse slope.
      int length = geometry.size >> 2;
      int i = 0;

      for(int n = 0; n < length; ++n) {
         int x0 = geometry.edges[i++];
         int y0 = geometry.edges[i++];
         int y1 = geometry.edges[i++];
         // Bottom x is rebuilt from the slope, e.g. x0 10, y0 0, y1 20 and slope 32768 (0.5) give
         // x1 20; the long product avoids int overflow.
         int x1 = (int)((long)geometry.edges[i++] * (long)(y1 - y0) >> 16) + x0;
         this.polyLine.setCoordinates(x0, y0, x1, y1);
         // bounds is in the same padded space as these edges, which were built with the 40 offset.
         if(LineGeometry.clipAndUpdateLine(this.polyLine, this.bounds) != 0) {
            try {
               WideLineRasterizer.drawWideLine(this.polyLine, this);
            } catch (Exception e) {
               LogFacade.log("Rendering polygon frame");
               LogFacade.log(e.toString());
               e.printStackTrace();
            }
         }
      }

   }

   /**
    * Delegates to colorMapper; callers pack the returned index above colorShift before writing it
    * to pixels.
    */
   int getColor(int argb, int tolerance) {
      return this.colorMapper.findOrAddColor(argb, tolerance);
   }

   /**
    * Converts the clip rectangle of packed palette pixels into ARGB in place. It reads at padded
    * stride from (clipLeft, clipTop) and writes at view stride from (clipLeft-40, clipTop-40). On
    * each row the write position falls another 80 entries behind the read position. Negative mode
    * is skipped because its pixels are already ARGB.
    */
   void fillTexture() {
      if(!this.negative) {
         this.colorMapper.refresh();
         int[][] blendColor = this.colorMapper.blendMatrix;
         int[] srcPixels = this.pixels;
         int[][] colorGrid = this.colorMapper.distanceCache;
         int[] remainingColors = this.colorMapper.colorIds;
         if(this.pixels != null) {
            int colorShift = this.colorMapper.colorShift;
            int secondColorShift = this.colorMapper.secondColorShift;
            int mask = this.colorMapper.coverageMask;
            int srcIndex = this.clipLeft + this.clipTop * this.paddedWidth;
            // For a 100-wide view with full-view bounds, reading starts at 40 + 40*180 = 7240 and
            // writing at 0.
            int dstIndex = this.clipLeft - 40 + (this.clipTop - 40) * (this.paddedWidth - 80);
            int width = this.clipRight - this.clipLeft;
            int height = this.clipBottom - this.clipTop;
            int dstPitch = this.paddedWidth - 80;
            int dstHeight = this.paddedHeight - 80;
            int dstSkip = dstPitch - width;
            int srcSkip = this.paddedWidth - width;
            int offBackColor = this.transparent?0:this.backColor;

            while(height != 0) {
               int pixelsLeft = width;

               while(pixelsLeft != 0) {
                  int pixel = srcPixels[srcIndex];
                  // Zero means nothing was drawn at this pixel.
                  if(pixel == 0) {
                     srcPixels[dstIndex] = offBackColor;
                  } else {
                     // Hard-edged pixels arrive as index << colorShift | 16, as written by
                     // drawNormal and drawTriangleShape.
                     int x = pixel >>> secondColorShift;
                     int y = pixel & mask;
                     int level = pixel >>> colorShift;
                     int remaining = remainingColors[level] - 1;
                     // Clamps the low field to the last entry counted in colorIds for this palette
                     // index before the distanceCache lookup.
                     y = y <= remaining?y:remaining;
                     int distance = colorGrid[level][y];
                     pixel = blendColor[x][distance];
                     srcPixels[dstIndex] = pixel;
                  }

                  --pixelsLeft;
                  ++srcIndex;
                  ++dstIndex;
               }

               --height;
               dstIndex += dstSkip;
               srcIndex += srcSkip;
            }

            this.colorMapper.clearIndices();
         }
      }
   }

   /**
    * Only a real size change rebuilds the layout, and the pixel array is reused when large enough.
    * Example: 100x50 gives padded 180x130, 23400 ints, and rowOffset 180*40+40 = 7240, the index
    * of view pixel (0,0). Bounds are then reset to the full view.
    */
   void setSize(int width, int height) {
      if(this.viewWidth != width || this.viewHeight != height) {
         this.viewWidth = width;
         this.viewHeight = height;
         this.paddedWidth = width + 80;
         this.paddedHeight = height + 80;
         this.rowOffset = this.paddedWidth * 40 + 40;
         int size = this.paddedWidth * this.paddedHeight;
         if(this.pixels == null || size > this.pixels.length) {
            this.pixels = null;
            this.pixels = new int[size];
         }

         this.resetRows();
         this.setBounds(0, 0, this.viewWidth, this.viewHeight);
      }

   }

   /**
    * Grows both template rows together when the padded width exceeds them, then writes backColor
    * into the first viewWidth entries of invertedRow; normalRow stays all zero.
    */
   private void resetRows() {
      if(this.normalRow == null || this.paddedWidth > this.normalRow.length) {
         this.normalRow = null;
         this.normalRow = new int[this.paddedWidth];
         this.invertedRow = new int[this.paddedWidth];
      }

      for(int i = 0; i < this.viewWidth; ++i) {
         this.invertedRow[i] = this.backColor;
      }

   }

   /**
    * When false, both line paths skip clipping and draw the whole line.
    */
   void setClipEnabled(boolean clip) {
      this.clipEnabled = clip;
   }
}
