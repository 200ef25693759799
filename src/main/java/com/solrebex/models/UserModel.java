/*
 * Holds a user profile that is filled from a string-keyed map. set lets BaseModel read the map
 * first, then copies each profile key. Most strings get their current value as the fallback, so a
 * later set with a partial map adds to earlier data. Social and FeedInterval instead fall back to
 * false and 0 on every call. Most getters return their value through getInstance, but the
 * social-link and RefCode getters return the raw field. toLocalFile delegates to the base class
 * with the "user" tag.
 */
package com.solrebex.models;

import java.util.List;
import java.util.Map;

/**
 *
 * Model class for the user profile.
 *
 */
public class UserModel extends BaseModel {
	private static final long serialVersionUID = -3369010318327026019L;

    public static final String USER_TYPE_NORMAL = "normal";
    public static final String USER_TYPE_BRAND = "brand";
    public static final String USER_TYPE_ALL = "all";

	String mFirstName = null;
	String mLastName = null;
	String mImage = null;
	String mImageID = null;
	String mCoverImage = null;
	String mCoverImageID = null;
	String mUrl = null;
	String mEmail = null;
	String mUserName = null;
    String mCountry = null;
    String mTagline = null;
    String mBrandName = null;
    String mAbout = null;
    String mBirthday = null;
    String mCity = null;
    /**
     * set gives false, not the current value, as the fallback for this flag, so a set call whose
     * map lacks Social can clear it.
     */
    boolean mSocial = false;
    /**
     * These lists are the very objects taken from the map, not copies, so later changes to the
     * map's list show through here.
     */
    List<String> mGuideIDs = null;
    List<String> mCityIDs = null;
    List<String> mFavoriteGuideIDs = null;
    /**
     * Filled from the "FeedInterval" key, with 0 as the fallback on each set call.
     */
    int mNotificationFrequency;
    String mBirthYear = null;
    String mTwitterID = null;
    String mFacebookPage = null;
    String mInstagram = null;
    String mWebsite = null;
    String mRefCode = null;
    boolean mRequireNewAgreement = false;

    /**
     * Leaves every field at its declared default, with the lists null and the frequency 0.
     */
    public UserModel() { }

    public UserModel(Map<String, Object> map) {
        set(map);
    }

	@Override
	public void set(Map<String, Object> map)
	{
		super.set(map);
		mFirstName = get(map, "FirstName", mFirstName);
		mLastName = get(map, "LastName", mLastName);
		mImage = get(map, "Image", mImage);
        // The ID is taken as any object and turned into text, so an Integer 42 becomes "42". A
        // null or missing value keeps the previous ID.
        Object imageID = map.get("ImageID");
        if(imageID != null)
            mImageID = imageID.toString();
		mCoverImage = get(map, "CoverImage", mCoverImage);
        Object coverImageID = map.get("CoverImageID");
        if(coverImageID != null)
            mCoverImageID = coverImageID.toString();
		mUrl = get(map, "Url", mUrl);
		mEmail = get(map, "Email", mEmail);
		mUserName = get(map, "UserName", mUserName);
		mCountry = get(map, "Country", mCountry);
        mTagline = get(map, "Tagline", mTagline);
        mBrandName = get(map, "BrandName", mBrandName);
        mAbout = get(map, "About", mAbout);
        mSocial = getBoolean(map, "Social", false);
        // containsKey is used so that a key with an explicit null clears the list, while a missing
        // key keeps it. A value that is not a List throws ClassCastException at this cast.
        mGuideIDs = map.containsKey("Guides") ? (List<String>) map.get("Guides") : mGuideIDs;
        mCityIDs = map.containsKey("Cities") ? (List<String>) map.get("Cities") : mCityIDs;
        mFavoriteGuideIDs = map.containsKey("FavoriteGuides") ? (List<String>) map.get("FavoriteGuides") : mFavoriteGuideIDs;
        mNotificationFrequency = getInt(map, "FeedInterval", 0);
        // The birthday comes from the "BornDate" key.
        mBirthday = get(map, "BornDate", mBirthday);
        mCity = get(map, "City", mCity);
        mBirthYear = get(map, "BirthYear", mBirthYear);
        mTwitterID = get(map, "TwitterID", mTwitterID);
        mFacebookPage = get(map, "FacebookPage", mFacebookPage);
        mInstagram = get(map, "Instagram", mInstagram);
        mWebsite = get(map, "Website", mWebsite);
        mRefCode = get(map, "RefCode", mRefCode);
        // The current flag is passed as the fallback, unlike Social above, so this value survives
        // maps that lack the key.
        mRequireNewAgreement = get(map, "RequireNewAgreement", mRequireNewAgreement);
	}

	public String getFirstName()
	{
	    return getInstance(mFirstName);
	}

	public void setFirstName(String firstName)
	{

		mFirstName = firstName;
	}

	public String getLastName()
	{
	    return getInstance(mLastName);
	}

	public void setLastName(String lastName)
	{
		mLastName = lastName;
	}

	public String getFullName()
	{
		// The two names are joined with a space and then trimmed, so an empty part leaves no stray
		// space; for example "Ann" + " " + "" gives "Ann".
		return (getInstance(mFirstName) + " " + getInstance(mLastName)).trim();
	}

	public String getImage()
	{
	    return getInstance(mImage);
	}

	public void setImage(String image) {
		mImage = image;
	}

    public String getImageID()
    {
        return getInstance(mImageID);
    }

    public void setImageID(String imageID) {
        mImageID = imageID;
    }

    public String getCoverImage()
	{
	    return getInstance(mCoverImage);
	}

	public void setCoverImage(String coverImage) {
		mCoverImage = coverImage;
	}

    public String getCoverImageID()
    {
        return getInstance(mCoverImageID);
    }

    public void setCoverImageID(String coverImageID) {
        mCoverImageID = coverImageID;
    }

    public String getUrl()
	{
	    return getInstance(mUrl);
	}

	public void setUrl(String url) {
		mUrl = url;
	}

    public String getEmail()
    {
        return getInstance(mEmail);
    }

    public void setEmail(String email)
    {
        mEmail = email;
    }

	public String getUserName()
	{
	    return getInstance(mUserName);
	}

	public void setUserName(String username) {
		mUserName = username;
	}

    public boolean getSocial()
    {
        return mSocial;
    }

    public void setSocial(boolean social) {
        mSocial = social;
    }

    /**
     * Returns the raw flag read from the "RequireNewAgreement" key.
     */
    public boolean requireToAcceptNewAgreement() {
        return mRequireNewAgreement;
    }

    public String getCountry()
    {
        return getInstance(mCountry);
    }

    public boolean hasCountry() {
        // Checks the raw field after trimming, so a country of only spaces counts as absent.
        return mCountry != null && mCountry.trim().length() > 0;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public String getTagline()
    {
        return getInstance(mTagline);
    }

    public void setTagline(String tagline) {
        mTagline = tagline;
    }

    public String getBrandName()
    {
        return getInstance(mBrandName);
    }

    public void setBrandName(String brandName) {
        mBrandName = brandName;
    }

    public String getAbout()
    {
        return getInstance(mAbout);
    }

    public void setAbout(String about) {
        mAbout = about;
    }

    public List<String> getGuideIDs()
    {
        return getInstance(mGuideIDs);
    }

    public void setGuideIDs(List<String> values) {
        mGuideIDs = values;
    }

    public List<String> getCityIDs()
    {
        return getInstance(mCityIDs);
    }

    public void setCityIDs(List<String> values) {
        mCityIDs = values;
    }

    public List<String> getFavoriteGuideIDs()
    {
        return getInstance(mFavoriteGuideIDs);
    }

    public void setFavoriteGuideIDs(List<String> values) {
        mFavoriteGuideIDs = values;
    }

    public String getCity()
    {
        return getInstance(mCity);
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getBirthday()
    {
        return getInstance(mBirthday);
    }

    public void setBirthday(String birthday) {
        mBirthday = birthday;
    }

    public int getNotificationFrequency()
    {
        return mNotificationFrequency;
    }

    public void setNotificationFrequency(int frequency) {
        mNotificationFrequency = frequency;
    }

    @Override
    public String toLocalFile(String url)
    {
        // The one-argument override supplies "user" as the second argument to the base class's
        // two-argument form.
        return super.toLocalFile(url, "user");
    }

    public String getBirthYear()
    {
        return getInstance(mBirthYear);
    }

    public void setBirthYear(String birthYear) {
        mBirthYear = birthYear;
    }

    /**
     * Returns the field directly, without the getInstance wrapping that most getters here apply.
     */
    public String getTwitterID()
    {
        return mTwitterID;
    }

    public void setTwitterID(String twitterID) {
        mTwitterID = twitterID;
    }

    public String getFacebookPage()
    {
        return mFacebookPage;
    }

    public void setFacebookPage(String facebookPage) {
        mFacebookPage = facebookPage;
    }

    public String getInstagram()
    {
        return mInstagram;
    }

    public void setInstagram(String instagram) {
        mInstagram = instagram;
    }

    public String getWebsite()
    {
        return mWebsite;
    }

    public void setWebsite(String website) {
        mWebsite = website;
    }

    public String getRefCode() {
        return mRefCode;
    }

    public void setRefCode(String refCode) {
        mRefCode = refCode;
    }

    /**
     * Returns true if the user is brand user.
     */
    public boolean isBrandUser() {
        // Any non-empty brand name counts, including one made only of spaces, unlike hasCountry.
        return getBrandName() != null && getBrandName().length() > 0;
    }

}
