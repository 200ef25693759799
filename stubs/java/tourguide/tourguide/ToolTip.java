/*
 * Stand-in for tourguide.tourguide.ToolTip of the TourGuide library, which no registry serves: the text
 * box (or a custom view) that TourGuide shows beside the target view.
 */
package tourguide.tourguide;

import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;

public class ToolTip {
    String mTitle = "";
    String mDescription = "";
    int mTextColor = 0xFFFFFFFF;
    int mBackgroundColor = 0xFF3498DB;
    boolean mShadow = true;
    int mGravity = Gravity.CENTER;
    Animation mEnterAnimation;
    ViewGroup mCustomView;

    public ToolTip setTitle(String title) {
        mTitle = title;
        return this;
    }

    public ToolTip setDescription(String description) {
        mDescription = description;
        return this;
    }

    public ToolTip setTextColor(int color) {
        mTextColor = color;
        return this;
    }

    public ToolTip setBackgroundColor(int color) {
        mBackgroundColor = color;
        return this;
    }

    public ToolTip setShadow(boolean shadow) {
        mShadow = shadow;
        return this;
    }

    /** Where the tool tip stands against the target: TOP above, BOTTOM below, LEFT / RIGHT edge aligned. */
    public ToolTip setGravity(int gravity) {
        mGravity = gravity;
        return this;
    }

    public ToolTip setEnterAnimation(Animation animation) {
        mEnterAnimation = animation;
        return this;
    }

    /** A view shown instead of the title and description text. */
    public ToolTip setCustomView(ViewGroup view) {
        mCustomView = view;
        return this;
    }
}
