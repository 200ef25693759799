/*
 * Shows one place of a city: its photo gallery, description, contact details, a static map, the
 * user's rating, reviews and guide comments, and actions to add the place to a guide, rate it,
 * upload or remove photos and report it. The IDs arrive as fragment arguments and are read in
 * onCreate. onCreateView wires the widgets and registers a local broadcast receiver.
 * onActivityCreated renders from cached content and schedules the map two seconds later.
 * ContentManager broadcasts then trigger either a full updateView or a narrower refresh until
 * onDestroyView unregisters the receiver. updateView fills shared fields such as mImages,
 * mPlaceCategoryID, mSubBrandCode and mCanEdit, which the image, map and toolbar updaters read
 * afterwards, so it must run before them.
 */
package com.solrebex.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolin.mapkit.FIAnnotation;
import com.obnolin.mapkit.FasterMapView;
import com.obnolin.mapkit.GeoPoint;
import com.obnolin.mapkit.Point;
import com.obnolin.mapkit.TapListener;
import com.obnolin.mapkit.dataproviders.FIDataProvider;
import com.solrebex.DeviceUtils;
import com.solrebex.FileUtils;
import com.solrebex.FragmentUtils;
import com.solrebex.IntentUtils;
import com.solrebex.PermissionUtils;
import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.StayDrawerHandler;
import com.solrebex.StayHandlers;
import com.solrebex.StayLocationListener;
import com.solrebex.ToolbarUtils;
import com.solrebex.Utils;
import com.solrebex.activities.ChooseGuideActivity;
import com.solrebex.activities.GalleryActivity;
import com.solrebex.activities.LoginSignupActivity;
import com.solrebex.activities.ReportVenueActivity;
import com.solrebex.adapters.CategoryListAdapter;
import com.solrebex.adapters.GalleryImageAdapter;
import com.solrebex.adapters.PlaceListAdapter;
import com.solrebex.components.CommentsComponent;
import com.solrebex.components.DrawerLayout;
import com.solrebex.components.ReviewsComponent;
import com.solrebex.components.StayMapView;
import com.solrebex.content.ContentManager;
import com.solrebex.editing.EditGuideOperation;
import com.solrebex.editing.EditOperation;
import com.solrebex.editing.EditPlaceOperation;
import com.solrebex.map.StayPOI;
import com.solrebex.models.CategoryModel;
import com.solrebex.models.CityModel;
import com.solrebex.models.CommentRatingModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.ImageModel;
import com.solrebex.models.PlaceModel;
import com.solrebex.models.SubBrandModel;
import com.solrebex.models.UserModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is the callback target for many sources: clicks, map taps, the add-photo dialog,
 * the comments and reviews components, the keyboard done action, location updates, gallery clicks
 * and the permission dialog. Its state lives in instance fields that these callbacks read and
 * write on the main thread.
 */
public class PlaceDetailFragment extends StayFragment implements View.OnClickListener, TapListener,
        AddPhotoDialogFragment.AddPhotoDialogFragmentListener,
        ReviewsComponent.ReviewsListener, CommentsComponent.CommentsListener, TextView.OnEditorActionListener, StayLocationListener.UserLocationListener,
        GalleryImageAdapter.ImageClickListener, GalleryImageAdapter.ImageLongClickListener, PermissionUtils.PermissionUtilsDialogListener {

    /**
     * TAG is also the request tag handed to ContentManager edit calls, and the receiver matches
     * EDITS_SUCCESS broadcasts by it. TAG_ADD_PHOTO does the same for photo uploads and removals,
     * so both kinds of edit report back to this fragment.
     */
    public static final String TAG = "PlaceDetailFragment";
    public static final String TAG_ADD_PHOTO = "PlaceDetailFragmentAddPhoto";
    /**
     * getRating stores these values. updateRatingView reads them back in half-open bands, so 2
     * falls in (1,2], 3 in (2,3], 4 in (3,4] and 5 in (4,5]. RATING_NONE, 0, falls outside every
     * band and is treated as unrated.
     */
    public static final int RATING_NONE = 0;
    public static final int RATING_BAD = 2;
    public static final int RATING_OK = 3;
    public static final int RATING_GOOD = 4;
    public static final int RATING_GREAT = 5;

    /**
     * Request codes checked in onActivityResult. ADD_TO_GUIDE_CODE is started through the root
     * fragment, so its result is expected to be routed back here.
     */
    private static final int ADD_TO_GUIDE_CODE = 1;
    private static final int PLACE_COMMENTS_CODE = 4;
    /**
     * Map scale passed to setScale when the map is first configured in initializeMap.
     */
    private static final double mZoomLevel = 5e-05;
    /**
     * Delay between onActivityCreated and the inflation of the map stub.
     */
    private static final int MAP_INITIALIZE_DELAY_MS = 2000;
    /**
     * Line cap for a long description before the user expands it. updateDescriptionView compares
     * the measured line count against this.
     */
    private static final int COLLAPSED_MAX_LINE_COUNT = 12;
    /**
     * Line cap applied when the user expands the description. Text longer than this stays clipped
     * even when expanded.
     */
    private static final int EXPANDED_MAX_LINE_COUNT = 80;

    /**
     * The city, guide, place and type IDs and the source come from the arguments. mPlaceSourceID
     * is the exception: updateView copies it from the loaded place model.
     */
    private String mCityID = null;
    private String mGuideID = null;
    private String mPlaceID = null;
    private String mPlaceType = null;
    private String mPlaceSource = null;
    private String mPlaceSourceID = null;

    /**
     * Reference point for the distance label and for the movement threshold in
     * onUserLocationChanged.
     */
    private Location mCurrentLocation;
    /**
     * Launch action. When it is one of the add-place actions, onAddPlaceButtonClicked leaves the
     * screen after a successful add.
     */
    private String mAction = null;

    /**
     * Becomes true in addToGuide, or through a lookup for non-Stay places. Once true, updateView
     * shows the captured short description instead of the editable fields.
     */
    private boolean mPlaceAddedToMyGuide = false;

    /**
     * updateDescriptionView does its measuring only while this is false. onMapClicked resets it to
     * false.
     */
    private boolean mPlaceDescriptionUpdated = false;

    /**
     * Text the user typed as a short description for a non-Stay place.
     * showAdditionalEditableFields captures it when the fields are hidden, and addToGuide prefers
     * it over the place's own description.
     */
    private String mPlaceShortDescription = null;

    /**
     * Result of the last add or create call made in addToGuide. The getEditOperation helpers read
     * it to find the guide and place IDs that the edit produced.
     */
    private EditOperation mEditOperation = null;
    /**
     * Set by uploadPlaceImage so that the rebuilt gallery jumps to the newly added photo.
     */
    private boolean mSlideToLastImage = false;
	/**
	 * Set to true in updateView when a Place-type item sits in the current guide and its owner
	 * belongs to that guide. It gates the toolbar edit action, the tablet edit button and the edit
	 * click.
	 */
	private boolean mCanEdit = false;

    /**
     * The keys used here are the same ones onCreate and onSaveInstanceState use. The Bundle size
     * is only an initial capacity and six entries are stored. Any argument may be null, and the
     * rest of the class checks each ID before use.
     */
    public static final PlaceDetailFragment newInstance(String cityID, String guideID, String placeID, String placeType, String action, String placeSource) {
        PlaceDetailFragment fragment = new PlaceDetailFragment();
        Bundle args = new Bundle(7);
        args.putString("com.solrebex.city_id", cityID);
        args.putString("com.solrebex.guide_id", guideID);
        args.putString("com.solrebex.place_id", placeID);
        args.putString("com.solrebex.place_type", placeType);
        args.putString("com.solrebex.place_action", action);
        args.putString("com.solrebex.place_source", placeSource);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Asks the shared location listener for its medium request level while this fragment is
     * registered.
     */
    @Override
    public int preferredLocationRequest() {
        return StayLocationListener.MEDIUM;
    }

    /**
     * Copied from the loaded place in updateView. It stays true until a place loads, so the
     * editable fields for non-Stay places only appear after the data arrives.
     */
    boolean mIsStayPlace = true;

    /**
     * Kept as fields so onDestroyView can unregister the same receiver from the same manager.
     */
    BroadcastReceiver mBroadcastReceiver = null;
    LocalBroadcastManager mBroadcastManager = null;

    /**
     * Runs on every onCreateView and listens for twelve ContentManager actions. Each broadcast is
     * routed to the smallest refresh that covers it. onDestroyView is the matching unregister,
     * which keeps exactly one registration per view.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrebex.content.PLACE_CHANGED");
        filter.addAction("com.solrebex.content.EDITS_SUCCESS");
        filter.addAction("com.solrebex.content.EDITS_FAILED");

        filter.addAction("com.solrebex.content.GUIDE_CHANGED");
        filter.addAction("com.solrebex.content.RATING_CHANGED");
        filter.addAction("com.solrebex.content.PLACE_FETCHING");
        filter.addAction("com.solrebex.content.PLACE_FAILED");
        filter.addAction("com.solrebex.content.GUIDE_FETCHING");
        filter.addAction("com.solrebex.content.GUIDE_FAILED");
        filter.addAction("com.solrebex.content.USER_CHANGED");
        filter.addAction("com.solrebex.content.CATEGORIES_CHANGED");
        filter.addAction("com.solrebex.content.CATEGORIES_FAILED");
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The ID falls back to a non-null string, so every equals call below is made on a
                // non-null value.
                String id = Utils.getStringExtra(intent, "com.solrebex.content.ID", "");
                // A place change matters only for this place. A user change, whatever its ID, can
                // alter login-dependent parts, so it forces a full redraw.
                if (("com.solrebex.content.PLACE_CHANGED".equals(action) && id.equals(mPlaceID)) || "com.solrebex.content.USER_CHANGED".equals(action)) {
                    updateView();
                    PlaceDetailFragment.this.hideProgress();
                } else if ("com.solrebex.content.GUIDE_CHANGED".equals(action)) {
                    if (id.equals(mGuideID)) {
                        updateView();
                        PlaceDetailFragment.this.hideProgress();
                    } else {
                        updateAddToGuideButton();
                    }
                } else if ("com.solrebex.content.EDITS_SUCCESS".equals(action) && (id.equals(TAG) || id.equals(TAG_ADD_PHOTO))) {
                    handleContentEditsSuccess();
                } else if ("com.solrebex.content.RATING_CHANGED".equals(action)) {
                    PlaceDetailFragment.this.hideProgress();
                    updateReviews();
                } else if ("com.solrebex.content.PLACE_FETCHING".equals(action)) {
                    PlaceDetailFragment.this.showProgress();
                } else if ("com.solrebex.content.PLACE_FAILED".equals(action)) {
                    PlaceDetailFragment.this.hideProgress();
                } else if ("com.solrebex.content.GUIDE_FETCHING".equals(action) && id.equals(mGuideID)) {
                    PlaceDetailFragment.this.showProgress();
                } else if ("com.solrebex.content.GUIDE_FAILED".equals(action) && id.equals(mGuideID)) {
                    PlaceDetailFragment.this.hideProgress();
                } else if ("com.solrebex.content.CATEGORIES_CHANGED".equals(action)) {
                    if (mDelayedShowCategoryDialog) {
                        showCategoriesDialog();
                    }
                    mDelayedShowCategoryDialog = false;
                } else if ("com.solrebex.content.CATEGORIES_FAILED".equals(action)) {
                    mDelayedShowCategoryDialog = false;
                } else if ("com.solrebex.content.EDITS_FAILED".equals(action)) {
                    mPlaceAddedWaitingForSync = false;
                }
            }
        };
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Both edit kinds lead to the same refresh, because a finished add can change the button's
     * added or all-guides state. The class check is exact, so a subclass of either operation, or a
     * null operation, does nothing.
     */
    protected void handleContentEditsSuccess() {
        if (mEditOperation != null) {
            if (mEditOperation.getClass() == EditPlaceOperation.class) {
                updateAddToGuideButton();
            } else if (mEditOperation.getClass() == EditGuideOperation.class) {
                updateAddToGuideButton();
            }
        }
    }

    /**
     * Arguments take priority. Saved state only fills IDs that the arguments left null, and the
     * place source has no saved-state fallback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAction = getArguments().getString("com.solrebex.place_action");
        mPlaceID = getArguments().getString("com.solrebex.place_id");
        mPlaceType = getArguments().getString("com.solrebex.place_type");
        mGuideID = getArguments().getString("com.solrebex.guide_id");
        mCityID = getArguments().getString("com.solrebex.city_id");
        mPlaceSource = getArguments().getString("com.solrebex.place_source");

        // Seeds the location so that the first updateView can show a distance before any location
        // update arrives.
        mCurrentLocation = Utils.getLastKnownLocation(getActivity());

        if (savedInstanceState != null) {
            if (mAction == null) {
                mAction = savedInstanceState.getString("com.solrebex.place_action");
            }
            if (mCityID == null) {
                mCityID = savedInstanceState.getString("com.solrebex.city_id");
            }
            if (mGuideID == null) {
                mGuideID = savedInstanceState.getString("com.solrebex.guide_id");
            }
            if (mPlaceID == null) {
                mPlaceID = savedInstanceState.getString("com.solrebex.place_id");
            }
            if (mPlaceType == null) {
                mPlaceType = savedInstanceState.getString("com.solrebex.place_type");
            }
        }
    }

    // the component's more button is shown only when showMoreButton is false
    private void initializeCommentsComponent(View fragmentView, int travelersCommentView,
                                             boolean isEditable, boolean showMoreButton, boolean showHeading) {
        boolean moreCommentsVisibility = true;

        CommentsComponent commentsComponent = (CommentsComponent) fragmentView.findViewById(travelersCommentView);

        if (commentsComponent != null) {
            // Both components start hidden. updateView and updateReviews show them later, once
            // there is data and the user has the right role.
            commentsComponent.init(mCityID, 3);
            commentsComponent.setCommentsListener(this);
            commentsComponent.showComponent(false);
            // The flag is passed negated. onCreateView's false for comments yields
            // setEditable(true), and true for reviews yields setEditable(false).
            commentsComponent.setEditable(!isEditable);
            commentsComponent.showMoreButton(showMoreButton ? false : moreCommentsVisibility, null);
            commentsComponent.setHeading(showHeading, null);
        }
    }

    /**
     * Same setup as the comments component, but for reviews. onCreateView passes showMoreButton
     * true and showHeading false, so the reviews list gets neither a more button nor a heading.
     */
    private void initializeReviewsComponent(View fragmentView, int travelersCommentView,
                                            boolean isEditable, boolean showMoreButton, boolean showHeading) {
        boolean moreCommentsVisibility = true;

        ReviewsComponent reviewsComponent = (ReviewsComponent) fragmentView.findViewById(travelersCommentView);

        if (reviewsComponent != null) {
            reviewsComponent.init(mCityID, 3);
            reviewsComponent.setReviewsListener(this);
            reviewsComponent.showComponent(false);
            reviewsComponent.setEditable(!isEditable);
            reviewsComponent.showMoreButton(showMoreButton ? false : moreCommentsVisibility, null);
            reviewsComponent.setHeading(showHeading, null);
        }
    }

    /**
     * The view is built empty and wired up here. Its content is filled later by updateView from
     * onActivityCreated and from broadcasts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.place_fragment, container, false);

        initializeCommentsComponent(fragmentView, R.id.travelers_comment, false, false, true);
        initializeReviewsComponent(fragmentView, R.id.trusted_travelers_review, true, true, false);

        // Ten IDs share this fragment as click listener, and onClick dispatches on the view ID.
        // Contact rows, the report button and the category pickers get their listeners later, when
        // they have content.
        int[] buttonsToRegister = new int[]{
                R.id.venue_add_place_button,
                R.id.venue_view_guide_button,
                R.id.venue_rate_place_button,
                R.id.venue_detail_description,
                R.id.venue_description_layout,
                R.id.venue_description_expansion_image,
                R.id.venue_add_photo_button,
                R.id.rating_current,
                R.id.rate_place_done,
                R.id.edit_custom_place
        };

        Utils.registerOnClickListeners(buttonsToRegister, fragmentView, this);

        if (fragmentView != null) {
            // The keyboard's done action on the remarks field saves the rating through
            // onEditorAction.
            EditText ratingCommentEdit = (EditText) fragmentView.findViewById(R.id.rate_place_text);
            if (ratingCommentEdit != null) {
                ratingCommentEdit.setOnEditorActionListener(this);
            }

        }

        // Registered here and released in onDestroyView, so broadcasts only reach a fragment that
        // has a view.
        registerReceiver();

        // Ratings are fetched only for numeric place IDs that have a city and a type and carry no
        // external source. For example, "1234" with an empty source is fetched, while "abc", or
        // any ID with a non-blank source, is not.
        if (mCityID != null && mPlaceID != null && FileUtils.isNumeric(mPlaceID) && mPlaceType != null && (mPlaceSource == null || mPlaceSource.trim().length() == 0)) {
            ContentManager.getInstance().fetchRatingsForPlace(mCityID, mPlaceID, mPlaceType, "all");
        }
        // A logged-in user who reaches this screen has any pending suggested-venue or
        // sign-up-with-venue state cleared, so it is not applied again.
        if (ContentManager.getInstance().isLoggedIn()
                && (ContentManager.getInstance().hasSuggestedBrandVenue() || ContentManager.getInstance().hasSignUpWithSuggestedVenue())) {
            ContentManager.getInstance().setSignUpWithSuggestedVenue(false);
            ContentManager.getInstance().setSuggestedBrandVenue(null, null);
        }
        // The fourth argument is true on phones and false on tablets.
        if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
            Toolbar toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);
            ToolbarUtils.handleToolbarOnCreate((AppCompatActivity) getActivity(), null, toolbar, !DeviceUtils.isTablet(getActivity()), false);
        }
        return fragmentView;
    }

    /**
     * Called at the end of updateView, so the edit action reflects the mCanEdit value just
     * computed. Share is always offered.
     */
    private void updateToolbarActionViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            ToolbarUtils.setActionButton(toolbar, R.id.action_share, this, false);

            if (mCanEdit) {
                ToolbarUtils.setActionButton(toolbar, R.id.action_edit, this, false);
            }
        }
    }

    /**
     * Clears the image cache and renders from whatever is cached locally. A place that is missing
     * is then fetched, and it arrives later through the PLACE_CHANGED broadcast.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        StayApplication.mImageDownloader.clearCache();

        updateView();

        // fetch the place if it is not available locally
        if (mPlaceID != null && mPlaceType != null) {
            // A null result means the place is not in the local store yet, which triggers the
            // network fetch.
            PlaceModel place = ContentManager.getInstance().getPlaceBlocking(mCityID, mPlaceID);
            if (place == null) {
                ContentManager.getInstance().fetchCityPlace(mCityID, mPlaceID, mPlaceType);
            }
        }

        // The user's guides for this city decide the add-to-guide button state and the guide
        // choice, so they are requested up front.
        ContentManager.getInstance().ensureAllCityUserGuidesFetched(mCityID);
        // initialize the map after a delay
        Handler handler = new Handler();
        // The map is configured two seconds after the screen appears. initializeMap rechecks the
        // activity state because the fragment may have gone in the meantime.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initializeMap();
            }
        }, MAP_INITIALIZE_DELAY_MS);
    }

    /**
     * Unregistering here stops broadcasts from calling updateView on views that are being torn
     * down. The map is paused and pending tracking events are flushed before the base class
     * destroys the view.
     */
    @Override
    public void onDestroyView() {
        if (mBroadcastManager != null) {
            mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        }

        StayMapView map = (StayMapView) findViewById(R.id.map);
        if (map != null) {
            map.onPause();
        }

        Tracker.flush();

        super.onDestroyView();
    }

    /**
     * Location updates reach this fragment only between onResume and onPause. A thanks dialog
     * queued by uploadPlaceImage during onActivityResult is shown here, once the fragment is
     * resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((StayApplication) getActivity().getApplication()).addToLocationListener(this);

        StayMapView map = (StayMapView) findViewById(R.id.map);
        if (map != null) {
            map.onResume();
        }
        if (mShowThanksDialog) {
            showThanksDialog();
        }
    }

    /**
     * The map pauses before the base onPause, and the location listener is removed after it, which
     * mirrors onResume.
     */
    @Override
    public void onPause() {
        StayMapView map = (StayMapView) findViewById(R.id.map);
        if (map != null) {
            map.onPause();
        }

        super.onPause();
        ((StayApplication) getActivity().getApplication()).removeFromLocationListener(this);
    }

    /**
     * Saves five IDs that onCreate restores when the arguments lack them. The place source is not
     * saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("com.solrebex.place_action", mAction);
        outState.putString("com.solrebex.city_id", mCityID);
        outState.putString("com.solrebex.guide_id", mGuideID);
        outState.putString("com.solrebex.place_id", mPlaceID);
        outState.putString("com.solrebex.place_type", mPlaceType);
    }

    /**
     * Needs both the place ID and the type. An empty review list keeps the component hidden, and
     * the "all" key matches the one used by the fetch in onCreateView.
     */
    public void updateReviews() {
        if (mPlaceID == null || mPlaceType == null) {
            return;
        }

        ReviewsComponent reviewsComponent = (ReviewsComponent) findViewById(R.id.trusted_travelers_review);
        if (reviewsComponent != null) {
            List<CommentRatingModel> ratings = ContentManager.getInstance().getReviewsForPlace(mPlaceID, mPlaceType, "all");
            if (!ratings.isEmpty()) {
                reviewsComponent.setAdapter(ratings);
            } else {
                reviewsComponent.showComponent(false);
            }
        }
    }

    /**
     * Comments exist only for places within a non-featured guide. A null guide or a featured guide
     * leaves the component untouched, and updateView decides whether it is visible.
     */
    public void updateComments() {
        if (mPlaceID == null || mGuideID == null) {
            return;
        }

        CommentsComponent commentsComponent = (CommentsComponent) findViewById(R.id.travelers_comment);
        if (commentsComponent != null) {
            GuideModel guide = ContentManager.getInstance().getAnyGuide(mGuideID);
            if (guide != null && !guide.getFeatured()) {
                commentsComponent.setAdapter(ContentManager.getInstance().getCommentsForPlace(mPlaceID));
            }
        }
    }

    /**
     * These helpers return "" for a null place so initializeMap can call them before the place is
     * cached. "" then fails Double.parseDouble in updateMap, which skips the map marker.
     */
    private String getHeaderTitle(PlaceModel place) {
        return place != null ? place.getName() : "";
    }

    private String getTagline(PlaceModel place) {
        return place != null ? place.getTagline() : "";
    }

    private String getPlaceType(PlaceModel place) {
        return place != null ? place.getType() : "";
    }

    private String getLatitude(PlaceModel place) {
        return place != null ? place.getLatitude() : "";
    }

    private String getLongitude(PlaceModel place) {
        return place != null ? place.getLongitude() : "";
    }

    /**
     * Kept for the thanks dialog, the comments heading and the toolbar title after updateView has
     * run.
     */
    private String mPlaceTitle = null;

    /**
     * Rebuilds the whole screen from the locally cached place. It first reads the fields, then
     * takes either the logged-out or the logged-in branch, then fills the images, description,
     * distance, contact rows, map, report button and toolbar. It is called on creation, on most
     * broadcasts, after comments return and when the user moves.
     */
    private void updateView() {
        // These defaults stand in when no place is cached. A rating of "0" falls outside every
        // band, so the rating summary stays hidden.
        String userRating = "0";
        String userRemarks = "";
        String imageURL = "";
        String tagline = "";
        String description = "";
        String latitude = "";
        String longitude = "";
        Map<String, String> details = new HashMap<>();
        String address = "";
        String phone = "";
        String email = "";
        String website = "";
        String publicURL = "";
        String placeType = "";
        String placeCategory = "";
        String placeOwnerID = "";

        boolean isHighlight = false;
        boolean isLandmark = false;
        boolean isRecommended = false;

        if (mPlaceID != null) {
            PlaceModel place = ContentManager.getInstance().getPlaceBlocking(mCityID, mPlaceID);

            if (place != null) {
                userRating = place.getUserRating();
                userRemarks = place.getUserRemarks();
                mPlaceTitle = getHeaderTitle(place);
                // mImages is replaced on each redraw with the images listed by the place's image
                // IDs.
                mImages = ContentManager.getInstance().getImages(place.getImageIDs());
                imageURL = place.getImage();
                tagline = getTagline(place);
                description = place.getLongDescription().trim();
                latitude = getLatitude(place);
                longitude = getLongitude(place);
                details = place.getDetailSections();
                address = place.getAddress();
                phone = place.getPhone();
                email = place.getEmail();
                website = place.getWebsite();
                publicURL = place.getPublicUrl();
                mPlaceCategoryID = place.getCategoryID();
                placeCategory = place.getCategory();
                placeType = getPlaceType(place);
                mPlaceSourceID = place.getSourceID();
                placeOwnerID = place.getOwnerID();

                isHighlight = place.getIsHighlight();
                isLandmark = place.getIsLandmark();
                isRecommended = place.getIsRecommended();
                mSubBrandCode = place.getBrandCode();
                mIsStayPlace = place.isStayPlace();

            }
        }

        // When the place has no gallery images but has a main image URL, that single image is
        // shown so the gallery is not empty.
        if (mImages.size() <= 0 && imageURL != null && imageURL.length() > 0) {
            mImages.add(new ImageModel(mCityID, imageURL, null, null, null, 0, null));
        }

        // Logged-out users get only the button, the title and the badge. The comments, rating,
        // editable fields and photo button are left as inflated.
        if (!ContentManager.getInstance().isLoggedIn()) {
            updateAddToGuideButton();
            updateTitle(mPlaceTitle);
            updateBadge(isHighlight, isLandmark, isRecommended);
        } else {
            updateComments();
            updateAddToGuideButton();
            updateTitle(mPlaceTitle);
            updateBadge(isHighlight, isLandmark, isRecommended);
            // The comments component becomes visible only to the guide's owner or travelers, and
            // only when the place belongs to this non-featured guide. Editing is allowed when a
            // Place-type item's owner also belongs to the guide.
            GuideModel guide = ContentManager.getInstance().getAnyGuide(mGuideID);
            if (guide != null && !guide.getFeatured() && guide.hasPlaceID(mPlaceID)) {
                CommentsComponent commentsComponent = (CommentsComponent) findViewById(R.id.travelers_comment);
                if (commentsComponent != null) {
                    commentsComponent.showComponent(guide.isOwnerOrTraveler(ContentManager.getInstance().getUserID()));
                }
                if ("Place".equals(placeType)
                        && guide.isOwnerOrTraveler(placeOwnerID)) {
                    mCanEdit = true;
                }
            } else {
                CommentsComponent commentsComponent = (CommentsComponent) findViewById(R.id.travelers_comment);
                if (commentsComponent != null) {
                    commentsComponent.showComponent(false);
                }
                // Non-Stay places cannot be rated or given photos here, so that row is hidden.
                // Whether the place is already in one of the user's guides is looked up only once,
                // and only when no guide was given.
                if (!mIsStayPlace) {
                    View ratePhotoPlaceView = findViewById(R.id.venue_rate_photo_root);
                    if (ratePhotoPlaceView != null) {
                        ratePhotoPlaceView.setVisibility(View.GONE);
                    }

                    if (!mPlaceAddedToMyGuide && mGuideID == null) {
                        mPlaceAddedToMyGuide = ContentManager.getInstance().isPlaceAddedToAnyUserGuide(
                                EditGuideOperation.toTypePlaceID(mPlaceType, mPlaceID));
                    }
                    // If the place is already added, the user's short description replaces the
                    // place description. If the place has no description, the title and category
                    // fields are shown prefilled for editing. Otherwise the fields stay hidden.
                    if (mPlaceAddedToMyGuide) {
                        if (mPlaceShortDescription != null) {
                            description = mPlaceShortDescription;
                        }
                        updateAddToGuideButton();
                    } else if (description.length() == 0) {
                        showAdditionalEditableFields(true);
                        EditText editedTitle = (EditText) findViewById(R.id.edited_title);
                        if (editedTitle != null && mPlaceTitle != null) {
                            editedTitle.setText(mPlaceTitle);
                        }
                        EditText category = (EditText) findViewById(R.id.add_place_category);
                        ImageView catIconView = (ImageView) findViewById(R.id.category_icon);
                        if (category != null && catIconView != null) {
                            category.setText(placeCategory);
                            catIconView.setImageResource(CategoryListAdapter.getCategoryResId(mPlaceCategoryID));
                        }
                    } else if (description.length() > 0) {
                        showAdditionalEditableFields(false);
                    }
                } else {
                    showAdditionalEditableFields(false);
                }
            }
            // Prefills the remarks editor with the user's saved remarks, so reopening the editor
            // shows what was saved.
            EditText ratePlaceEdit = (EditText) findViewById(R.id.rate_place_text);
            if (ratePlaceEdit != null) {
                ratePlaceEdit.setText(userRemarks);
            }
            updateRatingView(userRating, userRemarks);
            updateEditPlaceButton();
            // Photo uploads are disabled for types other than Venue and Place. Nothing here
            // enables the button again.
            if (!canUploadPhoto()) {
                Button addPhotoButton = (Button) findViewById(R.id.venue_add_photo_button);
                if (addPhotoButton != null) {
                    addPhotoButton.setEnabled(false);
                }
            }
        }

        // Runs for both login states, so the heading always names the current title.
        CommentsComponent commentsComponent = (CommentsComponent) findViewById(R.id.travelers_comment);
        if (commentsComponent != null) {
            commentsComponent.setHeading(true, getString(R.string.comment_heading_text, mPlaceTitle));
        }

        updateBrandImage();
        updatePlaceImages();

        // An empty or blank description is replaced by a placeholder string. As a result, the
        // description layout is not hidden for lack of text.
        if (description == null || description.trim().isEmpty()) {
            description = getResources().getString(R.string.venue_empty_description);
        }
        // The tagline is shown as plain text and the description is rendered as HTML.
        // updateDescriptionView must come after both, because it measures the text that was just
        // set.
        updateTextViewPlain(R.id.venue_detail_tagline, tagline, true);
        updateTextViewHTML(R.id.venue_detail_description, description, true);
        updateDescriptionView();

        // Re-reads the last known location so the distance reflects the latest fix even without an
        // update callback.
        mCurrentLocation = Utils.getLastKnownLocation(getActivity());

        // A distance is shown only when both coordinates parse and a location is known. An empty
        // latitude, for example, throws NumberFormatException, which leaves latLonOK false and
        // hides the label.
        TextView distanceView = (TextView) findViewById(R.id.venue_detail_distance);
        if (distanceView != null) {
            double lat = 0;
            double lon = 0;
            boolean latLonOK = false;

            try {
                lat = Double.parseDouble(latitude);
                lon = Double.parseDouble(longitude);
                latLonOK = true; // safely parsed the latitude and longitude.
            } catch (NumberFormatException e) {
            }

            if (latLonOK && mCurrentLocation != null) {
                double distance = Utils.getDistance(mCurrentLocation.getLatitude(),
                        mCurrentLocation.getLongitude(),
                        lat,
                        lon);
                distanceView.setText(Utils.mergeIconFontAndText(getResources().getString(R.string.ic_location_distance), Utils.formatDistance(distance, getActivity())));
                distanceView.setVisibility(View.VISIBLE);
            } else {
                distanceView.setVisibility(View.GONE);
            }
        }

        if (website != null) {
            if (website.toLowerCase().startsWith("http://")) {
                website = website.substring("http://".length());
            } else if (website.toLowerCase().startsWith("https://")) {
                website = website.substring("https://".length());
            }
        }

        updateMap(latitude, longitude, mPlaceTitle, tagline, placeType);
        updateTextViewHTML(R.id.venue_detail_address_textview, R.string.venue_detail_address, address, true, true);
        // Opening hours come from the "Open Hours" detail section and are not clickable. A missing
        // key yields null, which hides the row.
        updateTextViewHTML(R.id.venue_detail_openinghours, R.string.venue_detail_openinghours, details.get("Open Hours"), false, true);
        updateTextViewHTML(R.id.venue_detail_phone, R.string.venue_detail_phone, phone, true, true);
        updateTextViewHTML(R.id.venue_detail_email, R.string.venue_detail_email, email, true, true);
        updateTextViewHTML(R.id.venue_detail_website, R.string.venue_detail_website, website, true, true);
        // Must follow the row updates. It adds vertical padding only when at least one of these
        // rows has content.
        updateContactDetailPadding(details.get("Open Hours"), phone, email, website);
        Button report = (Button) findViewById(R.id.venue_detail_reportvenue);
        View reportLayout = findViewById(R.id.venue_detail_reportvenue_layout);
        if (report != null && reportLayout != null) {
            // Reporting is offered only for a place with an ID and a non-empty public URL.
            if (mPlaceID != null && publicURL.length() > 0) {
                reportLayout.setVisibility(View.VISIBLE);
                report.setText(Utils.html(getString(R.string.venue_detail_reportvenue)));
                report.setOnClickListener(this);
            } else {
                reportLayout.setVisibility(View.GONE);
            }
        }
        ToolbarUtils.updateTitleText(getActivity(), mPlaceTitle);
        updateToolbarActionViews();
    }

    /**
     * Pads the contact block above and below when opening hours, phone, email or website hold
     * non-blank text. It never removes the padding. Phone, email and website are dereferenced
     * without null checks, so callers pass non-null strings.
     */
    private void updateContactDetailPadding(String openingHours, String phone, String email, String website) {
        if (((openingHours != null && openingHours.trim().length() > 0) || phone.trim().length() > 0 || email.trim().length() > 0 || website.trim().length() > 0)) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.place_contact_detail_id);
            if (layout != null) {
                int TBPadding = getResources().getDimensionPixelSize(R.dimen.marginBaseDouble);
                layout.setPadding(layout.getPaddingLeft(), TBPadding, layout.getPaddingRight(), TBPadding);
            }
        }
    }

    /**
     * The edit button is shown only on tablets and only when editing is allowed. On phones,
     * editing goes through the toolbar action instead.
     */
    private void updateEditPlaceButton() {
        View view = findViewById(R.id.edit_custom_place);
        if (view != null) {
            view.setVisibility(mCanEdit && DeviceUtils.isTablet(getActivity()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The point of interest is set only when both coordinates parse, and its flag comes from
     * calculatePlaceFlag. The position is set from the raw strings in every case. Without a map
     * view, which is the case until initializeMap inflates it, nothing happens.
     */
    private void updateMap(String latitude, String longitude, String headerTitle, String tagline, String placeType) {
        StayMapView map = (StayMapView) findViewById(R.id.map);
        if (map != null) {
        	try {
        		double lat = Double.parseDouble(latitude);
        		double lon = Double.parseDouble(longitude);
        		map.setPOI(new StayPOI(new GeoPoint(lat, lon), headerTitle,
        				tagline, mPlaceID, mPlaceCategoryID, placeType, PlaceDetailFragment.calculatePlaceFlag(mPlaceID, mGuideID, mCityID), mSubBrandCode));
        	} catch (NumberFormatException e) {
        	}
        	map.setPosition(latitude, longitude, false);
        }
    }

    /**
     * Maps a stored rating string to the matching radio button and opinion text. For example,
     * "3.5" lands in (3,4] and shows "good". "1" or "0" hides the editor and summary and enables
     * the button for Stay places only. A non-numeric string throws NumberFormatException, which is
     * caught and leaves the view unchanged.
     */
    private void updateRatingView(String userRating, String userRemarks) {
        Button ratingButton = (Button) findViewById(R.id.venue_rate_place_button);
        TextView ratingOpinion = (TextView) findViewById(R.id.rating_opinion);
        try {
            if (ratingOpinion != null && ratingButton != null) {
                float rating = Float.parseFloat(userRating);

                if (rating > 1 && rating <= 5) {
                    showRatingSummary();

                    RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rate_place);
                    if (radioGroup != null) {
                        radioGroup.clearCheck();
                    }

                    String ratingOpinionString = "";
                    if (rating > 1 && rating <= 2) {
                        ratingOpinionString = getString(R.string.rating_bad);
                        radioGroup.check(R.id.rate_place_bad);
                    } else if (rating > 2 && rating <= 3) {
                        ratingOpinionString = getString(R.string.rating_ok);
                        radioGroup.check(R.id.rate_place_ok);
                    } else if (rating > 3 && rating <= 4) {
                        ratingOpinionString = getString(R.string.rating_good);
                        radioGroup.check(R.id.rate_place_good);
                    } else if (rating > 4 && rating <= 5) {
                        ratingOpinionString = getString(R.string.rating_great);
                        radioGroup.check(R.id.rate_place_great);
                    }

                    // user rating and their comment in HTML format.
                    int ratingFontColor = getResources().getColor(R.color.black01);
                    String opinionText;
                    if ((userRemarks == null || userRemarks.trim().length() == 0)) {
                        opinionText = getString(R.string.venue_detail_add_comment);
                        ratingFontColor = getResources().getColor(R.color.blue);
                    } else {
                        opinionText = "\"" + userRemarks + "\"";
                    }

                    ratingOpinion.setText(Html.fromHtml(getString(R.string.venue_detail_opinion, ratingOpinionString, ratingFontColor, opinionText)));
                    // Once a rating exists, the rate button is disabled. The user edits the rating
                    // by tapping the summary, which opens the editor through onClick.
                    ratingButton.setEnabled(false);
                } else {
                    hideRatingEditorAndSummary();
                    ratingButton.setEnabled(mIsStayPlace);
                }
            }
        } catch (NumberFormatException e) {

        }
    }

    /**
     * Shared by updateView, which fills it, updatePlaceImages, which shows it, and
     * onActivityResult, which appends new uploads to it.
     */
    List<ImageModel> mImages = new ArrayList<>();
    /**
     * The category ID is read for icons and by addToGuide, and onCategorySelected overwrites it
     * with the user's choice.
     */
    private String mPlaceCategoryID = ""; // init to non-null
    private String mSubBrandCode = null;

    /**
     * Builds a new gallery adapter on every call. Tapping opens the full gallery only when there
     * is more than one image, while a long press always offers removal checks. Without images, the
     * large category icon is shown on a blue background instead.
     */
    private void updatePlaceImages() {
        ViewPager placeImageLayout = (ViewPager) findViewById(R.id.place_image_layout);
        ImageView categoryIcon = (ImageView) findViewById(R.id.categoryIconView);

        if (placeImageLayout != null && categoryIcon != null) {
            if (mImages != null && mImages.size() > 0) {
                boolean imageSyncEnabled = ContentManager.getInstance().isSyncEnabled(mCityID, false);
                GalleryImageAdapter galleryImageAdapter = new GalleryImageAdapter(getActivity(), mImages, placeImageLayout, 0, mCityID, imageSyncEnabled, false, R.drawable.placeholder_placedetail, true);
                if (galleryImageAdapter.getCount() > 1) {
                    galleryImageAdapter.setImageClickListener(this);
                }
                galleryImageAdapter.setImageLongClickListener(this);
                placeImageLayout.setAdapter(galleryImageAdapter);
                placeImageLayout.setVisibility(View.VISIBLE);

                if (mSlideToLastImage) {
                    // After an upload, the gallery moves to its end so that the photo just
                    // appended is in view.
                    galleryImageAdapter.setCurrentImage(galleryImageAdapter.getCount());
                }

                categoryIcon.setVisibility(View.GONE);
            } else {
                categoryIcon.setBackgroundColor(getResources().getColor(R.color.blue));
                categoryIcon.setImageResource(PlaceListAdapter.getBigCategoryResId(mPlaceCategoryID));
                categoryIcon.setScaleType(ImageView.ScaleType.CENTER);
                categoryIcon.setVisibility(View.VISIBLE);
                placeImageLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a sub-brand banner downloaded to display width when the place has a brand code and the
     * brand has a banner. With no code, both views are hidden. With a code but no banner, their
     * visibility is left as it was.
     */
    private void updateBrandImage() {
        ImageView partnerImageView = (ImageView) findViewById(R.id.partner_image);
        View partnerImageHolder = findViewById(R.id.partner_image_holder);
        if (partnerImageView != null && partnerImageHolder != null) {
            if (mSubBrandCode != null && mSubBrandCode.trim().length() > 0) {
                Log.e(TAG, " BrandCode :" + mSubBrandCode);
                SubBrandModel subBrand = ContentManager.getInstance().getSubBrand(mSubBrandCode);
                if (subBrand != null && subBrand.hasBanner()) {
                    String localFile = subBrand.toLocalFile(subBrand.getBanner());
                    boolean imageSyncEnabled = ContentManager.getInstance().isSyncEnabled(mCityID, false);
                    int imageWidth = Utils.displayWidth(getActivity());
                    StayApplication.mImageDownloader.download(subBrand.getBanner(), partnerImageView,
                            false, R.drawable.image_placeholder, 0, localFile,
                            imageWidth, -1, imageSyncEnabled, false);

                    partnerImageView.setVisibility(View.VISIBLE);
                    partnerImageHolder.setVisibility(View.VISIBLE);
                }
            } else {
                partnerImageView.setVisibility(View.GONE);
                partnerImageHolder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Measures the description with a StaticLayout at the view's width to decide whether it needs
     * collapsing. This works before the view is laid out because of the width fallback below.
     */
    private void updateDescriptionView() {
        if (!mPlaceDescriptionUpdated) {
            TextView venueDetailDescription = (TextView) findViewById(R.id.venue_detail_description);

            if (venueDetailDescription != null) {
                CharSequence fullText = venueDetailDescription.getText();
                View venueDetailDescriptionView = findViewById(R.id.venue_description_layout);
                if (venueDetailDescriptionView != null) {
                    if (fullText != null && fullText.length() == 0) {
                        venueDetailDescriptionView.setVisibility(View.GONE);
                    } else {
                        venueDetailDescriptionView.setVisibility(View.VISIBLE);
                        mPlaceDescriptionUpdated = false;
                    }
                }

                int descriptionWidth = venueDetailDescription.getWidth();
                if (descriptionWidth == 0) {
                    // the screen hasn't been rendered yet so there's no width
                    // but we can easily guess what it is :)
                    int columnFullWidth = getResources().getDimensionPixelSize(R.dimen.placeDetailViewWidth);
                    int mediumMargin = getResources().getDimensionPixelSize(R.dimen.marginBase);
                    // For example, a column of 360 px with 16 px margins gives 360 - 32 = 328 px
                    // as the measuring width.
                    descriptionWidth = columnFullWidth - (mediumMargin * 2);
                }

                if (fullText != null) {
                    StaticLayout staticLayout = new StaticLayout(fullText, venueDetailDescription.getPaint(),
                            descriptionWidth, Layout.Alignment.ALIGN_NORMAL, 0, 0, false);
                    int lines = staticLayout.getLineCount();
                    final int collapsedMaxLineCount = COLLAPSED_MAX_LINE_COUNT;
                    View venueDescriptionExpansionImage = findViewById(R.id.venue_description_expansion_image);
                    // Twelve or fewer lines hide the expand arrow. Thirteen or more cap the view
                    // at twelve lines and show the arrow, unless the view's tag marks it as
                    // expanded.
                    if (lines <= collapsedMaxLineCount || fullText.length() == 0) {
                        if (venueDescriptionExpansionImage != null) {
                            venueDescriptionExpansionImage.setVisibility(View.GONE);
                        }
                    } else {
                        // enable expansion by tapping on image or text
                        if (lines > collapsedMaxLineCount) {
                            // An expanded description stays expanded when the view is redrawn.
                            if (!Boolean.TRUE.equals(venueDetailDescription.getTag(R.id.PLACE_DESCRIPTION_EXPANDED_TAG))) {
                                venueDetailDescription.setMaxLines(collapsedMaxLineCount);
                            }
                            if (venueDescriptionExpansionImage != null) {
                                venueDescriptionExpansionImage.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean isAddressEmailPhoneSet(String phone, String email, String website) {
        return (phone != null && phone.length() > 0)
                || (email != null && email.length() > 0)
                || (website != null && website.length() > 0);
    }

    /**
     * In show mode, the title, short description and category picker appear, and the category
     * field is made untypeable but clickable so that a tap opens the category dialog. In hide
     * mode, the typed short description is captured first and shown as the description, and then
     * the fields disappear.
     */
    private void showAdditionalEditableFields(boolean show) {
        TextView shortDescription = (TextView) findViewById(R.id.short_description);
        TextView editedTitle = (TextView) findViewById(R.id.edited_title);
        View selectPlaceCategory = findViewById(R.id.select_place_category);
        if (shortDescription != null && editedTitle != null && selectPlaceCategory != null) {
            if (show) {
                shortDescription.setVisibility(View.VISIBLE);
                editedTitle.setVisibility(View.VISIBLE);
                selectPlaceCategory.setVisibility(View.VISIBLE);
                selectPlaceCategory.setOnClickListener(this);

                EditText categoryEditText = (EditText) findViewById(R.id.add_place_category);
                if (categoryEditText != null) {
                    categoryEditText.setKeyListener(null);
                    categoryEditText.setFocusableInTouchMode(false);
                    categoryEditText.setFocusable(false);
                    categoryEditText.setOnClickListener(this);
                }
                View categoryIcon = findViewById(R.id.category_icon);
                if (categoryIcon != null) {
                    categoryIcon.setOnClickListener(this);
                }

                View venueAddToGuideRoot = findViewById(R.id.venue_add_to_guide_layout);
                if (venueAddToGuideRoot != null) {
                    venueAddToGuideRoot.setBackgroundResource(R.color.blueLight);
                }
            } else {
                // The capture must happen before the fields are hidden. addToGuide calls this
                // method and then reads mPlaceShortDescription, so the order of those two steps
                // matters.
                mPlaceShortDescription = shortDescription.getText().length() > 0 ? shortDescription.getText().toString() : null;
                if (mPlaceShortDescription != null && mPlaceShortDescription.length() > 0) {
                    TextView descriptionView = (TextView) findViewById(R.id.venue_detail_description);
                    View venueDescriptionView = findViewById(R.id.venue_description_layout);

                    if (descriptionView != null && venueDescriptionView != null) {
                        descriptionView.setText(mPlaceShortDescription);
                        venueDescriptionView.setVisibility(View.VISIBLE);
                        descriptionView.setVisibility(View.VISIBLE);
                    }
                }
                shortDescription.setVisibility(View.GONE);
                editedTitle.setVisibility(View.GONE);
                selectPlaceCategory.setVisibility(View.GONE);

                View venueAddToGuideRoot = findViewById(R.id.venue_add_to_guide_layout);
                if (venueAddToGuideRoot != null) {
                    venueAddToGuideRoot.setBackgroundResource(android.R.color.transparent);
                }
            }
        }
    }

    /**
     * Returns the first name of the guide traveler whose ID matches the one that added the place.
     * It returns null when the guide is unknown or no traveler matches.
     */
    private String getAddedBy(String guideID, String placeID) {
        String addedByName = null;
        GuideModel guide = ContentManager.getInstance().getAnyUserOrFriendGuide(guideID);
        if (guide != null) {
            String addedByID = guide.getAddedByID(placeID);
            List<UserModel> travelers = ContentManager.getInstance().getTravelers(guideID);
            for (UserModel traveler : travelers) {
                if (traveler.getID().equals(addedByID)) {
                    addedByName = traveler.getFirstName();
                    break;
                }
            }
        }
        return addedByName;
    }

    /**
     * Highlight or landmark takes priority over recommended. Layout params are reset to wrap
     * content on every call, which replaces any rules the layout file set for the badge.
     */
    private void updateBadge(boolean isHighlight, boolean isLandmark, boolean isRecommended) {
        View tagLayout = findViewById(R.id.tag_layout);
        TextView tagIcon = (TextView) findViewById(R.id.tag_icon);
        TextView tagText = (TextView) findViewById(R.id.tag_text);

        if (tagText != null && tagIcon != null && tagLayout != null) {
            if (isHighlight || isLandmark) {
                tagText.setText(getString(R.string.famous).toUpperCase());
                tagLayout.setBackgroundColor(getResources().getColor(R.color.blue_70opacity));
                tagLayout.setVisibility(View.VISIBLE);
                tagIcon.setText(R.string.ic_status_famous);
            } else if (isRecommended) {
                tagText.setText(getString(R.string.locals_pick).toUpperCase());
                tagLayout.setBackgroundColor(getResources().getColor(R.color.magenta_70opacity));
                tagLayout.setVisibility(View.VISIBLE);
                tagIcon.setText(R.string.ic_status_locals_pick);
            } else {
                tagLayout.setVisibility(View.GONE);
            }
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tagLayout.setLayoutParams(rlp);
        }
    }

    /**
     * Only tablets show this in-page title and category icon. On phones the toolbar title set in
     * updateView serves instead.
     */
    private void updateTitle(String titleText) {
        if (getActivity() == null || !DeviceUtils.isTablet(getActivity())) {
            return;
        }
        TextView title = (TextView) findViewById(R.id.venue_title);
        if (title != null && titleText != null) {
            title.setText(titleText);
            title.setVisibility(View.VISIBLE);
        }

        TextView titleCategoryIcon = (TextView) findViewById(R.id.title_category_icon);

        if (titleCategoryIcon != null) {
            titleCategoryIcon.setText(CategoryModel.getCategoryFontIconString(getActivity(), mPlaceCategoryID));
            titleCategoryIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set by addToGuide before the server confirms the add, so that the button already shows the
     * added state. It is cleared by EDITS_FAILED.
     */
    private boolean mPlaceAddedWaitingForSync = false;

    /**
     * The place ID from the edit operation is preferred, because an add can produce a new place
     * ID. The button is marked selected when the place is in any guide or an add is pending, and
     * disabled once it is in every one of the user's city guides. For example, a place in one of
     * two guides is selected, still enabled, and labelled with a tick.
     */
    private void updateAddToGuideButton() {
        Button button = (Button) findViewById(R.id.venue_add_place_button);

        if (button != null) {
            String placeID;
            String editedPlaceID = getEditOperationPlaceID();
            if (editedPlaceID != null) {
                placeID = editedPlaceID;
            } else {
                placeID = mPlaceID;
            }
            final String typePlaceID = EditOperation.toTypePlaceID(mPlaceType, placeID);
            boolean addedToAny = ContentManager.getInstance().isPlaceAddedToAnyUserGuide(typePlaceID);
            boolean addedToAll = ContentManager.getInstance().isPlaceAddedToAllCityUserGuides(mCityID, typePlaceID);

            button.setSelected(addedToAny || mPlaceAddedWaitingForSync);
            button.setEnabled(!addedToAll);
            button.setText(Utils.mergeIconFontAndText(getResources().getString(R.string.ic_action_add), getString(R.string.place_detail_add_to_guide).toUpperCase()));

            if (addedToAny || mPlaceAddedWaitingForSync) {
                String name = getAddedBy(mGuideID, placeID);
                if (name != null) {
                    button.setText(Utils.mergeIconFontAndText(getResources().getString(R.string.ic_status_tick), getString(R.string.place_detail_added_to_guide_by, name).toUpperCase()));
                } else {
                    button.setText(Utils.mergeIconFontAndText(getResources().getString(R.string.ic_status_tick), getString(R.string.place_detail_added_to_guide).toUpperCase() + "    "));
                }
            }

            String editedGuideID = getEditOperationGuideID();
            // The view-guide button appears only on phones, and only when the place was added to a
            // guide other than the one currently shown.
            boolean viewGuideVisibility = (addedToAny || mPlaceAddedWaitingForSync) && editedGuideID != null && !editedGuideID.equals(mGuideID);

            Button venueViewGuideButton = (Button) findViewById(R.id.venue_view_guide_button);
            if (venueViewGuideButton != null) {
                venueViewGuideButton.setVisibility((DeviceUtils.isTablet(getActivity()) || !viewGuideVisibility) ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Runs from the delayed post, so it returns early if the activity is finishing or the fragment
     * is detached or being removed. The first call inflates the stub, and later calls find the
     * already inflated map by ID. A failure to get or add the city's data provider is caught, and
     * the map is configured anyway.
     */
    private void initializeMap() {
        if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
            return;
        }

        ViewStub mapStub = (ViewStub) findViewById(R.id.mapStub);
        StayMapView map;
        if (mapStub != null) {
            map = (StayMapView) mapStub.inflate();
        } else {
            map = (StayMapView) findViewById(R.id.map);
        }

        StayApplication app = (StayApplication) getActivity().getApplication();
        FIDataProvider provider = null;

        try {
            provider = app.getMapProviderBlocking(mCityID);
        } catch (Exception e) {

        }

        if (map != null) {
            if (provider != null) {
                try {
                    map.addDataProvider(provider);
                } catch (Exception e) {
                }
            }
            CityModel city = ContentManager.getInstance().getCity(mCityID);
            if (city != null) {
            	// Restricts the map to the city's bounding box when the city is cached.
            	map.setAccessibleRegion(city.getNorth(), city.getSouth(), city.getWest(), city.getEast());
            }
            map.setViewMode(StayMapView.ViewMode.Static);
            map.setShowLoadProgress(true);
            map.setScale(mZoomLevel);
            map.setTapListener(this);
            map.setUseBitmapMode(true);
            // Both flags are enabled across the full scale range from 0 to Double.MAX_VALUE, with
            // different boolean settings.
            map.addZoomLevel(StayPOI.FLAG_MYGUIDES, false, 0.0, Double.MAX_VALUE);
            map.addZoomLevel(StayPOI.FLAG_NONE, true, 0.0, Double.MAX_VALUE);
            map.onResume();
        }

        PlaceModel place = null;
        if (mPlaceID != null) {
            place = ContentManager.getInstance().getPlaceBlocking(mCityID, mPlaceID);
        }

        // Re-applies the marker now that the map exists. Earlier updateMap calls from updateView
        // found no map view and did nothing.
        updateMap(getLatitude(place), getLongitude(place), getHeaderTitle(place), getTagline(place), getPlaceType(place));
    }

    /**
     * For a known guide, the flag is 2 if the guide is featured and 1 otherwise. Without a guide
     * it is the place's own flag, and 0 when neither is cached. For example, a null guide ID with
     * a cached place whose flag is 3 returns 3.
     */
    public static int calculatePlaceFlag(String placeID, String guideID, String cityID) {
        GuideModel guide = null;
        PlaceModel place = null;

        if (guideID != null) {
            guide = ContentManager.getInstance().getAnyGuide(guideID);
        }

        if (placeID != null) {
            place = ContentManager.getInstance().getPlaceBlocking(cityID, placeID);
        }

        int placeFlag = guide != null ?
                (guide.getFeatured() ? 2 : 1)
                : (place != null ? place.getFlag() : 0);
        return placeFlag;
    }

    /**
     * Tracks the tap, then dials through a tel: URI, adding the prefix if it is missing, so "123"
     * becomes "tel:123". An empty phone number does nothing.
     */
    private void onPhoneClicked() {
        PlaceModel place = ContentManager.getInstance().getPlaceBlocking(mCityID, mPlaceID);
        if (place != null) {
            TrackingData trackingData = new TrackingData("ViewDetail");
            trackingData.setView("PlaceView");
            trackingData.setCityID(mCityID);
            trackingData.setContent("Phone");
            Tracker.track(trackingData);
            String phone = place.getPhone();
            if (phone.length() != 0) {
                if (!phone.startsWith("tel:")) {
                    phone = "tel:" + phone;
                }
                startViewActivity(Uri.parse(phone));
            }
        }
    }

    private void onEmailClicked() {
        PlaceModel place = ContentManager.getInstance().getPlaceBlocking(mCityID, mPlaceID);
        if (place != null) {
            TrackingData trackingData = new TrackingData("ViewDetail");
            trackingData.setView("PlaceView");
            trackingData.setCityID(mCityID);
            trackingData.setContent("Email");
            Tracker.track(trackingData);
            String email = place.getEmail();
            if (email.length() != 0) {
                if (!email.startsWith("mailto:")) {
                    email = "mailto:" + email;
                }
                startViewActivity(Uri.parse(email));
            }
        }
    }

    private void onWebsiteClicked() {
        PlaceModel place = ContentManager.getInstance().getPlaceBlocking(mCityID, mPlaceID);
        if (place != null) {
            TrackingData trackingData = new TrackingData("ViewDetail");
            trackingData.setView("PlaceView");
            trackingData.setCityID(mCityID);
            trackingData.setContent("Website");
            Tracker.track(trackingData);
            String website = place.getWebsite();
            if (website.length() != 0) {
                if (!website.startsWith("http://") && !website.startsWith("https://")) {
                    website = "http://" + website;
                }
                startViewActivity(Uri.parse(website));
            }
        }
    }

    /**
     * Hands the URI to whichever app handles ACTION_VIEW for its scheme.
     */
    private void startViewActivity(Uri uri) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(viewIntent);
    }

    /**
     * Inside the drawer layout, the map opens through the parent fragment. Otherwise the
     * activity-level handler opens it.
     */
    public void onMapClicked() {
        TrackingData trackingData = new TrackingData("ViewMap");
        trackingData.setView("PlaceView");
        trackingData.setCityID(mCityID);
        Tracker.track(trackingData);

        mPlaceDescriptionUpdated = false;
        try {
            View layout = getActivity().findViewById(R.id.drawer_layout);
            if (layout != null && layout instanceof DrawerLayout) {
                StayDrawerHandler.onPlaceMapClicked(getParentFragment(), mCityID, mPlaceID);
            } else {
                StayHandlers.onLocationClicked(getActivity(), mPlaceID, mCityID, mGuideID);
            }
        } catch (NullPointerException | OutOfMemoryError e) {
            // failures while opening the map are ignored
        }
    }

    /**
     * Passes the place, city and guide IDs to the report screen. The guide may be null.
     */
    public void onReportVenueClicked() {
        Intent reportIntent = new Intent(getActivity(), ReportVenueActivity.class);
        reportIntent.putExtra("com.solrebex.place_id", mPlaceID);
        reportIntent.putExtra("com.solrebex.city_id", mCityID);
        reportIntent.putExtra("com.solrebex.guide_id", mGuideID);
        startActivity(reportIntent);
    }

    /**
     * Decides where the place goes. Without a usable guide of the user's own, the user's city
     * guides are counted: one guide is used directly, none leads to a new guide through
     * addToGuide(null), and several open the guide chooser. For example, viewing through a
     * featured guide with a single city guide adds the place straight to that guide.
     */
    public void onAddPlaceButtonClicked() {
        TrackingData trackingData = new TrackingData("AddToGuide");
        trackingData.setView("PlaceView");
        trackingData.setCityID(mCityID);
        Tracker.track(trackingData);

        PlaceModel place = ContentManager.getInstance().getPlaceBlocking(mCityID, mPlaceID);

        // A place that has IDs but is not cached cannot be added, because addToGuide needs its
        // data.
        if (mPlaceID != null && mPlaceType != null && place == null) {
            Toast.makeText(getActivity(), getString(R.string.place_not_available), Toast.LENGTH_SHORT).show();
        } else {
            if (!ContentManager.getInstance().isLoggedIn()) {
                // After login, onActivityResult repeats this method for the add-place request
                // code.
                StayHandlers.pleaseSignIn(getActivity(), place != null ? place.getName() : null, LoginSignupActivity.LOGIN_SIGNUP_CODE_ADD_PLACE, "com.solrebex.action.login_signup_add_place");
            } else {
                GuideModel placeGuide = ContentManager.getInstance().getAnyGuide(mGuideID);
                boolean placeGuideIsFeatured = placeGuide != null && placeGuide.getFeatured();
                boolean placeGuideIsFriendsGuide = placeGuide != null && !placeGuideIsFeatured
                        && !placeGuide.isOwnerOrTraveler(ContentManager.getInstance().getUserID());

                int userGuidesForCity = 0;
                String guideID = mGuideID;

                // A featured guide or a friend's guide cannot receive the place, so the user's own
                // city guides are used instead.
                if (guideID == null || placeGuideIsFeatured || placeGuideIsFriendsGuide) {
                    List<GuideModel> guides = ContentManager.getInstance().getPartialUserGuidesForCity(mCityID);
                    userGuidesForCity = guides.size();
                    if (userGuidesForCity == 1) {
                        guideID = guides.get(0).getID();
                    } else {
                        guideID = null;
                    }
                }

                if (guideID == null) {
                    if (userGuidesForCity > 0) {
                        Intent intent = new Intent(getActivity(), ChooseGuideActivity.class);
                        intent.setAction(mAction);
                        intent.putExtra("com.solrebex.city_id", mCityID);
                        // Places with a source ID are sent to the chooser without a place ID.
                        intent.putExtra("com.solrebex.place_id", (mPlaceSourceID != null) ? null : mPlaceID);
                        intent.putExtra("com.solrebex.place_type", mPlaceType);
                        FragmentUtils.startActivityForResultOnRootFragment(this, intent, ADD_TO_GUIDE_CODE);
                    } else {
                        addToGuide(null);

                        View addPlaceButton = findViewById(R.id.venue_add_place_button);
                        if (addPlaceButton != null) {
                            addPlaceButton.setEnabled(false);
                        }

                        TrackingData createGuideTrackingData = new TrackingData("CreateNewGuide");
                        createGuideTrackingData.setView("PlaceView");
                        createGuideTrackingData.setCityID(mCityID);
                        Tracker.track(createGuideTrackingData);
                    }
                } else {
                    GuideModel guide = ContentManager.getInstance().getAnyUserOrFriendGuide(guideID);
                    if (guide != null && !guide.getFeatured()) {
                        if (!guide.getPlaceIDs().contains(mPlaceID)) {
                            // Guide hasn't got this place yet.
                            addToGuide(guideID);

                            View addPlaceButton = findViewById(R.id.venue_add_place_button);
                            if (addPlaceButton != null) {
                                addPlaceButton.setEnabled(false);
                            }

                            // The two actions are different strings, so at most one of these
                            // checks goes back. Both leave the screen once the add has started.
                            if ("com.solrebex.action.add_place".equals(mAction)) {
                                Intent intent = new Intent();
                                intent.setAction(mAction);
                                getActivity().onBackPressed();
                            }
                            if (mAction != null && "com.solrebex.action.add_place_and_finish".equals(mAction)) {
                                getActivity().onBackPressed();
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.place_already_in_guide), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Intent intent = new Intent(getActivity(), ChooseGuideActivity.class);
                        intent.setAction(mAction);
                        intent.putExtra("com.solrebex.city_id", mCityID);
                        intent.putExtra("com.solrebex.place_id", mPlaceID);
                        intent.putExtra("com.solrebex.place_type", mPlaceType);
                        FragmentUtils.startActivityForResultOnRootFragment(this, intent, ADD_TO_GUIDE_CODE);
                    }
                }
            }
        }
    }

    /**
     * Opens the guide that the last edit targeted. This is the same guide that makes the
     * view-guide button visible.
     */
    public void onViewGuideButtonClicked() {
        String guideID = getEditOperationGuideID();
        if (guideID != null) {
            StayHandlers.onGuideSelected(getActivity(), guideID);
        }
    }

    /**
     * For either operation type, the updated guide ID wins over the original when it is set. Any
     * other operation type, or none, gives null.
     */
    private String getEditOperationGuideID() {
        String guideID = null;
        if (mEditOperation == null) {
            guideID = null;
        } else if (mEditOperation instanceof EditPlaceOperation) {
            EditPlaceOperation op = (EditPlaceOperation) mEditOperation;
            if (op.mUpdatedGuideID != null) {
                guideID = op.mUpdatedGuideID;
            } else {
                guideID = op.mGuideID;
            }
        } else if (mEditOperation instanceof EditGuideOperation) {
            EditGuideOperation op = (EditGuideOperation) mEditOperation;
            if (op.mUpdatedGuideID != null) {
                guideID = op.mUpdatedGuideID;
            } else {
                guideID = op.mGuideID;
            }
        }
        return guideID;
    }

    /**
     * Only place operations carry a place ID, with the updated ID preferred. Guide operations give
     * null, so the caller falls back to mPlaceID.
     */
    private String getEditOperationPlaceID() {
        String placeID = null;
        if (mEditOperation == null) {
            placeID = null;
        } else if (mEditOperation instanceof EditPlaceOperation) {
            EditPlaceOperation op = (EditPlaceOperation) mEditOperation;
            placeID = op.mUpdatedPlaceID != null ? op.mUpdatedPlaceID : op.mPlaceID;
        }
        return placeID;
    }

    /**
     * Set when the category dialog was requested before any categories were loaded. The
     * CATEGORIES_CHANGED broadcast then opens the dialog.
     */
    private boolean mDelayedShowCategoryDialog = false;

    /**
     * Opens the picker dialog immediately when categories are cached. Otherwise it fetches them
     * and defers the dialog until the broadcast arrives.
     */
    private void showCategoriesDialog() {
        if (ContentManager.getInstance().getCategories().size() > 0) {
            AddPhotoDialogFragment newFragment = new AddPhotoDialogFragment();
            newFragment.setTargetFragment(this, 0);
            newFragment.setOnAddPhotoDialogFragmentListener(this, AddPhotoDialogFragment.CATEGORY_DIALOG, null);
            newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
        } else {
            mDelayedShowCategoryDialog = true;
            ContentManager.getInstance().fetchCategories();
        }
    }

    /**
     * Steps through login, storage permission and the type check. Devices with a camera get a
     * dialog to choose between camera and gallery, and others go straight to the image picker. If
     * permission is missing, the request is made with true when the app has never asked before,
     * and with false otherwise.
     */
    public void onAddPhotoButtonClicked() {
        boolean permissionAsked = false;
        if (!ContentManager.getInstance().isLoggedIn()) {
            StayHandlers.pleaseSignIn(getActivity(), null, LoginSignupActivity.LOGIN_SIGNUP_CODE_ADD_PHOTO, "com.solrebex.action.login_signup_add_photo");
        } else {
            if (PermissionUtils.hasStorageReadPermission(getActivity())) {
                if (canUploadPhoto()) {
                    TrackingData trackingData = new TrackingData("AddPictureToPlace");
                    trackingData.setView("PlaceView");
                    trackingData.setCityID(mCityID);
                    trackingData.setProgress("Start");
                    Tracker.track(trackingData);
                    PackageManager packageManager = getActivity().getPackageManager();
                    if (packageManager != null && packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        AddPhotoDialogFragment newFragment = new AddPhotoDialogFragment();
                        newFragment.setTargetFragment(this, 0);
                        newFragment.setOnAddPhotoDialogFragmentListener(this, AddPhotoDialogFragment.IMAGES_DIALOG, null);
                        newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
                    } else {
                        IntentUtils.selectImage(getActivity());
                    }
                }
            } else {
                PermissionUtils permissionUtils = new PermissionUtils();
                permissionUtils.setOnPermissionUtilsDialogListener(this);
                PermissionUtils.loadStorageReadPermissionIfNeeded(getActivity(), !ContentManager.getInstance().getPermissionStorageAsked() ? true : permissionAsked);
            }
        }
    }

    /**
     * Gates the photo button, the add-photo flow and the add-another-image callback.
     */
    private boolean canUploadPhoto() {
        // only venues and places accept photo uploads
        return mPlaceType != null && (mPlaceType.equals("Venue") || mPlaceType.equals("Place"));
    }

    /**
     * Logged-out users are sent to sign in, and a successful login calls this method again from
     * onActivityResult. Logged-in users get the rating editor.
     */
    public void onRatePlaceButtonClicked() {
        if (!ContentManager.getInstance().isLoggedIn()) {
            PlaceModel place = ContentManager.getInstance().getPlaceBlocking(mCityID, mPlaceID);
            String placeName = null;
            if (place != null) {
                placeName = place.getName();
            }
            StayHandlers.pleaseSignIn(getActivity(), placeName, LoginSignupActivity.LOGIN_SIGNUP_CODE_RATE_PLACE, "com.solrebex.action.login_signup_review");
        } else {
            showRatingEditor();
        }
    }

    /**
     * Path for the camera to write to, set through onCapturePathCreated. If it is null when the
     * result arrives, the last path stored in ContentManager is used instead.
     */
    private String mCapturePath;
    private String mImagePath = null;

    /**
     * Dispatches on the request code. A photo result is resized, appended to mImages and uploaded.
     * A guide choice completes the add. A login result repeats the action the user had started.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IntentUtils.REQUEST_CAPTURE_IMAGE) {
            TrackingData trackingData = new TrackingData("AddPictureToPlace");
            trackingData.setView("PlaceView");
            trackingData.setCityID(mCityID);

            if (resultCode == Activity.RESULT_OK && mCapturePath == null) {
                mCapturePath = ContentManager.getInstance().getLastCapturedImagePath();
            }

            if (resultCode == Activity.RESULT_OK && mCapturePath != null) {
                // The image is passed to the resizer with 1280 and 720. A null result skips both
                // the preview and the upload.
                mImagePath = Utils.resizeAndSaveImage(mCapturePath, 1280, 720);

                if (mImagePath != null) {
                    // show the new photo right away
                    mImages.add(new ImageModel(mCityID, mImagePath, null, null, null, 1, null));

                    uploadPlaceImage(mImagePath);
                }
                // Both the local and the stored path are cleared so that a later result cannot
                // reuse this capture.
                mCapturePath = null;
                ContentManager.getInstance().setLastCapturedImagePath(mCapturePath);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled capture deletes the file the camera may have written, and the
                // tracking event records the cancellation.
                Utils.asyncDelete(mCapturePath);
                mImagePath = null;
                mCapturePath = null;
                trackingData.setProgress("Cancel");
            } else {
                mImagePath = null;
                mCapturePath = null;
                trackingData.setProgress("Error");
            }
            Tracker.track(trackingData);
        } else if (requestCode == IntentUtils.REQUEST_SELECT_IMAGE) {
            TrackingData trackingData = new TrackingData("AddPictureToPlace");
            trackingData.setView("PlaceView");
            trackingData.setCityID(mCityID);

            if (resultCode == Activity.RESULT_OK && data != null) {
                mImagePath = Utils.resizeAndSaveImage(
                        Utils.getPath(getActivity(), data.getData()), 1280, 720);
                if (mImagePath != null) {
                    mImages.add(new ImageModel(mCityID, mImagePath, null, null, null, 1, null));
                    uploadPlaceImage(mImagePath);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                trackingData.setProgress("Cancel");
                mImagePath = null;
            } else {
                mImagePath = null;
                trackingData.setProgress("Error");
            }
            Tracker.track(trackingData);

        } else if (requestCode == ADD_TO_GUIDE_CODE && resultCode == Activity.RESULT_OK) {
            // The guide that the user chose. If it is already a non-featured guide holding the
            // place, the user is told so and nothing is added.
            String guideID = data.getStringExtra("com.solrebex.guide_id");
            GuideModel guide = ContentManager.getInstance().getAnyUserOrFriendGuide(guideID);

            if (guide != null && !guide.getFeatured() && guide.getPlaceIDs().contains(mPlaceID)) {
                Toast.makeText(getActivity(), getString(R.string.place_already_in_guide), Toast.LENGTH_SHORT).show();
            } else {
                addToGuide(guideID);
            }
        } else if (requestCode == ADD_TO_GUIDE_CODE && resultCode == 5) {
            addToGuide(null);
        } else if (requestCode == PLACE_COMMENTS_CODE && resultCode == Activity.RESULT_OK) {
            updateView();
        } else if (requestCode == LoginSignupActivity.LOGIN_SIGNUP_CODE_RATE_PLACE && resultCode == Activity.RESULT_OK) {
            onRatePlaceButtonClicked();
        } else if (requestCode == LoginSignupActivity.LOGIN_SIGNUP_CODE_ADD_PLACE && resultCode == Activity.RESULT_OK) {
            onAddPlaceButtonClicked();
        }
    }

    /**
     * Updates the UI before uploading so the new photo is visible at once. The upload carries
     * TAG_ADD_PHOTO, which routes its success broadcast here. The thanks dialog waits for
     * onResume.
     */
    private void uploadPlaceImage(String imagePath) {
        mSlideToLastImage = true;
        updatePlaceImages(); // update UI.
        ContentManager.getInstance().placeImageUpload(mCityID, mPlaceType, mPlaceID, imagePath, mGuideID, ContentManager.getInstance().getUserID(), PlaceDetailFragment.TAG_ADD_PHOTO);
        TrackingData trackingData = new TrackingData("AddPictureToPlace");
        trackingData.setView("PlaceView");
        trackingData.setCityID(mCityID);
        trackingData.setProgress("Complete");
        Tracker.track(trackingData);
        mShowThanksDialog = true;
    }

    private boolean mShowThanksDialog = false;

    /**
     * The flag is cleared first so the dialog appears only once per upload. A user who is no
     * longer logged in gets no dialog.
     */
    public void showThanksDialog() {
        mShowThanksDialog = false;
        if (ContentManager.getInstance().isLoggedIn()) {
            AddPhotoDialogFragment newFragment = new AddPhotoDialogFragment();
            newFragment.setTargetFragment(this, 0);
            newFragment.setOnAddPhotoDialogFragmentListener(this, AddPhotoDialogFragment.THANKS_DIALOG,
                    getString(R.string.thanks_for_photo_upload_title, mPlaceTitle));
            newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * Non-Stay places are copied into the guide as user places, using the edited title, the chosen
     * category and the short description when these exist. Stay places are added by their type and
     * place ID. A null guide ID creates a new guide with a default name. The last argument is true
     * when no guide is shown or the target differs from it.
     */
    private void addToGuide(String guideID) {
        PlaceModel place = ContentManager.getInstance().getPlaceBlocking(mCityID, mPlaceID);
        if (place != null) {
            mPlaceAddedWaitingForSync = true;
            if (!place.isStayPlace()) {
                EditText editedTitle = (EditText) findViewById(R.id.edited_title);
                String placeTitle = place.getName();
                if (editedTitle != null && editedTitle.getText().length() > 0) {
                    placeTitle = editedTitle.getText().toString();
                }

                // Must run before the short description is read below, because this call is what
                // captures it from the editable field.
                showAdditionalEditableFields(false);
                mPlaceAddedToMyGuide = true;
                List<String> imagePaths = new ArrayList<>();
                imagePaths.add(place.getImage());
                if (guideID != null) {
                    mEditOperation = ContentManager.getInstance().addUserPlace(mCityID, guideID, placeTitle, mPlaceCategoryID,
                            place.getLatitude(), place.getLongitude(), (mPlaceShortDescription != null) ? mPlaceShortDescription : place.getDescription(),
                            place.getAddress(), place.getPhone(), place.getWebsite(), place.getEmail(), imagePaths, place.getThumbnail(), TAG, mGuideID == null ? true : !mGuideID.equals(guideID));
                } else {
                    CityModel city = ContentManager.getInstance().getCity(mCityID);
                    UserModel user = ContentManager.getInstance().getUser();
                    mEditOperation = ContentManager.getInstance().createUserGuideWithUserPlace(mCityID, Utils.defaultGuideName(city, user),
                            "", false, placeTitle, mPlaceCategoryID, place.getLatitude(), place.getLongitude(),
                            (mPlaceShortDescription != null) ? mPlaceShortDescription : place.getDescription(),
                            place.getAddress(), place.getPhone(), place.getWebsite(), place.getEmail(),
                            imagePaths, place.getThumbnail(), TAG, mGuideID == null);
                }
            } else {
                if (guideID != null) {
                    mEditOperation = ContentManager.getInstance().addPlaceToUserGuide(place.getCityID(), guideID,
                            EditGuideOperation.toTypePlaceID(place), mGuideID, TAG);
                } else {
                    CityModel city = ContentManager.getInstance().getCity(mCityID);
                    UserModel user = ContentManager.getInstance().getUser();
                    mEditOperation = ContentManager.getInstance().createUserGuideWithPlace(place.getCityID(), Utils.defaultGuideName(city, user),
                            "", false, EditGuideOperation.toTypePlaceID(place), mGuideID, TAG);
                }
            }
        }
    }

    /**
     * Routes each registered view ID to its handler.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_edit:
                StayHandlers.onAddEditPlaceClicked(getActivity(), mCityID, mGuideID, mPlaceID);
                break;
            case R.id.action_share:
                StayHandlers.sharePlace(getActivity(), mCityID, mPlaceID, "PlaceView");
                break;
            case R.id.select_place_category:
            case R.id.add_place_category:
            case R.id.category_icon:
                showCategoriesDialog();
                break;
            case R.id.edit_custom_place:
                // Editing requires a user and the permission computed in updateView. Inside the
                // drawer layout it goes through the parent fragment.
                if (ContentManager.getInstance().hasUser() && mCanEdit) {
                    View layout = getActivity().findViewById(R.id.drawer_layout);
                    if (layout != null && layout instanceof DrawerLayout) {
                        StayDrawerHandler.onAddEditPlaceClicked(getParentFragment(), mCityID, mGuideID, mPlaceID, null);
                    } else {
                        StayHandlers.onAddEditPlaceClicked(getActivity(), mCityID, mGuideID, mPlaceID);
                    }
                }
                break;
            case R.id.venue_add_place_button:
                onAddPlaceButtonClicked();
                break;
            case R.id.venue_view_guide_button:
                onViewGuideButtonClicked();
                break;
            case R.id.venue_rate_place_button:
                onRatePlaceButtonClicked();
                break;
            case R.id.venue_add_photo_button:
                onAddPhotoButtonClicked();
                break;
            case R.id.rating_current:
                showRatingEditor();
                break;
            case R.id.rate_place_done:
                saveAndCloseRatingEditor();
                break;
            case R.id.venue_description_layout:
            case R.id.venue_detail_description:
            case R.id.venue_description_expansion_image:
                onDetailDescriptionClick();
                break;
            case R.id.venue_detail_address_textview:
                copyAddressToClipboard();
                break;
            case R.id.venue_detail_phone:
                onPhoneClicked();
                break;
            case R.id.venue_detail_email:
                onEmailClicked();
                break;
            case R.id.venue_detail_website:
                onWebsiteClicked();
                break;
            case R.id.venue_detail_reportvenue:
                onReportVenueClicked();
                break;
            default:
                Toast.makeText(getActivity(), "TODO: Not implemented", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Saves the checked radio value and the remarks, then shows the summary. If nothing is
     * checked, "0" is saved, which updateRatingView then treats as unrated and hides. Choosing
     * "good" saves "4", which shows in the good band.
     */
    private void saveAndCloseRatingEditor() {
        TrackingData trackingData = new TrackingData("RatePlace");
        trackingData.setView("PlaceView");
        trackingData.setCityID(mCityID);
        Tracker.track(trackingData);

        TextView remarks = (TextView) findViewById(R.id.rate_place_text);
        PlaceModel place = ContentManager.getInstance().getPlaceBlocking(mCityID, mPlaceID);

        String userRemarks = remarks.getText().toString();
        ContentManager.getInstance().saveUserRating(mCityID, place, Integer.toString(getRating()), userRemarks);
        showRatingSummary();
        Utils.hideSoftKeyboard(getActivity(), R.id.rate_place_text);

        updateRatingView(Integer.toString(getRating()), userRemarks);
    }

    /**
     * The editor replaces the summary. These three helpers set the two views to editor only,
     * summary only, or neither.
     */
    private void showRatingEditor() {
        View currentRating = findViewById(R.id.rating_current);
        if (currentRating != null) {
            currentRating.setVisibility(View.GONE);
        }
        View ratingEditor = findViewById(R.id.rating_editor);
        if (ratingEditor != null) {
            ratingEditor.setVisibility(View.VISIBLE);
        }
    }

    private void showRatingSummary() {
        View currentRating = findViewById(R.id.rating_current);
        if (currentRating != null) {
            currentRating.setVisibility(View.VISIBLE);
        }
        View ratingEditor = findViewById(R.id.rating_editor);
        if (ratingEditor != null) {
            ratingEditor.setVisibility(View.GONE);
        }
    }

    private void hideRatingEditorAndSummary() {
        View currentRating = findViewById(R.id.rating_current);
        if (currentRating != null) {
            currentRating.setVisibility(View.GONE);
        }
        View ratingEditor = findViewById(R.id.rating_editor);
        if (ratingEditor != null) {
            ratingEditor.setVisibility(View.GONE);
        }
    }

    /**
     * Formats the text into the given string resource. Empty or null text hides the view only when
     * goneOnEmpty is set, and otherwise leaves its earlier content in place. The click listener is
     * attached only when there is text.
     */
    protected void updateTextViewHTML(int viewID, int stringID, String text, boolean setOnClickListener, boolean goneOnEmpty) {
        TextView textView = (TextView) findViewById(viewID);
        if (textView != null) {
            if (text != null && text.length() > 0) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(Utils.html(getString(stringID), text));
                if (setOnClickListener) {
                    textView.setOnClickListener(this);
                }
            } else if (goneOnEmpty) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Renders the text itself as HTML, with the same empty-text rules as the formatted variant.
     */
    protected void updateTextViewHTML(int viewID, String text, boolean goneOnEmpty) {
        TextView textView = (TextView) findViewById(viewID);
        if (textView != null) {
            if (text != null && text.length() > 0) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(Html.fromHtml(text));
            } else if (goneOnEmpty) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same rules, but the text is set as is, with no HTML parsing.
     */
    protected void updateTextViewPlain(int viewID, String text, boolean goneOnEmpty) {
        TextView textView = (TextView) findViewById(viewID);
        if (textView != null) {
            if (text != null && text.length() > 0) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(text);
            } else if (goneOnEmpty) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Every tap on the static map is consumed and opens the full map.
     */
    @Override
    public boolean consumeTap(FIAnnotation fiAnnotation, FasterMapView fasterMapView,
                              Point point, GeoPoint geoPoint) {
        onMapClicked();
        return true;
    }

    /**
     * Long press and double tap return false and are not consumed here.
     */
    @Override
    public boolean consumeLongPress(FIAnnotation fiAnnotation, FasterMapView fasterMapView,
                                    Point point, GeoPoint geoPoint) {
        return false;
    }

    @Override
    public boolean consumeDoubleTap(FIAnnotation fiAnnotation, FasterMapView fasterMapView,
                                    Point point, GeoPoint geoPoint) {
        return false;
    }

    /**
     * No action is taken for more-info requests.
     */
    @Override
    public void moreInfoRequested(FIAnnotation fiAnnotation) {

    }

    /**
     * Toggles between twelve and eighty lines and stores the state in the view's tag.
     * updateDescriptionView reads that tag so that a redraw does not collapse text the user
     * expanded.
     */
    public void onDetailDescriptionClick() {
        TextView description = (TextView) findViewById(R.id.venue_detail_description);
        if (description != null) {
            Boolean expandedTag = (Boolean) description.getTag(com.solrebex.R.id.PLACE_DESCRIPTION_EXPANDED_TAG);
            boolean expanded = expandedTag != null && expandedTag == true;
            ImageView descriptionExpansionImage = (ImageView) findViewById(R.id.venue_description_expansion_image);
            if (!expanded) {
                description.setMaxLines(EXPANDED_MAX_LINE_COUNT);
                description.setTag(R.id.PLACE_DESCRIPTION_EXPANDED_TAG, true);
                if (descriptionExpansionImage != null) {
                    descriptionExpansionImage.setImageResource(R.drawable.section_collapse);
                }
            } else {
                description.setMaxLines(COLLAPSED_MAX_LINE_COUNT);
                description.setTag(R.id.PLACE_DESCRIPTION_EXPANDED_TAG, false);
                if (descriptionExpansionImage != null) {
                    descriptionExpansionImage.setImageResource(R.drawable.section_expand);
                }
            }
        }
    }

    /**
     * Posts under the user's first name only when the city, guide and place IDs are all known.
     */
    @Override
    public void onCommentPosted(String comment) {
        String commenter = ContentManager.getInstance().getUser().getFirstName();
        if (mCityID != null && mGuideID != null && mPlaceID != null) {
            ContentManager.getInstance().createPlaceComment(mCityID, mGuideID, mPlaceType, mPlaceID, commenter, comment);
        }
    }


    /**
     * Inside the drawer layout, more comments open through the parent fragment, and otherwise
     * through the activity-level handler.
     */
    @Override
    public void onMoreCommentsClicked() {
        View drawerLayout = getActivity().findViewById(R.id.drawer_layout);
        if (drawerLayout != null && drawerLayout instanceof DrawerLayout) {
            StayDrawerHandler.onMoreCommentsClicked(getParentFragment(), mCityID, mGuideID, mPlaceID, mPlaceType);
        } else {
            StayHandlers.onMoreCommentsClicked(getActivity(), mCityID, mGuideID, mPlaceID, mPlaceType);
        }
    }

    /**
     * Called by the add-photo dialog with the file path for the camera. onActivityResult reads it
     * back.
     */
    @Override
    public void onCapturePathCreated(String capturePath) {
        mCapturePath = capturePath;
    }

    /**
     * Updates the field, the icon and mPlaceCategoryID, which addToGuide sends when it copies a
     * non-Stay place. Null inputs are ignored.
     */
    @Override
    public void onCategorySelected(String categoryID, String categoryName) {
        EditText category = (EditText) findViewById(R.id.add_place_category);
        ImageView catIconView = (ImageView) findViewById(R.id.category_icon);
        if (categoryID != null && categoryName != null && category != null && catIconView != null) {
            category.setText(categoryName);
            catIconView.setImageResource(CategoryListAdapter.getCategoryResId(categoryID));
            mPlaceCategoryID = categoryID;
        }
    }

    /**
     * Converts the checked radio button into a rating constant. With no selection it returns
     * RATING_NONE.
     */
    public int getRating() {
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rate_place);

        int rating;
        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.rate_place_bad:
                rating = RATING_BAD;
                break;
            case R.id.rate_place_ok:
                rating = RATING_OK;
                break;
            case R.id.rate_place_good:
                rating = RATING_GOOD;
                break;
            case R.id.rate_place_great:
                rating = RATING_GREAT;
                break;
            default:
                rating = RATING_NONE;
                break;
        }
        return rating;
    }

    /**
     * Inside the drawer layout, more reviews open through the parent fragment, and otherwise
     * through the activity-level handler.
     */
    @Override
    public void onMoreReviewsClicked() {
        View layout = getActivity().findViewById(R.id.drawer_layout);
        if (layout != null && layout instanceof DrawerLayout) {
            StayDrawerHandler.onMoreReviewsClicked(getParentFragment(), mCityID, mGuideID, mPlaceID, mPlaceType);
        } else {
            StayHandlers.onMoreReviewsClicked(getActivity(), mCityID, mGuideID, mPlaceID, mPlaceType);
        }
    }

    @Override
    public void onBrandUserImageClicked(View v, String userID) {
        if (userID != null) {
            // Opens the profile only for a non-null user ID, passing this fragment and a request
            // code.
            StayHandlers.onUserProfileClicked(this, mCityID, null, userID, 1011);
        }
    }

    /**
     * Handles only the done action from the remarks field. Returning true stops further handling
     * of that action.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (v.getId() == R.id.rate_place_text && actionId == EditorInfo.IME_ACTION_DONE) {
            saveAndCloseRatingEditor();
            handled = true;
        }
        return handled;
    }

    /**
     * Redraws only for a new location accurate to 200 m or better that lies at least 5 m from the
     * stored one. A fix 3 m away, or one with 300 m accuracy, is ignored. This method stores a
     * location only when none was known, while updateView refreshes the reference itself.
     */
    @Override
    public void onUserLocationChanged(Location location) {
        if (mCurrentLocation != null && !mCurrentLocation.equals(location)) {
            if (location.getAccuracy() <= 200 && location.distanceTo(mCurrentLocation) >= 5) {
                // re-draw the view, including the distance, when moving 5m+
                updateView();
            }
        }
        if (mCurrentLocation == null) {
            mCurrentLocation = location;
        }
    }

    @Override
    public void showMissingGooglePlayServicesDialog(int errorCode) {
        // Delegates to the shared dialog for the error code reported by the location listener.
        Utils.showMissingGooglePlayServicesDialog(getActivity(), errorCode);
    }

    /**
     * Opens the full gallery for this place at the tapped position. Only galleries with more than
     * one image register this listener.
     */
    @Override
    public void onImageClicked(String position) {
        Intent intent = new Intent(getActivity(), GalleryActivity.class);
        intent.putExtra("com.solrebex.place_id", mPlaceID);
        intent.putExtra("com.solrebex.city_id", mCityID);
        intent.putExtra("com.solrebex.gallery_current_image_position", position);
        startActivity(intent);
    }

    /**
     * Offers removal only to a logged-in user who owns the image. The dialog reports back through
     * onRemoveImageOptionSelected.
     */
    @Override
    public void onImageLongClicked(ImageModel image) {
        if (image != null && ContentManager.getInstance().isLoggedIn()) {
            String userID = ContentManager.getInstance().getUserID();
            if (image.getOwnerID() != null && image.getOwnerID().equals(userID)) {
                AddPhotoDialogFragment newFragment = new AddPhotoDialogFragment();
                newFragment.setTargetFragment(this, 0);
                newFragment.setOnAddPhotoDialogFragmentListener(this, AddPhotoDialogFragment.REMOVE_IMAGE_DIALOG, null);
                newFragment.setImageIdToRemove(image.getID());
                newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
            }
        }
    }

    /**
     * Removal is tagged TAG_ADD_PHOTO, so its success broadcast reaches this fragment's receiver.
     */
    @Override
    public void onRemoveImageOptionSelected(String imageID) {
        if (imageID != null && imageID.length() > 0) {
            ContentManager.getInstance().removePlaceImage(imageID, mCityID, mPlaceID, mPlaceType, mGuideID, TAG_ADD_PHOTO);
        }
    }

    /**
     * Repeats the add-photo flow from the thanks dialog, under the same login and type checks.
     */
    @Override
    public void onAddAnotherImageClicked() {
        if (ContentManager.getInstance().isLoggedIn() && canUploadPhoto()) {
            onAddPhotoButtonClicked();
        }
    }

    /**
     * Copies the address row's displayed text, which is the formatted label and address, not the
     * place's raw address field.
     */
    private void copyAddressToClipboard() {
        ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        TextView venueDetailAddressTextview = (TextView) findViewById(R.id.venue_detail_address_textview);
        if (venueDetailAddressTextview != null) {
            String addressText = null;
            if (venueDetailAddressTextview.getText() != null) {
                addressText = venueDetailAddressTextview.getText().toString();
            }
            if (addressText != null) {
                cm.setPrimaryClip(ClipData.newPlainText(null, addressText));
                Toast.makeText(getActivity(), getString(R.string.address_copied_to_clipboard), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The location listener asks the fragment whether permission is granted before requesting
     * updates.
     */
    @Override
    public boolean hasLocationPermissions() {
        return PermissionUtils.hasLocationPermissions(getActivity());
    }

    /**
     * Requests location permission, passing true only when the app has not asked before.
     */
    @Override
    public void loadLocationPermissions() {
        PermissionUtils.loadLocationPermissions(getActivity(), !ContentManager.getInstance().getPermissionLocationAsked());
    }

    /**
     * When asking again is no longer possible, the user is sent to the app's settings screen.
     */
    @Override
    public void onAskForPermissionAgain() {
        PermissionUtils.openAppSettingsView(getActivity());
    }
}
