/*
 * Computes the four corners of a text label's box and their axis-aligned bounds. layout builds a
 * textWidth×textHeight box at the origin, centers it, rotates it by the label's fixed-point angle,
 * and shifts it so that the anchored corner or edge midpoint lands on the label position. It then
 * swaps opposite corners for upside-down labels turned past a quarter turn and applies an optional
 * tilt. bounds is refreshed from the corners after each step that needs it.
 */
package fim.rendering;

import unnamed.FixedMath;
import unnamed.Rect2;

public class LabelLayout
{
	/**
	 * One static scratch array shared by every instance. rotateAround reads each FixedMath.rotate
	 * result from it immediately after the call.
	 */
	private static final int buffer[] = new int[2];
	/**
	 * Kept current by updateBounds. left/top are the minimum x/y and right/bottom the maximum.
	 */
	public Rect2 bounds;
	/**
	 * Before rotation, corner 0 is (0,0), corner 1 is (w,0), corner 2 is (w,h) and corner 3 is
	 * (0,h), so 0→1→2→3 runs around the box.
	 */
	public int x0, y0;
	public int x1, y1;
	public int x2, y2;
	public int x3, y3;
	public int textWidth, textHeight;

	public LabelLayout()
	{
		bounds = new Rect2(0, 0, 0, 0);
	}

	/**
	 * Sets the corners directly, bypassing layout, and refreshes the bounds. textWidth and
	 * textHeight keep their previous values.
	 */
	public void setCorners(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		this.x0 = x0;
		this.y0 = y0;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.x3 = x3;
		this.y3 = y3;
		updateBounds();
	}

	public void layout(TextItem label)
	{
		textWidth = label.measureWidth();
		textHeight = label.style.height;

		x0 = y0 = x3 = y1 = 0;
		x1 = x2 = textWidth;
		y2 = y3 = textHeight;

		// x,y now describes the label normal left->right

		//center
		translate(-((textWidth + 1) >> 1), -((textHeight + 1) >> 1));

		//rotate label
		int angle = label.angle;
		// Rotates by the negated angle (TWO_PI − angle), normalized. The corners are about the
		// origin here.
		rotateAround(0, 0, FixedMath.normalizeAngle(FixedMath.TWO_PI - angle));

		updateBounds();
		int width = bounds.right - bounds.left;
		int height = bounds.bottom - bounds.top;
		int halfWidth = width / 2;
		int halfHeight = height / 2;

		//anchor the label:
		int anchorX = halfWidth + bounds.left;
		// Center of the rotated bounds. Each anchor moves its chosen point there, so that point
		// ends up on label.x, label.y after the next translate.
		int anchorY = halfHeight + bounds.top;
		//follow the line
		if (label.style.anchor != LabelStyle.ANCHOR_NONE)
		{
			// Points chosen, by code: FIRST is corner 0, FIRST_MID is the 0–1 midpoint, SECOND is
			// corner 1, SECOND_MID is the 0–3 midpoint, THIRD is the 1–2 midpoint, FOURTH is
			// corner 3, FOURTH_MID is the 3–2 midpoint, and THIRD_MID is corner 2. For an
			// unrotated 100×20 box centered at the origin, FIRST translates by (50,10), putting
			// corner 0 at the label position.
			if (label.style.anchor == LabelStyle.ANCHOR_FIRST)
				translate(anchorX - x0, anchorY - y0);
			else if (label.style.anchor == LabelStyle.ANCHOR_FIRST_MID)
				translate(anchorX - ((x0 + x1) / 2), anchorY - ((y0 + y1) / 2));
			else if (label.style.anchor == LabelStyle.ANCHOR_SECOND)
				translate(anchorX - x1, anchorY - y1);
			else if (label.style.anchor == LabelStyle.ANCHOR_SECOND_MID)
				translate(anchorX - ((x0 + x3) / 2), anchorY - ((y0 + y3) / 2));
			else if (label.style.anchor == LabelStyle.ANCHOR_THIRD)
				translate(anchorX - ((x1 + x2) / 2), anchorY - ((y1 + y2) / 2));
			else if (label.style.anchor == LabelStyle.ANCHOR_FOURTH)
				translate(anchorX - x3, anchorY - y3);
			else if (label.style.anchor == LabelStyle.ANCHOR_FOURTH_MID)
				translate(anchorX - ((x3 + x2) / 2), anchorY - ((y3 + y2) / 2));
			else if (label.style.anchor == LabelStyle.ANCHOR_THIRD_MID)
				translate(anchorX - x2, anchorY - y2);
		}

		//translate to user coordinates
		translate(label.x, label.y);

		//flip if line is upside-down
		if (label.upsideDown)
		{
			// The angle is re-read from the label because the local copy may have been changed by
			// nothing here but is normalized separately for this test.
			angle = label.angle;
			angle = FixedMath.normalizeAngle(angle);

            // 51472 is PI/2 in fixed point
            boolean beyondHalfPi = angle > 51472 || angle < -51472;

            // Swapping corner 0 with corner 2 and corner 1 with corner 3 relabels the box as if it
            // were turned half a turn. The box itself stays where it is, so the bounds do not
            // change.
            if (beyondHalfPi)
			{
				//flip
				int tmp = x0;
				x0 = x2;
				x2 = tmp;
				tmp = y0;
				y0 = y2;
				y2 = tmp;
				tmp = x1;
				x1 = x3;
				x3 = tmp;
				tmp = y1;
				y1 = y3;
				y3 = tmp;
			}
		}

		// Tilt is in degrees. Values within ±0.01 are treated as zero.
		if (Math.abs(label.style.tilt) > 0.01)
			rotate(label.style.tilt);

		updateBounds();
	}

	/**
	 * Clamps the angle to ±30°, so 45 becomes 30. It then rotates the left edge (corners 0 and 3)
	 * about its midpoint and the right edge (corners 1 and 2) about theirs. Each edge's second
	 * corner is set to the mirror of the first, which keeps the edge centered. The compound
	 * assignments narrow back to int, so half-unit midpoints lose their fraction.
	 */
	private void rotate(float degrees)
	{
		if (degrees < -30)
			degrees = -30;
		else if (degrees > 30)
			degrees = 30;
		double rad = degrees * Math.PI / 180;
		double cosq = Math.cos(rad);
		double sinq = Math.sin(rad);

		float cx, cy;
		cx = (x0 + x3) / 2.0f;
		cy = (y0 + y3) / 2.0f;
		x0 -= cx;
		y0 -= cy;
		int rotatedX = (int) (x0 * cosq - y0 * sinq);
		y0 = (int) (x0 * sinq + y0 * cosq);
		x0 = rotatedX;
		x3 = -x0;
		y3 = -y0;
		x0 += cx;
		y0 += cy;
		x3 += cx;
		y3 += cy;

		cx = (x1 + x2) / 2.0f;
		cy = (y1 + y2) / 2.0f;
		x1 -= cx;
		y1 -= cy;
		rotatedX = (int) (x1 * cosq - y1 * sinq);
		y1 = (int) (x1 * sinq + y1 * cosq);
		x1 = rotatedX;
		x2 = -x1;
		y2 = -y1;
		x1 += cx;
		y1 += cy;
		x2 += cx;
		y2 += cy;

	}

	/**
	 * Recomputes the bounds as the min/max over all four corners. Every change to a corner that
	 * must be reflected in the bounds has to be followed by this call.
	 */
	private void updateBounds()
	{
		int minX = x0;
		int minY = y0;
		int maxX = x0;
		int maxY = y0;

		if (x1 < minX)
			minX = x1;
		if (x2 < minX)
			minX = x2;
		if (x3 < minX)
			minX = x3;
		if (y1 < minY)
			minY = y1;
		if (y2 < minY)
			minY = y2;
		if (y3 < minY)
			minY = y3;

		if (x1 > maxX)
			maxX = x1;
		if (x2 > maxX)
			maxX = x2;
		if (x3 > maxX)
			maxX = x3;
		if (y1 > maxY)
			maxY = y1;
		if (y2 > maxY)
			maxY = y2;
		if (y3 > maxY)
			maxY = y3;

		bounds.left = minX;
		bounds.right = maxX;
		bounds.top = minY;
		bounds.bottom = maxY;
	}

	/**
	 * The results are offsets from the given center, because the center is not added back. layout
	 * passes the origin.
	 */
	private void rotateAround(int center_x, int center_y, int alfa)
	{
		FixedMath.rotate(x0 - center_x, y0 - center_y, alfa, buffer);
		x0 = buffer[0];
		y0 = buffer[1];

		FixedMath.rotate(x1 - center_x, y1 - center_y, alfa, buffer);
		x1 = buffer[0];
		y1 = buffer[1];

		FixedMath.rotate(x2 - center_x, y2 - center_y, alfa, buffer);
		x2 = buffer[0];
		y2 = buffer[1];

		FixedMath.rotate(x3 - center_x, y3 - center_y, alfa, buffer);
		x3 = buffer[0];
		y3 = buffer[1];
	}

	private void translate(int dx, int dy)
	{
		x0 += dx;
		x1 += dx;
		x2 += dx;
		x3 += dx;

		y0 += dy;
		y1 += dy;
		y2 += dy;
		y3 += dy;
	}

	/**
	 * Lists the corners in order 0→1→2→3 as "(x, y) -> ..." pairs.
	 */
	public String toString()
	{
		String buf = "(" + x0 + ", " + y0 + ") -> ";
		buf += "(" + x1 + ", " + y1 + ") -> ";
		buf += "(" + x2 + ", " + y2 + ") -> ";
		buf += "(" + x3 + ", " + y3 + ")";
		return buf;
	}
}
