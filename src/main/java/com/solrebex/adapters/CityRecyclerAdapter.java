/*
 * Feeds a RecyclerView of cities, optionally grouped under sticky continent headers. setCities
 * keeps the full list in mCityList and builds the displayed list mObjects. With grouping on,
 * getAllObjects puts the current-location city first and then each continent's cities, recording
 * in mContinents the start position of each group, which getHeaderId and onBindHeaderViewHolder
 * search. A row's type depends on whether the city is a user, offline or current-location city, on
 * its position and on the filter query. CityModelFilter rebuilds mObjects from mCityList by name
 * prefix, or regroups everything for an empty query.
 */
package com.solrebex.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.Utils;
import com.solrebex.content.ContentManager;
import com.solrebex.fragments.OnCityItemClickListener;
import com.solrebex.models.CityModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CityRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyHeaderAdapter<CityRecyclerAdapter.HeaderHolder> {

    /**
     * Values returned by getItemViewType and switched on in onCreateViewHolder;
     * CityItemRecyclerViewHolder.setItem checks for UserCity.
     */
    public static class VIEW_TYPES {
        public static final int NormalCity = 1;
        public static final int UserCity = 2;
    }

    private final boolean mGroupByContinent;
    /**
     * Group start positions in ascending order, as getAllObjects appends them; both header lookups
     * rely on that order.
     */
    private List<Continent> mContinents;
    /**
     * Rows currently shown: replaced by setCities, emptied and refilled in place by the filter,
     * and still null until setCities first runs.
     */
    private List<CityModel> mObjects;
    /**
     * Copy of the full list from setCities and the source for every filter pass and regrouping.
     */
    private List<CityModel> mCityList;
    private String mFilterQuery = "";
    private String mCurrentUserLocationCityID;
    private CityModel mCurrentUserLocationCity;
    private String labelAvailableOffline;
    private String labelNotDownloaded;
    private String mLabelYourLocation;
    private Filter mFilter = null;
    private final LayoutInflater mLayoutInflater;
    /**
     * Only positions below this count can use the user-city layout.
     */
    private int mUserCitySize;
    private final int mImageUserCityWidth;
    private final int mImageSimpleCityWidth;

    private boolean mImageSyncEnabled;
    private OnCityItemClickListener<CityModel> mOnClickListener;

    public CityRecyclerAdapter(Context context, boolean GroupByContinent) {

        mLayoutInflater = LayoutInflater.from(context);
        // Half and a quarter of the display width, passed to the holders as image download widths
        // for the user and plain layouts.
        mImageUserCityWidth = Utils.displayWidth(context) / 2;
        mImageSimpleCityWidth = Utils.displayWidth(context) / 4;
        labelNotDownloaded = context.getString(R.string.not_downloaded);
        labelAvailableOffline = context.getString(R.string.available_offline);
        mLabelYourLocation = context.getString(R.string.your_location);
        mGroupByContinent = GroupByContinent;
        mContinents = new ArrayList<Continent>();
    }


    /**
     * Header label plus the index of the group's first row in mObjects.
     */
    static class Continent {
        String continent;
        int position;

        public Continent(String cont, int pos) {
            continent= cont;
            position = pos;
        }

        public int getPosition() {
            return position;
        }
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        public TextView header;

        public HeaderHolder(View itemView) {
            super(itemView);
            header = (TextView) itemView;
        }
    }

    @Override
    public long getHeaderId(int position) {
        // Keeps the start of the last group at or before position, so every row in a group shares
        // that start as its header ID. Example: starts 0, 1 and 5 give position 3 the ID 1 and
        // position 7 the ID 5; with no groups every row gets -1.
        int posId = -1;
        if (mContinents != null && mContinents.size() > 0) {
            for (Continent cont : mContinents) {
                if (position < cont.getPosition()) {
                    break;
                }
                posId = cont.getPosition();
            }
        }
        return posId;
    }

    @Override
    public HeaderHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.city_continent, parent, false);
        return new HeaderHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(HeaderHolder viewHolder, int position) {
        // Same search as getHeaderId without the early break, which gives the same group while
        // starts ascend; a position before every start hides the header, and an empty mContinents
        // leaves the view as it was.
        if (mContinents != null && mContinents.size() > 0) {
            Continent continent = null;
            for (Continent cont : mContinents)   {
                if (position >= cont.getPosition())
                    continent = cont;
            }

            if (continent != null) {
                viewHolder.header.setText(continent.continent);
                viewHolder.itemView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.itemView.setVisibility(View.GONE);
            }
        }
    }

    public void setImageSyncEnabled(boolean enabled) {
        mImageSyncEnabled = enabled;
    }

    /**
     * Only this ID affects the row type; the city object set below is what getAllObjects lists.
     */
    public void setCurrentLocationCityID(String cityID) {
        mCurrentUserLocationCityID = cityID;
    }

    /**
     * Must be set before setCities, or before a filter reset, to be placed at the top of the
     * grouped list.
     */
    public void setCurrentUserLocationCity(CityModel city) {
        mCurrentUserLocationCity = city;
    }

    public void setUserCityCount(int cities) {
        mUserCitySize = cities;
    }

    /**
     * getAllObjects also resets mContinents, so headers are rebuilt together with the rows.
     */
    public void setCities(List<CityModel> data) {
        mObjects = getAllObjects(data);
        mCityList = new ArrayList<CityModel>(data);
        notifyDataSetChanged();
    }

    private List<CityModel> getAllObjects(List<CityModel> data) {
        List<CityModel> objects = new ArrayList<CityModel>();
        if (mGroupByContinent) {
            int pos = 0;
            mContinents.clear();
            // The location city gets its own header group of one row at position 0.
            if (mCurrentUserLocationCity != null) {
                objects.add(mCurrentUserLocationCity);
                Continent cont = new Continent(mLabelYourLocation, pos++);
                mContinents.add(cont);
            }
            // Example: with a location city and two continents of 3 and 2 cities, in the order
            // EntryComparator gives, the groups start at 0, 1 and 4 and six rows result.
            HashMap<String, List<CityModel>> citiesByContinent = CityModel.getCityListGroupByContinent(data);
            List<Map.Entry<String, List<CityModel>>> sortedList = new ArrayList<Map.Entry<String, List<CityModel>>>(citiesByContinent.entrySet());
            Collections.sort(sortedList, new CityModel.EntryComparator());
            for (Map.Entry<String, List<CityModel>> element : sortedList) {
                String key = element.getKey().toString();
                List<CityModel> continentCities = element.getValue();
                Continent cont = new Continent(key, pos);
                pos += continentCities.size();
                mContinents.add(cont);
                objects.addAll(continentCities);
            }
        } else {
            // With grouping off mContinents is never filled, so every header ID is -1.
            objects = new ArrayList<CityModel>(data);
        }
        return objects;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case VIEW_TYPES.NormalCity:
                viewHolder = CityItemRecyclerViewHolder.newInstance(
                        mLayoutInflater.inflate(R.layout.list_item_city_simple,
                                parent, false),
                        labelAvailableOffline,
                        labelNotDownloaded,
                        mImageUserCityWidth,
                        mImageSimpleCityWidth,
                        mImageSyncEnabled,
                        getItemClickListener());
                break;
            case VIEW_TYPES.UserCity:
                viewHolder = CityItemRecyclerViewHolder.newInstance(
                        mLayoutInflater.inflate(R.layout.city_list_item,
                                parent, false),
                        labelAvailableOffline,
                        labelNotDownloaded,
                        mImageUserCityWidth,
                        mImageSimpleCityWidth,
                        mImageSyncEnabled,
                        getItemClickListener());
                break;
            default:
                viewHolder = CityItemRecyclerViewHolder.newInstance(
                        mLayoutInflater.inflate(R.layout.list_item_city_simple,
                                parent, false),
                        labelAvailableOffline,
                        labelNotDownloaded,
                        mImageUserCityWidth,
                        mImageSimpleCityWidth,
                        mImageSyncEnabled,
                        getItemClickListener());
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only makes CityItemRecyclerViewHolder.
        CityItemRecyclerViewHolder holder = (CityItemRecyclerViewHolder) viewHolder;
        final CityModel city = getObjectItem(position);
        holder.setItem(city, getItemViewType(position));
        // Long click is what lets the holder's context menu open.
        viewHolder.itemView.setLongClickable(true);
    }

    public CityModel getObjectItem(int position) {
        return getItem(position);
    }

    @Override
    public int getItemCount() {
        // setCities must have run first, since this reads mObjects directly.
        return mObjects.size();
    }

    public CityModel getItem(int position) {
        // Positions at or past the end give null instead of throwing.
        return position < mObjects.size() ? mObjects.get(position) : null;
    }

    @Override
    public int getItemViewType(int position) {
        CityModel city = getObjectItem(position);
        // Example: with mUserCitySize 2 and an empty query, an offline city at position 1 gets
        // UserCity, at position 2 it gets NormalCity, and once a query is active every row is
        // NormalCity.
        boolean isUserCity
                = ContentManager.getInstance().isUserCity(city.getID())
                || ContentManager.getInstance().isCityAvailableOffline(city.getID())
                || (mCurrentUserLocationCityID != null && mCurrentUserLocationCityID.equals(city.getID()));

        boolean unfiltered = mFilterQuery == null
                || mFilterQuery.length() == 0;

        if (isUserCity && unfiltered && position < mUserCitySize) {
            return VIEW_TYPES.UserCity;
        } else {
            return VIEW_TYPES.NormalCity;
        }
    }

    /**
     * A repeat of the current query, ignoring case, is skipped; null always runs the filter and is
     * then treated as an empty query.
     */
    public void updateFilter(String filter) {

        if (filter == null || !filter.equalsIgnoreCase(mFilterQuery)) {
            getFilter().filter(filter);
        }
    }

    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new CityModelFilter();
        }
        return mFilter;
    }

    private class CityModelFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence filter) {
            FilterResults result = new FilterResults();
            result.count = 0;
            result.values = null;

            // Prefix match on lowercased names with accents converted by Utils; the HashSet drops
            // duplicate entries, and the result follows its iteration order rather than the order
            // of mCityList.
            if (filter != null && filter.toString().length() != 0) {

                String filterString = Utils.convertAccentsToRegularLetters(filter.toString().toLowerCase());

                Set<CityModel> cities = new HashSet<CityModel>();

                for (CityModel city : mCityList) {
                    String cityName = Utils.convertAccentsToRegularLetters(city.getName().toLowerCase());
                    if (cityName.startsWith(filterString)) {
                        cities.add(city);
                    }
                }

                // No matches leave values null, so publishResults shows an empty list.
                if (!cities.isEmpty()) {
                    List<CityModel> newValues = new ArrayList<CityModel>(cities);
                    result.count = newValues.size();
                    result.values = newValues;
                }
            } else {
                // An empty query regroups everything from mCityList, which also rebuilds
                // mContinents; publishResults does that on the UI thread.
                result.count = mCityList.size();
            }
            return result;
        }

        /**
         * Empties the shown list in place; the list object itself is kept.
         */
        private void clear() {
            if (mObjects != null) {
                mObjects.clear();
            }
        }

        private void add(CityModel city) {
            mObjects.add(city);
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The query is stored before the rebuild, so getItemViewType sees the new value when
            // rows are bound after the change notice.
            mFilterQuery = constraint != null ? constraint.toString() : "";
            clear();
            List<CityModel> cities = (List<CityModel>) results.values;
            // For an empty query results.values is ignored and the grouped list is rebuilt from
            // mCityList.
            if (mFilterQuery.length() == 0) {
                cities = getAllObjects(mCityList);
            } else {
                // A filtered list is flat, so no group headers apply.
                mContinents.clear();
            }
            if (cities != null) {
                for (CityModel city : cities) {
                    add(city);
                }
            }
            // One full change notice, since both the rows and the header groups may have changed.
            notifyDataSetChanged();
        }
    }

    public void setItemClickListener(OnCityItemClickListener<CityModel> listener) {
        mOnClickListener = listener;
    }

    /**
     * Read only when a holder is created, so each holder keeps the listener that was set at that
     * moment.
     */
    private OnCityItemClickListener<CityModel> getItemClickListener() {
        return mOnClickListener;
    }


}
