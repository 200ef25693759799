package com.solrebex.fragments;

import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.solrebex.FragmentUtils;
import com.solrebex.R;

/**
 * Base ListFragment that adds/extends functionality to the standard Android ListFragment 
 */
public class StayListFragment extends ListFragment {

    /**
     * Index of the first visible row and its pixel offset from the list's top edge, kept across
     * onStop so the list can be put back where it was.
     */
    private int mScrollPositionIndex = 0;
    private int mScrollPositionTop = 0;
    /* (non-Javadoc)
     * @see android.support.v4.app.ListFragment#getListView()
     */
    @Override
    public ListView getListView() {
        // Returns null instead of calling the support ListFragment, which throws when no content
        // view exists yet or any more; every caller must null-check.
        return ((getView() == null) ? (null) : (super.getListView()));
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
        
        // Runs in onStop, before the view is destroyed, so the list is still there to read.
        storeScrollPosition();
    }
    
    /**
     * Stores the current scroll position
     */
    protected void storeScrollPosition() {
        ListView listView = getListView();
        if (listView != null) {
            mScrollPositionIndex = listView.getFirstVisiblePosition();
            // The offset is negative when the first row is partly scrolled off, and 0 when the
            // list has no children.
            View itemView = listView.getChildAt(0);
            mScrollPositionTop = itemView == null ? 0 : itemView.getTop();
        }
    }
    
    /**
     * Restores the last scroll position
     */
    protected void restoreScrollPosition() {
        ListView listView = getListView();
        if (listView != null) {
            // For example, index 5 with top -30 puts row 5 thirty pixels above the list's top
            // edge.
            listView.setSelectionFromTop(mScrollPositionIndex, mScrollPositionTop);
        }
    }
    
    /**
     * Resets the scroll position data
     */
    protected void resetScrollPosition() {
        mScrollPositionTop = 0;
        mScrollPositionIndex = 0;
    }

    /**
     * Finds the View in the hierarchy rooted at this fragments root view
     * @param id the view id to look for
     * @return the view object (if found) or NULL
     */
    protected View findViewById(int id) {
        View ret;
        
        View root = getView();
        if (root == null) {
            ret = null;
        } else {
            ret = root.findViewById(id);
        }
        
        return ret;
    }
    
    /**
     * Hides the progress indicator that is shown when a data load is in progress 
     */
    protected void hideProgress() {
        View view = findViewById(R.id.list_progress);
        if (view != null) {
            // INVISIBLE keeps the indicator's layout space, so the list does not shift when it
            // toggles.
            view.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Shows the progress indicator that is shown when a data load is in progress
     */
    protected void showProgress() {
        View view = findViewById(R.id.list_progress);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDetach()
     */
    @Override
    public void onDetach() {
        super.onDetach();
        
        FragmentUtils.onDetach(this);
    }
}
