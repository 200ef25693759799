package unnamed;

/**
 * Every method is abstract; setLayer pairs an int layer with the ElementHandler passed in.
 */
public interface RenderSink {
	public abstract void accept(Object object );
	public abstract void addPoint(double x, double y, double z);
	public abstract void acceptArray(double[] pattern, int cindex, Object list);
	public abstract void setLayer(int layer, ElementHandler handler);
	public abstract void begin();
	public abstract void end();
	public abstract void flush();
}
