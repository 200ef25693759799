/*
 * Holds one partner's fields, filled from a string-keyed map. set() first passes the whole map to
 * BaseModel.set and then copies the partner keys into fields.
 */
package com.solrebex.models;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartnerModel extends BaseModel {
	private static final long serialVersionUID = 9132205991444594220L;

	String        mName       = null;
	String        mWebUrl     = null;
	String        mRefCode    = null;
	boolean       mEnabled    = false;
	String        mBanner10x1 = null;
	String        mBanner8x5  = null;
	List<String>  mSubBrands  = null;

	// region Constructors
	public PartnerModel() {
		// Every key is present with a null value, so the no-argument constructor takes the same
		// set() path as a populated map.
		Map<String, Object> map = new HashMap<String, Object>();

		map.put("ID", null);
		map.put("Name", null);
		map.put("WebUrl", null);
		map.put("RefCode", null);
		map.put("Enabled", null);
		map.put("Banner10x1", null);
		map.put("Banner8x5", null);
		map.put("SubBrands", null);

		set(map);
	}

	public PartnerModel(Map<String, Object> map) {
		set(map);
	}
	// endregion

	// region Overrides
	@Override
	public void set(Map<String, Object> value) {
		super.set(value);

		// Each get passes the field's current value as its third argument.
		mName = get(value, "Name", mName);
		mWebUrl = get(value, "WebUrl", mWebUrl);
		mRefCode = get(value, "RefCode", mRefCode);
		mEnabled = getBoolean(value, "Enabled", mEnabled);
		mBanner10x1 = get(value, "Banner10x1", mBanner10x1);
		mBanner8x5 = get(value, "Banner8x5", mBanner8x5);
		// Read straight from the map with an unchecked cast: a map without SubBrands sets the list
		// to null, and the elements are not checked to be strings.
		mSubBrands = (List<String>)value.get("SubBrands");
	}
	// endregion

	// region Getters & Setters
	public String getName() {
		return mName;
	}

	public void setName(String value) {
		mName = value;
	}

	public String getWebUrl() {
		return mWebUrl;
	}

	public void setWebUrl(String value) {
		mWebUrl = value;
	}

	public String getRefCode() {
		return mRefCode;
	}

	public void setRefCode(String value) {
		mRefCode = value;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(boolean value) {
		mEnabled = value;
	}

	public String getBanner10x1() {
		return mBanner10x1;
	}

	public void setBanner10x1(String value) {
		mBanner10x1 = value;
	}

	public String getBanner8x5() {
		return mBanner8x5;
	}

	public void setBanner8x5(String value) {
		mBanner8x5 = value;
	}
	// endregion

}
