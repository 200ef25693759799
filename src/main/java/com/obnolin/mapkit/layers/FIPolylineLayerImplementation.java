package com.obnolin.mapkit.layers;

import com.obnolin.mapkit.FIAnnotation;
import com.obnolin.mapkit.AbstractMapLayer;
import com.obnolin.mapkit.OffsetPoint;

import fim.inMAP.Viewpoint;
import fim.projection.Projection;
import fim.rendering.GraphicsContext;
import fim.rendering.Line;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import unnamed.LineGeometry;
import unnamed.Platform;

/**
 * Mutators only touch pendingPolylines under the monitor. render, objectAt and getPolylines copy
 * that list into polylines at their next sync, so edits show up only from then on.
 */
public class FIPolylineLayerImplementation extends AbstractMapLayer implements FIPolylineLayer {

    // ---------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------

    // Polylines that belong to the layer
    private volatile Vector<FIPolyline> polylines = new Vector<FIPolyline>();
    /**
     * Guarded by this object's monitor. It is only read or written inside synchronized code.
     */
    private Vector<FIPolyline> pendingPolylines = new Vector<FIPolyline>();

    /**
     * Set by every mutator and cleared once syncPolylines has copied the pending list.
     */
    private boolean pendingUpdate = false;

    // Lines to be rendered
    private Line line = new Line();
    private static final boolean[] defaultPattern = null;
    private float width;

    private boolean scaleLineWidthWhenZooming = true;

    /**
     * minScale and maxScale are map scales such as 1/80000. The world variants are the same bounds
     * converted by toScaleFactor at set time and compared with the view's scale factor.
     */
    private double minScale;
    private double maxScale;
    private double minWorldScale;
    private double maxWorldScale;

    /**
     * Package-private, so callers outside the package obtain instances from
     * Layers.getPolylineLayer. The density is read here through the setters.
     */
    FIPolylineLayerImplementation() {
        setMinScale(DEFAULT_MIN_SCALE);
        setMaxScale(MAX_SCALE_ALWAYS_VISIBLE);
        width = 4.0f;

        line.setStyle(-6250336, 16, (byte) 1, defaultPattern, true);
    }

    // ---------------------------------------------------------------
    // Polyline methods
    // ---------------------------------------------------------------
    public synchronized void removeAll() {
        // Only the pending list is cleared. Already-synced polylines are still drawn and hit until
        // the next sync.
        pendingPolylines.removeAllElements();
        pendingUpdate = true;
    }

    public synchronized void add(FIPolyline polyline) {
        pendingPolylines.add(polyline);
        pendingUpdate = true;
    }

    public synchronized void remove(FIPolyline polyline) {
        // Compares by identity and removes every occurrence. i-- re-checks the slot that the
        // removal shifted down.
        for (int i = 0; i < pendingPolylines.size(); i++) {
            if (pendingPolylines.elementAt(i) == polyline) {
                pendingPolylines.removeElementAt(i);
                i--;
            }
        }
        pendingUpdate = true;
    }

    /**
     * The nested add calls re-enter the same monitor. A null array throws before anything is
     * added.
     */
    public synchronized void add(FIPolyline[] polylines) {
        for (int i = 0; i < polylines.length; i++) {
            add(polylines[i]);
        }
        pendingUpdate = true;
    }

    public synchronized void remove(FIPolyline[] polylines) {
        for (int i = 0; i < polylines.length; i++) {
            remove(polylines[i]);
        }
        pendingUpdate = true;
    }

    /**
     * Returns a new list, so changes the caller makes to it do not affect the layer.
     */
    public List<FIPolyline> getPolylines() {
        syncPolylines();
        Vector<FIPolyline> polylines = this.polylines;
        List<FIPolyline> list = new ArrayList<FIPolyline>();
        for (int i = 0; i < polylines.size(); i++) {
            list.add(polylines.get(i));
        }
        return list;
    }

    // ---------------------------------------------------------------
    // Handling tap events
    // ---------------------------------------------------------------
    public OffsetPoint viewForAnnotation(FIAnnotation annotation) {
        // Polylines have no annotation view, so this is always null.
        return null;
    }

    // ---------------------------------------------------------------
    // Hit testing
    // ---------------------------------------------------------------
    public FIAnnotation objectAt(int ex, int ey, int wx, int wy,
            Viewpoint view, GraphicsContext graphics) {

        // nothing can be hit outside the visible scale range
        if (view.getScaleFactor() < minWorldScale) {
            return null;
        }

        if (view.getScaleFactor() > maxWorldScale) {
            return null;
        }

        // Hit testing reuses the drawn width, so the tap tolerance follows the zoom. It never
        // calls updateProjection, so it relies on the viewPoints left by the last render.
        line.width = computeLineWidth(view);

        // Ensure polyline vector is in sync
        syncPolylines();
        Vector<FIPolyline> polylines = this.polylines;

        // For each polyline to display
        for (int i = 0; i < polylines.size(); i++) {

            // Get a reference to the current polyline
            FIPolyline polyline = polylines.get(i);

            // only polylines lying in the view can be hit
            if (polyline.isInView(view)) {

                // viewPoints holds x,y pairs, with point n at [2n] and [2n+1]. A polyline with one
                // point has no segments and cannot be hit.
                int[] v0 = view.worldToView(polyline.viewPoints[0], polyline.viewPoints[1]);
                for (int n=1; n<polyline.getNumPoints(); n++) {

                    // Get next point in polyline and convert to view coordinates
                    int[] v1 = view.worldToView(polyline.viewPoints[n*2], polyline.viewPoints[n*2+1]);

                    // Compute the distance from an item in touch
                    boolean hit = LineGeometry.isWithinDistance(ex, ey,
                            v0[0], v0[1], v1[0], v1[1], line.width >> 2);
                    // The tolerance is line.width >> 2, a quarter of the drawn width, so 16 px
                    // gives 4 px. The first polyline in list order that is within reach wins, not
                    // the nearest.
                    if (hit) {
                        return polyline;
                    }

                    // New top point of poly line segment
                    v0 = v1;
                }
            }
        }

        // No items found
        return null;
    }

    // ---------------------------------------------------------------
    // Drawing
    // ---------------------------------------------------------------
    public void render(Viewpoint view, GraphicsContext graphics, Projection project) {

        // nothing is drawn outside the visible scale range
        if (view.getScaleFactor() < minWorldScale) {
            return;
        }

        if (view.getScaleFactor() > maxWorldScale) {
            return;
        }

        // the line width depends on the current zoom
        line.width = computeLineWidth(view);

        // **********************************************
        // go through the polylines stored in the layer
        // and determine which ones are visible (i.e.
        // will appear in the current scene). Each visible
        // object is rendered.
        // **********************************************

        // Ensure polyline vector is in sync
        syncPolylines();
        Vector<FIPolyline> polylines = this.polylines;

        // For each polyline to display
        for (int i = 0; i < polylines.size(); i++) {

            // Get a reference to the current polyline
            FIPolyline polyline = polylines.get(i);

            // update the polyline's projection
            polyline.updateProjection(project);

            // but it's not necessary to render the polyline if it's 'off-screen'
            if (polyline.isInView(view)) {

                // if we get here then the polyline lies either partially or completely
                // in the view window so it will be displayed...
                int[] v0 = view.worldToView(polyline.viewPoints[0], polyline.viewPoints[1]);
                // Segment n joins point n-1 to point n. v0 carries the previous converted point so
                // each point is converted only once.
                for (int n=1; n<polyline.getNumPoints(); n++) {

                    // Get next point in polyline and convert to view coordinates
                    int[] v1 = view.worldToView(polyline.viewPoints[n*2], polyline.viewPoints[n*2+1]);

                    // Create line structure
                    line.setCoordinates(v0[0], v0[1], v1[0], v1[1]);

                    // Draw line segment
                    graphics.drawLine(line);

                    // New top point of poly line segment
                    v0 = v1;
                }
            }
        }
    }

    /**
     * Compute the line width used to render the lines in the layer. This value
     * is dependent upon whether or not the line is automatically zoomable.
     */
    private int computeLineWidth(Viewpoint viewpoint) {

        // check for static lines
        if (!scaleLineWidthWhenZooming) {
            // Fixed width: 4.0 gives (int)16.0 = 16.
            return (int)(width*4.0);
        }

        // for zoomable lines, this requires that we do extra computation as required...
        // determine the maximum scale to use
        double minS = minScale;
        // The top of the taper band is capped at 0.0002. With the defaults, minS = 0.0000125, maxS
        // = 0.0002 and threshold = 0.0001875.
        double maxS = Math.min(maxScale, 0.0002);
        double threshold = maxS - minS;

        // the threshold could be less than or equal zero - in these cases
        // the line weight is treated as static.
        if (threshold <= 0.0) {
            // This happens when minScale is at or above min(maxScale, 0.0002). The width then
            // stays fixed instead of dividing by a non-positive range.
            return (int)(width*4.0);
        }

        // Determine the scale to start using the actual line weight - a quarter
        // of the way into the range above minS
        double regionStart = threshold*0.25 + minS;

        // this is a 'zoomable' line weight, so we need to obtain the current scale and
        // use that to calculate where the final line weight lies. If the scale is
        // below the minimum then no line is rendered
        double mapScale = toMapScale(viewpoint.getScaleFactor());
        // Below the minimum scale the width is 0.
        if (mapScale < minS) {
            return 0;
        }

        // if the map is zoomed in to or beyond the region start, then the
        // full width of the line is used
        if (mapScale >= regionStart) {
            return (int)(width*4.0);
        }

        // if we get here then the specified line weight must be scaled by between 0 and 100%
        // to obtain the final line width used to render the line.
        double range = regionStart - minS;
        double fromTop = regionStart - mapScale;
        // factor rises linearly from 0 at minS to 1 at regionStart. With the defaults, regionStart
        // = 0.000059375. At 0.0000359375 the factor is 0.5, so width 4.0 gives 8 px.
        double factor = 1.0 - fromTop/range;

        return (int)(factor*width*4.0);
    }

    // Polylines access is thread safe
    private void syncPolylines() {
        // The flag is tested without the lock. The copy replaces the whole list under the monitor,
        // so polylines matches the pending list as it stood at that moment.
        if (pendingUpdate) {
            synchronized (this) {
                this.polylines = new Vector<FIPolyline>(pendingPolylines);
                pendingUpdate = false;
            }
        }
    }

    // ---------------------------------------------------------------
    // Scale and visibility methods - as with the point layer, these
    // apply to the layer as a whole and not to individual polylines.
    // ---------------------------------------------------------------

    /**
     * Specifies the minimum scale at which the points on the layer will be visible.
     *
     * @param minScale   New value of min scale
     */
    public void setMinScale(double minScale) {
        this.minScale = minScale;
        // The world bound is computed immediately with the density current at call time.
        this.minWorldScale = toScaleFactor(this.minScale);
   }

    /**
     * Specifies the maximum scale at which the points on the layer will be visible.
     *
     * @param maxScale   New value of max scale
     */
    public void setMaxScale(double maxScale) {
        this.maxScale = maxScale;
        this.maxWorldScale = toScaleFactor(this.maxScale);
    }

    /**
     * Specifies the minimum scale at which the points on the layer will be visible.
     *
     * @return           Current value of min scale
     */
    public double getMinScale() {
        return minScale;
    }

    /**
     * Specifies the maximum scale at which the points on the layer will be visible.
     *
     * @return           Current value of max scale
     */
    public double getMaxScale() {
        return maxScale;
    }

    /**
     * Convert the specified transform scale factor to a map scale.
     *
     * @param scaleFactor  The transform scale factor
     * @return             The map scale
     */
    static private double toMapScale(double scaleFactor) {
        // This is the inverse of toScaleFactor, dividing by the same product. 39.370078740157474
        // is the number of inches in a metre.
        return scaleFactor / (Platform.getDensity() * 39.370078740157474 * 32768.0);
    }

    /**
     * Convert the specified map scale to a transform scale factor.
     *
     * @param ms         The map scale (e.g. 1/25000)
     * @return           The transform scale factor
     */
    static private double toScaleFactor(double ms) {
        // With density 1, a map scale of 1/80000 gives about 1290078.74 / 80000 ≈ 16.13.
        return Platform.getDensity() * 39.370078740157474 * 32768.0 * ms;
    }

    public void setColor(int color) {
        line.color = color;
    }
    public int getColor() {
        return line.color;
    }

    /**
     * Any value other than Round or Butt, including null, stores code 3.
     */
    public void setEndStyle(FILineEndStyle endStyle) {
        if (endStyle == FILineEndStyle.FILineEndStyleRound) {
            line.endStyle = 1;
        } else if (endStyle == FILineEndStyle.FILineEndStyleButt) {
            line.endStyle = 2;
        } else {
            line.endStyle = 3;
        }
    }

    public FILineEndStyle getEndStyle() {
        if (line.endStyle == 1) {
            return FILineEndStyle.FILineEndStyleRound;
        } else if (line.endStyle == 2) {
            return FILineEndStyle.FILineEndStyleButt;
        } else {
            return FILineEndStyle.FILineEndStyleNone;
        }
    }

    public void setPattern(boolean[] pattern) {
        // The array is held by reference on the shared Line.
        line.pattern = pattern;
    }
    public boolean[] getPattern() {
        return line.pattern;
    }

    public void setWidth(float weight) {
        // The new width takes effect at the next render or hit test, when computeLineWidth runs
        // again.
        this.width = weight;
    }
    public float getWidth() {
        return width;
    }

    public void setScaleLineWidthWhenZooming(boolean scaleLineWidthWhenZooming) {
        this.scaleLineWidthWhenZooming = scaleLineWidthWhenZooming;
    }
    public boolean getScaleLineWidthWhenZooming() {
        return this.scaleLineWidthWhenZooming;
    }
}
