/*
 * Builds a location button icon as a StateListDrawable of four layered images, chosen by custom
 * view states for searching, failure, out-of-bounds, or none of these. Each image stacks a
 * crosshair background under a font-glyph IconDrawable. The failure and out-of-bounds images add a
 * red or yellow warning glyph on top of the location-found glyph. The constructor styles the four
 * icons first, then registers the states in a fixed priority order.
 */
package com.solrebex.drawables;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

import com.solrebex.R;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class LocationDrawable extends StateListDrawable
{
    public LocationDrawable(Context context)
    {
        // The icon fields are initialised before this body runs even though they are declared at
        // the end of the class, so they can be used here.
        Typeface typeface = TypefaceUtils.load(context.getAssets(), FONT_PATH);
        if (typeface != null) {
            locationFoundIcon.setTypeface(typeface);
            locationSearchingIcon.setTypeface(typeface);
            warningIconYellow.setTypeface(typeface);
            warningIconRed.setTypeface(typeface);
        }

        locationFoundIcon.setText(context.getResources().getString(R.string.ic_location_found));
        locationFoundIcon.setColor(context.getResources().getColor(R.color.greyDark));
        // The location glyphs and the warning glyphs take separate padding dimension sets, which
        // lets a warning sit apart from the main glyph inside the same layer bounds.
        locationFoundIcon.setPadding(getLocationIconPaddingRect(context));

        locationSearchingIcon.setText(context.getResources().getString(R.string.ic_location_searching));
        locationSearchingIcon.setColor(context.getResources().getColor(R.color.greyDark));
        locationSearchingIcon.setPadding(getLocationIconPaddingRect(context));

        warningIconRed.setText(context.getResources().getString(R.string.ic_action_warning));
        warningIconRed.setColor(context.getResources().getColor(R.color.locationButtonRed));
        warningIconRed.setPadding(getLocationWarningPaddingRect(context));

        warningIconYellow.setText(context.getResources().getString(R.string.ic_action_warning));
        warningIconYellow.setColor(context.getResources().getColor(R.color.locationButtonYellow));
        warningIconYellow.setPadding(getLocationWarningPaddingRect(context));

        // StateListDrawable takes the first entry whose state set is contained in the view's
        // state, so a view flagged as both in-progress and failed shows the searching image. The
        // empty normal set matches every state and must stay last.
        addInProgressState(context);
        addLocationFailedState(context);
        addOutOfBoundsState(context);
        addNormalState(context);
    }

    /**
     * Reads four dimension resources in left, top, right, bottom order, each converted to whole
     * pixels by getDimensionPixelSize.
     */
    protected Rect getLocationWarningPaddingRect(Context context)
    {
        return new Rect(context.getResources().getDimensionPixelSize(R.dimen.locationWarningPaddingLeft),
                context.getResources().getDimensionPixelSize(R.dimen.locationWarningPaddingTop),
                context.getResources().getDimensionPixelSize(R.dimen.locationWarningPaddingRight),
                context.getResources().getDimensionPixelSize(R.dimen.locationWarningPaddingBottom));
    }

    /**
     * Same construction as the warning padding, but reading the dimension set for the main
     * location glyphs.
     */
    protected Rect getLocationIconPaddingRect(Context context)
    {
        return new Rect(context.getResources().getDimensionPixelSize(R.dimen.locationIconPaddingLeft),
                context.getResources().getDimensionPixelSize(R.dimen.locationIconPaddingTop),
                context.getResources().getDimensionPixelSize(R.dimen.locationIconPaddingRight),
                context.getResources().getDimensionPixelSize(R.dimen.locationIconPaddingBottom));
    }

    protected void addNormalState(Context context)
    {
        // LayerDrawable paints in array order, so the background is drawn first and the glyph over
        // it.
        Drawable[]
                layers = new Drawable[]{context.getResources().getDrawable(R.drawable.crosshair_background),locationFoundIcon};
        this.addState(STATE_NORMAL, new LayerDrawable(layers));
    }

    protected void addInProgressState(Context context)
    {
        Drawable[]
                layers = new Drawable[]{context.getResources().getDrawable(R.drawable.crosshair_background),locationSearchingIcon};
        this.addState(STATE_IN_PROGRESS, new LayerDrawable(layers));
    }

    protected void addOutOfBoundsState(Context context)
    {
        // locationFoundIcon is the same instance in this image, the normal image and the failed
        // image, so a change to its colour or padding appears in all three.
        Drawable[]
                locationButtonLayers = new Drawable[]{context.getResources().getDrawable(R.drawable.crosshair_background),locationFoundIcon,warningIconYellow};
        this.addState(STATE_OUT_OF_BOUNDS, new LayerDrawable(locationButtonLayers));
    }

    protected void addLocationFailedState(Context context)
    {
        Drawable[]
                layers = new Drawable[]{context.getResources().getDrawable(R.drawable.crosshair_background),locationFoundIcon,warningIconRed};
        this.addState(STATE_LOCATION_FAILED, new LayerDrawable(layers));
    }

    /**
     * Custom attributes that the owning view must put into its drawable state for these entries to
     * be chosen.
     */
    private static final int[]
            STATE_OUT_OF_BOUNDS = new int[] {R.attr.state_outofbounds};
    private static final int[]
            STATE_LOCATION_FAILED = new int[] {R.attr.state_locationfailed};
    private static final int[]
            STATE_IN_PROGRESS = new int[] {R.attr.state_inprogress};
    private static final int[]
            STATE_NORMAL = new int[] { };

    private static final int ICON_LOCATION_FOUND = R.string.ic_location_found;
    private static final int ICON_LOCATION_SEARCHING = R.string.ic_location_searching;
    private static final int ICON_WARNING = R.string.ic_action_warning;
    private static final String FONT_PATH = "fonts/icomoon.ttf";

    private IconDrawable locationFoundIcon = new IconDrawable();
    private IconDrawable locationSearchingIcon = new IconDrawable();
    private IconDrawable warningIconYellow = new IconDrawable();
    private IconDrawable warningIconRed = new IconDrawable();
}
