/*
 * Builds polygon rings, calls rebuildMesh and checks the triangles it makes. Their summed area
 * must equal the shell minus the hole, and no triangle's centroid may fall inside the hole. A
 * self-crossing ring is also checked: it must give exactly two triangles.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An area with a hole is filled by triangles that cover the shell and leave the hole open. */
@RunWith(RobolectricTestRunner.class)
public class TessellatorTest {
    private static Ring ring(int... xy) {
        Ring r = new Ring(0, 0, xy.length / 2);
        // The loop runs to pointCount inclusive and the modulo wraps the last entry back to the
        // first point, so each ring is stored closed: four points fill indices 0 to 4, and index 4
        // repeats (x0, y0).
        for (int i = 0; i <= r.pointCount; i++) {
            r.screenX[i] = xy[(2 * i) % xy.length];
            r.screenY[i] = xy[(2 * i + 1) % xy.length];
        }
        return r;
    }

    @Test
    public void squareWithHoleLeavesTheHoleOpen() {
        PolygonGeometry po = new PolygonGeometry(2);
        po.rings[0] = ring(0, 0, 100, 0, 100, 100, 0, 100);
        po.rings[1] = ring(25, 25, 75, 25, 75, 75, 25, 75);
        po.rebuildMesh();
        int[] c = po.mesh.coords;
        double area = 0;
        for (int t = 0; t < po.mesh.triangleCount; t++) {
            // Each triangle takes six ints, an x and a y per vertex, and its area is half the
            // absolute cross product of two of its edges.
            int o = t * 6;
            area += Math.abs((double) (c[o + 2] - c[o]) * (c[o + 5] - c[o + 1])
                    - (double) (c[o + 4] - c[o]) * (c[o + 3] - c[o + 1])) / 2;
            double cx = (c[o] + c[o + 2] + c[o + 4]) / 3.0, cy = (c[o + 1] + c[o + 3] + c[o + 5]) / 3.0;
            assertFalse("triangle " + t + " in the hole", cx > 25 && cx < 75 && cy > 25 && cy < 75);
        }
        assertEquals(100 * 100 - 50 * 50, area, 1e-9);

        // a self-crossing ring (bow tie) fills both lobes, once each
        po = new PolygonGeometry(1);
        po.rings[0] = ring(0, 0, 100, 100, 100, 0, 0, 100);
        po.rebuildMesh();
        assertEquals(2, po.mesh.triangleCount);
    }
}
