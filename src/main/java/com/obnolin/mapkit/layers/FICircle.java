/*
 * A map annotation for a circle with a geographic center, a radius and an ARGB color; title,
 * subtitle and details stay empty. Before each draw the circle layer calls updateProjection, which
 * caches the projected center in projectedX and projectedY. The layer then reads radius and color
 * directly to draw it.
 */
package com.obnolin.mapkit.layers;

import com.obnolin.mapkit.FIAnnotation;
import com.obnolin.mapkit.GeoPoint;

import fim.inMAP.Viewpoint;
import fim.io.http.HttpResponse;
import fim.projection.Projection;

public class FICircle extends FIAnnotation {
	
	private Projection projection = null;
	/**
	 * The constructor and setPosition copy the coordinates field by field, so later changes to the
	 * caller's GeoPoint do not move the circle.
	 */
	private GeoPoint position = new GeoPoint(0, 0);
    private String title = null;
    private String subtitle = null;
    
    boolean radiusInPoints = false;

    int color = 0xffa0a0a0;

	/**
	 * The layer draws radius * scaleFactor / 32768, so a radius of 10 at a scale factor of 65536
	 * is drawn as 20.
	 */
	float radius;
	
	public enum FICircleRadiusType {
		FICircleRadiusTypeMeters,
		FICircleRadiusTypePoints
	}

    public FICircle(GeoPoint pos, float rad) {
        position.latitude = pos.latitude;
        position.longitude = pos.longitude;

        radius = rad;
    }

    public void setRadiusType(FICircleRadiusType type) {
    	radiusInPoints = (type == FICircleRadiusType.FICircleRadiusTypePoints);
    }

	public void setRadius(float rad) {
        radius = rad;
    }
         
    public void setPosition(GeoPoint pos) {
        position.latitude = pos.latitude;
        position.longitude = pos.longitude;
        // Clearing the cached projection makes the next updateProjection recompute
        // projectedX/projectedY for the new center.
        projection = null;
    }
        
    public int getColor() {
        return color;
    }

    public void setColor(int c) {
        color = c;
    }

	@Override
	public GeoPoint getPosition() {
        return position;
    }
        
    @Override
	public String getTitle() {
        return title;
    }

    @Override
	public String getSubtitle() {
        return subtitle;
    }
        
    @Override
	public boolean hasDetails() {
        return false;
    }
        
    @Override
	public HttpResponse getDetails() {
        return null;
    }
        
    int projectedX, projectedY;
        
    void updateProjection(Projection proj) {
        // The center is recomputed only when no projection is cached or the new one has a
        // different name. fromLatLon leaves its result in proj.x/proj.y, which are truncated to
        // int.
        if (projection == null ||
        	!projection.getName().equals(proj.getName())) {
        	projection = proj;
        	proj.fromLatLon(position.latitude, position.longitude);
        	projectedX = (int)proj.x;
        	projectedY = (int)proj.y;
        }
    }

	boolean isInView(Viewpoint view) {
		return false;
	}
}
