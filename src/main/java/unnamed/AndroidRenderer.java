/*
 * Implements GraphicsContext on an Android Canvas. Lines, triangles, polygons, renderer shapes and
 * text are rasterized into a LineRenderer pixel buffer. Circles and cache-item draws are queued as
 * Runnables for the AndroidRenderer2 overlay instead. A frame runs beginFrame, then the draw
 * calls, then endFrame. endFrame calls prepareFlush, which fills the texture and sets the flag. It
 * then calls performFlush, which copies the clipped buffer region to the canvas and replays the
 * queue so overlay draws land on top. Mesh methods return null or do nothing, supportsMeshes
 * reports false, and every font request yields the same cached font.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

import fim.rendering.Attributes;
import fim.rendering.CacheItem;
import fim.rendering.Font;
import fim.rendering.GraphicsContext;
import fim.rendering.Line;
import fim.rendering.PointBuffer;
import fim.rendering.Path2;
import fim.rendering.Renderer;
import fim.rendering.Triangle;
import fim.rendering.TextItem;

public final class AndroidRenderer implements GraphicsContext {
  /**
   * Paint handed to drawBitmap when the pixel buffer is copied onto the canvas.
   */
  private Paint paint;

  private LineRenderer surface;

  /**
   * Set by prepareFlush and cleared only by beginFrame; performFlush refuses to run while it is
   * false and leaves it set.
   */
  private boolean flushPrepared = false;

  private Canvas canvas;

  /**
   * offsetX and offsetY are added to the canvas destination of the buffer copy in performFlush.
   */
  private int offsetX;

  private int offsetY;

  private boolean hasAlpha = false;

  private FontCache fontLoader;

  /** Icons and circles are drawn on the canvas once the rasterized map has been copied there. */
  private AndroidRenderer2 overlay;

  /**
   * Overlay draws queued during a frame and replayed in insertion order by performFlush; cleared
   * by beginFrame and after each replay.
   */
  private final ArrayList<Runnable> overlayDraws = new ArrayList<Runnable>();

  /**
   * The rasterizer and the overlay are both sized width by height; antialias reaches only the
   * rasterizer.
   */
  public AndroidRenderer(Canvas canvas, int width, int height, int antialias, Storage storage) {
    paint = new Paint();
    surface = new LineRenderer(width, height, antialias);
    this.canvas = canvas;
    fontLoader = new FontCache(storage);
    overlay = new AndroidRenderer2(width, height, canvas, storage);
  }

  @Override
  public String getName() {
    return "FIAndroidRenderer";
  }

  @Override
  public void setServerLevel(int level) {
  }

  @Override
  public void setDetailLevel(byte style) {
    // Style 2 turns the surface's negative mode off; every other value turns it on.
    if (style == 2) {
      surface.setNegative(false);
    } else {
      surface.setNegative(true);
    }
  }

  @Override
  public void setTarget(Object target) {
    // instanceof is false for null, so a null target also throws, and the previous canvas stays in
    // use.
    if (!(target instanceof Canvas)) {
      throw new IllegalArgumentException();
    } else {
      canvas = (Canvas) target;
    }
  }

  @Override
  public void setSize(int width, int height) {
    // Only the rasterizer is resized; the overlay keeps the size it was built with.
    surface.setSize(width, height);
  }

  @Override
  public void beginFrame() {
    // Clearing the queue first drops any overlay draws queued after the last flush.
    overlayDraws.clear();
    surface.fillBackground();
    flushPrepared = false;
  }

  @Override
  public void setCameraMatrix(float[] matrix) {

  }

  @Override
  public void setProjectionMatrix(float[] matrix) {

  }

  @Override
  public void endFrame() {
    // prepareFlush throws if already prepared, so two endFrame calls without a beginFrame between them
    // fail.
    prepareFlush();
    performFlush();
  }

  public void performFlush() {
    if (!flushPrepared) {
      throw new IllegalStateException("Invoke prepareFlush() before performFlush()");
    }
    int[] pixels = surface.getPixels();
    int fullWidth = surface.getWidth();
    // top is a row (from clipTop) and left a column (from clipLeft), each 40 less. clipTop 50,
    // clipLeft 60 and width 200 give offset 10 * 200 + 20 = 2020.
    int top = surface.clipTop - 40;
    int left = surface.clipLeft - 40;
    int offset = top * fullWidth + left;
    // The canvas position is the source corner shifted by offsetX and offsetY.
    int destX = left + offsetX;
    int destY = top + offsetY;
    // The copied size is the clip rectangle's extent, e.g. clipLeft 60 and clipRight 260 give
    // width 200.
    int width = surface.clipRight - surface.clipLeft;
    int height = surface.clipBottom - surface.clipTop;
    // A null buffer skips the copy, but the queued overlay draws still run below.
    if (pixels != null) {
      // hasAlpha is never set to true, so pixels are drawn opaque.
      canvas.drawBitmap(pixels, offset, fullWidth, destX, destY, width, height, hasAlpha, paint);
    }
    for (Runnable draw : overlayDraws) {
      draw.run();
    }
    // flushPrepared stays set, so a second performFlush before the next beginFrame is allowed but
    // finds an empty queue.
    overlayDraws.clear();
  }

  public void prepareFlush() {
    if (flushPrepared) {
      throw new IllegalStateException("prepareFlush() already invoked.");
    }
    // The texture is filled into the buffer before the flag is set, so performFlush always copies
    // a finished buffer.
    surface.fillTexture();
    flushPrepared = true;
  }

  @Override
  public void setClearColor(int color) {
    surface.setBackColor(color);
  }

  @Override
  public void setClipEnabled(boolean enabled) {
    surface.setClipEnabled(enabled);
  }

  @Override
  public void setIconAlpha(int alpha) {

  }

  @Override
  public void drawLine(Line line) {
    surface.draw(line);
  }

  @Override
  public void drawCircle(final float x, final float y, final float radius, final int color) {
    // Deferred: the final parameters are captured now and the circle is drawn only when
    // performFlush replays the queue.
    overlayDraws.add(new Runnable() {
      @Override
      public void run() {
        overlay.drawCircle(x, y, radius, color);
      }
    });
  }

  @Override
  public void drawShape(Triangle shape) {
    surface.drawTriangleShape(shape);
  }

  @Override
  public Path2 createTriangleList(float[] xs, float[] ys, int triangleCount) {
    return null;
  }

  @Override
  public Path2 createTriangleList3D(float[] xs, float[] ys, float[] zs, int triangleCount) {
    return null;
  }

  @Override
  public Path2 createLineMesh(float[] xs, float[] ys, int segmentCount) {
    return null;
  }

  @Override
  public Path2 createIconMesh(float[] xs, float[] ys, int iconCount, String[] iconNames) {
    return null;
  }

  @Override
  public void fillTriangleList(Path2 path, int color) {

  }

  @Override
  public void drawIconMesh(Path2 path) {

  }

  @Override
  public void drawLineMesh(Path2 path, Line line) {

  }

  @Override
  public CacheItem loadItem(String key) {
    // Unlike the draw calls, loading and lookup go straight to the overlay without queueing.
    return overlay.loadItem(key);
  }

  @Override
  public CacheItem getItem(String key, Object context) {
    return overlay.getItem(key, context);
  }

  @Override
  public void drawItem(final CacheItem item, final int startIndex, final int hiIndex) {
    // Queued like drawCircle, so the item appears above anything rasterized this frame.
    overlayDraws.add(new Runnable() {
      @Override
      public void run() {
        overlay.drawItem(item, startIndex, hiIndex);
      }
    });
  }

  @Override
  public void drawItemTransformed(final CacheItem item, final int startIndex, final int hiIndex, final int width, final int height,
                                  final int anchor, final int angle, final int leftScale, final int rightScale) {
    overlayDraws.add(new Runnable() {
      @Override
      public void run() {
        overlay.drawItemTransformed(item, startIndex, hiIndex, width, height, anchor, angle, leftScale, rightScale);
      }
    });
  }

  @Override
  public Renderer getRenderer() {
    // The returned Renderer comes from the rasterizer's createEdges, the same type drawWith hands
    // back to the rasterizer.
    return surface.createEdges();
  }

  @Override
  public void setZClipping(boolean enabled) {

  }

  @Override
  public void fillPolygon(PointBuffer pointbuff, Attributes attrib) {
    surface.drawPolygon(pointbuff, attrib);
  }

  @Override
  public void drawWith(Renderer renderer, Attributes attributes) {
    surface.drawShape(renderer, attributes);
  }

  @Override
  public boolean supportsMeshes() {
    return false;
  }

  @Override
  public void drawText(TextItem text) {
    surface.drawText(text);
  }

  @Override
  public Font getFontMetrics() {
    // Every font request resolves through the font cache with this same fixed name and argument,
    // so repeated calls share one cache entry.
    return fontLoader.getOrCreateFont("Default font", 0x20);
  }

  @Override
  public boolean canFillPolygons() {
    return true;
  }

  @Override
  public Font getFont(String name) {
    // The requested name is ignored; all callers get the default font.
    return getFontMetrics();
  }
}
