package fim.rendering;

/**
 * A filled triangle in screen coordinates, with an ARGB colour and an anti-aliased edge flag.
 */
public class Triangle
{
	public int x0, y0, x1, y1, x2, y2;
	public int color;
	public boolean softEdge;

	public Triangle(int x0, int y0, int x1, int y1, int x2, int y2)
	{
		this.x0 = x0; this.y0 = y0;
		this.x1 = x1; this.y1 = y1;
		this.x2 = x2; this.y2 = y2;
	}

	public void setFill(int color, boolean softEdge)
	{
		this.color = color;
		this.softEdge = softEdge;
	}
}
