package com.obnolin.mapkit.layers;

import com.obnolin.mapkit.FasterMapViewLayer;

import java.util.List;

/**
 * A map layer of polylines. The scale limits apply to the layer as a whole, not to single
 * polylines, and gate both drawing and hit testing.
 */
public interface FIPolylineLayer extends FasterMapViewLayer {

    /**
     * This is the largest double, so used as the upper scale bound it effectively never hides the
     * layer.
     */
    public static final double MAX_SCALE_ALWAYS_VISIBLE = Double.MAX_VALUE;
    public static final double MIN_SCALE_ALWAYS_VISIBLE = 0.0;
    /**
     * This is a map scale of 1/80000 = 0.0000125. Below it the layer is neither drawn nor hit, and
     * zoomable line widths taper from here.
     */
    public static final double DEFAULT_MIN_SCALE = 1.0/80000.0;
    public static final double DEFAULT_MAX_SCALE = Double.MAX_VALUE;

    /**
     * Add a polyline and display it
     */
    public abstract void add(FIPolyline polyline);

    /**
     * Add multiple polylines and display them
     */
    public abstract void add(FIPolyline[] polyline);

    /**
     * Remove all polylines from the layer
     */
    public abstract void removeAll();

    /**
     * Remove a polyline from the layer
     */
    public abstract void remove(FIPolyline polyline);

    /**
     * Remove multiple polylines from the layer
     */
    public abstract void remove(FIPolyline[] polyline);

    /**
     * Get a list of polylines still in the polyline layer
     */
    public abstract List<FIPolyline> getPolylines();

    /**
     * Specifies the maximum scale at which the points on the layer will be visible.
     *
     * @return           Current value of max scale
     */
    public abstract double getMaxScale();

    /**
     * Specifies the maximum scale at which the points on the layer will be visible.
     *
     * @param maxScale   New value of max scale
     */
    public abstract void setMaxScale(double maxScale);

    /**
     * Specifies the minimum scale at which the points on the layer will be visible.
     *
     * @return           Current value of min scale
     */
    public abstract double getMinScale();

    /**
     * Specifies the minimum scale at which the points on the layer will be visible.
     *
     * @param minScale   New value of min scale
     */
    public abstract void setMinScale(double minScale);

    /**
     * The implementation stores Round as code 1, Butt as 2 and None as 3. Any stored code other
     * than 1 or 2 reads back as None.
     */
    public static enum FILineEndStyle {
        FILineEndStyleNone,
        FILineEndStyleRound,
        FILineEndStyleButt
    }

    public abstract void setColor(int color);
    public abstract int getColor();

    public abstract void setEndStyle(FILineEndStyle endStyle);
    public abstract FILineEndStyle getEndStyle();

    /**
     * Set an array of booleans used to represent on/off lengths of a pattern.
     *
     * @param pattern    an array of booleans specifying a pattern
     */
    public abstract void setPattern(boolean[] pattern);
    /**
     * Returns whatever array was last handed to setPattern, not a copy made by this layer.
     */
    public abstract boolean[] getPattern();

    /**
     * Set the base line width. This is a factor to be multiplied by 4 to determine
     * an 'effective' line width specified in pixels. Once rendered the value of actual line
     * width used for the boundary depends on whether or not the line weight is manually or
     * automatically scaled when the map is zoomed.
     */
    public abstract void setWidth(float weight);
    /**
     * This is a factor, not pixels. The effective width is width*4 truncated to int, so the
     * default 4.0 gives 16 px.
     */
    public abstract float getWidth();

    /**
     * When false, every zoom uses width*4. When true, the width shrinks linearly toward 0 near the
     * minimum scale.
     */
    public abstract void setScaleLineWidthWhenZooming(boolean scaleLineWidthWhenZooming);
    public abstract boolean getScaleLineWidthWhenZooming();
}
