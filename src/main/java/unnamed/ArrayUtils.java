package unnamed;

/**
 * convenience class for operations on arrays
 * 
 *
 */
public final class ArrayUtils {
	
	/**
	 * Expands the given set of integers with the given amount of extra indices
	 * @param originals original values
	 * @param extraSize extra indices
	 * @return expanded array
	 */
	public static int[] expandInts(int[] originals, int extraSize) {
		// extraSize must not be negative. A shorter result makes arraycopy throw, and a negative
		// total makes the allocation throw.
		final int[] retval = new int[originals.length + extraSize];
		System.arraycopy(originals, 0, retval, 0, originals.length);
		return retval;
	}
	
	/**
	 * Expands the given set of booleans with the given amount of extra indices
	 * @param originals original values
	 * @param extraSize extra indices
	 * @return expanded array
	 */
	public static boolean[] expandBooleans(boolean[] originals, int extraSize) {
		final boolean[] retval = new boolean[originals.length + extraSize];
		System.arraycopy(originals, 0, retval, 0, originals.length);
		return retval;
	}
	
	/**
	 * Expands the given set of longs with the given amount of extra indices
	 * @param originals original values
	 * @param extraSize extra indices
	 * @return expanded array
	 */
	public static long[] expandLongs(long[] originals, int extraSize) {
		final long[] retval = new long[originals.length + extraSize];
		System.arraycopy(originals, 0, retval, 0, originals.length);
		return retval;
	}
	
	/**
	 * Expands the given set of strings with the given amount of extra indices
	 * @param originals original values
	 * @param extraSize extra indices
	 * @return expanded array
	 */
	public static String[] expandStrings(String[] originals, int extraSize) {
		// Only the references are copied, not the strings.
		final String[] retval = new String[originals.length + extraSize];
		System.arraycopy(originals, 0, retval, 0, originals.length);
		return retval;
	}
	
	/**
	 * Expands the given set of shorts with the given amount of extra indices
	 * @param originals original values
	 * @param extraSize extra indices
	 * @return expanded array
	 */
	public static short[] expandShorts(short[] originals, int extraSize) {
		final short[] retval = new short[originals.length + extraSize];
		System.arraycopy(originals, 0, retval, 0, originals.length);
		return retval;
	}
	
	/**
	 * Sorts an array of integers into growing order
	 * @param values integers to be sorted
	 * @param length number of elements in values to be sorted
	 */
	public static void sortInts(int[] values, int length) {
		// simple insertion sort
		for (int i = 0; i < length; i++) {
			// This is a stable insertion sort over the first length elements only, with cost
			// growing with the square of length. A length above values.length throws.
			for (int j = i; j > 0 && values[j] < values[j - 1]; j--) {
				final int temp = values[j];
				values[j] = values[j - 1];
				values[j - 1] = temp;
			}
		}
	}

}
