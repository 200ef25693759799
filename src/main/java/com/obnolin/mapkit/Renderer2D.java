/*
 * Renders a map as an Android View by drawing each frame into an off-screen ARGB bitmap through a
 * GraphicsContext, then copying that bitmap onto the view's canvas in onDraw. One Viewpoint holds
 * position, scale, rotation and tilt. Setters, gestures and animations change it and post an
 * invalidation. Each draw copies it into renderViewpoint, aligns both to the data bounds and hands
 * the copy to the MapLayerRenderer. markDirty drops the view to low detail while it changes, and
 * onDraw raises it back once no touch, move or animation is active, so a change normally costs one
 * low-detail frame followed by one high-detail frame. Taps are matched against layer annotations
 * first, then server POIs, before they reach the FasterMapView.
 */
package com.obnolin.mapkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewDebug;

import com.obnolin.mapkit.dataproviders.AbstractDataProvider;
import com.obnolin.mapkit.dataproviders.FIDataProvider;

import fim.inMAP.Loadable;
import fim.inMAP.MapFile;
import fim.inMAP.MapLayerRenderer;
import fim.inMAP.Viewpoint;
import fim.projection.Projection;
import fim.rendering.CacheItem;
import fim.rendering.GraphicsContext;

import java.util.Vector;

import unnamed.AndroidRenderer;
import unnamed.AndroidRenderer2;
import unnamed.Storage;
import unnamed.CachedStorage;
import unnamed.IconInfo;
import unnamed.LayerEntry;
import unnamed.LogFacade;
import unnamed.MotionEvents;
import unnamed.Platform;
import unnamed.Rect2;
import unnamed.ViewAnimator;
import unnamed.ViewpointTween;

/*
 **************************************************************************************************
 * Software-rendered map view
 **************************************************************************************************
 */
class Renderer2D extends View implements MapRenderer, MapGestureListener {
    // Painting
    private Canvas backCanvas;
    /**
     * Size of the back buffer and renderer. These start at 0, so the constructor's
     * setViewSize(100, 100) sees a change and builds the first buffers.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Wall-clock time in milliseconds of the last frame for which shouldRedrawNow returned true.
     * Its initial value of 0 makes the first check pass.
     */
    private long lastRedrawTime;
    private FasterMapView mapView;
    /**
     * Set by markDirty, cleared by drawFrame and exitLowDetail. canUpgradeDetail will not raise
     * the detail level while it is set.
     */
    private boolean moving;
    // 1 renders continuously on a separate thread, 2 redraws on invalidation
    private int renderMode = 2;
    /**
     * Chosen once in the constructor. It picks AndroidRenderer2 over AndroidRenderer each time
     * recreateBuffers runs.
     */
    private boolean nativeRenderer = false;
    /**
     * Set by onResume. The render loop stops as soon as it is false.
     */
    private boolean running = false;
    private Paint backgroundPaint = new Paint();

    private FIMapPositionChangeListener positionListener;
    private Vector<AbstractMapLayer> layers = new Vector<AbstractMapLayer>();
    /**
     * Computed once, when the class loads, from the heap limit, and passed to every
     * MapLayerRenderer this class creates.
     */
    private static int cacheSize;
    /**
     * Per-frame copy of viewpoint. It can be aligned and forced to high detail without disturbing
     * the state that gestures keep changing.
     */
    private Viewpoint renderViewpoint = new Viewpoint(1, 1);

    // Touch events
    private MapGestureHandler gestureHandler;
    /**
     * True between a plain ACTION_DOWN and the next ACTION_UP or ACTION_CANCEL.
     */
    private boolean touchActive = false;
    private Vector<FasterMapViewTouchNotificationRecipient> touchRecipients = new Vector<FasterMapViewTouchNotificationRecipient>();

    /**
     * When true, drawFrame renders at DETAILS_HIGH whatever the viewpoint's own level is. It is
     * set by setCenterLatLon and by onGestureFinished for close zoom levels.
     */
    private boolean highDetail = true;
    private boolean forceRedraw = false;

    /**
     * Posted rather than called directly, so invalidate runs on the view's UI thread even when
     * scheduleRedraw is called from the render thread.
     */
    private final Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            Renderer2D.this.invalidate();
        }
    };

    /**
     * Posted after every draw. A FasterMapView parent lays out its children. Any other parent only
     * gets a layout request, and with no parent nothing happens.
     */
    private final Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            if ((getParent() != null) && (getParent() instanceof FasterMapView)) {
                ((FasterMapView) Renderer2D.this.getParent()).layoutChildren();
            } else if (getParent() != null) {
                Renderer2D.this.getParent().requestLayout();
            }
        }
    };

    /**
     * The live camera state shared with the gesture handler and the data reader. Rendering uses
     * renderViewpoint, a copy of it.
     */
    private Viewpoint viewpoint;
    private MapDataReader dataManager;
    private MapLayerRenderer tileManager;
    private GraphicsContext renderer;
    private Storage resources;

    /**
     * Drawn into by the renderer through backCanvas, then copied to the screen in onDraw. It is
     * rebuilt on every size change.
     */
    private Bitmap backBuffer;
    private FrameAnimator animator;

    static {
        /* Note: Android applications are each assigned a maximum memory.  To adjust for this,
         * the cache is sized based on the overall heap size.
         */
        long maxMemorySize = Runtime.getRuntime().maxMemory() / 1024L / 1024L;
        // Heap limit in whole megabytes. For example, a 32 MB limit fails the first two tests and
        // gives 1024 * 3072 = 3,145,728. Any limit of 40 or more gives 4,194,304.
        if (maxMemorySize < 20) {
            cacheSize = 1024 * 1536;
        } else if (maxMemorySize < 30) {
            cacheSize = 1024 * 2048;
        } else if (maxMemorySize < 40) {
            cacheSize = 1024 * 3072;
        } else {
            cacheSize = 1024 * 4096;
        }
    }

    /*
     **********************************************************************************************
     * Public APIs
     **********************************************************************************************
     */

    @Override
    @ViewDebug.CapturedViewProperty
    public Object getViewContext() {
        return super.getContext();
    }

    /**
     * Order matters here. dataManager must exist before setViewSize, because recreateBuffers reads
     * its server level. The gesture handler and animator are built after the first buffers. The
     * explicit recreateBuffers call builds the buffers a second time at the same 100 by 100 size.
     */
    Renderer2D(Context context, boolean nativeRenderer) {
        super(context);
        this.nativeRenderer = nativeRenderer;

        resources = Platform.getStorage();
        viewpoint = new Viewpoint(100, 100);
        tileManager = new MapLayerRenderer(cacheSize);
        dataManager = new MapDataReader(this, tileManager, viewpoint);
        backgroundPaint.setColor(0xFFA0A0A0);
        setViewSize(100, 100);

        recreateBuffers();
        gestureHandler = new MapGestureHandler(viewpoint, this);
        gestureHandler.setListener(this);
        animator = new FrameAnimator(this);
        reopenProviders();
    }

    /**
     * Drops every reference to the old bitmap, canvas and renderer and requests a collection
     * before allocating. At 4 bytes per ARGB_8888 pixel, a 1080 by 1920 view needs about 8.3
     * million bytes, so the old buffer should be collectable first. The renderer is bound to
     * backCanvas, so it has to be replaced along with it.
     */
    private void recreateBuffers() {
        backCanvas = null;
        backBuffer = null;
        renderer = null;
        System.gc();

        backBuffer = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        backCanvas = new Canvas(backBuffer);

        LogFacade.log("Creating Renderer " + (nativeRenderer ? "Native" : "Faster Imaging"));
        if (nativeRenderer) {
            renderer = new AndroidRenderer2(viewWidth, viewHeight, backCanvas, resources);
        } else {
            renderer = new AndroidRenderer(backCanvas, viewWidth, viewHeight, 256, resources);
        }
        // A new renderer starts without the data reader's server level, so it is copied over here.
        // drawFrame copies it again every frame.
        renderer.setServerLevel(dataManager.getServerLevel());
    }

    /**
     * Only mode 1 starts a thread. With the default mode of 2, redraws come only from posted
     * invalidations.
     */
    private void startRenderThread() {
        if (renderMode == 1) {
            Thread renderThread = new Thread() {
                @Override
                public void run() {
                    renderLoop();
                }
            };
            renderThread.start();
        }
    }

    /**
     * Posts an invalidation about every 5 ms for as long as mode 1 is set and running is true. The
     * actual drawing still happens on the UI thread.
     */
    private void renderLoop() {
        while (renderMode == 1 && running) {
            scheduleRedraw();
            try {
                Thread.sleep(5);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Projects the point to whole world pixels and tests it against the viewpoint's bounding box,
     * widened by 10% of its size on every side. For a box from 0 to 1000 wide, any x from -100 to
     * 1100 counts as visible.
     */
    @Override
    public boolean isPointVisible(GeoPoint point) {
        Projection projection = dataManager.getProjection();
        projection.fromLatLon(point.latitude, point.longitude);
        int px = (int) projection.x;
        int py = (int) projection.y;
        Rect2 viewRect = viewpoint.getBoundingBox();
        if ((px < viewRect.left - (0.1 * (viewRect.right - viewRect.left)))
                || (py < viewRect.top - (0.1 * (viewRect.bottom - viewRect.top)))
                || (px > viewRect.right + (0.1 * (viewRect.right - viewRect.left)))
                || (py > viewRect.bottom + (0.1 * (viewRect.bottom - viewRect.top)))) {
            return false;
        }
        return true;
    }

    @Override
    public void addTouchRecipient(FasterMapViewTouchNotificationRecipient recipient) {
        touchRecipients.add(recipient);
    }

    /**
     * Casts the platform storage to CachedStorage. Any other storage type throws
     * ClassCastException here.
     */
    @Override
    public void setRemoteResourcePath(String s) {
        ((CachedStorage) Platform.getStorage()).addServer(s);
    }

    /*
    **********************************************************************************************
    *  Data providers
    **********************************************************************************************
    */

    @Override
    public void setMapView(FasterMapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public Vector<FIDataProvider> getDataProviders() {
        return dataManager.getDataProviders();
    }

    @Override
    public void addDataProvider(FIDataProvider provider) {
        dataManager.addDataProvider(provider);
    }

    @Override
    public void removeDataProvider(FIDataProvider provider) {
        dataManager.removeDataProvider(provider);
    }

    @Override
    public void removeAllDataProviders() {
        dataManager.removeAllDataProviders();
    }

    /**
     * Synchronized with removeLayer, drawFrame and findAnnotationAt, so the layer list never
     * changes during a frame or a hit test. A layer that is not an AbstractMapLayer is logged and
     * ignored. The layer joins the local list, used for hit tests, and the tile manager, used for
     * drawing, before it is told it was added.
     */
    @Override
    public synchronized void addLayer(FasterMapViewLayer layer) {
        if (!(layer instanceof AbstractMapLayer)) {
            LogFacade.log("FasterMapView addLayer invalid layer type.");
            return;
        }
        AbstractMapLayer fiLayer = (AbstractMapLayer) layer;
        fiLayer.setPointSize(1.0f);
        layers.add(fiLayer);
        tileManager.addLayer(fiLayer);
        fiLayer.layerWasAddedToMap();
    }

    /**
     * Undoes addLayer in the same order: both lists first, then the layer's callback. A layer of
     * the wrong type is logged and ignored.
     */
    @Override
    public synchronized void removeLayer(FasterMapViewLayer layer) {
        if (!(layer instanceof AbstractMapLayer)) {
            LogFacade.log("FasterMapView removeLayer invalid layer type.");
            return;
        }
        AbstractMapLayer fiLayer = (AbstractMapLayer) layer;
        layers.remove(fiLayer);
        tileManager.removeLayer(fiLayer);
        fiLayer.layerWasRemovedFromMap();
    }

    /*
      **********************************************************************************************
      *  View lifecycle methods (showing / hiding the view)
      **********************************************************************************************
      */

    private void setViewSize(int width, int height) {
        // Does nothing when the size is unchanged, so repeated size callbacks do not reallocate
        // the bitmap. A real change resizes the viewpoint, rebuilds the buffers and redraws at low
        // detail.
        if (viewWidth != width || viewHeight != height) {
            viewWidth = width;
            viewHeight = height;
            viewpoint.setSize(width, height);
            recreateBuffers();
            markDirty();
        }
    }

    /**
     * Sets running before startRenderThread, because the render loop exits at once if running is
     * false.
     */
    @Override
    public void onResume() {
        running = true;
        dataManager.resumeReading();
        reopenProviders();
        startRenderThread();
    }

    /**
     * Opens only providers that are not already open, so calling it again is harmless. It ends by
     * posting a redraw so newly opened data can appear.
     */
    public void reopenProviders() {
        Vector<FIDataProvider> providers = dataManager.getDataProviders();
        for (int i = 0; i < providers.size(); i++) {
            if (!providers.get(i).isOpen()) {
                providers.get(i).open(getContext());
            }
        }

        scheduleRedraw();
    }

    /**
     * Reading is paused before providers are closed, so the data reader does not keep using a
     * closed provider.
     */
    @Override
    public void onPause() {
        dataManager.pauseReading();
        closeProviders();
    }

    /**
     * Closes only providers that report being open. It does not redraw.
     */
    public void closeProviders() {
        Vector<FIDataProvider> providers = dataManager.getDataProviders();
        for (int i = 0; i < providers.size(); i++) {
            if (providers.get(i).isOpen()) {
                providers.get(i).close();
            }
        }
    }

    /**
     * Keeps the low 16 bits of each MeasureSpec and drops the mode bits. An EXACTLY spec of 1080
     * measures as 1080, whatever the mode. Sizes above 65535 would wrap.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec & 0x0000FFFF, heightMeasureSpec & 0x0000FFFF);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Ignores zero or negative sizes, which cannot back a bitmap.
        if (w > 0 && h > 0) {
            setViewSize(w, h);
        }
    }

    @Override
    public int getSuggestedMinimumWidth() {
        return 100;
    }

    @Override
    public int getSuggestedMinimumHeight() {
        return 100;
    }

    // Detail level 1 is the fast, low detail level; 2 is the normal level
    private boolean canUpgradeDetail() {
        // True only when the viewpoint is not already high detail and there is no touch, no
        // pending move and no running animation.
        return ((viewpoint.getDetailLevel() != Viewpoint.DETAILS_HIGH)
                && !touchActive && !moving && !animator.isAnimating());
    }

    /**
     * With the conversion in toScaleFactor at density 1, a scale factor of 12000 is a zoom of
     * about 0.0093. Smaller zooms stay at the viewpoint's own detail level.
     */
    @Override
    public void onGestureFinished() {
        // Don't apply high detail until we get down to the close-in zoom levels
        highDetail = (viewpoint.getScaleFactor() > 12000.0);
    }

    /**
     * Synchronized with the layer methods, so layers are not added or removed halfway through a
     * frame.
     */
    private synchronized void drawFrame() {
        moving = false;

        // Copy the viewpoint to the render viewpoint
        this.renderViewpoint.copy(viewpoint);
        // The copy is aligned on its own because it was copied before the live viewpoint was
        // aligned below.
        renderViewpoint.alignToBoundingBox(dataManager.getPixelBounds());

        // Make sure the viewpoint makes sense according to the bounds
        viewpoint.alignToBoundingBox(dataManager.getPixelBounds());
        // The live viewpoint is clamped too, so later gestures and tile requests start from a
        // position inside the data bounds.
        dataManager.updateScaleFactors(viewpoint);

        renderer.setServerLevel(dataManager.getServerLevel());
        // Renderer detail 1 is the fast, low level and 2 the normal one. Any viewpoint level other
        // than DETAILS_LOW maps to 2.
        if (this.viewpoint.getDetailLevel() == Viewpoint.DETAILS_LOW) {
            renderer.setDetailLevel((byte) 1);
        } else {
            renderer.setDetailLevel((byte) 2);
        }

        if (highDetail) {
            renderViewpoint.setDetailLevel(Viewpoint.DETAILS_HIGH);
        }
        renderer.beginFrame();
        renderer.setCameraMatrix(renderViewpoint.getCameraMatrix());
        renderer.setProjectionMatrix(renderViewpoint.getProjectionMatrix());

        // Render and prepare this frame
        tileManager.render(renderViewpoint, renderer, shouldRedrawNow());
        // After endFrame the finished image is in backBuffer, ready for onDraw to copy.
        renderer.endFrame();

        // Restore the render viewpoint's detail level from the viewpoint
        renderViewpoint.setDetailLevel(viewpoint.getDetailLevel());
    }

    @Override
    public void onMapEvent(Loadable animation) {
        // The animation is brought up to the current viewpoint, then the view drops to low detail
        // and redraws.
        animation.update(viewpoint);
        markDirty();
    }

    /**
     * The result tells tileManager.render whether to redraw fully. A high-detail frame always
     * qualifies. A low-detail frame qualifies only if 1000 ms have passed since the last
     * qualifying frame, or if forceRedraw is set. For example, a low-detail frame 400 ms after the
     * last one returns false and leaves lastRedrawTime unchanged.
     */
    private boolean shouldRedrawNow() {
        boolean redraw = false;

        long currentTime = System.currentTimeMillis();
        boolean forceTime = (currentTime - lastRedrawTime >= 1000);
        // This local hides the field of the same name. It reads the render copy, which drawFrame
        // has already forced to DETAILS_HIGH when the field is true.
        boolean highDetail = (renderViewpoint.getDetailLevel() == Viewpoint.DETAILS_HIGH);
        if (highDetail || forceTime || forceRedraw) {
            redraw = true;
        }
        if (redraw) {
            lastRedrawTime = currentTime;
        }
        return redraw;
    }

    /**
     * Only posts an invalidation. The frame itself is built later in onDraw.
     */
    @Override
    public void scheduleRedraw() {
        post(invalidateRunnable);
    }

    /**
     * Starts the low-to-high cycle. The next onDraw draws at low detail, then canUpgradeDetail
     * allows exitLowDetail, which sets high detail and posts a second redraw.
     */
    @Override
    public void markDirty() {
        moving = true;
        viewpoint.setDetailLevel(Viewpoint.DETAILS_LOW);
        scheduleRedraw();
    }

    private void exitLowDetail() {
        // Ends the low-detail phase that markDirty started. The redraw it posts draws at
        // DETAILS_HIGH.
        moving = false;
        viewpoint.setDetailLevel(Viewpoint.DETAILS_HIGH);
        scheduleRedraw();
    }

    /**
     * Reads the projection's x and y right after fromLatLon and truncates them to int, so the
     * center lands on a whole world pixel. The next frame is forced to high detail.
     */
    @Override
    public void setCenterLatLon(double lat, double lon) {
        // Truncate to whole pixels
        Projection projection = dataManager.getProjection();
        projection.fromLatLon(lat, lon);
        int px = (int) projection.x;
        int py = (int) projection.y;
        viewpoint.setXLocation(px);
        viewpoint.setYLocation(py);
        highDetail = true;
        scheduleRedraw();
    }

    /**
     * Centers the map before zooming. scaleForRect reads the current visible bounds and zoom, then
     * rotation and tilt are reset to 0.
     */
    @Override
    public void setVisibleRect(GeoRect rect) {
        this.setCenterLatLon(rect.latCenter(), rect.lonCenter());
        this.setZoom(scaleForRect(rect));
        setMapRotation(0.0);
        setTilt(0);
    }

    @Override
    public void animateToRect(GeoRect rect, FrameAnimator.AnimationType animType) {
        animateToPointZoomRotate(new GeoPoint(rect.latCenter(), rect.lonCenter()), scaleForRect(rect), 0.0, animType);
    }

    @Override
    public GeoRect getLimitRect() {
        return dataManager.getBounds();
    }

    @Override
    public void setLimitRect(GeoRect rect) {
        dataManager.setBounds(rect);
    }

    /**
     * Scales the current zoom by the smaller of the two span ratios, so both spans fit. For
     * example, if the view shows 0.2 latitude by 0.4 longitude and the rect spans 0.1 by 0.1, the
     * ratios are 2 and 4, and the zoom doubles.
     */
    double scaleForRect(GeoRect rect) {
        double latSpan = rect.latSpan();
        double lonSpan = rect.lonSpan();
        GeoRect vis = getVisibleBounds();
        return Math.min(vis.latSpan() / latSpan, vis.lonSpan() / lonSpan) * getZoom();
    }

    /**
     * Builds a temporary viewpoint with the live view's size, centered on the rect and zoomed to
     * fit it, so the live camera is not touched. The local name hides the field on purpose, and
     * this.viewpoint is only read for its size.
     */
    @Override
    public GeoRect getBoundsForView(GeoRect r, int top, int left, int bottom, int right) {
        Viewpoint viewpoint = new Viewpoint(0, 0);
        viewpoint.setSize(this.viewpoint.getWidth(), this.viewpoint.getHeight());
        Projection projection = dataManager.getProjection();
        projection.fromLatLon(r.latCenter(), r.lonCenter());
        viewpoint.setXLocation((int) projection.x);
        viewpoint.setYLocation((int) projection.y);
        viewpoint.setScaleFactor(toScaleFactor(scaleForRect(r)));
        // The padding values push the corners outside the view. For example, left = 20 samples x =
        // -20, and bottom = 30 samples y = height + 30. The returned rect therefore covers the
        // padded area.
        GeoPoint ll = this.viewToGeoIn(new Point(-left, getHeight() + bottom), viewpoint);
        GeoPoint tr = this.viewToGeoIn(new Point(getWidth() + right, -top), viewpoint);
        return new GeoRect(ll, tr);
    }


    /**
     * Sets rotation and tilt to 0 for the duration, so the two corner points give an axis-aligned
     * rect, then restores them. Each setter posts a redraw. The fixed-point round trip is exact,
     * because the saved values were read from the same integers.
     */
    @Override
    public GeoRect getVisibleBounds() {
        double saveRot = getMapRotation();
        double saveTilt = getTilt();
        setMapRotation(0.0);
        setTilt(0.0);
        GeoPoint ll = pointToGeo(new Point(0, getHeight()));
        GeoPoint tr = pointToGeo(new Point(getWidth(), 0));
        GeoRect r = new GeoRect(ll, tr);
        setMapRotation(saveRot);
        setTilt(saveTilt);
        return r;
    }

    @Override
    public void animateToPoint(GeoPoint point, FrameAnimator.AnimationType animType) {
        startFling(buildAnimation(point, animType));
    }

    @Override
    public void animateToPointZoom(GeoPoint point, double scale, FrameAnimator.AnimationType animType) {
        ViewAnimator tween = buildAnimation(point, animType);
        tween.setTargetScale(toScaleFactor(scale));
        startFling(tween);
    }

    @Override
    public void animateToPointZoomRotate(GeoPoint point, double scale, double rot, FrameAnimator.AnimationType animType) {
        ViewAnimator tween = buildAnimation(point, animType);
        tween.setTargetScale(toScaleFactor(scale));
        tween.setTargetRotation((int) (32768 * rot));
        startFling(tween);
    }

    private ViewAnimator buildAnimation(GeoPoint point, FrameAnimator.AnimationType animType) {
        // Converts the target to truncated world pixels through the data reader's projection,
        // reading x and y back right after fromLatLon.
        dataManager.getProjection().fromLatLon(point.latitude, point.longitude);
        int px1 = (int) dataManager.getProjection().x;
        int py1 = (int) dataManager.getProjection().y;
        ViewAnimator tween;
        // A fade uses a plain ViewAnimator with 700 ms durations. Every other type uses a
        // ViewpointTween with 233 ms durations. Both start from the current viewpoint.
        if (animType == FrameAnimator.AnimationType.FIAnimationTypeFadeInFadeOut) {
            tween = new ViewAnimator();
            tween.captureView(viewpoint);
            tween.setTarget(px1, py1);
            tween.setDurations(700, 700);
        } else {
            tween = new ViewpointTween();
            tween.captureView(viewpoint);
            ((ViewpointTween) tween).setTarget(px1, py1);
            tween.setDurations(233, 233);
        }
        return tween;
    }

    @Override
    public GeoPoint getCenter() {
        return pointToGeo(new Point(getWidth() / 2, getHeight() / 2));
    }

    /**
     * Stored as fixed point with 32768 per unit and truncated. A rotation of 0.5 is stored as
     * 16384, and getMapRotation divides by 32768 again.
     */
    @Override
    public void setMapRotation(double rot) {
        int rotation = (int) (rot * 32768);
        viewpoint.setRotation(rotation);
        scheduleRedraw();
    }

    @Override
    public double getMapRotation() {
        return (((double) viewpoint.getRotation()) / 32768);
    }

    @Override
    public void setTilt(double tilt) {
        int rotation = (int) (tilt * 32768);
        viewpoint.setTilt(rotation);
        scheduleRedraw();
    }

    @Override
    public double getTilt() {
        return ((double) viewpoint.getTilt()) / 32768;
    }

    /**
     * Calls onGestureFinished after the new scale is set, so the high-detail flag matches the new
     * zoom before the redraw.
     */
    @Override
    public void setZoom(double z) {
        double zoom = toScaleFactor(z);
        viewpoint.setScaleFactor(zoom);
        onGestureFinished();
        scheduleRedraw();
    }


    @Override
    public double getZoom() {
        double zoom = viewpoint.getScaleFactor();
        return fromScaleFactor(zoom);
    }

    /**
     * Replaces the first scale boundary with the converted zoom and keeps the viewpoint's current
     * max scale as the second. It then clears the data reader's scale-bounds dirty flag.
     */
    @Override
    public void setMinZoom(double z) {
        double maxZoom = toScaleFactor(z);
        double currentMinScale = viewpoint.getMaxScale();
        viewpoint.setScaleBoundaries(maxZoom, currentMinScale);
        dataManager.setScaleBoundsDirty(false);
    }

    @Override
    public double getMinZoom() {
        return fromScaleFactor(viewpoint.getMinScale());
    }

    /**
     * Keeps the viewpoint's current min scale as the first boundary and puts the converted zoom in
     * the second. It clears the same dirty flag as setMinZoom.
     */
    @Override
    public void setMaxZoom(double z) {
        double currentMaxScale = viewpoint.getMinScale();
        double minZoom = toScaleFactor(z);
        viewpoint.setScaleBoundaries(currentMaxScale, minZoom);
        dataManager.setScaleBoundsDirty(false);
    }

    @Override
    public double getMaxZoom() {
        return fromScaleFactor(viewpoint.getMaxScale());
    }

    @Override
    public GeoPoint pointToGeo(Point pt) {
        return viewToGeoIn(pt, viewpoint);
    }

    /**
     * Maps the view point to world coordinates in the given viewpoint, writes them into the
     * projection's x and y, and reads back latitude and longitude. This lets getBoundsForView use
     * a viewpoint other than the live one.
     */
    public GeoPoint viewToGeoIn(Point pt, Viewpoint v) {
        float[] xy = v.viewToWorld(pt.x, pt.y);
        Projection proj = dataManager.getProjection();
        proj.x = xy[0];
        proj.y = xy[1];
        double[] ll = proj.toLatLon();
        return new GeoPoint(ll[0], ll[1]);
    }

    /**
     * World coordinates are truncated to int before worldToView, so the result is exact only to
     * whole world pixels.
     */
    @Override
    public Point geoToPoint(GeoPoint pt) {
        Projection proj = dataManager.getProjection();
        proj.fromLatLon(pt.latitude, pt.longitude);
        int[] result = viewpoint.worldToView((int) proj.x, (int) proj.y);
        return new Point(result[0], result[1]);
    }

    // Converts a zoom value to a viewpoint scale factor (39.37 inches per meter)
    private double toScaleFactor(double z) {
        // Density times 39.37 times 32768 times z. For example, at density 2 a zoom of 0.01 gives
        // 2 * 39.37 * 32768 * 0.01, about 25,802. fromScaleFactor divides by the same product.
        return Platform.getDensity() * 39.370078740157474 * 32768.0 * z;
    }

    private double fromScaleFactor(double s) {
        return s / (Platform.getDensity() * 39.370078740157474 * 32768.0);
    }

    /*
      *********************************************************************************************
      * Translate touch events into map events
      *********************************************************************************************
      */
    @Override
    public boolean onTouchEvent(android.view.MotionEvent motionEvent) {
        // Every recipient sees the raw event before the gesture handler does, including events the
        // handler later consumes.
        for (int i = 0; i < touchRecipients.size(); i++) {
            touchRecipients.elementAt(i).notifyMapViewReceivedTouchEvent(motionEvent);
        }
        // touchActive only changes on plain DOWN, UP and CANCEL. While it is set, canUpgradeDetail keeps
        // the low-detail level.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            touchActive = true;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            touchActive = false;
        }
        // With no gesture handler the event is still reported as handled.
        boolean result = true;
        if (gestureHandler != null) {
            result = gestureHandler.handleEvent(MotionEvents.toTouchEvent(motionEvent, this));
        }
        return result;
    }

    /**
     * Checks layer annotations first, then server POIs, then reports a tap on empty map. Returns
     * false without a FasterMapView.
     */
    @Override
    public boolean onSingleTap(float x, float y) {
        boolean hit = false;
        if (mapView != null) {
            Point pt = new Point((int) x, (int) y);
            GeoPoint latLong = pointToGeo(pt);
            Object[] nearby = findAnnotationAt(x, y);
            if (nearby != null) {
                hit = mapView.onTap((FIAnnotation) nearby[0], (OffsetPoint) nearby[1], pt, latLong);
            } else {
                nearby = findPoiAt(x, y);
                if (nearby != null) {
                    hit = mapView.onTap((FIAnnotation) nearby[0], (OffsetPoint) nearby[1], pt, latLong);
                } else {
                    hit = mapView.onTap(null, null, pt, latLong);
                }
            }
        }

        return hit;
    }

    /**
     * Same lookup order as onSingleTap, forwarded as a double tap.
     */
    @Override
    public boolean onDoubleTap(float x, float y) {
        boolean hit = false;
        if (mapView != null) {
            Point pt = new Point((int) x, (int) y);
            GeoPoint latLong = pointToGeo(pt);
            Object[] nearby = findAnnotationAt(x, y);
            if (nearby != null) {
                hit = mapView.onDoubleTap((FIAnnotation) nearby[0], (OffsetPoint) nearby[1], pt, latLong);
            } else {
                nearby = findPoiAt(x, y);
                if (nearby != null) {
                    hit = mapView.onDoubleTap((FIAnnotation) nearby[0], (OffsetPoint) nearby[1], pt, latLong);
                } else {
                    hit = mapView.onDoubleTap(null, null, pt, latLong);
                }
            }
        }

        return hit;
    }

    /**
     * Same lookup order as onSingleTap, forwarded as a long press.
     */
    @Override
    public boolean onLongPress(float x, float y) {
        boolean hit = false;
        if (mapView != null) {
            Point pt = new Point((int) x, (int) y);
            GeoPoint latLong = pointToGeo(pt);
            Object[] nearby = findAnnotationAt(x, y);
            if (nearby != null) {
                hit = mapView.onLongPress((FIAnnotation) nearby[0], (OffsetPoint) nearby[1], pt, latLong);
            } else {
                nearby = findPoiAt(x, y);
                if (nearby != null) {
                    hit = mapView.onLongPress((FIAnnotation) nearby[0], (OffsetPoint) nearby[1], pt, latLong);
                } else {
                    hit = mapView.onLongPress(null, null, pt, latLong);
                }
            }
        }

        return hit;
    }

    /**
     * Scans layers in the order they were added, and the first layer that reports an object wins.
     * The result pairs the annotation with that layer's offset for it. Synchronized so the list
     * cannot change during the scan.
     */
    private synchronized Object[] findAnnotationAt(float x, float y) {
        int[] point = new int[]{(int) x, (int) y};
        float[] coord = viewpoint.viewToWorld(point[0], point[1]);
        int[] coordInt = new int[]{(int) coord[0], (int) coord[1]};
        for (int i = 0; i < layers.size(); i++) {
            FIAnnotation annotation;
            annotation = layers.elementAt(i).objectAt(point[0], point[1], coordInt[0], coordInt[1], viewpoint, renderer);
            if (annotation != null) {
                return new Object[]{annotation, layers.elementAt(i).viewForAnnotation(annotation)};
            }
        }
        return null;
    }

    /**
     * Looks for a single POI near where the user touched
     *
     * @return an array of 2 elements [FIAnnotation, OffsetPoint]
     */
    private Object[] findPoiAt(float x, float y) {
        // Asks the tile manager for the nearest feature to the touch. Its payload is treated as an
        // IconInfo, and its map file is used to find the owning provider.
        LayerEntry nearestEntry = tileManager.collectFeatures(viewpoint, renderer, (int) x, (int) y);

        if (nearestEntry != null) {
            IconInfo info = (IconInfo) nearestEntry.payload;
            MapFile serverInfo = nearestEntry.layer.tile.mapFile;
            AbstractDataProvider provider = dataManager.findProviderForServer(serverInfo);
            if (isNearPoi(info, x, y)) {
                int iconWidth = 0;
                int iconHeight = 0;
                // A missing or failing icon leaves the size at 0 by 0 instead of aborting the tap.
                try {
                    CacheItem iconPng = renderer.loadItem("i" + info.iconId + ".png");
                    iconWidth = iconPng.getWidth();
                    iconHeight = iconPng.getHeight();
                } catch (Throwable ignored) {
                }
                FIServerPoiAnnotation poi = new FIServerPoiAnnotation(info, dataManager.getProjection(), provider, iconWidth, iconHeight);
                return new Object[]{poi, poi.getIconOffset()};
            }
        }

        return null;
    }

    /**
     * Checks if the given point is near the info icon
     */
    private boolean isNearPoi(IconInfo info, float x, float y) {
        if (info == null) {
            return false;
        }
        if (isPoiBitmapHit(info, x, y)) {
            return true;
        }
        // Just care if its within range of the actual
        int[] viewPoint = renderViewpoint.worldToView(info.worldX, info.worldY);
        // Fallback when the icon bitmap is missed: distance in view pixels from the icon's
        // projected center, compared against getTouchSlop.
        double dx = viewPoint[0] - x;
        double dy = viewPoint[1] - y;
        double dist = Math.sqrt(dy * dy + dx * dx);
        return (dist < getTouchSlop());
    }

    /**
     * Returns true if the given point hit the POI's Bitmap
     */
    private boolean isPoiBitmapHit(IconInfo info, float x, float y) {
        // The icon is centered on its projected point, and the test is half-open. A 32-pixel-wide
        // icon at view x 100 spans 84 up to, but not including, 116. If the icon cannot be loaded,
        // nothing counts as a hit.
        boolean pointHitsBitmap = false;
        CacheItem iconPng = renderer.loadItem("i" + info.iconId + ".png");
        if (iconPng != null) {
            float width = iconPng.getWidth();
            float height = iconPng.getHeight();
            int[] viewPoint = renderViewpoint.worldToView(info.worldX, info.worldY);
            float left = viewPoint[0] - (width / 2f);
            float top = viewPoint[1] - (height / 2f);
            pointHitsBitmap = (x >= (left)) && (x < (left + width)) && (y >= (top)) &&
                    (y < (top + height));
        }
        return pointHitsBitmap;
    }

    /**
     * Hands the animation to the frame animator. While it runs, canUpgradeDetail keeps low detail.
     */
    @Override
    public void startFling(Loadable animation) {
        animator.start(animation);
    }

    /**
     * A new touch stops any running animation, so the finger takes over the camera at once.
     */
    @Override
    public void onTouchDown() {
        animator.stop();
    }

    /**
     * 0.6 divided by 2.54, about 0.236, scaled by screen density.
     */
    private float getTouchSlop() {
        return (0.60f / 2.54f) * Platform.getDensity();
    }

    /*
    *********************************************************************************************
    * Drawing
    *********************************************************************************************
    */
    @Override
    public void onDraw(Canvas canvas) {
        // Builds the frame into backBuffer first, then copies it to the screen, then requests
        // tiles for the live viewpoint, so newly read data shows on a later frame.
        drawFrame();
        canvas.drawBitmap(backBuffer, 0, 0, backgroundPaint);
        dataManager.requestTiles(viewpoint);
        // Raising detail here posts a second redraw. A still map therefore settles at high detail
        // one frame after a change.
        if (canUpgradeDetail()) {
            exitLowDetail();
        }
        // Posted rather than run inline, so children are laid out after this draw finishes.
        post(layoutRunnable);
    }


    /*
    *********************************************************************************************
    * Settings
    *********************************************************************************************
    */
    @Override
    public void setRotateEnabled(boolean enabled) {
        gestureHandler.setRotateEnabled(enabled);
    }

    @Override
    public void setPanEnabled(boolean enabled) {
        // Panning is the gesture handler's drag setting.
        gestureHandler.setDragEnabled(enabled);
    }

    @Override
    public void setTiltEnabled(boolean enabled) {
        gestureHandler.setTiltEnabled(enabled);
    }

    @Override
    public void setZoomEnabled(boolean enabled) {
        gestureHandler.setZoomEnabled(enabled);
    }

    @Override
    public void setDoubleTapEnabled(boolean enabled) {
        gestureHandler.getGestureSettings().setDoubleTapEnabled(enabled);
    }


    @Override
    public boolean drawTextOver3DAreas() {
        // Reads the tile manager's labelsOnTop flag directly. The setter below writes it without
        // posting a redraw.
        return tileManager.labelsOnTop;
    }

    @Override
    public void setDrawTextOver3DAreas(boolean enabled) {
        tileManager.labelsOnTop = enabled;
    }

    @Override
    public void setPositionChangeListener(FIMapPositionChangeListener listener) {
        this.positionListener = listener;
    }

    @Override
    public FIMapPositionChangeListener getPositionChangeListener() {
        return this.positionListener;
    }

    @Override
    public void setFlinging(boolean flinging) {
        // Listeners hear false once a fling ends, as from firePositionSettled.
        if ((positionListener != null) && !flinging) {
            positionListener.positionChanged(mapView, false);
        }
    }

    /**
     * Notifies with false, as setFlinging does when a fling ends. Nothing is sent when no listener
     * is set.
     */
    @Override
    public void firePositionSettled() {
        if (positionListener != null) {
            positionListener.positionChanged(mapView, false);
        }
    }

    @Override
    public void setTileReadListener(FIMapTileReadListener listener) {
        dataManager.setTileReadListener(listener);
    }

    /**
     * Only logs. isSnapshotEnabled always returns false.
     */
    @Override
    public void setSnapshotEnabled(boolean enabled) {
        LogFacade.log("FasterMapView does not support bitmapMode when running on software rendering.");
    }

    @Override
    public boolean isSnapshotEnabled() {
        return false;
    }


    /*
    *****************************************************************************
    * Internal accessors
    *****************************************************************************
    */

    @Override
    public GraphicsContext getRenderer() {
        return null;
    }

    @Override
    public MapLayerRenderer getMapEngine() {
        // Returns the same MapLayerRenderer that draws every frame and holds the layers added
        // through addLayer.
        return tileManager;
    }

    @Override
    public MapGestureHandler getGestureHandler() {
        return gestureHandler;
    }

}
