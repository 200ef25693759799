/*
 * Style settings for a label. The anchor value, one of the ANCHOR_ constants, tells LabelLayout
 * which corner or edge midpoint sits on the label position. height becomes the box height, and
 * tilt is in degrees, clamped to ±30 during layout.
 */
package fim.rendering;

public class LabelStyle
{
	public static int ANCHOR_NONE = 0, ANCHOR_FIRST = 1, ANCHOR_FIRST_MID = 2, ANCHOR_SECOND = 3, ANCHOR_SECOND_MID = 4, ANCHOR_THIRD = 5, ANCHOR_FOURTH = 6, ANCHOR_FOURTH_MID = 7, ANCHOR_THIRD_MID = 8;

	public int anchor;
	public int scaleX;
	public int invertedColor;

	public boolean shadowed;
	public boolean outlined;
	public boolean hasOutline;
	public boolean hidden;
	public int outlineColor;

	public float tilt;

	public Font font;
	public int color;
	public int height;

	public LabelStyle(Font font, int color, int height)
	{

		// 1 << 15 is 32768, which is 1.0 when read with the 1 << 15 fixed-point scale that Line
		// uses.
		scaleX = 1 << 15;
		this.font = font;
		this.color = color;
		this.height = height;
		anchor = ANCHOR_NONE;
	}
}
