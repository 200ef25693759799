/*
 * Shows the filter choices for one category in one city: the city's facet terms that belong to the
 * category, plus the city's areas. These go to a CategoryFilterAdapter together with the
 * preselected filter IDs and the listener. The IDs are read from the arguments in onCreate, and
 * onActivityCreated adds the header before creating the adapter. The adapter receives mListener
 * once, when it is created, so setOnFilterChangedListener must be called before onActivityCreated.
 */
package com.solrebex.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solrebex.FragmentUtils;
import com.solrebex.R;
import com.solrebex.adapters.CategoryFilterAdapter;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CategoryModel;
import com.solrebex.models.CityModel;
import com.solrebex.models.FacetTermModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A place filter fragment. This fragment provides a place filter.
 */
public class PlaceFilterFragment extends ListFragment {
    private static final String TAG = "PlaceFilterFragment";

    private String mCityID;
    private String mCategoryID;
    private ArrayList<String> mSelectedFilters = null;
    private CategoryFilterAdapter.OnFilterChanged mListener;

    /**
     * facetTermIDs are the preselected filters and may be null.
     */
    public static PlaceFilterFragment newInstance(String cityID, String categoryID, ArrayList<String> facetTermIDs) {
        PlaceFilterFragment fragment = new PlaceFilterFragment();
        final Bundle args = new Bundle(2);
        args.putString("com.solrebex.city_id", cityID);
        args.putString("com.solrebex.category_id", categoryID);
        args.putStringArrayList("com.solrebex.category_filters", facetTermIDs);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnFilterChangedListener(CategoryFilterAdapter.OnFilterChanged listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCityID = getArguments().getString("com.solrebex.city_id");
        mCategoryID = getArguments().getString("com.solrebex.category_id");
        mSelectedFilters = getArguments().getStringArrayList("com.solrebex.category_filters");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.place_filter_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        updateHeader();
        updateAdapter();
    }

    @Override
    public void onDestroyView() {
        setListAdapter(null);
        mListener = null;
        super.onDestroyView();
    }

    /**
     * Requires ContentManager to return a category for mCategoryID, because its plural name is
     * used directly as the header title.
     */
    private void updateHeader() {
        CategoryModel category = ContentManager.getInstance().getCategory(mCategoryID);
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.category_filter_header, null);
        TextView title = (TextView) root.findViewById(R.id.title);
        title.setText(category.getPluralName());
        getListView().addHeaderView(root);
    }

    private void updateAdapter() {
        ListAdapter adapter = getListAdapter();
        // An existing adapter is kept as it is, so neither the filter data nor the listener are
        // replaced.
        if (adapter == null) {
            ListAdapter filterAdapter = new CategoryFilterAdapter(getActivity(),
                    getFacetTerms(mCityID, mCategoryID), getAreas(mCityID), mListener, mSelectedFilters, mCityID);
            setListAdapter(filterAdapter);
        }
    }

    /**
     * Uses the city's facet term IDs, or an empty list when the city is unknown, and fetches the
     * terms with a blocking call on the current thread. Only terms whose category ID equals
     * categoryID are kept, so for terms in categories X, Y and X with categoryID X, two terms are
     * kept.
     */
    private List<FacetTermModel> getFacetTerms(String cityID, String categoryID) {
        CityModel city = ContentManager.getInstance().getCity(cityID);
        List<String> ids = new ArrayList<String>();
        if (city != null) {
            ids = city.getFacetTermIDs();
        }
        List<FacetTermModel> facetTerms = new ArrayList<FacetTermModel>();

        for (FacetTermModel filter : ContentManager.getInstance().getFacetTermsBlocking(cityID, ids)) {
            if (filter.getCategoryID().equals(categoryID)) {
                facetTerms.add(filter);
            }
        }
        return facetTerms;
    }

    /**
     * When the city is unknown, an empty list is returned instead of null.
     */
    private List<String> getAreas(String cityID) {
        CityModel city = ContentManager.getInstance().getCity(cityID);
        List<String> areas = new ArrayList<String>();
        if (city != null) {
            areas = city.getAreas();
        }

        return areas;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentUtils.onDetach(this);
    }
}
