/*
 * Rasterizes each character of label with an Android Paint onto a white bitmap and turns its pure
 * black pixels into a boolean mask. The constructor first measures the union box of all label
 * characters relative to the text origin, then sizes the bitmap, mask and pixel arrays to that
 * box. getGlyphMask draws one character shifted by -minX and -minY so the box starts at (0, 0). It
 * returns the same mask array on every call, so a caller must copy it before asking for the next
 * character. getText returns text, while getLength counts label.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

class TextGlyphs implements GlyphSource {
   /**
    * These hold this instance's measured bounds, and getGlyphMask reads them when drawing.
    */
   private int minX;
   private int maxX;
   private int minY;
   private int maxY;
   private String text;
   private String label;
   private boolean[] mask;
   private int width;
   private int height;
   private Bitmap bitmap;
   private int textSize;
   private Canvas canvas;
   private Paint paint;
   private int[] pixels;

   TextGlyphs(int size, String text, String label) {
      this.label = label;
      this.text = text;
      this.textSize = size;
      this.paint = new Paint();
      this.paint.setTextSize((float)size);
      // Sets the min and max fields that width and height are derived from, using the Paint whose
      // text size was just set.
      this.measureGlyphs();
      this.width = maxX - minX + 1;
      this.height = maxY - minY + 1;
      // For example, minX -1 and maxX 10 give a width of 12.
      this.bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
      this.mask = new boolean[this.width * this.height];
      this.pixels = new int[this.width * this.height];
      this.canvas = new Canvas(this.bitmap);
   }

   @Override
   public String getText() {
      return this.text;
   }

   @Override
   public int getLength() {
      return this.label.length();
   }

   @Override
   public boolean[] getGlyphMask(int index) {
      // -1 is opaque white; the rectangle wipes the previous character before drawing.
      this.paint.setColor(-1);
      this.canvas.drawRect(0.0F, 0.0F, (float)this.width, (float)this.height, this.paint);
      this.paint.setColor(Color.BLACK);
      this.canvas.drawText("" + this.label.charAt(index), (float)(-minX), (float)(-minY), this.paint);
      this.bitmap.getPixels(this.pixels, 0, this.width, 0, 0, this.width, this.height);
      int size = this.width * this.height;

      for(int i = 0; i < size; ++i) {
         // Only exact opaque black counts, so pixels of any other shade are false.
         this.mask[i] = this.pixels[i] == Color.BLACK;
      }

      return this.mask;
   }

   @Override
   public int getWidth() {
      return this.width;
   }

   @Override
   public int getHeight() {
      return this.height;
   }

   private void measureGlyphs() {
      // The scratch bitmap is three times the text size each way, with the text origin at its
      // center, so glyph parts left of or above the origin still fit.
      int width = this.textSize * 3;
      int height = this.textSize * 3;
      Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas cnv = new Canvas(bmp);
      // Sized for the scratch bitmap here; the constructor later replaces it with an array sized
      // for the glyph box.
      this.pixels = new int[width * height];
      int x = width / 2;
      int y = height / 2;
      minY = minX = 2147483647;
      maxX = maxY = -2147483648;

      for(int i = 0; i < this.label.length(); ++i) {
         char c = this.label.charAt(i);
         this.paint.setColor(-1);
         cnv.drawRect(0.0F, 0.0F, (float)width, (float)height, this.paint);
         this.paint.setColor(Color.BLACK);
         cnv.drawText("" + c, (float)x, (float)y, this.paint);
         // Example: text size 20 gives a 60x60 scratch with origin (30, 30); black pixels in
         // columns 31 to 40 give left 1 and right 10.
         int tmpLeft = this.findLeft(bmp) - x;
         int tmpRight = this.findRight(bmp) - x;
         int tmpTop = this.findTop(bmp) - y;
         int tmpBottom = this.findBottom(bmp) - y;
         // For a blank character, findLeft returns the width and findRight returns -1, so the
         // character is skipped.
         if(tmpRight < tmpLeft) {
            continue;
         }
         if(tmpLeft < minX) {
            minX = tmpLeft;
         }

         if(tmpRight > maxX) {
            maxX = tmpRight;
         }

         if(tmpTop < minY) {
            minY = tmpTop;
         }

         if(tmpBottom > maxY) {
            maxY = tmpBottom;
         }
      }

      // With no visible character the box collapses to 0, giving a 1x1 bitmap.
      if(minX > maxX) {
         minX = maxX = minY = maxY = 0;
      }

   }

   /**
    * First column holding an opaque black pixel, or the bitmap width when there is none.
    */
   private final int findLeft(Bitmap bitmap) {
      int tmpWidth = bitmap.getWidth();
      int tmpHeight = bitmap.getHeight();
      bitmap.getPixels(this.pixels, 0, tmpWidth, 0, 0, tmpWidth, tmpHeight);
      int tmp = 0;

      for(int x = 0; x < tmpWidth; ++x) {
         tmp = x;

         for(int y = 0; y < tmpHeight; ++y) {
            if(this.pixels[tmp] == Color.BLACK) {
               return x;
            }

            tmp += tmpWidth;
         }
      }

      return tmpWidth;
   }

   /**
    * Last column holding opaque black, or -1 when there is none.
    */
   private final int findRight(Bitmap bitmap) {
      int tmpWidth = bitmap.getWidth();
      int tmpHeight = bitmap.getHeight();
      bitmap.getPixels(this.pixels, 0, tmpWidth, 0, 0, tmpWidth, tmpHeight);
      int tmp = 0;

      for(int x = tmpWidth - 1; x >= 0; --x) {
         tmp = x;

         for(int y = 0; y < tmpHeight; ++y) {
            if(this.pixels[tmp] == Color.BLACK) {
               return x;
            }

            tmp += tmpWidth;
         }
      }

      return -1;
   }

   /**
    * First row holding opaque black, or 0 when there is none.
    */
   private final int findTop(Bitmap bitmap) {
      int tmpWidth = bitmap.getWidth();
      int tmpHeight = bitmap.getHeight();
      bitmap.getPixels(this.pixels, 0, tmpWidth, 0, 0, tmpWidth, tmpHeight);
      int tmp = 0;

      for(int y = 0; y < tmpHeight; ++y) {
         for(int x = 0; x < tmpWidth; ++x) {
            if(this.pixels[tmp] == Color.BLACK) {
               return y;
            }

            ++tmp;
         }
      }

      return 0;
   }

   /**
    * Last row holding opaque black, scanning upward from the bottom, or 0 when there is none.
    */
   private final int findBottom(Bitmap bitmap) {
      int tmpWidth = bitmap.getWidth();
      int tmpHeight = bitmap.getHeight();
      bitmap.getPixels(this.pixels, 0, tmpWidth, 0, 0, tmpWidth, tmpHeight);
      int tmp = (tmpHeight - 1) * tmpWidth;

      for(int y = tmpHeight - 1; y >= 0; --y) {
         for(int x = 0; x < tmpWidth; ++x) {
            if(this.pixels[tmp] == Color.BLACK) {
               return y;
            }

            ++tmp;
         }

         // The inner loop leaves tmp at the start of the next row, so stepping back two widths
         // reaches the row above.
         tmp -= tmpWidth + tmpWidth;
      }

      return 0;
   }
}
