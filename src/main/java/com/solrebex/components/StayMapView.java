/*
 * Extends the map view with the app's own behaviour: POIs are sorted into per-flag zoom levels and
 * per-category icon layers, taps and long presses open bubbles over the map, and a crosshair
 * button and position indicator follow the user's location. Callers register zoom levels with
 * addZoomLevel, then supply POI lists through setPOIs and narrow them with setFilters. Each of
 * those calls runs updateLayers, which rebuilds the map layers from mPOILists, mZoomLevels and the
 * two filter sets. Location updates arrive through onUserLocationChanged once addLocationListener
 * has registered the view with the application, and onResume and onPause start and stop the
 * indicator. Listeners for POI, add-place and map clicks are held through weak references, so the
 * caller must keep its own strong reference to them.
 */
package com.solrebex.components;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnolin.mapkit.FIAnnotation;
import com.obnolin.mapkit.FIMapTileReadListener;
import com.obnolin.mapkit.FasterMapView;
import com.obnolin.mapkit.GeoPoint;
import com.obnolin.mapkit.GeoRect;
import com.obnolin.mapkit.Point;
import com.obnolin.mapkit.TapListener;
import com.obnolin.mapkit.layers.FICircle;
import com.obnolin.mapkit.layers.FICircleLayer;
import com.obnolin.mapkit.layers.FIPoiLayer;
import com.obnolin.mapkit.layers.FIPoiLayerGroup;
import com.obnolin.mapkit.layers.FIUserPositionIndicator;
import com.obnolin.mapkit.layers.Layers;
import com.solrebex.DeviceUtils;
import com.solrebex.PermissionUtils;
import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.StayLocationListener;
import com.solrebex.Utils;
import com.solrebex.content.ContentManager;
import com.solrebex.map.ScaleAndPosition;
import com.solrebex.map.StayPOI;
import com.solrebex.models.CategoryModel;
import com.solrebex.models.GuideModel;
import com.solrebex.models.SubBrandModel;
import com.solrebex.tracking.Tracker;
import com.solrebex.tracking.TrackingData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The view serves as its own tap listener (set in every constructor), as the click listener for
 * bubbles and the crosshair button, as the tile-read listener for the progress bar, and as a
 * user-location listener registered with the application.
 */
public class StayMapView extends FasterMapView implements TapListener, OnClickListener, FIMapTileReadListener, StayLocationListener.UserLocationListener{




    /**
     * Delay in milliseconds (3000) before the crosshair status text starts its fade-out animation.
     */
    public static final int ANIMATION_CROSSHAIR_START_OFFSET = 3 * 1000;

    /**
     * Static locks every gesture; PanAndZoom allows pan and scale, and neither mode allows
     * rotation or tilt.
     */
    public enum ViewMode {
        Static,
        PanAndZoom
    }

    /**
     * Suffixes appended to a category ID to build a layer key, so that blue and purple pins of the
     * same category live in separate layers.
     */
    private static final String PIN_COLOR_BLUE = "blue";
    private static final String PIN_COLOR_PURPLE = "purple";

    public interface StayPOIClickedListener {
        void onStayPOIClicked(StayPOI place);
    }

    public interface AddPlaceClickedListener {
        void onAddPlaceClicked(GeoPoint place);
    }

    /**
     * Returning true from consumeMapClick ends consumeTap after the open bubbles are cleared and
     * before any POI bubble opens.
     */
    public interface MapClickedListener {
        boolean consumeMapClick();
    }





    /**
     * Used for tracking data and to ask ContentManager whether sync is enabled when brand logos
     * load; setCityID never resets it to null.
     */
    private String mCityID = null;
    /**
     * Created lazily in updateLayers. It holds every POI layer except the favourite badges layer,
     * which is added to the map on its own.
     */
    private FIPoiLayerGroup mPOILayerGroup = null;
    private FIPoiLayer mFavoriteBadgesLayer = null;
    /**
     * Created on the first location update and afterwards only moved and resized in place.
     */
    private FICircle mAccuracyCircle = null;

    /**
     * Indexed by the list number given to setPOIs; every list is merged when the layers are
     * rebuilt.
     */
    private List<List<StayPOI>> mPOILists = new ArrayList<List<StayPOI>>();

    /**
     * Scale range and layer cache for one POI filter flag. mLayers maps a layer key (category ID
     * plus pin colour, or a special category key) to a layer that is reused across rebuilds; each
     * rebuild only clears the layer's POIs.
     */
    private static class ZoomLevel {
        public final boolean mBlueMarker;
        public final HashMap<String, FIPoiLayer> mLayers;
        public final double mMinZoomLevel;
        public final double mMaxZoomLevel;
        public final boolean mHasDotLevel;
        public final double mDotMinZoomLevel;
        public final double mDotMaxZoomLevel;

        /**
         * Without a dot level, the dot range is NaN and mHasDotLevel is false, so updateLayers
         * never reads that range.
         */
        public ZoomLevel(boolean blueMarker, double minZoomLevel, double maxZoomLevel) {
            mLayers = new HashMap<String, FIPoiLayer>();
            mBlueMarker = blueMarker;
            mMinZoomLevel = minZoomLevel;
            mMaxZoomLevel = maxZoomLevel;
            mHasDotLevel = false;
            mDotMinZoomLevel = Double.NaN;
            mDotMaxZoomLevel = Double.NaN;
        }

        /**
         * The dot range configures one extra layer that draws every POI of this level with a
         * shared icon whose colour comes from mBlueMarker.
         */
        public ZoomLevel(boolean blueMarker, double minZoomLevel, double maxZoomLevel, boolean hasDotLevel, double dotMinZoomLevel, double dotMaxZoomLevel) {
            mLayers = new HashMap<String, FIPoiLayer>();
            mBlueMarker = blueMarker;
            mMinZoomLevel = minZoomLevel;
            mMaxZoomLevel = maxZoomLevel;
            mHasDotLevel = hasDotLevel;
            mDotMinZoomLevel = dotMinZoomLevel;
            mDotMaxZoomLevel = dotMaxZoomLevel;
        }
    }
    /**
     * Keyed by StayPOI flag values. Calling addZoomLevel again with the same flag replaces the
     * earlier entry together with its cached layers.
     */
    private SparseArray<ZoomLevel> mZoomLevels = new SparseArray<ZoomLevel>();

    private FIUserPositionIndicator mPositionIndicator = null;

    /**
     * With weak references, a listener that nothing else references can be collected, and the
     * clicks meant for it are then dropped.
     */
    private WeakReference<StayPOIClickedListener> mStayPOIClickedListener = null;
    private WeakReference<AddPlaceClickedListener> mAddPlaceClickedListener = null;
    private WeakReference<MapClickedListener> mMapClickedListener = null;

    private View mLocationBubble = null;
    private View mAddPlaceBubble = null;

    private ImageView mAddPlaceMarker = null;

    private TextView mInfoBubble = null;


    private ProgressBar mLoadProgressBar = null;
    private LinearLayout mCrosshairLayout = null;

    private boolean mAutoMoveToUserPosition = false;
    private boolean mAutoMoveToUserPositionCompleted = false;

    /**
     * Set by consumeLongPress so that consumeTap swallows the single tap reported after a long
     * press.
     */
    private boolean mIsLongPress = false;
    /**
     * Where the last long press landed. It is handed to the add-place listener when the add-place
     * bubble is clicked.
     */
    private GeoPoint mLongPressedPoint = null;


    /**
     * These descending values order the user position indicator, the POI layer group and the
     * favourite badges layer relative to each other.
     */
    private static int RENDERING_PRIORITY_USER_POSITION = Integer.MAX_VALUE;
    private static int RENDERING_PRIORITY_POI_LAYER_GROUP = Integer.MAX_VALUE - 1;
    private static int RENDERING_PRIORITY_FAVORITE_BADGES = Integer.MAX_VALUE - 2;


    /**
     * Each constructor chooses the view type through getMapConfig before the superclass builds the
     * map. It then sets the remote resource path and registers this view for taps.
     */
    public StayMapView(final Context context) {
        super(context, getMapConfig(context));
        setRemoteResourcePath("/res/");
        setTapListener(this);
    }

    public StayMapView(final Context context, final AttributeSet attrs) {
        super(context, attrs, getMapConfig(context));
        setRemoteResourcePath("/res/");
        setTapListener(this);
    }

    public StayMapView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle, getMapConfig(context));
        setRemoteResourcePath("/res/");
        setTapListener(this);
    }

    /**
     * The location passed in is not read. The indicator and the accuracy circle are updated from
     * Utils.getLastKnownLocation, and nothing happens until setShowUserPosition has created the
     * indicator.
     */
    public void onUserLocationChanged(final Location location) {
        final Location lastKnownLocation = Utils.getLastKnownLocation(getContext());
        if (mPositionIndicator != null && lastKnownLocation != null) {
            mPositionIndicator.onLocationChanged(lastKnownLocation);
            updateAccuracyCircle(lastKnownLocation);
        }
    }

    public void showMissingGooglePlayServicesDialog(int errorCode) {
        // not used
    }

    public boolean hasLocationPermissions(){
        return PermissionUtils.hasLocationPermissions(getContext());
    }

    public void loadLocationPermissions(){
        // not used
    }

    /**
     * Asks the application's location listener for high-accuracy updates.
     */
    public int preferredLocationRequest(){
        return StayLocationListener.HIGH;
    }

    /**
     * The first call creates the circle, adds it to a new circle layer that is visible at every
     * scale (0 to Double.MAX_VALUE) and adds that layer to the map. Later calls only update the
     * radius and centre and request a repaint. The radius is Location.getAccuracy, in metres.
     */
    private void updateAccuracyCircle(Location accuracyLocation) {

        GeoPoint accuracyLocationPoint = new GeoPoint(accuracyLocation.getLatitude(), accuracyLocation.getLongitude());
        if (mAccuracyCircle == null) {
            FICircleLayer circleLayer = Layers.getCircleLayer();
            mAccuracyCircle = new FICircle(accuracyLocationPoint, accuracyLocation.getAccuracy());
            mAccuracyCircle.setColor(getResources().getColor(R.color.blue30opacity));

            circleLayer.addCircle(mAccuracyCircle);
            circleLayer.setMinScale(0);
            circleLayer.setMaxScale(Double.MAX_VALUE);

            addLayer(circleLayer);
        } else {
            mAccuracyCircle.setRadius(accuracyLocation.getAccuracy());
            mAccuracyCircle.setPosition(accuracyLocationPoint);
            requestRepaint();
        }
    }

    /**
     * Returns the default configuration unless deviceSupportsTextureview allows a texture view.
     */
    private static FasterMapViewConfig getMapConfig(final Context context) {
        FasterMapViewConfig config = new FasterMapViewConfig();
        if (deviceSupportsTextureview(context)) {
            config.viewType = FasterMapViewConfig.FIViewType.VIEWTYPE_TEXTUREVIEW;
        }
        return config;
    }

    private static final String[] sTextureviewBlacklist = new String[] {
    };
    /**
     * A model name equal to an entry in sTextureviewBlacklist is refused. Any other device gets a
     * texture view only when it is a tablet.
     */
    private static boolean deviceSupportsTextureview(final Context context) {
        final String name = Build.MODEL;
        for (String blacklisted : sTextureviewBlacklist) {
            if (name.equals(blacklisted)) {
                return false;
            }
        }
        return DeviceUtils.isTablet(context);
    }

    /**
     * Rotation and tilt stay off in both modes; only pan and scale differ.
     */
    public void setViewMode(final ViewMode aViewMode) {
        switch (aViewMode) {
            case Static:
                setAllowPan(false);
                setAllowPinchRotation(false);
                setAllowScale(false);
                setAllowTapDragRotation(false);
                setAllowTilt(false);
                break;
            case PanAndZoom:
                setAllowPan(true);
                setAllowPinchRotation(false);
                setAllowScale(true);
                setAllowTapDragRotation(false);
                setAllowTilt(false);
                break;
            default:
                break;
        }
    }

    /**
     * Null is ignored, so once a city is set it cannot be cleared.
     */
    public void setCityID(final String aCityID) {
        if (aCityID != null) {
            mCityID = aCityID;
        }
    }

    /**
     * The indicator is created only when location permission is granted, and only once. It is told
     * not to listen internally because updates arrive through onUserLocationChanged. Turning it
     * off, or lacking permission, removes its layer, stops it and drops it, so a later call builds
     * a new one.
     */
    public void setShowUserPosition(final boolean showUserPosition) {
        if (showUserPosition && PermissionUtils.hasLocationPermissions(getContext())) {
            if (mPositionIndicator == null) {
                mPositionIndicator = setUserPositionBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.map_you_are_here_scaled_centered));
                mPositionIndicator.setRenderingPriority(RENDERING_PRIORITY_USER_POSITION);
                mPositionIndicator.setShouldListenForLocationInternally(false);
            }
        } else {
            if (mPositionIndicator != null) {
                removeLayer(mPositionIndicator);
                mPositionIndicator.stopListening(true, true);
                mPositionIndicator = null;
            }
        }
    }


    /**
     * On tablets the crosshair sits at the bottom right; on other devices it sits at the bottom
     * left.
     */
    private boolean isCrosshairAtRightSide() {
        return DeviceUtils.isTablet(getContext());
    }

    /**
     * The crosshair layout is inflated once and anchored to a bottom corner. Its vertical margin
     * uses mapCrossHairYPosition when bottom navigation bars are present and marginBase otherwise.
     * The button is looked up through this view after the layout has been added, so the lookup
     * finds it inside that layout.
     */
    public void setShowCrosshair(final boolean showCrosshair, boolean hasBottomNavBars) {
        if (showCrosshair) {
            if (mCrosshairLayout == null) {
                int gravity = Gravity.LEFT;
                if (isCrosshairAtRightSide()) {
                    gravity = Gravity.RIGHT;
                }
                LayoutInflater mapInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mCrosshairLayout = (LinearLayout) mapInflater.inflate(R.layout.crosshairwithtext, this, false);
                addView(mCrosshairLayout, new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT,
                        getResources().getDimensionPixelSize(R.dimen.marginBase),
                        getResources().getDimensionPixelSize(hasBottomNavBars ? R.dimen.mapCrossHairYPosition : R.dimen.marginBase),
                        gravity | Gravity.BOTTOM));

                CrosshairButton crosshairButton = (CrosshairButton)findViewById(R.id.crosshair_button);
                if (crosshairButton != null) {
                    crosshairButton.setOnClickListener(this);
                }
                // Sets the button state and status text from the current user position right away.
                updateCrosshair();
            }
        } else {
            if (mCrosshairLayout != null) {
                removeView(mCrosshairLayout);
                mCrosshairLayout.setOnClickListener(null);
                mCrosshairLayout = null;
            }
        }
    }

    public void setAutoMoveToUserPosition(boolean aAutoMoveToUserPosition) {
        mAutoMoveToUserPosition = aAutoMoveToUserPosition;
    }

    /**
     * Moves the map only when the indicator has a position inside the accessible region. Otherwise
     * the button is marked out of bounds and getCrossHairMessage supplies the reason, which may
     * also show the permission dialog.
     */
    public void animateToUserPosition() {
        final GeoPoint userPosition = mPositionIndicator != null ? mPositionIndicator.getUserPosition() : null;

        if (insideAccessibleRegion(userPosition)) {
            animateToPosition(userPosition);
            updateCrosshairStatus(false, false, false, getResources().getString(R.string.crosshair_movedtolocation));
        } else {
            updateCrosshairStatus(true, false, false, getCrossHairMessage(true));
        }
    }

    /**
     * Starts from the out-of-bounds text. Without permission it switches to the missing-permission
     * text, records in ContentManager whether the dialog counts as shown (true when called with
     * false), and shows the permission dialog in both cases. With permission but no last known
     * location, the disabled text is used instead.
     */
    private String getCrossHairMessage(boolean requestLocationPermissionIfNeeded){
        String retVal;
        retVal = getResources().getString(R.string.crosshair_outofbounds);

        if(!PermissionUtils.hasLocationPermissions(getContext())){
            retVal = getResources().getString(R.string.crosshair_missing_permission);
            ContentManager.getInstance().setPermissionLocationDialogShown(!requestLocationPermissionIfNeeded);
            PermissionUtils.showUserDialog(getContext(), PermissionUtils.REQUEST_LOCATION);
        }else{
            final Location lastKnownLocation = Utils.getLastKnownLocation(getContext());
            if (lastKnownLocation == null) {
                retVal = getResources().getString(R.string.crosshair_disabled_permission);
            }
        }

        return retVal;
    }

    /**
     * Captures the current scale and centre so that setScaleAndPosition can restore them later.
     */
    public ScaleAndPosition getScaleAndPosition() {
        return new ScaleAndPosition(getScale(), getPosition());
    }

    public void setScaleAndPosition(ScaleAndPosition scaleAndPosition) {
        // Null or invalid snapshots are ignored; otherwise the scale is applied before the
        // position.
        if (scaleAndPosition != null && scaleAndPosition.isValid() ) {
            setScale(scaleAndPosition.getScale());
            setPosition(scaleAndPosition.getPosition());
        }
    }

    /**
     * Both views are looked up on each call, so a missing crosshair layout turns this into a
     * no-op. The button flags are set first. The text then gets its message and a fade-out
     * animation whose start is delayed by ANIMATION_CROSSHAIR_START_OFFSET.
     */
    protected void updateCrosshairStatus(final boolean outOfBounds, final boolean locationFailed, final boolean inProgress, final String message) {

        final CrosshairButton crosshairButton = (CrosshairButton) this.findViewById(R.id.crosshair_button);
        final TextView crosshairText = (TextView) this.findViewById(R.id.crosshair_text);
        if (crosshairButton != null) {
            crosshairButton.setOutOfBounds(outOfBounds);
            crosshairButton.setLocationFailed(locationFailed);
            crosshairButton.setInProgress(inProgress);
        }
        if (crosshairText != null) {
            crosshairText.setText(message);
            crosshairText.setVisibility(View.VISIBLE);
            Animation a =  AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            if (a != null) {
                a.setStartOffset(ANIMATION_CROSSHAIR_START_OFFSET);
                crosshairText.startAnimation(a);
            }
            crosshairText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * When the user is outside the region, this calls the non-prompting form of
     * getCrossHairMessage (argument false).
     */
    protected void updateCrosshair() {
        final GeoPoint userPosition = mPositionIndicator != null ? mPositionIndicator.getUserPosition() : null;
        final boolean insideRegion = insideAccessibleRegion(userPosition);
        updateCrosshairStatus(!insideRegion, false, false, insideRegion ? getResources().getString(R.string.crosshair_inbounds) : getCrossHairMessage(false));
    }

    /**
     * True only when the point lies strictly inside the accessible region; a null point or a null
     * region gives false. For a region spanning 52.3 to 52.6 north and 13.1 to 13.7 east, the
     * point 52.4, 13.4 is inside, while 52.6, 13.4 on the northern edge is not.
     */
    public boolean insideAccessibleRegion(GeoPoint userPosition) {
        boolean retVal = false;

        if (userPosition != null){
            final GeoRect rect = getAccessibleRegion();
            if (rect != null) {
                if (userPosition.latitude  < rect.northEast.latitude && userPosition.latitude > rect.southWest.latitude &&
                    userPosition.longitude > rect.southWest.longitude && userPosition.longitude < rect.northEast.longitude)
                    retVal = true;
            }
        }
        return  retVal;
    }

    /**
     * Everything after the superclass call needs the indicator. Listening restarts, the circle is
     * re-centred and the crosshair refreshed. The auto-move runs at most once per view instance
     * because the completed flag is never reset.
     */
    @Override
    public void onResume(){
        super.onResume();
        if (mPositionIndicator != null) {
            mPositionIndicator.startListening(true, true);
            if (mAccuracyCircle != null) {
                mAccuracyCircle.setPosition(mPositionIndicator.getUserPosition()) ;
            }

            updateCrosshair();

            if (mAutoMoveToUserPosition && !mAutoMoveToUserPositionCompleted) {
                mAutoMoveToUserPositionCompleted = true;
                animateToUserPosition();
            }
        }
    }

    /**
     * Registers this view with the application so that onUserLocationChanged gets called. The cast
     * requires the activity's application to be a StayApplication.
     */
    public void addLocationListener(Activity activity){
        if(activity != null) {
            ((StayApplication) activity.getApplication()).addToLocationListener(this);
        }
    }

    public void removeLocationListener(Activity activity){
        if(activity != null) {
            ((StayApplication) activity.getApplication()).removeFromLocationListener(this);
        }
    }

    /**
     * Stops the indicator only; the application registration stays in place until
     * removeLocationListener is called.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mPositionIndicator != null) {
            mPositionIndicator.stopListening(true, true);
        }
    }

    /**
     * Leaving the window discards the indicator entirely, so setShowUserPosition must be called
     * again to bring it back.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mPositionIndicator != null) {
            removeLayer(mPositionIndicator);
            mPositionIndicator.stopListening(true, true);
            mPositionIndicator = null;
        }
    }

    /**
     * Both convenience forms replace the contents of list 0.
     */
    public void setPOIs(final List<StayPOI> aPOIs) {
        setPOIs(aPOIs, 0);
    }

    public void setPOI(final StayPOI aPOI) {
        List<StayPOI> POIs = new ArrayList<StayPOI>();
        POIs.add(aPOI);
        setPOIs(POIs, 0);
    }

    /**
     * Grows mPOILists with empty lists until the index exists, then replaces that list's contents
     * and rebuilds every layer. For example, number 2 on an empty collection adds three lists,
     * fills the third and leaves lists 0 and 1 empty. The method is synchronized on this view.
     */
    public synchronized void setPOIs(final List<StayPOI> aPOIs, int aListNumber) {
        while (mPOILists.size() <= aListNumber) {
            mPOILists.add(new ArrayList<StayPOI>());
        }
        List<StayPOI> places = mPOILists.get(aListNumber);
        places.clear();
        places.addAll(aPOIs);
        updateLayers();
    }

    /**
     * Unparsable coordinates are silently ignored. When the user position is requested and lies
     * inside the accessible region, the view is fitted around both the target and the user through
     * setRegion, with its padding; otherwise the map simply centres on the target.
     */
    public void setPosition(final String lat, final String lng, final boolean includeUserPosition) {
        try {
            final GeoPoint target = new GeoPoint(Double.parseDouble(lat), Double.parseDouble(lng));
            final GeoPoint userPosition = mPositionIndicator != null ? mPositionIndicator.getUserPosition() : null;

            if (includeUserPosition && insideAccessibleRegion(userPosition)) {
                List<StayPOI> POIs = new ArrayList<StayPOI>();
                POIs.add(new StayPOI(target, "", "", "", "", "", StayPOI.FLAG_NONE, ""));
                POIs.add(new StayPOI(userPosition, "", "", "", "", "", StayPOI.FLAG_NONE, ""));
                setRegion(POIs, false);
            } else {
                setPosition(target);
            }
        } catch (NumberFormatException ex) {
        }
    }

    /**
     * Arguments arrive as north, south, west, east, but GeoRect takes south, west, north, east.
     * Unparsable input leaves the region unchanged.
     */
    public void setAccessibleRegion(final String north, final String south, final String west, final String east) {
        try {
            final GeoRect rect = new GeoRect(Double.parseDouble(south), Double.parseDouble(west), Double.parseDouble(north), Double.parseDouble(east));
            setAccessibleRegion(rect);
        } catch (NumberFormatException ex) {
        }
    }

    /**
     * Each time a region is set, the minimum scale is also set to 1.25e-6.
     */
    @Override
    public void setAccessibleRegion(GeoRect rect) {
        super.setAccessibleRegion(rect);

        double minScaleValue = 1.25e-6;
        setMinScale(minScaleValue);
    }

    private float getDPI(){

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        float xDpi = displayMetrics.xdpi;
        float yDpi = displayMetrics.ydpi;

        return (xDpi+yDpi)/2;
    }

    /**
     * Registers the scale range for POIs of one flag, with no dot level.
     */
    public void addZoomLevel(int aCategoryFilter, boolean aBlueMarker, double aMinZoomLevel, double aMaxZoomLevel) {
        mZoomLevels.put(aCategoryFilter, new ZoomLevel(aBlueMarker, aMinZoomLevel, aMaxZoomLevel));
    }

    /**
     * Same as above, plus an optional dot layer with its own scale range.
     */
    public void addZoomLevel(int aCategoryFilter, boolean aBlueMarker, double aMinZoomLevel, double aMaxZoomLevel, boolean aHasDotLevel, double aDotLevelMinZoom, double aDotLevelMaxZoom) {
        mZoomLevels.put(aCategoryFilter, new ZoomLevel(aBlueMarker, aMinZoomLevel, aMaxZoomLevel, aHasDotLevel, aDotLevelMinZoom, aDotLevelMaxZoom));
    }

    /*
     * Public listener to let the activity know when a user clicked on a POI on the Map
     */
    public void setOnStayPOIClickedListener(StayPOIClickedListener aPlaceClickedListener) {
        mStayPOIClickedListener = new WeakReference<StayPOIClickedListener>(aPlaceClickedListener);
    }

    public void setOnAddPlaceClickedListener(AddPlaceClickedListener aListener) {
        mAddPlaceClickedListener = new WeakReference<AddPlaceClickedListener>(aListener);
    }

    public void setOnMapClickedListener(MapClickedListener aMapAreaClickedListener) {
        mMapClickedListener = new WeakReference<MapClickedListener>(aMapAreaClickedListener);
    }

    /**
     * A tap that follows a long press is consumed here and the flag is reset. Otherwise every
     * bubble and the add-place marker are removed, the map-click listener may claim the tap, and a
     * tap on empty map ends there. A StayPOI opens the location bubble; any other annotation gets
     * a plain text bubble showing its title.
     */
    @Override
    /*
     * If user clicks on a POI on the map, as a result, the map view is returning the POI that was selected
     */
    public boolean consumeTap(final FIAnnotation aOSPoi, final FasterMapView aMapView, final Point aXYPoint, final GeoPoint aLatLngPoint) {
        if (mIsLongPress) {
            mIsLongPress = false;
            return true;
        }

        // findViewById also matches this view itself when it carries the map id, so the tap is
        // handled only when it came from that view.
        FasterMapView map = (FasterMapView) findViewById(R.id.map);
        if (map == null || aMapView != map) {
            return false;
        }

        // clear all bubbles that might be open
        map.removeView(mLocationBubble);
        map.removeView(mInfoBubble);
        map.removeView(mAddPlaceBubble);
        map.removeView(mAddPlaceMarker);

        if (mMapClickedListener != null && mMapClickedListener.get() != null && mMapClickedListener.get().consumeMapClick()) {
            return true;
        }

        if (aOSPoi == null) {
            return true;
        }

        // get the POI that was selected on the map
        StayPOI place = null;
        try {
            place = (StayPOI) aOSPoi;
        } catch (ClassCastException e) {
        }

        if (place != null) {
            // Inflated once without a parent and then reused. Its tag carries the POI that onClick
            // hands to the listener.
            if (mLocationBubble == null) {
                LayoutInflater mapInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mLocationBubble = mapInflater.inflate(R.layout.locationbubble, null);
                if (mLocationBubble != null) {
                    mLocationBubble.setOnClickListener(this);
                }
            }
            mLocationBubble.setTag(place);
            TextView title = (TextView) mLocationBubble.findViewById(R.id.location_title);
            if (title != null) {
                title.setText(place.getTitle());
            }
            TextView tagline = (TextView) mLocationBubble.findViewById(R.id.location_tagline);
            if (tagline != null) {
                tagline.setText(place.getTagline());
            }

            int xOffset = getResources().getDimensionPixelSize(R.dimen.poiBubbleXOffset);
            int yOffset = getResources().getDimensionPixelSize(R.dimen.poiBubbleYOffset);


            ImageView partnerBrandLogo = (ImageView) mLocationBubble.findViewById(R.id.partner_brand_logo);
            View partnerBrandLogoContainer = mLocationBubble.findViewById(R.id.partner_brand_logo_container);
            if (partnerBrandLogo != null && partnerBrandLogoContainer != null) {
                // A null or blank brand code hides the logo container. A code with no known
                // sub-brand leaves the container's earlier visibility as it was.
                if (place.getBrandCode() != null && place.getBrandCode().trim().length() > 0) {
                    SubBrandModel subBrand = ContentManager.getInstance().getSubBrand(place.getBrandCode());
                    if (subBrand != null) {
                        partnerBrandLogoContainer.setVisibility(View.VISIBLE);
                        String localFile = subBrand.toLocalFile(subBrand.getLogoColor());
                        // The image download is told whether sync is enabled for the current city,
                        // and the display width is passed in as the target width.
                        final boolean isSyncProcessTime = ContentManager.getInstance().isSyncEnabled(mCityID, false);
                        int width = Utils.displayWidth(getContext());
                        StayApplication.mImageDownloader.download(subBrand.getLogoColor(), partnerBrandLogo, false,
                                R.drawable.placeholder_no_photo, 0, localFile, width, -1, isSyncProcessTime,
                                        false);
                        // The bubble is raised further when a brand logo is shown.
                        yOffset = getResources().getDimensionPixelSize(R.dimen.poiBubbleYOffsetWithBrandIcon);
                    }
                } else {
                    partnerBrandLogoContainer.setVisibility(View.GONE);
                }
            }

            map.addView(mLocationBubble, new LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT,
                                place.getPosition(),
                                xOffset, yOffset,
                                Gravity.LEFT | Gravity.TOP));
        } else {
            // The info bubble TextView is built once in code; later taps only change its text.
            if (mInfoBubble == null) {
                mInfoBubble = new TextView(getContext());
                mInfoBubble.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.fontRegular));
                mInfoBubble.setTextColor(getResources().getColor(R.color.greyDark));
                mInfoBubble.setShadowLayer(1, 0, -2, getResources().getColor(R.color.white60opacity));
            }
            mInfoBubble.setText(aOSPoi.getTitle());
            int xOffset = getResources().getDimensionPixelSize(R.dimen.poiInfoXOffset);
            int yOffset = getResources().getDimensionPixelSize(R.dimen.poiInfoYOffset);
            map.addView(mInfoBubble, new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    aOSPoi.getPosition(),
                    xOffset, yOffset,
                    Gravity.LEFT | Gravity.TOP));
        }

        return true;
    }

    /**
     * Active only when an add-place listener has been set. A long press on an annotation clears
     * the bubbles and is consumed without a marker. A long press on empty map is tracked, a purple
     * marker drops in, and the add-place bubble is placed at the pressed point.
     */
    @Override
    public boolean consumeLongPress(final FIAnnotation aOSPoi, final FasterMapView aMapView, final Point aXYPoint, final GeoPoint aLatLngPoint) {

        if (mAddPlaceClickedListener == null) {
            return false;
        }

        mIsLongPress = true; // we use this to avoid calling consumeTap after a long press
        mLongPressedPoint = aLatLngPoint; // we use this when the user selects Add Place from the add place bubble

        FasterMapView map = (FasterMapView)findViewById(R.id.map);
        if (map == null || aMapView != map) {
            return false;
        }

        // clear all bubbles that might be open
        map.removeView(mLocationBubble);
        map.removeView(mInfoBubble);
        map.removeView(mAddPlaceBubble);
        map.removeView(mAddPlaceMarker);

        if (aOSPoi != null) {
            return true;
        }

        // Tracking runs only for long presses on empty map, and it tags the city only when one is
        // set.
        TrackingData data = new TrackingData("LongPress");
        data.setView("MapView");
        if (mCityID != null) {
            data.setCityID(mCityID);
        }
        data.setTarget("Map");
        Tracker.track(data);

        // add the map marker
        int xPoiOffset;
        int yPoiOffset;

        if (mAddPlaceMarker == null) {
            mAddPlaceMarker = new ImageView(getContext());
            mAddPlaceMarker.setImageDrawable(getResources().getDrawable(R.drawable.map_markers_purple_other));
        }

        // The offsets are negated so the marker sits on the pressed point the same way layer icons
        // with the poiXOffset and poiYOffset centre point do.
        xPoiOffset = -getResources().getDimensionPixelSize(R.dimen.poiXOffset);
        yPoiOffset = -getResources().getDimensionPixelSize(R.dimen.poiYOffset);
        // Transitions are switched on just before the marker is added, so its appearance is
        // animated; the listener switches them off when the transition ends.
        toggleMapLayoutAnimations(map, true, aXYPoint);
        map.addView(mAddPlaceMarker, new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                aLatLngPoint,
                xPoiOffset, yPoiOffset,
                Gravity.LEFT | Gravity.TOP));

        // add the bubble
        if (mAddPlaceBubble == null) {
            LayoutInflater mapInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mAddPlaceBubble = mapInflater.inflate(R.layout.addplacebubble, null);
            if (mAddPlaceBubble != null) {
                mAddPlaceBubble.setOnClickListener(this);
            }
        }
        int xOffset = getResources().getDimensionPixelSize(R.dimen.addPlaceBubbleXOffset);
        int yOffset = getResources().getDimensionPixelSize(R.dimen.addPlaceBubbleYOffset);
        // The bubble is added while transitions are still on, but the listener hides it until the
        // marker's transition finishes.
        map.addView(mAddPlaceBubble, new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                aLatLngPoint,
                xOffset, yOffset,
                Gravity.LEFT | Gravity.TOP));

        return true;
    }

    @Override
    public boolean consumeDoubleTap(FIAnnotation fiAnnotation, FasterMapView fiMapView, Point point, GeoPoint geoPoint) {
        return false;
    }

    @Override
    public void moreInfoRequested(FIAnnotation fiAnnotation) {

    }

    /**
     * The marker slides down from the top edge: it starts at -aXYPoint.y and ends at 0, so a press
     * at y=400 moves it 400 pixels over 300 ms with deceleration. The other transition types get
     * no animator. aXYPoint is read only when enabling.
     */
    private void toggleMapLayoutAnimations(FasterMapView map, boolean aAnimations, Point aXYPoint) {
        if (map != null) {
            if (aAnimations) {
                LayoutTransition transition = new LayoutTransition();
                ObjectAnimator slideIn = ObjectAnimator.ofFloat(null, View.TRANSLATION_Y, -aXYPoint.y, 0);
                transition.setAnimator(LayoutTransition.APPEARING, slideIn);
                transition.setDuration(LayoutTransition.APPEARING, 300);
                transition.setInterpolator(LayoutTransition.APPEARING, new DecelerateInterpolator());
                transition.setStartDelay(LayoutTransition.APPEARING, 0);
                transition.setStagger(LayoutTransition.APPEARING, 0);

                transition.setAnimator(LayoutTransition.CHANGE_APPEARING, null);
                transition.setAnimator(LayoutTransition.CHANGE_DISAPPEARING, null);
                transition.setAnimator(LayoutTransition.DISAPPEARING, null);

                if (mLayoutListener == null) {
                    mLayoutListener = new AnimationListener();
                }
                transition.addTransitionListener(mLayoutListener);

                map.setLayoutTransition(transition);
            } else {
                map.setLayoutTransition(null);
            }
        }
    }

    /**
     * Hides the add-place bubble while an appearing transition runs and shows it when one ends,
     * switching transitions off so that later bubbles and markers appear without animation.
     */
    class AnimationListener implements LayoutTransition.TransitionListener {
        @Override
        public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
            if (mAddPlaceBubble != null && transitionType == LayoutTransition.APPEARING) {
                mAddPlaceBubble.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
            if (mAddPlaceBubble != null && transitionType == LayoutTransition.APPEARING) {
                FasterMapView map = (FasterMapView)findViewById(R.id.map);
                toggleMapLayoutAnimations(map, false, null);
                mAddPlaceBubble.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Created on first use and reused for every transition.
     */
    private LayoutTransition.TransitionListener mLayoutListener = null;

    /**
     * Detaches the group and the badges layer and clears the POIs from every cached layer. Each
     * visible POI is then assigned to one zoom level, and the layers are reattached. Because
     * layers are cached in each ZoomLevel, icons and scale ranges are set only when a layer is
     * first created.
     */
    protected void updateLayers() {
        if (mPOILayerGroup == null) {
            mPOILayerGroup = Layers.getPoiLayerGroup();
            mPOILayerGroup.setRenderingOrder(2);
            mPOILayerGroup.setRenderingPriority(RENDERING_PRIORITY_POI_LAYER_GROUP);
            mPOILayerGroup.setIgnoreIconCenterAdjustmentWhenSorting(true);
        }

        mPOILayerGroup.removeAllLayers();
        removeLayer(mPOILayerGroup);
        if (mFavoriteBadgesLayer != null) {
            removeLayer(mFavoriteBadgesLayer);
        }

        // mPOILists never shrinks, so it is empty only before the first setPOIs. In that case, or
        // with no zoom levels, the map is left with no POI layers.
        if (mPOILists.isEmpty() || mZoomLevels.size() == 0) {
            return;
        }

        // A null category set means every special category counts as visible.
        boolean showMyGuides = mVisibleCategories == null || mVisibleCategories.contains(CategoryModel.LocalCategoryMyGuides);
        boolean showFeaturedGuides = mVisibleCategories == null || mVisibleCategories.contains(CategoryModel.LocalCategoryFeaturedGuides);
        boolean showFavoritedGuides = mVisibleCategories == null || mVisibleCategories.contains(CategoryModel.LocalCategoryFavoritedGuides);
        boolean localsPick = mVisibleCategories == null || mVisibleCategories.contains(CategoryModel.LocalCategoryLocalsPicks);
        boolean showFamousCategory = mVisibleCategories == null || mVisibleCategories.contains(CategoryModel.LocalCategoryFamous);

        for (int index = 0, size = mZoomLevels.size(); index < size; ++index) {
            int key = mZoomLevels.keyAt(index);
            ZoomLevel level = mZoomLevels.get(key);
            for (FIPoiLayer iPoiLayer : level.mLayers.values()) {
                iPoiLayer.removeAllPois();
            }
        }

        for (List<StayPOI> POIList: mPOILists) {
            for (StayPOI place : POIList) {
                if (!isPOIVisible(place)) {
                    continue;
                }

                ZoomLevel level;
                // Priority order is favourited, my guides, featured, locals pick, famous, with
                // FLAG_NONE as the fallback. A flag selects its level only when that level exists
                // and its category is visible. For example, a favourited POI with favourites
                // hidden falls through to the next matching flag.
                if (place.isFavorited() && mZoomLevels.get(StayPOI.FLAG_FAVORITED) != null && showFavoritedGuides) {
                    level = mZoomLevels.get(StayPOI.FLAG_FAVORITED);
                } else if (place.isMyGuides() && mZoomLevels.get(StayPOI.FLAG_MYGUIDES) != null && showMyGuides) {
                    level = mZoomLevels.get(StayPOI.FLAG_MYGUIDES);
                } else if (place.isFeatured() && mZoomLevels.get(StayPOI.FLAG_FEATURED) != null && showFeaturedGuides) {
                    level = mZoomLevels.get(StayPOI.FLAG_FEATURED);
                } else if (place.isLocalsPick() && mZoomLevels.get(StayPOI.FLAG_LOCALS_PICK) != null && localsPick) {
                    level = mZoomLevels.get(StayPOI.FLAG_LOCALS_PICK);
                } else if (place.isFamous() && mZoomLevels.get(StayPOI.FLAG_FAMOUS) != null && showFamousCategory) {
                    level = mZoomLevels.get(StayPOI.FLAG_FAMOUS);
                } else {
                    level = mZoomLevels.get(StayPOI.FLAG_NONE);
                }

                // If no level applies, including the FLAG_NONE fallback, the method returns at
                // once and leaves the group and the badges layer off the map.
                if (level == null) {
                    return;
                }

                // Favourited POIs also get a badge in a separate layer of their chosen level. That
                // layer is created once per level with the level's scale range, and
                // mFavoriteBadgesLayer points at the one created most recently.
                if ((showFavoritedGuides) && place.isFavorited()) {
                    if (!level.mLayers.containsKey(CategoryModel.LocalCategoryFavoritedGuides)) {
                        mFavoriteBadgesLayer = Layers.getPoiLayer(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.favorite_badge_map));
                        mFavoriteBadgesLayer.setIconCenterPoint(new Point(getResources().getDimensionPixelSize(R.dimen.favoriteBadgeXOffset), getResources().getDimensionPixelSize(R.dimen.favoriteBadgeYOffset)));
                        mFavoriteBadgesLayer.setMinScale(level.mMinZoomLevel);
                        mFavoriteBadgesLayer.setMaxScale(level.mMaxZoomLevel);
                        mFavoriteBadgesLayer.setRenderingOrder(2);
                        mFavoriteBadgesLayer.setRenderingPriority(RENDERING_PRIORITY_FAVORITE_BADGES);
                        level.mLayers.put(CategoryModel.LocalCategoryFavoritedGuides, mFavoriteBadgesLayer);
                    }
                    level.mLayers.get(CategoryModel.LocalCategoryFavoritedGuides).addPoi(place);
                }

                String categoryID = place.getCategoryID();
                // My-guides POIs get purple pins only when my guides are visible; every other POI
                // gets blue. For example, category "food" produces the layer key "foodblue" or
                // "foodpurple", each with its own icon.
                boolean blueMarker = !(showMyGuides && place.isMyGuides());
                categoryID = categoryID.concat(blueMarker ? PIN_COLOR_BLUE : PIN_COLOR_PURPLE);
                if (!level.mLayers.containsKey(categoryID)) {
                    FIPoiLayer poiLayer = Layers.getPoiLayer(
                            BitmapFactory.decodeResource(getContext().getResources(), Utils.getCategoryResIdForMapIcon(place.getCategoryID(), blueMarker)));
                    poiLayer.setIconCenterPoint(new Point(getResources().getDimensionPixelSize(R.dimen.poiXOffset), getResources().getDimensionPixelSize(R.dimen.poiYOffset)));
                    poiLayer.setMinScale(level.mMinZoomLevel);
                    poiLayer.setMaxScale(level.mMaxZoomLevel);

                    level.mLayers.put(categoryID, poiLayer);
                }
                level.mLayers.get(categoryID).addPoi(place);

                // With a dot level, every POI of the level also goes into one shared layer. That
                // layer uses the dot icon and the dot scale range, and its colour comes from the
                // level rather than from the POI.
                if (level.mHasDotLevel) {
                    if (!level.mLayers.containsKey(CategoryModel.LocalCategoryDotLevelString)) {
                        FIPoiLayer uncategorizedLayer = Layers.getPoiLayer(
                                BitmapFactory.decodeResource(getContext().getResources(), Utils.getCategoryResIdForMapIcon(CategoryModel.LocalCategoryDotLevelString, level.mBlueMarker)));
                        uncategorizedLayer.setMinScale(level.mDotMinZoomLevel);
                        uncategorizedLayer.setMaxScale(level.mDotMaxZoomLevel);

                        level.mLayers.put(CategoryModel.LocalCategoryDotLevelString, uncategorizedLayer);
                    }
                    level.mLayers.get(CategoryModel.LocalCategoryDotLevelString).addPoi(place);
                }
            }
        }

        // Every cached layer, empty ones included, goes into the group except the layer currently
        // held in mFavoriteBadgesLayer, which is added to the map directly.
        for (int index = 0, size = mZoomLevels.size(); index < size; ++index) {
            int key = mZoomLevels.keyAt(index);
            ZoomLevel level = mZoomLevels.get(key);
            for (FIPoiLayer iPoiLayer : level.mLayers.values()) {
                if (!iPoiLayer.equals(mFavoriteBadgesLayer)) mPOILayerGroup.addLayer(iPoiLayer);
            }
        }

        if (mFavoriteBadgesLayer != null) addLayer(mFavoriteBadgesLayer);
        addLayer(mPOILayerGroup);
        requestRepaint();
    }

    /**
     * When filters are set, a POI is visible if any of its flags matches a visible special
     * category or if its own category ID is in the set. My-guides POIs must also belong to one of
     * the visible guides. For example, a featured POI of an unlisted category shows only while the
     * featured category is in the set.
     */
    private boolean isPOIVisible(StayPOI poi) {
        if (mVisibleCategories != null) {
            boolean inMyGuides = poi.isMyGuides() && isInVisibleGuides(poi);
            boolean inFeaturedGuides = poi.isFeatured();
            boolean inFavoritedGuides = poi.isFavorited();
            boolean inLocalsPicks = poi.isLocalsPick();
            boolean inFamous = poi.isFamous();

            boolean showMyGuides = mVisibleCategories.contains(CategoryModel.LocalCategoryMyGuides);
            boolean showFeaturedGuides = mVisibleCategories.contains(CategoryModel.LocalCategoryFeaturedGuides);
            boolean showFavoritedGuides = mVisibleCategories.contains(CategoryModel.LocalCategoryFavoritedGuides);
            boolean localsPicks = mVisibleCategories.contains(CategoryModel.LocalCategoryLocalsPicks);
            boolean showFamous = mVisibleCategories.contains(CategoryModel.LocalCategoryFamous);

            return (inMyGuides && showMyGuides)
                    || (inFeaturedGuides && showFeaturedGuides)
                    || (inFavoritedGuides && showFavoritedGuides)
                    || (inLocalsPicks && localsPicks)
                    || (inFamous && showFamous)
                    || mVisibleCategories.contains(poi.getCategoryID());
        }

        return true;
    }

    /**
     * Returns true as soon as one visible guide lists the place; an empty set of guide IDs gives
     * false.
     */
    private boolean isInVisibleGuides(StayPOI poi) {
        for (String guideID : mVisibleGuideIDs) {
            GuideModel guideModel = ContentManager.getInstance().getAnyCompleteGuide(guideID);
            // a guide that is not available counts as containing the place
            if (guideModel == null || guideModel.getPlaceIDs().contains(poi.getPlaceID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A location bubble click hands its tagged POI to the listener, and a crosshair click moves to
     * the user. An add-place bubble click passes mLongPressedPoint on, and removes the bubble and
     * marker only if the listener is still alive and a point exists.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.location_root:
                if (mStayPOIClickedListener != null && mStayPOIClickedListener.get() != null) {
                    StayPOI place = (StayPOI)v.getTag();
                    if (place != null) {
                        mStayPOIClickedListener.get().onStayPOIClicked(place);
                    }
                }
                break;
            case R.id.crosshair_button:
                animateToUserPosition();
                break;
            case R.id.addplace_root:
                if (mAddPlaceClickedListener != null && mAddPlaceClickedListener.get() != null) {
                    if (mLongPressedPoint != null){
                        mAddPlaceClickedListener.get().onAddPlaceClicked(mLongPressedPoint);
                        removeView(mAddPlaceBubble);
                        removeView(mAddPlaceMarker);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fits the view to the bounding box of the POIs, padded by 0.015 degrees on each side. With
     * aIncludeUserPosition, the user position is appended to the caller's list, so that list must
     * be modifiable. For example, latitudes 48.10 and 48.20 give south 48.085 and north 48.215. An
     * empty list does nothing.
     */
    public void setRegion(List<StayPOI> aOSPois, boolean aIncludeUserPosition) {
        if (aOSPois.size() > 0) {
            double north = aOSPois.get(0).getPosition().latitude;
            double south = north;
            double east = aOSPois.get(0).getPosition().longitude;
            double west = east;

            final GeoPoint userPosition = mPositionIndicator != null ? mPositionIndicator.getUserPosition() : null;

            if (aIncludeUserPosition && insideAccessibleRegion(userPosition)) {
                aOSPois.add(new StayPOI(userPosition, "", "", "", "", "", StayPOI.FLAG_NONE, ""));
            }

            for (StayPOI place : aOSPois) {
                double latitude = place.getPosition().latitude;
                double longitude = place.getPosition().longitude;
                north = Math.max(north, latitude);
                south = Math.min(south, latitude);
                east = Math.max(east, longitude);
                west = Math.min(west, longitude);
            }
            north += 0.015d;
            east += 0.015d;
            south -= 0.015d;
            west -= 0.015d;
            GeoRect rect = new GeoRect(south, west, north, east);
            setRegion(rect);
        }
    }

    /**
     * Takes the same argument order as setAccessibleRegion; unparsable input leaves the view
     * unchanged.
     */
    public void setRegion(final String north, final String south, final String west, final String east) {
        try {
            final GeoRect rect = new GeoRect(Double.parseDouble(south), Double.parseDouble(west), Double.parseDouble(north), Double.parseDouble(east));
            setRegion(rect);
        } catch (NumberFormatException ex) {
        }
    }

    /**
     * The progress bar is added once in the bottom-left corner and stays hidden until a tile read
     * starts, with this view registered as the tile-read listener. Turning it off removes both the
     * bar and the listener.
     */
    public void setShowLoadProgress(final boolean aShowLoadProgress) {
        if (aShowLoadProgress) {
            if (mLoadProgressBar == null) {
                mLoadProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
                mLoadProgressBar.setIndeterminate(true);
                addView(mLoadProgressBar, new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT,
                        getResources().getDimensionPixelSize(R.dimen.marginBase),
                        -getResources().getDimensionPixelSize(R.dimen.marginBase),
                        Gravity.LEFT | Gravity.BOTTOM));
                mLoadProgressBar.setVisibility(INVISIBLE);
                setTileReadListener(this);
            }
        } else {
            if (mLoadProgressBar != null) {
                removeView(mLoadProgressBar);
                setTileReadListener(null);
                mLoadProgressBar = null;
            }
        }
    }

    /**
     * Completion and failure both hide the bar while a start shows it, and none of them has any
     * effect while no bar exists.
     */
    @Override
    public void notifyTileReadCompleted() {
        if (mLoadProgressBar != null) {
            mLoadProgressBar.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void notifyTileReadFailed() {
        if (mLoadProgressBar != null) {
            mLoadProgressBar.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void notifyTileReadStarted() {
        if (mLoadProgressBar != null) {
            mLoadProgressBar.setVisibility(VISIBLE);
        }
    }

    /**
     * Null means no category filter. The guide IDs matter only for my-guides POIs.
     */
    private Set<String> mVisibleCategories = null;
    private Set<String> mVisibleGuideIDs = new HashSet<String>();

    /**
     * Both sets are stored as given rather than copied, and the layers are rebuilt at once.
     */
    public void setFilters(Set<String> visibleCategories, Set<String> visibleGuides) {
        mVisibleGuideIDs = visibleGuides;
        mVisibleCategories = visibleCategories;
        updateLayers();
    }



}
