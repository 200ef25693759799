/*
 * Turns facet terms and area names into a flat list of checkable place filters, shows each through
 * a reused CategoryFilterItemView, and reports the full list to an OnFilterChanged listener. The
 * constructor builds the list in a fixed order: two custom filters, then attribute terms, areas
 * and the remaining terms, with a title only on the first item of a titled group. Pre-selected
 * areas are checked during construction and can notify the listener before the adapter holds any
 * items. Item views route clicks back to this adapter, which tracks the click and hands the
 * listener every item with its checked flag.
 */
package com.solrebex.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solrebex.R;
import com.solrebex.activities.PlaceFilterDialogActivity;
import com.solrebex.components.CheckboxButton;
import com.solrebex.models.FacetTermModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;
import com.solrebex.views.CategoryFilterItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * CategoryFilterAdapter.
 */
public class CategoryFilterAdapter extends
        BaseListAdapter<CategoryFilterAdapter.CategoryFilter> implements
        View.OnClickListener {

    private static final String TAG = "CategoryFilterAdapter";

    /**
     * String resource ids, resolved through getString when the filters are built; QUALITIES titles
     * the first custom filter, while AREAS and TYPES title the first item of their groups.
     */
    private static final int LOCALS_PICKS = R.string.category_filter_locals_picks;
    private static final int FAMOUS = R.string.famous;
    private static final int TYPES = R.string.category_filter_types;
    private static final int AREAS = R.string.category_filter_areas;
    private static final int QUALITIES = R.string.category_filter_qualities;

    private OnFilterChanged mListener;
    /**
     * Copied into the tracking data of each click; it may stay null.
     */
    private String mCityID = null;

    /**
     * CategoryFilter.
     */
    public static class CategoryFilter {

        /**
         * Type.
         */
        public enum Type {
            AREA, TERM, CUSTOM
        }

        /**
         * Type decides which group a filter belongs to and is what getCheckedValues and
         * hasCheckedFilter match on; mValue is the reported value (a facet id, an area name or an
         * activity constant), mName the shown text.
         */
        private Type mType;
        private String mName;
        private String mValue;
        /**
         * Null for every item except the first of a titled group, as set in buildCategoryFilters.
         */
        private String mTitle;
        private boolean checked = false;

        /**
         * Private, so filters are made only through newTerm, newArea and newCustom, which fix the
         * Type; checked starts false.
         */
        private CategoryFilter(Type type, String name, String value,
                               String title) {
            this.mType = type;
            this.mName = name;
            this.mValue = value;
            this.mTitle = title;
        }

        public static CategoryFilter newTerm(String name, String value,
                                             String title) {
            return new CategoryFilter(Type.TERM, name, value, title);
        }

        public static CategoryFilter newArea(String name, String value,
                                             String title) {
            return new CategoryFilter(Type.AREA, name, value, title);
        }

        public static CategoryFilter newCustom(String name, String value,
                                               String title) {
            return new CategoryFilter(Type.CUSTOM, name, value, title);
        }

        @Override
        public String toString() {
            // Debug form; a checked area named X gives "AREA:X:X:true", since areas use the same
            // string as name and value.
            return mType + ":" + mName + ":" + mValue + ":" + checked;
        }

        public String getName() {
            return mName;
        }

        public String getValue() {
            return mValue;
        }

        public Type getType() {
            return mType;
        }

        public String getTitle() {
            return mTitle;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        /**
         * Returns the checked values.
         *
         * @param items List
         * @param type  Type
         * @return ArrayList<String>
         */
        public static ArrayList<String> getCheckedValues(
                List<CategoryFilter> items, Type type) {
            // Collects values in list order and returns an empty list, not null, when nothing of
            // that type is checked; checked areas A and C plus a checked term give [A, C] for
            // Type.AREA.
            ArrayList<String> values = new ArrayList<String>();
            for (CategoryFilter item : items) {
                if (item.getType() == type && item.isChecked()) {
                    values.add(item.getValue());
                }
            }
            return values;
        }

        /**
         * Queries the given filter list and returns true, if it
         * contains the given item, that is also checked.
         *
         * @param items List
         * @param type  Type
         * @param value String
         * @return boolean
         */
        public static boolean hasCheckedFilter(List<CategoryFilter> items,
                                               Type type, String value) {
            // Stops at the first checked item of the given type whose value equals the argument.
            boolean found = false;
            for (CategoryFilter item : items) {
                if (item.getType() == type && item.isChecked()
                        && item.getValue().equals(value)) {
                    found = true;
                    break;
                }
            }
            return found;
        }
    }

    /**
     * OnFilterChanged.
     */
    public interface OnFilterChanged {

        /**
         * Called when filter changed.
         *
         * @param items List
         */
        void onFilterChanged(List<CategoryFilter> items);
    }

    /**
     * Constructor.
     *
     * @param context Context
     * @param facets  List
     * @param areas   List
     * @param listener   CategoryFilterAdapter.OnFilterChanged
     */
    public CategoryFilterAdapter(Context context,
                                 List<FacetTermModel> facets,
                                 List<String> areas,
                                 OnFilterChanged listener,
                                 ArrayList<String> selectedAreas,
                                 String cityID) {
        super(context);
        // The listener is stored before the filters are built because buildCategoryFilters may
        // call it when pre-selected areas match.
        mListener = listener;
        mCityID = cityID;
        set(buildCategoryFilters(facets, areas, selectedAreas));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryFilterItemView view;
        // A new view gets this adapter as its click listener; a recycled view already has it, so
        // only its item is rebound.
        if (convertView == null) {
            view = new CategoryFilterItemView(getContext(), this);
        } else {
            view = (CategoryFilterItemView) convertView;
        }
        view.setItem(getItem(position));
        return view;
    }

    /**
     * Convenience method to translate resource ids.
     *
     * @param resId int
     * @return String
     */
    private String getString(int resId) {
        // Titles and names come from the adapter context's resources, so they follow that
        // context's configuration.
        return getContext().getResources().getString(resId);
    }

    /**
     * Builds the category filters.
     *
     * @param categories   List
     * @param areas        List
     * @param selectedAreas ArrayList
     * @return List<CategoryFilter>
     */
    private List<CategoryFilter> buildCategoryFilters(List<FacetTermModel> categories,
                                                      List<String> areas,
                                                      List<String> selectedAreas) {
        boolean triggerFilterChanged = false;
        String title;
        CategoryFilter item;
        List<CategoryFilter> list = new ArrayList<CategoryFilter>();

        // The first custom filter carries the QUALITIES title, so the list opens with that header;
        // the second custom filter has none and joins the same group.
        list.add(CategoryFilter.newCustom(
                getString(LOCALS_PICKS),
                PlaceFilterDialogActivity.VALUE_LOCALS_PICKS,
                getString(QUALITIES)));

        list.add(CategoryFilter.newCustom(
                getString(FAMOUS),
                PlaceFilterDialogActivity.VALUE_FAMOUS, null));

        // Attribute facet terms are listed before the areas
        for (FacetTermModel counter : categories) {
            // Attribute facets become title-less TERM filters, placed right after the custom ones.
            if (counter.isAttributeFacet()) {
                list.add(CategoryFilter.newTerm(counter.getFacetTermName(), counter.getID(), null));
            }
        }

        // header is true only for the first area, so only that item gets the AREAS title; an empty
        // areas list adds no title.
        boolean header = true;
        title = getString(AREAS);
        for (String area : areas) {
            item = CategoryFilter.newArea(area, area, (header) ? title : null);
            list.add(item);
            header = false;
        }

        // Reset for the second pass so the first non-attribute term gets the TYPES title; facets
        // [attrA, type1, type2] give attrA after the customs, type1 titled TYPES and type2
        // untitled.
        header = true;
        title = getString(TYPES);
        for (FacetTermModel counter : categories) {
            if (!counter.isAttributeFacet()) {
                item = CategoryFilter.newTerm(counter.getFacetTermName(),
                        counter.getID(), (header) ? title : null);
                list.add(item);
                header = false;
            }
        }

        // A null or empty selection skips matching and never notifies.
        if (selectedAreas != null && selectedAreas.size() > 0) {
            triggerFilterChanged = false;
            for (CategoryFilter temp : list) {
                // Matching is by value across every filter type, not only areas, and every match
                // is checked.
                if (selectedAreas.contains(temp.getValue())) {
                    temp.setChecked(true);
                    triggerFilterChanged = true;
                }
            }
            // The listener receives the freshly built list here, before set stores it in the
            // adapter, and only when at least one filter was checked.
            if (triggerFilterChanged && mListener != null) {
                mListener.onFilterChanged(list);
            }
        }

        return list;
    }

    @Override
    public void onClick(View view) {

        // Without a listener a click does nothing, not even tracking.
        if (mListener != null) {
            //Tracking
            if (view != null) {
                TrackingData trackingData = new TrackingData("Filter");
                trackingData.setView("PlacesResultView");
                trackingData.setFilterType("Places");
                // Expects the clicked view to be a CheckboxButton; its label becomes the tracked
                // filter option.
                trackingData.setFilterOption(((CheckboxButton) view).getText().toString());
                trackingData.setCityID(mCityID);
                Tracker.track(trackingData);
            }

            // getAllItems builds a new list of the adapter's current items, so the listener sees
            // the checked state of every filter, not just the clicked one.
            mListener.onFilterChanged(getAllItems());
        }
    }
}
