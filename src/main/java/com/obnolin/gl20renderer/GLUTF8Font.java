/*
 * Implements Font by rendering characters on demand with GLFontBitmapCreator and packing them into
 * at most four TextureAtlas textures. getGlyph finds a character by binary search in glyphs, which
 * is kept sorted by character. On a miss it renders the character and caches it: cacheGlyph tries
 * each atlas in turn, then a new one, and returns -1 when none has room. getGlyph maps that -1 to
 * the shared cacheFullGlyph. measure sums glyph widths and spacing, then scales the total by the
 * style height over fontSize.
 */
package com.obnolin.gl20renderer;

import android.graphics.Bitmap;
import android.util.Log;

import fim.rendering.Font;
import fim.rendering.LabelStyle;
import fim.rendering.TextItem;

public class GLUTF8Font implements Font {

	/**
	 * Shared empty placeholder returned when no atlas can take a new glyph.
	 */
	static GLGlyphTexture cacheFullGlyph = new GLGlyphTexture("FONT_CACHE_FULL", (Bitmap) null);


	private String fontName;
	int fontSize;
	int nominalSize;
	
	int glyphSpacing;
	float spaceWidth;
	
	int glyphCount;
	IconChar[] glyphs;
	private GLFontBitmapCreator bitmapCreator;
	
	private int atlasHeight;
	private int atlasWidth;
	
	TextureAtlas[] atlases;
	int atlasCount;
	
	GLUTF8Font(String fontName, int fontSize, int textureSize) {
		// A null or empty name falls back to a default family before the bitmap creator is built.
		if (fontName == null || fontName.equals(""))
			fontName = "Times New Roman";

		this.bitmapCreator = new GLFontBitmapCreator(fontName, fontSize);
		this.atlasWidth = this.atlasHeight = textureSize;
		this.fontName = fontName;
		this.fontSize = fontSize;
		this.nominalSize = fontSize;
		
		this.glyphSpacing = 3;
		// Width used for characters with no image; for example, size 24 gives 6 px.
		this.spaceWidth = fontSize / 4f;
		
		this.glyphCount = 0;
		glyphs = new IconChar[256];

		atlasCount = 1;
		atlases = new TextureAtlas[4];
		atlases[0] = new TextureAtlas(atlasWidth, atlasHeight);
	}

	@Override
	public String getName() {
		return fontName;
	}

	@Override
	public int measure(TextItem text) {
		int pixelWidth = 0;

		LabelStyle style = text.style;
		char[] tokens = text.text;

		if (tokens == null)
			Log.w("GLUTF8Font", "getWidth() text == NULL");
		else {
			int length = 0;
			for (int i = 0; i < tokens.length; i++) {
				// getGlyph may render and cache missing characters, so measuring has side effects.
				GLGlyphTexture icon = getGlyph(tokens[i]);

				if (icon != null && icon.imageWidth > 0) {
					length += icon.imageWidth + glyphSpacing;
				} else
					length += spaceWidth + glyphSpacing;
			}

			// Removes the trailing spacing. For example, glyphs 10 and 8 wide with spacing 3 give
			// 10 + 3 + 8 + 3 - 3 = 21. With style.height 36 and fontSize 24 the scale is 1.5,
			// giving 31.5, which the int assignment truncates to 31.
			pixelWidth = Math.max(0, length - glyphSpacing);
			float scale = (float) style.height / (float) fontSize;
			pixelWidth *= scale;
		}
		return pixelWidth;
	}

	public int getFontSize() {
		return fontSize;
	}

	/**
	 * Clears only the index. The atlases keep their count, and each one reallocates its texture.
	 */
	void clearGlyphs() {

		for (int i = 0; i < glyphCount; i++) {
			glyphs[i] = null;
		}
		glyphCount = 0;
		
		for (int i = 0; i < atlasCount; i++) {
			atlases[i].allocateTexture();
		}
	}

	GLGlyphTexture getGlyph(char character) {
		int glyphIndex = findGlyphIndex(character);

		if (glyphIndex == -1) {
			ImageData bitmap = bitmapCreator.renderGlyph(character);
			glyphIndex = cacheGlyph(character, bitmap);
		}

		// -1 occurs only when every atlas is full or a new one could not be created.
		return (glyphIndex == -1 ? cacheFullGlyph : glyphs[glyphIndex].icon);
	}

	/**
	 * Binary search over [0, glyphCount). It depends on insertGlyph keeping the entries sorted by
	 * character.
	 */
	private int findGlyphIndex(char character) {

		int minIndex = 0;
		int maxIndex = glyphCount;
		int midpoint = 0;

		while (minIndex != maxIndex) {
			midpoint = minIndex + (maxIndex - minIndex) / 2;
			char gc = glyphs[midpoint].character;

			if (gc == character)
				return midpoint;

			if (character < gc)
				maxIndex = midpoint;
			else
				minIndex = (midpoint + 1);
		}

		return -1;
	}

	private int cacheGlyph(char character, ImageData bitmap) {
		
		int glyphIndex = -1;
		String glyphKey = "" + character;
		
		// Characters with no image, or larger than an atlas, are stored as empty entries so they
		// are not rendered again.
		if (bitmap == null) {
			glyphIndex = insertGlyph(
					new GLGlyphTexture(glyphKey, (Bitmap) null), character);
			return glyphIndex;
		}

		float width = bitmap.getWidth();
		float height = bitmap.getHeight();

		if (width > atlasWidth || height > atlasHeight) {
			Log.w("GLUTF8Font", character + " is too large (" + width + ", " + height + ")");
			glyphIndex = insertGlyph(
					new GLGlyphTexture(glyphKey, (Bitmap) null), character);
			return glyphIndex;
		}

		for (int i = 0; i < atlasCount; i++) {
			TextureAtlas nextAtlas = atlases[i];
			GLGlyphTexture nextIcon = nextAtlas.addRegion(glyphKey, bitmap);

			if (nextIcon != null) {
				glyphIndex = insertGlyph(nextIcon, character);
				return glyphIndex;
			}
		}

		// The atlases array holds four entries and is never grown.
		if (atlasCount >= atlases.length)
			return -1;

		TextureAtlas newAtlas = null;
		try {
			newAtlas = new TextureAtlas(atlasWidth, atlasHeight);
		} catch (Throwable t) {
			Log.w("GLUTF8Font", "Unable to create atlas " + (atlasCount + 1));
			return -1;
		}

		atlases[atlasCount++] = newAtlas;
		GLGlyphTexture newIcon = newAtlas.addRegion(glyphKey, bitmap);

		if (newIcon != null)
			glyphIndex = insertGlyph(newIcon, character);
		else {
			Log.w("GLIconFactory", "Newly created atlas could not hold " + glyphKey);
			glyphIndex = insertGlyph(
					new GLGlyphTexture(glyphKey, (Bitmap) null), character);
		}
		
		return glyphIndex;
	}

	/**
	 * Grows the array by 256 when it is full. It then picks the slot after the last smaller
	 * character and shifts the tail up by one; for example, inserting 'c' into [a, b, d] gives
	 * index 2.
	 */
	private int insertGlyph(GLGlyphTexture icon, char key) {

		if (glyphCount >= glyphs.length) {
			IconChar[] expandedArray = new IconChar[glyphs.length + 256];
			System.arraycopy(glyphs, 0, expandedArray, 0, glyphs.length);
			glyphs = expandedArray;
		}

		int insertIndex = 0;

		for (int i = 0; i < glyphCount; i++) {
			if (glyphs[i].character < key)
				insertIndex = i + 1;
		}

		System.arraycopy(glyphs, insertIndex, glyphs, insertIndex + 1, glyphCount
				- insertIndex);
		glyphs[insertIndex] = new IconChar(icon, key);
		glyphCount++;

		return insertIndex;
	}

	@Override
	public String toString() {
		// Rough capacity of one atlas. For example, nominalSize 20 gives 8 px per character, so a
		// 512 atlas holds (512 / 8) * (512 / 20) = 64 * 25 = 1600 characters.
		int estCharWidth = (int) (nominalSize * 0.4);
		int cacheAmount = (atlasWidth / estCharWidth)
				* (atlasHeight / fontSize);

		return "UTF8 GLFont sized " + fontSize + "; cache holds approximately " + cacheAmount + " characters.";
	}
}
