/*
 * Draws map area features in two passes. drawArea fills a flat area at once, or queues it when it
 * has both outline and body meshes and a positive height. flushAreas then draws the queued areas,
 * and clear empties the queue between frames.
 */
package unnamed;

import fim.inMAP.Style;
import fim.inMAP.Viewpoint;
import fim.rendering.GraphicsContext;

import java.util.Vector;

class AreaRenderer {

    private Vector<AreaLayer> pendingAreas = new Vector<AreaLayer>();

    void clear() {
        pendingAreas.removeAllElements();
    }

    void drawArea(AreaLayer area, GraphicsContext gc) {
        Style style = area.getStyle((Viewpoint) null);
        area.draw(gc);
        // A height of zero or below, or a missing mesh, falls back to the flat fill; if fillMesh
        // is also null, only area.draw has run.
        if (area.outlineMesh != null && area.bodyMesh != null && style.realAreaHeight > 0) {
            pendingAreas.add(area);
        } else if (area.fillMesh != null) {
            gc.fillTriangleList(area.fillMesh, style.realAreaColor);
        }
    }

    /**
     * Per area, the body goes under the outline. Z clipping is on only for this batch.
     */
    void flushAreas(GraphicsContext gc) {
        if (pendingAreas.size() >= 1) {
            gc.setZClipping(true);
            for (int i = 0; i < pendingAreas.size(); ++i) {
                AreaLayer area = pendingAreas.get(i);
                Style style = area.getStyle((Viewpoint) null);
                gc.fillTriangleList(area.bodyMesh, style.realAreaWallColor);
                gc.fillTriangleList(area.outlineMesh, style.realAreaColor);
            }
            gc.setZClipping(false);
        }
    }

}
