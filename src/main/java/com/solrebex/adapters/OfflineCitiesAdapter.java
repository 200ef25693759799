/*
 * Shows offline cities in a list as a header, then rows of up to three cities, then a footer.
 * build wraps the city rows between the two fixed rows and hands the result to set. getView picks
 * a view by the row's LAYOUT value. The view type is that value's ordinal, and the type count
 * equals the number of LAYOUT constants, so a recycled view always matches its row kind.
 */
package com.solrebex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrebex.R;
import com.solrebex.fragments.OnItemClickListener;
import com.solrebex.models.CityModel;
import com.solrebex.views.CityCardView;
import com.solrebex.views.CityGridItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to display the Cities as a grid..
 */
public class OfflineCitiesAdapter extends BaseListAdapter<OfflineCitiesAdapter.OfflineCities> {
    private OnItemClickListener<CityModel> mCityListener;
    private CityCardView.CityCardSettings citySettings;
    private final LayoutInflater mLayoutInflater;
    private static final String TAG = "OfflineCitiesAdapter";

    static class OfflineCities extends ListItems<CityModel> {
        protected LAYOUT layout;

        public OfflineCities(LAYOUT layout) {
            // A cap of 0 makes canAddItem false, so header and footer rows never hold cities.
            super(0);
            this.layout = layout;
        }

        /**
         * Leaves layout null; buildCities assigns it right after constructing the row.
         */
        public OfflineCities(int max) {
            super(max);
        }

    }

    private enum LAYOUT {
        CITIES_COLUMN_3,
        OFFLINE_HEADER,
        OFFLINE_FOOTER
    }

    public OfflineCitiesAdapter(Context context, List<CityModel> cities,
                                OnItemClickListener<CityModel> listener) {
        super(context);
        mLayoutInflater = LayoutInflater.from(context);
        mCityListener = listener;
        citySettings = new CityCardView.CityCardSettings(true);
        setCities(cities);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final View item;
        switch (getItem(position).layout) {
            case CITIES_COLUMN_3:
                item = getCitiesView(position, view, viewGroup);
                break;
            case OFFLINE_HEADER:
            case OFFLINE_FOOTER:
            default:
                item = getLayoutView(getItem(position).layout, view, viewGroup);
        }
        return item;
    }

    public void setCities(List<CityModel> cities) {
        set(build(cities));
    }


    protected List<OfflineCities> build(List<CityModel> cities) {
        ArrayList<OfflineCities> items = new ArrayList<>();
        items.add(new OfflineCities(LAYOUT.OFFLINE_HEADER));
        buildCities(cities, items);
        items.add(new OfflineCities(LAYOUT.OFFLINE_FOOTER));
        return items;

    }

    /**
     * Appends rows of at most 3 cities in input order; for example, 7 cities give rows of 3, 3 and
     * 1.
     */
    private void buildCities(List<CityModel> cities, ArrayList<OfflineCities> listItems) {
        OfflineCities citiesRow = null;
        for (CityModel city : cities) {
            if (citiesRow == null || !citiesRow.canAddItem(city)) {
                citiesRow = new OfflineCities(3);
                citiesRow.layout = LAYOUT.CITIES_COLUMN_3;
                listItems.add(citiesRow);
            }
            citiesRow.addItem(city);
        }
    }

    protected View getCitiesView(int position, View view, ViewGroup parent) {

        final CityGridItemView cityView;
        if (view == null) {
            cityView = new CityGridItemView(getContext(), mCityListener, citySettings);
        } else {
            // The cast holds because the recycled view comes from a row of the same view type.
            cityView = (CityGridItemView) view;
        }
        final List<CityModel> cityModels = getItem(position).getModels();
        cityView.setCities(cityModels);
        return cityView;
    }

    /**
     * Header and footer carry no data, so a recycled view is returned unchanged.
     */
    protected View getLayoutView(LAYOUT layout, View view, ViewGroup parent) {
        View layoutView;
        if (view == null) {
            int id = layout == LAYOUT.OFFLINE_FOOTER ?
                    R.layout.toplevel_offline_cities_footer :
                    R.layout.toplevel_offline_cities_header;
            layoutView = mLayoutInflater.inflate(id, parent, false);
        } else {
            layoutView = view;
        }
        return layoutView;
    }



    @Override
    public int getViewTypeCount() {
        return LAYOUT.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).layout.ordinal();
    }
}
