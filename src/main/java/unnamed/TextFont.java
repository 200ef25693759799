package unnamed;

import android.util.Log;

import com.obnolin.mapkit.FasterMapView;

/**
 * A font whose glyphs are rasterized on demand and cached in a texture atlas.
 */
public class TextFont implements fim.rendering.Font {

    // Maximum atlas dimensions, chosen by the allocation strategy and capped at
    // the maximum texture size.
    private static int maxAtlasHeight;
    private static int maxAtlasWidth;
    private static boolean sizeLimitsSet = false;

    static {
        // Strategy 1 gives 512x512, 2 gives 1024x512, anything else 1024x1024.
        int allocationStrategy = FasterMapView.getActualAllocationStrategy();
        switch (allocationStrategy) {
            case 1:
                maxAtlasWidth = maxAtlasHeight = 512;
                break;
            case 2:
                maxAtlasWidth = 1024;
                maxAtlasHeight = 512;
                break;
            default:
                maxAtlasHeight = 1024;
                maxAtlasWidth = 1024;
                break;
        }
    }

    // NULL glyph that will be returned when we do not have enough space
    static AtlasRegion fullGlyph = new AtlasRegion("FONT_CACHE_FULL", null);

    /**
     * Clamps once, on the first glyph that has a bitmap. Later calls keep the clamped values.
     */
    private static void initSizeLimits() {
        if (!sizeLimitsSet) {
            maxAtlasWidth = Math.min(maxAtlasWidth, GLState.getMaxTextureSize());
            maxAtlasHeight = Math.min(maxAtlasHeight, GLState.getMaxTextureSize());
            sizeLimitsSet = true;
        }
    }

    // Rasterizes single characters
    private GlyphRasterizer metrics;
    // Font information
    private String fontName;
    int size;
    int lineHeight;
    int spacing;
    float spaceWidth;
    // Cache information; glyphs should be sorted by character code
    int glyphCount;
    GlyphEntry[] glyphs;
    int atlasCount;
    GlyphAtlas[] atlases;
 
    TextFont(String name, int size) {
        if (name == null || name.equals("")) {
            // A null or empty name falls back to a default face.
            name = "Times New Roman";
        }
        this.metrics = new GlyphRasterizer(name, size);
        this.fontName = name;
        this.size = size;
        this.lineHeight = size;
        this.spacing = 3;
        // Width used for glyphs that cannot be drawn. Size 16 gives 4.
        this.spaceWidth = size / 4f;
        this.glyphCount = 0;
        this.glyphs = new GlyphEntry[256];
        this.atlasCount = 0;
        // Room for only one atlas; createGlyph never creates a second.
        this.atlases = new GlyphAtlas[1];
    }

    @Override
    public String getName() {
        return fontName;
    }

    /**
     * Returns the width of the text, taking into account the scale choosen on
     * the 'Label' object.
     */
    @Override
    public int measure(fim.rendering.TextItem text) {
        // The width of the string depends on the actual char widths of the
        // individual glyphs, plus any additional spacing. Note that the last 
        // character gets no spacing!
        int result = 0;
        fim.rendering.LabelStyle style = text.style;
        char[] chars = text.text;
        // Null text logs a warning and measures 0.
        if (chars == null) {
            Log.w("GLUTF8Font", "getWidth() text == NULL");
        } else {
            int width = 0;
            int len = chars.length;
            for (int i = 0; i < len; i++) {
                char c = chars[i];

                // Measuring rasterizes and caches any glyph not yet cached, and can fill the
                // atlas.
                AtlasRegion glyph = getGlyph(c);
                if (glyph.valid) {
                    width += glyph.width + spacing;
                } else {
                    // Compound assignment truncates to int on each step, so a 4.5 px space adds 4
                    // (plus spacing).
                    width += spaceWidth + spacing;
                }
            }
            // Drops the spacing after the last glyph. Empty text measures 0.
            width = Math.max(0, width - spacing);

            // Scale from the font size to the style's height and x scale,
            // in fixed point with 15 fractional bits.
            long fixedHeight = (style.height << 15) / size;
            long fixedScale = (fixedHeight * style.scaleX) >> 15;
            long fixedSize = (width * fixedScale) >> 15;
            result = (int) fixedSize;
        }
        return result;
    }

    public int getSize() {
        return size;
    }

    // Resets all glyph allocation information after a change of context or atlas clear
    void clearGlyphs() {
        // Entries are dropped and allocate() is called on each existing atlas. atlasCount is kept,
        // so the same atlases are reused.
        for (int i = 0; i < glyphCount; i++) {
            glyphs[i] = null;
        }
        glyphCount = 0;
        for (int i = 0; i < atlasCount; i++) {
            atlases[i].allocate();
        }
    }

    // Gets the texture from the texture cache; caches the texture if necessary
    AtlasRegion getGlyph(char ch) {
        // A miss rasterizes and inserts. fullGlyph comes back only when createGlyph returns -1.
        int glyphIndex = findGlyphIndex(ch);
        if (glyphIndex == -1) {
            Glyph bitmap = metrics.rasterize(ch);
            glyphIndex = createGlyph(ch, bitmap);
        }
        return glyphIndex == -1 ? fullGlyph : glyphs[glyphIndex].region;
    }

    // Returns the index of a glyph using a binary search
    private int findGlyphIndex(char ch) {
        // Half-open range [start, end). Relies on glyphs[0..glyphCount) being sorted ascending by
        // character, which insertGlyph maintains.
        int start = 0;
        int end = glyphCount;
        // Take the mid-point of the range (rounded down)
        while (start != end) {
            int midIndex = start + (end - start) / 2;
            char midChar = glyphs[midIndex].character;
            if (midChar == ch) {
                return midIndex;
            }
            if (ch < midChar) {
                // Discard top half
                end = midIndex;
            } else {
                // Discard bottom half
                start = midIndex + 1;
            }
        }
        return -1;
    }

    // Creates a glyph entry and adds it to one of the atlases
    private int createGlyph(char ch, Glyph bitmap) {
        String name = "" + ch;
        if (bitmap == null) {
            // Nothing was rasterized for this character; cache an empty glyph
            AtlasRegion region = new AtlasRegion(name, null);
            return insertGlyph(region, ch);
        }

        // Make sure the glyph will fit within the maximum bounds of an atlas
        float glyphWidth = bitmap.getWidth();
        float glyphHeight = bitmap.getHeight();
        initSizeLimits();
        if (glyphWidth > maxAtlasWidth || glyphHeight > maxAtlasHeight) {
            Log.w("GLUTF8Font", ch + " is too large (" + glyphWidth + ", " + glyphHeight + ")");
            AtlasRegion region = new AtlasRegion(name, null);
            return insertGlyph(region, ch);
        }

        // Find a cache entry with sufficient unused space
        for (int i = 0; i < atlasCount; i++) {
            GlyphAtlas atlas = atlases[i];
            AtlasRegion region = atlas.addGlyph(name, bitmap);
            if (region != null) {
                return insertGlyph(region, ch);
            }
        }

        // No atlas had room; only a single atlas is ever created
        if (atlasCount >= 1) {
            return -1;
        }

        GlyphAtlas atlas;
        try {
            // Any Throwable, including allocation errors, makes the caller receive fullGlyph.
            atlas = new GlyphAtlas(maxAtlasWidth, maxAtlasHeight);
        } catch (Throwable t) {
            Log.w("GLUTF8Font", "Unable to create atlas " + (atlasCount + 1));
            return -1;
        }

        atlases[atlasCount++] = atlas;

        // Add the glyph and return
        AtlasRegion region = atlas.addGlyph(name, bitmap);
        if (region != null) {
            return insertGlyph(region, ch);
        } else {
            Log.w("GLIconFactory", "Newly created atlas could not hold " + name);
            region = new AtlasRegion(name, null);
            return insertGlyph(region, ch);
        }
    }

    // Insert the glyph metrics into the search table; return the insertion index
    private int insertGlyph(AtlasRegion region, char ch) {
        // Called only after findGlyphIndex missed, so characters stay unique. The table grows by
        // 256.
        if (glyphCount >= glyphs.length) {
            GlyphEntry[] biggerArray = new GlyphEntry[glyphs.length + 256];
            System.arraycopy(glyphs, 0, biggerArray, 0, glyphs.length);
            glyphs = biggerArray;
        }
        int index = 0;
        while (index < glyphCount && glyphs[index].character < ch) {
            index++;
        }
        // Shifts the tail up by one. Inserting 'b' into 'a','c' gives index 1 and moves 'c' to 2.
        System.arraycopy(glyphs, index, glyphs, index + 1, glyphCount - index);
        glyphs[index] = new GlyphEntry(region, ch);
        glyphCount++;
        return index;
    }

    @Override
    public String toString() {
        // Assumes an average glyph width of 40% of the line height. Size 16 on 1024x1024 gives 64
        // rows x 170 columns = 10880.
        int spacing = (int) (lineHeight * 0.40);
        int maxRows = maxAtlasHeight / size;
        int maxColumns = maxAtlasWidth / spacing;
        int charCount = maxColumns * maxRows;
        return "UTF8 GLFont sized " + size + "; cache holds approximately " + charCount + " characters.";
    }
}
