/*
 * Radio button restyled as a rating choice: its radio circle is hidden, a custom background is
 * applied, and an icon-font glyph from the rateIcon attribute is drawn above the text in the same
 * blue as the label.
 */
package com.solrebex.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.solrebex.R;
import com.solrebex.drawables.IconDrawable;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class RateButton extends RadioButton {

    public static final int BUTTON_BACKGROUND = R.drawable.rate_button;

    private static final int COLOR = R.color.blue;
    private static final int ICON_SIZE = R.dimen.rateButtonIcon;
    private static final String FONT_PATH = "fonts/icomoon.ttf";

    public RateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RateButton, 0, 0);

        String icomoonText = a.getString(R.styleable.RateButton_rateIcon);
        Drawable iconDrawable = getSmileyDrawable(context, icomoonText, a);
        // The glyph goes in the top compound-drawable slot, so it sits above the button text.
        setCompoundDrawablesWithIntrinsicBounds(null, iconDrawable, null, null);
        // A transparent button drawable hides the standard radio circle while keeping
        // checked-state behavior.
        setButtonDrawable(android.R.color.transparent);
        setBackgroundResource(BUTTON_BACKGROUND);
        setTextColor(context.getResources().getColor(COLOR));

        a.recycle();
    }

    private Drawable getSmileyDrawable(Context context, String icomoonText, TypedArray a) {
        IconDrawable smiley = new IconDrawable();
        // The glyph size comes from a dimension resource, converted to whole pixels.
        int size = context.getResources().getDimensionPixelOffset(ICON_SIZE);

        Typeface tf = TypefaceUtils.load(context.getAssets(), FONT_PATH);
        // Without the font asset, the drawable keeps its default typeface.
        if (tf != null) {
            smiley.setTypeface(tf);
        }

        smiley.setSize(size);
        smiley.setText(icomoonText);
        smiley.setColor(context.getResources().getColor(COLOR));

        return smiley;
    }
}
