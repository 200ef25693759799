/*
 * Supplies CityCardView rows for a list, all sharing one CityCardSettings object built with the
 * image-sync flag. When the parent reports its measurements, the card width for the column count
 * and a height from the 16:9 ratio resource are written into that shared settings object, so cards
 * built from it see the new size.
 */
package com.solrebex.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solrebex.Dimensions;
import com.solrebex.R;
import com.solrebex.models.CityModel;
import com.solrebex.views.CityCardView;

import java.util.List;

public class CityCardsAdapter extends BaseListAdapter<CityModel> implements Dimensions.OnParentMeasure {

    private static final int DEFAULT_NUM_CARDS = 3;
    CityCardView.CityCardSettings settings;

    public CityCardsAdapter(Context context, List<CityModel> data, boolean imageSyncEnabled) {
        super(context, data);
        settings = new CityCardView.CityCardSettings(imageSyncEnabled);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CityCardView view;

        // Reuses a recycled view; the cast assumes this adapter produced every convertView it is
        // given.
        if (null == convertView) {
            view = new CityCardView(getContext(), settings);
        } else {
            view = (CityCardView) convertView;
        }
        view.setCity(getItem(position));
        return view;
    }

    @Override
    public void onParentMeasure(Dimensions dimensions) {
        // A column count of zero or less falls back to DEFAULT_NUM_CARDS, so the width is computed
        // for three cards per row.
        int cardWidth = dimensions.calculateItemWidth(dimensions.columns > 0 ? dimensions.columns : DEFAULT_NUM_CARDS);
        int cardHeight = Dimensions.heightOfRatio(getContext(), cardWidth, R.dimen.aspect_ratio_16_to_9);
        settings.setCardSize(cardWidth, cardHeight);
    }
}
