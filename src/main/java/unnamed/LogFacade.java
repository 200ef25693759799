/*
 * Forwards log strings to the static listener, dropping them while none is set.
 */
package unnamed;

public final class LogFacade {
	private static LogListener logger;
	
	public static void log(String s) {
		if (logger != null) logger.onLog(s);
	}
	
	public static void setLogger(LogListener l) {
		logger = l;
	}
}
