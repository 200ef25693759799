package com.obnolin.mapkit.dataproviders;

import fim.inMAP.Style;

/**
 *This interface is designed to allow additional style corrections to be used within the applications.
 *Therefore it offers lists of constants for the different feature types and for the most important
 *feature sub-types. None of these types or sub-types has to be used, nor MUST all of them be
 *implemented. Just add to your application as much features as you need.
 *
 *Example check for a feature sub-type:
 *<br/><code>
 * boolean isExpresswayOrHighway = feature.style.startsWith(FIMapStyleModifier.LINE_MOTORWAY_NAME_PREFIX);
 * </code><br/>
 */
public interface FIMapStyleModifier {

	// Line features:
	/**
	 * Generic name for railways: 'railway'.
	 */
	public static final String LINE_RAILWAY_NAME_PREFIX = "railway";
	
	/**
	 * Special name for trams: 'lightrail'.
	 */
	public static final String LINE_TRAM_NAME_PREFIX = "lightrail";
	
	/**
	 * Special name for subways: 'subway'.
	 */
	public static final String LINE_SUBWAY_NAME_PREFIX = "subway";
	
	/**
	 * Special name for ferries: 'ferry'.
	 */
	public static final String LINE_FERRY_NAME_PREFIX = "ferry";

	
	/**
	 * All names here are matched as prefixes of style names, so longer names that begin with a
	 * prefix match too.
	 */
	public static final String LINE_MOTORWAY_NAME_PREFIX = "motorway";
	public static final String LINE_TRUNK_ROAD_NAME_PREFIX = "trunk";
	public static final String LINE_PRIMARY_ROAD_NAME_PREFIX = "primary";
	public static final String LINE_SECONDARY_ROAD_NAME_PREFIX = "secondary";
	public static final String LINE_TERTIARY_ROAD_NAME_PREFIX = "tertiary";

	/**
	 * Prefix matching is done from the start, so "street" does not match "living_street" or other
	 * names that only contain it.
	 */
	public static final String LINE_STREET_NAME_PREFIX = "street";
	public static final String LINE_LIVING_STREET_NAME_PREFIX = "living_street";
	public static final String LINE_SERVICE_TRACK_NAME_PREFIX = "service_track";
	public static final String LINE_PATH_NAME_PREFIX = "path";
	public static final String LINE_PEDESTRIAN_NAME_PREFIX = "pedestrian";

	public static final String LINE_WATERWAY_NAME_PREFIX = "waterway";
	
	/**
	 * Special name for river classes:
	 * 'river'
	 */
	public static final String AREA_RIVER_NAME_PREFIX = "river";
	
	/**
	 * Special name for lake classes:
	 * 'lake'
	 */
	public static final String AREA_LAKE_NAME_PREFIX = "lake";

	/**
	 * Special name for buildings:
	 * 'building'
	 */
	public static final String AREA_BUILDING_NAME_PREFIX = "building";
	
	/**
	 * Special name for farmland classes:
	 * 'farm'
	 */
	public static final String AREA_FARM_NAME_PREFIX = "farm";

	/**
	 * Special name for residential areas classes:
	 * 'residential'
	 */
	public static final String AREA_RESIDENTIAL_NAME_PREFIX = "residential";

	/**
	 * Special name for industrial areas classes:
	 * 'industrial'
	 */
	public static final String AREA_INDUSTRIAL_NAME_PREFIX = "industrial";

	/**
	 * Special name for amenity areas:
	 * 'amenity'
	 */
	public static final String AREA_AMENITY_NAME_PREFIX = "amenity";

	public static final String AREA_FOREST_NAME_PREFIX = "forest";
	public static final String AREA_OCEAN_NAME_PREFIX = "ocean";
	public static final String AREA_LAND_NAME_PREFIX = "land";
	
	/**
	 * Being a prefix, "park" also matches any style name that begins with "park" followed by more
	 * text.
	 */
	public static final String AREA_PARK_NAME_PREFIX = "park";

	// text categories:
	public static final String TEXT_CAPITALS_NAME_PREFIX = "capitals";
	/**
	 * Text categories for place labels. They are matched the same way as the line and area
	 * prefixes.
	 */
	public static final String TEXT_CITY_NAME_PREFIX = "city";
	public static final String TEXT_TOWN_NAME_PREFIX = "town";
	public static final String TEXT_SUBURB_NAME_PREFIX = "suburb";
	public static final String TEXT_VILLAGE_NAME_PREFIX = "village";
	public static final String TEXT_HAMLET_NAME_PREFIX = "hamlet";
	public static final String TEXT_LOCALITY_NAME_PREFIX = "locality";

	// boundaries categories:
	public static final String LINE_COUNTRY_BORDER_NAME_PREFIX = "country_border";
	
	/**
	 * Receives the high- and low-detail style arrays. The default implementation treats them as
	 * parallel, with the same index holding the same style.
	 */
	public void modify(Style[] hdStyles, Style[] ldStyles);
	/**
	 * Called once a provider has created its styles. The default implementation answers by calling
	 * dp.modifyStyles(this).
	 */
	public void notifyStylesCreated(FIDataProvider dp);
	/**
	 * Called after the styles were updated, so corrections made by modify can be applied again.
	 */
	public void notifyStylesUpdated(FIDataProvider dp);
}
