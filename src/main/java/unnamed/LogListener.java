package unnamed;

/**
 * Receives the engine's log messages; installed with LogFacade.setLogger.
 */
public interface LogListener {
	void onLog(String message);
}
