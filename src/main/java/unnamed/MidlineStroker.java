package unnamed;

/**
 * Gives control over the balance line
 *
 */
public class MidlineStroker extends PathBuilder {
	
	/** Used as a mid axis for the control */
	private float midY;
	
	/**
	 * Constructor...
	 */
	public MidlineStroker(TouchDispatcher newOwner) {
		super(newOwner);
	}
	
	/**
	 * Sets the reference mid axis from the two points.
	 */
    @Override
    public void setReference(float x0, float y0, float x1, float y1) {
    	// Only the y values are kept. The x coordinates never affect this control.
    	midY = (y0 + y1) / 2.0f;
    }
    
    @Override
    public float relativeError(float x0, float y0, float x1, float y1, float width, float height) {
    	final float avg1 = (y0 + y1) / 2.0f;
    	// The error is the shift of the mid axis as a percentage of height.
    	final float err = 100.0f * Math.abs(avg1 - midY) / height;
    	return err;
    }
    
    @Override
    public void start(float x0, float y0, float x1, float y1) {
    	// Callbacks receive the current mid y, not its offset from midY.
    	owner.onTiltStart((y0 + y1) / 2.0f);
    }
    
    @Override
    public void update(float x0, float y0, float x1, float y1) {
    	owner.onTiltMove((y0 + y1) / 2.0f);
    }
    
    @Override
    public void end(float x0, float y0, float x1, float y1) {
    	owner.onTiltEnd((y0 + y1) / 2.0f);
    }
}
