/*
 * Holds one discover section that shows either cities or guides, chosen by its type string.
 * Callers append IDs with setID and models with setCity or setGuide. updateStayContent later
 * reloads, through ContentManager, the list that matches the type.
 */
package com.solrebex.models;

import com.solrebex.content.ContentManager;

import java.util.ArrayList;
import java.util.List;

public class DiscoverModel {
    public static String DISCOVER_TYPE_CITY = "City";
    public static String DISCOVER_TYPE_GUIDE = "Guide";

    private String mTitle;
    private String mType;
    private List<CityModel> mCities;
    private List<GuideModel> mGuides;
    private List<String> mIDs;

    public DiscoverModel(String type, String title){
        super();
        this.mTitle = title;
        this.mType = type;
        this.mCities = new ArrayList<CityModel>();
        this.mGuides = new ArrayList<GuideModel>();
        this.mIDs =new ArrayList<>();
    }

    /**
     * Returns the live list, so callers that add to it change this model.
     */
    public List<String> getIDs(){
        return this.mIDs;
    }
    public List<CityModel> getCities(){
        return this.mCities;
    }
    public List<GuideModel> getGuides(){
        return this.mGuides;
    }
    public void setGuide(GuideModel g){
        this.mGuides.add(g);
    }
    public void setCity(CityModel c){
        this.mCities.add(c);
    }
    public void setID(String id){mIDs.add(id);}

    public String getTitle(){
        return this.mTitle;
    }
    public String getType(){
        return this.mType;
    }

    /**
     * Only the "City" and "Guide" types lead to a reload; any other type leaves both lists as they
     * are.
     */
    public void updateStayContent(){
        if(DISCOVER_TYPE_CITY.equals(mType)){
            this.updateCities();
        }else if(DISCOVER_TYPE_GUIDE.equals(mType)){
            this.updateGuides();
        }
    }
    private void updateGuides(){
        if(mIDs.size()>0){
            // Reloads only when the counts differ. With three IDs and two guides the guide list is
            // replaced from the cache manager; with three and three, or with no IDs, nothing is
            // fetched. The replacement is a new list, so a list taken earlier from getGuides no
            // longer belongs to this model.
            if(mIDs.size() != this.mGuides.size()) {
                this.mGuides = ContentManager.getInstance().getCacheManager().getPartialDiscoverGuides(mIDs);
            }
        }
    }
    private void updateCities(){
        if(mIDs.size()>0){
            // Same count rule as for guides, with cities fetched by the selected IDs.
            if(mIDs.size() != this.mCities.size()){
                this.mCities = ContentManager.getInstance().getSelectedCities(mIDs);
            }
        }
    }
}
