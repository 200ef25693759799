package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Triangles are filled row by row from one shared row of the colour, clamped to the target's width. */
public class SpanRasterizerTest {
    @Test
    public void trianglesFillTheirRowsInTheirColour() {
        // a triangle that starts at the right border lies outside: nothing is drawn
        int[] narrow = new int[10 * 10];
        SpanRasterizer.fillTriangle(10, 1, 10, 9, 14, 9, 0, narrow, 10, 10, 0xff0000ff);
        assertArrayEquals(new int[10 * 10], narrow);

        // a wide triangle after a narrow one in the same colour is filled in that colour to its right end
        int[] wide = new int[20 * 10];
        SpanRasterizer.fillTriangle(0, 1, 0, 9, 19, 9, 0, wide, 20, 10, 0xffff0000);
        SpanRasterizer.fillTriangle(0, 1, 0, 9, 9, 9, 0, narrow, 10, 10, 0xff0000ff);
        SpanRasterizer.fillTriangle(0, 1, 0, 9, 19, 9, 0, wide, 20, 10, 0xff0000ff);
        assertEquals(0xff0000ff, wide[8 * 20 + 15]);
    }
}
