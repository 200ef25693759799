package fim.inMAP;

/**
 * An exception that is thrown if map data can't be decoded correctly.
 */
public class MapDataException extends Exception {
	/**
	 * No data in stream.
	 */
	public static final int NO_DATA = 0;

	/**
	 * Stream doesn't contain the correct format identifer.
	 */
	public static final int FORMAT_IDENTIFIER_MISSING = 1;

	/**
	 * Stream ended unexpectedly.
	 */
	public static final int STREAM_ENDED_UNEXPECTEDLY = 2;

	/**
	 * Unexpected data format.
	 */
	public static final int UNEXPECTED_DATA_FORMAT = 3;

	/**
	 * Protocol versions do not match.
	 */
	public static final int PROTOCOL_VERSION_MISMATCH = 4;

	/**
	 * Data versions do not match.
	 */
	public static final int DATA_VERSION_MISMATCH = 5;

	/**
	 * Indexed by error code, so the order must match the constants 0 to 5.
	 */
	private static final String[] MESSAGES = { "No data in InputStream",
			"Format identifier is missing",
			"InputStream ended unexpectedly", "Unexpected data format",
			"Protocol version mismatch", "Data version mismatch" };

	private int errorCode;

	private String details;

	public MapDataException(int errCode, String describe) {
		errorCode = errCode;
		details = describe;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public MapDataException(int errCode) {
		errorCode = errCode;
	}

	@Override
	public String toString() {
		String result;
		// Codes outside 0 to 5 fall back to the details alone, which are null when the
		// one-argument constructor was used.
		if (0 <= errorCode && errorCode < MESSAGES.length) {
			result = MESSAGES[errorCode];
			if (details != null) {
				// Details follow with no space, e.g. "Data version mismatch(…)".
				result += '(' + details + ')';
			}
		} else {
			result = details;
		}

		return result;
	}
}
