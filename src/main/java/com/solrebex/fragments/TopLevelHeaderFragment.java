/*
 * Fills the top-level screen's header with three child fragments: city cards, a city index and the
 * user's guide cards. Each one is given a listener that passes the clicked city or guide to
 * TopLevelEvents together with the host activity. All three are added in one child transaction
 * while the view is created, and onDetach also calls FragmentUtils.onDetach.
 */
package com.solrebex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrebex.FragmentUtils;
import com.solrebex.R;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;

public class TopLevelHeaderFragment extends Fragment {
    private static final String TAG = "TopLevelHeaderFragment";

    public static final TopLevelHeaderFragment newInstance() {
        return new TopLevelHeaderFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.top_level_header_fragment, container, false);
        setupChildFragments(view);
        return view;
    }

    @Override
	public void onDetach() {
		super.onDetach();
		FragmentUtils.onDetach(this);
	}

	/**
	 * The three container IDs must exist in the layout inflated just before this call. A single
	 * commit adds all three children together.
	 */
	protected void setupChildFragments(View root) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        CityCardsFragment cities = CityCardsFragment.newInstance();
        cities.setOnClickListener(new OnItemClickListener<CityModel>() {

            @Override
            public void onItemClick(View v, CityModel model) {
                // The activity is read at click time, so the call gets the activity the fragment
                // is attached to at that moment.
                TopLevelEvents.onCityClick(TopLevelHeaderFragment.this.getActivity(), model);
            }

        });
        ft.replace(R.id.city_list, cities);

        CitiesIndexFragment all = CitiesIndexFragment.newInstance();
        all.setOnClickListener(new OnItemClickListener<CityModel>() {

            @Override
            public void onItemClick(View v, CityModel model) {
                TopLevelEvents.onCityClick(TopLevelHeaderFragment.this.getActivity(), model);
            }

        });
        ft.replace(R.id.all_cities, all);

        UserGuideCardsFragment userGuides = UserGuideCardsFragment.newInstance();
        userGuides.setOnClickListener(new OnItemClickListener<GuideModel>() {

            @Override
            public void onItemClick(View v, GuideModel model) {
                TopLevelEvents.onGuideClicked(TopLevelHeaderFragment.this.getActivity(), model);
            }

        });
        ft.replace(R.id.user_guides_list, userGuides);

        ft.commit();
    }

}
