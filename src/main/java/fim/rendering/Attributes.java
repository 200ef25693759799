/*
 * Plain holder for a color and soft-edge and italic flags. It is passed with a PointBuffer to
 * fillPolygon and with a Renderer to drawWith.
 */
package fim.rendering;

public class Attributes
{
	public int color;
	public boolean softEdge;
	public boolean italic;

	public Attributes(int color, boolean softEdge, boolean italic)
	{
		super();
		this.color = color;
		this.softEdge = softEdge;
		this.italic = italic;
	}
}
