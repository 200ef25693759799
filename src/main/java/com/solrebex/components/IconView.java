/*
 * Custom view that draws a single icon-font glyph stretched to the view's size, using one drawable
 * configured from XML attributes or from the two setters.
 */
package com.solrebex.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.solrebex.R;
import com.solrebex.drawables.IconDrawable;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class IconView extends View{
    private static final String FONT_PATH = "fonts/icomoon.ttf";

    private IconDrawable icon;

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        icon = new IconDrawable();

        Typeface tf = TypefaceUtils.load(context.getAssets(), FONT_PATH);
        // If the font asset cannot be loaded, the drawable keeps its default typeface.
        if (tf != null) {
            icon.setTypeface(tf);
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconView, 0, 0);
        String text = a.getString(R.styleable.IconView_iconGlyph);
        if (text != null) {
            icon.setText(text);
        }
        
        // Color defaults to black when the attribute is absent.
        int color = a.getColor(R.styleable.IconView_iconGlyphColor, Color.BLACK);
        icon.setColor(color);
        
        a.recycle();
    }
    
    public void setText(String text) {
        icon.setText(text);
        // Invalidating makes the change show up on the next draw.
        invalidate();
    }
    
    public void setColor(int color) {
        icon.setColor(color);
        invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Bounds are reset on every draw, so the glyph follows size changes without an
        // onSizeChanged override.
        icon.setBounds(0, 0, getWidth(), getHeight());
        icon.draw(canvas);
    }
}
