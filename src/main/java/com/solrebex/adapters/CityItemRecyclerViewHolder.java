/*
 * Binds a city to a list row in one of two layouts: a plain row with image and name, or a
 * user-city row that also shows a personal-guide count and an offline-availability label.
 * newInstance stores the labels, image widths and image-sync flag in static fields shared by all
 * holders. It tags the item view with a UserCityHolder even for plain rows and keeps the click
 * listener per holder. setItem picks the bind method by view type and installs a click handler,
 * and the holder also acts as the view's context-menu listener, offering removal only for cities
 * the last user-city bind recorded as available offline.
 */
package com.solrebex.adapters;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.content.ContentManager;
import com.solrebex.fragments.OnCityItemClickListener;
import com.solrebex.models.CityModel;

public class CityItemRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

    /**
     * Each holder keeps the click listener of the adapter that made it.
     */
    private OnCityItemClickListener<CityModel> mOnClickListener;

    /**
     * Static, so the values from the latest newInstance call apply to every holder, including ones
     * created earlier.
     */
    private static String mLabelAvailableOffline;
    private static String mLabelNotDownloaded;
    private static int mImageUserCityWidth;
    private static int mImageSimpleCityWidth;
    private static boolean mImageSyncEnabled;

    /**
     * Stored as the view tag; the offline flag set during binding is what decides whether the
     * context menu gets any items.
     */
    public static class SimpleCityHolder {
        ImageView image;
        TextView name;
        String mCityID;
        boolean mCityAvailableOffline;

        public SimpleCityHolder() {
            mCityAvailableOffline = false;
        }

        protected void setCityAvailableOffline(boolean AvailableOffline) {
            mCityAvailableOffline = AvailableOffline;
        }

        protected boolean isCityAvailableOffline() {
            return mCityAvailableOffline;
        }

        protected void setCityID(String cityid) {
            mCityID = cityid;
        }

        protected String getCityID() {
            return mCityID;
        }
    }


    /**
     * Every row is tagged with this subtype; on a layout without the guide-count and downloaded
     * views, findViewById leaves those two fields null.
     */
    public static class UserCityHolder extends SimpleCityHolder {
        TextView myGuides;
        TextView downloaded;
    }

    public CityItemRecyclerViewHolder(View itemView) {
        super(itemView);
        // Every row, plain or user, is asked for a context menu on long press; onCreateContextMenu
        // decides whether to add items.
        itemView.setOnCreateContextMenuListener(this);
    }

    public static CityItemRecyclerViewHolder newInstance(View itemView,
                                                         String labelAvailableOffline,
                                                         String labelNotDownloaded,
                                                         int imageUserCityWidth,
                                                         int imageSimpleCityWidth,
                                                         boolean isImageSyncEnabled,
                                                     OnCityItemClickListener<CityModel> listener) {

        mLabelAvailableOffline = labelAvailableOffline;
        mLabelNotDownloaded = labelNotDownloaded;
        mImageUserCityWidth = imageUserCityWidth;
        mImageSimpleCityWidth = imageSimpleCityWidth;

        mImageSyncEnabled = isImageSyncEnabled;

        // The richer holder is made for both layouts, so the cast in setUserCityView succeeds
        // whatever layout was inflated.
        UserCityHolder holder = new UserCityHolder();
        holder.image = (ImageView) itemView.findViewById(R.id.cityitem_image);
        holder.name = (TextView) itemView.findViewById(R.id.cityitem_name);
        holder.myGuides = (TextView) itemView.findViewById(R.id.cityitem_myguides);
        holder.downloaded = (TextView) itemView.findViewById(R.id.cityItem_downloaded);
        itemView.setTag(holder);

        CityItemRecyclerViewHolder viewHolder = new CityItemRecyclerViewHolder(itemView);
        // Set on the instance, unlike the static settings above, so changing the adapter's
        // listener later affects only holders created afterwards.
        viewHolder.mOnClickListener = listener;
        return viewHolder;
    }

    /**
     * viewType is compared with CityRecyclerAdapter.VIEW_TYPES.UserCity; any other value uses the
     * plain bind.
     */
    public void setItem(final CityModel city, int viewType) {
        if (itemView != null) {
            if (CityRecyclerAdapter.VIEW_TYPES.UserCity == viewType) {
                setUserCityView(city, itemView);
            } else {
                setSimpleCityView(city, itemView);
            }
            // Rebuilt on each bind so the click reports the city shown now.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnClickListener != null) {
                        mOnClickListener.onCityItemClick(v, city);
                    }
                }
            });
        }
    }

    protected void setUserCityView(CityModel city, View convertView) {
        if (convertView != null) {
            // Needs a non-null city, since its thumbnail, name and ID are read unguarded below.
            UserCityHolder holder = (UserCityHolder) convertView.getTag();
            Resources res = convertView.getContext().getResources();
            final int placeholderID = R.drawable.placeholder_citiesitemsimple;
            StayApplication.mImageDownloader.download(city.getThumbnail(), holder.image, true, placeholderID, 0, city.toLocalFile(city.getThumbnail()), mImageUserCityWidth, -1, mImageSyncEnabled, false);
            holder.name.setText(city.getName());
            holder.setCityID(city.getID());
            //User Guides count
            int cityGuideCount = ContentManager.getInstance().getUserGuideCountForCity(city.getID());
            // The count both selects the plural form and fills the string's format argument.
            holder.myGuides.setText(res.getQuantityString(R.plurals.city_personal_guides, cityGuideCount, cityGuideCount));

            //Available Offline
            int top = holder.downloaded.getPaddingTop();
            // Padding is saved before setBackgroundResource, which can replace it with the
            // drawable's own padding.
            int right = holder.downloaded.getPaddingRight();
            int bottom = holder.downloaded.getPaddingBottom();
            int left = holder.downloaded.getPaddingLeft();
            // Defaults describe a city that is not available offline; the branch below changes
            // text color, background and label together.
            int textColor = res.getColor(R.color.greyMedium);
            int colorId = R.drawable.download_label_white;
            String label = mLabelNotDownloaded;

            // Recorded on the holder so onCreateContextMenu can decide on removal without looking
            // up the city again.
            holder.setCityAvailableOffline(city.getAvailableOffline());
            if (city.getAvailableOffline()) {
                textColor = res.getColor(R.color.white01);
                colorId = R.drawable.download_label_blue;
                label = mLabelAvailableOffline;
            }
            holder.downloaded.setTextColor(textColor);
            holder.downloaded.setBackgroundResource(colorId);
            holder.downloaded.setText(label);
            holder.downloaded.setPadding(left, top, right, bottom);
        }
    }

    /**
     * setCityAvailableOffline is not called here, so a holder bound only as a plain row keeps
     * false from its constructor and gets no context-menu items.
     */
    protected void setSimpleCityView(CityModel city, View convertView) {

        SimpleCityHolder holder = (SimpleCityHolder) convertView.getTag();
        // When the layout lacks either view the row is left unchanged.
        if (holder.image != null && holder.name != null) {
            final int placeholderID = R.drawable.placeholder_citiesitemsimple;
            StayApplication.mImageDownloader.download(city.getThumbnail(), holder.image, true, placeholderID, 0, city.toLocalFile(city.getThumbnail()), mImageSimpleCityWidth, -1, mImageSyncEnabled, false);
            holder.name.setText(city.getName());
            holder.setCityID(city.getID());
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The view's tag is read again here, so the decision uses the state of the most recent
        // bind.
        if (view != null) {
            final SimpleCityHolder holder = (SimpleCityHolder) view.getTag();
            if (holder != null && holder.isCityAvailableOffline()) {
                menu.setHeaderTitle(view.getContext().getResources().getString(R.string.cities_remove));
                MenuItem removeCity = menu.add(Menu.NONE, R.id.CITY_REMOVE_ID,
                        Menu.NONE, view.getContext().getResources().getString(R.string.cities_remove));
                // Removal goes to ContentManager by the stored city ID and the list is not
                // refreshed here; returning false leaves the event unconsumed, so normal menu
                // handling continues.
                removeCity.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem itm) {
                        ContentManager cm = ContentManager.getInstance();
                        String cityID = holder.getCityID();
                        cm.removeOfflineCity(cityID);
                        return false;
                    }
                });
                // A second entry with no listener attached here.
                menu.add(Menu.NONE, R.id.CANCEL_ITEM,
                        Menu.NONE, view.getContext().getResources().getString(R.string.cancel));
            }
        }
    }

}
