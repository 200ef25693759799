/*
 * Keeps a set of polygons drawn in one shared color, only between a minimum and a maximum scale.
 * Edits go to pendingPolygons and set listChanged. syncPolygons, called by render, objectAt and
 * getPolygons, disposes the native paths of the live polygons and replaces the live list with the
 * pending one. render reprojects each polygon, skips those whose bounds miss the view, and fills
 * the rest through one of three drawing paths. objectAt returns the first visible polygon that
 * contains the tapped point.
 */
package com.obnolin.mapkit.layers;

import com.obnolin.mapkit.FIAnnotation;
import com.obnolin.mapkit.AbstractMapLayer;
import com.obnolin.mapkit.OffsetPoint;

import fim.inMAP.Viewpoint;
import fim.projection.Projection;
import fim.rendering.GraphicsContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import unnamed.AreaDrawer;
import unnamed.AreaRenderer2;
import unnamed.LineGeometry;
import unnamed.Platform;

public class FIPolygonLayerImplementation extends AbstractMapLayer implements
		FIPolygonLayer {

	/**
	 * minScaleView/maxScaleView are the limits converted by scaleToScaleFactor, so they compare
	 * directly with view.getScaleFactor().
	 */
	private double minScale, maxScale;
	private double minScaleView, maxScaleView;

	private Vector<FIPolygon> polygons = new Vector<FIPolygon>();
	private Vector<FIPolygon> pendingPolygons = new Vector<FIPolygon>();
	private boolean listChanged = false;
	/**
	 * ARGB color shared by every polygon in the layer.
	 */
	private int color;

	private boolean useFadingWhenZooming = true;

	/**
	 * polygonRenderer and plainRenderer are used by render only when the graphics context cannot
	 * draw meshes.
	 */
	private AreaDrawer polygonRenderer = new AreaDrawer();
	private AreaRenderer2 plainRenderer = new AreaRenderer2();

	/**
	 * Creates a new polygon layer
	 */
	FIPolygonLayerImplementation() {
		setMinScale(FIPolygonLayer.DEFAULT_MIN_SCALE);
		setMaxScale(FIPolygonLayer.DEFAULT_MAX_SCALE);

		color = 0xffa0a0a0;
	}

	@Override
	public void layerWasRemovedFromMap() {
		// Frees the native paths of live polygons when the layer leaves the map; polygons still
		// only in the pending list are not touched.
		releaseAllNativeResources();
	}

	public synchronized void releaseAllNativeResources() {
		for (int i = 0; i < polygons.size(); ++i) {
			FIPolygon polygon = polygons.get(i);
			polygon.releaseRenderable();
		}
	}

	@Override
    public synchronized void removeAll() {
        pendingPolygons.removeAllElements();
        listChanged = true;
    }

	@Override
    public synchronized void add(FIPolygon polygon) {
        pendingPolygons.add(polygon);
        listChanged = true;
    }

    @Override
	public synchronized void remove(FIPolygon polygon) {
        // Walks backwards so that removing an element does not shift the ones still to be checked.
        // It removes every entry that is the same object (==), so a polygon added twice is removed
        // completely.
        for(int i = pendingPolygons.size() - 1; i >= 0; i --) {
        	if(pendingPolygons.elementAt(i) == polygon) {
        		pendingPolygons.removeElementAt(i);
        	}
        }
        listChanged = true;
    }

    @Override
	public synchronized void add(FIPolygon[] polygons) {
        for(int i = 0; i < polygons.length; i ++) {
            add(polygons[i]);
        }
        listChanged = true;
    }

    @Override
	public synchronized void remove(FIPolygon[] polygons) {
        for(int i = 0; i < polygons.length; i ++) {
            remove(polygons[i]);
        }
        listChanged = true;
    }

    @Override
	public synchronized List<FIPolygon> getPolygons() {
        // Syncs first and then returns a new ArrayList, so callers can change it without changing
        // the layer.
        syncPolygons();
        ArrayList<FIPolygon> polysList = new ArrayList<FIPolygon>();
        for(int i = 0; i < polygons.size(); i ++) {
            polysList.add(polygons.get(i));
        }

        return polysList;
    }

    @Override
	public OffsetPoint viewForAnnotation(FIAnnotation annotation) {
        return null;
    }

	@Override
	public FIAnnotation objectAt(int viewX, int viewY, int worldX, int worldY,
			Viewpoint view, GraphicsContext graphics) {
        if (view.getScaleFactor() < minScaleView)
            return null;
        if (view.getScaleFactor() > maxScaleView)
            return null;

        syncPolygons();
        // Returns the first hit in list order. The cheap bounds test, using bounds from the last
        // updateProjection in render, skips the point-in-polygon test for polygons off screen.
        for(int i = 0; i < polygons.size(); i++) {
        	FIPolygon poly = polygons.get(i);
        	if (!poly.isInView(view))
        		continue;
        	// Vertices are converted from world to view coordinates on each call and then tested
        	// against the tap position viewX/viewY.
        	int[][] points = poly.toViewCoordinates(view);
        	boolean didTouch = LineGeometry.isPointInPolygon(points[0], points[1],
        			poly.getNumPoints(), viewX, viewY);
        	if (didTouch) {
        		return poly;
        	}
        }

        return null;
    }

	@Override
	public synchronized void render(Viewpoint view, GraphicsContext graphics,
			Projection proj) {

        if ((view.getScaleFactor() < minScaleView) ||
        	(view.getScaleFactor() > maxScaleView)) {
        	return;
        }

        syncPolygons();
        for (int i = 0; i < polygons.size(); i ++) {
        	FIPolygon poly = polygons.get(i);
        	// Must run before isInView, because it recomputes the bounds that the test uses.
        	poly.updateProjection(proj);

        	if (!poly.isInView(view)) {
            	continue;
            }

        	// Three paths: meshes when supported, otherwise polygon filling when the context can fill
        	// polygons, otherwise plain mesh drawing. All three use the same faded color.
        	if (graphics.supportsMeshes()) {
        		// getRenderable builds the native path on first use after a sync has released it.
        		graphics.fillTriangleList(poly.getRenderable(graphics),
                                fadedColor(view));
        	} else if (graphics.canFillPolygons()) {
                polygonRenderer.drawPolygon(poly.mesh, graphics, view,
                		fadedColor(view));
            } else {
                plainRenderer.drawPolygon(poly.mesh, graphics, view,
                		fadedColor(view));
            }
        }
	}

    private int fadedColor(Viewpoint view)
    {
        if (!this.useFadingWhenZooming) {
            return this.color;
        }

        /* Determine fading from color alpha value */

        double minScale = this.minScale;
        // Same fading as in the circle layer. With minScale 0.00002 and the cap at 0.0001, the
        // range is 0.00008, visible50 is 0.00004 and opaque50Range is 0.00002. At scale 0.000035,
        // alpha is 1 - 0.25 = 0.75.
        double maxScale = Math.min(this.maxScale, 0.0001);

        double scaleRange = maxScale - minScale;
        if (scaleRange <= 0) {
            return this.color;
        }

        double visible50 = (scaleRange * 0.25) + minScale;
        double opaque50Range = visible50 - minScale;

        double scale = scaleFactorToScale(view.getScaleFactor());
        if (scale < minScale) {
        	return 0; // totally transparent
        } else if (scale >= visible50) {
            return this.color;
		} else {
			double alpha = 1.0 - ((visible50 - scale) / opaque50Range);
			return scaleAlpha(this.color, alpha);
		}
    }

	static final int scaleAlpha(int color, double alpha) {
		// Scales only the alpha byte and keeps RGB. For 0xffa0a0a0 with alpha 0.5, a becomes 127
		// after the int cast truncates, giving 0x7fa0a0a0. FICircleLayerImplementation also calls
		// this.
		int a = (color >> 24) & 0xff;
		int r = (color >> 16) & 0xff;
		int g = (color >> 8) & 0xff;
		int b = (color >> 0) & 0xff;
		a = (int) (a * alpha);
		return (a << 24) | (r << 16) | (g << 8) | (b << 0);
	}

    private void syncPolygons() {
        if(listChanged) {
            synchronized (this) {
                while(!polygons.isEmpty()) {
                	FIPolygon poly = polygons.get(0);
                	// Each old polygon's native path is disposed before the list is refilled, so
                	// polygons that stay get a new renderable on the next render.
                	poly.releaseRenderable();
                    polygons.remove(0);
                }

                polygons.addAll(pendingPolygons);
                listChanged = false;
            }
        }
    }

	@Override
    public void setMinScale(double scale) {
        minScale = scale;
        minScaleView = scaleToScaleFactor(scale);
    }

	@Override
    public void setMaxScale(double scale) {
        maxScale = scale;
        maxScaleView = scaleToScaleFactor(scale);
    }

	@Override
    public double getMinScale() {
        return minScale;
    }

	@Override
    public double getMaxScale() {
        return maxScale;
    }

    // METHODS DUPLICATED
    // 	once in FIPolygonLayerImplementation,
    //  once in FICircleLayerImplementation
    // ATTENTION, keep them in sync.

	private static double scaleFactorToScale(double scaleFactor) {
		// Inverse of scaleToScaleFactor: dividing by the same density-based product undoes its
		// multiplication.
		return (scaleFactor / (Platform
				.getDensity() * 39.370078740157474d * 32768.0d));
	}

	private static double scaleToScaleFactor(double scale) {
		return (Platform.getDensity() * 39.370078740157474d
				* 32768.0d * scale);
	}

    @Override
    public void setColor(int c) {
        color = c;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public void setUseFadingWhenZooming(boolean useFadingWhenZooming) {
        this.useFadingWhenZooming = useFadingWhenZooming;
    }

    @Override
    public boolean getUseFadingWhenZooming() {
        return useFadingWhenZooming;
    }
}
