/*
 * Builds a two-state checkbox image from icon-font glyphs: one IconDrawable is shown when the view
 * state contains state_checked, and the other is shown in every other state. Size and padding
 * setters forward to both icons, while colour is set per state through the State enum.
 */
package com.solrebex.drawables;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;

import com.solrebex.R;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class CheckboxDrawable extends StateListDrawable
{
    private static final String TAG = "CheckboxDrawable";

    public static enum State { ON, OFF, }

    private static final int[] STATE_CHECKED = new int[] {
            android.R.attr.state_checked
    };

    private static final int[] STATE_NORMAL = new int[] { };

    private static final int ICON_ON = R.string.ic_status_checkbox_on;
    private static final int ICON_OFF = R.string.ic_status_checkbox_off;
    private static final String FONT_PATH = "fonts/icomoon.ttf";

    private IconDrawable onIcon = new IconDrawable();
    private IconDrawable offIcon = new IconDrawable();

    /**
     * If the font asset does not load, both icons keep their paint's default typeface.
     */
    public CheckboxDrawable(Context context)
    {
        Typeface typeface = TypefaceUtils.load(context.getAssets(), FONT_PATH);

        if (typeface != null) {
            onIcon.setTypeface(typeface);
            offIcon.setTypeface(typeface);
        }
        onIcon.setText(context.getResources().getString(R.string.ic_status_checkbox_on));
        offIcon.setText(context.getResources().getString(R.string.ic_status_checkbox_off));

        // StateListDrawable uses the first entry whose state set matches, and the empty
        // STATE_NORMAL set matches anything, so it has to be added after the checked entry.
        this.addState(STATE_CHECKED, onIcon);
        this.addState(STATE_NORMAL, offIcon);
    }

    public void setSize(int size)
    {
        onIcon.setSize(size);
        offIcon.setSize(size);
    }

    public void setColor(State state, int color)
    {
        switch (state) {
            case ON:
                onIcon.setColor(color);
                break;
            case OFF:
                offIcon.setColor(color);
                break;
        }
    }

    public void setPadding(int padding)
    {
        // Same inset on all four sides; for example, 4 becomes Rect(4, 4, 4, 4).
        this.setPadding(new Rect(padding, padding, padding, padding));
    }

    public void setPadding(Rect padding)
    {
        onIcon.setPadding(padding);
        offIcon.setPadding(padding);
    }
}
