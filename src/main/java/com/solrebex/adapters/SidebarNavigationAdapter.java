/*
 * Feeds the tablet sidebar with one row per TabletPage, showing the page title and an icon-font
 * glyph. The active tab is stored as an enum ordinal. getView and getIconText compare each page's
 * ordinal with it to pick the active color and the filled glyph. setActiveTab only stores the
 * value, so rows show the new highlight only when the list is next redrawn.
 */
package com.solrebex.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solrebex.R;

public class SidebarNavigationAdapter extends ArrayAdapter<StayCityCollectionPagerAdapter.TabletPage> {
	private final LayoutInflater mLayoutInflater;
	/**
	 * Ordinal of the highlighted TabletPage; 0 is the first constant.
	 */
	private int mActiveTab = 0;
	
	public SidebarNavigationAdapter(Context context, int labelLayoutID, StayCityCollectionPagerAdapter.TabletPage[] labels) {
		super(context, labelLayoutID, labels);
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final StayCityCollectionPagerAdapter.TabletPage labelPage = getItem(position);
		final boolean selected = mActiveTab == labelPage.ordinal();

		// Recycled rows are reused as they are. Text, color and glyph are rewritten on each bind,
		// so no row keeps a previous selection.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.sidebar_item, parent, false);
		}
		if (convertView != null) {			
			TextView text = (TextView)convertView.findViewById(R.id.menu_text);
			if (text != null) {
				text.setText(labelPage.getTitle());
				text.setTextColor(getContext().getResources().getColor(selected ? R.color.sidebarLabelActive : R.color.sidebarLabel));
				// getDimension already returns pixels, so the size is set in pixel units to avoid
				// scaling it a second time.
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.fontRegular));
			}
			
			final String iconText = getIconText(labelPage); 
			TextView icon = (TextView)convertView.findViewById(R.id.menu_icon);	
			if (icon != null) {
				icon.setText(iconText);
				icon.setTextColor(getContext().getResources().getColor(selected ? R.color.sidebarLabelActive : R.color.sidebarLabel));			
			}
		}
		return convertView;
	}
	
	/**
	 * Picks the filled glyph for the active page and the outline glyph for the others.
	 */
	public String getIconText(StayCityCollectionPagerAdapter.TabletPage labelPage) {
		final boolean selected = mActiveTab == labelPage.ordinal();

		String text;
		switch (labelPage) {
		case MYGUIDE_TAB:
			text = getContext().getString(selected ? R.string.ic_tab_myguides_filled : R.string.ic_tab_myguides);
			break;
		case GUIDES_TAB:
			text = getContext().getString(selected ? R.string.ic_tab_guides_filled : R.string.ic_tab_guides);
			break;
		case PLACES_TAB:
			text = getContext().getString(selected ? R.string.ic_tab_places_filled : R.string.ic_tab_places);
			break;
		case SEARCH_TAB:
			text = getContext().getString(selected ? R.string.ic_tab_search_filled : R.string.ic_tab_search);
			break;
		case CITYMAP_TAB:
			text = getContext().getString(selected ? R.string.ic_tab_map_filled : R.string.ic_tab_map);
			break;
		// Pages without a case get an empty glyph.
		default:
			text = "";
			break;
		}
		return text;
	}

	public int getActiveTab() {
		return mActiveTab;
	}

	public void setActiveTab(int tab) {
		mActiveTab = tab;
	}
}
