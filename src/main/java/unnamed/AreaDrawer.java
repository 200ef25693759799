/*
 * Fills flat map areas: draw reads one layer's style and passes each polygon of the layer to
 * drawPolygon. drawPolygon projects every ring to screen points, drops repeated points, closes the
 * ring and fills it. When the graphics context offers a renderer, all rings of one polygon are
 * gathered in it and drawn with one drawWith call; otherwise each ring is filled on its own. The
 * coordinate buffers, point buffer and fill attributes are kept between calls, so the soft-edge
 * flag that draw sets stays in effect for later direct drawPolygon calls.
 */
package unnamed;

import fim.inMAP.Style;
import fim.inMAP.Viewpoint;
import fim.rendering.GraphicsContext;

public class AreaDrawer {
    private long[] xCoords;
    private long[] yCoords;
    /**
     * Renderer taken from the current graphics context by refreshCache; when it is null, rings are
     * filled one at a time instead of gathered.
     */
    private fim.rendering.Renderer cachedPolygon;
    private fim.rendering.PointBuffer polygon = new fim.rendering.PointBuffer();
    private int[] scratch = new int[3];
    private final fim.rendering.Attributes fillStyle = new fim.rendering.Attributes(0, false, false);
    private String lastStyleName = null;

    void draw(AreaLayer areaLayer, GraphicsContext graphicsContext, Viewpoint viewpoint) {
        Style style = areaLayer.getStyle(viewpoint);
        graphicsContext.setClipEnabled(true);
        int color = style.realAreaColor;
        // Soft edge is set only here, per layer; drawPolygon keeps whatever value was set last.
        this.fillStyle.softEdge = style.areaSmoothEdge;
        int areaCount = areaLayer.areaCount;
        for(int areaIndex = 0; areaIndex < areaCount; areaIndex++) {
            this.drawPolygon(areaLayer.areas[areaIndex], graphicsContext, viewpoint, color);
        }
    }

    public void drawPolygon(PolygonGeometry polygonGeometry, GraphicsContext graphicsContext, Viewpoint viewpoint, int color) {
        // Runs before the null checks below so that cachedPolygon belongs to the context being
        // drawn on.
        this.refreshCache(graphicsContext);
        if(viewpoint.mayIntersect(polygonGeometry.bounds)) {
            this.fillStyle.color = color;
            if(this.cachedPolygon != null) {
                this.cachedPolygon.clear();
            }

            int ringCount = polygonGeometry.ringCount;
            for(int ringIndex = 0; ringIndex < ringCount; ++ringIndex) {
                this.polygon.clear();
                Ring ring = polygonGeometry.rings[ringIndex];
                // One extra slot is kept for the closing point that may be appended after
                // projection.
                if(this.xCoords == null || this.xCoords.length < ring.ringSize + 1) {
                    this.xCoords = new long[ring.ringSize + 1];
                    this.yCoords = new long[ring.ringSize + 1];
                }

                int resultPointCount = 0;
                // Starting at Integer.MIN_VALUE keeps the first projected point, unless both of
                // its coordinates equal that value.
                int lastX = -2147483648;
                int lastY = -2147483648;

                int pointCount;
                int ptX;
                int ptY;
                // project the ring, skipping consecutive duplicate screen points
                for(pointCount = 0; pointCount < ring.ringSize; ++pointCount) {
                    viewpoint.translateAbsoluteCoordinates(ring.screenX[pointCount], ring.screenY[pointCount], this.scratch);
                    ptX = this.scratch[0];
                    ptY = this.scratch[1];
                    // Only consecutive repeats are dropped: screen points (5,5), (5,5), (9,5),
                    // (9,9) leave three stored points.
                    if(ptX != lastX || ptY != lastY) {
                        this.xCoords[resultPointCount] = (long)ptX;
                        this.yCoords[resultPointCount] = (long)ptY;
                        ++resultPointCount;
                        lastX = ptX;
                        lastY = ptY;
                    }
                }

                // Fewer than three distinct points cannot enclose an area, so such a ring is
                // skipped.
                if(resultPointCount >= 3) {
                    // close the ring if its first and last points differ
                    boolean sameX = this.xCoords[0] == this.xCoords[resultPointCount - 1];
                    boolean sameY = this.yCoords[0] == this.yCoords[resultPointCount - 1];
                    if(!sameX || !sameY) {
                        this.xCoords[resultPointCount] = this.xCoords[0];
                        this.yCoords[resultPointCount] = this.yCoords[0];
                        ++resultPointCount;
                    }

                    // The count passed excludes the last stored point, the closing one; with the
                    // example above, three points plus the added (5,5) give four stored and 3
                    // passed.
                    pointCount = resultPointCount - 1;
                    this.polygon.append(this.xCoords, this.yCoords, pointCount);
                    if(this.cachedPolygon != null) {
                        this.cachedPolygon.render(this.polygon);
                    } else {
                        graphicsContext.fillPolygon(this.polygon, this.fillStyle);
                    }
                }
            }

            // All rings gathered above go out in one call, using the color set for this polygon.
            if(this.cachedPolygon != null) {
                graphicsContext.drawWith(this.cachedPolygon, this.fillStyle);
            }

        }
    }

    private void refreshCache(GraphicsContext graphicsContext) {
        // The renderer is fetched on first use and fetched again whenever the context's name
        // differs from the last name seen.
        if(this.lastStyleName == null) {
            this.lastStyleName = graphicsContext.getName();
            this.cachedPolygon = graphicsContext.getRenderer();
        } else if(!graphicsContext.getName().equals(this.lastStyleName)) {
            this.lastStyleName = graphicsContext.getName();
            this.cachedPolygon = graphicsContext.getRenderer();
        }

    }
}
