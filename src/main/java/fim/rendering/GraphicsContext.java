/*
 * Interface that a drawing back end implements. Cached items are fetched by key and drawn, lines
 * and shapes come in as Line and Triangle objects, and meshes are created as Path2 handles that
 * are later passed back to be drawn or filled. supportsMeshes and canFillPolygons report what the
 * back end can do, so callers can check before using meshes or polygon fills.
 */
package fim.rendering;

/**
 * Drawing surface. Item, line and text positions are ints, while circles and mesh constructors
 * take float coordinates.
 */
public interface GraphicsContext
{
	public void setClipEnabled(boolean enabled);

	public void setTarget(Object o);

    public void setClearColor(int color);

    public void setZClipping(boolean enabled);

    /**
     * Takes a key plus a source object, in the same shape as ItemCache.get(key, o). loadItem below
     * takes only the key.
     */
    public CacheItem getItem(String key, Object source);

    public CacheItem loadItem(String key);

    public void drawItem(CacheItem item, int x, int y);

    public void setSize(int width, int height);

    public void drawShape(Triangle shape);

    public void drawLine(Line line);

    public void setIconAlpha(int alpha);

    public void setProjectionMatrix(float[] projectionMatrix);

    public void setDetailLevel(byte detailLevel);

    public Font getFontMetrics();

    public void beginFrame();

    public Renderer getRenderer();

    public Font getFont(String key);

    public void drawText(TextItem text);

    /**
     * Draws the item mapped onto four corner points, like the x0..y3 corners that LabelLayout
     * computes for a label.
     */
    public void drawItemTransformed(CacheItem item, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3);

    public void drawCircle(float x, float y, float radius, int color);

    public void drawIconMesh(Path2 path);

    /**
     * The xs and ys arrays hold vertex coordinates, and triangleCount gives how many triangles
     * they describe.
     */
    public Path2 createTriangleList(float[] xs, float[] ys, int triangleCount);

    public void endFrame();

    public boolean supportsMeshes();

    public boolean canFillPolygons();

    public void setCameraMatrix(float[] cameraMatrix);

    public Path2 createTriangleList3D(float[] xs, float[] ys, float[] zs, int triangleCount);

    /**
     * Draws a mesh made by createLineMesh using the style of the given Line.
     */
    public void drawLineMesh(Path2 path, Line line);

    public void fillTriangleList(Path2 path, int color);

    public Path2 createLineMesh(float[] xs, float[] ys, int segmentCount);

    /**
     * Builds a mesh of iconCount icons from the positions in xs and ys and the matching names in
     * iconNames.
     */
    public Path2 createIconMesh(float[] xs, float[] ys, int iconCount, String[] iconNames);

    /**
     * Only the first size points of the buffer are valid. The arrays beyond them may hold stale
     * data.
     */
    public void fillPolygon(PointBuffer buffer, Attributes attributes);

    /**
     * Pairs a Renderer, which consumes PointBuffer data, with the fill Attributes to use.
     */
    public void drawWith(Renderer renderer, Attributes attributes);

    public String getName();

    /**
     * The map server's level; no back end draws differently for it.
     */
    public void setServerLevel(int level);
}
