/*
 * Runs a city search screen on top of the inherited search fragment. Popular searches appear as a
 * plain list, and a clear button shows while the editor has text. initView fills the hint, the
 * title and the popular-search list for the city, and wires the clear button and list scrolling.
 * onKey keeps the clear button's visibility in step with the editor on each key release. Places
 * and guides open through the drawer handler with this fragment, and location updates are
 * requested at low priority only while resumed.
 */
package com.solrebex.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrebex.PermissionUtils;
import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.StayLocationListener;
import com.solrebex.StayDrawerHandler;
import com.solrebex.Utils;
import com.solrebex.content.ContentManager;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.PlaceModel;

public class SearchGridFragment extends BaseSearchFragment {

    public static SearchGridFragment newInstance(String cityID) {
        SearchGridFragment f = new SearchGridFragment();

        Bundle bundle = new Bundle(1);
        bundle.putString("com.solrebex.city_id", cityID);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Adds nothing to the inherited view creation; this screen's setup is in initView.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The key is consumed only when back goes down while a soft keyboard is open, and then it
        // just hides the keyboard. Every other event returns false, so the editor still handles
        // it.
        boolean consumed = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() ==
            KeyEvent.ACTION_DOWN && mIsKeyboardVisible &&
            !Utils.isUsingHardwareKeyboard(getActivity())) {
            hideKeyboard(R.id.editor);
        }
        else {
            // On each key release the clear button follows the editor text: shown for one or more
            // characters, hidden when empty. The cast assumes this listener is set on a TextView.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                TextView textView = (TextView)v;
                if (textView.getText().length() > 0) {
                    showClearSearch();
                }
                else {
                    hideClearSearch();
                }
            }
            consumed = false;
        }

        return consumed;
    }

    @Override
    protected void onPlaceClicked(PlaceModel place) {
        // This fragment itself is passed to the drawer handler, together with the city id, place
        // id and place type.
        StayDrawerHandler.onPlaceClicked(this, null, mCityID, place.getID(),
                                         place.getType(), null, null);
    }

    @Override
    protected void onGuideClicked(GuideModel guide) {
        StayDrawerHandler.onGuideSelected(this,
                                          0,
                                          guide, null);
    }

    @Override
    protected void initView(View v, LayoutInflater inflater) {
        // A null city skips the hint, the title and the popular searches, but the clear button and
        // the scroll listener are still wired.
        final CityModel city = ContentManager.getInstance().getCity(mCityID);
        if (city != null) {
            final EditText editor = (EditText) v.findViewById(R.id.editor);
            if (editor != null) {
                String text = getString(R.string.search_searchplacehint, city.getName());
                editor.setHint(text);
            }

            TextView title = (TextView) v.findViewById(R.id.popular_searches_title);
            if (title != null) {
                title.setText(getResources().
                              getString(R.string.search_popular_searches, city.getName()));
            }

            ListView popularSearches = (ListView) v.findViewById(R.id.popular_searches_list);
            if (popularSearches != null) {
                // The city's full popular-search list is used, with no count passed.
                final ArrayAdapter popularSearchesAdapter = new ArrayAdapter(getActivity(),
                                                                             android.R.layout.simple_list_item_1,
                                                                             city.getPopularSearches());
                // The list is only hooked up when it has entries; otherwise the whole popular
                // searches container is hidden.
                if (popularSearchesAdapter.getCount() > 0) {
                    popularSearches.setAdapter(popularSearchesAdapter);
                    popularSearches.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                String searchExample = (String)popularSearchesAdapter.getItem(position);
                                // The chosen example fills the editor and the query field. The
                                // clear button is shown here because no key event will show it.
                                editor.setText(searchExample);
                                mQuery = searchExample;
                                showClearSearch();
                                search();
                            }
                        });
                }
                else {
                    View popularSearchesCont = v.findViewById(R.id.popular_searches);
                    if (popularSearchesCont != null) {
                        popularSearchesCont.setVisibility(View.GONE);
                    }
                }
            }
        }

        View clearSearch = v.findViewById(R.id.clear_search);
        if (clearSearch != null) {
            clearSearch.setOnClickListener(this);
        }

        // The list under the standard android list id gets the inherited scroll listener.
        setScrollListener((ListView)v.findViewById(android.R.id.list));
    }

    private void showClearSearch() {
        View clearSearch = findViewById(R.id.clear_search);
        if (clearSearch != null) {
            clearSearch.setVisibility(View.VISIBLE);
        }
    }

    private void hideClearSearch() {
        View clearSearch = findViewById(R.id.clear_search);
        if (clearSearch != null) {
            clearSearch.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the editor, the query field and the results together, then hides the clear button, so
     * no stale text or results remain.
     */
    private void clearSearch() {
        EditText editor = (EditText) findViewById(R.id.editor);
        if (editor != null) {
            editor.setText("");
        }
        mQuery = "";
        clearSearchResults();
        hideClearSearch();
    }

    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.clear_search:
            clearSearch();
            break;
        }
        // super.onClick runs for every click, after clear_search is handled here.
        super.onClick(v);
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
        PermissionUtils.loadLocationPermissions(getActivity(), !ContentManager.getInstance().
                                                getPermissionLocationAsked());
    }
}
