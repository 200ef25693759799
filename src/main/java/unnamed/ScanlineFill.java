/*
 * Fills a polygon edge table into an ARGB buffer row by row. It uses static scratch arrays shared
 * by every caller, so calls must not run concurrently. For each row it finds where edges cross,
 * clamps those x values into [left, right], then sorts and deduplicates them. It fills the spans
 * between successive pairs, either by copying a prebuilt opaque row or by blending. reset() drops
 * the scratch arrays and the cached fill color.
 */
package unnamed;

final class ScanlineFill {
   private static int[] crossings = new int[0];
   private static int[] fillRow = new int[0];
   private static int[] sortedCrossings = new int[0];
   private static int fillColor = 0;

   static void reset() {
      crossings = new int[0];
      fillRow = new int[0];
      sortedCrossings = new int[0];
      fillColor = 0;
   }

   static void fillPolygon(int[] edges, int left, int right, int top, int bottom, int size, int[] dstPixels, int dstWidth, int dstHeight, int color) {
      // Only fully opaque colors (alpha 255) use the copy path; any other alpha is blended per
      // pixel.
      int alfa = color >> 24 & 255;
      boolean blend = alfa != 255;
      if(!blend) {
         fillRowBuffer(color, dstWidth);
      }

      if(crossings == null || crossings.length < dstWidth) {
         crossings = new int[dstWidth];
      }

      // Start index of row top in the destination.
      int rowOffset = dstWidth * top;

      for(int y = top; y <= bottom; ++y) {
         // the last row is sampled one line above
         int scanY = y == bottom?y - 1:y;
         int count = 0;

         for(int j = 0; j < size; j += 4) {
            int edgeX = edges[j];
            int edgeTop = edges[j + 1];
            int edgeBottom = edges[j + 2];
            int inverseSlope = edges[j + 3];
            // Half-open test: an edge counts from its top row up to but not including its bottom
            // row, so a vertex shared by two edges is counted once.
            if(edgeBottom > scanY && edgeTop <= scanY) {
               // x advances by the 16.16 inverse slope for each row below the edge top.
               long scanX = ((long)(scanY - edgeTop) * inverseSlope >> 16) + edgeX;
               if(scanX < left) {
                  crossings[count] = left;
                  ++count;
               } else if(scanX > right) {
                  crossings[count] = right;
                  ++count;
               } else {
                  crossings[count] = (int)scanX;
                  ++count;
               }
            }
         }

         ArrayUtils.sortInts(crossings, count);
         if(count < 1) {
            rowOffset += dstWidth;
         } else {
            if(sortedCrossings.length < count) {
               sortedCrossings = new int[count];
            }

            // drop paired duplicates and repeated crossings
            int unique = 0;

            // Example: sorted 3, 5, 5, 8 becomes 3, 8, and 3, 3, 7, 9 becomes 7, 9.
            for(int k = 0; k < count; ++k) {
               if(k < count - 1 && crossings[k] == crossings[k + 1]) {
                  ++k;
               } else if(unique <= 0 || crossings[k] != sortedCrossings[unique - 1]) {
                  sortedCrossings[unique] = crossings[k];
                  ++unique;
               }
            }

            for(int k = 0; k < unique; ++k) {
               crossings[k] = sortedCrossings[k];
            }

            if(unique > 1) {
               // Each span runs from crossing k to k+1 inclusive, e.g. 3 and 8 fill 6 pixels; an
               // unpaired last crossing is ignored.
               for(int k = 0; k < unique && k != unique - 1; k += 2) {
                  int start = rowOffset + crossings[k];
                  int length = crossings[k + 1] - crossings[k] + 1;
                  if(blend) {
                     blendRow(dstPixels, start, length, color, alfa);
                  } else {
                     System.arraycopy(fillRow, 0, dstPixels, start, length);
                  }

                  // The row before bottom also paints the row below it, cut off at the buffer end,
                  // and row top also paints the row above it, cut off at index 0.
                  if(y == bottom - 1) {
                     int maxLen = dstWidth * dstHeight;
                     int next = start + dstWidth;
                     if(next < maxLen) {
                        if(next + length >= maxLen) {
                           length = maxLen - next;
                        }

                        if(blend) {
                           blendRow(dstPixels, next, length, color, alfa);
                        } else {
                           System.arraycopy(fillRow, 0, dstPixels, next, length);
                        }
                     }
                  } else if(y == top) {
                     int previous = start - dstWidth;
                     if(previous + length > 0) {
                        if(previous < 0) {
                           length -= -previous;
                           previous = 0;
                        }

                        if(blend) {
                           blendRow(dstPixels, previous, length, color, alfa);
                        } else {
                           System.arraycopy(fillRow, 0, dstPixels, previous, length);
                        }
                     }
                  }
               }
            }

            rowOffset += dstWidth;
         }
      }
   }

   /**
    * The whole row is refilled only when it grows or when the color differs from the cached
    * fillColor.
    */
   private static void fillRowBuffer(int color, int width) {
      boolean resized = false;
      if(fillRow == null || fillRow.length < width) {
         fillRow = new int[width];
         resized = true;
      }

      if(resized || color != fillColor) {
         for(int i = fillRow.length - 1; i >= 0; --i) {
            fillRow[i] = color;
         }

         fillColor = color;
      }

   }

   /**
    * Mixes each channel as (dst * (255 - alpha) + src * alpha) >> 8 and forces the result opaque,
    * e.g. alpha 128 with source red 255 over red 0 gives 32640 >> 8 = 127.
    */
   private static void blendRow(int[] dst, int offset, int count, int color, int alpha) {
      int fb = color & 255;
      int fg = (color & '\uff00') >> 8;
      int fr = (color & 16711680) >> 16;
      int ia = 255 - alpha;

      for(int i = 0; i < count; ++i) {
         int index = i + offset;
         color = dst[index];
         int b = color & 255;
         int g = (color & '\uff00') >> 8;
         int r = (color & 16711680) >> 16;
         // Green keeps its sum masked in place and red is shifted up 8 before masking, which is
         // the same >> 8 per channel.
         color = b * ia + fb * alpha >> 8 & 255 | g * ia + fg * alpha & '\uff00' | r * ia + fr * alpha << 8 & 16711680 | -16777216;
         dst[index] = color;
      }

   }
}
