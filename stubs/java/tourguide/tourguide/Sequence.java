/*
 * Stand-in for tourguide.tourguide.Sequence of the TourGuide library, which no registry serves: plays
 * ChainTourGuides one after another, a tap on a guide's overlay taking it away and showing the next. The
 * defaults stand in for a guide's own overlay or pointer when it has none.
 */
package tourguide.tourguide;

import java.util.ArrayList;
import java.util.List;

public class Sequence {
    /** Overlay, the one method: a tap on the overlay goes on to the next guide. */
    public enum ContinueMethod { Overlay }

    private final List<ChainTourGuide> mGuides;
    private final Overlay mDefaultOverlay;
    private final Pointer mDefaultPointer;

    private Sequence(SequenceBuilder builder) {
        mGuides = builder.mGuides;
        mDefaultOverlay = builder.mDefaultOverlay;
        mDefaultPointer = builder.mDefaultPointer;
    }

    void play(final int index) {
        if (index >= mGuides.size()) {
            return;
        }
        final ChainTourGuide guide = mGuides.get(index);
        if (guide.mOverlay == null) {
            guide.mOverlay = mDefaultOverlay;
        }
        if (guide.mPointer == null) {
            guide.mPointer = mDefaultPointer;
        }
        guide.mOnOverlayClick = new Runnable() {
            @Override
            public void run() {
                guide.cleanUp();
                play(index + 1);
            }
        };
        guide.playOn(guide.mTarget);
    }

    public static class SequenceBuilder {
        private final List<ChainTourGuide> mGuides = new ArrayList<ChainTourGuide>();
        private Overlay mDefaultOverlay;
        private Pointer mDefaultPointer;

        /** Null guides (ones that could not be made) are left out. */
        public SequenceBuilder add(ChainTourGuide... guides) {
            for (ChainTourGuide guide : guides) {
                if (guide != null) {
                    mGuides.add(guide);
                }
            }
            return this;
        }

        public SequenceBuilder setDefaultOverlay(Overlay overlay) {
            mDefaultOverlay = overlay;
            return this;
        }

        public SequenceBuilder setDefaultPointer(Pointer pointer) {
            mDefaultPointer = pointer;
            return this;
        }

        public SequenceBuilder setContinueMethod(ContinueMethod method) {
            return this;
        }

        public Sequence build() {
            return new Sequence(this);
        }
    }
}
