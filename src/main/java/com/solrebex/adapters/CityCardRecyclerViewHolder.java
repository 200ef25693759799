/*
 * Binds a city to a fixed-width card row in a RecyclerView. newInstance stores the card width,
 * image-sync flag and click listener in static fields, sets the item view's width, and tags the
 * view with a cityCardHolder holding its image and name views. setItem reads that tag to load the
 * thumbnail, set the name and record the city ID, then installs a click handler that passes the
 * view and city to the stored listener. Because these settings are static, the latest newInstance
 * call decides them for every holder of this class.
 */
package com.solrebex.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.fragments.OnCityItemClickListener;
import com.solrebex.models.CityModel;

public class CityCardRecyclerViewHolder extends RecyclerView.ViewHolder {

    /**
     * Static, so each newInstance call replaces the listener seen by all existing holders.
     */
    private static OnCityItemClickListener<CityModel> mOnClickListener;

    private static boolean mImageSyncEnabled;
    /**
     * Width in pixels, applied to the item view and passed to the image download as the target
     * width.
     */
    private static int mCardWidth;

    /**
     * Kept as the item view's tag, so the bind step finds its child views without another lookup.
     */
    public static class cityCardHolder {
        ImageView image;
        TextView name;
        String mCityID;


        protected void setCityID(String cityid) {
            mCityID = cityid;
        }

        protected String getCityID() {
            return mCityID;
        }
    }

    public CityCardRecyclerViewHolder(View itemView) {
        super(itemView);
    }

    public static CityCardRecyclerViewHolder newInstance(View itemView, int cardWidth, boolean isImageSyncEnabled,
                                                     OnCityItemClickListener<CityModel> listener) {
        mImageSyncEnabled = isImageSyncEnabled;
        mOnClickListener = listener;
        mCardWidth = cardWidth;
        // The view must already carry layout params, as it does when inflated against a parent;
        // the width is changed on that object in place.
        ViewGroup.LayoutParams lp = itemView.getLayoutParams();
        lp.width = mCardWidth;
        cityCardHolder holder = new cityCardHolder();
        holder.image = (ImageView) itemView.findViewById(R.id.cityitem_image);
        holder.name = (TextView) itemView.findViewById(R.id.cityitem_name);
        itemView.setTag(holder);
        return new CityCardRecyclerViewHolder(itemView);
    }

    /**
     * A new listener is made on each bind, so a click reports the city bound now and not one from
     * before the view was recycled.
     */
    public void setItem(final CityModel city) {
                setCityCardView(city, itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnClickListener != null) {
                        mOnClickListener.onCityItemClick(v, city);
                    }
                }
            });
    }

    protected void setCityCardView(CityModel city, View convertView) {
        // A null city leaves the earlier content in place, while setItem still installs a listener
        // that reports null.
        if (city != null) {
            CityCardRecyclerViewHolder.cityCardHolder holder = (CityCardRecyclerViewHolder.cityCardHolder) convertView.getTag();
            final int placeholderID = R.drawable.placeholder_citiesitemsimple;
            StayApplication.mImageDownloader.download(city.getThumbnail(), holder.image, true, placeholderID, 0, city.toLocalFile(city.getThumbnail()), mCardWidth, -1, mImageSyncEnabled, false);
            holder.name.setText(city.getName());
            holder.setCityID(city.getID());
        }
    }


}
