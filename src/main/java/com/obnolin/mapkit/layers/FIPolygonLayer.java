package com.obnolin.mapkit.layers;

import com.obnolin.mapkit.FasterMapViewLayer;

import java.util.List;

/**
 * A layer of FIPolygon objects drawn in one layer-wide ARGB color, optionally faded as the view
 * zooms out. Polygons carry no color of their own.
 */
public interface FIPolygonLayer extends FasterMapViewLayer {
	/**
	 * 0.0000125 is a 1:80,000 scale, the same default as the circle and POI layers. Below it
	 * polygons are not drawn.
	 */
	public final static double DEFAULT_MIN_SCALE = 0.0000125;
    /**
     * Effectively unbounded, so by default polygons are never hidden for being zoomed in too far.
     */
    public final static double DEFAULT_MAX_SCALE = Double.MAX_VALUE;

    /**
     * Adds a new polygon to the layer. The polygon is passed as parameter.
     */
    public void add(FIPolygon polygon);

    /**
     * Add multiple polygons at once.
     * 
     * @param polygons
     */
    public void add(FIPolygon[] polygons);

    /**
     * Removes all polygons from the layer.
     */
    public void removeAll();

    /**
     * Removes an existing polygon. The polygon is passed as parameter.
     */
    public void remove(FIPolygon polygon);

    /**
     * Removes multiple polygons at once.
     */
    public void remove(FIPolygon[] polygons);

    /**
     * This defines the minimum scale at which polygons shall be shown.
     */
    public void setMinScale(double minScale);

    /**
     * This defines the maximum scale at which polygons shall be shown.
     */
    public void setMaxScale(double maxScale);

    /**
     * This returns the minimum scale at which polygons will be shown.
     */
    public double getMinScale();

    /**
     * This returns the maximum scale at which polygons will be shown.
     */
    public double getMaxScale();

    /**
     * Defines the color for all polygons in this layer.
     * 
     * @param argb
     *            A 4-byte integer (alpha, red, green, blue), with one byte
     *            representing each channel.
     */
    public void setColor(int argb);

    /**
     * Gets the color for polygons in this layer.
     * 
     * @return A 4-byte integer (alpha, red, green, blue) , with one byte
     *         representing each channel.
     */
    public int getColor();

    /**
     * Returns a list of all polygons currently stored in the layer.
     */
    public List<FIPolygon> getPolygons();

    /**
     * Setting this to true displays the polygons progressively lighter as the
     * viewer zooms out. To turn off this effect, set it to false.
     * 
     * @param useFadingWhenZooming
     */
    public void setUseFadingWhenZooming(boolean useFadingWhenZooming);

    /**
     * If useFadingWhenZooming is true, then polygons become lighter as the
     * viewer zooms out.
     * 
     * @return true if the zoom fading effect is being used
     */
    public boolean getUseFadingWhenZooming();
}
