/*
 * Memoizes one DashPathEffect per on/off pattern in a singly linked list of DashPattern2 nodes,
 * searched linearly from the newest. A miss builds a new node and pushes it at the head, so the
 * next request for that pattern finds it.
 */
package unnamed;

import android.graphics.DashPathEffect;

class DashPatternCache {
	private DashPattern2 head;

	public DashPatternCache() {
		head = null;
	}
	
	DashPathEffect getEffect(boolean[] param, int param2) {
		DashPattern2 data = findPattern(param, param2);
		return (data != null?data.effect:addPattern(param, param2).effect);
	}
	
	private DashPattern2 addPattern(boolean[] param, int param2) {
		// The cache keeps its own copy of the first param2 entries, so it still matches correctly
		// if the caller later refills the same array.
		boolean[] array = copyPattern(param, param2);
		DashPattern2 pattern2 = new DashPattern2(array, param2);
		pattern2.next = head;
		head = pattern2;
		return pattern2;
	}

	private boolean[] copyPattern(boolean[] param1, int param2) {
		boolean[] param3 = new boolean[param2];
		for (int i = 0; i < param2; ++i) {
			param3[i] = param1[i];
		}
		return param3;
	}

	private DashPattern2 findPattern(final boolean[] p_pattern, final int p_length) {
		for (DashPattern2 p = head; p != null; p = p.next) {
			if (p.matches(p_pattern, p_length)) {
				return p;
			}
		}
		return null;
	}
}
