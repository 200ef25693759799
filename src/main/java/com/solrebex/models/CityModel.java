/*
 * City model that carries display text, images, two sets of map bounds (outer and area),
 * offline-map data and lists of related IDs, all filled from an attribute map by set. Most getters
 * go through BaseModel.getInstance, so strings come back as "" and lists as new empty lists
 * instead of null. The static grouping helper and the two comparators order cities for display.
 * EntryComparator sorts continent groups by size. CityModelComparator puts the city whose bounds
 * contain the user's location first and then applies the chosen sort order.
 */
package com.solrebex.models;

import android.location.Location;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class CityModel extends BaseModel {

	private static final long serialVersionUID = 6490514838976506958L;

	String mName = null;
	String mTagline = null;
	String mDescription = null;
	String mUrl = null;
	String mLatitude = null;
	String mLongitude = null;
	String mThumbnail = null;
	String mImage = null;
	String mImageID = null;
	String mSecondaryImage = null;
	String mSecondaryImageID = null;
	String mContinent = null;
	String mNorth = null;
	String mSouth = null;
	String mEast = null;
	String mWest = null;
	String mAreaNorth = null;
	String mAreaSouth = null;
	String mAreaEast = null;
	String mAreaWest = null;
	String mOfflineMap = null;
	List<String> mGuideIDs = null;
	List<String> mAreas = null;
	List<String> mFacetTermIDs = null;
	List<String> mPopularSearches = null;
	/**
	 * A server value read from the "HashCode" key; it has no link to the object hash that
	 * BaseModel.hashCode computes.
	 */
	String mHashCode = null;
	/**
	 * Not read from the attribute map; it changes only through setAvailableOffline.
	 */
	boolean mAvailableOffline = false;
	List<String> mImageIDs = null;
	List<String> mGuideGrouping = null;
	int mFeatured = 0;

	public CityModel() {
		super();
	}

	public CityModel(Map<String, Object> attributesHash) {

		this.set(attributesHash);
	}

	@Override
	public void set(Map<String, Object> attributesHash) {

		// attributesHash must be non-null here: super.set accepts null, but the containsKey calls
		// below do not.
		super.set(attributesHash);

		mName = get(attributesHash, "Name", mName);
		mTagline = get(attributesHash, "Tagline", mTagline);
		mDescription = get(attributesHash, "Description", mDescription);
		mUrl = get(attributesHash, "Url", mUrl);
		mLatitude = get(attributesHash, "Latitude", mLatitude);
		mLongitude = get(attributesHash, "Longitude", mLongitude);
		mThumbnail = get(attributesHash, "Thumbnail", mThumbnail);
		mImage = get(attributesHash, "Image", mImage);
		mImageID = get(attributesHash, "ImageID", mImageID);
		mSecondaryImage = get(attributesHash, "SecondaryImage",
				mSecondaryImage);
		mSecondaryImageID = get(attributesHash,
				"SecondaryImageID", mSecondaryImageID);
		mContinent = get(attributesHash, "Continent", mContinent);
		// getString stores the value's text, so a numeric bound in the map such as the Double 48.8
		// becomes "48.8", the form the comparator later parses.
		mNorth = getString( attributesHash, "North", mNorth );
		mSouth = getString( attributesHash, "South", mSouth );
		mEast = getString( attributesHash, "East", mEast );
		mWest = getString( attributesHash, "West", mWest );
		mAreaNorth = getString( attributesHash, "AreaNorth", mAreaNorth );
		mAreaSouth = getString( attributesHash, "AreaSouth", mAreaSouth );
		mAreaEast = getString( attributesHash, "AreaEast", mAreaEast );
		mAreaWest = getString( attributesHash, "AreaWest", mAreaWest );
		mOfflineMap = get(attributesHash, "OfflineMap", mOfflineMap);

		// Lists are taken by reference and cast without checking element types. A key that is
		// present with a null value clears the field, whereas get keeps the old value when the
		// value is null.
		mGuideIDs = attributesHash.containsKey("Guides") ? (List<String>) attributesHash
				.get("Guides") : mGuideIDs;
		mAreas = attributesHash.containsKey("Areas") ? (List<String>) attributesHash
				.get("Areas") : mAreas;

		mHashCode = get(attributesHash, "HashCode", mHashCode);
		mImageIDs = attributesHash.containsKey("Images") ? (List<String>) attributesHash
				.get("Images") : mImageIDs;
		mFacetTermIDs =  attributesHash.containsKey("FacetTerms") ? (List<String>) attributesHash
				.get("FacetTerms") : mFacetTermIDs;
		mPopularSearches = attributesHash.containsKey("PopularSearches") ? (List<String>) attributesHash.get("PopularSearches") : mPopularSearches;
		mGuideGrouping = attributesHash.containsKey("GuideGrouping") ? (List<String>) attributesHash.get("GuideGrouping") : mGuideGrouping;
		// Unlike the other fields, Featured resets to 0 when the key is absent instead of keeping
		// its current value.
		mFeatured = getInt( attributesHash, "Featured", 0 );
	}

	public String getName() {

		return getInstance(mName);
	}

	public void setName(String name) {

		mName = name;
	}

	public String getTagline() {

		return getInstance(mTagline);
	}

	public void setTagline(String tagline) {

		mTagline = tagline;
	}

	public String getDescription() {

		// Returns the raw field, so a missing description is null rather than "".
		return mDescription;
	}

	public void setDescription(String description) {

		mDescription = description;
	}

	public String getUrl() {

		return getInstance(mUrl);
	}

	public void setUrl(String url) {

		mUrl = url;
	}

	public String getLatitude() {

		return getInstance(mLatitude);
	}

	public void setLatitude(String latitude) {

		mLatitude = latitude;
	}

	public String getLongitude() {

		return getInstance(mLongitude);
	}

	public void setLongitude(String longitude) {

		mLongitude = longitude;
	}

	public String getThumbnail() {

		return getInstance(mThumbnail);
	}

	public void setThumbnail(String thumbnail) {

		mThumbnail = thumbnail;
	}

	public String getImage() {

		return getInstance(mImage);
	}

	public void setImage(String image) {

		mImage = image;
	}

	public String getImageID() {

		return getInstance(mImageID);
	}

	public void setImageID(String imageID) {

		mImageID = imageID;
	}

	public String getSecondaryImage() {

		return getInstance(mSecondaryImage);
	}

	public void setSecondaryImage(String secondaryImage) {

		mSecondaryImage = secondaryImage;
	}

	public String getSecondaryImageID() {

		return getInstance(mSecondaryImageID);
	}

	public void setSecondaryImageID(String secondaryImageID) {

		mSecondaryImageID = secondaryImageID;
	}

	public String getContinent() {

		return getInstance(mContinent);
	}

	public void setContinent(String continent) {

		mContinent = continent;
	}

	public String getNorth() {

		return getInstance(mNorth);
	}

	public void setNorth(String north) {

		mNorth = north;
	}

	public String getSouth() {

		return getInstance(mSouth);
	}

	public void setSouth(String south) {

		mSouth = south;
	}

	public String getEast() {

		return getInstance(mEast);
	}

	public void setEast(String east) {

		mEast = east;
	}

	public String getWest() {

		return getInstance(mWest);
	}

	public void setWest(String west) {

		mWest = west;
	}

	public String getAreaNorth() {

		return getInstance(mAreaNorth);
	}

	public void setAreaNorth(String north) {

		mAreaNorth = north;
	}

	public String getAreaSouth() {

		return getInstance(mAreaSouth);
	}

	public void setAreaSouth(String south) {

		mAreaSouth = south;
	}

	public String getAreaEast() {

		return getInstance(mAreaEast);
	}

	public void setAreaEast(String east) {

		mAreaEast = east;
	}

	public String getAreaWest() {

		return getInstance(mAreaWest);
	}

	public void setAreaWest(String west) {

		mAreaWest = west;
	}

	public String getOfflineMap() {

		return getInstance(mOfflineMap);
	}

	public void setOfflineMap(String offlineMap) {

		mOfflineMap = offlineMap;
	}

	public List<String> getAreas() {

		return getInstance(mAreas);
	}

	public void setAreas(List<String> areas) {

		mAreas = areas;
	}

	public List<String> getGuideIDs() {

		return getInstance(mGuideIDs);
	}

	public void setGuideIDs(List<String> guideIDs) {

		mGuideIDs = guideIDs;
	}

	public String getHashCode() {

		return getInstance(mHashCode);
	}

	public void setHashCode(String hashCode) {

		mHashCode = hashCode;
	}

	public List<String> getImageIDs() {

		return getInstance(mImageIDs);
	}

	public void setImageIDs(List<String> imageIDs) {

		mImageIDs = imageIDs;
	}

	public List<String> getFacetTermIDs() {

		return getInstance(mFacetTermIDs);
	}

	public void setFacetTermIDs(List<String> facetTermIDs) {

		mFacetTermIDs = facetTermIDs;
	}

	public List<String> getPopularSearches() {

		return getInstance(mPopularSearches);
	}

	/**
	 * Returns at most maxCount entries. With 5 searches and maxCount 3 it returns a subList view
	 * of the first 3, and with 2 searches it clamps to 2. A null list gives a new empty list, and
	 * maxCount 0 returns the whole list.
	 */
	public List<String> getPopularSearches(int maxCount) {

		if (mPopularSearches == null) {
			maxCount = 0;
		} else if (mPopularSearches.size() < maxCount) {
			maxCount = mPopularSearches.size();
		}

		return getInstance(maxCount == 0 ? mPopularSearches : mPopularSearches.subList(0, maxCount));
	}

	public void setPopularSearches(List<String> popularSearches) {

		mPopularSearches = popularSearches;
	}

	/**
	 * Synchronized, unlike the other accessors, so a flag written on one thread is seen by readers
	 * on another.
	 */
	public synchronized boolean getAvailableOffline() {

		return mAvailableOffline;
	}

	public synchronized void setAvailableOffline(boolean availableOffline) {

		mAvailableOffline = availableOffline;
	}

	public int getFeatured() {

		return mFeatured;
	}

	public void setFeatured(int mFeatured) {

		this.mFeatured = mFeatured;
	}

	public List<String> getGuideGroupingIDs() {

		// Returns the raw field, so unlike the other list getters this can return null.
		return mGuideGrouping;
	}

	public void setGuideGroupingIDs(List<String> mGuideGroupingIDs) {

		this.mGuideGrouping = mGuideGroupingIDs;
	}

	@Override
	public String toLocalFile(String remoteFile) {
		// Offline files are kept per city: the base path, then the city ID, then "/", then the hex
		// hash of the remote name. With no ID the result is null.
		return super.toLocalFile(remoteFile, mID);
	}

	@Override
	public String toString() {
		// Null when the city has no name, because this reads the field rather than getName.
		return mName;
	}
	
	
	
	/**
	 * Groups cities by getContinent, which returns "" rather than null, so cities without a
	 * continent share the "" group. A city joins its group only if no equal city (same ID, type
	 * and More by BaseModel.equals) is already in it. The HashMap keeps no order of continents.
	 * cityList must not be null.
	 */
	public static HashMap<String, List<CityModel>> getCityListGroupByContinent(List<CityModel> cityList) 
    {    	
    	HashMap<String, List<CityModel>> cityHash	= new HashMap<String, List<CityModel>>();
    	Iterator<CityModel> it			= cityList.iterator();
    	while( it.hasNext() ) 
    	{    		
    		CityModel 		city		= it.next();    		
 
    		if( city.getContinent() != null )
    		{
    			List<CityModel> continentGroupedCityList = cityHash.get( city.getContinent() );
	    		if( continentGroupedCityList == null )
	    		{
	    			continentGroupedCityList = new ArrayList<CityModel>();
	    			cityHash.put( city.getContinent(), continentGroupedCityList );
	    		}
	    		
	    		//Check if city already exist
	    		if( continentGroupedCityList.indexOf( city ) < 0 )
	    		{
	    			continentGroupedCityList.add( city );
	    		}
    		}
    	}
    	
    	return cityHash;
    }
    
    
    static public class EntryComparator implements Comparator<Entry<String, List<CityModel>>> 
    {    	
        @Override
        public int compare( final Entry<String, List<CityModel>> lhs, final Entry<String, List<CityModel>> rhs )
        {
        	// Larger groups sort first: with sizes 5 for lhs and 2 for rhs the result is 2 - 5 =
        	// -3, so the five-city group comes ahead.
        	return rhs.getValue().size() - lhs.getValue().size();
        }
    }
    
    
    static public class CityModelComparator implements Comparator<CityModel> 
    {
        static public enum SortOrder{
            OfflineThenName,
            NameOnly
        }

        private final SortOrder mSortOrder;
        private final Location      mCurrentLocation;
        /**
         * userCurrentPosition may be null, and then no city counts as the location city.
         */
        public CityModelComparator(final SortOrder sortOrder, Location userCurrentPosition)
        {
        	mSortOrder = sortOrder;
        	mCurrentLocation = userCurrentPosition;
        }
        
        @Override
        public int compare( final CityModel lhs, final CityModel rhs )
        {
        	// The location city comes first whatever the sort order; when both cities or neither
        	// contain the location, mSortOrder decides.
        	boolean lhsIsLocationCity = isCurrentUserLocationCity( lhs );
        	if( lhsIsLocationCity != isCurrentUserLocationCity( rhs ) )
        	{
        		return lhsIsLocationCity ? -1 : 1;
        	}
        	

            switch( mSortOrder )
            {
                case OfflineThenName:
                	//Offline cities first, then by name
                {
                    // Example: an offline city sorts before an online one whatever their names,
                    // and two offline cities compare by name, ignoring case.
                    if( lhs.getAvailableOffline() == rhs.getAvailableOffline() )
                    {
                        // If they are both offline or both online, sort by name 
                    	return lhs.getName().compareToIgnoreCase( rhs.getName() );
                    }
                    else
                    {
                        return lhs.getAvailableOffline() ? -1 : 1;
                    }                	
                }

                default://Sorted by name
                	// NameOnly uses the case-insensitive name; getName gives "" for a missing
                	// name, so unnamed cities sort first.
                	return lhs.getName().compareToIgnoreCase( rhs.getName() );
            }
        }
        
        
        private boolean isCurrentUserLocationCity(CityModel lhs) 
        {
        	// Without a current location every city returns false here, so only mSortOrder affects
        	// the order.
        	if( mCurrentLocation != null )
        	{
	    		double	latitude		= mCurrentLocation.getLatitude();
	    		double	longitude	= mCurrentLocation.getLongitude();
	    		
	    		// Bounds are exclusive. North 49.0, south 48.8, west 2.2 and east 2.5 contain
	    		// 48.85, 2.35. A missing bound reads as "", and such a city does not count as
	    		// containing the location.
	    		try
	    		{
		    		if( latitude < Double.parseDouble( lhs.getNorth() ) &&
		    			latitude > Double.parseDouble( lhs.getSouth() ) &&
		    			longitude > Double.parseDouble( lhs.getWest() ) &&
		    			longitude < Double.parseDouble( lhs.getEast() ) )
		    		{
		    			return true;
		    		}
	    		}
	    		catch( NumberFormatException e )
	    		{
	    			return false;
	    		}
        	}
			
        	return false;
		}
    }            
}
