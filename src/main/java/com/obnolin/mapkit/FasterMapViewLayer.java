/*
 * Declares the contract for a map layer: an integer rendering priority that can be read and set,
 * plus shared priority values and scale bounds.
 */
package com.obnolin.mapkit;

public interface FasterMapViewLayer {
    public static final int PRIORITY_MIN = Integer.MIN_VALUE;
    /**
     * The text pair sits one either side of Integer.MAX_VALUE / 3 (715827882), numerically below
     * the 3D-area pair around Integer.MAX_VALUE / 2 (1073741823).
     */
    public static final int PRIORITY_BEFORE_TEXT = Integer.MAX_VALUE / 3 - 1;
    public static final int PRIORITY_BEFORE_3D_AREAS = Integer.MAX_VALUE / 2 - 1;
    public static final int PRIORITY_AFTER_3D_AREAS = Integer.MAX_VALUE / 2 + 1;
    public static final int PRIORITY_AFTER_TEXT = Integer.MAX_VALUE / 3 + 1;
    public static final int PRIORITY_MAX = Integer.MAX_VALUE;

    public static final double MIN_SCALE_ALWAYS_VISIBLE = 0.0;
    public static final double MAX_SCALE_ALWAYS_VISIBLE = Double.MAX_VALUE;

    public int getRenderingPriority();
    public void setRenderingPriority(int priority);
}
