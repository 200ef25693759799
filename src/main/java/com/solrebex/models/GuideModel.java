/*
 * Models a guide built from a key/value map. Beyond the getters and setters, it holds helpers for
 * ownership and membership checks, for mapping URLs to a per-city local file, and for deriving
 * theme colors. Parallel lists of place IDs and adder IDs link each place to the user who added
 * it. Owner lookup goes through the ContentManager singleton, first to the current user and then
 * to friends and travelers.
 */
package com.solrebex.models;

import android.graphics.Color;

import com.solrebex.Utils;
import com.solrebex.content.ContentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GuideModel extends BaseModel {
    private static final long serialVersionUID = 1142985139923359055L;
    /**
     * Owner IDs that isStayEditor treats as editors; the static block fills it once, when the
     * class is first loaded.
     */
    private static final List<String> STAY_EDITORS = new ArrayList<>();
    static {
        STAY_EDITORS.add("44921");
    }
    String mTitle = null;
    String mDescription = null;
    String mTagline = null;
    String mCityID = null;
    int mItems = 0;
    String mThumbnail = null;
    String mImageID = null;
    String mImage = null;
    String mUrl = null;
    String mPublicUrl = null;
    String mInviteUrl = null;
    int mUpdatedAt = 0;
    String mOwnerID = null;
    String mTheme = null;
    boolean mFeatured = false;
    boolean mEditorChoice = false;
    boolean mHighlighted = false;
    boolean mIsPublic = false;
    String mStartAt = null;
    String mEndAt = null;
    List<String> mPlaceIDs = null;
    List<String> mTravelerIDs = null;
    List<String> mDeletedPlaceIDs = null;
    List<String> mAddedByIDs = null;
    /**
     * Starts as an empty string, so getGuideThemeColor finds no color until a value is set.
     */
    String mImageAverageColor = "";
    /**
     * Caches the parsed theme color. The value 0 means not yet computed.
     */
    private int mGuideThemeColor = 0;

    public GuideModel(){}

    public GuideModel(Map<String, Object> instance){
        set(instance);
    }

    @Override
    public void set(Map<String,Object> instance){
        // The base fields are read first. Each list field keeps its previous value when its key is
        // missing, and takes the map's list object directly when the key is present.
        super.set(instance);
        mTitle = get(instance, "Title", mTitle);
        mDescription = get(instance, "Description", mDescription);
        mTagline = get(instance, "Tagline", mTagline);
        mCityID = get(instance, "CityID", mCityID);
        mItems = get(instance, "Items", mItems);
        mThumbnail = get(instance, "Thumbnail", mThumbnail);
        mImageID = get(instance, "ImageID", mImageID);
        mImage = get(instance, "Image", mImage);
        mUrl = get(instance, "Url", mUrl);
        mPublicUrl = get(instance, "PublicUrl", mPublicUrl);
        mInviteUrl = get(instance, "InviteUrl", mInviteUrl);
        mUpdatedAt = get(instance, "UpdatedAt", mUpdatedAt);
        mOwnerID = get(instance, "OwnerID", mOwnerID);
        mTheme = get(instance, "Theme", mTheme);
        mFeatured = get(instance, "Featured", mFeatured);
        mEditorChoice = get(instance, "EditorChoice", mEditorChoice);
        mHighlighted = get(instance, "Highlighted", mHighlighted);
        mIsPublic = get(instance, "IsPublic", mIsPublic);
        mStartAt = get(instance, "StartAt", mStartAt);
        mEndAt = get(instance, "EndAt", mEndAt);
        mPlaceIDs = instance.containsKey("Places") ? (List<String>) instance.get("Places") : mPlaceIDs;
        mTravelerIDs = instance.containsKey("Travelers") ? (List<String>) instance.get("Travelers") : mTravelerIDs;
        mDeletedPlaceIDs = instance.containsKey("DeletedPlaces") ? (List<String>) instance.get("DeletedPlaces") : mDeletedPlaceIDs;
        // Read alongside "Places". getAddedByID relies on the two lists sharing the same order and
        // length.
        mAddedByIDs = instance.containsKey("AddedBy")? (List<String>) instance.get("AddedBy") : mAddedByIDs;
        mImageAverageColor = get(instance,"ImageAverageColor",mImageAverageColor);
    }

    public String getTitle(){
        return getInstance(mTitle);
    }

    public void setTitle(String title){
        mTitle = title;
    }

    public String getDescription(){
        return getInstance(mDescription);
    }

    public void setDescription(String description){
        mDescription = description;
    }

    public String getTagline(){
        return getInstance(mTagline);
    }

    public void setTagline(String tagline){
        mTagline = tagline;
    }

    public String getCityID(){
        return getInstance(mCityID);
    }

    public void setCityID(String cityID){
        mCityID = cityID;
    }

    public int getItems(){
        return mItems;
    }

    public void setItems(int items){
        mItems = items;
    }

    public String getThumbnail(){
        return getInstance(mThumbnail);
    }

    public void setThumbnail(String thumbnail){
        mThumbnail = thumbnail;
    }

    public String getImageID(){
        return getInstance(mImageID);
    }

    public void setImageID(String imageID){
        mImageID = imageID;
    }

    public String getImage(){
        return getInstance(mImage);
    }

    public void setImage(String image){
        mImage = image;
    }

    public String getUrl(){
        return getInstance(mUrl);
    }

    public void setUrl(String url){
        mUrl = url;
    }

    public String getPublicUrl(){
        return getInstance(mPublicUrl);
    }

    public void setPublicUrl(String url){
        mPublicUrl = url;
    }

    public String getInviteUrl(){ return getInstance(mInviteUrl); }

    public void setInviteUrl(String url) { mInviteUrl = url; }

    public int getUpdatedAt(){
        return mUpdatedAt;
    }

    public void setUpdatedAt(int updatedAt){
        mUpdatedAt = updatedAt;
    }

    public String getOwnerID(){
        return getInstance(mOwnerID);
    }

    public void setOwnerID(String ownerID){
        mOwnerID = ownerID;
    }

    public String getTheme(){
        return mTheme;
    }

    public void setTheme(String theme){
        mTheme = theme;
    }

    public boolean getFeatured(){
        return mFeatured;
    }

    public void setFeatured(boolean featured){
        mFeatured = featured;
    }

    public boolean getEditorChoice(){
        return mEditorChoice;
    }

    public void setEditorChoice(boolean editorChoice){
        mEditorChoice = editorChoice;
    }

    public boolean getHighlighted(){
        return mHighlighted;
    }

    public void setHighlighted(boolean highlighted){
        mHighlighted = highlighted;
    }

    public boolean getIsPublic(){
        return mIsPublic;
    }

    public void setIsPublic(boolean isPublic){
        mIsPublic = isPublic;
    }

    public String getStartAt(){
        return getInstance(mStartAt);
    }

    public void setStartAt(String startAt){
        mStartAt = startAt;
    }

    public String getEndAt(){
        return getInstance(mEndAt);
    }

    public void setEndAt(String endAt){
        mEndAt = endAt;
    }

    public List<String> getPlaceIDs(){
        return getInstance(mPlaceIDs);
    }

    public void setPlaceIDs(List<String> placeIDs){
        mPlaceIDs = placeIDs;
    }

    public List<String> getTravelerIDs(){
        return getInstance(mTravelerIDs);
    }

    public void setTravelerIDs(List<String> travelerIDs){
        mTravelerIDs = travelerIDs;
    }

    public String getImageAverageColor(){
        return mImageAverageColor;
    }

    public void setImageAverageColor (String imageAverageColor){
        mImageAverageColor = imageAverageColor;
    }

    public List<String> getDeletedPlaceIDs(){
        return getInstance(mDeletedPlaceIDs);
    }

    public void setDeletedPlaceIDs(List<String> deletedPlaceIDs){
        mDeletedPlaceIDs = deletedPlaceIDs;
    }

    public List<String> getAddedByIDs(){
        return getInstance(mAddedByIDs);
    }

    public void setAddedByIDs(List<String> addedByIDs){
        mAddedByIDs = addedByIDs;
    }

    /**
     * An empty or null userID never matches. Otherwise the user matches as owner or by being in
     * the traveler list; a missing traveler list just fails that second test.
     */
    public boolean isOwnerOrTraveler(String userID){
        return userID != null && userID.length() > 0 &&
                ((mOwnerID != null && mOwnerID.equals(userID)) || (mTravelerIDs != null && mTravelerIDs.contains(userID)));
    }

    public boolean isOwner(String userID){
        return userID != null && userID.length() > 0 && mOwnerID != null && mOwnerID.equals(userID);
    }

    /**
     * Compares the raw owner ID. A null owner gives false because the editor list holds no null.
     */
    public boolean isStayEditor(){
        return STAY_EDITORS.contains(mOwnerID);
    }

    @Override
    public String toLocalFile(String url){
        // only null or http(s) urls are mapped to a local file, anything else is returned as is
        return url == null || url.toLowerCase().startsWith("http") ? super.toLocalFile(url, mCityID) : url;
    }

    /**
     * Looks up the adder by position. With places [a, b] and adders [u1, u2], "b" gives u2. The
     * result is null when either list is missing, the lengths differ, or the place is absent. For
     * a repeated place only its first occurrence counts.
     */
    public String getAddedByID(String placeID){
        String addedByID = null;
        if(mPlaceIDs != null && mAddedByIDs != null && mPlaceIDs.size() == mAddedByIDs.size()){
            int itemIndex = mPlaceIDs.indexOf(placeID);
            if(itemIndex != -1){
                addedByID = mAddedByIDs.get(itemIndex);
            }
        }
        return addedByID;
    }

    /**
     * Resolves the owner in three steps. If the owner is the current user, that user is returned.
     * Otherwise a friend lookup by the owner ID is tried, and if it returns null, the first
     * traveler of this guide is used. The result can still be null.
     */
    public UserModel getOwner(){
        UserModel ownerModel = null;
        if(getOwnerID()!=null && getOwnerID().equals(ContentManager.getInstance().getUserID())){
            ownerModel = ContentManager.getInstance().getUser();
        }else{
            ownerModel = ContentManager.getInstance().getFriendBlocking(getOwnerID());
            if(ownerModel==null){
                List<UserModel> travelers = ContentManager.getInstance().getTravelers(getID());
                if(travelers!=null && travelers.size()>0){
                    ownerModel = travelers.get(0);
                }
            }
        }
        return ownerModel;
    }

    @Override
    public String toString(){
        return this.getTitle();
    }

    @Override
    public boolean equals(Object object){
        // Two models are equal when they are the same object or share the same mID, with two null
        // IDs counting as equal. The other object may be any BaseModel subclass, not only a guide.
        return this == object || object instanceof BaseModel && (mID == null ? ((BaseModel)object).mID == null : mID.equals(((BaseModel)object).mID));
    }

    /**
     * Parses the average color lazily by prefixing "#", so "336699" becomes "#336699" for
     * Color.parseColor. A blank average leaves 0 and is checked again on every call. A color that
     * parses to 0 is also parsed again on every call.
     */
    public int getGuideThemeColor(){
        if(mGuideThemeColor == 0){
            String imageAverage = this.getImageAverageColor();
            if(imageAverage!=null && imageAverage.trim().length()!=0){
                mGuideThemeColor = Color.parseColor("#" + imageAverage.toString());
            }
        }
        return mGuideThemeColor;
    }

    public int getLighterColor(){
        return Utils.getLightColor(this.getGuideThemeColor(),0.05f,0.95f,255);
    }

    public int getLightColor(){
        return Utils.getLightColor(this.getGuideThemeColor(),0.03f,0.9f,255);
    }

    public int getDarkColor(){
        return Utils.getDarkColor(this.getGuideThemeColor(),0.4f,255);
    }

    /**
     * Same darkening as getDarkColor, but with 191 as the last argument instead of 255; 191 is
     * about 0.75 × 255.
     */
    public int getDarkColor75Opacity(){
        return Utils.getDarkColor(this.getGuideThemeColor(),0.4f,191);
    }

    /**
     * False for a null ID or a missing or empty list.
     */
    public boolean hasPlaceID(String placeID){
        return mPlaceIDs != null && placeID != null && mPlaceIDs.size() > 0 && mPlaceIDs.indexOf(placeID) >= 0;
    }

}
