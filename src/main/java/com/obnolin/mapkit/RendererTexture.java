/*
 * Draws a map into an Android OpenGL texture view, keeping one mutable Viewpoint that the data
 * reader, gesture handler, animator and renderer all read and change. Geographic points become
 * world coordinates through the data reader's shared Projection: fromLatLon is called, then its x
 * and y are read at once. Any change (resize, animation step, markDirty) sets the view dirty at
 * low detail and asks for a frame. The GL thread's onDrawFrame renders a copy of the viewpoint,
 * requests tiles and, once touch, animation and dirt have all stopped, queues one more frame at
 * high detail. Taps are matched first against added layers, then against server POI icons, and the
 * result goes to the owning map view.
 */
package com.obnolin.mapkit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewDebug;

import com.obnolin.gl20renderer.GL20Renderer;
import com.obnolin.gl20renderer.GL20ResourceLoader;
import com.obnolin.gl20renderer.GLTextureView;
import com.obnolin.gl20renderer.MultisampleConfigChooser;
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

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import unnamed.Storage;
import unnamed.CachedStorage;
import unnamed.GLRenderer;
import unnamed.IconInfo;
import unnamed.LayerEntry;
import unnamed.LogFacade;
import unnamed.MotionEvents;
import unnamed.Platform;
import unnamed.Rect2;
import unnamed.ViewAnimator;
import unnamed.ViewpointTween;

/**
 * A map renderer and gesture listener. The GL renderer is built in onSurfaceCreated and dropped in
 * onPause, so it is null between a pause and the next surface creation.
 */
@SuppressLint("NewApi")
class RendererTexture extends GLTextureView implements MapRenderer, MapGestureListener {

    // Tile cache size is chosen from the maximum heap size (in MB).
    private static int tileCacheSize;
    static {
        // Maximum heap in whole megabytes. For example, a 25 MB heap falls in the second band and
        // gets 4 * 512 * 1024 = 2,097,152; a heap of 40 MB or more gets 4,194,304.
        long heapSize = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        if (heapSize < 20) {
            tileCacheSize = 3 * 512 * 1024;
        }
        else if (heapSize < 30) {
            tileCacheSize = 4 * 512 * 1024;
        }
        else if (heapSize < 40) {
            tileCacheSize = 6 * 512 * 1024;
        }
        else {
            tileCacheSize = 4 * 1024 * 1024;
        }
    }

    /**
     * Layers in the order they were added; findAnnotationAt tries them in this order. Changed and
     * read only inside synchronized methods.
     */
    private Vector<AbstractMapLayer> layers = new Vector<AbstractMapLayer>();
    /**
     * True when the config asks for the GL 2.0 renderer; it chooses the renderer class, the EGL
     * client version and whether shouldRenderNow throttles frames.
     */
    private boolean useGl20;
    private boolean useAntiAliasing;
    /**
     * Only used in getLoader, which starts a separate resource loader thread when this is set and
     * the renderer is a GL20Renderer.
     */
    private boolean multipleGlContexts;
    private Storage resourceManager;
    private RenderCallback renderCallback;
    private GraphicsContext renderer;
    /**
     * The live viewpoint, changed by gestures, animations and the setters; renderFrame aligns it
     * to the data bounds on every frame.
     */
    private Viewpoint viewpoint;
    /**
     * Copy of the viewpoint as last drawn. Icon hit tests measure against it, so taps match what
     * was on screen rather than a viewpoint that has moved since.
     */
    private Viewpoint lastViewpoint = new Viewpoint(1,1);
    private FasterMapView mapView;
    private MapLayerRenderer mapEngine;
    private MapDataReader dataProviderManager;
    private MapGestureHandler gestureHandler;
    private FrameAnimator animator;
    private FIMapPositionChangeListener positionListener;
    private long lastRenderTime;
    /**
     * Set by ACTION_DOWN and cleared by ACTION_UP or ACTION_CANCEL; while set, canUpgradeDetail
     * refuses the high-detail pass.
     */
    private boolean touching = false;
    private Vector<FasterMapViewTouchNotificationRecipient> touchRecipients = new Vector<FasterMapViewTouchNotificationRecipient>();
    private int viewWidth;
    private int viewHeight;
    /**
     * Set by markDirty; cleared when a frame is rendered or the detail is raised.
     */
    private boolean dirty;
    /**
     * When true, the copy drawn by renderFrame is forced to high detail even while the live
     * viewpoint is at low detail. onGestureFinished and setCenterLatLon set it.
     */
    private boolean detailedScale = true;
    private boolean forceRender = false;

    /**
     * Current context to use when accessing resources, etc.
     * @return the view's context
     */
    @Override
    @ViewDebug.CapturedViewProperty
    public Object getViewContext() {
        return super.getContext();
    }

    /**
     * Fields are initialised in a fixed order: the renderer flags before RenderCallback, whose
     * constructor reads them to configure EGL, and the viewpoint before the data reader and
     * gesture handler, which both hold it.
     */
    RendererTexture(final Context context, FasterMapView.FasterMapViewConfig config) {
        super(context);
        useGl20 = config.renderer == FasterMapView.FasterMapViewConfig.FIRendererType.RENDERER_GL_20;
        useAntiAliasing = useGl20 && config.useAntiAliasing;
        multipleGlContexts = config.useMultipleGLContexts;

        resourceManager = Platform.getStorage();
        renderCallback = new RenderCallback(this);

        setRenderer(renderCallback);
        setRenderMode(0);

        // Placeholder size; the real size arrives through onSizeChanged.
        viewpoint = new Viewpoint(100, 100);

        mapEngine = new MapLayerRenderer(tileCacheSize);
        dataProviderManager = new MapDataReader(this, mapEngine, viewpoint);

        // viewWidth and viewHeight start at 0, so this call is not skipped: it sizes the viewpoint
        // and marks it dirty.
        setViewSize(100, 100);

        gestureHandler = new MapGestureHandler(viewpoint, this);
        gestureHandler.setListener(this);
        animator = new FrameAnimator(this);

        // Opens any provider still closed; onResume calls it again.
        openDataProviders();
    }

    @Override
    public boolean isPointVisible(GeoPoint point) {
        // Projects the point to world coordinates and accepts it inside the viewpoint's bounding
        // box widened by 10% of its size on each side. Example: a box from 0 to 1000 in x accepts
        // x from -100 to 1100.
        Projection projection = dataProviderManager.getProjection();
        projection.fromLatLon(point.latitude, point.longitude);
        int projectionX = (int)projection.x;
        int projectionY = (int)projection.y;
        Rect2 boundingBox = viewpoint.getBoundingBox();
        double slopeX = 0.1 * (boundingBox.right - boundingBox.left);
        double slopeY = 0.1 * (boundingBox.bottom - boundingBox.top);
        return projectionX >= boundingBox.left - slopeX && projectionY >= boundingBox.top - slopeY && projectionX <= boundingBox.right + slopeX && projectionY <= boundingBox.bottom + slopeY;
    }

    @Override
    public void addTouchRecipient(FasterMapViewTouchNotificationRecipient recipient) {
        touchRecipients.add(recipient);
    }

    /**
     * Throws ClassCastException if the platform storage is not a CachedStorage.
     */
    @Override
    public void setRemoteResourcePath(String path) {
        ((CachedStorage)Platform.getStorage()).addServer(path);
    }

    @Override
    public void setMapView(FasterMapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public Vector<FIDataProvider> getDataProviders() {
        return dataProviderManager.getDataProviders();
    }

    @Override
    public void addDataProvider(FIDataProvider provider) {
        dataProviderManager.addDataProvider(provider);
    }

    @Override
    public void removeDataProvider(FIDataProvider provider) {
        dataProviderManager.removeDataProvider(provider);
    }

    @Override
    public void removeAllDataProviders() {
        dataProviderManager.removeAllDataProviders();
    }

    /**
     * Non-AbstractMapLayer objects are logged and ignored. An accepted layer goes into this view's
     * list and the map engine before being told it was added; synchronized so hit testing never
     * sees the list mid-change.
     */
    @Override
    public synchronized void addLayer(FasterMapViewLayer layer) {
        if ( ! (layer instanceof AbstractMapLayer)) {
            LogFacade.log("FasterMapView addLayer invalid layer type.");
            return;
        }
        AbstractMapLayer mapLayer = (AbstractMapLayer)layer;
        mapLayer.setPointSize(1.0f);

        layers.add(mapLayer);
        mapEngine.addLayer(mapLayer);
        mapLayer.layerWasAddedToMap();
    }

    /**
     * Mirrors addLayer: the layer leaves this list and the map engine, then is told it was
     * removed. Synchronized with addLayer, renderFrame and findAnnotationAt.
     */
    @Override
    public synchronized void removeLayer(FasterMapViewLayer layer) {
        if ( ! (layer instanceof AbstractMapLayer)) {
            LogFacade.log("FasterMapView removeLayer invalid layer type.");
            return;
        }
        AbstractMapLayer mapLayer = (AbstractMapLayer)layer;
        layers.remove(mapLayer);
        mapEngine.removeLayer(mapLayer);
        mapLayer.layerWasRemovedFromMap();
    }

    /**
     * Does nothing when the size is unchanged, so repeated size callbacks cost no redraw;
     * otherwise the viewpoint is resized and marked dirty.
     */
    private void setViewSize(int w, int h) {
        if (viewWidth == w && viewHeight == h) {
            return;
        }
        viewWidth = w;
        viewHeight = h;
        viewpoint.setSize(w, h);
        markDirty();
    }

    /**
     * The superclass resumes first, then tile reading restarts, then providers closed by onPause
     * are reopened and a redraw is scheduled.
     */
    @Override
    public void onResume() {
        super.onResume();
        dataProviderManager.resumeReading();
        openDataProviders();
    }

    /**
     * Only providers reporting isOpen false are opened, so calling this twice opens nothing twice.
     */
    public void openDataProviders() {
        Vector<FIDataProvider> vector = dataProviderManager.getDataProviders();
        for (int i = 0; i < vector.size(); i ++) {
            if (!vector.get(i).isOpen()) {
                vector.get(i).open(getContext());
            }
        }
        scheduleRedraw();
    }

    /**
     * Order matters: reading stops first, then the loader is released and the engine's tiles
     * cleared before the superclass pause. The renderer reference is dropped so onSurfaceCreated
     * builds a new one, and providers are closed last.
     */
    @Override
    public void onPause() {
        dataProviderManager.pauseReading();
        // Releases the loader thread and clears the map engine's tiles.
        renderCallback.destroyLoader();
        super.onPause();
        renderer = null;
        closeDataProviders();
    }

    public void closeDataProviders() {
        Vector<FIDataProvider> vector = dataProviderManager.getDataProviders();
        for (int i = 0; i < vector.size(); i ++) {
            if (vector.get(i).isOpen()) {
                vector.get(i).close();
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The low 16 bits of each measure spec are used as the size.
        setMeasuredDimension(widthMeasureSpec & 0xffff, 0xffff & heightMeasureSpec);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setViewSize(w, h);
    }

    @Override
    public int getSuggestedMinimumWidth() {
        return 100;
    }

    @Override
    public int getSuggestedMinimumHeight() {
        return 100;
    }

    /**
     * The high-detail pass is allowed only when the viewpoint is not already at high detail, no
     * finger is down, nothing changed since the last frame and no animation runs.
     */
    private boolean canUpgradeDetail() {
        return viewpoint.getDetailLevel() != Viewpoint.DETAILS_HIGH && ! touching && ! dirty && ! animator.isAnimating();
    }

    /**
     * A scale factor above 12000 keeps later frames at high detail. With scale = density *
     * 39.370078740157474 * 32768 * zoom, the cutoff zoom is 12000 divided by that factor.
     */
    @Override
    public void onGestureFinished() {
        detailedScale = viewpoint.getScaleFactor() > 12000;
    }

    /**
     * Runs on the GL thread from onDrawFrame. The viewpoint is copied before alignment and both
     * copies are aligned, so the drawn copy and the live one agree on the clamped position.
     */
    private synchronized void renderFrame() {
        // Cleared first, so a markDirty arriving during the frame sets it again and blocks the
        // detail upgrade.
        dirty = false;
        lastViewpoint.copy(viewpoint);
        lastViewpoint.alignToBoundingBox(dataProviderManager.getPixelBounds());
        viewpoint.alignToBoundingBox(dataProviderManager.getPixelBounds());
        dataProviderManager.updateScaleFactors(viewpoint);
        renderer.setServerLevel(dataProviderManager.getServerLevel());
        // Low detail maps to renderer detail 1; medium or high maps to 2.
        if (viewpoint.getDetailLevel() == Viewpoint.DETAILS_LOW) {
            renderer.setDetailLevel((byte) 1);
        }
        else {
            renderer.setDetailLevel((byte) 2);
        }
        if (detailedScale) {
            lastViewpoint.setDetailLevel(Viewpoint.DETAILS_HIGH);
        }
        renderer.beginFrame();
        renderer.setCameraMatrix(lastViewpoint.getCameraMatrix());
        renderer.setProjectionMatrix(lastViewpoint.getProjectionMatrix());

        // The last argument, from shouldRenderNow, may be false on the GL 1.x path to skip costly
        // work.
        mapEngine.render(lastViewpoint, renderer, shouldRenderNow());

        renderer.endFrame();
        lastViewpoint.setDetailLevel(viewpoint.getDetailLevel());
    }

    /**
     * Called by the frame animator for each step: the animation writes into the live viewpoint,
     * which is then marked dirty at low detail.
     */
    @Override
    public void onMapEvent(Loadable animation) {
        animation.update(viewpoint);
        markDirty();
    }

    /**
     * GL 2.0 always renders. On GL 1.x the result is true for a high-detail copy, after at least
     * 1000 ms since the last true result, or with forceRender. Example: low detail and 400 ms
     * since the last true result gives false, and lastRenderTime is left unchanged.
     */
    private boolean shouldRenderNow() {
        boolean shouldRender = true;
        if ( ! useGl20) {
            long now = System.currentTimeMillis();
            boolean longRenderAgo = now - lastRenderTime >= 1000;
            boolean highDetail = lastViewpoint.getDetailLevel() == Viewpoint.DETAILS_HIGH;
            shouldRender = highDetail || longRenderAgo || forceRender;

            if (shouldRender) {
                lastRenderTime = now;
            }
        }
        return shouldRender;
    }

    /**
     * GL callbacks bound to the outer view's fields. onSurfaceCreated must run before onDrawFrame
     * or getLoader, since it creates the renderer and captures the EGL context and config.
     */
    private class RenderCallback implements GLTextureView.Renderer {

        private boolean loaderCreated = false;
        private GL20ResourceLoader loader = null;
        private RendererTexture outerView = null;
        private MultisampleConfigChooser eglConfigChooser;
        private EGLContext mainContext;
        private EGLConfig mainConfig;

        public RenderCallback(RendererTexture view) {
            outerView = view;

            // EGL settings must be given here, before the GL thread starts.
            if (useAntiAliasing) {
                eglConfigChooser = new MultisampleConfigChooser();
                view.setEGLConfigChooser(eglConfigChooser);
            }
            if (useGl20) {
                view.setEGLContextClientVersion(2);
            }
        }

        /**
         * The tiles requested are for the viewpoint as aligned by renderFrame. If the view has
         * settled, finishLowDetail queues a second frame at high detail. The layout runnable is
         * posted to the UI thread because this runs on the GL thread.
         */
        @Override
        public void onDrawFrame(GL10 gl) {
            renderer.setTarget(gl);
            renderFrame();
            dataProviderManager.requestTiles(viewpoint);
            if (canUpgradeDetail()) {
                finishLowDetail();
            }
            post(layoutRunnable);
        }

        /**
         * Keeps the renderer's target and size in step with the surface.
         */
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            renderer.setTarget(gl);
            renderer.setSize(width, height);
        }

        /**
         * pixelSize is 30 * density / 160 truncated; a density value of 320 gives 60.
         */
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            int pixelSize = (int)(30 * Platform.getDensity() / 160);
            if (useGl20) {
                // The renderer is sized from viewWidth and viewHeight as they stand when the
                // surface is created; later surface size changes go through setSize.
                renderer = new GL20Renderer(eglConfigChooser, resourceManager, viewWidth, viewHeight, pixelSize);
                // The resource loader shares this context's textures and buffers.
                mainContext = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();
                mainConfig = config;
            }
            else {
                renderer = new GLRenderer((GL11)gl, resourceManager, config, viewWidth, viewHeight, pixelSize);
            }
        }

        /**
         * Releases the resource loader, if any, and clears the map engine's tiles.
         */
        public void destroyLoader() {
            // The map engine's tiles are cleared whether or not a loader exists. Any failure while
            // releasing is logged and swallowed, and the loader reference and flag are reset in
            // every case.
            try {
                if (loader == null) {
                    if (mapEngine != null)
                        mapEngine.clearTiles(false);
                }
                else {
                    loader.release();
                    if (mapEngine != null)
                        mapEngine.clearTiles(false);
                }
            } catch (Throwable t) {
                LogFacade.log("FIMapTextureViewGL exception in destroyLoader() (likely the loader is already destroyed): " + t.toString());
                t.printStackTrace();
            }
            loader = null;
            loaderCreated = false;
        }

        /**
         * Returns the shared-context loader, creating it at most once per destroyLoader cycle. It
         * stays null on the GL 1.x path, when multipleGlContexts is off, or when creation failed;
         * the flag is set anyway, so a failure is not retried.
         */
        public GL20ResourceLoader getLoader() {
            // The log line is written once per flag cycle; destroyLoader resets the flag so the
            // next call logs again.
            if (!loaderCreated) {
                try {
                    if (multipleGlContexts && renderer instanceof GL20Renderer) {
                        // Uses the context and config captured in onSurfaceCreated.
                        loader = new GL20ResourceLoader(mainContext, mainConfig, (GL20Renderer) renderer);
                        loader.start();
                        LogFacade.log("FIMapTextureViewGL using secondary thread for resource loading.");
                    }
                    else {
                        LogFacade.log("FIMapTextureViewGL not using secondary thread for resource loading.");
                    }
                }
                catch (Throwable t) {
                    LogFacade.log("FIMapTextureViewGL unable to create shared GL contexts: data will be uploaded to the GPU on the rendering thread.");
                }
                loaderCreated = true;
            }
            return loader;
        }
    }

    /**
     * Only requests a frame; the dirty flag and detail level stay as they are.
     */
    @Override
    public void scheduleRedraw() {
        requestRender();
    }

    /**
     * Low detail with dirty set means the next frame is drawn fast; onDrawFrame then raises the
     * detail once the view is still.
     */
    @Override
    public void markDirty() {
        dirty = true;
        viewpoint.setDetailLevel(Viewpoint.DETAILS_LOW);
        scheduleRedraw();
    }

    /**
     * Called from onDrawFrame after a settled frame; the redraw it schedules is the high-detail
     * frame.
     */
    private void finishLowDetail() {
        dirty = false;
        viewpoint.setDetailLevel(Viewpoint.DETAILS_HIGH);
        scheduleRedraw();
    }

    /**
     * The projected world coordinates are truncated to int before the viewpoint takes them. Only a
     * redraw is requested, so the detail level is left as it is, while detailedScale is forced
     * true.
     */
    @Override
    public void setCenterLatLon(double latitude, double longitude) {
        Projection projection = dataProviderManager.getProjection();
        projection.fromLatLon(latitude, longitude);

        int worldX = (int)projection.x;
        int worldY = (int)projection.y;
        viewpoint.setXLocation(worldX);
        viewpoint.setYLocation(worldY);
        detailedScale = true;
        scheduleRedraw();
    }

    /**
     * Steps run in order: the center moves first, then the zoom is derived from the current
     * visible bounds and zoom, then rotation and tilt are reset.
     */
    @Override
    public void setVisibleRect(GeoRect rect) {
        setCenterLatLon(rect.latCenter(), rect.lonCenter());
        double zoom = scaleForRect(rect);
        setZoom(zoom);
        setMapRotation(0.0);
        setTilt(0.0);
    }

    /**
     * Same fit as setVisibleRect but animated to the rect center at heading 0; the zoom comes from
     * the bounds visible now.
     */
    @Override
    public void animateToRect(GeoRect rect, FrameAnimator.AnimationType type) {
        double zoom = scaleForRect(rect);
        animateToPointZoomRotate(new GeoPoint(rect.latCenter(), rect.lonCenter()), zoom, 0.0, type);
    }

    @Override
    public GeoRect getLimitRect() {
        return dataProviderManager.getBounds();
    }

    @Override
    public void setLimitRect(GeoRect rect) {
        dataProviderManager.setBounds(rect);
    }

    /**
     * Scales the current zoom by how many times the rect fits the visible span on its tighter
     * axis. Example: visible spans 2 lat by 4 lon and a 1 by 1 rect give scales 2 and 4, so the
     * zoom doubles. A zero span on one axis gives Infinity there, so the other axis decides.
     */
    double scaleForRect(GeoRect rect) {
        double latDiff = rect.latSpan();
        double lonDiff = rect.lonSpan();
        GeoRect viewRect = getVisibleBounds();

        double latScale = viewRect.latSpan() / latDiff;
        double lonScale = viewRect.lonSpan() / lonDiff;
        double scale = Math.min(latScale, lonScale);
        return scale * getZoom();
    }

    /**
     * Builds a temporary viewpoint of this view's size, centered on the rect and zoomed to fit it,
     * then reads the corners pushed outward by the padding. The live viewpoint is left unchanged.
     */
    @Override
    public GeoRect getBoundsForView(GeoRect geoRect, int paddingTop, int paddingLeft, int paddingBottom, int paddingRight) {
        Viewpoint tempViewpoint = new Viewpoint(0, 0);
        int viewWidth = viewpoint.getWidth();
        int viewHeight = viewpoint.getHeight();

        tempViewpoint.setSize(viewWidth, viewHeight);

        Projection projection = dataProviderManager.getProjection();
        projection.fromLatLon(geoRect.latCenter(), geoRect.lonCenter());
        tempViewpoint.setXLocation((int)projection.x);
        tempViewpoint.setYLocation((int)projection.y);

        double zoom = scaleForRect(geoRect);
        tempViewpoint.setScaleFactor(zoomToScale(zoom));

        // Lower left is left by paddingLeft and below the bottom by paddingBottom; upper right is
        // right by paddingRight and above the top by paddingTop.
        GeoPoint ll = viewToGeo(new Point(- paddingLeft, getHeight() + paddingBottom), tempViewpoint);
        GeoPoint ur =  viewToGeo(new Point(getWidth() + paddingRight, - paddingTop), tempViewpoint);
        return new GeoRect(ll, ur);
    }

    /**
     * Rotation and tilt are zeroed so the corners give an axis-aligned box, then restored. Each of
     * the four setter calls also schedules a redraw.
     */
    @Override
    public GeoRect getVisibleBounds() {
        double rotation = getMapRotation();
        double tilt = getTilt();
        setMapRotation(0.0);
        setTilt(0.0);

        GeoPoint ll = pointToGeo(new Point(0, getHeight()));
        GeoPoint ur = pointToGeo(new Point(getWidth(), 0));

        GeoRect rect = new GeoRect(ll, ur);

        setMapRotation(rotation);
        setTilt(tilt);

        return rect;
    }

    /**
     * The animation starts from the live viewpoint and is run by the frame animator, which feeds
     * steps back through onMapEvent.
     */
    @Override
    public void animateToPoint(GeoPoint point, FrameAnimator.AnimationType type) {
        ViewAnimator animation = createAnimation(point, type);
        startFling(animation);
    }

    @Override
    public void animateToPointZoom(GeoPoint point, double zoom, FrameAnimator.AnimationType type) {
        ViewAnimator animation = createAnimation(point, type);
        animation.setTargetScale(zoomToScale(zoom));
        startFling(animation);
    }

    @Override
    public void animateToPointZoomRotate(GeoPoint point, double zoom, double rotation, FrameAnimator.AnimationType type) {
        ViewAnimator animation = createAnimation(point, type);
        animation.setTargetScale(zoomToScale(zoom));
        // Radians are stored as int units of 0x8000 per radian, the same encoding as
        // setMapRotation.
        animation.setTargetRotation((int)(rotation * 0x8000));
        startFling(animation);
    }

    /**
     * FadeInFadeOut uses a ViewAnimator with 700 ms durations; every other type uses a
     * ViewpointTween with 233 ms durations. Both capture the live viewpoint as the start.
     */
    private ViewAnimator createAnimation(GeoPoint point, FrameAnimator.AnimationType type) {
        dataProviderManager.getProjection().fromLatLon(point.latitude, point.longitude);
        int targetX = (int)dataProviderManager.getProjection().x;
        int targetY = (int)dataProviderManager.getProjection().y;
        ViewAnimator animation;
        if (type == FrameAnimator.AnimationType.FIAnimationTypeFadeInFadeOut) {
            animation = new ViewAnimator();
            animation.captureView(viewpoint);
            animation.setTarget(targetX, targetY);
            animation.setDurations(700, 700);
        }
        else {
            ViewpointTween tween = new ViewpointTween();
            tween.captureView(viewpoint);
            tween.setTarget(targetX, targetY);
            tween.setDurations(233, 233);
            animation = tween;
        }
        return animation;
    }

    /**
     * The geographic point under the view's middle pixel; with rotation or tilt this is whatever
     * pointToGeo gives there.
     */
    @Override
    public GeoPoint getCenter() {
        return pointToGeo(new Point(getWidth() / 2, getHeight() / 2));
    }

    /**
     * Radians are multiplied by 0x8000 and truncated. Example: 1.0 stores 32768 and getMapRotation
     * returns 1.0; 0.00001 stores 0.
     */
    @Override
    public void setMapRotation(double rotation) {
        viewpoint.setRotation((int)(rotation * 0x8000));
        scheduleRedraw();
    }

    @Override
    public double getMapRotation() {
        return viewpoint.getRotation() / (double)0x8000;
    }

    @Override
    public void setTilt(double tilt) {
        viewpoint.setTilt((int)(tilt * 0x8000));
        scheduleRedraw();
    }

    @Override
    public double getTilt() {
        return viewpoint.getTilt() / (double)0x8000;
    }

    /**
     * Also calls onGestureFinished so detailedScale follows the new scale.
     */
    @Override
    public void setZoom(double zoom) {
        double scale = zoomToScale(zoom);
        viewpoint.setScaleFactor(scale);
        onGestureFinished();
        scheduleRedraw();
    }

    @Override
    public double getZoom() {
        return scaleToZoom(viewpoint.getScaleFactor());
    }

    /**
     * Keeps the current maximum scale and replaces the minimum.
     */
    @Override
    public void setMinZoom(double zoom) {
        double newMinScale = zoomToScale(zoom);
        double currentMaxScale = viewpoint.getMaxScale();
        viewpoint.setScaleBoundaries(newMinScale, currentMaxScale);
        dataProviderManager.setScaleBoundsDirty(false);
    }

    @Override
    public double getMinZoom() {
        return scaleToZoom(viewpoint.getMinScale());
    }

    /**
     * Passes the current minimum scale as the first bound and the scale for the given zoom as the
     * second.
     */
    @Override
    public void setMaxZoom(double zoom) {
        double currentMaxScale = viewpoint.getMinScale();
        double newMinScale = zoomToScale(zoom);
        viewpoint.setScaleBoundaries(currentMaxScale, newMinScale);
        dataProviderManager.setScaleBoundsDirty(false);
    }

    @Override
    public double getMaxZoom() {
        return scaleToZoom(viewpoint.getMaxScale());
    }

    @Override
    public GeoPoint pointToGeo(Point point) {
        return viewToGeo(point, viewpoint);
    }

    /**
     * Works with any viewpoint, so getBoundsForView can use a temporary one. The world point is
     * written into the shared projection's x and y before toLatLon reads them.
     */
    public GeoPoint viewToGeo(Point point, Viewpoint theViewpoint) {
        float[] worldPoint = theViewpoint.viewToWorld(point.x, point.y);
        Projection projection = dataProviderManager.getProjection();
        projection.x = worldPoint[0];
        projection.y = worldPoint[1];
        double[] latlon = projection.toLatLon();
        return new GeoPoint(latlon[0], latlon[1]);
    }

    /**
     * Uses the live viewpoint, not lastViewpoint, so the pixel matches the next frame rather than
     * the last one drawn. World coordinates are truncated to int.
     */
    @Override
    public Point geoToPoint(GeoPoint point) {
        Projection projection = dataProviderManager.getProjection();
        projection.fromLatLon(point.latitude, point.longitude);
        int bestScaleIndex = (int)projection.x;
        int bestDetailIndex = (int)projection.y;

        int[] pixel = viewpoint.worldToView(bestScaleIndex, bestDetailIndex);
        return new Point(pixel[0], pixel[1]);
    }

    /**
     * Linear in zoom and density; scaleToZoom divides by the same factor, so the two are inverses.
     * Example: density 2 and zoom 1 give about 2,580,157.
     */
    private double zoomToScale(double zoom) {
        return Platform.getDensity() * 39.370078740157474 * 32768.0 * zoom;
    }

    private double scaleToZoom(double scale) {
        return scale / (Platform.getDensity() * 39.370078740157474 * 32768.0);
    }

    /**
     * Every recipient sees every event before the touching flag and the gesture handler do; true
     * is returned when there is no gesture handler.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (int i = 0; i < touchRecipients.size(); i ++) {
            touchRecipients.elementAt(i).notifyMapViewReceivedTouchEvent(event);
        }

        // Only ACTION_DOWN, ACTION_UP and ACTION_CANCEL change touching; while it is true, no
        // level-2 pass is queued.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touching = true;
        }
        else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            touching = false;
        }

        return gestureHandler != null ?
                gestureHandler.handleEvent(MotionEvents.toTouchEvent(event, this)) :
                true;
    }

    /**
     * Nothing happens and false is returned while no map view is set. Otherwise an annotation from
     * a layer wins over a server POI, and with neither, onTap gets null annotation and offset with
     * the pixel and geographic point.
     */
    @Override
    public boolean onSingleTap(float x, float y) {
        boolean eventHandled = false;
        if (mapView != null) {
            Point pixel = new Point((int)x, (int)y);
            GeoPoint geo = pointToGeo(pixel);

            Object[] annotation = findAnnotationAt(x, y);
            if (annotation != null) {
                eventHandled = mapView.onTap((FIAnnotation)annotation[0], (OffsetPoint)annotation[1], pixel, geo);
            }
            else {
                Object[] poi = findPoiAt(x, y);
                if (poi != null) {
                    eventHandled = mapView.onTap((FIAnnotation)poi[0], (OffsetPoint)poi[1], pixel, geo);
                }
                else {
                    eventHandled = mapView.onTap(null, null, pixel, geo);
                }
            }
        }
        return eventHandled;
    }

    /**
     * Same priority and null handling as onSingleTap, sent to onDoubleTap.
     */
    @Override
    public boolean onDoubleTap(float x, float y) {
        boolean eventHandled = false;
        if (mapView != null) {
            Point pixel = new Point((int)x, (int)y);
            GeoPoint geo = pointToGeo(pixel);

            Object[] annotation = findAnnotationAt(x, y);
            if (annotation != null) {
                eventHandled = mapView.onDoubleTap((FIAnnotation)annotation[0], (OffsetPoint)annotation[1], pixel, geo);
            }
            else {
                Object[] poi = findPoiAt(x, y);
                if (poi != null) {
                    eventHandled = mapView.onDoubleTap((FIAnnotation)poi[0], (OffsetPoint)poi[1], pixel, geo);
                }
                else {
                    eventHandled = mapView.onDoubleTap(null, null, pixel, geo);
                }
            }
        }
        return eventHandled;
    }

    /**
     * Same priority and null handling as onSingleTap, sent to onLongPress.
     */
    @Override
    public boolean onLongPress(float x, float y) {
        boolean eventHandled = false;
        if (mapView != null) {
            Point pixel = new Point((int)x, (int) y);
            GeoPoint geo = pointToGeo(pixel);

            Object[] annotation = findAnnotationAt(x, y);
            if (annotation != null) {
                eventHandled = mapView.onLongPress((FIAnnotation)annotation[0], (OffsetPoint)annotation[1], pixel, geo);
            }
            else {
                Object[] poi = findPoiAt(x, y);
                if (poi != null) {
                    eventHandled = mapView.onLongPress((FIAnnotation)poi[0], (OffsetPoint)poi[1], pixel, geo);
                }
                else {
                    eventHandled = mapView.onLongPress(null, null, pixel, geo);
                }
            }
        }
        return eventHandled;
    }

    /**
     * Returns {annotation, view} for the first layer, in insertion order, that reports an object
     * at the point, or null. Synchronized with addLayer and removeLayer so the list cannot change
     * mid-scan.
     */
    private synchronized Object[] findAnnotationAt(float x, float y) {
        Object[] tappedAnnotationInfo = null;
        // Truncates to whole pixels before converting, so the screen and world coordinates given
        // to layers match.
        x = (int)x;
        y = (int)y;
        float[] worldPoint = viewpoint.viewToWorld(x, y);
        float worldX = worldPoint[0];
        float worldY = worldPoint[1];

        for (int i = 0; i< layers.size(); i++) {
            FIAnnotation annotation = layers.elementAt(i).objectAt((int)x, (int)y, (int)worldX, (int)worldY, viewpoint, renderer);
            if (annotation != null) {
                tappedAnnotationInfo = new Object[] {annotation, layers.elementAt(i).viewForAnnotation(annotation)};
                return tappedAnnotationInfo;
            }
        }
        return tappedAnnotationInfo;
    }

    /**
     * Asks the engine for the feature under the pixel, treats its payload as an IconInfo and finds
     * the provider whose server owns the tile's map file. An annotation is built only if isPoiHit
     * accepts the point.
     */
    private Object[] findPoiAt(float x, float y) {
        int intX = (int)x;
        int intY = (int)y;
        Object[] resultInfo = null;

        LayerEntry layerView = mapEngine.collectFeatures(viewpoint, renderer, intX, intY);
        if (layerView != null) {
            IconInfo iconInfo = (IconInfo)layerView.payload;
            MapFile mapFile = layerView.layer.tile.mapFile;
            AbstractDataProvider provider = dataProviderManager.findProviderForServer(mapFile);

            if (isPoiHit(iconInfo, x, y)) {
                int width = 0;
                int height = 0;
                try {
                    // Icons are loaded by the name "i" + iconId + ".png", as in isIconHit.
                    String iconName = "i" + iconInfo.iconId + ".png";
                    CacheItem iconItem = renderer.loadItem(iconName);
                    width = iconItem.getWidth();
                    height = iconItem.getHeight();
                }
                catch (Throwable e) {/* keep the sizes read so far */}
                FIServerPoiAnnotation annotation = new FIServerPoiAnnotation(iconInfo, dataProviderManager.getProjection(), provider, width, height);
                resultInfo = new Object[] {annotation, annotation.getIconOffset()};
            }
        }
        return resultInfo;
    }

    /**
     * A null IconInfo is never a hit; otherwise the point must fall inside the icon image or
     * within the touch radius of its center.
     */
    private boolean isPoiHit(IconInfo iconInfo, float x, float y) {
        return iconInfo != null && (isIconHit(iconInfo, x, y) || distanceTo(iconInfo, x, y) < getTouchRadius());
    }

    /**
     * Example: a 32 by 32 icon centered at pixel (100, 100) covers x and y from 84 inclusive to
     * 116 exclusive. If the image cannot be loaded, this reports a miss.
     */
    private boolean isIconHit(IconInfo iconInfo, float x, float y) {
        boolean hit = false;
        String iconName = "i" + iconInfo.iconId + ".png";
        CacheItem iconItem = renderer.loadItem(iconName);
        if (iconItem != null) {
            float iconWidth = iconItem.getWidth();
            float iconHeight = iconItem.getHeight();
            int[] iconPosition = lastViewpoint.worldToView(iconInfo.worldX, iconInfo.worldY);
            float left = iconPosition[0] - iconWidth / 2;
            float top = iconPosition[1] - iconHeight / 2;
            hit =
                    x >= left && x < left + iconWidth &&
                            y >= top && y < top + iconHeight;
        }
        return hit;
    }

    /**
     * Straight-line pixel distance from the point to the icon center as last drawn.
     */
    private double distanceTo(IconInfo poi, float x, float y) {
        int[] position = lastViewpoint.worldToView(poi.worldX, poi.worldY);
        double dX = position[0] - x;
        double dY = position[1] - y;
        return  Math.sqrt(dX * dX + dY * dY);
    }

    @Override
    public void startFling(Loadable animation) {
        this.animator.start(animation);
    }

    /**
     * A new touch stops any running animation, so a finger halts a fling or animated move at once.
     */
    @Override
    public void onTouchDown() {
        this.animator.stop();
    }

    /**
     * Grows linearly with density; a density value of 320 gives about 75.6 pixels.
     */
    private float getTouchRadius() {
        return Platform.getDensity() * 0.23622048f;
    }

    @Override
    public void setPanEnabled(boolean enabled) {
        gestureHandler.setDragEnabled(enabled);
    }

    @Override
    public void setZoomEnabled(boolean enabled) {
        gestureHandler.setZoomEnabled(enabled);
    }

    @Override
    public void setRotateEnabled(boolean enabled) {
        gestureHandler.setRotateEnabled(enabled);
    }

    @Override
    public void setTiltEnabled(boolean enabled) {
        gestureHandler.setTiltEnabled(enabled);
    }

    @Override
    public void setDoubleTapEnabled(boolean enabled) {
        gestureHandler.getGestureSettings().setDoubleTapEnabled(enabled);
    }

    @Override
    public boolean drawTextOver3DAreas() {
        return mapEngine.labelsOnTop;
    }

    @Override
    public void setDrawTextOver3DAreas(boolean enabled) {
        mapEngine.labelsOnTop = enabled;
    }

    @Override
    public void setPositionChangeListener(FIMapPositionChangeListener listener) {
        positionListener = listener;
    }

    @Override
    public FIMapPositionChangeListener getPositionChangeListener() {
        return positionListener;
    }

    /**
     * Notifies only when value is false, when flinging ends; the map view passed may be null if
     * setMapView was never called.
     */
    @Override
    public void setFlinging(boolean value) {
        if (positionListener != null && ! value) {
            positionListener.positionChanged(mapView, false);
        }
    }

    /**
     * Sends the same callback as the end of a fling, whenever a listener is set.
     */
    @Override
    public void firePositionSettled() {
        if (positionListener != null) {
            positionListener.positionChanged(mapView, false);
        }
    }

	@Override
	public void setTileReadListener(FIMapTileReadListener listener) {
		dataProviderManager.setTileReadListener(listener);
	}

    /**
     * Every call throws; this view has no bitmap mode, so isSnapshotEnabled always returns false.
     */
    @Override
    public void setSnapshotEnabled(boolean enabled) {
        throw new UnsupportedOperationException("The TextureView based FasterMapView does not support the Bitmap mode.");
    }

    @Override
    public boolean isSnapshotEnabled() {
        return false;
    }

    /**
     * Returns the resource loader from getLoader, which is null unless a shared-context loader was
     * created.
     */
    @Override
    public GraphicsContext getRenderer() {
        return renderCallback.getLoader();
    }

    @Override
    public MapLayerRenderer getMapEngine() {
        return mapEngine;
    }

    @Override
    public MapGestureHandler getGestureHandler() {
        return gestureHandler;
    }

    /**
     * Posted from the GL thread after each frame so layout runs on the UI thread. A FasterMapView
     * parent lays out its children; any other parent is asked to lay out again; with no parent
     * nothing happens.
     */
    private final Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (getParent() != null && getParent() instanceof FasterMapView) {
                ((FasterMapView)getParent()).layoutChildren();
            }
            else if (getParent() != null) {
                getParent().requestLayout();
            }
        }
    };
}
