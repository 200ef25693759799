package com.obnolin.mapkit;

/**
 * Listener for Map tile opening and errors
 */
public interface FIMapTileReadListener {
	/**
	 * One callback for each stage or outcome of reading a tile.
	 */
	void notifyTileReadStarted();
	void notifyTileReadCompleted();
	void notifyTileReadFailed();
}
