package com.obnolin.mapkit;

import fim.inMAP.Loadable;

/**
 * Receives gestures from MapGestureHandler. The boolean results are passed back to TouchDispatcher
 * as hit or recognized.
 */
interface MapGestureListener {
	
	/** 
	 * Called by the gesture detector on a single tap.
	 * @param x
	 * @param y
	 * @return
	 */
	boolean onSingleTap(float x, float y);
	
	/**
	 * Called by the gesture detector on a double tap.
	 * @return
	 */
	boolean onDoubleTap(float x, float y);
	
	/**
	 * Called by the gesture detector on a long press.
	 * @param x
	 * @param y
	 * @return
	 */
	boolean onLongPress(float x, float y);
	
	/**
	 * Called to start a fling animation.
	 * @param animation The fling animation to run.
	 */
	void startFling(Loadable animation);
	
	/**
	 * Called when the user begins touching the screen.
	 */
	void onTouchDown();
	
	/**
	 * Called when user has completely finished a two-finger zoom gesture.
	 */
	void onGestureFinished();
	
	/**
	 * Called when a one-finger release either started a fling (true) or did not (false).
	 */
	void setFlinging(boolean flinging);
}
