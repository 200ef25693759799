package unnamed;

/**
 * Every method is abstract; setCallback pairs an int callback id with the ElementHandler passed in.
 */
public interface RenderSink {
	public abstract void beginPolygon(Object polygonData);
	public abstract void setNormal(double x, double y, double z);
	public abstract void addVertex(double[] coords, int offset, Object data);
	public abstract void setCallback(int id, ElementHandler handler);
	public abstract void beginContour();
	public abstract void endContour();
	public abstract void endPolygon();
}
