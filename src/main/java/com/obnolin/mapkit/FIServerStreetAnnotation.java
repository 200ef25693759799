package com.obnolin.mapkit;

/**
 * An annotation with a title, an optional layer name and a position
 */
public class FIServerStreetAnnotation extends FIAnnotation {

	private String title;
	private String layerName;
	private GeoPoint position;

	/**
	 * Annotation with a layer name
	 * 
	 * @param name
	 * @param layer
	 * @param point
	 */
	public FIServerStreetAnnotation(String name, String layer, GeoPoint point) {
		this.title = name;
		this.layerName = layer;
		this.position = point;
	}

	/**
	 * Annotation without a layer name
	 * 
	 * @param name
	 * @param point
	 */
	public FIServerStreetAnnotation(String name, GeoPoint point) {
		this.title = name;
		this.layerName = null;
		this.position = point;
	}

	@Override
	public GeoPoint getPosition() {
		return this.position;
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	@Override
	public String getSubtitle() {
		// Layer names are formatted as for POIs. The two-argument constructor sets no layer, so
		// the subtitle is then null.
		return FIServerPoiAnnotation.formatLabel(layerName);
	}

	public String getLayerName() {
		return layerName;
	}

}
