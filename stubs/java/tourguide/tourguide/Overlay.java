/*
 * Stand-in for tourguide.tourguide.Overlay of the TourGuide library, which no registry serves: the
 * dimming layer over the screen, with a round hole over the target view.
 */
package tourguide.tourguide;

import android.view.View;
import android.view.animation.Animation;

public class Overlay {
    public enum Style { Circle }

    int mBackgroundColor = 0x99000000;
    boolean mDisableClick;
    int mHoleRadius = -1;
    View.OnClickListener mOnClickListener;
    Animation mEnterAnimation;
    Animation mExitAnimation;

    public Overlay setBackgroundColor(int color) {
        mBackgroundColor = color;
        return this;
    }

    /** When true the overlay takes the touches, so the views under it get none. */
    public Overlay disableClick(boolean disable) {
        mDisableClick = disable;
        return this;
    }

    /** The hole is round, Circle being the one style. */
    public Overlay setStyle(Style style) {
        return this;
    }

    /** In pixels; without it the hole just covers the target. */
    public Overlay setHoleRadius(int radius) {
        mHoleRadius = radius;
        return this;
    }

    public Overlay setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
        return this;
    }

    public Overlay setEnterAnimation(Animation animation) {
        mEnterAnimation = animation;
        return this;
    }

    public Overlay setExitAnimation(Animation animation) {
        mExitAnimation = animation;
        return this;
    }
}
