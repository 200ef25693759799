/*
 * Shows city cards in a single RecyclerView row that holds a horizontal, snapping list of cards.
 * The outer adapter always reports one item, and binding it pushes the city list into that row's
 * inner CityCardHorizontalAdapter. The inner adapter creates card holders with the card width,
 * image-sync flag and click listener read from the outer adapter at creation time. Card and row
 * sizes are fixed once in the constructor from the display width, and scroll state changes of the
 * snapping list are tracked as swipes.
 */
package com.solrebex.adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrebex.R;
import com.solrebex.Utils;
import com.solrebex.fragments.OnCityItemClickListener;
import com.solrebex.models.CityModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;
import com.solrebex.views.SnappyRecyclerView;

import java.util.List;

public class CityCardRecyclerHorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Width-to-height ratio of a card image, from which the row height is derived.
     */
    private static final double ASPECT_RATIO = 1.77;
    private static final double CARD_WIDTH_RATIO_FACTOR = 0.6;
    private static final int HORIZONTAL_ADAPTER_COUNT = 1;
    private final LayoutInflater mLayoutInflater;
    private final int mCardWidth;
    private final int mCardHolderHeight;
    private OnCityItemClickListener<CityModel> mOnClickListener;
    private List<CityModel> mObjects;
    private boolean mImageSyncEnabled;

    public CityCardRecyclerHorizontalAdapter(Context context) {
        mLayoutInflater = LayoutInflater.from(context);
        // Cards take 60% of the display width; a 1080 px display gives 648 px.
        mCardWidth = (int)(Utils.displayWidth(context) * CARD_WIDTH_RATIO_FACTOR);
        // Row height is card width over 1.77 plus the marginBaseTriple pixel size, truncated; 648
        // / 1.77 ≈ 366.1, so with a 48 px margin the row is 414 px.
        mCardHolderHeight = (int)(mCardWidth / ASPECT_RATIO + context.getResources().getDimensionPixelSize(R.dimen.marginBaseTriple));
    }

    /**
     * Read only when card holders are created, so a change affects new holders only.
     */
    public void setImageSyncEnabled(boolean enabled) {
        mImageSyncEnabled = enabled;
    }

    /**
     * Non-static so it can read the outer inflater, card width, sync flag and listener.
     */
    public class CityCardHorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<CityModel> mCityList;

        public void setCities(List<CityModel> items) {
            // Compared by reference: passing the same list again, even with changed contents, does
            // not refresh the cards.
            if (mCityList != items) {
                mCityList = items;
                notifyDataSetChanged();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return CityCardRecyclerViewHolder.newInstance(mLayoutInflater.inflate(R.layout.city_list_card_item, parent, false), mCardWidth, mImageSyncEnabled, getItemClickListener());
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CityCardRecyclerViewHolder recyclerHolder = (CityCardRecyclerViewHolder) holder;
            CityModel city = this.getObjectItem(position);

            if (city != null) {
                recyclerHolder.setItem(city);
            }
        }

        private CityModel getObjectItem(int position) {
            // Only reached for positions below getItemCount, which is zero while mCityList is
            // null.
            return (position < mCityList.size()) ? mCityList.get(position) : null;
        }

        @Override
        public int getItemCount() {
            return mCityList == null ? 0 : mCityList.size();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View convertView = LayoutInflater.from(context)
                .inflate(R.layout.city_card_recycler_view_holder, parent, false);
        ViewGroup.LayoutParams lp = convertView.getLayoutParams();
        // Overrides the layout height with the computed row height; the params exist because the
        // row was inflated against parent.
        lp.height = mCardHolderHeight;
        return new HorizontalListViewHolder(convertView);
    }

    private class HorizontalListViewHolder extends RecyclerView.ViewHolder
        implements SnappyRecyclerView.SnappyRecyclerViewListener {

        private SnappyRecyclerView horizontalList;
        private CityCardHorizontalAdapter horizontalAdapter;

        public HorizontalListViewHolder(View itemView) {
            super(itemView);
            Context context = itemView.getContext();
            horizontalList = (SnappyRecyclerView) itemView.findViewById(R.id.item_horizontal_list);
            LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            horizontalList.setLayoutManager(horizontalLayoutManager);
            horizontalList.setOnSnappyRecyclerViewScrollListener(this);
            // Each row holder owns its own inner adapter, which stays empty until onBindViewHolder
            // supplies cities.
            horizontalAdapter = new CityCardHorizontalAdapter();
            horizontalList.setAdapter(horizontalAdapter);
        }

        /**
         * Called by SnappyRecyclerView on scroll state changes; each call sends one Swipe tracking
         * event.
         */
        @Override
        public void onSnappyRecyclerViewScrollStateChanged() {
            //Tracking
            TrackingData trackingData = new TrackingData("Swipe");
            trackingData.setView("DiscoverView");
            Tracker.track(trackingData);
        }
    }

    public void setItemClickListener(OnCityItemClickListener<CityModel> onClickListener) {
        mOnClickListener = onClickListener;
    }

    private OnCityItemClickListener<CityModel> getItemClickListener() {
        return mOnClickListener;
    }

    public void setData(List<CityModel> items) {
        // Same reference check as setCities: a mutated list passed again is ignored.
        if (mObjects != items) {
            mObjects = items;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HorizontalListViewHolder recyclerHolder = (HorizontalListViewHolder) holder;
        // The single row receives the whole list; the inner adapter refreshes only if the
        // reference differs.
        recyclerHolder.horizontalAdapter.setCities(mObjects);
    }

    @Override
    public int getItemCount() {
        // Always one row, whatever the number of cities; that row shows no cards while mObjects is
        // null.
        return HORIZONTAL_ADAPTER_COUNT;
    }
}
