package fim.inMAP;

import fim.projection.Projection;
import fim.rendering.GraphicsContext;

/**
 * Rendered with the current view, context and projection; getPriority supplies the order key.
 */
public interface Renderable extends Comparable<Renderable>{

	/**
	 * Render command
	 */
	public void render(Viewpoint view, GraphicsContext renderer, Projection proj);
	
	/**
	 * Get object priority for sort order
	 */
	public int getPriority();
}
