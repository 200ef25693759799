/*
 * Pairs a glyph texture with a character, both set at construction.
 */
package com.obnolin.gl20renderer;

public class IconChar {
	public IconChar(GLGlyphTexture icon2, char c) {
		this.icon = icon2;
		this.character = c;
	}

	GLGlyphTexture icon;
	char character;
}
