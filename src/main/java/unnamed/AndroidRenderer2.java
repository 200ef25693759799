/*
 * Draws lines, filled polygons, triangles, circles, text and bitmaps onto the one Android Canvas
 * given at construction. A single Paint and a single Path serve every draw call, so each method
 * sets the colour and style it needs first, and the dash effect of a patterned line is cleared
 * right after that line. beginFrame paints the area last passed to setSize with the clear colour.
 * Bitmaps come from a BitmapImageFactory built over the given Storage and are drawn either centred
 * on a point or mapped onto four corners. The mesh factory methods return null and supportsMeshes
 * reports false.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import fim.rendering.Attributes;
import fim.rendering.CacheItem;
import fim.rendering.Font;
import fim.rendering.GraphicsContext;
import fim.rendering.LabelLayout;
import fim.rendering.Line;
import fim.rendering.PointBuffer;
import fim.rendering.Path2;
import fim.rendering.Renderer;
import fim.rendering.TextItem;
import fim.rendering.Triangle;

/**
 * Android implementation of GraphicsContext interface.
 */
public final class AndroidRenderer2 implements GraphicsContext {
  private int width;
  private int height;
  /**
   * Shared by all draw methods, so the anti-aliasing chosen in setDetailLevel carries over to
   * every later call.
   */
  private Paint paint = new Paint();
  /**
   * Returned by both getFontMetrics and getFont, whatever font name is asked for.
   */
  private TextMetrics defaultStyle = new TextMetrics("Default", 30);
  /**
   * Default clear colour as a packed int colour, replaced through setClearColor.
   */
  private int clearColor = -6250336;
  /**
   * Reused by fillPolygon and drawShape, which reset it before building each outline.
   */
  private Path path = new Path();
  private LabelLayout textPosition = new LabelLayout();
  private Canvas canvas;
  private BitmapImageFactory bitmapLoader;
  private DashPatternCache dashEffects = new DashPatternCache();

  public AndroidRenderer2(int w, int h, Canvas c, Storage storage) {
    canvas = c;
    // setSize only records the dimensions that beginFrame later clears.
    setSize(w, h);
    bitmapLoader = new BitmapImageFactory(storage);
  }

  @Override
  public void setTarget(Object target) {
  }

  @Override
  public void drawLine(Line line) {

    // Endpoints are computed on demand when the line marks them stale.
    if (! line.xyxyValid) {
      line.calculateXyXy();
    }

    int color = line.color;

    // endStyle 3 gives butt caps, 1 gives round caps, and any other value gives square caps.
    Paint.Cap cap = line.endStyle == 3 ? Paint.Cap.BUTT :
        line.endStyle == 1 ? Paint.Cap.ROUND : Paint.Cap.SQUARE;

    if (line.isMultiWidthLine) {
      // A line with different start and end widths is stroked at their mean, written back into
      // line.width; for example 6 and 10 give 8.
      line.width = ((line.startWidth + line.endWidth) >> 1);
    }

    // Stroke width is a quarter of line.width, at least 1: width 10 gives 2.5 and width 2 gives 1.
    float lineWidth = line.width / 4f;
    if (lineWidth < 1) {
      lineWidth = 1;
    }

    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(color);
    paint.setStrokeWidth(lineWidth);
    paint.setStrokeCap(cap);
    if (line.pattern != null && line.pattern.length > 1) {
      paint.setPathEffect(dashEffects.getEffect(line.pattern, line.pattern.length));
    }
    canvas.drawLine(line.x0, line.y0, line.x1, line.y1, paint);
    // The effect is removed so that later strokes with the shared paint are not dashed.
    if (line.pattern != null && line.pattern.length > 1) {
      paint.setPathEffect(null);
    }
  }

  @Override
  public void drawWith(Renderer renderer, Attributes attributes) {
  }

  @Override
  public void fillPolygon(PointBuffer pointBuffer, Attributes attributes) {
    long[] xCoords = pointBuffer.xs;
    long[] yCoords = pointBuffer.ys;
    int numCoords = pointBuffer.size;
    path.reset();

    // At least one point is expected, since index 0 is read before the loop; the path is left open
    // and the fill closes it back to the first point.
    path.moveTo(xCoords[0], yCoords[0]);
    for (int i = 0; i < numCoords; i++) {
      path.lineTo(xCoords[i], yCoords[i]);
    }

    paint.setColor(attributes.color);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawPath(path, paint);
  }

  @Override
  public void drawText(TextItem text) {
    canvas.save();

    // Alpha is forced to fully opaque, whatever the style colour holds.
    paint.setColor(0xFF000000 | text.style.color);
    paint.setStyle(Paint.Style.FILL);
    paint.setTextSize(text.style.height);

    float scaleX = 1;
    // scaleX is fixed point with 32768 as 1.0, so 16384 draws glyphs at half width.
    if (text.style.scaleX != 32768) {
      scaleX = (float) text.style.scaleX / 32768;
    }

    paint.setTextScaleX(scaleX);
    textPosition.layout(text);
    paint.setTextAlign(Paint.Align.LEFT);

    // Rotates the canvas about the anchor (x3, y3) by the direction in degrees from it to (x2,
    // y2); save and restore keep the rotation from reaching later draws.
    if (text.angle != 0) {
      double angle = 180 * Math.atan2(textPosition.y2 - textPosition.y3, textPosition.x2 - textPosition.x3) / Math.PI;
      canvas.rotate((float) angle, textPosition.x3, textPosition.y3);
    }

    canvas.drawText(text.text, 0, text.size, textPosition.x3, textPosition.y3, paint);
    canvas.restore();
  }

  @Override
  public void drawShape(Triangle triangle) {
    paint.setColor(triangle.color);
    path.reset();
    path.moveTo(triangle.x0, triangle.y0);
    path.lineTo(triangle.x1, triangle.y1);
    path.lineTo(triangle.x2, triangle.y2);
    path.lineTo(triangle.x0, triangle.y0);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawPath(path, paint);
  }

  @Override
  public void endFrame() {
  }

  @Override
  public Font getFontMetrics() {
    return defaultStyle;
  }

  @Override
  public Font getFont(String fontName) {
    return defaultStyle;
  }

  @Override
  public String getName() {
    return "NativeAndroidRenderer";
  }

  @Override
  public void setServerLevel(int level) {
  }

  @Override
  public Renderer getRenderer() {
    return null;
  }

  @Override
  public void beginFrame() {
    // Fills the whole size last given to setSize with the clear colour.
    paint.setColor(clearColor);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawRect(0, 0, width, height, paint);
  }

  @Override
  public void setCameraMatrix(float[] matrix) {
  }

  @Override
  public void setProjectionMatrix(float[] matrix) {
  }

  @Override
  public void setClearColor(int color) {
    // Only the clear colour changes here, while drawing colours come from each item.
    clearColor = color;
  }

  @Override
  public void setClipEnabled(boolean enabled) {
  }

  @Override
  public void setDetailLevel(byte style) {
    // Detail level 1 turns anti-aliasing off and any other value turns it on, for all later
    // drawing.
    if (style == 1) {
      paint.setAntiAlias(false);
    } else {
      paint.setAntiAlias(true);
    }
  }

  @Override
  public void setSize(int w, int h) {
    width = w;
    height = h;
  }

  @Override
  public CacheItem loadItem(String filename) {
    // A loaded image without a bitmap is reported as null rather than returned.
    BitmapImage image = (BitmapImage) bitmapLoader.get(filename);
    return image.getBitmap() == null ? null : image;
  }

  @Override
  public CacheItem getItem(String filename, Object data) {
    BitmapImage image = (BitmapImage) bitmapLoader.get(filename, data);
    return image.getBitmap() == null ? null : image;
  }

  @Override
  public void drawItem(CacheItem item, int x, int y) {
    // The item must be a BitmapImage; the bitmap is centred on (x, y), so a 32x20 bitmap at (100,
    // 50) has its top-left corner at (84, 40).
    Bitmap bmp = ((BitmapImage) item).getBitmap();
    if (bmp != null) {
      float xPos = x - bmp.getWidth() / 2f;
      float yPos = y - bmp.getHeight() / 2f;
      canvas.drawBitmap(bmp, xPos, yPos, paint);
    }
  }

  @Override
  public void drawItemTransformed(CacheItem item, int xx, int yx, int xy, int yy, int xc, int yc, int ox, int oy) {
    Bitmap bmp = ((BitmapImage) item).getBitmap();
    if (bmp != null) {
      // The corners are the icon's bottom-left, bottom-right, top-right and top-left.
      float w = bmp.getWidth(), h = bmp.getHeight();
      // The bitmap's corners map in order to (xx, yx), (xy, yy), (xc, yc) and (ox, oy), so the
      // matrix can scale, rotate or skew the image; a new Matrix is made on each call.
      Matrix matrix = new Matrix();
      matrix.setPolyToPoly(new float[] {0, h, w, h, w, 0, 0, 0}, 0, new float[] {xx, yx, xy, yy, xc, yc, ox, oy}, 0, 4);
      canvas.drawBitmap(bmp, matrix, paint);
    }
  }

  @Override
  public boolean canFillPolygons() {
    return true;
  }

  @Override
  public void setIconAlpha(int alpha) {
  }

  @Override
  public Path2 createIconMesh(float[] xs, float[] ys, int iconCount, String[] iconNames) {
    return null;
  }

  @Override
  public Path2 createLineMesh(float[] xs, float[] ys, int segmentCount) {
    return null;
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
  public void drawIconMesh(Path2 path) {
  }

  @Override
  public void drawLineMesh(Path2 path, Line line) {
  }

  @Override
  public void fillTriangleList(Path2 path, int color) {
  }

  @Override
  public void setZClipping(boolean enabled) {
  }

  @Override
  public boolean supportsMeshes() {
    return false;
  }

  @Override
  public void drawCircle(float cx, float cy, float r, int color) {
    paint.setColor(color);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawCircle(cx, cy, r, paint);
  }

}
