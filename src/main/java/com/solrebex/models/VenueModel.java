/*
 * Models a venue on top of PlaceModel. set lets the parent read the map, then copies six text
 * fields and the Tags list. Yes/no attributes are packed into the single int mVenueFlags, one bit
 * per constant. Each get/set pair tests or changes only its own bit, and set never reads the flags
 * or the facet terms from the map. getLongDescription and getDetailSections build on the parent's
 * results, adding the read-more text and the hours and price sections.
 */
package com.solrebex.models;

import java.util.List;
import java.util.Map;

public class VenueModel extends PlaceModel {
    private static final long serialVersionUID = 4844610496392084140L;

    /**
     * Each constant is a distinct bit: GOOD_FOR_KIDS is 4 and RECOMMENDED_BUSINESS is 256, so a
     * venue with both holds 260. In this class, IS_LANDMARK and IS_HIGHLIGHT are reached only
     * through the whole-mask getVenueFlags and setVenueFlags.
     */
    public static final int IS_LANDMARK = 1 << 0;
    public static final int IS_HIGHLIGHT = 1 << 1;
    public static final int GOOD_FOR_KIDS = 1 << 2;
    public static final int RECOMMENDED_OLDER = 1 << 3;
    public static final int RECOMMENDED_HONEYMOON = 1 << 4;
    public static final int RECOMMENDED_TEENS = 1 << 5;
    public static final int RECOMMENDED_CHILDREN = 1 << 6;
    public static final int RECOMMENDED_SINGLES = 1 << 7;
    public static final int RECOMMENDED_BUSINESS = 1 << 8;

    String mCuisineType = null;
    String mPriceRange = null;
    String mPostalCode = null;
    String mOpenHours = null;
    String mCreditCards = null;
    String mReadMore = null;
    List<String> mTags = null;
    /**
     * 0 means no flags are set. Only the setters change this field.
     */
    int mVenueFlags = 0;
    String mFacetTerms = null;

    public VenueModel() {}

    public VenueModel(Map<String, Object> map)
    {
        set(map);
    }

    @Override
    public void set(Map<String, Object> map) {
        super.set(map);
        mCuisineType = get(map, "CuisineType", mCuisineType);
        mPriceRange = get(map, "PriceRange", mPriceRange);
        mPostalCode = get(map, "PostalCode", mPostalCode);
        mOpenHours = get(map, "OpenHours", mOpenHours);
        mCreditCards = get(map, "CreditCards", mCreditCards);
        mReadMore = get(map, "ReadMore", mReadMore);
        // A key with an explicit null clears the tags, and a missing key keeps them. The list from
        // the map is stored as is, not copied.
        mTags = map.containsKey("Tags") ? (List<String>) map.get("Tags") : mTags;
    }

    public String getCuisineType() {
        return getInstance(mCuisineType);
    }

    public void setCuisineType(String cuisineType) {
        mCuisineType = cuisineType;
    }

    public String getPriceRange() {
        return getInstance(mPriceRange);
    }

    public void setPriceRange(String priceRange) {
        mPriceRange = priceRange;
    }

    public String getPostalCode() {
        return getInstance(mPostalCode);
    }

    public void setPostalCode(String postalCode) {
        mPostalCode = postalCode;
    }

    public String getOpenHours() {
        return getInstance(mOpenHours);
    }

    /**
     * Writes the field that getOpenHours reads, despite the different name.
     */
    public void setOpeningHours(String openHours) {
        mOpenHours = openHours;
    }

    public String getCreditCards() {
        return getInstance(mCreditCards);
    }

    public void setCreditCards(String creditCards) {
        mCreditCards = creditCards;
    }

    public String getReadMore() {
        return getInstance(mReadMore);
    }

    public void setReadMore(String readMore) {
        mReadMore = readMore;
    }

    public List<String> getTags() {
        return getInstance(mTags);
    }

    public void setTags(List<String> tags) {
        mTags = tags;
    }

    public int getVenueFlags() {
        return mVenueFlags;
    }

    public void setVenueFlags(int venueFlags) {
        mVenueFlags = venueFlags;
    }

    public boolean getGoodForKids() {
        // Masks out one bit; with flags 260, 260 & 4 = 4, so this returns true.
        return (mVenueFlags & GOOD_FOR_KIDS) == GOOD_FOR_KIDS;
    }

    public void setGoodForKids(boolean goodForKids) {
        // OR turns the bit on. AND with the complement clears only this bit: 260 & ~4 = 256 and
        // leaves the business flag intact.
        if (goodForKids)
            mVenueFlags |= GOOD_FOR_KIDS;
        else
            mVenueFlags &= ~GOOD_FOR_KIDS;
    }

    public boolean getRecommendedOlder() {
        return (mVenueFlags & RECOMMENDED_OLDER) == RECOMMENDED_OLDER;
    }

    public void setRecommendedOlder(boolean recommended) {
        if (recommended) {
            mVenueFlags |= RECOMMENDED_OLDER;

        } else {
            mVenueFlags &= ~RECOMMENDED_OLDER;
        }
    }

    public boolean getRecommendedHoneymoon() {
        return (mVenueFlags & RECOMMENDED_HONEYMOON) == RECOMMENDED_HONEYMOON;
    }

    public void setRecommendedHoneymoon(boolean recommended) {
        if (recommended) {
            mVenueFlags |= RECOMMENDED_HONEYMOON;

        } else {
            mVenueFlags &= ~RECOMMENDED_HONEYMOON;
        }
    }

    public boolean getRecommendedTeens() {
        return (mVenueFlags & RECOMMENDED_TEENS) == RECOMMENDED_TEENS;
    }

    public void setRecommendedTeens(boolean recommended) {
        if (recommended)
            mVenueFlags |= RECOMMENDED_TEENS;
        else
            mVenueFlags &= ~RECOMMENDED_TEENS;
    }

    public boolean getRecommendedChildren() {
        return (mVenueFlags & RECOMMENDED_CHILDREN) == RECOMMENDED_CHILDREN;
    }

    public void setRecommendedChildren(boolean recommended) {
        if (recommended)
            mVenueFlags |= RECOMMENDED_CHILDREN;
        else
            mVenueFlags &= ~RECOMMENDED_CHILDREN;
    }

    public boolean getRecommendedSingles() {
        return (mVenueFlags & RECOMMENDED_SINGLES) == RECOMMENDED_SINGLES;
    }

    public void setRecommendedSingles(boolean recommended) {
        if (recommended)
            mVenueFlags |= RECOMMENDED_SINGLES;
        else
            mVenueFlags &= ~RECOMMENDED_SINGLES;
    }

    public boolean getRecommendedBusiness() {
        return (mVenueFlags & RECOMMENDED_BUSINESS) == RECOMMENDED_BUSINESS;
    }

    public void setRecommendedBusiness(boolean recommended) {
        if (recommended)
            mVenueFlags |= RECOMMENDED_BUSINESS;
        else
            mVenueFlags &= ~RECOMMENDED_BUSINESS;
    }

    public String getFacetTerms() {
        return getInstance(mFacetTerms);
    }

    public void setFacetTerms(String facetTerms) {
        mFacetTerms = facetTerms;
    }

    @Override
    public String getLongDescription() {
        // Joins the two texts with two HTML line breaks; "Cafe" and "Open late" give
        // "Cafe<br><br>Open late".
        return getDescription() + "<br><br>" + getReadMore();
    }

    @Override
    public Map<String, String> getDetailSections() {
        // Entries are added to the map the parent returns, so the parent's sections stay and a
        // same-named key would be replaced.
        Map<String, String> values = super.getDetailSections();

        String hours = mOpenHours;
        // Uses the raw field, so null and empty text are skipped but whitespace-only hours still
        // make a section.
        if(hours != null && hours.length() > 0)
            values.put("Open Hours", hours);

        String price = mPriceRange;
        if(price != null && price.length() > 0)
            values.put("Price", price);

        return values;
    }
}
