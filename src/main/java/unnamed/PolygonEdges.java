/*
 * Builds an edge table from a closed point list for the scanline fillers. Each non-horizontal edge
 * that reaches the vertical clip range becomes four ints (top x, top y, bottom y, 16.16 inverse
 * slope) appended at size, while minY and maxY track the covered rows. clear() snapshots the
 * owner's mode: a 40-pixel offset with padded bounds in normal mode, and no offset with raw bounds
 * in negative mode.
 */
package unnamed;

import fim.rendering.PointBuffer;
import fim.rendering.Renderer;

final class PolygonEdges implements Renderer {
   int[] edges = new int[0];
   int minY;
   int maxY;
   int size;
   private int clipTop;
   private int clipBottom;
   private int offset;
   private LineRenderer owner;

   PolygonEdges(LineRenderer renderer) {
      this.owner = renderer;
      this.clear();
   }

   @Override
   public void render(PointBuffer points) {
      int length = points.size;
      // Grows the array for the worst case of four ints per point and keeps records already
      // stored.
      int additional = this.size + length * 4 - this.edges.length;
      if(additional > 0) {
         this.edges = ArrayUtils.expandInts(this.edges, additional);
      }

      for(int i = 0; i < length; ++i) {
         int x0 = (int)points.xs[i] + this.offset;
         int y0 = (int)points.ys[i] + this.offset;
         int x1;
         int y1;
         // The last point connects back to the first to close the polygon.
         if(i == length - 1) {
            x1 = this.offset + (int)points.xs[0];
            y1 = (int)points.ys[0] + this.offset;
         } else {
            x1 = this.offset + (int)points.xs[i + 1];
            y1 = (int)points.ys[i + 1] + this.offset;
         }

         // Edges are oriented top to bottom so y0 is always the upper row.
         if(y0 > y1) {
            int tmpY = y1;
            y1 = y0;
            y0 = tmpY;
            int tmpX = x1;
            x1 = x0;
            x0 = tmpX;
         }

         // Horizontal edges and edges lying wholly above or below the clip range are dropped.
         if(y0 != y1 && y1 >= this.clipTop && y0 < this.clipBottom) {
            if(y0 < this.minY) {
               this.minY = y0;
            }

            if(y1 > this.maxY) {
               this.maxY = y1;
            }

            // inverse slope in 16.16 fixed point
            long slope = ((long)(x1 - x0) << 16) / (long)(y1 - y0);
            // Example: (0,0) to (10,20) stores 0, 0, 20 and (10 << 16) / 20 = 32768, half a pixel
            // per row.
            this.edges[this.size++] = x0;
            this.edges[this.size++] = y0;
            this.edges[this.size++] = y1;
            this.edges[this.size++] = (int)slope;
         }
      }

   }

   @Override
   public void clear() {
      this.offset = this.owner.negative?0:40;
      Rect2 bounds = this.owner.negative?this.owner.rawBounds:this.owner.bounds;
      this.clipTop = bounds.top;
      this.clipBottom = bounds.bottom;
      // minY and maxY start inverted at the clip edges, so kept edges pull them toward their own
      // rows.
      this.minY = bounds.bottom;
      this.maxY = bounds.top;
      this.size = 0;
   }
}
