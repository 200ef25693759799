/*
 * Shows a titled section of up to three place cards with an optional show-more button, and
 * forwards every click to a PlaceGridAdapter.Listener. The constructor creates the card list
 * before init fills it from the inflated layout. setPlaces resets all cards, then binds places to
 * cards by position and installs click listeners that capture each place. Because of this reset,
 * the same view can be rebound for another section.
 */
package com.solrebex.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.adapters.PlaceGridAdapter;
import com.solrebex.models.PlaceModel;

import java.util.ArrayList;
import java.util.List;

public class PlaceGridItemView extends FrameLayout {
    private static final int LAYOUT = R.layout.place_grid_3_items_view;

    private TextView titleView;
    private Button showMore;
    private List<PlaceCardView> placeViews;
    private PlaceGridAdapter.Listener mListener;

    public PlaceGridItemView(Context context, PlaceGridAdapter.Listener listener) {
        super(context);
        // The list must exist before init runs, because init appends the cards it finds to it.
        placeViews = new ArrayList<PlaceCardView>();

        mListener = listener;
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(LAYOUT, this, true);

        int[] placeIDs = new int[] { R.id.place_view_1, R.id.place_view_2, R.id.place_view_3 };
        for (int id : placeIDs) {
            View view = findViewById(id);
            // Card slots that are missing from the layout or are not PlaceCardView are skipped, so
            // the list can hold fewer than three cards.
            if (view != null && view instanceof PlaceCardView)
                placeViews.add((PlaceCardView) view);
        }

        titleView = (TextView) findViewById(R.id.grid_section_title);
        showMore = (Button) findViewById(R.id.show_more);
    }

    public void setPlaces(List<PlaceModel> places, String title, String more, String showCategoryID,
                          ArrayList<String> selectSubcategories) {
        if (titleView != null)
            titleView.setText(title);
        if (showMore != null) {
            // When there is no text, the button is hidden, and any click listener attached in an
            // earlier call stays on it.
            if (more != null) {
                showMore.setText(more);
                listenShowCategory(showMore, showCategoryID, selectSubcategories);
            }

            showMore.setVisibility((more != null) ? View.VISIBLE : View.GONE);
        }

        // Resetting every card first stops cards from an earlier, longer list from staying
        // visible; INVISIBLE rather than GONE keeps their space in the grid.
        for (View placeView : placeViews) {
            placeView.setVisibility(View.INVISIBLE);
            placeView.setOnClickListener(null);
        }

        int placeIndex, placeCount, viewCount;
        placeIndex = 0;
        viewCount = placeViews.size();
        placeCount = places.size();

        PlaceModel place;
        while (placeIndex < placeCount) {
            // Places beyond the number of cards are skipped. For example, 5 places fill cards 1 to
            // 3 and drop the last two, while 2 places leave the third card invisible.
            if (placeIndex < viewCount) {
                PlaceCardView view = placeViews.get(placeIndex);
                place = places.get(placeIndex);
                view.setVisibility(View.VISIBLE);
                view.setPlace(place);
                view.setOnAddClickedListener(createListenAddPlace(place));
                listenViewPlace(place, view);
            }

            placeIndex++;
        }
    }

    protected void listenShowCategory(Button button, final String showCategoryID,
                                      final ArrayList<String> selectSubcategories) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each listener checks mListener when the click happens, so with a null listener
                // clicks do nothing.
                if (mListener != null)
                    mListener.onShowMoreCategory(v, showCategoryID, selectSubcategories);
            }
        });
    }

    protected OnClickListener createListenAddPlace(final PlaceModel place) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onAddPlaceClick(v, place);
            }
        };
    }

    protected void listenViewPlace(final PlaceModel place, View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onShowPlaceClick(v, place);
            }
        });
    }
}
