/*
 * Stand-in for tourguide.tourguide.Pointer of the TourGuide library, which no registry serves: the look of
 * the dot that TourGuide puts on the target view.
 */
package tourguide.tourguide;

import android.graphics.Color;

public class Pointer {
    int mColor = Color.WHITE;

    public Pointer setColor(int color) {
        mColor = color;
        return this;
    }
}
