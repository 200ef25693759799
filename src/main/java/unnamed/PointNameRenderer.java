/*
 * Collects point-feature names into a LabelBuffer and later draws them without overlap.
 * drawPointName projects each named point to the screen and offers it to the buffer. drawLabels
 * reprojects entries marked unplaced and skips any whose box overlaps one already drawn. For each
 * remaining label it draws an optional shield, then the text, and records the label's box.
 */
package unnamed;

import fim.inMAP.Style;
import fim.inMAP.Viewpoint;
import fim.rendering.Attributes;
import fim.rendering.GraphicsContext;
import fim.rendering.LabelLayout;
import fim.rendering.LabelStyle;
import fim.rendering.Line;
import fim.rendering.PointBuffer;
import fim.rendering.TextItem;

public class PointNameRenderer {

    private int[] screenCoords = new int[3];
    /**
     * One reusable text item, refilled per label in drawLabels; the 256-char array is replaced by
     * each entry's own text.
     */
    private final TextItem scratchLabel = new TextItem(new char[256], 0, 0, 0, 0, null);
    private LabelLayout shieldBounds = new LabelLayout();

    public PointNameRenderer() {
        scratchLabel.upsideDown = true;
    }

    public void drawPointName(PointLabelLayer featurePoints, GraphicsContext gc, Viewpoint renderer, LabelBuffer layout) {
        Style enclosing = featurePoints.getStyle(renderer);
        // Names are skipped when the style's font does not load or the scaled font height is below
        // 22.
        if (gc.getFont(enclosing.fontName) != null) {
            FeatureLayerRenderer.applyStyle(enclosing, gc, renderer);
            LabelStyle style = enclosing.textStyle;
            if (style.height >= 22) {
                int n = featurePoints.count;
                for (int i = 0; i < n; i++) {
                    char[] text = featurePoints.texts[i];
                    if (text != null) {
                        int wx = featurePoints.xs[i];
                        int wy = featurePoints.ys[i];
                        int rotation = featurePoints.angles[i];
                        if (enclosing.textRotationAllowed) {
                            // With rotation allowed, the stored angle is made relative to the
                            // current view rotation and normalized.
                            rotation = FixedMath.normalizeAngle(rotation - renderer.getRotation());
                        }
                        // y is negated before projection, and that negated value is stored as
                        // worldY, so drawLabels reprojects with it directly.
                        renderer.translateAbsoluteCoordinates(wx, -wy, screenCoords);
                        int screenX = screenCoords[0], screenY = screenCoords[1];
                        layout.tryAddLabel(text, screenX, screenY, wx, -wy, rotation, renderer, enclosing, style);
                    }
                }
            }
        }
    }

    public void drawLabels(GraphicsContext gc, Viewpoint renderer, LabelBuffer layout) {
        gc.setClipEnabled(true);
        while (layout.hasMoreLabels()) {
            PlacedLabel entry = layout.takeLabel();
            // Entries kept by resetForFrame are reprojected from their stored world position.
            if (!entry.placed) {
                renderer.translateAbsoluteCoordinates(entry.worldX, entry.worldY, screenCoords);
                entry.screenX = screenCoords[0];
                entry.screenY = screenCoords[1];
                entry.placed = true;
            }
            scratchLabel.x = entry.screenX;
            scratchLabel.y = entry.screenY;
            scratchLabel.style = entry.textStyle;
            scratchLabel.angle = entry.rotation;
            scratchLabel.text = entry.text;
            scratchLabel.size = entry.text.length;
            // Earlier labels win: a label is drawn only if it misses every box recorded so far,
            // and its own box is recorded after drawing.
            if (!layout.overlapsPlaced(scratchLabel)) {
                Style enclosing = entry.style;
                if (enclosing != null && enclosing.fontHasShield) {
                    drawShield(gc, scratchLabel, enclosing);
                }
                gc.drawText(scratchLabel);
                layout.addBounds(scratchLabel);
            }
        }
    }

    /**
     * Fills the label's laid-out quad grown by one unit. When the border colour differs from the
     * fill, the quad is grown once more and its four sides are drawn as separate lines.
     */
    private void drawShield(GraphicsContext gc, TextItem text, Style enclosing) {
        int borderColor = enclosing.fontShieldBorderColor, fillColor = enclosing.fontShieldBackgroundColor;
        shieldBounds.layout(text);
        expandBounds(shieldBounds, 1);

        PointBuffer buf = new PointBuffer();
        Attributes material = new Attributes(fillColor, true, false); 
        // The first corner is repeated to close the polygon.
        long[] xs = {shieldBounds.x0, shieldBounds.x1, shieldBounds.x2, shieldBounds.x3, shieldBounds.x0};
        long[] ys = {shieldBounds.y0, shieldBounds.y1, shieldBounds.y2, shieldBounds.y3, shieldBounds.y0};
        buf.append(xs, ys, xs.length);
        gc.fillPolygon(buf, material);

        if (borderColor != fillColor) {
            expandBounds(shieldBounds, 1);
            Line line = new Line();
            line.endStyle = 2;
            line.setStyle(borderColor, 4, (byte) 3, null, true);

            line.setCoordinates(shieldBounds.x0, shieldBounds.y0, shieldBounds.x1, shieldBounds.y1);
            gc.drawLine(line);
            line.setCoordinates(shieldBounds.x1, shieldBounds.y1, shieldBounds.x2, shieldBounds.y2);
            gc.drawLine(line);
            line.setCoordinates(shieldBounds.x2, shieldBounds.y2, shieldBounds.x3, shieldBounds.y3);
            gc.drawLine(line);
            line.setCoordinates(shieldBounds.x3, shieldBounds.y3, shieldBounds.x0, shieldBounds.y0);
            gc.drawLine(line);
        }
    }

    /**
     * Shifts each corner one step in x and y, treating corner 0 as top-left, 1 top-right, 2
     * bottom-right and 3 bottom-left with y downward; for a rotated quad the shift stays
     * axis-aligned.
     */
    private void expandBounds(LabelLayout bounds, int expand) {
        bounds.x0 -= expand;
        bounds.y0 -= expand;
        bounds.x3 -= expand;
        bounds.y3 += expand;
        bounds.x1 += expand;
        bounds.y1 -= expand;
        bounds.x2 += expand;
        bounds.y2 += expand;
    }

}
