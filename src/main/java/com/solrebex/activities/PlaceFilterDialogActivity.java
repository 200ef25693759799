/*
 * Shows a dialog of toggle buttons in three groups (attributes, areas, types), checked from the
 * filter in the launching intent or in saved state, and returns the user's choice as a result
 * intent. onCreate restores the filter fields, and addButtons builds each group from the city and
 * its facet terms. Each toggle click goes through updateFilterGroup, which keeps a group's "All"
 * button exclusive with the rest. The collect methods rebuild the filter fields from the checked
 * buttons' type and value tags, and both onSaveInstanceState and close call them before writing
 * the fields out.
 */
package com.solrebex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import com.solrebex.R;
import com.solrebex.Utils;
import com.solrebex.components.FlowLayout;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CityModel;
import com.solrebex.models.FacetTermModel;

import java.util.ArrayList;
import java.util.List;

/* The first child of every filter group is its "All" button; the special attribute buttons
 * "Local's picks" and "Famous" map to the recommended and highlight flags.
 */
public class PlaceFilterDialogActivity extends StayActivity implements View.OnClickListener {
	
	public static final int PLACE_FILTER_UPDATE_CODE = 1042;
	
	/**
	 * The same keys are read in onCreate and written in close and onSaveInstanceState, so the
	 * result carries the filter in the format this activity accepts as input.
	 */
	public static final String EXTRA_FILTER_RECOMMENDED = "com.solrebex.filter.recommended";
	public static final String EXTRA_FILTER_HIGHLIGHT = "com.solrebex.filter.highlight";
	public static final String EXTRA_FILTER_AREAS = "com.solrebex.filter.areas";
	public static final String EXTRA_FILTER_FACET_TERMS = "com.solrebex.filter.facet_terms";
	
	//Constants for the filter buttons
	public static String VALUE_ALL_ATTRIBUTES = "All attributes";
	public static String VALUE_ALL_AREAS = "All areas";
	public static String VALUE_ALL_TYPES = "All types";
	public static String VALUE_LOCALS_PICKS = "Local's picks";
	public static String VALUE_FAMOUS = "Famous";
	/**
	 * Values of the FILTER_TYPE tag, which the collect methods use to route a checked button's
	 * value into the areas, the facet terms or the attribute flags.
	 */
	public static String TYPE_FACET = "com.solrebex.TYPE_FACET";
	public static String TYPE_ATTRIBUTE = "com.solrebex.TYPE_ATTRIBUTE";
	public static String TYPE_AREA = "com.solrebex.TYPE_AREA";
    
	//Internal data
	private String mCityID;
	private String mCategoryID;
	
	//Filter data
	private ArrayList<String> mFilterAreas;
	private ArrayList<String> mFilterFacetTerms;
	private boolean mFilterIsHighlight;
	private boolean mFilterIsRecommended;
		
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.placefilter_dialog);
	    
	    // A fresh launch reads the filter from the intent; a recreation reads the bundle from
	    // onSaveInstanceState, which holds the toggles as they were, not the original extras.
	    if (savedInstanceState == null) {
	    	mCityID = getIntent().getStringExtra("com.solrebex.city_id");
	    	mCategoryID = getIntent().getStringExtra("com.solrebex.category_id");
	    	
	    	mFilterAreas = (ArrayList<String>)getIntent().getSerializableExtra(EXTRA_FILTER_AREAS);
	    	mFilterFacetTerms = (ArrayList<String>)getIntent().getSerializableExtra(EXTRA_FILTER_FACET_TERMS);
	    	mFilterIsHighlight = getIntent().getBooleanExtra(EXTRA_FILTER_HIGHLIGHT, false);
	    	mFilterIsRecommended = getIntent().getBooleanExtra(EXTRA_FILTER_RECOMMENDED, false);
	    } else {
	    	mCityID = (String)savedInstanceState.getSerializable("com.solrebex.city_id");
	    	mCategoryID = (String)savedInstanceState.getSerializable("com.solrebex.category_id");
	    	
	    	mFilterAreas = (ArrayList<String>)savedInstanceState.getSerializable(EXTRA_FILTER_AREAS);
	    	mFilterFacetTerms = (ArrayList<String>)savedInstanceState.getSerializable(EXTRA_FILTER_FACET_TERMS);
	    	mFilterIsHighlight = savedInstanceState.getBoolean(EXTRA_FILTER_HIGHLIGHT);
	    	mFilterIsRecommended = savedInstanceState.getBoolean(EXTRA_FILTER_RECOMMENDED);
	    }
	    Utils.forceTileMode(findViewById(R.id.layout_root));
		// Toggles get this listener in getButton; only the two action buttons are registered here,
		// and they reach the id switch in onClick.
		addButtons();
		int[] ids = new int[] {R.id.no_filters, R.id.view_results};
		Utils.registerOnClickListeners(ids, findViewById(R.id.layout_root), this);
	}
	
	/**
	 * In each group the "All" button is added last but inserted at index 0, so getActiveButtons
	 * with sans_all can skip it, and it starts checked only when no other button in the group is.
	 * Example: if only "Famous" arrives checked, the attribute group becomes All attributes (off),
	 * Local's picks (off), Famous (on), then the facets.
	 */
	private void addButtons() {
		FlowLayout attributeLayout = (FlowLayout)findViewById(R.id.placefilter_attributes);
		FlowLayout areaLayout = (FlowLayout)findViewById(R.id.placefilter_areas);
    	FlowLayout typeLayout = (FlowLayout)findViewById(R.id.placefilter_types);
    	
    	
		//populate layouts
		List<FacetTermModel> allFacetItems = getFacetTerms();
			
		// Seperate out type and attribute facets
		List<FacetTermModel> typeFacetItems = new ArrayList<FacetTermModel>();
		List<FacetTermModel> attributeFacetItems = new ArrayList<FacetTermModel>();
		// A facet is kept only when its category ID equals mCategoryID; attribute facets go to the
		// attribute group and the rest to the types group.
		for (FacetTermModel item : allFacetItems) {
			if (item.getCategoryID().equals(mCategoryID)) {
				if (item.isAttributeFacet()) {
					attributeFacetItems.add(item);
				} else {
					typeFacetItems.add(item);
				}
			}
		}
		

		//Populate attributes
		if (attributeLayout != null) {
			// The two fixed attribute buttons take their state from the booleans, not from
			// mFilterFacetTerms.
			attributeLayout.addView(getButton(VALUE_LOCALS_PICKS, mFilterIsRecommended, TYPE_ATTRIBUTE, VALUE_LOCALS_PICKS));
			attributeLayout.addView(getButton(VALUE_FAMOUS, mFilterIsHighlight, TYPE_ATTRIBUTE, VALUE_FAMOUS));
			
			for (FacetTermModel item : attributeFacetItems) {
				attributeLayout.addView(getButton(item.getFacetTermName(), mFilterFacetTerms != null && mFilterFacetTerms.contains(item.getID()), TYPE_FACET, item.getID()));
			}
			// The group has no "All" button yet, so scanning from index 0 covers every real
			// button; the attribute group gets its "All" button even when it has no facets.
			attributeLayout.addView(getButton(VALUE_ALL_ATTRIBUTES, getActiveButtons(attributeLayout, false).isEmpty(), TYPE_ATTRIBUTE, null), 0);
		}
		
		
		//Populate areas
		if (areaLayout != null) {
			// Each area name is both label and value; with no city or no areas the group stays
			// empty and gets no "All" button, so skipping index 0 later skips nothing.
			CityModel city = ContentManager.getInstance().getCity(mCityID);
			
			List<String> areas = new ArrayList<String>();
			
			if (city != null) {
				areas = city.getAreas();
				for (String item : areas) {
					areaLayout.addView(getButton(item, mFilterAreas != null && mFilterAreas.contains(item), TYPE_AREA, item));
				}
			}

			//Empty list when we don't have areas
			if (!areas.isEmpty()) {
				areaLayout.addView(getButton(VALUE_ALL_AREAS, getActiveButtons(areaLayout, false).isEmpty(), TYPE_AREA, null), 0);
			}
		}
		
		//populate types
		if (typeLayout != null) {
			for (FacetTermModel item : typeFacetItems) {
				typeLayout.addView(getButton(item.getFacetTermName(), mFilterFacetTerms != null && mFilterFacetTerms.contains(item.getID()), TYPE_FACET, item.getID()));
			}
			
			// As with areas, a group with no type facets gets no "All" button.
			if (!typeFacetItems.isEmpty()) {
				typeLayout.addView(getButton(VALUE_ALL_TYPES, getActiveButtons(typeLayout, false).isEmpty(), TYPE_FACET, null), 0);
			}
		}
		
	}
	
	//Inflates a filter toggle button tagged with its filter type and value
	private ToggleButton getButton(String text, boolean checked, String type, String tag) { 
		// The on and off texts are the same label, so toggling changes only the checked state, not
		// the caption. An "All" button gets a null value tag, which the collect methods ignore.
		ToggleButton item = (ToggleButton)getLayoutInflater().inflate(R.layout.placefilter_button, null);
		if (item != null) {
			item.setTextOff(text);
			item.setTextOn(text);
			item.setText(text);
			item.setChecked(checked);
			item.setOnClickListener(this);
			item.setTag(R.id.FILTER_TYPE, type);
			item.setTag(R.id.FILTER_VALUE, tag);
		}
		return item;
	}
	
	//Returns a list of all possible facets
	private List<FacetTermModel> getFacetTerms() {
		// With no city, an empty ID list is passed to getFacetTermsBlocking.
		CityModel city = ContentManager.getInstance().getCity(mCityID);
		List<String> facetTermIDs = new ArrayList<String>();
		if (city != null) {
			facetTermIDs = city.getFacetTermIDs();
		} 
		
		return ContentManager.getInstance().getFacetTermsBlocking(mCityID, facetTermIDs);
	}
	
	/**
	 * Rebuilds mFilterAreas from the checked area buttons in group order; a new list is made each
	 * time, so an empty selection gives an empty list rather than null.
	 */
	public void collectActiveAreas() {
		List<ToggleButton> activeButtons = getAllActiveButtons();
		
		ArrayList<String> data = new ArrayList<String>();
		
		for (ToggleButton button : activeButtons) {
			String type = (String)button.getTag(R.id.FILTER_TYPE);
			String value = (String)button.getTag(R.id.FILTER_VALUE);
			
			if (TYPE_AREA.equals(type) && value != null) {
				data.add(value);
			}
		}
		
		mFilterAreas = data;
	}
	/*
	 * 1. Special case for Recommended or Highlights
	 */
	public void collectActiveAttributes() {
		// Both flags are cleared first so that an unchecked special button turns its flag off;
		// attribute facets are left to collectActiveFacetTerms.
		mFilterIsHighlight = false;
		mFilterIsRecommended = false;
		
		List<ToggleButton> activeButtons = getAllActiveButtons();
		
		for (ToggleButton button : activeButtons) {
			String type = (String)button.getTag(R.id.FILTER_TYPE);
			String value = (String)button.getTag(R.id.FILTER_VALUE);
			
			if (TYPE_ATTRIBUTE.equals(type) && value != null) {
				if (value.equals(VALUE_LOCALS_PICKS)) {
					mFilterIsRecommended = true;
				} else if (value.equals(VALUE_FAMOUS)) {
					mFilterIsHighlight = true;
				}
			}
		}
	}
	
	/**
	 * Gathers the checked buttons of all three groups, skipping the first child of each group,
	 * which is its "All" button whenever the group has one.
	 */
	private ArrayList<ToggleButton> getAllActiveButtons() {
		FlowLayout attributeLayout = (FlowLayout)findViewById(R.id.placefilter_attributes);
		ArrayList<ToggleButton> activeButtons = getActiveButtons(attributeLayout, true);
		
		FlowLayout areaLayout = (FlowLayout)findViewById(R.id.placefilter_areas);
		activeButtons.addAll(getActiveButtons(areaLayout, true));
		
		FlowLayout facetLayout = (FlowLayout)findViewById(R.id.placefilter_types);
		activeButtons.addAll(getActiveButtons(facetLayout, true));
		
		return activeButtons;
	}
	
	/**
	 * With sans_all the scan starts at index 1; every child is cast to ToggleButton, so a group
	 * must hold nothing else.
	 */
	private ArrayList<ToggleButton> getActiveButtons(FlowLayout layout, boolean sans_all) {
		ArrayList<ToggleButton> activeButtons = new ArrayList<ToggleButton>();
		
		int start = sans_all ? 1 : 0;
		
		for (int i = start; i < layout.getChildCount(); i++) {
			ToggleButton button = (ToggleButton)layout.getChildAt(i);
			if (button != null && button.isChecked()) {
				activeButtons.add(button);
			}
		}
		
		return activeButtons;
	}
	
	/**
	 * Attribute facets and type facets share TYPE_FACET, so the list mixes IDs from both groups;
	 * the null-valued "All types" button is left out.
	 */
	public void collectActiveFacetTerms() {
		
		List<ToggleButton> activeButtons = getAllActiveButtons();
		
		ArrayList<String> data = new ArrayList<String>();
		
		for (ToggleButton button : activeButtons) {
			String type = (String)button.getTag(R.id.FILTER_TYPE);
			String value = (String)button.getTag(R.id.FILTER_VALUE);
			
			if (TYPE_FACET.equals(type) && value != null) {
				data.add(value);
			}
		}
		
		mFilterFacetTerms = data;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Collecting first makes the bundle match the current toggles, which onCreate then uses to
		// set the checked states again.
		super.onSaveInstanceState(outState);
		collectActiveAreas();
		collectActiveAttributes();
		collectActiveFacetTerms();
		outState.putSerializable("com.solrebex.city_id", mCityID);
		outState.putSerializable("com.solrebex.category_id", mCategoryID);
		outState.putSerializable(EXTRA_FILTER_AREAS, mFilterAreas);
		outState.putSerializable(EXTRA_FILTER_FACET_TERMS, mFilterFacetTerms);
		outState.putBoolean(EXTRA_FILTER_HIGHLIGHT, mFilterIsHighlight);
		outState.putBoolean(EXTRA_FILTER_RECOMMENDED, mFilterIsRecommended);
	}

	/**
	 * Any call to finish, including the default back handling, returns the current selection as a
	 * result.
	 */
	@Override
	public void finish() {
		close(true);
	}
	
	/**
	 * With include false the result is still RESULT_OK but has no filter extras, which is how the
	 * "no filters" button is reported. super.finish is called directly because this class's finish
	 * would call close again.
	 */
	public void close(boolean include) {
		Intent resultIntent = new Intent();

		if (include) {
			
			collectActiveAreas();
			collectActiveAttributes();
			collectActiveFacetTerms();
			
			resultIntent.putExtra(EXTRA_FILTER_AREAS, mFilterAreas);
			resultIntent.putExtra(EXTRA_FILTER_FACET_TERMS, mFilterFacetTerms);
			resultIntent.putExtra(EXTRA_FILTER_HIGHLIGHT, mFilterIsHighlight);
			resultIntent.putExtra(EXTRA_FILTER_RECOMMENDED, mFilterIsRecommended);
		}
		
		setResult(RESULT_OK, resultIntent);
		super.finish();
	} 
	
	private boolean isAllButton(ToggleButton button) {
		// An "All" button is recognised by its label, not by its position.
		String value = button.getTextOn().toString();
		
		return value.equals(VALUE_ALL_AREAS) ||
				value.equals(VALUE_ALL_ATTRIBUTES) ||
				value.equals(VALUE_ALL_TYPES);
	}

	/**
	 * Acts on the clicked button's new state. Checking "All" unchecks the rest, and unchecking
	 * "All" checks it again, so it cannot be turned off directly. Checking another button unchecks
	 * "All", and unchecking the last checked one checks "All" again. Example: with only "Famous"
	 * checked, unchecking it leaves nothing active after index 0, so "All attributes" is checked.
	 */
	private void updateFilterGroup(ToggleButton clicked, FlowLayout container) {
		for (int index = 0; index < container.getChildCount(); index++) {
			ToggleButton button = (ToggleButton)container.getChildAt(index);
			
			if (button != null) {
				if (isAllButton(clicked)) {  //user clicked All
					if (clicked.isChecked()) {
						if (!isAllButton(button)) {  
							button.setChecked(false);
						}
					} else {	//user unchecked
						if (isAllButton(button)) { 
							button.setChecked(true);
						}
					}
				} else if (clicked.isChecked()) { //we are checking something
					if (isAllButton(button)) {
						button.setChecked(false);
					}
				} else {
					// This refreshes the area and facet fields on every pass of the loop; the
					// decision below depends only on the group's own buttons.
					collectActiveFacetTerms();
					collectActiveAreas();
					
					if (getActiveButtons(container, true).isEmpty()) {
						if (isAllButton(button)) {
							button.setChecked(true);
						}
					}
				}
			}
		}
	}
	
	public void onClick(View v) {
		// Only a view whose class is exactly ToggleButton takes the group path, with its parent as
		// the group; other views are dispatched by id.
		if (v.getClass().equals(ToggleButton.class)) {
			ToggleButton button = (ToggleButton)v;
			FlowLayout layout = (FlowLayout)button.getParent();
			
			updateFilterGroup(button, layout);
		} else {
			switch (v.getId()) {
				case R.id.no_filters:
					close(false);
					break;
				case R.id.view_results:
					close(true);
					break;
			}
		}
	}
}
