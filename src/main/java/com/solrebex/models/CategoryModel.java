/*
 * Category model that adds singular and plural names and a path to the base ID, type and More
 * fields. Every constructor goes through set, so server category IDs and the locally reserved IDs
 * from 1001 to 1008 are both plain string IDs. getCategoryFontIconString turns such an ID into the
 * text of a string resource chosen by the ID, looked up through the given Context.
 */
package com.solrebex.models;

import android.content.Context;

import com.solrebex.R;

import java.util.HashMap;
import java.util.Map;

public class CategoryModel extends BaseModel {

	private static final long serialVersionUID = 9132205991444594219L;

	/**
	 * Server category IDs; 4 has no constant and no icon of its own.
	 */
	public static final String CATEGORYID_HOTEL = "1";
	public static final String CATEGORYID_RESTAURANT = "2";
	public static final String CATEGORYID_ATTRACTIONS = "3";
	public static final String CATEGORYID_MUSEUM = "5";
	public static final String CATEGORYID_ART_GALLERY = "6";
	public static final String CATEGORYID_SHOPPING = "7";
	public static final String CATEGORYID_BAR_PUB = "8";
	public static final String CATEGORYID_NIGHTCLUB = "9";
	public static final String CATEGORYID_HEALTH = "10";
	public static final String CATEGORYID_ENTERTAINMENT = "11";
	public static final String CATEGORYID_CAFE = "12";
	/**
	 * Local IDs above the server range; some have both a string and an int form, so they can serve
	 * as model IDs and as switch cases.
	 */
	public static final int LocalCategoryFacebookInt = 1001;
	public static final String LocalCategoryDotLevelString = "1002";
	public static final int LocalCategoryDotLevelInt = 1002;
	public static final String LocalCategoryMyGuides = "1003";
	public static final String LocalCategoryFeaturedGuides = "1004";
	public static final String LocalCategoryFavoritedGuides = "1005";
	public static final String LocalCategoryLocalsPicks = "1006";
	public static final String LocalCategoryFamous = "1007";
	public static final String LocalCategoryNearByString = "1008";
	public static final int LocalCategoryNearByInt = 1008;

	String mSingularName = null;
	String mPluralName = null;
	String mPath = null;

	/**
	 * The default is built through the same map path as the other constructors, giving type
	 * "Category", no ID, and the names "Other" and "Others".
	 */
	public CategoryModel() {

		Map<String, Object> data = new HashMap<String, Object>();

		data.put("Class", "Category");
		data.put("ID", null);
		data.put("SingularName", "Other");
		data.put("PluralName", "Others");
		data.put("Path", null);

		// Called on a fresh object, so each map value becomes the field, and null values leave the
		// field null.
		this.set(data);
	}

	public CategoryModel(String ID, String singularName, String pluralName,
			String path) {

		Map<String, Object> data = new HashMap<String, Object>();

		data.put("Class", "Category");
		data.put("ID", ID);
		data.put("SingularName", singularName);
		data.put("PluralName", pluralName);
		data.put("Path", path);

		this.set(data);
	}

	/**
	 * Unlike the no-arg constructor, no "Other" defaults apply here; absent keys leave fields
	 * null, which the getters return as "".
	 */
	public CategoryModel(Map<String, Object> attributesHash) {

		this.set(attributesHash);
	}

	@Override
	public void set(Map<String, Object> attributesHash) {

		// Base fields are read first, so ID, More and type come from the same map.
		super.set(attributesHash);

		mSingularName = get(attributesHash, "SingularName", mSingularName);
		mPluralName = get(attributesHash, "PluralName", mPluralName);
		mPath = get(attributesHash, "Path", mPath);
	}

	public String getSingularName() {

		return getInstance(mSingularName);
	}

	public void setSingularName(String singularName) {

		mSingularName = singularName;
	}

	public String getPluralName() {

		return getInstance(mPluralName);
	}

	public void setPluralName(String pluralName) {

		mPluralName = pluralName;
	}

	public String getPath() {

		return getInstance(mPath);
	}

	public void setPath(String path) {

		mPath = path;
	}

	public static final CategoryModel getNearByCategory() {

		// Each call builds a new instance; with no path, getPath returns "".
		return new CategoryModel(LocalCategoryNearByString, "Nearby", "Nearby",
				null);
	}

	public static String getCategoryFontIconString(Context c,
			String knownCategoryID) {
		// Unparsable or missing IDs fall through to the default icon
		int categoryNumber = 0;
		try {
			categoryNumber = Integer.parseInt(knownCategoryID);
		} catch (NumberFormatException e) {
		}

		String categoryIDString;
		// Example: "8" parses to 8 and returns ic_bars, and "1008" matches LocalCategoryNearByInt
		// and returns the map tab icon. "4", "1002" to "1007" and any other number go to default.
		switch (categoryNumber) {
		case 1: // CATEGORYID_HOTEL
			categoryIDString = c.getString(R.string.ic_hotels);
			break;
		case 2: // CATEGORYID_RESTAURANT
			categoryIDString = c.getString(R.string.ic_restaurants);
			break;
		case 3: // CATEGORYID_ATTRACTIONS
			categoryIDString = c.getString(R.string.ic_attractions);
			break;
		case CategoryModel.LocalCategoryFacebookInt:
			categoryIDString = c.getString(R.string.ic_logo_facebook);
			break;
		case CategoryModel.LocalCategoryNearByInt:
			categoryIDString = c.getString(R.string.ic_tab_map_filled);
			break;
		case 5: // CATEGORYID_MUSEUM
			categoryIDString = c.getString(R.string.ic_museums);
			break;
		case 6: // CATEGORYID_ART_GALLERY
			categoryIDString = c.getString(R.string.ic_art_galleries);
			break;
		case 7: // CATEGORYID_SHOPPING
			categoryIDString = c.getString(R.string.ic_shopping);
			break;
		case 8: // CATEGORYID_BAR_PUB
			categoryIDString = c.getString(R.string.ic_bars);
			break;
		case 9: // CATEGORYID_NIGHTCLUB
			categoryIDString = c.getString(R.string.ic_nightlife);
			break;
		case 10: // CATEGORYID_HEALTH
			categoryIDString = c.getString(R.string.ic_health_and_beauty);
			break;
		case 11: // CATEGORYID_ENTERTAINMENT
			categoryIDString = c.getString(R.string.ic_entertainment);
			break;
		case 12: // CATEGORYID_CAFE
			categoryIDString = c.getString(R.string.ic_coffee);
			break;
		default:
			categoryIDString = c.getString(R.string.ic_other);
			break;
		}
		return categoryIDString;
	}

}
