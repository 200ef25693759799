/*
 * Provides a comment-button icon whose colour follows the view state. The same font glyph is drawn
 * by three IconDrawables, each coloured for the disabled, pressed or normal state, and all three
 * are registered in a StateListDrawable. Size and padding setters forward to all three, so they
 * keep the same shape and differ only in colour.
 */
package com.solrebex.drawables;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;

import com.solrebex.R;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class CommentIconDrawable extends StateListDrawable
{
    /**
     * The negated attribute matches any state set in which state_enabled is absent.
     */
    private static final int[] STATE_DISABLED  = new int[] {
            -android.R.attr.state_enabled
    };

    private static final int[] STATE_PRESSED = new int[] {
            android.R.attr.state_pressed
    };

    private static final int[] STATE_NORMAL = new int[] { };

    public static final int ICON = R.string.ic_comment;

    private static final String FONT_PATH = "fonts/icomoon.ttf";

    private IconDrawable iconDisabled = new IconDrawable();
    private IconDrawable iconPressed = new IconDrawable();
    private IconDrawable iconNormal = new IconDrawable();

    public CommentIconDrawable(Context context)
    {
        // Without a loaded typeface, the glyph string is drawn in the paint's default font.
        Typeface typeface = TypefaceUtils.load(context.getAssets(), FONT_PATH);

        if (typeface != null) {
            this.iconDisabled.setTypeface(typeface);
            this.iconPressed.setTypeface(typeface);
            this.iconNormal.setTypeface(typeface);
        }
        this.iconDisabled.setText(context.getResources().getString(R.string.ic_comment));
        this.iconPressed.setText(context.getResources().getString(R.string.ic_comment));
        this.iconNormal.setText(context.getResources().getString(R.string.ic_comment));

        // Colour is the only property that differs between the three icons.
        iconDisabled.setColor(context.getResources().getColor(R.color.commentButtonDisabled));
        iconPressed.setColor(context.getResources().getColor(R.color.commentButtonPressed));
        iconNormal.setColor(context.getResources().getColor(R.color.commentButtonNormal));

        // Entries are matched in the order added, so a view that is both disabled and pressed
        // shows the disabled colour. The empty normal set matches anything and therefore has to be
        // last.
        this.addState(STATE_DISABLED, iconDisabled);
        this.addState(STATE_PRESSED, iconPressed);
        this.addState(STATE_NORMAL, iconNormal);
    }

    public void setSize(int size)
    {
        this.iconDisabled.setSize(size);
        this.iconPressed.setSize(size);
        this.iconNormal.setSize(size);
    }

    public void setPadding(int padding)
    {
        this.setPadding(new Rect(padding, padding, padding, padding));
    }

    public void setPadding(Rect padding)
    {
        iconDisabled.setPadding(padding);
        iconPressed.setPadding(padding);
        iconNormal.setPadding(padding);
    }
}
