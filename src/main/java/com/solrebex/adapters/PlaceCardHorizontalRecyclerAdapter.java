/*
 * Outer RecyclerView adapter with exactly one item: a holder containing a title and a horizontal
 * SnappyRecyclerView, whose inner adapter draws the place cards. Card width is 80% of the display
 * width. The holder height is the card height at a 1.77 aspect ratio plus the button row. setData
 * stores the list, and onBindViewHolder pushes it into the inner adapter. Scroll state changes in
 * the horizontal list send a "Swipe" tracking event with the current city id.
 */
package com.solrebex.adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.Utils;
import com.solrebex.fragments.OnPlaceItemClickListener;
import com.solrebex.models.PlaceModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;
import com.solrebex.views.SnappyRecyclerView;

import java.util.List;

public class PlaceCardHorizontalRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LayoutInflater mLayoutInflater;
    private List<PlaceModel> mObjects;
    private boolean mImageSyncEnabled;
    private final int mCardWidth;
    private final int mCardHolderHeight;
    private OnPlaceItemClickListener<PlaceModel> mOnClickListener;
    private static final int HORIZONTAL_ADAPTER_COUNT = 1;
    private static final double CARD_WIDTH_RATIO_FACTOR = .8;
    private static final double ASPECT_RATIO = 1.77;
    private String mTitle;
    private String mCityID;

    public PlaceCardHorizontalRecyclerAdapter(Context context, String cityID) {
        super();
        mLayoutInflater = LayoutInflater.from(context);
        mCardWidth = (int) (Utils.displayWidth(context) * CARD_WIDTH_RATIO_FACTOR);
        // For example, a 1080 px display gives 864 px cards, and 864 / 1.77 ≈ 488.1 px plus the
        // button row height, truncated to an int.
        mCardHolderHeight = (int) (mCardWidth / ASPECT_RATIO + context.getResources().getDimensionPixelSize(R.dimen.placeCardButtonLayoutHeight));
        mCityID = cityID;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        View v = LayoutInflater.
                from(ctx).
                inflate(R.layout.place_card_recycler_view_holder, parent, false);
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.height = mCardHolderHeight;

        TextView title = (TextView) v.findViewById(R.id.title_text);
        if (title != null) {
            // The title shows only when non-blank. It is read at holder creation, so a later
            // setTitle affects only holders created afterwards.
            title.setVisibility(mTitle != null && mTitle.trim().length() > 0 ? View.VISIBLE : View.GONE);
            title.setText(mTitle != null ? mTitle : "");
        }

        return new HorizontalListViewHolder(v);

    }

    public void setItemClickListener(OnPlaceItemClickListener<PlaceModel> listener) {
        mOnClickListener = listener;
    }

    private OnPlaceItemClickListener<PlaceModel> getItemClickListener() {
        return mOnClickListener;
    }

    public void setData(List<PlaceModel> data) {
        // Compares references, so changing the same list in place does not trigger a refresh.
        if (mObjects != data) {
            mObjects = data;
            notifyDataSetChanged();
        }
    }


    /**
     * Read when inner card holders are created, not when they are bound.
     */
    public void setImageSyncEnabled(boolean syncEnabled) {
        mImageSyncEnabled = syncEnabled;
    }

    public void setTitle(String title, String cityID) {
        // Only the reference is compared; the outcome is the same as plain assignment.
        if (mTitle != title) {
            mTitle = title;
        }
        mCityID = cityID;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HorizontalListViewHolder horizontalListViewHolder = (HorizontalListViewHolder) holder;
        // A null or empty list skips the push, so the inner adapter keeps whatever places it last
        // had.
        if (mObjects != null && mObjects.size() > 0 &&
                horizontalListViewHolder != null &&
                horizontalListViewHolder.horizontalAdapter != null) {
            horizontalListViewHolder.horizontalAdapter.setPlaces(mObjects);
        }
    }

    @Override
    public int getItemCount() {
        return HORIZONTAL_ADAPTER_COUNT;
    }

    private class HorizontalListViewHolder extends RecyclerView.ViewHolder implements SnappyRecyclerView.SnappyRecyclerViewListener {
        private SnappyRecyclerView horizontalList;
        private PlaceCardHorizontalAdapter horizontalAdapter;

        public HorizontalListViewHolder(View itemView) {
            super(itemView);
            Context context = itemView.getContext();
            horizontalList = (SnappyRecyclerView) itemView.findViewById(R.id.item_horizontal_list);
            if (horizontalList != null) {
                horizontalList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                horizontalAdapter = new PlaceCardHorizontalAdapter();
                horizontalList.setAdapter(horizontalAdapter);
                horizontalList.setOnSnappyRecyclerViewScrollListener(this);
            }
        }

        @Override
        public void onSnappyRecyclerViewScrollStateChanged() {
            // mCityID is read when the event fires, so it reflects the latest setTitle call.
            TrackingData trackingData = new TrackingData("Swipe");
            trackingData.setView("RecommendationsView");
            trackingData.setCityID(mCityID);
            Tracker.track(trackingData);
        }
    }

    public class PlaceCardHorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<PlaceModel> mPlaceList;

        public void setPlaces(List<PlaceModel> placeList) {
            if (mPlaceList != placeList) {
                mPlaceList = placeList;
                notifyDataSetChanged();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Card width, image sync flag and listener are taken at creation time.
            return PlaceCardRecyclerViewHolder.
                    newInstance(mLayoutInflater.inflate(R.layout.place_card_list_item, parent, false),
                            mCardWidth,
                            mImageSyncEnabled,
                            getItemClickListener());
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PlaceCardRecyclerViewHolder placeCardViewHolder = (PlaceCardRecyclerViewHolder) holder;
            PlaceModel placeModel = getObjectItem(position);
            placeCardViewHolder.setItem(placeModel, position);
        }

        private PlaceModel getObjectItem(int position) {
            // A position past the list end yields a null place for the holder.
            return position < mPlaceList.size() ? mPlaceList.get(position) : null;
        }

        @Override
        public int getItemCount() {
            return mPlaceList != null ? mPlaceList.size() : 0;
        }
    }
}
