package com.obnolin.mapkit.layers;

import com.obnolin.mapkit.FIAnnotation;
import com.obnolin.mapkit.AbstractMapLayer;
import com.obnolin.mapkit.OffsetPoint;
import com.obnolin.mapkit.Point;

import fim.inMAP.ScaleUtil;
import fim.inMAP.Viewpoint;
import fim.projection.Projection;
import fim.rendering.CacheItem;
import fim.rendering.GraphicsContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import unnamed.LogFacade;
import unnamed.Platform;

/**
 * Point of interest layer drawing the same icon at the position of each
 * of its annotations.
 */
class PoiLayerImplementation extends AbstractMapLayer implements FIPoiLayer {

    // ---------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------

    // Visible points
    private Vector<PoiEntry> visiblePois = new Vector<PoiEntry>();
    /**
     * Guarded by this object's monitor. visiblePois holds the copy used for drawing and hit
     * testing, refreshed by syncPois when poisDirty is set.
     */
    private Vector<PoiEntry> pendingPois = new Vector<PoiEntry>();
    private boolean poisDirty = false;

    // Icon image and its size and center point
    private Object icon;
    /**
     * This is the hex form of the icon's hashCode, used as the cache key passed to
     * graphics.getItem.
     */
    private String iconKey;
    /**
     * offsetX and offsetY hold the full icon width and height. They start at 24x24 until loadIcon
     * finds the cached item, and halves of them are used as extents.
     */
    private OffsetPoint iconView = new OffsetPoint(24, 24);
    private boolean iconLoaded = false;

    private double minScale;
    private double maxScale;
    private double minWorldScale;
    private double maxWorldScale;
    /**
     * Cleared by the scale setters, so the next draw recomputes both world bounds with the current
     * density.
     */
    private boolean scaleFactorsValid = false;

    private boolean iconRotated;
    private double iconAngle;
    /**
     * Corner offsets are relative to the icon position. They are recomputed by updateCorners only
     * when the angle changes.
     */
    private int corner0X, corner0Y, corner1X, corner1Y,
                corner2X, corner2Y, corner3X, corner3Y;

    private AnnotationQueue sorter;
    private boolean simpleRendering;

    PoiLayerImplementation(Object icon) {

        this.icon = icon;
        // A null icon throws here, so the null checks on icon later never see null from this
        // constructor.
        iconKey = Integer.toHexString(icon.hashCode());

        // Initialise default for scale
        setMinScale(1.25e-05);
        setMaxScale(Double.MAX_VALUE);
        // With angle 0, iconRotated stays false and no corners are computed.
        setIconAngle(0.0);

        sorter = new AnnotationQueue();
        // Order 0 draws in list order. Any other order goes through the sorter.
        setRenderingOrder(0);
    }

    // ---------------------------------------------------------------
    // Support
    // ---------------------------------------------------------------
    private void loadIcon(GraphicsContext graphics) {
        if (!iconLoaded) {

            // The cache may not have the item yet, so loading is retried on each call until
            // getItem returns one. After that, the size is fixed.
            CacheItem p = graphics.getItem(iconKey, icon);
            if (p != null) {
                iconView.offsetX = p.getWidth();
                iconView.offsetY = p.getHeight();
                iconLoaded = true;
            }
        }
    }

    public void setRenderingOrder(int order) {
        simpleRendering = (order == 0);
        sorter.setSortMode(order);
    }

    public void setIgnoreIconCenterAdjustmentWhenSorting(boolean ignore) {
        sorter.setDescending(ignore);
    }

    public void setIconCenterPoint(Point iconCenterPoint) {
        iconView.point = iconCenterPoint;
    }

    // ---------------------------------------------------------------
    // POIs methods
    // ---------------------------------------------------------------
    public synchronized void removeAllPois() {
        pendingPois.removeAllElements();
        poisDirty = true;
    }

    public synchronized void addPoi(FIAnnotation anno) {
        // The same annotation can be added more than once and gets a separate entry each time.
        pendingPois.add(new PoiEntry(anno));
        poisDirty = true;
    }

    public synchronized void removePoi(FIAnnotation anno) {
        for (int i = 0; i < pendingPois.size(); i++) {
            // Compares annotations by identity and removes every matching entry. i-- re-checks the
            // shifted slot.
            if (pendingPois.elementAt(i).annotation == anno) {
                pendingPois.removeElementAt(i);
                i--;
            }
        }
        poisDirty = true;
    }

    public synchronized void addPois(FIAnnotation[] annos) {
        for (int i = 0; i < annos.length; i++) {
            addPoi(annos[i]);
        }
        poisDirty = true;
    }

    public synchronized void removePois(FIAnnotation[] annos) {
        for (int i = 0; i < annos.length; i++) {
            removePoi(annos[i]);
        }
        poisDirty = true;
    }

    /**
     * A snapshot of the current list, which includes entries that are off-screen.
     */
    public synchronized List<FIAnnotation> getPoiList() {
        List<FIAnnotation> list = new ArrayList<FIAnnotation>();
        for (int i = 0; i < pendingPois.size(); i++) {
            list.add(pendingPois.get(i).annotation);
        }
        return list;
    }

    // ---------------------------------------------------------------
    // Hit testing
    // ---------------------------------------------------------------
    public FIAnnotation objectAt(int ex, int ey, int wx, int wy, Viewpoint view, GraphicsContext graphics) {

        if (icon == null) {
            return null;
        }

        if (!isWithinScale(view.getScaleFactor())) {
            return null;
        }

        //  ensure the icon image is loaded
        loadIcon(graphics);

        int centerX = 0;
        int centerY = 0;
        if (iconView.point != null) {
            // This is the pixel distance from the icon's middle to its center point, divided by
            // pointSize. For a 24x24 icon with center point (12, 24), offsetx is 0 and offsety is
            // -12.
            int offsetx = iconView.offsetX/2 - iconView.point.x;
            int offsety = iconView.offsetY/2 - iconView.point.y;
            centerX = (int)(offsetx/pointSize);
            centerY = (int)(offsety/pointSize);
        }

        FIAnnotation selected = null;
        // Starts at Integer.MAX_VALUE, so any hit in range replaces it.
        double smallest = 0x7fffffff;
        for (int i = 0; i < visiblePois.size(); i++) {

            // Get a reference to the current point of interest
            PoiEntry entry = visiblePois.elementAt(i);
            // objectAt neither syncs nor projects entries. Until a draw has projected them, and
            // for POIs added since the last sync, nothing can be hit.
            if (!entry.projected) {
                continue;
            }

            // Convert to view coordinates
            int[] p = view.worldToView(entry.projectedX, entry.projectedY);
            int x = p[0] + centerX;
            int y = p[1] + centerY;

            // Compute the distance from an item in touch
            boolean hoffset = Math.abs(ex - x) < iconView.offsetX/2;
            // The hit box is half the icon size on each axis around the adjusted position. Among
            // entries in the box, the nearest by squared distance wins, and ties keep the earlier
            // entry.
            boolean voffset = Math.abs(ey - y) < iconView.offsetY/2;

            // Only consider items that are close enough to be hit
            if (!hoffset || !voffset) {
                continue;
            }

            // If it lies closer to the touch point than any previous item in touch
            double dx = ex - x;
            double dy = ey - y;
            double d = (dx * dx + dy * dy);
            if (d < smallest) {
                selected = entry.annotation;
                smallest = d;
            }
        }

        return selected;
    }

    // ---------------------------------------------------------------
    // Drawing
    // ---------------------------------------------------------------

    /**
     * Collect the list of visible POIs to display.
     */
    public int collectDrawables(Viewpoint view, GraphicsContext graphics,
            Projection project, AnnotationQueue sorter) {

        // Update the range of allowable scale factors
        updateScaleFactors();

        // Retrieve the graphics item for the icon image; nothing is collected without it.
        CacheItem p = graphics.getItem(iconKey, icon);
        // The item is fetched directly rather than through loadIcon, so iconView's size is not
        // updated on this path.
        if (p == null) {
            return 0;
        }

        if (!isWithinScale(view.getScaleFactor())) {
            return 0;
        }

        // Ensure the visible POI list is in sync with
        // the externally managed list
        syncPois();

        // Compute the offset of the POI (which is usually not in the centre)
        int centerX = 0;
        int centerY = 0;
        if (iconView.point != null) {
            int offsetx = iconView.offsetX/2 - iconView.point.x;
            int offsety = iconView.offsetY/2 - iconView.point.y;
            centerX = (int)(offsetx/pointSize);
            centerY = (int)(offsety/pointSize);
        }

        // Determine the alpha channel for all icons to be rendered.
        int alpha = computeAlpha(view.getScaleFactor());

        // Compute bounding box of visible region
        float[] bounds = computeViewBounds(view);

        // Iterate through the POI list
        int drawable = 0;
        for (int i = 0; i < visiblePois.size(); i++) {

            // Get a reference to the current point of interest
            PoiEntry entry = visiblePois.elementAt(i);

            // Compute projection as required.
            if (!entry.projected) {
                // The projection is cached in the entry. Entries survive syncs unchanged, so a
                // later projection change does not re-project existing POIs.
                entry.project(project);
            }

            // Determine if POI lies within the visible region of the map
            if (!isInBounds(entry, bounds)) {
                continue;
            }

            // Convert to view coordinates
            int[] p1 = view.worldToView(entry.projectedX, entry.projectedY);
            int viewX = p1[0];
            int viewY = p1[1];

            // Compute item offset from center
            int x = viewX + centerX;
            int y = viewY + centerY;

            // Now add the POI to the sorter
            if (iconRotated) {
                sorter.addQuad(x + corner0X, y + corner0Y, x + corner1X, y + corner1Y,
                        x + corner2X, y + corner2Y, x + corner3X, y + corner3Y,
                        alpha, p, entry.annotation, viewX, viewY);
            } else {
                sorter.addPoint(x, y, alpha, p, entry.annotation, viewX, viewY);
            }

            // One more point for the record
            drawable++;
        }

        // This counts only entries inside the widened view bounds.
        return drawable;
    }

    /**
     * Every annotation in the last synced list shares the same iconView. Annotations not in that
     * list get null.
     */
    public OffsetPoint iconForPoi(FIAnnotation poi) {
        for (int i=0; i<visiblePois.size(); ++i) {
            if (visiblePois.get(i).annotation==poi) {
                return iconView;
            }
        }

        return null;
    }

    /**
     * loadIcon must run first because the icon size feeds the center offset and bounds. syncPois
     * runs before either rendering path reads visiblePois.
     */
    public void render(Viewpoint view, GraphicsContext graphics, Projection project) {

        // Ensure the icon image is loaded
        loadIcon(graphics);

        // update the range of allowable scale factors
        updateScaleFactors();

        // Ensure the visible POI list is in sync with
        // the externally managed list
        syncPois();

        // Render - currently only two methods, both of which
        // can be refactored if required.
        if (simpleRendering) {
            renderSimple(view, graphics, project);
        } else {
            renderSorted(view, graphics, project);
        }
    }

    /**
     * Synchronise the visible POI list with the externally managed list.
     */
    private void syncPois() {
        // Same scheme as the polyline layer: an unlocked flag test, then a full copy under the
        // monitor.
        if (poisDirty) {
            synchronized (this) {
                visiblePois.removeAllElements();
                visiblePois.addAll(pendingPois);
                poisDirty = false;
            }
        }
    }

    private void renderSimple(Viewpoint view, GraphicsContext graphics, Projection project) {

        // Retrieve the graphics item for the icon image; nothing is drawn without it.
        CacheItem p = graphics.getItem(iconKey, icon);
        if (p == null) {
            return;
        }

        if (!isWithinScale(view.getScaleFactor())) {
            return;
        }

        // Compute the offset of the POI (which is usually not in the centre)
        int centerX = 0;
        int centerY = 0;
        if (iconView.point != null) {
            int offsetx = iconView.offsetX / 2 - iconView.point.x;
            int offsety = iconView.offsetY / 2 - iconView.point.y;
            centerX = (int)(offsetx/pointSize);
            centerY = (int)(offsety/pointSize);
        }

        // Set the alpha channel for all icons to be rendered.
        graphics.setIconAlpha(computeAlpha(view.getScaleFactor()));

        // Compute bounding box of visible region
        float[] bounds = computeViewBounds(view);

        // Iterate through the POI list
        for (int i = 0; i < visiblePois.size(); i++) {

            // Get a reference to the current point of interest
            PoiEntry entry = visiblePois.elementAt(i);

            // Compute projection as required.
            if (!entry.projected) {
                entry.project(project);
            }

            // Determine if POI lies within the visible region of the map
            if (!isInBounds(entry, bounds)) {
                continue;
            }

            // Convert to view coordinates
            int[] p1 = view.worldToView(entry.projectedX, entry.projectedY);
            int x = p1[0];
            int y = p1[1];

            // Compute item offset from center
            x += centerX;
            y += centerY;

            // Now draw the POI icon onto the map
            if (iconRotated) {
                graphics.drawItemTransformed(p, x + corner0X, y + corner0Y, x + corner1X, y + corner1Y,
                    x + corner2X, y + corner2Y, x + corner3X, y + corner3Y);
            } else {
                graphics.drawItem(p, x, y);
            }
        }
    }

    /**
     * World bounds of the view, widened by the icon's extent around its center point.
     */
    private float[] computeViewBounds(Viewpoint view) {
        // With no center point, dx and dy are 0. For a 24x24 icon the box is then widened by
        // 12/pointSize on every side, so icons straddling an edge are still drawn.
        float dx = 0.0f;
        float dy = 0.0f;
        if (iconView.point != null) {
        	dx = iconView.offsetX / 2 - iconView.point.x;
            dy = iconView.offsetY / 2 - iconView.point.y;
        }

        // Convert view extreme points into world coordinates
        float nx = dx - iconView.offsetX / 2;
        float ny = dy - iconView.offsetY / 2;
        float px = -dx + iconView.offsetX / 2;
        float py = -dy + iconView.offsetY / 2;

        float vx = px / pointSize;
        float vy = py / pointSize;
        float wx = nx / pointSize;
        float wy = ny / pointSize;

        vx += view.getWidth();
        vy += view.getHeight();

        // Convert to world
        float[] p0 = view.viewToWorld(wx, wy);
        float[] p1 = view.viewToWorld(vx, wy);
        float[] p2 = view.viewToWorld(vx, vy);
        float[] p3 = view.viewToWorld(wx, vy);

        // All four view corners are converted and their min and max taken, so a rotated view still
        // gets an enclosing world box.
        float[] xs = new float[] { p0[0], p1[0], p2[0], p3[0] };
        float[] ys = new float[] { p0[1], p1[1], p2[1], p3[1] };

        float[] bounds = new float[4];
        bounds[0] = Math.min(Math.min(xs[0], xs[1]), Math.min(xs[2], xs[3]));
        bounds[1] = Math.min(Math.min(ys[0], ys[1]), Math.min(ys[2], ys[3]));
        bounds[2] = Math.max(Math.max(xs[0], xs[1]), Math.max(xs[2], xs[3]));
        bounds[3] = Math.max(Math.max(ys[0], ys[1]), Math.max(ys[2], ys[3]));

        return bounds;
    }

    /**
     * Check to see if the specified entry lies within the bounds of the region being viewed.
     */
    private boolean isInBounds(PoiEntry entry, float[] bounds) {

        // Retrieve bounds
        float minx = bounds[0];
        float miny = bounds[1];
        float maxx = bounds[2];
        float maxy = bounds[3];

        boolean leftOutOfBounds = entry.projectedX < minx;
        // The bounds are half-open: a POI exactly on the max edge is treated as outside.
        boolean rightOutOfBounds = entry.projectedX >= maxx;
        boolean aboveOutOfBounds = entry.projectedY < miny;
        boolean belowOutOfBounds = entry.projectedY >= maxy;

        return !leftOutOfBounds && !rightOutOfBounds && !aboveOutOfBounds && !belowOutOfBounds;
    }

    private void renderSorted(Viewpoint view, GraphicsContext graphics, Projection project) {

        // The reset drops the previous frame's items so they are not drawn twice.
        sorter.reset();

        // Collect up the visible drawables
        collectDrawables(view, graphics, project, sorter);

        // Sort the item list for this layer
        sorter.sort();

        sorter.setCursor(0);
        while (sorter.hasNext()) {
            AnnotationQueue.Entry entry = sorter.next();
            graphics.setIconAlpha(entry.alpha);

            // Draw the POI icon onto the map
            if (!entry.isPoint) {
                graphics.drawItemTransformed(entry.icon, entry.corner1X, entry.corner1Y, entry.corner2X, entry.corner2Y,
                    entry.corner3X, entry.corner3Y, entry.corner4X, entry.corner4Y);
            } else {
                graphics.drawItem(entry.icon, entry.pointX, entry.pointY);
            }
        }
    }

    // ---------------------------------------------------------------
    // Scale and visibility methods
    // ---------------------------------------------------------------
    private void updateScaleFactors() {
        if (!scaleFactorsValid) {
            // Both bounds are recomputed from the density at draw time, not only at set time.
            minWorldScale = ScaleUtil.metresToScale(minScale, Platform.getDensity());
            maxWorldScale = ScaleUtil.metresToScale(maxScale, Platform.getDensity());
            LogFacade.log("SCALE_FACTORS updated scale factors with DPI " + Platform.getDensity());
            scaleFactorsValid = true;
        }
    }

    /**
     * Both bounds are inclusive.
     */
    private boolean isWithinScale(double wsf) {
        if (wsf < minWorldScale) {
            return false;
        }
        if (wsf > maxWorldScale) {
            return false;
        }

        return true;
    }

    // ---------------------------------------------------------------
    // Handling tap events
    // ---------------------------------------------------------------
    public OffsetPoint viewForAnnotation(FIAnnotation annotation) {
        return iconView;
    }

    /**
     * Specifies the minimum scale at which the points on the layer will be visible.
     *
     * @param minScale   New value of min scale
     */
    public void setMinScale(double minScale) {
        this.minScale = minScale;
        minWorldScale = ScaleUtil.metresToScale(minScale, Platform.getDensity());
        // Forces updateScaleFactors to recompute on the next draw.
        scaleFactorsValid = false;
   }

    /**
     * Specifies the maximum scale at which the points on the layer will be visible.
     *
     * @param maxScale   New value of max scale
     */
    public void setMaxScale(double maxScale) {
        this.maxScale = maxScale;
        maxWorldScale = ScaleUtil.metresToScale(maxScale, Platform.getDensity());
        scaleFactorsValid = false;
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

    private int computeAlpha(double scaleFactor) {
        double[] fade = new double[1];
        if (computeFade(fade, scaleFactor)) {
            // Inside the fade band alpha runs from 0 to 255. Everywhere else it is fully opaque.
            return (int) (fade[0] * 255.0);
        } else {
            return 255;
        }
    }

    /**
     * Determine the 'fade' value to use for the specified scale factor. Icons fade in
     * over a band just above the minimum scale.
     *
     * @return True if the scale factor lies within the fade band, false otherwise.
     */
    private boolean computeFade(double[] fade, double scaleFactor) {

        final double SCALE_FACTOR = 32768.0;
        double sf = scaleFactor / SCALE_FACTOR;
        double min = minWorldScale / SCALE_FACTOR;
        double max = maxWorldScale / SCALE_FACTOR;

        if (sf < min) {
            return false;
        }

        if (sf > max) {
            return false;
        }

        // The band spans min to 1.5 × min. At 1.25 × min, fade = 0.25/0.5 = 0.5, which gives alpha
        // 127. Dividing all three values by 32768 leaves the comparisons and the ratio unchanged.
        double threshold = 0.5 * min;
        if (sf > (threshold + min)) {
            return false;
        }

        fade[0] = (sf - min) / threshold;
        return true;
    }

    // ---------------------------------------------------------------
    // Angle and Rotation methods
    // ---------------------------------------------------------------
    public void setIconAngle(double angle) {

        // had any change taken place?
        boolean change = (Math.abs(iconAngle - ((Math.PI*2.0) - angle)) > 0.001);

        // set the 'rotated' flag and update the rotation angle
        iconRotated = (Math.abs(angle) > 0.001);
        // The stored angle is 2π minus the argument. An argument of 0 leaves the icon unrotated.
        iconAngle = (Math.PI*2.0) - angle;

        // update corner coordinates if the angle changes
        if ((iconRotated) && (change)) {
            // The corners use the icon size at the time of this call. A later loadIcon size change
            // does not recompute them.
            updateCorners();
        }
    }

    private void updateCorners() {
        if (icon == null) {
            return;
        }

        // icon dimensions - note these are divided by the scaling factor
        // so that they match up correctly with projection points.
        float w = iconView.offsetX / pointSize;
        float h = iconView.offsetY / pointSize;

        // trigonometric functions
        double cos = Math.cos(iconAngle);
        double sin = Math.sin(iconAngle);

        // compute the four points.
        double wCos = (-w / 2.0) * cos;
        double wSin = (-w / 2.0) * sin;
        double hCos = (-h / 2.0) * cos;
        double hSin = (-h / 2.0) * sin;
        double W2Cos = (w / 2.0) * cos;
        double W2Sin = (w / 2.0) * sin;
        double H2Cos = (h / 2.0) * cos;
        double H2Sin = (h / 2.0) * sin;
        // Each corner is (±w/2, ±h/2) rotated: x' = x·cos − y·sin, y' = y·cos + x·sin, truncated
        // toward zero. Corner 0 is (−w/2, h/2) and corner 2 is (w/2, −h/2).
        corner3X = (int) (wCos - hSin);
        corner3Y = (int) (hCos + wSin);
        corner2X = (int) (W2Cos - hSin);
        corner2Y = (int) (hCos + W2Sin);
        corner1X = (int) (W2Cos - H2Sin);
        corner1Y = (int) (H2Cos + W2Sin);
        corner0X = (int) (wCos - H2Sin);
        corner0Y = (int) (H2Cos + wSin);
    }

    // ---------------------------------------------------------------
    // POI Entry class
    // ---------------------------------------------------------------
    private class PoiEntry {

        /**
         * Projected world coordinates are truncated to int. They are only valid once projected is
         * true.
         */
        int projectedX;
        int projectedY;
        FIAnnotation annotation;
        boolean projected;

        PoiEntry(FIAnnotation anno) {
            annotation = anno;
            projected = false;
        }

        void project(Projection project) {
            project.fromLatLon(annotation.getPosition().latitude,
                    annotation.getPosition().longitude);
            projectedX = (int)project.x;
            projectedY = (int)project.y;
            projected = true;
        }
    }
}
