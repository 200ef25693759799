/*
 * Builds a run-length bitmap font from a GlyphSource. For each glyph the constructor finds the
 * columns and rows holding set pixels. It writes one advance byte to runData, then each row as
 * column pairs where ink starts and stops, each row closed by -1. indexTable locates each glyph's
 * block, and offsetTable locates each row within it. measure sums advances and scales them in
 * 15-bit fixed point. fillRunIndices turns one pixel row of a string into absolute column pairs.
 * Chars map to glyph indices through GlyphWidths, where 0 means no glyph.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import fim.rendering.Font;
import fim.rendering.TextItem;

/**
 * Bitmap font whose glyph rows are stored as run boundaries (column pairs)
 * terminated by -1.
 */
final class BitmapFont implements Font {
  /**
   * Its widthOf value is used as the glyph index; 0 selects the header block, which has no glyph
   * runs.
   */
  GlyphWidths widths;

  String name;

  int rowCount;

  int columns;

  int spacing;

  /**
   * Entry 0 points at the header block and entry t + 1 at glyph t's advance byte; char entries
   * limit runData addressing to 65535.
   */
  char[] indexTable;

  /**
   * rowCount entries per glyph, each the distance from the glyph's advance byte to that row's run
   * list.
   */
  short[] offsetTable;

  /**
   * Per glyph, the last row holding a set pixel plus one.
   */
  byte[] widthTable;

  int maxWidth;

  byte[] runData;

  BitmapFont(GlyphSource glyphSource, GlyphWidths charWidths) throws IOException {
    widths = charWidths;
    name = glyphSource.getText();
    int glyphCount = glyphSource.getLength();
    int font_w = glyphSource.getWidth();
    rowCount = glyphSource.getHeight();
    // Advance used by fillRunIndices for chars without a glyph.
    columns = font_w / 4;
    spacing = 3;
    byte[] headerData = new byte[rowCount + 1];
    headerData[0] = (byte) columns;
    for (int i = 1; i < rowCount + 1; i++) {
      headerData[i] = -1;
    }
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    indexTable = new char[glyphCount + 1];
    offsetTable = new short[(glyphCount + 1) * rowCount];
    widthTable = new byte[glyphCount + 1];
    int offsetIndex = 0;
    int lo = 0;
    indexTable[lo] = 0;
    bos.write(headerData, 0, headerData.length);
    lo += headerData.length;
    for (int i = 0; i < rowCount; ++i) {
      offsetTable[offsetIndex++] = (short) i;
    }
    for (int t = 0; t < glyphCount; t++) {
      indexTable[t + 1] = (char) (lo);
      boolean[] glyphMask = glyphSource.getGlyphMask(t);
      int hi = 0;
      int vLo = Integer.MAX_VALUE;
      int vHi = 0;
      int hLo = Integer.MAX_VALUE;
      int hHi = 0;
      for (int i = 0, k = 0, j = 0; j < rowCount; j++, k += font_w) {
        for (i = 0; i < font_w; i++) {
          if (glyphMask[k + i]) {
            if (i < vLo) {
              vLo = i;
            }
            if (i > vHi) {
              vHi = i;
            }
            if (j < hLo) {
              hLo = j;
            }
            if (j > hHi) {
              hHi = j;
            }
          }
        }
      }
      // For an empty glyph vLo stays MAX_VALUE, so hi wraps negative and is reset to a zero-width
      // glyph at column 0.
      hi = vHi - vLo + 1;
      int max_h_a = hHi + 1;
      if (hi < 0) {
        vLo = 0;
        hi = 0;
      }
      if (max_h_a < 0) {
        max_h_a = 0;
      }
      // maxWidth ends as the widest ink width of any glyph.
      if (hi > maxWidth) {
        maxWidth = hi;
      }
      widthTable[t + 1] = (byte) max_h_a;
      // The advance byte is the glyph's ink width; spacing is added between glyphs at layout time.
      bos.write(hi);
      lo++;
      int j = lo;
      byte[][] runs = buildRuns(font_w, rowCount, glyphMask, hi, vLo);
      lo = j;
      for (int k = 0; k < runs.length; k++) {
        // j is the position just past the advance byte, so the first row's offset is 1 and each
        // next row's offset grows by the previous row's byte count.
        int ioffset = lo - j + 1;
        offsetTable[offsetIndex++] = (short) ioffset;
        bos.write(runs[k], 0, runs[k].length);
        lo += runs[k].length;
      }
    }
    runData = bos.toByteArray();
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public int measure(TextItem txtset) {
    // Scale is height / rowCount times scaleX, kept as 17.15 fixed point. Example: height 20,
    // rowCount 10 and scaleX 32768 give 65536, which is 2.0.
    long scaleH = (long) ((txtset.style.height << 15) / rowCount) * txtset.style.scaleX >> 15;
    int sumW = 0;
    int lineBreaks = 0;
    for (lineBreaks = 0; lineBreaks < txtset.size; lineBreaks++) {
      sumW += runData[indexTable[charIndex(txtset.text[lineBreaks])]] + spacing;
    }
    // The spacing after the last char is removed. With advances 5 and 6 and spacing 3, sumW is 17,
    // so 14 is scaled by 2.0 to 28.
    return (int) (((sumW - (lineBreaks > 0 ? spacing : 0)) * scaleH) >> 15);
  }

  public int getRowCount() {
    return rowCount;
  }

  public int charIndex(char c) {
    return widths.widthOf(c);
  }

  /**
   * For each row, records the columns within [vLo, vLo + hi) where ink turns on or off, closing an
   * open run at hi. For example, 0110 with hi 4 gives 1,3,-1 and 0011 gives 2,4,-1.
   */
  byte[][] buildRuns(int font_w, int rows, boolean[] glyphMask, int hi, int vLo) {
    byte[][] runs = new byte[rows][];
    // A row of hi columns has at most hi + 1 state changes, so 2 * hi + 1 bytes always suffice.
    byte[] group = new byte[2 * hi + 1];
    for (int n = 0; n < rows; n++) {
      int cIndex = n * font_w + vLo;
      int fgc = 0;
      boolean is_fg = false;
      for (int i = 0; i < hi; i++) {
        boolean current = glyphMask[cIndex + i];
        if (is_fg != current) {
          group[fgc++] = (byte) i;
        }
        is_fg = current;
      }
      if (is_fg) {
        group[fgc++] = (byte) hi;
      }
      runs[n] = new byte[fgc + 1];
      for (int i = 0; i < runs[n].length - 1; i++) {
        runs[n][i] = group[i];
      }
      runs[n][fgc] = (byte) -1;
    }
    return runs;
  }

  /**
   * Returns how many ints were written, two per run; coordinates must have room for every run of
   * every char.
   */
  int fillRunIndices(int[] coordinates, int currentRow, char[] chars, int charCount) {
    int coordsEnd = 0;
    byte[] data = runData;
    int copystart = 0;
    for (int i = 0; i < charCount; i++) {
      int glyphIndex = charIndex(chars[i]);
      if (glyphIndex != 0) {
        char dataStart = indexTable[glyphIndex];
        int offset = offsetTable[glyphIndex * rowCount + currentRow];
        int advance = data[dataStart];
        for (int pp = offset + dataStart; data[pp] != -1; ) {
          byte markA = data[pp++];
          byte markB = data[pp++];
          coordinates[coordsEnd++] = copystart + markA;
          coordinates[coordsEnd++] = copystart + markB;
        }
        copystart += advance;
        // No spacing follows the last glyph, matching measure.
        if (i != charCount - 1) {
          copystart += spacing;
        }
      } else {
        // A missing glyph advances by columns with no spacing added.
        copystart += columns;
      }
    }
    return coordsEnd;
  }

  int getMaxWidth() {
    return maxWidth;
  }
}
