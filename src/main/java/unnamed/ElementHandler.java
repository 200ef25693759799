package unnamed;

/**
 * Most callbacks come in pairs, the second taking a trailing data argument; end takes nothing.
 */
public interface ElementHandler {
	void begin (int value);
	void beginData (int value, Object data);
	void vertex(Object o);
	void vertexData (Object o1, Object o2);
	void edgeFlag(boolean flag);
	void edgeFlagData(boolean flag, Object data);
	void combine (double[] p, Object[] t, float[] w, Object[] l);
	void combineData (double[] p, Object[] t, float[] w, Object[] l, Object data);
	void error(int value);
	void errorData(int value, Object data);
	void endData(Object o);
	void end ();
}
