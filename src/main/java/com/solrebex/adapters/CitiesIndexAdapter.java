package com.solrebex.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solrebex.fragments.OnItemClickListener;
import com.solrebex.models.CityModel;
import com.solrebex.views.CitiesIndexView;

import java.util.ArrayList;
import java.util.List;

/**
 * CitiesIndexAdapter.
 */
public class CitiesIndexAdapter extends BaseListAdapter<CitiesIndexAdapter.CitiesIndex> {

    /**
     * CitiesIndex.
     */
    public static class CitiesIndex extends ListItems<CityModel> {
        private boolean last;

        /**
         * Constructor.
         *
         * @param maxItems int
         */
        public CitiesIndex(int maxItems) {
            super(maxItems);
        }

        /**
         * Returns true, if the item is the last one for its initial character.
         *
         * @return boolean
         */
        public boolean isLast() {
            return last;
        }
    }

    OnItemClickListener<CityModel> mListener;

    /**
     * Constructor.
     *
     * @param context Context
     * @param items   List
     */
    public CitiesIndexAdapter(final Context context, List<CityModel> items,
                              OnItemClickListener<CityModel> listener) {
        // The superclass starts with an empty list. mListener is assigned before setCities(),
        // because getView() passes it to each index view.
        super(context, new ArrayList<CitiesIndex>());
        mListener = listener;
        setCities(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CitiesIndexView view;
        if (convertView == null) {
            view = new CitiesIndexView(getContext(), mListener);
        } else {
            view = (CitiesIndexView) convertView;
        }
        view.setIndex(getItem(position));
        return view;
    }

    /**
     * Replaces the current list with the given items.
     *
     * @param cities List
     */
    public void setCities(List<CityModel> cities) {
        set(buildIndex(cities));
    }

    /**
     * Builds the index, that organizes the items by initial character and
     * assigns 6 items per index entry.
     *
     * @param cities List
     * @return List<CitiesIndex>
     */
    protected List<CitiesIndex> buildIndex(List<CityModel> cities) {

        // Initialize the array list, which is output of this method
        // containing the index
        ArrayList<CitiesIndex> index = new ArrayList<CitiesIndex>();

        String nextInitial = "";
        String initial = "";
        CitiesIndex item = null;

        for (CityModel city : cities) {
            // City names must be non-empty. Grouping follows input order, so cities with the same
            // initial must be adjacent, or that initial gets several titled runs.
            nextInitial = city.getName().substring(0, 1);

            // A new page starts on a new initial, on the first city, or when the current page
            // rejects the city. For example, 8 cities starting with B give a titled page of 6 and
            // an untitled page of 2.
            if (!nextInitial.equals(initial) || item == null || !item.canAddItem(city)) {

                // Within the loop, the last flag is set only when the initial changes after a page.
                if (!nextInitial.equals(initial) && item != null) {
                    // Mark the previous page as the last one of its initial
                    item.last = true;
                }

                // start new page
                item = new CitiesIndex(6);

                // create a title only for the first item on a page if the
                // initial changed
                if (!nextInitial.equals(initial)) {
                    item.setTitle(nextInitial);
                }

                index.add(item);
            }

            // add item to the last item of the index
            initial = nextInitial;
            item.addItem(city);
        }

        if (item != null) {
            // Mark the final page as the last one of its initial
            item.last = true;
        }

        return index;
    }
}
