/*
 * Renders one place as a card with a name, category icon, optional tagline, image, add button and
 * highlight flag. init looks up the child views once after inflation. setPlace then refreshes all
 * of them from a PlaceModel, so the same card can be rebound to another place. The add button's
 * icon and selected state depend on how many of the city's user guides already contain the place.
 * Its click listener is whichever one was last stored through setOnAddClickedListener.
 */
package com.solrebex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.content.ContentManager;
import com.solrebex.editing.EditOperation;
import com.solrebex.models.CategoryModel;
import com.solrebex.models.PlaceModel;
import com.squareup.picasso.Picasso;

public class PlaceCardView extends FrameLayout {
    private static final int LAYOUT = R.layout.venue_card_item;
    private TextView title;
    private TextView categoryIcon;
    private TextView tagLine;
    private ImageView image;
    private Button addButton;
    private OnClickListener mOnClickListener;
    private TextView flag;
    private View flagLayout;
    private TextView flagIcon;

    public PlaceCardView(Context context) {
        super(context);
        init(context);
    }

    public PlaceCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(LAYOUT, this, true);
        title = (TextView) findViewById(R.id.venue_name);
        categoryIcon = (TextView) findViewById(R.id.venue_category_icon);
        tagLine = (TextView) findViewById(R.id.venue_tag_line);
        image = (ImageView) findViewById(R.id.venue_image);
        flagLayout = findViewById(R.id.tag_layout);
        flag = (TextView) findViewById(R.id.tag_text);
        flagIcon = (TextView) findViewById(R.id.tag_icon);
        addButton = (Button) findViewById(R.id.button);
    }

    public void setPlace(PlaceModel place) {
        updateView(place);
    }

    /**
     * This only stores the listener; the button picks it up on the next setPlace call, so it must
     * be set before setPlace to apply to the current place.
     */
    public void setOnAddClickedListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    protected void updateView(PlaceModel place) {
        title.setText(place.getName());
        categoryIcon.setText(CategoryModel.getCategoryFontIconString(getContext(), place.getCategoryID()));
        tagLine.setText(place.getTagline());
        // A null tagline and an empty one both collapse the line with GONE, so it takes no space.
        tagLine.setVisibility((place.getTagline() != null && place.getTagline().length() > 0) ? View.VISIBLE
                : View.GONE);
        // The add button is optional in the layout, and all of its setup is skipped when it is
        // absent.
        if (addButton != null) {
            int count;
            boolean selected;
            String icon;

            icon = getContext().getResources().getString(R.string.ic_action_add);
            count = ContentManager.getInstance().getCityUserGuidesContainingPlace(place.getCityID(), EditOperation.toTypePlaceID(place));
            selected = false;
            // Any count above zero, such as 1 or 3 guides, shows the tick icon in the selected
            // state; a count of 0 keeps the add icon unselected.
            if (count > 0) {
                selected = true;
                icon = getContext().getResources().getString(R.string.ic_status_tick);
            }

            addButton.setText(icon);
            addButton.setSelected(selected);
            addButton.setOnClickListener(mOnClickListener);
            // The type-place ID is stored as a tag on the button, so a click listener shared by
            // many cards can tell which place was tapped.
            addButton.setTag(R.id.ADD_PLACE_TYPEPLACEID_TAG, EditOperation.toTypePlaceID(place));
        }

        String imageUrl = place.getLargestImage();
        if (imageUrl != null) {
            StayApplication.mImageDownloader.download(imageUrl, image, true,
                    R.drawable.placeholder_placelistadapter, 0, place.toLocalFile(imageUrl), -1, -1, true, false);
            // When there is an image to load, the category icon is hidden; when there is none, the
            // icon is shown where the image would be.
            categoryIcon.setVisibility(View.GONE);
        }
        else {
            // Cancelling any pending Picasso request for this view and clearing its drawable stops
            // an image from a previously bound place from staying on the card or arriving later.
            Picasso.with(getContext()).cancelRequest(image);
            image.setImageDrawable(null);
            categoryIcon.setVisibility(View.VISIBLE);
        }

        if(flag != null && flagIcon != null) {
            // Highlight or landmark takes priority over recommended, so a place that is both a
            // landmark and recommended gets the famous flag. A place with none of these flags has
            // the whole flag layout hidden.
            if (place.getIsHighlight() || place.getIsLandmark()) {
                flag.setText(getContext().getString(R.string.famous).toUpperCase());
                flagLayout.setBackgroundColor(getContext().getResources().getColor(R.color.blue_70opacity));
                flagLayout.setVisibility(View.VISIBLE);
                flagIcon.setText(R.string.ic_status_famous);
            } else if (place.getIsRecommended()) {
                flag.setText(getContext().getString(R.string.locals_pick).toUpperCase());
                flagLayout.setBackgroundColor(getContext().getResources().getColor(R.color.magenta_70opacity));
                flagLayout.setVisibility(View.VISIBLE);
                flagIcon.setText(R.string.ic_status_locals_pick);
            } else {
                flagLayout.setVisibility(View.GONE);
            }
        }
    }
}
