/*
 * Keeps a set of circles that are drawn on the map only between a minimum and a maximum scale. Add
 * and remove calls edit a pending list and set listChanged. syncCircles runs at the start of
 * render, objectAt and getCircleList, and copies the whole pending list into the live list. render
 * projects each live circle, converts it to screen coordinates and draws it with a color faded by
 * zoom.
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

import unnamed.Platform;

public class FICircleLayerImplementation extends AbstractMapLayer implements
		FICircleLayer {
	/**
	 * minScale/maxScale keep the scales as given; minScaleView/maxScaleView hold the same limits
	 * after scaleToScaleFactor, so they compare directly with view.getScaleFactor().
	 */
	private double minScale, maxScale;
	private double minScaleView, maxScaleView;

	private Vector<FICircle> circles = new Vector<FICircle>();
	/**
	 * Every add and remove call edits this list. circles is rebuilt from it only in syncCircles,
	 * so changes show up at the next render, hit test or getCircleList.
	 */
	private Vector<FICircle> pendingCircles = new Vector<FICircle>();
	private boolean listChanged = false;

	private boolean useFadingWhenZooming = true;

	/**
	 * Creates a new circle layer
	 */
	public FICircleLayerImplementation() {
		setMinScale(FICircleLayer.DEFAULT_MIN_SCALE);
		setMaxScale(FICircleLayer.DEFAULT_MAX_SCALE);
	}

	@Override
	public void removeAllCircles() {
		pendingCircles.removeAllElements();
		listChanged = true;
	}

	@Override
	public void addCircle(FICircle circle) {
		pendingCircles.add(circle);
		listChanged = true;
	}

	@Override
	public void removeCircle(FICircle circle) {
		// Vector.remove drops only the first element equal to circle, so a circle that was added
		// twice stays in the list once.
		pendingCircles.remove(circle);
		listChanged = true;
	}

	@Override
	public void addCircles(FICircle[] circles) {
		for (FICircle circle : circles) {
			addCircle(circle);
		}
	}

	@Override
	public void removeCircles(FICircle[] circles) {
		for (FICircle circle : circles) {
			removeCircle(circle);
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

	@Override
	public OffsetPoint viewForAnnotation(FIAnnotation annotation) {
		return null;
	}

	@Override
	public synchronized List<FICircle> getCircleList() {
		// Syncs first and then returns a new ArrayList, so callers can change the result without
		// changing the layer.
		syncCircles();
		ArrayList<FICircle> circlesList = new ArrayList<FICircle>();
		for (FICircle c : circles) {
			circlesList.add(c);
		}

		return circlesList;
	}

	@Override
	public FIAnnotation objectAt(int viewX, int viewY, int worldX, int worldY,
			Viewpoint view, GraphicsContext graphics) {
		// Outside the scale range nothing can be hit, which matches render hiding the circles
		// there.
		if (view.getScaleFactor() < minScaleView)
			return null;
		if (view.getScaleFactor() > maxScaleView)
			return null;

		syncCircles();
		for (FICircle circle : this.circles) {
			if (circle.isInView(view)) {
				return circle;
			}
		}

		return null;
	}

	@Override
	public synchronized void render(Viewpoint view, GraphicsContext graphics,
			Projection proj) {
		if (view.getScaleFactor() < minScaleView)
			return;
		if (view.getScaleFactor() > maxScaleView)
			return;

		syncCircles();

		int[] screen = new int[3];

		for (FICircle circle : circles) {
			circle.updateProjection(proj);

			// The projected y is negated before translation, the same flip FIPolygon applies when
			// it builds its mesh; only screen[0] and screen[1] are read.
			view.translateAbsoluteCoordinates(
					circle.projectedX, -circle.projectedY, screen);

			int x = screen[0], y = screen[1];

			int color = fadedColor(view, circle.color);
			// For example, a radius of 100 at scale factor 16384 is drawn with radius 50.
			graphics.drawCircle(x, y, circle.radius
					* (float) view.getScaleFactor() / 32768f, color);
		}
	}

	/**
	 * Fading spans the lowest quarter of the range, with the top of the range capped at 0.0001.
	 * With minScale 0.0000125 the range is 0.0000875, visible50 is 0.000034375 and opaque50Range
	 * is 0.000021875. At scale 0.0000234375, alpha is 1 - 0.5 = 0.5, which turns 0xffa0a0a0 into
	 * 0x7fa0a0a0. At or above visible50, or when the range is not positive, the color is
	 * unchanged.
	 */
	private int fadedColor(Viewpoint view, int color) {
		if (useFadingWhenZooming) {
			/* Determine fading from color alpha value */

			double minScale = this.minScale;
			double maxScale = Math.min(this.maxScale, 0.0001);

			double scaleRange = maxScale - minScale;
			if (scaleRange > 0) {
				double visible50 = (scaleRange * 0.25) + minScale;
				double opaque50Range = visible50 - minScale;

				double scale = scaleFactorToScale(view.getScaleFactor());
				if (scale < minScale) {
					color = 0; // totally transparent
				} else if (scale >= visible50) {
					// fully visible, keep the color as it is
				} else {
					double alpha = 1.0 - ((visible50 - scale) / opaque50Range);
					color = FIPolygonLayerImplementation.scaleAlpha(color, alpha);
				}
			}
		}
		return color;
	}
	
	/** Updates the actual circle list from the pending list.
	 */
	private void syncCircles() {
		// listChanged is tested before the lock is taken. Under the lock the live list is emptied,
		// refilled with every pending circle, and then the flag is cleared.
		if (listChanged) {
			synchronized (this) {
				while (!circles.isEmpty()) {
					circles.remove(0);
				}
				circles.addAll(pendingCircles);
				listChanged = false;
			}
		}
	}
	
	// METHOD DUPLICATED
	// Between FICircleLayerImplementation & FIPolygonLayerImplementation
	
	private static double scaleFactorToScale(double scaleFactor) {
		// The two conversions are inverses: one divides by the product of Platform.getDensity()
		// and two constants, and the other multiplies by the same product.
		return (scaleFactor / (Platform.getDensity() * 39.370078740157474d * 32768.0d));
	}

	private static double scaleToScaleFactor(double scale) {
		return (Platform.getDensity() * 39.370078740157474d * 32768.0d * scale);
	}

	/**
	 * Setting this to true displays the circles progressively lighter as the
	 * viewer zooms out. To turn off this effect, set it to false.
	 * 
	 * @param useFadingWhenZooming
	 */
	public void setUseFadingWhenZooming(boolean useFadingWhenZooming) {
		this.useFadingWhenZooming = useFadingWhenZooming;
	}

	/**
	 * If useFadingWhenZooming is true, then circles become lighter as the
	 * viewer zooms out.
	 * 
	 * @return true if the zoom fading effect is being used
	 */
	public boolean getUseFadingWhenZooming() {
		return useFadingWhenZooming;
	}
}
