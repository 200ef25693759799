/*
 * Rewrites the map library's style tables in place so that areas, lines, labels and points of
 * interest take this app's colors, line widths and font sizes. Both notify callbacks pass this
 * modifier to the provider's modifyStyles. modify is the interface method that receives the high-
 * and low-definition Style arrays. It runs a fixed sequence of setters on each high-definition
 * style, then stores that same object in the low-definition array. Each setter filters on
 * layerType (1 area, 2 line, 3 text, 4 POI) and on style.name prefixes via String.startsWith, and
 * the prefix helpers stop at the first matching prefix, so one helper call changes a style at most
 * once.
 */
package com.solrebex.map;

import com.obnolin.mapkit.dataproviders.FIDataProvider;
import com.obnolin.mapkit.dataproviders.FIMapStyleModifier;

import fim.inMAP.Style;

public class MapStyle implements FIMapStyleModifier {

    public static final int COLOR_LAND = 0xfff8f3e7;
    public static final int COLOR_BEACH = 0xffffffbe;

    /**
     * Same value as COLOR_INDUSTRIAL, and the two are used crosswise: industrial areas are painted
     * with COLOR_PIER and pier areas with COLOR_INDUSTRIAL, so editing one constant recolors the
     * other category.
     */
    public static final int COLOR_PIER = 0xffe3ded3;
    public static final int COLOR_AIRPORT_AREA = 0xffe0cdf8;
    public static final int COLOR_AIRPORT_LINES = 0xffcebae8;
    public static final int COLOR_CEMETERY = 0xffbfcda9;
    public static final int COLOR_WATER = 0xff97bfe6;
    public static final int COLOR_INDUSTRIAL = 0xffe3ded3;
    public static final int COLOR_AMENITY = 0xfff9d7e3;
    public static final int COLOR_PARK = 0xff9bd37f;
    public static final int COLOR_BUILDING = 0x0D000000;

    /**
     * Each road class has an inner and outer pair: OUTER goes to the first entry of
     * style.lineColors and INNER to the last, through setFirstAndLastLineColorOnMatch.
     */
    public static final int COLOR_MOTORWAY_INNER = 0xffffc000;
    public static final int COLOR_MOTORWAY_OUTER = 0xffb38a13;
    public static final int COLOR_MEDIUMROAD_INNER = 0xfffff83c;
    public static final int COLOR_MEDIUMROAD_OUTER = 0xffd0cc3e;
    public static final int COLOR_SMALLSTREET_INNER = 0xffffffff;
    public static final int COLOR_SMALLSTREET_OUTER = 0xffcdcdcd;

    /**
     * Passed to setBuildingHeight, which writes it to areaHeight of every style whose name starts
     * with "building", whatever its layer type.
     */
    public static final int HEIGHT_BUILDING = 0;

    /**
     * Each list is tested against style.name with startsWith, so a short entry also covers longer
     * names ("river" already matches "riverbank", "water" matches "waterway"). Repeated entries,
     * as in the water-line and industrial lists, change nothing because the helpers break on the
     * first hit.
     */
    private static final String[] AREA_AMENITY_PREFIXES =           new String[]{"amenity"};
    private static final String[] AREA_WATER_PREFIXES =             new String[]{"lake", "ocean", "river", "water", "riverbank"};
    private static final String[] LINE_WATER_PREFIXES =             new String[]{"waterway", "waterway", "canal"};
    private static final String[] AREA_PARK_PREFIXES =              new String[]{"park", "forest"};
    private static final String[] AREA_AIRPORT_PREFIXES =           new String[]{"aerodrome", "apron"};
    private static final String[] LINE_AIRPORT_PREFIXES =           new String[]{"runway_line", "taxiway_line", "runway"};
    private static final String[] AREA_BEACH_PREFIXES =             new String[]{"beach"};
    private static final String[] LINE_MOTORWAY_PREFIXES =          new String[]{"motorway", "trunk"};
    private static final String[] LINE_MEDIUMROAD_PREFIXES =        new String[]{"primary"};
    private static final String[] LINE_SMALLSTREET_PREFIXES =       new String[]{"secondary", "tertiary", "pedestrian", "service_track", "living_street", "street"};
    private static final String[] AREA_LAND_PREFIXES =              new String[]{"residential", "land"};
    private static final String[] AREA_INDUSTRIAL_PREFIXES =        new String[]{"industrial", "industrial"};
    private static final String[] AREA_PIER_PREFIXES =              new String[]{"pier_area"};
    private static final String[] AREA_CEMETERY_PREFIXES =          new String[]{"cemetery"};

    /**
     * Text layers whose names start with these are switched off by disableClutteringTextLayers.
     */
    private static final String[] TEXT_MINORPLACES_PREFIXES =       new String[]{"hamlet", "locality"};


    /**
     * If the two arrays differ in length, neither is touched. Setters writing the same field run
     * in this order, so for areaColor the last matching setter wins, and the label setters run
     * after setWhiteOutline so their outline colors replace its default. Example: a text style
     * named "city…" with fontSize 20 becomes 30 in setCityNameStyle (×1.5), then 24 in
     * scaleFontSize (×0.8).
     */
    @Override
    public void modify(Style[] highDefStyles, Style[] lowDefStyles) {

        if (highDefStyles.length == lowDefStyles.length) {

            for (int i = 0; i < highDefStyles.length; i++) {

                Style style = highDefStyles[i];

                setWaterColor(style);
                setAmenityColor(style);
                setParkColor(style);
                setMotorwayColorsAndWidths(style);
                setAreaCemeteryColor(style);
                setAreaAirportColor(style);
                setAreaIndustrialColor(style);
                setLineAirportColorsAndWidths(style);
                setAreaBeachColor(style);
                setRoadColors(style);
                setAreaPierColor(style);
                setStreetColors(style);
                setBuildingColor(style);
                setBuildingHeight(style, HEIGHT_BUILDING);
                setLandColor(style);

                setWhiteOutline(style);
                setCityNameStyle(style, STAY_CITYNAME_FONTSIZE_SCALEFACTOR);
                setSuburbNameStyle(style, STAY_SUBURB_FONTSIZE_SCALEFACTOR);
                scaleFontSize(style, STAY_TEXTLAYERS_FONTSIZE_SCALEFACTOR);
                setMotorwayStyle(style, STAY_MOTORWAY_FONTSIZE_SCALEFACTOR);
                setPrimaryRoadStyle(style, STAY_PRIMARYROAD_FONTSIZE_SCALEFACTOR);
                setSmallStreetLabelColor(style);
                scaleSmallstreetFontSize(style);

                // Disabling runs last; a disabled style still carries every change made above.
                disableClutteringTextLayers(style);
                disableDefaultPOILayer(style);

                // low def styles use the modified high def style
                lowDefStyles[i] = highDefStyles[i];
            }
        }


    }


    /**
     * Created and updated notifications are handled identically, by passing this modifier back to
     * the provider.
     */
    @Override
    public void notifyStylesCreated(FIDataProvider dataProvider) {

        dataProvider.modifyStyles(this);
    }

    @Override
    public void notifyStylesUpdated(FIDataProvider dataProvider) {

        dataProvider.modifyStyles(this);
    }


    /**
     * Multipliers for font sizes, line widths and minScale; width factors go through
     * scaleLineWidths, which truncates each product to a byte.
     */
    public static final double STAY_CITYNAME_FONTSIZE_SCALEFACTOR = 1.5;
    public static final double STAY_SUBURB_FONTSIZE_SCALEFACTOR = 1.0;
    public static final double STAY_MOTORWAY_FONTSIZE_SCALEFACTOR = 1.1;
    public static final double STAY_MINORPLACES_MINSCALE_SCALEFACTOR = 50.0;
    public static final double STAY_MOTORWAY_WIDTH_SCALEFACTOR = 0.60;
    public static final double STAY_MEDIUMROAD_WIDTH_SCALEFACTOR = 0.50;
    public static final double STAY_SMALLSTREET_WIDTH_SCALEFACTOR = 0.50;
    public static final double STAY_CANAL_LINE_WIDTH_SCALEFACTOR = 0.60;
    public static final double STAY_AIRPORT_LINE_WIDTH_SCALEFACTOR = 0.30;
    public static final double STAY_SMALLSTREET_FONTSIZE_SCALEFACTOR = 0.8;
    public static final double STAY_TEXTLAYERS_FONTSIZE_SCALEFACTOR = 0.8;
    public static final double STAY_PRIMARYROAD_FONTSIZE_SCALEFACTOR = 1.0;


    /**
     * Runs for every style regardless of layer type, giving all of them outlined text with the
     * shared 0x80FFFFFF outline color.
     */
    protected void setWhiteOutline(Style style) {
        style.fontIsOutlined = true;
        style.fontOutlineColor = 0x80FFFFFF;
    }

    // layer types: 1 = area, 2 = line, 3 = text, 4 = POI
    protected void setWaterColor(Style style) {
        // Water lines get only their last color entry replaced and widths scaled by 0.6, so a
        // width of 5 becomes 3; water areas get areaColor instead.
        if (style.layerType == 2) {
            setLastLineColorOnMatch(style, COLOR_WATER, LINE_WATER_PREFIXES);
            this.scaleLineWidths(style, STAY_CANAL_LINE_WIDTH_SCALEFACTOR, LINE_WATER_PREFIXES);
        } else if (style.layerType == 1) {
            setAreaColorOnMatch(style, COLOR_WATER, AREA_WATER_PREFIXES);
        }
    }

    protected void setAmenityColor(Style style) {

        if (style.layerType == 1) {
            setAreaColorOnMatch(style, COLOR_AMENITY, AREA_AMENITY_PREFIXES);
        }

    }

    protected void setParkColor(Style style) {

        if (style.layerType == 1) {
            setAreaColorOnMatch(style, COLOR_PARK, AREA_PARK_PREFIXES);
        }

    }

    protected void setAreaAirportColor(Style style) {
        if (style.layerType == 1) {
            setAreaColorOnMatch(style, COLOR_AIRPORT_AREA, AREA_AIRPORT_PREFIXES);
        }
    }

    /**
     * Airport lines get their last color entry replaced and widths scaled by 0.3, so a width of 10
     * becomes 3 and a width of 3 becomes 0 after truncation.
     */
    protected void setLineAirportColorsAndWidths(Style style) {
        if (style.layerType == 2) {
            setLastLineColorOnMatch(style, COLOR_AIRPORT_LINES, LINE_AIRPORT_PREFIXES);
            this.scaleLineWidths(style, STAY_AIRPORT_LINE_WIDTH_SCALEFACTOR, LINE_AIRPORT_PREFIXES);
        }
    }

    protected void setAreaBeachColor(Style style) {
        if (style.layerType == 1) {
            setAreaColorOnMatch(style, COLOR_BEACH, AREA_BEACH_PREFIXES);
        }
    }

    protected void setAreaPierColor(Style style) {
        if (style.layerType == 1) {
            setAreaColorOnMatch(style, COLOR_INDUSTRIAL, AREA_PIER_PREFIXES);
        }
    }

    protected void setAreaCemeteryColor(Style style) {
        if (style.layerType == 1) {
            setAreaColorOnMatch(style, COLOR_CEMETERY, AREA_CEMETERY_PREFIXES);
        }
    }

    /**
     * Motorway and trunk lines get outer and inner colors and widths ×0.6, so widths 8 and 12
     * become 4 and 7.
     */
    protected void setMotorwayColorsAndWidths(Style style) {
        if (style.layerType == 2) {
            setFirstAndLastLineColorOnMatch(style, COLOR_MOTORWAY_OUTER, COLOR_MOTORWAY_INNER, LINE_MOTORWAY_PREFIXES);
            this.scaleLineWidths(style, STAY_MOTORWAY_WIDTH_SCALEFACTOR, LINE_MOTORWAY_PREFIXES);
        }
    }

    /**
     * Colors are set only on line layers, but both width scalings sit outside that check and apply
     * to any style whose name matches. Small-street widths are halved here, while their colors
     * come later from setStreetColors.
     */
    protected void setRoadColors(Style style) {
        if (style.layerType == 2) {
            setFirstAndLastLineColorOnMatch(style, COLOR_MEDIUMROAD_OUTER, COLOR_MEDIUMROAD_INNER, LINE_MEDIUMROAD_PREFIXES);
        }
        this.scaleLineWidths(style, STAY_MEDIUMROAD_WIDTH_SCALEFACTOR, LINE_MEDIUMROAD_PREFIXES);
        this.scaleLineWidths(style, STAY_SMALLSTREET_WIDTH_SCALEFACTOR, LINE_SMALLSTREET_PREFIXES);
    }

    protected void setStreetColors(Style style) {
        if (style.layerType == 2) {
            setFirstAndLastLineColorOnMatch(style, COLOR_SMALLSTREET_OUTER, COLOR_SMALLSTREET_INNER, LINE_SMALLSTREET_PREFIXES);
        }
    }

    protected void setBuildingColor(Style style) {
        if (style.layerType == 1) {
            setAreaColorOnMatch(style, COLOR_BUILDING, new String[]{"building"});
        }
    }

    /**
     * Matches on name alone, with no layerType check.
     */
    private void setBuildingHeight(Style style, int meters) {
        if (style.name.startsWith("building")) {
            style.areaHeight = meters;
        }
    }

    protected void setLandColor(Style style) {

        if (style.layerType == 1) {
            setAreaColorOnMatch(style, COLOR_LAND, AREA_LAND_PREFIXES);
        }
    }

    protected void setAreaIndustrialColor(Style style) {

        if (style.layerType == 1) {
            setAreaColorOnMatch(style, COLOR_PIER, AREA_INDUSTRIAL_PREFIXES);
        }
    }

    protected void disableClutteringTextLayers(Style style) {
        if (style.layerType == 3) {
            disableLayers(style, TEXT_MINORPLACES_PREFIXES);
        }
    }

    protected void scaleSmallstreetFontSize(Style style) {
        if (style.layerType == 2) {
            scaleLayersFontSize(style, STAY_SMALLSTREET_FONTSIZE_SCALEFACTOR, LINE_SMALLSTREET_PREFIXES);
        }
    }

    /**
     * Every POI layer is disabled except one named exactly "Transport"; equals is case-sensitive,
     * so "transport" or "Transport2" is disabled too.
     */
    protected void disableDefaultPOILayer(Style style) {
        if (style.layerType == 4)
            if (!style.name.equals("Transport"))
                style.enabled = false;
    }


    /**
     * If the style name starts with any string given by *prefixes, updates the color on the style
     */

    protected void setAreaColorOnMatch(Style style, int color, String[] prefixes) {
        // A match overwrites areaColor, so when several setters in modify match one name, the
        // later one decides; an empty prefix array leaves the style unchanged.
        for (String prefix : prefixes) {
            if (style.name.startsWith(prefix)) {
                style.areaColor = color;
                break;
            }
        }
    }


    /**
     * If the style name starts with any string given by *prefixes, updates the color on style.lineColors.
     * Only updates the last (inner) line color.
     */

    protected void setLastLineColorOnMatch(Style style, int color, String[] prefixes) {
        // The length check skips styles with no line colors; with entries [a, b] only index 1
        // changes.
        for (String prefix : prefixes) {
            if (style.name.startsWith(prefix)) {
                if (style.lineColors.length > 0)
                    style.lineColors[style.lineColors.length - 1] = color;
                break;
            }
        }
    }


    /**
     * If the style name starts with any string given by *prefixes, updates the color on style.lineColors.
     * Sets first line color (outer, typically) and last (inner) line color if more than one line used.
     */

    protected void setFirstAndLastLineColorOnMatch(Style style, int first_color, int last_color, String[] prefixes) {
        // One entry [x] becomes [first_color], and the second guard keeps last_color from
        // overwriting it; three entries [x, y, z] become [first_color, y, last_color].
        for (String prefix : prefixes) {
            if (style.name.startsWith(prefix)) {
                if (style.lineColors.length > 0)
                    style.lineColors[0] = first_color;
                if (style.lineColors.length > 1)
                    style.lineColors[style.lineColors.length - 1] = last_color;
                break;
            }
        }
    }


    /**
     * If the style name starts with any string given by *prefixes, scales style.lineWidths members by factor.
     */

    protected void scaleLineWidths(Style style, double factor, String[] prefixes) {
        // Each width is multiplied and cast back to byte, which drops the fraction (5 × 0.5 = 2.5
        // becomes 2) and would wrap any product above 127. Widths change in place, so a style
        // matched by two calls is scaled twice.
        for (String prefix : prefixes) {
            if (style.name.startsWith(prefix)) {
                for (int i = 0; i < style.lineWidths.length; i++) {
                    style.lineWidths[i] = (byte) (style.lineWidths[i] * factor);
                }
                break;
            }
        }
    }

    /*
     * This allows the modification of certain text styles, such as highways
     */
    protected void setCityNameStyle(Style style, double scalefactor) {

        // Applies to any layer named "city…", not only text layers; text layers are then scaled
        // again by scaleFontSize.
        if (style.name.startsWith("city")) {
            style.fontSize *= scalefactor;
            style.fontColor = 0xFF254960;
            style.fontOutlineColor = 0x80FFFFFF;
        }
    }

    /**
     * Suburb and town labels share the factor and colors through two independent checks.
     */
    protected void setSuburbNameStyle(Style style, double scalefactor) {
        if (style.name.startsWith("suburb")) {
            style.fontSize *= scalefactor;
            style.fontColor = 0xFF786D53;
            style.fontOutlineColor = 0x80FFFFFF;
        }

        if (style.name.startsWith("town")) {
            style.fontSize *= scalefactor;
            style.fontColor = 0xFF786D53;
            style.fontOutlineColor = 0x80FFFFFF;
        }
    }

    /**
     * Matches by name alone, so a line style named "motorway…" has its font changed here as well
     * as its colors and widths elsewhere.
     */
    protected void setMotorwayStyle(Style style, double scalefactor) {
        if (style.name.startsWith("motorway")) {
            style.fontSize *= scalefactor;
            style.fontColor = 0xff663200;
            style.fontOutlineColor = 0x80FFFFFF;
        }
    }

    protected void setPrimaryRoadStyle(Style style, double scalefactor) {
        if (style.name.startsWith("primary")) {
            style.fontSize *= scalefactor;
            style.fontColor = 0xff696500;
            style.fontOutlineColor = 0x80FFFFFF;
        }
    }

    /**
     * Six small-street prefixes share one font and outline color. Ferry and waterway labels get a
     * different outline, which replaces the one from setWhiteOutline because this method runs
     * later in modify.
     */
    protected void setSmallStreetLabelColor(Style style) {
        if (style.name.startsWith("secondary")) {
            style.fontColor = 0xff666666;
            style.fontOutlineColor = 0x80FFFFFF;
        }

        if (style.name.startsWith("tertiary")) {
            style.fontColor = 0xff666666;
            style.fontOutlineColor = 0x80FFFFFF;
        }

        if (style.name.startsWith("pedestrian")) {
            style.fontColor = 0xff666666;
            style.fontOutlineColor = 0x80FFFFFF;
        }

        if (style.name.startsWith("service_track")) {
            style.fontColor = 0xff666666;
            style.fontOutlineColor = 0x80FFFFFF;
        }

        if (style.name.startsWith("living_street")) {
            style.fontColor = 0xff666666;
            style.fontOutlineColor = 0x80FFFFFF;
        }

        if (style.name.startsWith("street")) {
            style.fontColor = 0xff666666;
            style.fontOutlineColor = 0x80FFFFFF;
        }

        if (style.name.startsWith("ferry")) {
            style.fontColor = 0xff4e85ba;
            style.fontOutlineColor = 0xffa8cdf2;
        }

        if (style.name.startsWith("waterway")) {
            style.fontColor = 0xff4e85ba;
            style.fontOutlineColor = 0xffa8cdf2;
        }
    }


    // APPLY TO EVERY TEXT LAYER FONTSIZE
    protected void scaleFontSize(Style style, double factor) {
        if (style.layerType == 3) {
            style.fontSize *= factor;
        }
    }

    /**
     * Scales a matching style once; modify uses it to shrink small-street line labels by 0.8.
     */
    protected void scaleLayersFontSize(Style style, double factor, String[] prefixes) {
        for (String prefix : prefixes) {
            if (style.name.startsWith(prefix)) {
                style.fontSize *= factor;
                break;
            }
        }
    }


    /**
     * If the style name starts with any string given by *prefixes, disable the layer
     */

    protected void disableLayers(Style style, String[] prefixes) {
        // Sets enabled to false on the first matching prefix; nothing in this class re-enables a
        // style.
        for (String prefix : prefixes) {
            if (style.name.startsWith(prefix)) {
                style.enabled = false;
                break;
            }
        }
    }


    /**
     * Multiplies minScale on the first matching prefix only, like the other prefix helpers.
     */
    protected void scaleLayersMinScale(Style style, double factor, String[] prefixes) {
        for (String prefix : prefixes) {
            if (style.name.startsWith(prefix)) {
                style.minScale *= factor;
                break;
            }
        }
    }
}
