/*
 * Runs one Loadable animation frame by frame on the Platform's delayed-task queue. start begins it
 * and schedules the first tick. Each tick passes the running animation to callback.onMapEvent and
 * reschedules itself, and once the animation stops running, stop cancels it, clears it and fires
 * firePositionSettled. The animation field is read and written only in synchronized methods, so
 * ticks and outside calls to start or stop take turns.
 */
package com.obnolin.mapkit;

import fim.inMAP.Loadable;
import unnamed.Platform;

class FrameAnimator {

    private FasterMapView2 callback;

    public enum AnimationType {FIAnimationTypeLinear, FIAnimationTypeFadeInFadeOut}

    private Loadable animation = null;

    FrameAnimator(FasterMapView2 callback) {
        this.callback = callback;
    }

    synchronized boolean isAnimating() {
        return animation != null && animation.isRunning();
    }

    synchronized void start (Loadable next) {
        animation = next;
        animation.begin();
        // The first frame's delay is measured from this time, so it must be set before the task is
        // posted.
        lastFrameTime = System.currentTimeMillis();
        Platform.postDelayed(frameTask, 1L);
    }

    synchronized void stop() {
        if(animation != null) {
            animation.cancel();
            animation = null;
            // Fires only when an animation was present, so a second stop call does not settle the
            // position again.
            callback.firePositionSettled();
        }
    }

    private Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    /**
     * A tick that finds no animation does nothing and posts no further task, which ends the loop.
     */
    private synchronized void tick() {
        if(animation != null && animation.isRunning()) {
            callback.onMapEvent(animation);
            Platform.postDelayed(frameTask, computeDelay());
        } else if(animation != null) {
            stop();
        }
    }

    private long lastFrameTime;
    // Aims at a frame every 16 ms, waiting at least 1 ms
    private long computeDelay() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastFrameTime;
        long targetMillis = 16;
        long delay = Math.max(1L, targetMillis - elapsed);
        // Stored as the time the next frame is due, not the current time. For example, with 10 ms
        // elapsed the delay is 6, and with 20 ms elapsed it is 1.
        lastFrameTime = now + delay;
        return delay;
    }
}
