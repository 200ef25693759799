package com.obnolin.mapkit;

import com.obnolin.mapkit.dataproviders.AbstractDataProvider;
import com.obnolin.mapkit.dataproviders.FIDataProvider;

import fim.io.http.HttpResponse;
import fim.projection.Projection;

import unnamed.IconInfo;

/**
 * Represents a single map annotation (POI) obtained from a data provider. 
 * You can create your own points by constructing a FIServerPoiAnnotation
 * with a data provider and setting the position, title and other fields.
 *
 */
public class FIServerPoiAnnotation extends FIAnnotation {

	private AbstractDataProvider provider;
	private String title;
	private String details = null;
	private int poiId;
	private int iconId;
	private int projectedX;
	private int projectedY;
	private GeoPoint position;
	private OffsetPoint iconOffset;
	private String layerName;
	private int category;
	
	/**
	 * Create an uninitialized annotation. Set the position, title, and other fields manually.
	 * @param provider
	 */
	public FIServerPoiAnnotation(FIDataProvider provider) {
		// Position conversion and detail fetching use the provider's projection and
		// detailsOfServerPoi, so only AbstractDataProvider is accepted.
		if (!(provider instanceof AbstractDataProvider))
			throw new IllegalArgumentException("Invalid provider type. Use FIOnlineDataProvider or FIOfflineDataProvider.");
		
		this.provider = (AbstractDataProvider) provider;
	}

	/**
	 * Creates an annotation from values in a data point
	 * @param dp data point corresponding to this FIServerPoiAnnotation
	 * @param projection not used
	 * @param provider Used to open details dialogs later
	 * @param iconWidth pixels wide
	 * @param iconHeight pixels high
	 */
	FIServerPoiAnnotation(final IconInfo dp,
			Projection projection,
			AbstractDataProvider provider, 
			int iconWidth, 
			int iconHeight) {
		this.provider = provider;
		this.title = dp.description;
		this.poiId = dp.poiId;
		this.iconId = dp.iconId;
		this.projectedX = dp.worldX;
		this.projectedY = dp.worldY;
		this.layerName = dp.layer;
		this.category = dp.category;
		// Needs provider to be set, since the position is derived from its projection.
		updateLatLonFromProjected();
			
		iconOffset = new OffsetPoint(iconWidth, iconHeight);
	}
	
	public void setPosition(int projectedX, int projectedY) {
		this.projectedX = projectedX;
		this.projectedY = projectedY;
		updateLatLonFromProjected();
	}
	
	public void setPosition(double latitude, double longitude) {
		this.position = new GeoPoint(latitude, longitude);
		// Projected coordinates are truncated to int, so converting back may not give exactly the
		// same latitude and longitude.
		updateProjectedFromLatLon();
	}

	/**
	 * Set other server-side data points for this point.
	 * @param poiId
	 * @param iconId
	 * @param category
	 * @param description
	 * @param layerName
	 * @param details
	 * @param iconWidth
	 * @param iconHeight
	 */
	public void setServerFields(int poiId, 
			int iconId, 
			int category, 
			String description, 
			String layerName, 
			String details, 
			int iconWidth, 
			int iconHeight) {
		this.poiId = poiId;
		this.iconId = iconId;
		this.title = description;
		this.layerName = layerName;
		this.category = category;
		this.details = details;
		this.iconOffset = new OffsetPoint(iconWidth, iconHeight);
	}
	
	/**
	 * Writes x and y into the provider's projection, then converts them to latitude and longitude.
	 */
	private void updateLatLonFromProjected() {
		Projection projection = provider.getProjection();
		projection.x = projectedX;
		projection.y = projectedY;
		double[] latLon = projection.toLatLon();
		this.position = new GeoPoint(latLon[0], latLon[1]);
	}
	
	private void updateProjectedFromLatLon() {
		Projection projection = provider.getProjection();
		projection.fromLatLon(position.latitude, position.longitude);
		this.projectedX = (int) projection.x;
		this.projectedY = (int) projection.y;
	}

	OffsetPoint getIconOffset() {
		return iconOffset;
	}

	public int getPoiId() {
		return poiId;
	}

	public int getIconId() {
		return iconId;
	}

	public int getProjectedX() {
		return projectedX;
	}

	public int getProjectedY() {
		return projectedY;
	}

	@Override
	public int getCategory() {
		return category;
	}

	public String getLayerName() {
		return layerName;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getSubtitle() {
		return formatLabel(this.layerName);
	}

	@Override
	public GeoPoint getPosition() {
		return position;
	}

	@Override
	public boolean hasDetails() {
		// Details exist if text is stored, or if a poiId other than -1 and a provider exist.
		return (details != null || (poiId != -1 && provider != null));
	}

	@Override
	public HttpResponse getDetails() {
		if (!hasDetails())
			return null;
		// Stored text is wrapped in a 200 response, so callers handle it the same way as a fetched
		// one.
		if (details != null) {
			// We already have it, return in a response object
			return new HttpResponse(details.getBytes(), HttpResponse.OK,
					"http://localhost");
		}
		// otherwise fetch it from the provider
		return provider.detailsOfServerPoi(this);
	}

	/**
	 * Makes a string more presentable: trims it, replaces underscores with
	 * spaces, capitalizes the first letter and removes trailing digits.
	 * 
	 * @param toBeFixed
	 * @return the formatted string
	 */
	static String formatLabel(String toBeFixed) {
		// "  bus_stop12 " becomes "Bus stop". A null input comes back as null. An all-digit input
		// such as "123" comes back as "".
		try {
			toBeFixed = toBeFixed.trim();

			if (toBeFixed.length() >= 1) {
				toBeFixed = toBeFixed.replace('_', ' ');

				// make first letter capital
				toBeFixed = Character.toUpperCase(toBeFixed.charAt(0))
						+ toBeFixed.substring(1);

				// remove numbers from end
				while (Character.isDigit(toBeFixed.charAt(toBeFixed.length() - 1))) {
					toBeFixed = toBeFixed.substring(0, toBeFixed.length() - 1);
				}
			}
		} catch (Throwable t) {
		}
		return toBeFixed;
	}

	@Override
	public String toString() {
		return "FIServerPoiAnnotation "+this.getTitle()+" at "+position.latitude+", "+position.longitude+" from layer "+layerName;
	}
}
