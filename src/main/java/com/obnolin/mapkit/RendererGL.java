/*
 * An OpenGL map view that redraws only on request and keeps one live Viewpoint, which gestures,
 * animations and API calls all modify. Each GL frame copies that viewpoint into renderViewpoint,
 * draws tiles through MapLayerRenderer, asks MapDataReader for missing tiles, and requests one
 * more frame at high detail when nothing moved during the frame. Geographic coordinates pass
 * through the data reader's shared projection object, and zoom levels convert to viewpoint scales
 * through a density-based factor. Taps are matched first against added layers, then against server
 * POI icons, and are otherwise reported with no annotation. onResume and onPause reopen and close
 * the data providers around the GL thread's lifecycle.
 */
package com.obnolin.mapkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.ViewDebug;

import com.obnolin.gl20renderer.AntiAliasingConfigChooser;
import com.obnolin.gl20renderer.GL20Renderer;
import com.obnolin.mapkit.dataproviders.AbstractDataProvider;
import com.obnolin.mapkit.dataproviders.FIDataProvider;

import fim.inMAP.Loadable;
import fim.inMAP.MapFile;
import fim.inMAP.MapLayerRenderer;
import fim.inMAP.Viewpoint;
import fim.rendering.CacheItem;
import fim.rendering.GraphicsContext;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import unnamed.Storage;
import unnamed.Rect2;
import unnamed.CachedStorage;
import unnamed.ViewAnimator;
import unnamed.GLRenderer;
import unnamed.IconInfo;
import unnamed.LayerEntry;
import unnamed.LogFacade;
import unnamed.MotionEvents;
import unnamed.Platform;
import unnamed.ViewpointTween;

/**
 * Also acts as its own MapGestureListener: the MapGestureHandler built in the constructor calls
 * back onSingleTap, onDoubleTap, onLongPress, onGestureFinished and startFling on this object.
 */
class RendererGL extends GLSurfaceView implements MapRenderer, MapGestureListener {
  private FrameAnimator animationController;
  private FIMapPositionChangeListener positionListener;
  private fim.inMAP.MapLayerRenderer tileManager;
  private Vector<FasterMapViewTouchNotificationRecipient> touchRecipients;
  /**
   * The live camera state that gestures, animations and setters change; MapDataReader and
   * MapGestureHandler are given this same instance in the constructor.
   */
  private Viewpoint viewpoint;
  /**
   * Per-frame copy of viewpoint used for drawing, possibly forced to high detail; POI hit tests
   * also measure against it, so they match what was last drawn.
   */
  private Viewpoint renderViewpoint;
  private Vector<AbstractMapLayer> layers;
  private Storage resourceManager;
  private fim.rendering.GraphicsContext renderer;
  /**
   * When true, the next frames draw renderViewpoint at high detail whatever viewpoint's detail
   * level is; setCenterLatLon sets it and onGestureFinished recomputes it from the scale.
   */
  private boolean forceDetail;
  /**
   * Time of the last frame that shouldRenderFrame let through; it throttles only the non-GL-2.0
   * renderer.
   */
  private long lastUpdateTime;
  private FasterMapView mapView;
  private boolean snapshotEnabled;
  private int viewHeight;
  private boolean useGl20;
  private boolean antiAliasing;
  private boolean alwaysRender;

  /**
   * Runs on GLSurfaceView's render thread and reads the outer view's fields directly. Its
   * constructor runs before setRenderer receives it, which is why the EGL config chooser and the
   * client version can still be set there.
   */
  private class MapSurfaceRenderer implements GLSurfaceView.Renderer {
    private AntiAliasingConfigChooser eglConfigChooser;

    public MapSurfaceRenderer(GLSurfaceView surfaceView) {
      if (antiAliasing) {
        eglConfigChooser = new AntiAliasingConfigChooser();
        surfaceView.setEGLConfigChooser(eglConfigChooser);
      }
      if (useGl20) {
        surfaceView.setEGLContextClientVersion(2);
      }
    }

    private void captureSnapshot() {
      // A failing capture, or a renderer of neither known type, leaves bitmap null, and
      // updateBitmapView is then still called with null.
      if (snapshotEnabled) {
        Bitmap bitmap = null;
        try {
          if (renderer instanceof GL20Renderer) {
            bitmap = ((GL20Renderer) renderer).captureBitmap();
          } else if (renderer instanceof GLRenderer) {
            bitmap = ((GLRenderer) renderer).captureScreen();
          }
        } catch (Throwable t) {
          // Can do nothing here
        }
        mapView.updateBitmapView(bitmap);
      }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
      // The GL handle is rebound on every frame before drawing, because the renderer draws through
      // whatever target it was last given.
      renderer.setTarget(gl);
      renderFrame();
      // Tiles are requested after the frame is drawn, using the live viewpoint, so tiles missing
      // from this frame are asked for at once.
      dataProviderManager.requestTiles(viewpoint);
      // Detail promotion: renderFrame clears mapDirty on entry, so this only succeeds when no
      // markDirty came in during the frame and no touch or animation is active. setFullDetail then
      // requests one more frame at high detail; on that frame the level is already high and the
      // check fails, which ends the loop.
      if (canDrawDetail()) {
        setFullDetail();
      }

      captureSnapshot();
      // post() hands the layout work to the UI thread, since this method runs on the GL thread.
      post(layoutRunnable);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
      renderer.setTarget(gl);
      renderer.setSize(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
      // The tile manager is kept across surfaces, so cached tiles are cleared with false before a
      // new renderer is built for the new surface.
      if (tileManager != null)
        tileManager.clearTiles(false);
      // Integer truncation applies; for example, a density of 240 gives 30*240/160 = 45.
      int iconScale = (int) (30 * Platform.getDensity() / 160);
      // GL 2.0 reuses the anti-aliasing config chooser, which is null when anti-aliasing is off.
      // The GL 1.x path casts gl to GL11 and uses the EGLConfig passed in.
      if (RendererGL.this.useGl20) {
        renderer = new GL20Renderer(this.eglConfigChooser, resourceManager, viewWidth, viewHeight, iconScale);
      } else {
        renderer = new GLRenderer((GL11) gl, resourceManager, config, viewWidth, viewHeight, iconScale);
      }
    }
  }

  /**
   * Set once per process by the static block below and given to every MapLayerRenderer built here.
   */
  private static int tileCacheSize;
  private int viewWidth;

  {
    // Runs after super(context) and before the constructor body, so the layer and recipient
    // vectors exist before any method can be called.
    layers = new Vector<AbstractMapLayer>();
    renderViewpoint = new Viewpoint(1, 1);
    touching = false;
    touchRecipients = new Vector<FasterMapViewTouchNotificationRecipient>();
    forceDetail = true;
    alwaysRender = false;
    snapshotEnabled = false;
  }
  private boolean mapDirty;
  private boolean touching;
  private MapGestureHandler gestureHandler;

  /**
   * Lays out FasterMapView's children directly when it is the parent, and otherwise only asks the
   * parent for a new layout pass.
   */
  private final Runnable layoutRunnable = new Runnable() {
    @Override
    public void run() {
      if (getParent() != null && getParent() instanceof FasterMapView) {
        ((FasterMapView) getParent()).layoutChildren();
      } else if (getParent() != null) {
        getParent().requestLayout();
      }
    }
  };
  private MapDataReader dataProviderManager;

  static {
    // maxMemory is in bytes, so this is the heap limit in MiB. Each step up in heap gives a larger
    // cache: below 20, 20–29, 30–39, and 40 or more.
    final long totalMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
    if (totalMemory < 20)
      tileCacheSize = 1572864;
    else if (totalMemory < 30)
      tileCacheSize = 2097152;
    else if (totalMemory < 40)
      tileCacheSize = 3145728;
    else
      tileCacheSize = 4194304;
  }

  @Override
  @ViewDebug.CapturedViewProperty
  public Object getViewContext() {
    return super.getContext();
  }

  RendererGL(Context context, FasterMapView.FasterMapViewConfig configuration) {
    super(context);

    // Both flags must be set before MapSurfaceRenderer is built, because its constructor reads
    // them; anti-aliasing is only enabled together with GL 2.0.
    RendererGL.this.useGl20 = (configuration.renderer == FasterMapView.FasterMapViewConfig.FIRendererType.RENDERER_GL_20);
    RendererGL.this.antiAliasing = RendererGL.this.useGl20 && configuration.useAntiAliasing;
    resourceManager = Platform.getStorage();
    setRenderer(new MapSurfaceRenderer(this));
    // RENDERMODE_WHEN_DIRTY means frames are drawn only when requestRender is called, which
    // scheduleRedraw does. GLSurfaceView requires setRenderer to be called before this.
    setRenderMode(RENDERMODE_WHEN_DIRTY);
    viewpoint = new Viewpoint(100, 100);
    tileManager = new MapLayerRenderer(tileCacheSize);
    dataProviderManager = new MapDataReader(this, tileManager, viewpoint);
    // viewpoint must exist before this call. Because viewWidth starts at 0, a first call of
    // 100x100 always counts as a change, which marks the map dirty and requests a frame.
    setViewSize(100, 100);
    gestureHandler = new MapGestureHandler(viewpoint, this);
    gestureHandler.setListener(this);
    animationController = new FrameAnimator(this);
    openDataProviders();
  }

  @Override
  public boolean isPointVisible(GeoPoint point) {
    // The projection is one shared object: fromLatLon writes its x and y fields, which are read
    // straight back here, as in the other conversion methods.
    fim.projection.Projection projection = dataProviderManager.getProjection();
    projection.fromLatLon(point.latitude, point.longitude);
    int x = (int) projection.x;
    int y = (int) projection.y;
    Rect2 bbox = viewpoint.getBoundingBox();
    // The box is widened by 10% of its size on each side; for a box with left 0 and right 1000, x
    // from -100 to 1100 counts as visible.
    double widthBuffer = (bbox.right - bbox.left) * 0.1;
    double heightBuffer = (bbox.bottom - bbox.top) * 0.1;
    return ((x < bbox.left - widthBuffer) || (y < bbox.top - heightBuffer) || (x > bbox.right + widthBuffer) || (y > bbox.bottom + heightBuffer)) ? false : true;
  };

  @Override
  public void addTouchRecipient(FasterMapViewTouchNotificationRecipient obj) {
    touchRecipients.add(obj);
  }

  @Override
  public void setRemoteResourcePath(String str) {
    ((CachedStorage) Platform.getStorage()).addServer(str);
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

  @Override
  public synchronized void addLayer(FasterMapViewLayer layer) {
    // Only AbstractMapLayer subclasses are accepted; any other type is logged and ignored without
    // throwing.
    if (!(layer instanceof AbstractMapLayer)) {
      LogFacade.log("FasterMapView addLayer invalid layer type.");
      return;
    }

    AbstractMapLayer toLayer = (AbstractMapLayer) layer;
    toLayer.setPointSize(1);
    // Layers go into both the local list, which findAnnotationAt uses for hit tests, and the tile
    // manager, which draws them. The synchronized methods share this object's monitor with
    // renderFrame and findAnnotationAt, so neither sees a half-updated layer set.
    layers.add(toLayer);
    tileManager.addLayer(toLayer);
    toLayer.layerWasAddedToMap();
  }

  @Override
  public synchronized void removeLayer(FasterMapViewLayer layer) {
    if (!(layer instanceof AbstractMapLayer)) {
      LogFacade.log("FasterMapView removeLayer invalid layer type.");
      return;
    }
    AbstractMapLayer toLayer = (AbstractMapLayer) layer;
    layers.remove(toLayer);
    tileManager.removeLayer(toLayer);
    toLayer.layerWasRemovedFromMap();
  }

  private void setViewSize(int width, int height) {
    // Nothing changes and no redraw is requested when the size is unchanged.
    if (viewWidth != width || viewHeight != height) {
      viewWidth = width;
      viewHeight = height;
      // The viewpoint is never smaller than 150 on either axis, while viewWidth and viewHeight
      // keep the real size; a 100x100 view gives a 150x150 viewpoint.
      viewpoint.setSize(Math.max(150, width), Math.max(150, height));
      markDirty();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    dataProviderManager.resumeReading();
    openDataProviders();
    setVisibility(VISIBLE);
  }

  public void openDataProviders() {
    Vector<FIDataProvider> dataProviders = dataProviderManager.getDataProviders();
    for (int i = 0; i < dataProviders.size(); i++) {
      // Only closed providers are opened, so a repeated call, such as from both the constructor
      // and onResume, does not reopen open ones.
      if (dataProviders.get(i).isOpen() == false) {
        dataProviders.get(i).open(getContext());
      }
    }
    scheduleRedraw();
  }

  @Override
  public void onPause() {
    // Tile reading is paused before the GL thread is paused, and the providers are closed only
    // after that.
    dataProviderManager.pauseReading();
    super.onPause();
    closeDataProviders();
    setVisibility(INVISIBLE);
  }

  public void closeDataProviders() {
    Vector<FIDataProvider> dataProviders = dataProviderManager.getDataProviders();
    for (int i = 0; i < dataProviders.size(); i++) {
      if (dataProviders.get(i).isOpen()) {
        dataProviders.get(i).close();
      }
    }
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Keeps only the low 16 bits of each spec, which drops MeasureSpec's mode bits, so the view
    // takes whatever size the parent offers.
    setMeasuredDimension(0xffff & widthMeasureSpec, 0xffff & heightMeasureSpec);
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

  private boolean canDrawDetail() {
    // True only when the map is idle and not yet at high detail: no touch, no animation, and no
    // markDirty since the current frame began.
    return viewpoint.getDetailLevel() != Viewpoint.DETAILS_HIGH &&
        !touching &&
        !mapDirty &&
        !animationController.isAnimating();
  }

  @Override
  public void onGestureFinished() {
    // forceDetail stays on only while the scale factor is above 12000; at or below it, the normal
    // low-to-high detail promotion decides the level.
    forceDetail = viewpoint.getScaleFactor() > 12000;
    if (positionListener != null)
      positionListener.positionChanged(mapView, false);
  }

  private synchronized void renderFrame() {
    // The flag is cleared before drawing, so a markDirty that arrives during this frame leaves it
    // set and blocks the detail promotion in onDrawFrame.
    mapDirty = false;
    renderViewpoint.copy(viewpoint);
    renderViewpoint.alignToBoundingBox(dataProviderManager.getPixelBounds());
    // The live viewpoint is clamped to the same pixel bounds as the render copy, so later frames
    // and gestures start from the aligned position.
    viewpoint.alignToBoundingBox(dataProviderManager.getPixelBounds());

    dataProviderManager.updateScaleFactors(viewpoint);
    renderer.setServerLevel(dataProviderManager.getServerLevel());
    // The renderer's detail byte is 1 for low detail and 2 for any other level.
    if (viewpoint.getDetailLevel() == Viewpoint.DETAILS_LOW)
      renderer.setDetailLevel((byte) 1);
    else
      renderer.setDetailLevel((byte) 2);

    // Forcing changes only the render copy for this frame; the copy is reset to the live level
    // once drawing finishes.
    if (forceDetail) {
      renderViewpoint.setDetailLevel(Viewpoint.DETAILS_HIGH);
    }

    renderer.beginFrame();
    renderer.setCameraMatrix(renderViewpoint.getCameraMatrix());
    renderer.setProjectionMatrix(renderViewpoint.getProjectionMatrix());
    // The throttle result is passed as tileManager.render's third argument on every frame.
    tileManager.render(renderViewpoint, renderer, shouldRenderFrame());
    renderer.endFrame();
    renderViewpoint.setDetailLevel(viewpoint.getDetailLevel());
  }

  @Override
  public void onMapEvent(Loadable animation) {
    // Each animation step writes into the live viewpoint, and markDirty then keeps the frame at
    // low detail and requests the next frame.
    animation.update(viewpoint);
    markDirty();
  }

  private boolean shouldRenderFrame() {

    boolean result = true;

    // GL 2.0 always gets true. Otherwise a frame passes only at high detail, when alwaysRender is
    // set, or when at least 1000 ms have passed since the last pass; low-detail frames 300 ms
    // apart let through at most one per second.
    if (!useGl20) {
      long currTime = System.currentTimeMillis();
      boolean longTimeElapsed = (currTime - lastUpdateTime) >= 1000;
      boolean highDetail = renderViewpoint.getDetailLevel() == Viewpoint.DETAILS_HIGH;
      result = highDetail || longTimeElapsed || alwaysRender;
      if (result) {
        lastUpdateTime = currTime;
      }
    }
    return result;
  }

  @Override
  public void scheduleRedraw() {
    requestRender();
  }

  @Override
  public void markDirty() {
    mapDirty = true;
    // Any change drops the live viewpoint to low detail; the high-detail pass happens only later,
    // through setFullDetail, once frames stop changing.
    viewpoint.setDetailLevel(Viewpoint.DETAILS_LOW);
    scheduleRedraw();
  }

  private void setFullDetail() {
    mapDirty = false;
    viewpoint.setDetailLevel(Viewpoint.DETAILS_HIGH);
    scheduleRedraw();
  }

  @Override
  public void setCenterLatLon(double lat, double lon) {
    fim.projection.Projection projection = dataProviderManager.getProjection();
    projection.fromLatLon(lat, lon);
    int x = (int) projection.x;
    int y = (int) projection.y;
    viewpoint.setXLocation(x);
    viewpoint.setYLocation(y);
    // A programmatic jump forces high detail at once instead of waiting for the idle promotion.
    forceDetail = true;
    scheduleRedraw();
  }

  @Override
  public void setVisibleRect(GeoRect rect) {
    // The center must be set before the zoom is computed, because zoomForBounds scales the current
    // zoom by how much of the current view the rect takes up.
    setCenterLatLon(rect.latCenter(), rect.lonCenter());
    double zoom = zoomForBounds(rect);
    setZoom(zoom);
    setMapRotation(0);
    setTilt(0);
  }

  @Override
  public void animateToRect(GeoRect rect, FrameAnimator.AnimationType type) {
    double zoom = zoomForBounds(rect);
    GeoPoint center = new GeoPoint(rect.latCenter(), rect.lonCenter());
    animateToPointZoomRotate(center, zoom, 0, type);
  }

  @Override
  public GeoRect getLimitRect() {
    return dataProviderManager.getBounds();
  }

  @Override
  public void setLimitRect(GeoRect rect) {
    dataProviderManager.setBounds(rect);
  }

  double zoomForBounds(GeoRect bounds) {
    double latSpan = bounds.latSpan();
    double lonSpan = bounds.lonSpan();

    GeoRect visibleBounds = getVisibleBounds();
    double vis_latSpan = visibleBounds.latSpan();
    double vis_lonSpan = visibleBounds.lonSpan();
    // The smaller ratio makes both axes fit. For example, a visible span of 4 by 6 and a target of
    // 1 by 3 give min(4, 2) = 2, so the zoom doubles. A zero span on one axis gives Infinity
    // there, leaving the other axis to decide.
    double ratio = Math.min(vis_latSpan / latSpan, vis_lonSpan / lonSpan);
    return ratio * getZoom();
  }

  @Override
  public GeoRect getBoundsForView(GeoRect bounds, int up, int right, int down, int left) {
    // A scratch viewpoint with the live size, placed at the rect's center and at the zoom that
    // fits the rect, lets the corners be computed without moving the visible map.
    Viewpoint newview = new Viewpoint(0, 0);

    newview.setSize(viewpoint.getWidth(), viewpoint.getHeight());
    fim.projection.Projection projection = dataProviderManager.getProjection();
    projection.fromLatLon(bounds.latCenter(), bounds.lonCenter());

    newview.setXLocation((int) projection.x);
    newview.setYLocation((int) projection.y);

    newview.setScaleFactor(zoomToScale(zoomForBounds(bounds)));

    // Each corner is pushed outward by the padding: the bottom-left by right and down, and the
    // top-right by left and up, in view pixels.
    GeoPoint NW = viewToGeoPointIn(new Point(-right, getHeight() + down), newview);
    GeoPoint SE = viewToGeoPointIn(new Point(getWidth() + left, -up), newview);

    return new GeoRect(NW, SE);
  }

  @Override
  public GeoRect getVisibleBounds() {
    // Rotation and tilt are set to zero so the two corner points span an axis-aligned rect, and
    // are then restored. Each setter also requests a redraw.
    double prevRotation = getMapRotation();
    double prevTilt = getTilt();
    setMapRotation(0);
    setTilt(0);
    GeoPoint sw = pointToGeo(new Point(0, getHeight()));
    GeoPoint ne = pointToGeo(new Point(getWidth(), 0));
    GeoRect result = new GeoRect(sw, ne);
    setMapRotation(prevRotation);
    setTilt(prevTilt);
    return result;
  }

  @Override
  public void animateToPoint(GeoPoint pos, FrameAnimator.AnimationType type) {
    ViewAnimator fling = createAnimation(pos, type);
    startFling(fling);
  }

  @Override
  public void animateToPointZoom(GeoPoint pos, double zoomLevel, FrameAnimator.AnimationType type) {
    ViewAnimator fling = createAnimation(pos, type);
    fling.setTargetScale(zoomToScale(zoomLevel));
    startFling(fling);
  }

  @Override
  public void animateToPointZoomRotate(GeoPoint pos, double zoomLevel, double rotation, FrameAnimator.AnimationType type) {
    ViewAnimator fling = createAnimation(pos, type);
    fling.setTargetScale(zoomToScale(zoomLevel));
    fling.setTargetRotation((int) (rotation * 32768.0));
    startFling(fling);
  }

  private ViewAnimator createAnimation(GeoPoint pos, FrameAnimator.AnimationType type) {
    dataProviderManager.getProjection().fromLatLon(pos.latitude, pos.longitude);
    int x = (int) dataProviderManager.getProjection().x;
    int y = (int) dataProviderManager.getProjection().y;
    ViewAnimator fling;
    // Only the fade-in/fade-out type uses ViewAnimator with 700 ms durations; every other type
    // uses ViewpointTween with 233 ms.
    if (type == FrameAnimator.AnimationType.FIAnimationTypeFadeInFadeOut) {
      fling = new ViewAnimator();
      fling.captureView(viewpoint);
      fling.setTarget(x, y);
      fling.setDurations(700L, 700L);
    } else {
      fling = new ViewpointTween();
      fling.captureView(viewpoint);
      fling.setTarget(x, y);
      fling.setDurations(233L, 233L);
    }
    return fling;
  }

  @Override
  public GeoPoint getCenter() {
    return pointToGeo(new Point(getWidth() / 2, getHeight() / 2));
  }

  @Override
  public void setMapRotation(double angle) {
    // The viewpoint stores angles as integers scaled by 32768, truncated; 0.5 becomes 16384, and
    // getMapRotation divides by 32768 again, so the precision is 1/32768.
    int radians = (int) (angle * 32768.0);
    viewpoint.setRotation(radians);
    scheduleRedraw();
  }

  @Override
  public double getMapRotation() {
    int radians = viewpoint.getRotation();
    return ((double) radians) / 32768.0;
  }

  @Override
  public void setTilt(double angle) {
    int radians = (int) (angle * 32768.0);
    viewpoint.setTilt(radians);
    scheduleRedraw();
  }

  @Override
  public double getTilt() {
    int radians = viewpoint.getTilt();
    return ((double) radians) / 32768.0;
  }

  @Override
  public void setZoom(double zoomLevel) {
    double scale = zoomToScale(zoomLevel);
    viewpoint.setScaleFactor(scale);
    // Reuses the end-of-gesture path, so forceDetail is recomputed for the new scale and the
    // position listener is notified.
    onGestureFinished();
    scheduleRedraw();
  }

  @Override
  public double getZoom() {
    double scale = viewpoint.getScaleFactor();
    return scaleToZoom(scale);
  }

  @Override
  public void setMinZoom(double minZoomLevel) {
    double scale = zoomToScale(minZoomLevel);
    // Only the lower boundary changes; the current maximum scale is read back and passed along
    // unchanged, and setMaxZoom does the reverse.
    double minScale = viewpoint.getMaxScale();
    viewpoint.setScaleBoundaries(scale, minScale);
    dataProviderManager.setScaleBoundsDirty(false);
  }

  @Override
  public double getMinZoom() {
    double scale = viewpoint.getMinScale();
    return scaleToZoom(scale);
  }

  @Override
  public void setMaxZoom(double maxZoomLevel) {
    double minScale = viewpoint.getMinScale();
    double maxScale = zoomToScale(maxZoomLevel);
    viewpoint.setScaleBoundaries(minScale, maxScale);
    dataProviderManager.setScaleBoundsDirty(false);
  }

  @Override
  public double getMaxZoom() {
    double maxScale = viewpoint.getMaxScale();
    return scaleToZoom(maxScale);
  }

  @Override
  public GeoPoint pointToGeo(Point fromView) {
    return viewToGeoPointIn(fromView, viewpoint);
  }

  public GeoPoint viewToGeoPointIn(Point fromView, Viewpoint view) {
    // The view point goes through the given viewpoint's camera to world coordinates, which are
    // written into the shared projection before toLatLon reads them.
    float worldPoint[] = view.viewToWorld(fromView.x, fromView.y);
    fim.projection.Projection projection = dataProviderManager.getProjection();
    projection.x = worldPoint[0];
    projection.y = worldPoint[1];

    double coords[] = projection.toLatLon();
    return new GeoPoint(coords[0], coords[1]);
  }

  @Override
  public Point geoToPoint(GeoPoint fromGeo) {
    fim.projection.Projection projection = dataProviderManager.getProjection();
    projection.fromLatLon(fromGeo.latitude, fromGeo.longitude);
    int worldX = (int) projection.x;
    int worldY = (int) projection.y;
    int[] coords = viewpoint.worldToView(worldX, worldY);
    return new Point(coords[0], coords[1]);
  }

  private double zoomToScale(double zoom) {
    // Scale is linear in zoom; at density 2 and zoom 1 the scale is 2*39.370078740157474*32768,
    // about 2,580,157, and scaleToZoom divides by the same factor.
    return Platform.getDensity() * 39.370078740157474 * 32768.0 * zoom;
  }

  private double scaleToZoom(double scale) {
    return scale / (Platform.getDensity() * 39.370078740157474 * 32768.0);
  }

  @Override
  public boolean onTouchEvent(android.view.MotionEvent ev) {
    // Every recipient sees each raw event, even one the gesture handler later consumes.
    for (int i = 0; i < touchRecipients.size(); i++) {
      touchRecipients.elementAt(i).notifyMapViewReceivedTouchEvent(ev);
    }

    // touching is set on down and cleared on up or cancel; while it is true, canDrawDetail blocks
    // the promotion to high detail.
    if (ev.getAction() == android.view.MotionEvent.ACTION_DOWN) {
      touching = true;
    } else if (ev.getAction() == android.view.MotionEvent.ACTION_UP
        || ev.getAction() == android.view.MotionEvent.ACTION_CANCEL)
      touching = false;
    boolean handled = true;
    if (gestureHandler != null) {
      // Events are reported as handled when no gesture handler exists.
      handled = gestureHandler.handleEvent(MotionEvents.toTouchEvent(ev, this));
    }
    return handled;
  }

  // MapGestureListener

  @Override
  public boolean onSingleTap(float x, float y) {
    // Tap resolution tries the added layers first, then server POI icons, and otherwise reports
    // the tap with null annotation and offset. It returns false when no map view is set;
    // onDoubleTap and onLongPress follow the same three steps.
    boolean handled = false;
    if (mapView != null) {
      Point px = new Point((int) x, (int) y);
      GeoPoint geo = pointToGeo(px);
      Object[] found = findAnnotationAt(x, y);
      if (found != null) {
        handled = mapView.onTap(
            (FIAnnotation) found[0],
            (OffsetPoint) found[1],
            px,
            geo);
      } else {
        found = findAnnotationSafely(x, y);
        if (found != null) {
          handled = mapView.onTap(
              (FIAnnotation) found[0],
              (OffsetPoint) found[1],
              px,
              geo);
        } else {
          handled = mapView.onTap(null, null, px, geo);
        }
      }
    }
    return handled;
  }

  @Override
  public boolean onDoubleTap(float x, float y) {
    boolean handled = false;
    if (mapView != null) {
      Point px = new Point((int) x, (int) y);
      GeoPoint geo = pointToGeo(px);
      Object[] found = findAnnotationAt(x, y);
      if (found != null) {
        handled = mapView.onDoubleTap(
            (FIAnnotation) found[0],
            (OffsetPoint) found[1],
            px,
            geo);
      } else {
        found = findAnnotationSafely(x, y);
        if (found != null) {
          handled = mapView.onDoubleTap(
              (FIAnnotation) found[0],
              (OffsetPoint) found[1],
              px,
              geo);
        } else {
          handled = mapView.onDoubleTap(null, null, px, geo);
        }
      }
    }
    return handled;
  }

  @Override
  public boolean onLongPress(float x, float y) {
    boolean handled = false;
    if (mapView != null) {
      Point px = new Point((int) x, (int) y);
      GeoPoint geo = pointToGeo(px);
      Object[] found = findAnnotationAt(x, y);
      if (found != null) {
        handled = mapView.onLongPress(
            (FIAnnotation) found[0],
            (OffsetPoint) found[1],
            px,
            geo);
      } else {
        found = findAnnotationSafely(x, y);
        if (found != null) {
          handled = mapView.onLongPress(
              (FIAnnotation) found[0],
              (OffsetPoint) found[1],
              px,
              geo);
        } else {
          handled = mapView.onLongPress(null, null, px, geo);
        }
      }
    }
    return handled;
  }

  /**
   * Looks up an annotation of the added layers at the given view position.
   * 
   * @return Object[] = {FIAnnotation, OffsetPoint}
   */
  private synchronized Object[] findAnnotationAt(float x, float y) {
    // Layers are searched in the order they were added, and the first non-null hit wins; world
    // coordinates are truncated to int before objectAt.
    int px = (int) x;
    int py = (int) y;
    float point[] = viewpoint.viewToWorld(px, py);
    float worldx = point[0];
    float worldy = point[1];
    Object[] result = null;

    FIAnnotation found;
    for (int i = 0; i < layers.size(); i++) {
      found = layers.elementAt(i).objectAt(px, py, (int) worldx, (int) worldy,
          viewpoint, renderer);
      if (found != null) {
        result = new Object[] { found, layers.elementAt(i).viewForAnnotation(found) };
        break;
      }
    }
    return result;
  }

  /**
   * Try to find annotation. Don't throw.
   */
  private Object[] findAnnotationSafely(float x, float y) {
    Object[] annotation = null;
    try {
      // Any Throwable from the POI lookup is swallowed and gives null, so a tap falls through to
      // the no-annotation case.
      annotation = findServerPoiAt(x, y);
    } catch (Throwable t) {
    }
    return annotation;
  }

  private Object[] findServerPoiAt(float x, float y) {
    Object[] annotation = null;
    // The tile manager returns the feature at the pixel; its payload is used as IconInfo, and its
    // tile's map file selects the data provider.
    LayerEntry layerEntry = tileManager.collectFeatures(viewpoint, renderer, (int) x, (int) y);
    if (layerEntry != null) {
      IconInfo info = (IconInfo) layerEntry.payload;
      MapFile mapFile = layerEntry.layer.tile.mapFile;
      AbstractDataProvider dataProvider = dataProviderManager.findProviderForServer(mapFile);
      boolean isPoi = isPoiNear(info, x, y);
      if (isPoi) {
        int img_width = 0, img_height = 0;
        try {
          // If the icon image cannot be loaded, the annotation is still built with a width and
          // height of 0.
          CacheItem item = renderer.loadItem("i" + info.iconId + ".png");
          img_width = item.getWidth();
          img_height = item.getHeight();
        } catch (Throwable t) {
        }
        FIServerPoiAnnotation serverPoiAnn = new FIServerPoiAnnotation(info, dataProviderManager.getProjection(), dataProvider, img_width, img_height);
        OffsetPoint offset = serverPoiAnn.getIconOffset();
        annotation = new Object[] { serverPoiAnn, offset };
      }
    }
    return annotation;
  }

  private boolean isPoiNear(IconInfo info, float x, float y) {
    boolean result = true;
    // A null info never matches. A miss on the icon's rectangle still matches when the icon center
    // lies closer than getTouchSlop() pixels, measured in renderViewpoint's view space.
    if (info == null) {
      result = false;
    } else if (!isPoiIconHit(info, x, y)) {
      int[] coords = renderViewpoint.worldToView(info.worldX, info.worldY);
      double dx = coords[0] - x;
      double dy = coords[1] - y;
      double distance = Math.sqrt(dx * dx + dy * dy);
      result = distance < getTouchSlop();
    }
    return result;
  }

  private boolean isPoiIconHit(IconInfo info, float x, float y) {
    boolean result;
    String iconName = "i" + info.iconId + ".png";
    CacheItem tile = renderer.loadItem(iconName);
    if (tile != null) {
      float w = tile.getWidth();
      float h = tile.getHeight();
      int[] coords = renderViewpoint.worldToView(info.worldX, info.worldY);
      // The icon rectangle is centered on the icon's view position and is half-open; a 20x20 icon
      // at (100,100) matches x and y from 90 up to, but not including, 110.
      float x1 = coords[0] - w / 2;
      float y1 = coords[1] - h / 2;
      result = (x >= x1 && x < x1 + w);
      result &= (y >= y1 && y < y1 + h);
    } else {
      result = false;
    }
    return result;
  }


  @Override
  public void startFling(Loadable fling) {
    animationController.start(fling);
  }

  @Override
  public void onTouchDown() {
    animationController.stop();
  }

  private float getTouchSlop() {
    // The slop grows linearly with density: 0.23622048 pixels per density unit, so a density of
    // 320 gives about 75.6.
    return Platform.getDensity() * 0.23622048F;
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
    return tileManager.labelsOnTop;
  }

  @Override
  public void setDrawTextOver3DAreas(boolean enabled) {
    tileManager.labelsOnTop = enabled;
  }

  @Override
  public void setPositionChangeListener(FIMapPositionChangeListener listener) {
    positionListener = listener;
  }

  @Override
  public void setSnapshotEnabled(boolean enabled) {
    snapshotEnabled = enabled;
  }

  @Override
  public FIMapPositionChangeListener getPositionChangeListener() {
    return positionListener;
  }

  @Override
  public GraphicsContext getRenderer() {
    return null;
  }

  @Override
  public boolean isSnapshotEnabled() {
    return snapshotEnabled;
  }

  @Override
  public void setFlinging(boolean flinging) {
    // The listener is told only when flinging stops, not when it starts.
    if (positionListener != null && flinging == false) {
      positionListener.positionChanged(mapView, false);
    }
  }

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

  @Override
  public MapLayerRenderer getMapEngine() {
    return tileManager;
  }

  @Override
  public MapGestureHandler getGestureHandler() {
    return gestureHandler;
  }

}
