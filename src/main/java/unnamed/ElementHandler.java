package unnamed;

/**
 * Most callbacks come in pairs, the second taking a trailing data argument; onEnd takes nothing.
 */
public interface ElementHandler {
	void onIndex (int value);
	void onIndexData (int value, Object data);
	void onObject(Object o);
	void onPair (Object o1, Object o2);
	void onFlag(boolean flag);
	void onFlagData(boolean flag, Object data);
	void onArrays (double[] p, Object[] t, float[] w, Object[] l);
	void onArraysData (double[] p, Object[] t, float[] w, Object[] l, Object data);
	void onCount(int value);
	void onCountData(int value, Object data);
	void onValue(Object o);
	void onEnd ();
}
