package unnamed;

import android.graphics.DashPathEffect;

class DashPattern2 {
	boolean[] pattern;
	int length;
	DashPathEffect effect;
	DashPattern2 next;
	
	// builds the dash intervals from the on/off pattern of the given length
	public DashPattern2(boolean[] param, int p_length) {
		effect = null;
		this.pattern = param;
		length = p_length;
		float intervals[] = new float[p_length];
		float array[] = null;
		float array3[] = null;
		String pat = "";
		// p_length must be at least 1.
		boolean lastPattern = param[0];
		int numPatternDiffs = 1;
		int c2 = 0;
		// count the lengths of the runs of equal values
		for (int i = 1; i < p_length; ++i) {
			if (param[i]) {
				pat += "*";
			}
			else {
				pat += "_";
			}
			if (param[i] != lastPattern) {
				if (!lastPattern) {
					lastPattern = true;
				}
				else {
					lastPattern = false;
				}
				intervals[c2++] = (float)numPatternDiffs;
				numPatternDiffs = 1;
			}
			else {
				++numPatternDiffs;
			}
		}
		if (numPatternDiffs > 0) {
			intervals[c2++] = (float)numPatternDiffs;
		}
		// DashPathEffect needs an even interval count, so an odd count drops the last run. E.g.
		// on, on, off, on gives runs 2, 1, 1, then {2, 1}.
		if ((c2 & 0x1) == 0x1) {
			--c2;
		}
		array = new float[c2];
		String result = "";
		for (int j = 0; j < c2; ++j) {
			result = result + intervals[j] + ", ";
			array[j] = intervals[j];
		}
		if (!param[0]) {
			// a pattern that starts off gets its intervals rotated so the leading off run comes last
			array3 = new float[array.length];
			for (int src = 1, k = 0; k < array.length; ++src, ++k) {
				array3[k] = array[src % array.length];
			}
		}
		else {
			array3 = array;
		}
		effect = new DashPathEffect(array3, 0.0f);
		return;
	}
	
	boolean matches(boolean[] p_pattern, int p_length) {
		if (length != p_length) {
			return false;
		}
		for (int i = 0; i < p_length; ++i) {
			if (pattern[i] != p_pattern[i]) {
				return false;
			}
		}
		return true;
	}
}
