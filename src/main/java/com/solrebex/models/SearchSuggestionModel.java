/*
 * Holds a search suggestion's name and type, read from a parsed map in set() after BaseModel.set;
 * toString returns the name field, which may be null.
 */
package com.solrebex.models;

import java.util.Map;

public class SearchSuggestionModel  extends BaseModel {

	String mName = null;
	String mType = null;

	// region Constructors
	public SearchSuggestionModel() {
		super();
	}

	public SearchSuggestionModel(Map<String, Object> map) {
		set(map);
	}
	// endregion

	// region Overrides
	@Override
	public void set(Map<String, Object> value) {
		super.set(value);
		
		mName = get(value, "Name", mName);
		mType = get(value, "Type", mType);
			
	}
	
	@Override
	public String toString() {
		return mName;
	}
	
	// endregion
	
	public void setName(String name){
		mName  = name; 
	}
	
	public String getName(){		
		return this.mName;		
	}

}
