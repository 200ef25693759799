/*
 * Looks up a per-character int in a table; characters past the table's end yield 0.
 */
package unnamed;

public class GlyphWidths {
  private String name;

  private int[] widths;

  public GlyphWidths(String name, int[] widths) {
    this.name = name;
    this.widths = widths;
  }

  public int widthOf(char c) {
    int width = 0;
    if (c >= 0 && c < widths.length) {
      width = widths[c];
    }
    return width;
  }
}
