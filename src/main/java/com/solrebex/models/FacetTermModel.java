/*
 * Maps one facet term from a key/value map onto fields and exposes them through getters that pass
 * each value through getInstance. isAttributeFacet classifies the term by its facet ID.
 */
package com.solrebex.models;

import java.util.Arrays;
import java.util.Map;

public class FacetTermModel extends BaseModel {

    String mFacetID = null;
    String mFacetTermName = null;
    String mFacetName = null;
    String mCategoryID = null;

    public FacetTermModel(){}

    public FacetTermModel(Map<String, Object> instance){
        set(instance);
    }

    /**
     * True only when the facet ID is one of the fixed strings "2", "4", "6" or "8". A null ID
     * matches none of them and gives false.
     */
    public boolean isAttributeFacet() {
        String []AttributeFacets = {"2", "4", "6", "8"};
        return Arrays.asList(AttributeFacets).contains(getFacetID());
    }

    /**
     * The base fields are read first. Each field then passes its current value to get as the
     * fallback, so the term's name comes from the "Name" key.
     */
    @Override
    public void set(Map<String,Object> instance) {
        super.set(instance);
        mFacetID = get(instance, "FacetID", mFacetID);
        mFacetTermName = get(instance, "Name", mFacetTermName);
        mFacetName = get(instance, "FacetName", mFacetName);
        mCategoryID = get(instance, "CategoryID", mCategoryID);
    }

    public String getFacetID(){
        return getInstance(mFacetID);
    }

    public void setFacetID(String facetID){
        mFacetID = facetID;
    }

    public String getFacetTermName(){
        return getInstance(mFacetTermName);
    }

    public void setFacetTermName(String name){
        mFacetTermName = name;
    }

    public String getFacetName(){
        return getInstance(mFacetName);
    }

    public void setFacetName(String facetName){
        mFacetName = facetName;
    }

    public String getCategoryID(){
        return getInstance(mCategoryID);
    }

    public void setCategoryID(String categoryId){
        mCategoryID = categoryId;
    }

    /**
     * Returns the raw field rather than getFacetTermName, so the value does not pass through
     * getInstance and can be null.
     */
    @Override
    public String toString(){
        return mFacetTermName;
    }
}
