/*
 * Shows a row of up to three CityCardView slots with an optional section title. setCities first
 * hides every slot and removes its click listener. It then fills the slots in order, applying the
 * shared settings before each city so the card can size itself, and wires a click that reports
 * that card's city. Cities beyond the slot count are ignored; unused slots stay INVISIBLE, so they
 * keep their space in the row.
 */
package com.solrebex.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrebex.R;
import com.solrebex.fragments.OnItemClickListener;
import com.solrebex.models.CityModel;

import java.util.ArrayList;
import java.util.List;

public class CityGridItemView extends LinearLayout {

    private static final int LAYOUT = R.layout.city_grid_3_items_view;

    private CityCardView.CityCardSettings mSettings;
    private OnItemClickListener<CityModel> mListener;
    private List<CityCardView> cityViews;
    private TextView titleView;

    public CityGridItemView(Context context, OnItemClickListener<CityModel> listener, CityCardView.CityCardSettings setting) {
        super(context);
        mListener = listener;
        mSettings = setting;
        init(context);
    }

    /**
     * Only ids that resolve to a CityCardView are kept, and the order of this list sets the order
     * in which slots are filled.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(LAYOUT, this, true);
        cityViews = new ArrayList<>();
        int[] cities = {R.id.city_view_1, R.id.city_view_2, R.id.city_view_3};
        for (int id : cities) {
            View cityView = findViewById(id);
            if (cityView != null && cityView instanceof CityCardView)
                cityViews.add((CityCardView) cityView);
        }
        titleView = (TextView)findViewById(R.id.grid_section_title);
    }

    /**
     * Example: two cities given to three slots show slots 1 and 2, while slot 3 stays invisible
     * with no click listener. This call also hides the title, so setTitle must come after
     * setCities for a title to show.
     */
    public void setCities(List<CityModel> cities) {
        for (View card : cityViews) {
            card.setVisibility(INVISIBLE);
            card.setOnClickListener(null);
        }
        int totalCityView = cityViews.size();
        for (int i = 0, k = cities.size(); i < k; i++) {
            if (i < totalCityView) {
                CityCardView card = cityViews.get(i);
                card.setSettings(mSettings);
                CityModel city = cities.get(i);
                card.setVisibility(VISIBLE);
                card.setCity(city);
                listenClickOnCity(city, card);
            }
        }
        if (titleView != null)
            titleView.setVisibility(GONE);
    }

    /**
     * A null or empty title hides the title view.
     */
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(title != null && title.length() > 0 ? VISIBLE : GONE);
        }
    }

    /**
     * The city is captured for each listener, so every card reports its own city, even after the
     * row is bound again.
     */
    protected void listenClickOnCity(final CityModel city, View view) {
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onItemClick(v, city);
            }
        });
    }
}
