/*
 * Stand-in for tourguide.tourguide.ChainTourGuide of the TourGuide library, which no registry serves: a
 * TourGuide that is prepared now (playLater) and played as one step of a Sequence.
 */
package tourguide.tourguide;

import android.app.Activity;
import android.view.View;

public class ChainTourGuide extends TourGuide {

    ChainTourGuide(Activity activity) {
        super(activity);
    }

    public static ChainTourGuide init(Activity activity) {
        return new ChainTourGuide(activity);
    }

    @Override
    public ChainTourGuide setToolTip(ToolTip toolTip) {
        super.setToolTip(toolTip);
        return this;
    }

    @Override
    public ChainTourGuide setOverlay(Overlay overlay) {
        super.setOverlay(overlay);
        return this;
    }

    /** Keeps the target; the guide shows when its Sequence comes to it. */
    public ChainTourGuide playLater(View target) {
        mTarget = target;
        return this;
    }

    public void playInSequence(Sequence sequence) {
        sequence.play(0);
    }
}
