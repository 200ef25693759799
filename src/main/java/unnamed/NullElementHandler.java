package unnamed;

/**
 * Every callback has an empty body, so an instance can go wherever an ElementHandler is required
 * and discards all events; subclasses override only what they need.
 */
public class NullElementHandler implements ElementHandler {
	@Override
	public void onIndex (int value) {
	}
	@Override
	public void onIndexData (int value, Object data) {
		
	}
	@Override
	public void onObject(Object ob) {
	}
	@Override
	public void onPair (Object v1, Object v2) {
		
	}
	@Override
	public void onFlag(boolean flag) {
	}
	@Override
	public void onFlagData(boolean flag, Object data) {
		
	}
	@Override
	public void onArrays (double[] p, Object[] t, float[] w, Object[] l) {
	}
	@Override
	public void onArraysData (double[] p, Object[] t, float[] w, Object[] l, Object data) {
	}
	@Override
	public void onCount(int value ) {
	}
	
	@Override
	public void onCountData(int value, Object data) {
	
	}
	
	@Override
	public void onValue(Object o){
		
	}
	
	@Override
	public void onEnd () {
	}
}
