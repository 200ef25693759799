/*
 * Binds one place to a fixed-width card in a RecyclerView: image, name, category icon glyph, a tag
 * line about brand reviews, a strip of reviewer avatars and an add-to-guide button. newInstance
 * must be called for each card view before setItem, because it stores the CityCardHolder as the
 * view's tag and setPlaceCardView casts that tag back. The click listener, card width and
 * image-sync flag are static, so they are shared by every holder and the most recent newInstance
 * call sets them for all cards. Clicks report the place to the shared listener, with true when the
 * add-to-guide button was pressed and false for the card itself.
 */
package com.solrebex.adapters;

import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.Utils;
import com.solrebex.components.HorizontalListView;
import com.solrebex.content.ContentManager;
import com.solrebex.editing.EditOperation;
import com.solrebex.fragments.OnPlaceItemClickListener;
import com.solrebex.models.CategoryModel;
import com.solrebex.models.CommentRatingModel;
import com.solrebex.models.PlaceModel;
import com.solrebex.models.UserModel;

import java.util.ArrayList;
import java.util.List;

public class PlaceCardRecyclerViewHolder extends RecyclerView.ViewHolder {

    private static OnPlaceItemClickListener<PlaceModel> mOnClickListener;
    private static int mCardWidth;
    private static boolean mImageSyncEnabled;

    public PlaceCardRecyclerViewHolder(View parent) {
        super(parent);
    }

    /**
     * Applies cardWidth directly to the view's layout params, so the view must already carry
     * layout params, and caches its child views in a new CityCardHolder; any child missing from
     * the layout stays null and is skipped when binding.
     */
    public static PlaceCardRecyclerViewHolder newInstance(View view, int cardWidth, boolean imageSyncEnabled,
                                                          OnPlaceItemClickListener<PlaceModel> onItemClickListener) {
        mImageSyncEnabled = imageSyncEnabled;

        mOnClickListener = onItemClickListener;
        mCardWidth = cardWidth;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = mCardWidth;

        CityCardHolder holder = new CityCardHolder();
        holder.image = (ImageView) view.findViewById(R.id.place_item_image);
        holder.name = (TextView) view.findViewById(R.id.place_item_name);
        holder.categoryIcon = (TextView) view.findViewById(R.id.categories_icon);

        holder.localsPickCountText = (TextView) view.findViewById(R.id.place_local_pick_count);
        holder.brandUserList = (HorizontalListView) view.findViewById(R.id.brand_user_list);
        holder.addPlaceToGuideButton = (Button) view.findViewById(R.id.venue_card_add_place_button);

        // setPlaceCardView reads this tag back and casts it to CityCardHolder, so it must be set
        // before the first setItem.
        view.setTag(holder);
        return new PlaceCardRecyclerViewHolder(view);
    }

    /**
     * Fills the views from the cached holder, then sets the margins and attaches new click
     * listeners that capture this place, replacing the listeners from the view's previous binding.
     */
    public void setItem(final PlaceModel place, int position) {

        setPlaceCardView(place, itemView);

        // With a right margin of 8px, the card at position 0 gets left margin 8 and every other
        // card gets 0, so cards are spaced only by their right margins.
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        // only the first card gets a left margin, equal to the right one
        int start = position == 0 ? lp.rightMargin : 0;
        lp.setMargins(start, lp.topMargin, lp.rightMargin, lp.bottomMargin);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onPlaceItemClick(v, place, false);
                }
            }
        });
        Button addPlaceToGuideButton = (Button) itemView.findViewById(R.id.venue_card_add_place_button);
        if (addPlaceToGuideButton != null) {
            addPlaceToGuideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnClickListener != null) {
                        mOnClickListener.onPlaceItemClick(v, place, true);
                    }
                }
            });
        }
    }

    /**
     * Shows whether the place is already in any of the user's guides: the button is selected and
     * reads as added when it is, otherwise it offers to add it.
     */
    private void updateAddToGuideButton(Button button, PlaceModel place) {
        if (button != null) {
            // Guide membership is looked up by a key that combines the place type and ID, not by
            // the ID alone.
            String typePlaceID = EditOperation.toTypePlaceID(place.getType(), place.getID());
            boolean addedToAnyUserGuide = ContentManager.getInstance().isPlaceAddedToAnyUserGuide(typePlaceID);
            button.setSelected(addedToAnyUserGuide);

            // Set text
            button.setText(Utils.mergeIconFontAndText(
                    button.getContext().getResources().getString(R.string.ic_action_add),
                    button.getContext().getString(R.string.add_to_guide).toUpperCase()));
            // The add label is always written first and is replaced here only for places already
            // added.
            if (addedToAnyUserGuide) {
                button.setText(Utils.mergeIconFontAndText(
                        button.getContext().getResources().getString(R.string.ic_status_tick),
                        button.getContext().getString(R.string.place_detail_added_to_guide).toUpperCase()));
            }
        }
    }

    /**
     * Expects convertView to carry the CityCardHolder tag from newInstance; each block checks its
     * own view for null so layouts without that view still bind.
     */
    protected void setPlaceCardView(PlaceModel place, View convertView) {
        CityCardHolder holder = (CityCardHolder) convertView.getTag();

        // default placeholder
        int placeholderID = R.drawable.placeholder_citiesitemsimple;

        // load image
        if (holder.image != null) {
            // Requests the image at the shared card width, shows the placeholder while loading,
            // and also passes the local file path of the place's thumbnail.
            StayApplication.mImageDownloader.download(place.getImage(), holder.image, true, placeholderID, 0, place.toLocalFile(place.getThumbnail()), mCardWidth, -1, mImageSyncEnabled, false);
        }

        if (holder.name != null) {
            holder.name.setText(place.getName());
        }

        holder.setPlaceID(place.getID());

        // category icon
        if (holder.categoryIcon != null) {
            holder.categoryIcon.setText(CategoryModel.getCategoryFontIconString(itemView.getContext(), place.getCategoryID()));
        }


        if (holder.localsPickCountText != null) {
            String tagLine;
            // With 3 brand reviews the tag line includes the count; with exactly 1 the plain tag
            // line is used; with 0 the text is still set but hidden below.
            if (place.getBrandReviewsCount() > 1) {
                tagLine = convertView.getContext().getString(R.string.recommended_tagline_with_count, place.getBrandReviewsCount());
            } else {
                tagLine = convertView.getContext().getString(R.string.recommended_tagline);
            }
            holder.localsPickCountText.setText(tagLine);
            holder.localsPickCountText.setVisibility((place.getBrandReviewsCount() > 0) ? View.VISIBLE : View.GONE);
        }

        if (holder.brandUserList != null) {
            holder.brandUserList.setVisibility(View.VISIBLE);

            // set brand reviewers list
            List<CommentRatingModel> ratings = ContentManager.getInstance().getReviewsForPlace(place.getID(),
                    place.getType(), "brand");
            List<UserModel> travelers = new ArrayList<>();
            for (CommentRatingModel commentRating : ratings) {
                String userID = commentRating.getCreatedBy();
                if (userID != null) {
                    UserModel user = ContentManager.getInstance().getFriendBlocking(userID);
                    if (user != null) {
                        travelers.add(user);
                    }
                }
            }
            ListAdapter adapter = holder.brandUserList.getAdapter();
            // The first bind creates the adapter with the full reviewer list and square images
            // sized from reviewerItemImageHeight; later binds reuse it and pass in at most
            // DISPLAY_MAX_TRAVELLERS reviewers.
            if (adapter == null) {
                Point size = new Point(
                        convertView.getContext().getResources().getDimensionPixelSize(R.dimen.reviewerItemImageHeight),
                        convertView.getContext().getResources().getDimensionPixelSize(R.dimen.reviewerItemImageHeight));
                adapter = new TravelerImagesAdapter(convertView.getContext(), travelers, size, R.layout.traveler_gallery_image_small_thin_border);
                holder.brandUserList.setAdapter(adapter);
            } else {
                TravelerImagesAdapter travelerImagesAdapter = (TravelerImagesAdapter) adapter;
                if (travelers.size() >= TravelerImagesAdapter.DISPLAY_MAX_TRAVELLERS) {
                    travelers = travelers.subList(0, TravelerImagesAdapter.DISPLAY_MAX_TRAVELLERS);
                }
                travelerImagesAdapter.set(travelers);
            }

            // Keeps the avatar strip from taking focus inside the card.
            holder.brandUserList.setFocusable(false);
        }

        updateAddToGuideButton(holder.addPlaceToGuideButton, place);
    }

    /**
     * Caches a card's child views so rebinding avoids findViewById, and records the ID of the
     * place last bound to the card.
     */
    public static class CityCardHolder {
        ImageView image;
        TextView name;
        TextView categoryIcon;
        TextView localsPickCountText;
        HorizontalListView brandUserList;
        Button addPlaceToGuideButton;
        String mPlaceID;

        protected void setPlaceID(String placeID) {
            mPlaceID = placeID;
        }

        protected String getPlaceID() {
            return mPlaceID;
        }
    }
}
