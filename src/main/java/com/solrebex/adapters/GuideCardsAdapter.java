/*
 * Shows guides as cards, padding the list with null entries up to four rows. Each guide is drawn
 * as a GuideCardView and each null as a GuideCardEmptyView. set fills the list, getItemViewType
 * separates the two kinds by null, and onParentMeasure sizes the cards through the settings object
 * shared by both view kinds.
 */
package com.solrebex.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solrebex.Dimensions;
import com.solrebex.R;
import com.solrebex.models.GuideModel;
import com.solrebex.views.GuideCardEmptyView;
import com.solrebex.views.GuideCardView;

import java.util.List;

/**
 * Lists guides as cards, padded with empty cards up to a minimum number of items.
 */
public class GuideCardsAdapter extends BaseListAdapter<GuideModel> implements Dimensions.OnParentMeasure {
    private static final String TAG = "GuideCardsAdapter";
    /**
     * Number of columns the parent width is divided into when computing a card width.
     */
    private static final int CARDS = 3;
    private static final int MIN_GUIDES = 4; // minimum number of items to show in the cards view

    GuideCardView.GuideCardSettings settings;

    public GuideCardsAdapter(Context context, List<GuideModel> objects, boolean imageSyncEnabled) {
        super(context, objects);
        settings = new GuideCardView.GuideCardSettings(imageSyncEnabled);
        settings.setAspectRatio(2f);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        return (getItemViewType(position) == 0) ? 
                getGuideView(position, row, parent) : getEmptyView(position, row, parent);
    }

    protected View getGuideView(int position, View row, ViewGroup parent){
        GuideCardView view;
        if(row == null){
            view = new GuideCardView(getContext(), settings);
        }
        else{
            view = (GuideCardView)row;
        }

        view.setGuide(getItem(position));

        return view;
    }

    protected View getEmptyView(int position, View row, ViewGroup parent){
        GuideCardEmptyView view;
        if(row == null){
            view = new GuideCardEmptyView(getContext(), settings);
        }
        else{
            view = (GuideCardEmptyView)row;
        }

        // Only an empty card at position 0 shows its title, and position 0 is empty only when
        // there are no guides.
        view.showTitle(position == 0);
        
        return view;
    }
    
    @Override
    public void set(List<GuideModel> guides) {
        int emptyCells;
        // Notification is held back while the list is cleared and refilled, then sent once by
        // notifyDataSetChanged at the end.
        setNotifyOnChange(false);
        clear();
        for(GuideModel guide : guides) {
            add(guide);
        }
        
        // Example: 1 guide gives 3 null entries, 4 rows in total; 4 or more guides add no padding.
        if(guides.size() < MIN_GUIDES) {
            emptyCells = MIN_GUIDES - guides.size();
	        for(int i=0; i < emptyCells; i++){
	            add(null);
	        }
        }
        
        notifyDataSetChanged();
    }
    
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    
    /**
     * Get row type, either a guide or an empty block
     * @param position row position
     * @return row type 0 for guide, 1 for empty block
     */
    @Override
    public int getItemViewType(int position) {
        // Null entries are the padding added by set, so they are type 1 and real guides are type
        // 0.
        return getItem(position) == null ? 1 : 0;
    }

    @Override
    public void onParentMeasure(Dimensions parentDimensions) {
        // The width comes from splitting the parent across CARDS columns. The height is derived
        // from that width and R.dimen.aspect_ratio_4_to_3 through Dimensions.heightOfRatio. Both
        // are stored in the shared settings passed to every card view.
        int itemWidth = parentDimensions.calculateItemWidth(CARDS);
        int itemHeight = Dimensions.heightOfRatio(getContext(), itemWidth, R.dimen.aspect_ratio_4_to_3);
        settings.setCardSize(itemWidth, itemHeight);
    }
}
