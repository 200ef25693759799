/*
 * Turns a mixed list of search results into grid rows, cities first and then guides, with each row
 * holding models of one class and drawn by a city or guide grid view. buildSearchResults groups
 * the models, set stores the rows, and getView picks the row view from the layout recorded in each
 * row. The layout id also serves as the view type through its index in LAYOUTS. A recycled row
 * therefore comes back as the same view class, so the casts in getCitiesView and getGuidesView
 * hold.
 */
package com.solrebex.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solrebex.R;
import com.solrebex.fragments.OnItemClickListener;
import com.solrebex.models.BaseModel;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;
import com.solrebex.views.CityCardView;
import com.solrebex.views.CityGridItemView;
import com.solrebex.views.GuideGridItemView;
import com.solrebex.views.GuideItemView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GlobalSearchResultAdapter extends BaseListAdapter<GlobalSearchResultAdapter.SearchItems> {
    private static final String TAG = "GlobalSearchResultAdapter";
    
    // view types are the indices of the layouts in this list
    private static final List<Integer> LAYOUTS = new ArrayList<Integer>(Arrays.asList(
            R.layout.guide_grid_3_items_view
            ,R.layout.city_grid_3_items_view
            ));
    
    /**
     * These match the LAYOUTS entries; buildResultsByClass stores one of them in each row, and
     * getView switches on it. Through LAYOUTS.indexOf, guide rows are view type 0 and city rows
     * type 1.
     */
    private static final int LAYOUT_GUIDES_COLUMN_3 = R.layout.guide_grid_3_items_view;
    private static final int LAYOUT_CITIES_COLUMN_3 = R.layout.city_grid_3_items_view;

    /**
     * The guide theme display is turned off in the constructor, before any rows are built.
     */
    private GuideItemView.GuideItemSettings guideSettings = new GuideItemView.GuideItemSettings(null, true, null);
    private CityCardView.CityCardSettings citySettings;

    private OnItemClickListener<GuideModel> mGuideListener;
    private OnItemClickListener<CityModel> mCityListener;
    
    public GlobalSearchResultAdapter(Context context, List<BaseModel> results,
            OnItemClickListener<GuideModel> guideListener, OnItemClickListener<CityModel> cityListener) {
        // Starts empty; setResults fills the rows at the end of the constructor, after both
        // settings objects exist, as setResults expects.
        super(context, new ArrayList<SearchItems>());
        guideSettings.setDisplayGuideTheme(false);
        citySettings = new CityCardView.CityCardSettings(true);
        
        mGuideListener = guideListener;
        mCityListener = cityListener;

        setResults(results);
    }

    

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        SearchItems model = getItem(position);
        // Any layout other than the city one, including the guide one, is drawn as a guide row.
        switch(model.layout){
            case LAYOUT_CITIES_COLUMN_3:
                return getCitiesView(position, row, parent);
            
            case LAYOUT_GUIDES_COLUMN_3:
            default:
                return getGuidesView(position, row, parent);
        }
    }
    
    /**
     * settings are expected to have already been set for guideSettings/citySettings
     * @param results full results from search that will be transformed into SearchItems
     */
    public void setResults(List<BaseModel> results) {
        set(buildSearchResults(results));
    }

    protected View getGuidesView(int position, View row, ViewGroup parent){
        GuideGridItemView view;
        if(row == null){
            // The click listener and settings reach the view only when it is created, so a
            // recycled view keeps the ones it was built with.
            view = new GuideGridItemView(getContext(), getItem(position).layout, mGuideListener, null, guideSettings);
        }
        else{
            view = (GuideGridItemView)row;
        }


        List<GuideModel> guides = getItem(position).getModels();
        view.setGuides(guides);
        view.setTitle(getItem(position).title);

        return view;

    }
    
    protected View getCitiesView(int position, View row, ViewGroup parent){
        CityGridItemView view;
        if(row == null){
            view = new CityGridItemView(getContext(), mCityListener, citySettings);
        }
        else{
            view = (CityGridItemView)row;
        }


        List<CityModel> cities = getItem(position).getModels();
        view.setCities(cities);
        view.setTitle(getItem(position).title);

        return view;

    }
    

    public GuideItemView.GuideItemSettings getGuideItemSettings() {
        return guideSettings;
    }

    @Override
    public int getViewTypeCount() {
        return LAYOUTS.size();
    }
    
    @Override
    public int getItemViewType(int position) {
        return LAYOUTS.indexOf(getItem(position).layout);
    }
    

    //=========================
    // LOGIC FOR HANDLING SEARCH RESULTS
    //=========================
    protected List<SearchItems> buildSearchResults(List<BaseModel> results) {
        List<SearchItems> items = new ArrayList<SearchItems>();
        // Cities are added before guides, so city rows always sit above guide rows whatever the
        // order of the results.
        buildCityResults(items, results);
        buildGuideResults(items, results);

        return items;
    }

    protected void buildCityResults(List<SearchItems> items, List<BaseModel> results) {
        buildResultsByClass(items, results, LAYOUT_CITIES_COLUMN_3, CityModel.class,
                getContext().getString(R.string.global_search_city_title));
    }

    protected void buildGuideResults(List<SearchItems> items, List<BaseModel> results) {
        buildResultsByClass(items, results, LAYOUT_GUIDES_COLUMN_3, GuideModel.class,
                getContext().getString(R.string.global_search_guide_title));
    }

    /**
     * Scans the results once and keeps only models of the given class. Each kept model goes into
     * the current row, and a new row with max 3 is started when there is none yet or canAddItem
     * refuses the model. If the class has no models, no row is added. Example: results Guide X,
     * City A give a titled city row holding A, followed by a titled guide row holding X.
     */
    protected void buildResultsByClass(List<SearchItems> items, List<BaseModel> results, int layout, Class type,
            String title) {
        SearchItems item = null;
        boolean firstItem;
        
        for (BaseModel model : results) {
            if(type.isInstance(model)) {
                firstItem = false;
                if(item == null || !item.canAddItem(model)) {
                    // True only for the row made when no row exists yet, so rows started later for
                    // the same class stay untitled.
                    firstItem = item == null;
                    item = new SearchItems(3);
                    item.layout = layout;
                    if(firstItem) {
                        item.title = title;
                    }
                    items.add(item);
                }
                item.addItem(model);
            }
        }
    }

    /**
     * One grid row of search results: layout selects its view, and title, when set, heads the row.
     */
    public static class SearchItems extends ListItems<BaseModel> {
        protected int layout;
        protected String title;

        public SearchItems(int max) {
            super(max);
        }
    }
}
