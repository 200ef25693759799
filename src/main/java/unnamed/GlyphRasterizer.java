package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.nio.ByteBuffer;

/**
 * Renders single characters as white-on-black coverage into a fontSize-square bitmap, then
 * converts them to one byte per pixel.
 */
public class GlyphRasterizer
{
    private Paint paint;

    private Bitmap bitmap;

    private Canvas canvas;

    /**
     * The bounds of the current glyph.
     */
    private Rect bounds;

    /**
     * The buffer into which the glyph is stored in ARGB_8888 encoding.
     */
    private int[] pixels;

    /**
     * The final version of the glyph in 1 byte per pixel format.
     */
    private ByteBuffer pixelBuffer;

    private String fontName;

    private float descent;

    /**
     * The font size to rasterize glyphs in.
     */
    private int fontSize;

    /**
     * The distance from the baseline to the top of the line (negative).
     */
    private float ascent;

    private int glyphWidth;

    /**
     * Initializes a rasterizer to render glyphs in the given font.
     * 
     * @param fontName
     *        The name of the font to render in.
     * @param fontSize
     *        The size of the font, in pixels.
     */
    public GlyphRasterizer(String fontName, int fontSize)
    {
        this.fontName = fontName;
        this.fontSize = fontSize;

        Typeface typeface = Typeface.create(fontName, Typeface.NORMAL);
        if (typeface == null)
            throw new IllegalArgumentException("Unable to create font " + fontName);

        paint = new Paint();
        // Fixed fontSize x fontSize canvas. Glyph output is always fontSize rows high.
        bitmap = Bitmap.createBitmap(this.fontSize, this.fontSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        bounds = new Rect();

        paint.setTypeface(typeface);
        // Text is drawn at 13/15 of the cell size; for example, 30 px cells use 26 px text.
        paint.setTextSize(fontSize * 0.86666667f);
        paint.setStyle(Style.FILL);
        paint.setTextAlign(Align.LEFT);
        paint.setAntiAlias(true);

        pixels = new int[fontSize * fontSize];
        pixelBuffer = ByteBuffer.allocateDirect(fontSize * fontSize);

        ascent = paint.ascent();
        descent = paint.descent();
    }

    /**
     * Creates the requested glyph and stores it in this rasterizer.
     * 
     * @param characterCode
     *        The character to be rendered.
     * @return The rendered version of the glyph, or null for spaces and empty characters.
     */
    Glyph rasterize(char characterCode)
    {
        Glyph result = null;
        if (characterCode != ' ' && drawGlyph(characterCode))
        {
            onRasterized();
            toGrayscale();
            // The Glyph shares pixelBuffer, so the next rasterize overwrites it. Upload the glyph
            // before rasterizing another.
            result = new Glyph(pixelBuffer, glyphWidth, fontSize);
        }

        return result;
    }

    private final char[] charBuffer = new char[1];

    /**
     * Draws the glyph into the bitmap and copies its pixels.
     * 
     * @return false if the glyph has no width.
     */
    boolean drawGlyph(char glyph)
    {
        boolean result = false;

        charBuffer[0] = glyph;
        paint.getTextBounds(charBuffer, 0, 1, bounds);

        glyphWidth = bounds.width();

        if (glyphWidth < 1)
        {
            // Don't do anything for empty characters
            result = false;
        }
        else
        {
            result = true;

            // Clear the previous glyph
            paint.setColor(Color.BLACK);
            // Only the columns that toGrayscale reads are cleared.
            canvas.drawRect(new Rect(0, 0, glyphWidth, fontSize), paint);

            // Draw the current glyph and copy its pixels.
            paint.setColor(Color.WHITE);
            // Placing the baseline at fontSize - descent keeps descenders inside the bottom of the
            // cell.
            float baseline = fontSize - descent;
            // The -bounds.left shift puts the first inked column at x = 0, which lines up with the
            // width measured above.
            canvas.drawText(charBuffer, 0, 1, -bounds.left, baseline, paint);
            bitmap.getPixels(pixels, 0, fontSize, 0, 0, fontSize, fontSize);
        }

        return result;
    }

    void onRasterized()
    {
    }

    void toGrayscale()
    {
        int glyphWidth = this.glyphWidth;
        int rows = fontSize;

        for (int y = 0; y < rows; y++)
        {
            for (int x = 0; x < glyphWidth; x++)
            {
                int pixelIndex = y * fontSize + x;
                int argbValue = pixels[pixelIndex];

                int blueComponent = argbValue & 0xff;
                int greenComponent = (argbValue >> 8) & 0xff;
                int redComponent = (argbValue >> 16) & 0xff;

                // Drawn white on black, so the RGB average equals coverage. For example, (255,
                // 255, 255) becomes 255 and black becomes 0.
                final int alpha = (blueComponent + greenComponent + redComponent) / 3;

                // Rows are packed at the glyph's width.
                pixelBuffer.put(x + y * glyphWidth, (byte) alpha);
            }
        }
    }

}
