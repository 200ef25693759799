/*
 * Draws areas as raised blocks. collect is called per layer to queue every polygon whose bounds
 * may be visible, keyed by the screen y of its center. draw sorts the queue by that key, paints
 * the walls of all queued polygons, then all roofs, so roofs end up above every wall. draw does
 * not empty the queue; clear must be called before the next round of collect calls. Each ring is
 * projected at ground level and at the style's height into shared buffers that prepareBuffers
 * sizes per ring.
 */
package unnamed;

import fim.inMAP.Style;
import fim.inMAP.Viewpoint;
import fim.rendering.GraphicsContext;

class ExtrudedAreaRenderer {
    private long[] xs;
    private long[] ys;
    private long[] wallBaseXs;
    private long[] wallBaseYs;
    private long[] wallTopXs;
    private long[] wallTopYs;
    /**
     * Number of edges of the ring being drawn; the projection buffers hold pointCount + 1 entries.
     */
    private int pointCount;
    /**
     * Renderer from the current context, used only for roofs; walls are always filled directly.
     */
    private fim.rendering.Renderer cachedPolygon;
    fim.rendering.Attributes fillStyle = new fim.rendering.Attributes(0, false, false);
    private fim.rendering.PointBuffer polygon = new fim.rendering.PointBuffer();
    private int[] scratch = new int[3];
    private int count = 0;
    /**
     * Pending polygons are kept as three parallel arrays: the layer, the polygon's index in that
     * layer and its sort key. Only the first count entries are live.
     */
    private AreaLayer[] areas = new AreaLayer[10];
    private int[] indices = new int[10];
    private int[] sortKeys = new int[10];
    private String lastStyleName = null;

    private void add(AreaLayer area, int index, int sortKey) {
        // When full, all three arrays grow by the same step of 10 so they stay parallel; the
        // eleventh add makes room for twenty entries.
        if(this.count == this.areas.length) {
            AreaLayer[] newAreas = new AreaLayer[this.areas.length + 10];
            System.arraycopy(this.areas, 0, newAreas, 0, this.areas.length);
            this.areas = newAreas;
            this.indices = ArrayUtils.expandInts(this.indices, 10);
            this.sortKeys = ArrayUtils.expandInts(this.sortKeys, 10);
        }

        this.areas[this.count] = area;
        this.indices[this.count] = index;
        this.sortKeys[this.count] = sortKey;
        ++this.count;
    }

    boolean hasHeight(AreaLayer areaLayer, Viewpoint viewpoint) {
        Style areaStyle = areaLayer.getStyle(viewpoint);
        // Decides from the layer's style alone; the value it tests is the height later used for
        // wall tops and roofs.
        return areaStyle.realAreaHeight != 0;
    }

    void collect(Viewpoint viewpoint, AreaLayer areaLayer) {
        int areaCount = areaLayer.areaCount;
        for(int index = 0; index < areaCount; ++index) {
            PolygonGeometry geometry = areaLayer.areas[index];
            // Polygons outside the view are never queued, so draw does not touch them.
            if(viewpoint.mayIntersect(geometry.bounds)) {
                this.add(areaLayer, index, this.centerY(geometry.bounds, viewpoint));
            }
        }

    }

    private int centerY(Rect2 bounds, Viewpoint viewpoint) {
        // Midpoint by arithmetic shift: left 10 and right 15 give 12.
        long x = (long)((bounds.left + bounds.right) >> 1);
        long y = (long)((bounds.top + bounds.bottom) >> 1);
        // The midpoint is projected relative to the viewpoint at height 0, subtracting the x
        // location and adding the y location; only the screen y is kept as the key.
        viewpoint.translateRelativeCoordinates((long)(x - viewpoint.getXLocation()), (long)(y - -viewpoint.getYLocation()), 0, this.scratch);
        return this.scratch[1];
    }

    void draw(GraphicsContext graphicsContext, Viewpoint viewpoint) {
        // Sorting happens after all collect calls of the round, so every queued polygon takes
        // part.
        this.sortAreas();
        this.refreshCache(graphicsContext);

        int index;
        for(index = 0; index < this.count; ++index) {
            this.drawWalls(graphicsContext, viewpoint, this.areas[index], this.indices[index]);
        }

        // Roofs get a second pass so that no wall drawn later can cover a roof.
        for(index = 0; index < this.count; ++index) {
            this.drawRoof(graphicsContext, viewpoint, this.areas[index], this.indices[index]);
        }

    }

    private void refreshCache(GraphicsContext graphicsContext) {
        // The renderer is fetched on first use and again whenever the context's name changes.
        if(this.lastStyleName == null) {
            this.lastStyleName = graphicsContext.getName();
            this.cachedPolygon = graphicsContext.getRenderer();
        } else if(!graphicsContext.getName().equals(this.lastStyleName)) {
            this.lastStyleName = graphicsContext.getName();
            this.cachedPolygon = graphicsContext.getRenderer();
        }

    }

    // insertion sort by projected center y, so farther areas are drawn first
    private void sortAreas() {
        // Each entry moves left while its key is strictly smaller, so equal keys keep collection
        // order; keys 30, 10, 20 become 10, 20, 30.
        for(int index = 0; index < this.count; ++index) {
            int j = index;

            while(j > 0 && this.sortKeys[j] < this.sortKeys[j - 1]) {
                this.swap(j, j - 1);
                --j;
            }
        }

    }

    /**
     * All three arrays are swapped together so each layer, index and key stay in the same slot.
     */
    private void swap(int a, int b) {
        AreaLayer tmpArea = this.areas[a];
        this.areas[a] = this.areas[b];
        this.areas[b] = tmpArea;
        int tmpIndex = this.indices[a];
        this.indices[a] = this.indices[b];
        this.indices[b] = tmpIndex;
        int tmpKey = this.sortKeys[a];
        this.sortKeys[a] = this.sortKeys[b];
        this.sortKeys[b] = tmpKey;
    }

    void clear() {
        // Only the count is reset; old references stay in the arrays until add overwrites them.
        this.count = 0;
    }

    private void drawRoof(GraphicsContext graphicsContext, Viewpoint viewpoint, AreaLayer area, int index) {
        Style style = area.getStyle(viewpoint);
        graphicsContext.setClipEnabled(true);
        int height = style.realAreaHeight;
        this.fillStyle.color = style.realAreaColor;
        this.fillStyle.softEdge = style.areaSmoothEdge;
        // As in AreaDrawer, roof rings are gathered in the renderer and drawn once, or filled ring
        // by ring without one.
        if(this.cachedPolygon != null) {
            this.cachedPolygon.clear();
        }

        PolygonGeometry geometry = area.areas[index];
        int ringCount = geometry.ringCount;
        for(int ringIndex = 0; ringIndex < ringCount; ++ringIndex) {
            Ring ring = geometry.rings[ringIndex];
            this.prepareBuffers(ring);
            // The roof outline is projected at the style's height into the wall-top buffers, which
            // walls no longer need by the time roofs are drawn.
            this.projectRing(this.xs, this.ys, this.wallTopXs, this.wallTopYs, height, viewpoint);
            this.polygon.clear();
            this.polygon.append(this.wallTopXs, this.wallTopYs, this.pointCount);
            if(this.cachedPolygon != null) {
                this.cachedPolygon.render(this.polygon);
            } else {
                graphicsContext.fillPolygon(this.polygon, this.fillStyle);
            }
        }

        if(this.cachedPolygon != null) {
            graphicsContext.drawWith(this.cachedPolygon, this.fillStyle);
        }

    }

    private void drawWalls(GraphicsContext graphicsContext, Viewpoint viewpoint, AreaLayer area, int index) {
        Style style = area.getStyle(viewpoint);
        graphicsContext.setClipEnabled(true);
        this.fillStyle.color = style.realAreaWallColor;
        // Walls are always hard-edged and use the wall color, not the roof color.
        this.fillStyle.softEdge = false;
        int height = style.realAreaHeight;
        PolygonGeometry geometry = area.areas[index];
        int ringCount = geometry.ringCount;
        for(int ringIndex = 0; ringIndex < ringCount; ++ringIndex) {
            Ring ring = geometry.rings[ringIndex];
            this.prepareBuffers(ring);
            // The ground outline and the raised outline pair up edge by edge to form each wall
            // quad.
            this.projectRing(this.xs, this.ys, this.wallBaseXs, this.wallBaseYs, 0, viewpoint);
            this.projectRing(this.xs, this.ys, this.wallTopXs, this.wallTopYs, height, viewpoint);
            this.drawWallStrip(graphicsContext, this.fillStyle, style.realAreaWallColor, this.wallBaseXs, this.wallBaseYs, this.wallTopXs, this.wallTopYs);
        }

    }

    private void drawWallStrip(GraphicsContext graphicsContext, fim.rendering.Attributes setup, int color, long[] baseXs, long[] baseYs, long[] topXs, long[] topYs) {
        // Four corners plus a repeat of the first to close the quad.
        long[] quadXs = new long[5];
        long[] quadYs = new long[5];
        setup.color = color;

        // Edge i joins points i and i + 1, so indices up to pointCount are read.
        for(int pointIndex = 0; pointIndex < this.pointCount; ++pointIndex) {
            long baseX1 = baseXs[pointIndex];
            long baseY1 = baseYs[pointIndex];
            long baseX2 = baseXs[pointIndex + 1];
            long baseY2 = baseYs[pointIndex + 1];
            long topX1 = topXs[pointIndex];
            long topY1 = topYs[pointIndex];
            // The facing test uses the base edge and the top of its first corner; back-facing
            // walls are not filled.
            if(!this.isBackFacing(baseX1, baseY1, baseX2, baseY2, topX1, topY1)) {
                long topX2 = topXs[pointIndex + 1];
                long topY2 = topYs[pointIndex + 1];
                quadXs[0] = baseX1;
                quadYs[0] = baseY1;
                quadXs[1] = baseX2;
                quadYs[1] = baseY2;
                quadXs[2] = topX2;
                quadYs[2] = topY2;
                quadXs[3] = topX1;
                quadYs[3] = topY1;
                quadXs[4] = baseX1;
                quadYs[4] = baseY1;
                this.polygon.clear();
                this.polygon.append(quadXs, quadYs, 5);
                graphicsContext.fillPolygon(this.polygon, setup);
            }
        }

    }

    private void projectRing(long[] inputXs, long[] inputYs, long[] outputXs, long[] outputYs, int height, Viewpoint viewpoint) {
        // Reads pointCount + 1 points, which includes the ring's closing point.
        for(int pointIndex = 0; pointIndex < this.pointCount + 1; ++pointIndex) {
            int x = (int)inputXs[pointIndex];
            int y = (int)inputYs[pointIndex];
            // Height 0 takes the plain 2D projection, any other height the 3D one.
            if(height != 0) {
                viewpoint.translateAbsolute3DCoordinates(x, y, height, this.scratch);
            } else {
                viewpoint.translateAbsoluteCoordinates(x, y, this.scratch);
            }

            outputXs[pointIndex] = (long)this.scratch[0];
            outputYs[pointIndex] = (long)this.scratch[1];
        }

    }

    private void prepareBuffers(Ring ring) {
        this.pointCount = ring.pointCount;
        // Buffers only grow: a ring needing more space reallocates all six arrays, while smaller
        // rings reuse them and leave older values past their end.
        if(this.xs == null || this.xs.length < this.pointCount + 1) {
            this.xs = new long[this.pointCount + 1];
            this.ys = new long[this.pointCount + 1];
            this.wallBaseXs = new long[this.pointCount + 1];
            this.wallBaseYs = new long[this.pointCount + 1];
            this.wallTopXs = new long[this.pointCount + 1];
            this.wallTopYs = new long[this.pointCount + 1];
        }

        // Copies ringSize points; projectRing then reads indices 0 to pointCount from these
        // buffers.
        for(int i = 0; i < ring.ringSize; ++i) {
            this.xs[i] = (long)ring.screenX[i];
            this.ys[i] = (long)ring.screenY[i];
        }

    }

    // sign of the cross product tells the wall's winding on screen
    private boolean isBackFacing(long x0, long y0, long x1, long y1, long x2, long y2) {
        // Example: base (0,0) to (10,0) with top (0,-5) gives -10 * 5 - 0 * 0 = -50, back-facing;
        // the reversed edge (10,0) to (0,0) with top (10,-5) gives 50 and is drawn.
        long dx1 = x0 - x1;
        long dy1 = y0 - y1;
        long dx0 = x0 - x2;
        long dy0 = y0 - y2;
        return dx1 * dy0 - dy1 * dx0 < 0L;
    }
}
