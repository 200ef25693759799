/*
 * Returns fonts by name from a static Vector that every FontCache instance shares. On a miss it
 * builds a BitmapFont from TextGlyphs and FontOptions and appends it. The size is not part of the
 * lookup, so a later request with the same name gets the first font whatever its size.
 */
package unnamed;

import fim.rendering.Font;
import java.io.IOException;
import java.util.Vector;

final class FontCache {
	private static Vector fonts = new Vector();
	private Storage resources;

	FontCache(final Storage p_resources) {
		resources = p_resources;
	}

	Font getOrCreateFont(final String p_name, final int p_size) {
		final Font f = findFont(p_name);
		if (f != null) {
			return f;
		}
		return createFont(new TextGlyphs(p_size, p_name, FontOptions.DEFAULT), new FontOptions());
	}

	private Font createFont(final GlyphSource p_src, final GlyphWidths p_widths) {
		Font font;
		try {
			font = new BitmapFont(p_src, p_widths);
			fonts.addElement(font);
		}
		catch (IOException e) {
			font = null;
		}
		return font;
	}

	private Font findFont(final String p_name) {
		for (int i = 0; i < fonts.size(); ++i) {
			final Font f = (Font)fonts.elementAt(i);
			if (f.getName().equals(p_name)) {
				return f;
			}
		}
		return null;
	}
}
