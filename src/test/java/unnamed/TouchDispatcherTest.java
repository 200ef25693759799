/*
 * A dispatcher subclass writes its callbacks into one shared log, and touch feeds it events given
 * as pairs of kind and x. As the expected logs show, kind 0 starts a touch, 2 moves it and 1 ends
 * it. The test runs taps, a double tap, a tap-drag and a long press, then lets a FlingAnimator run
 * until it stops.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrebex.ServerTest;
import fim.inMAP.Viewpoint;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** One-finger gestures reach the dispatcher's callbacks; a fling moves the viewpoint and stops. */
@RunWith(RobolectricTestRunner.class)
public class TouchDispatcherTest {
    private final List<String> log = new ArrayList<>();

    /**
     * The tap callbacks return log.add's result, which is true. The pinch and tilt callbacks
     * record nothing.
     */
    private final TouchDispatcher dispatcher = new TouchDispatcher() {
        public boolean onSingleTap(float x, float y) { return log.add("tap " + (int) x); }
        public boolean onDoubleTap(float x, float y) { return log.add("double " + (int) x); }
        public boolean onLongPress(float x, float y) { return log.add("long " + (int) x); }
        public PathBuilder[] createTrackers() { return new PathBuilder[0]; }
        public void onDragMove(float x, float y, boolean second) { log.add("drag " + (int) x + (second ? " R" : "")); }
        public void onDragStart(float x, float y, boolean second) { log.add("down" + (second ? " R" : "")); }
        public void onTiltEnd(float x) {}
        public void onDragEnd(float x, float y, boolean second) { log.add("up " + (int) x); }
        public void onPinchStart(float a, float b, float c, float d) {}
        public void onPinchMove(float a, float b, float c, float d, float e) {}
        public void onPinchEnd(float a, float b, float c, float d, float e) {}
        public void onTiltStart(float r) {}
        public void onTiltMove(float r) {}
    };

    private List<String> touch(int... kindAndX) {
        // Clearing first keeps each result to this sequence's callbacks; the returned copy does
        // not change as later events arrive.
        log.clear();
        for (int i = 0; i < kindAndX.length; i += 2) dispatcher.handleEvent(new Vertex(kindAndX[i], kindAndX[i + 1], 10));
        return new ArrayList<>(log);
    }

    @Test
    public void tapDoubleTapDragLongPressAndFling() {
        DeviceInfo.initialize(RuntimeEnvironment.getApplication());
        dispatcher.handler.setDoubleTapMaxTime(5000); // the map's setting; other tests' threads may move the clock a little
        assertEquals(List.of("down", "tap 10"), touch(0, 10, 1, 10));
        // This touch comes within the double-tap time of the previous tap, so it starts as the
        // second touch and ends as a double tap.
        assertEquals(List.of("down R", "double 12"), touch(0, 12, 1, 12));
        // Moving the clock a minute keeps the next tap from pairing with the earlier one.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        assertEquals(List.of("down", "tap 10"), touch(0, 10, 1, 10));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // a move within the 10 px slop is no drag; tap then drag is the tap-drag of a double tap
        assertEquals(List.of("down", "tap 15"), touch(0, 10, 2, 15, 1, 15));
        // This drag follows the tap just before it, so every step is marked as the second touch,
        // and up reports the last x.
        assertEquals(List.of("down R", "drag 60 R", "drag 90 R", "up 90"), touch(0, 10, 2, 60, 2, 90, 1, 90));
        // A down with no up: the long press fires later, so waitFor polls the log for it.
        touch(0, 10);
        ServerTest.waitFor("the long press", () -> log.contains("long 10"));
        assertEquals(List.of("down", "long 10"), new ArrayList<>(log));
        assertEquals(List.of(), touch(2, 80, 1, 80)); // nothing after a long press

        Viewpoint vp = new Viewpoint(480, 800);
        vp.setXLocation(1000);
        vp.setYLocation(1000);
        FlingAnimator fling = new FlingAnimator(vp, 300, 0, 0.06);
        fling.begin();
        // Each poll advances the fling once until it stops. Its speed is along x only, so x grows
        // and y stays at 1000.
        ServerTest.waitFor("the fling to stop", () -> {
            fling.update(vp);
            return !fling.isRunning();
        });
        assertTrue("moved east to " + vp.getXLocation(), vp.getXLocation() > 1100);
        assertEquals(1000, vp.getYLocation(), 0.5);
    }
}
