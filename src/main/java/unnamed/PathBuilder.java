package unnamed;

/**
 * API for using high-level geometry APIs in the platform toolkit to build
 * path-like structures.
 */
public abstract class PathBuilder {
	protected TouchDispatcher owner; 
	private boolean visible;
	
	public PathBuilder(TouchDispatcher owner) {
		this.owner = owner;
		visible = true;
	}
	
	/**
	 * Only stores the flag, which starts out true.
	 */
	public void setVisible(boolean b) {
		visible = b;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public abstract float distanceTo(float x0, float x1, float y0, float y1, float x, float y);
	public abstract void moveTo(float x, float y, float zLevel, float id);
	public abstract void lineTo(float x, float y, float zLevel, float id);
	public abstract void quadTo(float controlX, float controlY, float toX, float toY);
	public abstract void cubicTo(float controlX0, float controlY0, float x, float y);
}
