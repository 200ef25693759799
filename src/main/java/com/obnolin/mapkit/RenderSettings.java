package com.obnolin.mapkit;

/**
 * Rendering state kept by the gesture handler: whether the map is rendering, and the start time
 * and duration of the current animation in milliseconds.
 */
class RenderSettings {
	private boolean rendering;
	private long animationDuration;
	private long animationStart;

	boolean isRendering() {
		return rendering;
	}

	void setRendering(boolean rendering) {
		this.rendering = rendering;
	}

	long getAnimationDuration() {
		return animationDuration;
	}

	void setAnimationDuration(long duration) {
		this.animationDuration = duration;
	}

	long getAnimationStart() {
		return animationStart;
	}

	void setAnimationStart(long start) {
		this.animationStart = start;
	}
}
