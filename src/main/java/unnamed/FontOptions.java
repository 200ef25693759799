package unnamed;

/**
 * The character set of the software fonts. DEFAULT lists the characters that are rasterised, in
 * glyph order; the table maps each of them to its glyph index (position + 1, 0 = no glyph).
 */
class FontOptions extends GlyphWidths {
  static final String DEFAULT;

  static {
    StringBuilder sb = new StringBuilder();
    for (char c = 32; c < 127; c++) sb.append(c);
    for (char c = 0xC0; c <= 0xFF; c++) sb.append(c);
    DEFAULT = sb.toString();
  }

  FontOptions() {
    super(DEFAULT, indexTable());
  }

  private static int[] indexTable() {
    int[] table = new int[0x100];
    for (int i = 0; i < DEFAULT.length(); i++) table[DEFAULT.charAt(i)] = i + 1;
    return table;
  }
}
