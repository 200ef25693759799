/*
 * Hosts a child map fragment for one city inside its own layout. The city ID comes from the
 * arguments, with saved state filling it in if it is null, and is saved again in
 * onSaveInstanceState. Each time the view is created, a fresh map fragment for that city is placed
 * in the map_drawer container.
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

public class MapGridFragment extends Fragment {
	private static final String TAG = "MapGridFragment";

	private String mCityID = null;

	public static final MapGridFragment newInstance(String cityID) {
		MapGridFragment fragment = new MapGridFragment();
		Bundle args = new Bundle(1);
		args.putString("com.solrebex.city_id", cityID);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments take priority, and saved state is read only when the argument is null.
		mCityID = getArguments().getString("com.solrebex.city_id");
		if (savedInstanceState != null) {
			if (mCityID == null) {
				mCityID = savedInstanceState.getString("com.solrebex.city_id");
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("com.solrebex.city_id", mCityID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.map_grid_fragment, container, false);
		setupChildFragments(view);

		return view;

	}

	/**
	 * Uses replace rather than add, so recreating the view swaps in a new map fragment instead of
	 * stacking a second one in the same container.
	 */
	protected void setupChildFragments(View root) {
		MapFragment mapFragment = MapFragment.newInstance(mCityID, null, null);

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.map_drawer, mapFragment);
		ft.commit();
	}

	@Override
	public void onDetach() {
        super.onDetach();
        // The shared FragmentUtils.onDetach handling runs after the framework has detached the
        // fragment.
        FragmentUtils.onDetach(this);
	}

}
