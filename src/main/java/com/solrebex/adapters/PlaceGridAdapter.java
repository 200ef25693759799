/*
 * Builds the rows of a city's place screen as a flat list for a list view: a categories row, then
 * sections of up to three places each for landmarks, recommended restaurants, attractions and
 * nightlife, then a city info row. setCategories must be called with a non-empty list before
 * setPlaces, or no rows are built at all. Sections are filled in that fixed order from one shared
 * copy of the places, and a full section removes its places, so a place appears in at most one
 * section. Each row's layout enum picks both its view type and the view class that draws it, and
 * clicks go to the Listener passed in at construction.
 */
package com.solrebex.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solrebex.R;
import com.solrebex.activities.PlaceFilterDialogActivity;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CategoryModel;
import com.solrebex.models.CityModel;
import com.solrebex.models.PlaceModel;
import com.solrebex.views.CategoryGridView;
import com.solrebex.views.CityInfoView;
import com.solrebex.views.PlaceGridItemView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaceGridAdapter extends BaseListAdapter<PlaceGridAdapter.PlaceGridItem> {

    private static final String TAG = "PlaceGridAdapter";
    private static final int PLACES_PER_ROW = 3;

    /**
     * Category IDs that count as nightlife and as attractions when sections are filtered.
     */
    private static List<String> CATEGORY_NIGHT_LIFE_AND_BARS = Arrays.asList(CategoryModel.CATEGORYID_BAR_PUB, CategoryModel.CATEGORYID_NIGHTCLUB);
    private static List<String> CATEGORY_ATTRACTIONS = Arrays.asList(CategoryModel.CATEGORYID_MUSEUM, CategoryModel.CATEGORYID_ATTRACTIONS,
            CategoryModel.CATEGORYID_ART_GALLERY, CategoryModel.CATEGORYID_ENTERTAINMENT);

    private List<CategoryModel> mCategories;
    private CityModel mCity;

    public interface Listener {
        void onAddPlaceClick(View view, PlaceModel place);

        void onShowPlaceClick(View view, PlaceModel place);

        void onCategoryClick(View view, String categoryID, String title);

        void onShowMoreCategory(View view, String categoryID, ArrayList<String> selectedFilters);
    }

    private enum LAYOUT {
        PLACES_COLUMN_3_SECTION,
        CATEGORIES,
        CITY_INFO
    }

    /**
     * One row of the list: its layout decides how it is drawn, and place rows also carry a title,
     * the places, a view-more label and the category and filters that view-more opens with.
     */
    static class PlaceGridItem extends ListItems<PlaceModel> {
        private LAYOUT layout;
        private String more;
        private String moreCategory;
        private ArrayList<String> moreSelectedFilters = new ArrayList<>();

        /**
         * Non-place rows hold no places, so they get a maximum of 0 and no title.
         */
        public PlaceGridItem(LAYOUT layout) {
            this(layout, 0, null);
        }

        public PlaceGridItem(LAYOUT layout, int max, String title) {
            super(max, title);
            this.layout = layout;
        }
    }

    private interface PlaceFilter {
        boolean canAddPlace(PlaceModel place);
    }

    private Listener mListener;

    /**
     * The city is looked up once here and shown in the city info row.
     */
    public PlaceGridAdapter(Context context, String cityID, Listener listener) {
        super(context);
        mCity = ContentManager.getInstance().getCity(cityID);
        mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        PlaceGridItem item = getItem(position);
        switch (item.layout) {
            case CATEGORIES:
                view = getCategoriesView(position, convertView, parent);
                break;
            case CITY_INFO:
                view = getCityInfoView(position, convertView, parent);
                break;
            case PLACES_COLUMN_3_SECTION:
                view = getPlacesView(position, convertView, parent);
                break;
            default:
                view = super.getView(position, convertView, parent);
        }
        return view;
    }

    /**
     * convertView is only ever handed back for a row of the same view type, so the cast matches
     * the class created for that layout.
     */
    protected View getPlacesView(int position, View convertView, ViewGroup parent) {
        PlaceGridItemView view;
        if (convertView == null) {
            view = new PlaceGridItemView(getContext(), mListener);
        } else {
            view = (PlaceGridItemView) convertView;
        }
        PlaceGridItem item = getItem(position);
        view.setPlaces(item.getItems(), item.getTitle(), item.more, item.moreCategory, item.moreSelectedFilters);
        return view;
    }

    protected View getCategoriesView(int position, View convertView, ViewGroup parent) {
        CategoryGridView view;
        if (convertView == null) {
            view = new CategoryGridView(getContext(), mListener);
        } else {
            view = (CategoryGridView) convertView;
        }
        view.setCategories(mCategories);
        return view;
    }

    protected View getCityInfoView(int position, View convertView, ViewGroup parent) {
        CityInfoView view;
        if (convertView == null) {
            view = new CityInfoView(getContext());
        } else {
            view = (CityInfoView) convertView;
        }
        view.setCity(mCity);
        return view;
    }

    /**
     * One view type per layout value; getItemViewType returns the layout's ordinal, which stays
     * below this count.
     */
    @Override
    public int getViewTypeCount() {
        return LAYOUT.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        PlaceGridItem item = getItem(position);
        return item.layout.ordinal();
    }

    public void setPlaces(List<PlaceModel> places) {
        set(buildGrid(places));
    }

    /**
     * Copies the list; a null or empty list is ignored and keeps the previous categories.
     */
    public void setCategories(List<CategoryModel> categories) {
        if (categories != null && categories.size() > 0) {
            mCategories = new ArrayList<>(categories);
        }
    }

    /**
     * Works on a copy so the caller's list is not changed when sections remove their places. With
     * no places or no categories the result is empty; otherwise the rows are built in display
     * order.
     */
    protected List<PlaceGridItem> buildGrid(List<PlaceModel> data) {
        List<PlaceGridItem> items = new ArrayList<>();
        List<PlaceModel> places = data != null ? new ArrayList<>(data) : null;
        if (places != null && places.size() > 0 && mCategories != null && mCategories.size() > 0) {
            buildItemWithLayout(items, LAYOUT.CATEGORIES);
            buildFamousPlaces(places, items);
            buildRecommendedRestaurants(places, items);
            buildAttractions(places, items);
            buildNightLifeAndBars(places, items);
            buildItemWithLayout(items, LAYOUT.CITY_INFO);
        }
        return items;
    }

    /**
     * Landmarks are taken first, so landmarks claimed here are unavailable to the restaurant,
     * attraction and nightlife sections; view more opens attractions with the famous filter
     * selected.
     */
    protected void buildFamousPlaces(List<PlaceModel> places, List<PlaceGridItem> items) {
        String title = getContext().getString(R.string.landmarks_and_highlights);
        PlaceGridItem category = buildPlacesWithFilter(places, items, title, new PlaceFilter() {
            @Override
            public boolean canAddPlace(PlaceModel place) {
                return place.getIsLandmark();
            }
        });
        category.more = getContext().getString(R.string.view_more_landmarks);
        category.moreCategory = CategoryModel.CATEGORYID_ATTRACTIONS;
        category.moreSelectedFilters.add(PlaceFilterDialogActivity.VALUE_FAMOUS);
    }

    protected void buildRecommendedRestaurants(List<PlaceModel> places, List<PlaceGridItem> items) {
        String title = getContext().getString(R.string.restaurants_recommended_by_local_experts);
        PlaceGridItem category = buildPlacesWithFilter(places, items, title, new PlaceFilter() {
            @Override
            public boolean canAddPlace(PlaceModel place) {
                // Needs both the restaurant category and the recommended flag.
                return CategoryModel.CATEGORYID_RESTAURANT.equals(place.getCategoryID()) && place.getIsRecommended();
            }
        });
        category.more = getContext().getString(R.string.view_more_restaurants);
        category.moreCategory = CategoryModel.CATEGORYID_RESTAURANT;
    }

    protected void buildAttractions(List<PlaceModel> places, List<PlaceGridItem> items) {
        String title = getContext().getString(R.string.attractions_museums_and_things_to_do);
        PlaceGridItem category = buildPlacesWithFilter(places, items, title, new PlaceFilter() {
            @Override
            public boolean canAddPlace(PlaceModel place) {
                return CATEGORY_ATTRACTIONS.contains(place.getCategoryID());
            }
        });
        category.more = getContext().getString(R.string.view_more_attractions);
        category.moreCategory = CategoryModel.CATEGORYID_ATTRACTIONS;
    }

    protected void buildNightLifeAndBars(List<PlaceModel> places, List<PlaceGridItem> items) {
        String title = getContext().getString(R.string.nightlife_and_bars);
        PlaceGridItem category = buildPlacesWithFilter(places, items, title, new PlaceFilter() {
            @Override
            public boolean canAddPlace(PlaceModel place) {
                // A bar, pub or nightclub qualifies only when it is recommended or a highlight;
                // view more opens the nightclub category.
                return CATEGORY_NIGHT_LIFE_AND_BARS.contains(place.getCategoryID()) &&
                        (place.getIsRecommended() || place.getIsHighlight());
            }
        });
        category.more = getContext().getString(R.string.view_more_nightlife);
        category.moreCategory = CategoryModel.CATEGORYID_NIGHTCLUB;
    }

    /**
     * Takes highlighted places into a section titled for the user, with no view-more label or
     * category.
     */
    protected void buildRecommendedPlaces(List<PlaceModel> places, List<PlaceGridItem> items) {
        String title = getContext().getString(R.string.recommended_for_you);
        buildPlacesWithFilter(places, items, title, new PlaceFilter() {
            @Override
            public boolean canAddPlace(PlaceModel place) {
                return place.getIsHighlight();
            }
        });
    }

    protected void buildItemWithLayout(List<PlaceGridItem> items, LAYOUT layout) {
        items.add(new PlaceGridItem(layout));
    }

    /**
     * Walks the remaining places in order and adds up to three that pass the filter; the loop ends
     * once the section reports it can take no more. If only two places match, the section is not
     * added and both stay available for later sections. The section is returned whether or not it
     * was added, so callers can set its view-more fields either way.
     */
    protected PlaceGridItem buildPlacesWithFilter(List<PlaceModel> places, List<PlaceGridItem> items,
                                                  String title, PlaceFilter filter) {

        PlaceGridItem category = new PlaceGridItem(LAYOUT.PLACES_COLUMN_3_SECTION, PLACES_PER_ROW, title);
        for (PlaceModel place : places) {
            if (filter.canAddPlace(place) && category.canAddItem(place)) {
                category.addItem(place);
            } else if (!category.canAddItem(place)) {
                break;
            }
        }
        // only full sections are shown; their places are not reused by later sections
        if (category.isFull()) {
            items.add(category);
            for (PlaceModel place : category.getItems()) {
                // Removes each shown place from the shared list so the following sections skip it.
                places.remove(place);
            }
        }
        return category;
    }

}
