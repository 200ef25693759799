/*
 * Implements every ElementHandler callback as an empty method, so it can be passed wherever a
 * handler is required but nothing should happen, and subclasses can override only the callbacks
 * they need.
 */
package unnamed;

public class NullElementHandler implements ElementHandler {
	@Override
	public void begin (int value) {
	}
	@Override
	public void beginData (int value, Object data) {
		
	}
	@Override
	public void vertex(Object ob) {
	}
	@Override
	public void vertexData (Object v1, Object v2) {
		
	}
	@Override
	public void edgeFlag(boolean flag) {
	}
	@Override
	public void edgeFlagData(boolean flag, Object data) {
		
	}
	@Override
	public void combine (double[] p, Object[] t, float[] w, Object[] l) {
	}
	@Override
	public void combineData (double[] p, Object[] t, float[] w, Object[] l, Object data) {
	}
	@Override
	public void error(int value ) {
	}
	
	@Override
	public void errorData(int value, Object data) {
	
	}
	
	@Override
	public void endData(Object o){
		
	}
	
	@Override
	public void end () {
	}
}
