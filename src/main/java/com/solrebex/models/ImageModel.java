/*
 * Describes one image with its path, caption, owner, credit text and a flags integer. The flags
 * say whether the path is a local file. Images can be built from explicit values or from a map
 * plus a city ID.
 */
package com.solrebex.models;

import java.util.Map;

public class ImageModel extends BaseModel {
    /**
     * Flag values: bit 0 set means a local file, and no bits set means remote.
     */
    public static final int ImageFlagFileIsRemote = 0;
    public static final int ImageFlagFileIsLocal = 1;
    private static final long serialVersionUID = 3418190631539199783L;

    String mImage = null;
    String mCaption = null;
    String mCityID = null;
    String mOwnerID = null;
    String mOwnerName = null;
    /**
     * Starts at 0, and set reads no flag key, so an image built from a map counts as remote unless
     * setImageFlags changes it.
     */
    Integer mImageFlags = 0;
    String mCreditText = null;

    public ImageModel(){}

    public ImageModel(String cityID, String imagePath, String caption, String ownerID, String ownerName, int imageFlags, String creditText){
        mCityID = cityID;
        mImage = imagePath;
        mCaption = caption;
        mOwnerID = ownerID;
        mOwnerName = ownerName;
        mImageFlags = imageFlags;
        mCreditText = creditText;
    }

    /**
     * The city ID is assigned after set, so the argument always wins over anything the map held.
     */
    public ImageModel(Map<String, Object> instance, String cityID){
        set(instance);
        mCityID = cityID;
    }

    /**
     * Tests only bit 0, so flags 3 are local and flags 2 are remote.
     */
    public boolean isLocalFile(){
        return (mImageFlags & ImageModel.ImageFlagFileIsLocal) == ImageModel.ImageFlagFileIsLocal;
    }

    @Override
    public void set(Map<String,Object> instance){
        super.set(instance);
        mImage = get(instance, "Image", mImage);
        mCaption = get(instance, "Caption", mCaption);
        mOwnerID = get(instance, "OwnerID", mOwnerID);
        mOwnerName = get(instance, "OwnerName", mOwnerName);
        mCreditText = get(instance, "CreditText", mCreditText);
    }

    public String getImage(){
        return getInstance(mImage);
    }

    public void setImage(String image){
        mImage = image;
    }

    /**
     * Returns the raw path only for local files and null for remote ones.
     */
    public String getImageLocalPath(){
        return isLocalFile() ? mImage : null;
    }

    public String getCaption(){
        return getInstance(mCaption);
    }

    public void setCaption(String caption){
        mCaption = caption;
    }

    public String getCityID(){
        return getInstance(mCityID);
    }

    public void setCityID(String cityID){
        mCityID = cityID;
    }

    public String getOwnerID(){
        return mOwnerID;
    }

    public void setOwnerID(String ownerID){
        mOwnerID = ownerID;
    }

    public String getOwnerName(){
        return mOwnerName;
    }

    public void setOwnerName(String ownerName){
        mOwnerName = ownerName;
    }

    public Integer getImageFlags(){
        return mImageFlags;
    }

    public void setImageFlags(Integer imageFlags){
        mImageFlags = imageFlags;
    }

    public String getCreditText(){
        return mCreditText;
    }

    public void setCreditText(String creditText){
        mCreditText = creditText;
    }

    /**
     * Whitespace-only credit text counts as none.
     */
    public boolean hasCreditText(){
        return mCreditText != null && mCreditText.trim().length() > 0;
    }

    @Override
    public String toLocalFile(String url, String subDir){
        return super.toLocalFile(url, subDir);
    }
}
