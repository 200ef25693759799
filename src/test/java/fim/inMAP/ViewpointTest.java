package fim.inMAP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Screen and world coordinates convert both ways, under scale, rotation and tilt; moves and scales keep their bounds. */
@RunWith(RobolectricTestRunner.class)
public class ViewpointTest {
    @Test
    public void screenAndWorldConvertBothWays() {
        Viewpoint vp = new Viewpoint(480, 800);
        vp.setXLocation(359040);
        vp.setYLocation(6658176);
        vp.setScaleFactor(Viewpoint.SCALE_ONE_TO_ONE);
        float[] w = vp.viewToWorld(240, 400);
        assertEquals(359040, w[0], 0.5);
        assertEquals(6658176, w[1], 0.5);
        assertArrayEquals(new int[] {240, 400}, java.util.Arrays.copyOf(vp.worldToView(359040, 6658176), 2));
        // 1:1 is one world unit per pixel; north is up
        w = vp.viewToWorld(340, 300);
        assertEquals(359140, w[0], 0.5);
        assertEquals(6658276, w[1], 0.5);
        vp.setScaleFactor(2 * Viewpoint.SCALE_ONE_TO_ONE);
        assertEquals(359090, vp.viewToWorld(340, 300)[0], 0.5);

        // a quarter turn: the screen's right points north, and a move to the right goes there
        vp.setScaleFactor(Viewpoint.SCALE_ONE_TO_ONE);
        vp.setRotation((int) Math.round(Math.PI / 2 * 32768));
        w = vp.viewToWorld(340, 400);
        assertEquals(359040, w[0], 0.5);
        assertEquals(6658276, w[1], 0.5);
        vp.moveViewPoint(100, 0, 0, 0);
        assertEquals(359040, vp.getXLocation(), 0.5);
        assertEquals(6658276, vp.getYLocation(), 0.5);
        vp.setTilt(10000);
        int[] back = vp.worldToView((int) vp.viewToWorld(100, 700)[0], (int) vp.viewToWorld(100, 700)[1]);
        assertEquals(100, back[0], 1);
        assertEquals(700, back[1], 1);

        vp.setTilt(0);
        vp.setRotation(0);
        vp.moveViewPoint(10, 0, 0, 0);
        assertEquals(359050, vp.getXLocation(), 0.5);
        vp.setScaleBoundaries(1000, 40000);
        vp.setScaleFactor(1e6);
        assertEquals(40000, vp.getScaleFactor(), 0);
        vp.moveViewPoint(0, 0, 0, -1e5);
        assertEquals(1000, vp.getScaleFactor(), 0);
    }
}
