/*
 * Runs a search screen for one city on top of the inherited search fragment. The city id from
 * newInstance travels in the arguments bundle. onCreateView builds the inherited view and then
 * adds the city hint, up to six popular-search buttons and the cancel handler. Tapping a popular
 * search puts its text into the editor and starts the inherited search, while the back key and the
 * cancel button both clear results and leave the screen. Location updates are requested at low
 * priority and only between onResume and onPause.
 */
package com.solrebex.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solrebex.PermissionUtils;
import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.StayLocationListener;
import com.solrebex.StayHandlers;
import com.solrebex.Utils;
import com.solrebex.components.FlowLayout;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.PlaceModel;
import com.solrebex.tracking.Tracker;

import java.util.List;

public class SearchFragment extends BaseSearchFragment {
    /**
     * Count handed to the city's getPopularSearches when the buttons are built.
     */
    private static final int MAX_POPULAR_SEARCHES = 6;

    public static SearchFragment newInstance(String cityID) {
        SearchFragment f = new SearchFragment();

        Bundle bundle = new Bundle(1);
        bundle.putString("com.solrebex.city_id", cityID);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only a back key going down is handled here; the up event and every other key return
        // false, so the view keeps its normal handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() ==
            KeyEvent.ACTION_DOWN) {
            // With a soft keyboard open, the first back press only hides it and is consumed, so
            // the screen stays. With a hardware keyboard this step is skipped and the screen is
            // left at once.
            if (mIsKeyboardVisible && !Utils.isUsingHardwareKeyboard(getActivity())) {
                hideKeyboard(R.id.editor);
                return true;
            }
            else {
                // Results are cleared before popping back. The event is then reported as
                // consumed.
                clearSearchResults();
                getActivity().onBackPressed();
                return true;
            }
        }
        return false;
    }

    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.cancel:
            clearSearchResults();
            getActivity().onBackPressed();
            break;
        }
        // super.onClick runs for every view, including cancel, after the local handling.
        super.onClick(v);
    }

    private void updatePopularSearches(View v) {
        FlowLayout popularSearchContainer = (FlowLayout) v.findViewById(R.id.popular_searches_layout);
        // A null city leaves both the hint and the popular searches untouched.
        CityModel city = ContentManager.getInstance().getCity(mCityID);

        TextView editor = (TextView) v.findViewById(R.id.editor);
        if (editor != null && city != null) {
            editor.setHint(getString(R.string.search_searchplacehint, city.getName()));
        }

        if (popularSearchContainer != null && city != null) {
            List<String> popularSearches = city.getPopularSearches(MAX_POPULAR_SEARCHES);
            for (String search : popularSearches) {
                popularSearchContainer.addView(getButton(search));
            }
            // When no buttons were added, the flow layout is hidden so no empty area remains.
            if (popularSearchContainer.getChildCount() == 0) {
                popularSearchContainer.setVisibility(View.GONE);
            }
        }
    }

    private Button getButton(String search) {
        // Inflated with no parent, so the button only reaches the screen through the addView call
        // in updatePopularSearches.
        Button button = (Button)getActivity().getLayoutInflater()
            .inflate(R.layout.popular_search_button, null);
        if (button != null) {
            button.setText(search);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String searchString = ((Button)v).getText().toString();
                    // Empty button text does nothing, so a blank suggestion never starts a search.
                    if (searchString == null || searchString.length() == 0) {
                        return;
                    }
                    EditText editor = (EditText) findViewById(R.id.editor);
                    if (editor != null) {
                        // The query field and the editor both receive the button text before the
                        // inherited search() is called.
                        mQuery = searchString;
                        editor.setText(mQuery);
                        search();
                    }
                }
            });
        }

        return button;
    }

    @Override
    public void onDestroyView() {
        // The inherited timer is stopped before the view is torn down, and tracking events are
        // flushed after it.
        stopTimer();
        super.onDestroyView();
        Tracker.flush();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The inherited view must exist first, because the popular searches and the cancel button
        // are looked up inside it.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        updatePopularSearches(v);

        View cancel = v.findViewById(R.id.cancel);
        if (cancel != null) {
            cancel.setOnClickListener(this);
        }

        return v;
    }

    @Override
    protected void initView(View v, LayoutInflater inflater) {}

    @Override
    protected void onPlaceClicked(PlaceModel place) {
        StayHandlers.onPlaceClicked(getActivity(), mCityID, null,
                                   place.getID(), place.getType(),
                                    null, null);
    }

    @Override
    protected void onGuideClicked(GuideModel guide) {
        StayHandlers.onGuideSelected(getActivity(), guide);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((StayApplication)getActivity().getApplication()).addToLocationListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((StayApplication)getActivity().getApplication()).removeFromLocationListener(this);
    }

    @Override
    public int preferredLocationRequest() {
        return StayLocationListener.LOW;
    }

    @Override
    public void showMissingGooglePlayServicesDialog(int errorCode) {
        Utils.showMissingGooglePlayServicesDialog(getActivity(), errorCode);
    }

    @Override
    public boolean hasLocationPermissions() {
        return PermissionUtils.hasLocationPermissions(getActivity());
    }

    @Override
    public void loadLocationPermissions() {
        // The second argument is true only when the content manager reports that the location
        // permission has not been asked yet.
        PermissionUtils.loadLocationPermissions(getActivity(), !ContentManager.getInstance().
                                                getPermissionLocationAsked());
    }
}
