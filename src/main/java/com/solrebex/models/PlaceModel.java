/*
 * Represents one place with text, location, image and list fields, built either from a parsed map
 * or from parallel arrays of field names and column values. Both paths end in set(), which runs
 * BaseModel.set and then copies known keys into fields. The array constructor first turns Flag
 * into an Integer and Areas and FacetTerms into string lists. Most getters go through the
 * inherited getInstance. getGroupingLabel, getItemID and compareTo let places be grouped and
 * ordered by category, and the nested comparator orders them by stay rank or by distance from a
 * point.
 */
package com.solrebex.models;

import com.solrebex.Utils;
import com.solrebex.components.ListItemGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlaceModel extends BaseModel
		implements ListItemGroup<PlaceModel> {
	private static final long serialVersionUID = 786690545124927881L;

	public static final String  VENUE                         = "Venue";

	//The amount of months for which a venue shall be considered as "New"
	private static final int CONSIDER_VENUE_AS_NEW_FOR_MONTHS = 2;
	/**
	 * Used to turn System.currentTimeMillis() into seconds in isNewOnStay.
	 */
	private static final long MILLIS_IN_SECOND		= 1000;
	private static final long SECONDS_IN_MINUTE    = 60;
	private static final long SECONDS_IN_HOUR      = 3600;
	// 60 * 60
	private static final long SECONDS_IN_DAY       = 86400;
	// 60 * 60 * 24
	private static final long SECONDS_IN_MONTH     = 2592000;
	// 60 * 60 * 24 * 30

	String        			mName      	     	 	= null;
	String        			mTagline   	     	 	= null;
	String        			mDescription     	 	= null;
	String        			mCategoryID          	= null;
	String        			mCategory            	= null;
	String        			mAddress 	         	= null;
	String        			mCityID              	= null;
	String        			mCity                	= null;
	String        			mLatitude            	= null;
	String        			mLongitude           	= null;
	String        			mThumbnail           	= null;
	String        			mThumbnailLarge     	= null;
	String        			mThumbnailXLarge	    = null;
	String        			mPublicUrl           	= null;
	String        			mImage        			= null;
	String        			mImageID			  	= null;
	String        			mEmail        		   	= null;
	String        			mPhone          		= null;
	String        			mWebsite        		= null;
	String        			mUserRemarks     	 	= null;
	String        			mUserRating      	 	= null;
	String        			mStayRank        	 	= null;
	int           			mUpdatedAt       		= 0;
	/**
	 * isNewOnStay treats this as seconds on the same scale as System.currentTimeMillis()/1000.
	 */
	int           			mCreatedAt     	 		= 0;
	int           			mFlag         	     	= 0;
	List<String>      		mImageIDs        	 	= null;
	List<String>      		mCommentIDs      	 	= null;
	List<String>      		mAreas           	 	= null;
	List<String>      		mFacetTermIDs    	 	= null;
	String 					mSourceName			 	= null;
	String 					mSourceID			 	= null;
	String 					mBrandCode           	= null;
	boolean 				mIsLandmark			 	= false;
	boolean 				mIsHighlight		 	= false;
	boolean 				mIsRecommended	     	= false;
	int						mBrandReviewsCount	 	= 0;
	String 					mOwnerID				= null;
	boolean              	mIsAddress              = false;
    /**
     * True unless setStayPlace changes it; set() does not read it from a map.
     */
    boolean 				mIsStayPlace			= true;

	public PlaceModel() {
		super();
	}

	public PlaceModel(Map<String, Object> map) {
		super();
		set(map);
	}

	/**
	 * Pairs names with values up to the shorter array's length, so any extra names or values are
	 * dropped. Example: names {"Name","Flag"} and values {"Inn","x"} give Name "Inn" and Flag 0,
	 * because "x" fails Integer.valueOf.
	 */
	public PlaceModel(String[] fieldNames, String[] columnValues) {
		super();

		Map<String, Object> metadata = new HashMap<String, Object>();
		int minLength = Math.min(fieldNames.length, columnValues.length);

		for(int index = 0; index < minLength; index++) {
			if(fieldNames[index].equals("Flag")) {
				Integer flag = 0;

				try {
					flag = Integer.valueOf(columnValues[index]);
				}
				catch(NumberFormatException nfx) {
					flag = 0;
				}

				metadata.put(fieldNames[index], flag);
			}
			else if(fieldNames[index].equals("Areas")) {
				List<String> items = new ArrayList<String>();
				// Splits the column into records on the character 0x1E and keeps the second
				// 0x1F-separated part of each non-blank record; the record p, 0x1F, q adds q.
				String[] values = columnValues[index].trim().split("" + (char)0x1E);

				for(String value : values) {
					if(value.trim().length() > 0) {
						items.add(value.trim().split("" + (char)0x1F)[1]);
					}
				}

				metadata.put("Areas", items);
			}
			else if(fieldNames[index].equals("FacetTerms")) {
				List<String> items = new ArrayList<>();
				// Same record format as Areas, but this keeps the first part, so the record p,
				// 0x1F, q adds p.
				String[] values = columnValues[index].trim().split("" + (char)0x1E);

				for(String value : values) {
					if(value.trim().length() > 0) {
						items.add(value.trim().split("" + (char)0x1F)[0]);
					}
				}

				metadata.put("FacetTerms", items);
			}
			else {
				// Every other column stays a raw string; set() reads it under the same key name.
				metadata.put(fieldNames[index], columnValues[index]);
			}  
		}

		set(metadata);
	}	
	
	public int getBrandReviewsCount() {
		return mBrandReviewsCount;
	}

	public void setBrandReviewsCount(int mBrandReviewsCount) {
		this.mBrandReviewsCount = mBrandReviewsCount;
	}

	/**
	 * Absent list keys (Images, Comments, Areas, FacetTerms) keep the current list, while a key
	 * present with a null value clears it.
	 */
	@Override
	public void set(Map<String, Object> value) {
		super.set(value);		

		mName       	= get(value, "Name", mName);
		mTagline        = get(value, "Tagline", mTagline);
		mDescription    = get(value, "Description", mDescription);
		// String.valueOf turns a non-string value into text, so a parsed number 12 becomes "12";
		// get is called twice, once for the null test.
		mCategoryID     = (get(value, "CategoryID", mCategoryID) == null) ? null : String.valueOf(get(value, "CategoryID", mCategoryID));
		mCategory       = get(value, "Category", mCategory);
		mAddress        = get(value, "Address", mAddress);
		mCityID         = get(value, "CityID", mCityID);
		mCity           = get(value, "City", mCity);
		mLatitude       = getString(value, "Latitude", mLatitude);
		mLongitude      = getString(value, "Longitude", mLongitude);
		mThumbnail      = get(value, "Thumbnail", mThumbnail);
		mThumbnailLarge	= get(value, "ThumbnailLarge", mThumbnailLarge);
		mThumbnailXLarge= get(value, "ThumbnailXLarge", mThumbnailXLarge);
		mPublicUrl      = get(value, "PublicUrl", mPublicUrl);
		mImage          = get(value, "Image", mImage);
		mImageID        = get(value, "ImageID", mImageID);
		mEmail          = get(value, "Email", mEmail);
		mPhone          = get(value, "Phone", mPhone);
		mWebsite        = get(value, "Website", mWebsite);
		mUserRemarks    = get(value, "UserRemarks", mUserRemarks);
		mUserRating     = get(value, "UserRating", mUserRating);
		mStayRank       = get(value, "StayRank", mStayRank);
		mUpdatedAt      = getInt(value, "UpdatedAt", mUpdatedAt);
		mCreatedAt     	= getInt(value, "CreatedAt", mCreatedAt);
		mFlag           = get(value, "Flag", mFlag);
		// Images and Comments fill mImageIDs and mCommentIDs. The casts are unchecked, so element
		// types are not verified.
		mImageIDs       = (value.containsKey("Images")) ? (List<String>)value.get("Images") : mImageIDs;
		mCommentIDs     = (value.containsKey("Comments")) ? (List<String>)value.get("Comments") : mCommentIDs;
		mAreas          = (value.containsKey("Areas")) ? (List<String>)value.get("Areas") : mAreas;
		mFacetTermIDs   = (value.containsKey("FacetTerms")) ? (List<String>)value.get("FacetTerms") : mFacetTermIDs;
		mSourceName     = get(value, "SourceName", mSourceName);
		mSourceID     	= get(value, "SourceID", mSourceID);
		mIsLandmark		=getBoolean(value, "IsLandmark", mIsLandmark);
		mIsHighlight    =getBoolean(value, "IsHighlight", mIsHighlight);
		mIsRecommended  =getBoolean(value, "IsRecommended", mIsRecommended);
		// Passes 0 where the other fields pass their current value as the third argument.
		mBrandReviewsCount  = getInt(value, "BrandReviewsCount", 0);
		mOwnerID        =get(value,"OwnerID",mOwnerID);
		mIsAddress      =getBoolean(value,"IsAddress", mIsAddress);
		mBrandCode = getString(value, "BrandCode", mBrandCode);
	}

	// region Getters & Setters
	@Override
	public String getType() {
		return getInstance(mType, "Place");
	}
	
	public String getName() {
		return getInstance(mName);
	}

	public void setName(String value) {
		mName = value;

		return;
	}

	public String getTagline() {
		return getInstance(mTagline);
	}

	public void setTagline(String value) {
		mTagline = value;

		return;
	}

	public String getDescription() {
		return getInstance(mDescription);
	}
	public void setDescription(String value) {
		mDescription = value;

		return;
	}

	public String getCategoryID() {
		return getInstance(mCategoryID);
	}

	public void setCategoryID(String value) {
		mCategoryID = value;

		return;
	}

	public String getCategory() {
		return getInstance(mCategory);
	}

	public void setCategory(String value) {
		mCategory = value;

		return;
	}

	public String getAddress() {
		return getInstance(mAddress);
	}

	public void setAddress(String value) {
		mAddress = value;

		return;
	}

	public String getCityID() {
		return getInstance(mCityID);
	}

	public void setCityID(String value) {
		mCityID = value;

		return;
	}

	public String getCity() {
		return getInstance(mCity);
	}

	public void setCity(String value) {
		mCity = value;

		return;
	}

	public String getLatitude() {
		// Latitude and longitude pass "0.0" to getInstance. The distance comparator parses these
		// results with Double.parseDouble.
		return getInstance(mLatitude, "0.0");
	}

	public void setLatitude(String value) {
		mLatitude = value;

		return;
	}

	public String getLongitude() {
		return getInstance(mLongitude, "0.0");
	}

	public void setLongitude(String value) {
		mLongitude = value;

		return;
	}

	public String getPublicUrl() {
		return getInstance(mPublicUrl);
	}

	public void setPublicUrl(String value) {
		mPublicUrl = value;

		return;
	}

	public String getThumbnail() {
		return getInstance(mThumbnail);
	}

	public void setThumbnail(String value) {
		mThumbnail = value;

		return;
	}

	public String getThumbnailLarge() {
		return getInstance(mThumbnailLarge);
	}

	public void setThumbnailLarge(String value) {
		mThumbnailLarge = value;

		return;
	}

	public String getThumbnailXLarge() {
		return getInstance(mThumbnailXLarge);
	}

	public void setThumbnailXLarge(String value) {
		mThumbnailXLarge = value;

		return;
	}
	
	public void setStayPlace (boolean value){
		mIsStayPlace = value;
		
		return;
	}
	
	public boolean isStayPlace (){
		return mIsStayPlace;
	}

	/**
	 * Tries the extra-large, then the large, then the base thumbnail, skipping any that is null or
	 * only whitespace; the base thumbnail is returned even when it is blank.
	 */
	public String getLargestThumbnail() {
		String largestThumb = getThumbnailXLarge();

		if(largestThumb == null || largestThumb.trim().length() == 0) {
			largestThumb  = getThumbnailLarge();

			if(largestThumb == null || largestThumb.trim().length() == 0) {
				largestThumb = getThumbnail();
			}
		}

		return largestThumb;
	}

	/**
	 * Prefers the full image and falls back to the largest thumbnail under the same null-or-blank
	 * test.
	 */
	public String getLargestImage(){
		String largestImage = getImage();

		if((largestImage == null) || (largestImage.trim().length() == 0)){
			largestImage = getLargestThumbnail(); 
		}

		return largestImage;
	}

	public String getImage() {
		return getInstance(mImage);
	}

	public void setImage(String value) {
		mImage = value;

		return;
	}

	public String getImageID() {
		return getInstance(mImageID);
	}

	public void setImageID(String value) {
		mImageID = value;

		return;
	}

	public String getEmail() {
		return getInstance(mEmail);
	}

	public void setEmail(String value) {
		mEmail = value;

		return;
	}

	public String getPhone() {
		return getInstance(mPhone);
	}

	public void setPhone(String value) {
		mPhone = value;

		return;
	}

	public String getWebsite() {
		return getInstance(mWebsite);
	}

	public void setWebsite(String value) {
		mWebsite = value;

		return;
	}

	public String getUserRemarks() {
		return getInstance(mUserRemarks);
	}

	public void setUserRemarks(String value) {
		mUserRemarks = value;

		return;
	} 

	public String getUserRating() {
		return getInstance(mUserRating,"0");
	}

	public void setUserRating(String value) {
		mUserRating = value;

		return;
	}

	public String getStayRank() {
		return getInstance(mStayRank,"0");
	}

	public void setStayRank(String value) {
		mStayRank = value;

		return;
	}

	public int getUpdatedAt() {
		return mUpdatedAt;
	}

	public void setUpdatedAt(int value) {
		mUpdatedAt = value;

		return;
	}

	public int getCreatedAt() {
		return mCreatedAt;
	}

	public void setcreatedAt(int value) {
		mCreatedAt = value;

		return;
	}

	public int getFlag() {
		return mFlag;
	}

	public void setFlag(int value) {
		mFlag = value;

		return;
	}

	public List<String> getImageIDs() {
		return getInstance(mImageIDs);
	}

	public void setImageIDs(List<String> value) {
		mImageIDs = value;

		return;
	}

	public List<String> getAreas() {
		return getInstance(mAreas);
	}

	public void setAreas(List<String> value) {
		mAreas = value;

		return;
	}

	public List<String> getFacetTermIDs() {
		return getInstance(mFacetTermIDs);
	}

	public void setFacetTermIDs(List<String> value) {
		mFacetTermIDs = value;

		return;
	}

	public List<String> getCommentIDs() {
		return getInstance(mCommentIDs);
	}

	public void setCommentIDs(List<String> value) {
		mCommentIDs = value;

		return;
	}

	/**
	 * A null or empty comment list gives 0; otherwise the result is the list size.
	 */
	public int getCommentCount() {
		return (mCommentIDs == null  || mCommentIDs.size() <= 0) ? 0 : mCommentIDs.size();
	}

	public String getSourceName() {
		return getInstance(mSourceName);
	}

	public void setSourceName(String value) {
		mSourceName = value;

		return;
	}

	public String getSourceID() {
		return getInstance(mSourceID);
	}

	public void setSourceID(String value) {
		mSourceID = value;

		return;
	}
	
	public String getBrandCode() {
		return mBrandCode;
	}

	public void setBrandCode(String mBrandCode) {
		this.mBrandCode = mBrandCode;
	}

	/**
	 * Returns the same text as getDescription.
	 */
	public String getLongDescription() {
		return getDescription();
	}

	public boolean getIsLandmark() {
		return mIsLandmark;
	}

	public void setIsLandmark(boolean isLandmark) {
		this.mIsLandmark = isLandmark;
	}

	public boolean getIsHighlight() {
		return mIsHighlight;
	}

	public void setIsHighlight(boolean isHighlight) {
		this.mIsHighlight = isHighlight;
	}

	public boolean getIsRecommended() {
		return mIsRecommended;
	}

	public void setIsRecommended(boolean isRecommended) {
		this.mIsRecommended = isRecommended;
	}

	public boolean getIsAddress() {
		return mIsAddress;
	}

	public void setIsAddress(boolean isAddress) {
		this.mIsAddress = isAddress;
	}
	
	/**
	 * New means created within 2 × 2592000 = 5184000 seconds (60 days) before now. Example: a
	 * place created 5000000 seconds ago is new, and one created 6000000 seconds ago is not. A
	 * CreatedAt of 0 is not new against the current clock, while a future CreatedAt gives a
	 * negative difference and counts as new.
	 */
	public boolean isNewOnStay() {
	    long currentTime = System.currentTimeMillis() / MILLIS_IN_SECOND;
	    
	    return (currentTime - getCreatedAt()) <= (CONSIDER_VENUE_AS_NEW_FOR_MONTHS * SECONDS_IN_MONTH);
	}
	// endregion

	// region Helper Methods
	public Map<String, String> getDetailSections() {
		// LinkedHashMap keeps Phone before Email when iterated. Null or empty values get no entry,
		// so the map can be empty.
		Map<String, String> sections = new LinkedHashMap<String, String>();

		if(mPhone != null && mPhone.length() > 0) {
			sections.put("Phone", mPhone);
		}

		if(mEmail != null && mEmail.length() > 0) {
			sections.put("Email", mEmail);
		}

		return sections;
	}
	// endregion

	// region Overridden Methods
	@Override
	public String getGroupingLabel(){
		// A null or empty category is grouped under "Others"; compareTo orders by this same label.
		return (mCategory == null || mCategory.length() == 0) ? "Others" : mCategory;
	}

	@Override
	public String getItemID() {
		// Items are identified by name, so two places with one name share an ID.
		return this.getName();
	}
	// endregion

	// region Getters & Setters
	public String getOwnerID(){
		return getInstance(mOwnerID);
	}

	public void setOwnerID(String value) {
		mOwnerID = value;

		return;
	}
	// endregion

	@Override
	public int compareTo(PlaceModel another) {
		// Natural order uses the grouping label alone, so two places in the same category compare
		// as 0.
		return this.getGroupingLabel().compareTo((another.getGroupingLabel()));
	}

	@Override
	public String toLocalFile(String localRoot) {
		if(localRoot != null && !localRoot.toLowerCase().startsWith("http")) {
			return localRoot;
		}
		else {
			return super.toLocalFile(localRoot, mCityID);
		}
	}
	
	/**
	 * Orders places by Distance or StayRank. The SortOrder constructor sets the reference point to
	 * latitude 0, longitude 0, and the coordinate constructor always selects Distance.
	 */
	public static class PlaceModelComparator implements Comparator<PlaceModel> {
		
		public static enum SortOrder  {
			StayRank, Distance, Category;
		}
		
		private final SortOrder mSortOrder;	
		private final double mLatitude;		
		private final double mLongitude;				
		
		public PlaceModelComparator(SortOrder sortOrder){
				mSortOrder = sortOrder;
				mLatitude = 0;		
				mLongitude = 0;							
		}	
		
		public PlaceModelComparator(double latitude, double longitude){
				mSortOrder = SortOrder.Distance;
				mLatitude = latitude;		
				mLongitude = longitude;							
		}

		@Override
		public int compare(PlaceModel leftObj, PlaceModel rightObj) {
			// For Category, result stays 0, so every pair of places compares equal.
			int result = 0;
			
			if(mSortOrder == SortOrder.Distance) {
			    double leftDistance = Double.MAX_VALUE;
			    double rightDistance = Double.MAX_VALUE;

			    try{
			    	// A coordinate that does not parse gives Double.MAX_VALUE, which puts that
			    	// place after every place with valid coordinates.
			    	leftDistance = Utils.getDistance(mLatitude, mLongitude, Double.parseDouble(leftObj.getLatitude()), Double.parseDouble(leftObj.getLongitude()));
			    } catch( NumberFormatException e)
			    {
			    	leftDistance = Double.MAX_VALUE;
			    }
			    
			    try{
			    	rightDistance = Utils.getDistance(mLatitude, mLongitude, Double.parseDouble(rightObj.getLatitude()), Double.parseDouble(rightObj.getLongitude()));
			    }	catch( NumberFormatException e)
			    {
			    	rightDistance = Double.MAX_VALUE;
			    }
			    
			    // Distances are compared exactly, so 2.1 sorts before 2.7, and MAX_VALUE sorts
			    // after every finite distance.
			    result = Double.compare(leftDistance, rightDistance);
			}
			else if (mSortOrder == SortOrder.StayRank) {
			    // Equal rank strings compare as 0 without parsing, so two identical unparseable
			    // ranks tie.
			    if(leftObj.getStayRank().equals(rightObj.getStayRank())) {
			        result = 0;
			    }
			    else {
			        // An unparseable rank becomes Integer.MIN_VALUE, the lowest possible rank.
			        int leftStayRank = Integer.MIN_VALUE;
			        int rightStayRank = Integer.MIN_VALUE;
			        
			        try {
			            leftStayRank = Integer.parseInt(leftObj.getStayRank());
			        }
			        catch(NumberFormatException nfx) {
			            leftStayRank = Integer.MIN_VALUE;
			        }
			        
			        try {
			            rightStayRank = Integer.parseInt(rightObj.getStayRank());
			        }
			        catch(NumberFormatException nfx) {
			            rightStayRank = Integer.MIN_VALUE;
                    }
			        
			        // Subtracting in long avoids int overflow when a rank is MIN_VALUE. Right
			        // minus left puts higher ranks first: left 5 and right 3 give -2, so result is
			        // -1 and left sorts first.
			        long longDiff = (long) rightStayRank - (long) leftStayRank;
			        
			        result = (longDiff == 0) ? 0 : ((longDiff < 0) ? -1 : 1);
			    }
			}
		
			return result;
		}
	}
	
	@Override
	public String toString() {
			// Returns the name as given by getName, which goes through getInstance.
			return getName();
	}

}
