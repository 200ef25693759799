/*
 * A polyline annotation stored as interleaved latitude/longitude pairs, with a title and a
 * subtitle. setPoints copies the points and drops the cached projection. updateProjection then
 * projects them to integer world coordinates and computes a projected bounding box plus a lat/lon
 * center used as the position. isInView tests that box against the view, and toString summarizes
 * the title, segment count and first point.
 */
package com.obnolin.mapkit.layers;

import com.obnolin.mapkit.FIAnnotation;
import com.obnolin.mapkit.GeoPoint;

import fim.inMAP.Viewpoint;
import fim.projection.Projection;

import unnamed.Rect2;

public class FIPolyline extends FIAnnotation {

	private int numPoints = 0;
	/**
	 * Layout is [lat0, lon0, lat1, lon1, ...]; the array starts with room for 1000 points.
	 */
	private double[] latLons = new double[2 * 1000];
	private Projection projection = null;

	int[] viewPoints = new int[2 * 1000];

	private String title = null;

	private Rect2 bounds = null;
	private GeoPoint position = null;

	private String subtitle = null;
	
	public void setPoints(double[] pts, int numPoints) {
		// Fewer than two points resets the line, clearing title and position but leaving the
		// subtitle; pts must hold at least 2 * numPoints values.
		if (numPoints < 2) {
			reset();
		} else {
			allocatePoints(numPoints);
			System.arraycopy(pts, 0, this.latLons, 0, 2 * numPoints);
			projection = null;
		}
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

		// Arrays only grow, so entries past 2 * numPoints after a shorter setPoints are ignored.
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

		// The position is the center of the lat/lon bounding box: points (0,0) and (10,20) give
		// (5,10).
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

		// Unlike FIPolygon, one is added to both max values before the box is built.
		bounds = new Rect2(minX, minY, maxX + 1, maxY + 1);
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
		// Reprojection and new bounds happen only when no projection is cached or the name
		// differs; setPoints clears the cache to force it.
		if (projection != null &&
			projection.getName().equals(proj.getName()))
			return;
		projection = proj;

    	for (int i = 0; i < numPoints; ++i) {
    		proj.fromLatLon(latLons[2 * i], latLons[2 * i + 1]);
    		viewPoints[2 * i] = (int)proj.x;
    		viewPoints[2 * i + 1] = (int)proj.y;
    	}
		computeBounds();
	}

	boolean isInView(Viewpoint view) {
		// bounds is null before the first projection and after a reset, so the line then counts as
		// not in view.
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
	
	@Override
	public String getSubtitle() {
		return subtitle;
	}
	
	public void setSubtitle(String text) {
		subtitle = text;
	}
	
	@Override
	public String toString() {
		String desc = "";
		if (title != null && subtitle != null)
			desc = title + ", " + subtitle + " ";
		else if (title != null)
			desc = title + " ";
		else if (subtitle != null)
			desc = subtitle + " ";
		
		String pos = "";
		if (numPoints > 0) {
			pos = "starting at " + latLons[0] + ", "+ latLons[1];
		}
		
		// For title "Main St", no subtitle and three points starting at 52.5, 13.4, this gives
		// "FIPolyline Main St with 2 segments starting at 52.5, 13.4". With no points it reports 0
		// segments.
		return "FIPolyline " + desc + "with " + Math.max(0, numPoints - 1) + " segments " + pos;
	}
}
