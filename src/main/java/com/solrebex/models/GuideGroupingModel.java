/*
 * Groups guides under a name. set fills the name and the list of guide IDs from a map. The
 * resolved GuideModel list is kept separately and only filled when a caller passes it to
 * setGuideLists.
 */
package com.solrebex.models;

import java.util.List;
import java.util.Map;

public class GuideGroupingModel extends BaseModel {
    List<String> mGuides = null;
    String mName = null;
    List<GuideModel> mGuideLists = null;

    public GuideGroupingModel(){}

    public GuideGroupingModel(Map<String, Object> instance){
        set(instance);
    }

    @Override
    public void set(Map<String,Object> instance){
        super.set(instance);
        mName = get(instance, "name", mName);
        // Uses lowercase keys, unlike the other models. The existing ID list is kept when "items"
        // is absent.
        mGuides = instance.containsKey("items") ? (List<String>) instance.get("items") : mGuides;
    }

    public String getName(){
        return this.mName;
    }
    public List<String> getGuideIDs(){
        return this.mGuides;
    }

    public void setName(String name){
        this.mName = name;
    }

    public void setGuides(List<String> ids){
        this.mGuides = ids;
    }

    public void setGuideLists(List<GuideModel> guides){
        this.mGuideLists = guides;
    }

    /**
     * Returns null until setGuideLists has been called.
     */
    public List<GuideModel> getGuideList(){
        return this.mGuideLists;
    }
}
