/*
 * Line segment stored in one of two forms, tracked by validity flags. setLine gives a start point
 * with a fixed-point angle and length, and setCoordinates gives two end points.
 * calculateAlfaLength and calculateXyXy derive the missing form and mark both valid, and
 * reverseDirection flips whichever forms are valid. The style fields carry color, a single width
 * or a start/end pair, end style, dash pattern, soft edge and an optional arrow head.
 */
package fim.rendering;

import unnamed.FixedMath;
import unnamed.LineGeometry;

public class Line
{
	//rendering width
	public int width;
	/**
	 * Used only while isMultiWidthLine is true. setStyle clears that flag, so setMultiWidth must
	 * be called after setStyle.
	 */
	public int startWidth, endWidth;

	public boolean isMultiWidthLine = false;
	public static final int WIDTH_PRECISION = 2;

	//types of line endings
	public static final byte ENDSTYLE_ROUND = 0x01;
	public static final byte ENDSTYLE_SQUARE = 0x02;
	public static final byte ENDSTYLE_NONE = 0x03;

	//point (angle to point X,Y + length)
	public int alfa; // fixed-point angle in radians, scaled by 1 << 15
	/**
	 * Scaled by 1 << 15, as the >> 15 in calculateXyXy shows.
	 */
	public int sinAlfa, cosAlfa; //precalculated sine and cosine of the angle (integers)
	public int length;
	public int x0, y0;
	public int x1, y1;
	/**
	 * At least one flag must be true before the derive methods are used, because each derives one
	 * form from the other.
	 */
	public boolean alfaLengthValid = false;
	public boolean xyxyValid = false;

	//style
	public int color;
	public byte endStyle; //round, square, none
	public boolean[] pattern;
	public boolean softEdge;
	public boolean triangularEnd;
	public int triangleWidth, triangleHeight;

	public Line()
	{
	}

	public void setMultiWidth(int startWidth, int endWidth)
	{
		this.startWidth = startWidth;
		this.endWidth = endWidth;
		this.isMultiWidthLine = true;
	}

	/**
	 * The end point x1, y1 is stale after this call until calculateXyXy runs.
	 */
	public void setLine(int x, int y, int alfa, int length)
	{
		xyxyValid = false;
		alfaLengthValid = true;
		this.x0 = x;
		this.y0 = y;
		this.alfa = alfa;
		this.length = length;
		sinAlfa = FixedMath.sin(alfa);
		cosAlfa = FixedMath.cos(alfa);
	}

	/**
	 * alfa, length and the sine and cosine are stale after this call until calculateAlfaLength
	 * runs.
	 */
	public void setCoordinates(int x0, int y0, int x1, int y1)
	{
		xyxyValid = true;
		alfaLengthValid = false;
		this.x0 = x0;
		this.y0 = y0;
		this.x1 = x1;
		this.y1 = y1;
	}

	/**
	 * Static scratch array shared by all Line instances and read straight after computeDirection
	 * fills it.
	 */
	private static final int buffer[] = new int[2];

	public void calculateAlfaLength()
	{
		alfaLengthValid = true;
		xyxyValid = true;

		// buffer receives the angle first, then the length.
		LineGeometry.computeDirection(x0, y0, x1, y1, buffer);
		alfa = buffer[0];
		length = buffer[1];
		sinAlfa = FixedMath.sin(alfa);
		cosAlfa = FixedMath.cos(alfa);
	}

	public void calculateXyXy()
	{
		alfaLengthValid = true;
		xyxyValid = true;
		// round the fixed-point (1 << 15) products to integers
		x1 = (length * cosAlfa + 16384) >> 15;
		y1 = (length * sinAlfa + 16384) >> 15;
		x1 = x0 + x1;
		// The sine term is subtracted, so a positive angle points toward smaller y.
		y1 = y0 - y1;
	}

	public void setStyle(int color, int width, byte endStyle, boolean[] pattern, boolean softEdge)
	{
		this.color = color;
		this.width = width;
		this.endStyle = endStyle;
		this.pattern = pattern;
		this.softEdge = softEdge;
		this.isMultiWidthLine = false;
	}

	public void setEndArrow(int width, int height)
	{
		this.triangularEnd = true;
		this.triangleWidth = width;
		this.triangleHeight = height;
	}

	public String toString()
	{
		String buf;

		// Derives any missing form before printing, so calling toString changes the line's state.
		if (!alfaLengthValid && !xyxyValid)
			buf = "line with no valid data";
		else
		{
			if (!alfaLengthValid)
				calculateAlfaLength();
			if (!xyxyValid)
				calculateXyXy();

			buf = x0 + ", " + y0 + " -> " + x1 + ", " + y1;
			buf = buf + " through alfa " + alfa + " and length " + length;
			if (isMultiWidthLine)
			{
				buf = buf + " width from " + startWidth + " to " + endWidth;
			}
			else
			{
				buf = buf + " width " + width;
			}
			if (pattern != null)
			{
				buf = buf + " pattern: ";
				for (int i = 0; i < pattern.length; i++)
				{
					buf = buf + pattern[i] + ", ";
				}
			}
		}

		return buf;
	}

	/**
	 * With only the angle form valid, the start moves to the far end and the angle turns by π.
	 * With only end points valid, the points swap. With both valid, the angle turns and the points
	 * swap, which keeps the two forms consistent.
	 */
	public void reverseDirection()
	{
		if (alfaLengthValid)
		{
			// when both end points are known, the swap below moves the start point
			if (!xyxyValid)
			{
				// These shifts floor the fixed-point offsets and do not add the rounding term that
				// calculateXyXy uses.
				int dx = (length * cosAlfa) >> 15;
				int dy = (length * sinAlfa) >> 15;
				x0 += dx;
				y0 -= dy;
			}
			alfa += FixedMath.PI;
			alfa = FixedMath.normalizeAngle(alfa);
			cosAlfa = FixedMath.cos(alfa);
			sinAlfa = FixedMath.sin(alfa);
		}
		if (xyxyValid)
		{
			int tmp = x0;
			x0 = x1;
			x1 = tmp;
			tmp = y0;
			y0 = y1;
			y1 = tmp;
		}
	}
}
