/*
 * Abstract base that holds a TouchDispatcher owner and an enabled flag, which is true on
 * construction and can be toggled by callers; subclasses supply relativeError and the
 * setReference, start, update and end callbacks, each given two points.
 */
package unnamed;

/**
 * API for using high-level geometry APIs in the platform toolkit to build
 * path-like structures.
 */
public abstract class PathBuilder {
	protected TouchDispatcher owner; 
	private boolean enabled;
	
	public PathBuilder(TouchDispatcher owner) {
		this.owner = owner;
		enabled = true;
	}
	
	public void setEnabled(boolean b) {
		enabled = b;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public abstract float relativeError(float x0, float y0, float x1, float y1, float width, float height);
	public abstract void setReference(float x0, float y0, float x1, float y1);
	public abstract void start(float x0, float y0, float x1, float y1);
	public abstract void update(float x0, float y0, float x1, float y1);
	public abstract void end(float x0, float y0, float x1, float y1);
}
