/*
 * Mutable label record holding characters, size, position, fixed-point angle and style. set lets
 * one instance be reused for another label. measureWidth delegates to style.font, so the style and
 * its font must both be set before LabelLayout.layout runs.
 */
package fim.rendering;

public class TextItem
{
	public char[] text;
	public int x, y;
	public int angle;
	public LabelStyle style;
	public int size;
	/**
	 * set does not touch this flag, so a reused item keeps its previous value until the flag is
	 * assigned directly.
	 */
	public boolean upsideDown = false;

	public TextItem(char[] text, int size, int x, int y, int angle, LabelStyle style)
	{
		set(text, size, x, y, angle, style);
	}

	public void set(char[] text, int size, int x, int y, int angle, LabelStyle style)
	{
		this.text = text;
		this.size = size;
		this.x = x;
		this.y = y;
		this.angle = angle;
		this.style = style;
	}

	public int measureWidth()
	{
		return style.font.measure(this);
	}
}
