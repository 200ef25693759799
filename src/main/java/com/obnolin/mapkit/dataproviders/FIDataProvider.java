package com.obnolin.mapkit.dataproviders;

import com.obnolin.mapkit.FIServerPoiAnnotation;
import com.obnolin.mapkit.GeoPoint;
import com.obnolin.mapkit.GeoRect;

import fim.io.http.HttpResponse;

/**
 * Source of map tiles, POI details, geocoders and style hooks, backed either by a server or by a
 * local database.
 */
public interface FIDataProvider 
{
	public abstract GeoRect getCoveredArea();
	
	public abstract boolean isOpen();
	/**
	 * The argument's type depends on the implementation. The offline provider casts it to an
	 * Android Context.
	 */
	public abstract void open(Object dpObject);
	public abstract void close();
	
	// the data
	public abstract HttpResponse detailsOfServerPoi(FIServerPoiAnnotation aPoi, String urlParameterString);
	public abstract HttpResponse detailsOfServerPoi(FIServerPoiAnnotation aPoi);

	public abstract GeoPoint getStartPosition();
	public abstract double getMinScale();
	
	// the searches
	public abstract FIGeocoder getGeocoder();
	public abstract FIReverseGeocoder getReverseGeocoder();
	
	// preprocessor for the styles
	public abstract void modifyStyles(FIMapStyleModifier preprocessor);

	public abstract void setStyleUpdateListener(FIMapStyleModifier listener);

	// the map file (server info) the provider serves
	public abstract HttpResponse getServerInfo();
	
	// tests if there may be a tile at the given coordinates and zoom level.
	boolean mayCoverPointAt(int pixelX, int pixelY, int zoomLevel);
	
	
}
