package com.solrebex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import com.solrebex.models.SearchSuggestionModel;

import java.util.List;

public class CitySearchSuggestionAdapter extends BaseListAdapter<SearchSuggestionModel> {

    private List<SearchSuggestionModel> mSuggestionList;
    private Filter mFilter = null;
    private final LayoutInflater mLayoutInflater;
    private String mFilterQuery = "";

    public CitySearchSuggestionAdapter(Context context, List<SearchSuggestionModel> objects) {
        super(context, objects);
        // This keeps the caller's list reference, and setData compares against it.
        mSuggestionList = objects;
        set(objects);
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the suggestions behind this adapter when the given list differs
     * from the current one, or when there are no suggestions yet.
     *
     * @param data the new suggestions
     */
    public void setData(List<SearchSuggestionModel> data) {
        // List.equals compares element by element, so a list with the same items is not set again.
        // When nothing is held yet, any list is set.
        if (mSuggestionList != null && mSuggestionList.size() != 0) {
            if (!mSuggestionList.equals(data)){
                set(data);
                mSuggestionList = data;
            }
        } else {
            set(data);
            mSuggestionList = data;
        }
    }

    /**
     * Shows the name of the suggestion at the given position.
     *
     * @param position
     * @param convertView    if null, you need to create a view, otherwise, this view
     *                       can be reused
     * @param listViewParent handle to list view the adapter will be attached to
     * @return the view with the data loaded in place
     */
    @Override
    public View getView(int position, View convertView, ViewGroup listViewParent) {
        View view;
        TextView text;
        SearchSuggestionModel item;

        if (convertView == null) {
            view = createView(position, listViewParent);
        } else {
            view = convertView;
        }

        // simple_dropdown_item_1line holds its text in android.R.id.text1.
        text = (TextView) view.findViewById(android.R.id.text1);

        item = getItem(position);
        // These checks cover convert views without that text view and positions without an item.
        if (null != text && null != item) {
            text.setText(item.getName());
        }

        return view;
    }

    protected View createView(int position, ViewGroup listViewParent) {
        return mLayoutInflater.inflate(android.R.layout.simple_dropdown_item_1line, listViewParent, false);
    }

    public void updateFilter(String filter) {

        if (filter == null || !filter.equalsIgnoreCase(mFilterQuery)) {
            getFilter().filter(filter);
        }
    }

    @Override
    public Filter getFilter() {

        if (mFilter == null) {
            mFilter = new SearchSuggestionFilter();
        }
        return mFilter;
    }

    /**
     * Filter that puts the typed text into the first suggestion's name and keeps all suggestions.
     */
    private class SearchSuggestionFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence filter) {
            FilterResults result = new FilterResults();
            result.count = 0;
            result.values = null;
            // The list is never narrowed and every suggestion is returned. A non-empty query
            // overwrites the first suggestion's name with the typed text, changing that model
            // object itself.
            final List<SearchSuggestionModel> objects = getAllItems();
            if (objects.size() > 0 && null != filter && filter.length() > 0) {
                SearchSuggestionModel s = objects.get(0);
                if ( null != s) s.setName(filter.toString());
            }
            result.count = objects.size();
            result.values = objects;

            return result;
        }

        @Override
        protected void publishResults(CharSequence filter, FilterResults results) {
            // An empty query leaves mFilterQuery unchanged.
            if (filter != null && filter.length() > 0) {
                mFilterQuery = filter.toString();
            }
            notifyDataSetChanged();
        }
    }
}
