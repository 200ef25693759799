/*
 * Base class for lists whose rows are GuideGridItemView grids of guides, each row a GuideItem with
 * its own layout, filled by subclasses. getView builds a row view from the current click and
 * long-click listeners and the subclass's settings. It then binds the row's guides together with
 * the selected guide ID. Listeners and settings reach a view only when it is created, so they
 * should be set before the list first draws.
 */
package com.solrebex.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solrebex.components.ListViewHelper;
import com.solrebex.fragments.OnItemClickListener;
import com.solrebex.fragments.OnItemLongClickListener;
import com.solrebex.models.GuideModel;
import com.solrebex.views.GuideGridItemView;
import com.solrebex.views.GuideItemView;

import java.util.List;

public abstract class GuideBaseAdapter extends BaseListAdapter<GuideBaseAdapter.GuideItem> {

    private String mSelectedGuideID;
    private OnItemClickListener<GuideModel> mOnClick;
    private OnItemLongClickListener<GuideModel> mOnLongClick;
    
    public GuideBaseAdapter(Context context, List<GuideItem> objects) {
        super(context, objects);
    }
    
    @Override
    public View getView(int position, View row, ViewGroup parent) {
        GuideGridItemView view;
        if(row == null){
            view = new GuideGridItemView(getContext(), getItem(position).layout, getItemClickListener(),
                    getItemLongClickListener(), getItemSettings()); 
        }
        else{
            view = (GuideGridItemView)row;
        }
        
        // The selected ID is passed on every bind, so a new selection shows on rows bound after it
        // is set.
        view.setItem(getItem(position), mSelectedGuideID);

        return view;
    }
    
    public void setSelectedGuide(String guideID) {
    	mSelectedGuideID = guideID;
    }
    
    public String getSelectedGuideID() {
    	return mSelectedGuideID;
    }
    
    /**
     * Searches rows in order and stops at the first row holding a guide with this ID. If one is
     * found, it smooth-scrolls that row to the given offset from the top and returns true;
     * otherwise it returns false without scrolling.
     */
    public boolean scrollToGuide(ListView list, String guideID, int offset) {
        int k = getCount();
        int position = -1;
        for(int i = 0; i < k && position < 0; i++) {
            for(GuideModel guide : getItem(i).getItems()) {
                if(guide.getID().equals(guideID)) {
                    // found the section containing the guide
                    position = i;
                    break;
                }
            }
        }
        if(position > -1) {
	        ListViewHelper.smoothScrollToPositionFromTop(list, position,
	                offset);
        }
        return position > -1;
    }
    
    public void setItemClickListener(OnItemClickListener<GuideModel> l) {
        mOnClick = l;
    }

    public OnItemClickListener<GuideModel> getItemClickListener() {
        return mOnClick;
    }

    public void setItemLongClickListener(OnItemLongClickListener<GuideModel> l) {
        mOnLongClick = l;
    }
    
    public OnItemLongClickListener<GuideModel> getItemLongClickListener() {
        return mOnLongClick;
    }
    
    /**
     * Supplied by each subclass and handed to every newly created row view.
     */
    protected abstract GuideItemView.GuideItemSettings getItemSettings();

    public static class GuideItem extends ListItems<GuideModel> {
    	protected int layout;

	    public GuideItem(int max) {
	        super(max);
	    }
    }
}
