/*
 * Holds a rectangle by its four edges and treats inverted or flat ones as empty for area and
 * intersection.
 */
package unnamed;

public class Rect2 {
	public int left;
	public int top;
	public int right;
	public int bottom;
	public Rect2(int left, int top, int right, int bottom) {
		this.left=left;
		this.top=top;
		this.right=right;
		this.bottom=bottom;
	}
	public long area() {
		// Subtracting in long keeps spans such as MIN_VALUE to MAX_VALUE from overflowing.
		long w = (long) right - left;
		long h = (long) bottom - top;
		if (w < 1 || h < 1) {
			return 0;
		}
		return w * h;
	}
	public boolean intersects(Rect2 r2) {
		if (area() == 0 || r2.area() == 0) return false;
		return left < r2.right && right > r2.left && top < r2.bottom && bottom > r2.top;
	}
	@Override
	public String toString() {
		return left + ", " + top + " -> " + right + ", " + bottom;
	}
}
