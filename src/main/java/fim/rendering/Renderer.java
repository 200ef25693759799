/*
 * Receives point data through render. GraphicsContext.getRenderer returns one, and drawWith pairs
 * one with Attributes.
 */
package fim.rendering;

public interface Renderer
{
	public void clear();

	public void render(PointBuffer data);
}
