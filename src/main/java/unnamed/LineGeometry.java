/*
 * Integer geometry for rendering. It tests whether two four-corner label layouts overlap, or
 * whether one overlaps a rectangle, by combining point-in-polygon tests with segment crossing
 * tests. It also clips lines to an inset rectangle, and computes direction, length and
 * point-to-segment distance. Slopes and interpolation use 15-bit fixed point held in longs. All
 * intermediate points live in static scratch arrays shared by every call, so the methods are not
 * reentrant and must run on one thread at a time.
 */
package unnamed;

import fim.rendering.LabelLayout;
import fim.rendering.Line;

public final class LineGeometry {
	/**
	 * clipLine fills this with x0, y0, x1, y1 when it returns 2, and clipAndUpdateLine reads it
	 * straight away.
	 */
	private final static int clipResult[] = new int[4];
	private final static int xs[] = new int[4];
	private final static int ys[] = new int[4];
	private final static int xs2[] = new int[4];
	private final static int ys2[] = new int[4];
	/**
	 * Holds the rank counts for intersectionPointAlongEdge and is reset on each call.
	 */
	private final static int sideCounts[] = new int[3];
	/**
	 * segmentsIntersectAt writes the crossing x and y into the first two slots of this array.
	 */
	private final static int intersectionOut[] = new int[3];

	/**
	 * Two quads overlap when their bounds meet and either a corner of one lies inside the other or
	 * an edge of one crosses an edge of the other. The corner tests catch full containment, which
	 * edge tests alone would miss.
	 */
	public static boolean intersects(final LabelLayout p_tf1, final LabelLayout p_tf2) {
		if (!p_tf1.bounds.intersects(p_tf2.bounds)) {
			return false;
		}
		// The corners are copied into parallel x and y arrays because isPointInPolygon takes
		// arrays.
		xs[0] = p_tf1.x0;
		xs[1] = p_tf1.x1;
		xs[2] = p_tf1.x2;
		xs[3] = p_tf1.x3;
		ys[0] = p_tf1.y0;
		ys[1] = p_tf1.y1;
		ys[2] = p_tf1.y2;
		ys[3] = p_tf1.y3;
		xs2[0] = p_tf2.x0;
		xs2[1] = p_tf2.x1;
		xs2[2] = p_tf2.x2;
		xs2[3] = p_tf2.x3;
		ys2[0] = p_tf2.y0;
		ys2[1] = p_tf2.y1;
		ys2[2] = p_tf2.y2;
		ys2[3] = p_tf2.y3;
		if (isPointInPolygon(xs2, ys2, 4, xs[0], ys[0])) {
			return true;
		}
		if (isPointInPolygon(xs2, ys2, 4, xs[1], ys[1])) {
			return true;
		}
		if (isPointInPolygon(xs2, ys2, 4, xs[2], ys[2])) {
			return true;
		}
		if (isPointInPolygon(xs2, ys2, 4, xs[3], ys[3])) {
			return true;
		}
		if (isPointInPolygon(xs, ys, 4, xs2[0], ys2[0])) {
			return true;
		}
		if (isPointInPolygon(xs, ys, 4, xs2[1], ys2[1])) {
			return true;
		}
		if (isPointInPolygon(xs, ys, 4, xs2[2], ys2[2])) {
			return true;
		}
		if (isPointInPolygon(xs, ys, 4, xs2[3], ys2[3])) {
			return true;
		}
		// Edge i runs from corner i to corner i+1 and wraps from 3 to 0, so all 16 edge pairs are
		// tried.
		for (int i = 0; i < 4; ++i) {
			final int next = (i == 3) ? 0 : (i + 1);
			final int ax = xs[i];
			final int ay = ys[i];
			final int bx = xs[next];
			final int by = ys[next];
			for (int j = 0; j < 4; ++j) {
				final int jNext = (j == 3) ? 0 : (j + 1);
				if (segmentsIntersect(ax, ay, bx, by, xs2[j], ys2[j], xs2[jNext], ys2[jNext])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Uses the same scheme as intersects, with the rectangle as the second shape.
	 */
	public static boolean intersectsRect(final LabelLayout p_tf1, final Rect2 p_rect) {
		if (!p_tf1.bounds.intersects(p_rect)) {
			return false;
		}
		xs[0] = p_tf1.x0;
		xs[1] = p_tf1.x1;
		xs[2] = p_tf1.x2;
		xs[3] = p_tf1.x3;
		ys[0] = p_tf1.y0;
		ys[1] = p_tf1.y1;
		ys[2] = p_tf1.y2;
		ys[3] = p_tf1.y3;
		// A rectangle corner inside the quad catches a rectangle that lies wholly inside it. A
		// quad corner inside the rectangle is caught below, because segmentIntersectsRect accepts
		// an endpoint that lies strictly inside.
		if (isPointInPolygon(xs, ys, 4, p_rect.left, p_rect.top)) {
			return true;
		}
		if (isPointInPolygon(xs, ys, 4, p_rect.right, p_rect.top)) {
			return true;
		}
		if (isPointInPolygon(xs, ys, 4, p_rect.right, p_rect.bottom)) {
			return true;
		}
		if (isPointInPolygon(xs, ys, 4, p_rect.left, p_rect.bottom)) {
			return true;
		}
		// Despite their names, y2, y3 and y4 hold the y of corners 1, 2 and 3, so each pair below
		// is one quad edge.
		final int x0 = xs[0];
		final int y0 = ys[0];
		final int x1 = xs[1];
		final int y2 = ys[1];
		final int x2 = xs[2];
		final int y3 = ys[2];
		final int x3 = xs[3];
		final int y4 = ys[3];
		if (segmentIntersectsRect(x0, y0, x1, y2, p_rect)) {
			return true;
		}
		if (segmentIntersectsRect(x1, y2, x2, y3, p_rect)) {
			return true;
		}
		if (segmentIntersectsRect(x2, y3, x3, y4, p_rect)) {
			return true;
		}
		if (segmentIntersectsRect(x3, y4, x0, y0, p_rect)) {
			return true;
		}
		return false;
	}

	/**
	 * Rejects a segment that lies wholly past one side of the rectangle and accepts one with an
	 * endpoint strictly inside. Otherwise it finds where the line meets each rectangle side the
	 * segment reaches past, and accepts a crossing that lies strictly within that side and within
	 * the segment's own span.
	 */
	static boolean segmentIntersectsRect(final int x1, final int y1, final int x2, final int y2, final Rect2 r2) {
		final int left = r2.left;
		final int top = r2.top;
		final int right = r2.right;
		final int bottom = r2.bottom;
		// These rejections treat left and top as inclusive and right and bottom as exclusive,
		// while the inside tests below are strict on all four sides.
		if (x1 < left && x2 < left) {
			return false;
		}
		if (x1 >= right && x2 >= right) {
			return false;
		}
		if (y1 < top && y2 < top) {
			return false;
		}
		if (y1 >= bottom && y2 >= bottom) {
			return false;
		}
		if (x1 > left && x1 < right && y1 > top && y1 < bottom) {
			return true;
		}
		if (x2 > left && x2 < right && y2 > top && y2 < bottom) {
			return true;
		}
		// A horizontal segment that survived the rejections spans some x of the rectangle, so only
		// its y decides. The same holds for a vertical segment and its x.
		if (y1 == y2) {
			return y1 > top && y1 < bottom;
		}
		if (x1 == x2) {
			return x1 > left && x1 < right;
		}
		final int max = Math.max(y1, y2);
		final int min = Math.min(y1, y2);
		final int max2 = Math.max(x1, x2);
		final int min2 = Math.min(x1, x2);
		if (min2 < left) {
			// left << 15 turns the side into the fixed-point x that lerpY expects. For example,
			// the segment (0,0)-(10,10) against left 5 gives y 5.
			final int lerpY = (int)lerpY((long)left << 15, x1, y1, x2, y2);
			if (lerpY > top && lerpY < bottom && lerpY >= min && lerpY <= max) {
				return true;
			}
		}
		if (max2 > right) {
			final int lerpY = (int)lerpY((long)right << 15, x1, y1, x2, y2);
			if (lerpY > top && lerpY < bottom && lerpY >= min && lerpY <= max) {
				return true;
			}
		}
		if (min < top) {
			final int lerpX = (int)lerpX((long)top << 15, x1, y1, x2, y2);
			if (lerpX > left && lerpX < right && lerpX >= min2 && lerpX <= max2) {
				return true;
			}
		}
		if (max > bottom) {
			final int lerpX = (int)lerpX((long)bottom << 15, x1, y1, x2, y2);
			if (lerpX > left && lerpX < right && lerpX >= min2 && lerpX <= max2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * segmentsIntersectAt checks only that the bounding boxes overlap before it computes where the
	 * infinite lines meet. This confirms the point also lies within the x and y spans of both
	 * segments: each OR pair says the point is not past both endpoints on one side.
	 */
	public static boolean segmentsIntersect(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4) {
		if (!segmentsIntersectAt(x1, y1, x2, y2, x3, y3, x4, y4, intersectionOut)) {
			return false;
		}
		final int x5 = intersectionOut[0];
		final int y5 = intersectionOut[1];
		return (x5 >= x1 || x5 >= x2)
				&& (x5 <= x1 || x5 <= x2)
				&& (x5 >= x3 || x5 >= x4)
				&& (x5 <= x3 || x5 <= x4)
				&& (y5 >= y1 || y5 >= y2)
				&& (y5 <= y1 || y5 <= y2)
				&& (y5 >= y3 || y5 >= y4)
				&& (y5 <= y3 || y5 <= y4);
	}

	/**
	 * Overlapping bounding boxes are a quick pre-test. Parallel pairs, including zero-length
	 * segments, go to the collinear check. Other pairs get the line intersection and report true
	 * without checking that the point lies on either segment.
	 */
	private static final boolean segmentsIntersectAt(final int xStart1, final int yStart1, final int xLimit1, final int yLimit1, final int xStart2, final int yStart2, final int xLimit2, final int yLimit2, final int[] outPoint) {
		if (Math.max(xStart1, xLimit1) >= Math.min(xStart2, xLimit2)
			&& Math.max(xStart2, xLimit2) >= Math.min(xStart1, xLimit1)
			&& Math.max(yStart1, yLimit1) >= Math.min(yStart2, yLimit2)
			&& Math.max(yStart2, yLimit2) >= Math.min(yStart1, yLimit1)) {
			if (areParallel(xStart1, yStart1, xLimit1, yLimit1, xStart2, yStart2, xLimit2, yLimit2)) {
				return intersectionPointAlongEdge(xStart1, yStart1, xLimit1, yLimit1, xStart2, yStart2, xLimit2, yLimit2, outPoint);
			}
			computeIntersectionPoint(xStart1, yStart1, xLimit1, yLimit1, xStart2, yStart2, xLimit2, yLimit2, outPoint);
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Axis-aligned cases are handled directly. A vertical line and a horizontal line meet at the
	 * vertical's x and the horizontal's y. One vertical line gives its x and the other line's y
	 * there, and one horizontal line gives its y and the other line's x. Parallel pairs never
	 * reach this method, so the final branch divides only by nonzero x spans and a nonzero cross
	 * product.
	 */
	private static final void computeIntersectionPoint(final int xStart1, final int yStart1, final int xLimit1, final int yLimit1, final int xStart2, final int yStart2, final int xLimit2, final int yLimit2, final int[] outPoint) {
		final long x1Mx2 = xLimit1 - xStart1;
		final long y1My2 = yLimit1 - yStart1;
		final long x3Mx4 = xLimit2 - xStart2;
		final long y3My4 = yLimit2 - yStart2;
		if (x1Mx2 == 0L && y3My4 == 0L) {
			outPoint[0] = xStart1;
			outPoint[1] = yStart2;
		} else if (y1My2 == 0L && x3Mx4 == 0L) {
			outPoint[0] = xStart2;
			outPoint[1] = yStart1;
		} else if (x1Mx2 == 0L) {
			outPoint[0] = xStart1;
			outPoint[1] = (int)lerpY((long)xStart1 << 15, xStart2, yStart2, xLimit2, yLimit2);
		} else if (x3Mx4 == 0L) {
			outPoint[0] = xStart2;
			outPoint[1] = (int)lerpY((long)xStart2 << 15, xStart1, yStart1, xLimit1, yLimit1);
		} else if (y1My2 == 0L) {
			outPoint[0] = (int)lerpX((long)yStart1 << 15, xStart2, yStart2, xLimit2, yLimit2);
			outPoint[1] = yStart1;
		} else if (y3My4 == 0L) {
			outPoint[0] = (int)lerpX((long)yStart2 << 15, xStart1, yStart1, xLimit1, yLimit1);
			outPoint[1] = yStart2;
		} else {
			final long m1 = y1My2 << 15;
			final long m3 = y3My4 << 15;
			final long divisor = x1Mx2 * y3My4 - y1My2 * x3Mx4;
			// difference of the two lines' y-intercepts, scaled by 2^15
			final long intersectionX = (yStart1 << 15) - m1 * xStart1 / x1Mx2 - ((yStart2 << 15) - m3 * xStart2 / x3Mx4);
			// Multiplying by both x spans and dividing by the cross product gives the fixed-point
			// x. For example, (0,0)-(10,10) against (0,10)-(10,0) gives an intercept difference of
			// -327680 and a divisor of -200, so x is 163840, which is 5 after the shift, and y is
			// 5.
			final long intersectionX2 = intersectionX * x1Mx2 * x3Mx4 / divisor;
			final long intersectionY = lerpY(intersectionX2, xStart1, yStart1, xLimit1, yLimit1);
			outPoint[0] = (int)(intersectionX2 >> 15);
			outPoint[1] = (int)intersectionY;
		}
	}


	/**
	 * Parallel segments are treated as one line only if they lie on it together. Two vertical
	 * segments need equal x, and two horizontal segments need equal y. Otherwise the second line's
	 * y at xStart1 must be within 1 of yStart1. When they share the line, a point of their overlap
	 * is written out.
	 */
	private static final boolean intersectionPointAlongEdge(final int xStart1, final int yStart1, final int xLimit1, final int yLimit1, final int xStart2, final int yStart2, final int xLimit2, final int yLimit2, final int[] outPoint) {
		final long x1Mx2 = xLimit1 - xStart1;
		final long y1My2 = yLimit1 - yStart1;
		final long x3Mx4 = xLimit2 - xStart2;
		final long y3My4 = yLimit2 - yStart2;
		if (x1Mx2 == 0L && x3Mx4 == 0L) {
			if (xStart1 != xStart2) {
				return false;
			}
		} else if (y1My2 == 0L && y3My4 == 0L) {
			if (yStart1 != yStart2) {
				return false;
			}
		} else if (Math.abs(lerpY((long)xStart1 << 15, xStart2, yStart2, xLimit2, yLimit2) - yStart1) >= 2L) {
			return false;
		}

		// ranks of the first three points along the shared line, counted anew for each call
		sideCounts[0] = 0;
		sideCounts[1] = 0;
		sideCounts[2] = 0;
		// Points are compared along x when the first segment is wider than tall, and along y
		// otherwise. Each comparison adds one to the larger point, so a count is how many points
		// lie below it. The count for limit2 is not kept.
		if (Math.abs(x1Mx2) > Math.abs(y1My2)) {
			if (xStart1 > xLimit1) {
				++sideCounts[0];
			} else {
				++sideCounts[1];
			}
			if (xStart1 > xStart2) {
				++sideCounts[0];
			} else {
				++sideCounts[2];
			}
			if (xStart1 > xLimit2) {
				++sideCounts[0];
			}
			if (xLimit1 > xStart2) {
				++sideCounts[1];
			} else {
				++sideCounts[2];
			}
			if (xLimit1 > xLimit2) {
				++sideCounts[1];
			}
			if (xStart2 > xLimit2) {
				++sideCounts[2];
			}
		} else {
			if (yStart1 > yLimit1) {
				++sideCounts[0];
			} else {
				++sideCounts[1];
			}
			if (yStart1 > yStart2) {
				++sideCounts[0];
			} else {
				++sideCounts[2];
			}
			if (yStart1 > yLimit2) {
				++sideCounts[0];
			}
			if (yLimit1 > yStart2) {
				++sideCounts[1];
			} else {
				++sideCounts[2];
			}
			if (yLimit1 > yLimit2) {
				++sideCounts[1];
			}
			if (yStart2 > yLimit2) {
				++sideCounts[2];
			}
		}
		// Counts of 1 and 2 mark the two middle points of the four, and both lie in the overlap of
		// collinear segments whose spans meet. start1 is preferred, then limit1. If both are
		// extremes, start2 is a middle point. For example, with 0-10 against 5-15 along x, limit1
		// ranks 2 and is picked.
		int outX = xStart2;
		int outY = yStart2;
		if (sideCounts[0] == 1 || sideCounts[0] == 2) {
			outX = xStart1;
			outY = yStart1;
		} else if (sideCounts[1] == 1 || sideCounts[1] == 2) {
			outX = xLimit1;
			outY = yLimit1;
		}
		outPoint[0] = outX;
		outPoint[1] = outY;
		return true;
	}


	/**
	 * Cross product of the two direction vectors, with the products taken in long. A zero-length
	 * segment always counts as parallel.
	 */
	private static final boolean areParallel(final int xStart1, final int yStart1, final int xLimit1, final int yLimit1, final int xStart2, final int yStart2, final int xLimit2, final int yLimit2) {
		final long x1Mx2 = xLimit1 - xStart1;
		final long y1My2 = yLimit1 - yStart1;
		final long x3Mx4 = xLimit2 - xStart2;
		final long y3My4 = yLimit2 - yStart2;
		return (x1Mx2 == 0L && x3Mx4 == 0L) || (y1My2 == 0L && y3My4 == 0L) || y1My2 * x3Mx4 == x1Mx2 * y3My4;
	}

	// p_val is a fixed point y (15 fraction bits); returns the x of the line at that y
	private static long lerpX(final long p_val, final long p_x0, final long p_y0, final long p_x1, final long p_y1) {
		// A horizontal line has no single x, so p_x0 is returned.
		return (p_y1 != p_y0) ? (p_x0 + ((p_val - (p_y0 << 15)) * (p_x1 - p_x0) / (p_y1 - p_y0) >> 15)) : p_x0;
	}

	// p_val is a fixed point x (15 fraction bits); returns the y of the line at that x
	private static long lerpY(final long p_val, final long p_x0, final long p_y0, final long p_x1, final long p_y1) {
		// A vertical line has no single y, so p_y0 is returned.
		return (p_x1 != p_x0) ? (p_y0 + ((p_val - (p_x0 << 15)) * (p_y1 - p_y0) / (p_x1 - p_x0) >> 15)) : p_y0;
	}

	// 0: outside, 1: fully inside, 2: clipped into clipResult
	private static final int clipLine(final Line p_line, final Rect2 p_rect) {
		int x0 = p_line.x0;
		int y0 = p_line.y0;
		int x1 = p_line.x1;
		int y2 = p_line.y1;
		final int left = p_rect.left;
		final int top = p_rect.top;
		final int right = p_rect.right;
		final int bottom = p_rect.bottom;
		final int width = p_line.width;
		// The rectangle is shrunk on every side by a margin that grows with line width. Width 0
		// gives a margin of 2, and width 12 gives (16 >> 3) + 2 = 4.
		int clipSize = (width + 4 >> 3) + 2;
		final int clipLeft = left + clipSize;
		final int clipRight = right - clipSize;
		final int clipTop = top + clipSize;
		final int clipBottom = bottom - clipSize;
		if (x0 < clipLeft && x1 < clipLeft) {
			return  0;
		}
		if (x0 >= clipRight && x1 >= clipRight) {
			return  0;
		}
		if (y0 < clipTop && y2 < clipTop) {
			return  0;
		}
		if (y0 >= clipBottom && y2 >= clipBottom) {
			return  0;
		}
		if (x0 >= clipLeft && x0 < clipRight && x1 >= clipLeft && x1 < clipRight && y0 >= clipTop && y0 < clipBottom && y2 >= clipTop && y2 < clipBottom) {
			return  1;
		}
		// A zero slope for a vertical or horizontal line is never applied, because such a line
		// outside the margin on that axis has already been rejected.
		final long dyPerX = (x1 != x0) ? (((long)(y2 - y0) << 15) / (x1 - x0)) : 0L;
		final long dxPerY = (y2 != y0) ? (((long)(x1 - x0) << 15) / (y2 - y0)) : 0L;
		// Each endpoint is slid along the line, first onto the x bounds and then onto the y
		// bounds, and the exclusive bounds map to clipRight - 1 and clipBottom - 1. For example,
		// (0,0)-(100,100) in a 0..100 rectangle with width 0 clips to (2,2)-(97,97).
		if (x0 >= clipRight) {
			y0 -= (int)(dyPerX * (x0 - clipRight + 1) >> 15);
			x0 = clipRight - 1;
		}
		else if (x0 < clipLeft) {
			y0 += (int)(dyPerX * (clipLeft - x0) >> 15);
			x0 = clipLeft;
		}
		if (y0 >= clipBottom) {
			x0 -= (int)(dxPerY * (y0 - clipBottom + 1) >> 15);
			y0 = clipBottom - 1;
		}
		else if (y0 < clipTop) {
			x0 += (int)(dxPerY * (clipTop - y0) >> 15);
			y0 = clipTop;
		}
		if (x1 >= clipRight) {
			y2 -= (int)(dyPerX * (x1 - clipRight + 1) >> 15);
			x1 = clipRight - 1;
		}
		else if (x1 < clipLeft) {
			y2 += (int)(dyPerX * (clipLeft - x1) >> 15);
			x1 = clipLeft;
		}
		if (y2 >= clipBottom) {
			x1 -= (int)(dxPerY * (y2 - clipBottom + 1) >> 15);
			y2 = clipBottom - 1;
		}
		else if (y2 < clipTop) {
			x1 += (int)(dxPerY * (clipTop - y2) >> 15);
			y2 = clipTop;
		}
		// An endpoint can still lie outside after both moves when the line only passes a corner
		// region, so such a line counts as outside.
		if (x0 < clipLeft || y0 < clipTop || x1 < clipLeft || y2 < clipTop) {
			return  0;
		}
		if (x0 >= clipRight || x1 >= clipRight || y0 >= clipBottom || y2 >= clipBottom) {
			return  0;
		}
		clipResult[0] = x0;
		clipResult[1] = y0;
		clipResult[2] = x1;
		clipResult[3] = y2;
		return 2;
	}

	/**
	 * Needs either valid endpoints or a valid angle and length, and derives the endpoints from the
	 * angle and length when they are missing. A clipped line gets its endpoints overwritten. If
	 * its length is in use, the length is recomputed from the new endpoints, and a line clipped
	 * down to a single point is reported as outside.
	 */
	public static final int clipAndUpdateLine(final Line p_line, final Rect2 p_clipRect) {
		if (!p_line.xyxyValid && !p_line.alfaLengthValid) {
			return  0;
		}
		if (!p_line.xyxyValid) {
			p_line.calculateXyXy();
		}
		final int clipLine = clipLine(p_line, p_clipRect);
		if (clipLine == 1) {
			return  1;
		}
		if (clipLine == 0) {
			return  0;
		}
		p_line.x0 = clipResult[0];
		p_line.y0 = clipResult[1];
		p_line.x1 = clipResult[2];
		p_line.y1 = clipResult[3];
		if (!p_line.alfaLengthValid) {
			return  clipLine;
		}
		final int x0 = clipResult[0];
		final int y0 = clipResult[1];
		final int x2 = clipResult[2];
		// x0Mx2 holds the clipped end y, so dy is the start y minus the end y.
		final int x0Mx2 = clipResult[3];
		final long dw = x2 - x0;
		final long dy = y0 - x0Mx2;
		if (dw == 0L && dy == 0L) {
			return  0;
		}
		final long hyp = dw * dw + dy * dy;
		p_line.length = FixedMath.sqrt(hyp);
		return  clipLine;
	}

	/**
	 * Writes the angle and length of the vector from (x1,y1) to (x2,y2). Here y is flipped so that
	 * up is positive, and both deltas are scaled by 64 so that the square root keeps 6 fractional
	 * bits. A zero-length vector writes 0 and 0.
	 */
	public static void computeDirection(final int x1, final int y1, final int x2, final int y2, final int[] outDirectionLength) {
		final long dw = (long)(x2 - x1) << 6;
		final long dy = (long)(y1 - y2) << 6;
		final long sqHyp = dw * dw + dy * dy;
		if (sqHyp < 1L) {
			outDirectionLength[0] = 0;
			outDirectionLength[1] = 0;
			return;
		}
		final int hyp = (int)Math.sqrt(sqHyp);
		final boolean toLeft = x2 < x1;
		final boolean toTop = y2 < y1;
		int direction;
		if (dy == 0L) {
			if (toLeft) {
				direction = 102944;
			}
			else {
				direction = 0;
			}
		}
		else if (dw == 0L) {
			if (toTop) {
				direction = 51472;
			}
			else {
				direction = -51472;
			}
		}
		else {
			// Otherwise the angle is acos of the x component over the length, in 15-bit fixed
			// point, negated when the vector points down. For example, (0,0) to (3,4) gives deltas
			// 192 and -256, hyp 320 and length 5.
			direction = FixedMath.acos((int)((dw << 15) / hyp));
			if (!toTop) {
				direction = -direction;
			}
		}
		final int length = hyp >> 6;
		outDirectionLength[0] = direction;
		outDirectionLength[1] = length;
	}

	/**
	 * Crossing-number test: each edge that straddles p_x and lies at a larger y than the point at
	 * that x flips inPolygon. An odd count means inside.
	 */
	public static boolean isPointInPolygon(final int[] p_xPoints, final int[] p_yPoints, final int p_nPoints, final int p_x, final int p_y) {
		int x0 = p_xPoints[p_nPoints - 1];
		int y0 = p_yPoints[p_nPoints - 1];
		boolean inPolygon = false;
		for (int i = 0; i < p_nPoints; ++i) {
			final int x2 = p_xPoints[i];
			final int y2 = p_yPoints[i];
			int xHigh;
			int yHigh;
			int xLow;
			int yLow;
			if (x2 > x0) {
				xHigh = x2;
				yHigh = y2;
				xLow = x0;
				yLow = y0;
			}
			else {
				xHigh = x0;
				yHigh = y0;
				xLow = x2;
				yLow = y2;
			}
			// This is true only when p_x falls in the edge's half-open x range, so a vertex shared
			// by two edges is counted once.
			if ((x2 < p_x) == (p_x <= x0)) {
				// Compares the point's y against the edge's y at p_x using cross-multiplication in
				// long, which avoids a division.
				if ((p_y - (long)yLow) * (xHigh - xLow) < (yHigh - (long)yLow) * (p_x - xLow)) {
					if (!inPolygon) {
						inPolygon = true;
					}
					else {
						inPolygon = false;
					}
				}
			}
			x0 = x2;
			y0 = y2;
		}
		return inPolygon;
	}

	public static int distanceToSegment(final int x1, final int y1, final int x2, final int y2, final int px, final int py) {
		final int dx = px - x2;
		final int dy = py - y2;
		final long mag2 = dx * dx + dy * dy;
		// When (px,py) equals (x2,y2), the distance between (x1,y1) and (x2,y2) is returned.
		if (mag2 == 0L) {
			return FixedMath.distance(x1, y1, x2, y2);
		}
		final long c = ((long)((x1 - x2) * dx + (y1 - y2) * dy) << 15) / mag2;
		// c is a projection ratio scaled so that 32768 means 1.0. Outside 0..32768, the result is
		// the root of the smaller squared distance from (x1,y1) to the other two points.
		if (c < 0L || c > 32768L) {
			return FixedMath.sqrt((long)Math.min((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2), (x1 - px) * (x1 - px) + (y1 - py) * (y1 - py)));
		}
		// The cross product divided by the root of mag2 gives the perpendicular distance.
		final long distance = (long)(dx * (y2 - y1) - dy * (x2 - x1)) * FixedMath.sqrt(mag2) / mag2;
		return (int)Math.abs(distance);
	}

	public static boolean isWithinDistance(final int x1, final int y1, final int x2, final int y2, final int px, final int py, final int p_maxDistance) {
		final int distanceToSegment = distanceToSegment(x1, y1, x2, y2, px, py);
		// The limit is halved, so it acts as a full width. For example, 10 accepts distances up to
		// 4.
		return distanceToSegment < p_maxDistance >> 1;
	}
}
