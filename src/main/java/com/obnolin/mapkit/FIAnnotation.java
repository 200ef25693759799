package com.obnolin.mapkit;

import fim.io.http.HttpResponse;

/**
 * Subclasses must supply position and title. By default there is no subtitle, no details and
 * category -1.
 */
public abstract class FIAnnotation {
	
	public abstract GeoPoint getPosition();
	
	public abstract String getTitle();

	/**
	 * Subtitle of this annotation.
	 * 
	 * @return subtitle or null if N/A
	 */
	public String getSubtitle() {
		return null;
	}

	/**
	 * Does clicking on the callout of this FIAnnotation show details? (In other
	 * words, should the disclosure button be a >?)
	 * 
	 * @return true if there are details to display
	 */
	public boolean hasDetails() {
		return false;
	}

	/**
	 * Obtains details about this FIAnnotation
	 * 
	 * @return HttpResponse containing the details, or null
	 */
	public HttpResponse getDetails() {
		return null;
	}

	/**
	 * Returns the category for POI annotations
	 * 
	 * @return category if it's a server poi, or -1
	 */
	public int getCategory() {
		return -1;
	}

}
