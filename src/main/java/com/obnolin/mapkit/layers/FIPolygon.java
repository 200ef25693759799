/*
 * A filled polygon annotation stored as interleaved latitude/longitude pairs. setPoints copies the
 * points and drops the cached projection. The next updateProjection projects the points to integer
 * world coordinates, builds a fill mesh with y negated, and computes a projected bounding box and
 * a lat/lon center. getRenderable turns the mesh into a native path on first use and caches it
 * until releaseRenderable disposes it.
 */
package com.obnolin.mapkit.layers;

import com.obnolin.mapkit.FIAnnotation;
import com.obnolin.mapkit.GeoPoint;

import fim.inMAP.Viewpoint;
import fim.projection.Projection;
import fim.rendering.GraphicsContext;
import fim.rendering.Path2;

import unnamed.MeshBuilder;
import unnamed.PolygonGeometry;
import unnamed.Rect2;
import unnamed.Ring;

public class FIPolygon extends FIAnnotation {

	private int numPoints = 0;
	/**
	 * Layout is [lat0, lon0, lat1, lon1, ...]; the array starts with room for 1000 points and only
	 * grows.
	 */
	private double[] latLons = new double[2 * 1000];
	private Projection projection = null;

	/**
	 * Projected coordinates in the same interleaved layout; updateProjection fills them, and
	 * buildMesh, computeBounds and toViewCoordinates read them.
	 */
	int[] viewPoints = new int[2 * 1000];

	private String title = null;

	private Rect2 bounds = null;
	private GeoPoint position = null;

	PolygonGeometry mesh = null;

	private Path2 cachedRenderable = null;

	public void setPoints(double[] pts, int numPoints) {
		// Fewer than two points clears the polygon, including title and position, instead of
		// copying. Otherwise pts must hold at least 2 * numPoints values.
		if (numPoints < 2) {
			reset();
		} else {
			allocatePoints(numPoints);
			System.arraycopy(pts, 0, this.latLons, 0, 2 * numPoints);
			projection = null;
		}
	}

	Path2 getRenderable(GraphicsContext ctx) {
		// Built once from the current mesh; returns null until updateProjection has produced a
		// mesh.
		if (cachedRenderable == null && mesh != null && mesh.mesh != null) {
			cachedRenderable = MeshBuilder.buildFillMesh(
					new PolygonGeometry[] {mesh}, ctx);
		}
		return cachedRenderable;
	}

	/** Release any cached native rendering objects. Reassigns cachedRenderable
	 * to null, so that it may be safely reassigned with a new renderable.
	 */
	void releaseRenderable() {
		if (cachedRenderable != null) {
			cachedRenderable.dispose();
		}
		cachedRenderable = null;
	}
	
	private void reset() {
		numPoints = 0;
		projection = null;
		title = null;
		position = null;
		bounds = null;
	}

	private void allocatePoints(int numPoints) {
		this.numPoints = numPoints;

		// Arrays are replaced only when too small, so a shorter point set reuses them and entries
		// past 2 * numPoints are ignored.
		if (latLons.length < 2 * numPoints) {
			latLons = new double[2 * numPoints];
		}
		if (viewPoints.length < 2 * numPoints) {
			viewPoints = new int[2 * numPoints];
		}
	}

	private void computeBounds() {
		double minLat = Double.MAX_VALUE;
		double minLong = Double.MAX_VALUE;
		double maxLat = -Double.MAX_VALUE;
		double maxLong = -Double.MAX_VALUE;

		for (int i = 0; i < numPoints; ++i) {
			double lat = latLons[2 * i];
			double lon = latLons[2 * i + 1];
			minLat = Math.min(minLat, lat);
			minLong = Math.min(minLong, lon);
			maxLat = Math.max(maxLat, lat);
			maxLong = Math.max(maxLong, lon);
		}

		// The position is the center of the lat/lon bounding box, not the vertex average: points
		// (0,0), (0,10) and (10,0) give (5,5).
		double centerLat = (maxLat + minLat) / 2;
		double centerLon = (maxLong + minLong) / 2;

		position = new GeoPoint(centerLat, centerLon);

		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		for (int i = 0; i < numPoints; ++i) {
			int x = viewPoints[2 * i];
			int y = viewPoints[2 * i + 1];

			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			maxX = Math.max(maxX, x);
			maxY = Math.max(maxY, y);
		}

		// Bounds are in projected coordinates so isInView can test them against the view's
		// bounding box.
		bounds = new Rect2(minX, minY, maxX, maxY);
	}

	boolean isInView(Viewpoint view) {
		if (bounds == null)
			return false;
		return view.getBoundingBox().intersects(bounds);
	}

	@Override
	public GeoPoint getPosition() {
		return position;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public void setTitle(String text) {
		title = text;
	}

	public int getNumPoints() {
		return numPoints;
	}

	public double[] getPoints() {
		double[] pts = new double[2 * numPoints];
		System.arraycopy(latLons, 0, pts, 0, 2 * numPoints);
		return pts;
	}

	void updateProjection(Projection proj) {
		// Same name-based caching as FICircle. The mesh and bounds are rebuilt only when the
		// points are reprojected, and both read the fresh viewPoints.
		if (projection != null &&
			projection.getName().equals(proj.getName()))
			return;
		projection = proj;

    	for (int i = 0; i < numPoints; ++i) {
    		proj.fromLatLon(latLons[2 * i], latLons[2 * i + 1]);
    		viewPoints[2 * i] = (int)proj.x;
    		viewPoints[2 * i + 1] = (int)proj.y;
    	}
    	buildMesh();
		computeBounds();
	}

	int[][] toViewCoordinates(Viewpoint view) {
		int[] sx = new int[numPoints];
		int[] sy = new int[numPoints];
		for (int i = 0; i < numPoints; ++i) {
			int[] screen = view.worldToView(viewPoints[2 * i],
					viewPoints[2 * i + 1]);

			sx[i] = screen[0];
			sy[i] = screen[1];
		}

		return new int[][] {
				sx,
				sy
		};
	}
	
	private void buildMesh() {
		mesh = new PolygonGeometry(1);

		Ring outerRing = new Ring(viewPoints[0], viewPoints[1], numPoints - 1);
		for (int i = 0; i < numPoints; ++i) {
			outerRing.screenX[i] = viewPoints[2 * i];
			// y is negated here, matching the flip the circle layer applies before screen
			// translation.
			outerRing.screenY[i] = -viewPoints[2 * i + 1];
		}

		mesh.rings[0] = outerRing;
		mesh.rebuildMesh();
		mesh.computeBounds();
	}
}
