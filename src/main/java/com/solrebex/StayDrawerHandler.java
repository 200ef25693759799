package com.solrebex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.obnolin.mapkit.GeoPoint;
import com.solrebex.api.FindApi;
import com.solrebex.components.ColumnDrawerLayout;
import com.solrebex.components.DrawerFragmentAdapter;
import com.solrebex.components.DrawerLayout;
import com.solrebex.content.ContentManager;
import com.solrebex.fragments.AddEditPlaceFragment;
import com.solrebex.fragments.CategoryPlacesFragment;
import com.solrebex.fragments.FeaturedGuideDetailFragment;
import com.solrebex.fragments.GuidePlaceCommentsFragment;
import com.solrebex.fragments.GuidePlaceReviewsFragment;
import com.solrebex.fragments.InviteStayUserFragment;
import com.solrebex.fragments.MapFragment;
import com.solrebex.fragments.MyGuideDetailFragment;
import com.solrebex.fragments.PlaceDetailFragment;
import com.solrebex.fragments.SearchFullListFragment;
import com.solrebex.fragments.SuggestPlaceFragment;
import com.solrebex.models.GuideModel;
import com.solrebex.models.PlaceModel;

import java.util.ArrayList;

/**
 * Utility for multi-pane support.
 * Use this if you need to add the ability to display a drawer to an activity.
 * 
 *
 */
public class StayDrawerHandler {
	
	@SuppressWarnings("unused")
	private static final String TAG="StayDrawerHandler";
	
	/**
	 * COLUMN_SPAN and MARGIN_COLUMNS hold resource ids, not counts. The integers are read with
	 * getInteger() on every add, so each device configuration can supply its own values.
	 */
	static private final int COLUMN_SPAN = R.integer.drawer_columns;
	static private final int MARGIN_COLUMNS = R.integer.drawer_margin_columns;
	
	
	/* private helper*/
	
	/**
	 * Finds the placeHolder associated with the holderId and
	 * replaces whatever is currently in it with the {@link Fragment} provided
	 * 
	 * @param parent
	 * 		parent, used to access FragmentManager
	 * @param drawerID
	 * 		parent drawerID
	 * @param placeHolderID
	 * 		id of the place holder to get replaced
	 * @param fragment
	 * 		new fragment to replace current content in holder
	 * 
	 * @return
	 * 		true if success false otherwise.
	 */
	private static boolean replaceFragment(Fragment parent,int drawerID,int placeHolderID,Fragment fragment){
		
		// A null fragment returns false without touching the view. A missing placeholder throws
		// instead, so callers only ever see false for a null fragment.
		boolean success = false;
		if(fragment!=null){
			final View content = parent.getView().findViewById(placeHolderID);
			if(content != null){
				// The child FragmentManager makes the new fragment belong to parent and follow its
				// lifecycle. commit() only schedules the transaction, so openDrawer below runs
				// before the fragment is actually attached.
				FragmentTransaction ft = parent.getChildFragmentManager().beginTransaction();
				ft.replace(placeHolderID, fragment);
				ft.commit();
				
				//check if this content has a drawer associated with it, if does open drawer
				View drawer = parent.getView().findViewById(drawerID);
				// The drawer is optional here. If drawerID does not resolve to a DrawerLayout, the
				// fragment is still swapped in and true is returned. openDrawer is given the
				// placeholder id, not the drawer id.
				if(drawer!=null && (drawer instanceof DrawerLayout)){
					((DrawerLayout)drawer).openDrawer(placeHolderID);
				}
				success = true;
			}else{
				// If placeHolderID is not a resource id, getResourceName throws
				// Resources.NotFoundException before this message is built.
				String resourceName = parent.getResources().getResourceName(placeHolderID);
				throw new IllegalArgumentException("Unable to find place holder:"+ resourceName);
			}
		}
		return success;
	}
	
	/**
	 * Adds a fragment to a ColumnDrawerLayout.
	 * Uses a default {@link DrawerFragmentAdapter} if the layout has no adapter yet.
	 * 
	 * @param parent
	 * 		parent, used to access FragmentManager
	 * @param drawerID
	 * 		the drawerID, ColumnDrawerLayout to add to
	 * @param fragment
	 * 		new fragment to set in the drawer
	 * 
	 * @return
	 * 		True if success false otherwise
	 */
	private static boolean addFragmentAsDrawer(Fragment parent,int drawerID,Fragment fragment){
		boolean success = false;
		// A null parent, a parent with no view (before onCreateView or after onDestroyView) or a
		// null fragment all return false quietly. A view that exists but lacks the
		// ColumnDrawerLayout throws.
		if(parent!=null && parent.getView()!=null && fragment!=null){
			final View drawer = parent.getView().findViewById(drawerID);
			if(drawer != null && (drawer instanceof ColumnDrawerLayout)){
				ColumnDrawerLayout columns = (ColumnDrawerLayout) drawer;
				DrawerLayout.FragmentAdapter adapter = columns.getAdapter();
				// The adapter is created once and kept on the layout. Later adds reuse it together
				// with the child FragmentManager it was built with.
				if(adapter==null){
					adapter = new DrawerFragmentAdapter(parent.getChildFragmentManager());
					columns.setAdapter(adapter);
				}
				// Every drawer added this way gets the same span and margin, both measured in
				// columns.
				final int SPAN = parent.getResources().getInteger(COLUMN_SPAN);
				ColumnDrawerLayout.LayoutParams params = new ColumnDrawerLayout.LayoutParams(SPAN);
				params.margin = parent.getResources().getInteger(MARGIN_COLUMNS);
				
				adapter.add(columns, fragment, params);
				success = true;
			}else{
				String resourceName = parent.getResources().getResourceName(drawerID);
				throw new IllegalArgumentException("Unable to find ColumnDrawerLayout with id:"+resourceName);
			}
		}
		return success;
	}
	
	/*end helper*/
	
	/**
	 * Shows supplied guide in drawer
	 * 
	 * @param guide
	 * 		guide that needs to be shown in drawer, if null will show empty guide in drawer
	 * 
	 * @return
	 * 		true on success false otherwise
	 */
	public static boolean onGuideSelected(Fragment parent,int holderID,GuideModel guide,String city){
		
		// Owners and travelers always get the editable detail view. Featured guides get the
		// featured view for everyone else, and all other guides fall back to the editable view. A
		// null guide opens an empty guide for the given city.
		final Fragment currentContent;
		if(guide != null){
			ContentManager manager = ContentManager.getInstance();
			if(guide.isOwnerOrTraveler(manager.getUserID())){
				currentContent = MyGuideDetailFragment.newInstance(guide.getID(),guide.getCityID());
			}else if(guide.getFeatured()){ /*featured and not a traveler or owner*/
				currentContent = FeaturedGuideDetailFragment.newInstance(guide.getID(),guide.getCityID());
			}else{
				currentContent = MyGuideDetailFragment.newInstance(guide.getID(),guide.getCityID());
			}
		}else{
			currentContent = MyGuideDetailFragment.newInstance(null,city);
		}
		
		final boolean success;
		// A positive holderID swaps content into that placeholder. Zero or a negative value
		// appends a new drawer column instead. Both paths use R.id.drawer_layout as the drawer.
		if(holderID >0){
			/*swap in guide detail fragment, we have a placeholder*/
			success = replaceFragment(parent, R.id.drawer_layout, holderID, currentContent);
		}else{
			/*add guide detail fragment as new drawer*/
			success = addFragmentAsDrawer(parent, R.id.drawer_layout, currentContent);
		}
		
		return success;
	}
	
	/**
	 * Shows {@link PlaceDetailFragment} in drawer using a models information
	 * 
	 * @param model
	 * 		model to use
	 * 
	 * @return
	 * 		false if we fail to open
	 */
	public static boolean onPlaceClicked(Fragment parent,String guideID,PlaceModel model){	
		// model must be non-null because it is dereferenced. action and placeSource are passed as
		// null.
		return onPlaceClicked(parent, guideID, model.getCityID(), model.getID(), model.getType(),null,null);
	}
	
	/**
	 * Shows a {@link PlaceDetailFragment} in drawer using the supplied information.
	 * The action String is passed directly to {@link PlaceDetailFragment#newInstance(String, String, String, String, String, String)}
	 * also go here for more detailed description
	 * 
	 * @return
	 * 		false if we failed to open
	 */
	public static boolean onPlaceClicked(Fragment parent,String guideID,String cityID,String id,String type,String action,String placeSource){
		// newInstance takes cityID before guideID, the reverse of this method's parameter order.
		final Fragment newDetail = PlaceDetailFragment.newInstance(cityID,guideID,id,type,action,placeSource);
		
		return addFragmentAsDrawer(parent, R.id.drawer_layout, newDetail);
	}
	
	/**
	 * Shows the by categories places in the provided cityID
	 * 
	 * @param cityID
	 * 		city to restrict categories search to
	 * @param categoryID
	 * 		initial category search
	 * @param selectedFilters
	 * 		filters user selected
	 * 
	 * @return
	 * 		tru on success false otherwise
	 */
	public static boolean onCategoryClicked(Fragment parent,int drawerID,int holderID,String cityID,String categoryID,ArrayList<String> selectedFilters){
		// This handler does not add a column. It replaces the caller's placeholder inside the
		// caller's drawer, and it throws if that placeholder is missing.
		final Fragment catFragment = CategoryPlacesFragment.newInstance(cityID, categoryID, selectedFilters);
		return replaceFragment(parent, drawerID, holderID, catFragment);
	}
	
	/**
	 * Shows {@link MapFragment} in drawer with specified guide data
	 * 
	 * @param cityID
	 * 		city whose map is shown
	 * @param guideID
	 * 		guide whose places are shown
	 * 
	 * 
	 * @return
	 * 		returns true on success false otherwise
	 */
	public static boolean onGuideMapClicked(Fragment parent,String cityID,String guideID){
		// MapFragment.newInstance takes (cityID, placeID, guideID). A guide map passes a null
		// place, and a place map passes a null guide.
		final Fragment mapFrag = MapFragment.newInstance(cityID,null,guideID);
		
		return addFragmentAsDrawer(parent, R.id.drawer_layout, mapFrag);
	}

	/**
	 * Shows {@link MapFragment} in drawer with specified place data
	 *
	 * @param cityID
	 * 		city whose map is shown
	 * @param placeID
	 * 		place to show on the map
	 *
	 *
	 * @return
	 * 		returns true on success false otherwise
	 */
	public static boolean onPlaceMapClicked(Fragment parent,String cityID,String placeID){
		final Fragment mapFrag = MapFragment.newInstance(cityID,placeID,null);

		return addFragmentAsDrawer(parent, R.id.drawer_layout, mapFrag);
	}

	/**
	 * Creates a {@link InviteStayUserFragment} as a drawer.
	 *
	 * @param parent
	 * 		fragment used to get {@link android.support.v4.app.FragmentManager}
	 *
	 * @param cityID
	 * 		city where this request originates form
	 * @param guideID
	 * 		guide where this request originates form
	 *
	 * @return
	 * 		true on success
	 */
	public static boolean onInviteStayUserClicked(Fragment parent,String cityID,String guideID){
		final Fragment inviteFrag = InviteStayUserFragment.newInstance(cityID,guideID);
		return addFragmentAsDrawer(parent,R.id.drawer_layout,inviteFrag);
	}
	
	/**
	 * Shows {@link GuidePlaceReviewsFragment} as a drawer
	 * 
	 * @param parent
	 * 		Fragment used to get handle {@link android.support.v4.app.FragmentManager}
	 * @param cityID
	 * 		initial city which reviews come from
	 * @param guideID
	 * 		initial guide which reviews come from
	 * @param placeID
	 * 		id of place for which we want to show reviews
	 * @param type
	 * 		type of place for which we want to show reviews
	 * @return
	 * 		true on success
	 */
	public static boolean onMoreReviewsClicked(Fragment parent,String cityID,String guideID,String placeID,String type){
		
		Fragment reviews = GuidePlaceReviewsFragment.newInstance(cityID, guideID, placeID, type);
		return addFragmentAsDrawer(parent, R.id.drawer_layout, reviews);
	}
	
	/**
	 * Shows {@link GuidePlaceCommentsFragment} as a drawer
	 * 
	 * @param parent
	 * 		Fragment used to get handle {@link android.support.v4.app.FragmentManager}
	 * @param cityID
	 * 		initial city which comments come from
	 * @param guideID
	 * 		initial guide which comments come from
	 * @param placeID
	 * 		id of place for which we want to show comments
	 * @param type
	 * 		type of place for which we want to show comments
	 * @return
	 * 		true on success
	 */
	public static boolean onMoreCommentsClicked(Fragment parent,String cityID,String guideID,String placeID,String type){
		final Fragment commentFrag = GuidePlaceCommentsFragment.newInstance(cityID, guideID, placeID, type);
		return addFragmentAsDrawer(parent, R.id.drawer_layout, commentFrag);
	}
	
	/**
	 * Requests to show Add Edit place fragment in the drawer.
	 * Add Edit Place will be shown if the user is logged in, else
	 * nothing is shown.
	 * 
	 * @param parent
	 * 		Fragment used to get handle {@link android.support.v4.app.FragmentManager}
	 * @param cityID
	 * 		initial city
	 * @param guideID
	 * 		initial guide
	 * @param placeID
	 * 		id of the place, can be null.
	 * @param location
	 * 		if supplied will fill in place location
	 */
	public static void onAddEditPlaceClicked(Fragment parent,String cityID,String guideID,String placeID,GeoPoint location){
		// When logged out, nothing is shown and the caller gets no signal. The result of
		// addFragmentAsDrawer is also discarded.
		final boolean isLoggedIn = ContentManager.getInstance().isLoggedIn();
		if(isLoggedIn){
			/*display add Edit Place*/
			Fragment nearPlace = null;
			final Bundle extras = new Bundle();
			// Keys are only added when a value exists, so the fragment sees a missing key rather
			// than a null id or a zero coordinate.
			if(placeID != null){
				extras.putString("com.solrebex.place_id", placeID);
			}
			if(location!=null){		
				extras.putDouble("com.solrebex.place.longitude", location.longitude);
				extras.putDouble("com.solrebex.place_latitude",location.latitude);
			}
			
			// The same add_place action is passed whether or not placeID is set.
			nearPlace = AddEditPlaceFragment.newInstance(cityID, guideID,"com.solrebex.action.add_place",extras);
			addFragmentAsDrawer(parent, R.id.drawer_layout, nearPlace);
		}
	}
	
	
	/* Suggest place */
	
	/**
	 * Requests to display {@link SuggestPlaceFragment} in a Drawer layout.
	 * Regardless of whether the user is logged in this should work.
	 * 
	 * @param parent
	 * 		used to get fragment manager
	 * @param cityID
	 * 		cityID for search and suggest
	 * @param categoryID
	 * 		initial category ID
	 */
	public static void onSuggestPlaceClicked(Fragment parent,String cityID,String categoryID){
		final Fragment suggest = SuggestPlaceFragment.newInstance(cityID, categoryID);
		// There is no login check here, unlike onAddEditPlaceClicked.
		addFragmentAsDrawer(parent, R.id.drawer_layout, suggest);
	}
	
	/* Show full list */
	
	/**
	 * Requests to show full find result list.
	 * 
	 * @param parent
	 * 		to create {@link android.support.v4.app.FragmentManager}
	 * @param cityID
	 * 		initial city we are listing
	 * @param type
	 * 		type of list to show
	 */
	public static void onShowFullFindResultClicked(Fragment parent,String cityID,FindApi.Type type){
		final Bundle extras = new Bundle();
		final Fragment fullList = SearchFullListFragment.newInstance(cityID, type);
		
		addFragmentAsDrawer(parent, R.id.drawer_layout, fullList);
	}
	
}
