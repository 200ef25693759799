/*
 * Shared screen logic for showing one guide as a list of places, whether it is featured, a
 * friend's, or the user's own. Arguments or saved state supply the guide and city IDs.
 * onActivityCreated asks ContentManager to fetch the guide, and the local broadcast receiver
 * registered in onCreateView answers the fetch and user broadcasts by toggling two fetching flags
 * that drive the progress indicator and by rebuilding the list. Add-place clicks either add
 * directly, open a guide chooser whose answer returns through onActivityResult, or create a first
 * guide. Subclasses plug in through overrideOnReceive, handleGuideNotFound,
 * getPlaceListAdapterOnClickListener and getAddPlaceTag.
 */
package com.solrebex.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.StaticLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrebex.PermissionUtils;
import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.StayDrawerHandler;
import com.solrebex.StayHandlers;
import com.solrebex.StayLocationListener;
import com.solrebex.ToolbarUtils;
import com.solrebex.Utils;
import com.solrebex.activities.LoginSignupActivity;
import com.solrebex.adapters.PlaceListAdapter;
import com.solrebex.components.DrawerLayout;
import com.solrebex.content.ContentManager;
import com.solrebex.editing.EditGuideOperation;
import com.solrebex.editing.EditOperation;
import com.solrebex.http.ImageDownloader;
import com.solrebex.models.CityModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.PlaceModel;
import com.solrebex.models.UserModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseGuideDetailFragment
        extends StayListDragToRefreshFragment
        implements View.OnClickListener, StayLocationListener.UserLocationListener {

    /**
     * Request code for the guide chooser opened from onAddPlaceClicked; onActivityResult only adds
     * the chosen place when the result carries this code.
     */
    private static final int ADD_PLACE_TO_GUIDE_CODE = 4567;

    /**
     * Created in registerReceiver and unregistered in onDestroyView through mBroadcastManager, so
     * both stay null until the view is first created.
     */
    private BroadcastReceiver mBroadcastReceiver = null;
    private LocalBroadcastManager mBroadcastManager = null;

    /**
     * Guide being shown; may stay null, in which case no guide broadcast matches and no guide-view
     * tracking event is sent.
     */
    protected String mGuideID = null;
    protected String mCityID = "";

    protected boolean mFeaturedGuide = false;
    protected boolean mFriendsGuide = false;

    /**
     * Mirrors whether the guide is a favorite and is read by updateToolbarActionViews;
     * onFavoriteButtonClicked flips it before the change is confirmed, and later broadcasts and
     * onResume re-read it.
     */
    protected boolean mToggleFavoriteIcon = false;

    /**
     * Together with mFetchingGuide, decides in updateProgress whether the progress indicator
     * shows; either flag being true keeps it visible.
     */
    protected boolean mFetchingUser = false;

    private boolean mFetchingGuide = false;

    /**
     * Last add button pressed while logged in, kept so setAddButtonSelected can update it once
     * onActivityResult returns from the guide chooser.
     */
    private View mCurrentAddButtonView = null;

    /**
     * Set while a first user guide is being created, so repeated taps do not start a second
     * creation; overrideOnReceive clears it when USER_CHANGED or USER_FAILED arrives.
     */
    private boolean mWaitingForFirstGuideCreation = false;

    protected Location mCurrentLocation = null;

    /**
     * Builds the argument bundle read back in onCreate; the three keys must match those used there
     * and in onSaveInstanceState.
     */
    protected static final Bundle getArgs(String guideID, String cityID, boolean isfeatured) {
        Bundle args = new Bundle(/* capacity = */ 3);
        args.putString("com.solrebex.guide_id", guideID);
        args.putString("com.solrebex.city_id", cityID);
        args.putBoolean("com.solrebex.guide_featured", isfeatured);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read first; saved state below only fills IDs the arguments left null,
        // while the featured flag falls back to the argument value when the saved key is absent.
        mGuideID = getArguments().getString("com.solrebex.guide_id");
        mCityID = getArguments().getString("com.solrebex.city_id");
        mFeaturedGuide = getArguments().getBoolean("com.solrebex.guide_featured");

        if (savedInstanceState != null) {
            if (mCityID == null) {
                mCityID = savedInstanceState.getString("com.solrebex.city_id");
            }
            if (mGuideID == null) {
                mGuideID = savedInstanceState.getString("com.solrebex.guide_id");
            }
            mFeaturedGuide = savedInstanceState.getBoolean("com.solrebex.guide_featured", mFeaturedGuide);
        }

        // A friend's guide is one that is cached, not featured, and neither owned nor travelled by
        // the current user; an unknown guide counts as not a friend's guide.
        GuideModel guide = ContentManager.getInstance().getAnyGuide(mGuideID);
        mFriendsGuide = guide != null && !guide.getFeatured()
                && !guide.isOwnerOrTraveler(ContentManager.getInstance().getUserID());

        mCurrentLocation = Utils.getLastKnownLocation(getActivity());

        // Exactly one view event is sent, chosen in the order friend, featured, own; with no guide
        // ID and neither flag set nothing is tracked.
        if (mFriendsGuide) {
            TrackingData data = new TrackingData("ShowFriendsGuideView");
            data.setCityID(mCityID);
            data.setGuideID(mGuideID);
            data.setView("FriendsGuideView");
            Tracker.track(data);
        } else if (mFeaturedGuide) {
            TrackingData data = new TrackingData("ShowFeaturedGuideView");
            data.setCityID(mCityID);
            data.setGuideID(mGuideID);
            data.setView("FeaturedGuideView");
            Tracker.track(data);
        } else if (mGuideID != null) {
            TrackingData data = new TrackingData("ShowMyGuideView");
            data.setCityID(mCityID);
            data.setGuideID(mGuideID);
            data.setView("MyGuideView");
            Tracker.track(data);
        }

        // The favorite event is tracked separately from the view event above, so a favorite
        // featured guide produces two events.
        if (ContentManager.getInstance().isFavoriteGuide(mGuideID)) {
            mToggleFavoriteIcon = true;

            TrackingData data2 = new TrackingData("ShowFavoriteGuideView");
            data2.setCityID(mCityID);
            data2.setGuideID(mGuideID);
            Tracker.track(data2);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("com.solrebex.city_id", mCityID);
        outState.putString("com.solrebex.guide_id", mGuideID);
        outState.putBoolean("com.solrebex.guide_featured", mFeaturedGuide);
    }

    /**
     * Only starts the fetch; results come back asynchronously through the broadcasts handled in
     * registerReceiver, which call updateView.
     */
    protected void updateContent(boolean force) {
        ContentManager.getInstance().fetchGuideDetails(mCityID, mGuideID, mFeaturedGuide, force);
    }

    protected void updateView() {
        // Builds the list from the complete cached guide, or shows an empty list when it is not
        // yet available.
        GuideModel guide = ContentManager.getInstance().getAnyCompleteGuide(mGuideID);
        ListView view = getListView();
        if (view != null) {
            Location location = Utils.getLastKnownLocation(getActivity());
            PlaceListAdapter adapter = (PlaceListAdapter) getListAdapter();

            // The adapter is created once and reused; featured guides get a null location, and the
            // click listener comes from the subclass hook at this moment only.
            if (adapter == null) {
                adapter = new PlaceListAdapter(getActivity(), R.layout.list_item_venue_guides, mFeaturedGuide ? null : location,
                        getPlaceListAdapterOnClickListener(), (guide != null) && guide.getFeatured());

                setListAdapter(adapter);
            }

            if (guide == null) {
                // Without a guide the list is emptied and image syncing is switched off so no
                // downloads start for an empty list.
                adapter.setPlaces(new ArrayList<PlaceModel>(), mGuideID);
                adapter.setImageSyncEnabled(false);
            } else {

                boolean enableImages = ContentManager.getInstance().isSyncEnabled(mCityID, false);
                // Loads the guide's places synchronously on the calling thread and casts the
                // returned List to ArrayList for the adapter.
                ArrayList<PlaceModel> places = (ArrayList<PlaceModel>) ContentManager.getInstance()
                        .getPlacesBlocking(mCityID, guide.getPlaceIDs());
                adapter.setPlaces(places, mGuideID);
                adapter.setImageSyncEnabled(enableImages);
            }

            updateBackgrounds(guide);
        }
    }

    /**
     * Colors the fragment root and the list's cache color hint alike; with no guide the hint
     * becomes 0, turning the hint off, and the root uses the default light blue.
     */
    protected void updateBackgrounds(GuideModel guide) {
        View root = findViewById(R.id.guide_detail_fragment_root);
        if (root != null) {
            ListView lv = getListView();

            if (guide == null) {
                if (lv != null) {
                    lv.setCacheColorHint(0);
                }

                root.setBackgroundColor(getResources().getColor(R.color.blueLight));
            } else {
                if (lv != null) {
                    lv.setCacheColorHint(guide.getLightColor());
                }
                root.setBackgroundColor(guide.getLightColor());
            }
        }
    }

    /**
     * The filter always covers the three guide and three user actions; GUIDE_NOT_FOUND is added
     * only for non-featured guides, so featured guides never reach handleGuideNotFound.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrebex.content.GUIDE_FETCHING");
        filter.addAction("com.solrebex.content.GUIDE_CHANGED");
        filter.addAction("com.solrebex.content.GUIDE_FAILED");
        filter.addAction("com.solrebex.content.USER_FETCHING");
        filter.addAction("com.solrebex.content.USER_CHANGED");
        filter.addAction("com.solrebex.content.USER_FAILED");

        if (!mFeaturedGuide) {
            filter.addAction("com.solrebex.content.GUIDE_NOT_FOUND");
        }

        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String id = intent.getStringExtra("com.solrebex.content.ID");

                // Guide broadcasts only count when their ID extra matches this guide; user
                // broadcasts apply regardless of ID.
                boolean sameGuide = false;
                if (mGuideID != null && mGuideID.equals(id)) {
                    sameGuide = true;
                }

                // A subclass gets first refusal: if overrideOnReceive returns true, only the
                // progress state is refreshed and the cases below are skipped.
                if (overrideOnReceive(context, intent)) {
                    updateProgress();
                } else if ("com.solrebex.content.GUIDE_FETCHING".equals(action) && sameGuide) {
                    mFetchingGuide = true;
                    updateProgress();
                } else if ("com.solrebex.content.GUIDE_CHANGED".equals(action) && sameGuide) {
                    mFetchingGuide = false;
                    // The favorite state is only re-read while attached to an activity.
                    if (getActivity() != null) {
                        mToggleFavoriteIcon = ContentManager.getInstance().isFavoriteGuide(mGuideID);
                    }
                    updateProgress();
                    updateView();
                } else if ("com.solrebex.content.GUIDE_FAILED".equals(action) && sameGuide) {
                    mFetchingGuide = false;
                    updateProgress();
                } else if ("com.solrebex.content.USER_FETCHING".equals(action)) {
                    mFetchingUser = true;
                    updateProgress();
                } else if ("com.solrebex.content.USER_CHANGED".equals(action)) {
                    mFetchingUser = false;
                    updateProgress();
                    updateView();
                    if (getActivity() != null) {
                        mToggleFavoriteIcon = ContentManager.getInstance().isFavoriteGuide(mGuideID);
                    }
                } else if ("com.solrebex.content.USER_FAILED".equals(action)) {
                    mFetchingUser = false;
                    updateProgress();
                } else if ("com.solrebex.content.GUIDE_NOT_FOUND".equals(action)) {
                    mFetchingGuide = false;

                    handleGuideNotFound(intent);

                    updateProgress();
                }
            }

        };

        // The manager is bound to the hosting activity, so registerReceiver must run while the
        // fragment is attached.
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
    }

    protected void updateProgress() {
        if (!mFetchingGuide && !mFetchingUser) {
            hideProgress();
        } else {
            showProgress();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.guide_detail_fragment, container, /* attachToRoot = */ false);
        // Registering here pairs with unregistering in onDestroyView, so broadcasts are handled
        // only while the view exists; the indicator starts hidden until a fetching broadcast
        // arrives.
        registerReceiver();
        hideProgress();
        Utils.forceTileMode(fragmentView.findViewById(R.id.guide_detail_fragment_root));
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        if (mBroadcastManager != null) {
            mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        }

        // Pending tracking events are flushed when the view goes away and again in onDestroy.
        Tracker.flush();

        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the favorite state each time the fragment becomes visible again.
        mToggleFavoriteIcon = ContentManager.getInstance().isFavoriteGuide(mGuideID);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Non-forced fetch, so ContentManager decides whether cached details are enough.
        updateContent(/* force = */ false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Items are PlaceModel objects from PlaceListAdapter; a null item is ignored with no
        // tracking or navigation.
        PlaceModel place = (PlaceModel) l.getItemAtPosition(position);

        if (place != null) {
            TrackingData data = new TrackingData("SelectVenue");
            data.setCityID(mCityID);
            data.setGuideID(mGuideID);
            data.setVenueType(place.getType());

            if (mFriendsGuide) {
                data.setView("FriendsGuideView");
                Tracker.track(data);
            } else if (mFeaturedGuide) {
                data.setView("FeaturedGuideView");
                Tracker.track(data);
            } else if (mGuideID != null) {
                data.setView("MyGuideView");
                Tracker.track(data);
            }

            // Hosts that use the app's own DrawerLayout navigate within the parent fragment; any
            // other host gets activity-level navigation with the place's ID, type and source.
            View drawer_layout = getActivity().findViewById(R.id.drawer_layout);
            if (drawer_layout != null && drawer_layout instanceof DrawerLayout) {
                StayDrawerHandler.onPlaceClicked(getParentFragment(), mGuideID, place);
            } else {
                StayHandlers.onPlaceClicked(getActivity(), mCityID, mGuideID, place.getID(), place.getType(),
                        null, place.getSourceName());
            }
        }
    }

    /**
     * Hook for subclasses; the base returns null, and the value is only used when updateView first
     * creates the adapter.
     */
    protected View.OnClickListener getPlaceListAdapterOnClickListener() {
        return null;
    }

    /**
     * Unlike the list tracking, the map event always gets a view name, falling back to MyGuideView
     * even when there is no guide ID.
     */
    protected void onGuideMapClicked() {
        TrackingData data = new TrackingData("ViewMap");
        data.setCityID(mCityID);
        if (mFriendsGuide) {
            data.setView("FriendsGuideView");
        } else if (mFeaturedGuide) {
            data.setView("FeaturedGuideView");
        } else {
            data.setView("MyGuideView");
        }
        Tracker.track(data);

        View drawer_layout = getActivity().findViewById(R.id.drawer_layout);
        if (drawer_layout != null && drawer_layout instanceof DrawerLayout) {
            StayDrawerHandler.onGuideMapClicked(getParentFragment(), mCityID, mGuideID);
        } else {
            StayHandlers.onGuideMapClicked(getActivity(), mCityID, mGuideID);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Tracker.flush();
    }

    protected void onAddPlaceClicked(View button) {
        // Logged-out users get the sign-in prompt, named after the place when the button's
        // type-place tag resolves to a non-blank place ID.
        if (!ContentManager.getInstance().isLoggedIn()) {
            String placename = "";

            String placeID;
            String typePlaceID = (String) button.getTag(R.id.ADD_PLACE_TYPEPLACEID_TAG);
            placeID = EditOperation.idFromTypePlaceID(typePlaceID);

            if (placeID != null && placeID.trim().length() > 0) {
                // The place is read synchronously and its name read without a null check.
                PlaceModel place = ContentManager.getInstance().getPlaceBlocking(mCityID, placeID);
                placename = place.getName();
            }

            StayHandlers.pleaseSignIn(getActivity(), placename, LoginSignupActivity.LOGIN_SIGNUP_CODE_ADD_PLACE,
                    "com.solrebex.action.login_signup_add_place");
        } else if (button != null) {
            mCurrentAddButtonView = button;

            String typePlaceID = (String) button.getTag(R.id.ADD_PLACE_TYPEPLACEID_TAG);
            // The number of the user's guides in this city picks the path: more than one opens the
            // chooser, exactly one adds directly, none creates a first guide holding the place.
            List<GuideModel> partialUserGuides = ContentManager.getInstance().getPartialUserGuidesForCity(mCityID);

            boolean selected = false;
            // In the chooser case selected stays false, so the button shows the add label until
            // onActivityResult calls setAddButtonSelected.
            if (partialUserGuides.size() > 1) {
                StayHandlers.onChooseGuideActivity(this, mCityID, typePlaceID, ADD_PLACE_TO_GUIDE_CODE);
            } else if (partialUserGuides.size() == 1) {
                selected = true;
                // A button already selected is not added again; it only keeps its selected look.
                if (!button.isSelected()) {
                    ContentManager.getInstance().addPlaceToUserGuide(mCityID, partialUserGuides.get(0).getID(),
                            typePlaceID, mGuideID, getAddPlaceTag());
                }
            } else if (partialUserGuides.size() <= 0) {
                // Only the first tap starts guide creation; further taps while waiting keep the
                // button's current state and show a waiting message.
                if (!mWaitingForFirstGuideCreation) {
                    mWaitingForFirstGuideCreation = true;
                    selected = true;
                    CityModel city = ContentManager.getInstance().getCity(mCityID);
                    UserModel user = ContentManager.getInstance().getUser();
                    ContentManager.getInstance().createUserGuideWithPlace(mCityID, Utils.defaultGuideName(city, user), "",
                            false, typePlaceID, mGuideID, getAddPlaceTag());
                } else {
                    selected = button.isSelected();
                    Toast.makeText(getActivity(), getString(R.string.error_waiting_for_guide_creation), Toast.LENGTH_SHORT).show();
                }
            }

            ((Button) button).setText(selected ? getResources().getString(R.string.ic_status_tick) :
                    Utils.mergeIconFontAndText(getString(R.string.ic_action_add), getString(R.string.add).toUpperCase()));
            // The button's text and selected state always match: a tick when selected, otherwise
            // the add icon merged with the upper-cased label.
            button.setSelected(selected);
        }
    }

    /**
     * Applies the same tick-or-add look as onAddPlaceClicked to the last remembered button; does
     * nothing if no add button was pressed while logged in.
     */
    protected void setAddButtonSelected(boolean selected) {
        if (mCurrentAddButtonView != null) {
            ((Button)mCurrentAddButtonView).setText(selected ? getResources().getString(R.string.ic_status_tick) :
                    Utils.mergeIconFontAndText(getString(R.string.ic_action_add), getString(R.string.add).toUpperCase()));
            mCurrentAddButtonView.setSelected(selected);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful chooser result turns its guide, place ID and place type into a type-place
        // ID and adds it to the chosen guide.
        if(resultCode == Activity.RESULT_OK && requestCode == ADD_PLACE_TO_GUIDE_CODE && data != null) {
            String userGuideID = data.getStringExtra("com.solrebex.guide_id");
            String placeID = data.getStringExtra("com.solrebex.place_id");
            String placeType = data.getStringExtra("com.solrebex.place_type");
            ContentManager.getInstance().addPlaceToUserGuide(mCityID, userGuideID, EditGuideOperation.toTypePlaceID(placeType, placeID),
                    mGuideID, getAddPlaceTag());
            setAddButtonSelected(true);
        } else if(resultCode == 4) {
            setAddButtonSelected(true);
        } else if(resultCode == Activity.RESULT_CANCELED) {
            setAddButtonSelected(false);
        }
    }

    /**
     * Base hook always returns false so the receiver's own cases run; it still clears the waiting
     * flag on USER_CHANGED or USER_FAILED so a new first guide can be requested.
     */
    protected boolean overrideOnReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (("com.solrebex.content.USER_CHANGED".equals(action) ||
                "com.solrebex.content.USER_FAILED".equals(action)) && mWaitingForFirstGuideCreation) {
            mWaitingForFirstGuideCreation = false;
        }

        return false;
    }

    /**
     * Hook for subclasses; the base does nothing when the guide is not found.
     */
    protected void handleGuideNotFound(Intent intent) {
        ;
    }

    /**
     * Tag passed to every add-place and create-guide call made here.
     */
    protected abstract String getAddPlaceTag();

    @Override
    public void showMissingGooglePlayServicesDialog(int errorCode) {
        Utils.showMissingGooglePlayServicesDialog(getActivity(), errorCode);
    }

    @Override
    public boolean hasLocationPermissions() {
        return PermissionUtils.hasLocationPermissions(getActivity());
    }

    @Override
    public void loadLocationPermissions() {
        // The second argument is true only while the location permission has never been asked for.
        PermissionUtils.loadLocationPermissions(getActivity(), !ContentManager.getInstance().getPermissionLocationAsked());
    }

    @Override
    public int preferredLocationRequest() {
        // Asks the location listener for its low-priority request level.
        return StayLocationListener.LOW;
    }

    @Override
    public void onUserLocationChanged(Location location) {
        // Refreshes the list only when the new fix differs from the stored one, is accurate to 200
        // metres or better, and lies at least 5 metres away; e.g. a fix 3 m away is ignored.
        if (mCurrentLocation != null && !mCurrentLocation.equals(location) &&
                location.getAccuracy() <= 200.0F &&
                location.distanceTo(mCurrentLocation) >= 5.0F) {
            updateView();
        }
        // The stored location is only set when it is still null, so later fixes are compared with
        // the first stored one.
        if (mCurrentLocation == null) {
            mCurrentLocation = location;
        }
    }

    /**
     * Fills the owner header inside the list from the guide's owner; the guide is looked up by
     * mGuideID, while guideID only decides whether anything is done.
     */
    protected void updateBrandUserBar(ListView listView, String guideID) {
        if (listView != null && guideID != null) {
            String username = "";
            GuideModel model = ContentManager.getInstance().getAnyCompleteGuide(mGuideID);

            if (model != null) {
                String guideOwnerId = model.getOwnerID();
                String userTagline = "";
                String userAbout = "";
                String userImageUrl = "";
                String userLocalImageUrl = "";

                // A brand name wins over the full name when it is non-empty; if the owner is not
                // found every text stays empty and the badge is hidden.
                UserModel user = ContentManager.getInstance().getFriendBlocking(guideOwnerId);
                if (user != null) {
                    if (user.getBrandName().length() > 0) {
                        username = user.getBrandName();
                    } else {
                        username = user.getFullName();
                    }
                    userTagline = user.getTagline();
                    userImageUrl = user.getImage();
                    userLocalImageUrl = user.toLocalFile(userImageUrl);
                    userAbout = user.getAbout();
                }

                TextView txtUsername = (TextView) listView.findViewById(R.id.user_name);
                if (txtUsername != null && model != null) {
                    txtUsername.setText(username);
                    txtUsername.setTag(guideOwnerId);
                    txtUsername.setTextColor(model.getDarkColor());
                }

                TextView txtTagline = (TextView) listView.findViewById(R.id.user_tagline);
                if (txtTagline != null && model != null) {
                    txtTagline.setText(userTagline);
                    txtTagline.setTextColor(model.getDarkColor());
                }

                View trustedTravelersBadge = listView.findViewById(R.id.trusted_travelers_badge);
                if (trustedTravelersBadge != null) {
                    trustedTravelersBadge.setVisibility(user != null && user.isBrandUser() ? View.VISIBLE : View.GONE);
                }

                TextView txtAbout = (TextView) listView.findViewById(R.id.user_description);
                if (txtAbout != null && model != null) {
                    txtAbout.setText(userAbout);

                    // Posted so the split runs after the next layout pass, when the description
                    // may have a measured width.
                    txtAbout.post(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = getActivity();
                            if (activity != null) {
                                LinearLayout userLayout = (LinearLayout) activity.findViewById(R.id.user_layout);
                                RelativeLayout userTextColumn = (RelativeLayout) activity.findViewById(R.id.user_textcolumn);

                                if (userLayout != null && userTextColumn != null) {
                                    // Drop the extra text columns added by an earlier run, keeping the first two children
                                    int childCount = userLayout.getChildCount();
                                    if (childCount > 2) {
                                        userLayout.removeViews(2, childCount - 2);
                                    }

                                    View separatorColumn = userTextColumn.findViewById(R.id.separator);
                                    if (separatorColumn != null) {
                                        separatorColumn.setBackgroundColor(model.getLightColor());
                                    }

                                    View userPaddingBottom = listView.findViewById(R.id.user_padding_bottom);
                                    if (userPaddingBottom != null) {
                                        userPaddingBottom.setBackgroundColor(model.getLightColor());
                                    }

                                    TextView userDescription = (TextView) userTextColumn.findViewById(R.id.user_description);
                                    if (userDescription != null && userDescription.getText() != null) {
                                        CharSequence userText = userDescription.getText();

                                        // An unmeasured view (width 0) falls back to the bio cell
                                        // width minus two base margins and the separator width.
                                        int width = userDescription.getWidth();
                                        userDescription.setTextColor(model.getDarkColor());

                                        if (width <= 0) {
                                            width = getResources().getDimensionPixelSize(R.dimen.guideHeaderUserBioCellWidth);
                                            width -= getResources().getDimensionPixelSize(R.dimen.marginBase) * 2;
                                            width -= getResources().getDimensionPixelSize(R.dimen.guideHeaderUserBioSeparatorWidth);
                                        }

                                        // The StaticLayout is only used to measure where the text
                                        // breaks into lines at that width, with no extra line
                                        // spacing.
                                        StaticLayout staticLayout = new StaticLayout(userText,
                                                userDescription.getPaint(),
                                                width, Layout.Alignment.ALIGN_NORMAL, 0f, 0f, false);

                                        int adjustedLineCount = 0;
                                        int maxLines = 5;
                                        int lineCount = staticLayout.getLineCount();
                                        int maxLineCount = lineCount - 1;

                                        // Each column holds 5 lines; e.g. 12 lines gives ceil(12 /
                                        // 5) = 3 columns, of which 2 are added here.
                                        adjustedLineCount = (int) (Math.ceil((double) lineCount / (double) maxLines));

                                        // Text beyond the first column's lines spills into extra columns
                                        int columns = adjustedLineCount - 1;
                                        if (columns > 0) {

                                            for (int index = 0; index < columns; ++index) {
                                                int startLine = Math.min(maxLineCount, (index * maxLines) + maxLines);
                                                int endLine = Math.min(maxLineCount, (index * maxLines) + 10 - 1);
                                                int startOffset = staticLayout.getLineStart(startLine);
                                                int endOffset = staticLayout.getLineEnd(endLine);

                                                // Each extra column is inflated with the header
                                                // column layout and colored like the first before
                                                // being appended after the existing children.
                                                View textColumn = getActivity().getLayoutInflater().inflate(R.layout.featured_guide_detail_header_textcolumn, userLayout, false);

                                                if (textColumn != null) {
                                                    TextView description = (TextView) textColumn.findViewById(R.id.user_description);
                                                    if (description != null) {
                                                        description.setText(userText.subSequence(startOffset, endOffset));
                                                        description.setTextColor(model.getDarkColor());
                                                    }

                                                    separatorColumn = textColumn.findViewById(R.id.separator);
                                                    if (separatorColumn != null) {
                                                        separatorColumn.setBackgroundColor(model.getLightColor());
                                                    }

                                                    userLayout.addView(textColumn);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                }

                // The avatar download starts whether or not the owner was found; empty URLs are
                // passed through as they are.
                updateGuideOwnerImage(listView, userImageUrl, userLocalImageUrl);
            }
        }
    }

    private void updateGuideOwnerImage(ListView listView, String url, String localUrl) {
        ImageView image = (ImageView) listView.findViewById(R.id.user_image);
        if (image != null) {
            ImageDownloader.Download download = new ImageDownloader.Download(image, url);
            download.placeholderDrawable = getResources().getDrawable(R.drawable.travelers_circular_avtar_rectangle);
            // The target size is the view's measured size at this moment.
            download.width = image.getMeasuredWidth();
            download.height = image.getMeasuredHeight();
            // Passing null asks whether syncing is enabled without naming a city, which decides if
            // the image may come from the network or only from the local file.
            download.networkAllowed = ContentManager.getInstance().isSyncEnabled(null, false);
            download.roundCornerRadius = getResources().getDimensionPixelSize(R.dimen.avatarMedium);
            download.localFile = localUrl;

            StayApplication.mImageDownloader.download(download);
        }
    }

    /**
     * With favoriteIconOnly only the favorite icon is redrawn; otherwise the map and favorite
     * buttons are both bound to this fragment as click listener.
     */
    protected void updateToolbarActionViews(boolean favoriteIconOnly) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (favoriteIconOnly) {
            ToolbarUtils.updateFavoriteActionButton(toolbar, mToggleFavoriteIcon);
        } else {
            ToolbarUtils.setActionButton(toolbar, R.id.action_map, this, false);
            ToolbarUtils.setActionButton(toolbar, R.id.action_favorited, this, mToggleFavoriteIcon);
        }
    }

    public void onFavoriteButtonClicked() {
        if(ContentManager.getInstance().hasUser()) {
            // The icon flips before StayHandlers handles the change, so the toolbar updates at
            // once.
            mToggleFavoriteIcon = mToggleFavoriteIcon ? false : true;
            updateToolbarActionViews(true);
            StayHandlers.onFavoriteClicked(mCityID, mGuideID);
        } else {
            // Without a user the sign-in prompt opens with request code 0 and no place name.
            StayHandlers.pleaseSignIn(getActivity(), null, 0, "com.solrebex.action.login_signup_favorit_guide");
        }
    }

    protected void showToolTipForFavoriteButton() {
        // Runs only until the hint is recorded as shown, and only for a logged-in user.
        if(!ContentManager.getInstance().getFavoriteHintShown()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if(toolbar != null) {
                if(ContentManager.getInstance().isLoggedIn()) {
                    View drawer_layout = getActivity().findViewById(R.id.drawer_layout);

                    final TextView actionView;
                    // The favorite view comes from the drawer header in drawer hosts and from the
                    // toolbar otherwise; the hint is only recorded when that view exists.
                    if (drawer_layout != null && drawer_layout instanceof DrawerLayout) {
                        actionView = (TextView)drawer_layout.findViewById(R.id.guideheader_favorite);
                    } else {
                        actionView = (TextView)toolbar.findViewById(R.id.action_favorited);
                    }

                    if (actionView != null) {
                        ContentManager.getInstance().setFavoriteHintShown(true);
                    }
                }
            }
        }
    }
}
