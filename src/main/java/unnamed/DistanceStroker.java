package unnamed;

/**
 * Gives control of distance to touch
 *
 */
public class DistanceStroker extends PathBuilder {
	
	/** used as a reference for zooming data */
	private float referenceLength;
	
	/**
	 * Constructor...
	 */
	public DistanceStroker(TouchDispatcher newOwner) {
		super(newOwner);
		referenceLength = 1.0f;
	}
	
	/**
	 * Sets the reference distance between the two points.
	 */
    @Override
    public void setReference(float x0, float y0, float x1, float y1) {
    	// Zoom and pinch factors are ratios to this distance. Before the first call they are
    	// ratios to 1.0. Two equal points make later ratios infinite or NaN instead of throwing.
    	referenceLength = distance(x0, y0, x1, y1);
    }
    
    /**
     * Returns the relative error by comparing the distance between the two points 
     * to the distance set by the setReference method. 
     */
    @Override
    public float relativeError(float x0, float y0, float x1, float y1, float width, float height) {
    	final float d = distance(x0, y0, x1, y1);
    	// The error is a percentage of width. A zero width yields infinity or NaN in float
    	// arithmetic, not an exception.
    	final float err = 100.0f * Math.abs(d - referenceLength) / width;
    	return err;
    }
    
    @Override
    public void start(float x0, float y0, float x1, float y1) {
    	owner.onPinchStart(x0, y0, x1, y1);
    }
    
    @Override
    public void update(float x0, float y0, float x1, float y1) {
    	final float zoom = distance(x0, y0, x1, y1) / referenceLength;
    	owner.onPinchMove(x0, y0, x1, y1, zoom);
    }
    
    @Override
    public void end(float x0, float y0, float x1, float y1) {
    	final float pinch = distance(x0, y0, x1, y1) / referenceLength;
    	owner.onPinchEnd(x0, y0, x1, y1, pinch);
    }
    
    private static final float distance(float x0, float y0, float x1, float y1) {
    	return (float) Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));
    }
    
   

}
