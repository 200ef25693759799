/*
 * Supplies a text, per-character glyph masks and the fixed mask dimensions.
 */
package unnamed;

interface GlyphSource {
   String getText();

   boolean[] getGlyphMask(int index);

   int getLength();

   int getWidth();

   int getHeight();
}
