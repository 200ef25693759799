package com.solrebex;

import android.app.Activity;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

/**
 * Helpers that find views by fixed IDs (R.id.toolbar, R.id.toolbar_title, R.id.app_bar_layout,
 * R.id.tabs). Each one does nothing for a view that is missing from the layout.
 */
public class ToolbarUtils {
	/**
	 * Utility function to find the toolbar (R.id.toolbar) in the parent Activity's layout file and set it up.
	 * 
	 * @param activity is the parent Activity
	 * @param titleString is the title to show in toolbar
	 * @param showActionBar is true to display a toolbar, otherwise false
	 */
    public static void handleToolbarOnCreate(AppCompatActivity activity, final String titleString, boolean showActionBar) {
    	if (activity != null) {
    		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
    		// This overload never applies the transparent background.
    		ToolbarUtils.handleToolbarOnCreate(activity, titleString, toolbar, showActionBar, false);
    	}
    }
    
	/**
	 * Utility function to set up the given toolbar as the parent Activity's action bar, or hide it.
	 * 
	 * @param activity is the parent Activity
	 * @param titleString is the title to show in toolbar
	 * @param toolbar is the Toolbar object to update
	 * @param showActionBar is true to display a toolbar, otherwise false
	 * @param setTransparentBackground is true if a transparent background should be set
	 */
    public static void handleToolbarOnCreate(AppCompatActivity activity, final String titleString, Toolbar toolbar, 
    										 boolean showActionBar, boolean setTransparentBackground) {
        // A null activity or toolbar makes the whole call a no-op, so the toolbar is neither set
        // up nor hidden.
        if (activity != null && activity instanceof AppCompatActivity && toolbar != null) {
            if (showActionBar == true) {
            	// If a custom toolbar title view has been added to the toolbar, use it as the toolbar title
        		if (toolbar != null) {
        			TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        			if (toolbarTitle != null)
        				toolbarTitle.setText(titleString);
        		}
        		
            	// Set ITS parent's (i.e., activity's) action bar to it
                activity.setSupportActionBar(toolbar);
    			ActionBar actionBar = activity.getSupportActionBar();
		        if (actionBar != null) {
        			// Resource ID 0 clears the built-in title, so only the text on
        			// R.id.toolbar_title is shown.
        			actionBar.setTitle(0);
        			// The Up arrow is always enabled whenever the bar is shown.
        			actionBar.setDisplayHomeAsUpEnabled(true);
        			
        			if (setTransparentBackground == true) {
        				// Normal transparent background
        				actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.
        																				   gradient_transparent_to_black_guide_toolbar));		
        			}
        		}
            } else {
            	// GONE means the hidden toolbar takes no layout space, and it is not installed as
            	// the action bar.
            	toolbar.setVisibility(View.GONE);
            }
        }
    }
    
   	/**
   	 * Expands or collapses the app bar and shows or hides the toolbar and tabs together. Each of
   	 * these views is optional.
   	 */
   	public static void setToolbarVisibility(Activity activity, boolean show) {
   		if (activity != null) {
			AppBarLayout appBarLayout = (AppBarLayout) activity.findViewById(R.id.app_bar_layout);
			if (appBarLayout != null)
				appBarLayout.setExpanded(show);
			View toolbar = activity.findViewById(R.id.toolbar);
			if (toolbar != null)
				toolbar.setVisibility((show == true ? View.VISIBLE : View.GONE));
			View tabs = activity.findViewById(R.id.tabs);
			if (tabs != null)
				tabs.setVisibility((show == true ? View.VISIBLE : View.GONE));
	    }
    }
    
   	public static void updateTitleText(Activity activity, final String titleString) {
   		// A null title leaves the current text unchanged instead of clearing it.
   		if ((activity != null) && (titleString != null)) {
   	        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
   	    	if (toolbar != null) {
   	    		// If a custom toolbar title view has been added to the toolbar, use it as the toolbar title
   	    		TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
   	    		if (toolbarTitle != null)
   	    			toolbarTitle.setText(titleString);
   	    	}  		
   		}
   	}
   	
   	public static void setActionButton(Toolbar toolbar, int actionResourceID, 
   									   View.OnClickListener actionButtonClickListener,
   									   boolean favorited) {
   		// An action ID of 0 means "no action" and skips everything.
   		if ((toolbar != null) && (actionResourceID != 0) && (toolbar != null)) {
   			TextView action_button = (TextView) toolbar.findViewById(actionResourceID);
   			if (action_button != null) {
   				action_button.setVisibility(View.VISIBLE);
   				// Sets the glyph string for known actions. Unknown IDs keep their text but are
   				// still made visible and still get the listener.
   				switch (actionResourceID) {
	   				case R.id.action_search:
	   					action_button.setText(toolbar.getResources().getString(R.string.ic_tab_search));
	   					break;
	    			case R.id.action_edit:
	    				action_button.setText(toolbar.getResources().getString(R.string.ic_action_edit));
	    				break;
	    			case R.id.action_share:
	    				action_button.setText(toolbar.getResources().getString(R.string.ic_action_share));
	    				break;
	    			case R.id.action_map:
	    				action_button.setText(toolbar.getResources().getString(R.string.ic_tab_map_filled));	    				
	    				break;
	    			case R.id.action_favorited:
	    				ToolbarUtils.updateFavoriteActionButton(toolbar, favorited);
	    				break;
	    			default:
	    				break;
   				}
   				if (actionButtonClickListener != null)
   					action_button.setOnClickListener(actionButtonClickListener);
   			}
   		}
   	}
   	
   	/**
   	 * Unlike the other helpers, this one requires a non-null toolbar. A true flag selects the
   	 * filled star in yellow; false selects the hollow star in white01.
   	 */
   	public static void updateFavoriteActionButton(Toolbar toolbar, boolean favorited) {
   		TextView action_button = (TextView) toolbar.findViewById(R.id.action_favorited);
   		if (action_button != null) {
   			action_button.setText(toolbar.getResources().getString((favorited == true ? R.string.ic_action_star_filled : 
   																		 R.string.ic_action_star_hollow)));
   			action_button.setTextColor(toolbar.getResources().getColor((favorited == true ? R.color.yellow : R.color.white01)));
   		}
   	}
   	
   	/**
   	 * Hidden items use GONE, so they free their space in the toolbar.
   	 */
   	public static void showHideActionViews(Toolbar toolbar, int actionResourceID, boolean show) {
   		if ((toolbar != null) && (actionResourceID != 0)) {
   			View action_item = toolbar.findViewById(actionResourceID);
   			if (action_item != null)
   				action_item.setVisibility((show == true ? View.VISIBLE : View.GONE));
   		}
   	}
}
