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
    public void moveTo(float x0, float y0, float x1, float y1) {
    	// Only the y values are kept. The x coordinates never affect this control.
    	midY = (y0 + y1) / 2.0f;
    }
    
    @Override
    public float distanceTo(float x0, float y0, float x1, float y1, float dist, float length) {
    	final float avg1 = (y0 + y1) / 2.0f;
    	// The error is the shift of the mid axis as a percentage of length.
    	final float err = 100.0f * Math.abs(avg1 - midY) / length;
    	return err;
    }
    
    @Override
    public void lineTo(float x0, float y0, float x1, float y1) {
    	// Callbacks receive the current mid y, not its offset from midY.
    	owner.onScale((y0 + y1) / 2.0f);
    }
    
    @Override
    public void quadTo(float x0, float y0, float x1, float y1) {
    	owner.onRotate((y0 + y1) / 2.0f);
    }
    
    @Override
    public void cubicTo(float x0, float y0, float x1, float y1) {
    	owner.onRelease((y0 + y1) / 2.0f);
    }
}
