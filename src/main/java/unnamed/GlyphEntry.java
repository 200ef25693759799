package unnamed;

/**
 * Pairs a glyph's atlas region with its char, in TextFont's sorted glyph table.
 */
class GlyphEntry {
	GlyphEntry(AtlasRegion region, char character) {
		this.region = region;
		this.character = character;
	}

	AtlasRegion region;
	char character;
}
