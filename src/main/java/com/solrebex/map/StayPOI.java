/*
 * Map annotation for one place, carrying its position, display texts, IDs and a bit-field of flags
 * that the is* methods test with bitwise AND. It is built either from raw values or from a
 * PlaceModel. A PlaceModel's latitude and longitude strings go through Double.parseDouble, so a
 * null or non-numeric coordinate throws in the constructor. Only flag can change after
 * construction, through overrideFlag.
 */
package com.solrebex.map;

import com.obnolin.mapkit.FIAnnotation;
import com.obnolin.mapkit.GeoPoint;
import com.solrebex.models.PlaceModel;

public class StayPOI extends FIAnnotation {


    private final GeoPoint position;
    private final String title;
    private final String tagline;
    private final String placeID;
    private final String categoryID;
    private final String placeType;
    private final String brandCode;
    /**
     * Package-visible and not final, unlike the other fields, so overrideFlag and same-package
     * code can change it.
     */
    int flag;

    /**
     * Each flag is a single bit, so several combine with OR: flag 0x402 reports both featured and
     * recommended. FLAG_LOCALS_PICK is the same bit as FLAG_RECOMMENDED, so isLocalsPick and
     * isRecommended always agree.
     */
    public static final int FLAG_NONE = 0;
    public static final int FLAG_MYGUIDES = 0x1;
    public static final int FLAG_FEATURED = 0x2;

    public static final int FLAG_FACEBOOK = 0x10;
    public static final int FLAG_FAVORITED = 0x1000;
    public static final int FLAG_HIGHLIGHT = 0x100;
    public static final int FLAG_LANDMARK = 0x200;
    public static final int FLAG_RECOMMENDED = 0x400; //currently locals pick
    public static final int FLAG_LOCALS_PICK = FLAG_RECOMMENDED;
    public static final int FLAG_FAMOUS = 0x2000;



    public StayPOI(GeoPoint position, String title, String tagline, String placeID, String categoryID, String placeType, int flag, String brandCode) {
        this.position = position;
        this.title = title;
        this.tagline = tagline;
        this.placeID = placeID;
        this.categoryID = categoryID;
        this.placeType = placeType;
        this.flag = flag;
        this.brandCode = brandCode;
    }

    public StayPOI(PlaceModel place) {
        this.position = new GeoPoint(Double.parseDouble(place.getLatitude()), Double.parseDouble(place.getLongitude()));
        this.title = place.getName();
        this.tagline = place.getTagline();
        this.placeID = place.getID();
        this.categoryID = place.getCategoryID();
        this.placeType = place.getType();
        this.flag = place.getFlag();
        this.brandCode = place.getBrandCode();
    }

    @Override
    public GeoPoint getPosition() {
        return this.position;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getTagline() {return tagline;}

    public String getPlaceID() {
        return this.placeID;
    }

    public String getCategoryID() {return categoryID;}

    public String getPlaceType() {return placeType;}

    public boolean isFeatured() {
        return ( this.flag & FLAG_FEATURED ) ==  FLAG_FEATURED ;
    }

    public boolean isMyGuides() {
        return ( this.flag & FLAG_MYGUIDES ) ==  FLAG_MYGUIDES;
    }

    public boolean isFavorited() {
        return ( this.flag & FLAG_FAVORITED ) ==  FLAG_FAVORITED ;
    }

    public boolean isFacebook() {
        return ( this.flag & FLAG_FACEBOOK ) ==  FLAG_FACEBOOK ;
    }

    public boolean isHighlight() {
        return ( this.flag & FLAG_HIGHLIGHT ) ==  FLAG_HIGHLIGHT ;
    }

    public boolean isLandmark() {
        return ( this.flag & FLAG_LANDMARK ) ==  FLAG_LANDMARK;
    }

    public boolean isRecommended() {
        return ( this.flag & FLAG_RECOMMENDED ) == FLAG_RECOMMENDED ;
    }

    /**
     * Derived from the landmark and highlight bits only; the FLAG_FAMOUS bit is not read, so a
     * flag of 0x2000 alone returns false.
     */
    public boolean isFamous() {
        return ( isLandmark() || isHighlight() );
    }

    public boolean isLocalsPick() {
        return ( this.flag & FLAG_LOCALS_PICK ) == FLAG_LOCALS_PICK;
    }


    /**
     * Replaces the whole bit-field rather than adding bits; to keep existing flags, pass them
     * OR'ed with the new one.
     */
    public void overrideFlag(int flag) {
        this.flag = flag;
    }

    public String getBrandCode() {return brandCode;}

}
