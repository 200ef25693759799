/*
 * Adds hotel data to a place: check-in and check-out times, property and room text, and lists of
 * facilities, amenities and policies. getDetailSections extends the sections from PlaceModel, and
 * amenities are rendered as an HTML bullet list.
 */
package com.solrebex.models;

import java.util.List;
import java.util.Map;

public class HotelModel extends PlaceModel {
    private static final long serialVersionUID = 4769357943855697390L;
    String mCheckInTime = null;
    String mCheckOutTime = null;
    String mPropertyInfo = null;
    String mRoomInfo = null;
    List<String> mFacilities = null;
    List<String> mAmenities = null;
    String mDriving = null;
    List<String> mPolicies = null;

    public HotelModel(){}

    public HotelModel(Map<String, Object> instance){
        set(instance);
    }

    @Override
    public void set(Map<String,Object> instance){
        // PlaceModel's fields are read first. Each list field keeps its old value when its key is
        // absent, and otherwise takes the map's list object.
        super.set(instance);
        mCheckInTime = get(instance, "CheckInTime", mCheckInTime);
        mCheckOutTime = get(instance, "CheckOutTime", mCheckOutTime);
        mPropertyInfo = get(instance, "PropertyInfo", mPropertyInfo);
        mRoomInfo = get(instance, "RoomInfo", mRoomInfo);
        mFacilities = instance.containsKey("Facilities") ? (List<String>) instance.get("Facilities") : mFacilities;
        mAmenities = instance.containsKey("Amenities") ? (List<String>) instance.get("Amenities") : mAmenities;
        mDriving = get(instance, "Driving", mDriving);
        mPolicies = instance.containsKey("Policies") ? (List<String>) instance.get("Policies") : mPolicies;
    }

    public String getCheckInTime(){
        return getInstance(mCheckInTime);
    }

    public void setCheckInTime(String checkInTime){
        mCheckInTime = checkInTime;
    }

    public String getCheckOutTime(){
        return getInstance(mCheckOutTime);
    }

    public void setCheckOutTime(String checkOutTime){
        mCheckOutTime = checkOutTime;
    }

    public String getPropertyInfo(){
        return getInstance(mPropertyInfo);
    }

    public void setPropertyInfo(String propertyinfo){
        mPropertyInfo = propertyinfo;
    }

    public String getRoomInfo(){
        return getInstance(mRoomInfo);
    }

    public void setRoomInfo(String roominfo){
        mRoomInfo = roominfo;
    }

    public List<String> getFacilities(){
        return getInstance(mFacilities);
    }

    public void setFacilities(List<String> facilities){
        mFacilities = facilities;
    }

    public List<String> getAmenities(){
        return getInstance(mAmenities);
    }

    public void setAmenities(List<String> amenities){
        mAmenities = amenities;
    }

    public String getDriving(){
        return getInstance(mDriving);
    }

    public void setDriving(String driving){
        mDriving = driving;
    }

    public List<String> getPolicies(){
        return getInstance(mPolicies);
    }

    public void setPolicies(List<String> policies){
        mPolicies = policies;
    }

    @Override
    public Map<String, String> getDetailSections(){
        Map<String, String> sections = super.getDetailSections();

        if(mCheckInTime != null && mCheckInTime.length() > 0){
            sections.put("Check In Time", mCheckInTime);
        }

        if(mCheckOutTime != null && mCheckOutTime.length() > 0){
            sections.put("Check Out Time", mCheckOutTime);
        }

        if(mPropertyInfo != null && mPropertyInfo.length() > 0){
            sections.put("Property Details", mPropertyInfo);
        }

        if(mAmenities != null && mAmenities.size() > 0){
            sections.put("Amenities", this.getAmenitiesHtml());
        }

        return sections;
    }

    /**
     * Each amenity becomes a bullet and a break, so ["Pool", "Spa"] gives "• Pool<br />• Spa<br
     * />". It is only called after getDetailSections has found the amenity list non-empty.
     */
    private String getAmenitiesHtml(){
        StringBuilder s = new StringBuilder();
        for(String amenity : this.getAmenities()){
            s.append("\u2022 ").append(amenity).append("<br />");
        }
        return s.toString();
    }
}
