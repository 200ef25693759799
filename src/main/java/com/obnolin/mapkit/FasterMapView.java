package com.obnolin.mapkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnolin.mapkit.dataproviders.FIDataProvider;
import com.obnolin.mapkit.dataproviders.FIOnlineDataProvider;
import com.obnolin.mapkit.layers.FIUserPositionIndicator;
import com.obnolin.mapkit.layers.Layers;
import com.obnolin.mapkit.serverwrappers.FIAPIServer;

import fim.inMAP.MapDataException;

import java.net.URI;
import java.util.Vector;

import unnamed.DeviceInfo;
import unnamed.LogFacade;
import unnamed.LogListener;
import unnamed.MatrixHelper;

/**
 * A map view.
 *
 * FasterMapView displays map data with the ability to add layers,
 * data providers and interactive annotations (points of interest).
 *
 * Additionally, the device's position can be shown on the map.
 */
public class FasterMapView extends ViewGroup {

    /** Derives the strategy from the maximum heap size. */
    public static final int FasterMapViewAllocationStrategyAutomatic = 0;

    /** Indicates the lowest memory footprint. */
    public static final int FasterMapViewAllocationStrategyLeastMemory = 1;

    /** Indicates a medium memory footprint. */
    public static final int FasterMapViewAllocationStrategySomeMemory = 2;

    /** Indicates an above medium memory footprint. */
    public static final int FasterMapViewAllocationStrategyMoreMemory = 3;

    /** Indicates the largest memory footprint. */
    public static final int FasterMapViewAllocationStrategyMostMemory = 4;

    /** Indicates an absent log-level. */
    public static final int FILogLevelNone = 0;

    /** Indicates the log-level for printing warnings or errors to the console. */
    public static final int FILogLevelConsole = 1;

    /** Indicates the log-level for displaying warnings or errors on an AlertDialog. */
    public static final int FILogLevelAlertDialog = 2;

    /** Context of the currently resumed FasterMapView, null while paused. */
    private static Context activeContext = null;

    /**
     * Returns null until some FasterMapView has been resumed, and again after any one of them
     * pauses, because all instances share this field.
     */
    static Context getAppContext() {
        return activeContext;
    }

    private MapRenderer renderer;

    private View renderView;

    private int detailDisclosureResId;

    /**
     * Shared by every FasterMapView in the process. It stays Automatic until
     * setSharedAllocationStrategy is called.
     */
    private static int sharedAllocationStrategy = FasterMapViewAllocationStrategyAutomatic;

    /**
     * Returns the actual memory allocation strategy in use.
     */
    public static int getActualAllocationStrategy() {
        int actualAllocationStrategy = 0;
            if (sharedAllocationStrategy != FasterMapViewAllocationStrategyAutomatic) {
                actualAllocationStrategy = sharedAllocationStrategy;
            } else {
                // Integer division truncates, so a heap of 29.9 MB counts as 29 and still falls in
                // the lowest band.
                long maxMemoryInMBs =  Runtime.getRuntime().maxMemory() / (1024 * 1024);
                // Bands are: below 30 MB least, 30 to 39 some, 40 to 49 more, 50 and above most. A
                // 256 MB heap gives FasterMapViewAllocationStrategyMostMemory.
                if (maxMemoryInMBs < 30) {
                    actualAllocationStrategy = FasterMapViewAllocationStrategyLeastMemory;
                } else if (maxMemoryInMBs < 40) {
                    actualAllocationStrategy = FasterMapViewAllocationStrategySomeMemory;
                } else if (maxMemoryInMBs < 50){
                    actualAllocationStrategy = FasterMapViewAllocationStrategyMoreMemory;
                } else {
                    actualAllocationStrategy = FasterMapViewAllocationStrategyMostMemory;
                }
            }

        return actualAllocationStrategy;
    }


    /**
     * Configure the memory allocation strategy.
     *
     * Throws an IllegalArgumentException for values outside of the defined strategies.
     */
    public static void setSharedAllocationStrategy(int sharedAllocationStrategy) {
        // Valid values are 0 through 4 inclusive. Automatic (0) hands the choice back to
        // getActualAllocationStrategy.
        if (sharedAllocationStrategy < FasterMapViewAllocationStrategyAutomatic) {
            throw new IllegalArgumentException();
        }

        if (sharedAllocationStrategy > FasterMapViewAllocationStrategyMostMemory) {
            throw new IllegalArgumentException();
        }

        FasterMapView.sharedAllocationStrategy = sharedAllocationStrategy;
    }


    /**
     * Sets the log-level.
     */
    public static void setLogLevel(int level) {
        // Values other than the three defined levels leave the current logger in place.
        if (level == FILogLevelConsole) {
            LogFacade.setLogger(new WarnLogger());
        } else if (level == FILogLevelNone) {
            LogFacade.setLogger((LogListener)null);
        } else if (level == FILogLevelAlertDialog) {
            LogFacade.setLogger(new AlertDialogLogger());
        }
    }

    /**
     * Configuration object.
     */
    public static final class FasterMapViewConfig {
        public enum FIViewType {
            VIEWTYPE_GLSURFACEVIEW,
            VIEWTYPE_TEXTUREVIEW
        }
        public enum FIRendererType {
            RENDERER_2D_CANVAS,    ///< Use Canvas-based 2D rendering.
            RENDERER_2D_PIXMAP,    ///< Use Bitmap-based 2D rendering.
            RENDERER_GL_11,        ///< OpenGL 1.1.
            RENDERER_GL_20         ///< OpenGL 2.0.
        }
        
        /// Selects the renderer type to use.
        public FIRendererType renderer;
        /// Selects the view type to use.
        public FasterMapViewConfig.FIViewType viewType;
        /// Enables antialiasing for the frame-buffer (ONLY OPENGL).
        public boolean useAntiAliasing;
        /// Enables the usage of multiple GL Contexts (ONLY OPENGL).
        public boolean useMultipleGLContexts;

        /**
         * Defaults are a GLSurfaceView, an OpenGL renderer chosen by API level, antialiasing on
         * and a single GL context.
         */
        public FasterMapViewConfig() {
            this.viewType = FIViewType.VIEWTYPE_GLSURFACEVIEW;
            
            // OpenGL 2.0 from API level 9 on, OpenGL 1.1 below.
            if(Build.VERSION.SDK_INT >= 9) {
                this.renderer = FIRendererType.RENDERER_GL_20;
            } else {
                renderer = FIRendererType.RENDERER_GL_11;
            }

            this.useAntiAliasing = true;
            
            this.useMultipleGLContexts = false;
        }
    }

    public FasterMapView(Context context) {
        super(context);
        init(context, null);
    }

    public FasterMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init gets null here, so the default FasterMapViewConfig applies whatever the attributes
        // hold.
        init(context, null);
    }

    public FasterMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, null);
    }

    public FasterMapView(Context context, AttributeSet attrs, int defStyle, FasterMapViewConfig config) {
        super(context, attrs, defStyle);
        init(context, config);
    }

    public FasterMapView(Context context, AttributeSet attrs, FasterMapViewConfig config) {
        super(context, attrs);
        init(context, config);
    }

    public FasterMapView(Context context, FasterMapViewConfig config) {
        super(context);
        init(context, config);
    }
    
    /**
     * Does nothing.
     */
    public void enableDebugging() {
    }

    /**
     * Used to notify the FasterMapView that the map should be repainted.
     *
     * If changes are necessary on the basis of user input not involving changes to the FasterMapView's
     * region, this method is used to trigger a repaint.
     *
     * Note: Changing the FasterMapView's region will automatically trigger a repaint, so that
     * there is no need to do so.
     */
    public void requestRepaint() {
        renderer.scheduleRedraw();
    }

    /**
     * Indicates whether the FasterMapView could possibly display information at the passed coordinate.
     */
    public boolean mayCoverPoint(GeoPoint point) {
        return renderer.isPointVisible(point);
    }
    
    /**
     * Sets a bitmap that should be used as a user position indicator.
     * The indicator will be displayed at the user's current position.
     *
     * Passing null removes the current indicator. Returns the new indicator or null.
     */
    public FIUserPositionIndicator setUserPositionBitmap(Bitmap userPosIndicator) {
        // The previous indicator stops listening and leaves the layers first, so this method keeps
        // at most one indicator attached.
        FIUserPositionIndicator indicator = null;
        if(this.userPositionIndicator != null) {
            this.userPositionIndicator.stopListening(true,true);
            removeLayer(this.userPositionIndicator);
            this.userPositionIndicator = null;
        }

        if(userPosIndicator != null) {
            this.userPositionIndicator = Layers.getUserPositionIndicator(userPosIndicator, getContext(), this);
            addLayer(this.userPositionIndicator);
            this.userPositionIndicator.startListening(true, true);
            indicator = this.userPositionIndicator;
        }

        return indicator;
    }

    private boolean paused;

    /**
     * Resumes the FasterMapView.
     *
     * <p>Please refer to the documentation of FasterMapView#onPause()
     * for when to pause and resume FasterMapView instances.</p>
     */
    public synchronized void onResume() {
        // The paused flag makes repeated calls no-ops, so the renderer and indicator are resumed
        // once per pause.
        if (paused) {
            paused = false;
            // Every resumed instance overwrites the shared context, so the last one resumed wins.
            activeContext = this.getContext();
            renderer.onResume();
            if(this.userPositionIndicator != null) {
                userPositionIndicator.startListening(true, true);
            }
        }
    }

    /**
     * Pauses the FasterMapView.
     *
     * <p>Pause an instance of FasterMapView within the view life-cycle and
     * resume it upon returning to the same.</p>
     *
     * <p>Always pause an instance before it is no longer referenced.</p>
     */
    public synchronized void onPause() {
        if (!paused) {
            paused = true;
            // This clears the shared context even if another instance is still resumed.
            activeContext = null;
            renderer.onPause();
            if(this.userPositionIndicator != null) {
                userPositionIndicator.stopListening(true, true);
            }
        }
    }

    /**
     * Invoked by the Android VM while garbage collecting.
     *
     * <p>onPause() needs to be invoked before this
     * instance may be cleaned up.</p>
     */
    public void finalize() {
        try {
            super.finalize();
        } catch (Throwable throwable) {
        }
        // This only logs; the renderer is not paused here.
        if (!paused) {
            LogFacade.log("FasterMapView being deallocated while active. Always invoke onPause() before de-referencing an FasterMapView instance.");
        }
    }

    private void init(Context context, FasterMapViewConfig config) {
        // These run on every construction, before any renderer is built.
        DeviceInfo.initialize(context);
        MatrixHelper.setInstance(new MatrixOps());

        // Resolves the more-info button drawable once. detailDisclosureResId is only read when a
        // callout gets that button.
        this.loadResources(context);
        
        // Apply the config.
        if (config == null) {
            config = new FasterMapViewConfig();
        }

        // The two 2D renderer types ignore viewType. viewType only chooses between the TextureView
        // and GLSurfaceView OpenGL renderers.
        if(config.renderer == FasterMapViewConfig.FIRendererType.RENDERER_2D_CANVAS) {
            this.renderView = new Renderer2D(context, true);
            // One object serves as both the child view and the MapRenderer, so renderView and
            // renderer always refer to the same instance.
            this.renderer = (Renderer2D)this.renderView;
        }
        else if(config.renderer == FasterMapViewConfig.FIRendererType.RENDERER_2D_PIXMAP) {
            this.renderView = new Renderer2D(context, false);
            this.renderer = (Renderer2D)this.renderView;
        }
        else if (config.viewType == FasterMapViewConfig.FIViewType.VIEWTYPE_TEXTUREVIEW) {
            this.renderView = new RendererTexture(context, config);
            this.renderer = (RendererTexture)this.renderView;
        } else {
            this.renderView = new RendererGL(context, config);
            this.renderer = (RendererGL)this.renderView;
        }

        calloutView = new FICalloutView(context);

        // The renderer is linked back to this view before the position and scale calls below reach
        // it.
        this.renderer.setMapView(this);

        // A TextureView throws on any background (API 24+).
        if (!(this.renderView instanceof android.view.TextureView)) this.renderView.setBackgroundColor(Color.TRANSPARENT);

        // Full size, top left, zero offset. The ImageView below reuses these params so it covers
        // the render view exactly.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0, LayoutParams.TOP_LEFT);
        addView(this.renderView, params);

        bitmapView = new ImageView(context);
        // Added after the render view, so it draws above it. It stays invisible until bitmap mode
        // is on; see refreshBitmapVisibility.
        bitmapView.setVisibility(View.INVISIBLE);
        addView(bitmapView, params);

        // This Handler is bound to the constructing thread's Looper, and bitmap-mode updates are
        // posted through it.
        this.handler = new Handler();

        // Sets the initial view state. Each of these calls also clears pendingRegion.
        this.setPosition(new GeoPoint(51.507814, -0.127814));
        this.setScale(0.0002);
        this.setAllowTilt(false);

        // The compass follows map rotation as a layer of the map engine, but it is only shown
        // once setCompass adds it.
        this.compassView = new RotatingImageView(context);
        this.renderer.getMapEngine().addLayer(compassView);

        // The view starts paused, so the first onResume runs the resume path and an onPause before
        // it does nothing.
        this.paused = true;
    }

    /**
     * Updates RenderView with respect to z order settings.
     */
    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
        // Only RendererGL takes this setting; the other renderers leave it unchanged.
        if(this.renderView instanceof RendererGL) {
            ((RendererGL)this.renderView).setZOrderMediaOverlay(isMediaOverlay);
        }

    }

    /**
     * Updates RenderView with respect to z order settings.
     */
    public void setZOrderOnTop(boolean onTop) {
        if(this.renderView instanceof RendererGL) {
            ((RendererGL)this.renderView).setZOrderOnTop(onTop);
        }
    }

    /**
     * Adds an online backend provider.
     */
    public void addAPIServer(int devId, String devKey) throws MapDataException {
        // The provider is given "/map" and "/poi" as paths, and resources are then loaded from the
        // server URL followed by "/res/".
        final FIAPIServer s = new FIAPIServer(getContext(), devKey, devId);
        final FIOnlineDataProvider provider = new FIOnlineDataProvider(s, "/map", "/poi");
        this.renderer.addDataProvider(provider);
        this.setRemoteResourcePath(s.getServerUrl() + "/res/");
        this.renderer.scheduleRedraw();
    }



    
    private void loadResources(Context context) {
        detailDisclosureResId = ImageResourceResolver.getDrawableResourceId(DetailDisclosureDefaultName, context);
    }

    /**
     * Adds a recipient that is notified of touch events received by the map.
     */
    public void addTouchNotificationRecipient(FasterMapViewTouchNotificationRecipient notificationRecipient) {
        this.renderer.addTouchRecipient(notificationRecipient);
    }

    /**
     * Sets the path from which remote resources should be loaded. A relative path, such as
     * "/res/", is taken on the resource server of the app setting map_resource_url.
     */
    public void setRemoteResourcePath(String resourcePath) {
        Context c = getContext();
        this.renderer.setRemoteResourcePath(URI.create(c.getString(c.getResources().getIdentifier("map_resource_url", "string", c.getPackageName()))).resolve(resourcePath).toString());
    }

    private boolean regionApplied = false;
    private GeoRect pendingRegion = null;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if(changed) {
            // The render view is only re-laid out when this view's bounds change, and it always
            // fills them from the origin.
            this.renderView.layout(0, 0, right - left, bottom - top);
        }
        // Runs on every pass because MODE_MAP children must follow the map's current projection.
        layoutChildren();
        // Runs after layout, because only then does the render view report a non-zero size.
        applyPendingRegion();
    }

    /**
     * Applies a region set before the render view had a size.
     */
    private void applyPendingRegion() {
        // Runs once: regionApplied is never reset, so later size changes do not defer regions
        // again.
        if (!this.regionApplied) {
            int r = this.renderView.getWidth();
            int b = this.renderView.getHeight();
            // A zero width or height keeps the region pending until a later layout pass.
            if (r != 0 && b != 0) {
                // Set before setRegion so that call reaches the renderer instead of storing the
                // region as pending again.
                this.regionApplied = true;
                if (this.pendingRegion != null) {
                    this.setRegion(this.pendingRegion);
                    this.pendingRegion = null;
                    // Another layout pass repositions MODE_MAP children for the newly applied
                    // region.
                    requestLayout();
                }
            }
        }
    }

    void layoutChildren() {
        final int w = getWidth();
        final int h = getHeight();

        // The callout's position is updated before the loop lays it out along with the other
        // children.
        this.calloutView.updateLayout();

        for (int index = 0; index < getChildCount(); index++) {
            final View child = getChildAt(index);
            if (child == this.renderView) continue; // is always laid out already
            if (child.getVisibility() == GONE) continue;

            final LayoutParams lp = (LayoutParams) child.getLayoutParams();

            final int childw = child.getMeasuredWidth();
            final int childh = child.getMeasuredHeight();

            int x, y;
            if (lp.mode == LayoutParams.MODE_MAP) {
                // For a map-anchored child, the geo point becomes view coordinates, and the
                // alignment then shifts the child so the chosen edge or centre sits on that point.
                Point pt = this.renderer.geoToPoint(lp.point);
                lp.applyOffset(pt, childw, childh);
                x = pt.x;
                y = pt.y;
            } else {
                // For a view-anchored child with width 1080 and child 200, centring gives 440 plus
                // offsetX, and right alignment gives 880.
                x = lp.horizontalOffset(w, childw) + lp.offsetX;
                y = lp.verticalOffset(h, childh) + lp.offsetY;
            }

            child.layout(x, y, x+childw, y+childh);
        }
    }

    @SuppressWarnings("SuspiciousNameCombination")
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The renderer measures itself, so the render view is skipped in the loop below.
        this.renderer.measure(widthMeasureSpec, heightMeasureSpec);

        int w = widthMeasureSpec & 0xFFFF;
        int h = heightMeasureSpec & 0xFFFF;

        // Consider all children
        for (int index = 0; index < getChildCount(); index++) {
            final View child = getChildAt(index);
            if (child.getVisibility() == GONE) continue;
            if (child == this.renderView) continue;

            // Let the child determine it's size.
            child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        }

        setMeasuredDimension(w, h);
    }

    @Override
    protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
        // Only this class's LayoutParams pass, and layoutChildren casts every child's params to
        // it.
        return p instanceof LayoutParams;
    }

    /**
     * Centers the map at the passed coordinates.
     */
    public void setPosition(GeoPoint center) {
        // Explicit positioning discards any region still waiting for the first layout, so the
        // later call wins.
        this.pendingRegion = null;
        this.renderer.setCenterLatLon(center.latitude, center.longitude);
        this.renderer.scheduleRedraw();
    }

    /**
     * Centers the map at the passed coordinates.
     */
    public void setPosition(double latitude, double longitude) {
        this.pendingRegion = null;
        this.renderer.setCenterLatLon(latitude, longitude);
        this.renderer.scheduleRedraw();
    }

    /**
     * Animates the map from its current location to the destination position
     * using a fade-in-fade-out animation.
     */
    public void animateToPosition(GeoPoint target) {
        this.pendingRegion = null;
        this.renderer.animateToPoint(target, FrameAnimator.AnimationType.FIAnimationTypeFadeInFadeOut);
    }

    /**
     * Animates the map to the passed position and zoom
     * using a fade-in-fade-out animation.
     */
    public void animateToPosition(GeoPoint center, double zoom) {
        this.pendingRegion = null;
        this.renderer.animateToPointZoom(center, zoom, FrameAnimator.AnimationType.FIAnimationTypeFadeInFadeOut);
    }

    /**
     * Animates the map to the passed position, zoom and rotation
     * using a fade-in-fade-out animation.
     */
    public void animateToPosition(GeoPoint center, double zoom, double rotation) {
        this.pendingRegion = null;
        this.renderer.animateToPointZoomRotate(center, zoom, rotation, FrameAnimator.AnimationType.FIAnimationTypeFadeInFadeOut);
    }

    /**
     * Returns the point over which map is centered.
     */
    public GeoPoint getPosition() {
        return this.renderer.getCenter();
    }

    /**
     * Sets the scale of the map.
     */
    public void setScale(double scale) {
        this.pendingRegion = null;
        this.renderer.setZoom(scale);
        this.renderer.scheduleRedraw();
    }

    /**
     * Sets the minimum scale to be applied
     * when scrolling.
     */
    public void setMinScale(double minScale) {
        this.renderer.setMinZoom(minScale);
        this.renderer.scheduleRedraw();
    }

    /**
     * Returns the minimum scale.
     */
    public double getMinScale() {
        return this.renderer.getMinZoom();
    }

    /**
     * Sets the scale that may not be exceeded when scrolling.
     */
    public void setMaxScale(double maxScale) {
        this.renderer.setMaxZoom(maxScale);
        this.renderer.scheduleRedraw();
    }

    /**
     * Returns the maximum scale.
     */
    public double getMaxScale() {
        return this.renderer.getMaxZoom();
    }

    /**
     * Returns the current scale.
     */
    public double getScale() {
        return this.renderer.getZoom();
    }

    /**
     * Tilting is not supported; the tilt is always reset to 0.
     */
    public void setTilt(double tilt) {
        this.renderer.setTilt(0);
        this.renderer.scheduleRedraw();
    }

    /**
     * Returns the target tilt for the Map.
     */
    public double getTilt() {
        return this.renderer.getTilt();
    }

    /**
     * Sets the rotation for the (Map content) as clock-wise angle.
     */
    public void setMapRotation(double rotation) {
        this.renderer.setMapRotation(rotation);
        this.renderer.scheduleRedraw();
    }

    /**
     * Returns the rotation of the FasterMapView content as a clock-wise angle.
     */
    public double getMapRotation() {
        return this.renderer.getMapRotation();
    }

    /**
     * Converts the passed view coordinates to a map coordinates.
     */
    public GeoPoint getGeoCoordinates(Point point) {
        return this.renderer.pointToGeo(point);
    }

    /**
     * Converts the passed map coordinates to view coordinates.
     */
    public Point getViewCoordinates(GeoPoint coordinates) {
        return this.renderer.geoToPoint(coordinates);
    }

    /**
     * Interceptor for single and double-taps, long-presses and annotation-selections.
     */
    private TapListener tapListener;

    /**
     * Sets a tap listener.
     */
    public void setTapListener(TapListener tapListener) {
        this.tapListener = tapListener;
    }

    public Vector<FIDataProvider> getProviders() {
        return this.renderer.getDataProviders();
    }

    /**
     * Adds a data-provider to the FasterMapView.
     */
    public void addDataProvider(FIDataProvider provider) {
        this.renderer.addDataProvider(provider);
        this.renderer.scheduleRedraw();
    }

    /**
     * Removes the provider from the FasterMapView.
     */
    public void removeDataProvider(FIDataProvider provider) {
        this.renderer.removeDataProvider(provider);
        this.renderer.scheduleRedraw();
    }

    /**
     * Removes all providers that have been added to the FasterMapView.
     */
    public void removeAllDataProviders() {
        this.renderer.removeAllDataProviders();
        this.renderer.scheduleRedraw();
    }

    /**
     * Adds a layer.
     */
    public void addLayer(FasterMapViewLayer layer) {
        this.renderer.addLayer(layer);
        this.renderer.scheduleRedraw();
    }

    /**
     * Removes an already added layer from the FasterMapView.
     */
    public void removeLayer(FasterMapViewLayer layer) {
        this.renderer.removeLayer(layer);
        this.renderer.scheduleRedraw();
    }


    /**
     * Called by the renderer when a double-tap has been detected.
     */
    boolean onDoubleTap(FIAnnotation annotation, OffsetPoint offset, Point screenCoords, GeoPoint geoCoords) {
        boolean consumed = false;

        if (tapListener != null) {
            // The listener gets first say. If it returns false, the map zooms in on the tapped
            // point.
            consumed = tapListener.consumeDoubleTap(annotation, this, screenCoords, geoCoords);
        }

        if (!consumed) {
            this.pendingRegion = null;
            // The default double tap doubles the scale, so 0.0002 becomes 0.0004, animated
            // linearly, and it drops any pending region.
            this.renderer.animateToPointZoom(geoCoords, getScale() * 2, FrameAnimator.AnimationType.FIAnimationTypeLinear);
        }
        // Always reported as handled, whether the listener or the default zoom took it.
        return true;
    }

    /**
     * Called by the renderer when a long press has been detected.
     */
    boolean onLongPress(FIAnnotation annotation, OffsetPoint offset, Point screenCoords, GeoPoint geoCoords) {
        if (this.tapListener != null) {
            return this.tapListener.consumeLongPress(annotation, this, screenCoords, geoCoords);
        }

        // With no listener, the long press is reported as not handled.
        return false;
    }

    /**
     * Called by the renderer when the user taps the screen.
     */
    boolean onTap(FIAnnotation annotation, OffsetPoint offset, Point screenCoords, GeoPoint geoCoords) {
        boolean consumed = false;

        if (this.tapListener != null) {
            consumed = this.tapListener.consumeTap(annotation, this, screenCoords, geoCoords);
        }

        if(!consumed) {
            // The callout is rebuilt from scratch on every unconsumed tap.
            calloutView.removeAllViews();

            // A tap on empty map closes the callout and returns false, leaving the tap unconsumed.
            if (annotation == null) {
                removeView(calloutView);
                consumed = false;
                requestRepaint();
            } else {
                String title = annotation.getTitle();
                addLabel(title, Color.BLACK);

                boolean addMoreButton = annotation.hasDetails();

                // The button is only added with a listener, because its click calls
                // tapListener.moreInfoRequested without a null check.
                if(addMoreButton && this.tapListener != null) {
                    addMoreInfoButton(annotation);
                }

                calloutView.setAnnotation(annotation, offset);

                // Adding a view that already has a parent throws IllegalStateException, so an
                // attached callout only gets new params.
                if(calloutView.getParent() == this) {
                    this.updateViewLayout(calloutView, calloutView.computeLayoutParams());
                }
                else {
                    this.addView(calloutView, calloutView.computeLayoutParams());
                }
                consumed = true;
                requestRepaint();
            }
        }
        return consumed;
    }

    private void addMoreInfoButton(final FIAnnotation annotation) {
        final ImageButton imageButton = new ImageButton(getContext());
        OnClickListener listener = new OnClickListener() {
            public void onClick(View v) {
                fireMoreInfoRequested(annotation);
            }
        };
        imageButton.setOnClickListener(listener);
        // Uses the drawable resolved in loadResources.
        imageButton.setBackgroundResource(detailDisclosureResId);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        calloutView.addView(imageButton, params);
    }

    private FICalloutView calloutView;

    private void addLabel(String string, int color) {
        TextView textView = new TextView(getContext());
        textView.setText(string);
        textView.setTextColor(color);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        calloutView.addView(textView, params);
    }

    /**
     * Returns a region that fits the passed region with the passed insets
     * into the FasterMapView's frame.
     */
    public GeoRect regionThatFitsWithPadding(GeoRect unscaledRegion, int top, int left, int bottom, int right) {
        return this.renderer.getBoundsForView(unscaledRegion, top, left, bottom, right);
    }

    /**
     * Returns the region currently being displayed.
     */
    public GeoRect getRegion() {
        return this.renderer.getVisibleBounds();
    }

    /**
     * Sets the displayed region. Before the view has a size,
     * the region is applied once it has been laid out.
     */
    public void setRegion(GeoRect region) {
        // Until the first layout with a size, only the last region passed is kept. setPosition,
        // setScale and the animateToPosition calls clear it.
        if (this.regionApplied) {
            this.renderer.setVisibleRect(region);
        } else {
            this.pendingRegion = region;
        }
        this.renderer.scheduleRedraw();
    }

    /**
     * Animates from the current location to the passed destination.
     */
    public void animateToRegion(GeoRect region) {
        this.renderer.animateToRect(region, FrameAnimator.AnimationType.FIAnimationTypeFadeInFadeOut);
    }

    /**
     * Returns the region the map is restricted to.
     */
    public GeoRect getAccessibleRegion() {
        return this.renderer.getLimitRect();
    }

    /**
     * Sets the region that should be accessible.
     */
    public void setAccessibleRegion(GeoRect region) {
        this.renderer.setLimitRect(region);
        this.renderer.scheduleRedraw();
    }

    private void fireMoreInfoRequested(FIAnnotation annotation) {
        // Only reached from the more-info button, which onTap adds only while a listener is set.
        tapListener.moreInfoRequested(annotation);
    }

    /**
     * Indicates enablement of rotating via two-finger-scale-rotations.
     */
    public void setAllowPinchRotation(boolean allow)
    {
        this.renderer.setRotateEnabled(allow);
    }

    /**
     * Indicates enablement of rotating via a dragged tap.
     */
    public void setAllowTapDragRotation(boolean allow)
    {
        this.renderer.getGestureHandler().setPanEnabled(allow);
    }

    /**
     * Tilting is not supported; it is always disabled.
     */
    public void setAllowTilt(boolean allow)
    {
        this.renderer.setTiltEnabled(false);
    }

    /**
     * Indicates enablement of scaling (pinch's and double-tap's).
     */
    public void setAllowScale(boolean allow)
    {
        this.renderer.setZoomEnabled(allow);
    }

    /**
     * Indicates enablement of panning (dragging the Map).
     */
    public void setAllowPan(boolean allow)
    {
        this.renderer.setPanEnabled(allow);
    }

    /**
     * Indicates whether text is drawn over 3D areas.
     */
    public boolean drawTextOver3DAreas()
    {
        return this.renderer.drawTextOver3DAreas();
    }

    public void setDrawTextOver3DAreas(boolean enable)
    {
        this.renderer.setDrawTextOver3DAreas(enable);
    }

    /**
     * Sets a MapPositionChangeListener.
     */
    public void setPositionChangeListener(FIMapPositionChangeListener listener)
    {
        this.renderer.setPositionChangeListener(listener);
    }

    public FIMapPositionChangeListener getMapPositionChangeListener() {
        return this.renderer.getPositionChangeListener();
    }

    /**
     * Sets a FIMapTileReadListener.
     */
    public void setTileReadListener(FIMapTileReadListener textureTileCacheReadListener) {
        this.renderer.setTileReadListener(textureTileCacheReadListener);
    }



    //// BitmapModeStuff ////
    
    /**
     * Enables or disables the bitmap-mode.
     *
     * Note:
     * The changes may not get applied immediately.
     */
    public void setUseBitmapMode(boolean enabled)
    {
        try {
            // If the renderer throws, the error is logged and the bitmap view is left as it was.
            this.renderer.setSnapshotEnabled(enabled);
        } catch (Throwable t) {
            LogFacade.log("FasterMapView unable to set bitmapMode: " + t.toString());
            return;
        }
        
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                FasterMapView.this.refreshBitmapVisibility();
            }
        };
        
        // Posted rather than run directly, so refreshBitmapVisibility runs on the thread that
        // built this view.
        handler.post(runnable);
    }

    /**
     * Indicates whether the bitmap-mode has been activated.
     */
    public boolean usingBitmapMode()
    {
        return this.renderer.isSnapshotEnabled();
    }
    
    void updateBitmapView(final Bitmap bitmap) {
        // A null bitmap is taken as a sign of an OutOfMemoryError and turns bitmap mode off.
        if(bitmap == null) {
            LogFacade.log("FasterMapView force-disabling bitmap-mode due to OutOfMemoryError");
            setUseBitmapMode(false);
        } else {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    bitmapView.setImageBitmap(bitmap);
                }
            };

            // The ImageView is updated on the handler's thread, not on the caller's.
            handler.post(runnable);
        }
    }

    /**
     * Displays the correct bitmap view depending on the current state.
     */
    void refreshBitmapVisibility() {
        if (this.renderView != null && this.bitmapView != null) {
        
            if (this.renderer.isSnapshotEnabled()) {
                bitmapView.setVisibility(View.VISIBLE);
            }
            else {
                // Clearing the image on leaving bitmap mode drops the view's reference to the last
                // frame.
                bitmapView.setImageBitmap(null);
                bitmapView.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    private ImageView bitmapView;
    private Handler handler;

    private RotatingImageView compassView;

    public void setCompass(Bitmap bitmap, FasterMapView.LayoutParams layoutParams) {
        // Width and height come from the params. A null bitmap detaches the compass view.
        this.compassView.setBitmap(bitmap, layoutParams.width, layoutParams.height);
        if (bitmap == null) {
            removeView(this.compassView);
        } else {
            addView(this.compassView, layoutParams);
        }
    }


    // Gestures:
    
    public void setDoubleTapEnabled(boolean enabled) {
        this.renderer.setDoubleTapEnabled(enabled);
    }
    
    public boolean getDoubleTapEnabled() {
        return this.renderer.getGestureHandler().getGestureSettings().isDoubleTapEnabled();
    }
    
    public long getLongPressMinTime() {
        return this.renderer.getGestureHandler().getGestureSettings().getLongPressMinTime();
    }

    public void setLongPressMinTime(long minTime) {
        this.renderer.getGestureHandler().getGestureSettings().setLongPressMinTime(minTime); 
    }
    
    public long getDoubleTapMaxTime() {
        return this.renderer.getGestureHandler().getGestureSettings().getDoubleTapMaxTime();
    }
    
    public void setDoubleTapMaxTime(long maxTime) {
        this.renderer.getGestureHandler().getGestureSettings().setDoubleTapMaxTime(maxTime);
    }

    private final class MatrixOps extends MatrixHelper {
        @Override public void multiplyMM(float[] result, int resultOffset, float[] inLhs, int lhsOffset, float[] inRhs, int rhsOffset) {
            // Delegates to android.opengl.Matrix, whose 4x4 matrices are column-major float arrays
            // read from the given offsets.
            Matrix.multiplyMM(result, resultOffset, inLhs, lhsOffset, inRhs, rhsOffset);
        }
        @Override public void multiplyMV(float[] result, int resultOffset, float[] lhs, int lhsOffset, float[] rhs, int rhsOffset) {
            Matrix.multiplyMV(result, resultOffset, lhs, lhsOffset, rhs, rhsOffset);
        }
        @Override public void setIdentityM(float[] result, int resultOffset) {
            Matrix.setIdentityM(result, resultOffset);
        }
        @Override public void rotateM(float[] result, int resultOffset, float angle, float x, float y, float z) {
            Matrix.rotateM(result, resultOffset, angle, x, y, z);
        }
        @Override public void translateM(float[] result, int resultOffset, float x, float y, float z) {
            Matrix.translateM(result, resultOffset, x, y, z);
        }
        @Override public void frustumM(float[] result, int resultOffset, float left, float right, float bottom, float top, float near, float far) {
            Matrix.frustumM(result, resultOffset, left, right, bottom, top, near, far);
        }
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int MODE_VIEW = 1;
        /**
         * MODE_MAP children are placed at a geo point, and MODE_VIEW children by alignment within
         * this view.
         */
        public static final int MODE_MAP = 0;

        public static final int TOP_LEFT = Gravity.TOP | Gravity.LEFT;
        public static final int TOP = Gravity.TOP;
        public static final int BOTTOM = Gravity.BOTTOM;
        /**
         * BOTTOM already includes the CENTER_VERTICAL bit, so this resolves to bottom vertically
         * and centred horizontally.
         */
        public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER;
        public static final int CENTER = Gravity.CENTER;

        public static final int LEFT = Gravity.LEFT;
        public static final int CENTER_HORIZONTAL = Gravity.CENTER_HORIZONTAL;
        public static final int RIGHT = Gravity.RIGHT;
        public static final int CENTER_VERTICAL = Gravity.CENTER_VERTICAL;

        public GeoPoint point;
        public int mode;
        public int alignment;

        /* In view coordinates to apply to the actual point */
        int offsetX;
        int offsetY;

        /**
         * Offsets default to 0.
         */
        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
            this.mode = MODE_MAP;
        }

        public LayoutParams(int width, int height, GeoPoint point, int offx, int offy, int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
            this.mode = MODE_MAP;
            this.offsetX  = offx;
            this.offsetY = offy;
        }

        /**
         * Used for view-anchored children; point stays null.
         */
        public LayoutParams(int width, int height, int offx, int offy, int alignment) {
            super(width, height);
            this.alignment = alignment;
            this.mode = MODE_VIEW;
            this.offsetX  = offx;
            this.offsetY = offy;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            // Copies only width and height. The result is view-anchored at top left with zero
            // offsets.
            super(source);

            this.mode = MODE_VIEW;
            this.alignment = TOP_LEFT;
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            throw new UnsupportedOperationException("Not yet implemented!");
        }

        int horizontalOffset(int parent, int child) {
            int align = horizontalAlignment();
            // Any horizontal value other than LEFT or RIGHT centres the child, including no
            // horizontal bits at all, as with TOP.
            if (align == Gravity.LEFT) {
                return 0;
            } else if (align == Gravity.RIGHT) {
                return parent - child;
            } else {
                // Integer division rounds toward zero, so parent 101 and child 50 give 25.
                return (parent - child) / 2;
            }
        }

        int verticalOffset(int parent, int child) {
            int align = verticalAlignment();
            if (align == Gravity.TOP) {
                return 0;
            } else if (align == Gravity.BOTTOM) {
                return parent - child;
            } else {
                return (parent - child) / 2;
            }
        }

        int horizontalAlignment() {
            return (alignment & Gravity.HORIZONTAL_GRAVITY_MASK);
        }

        int verticalAlignment() {
            return (alignment & Gravity.VERTICAL_GRAVITY_MASK);
        }

        /**
         * Unlike horizontalOffset, no horizontal bits here means no shift, so the child's left
         * edge sits on the point.
         */
        void applyOffset(Point pt, int childw, int childh) {
            float offx = offsetX;
            float offy = offsetY;

            if (horizontalAlignment() == Gravity.CENTER_HORIZONTAL) {
                // Half the size as a float: childw 41 with offsetX 0 gives -20.5, which the int
                // cast below truncates to -20.
                offx -= ((float) childw) / 2.0f;
            } else if (horizontalAlignment() == Gravity.RIGHT) {
                offx -= childw;
            }
            if (verticalAlignment() == Gravity.CENTER_VERTICAL) {
                offy -= ((float) childh) / 2.0f;
            } else if (verticalAlignment() == Gravity.BOTTOM) {
                offy -= childh;
            }
            // Float offsets are truncated toward zero before being added to the projected point.
            pt.x = (int)offx + pt.x;
            pt.y = pt.y + (int)offy;
        }
    }

    private static final String DetailDisclosureDefaultName = "detail_disclosure";
    private FIUserPositionIndicator userPositionIndicator;

}
