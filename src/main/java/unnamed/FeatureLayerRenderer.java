/*
 * Dispatches map features to the area, street, icon and point-name renderers, and shares one
 * LabelBuffer among them. prepare resets the label buffer and empties the queued areas, so it
 * belongs at the start of each pass. drawCursorStep draws one feature per call, and
 * drawUnderLayers flushes the queued raised areas. drawCursorLabels collects point names into the
 * buffer, and drawOverLayers draws what was collected. collectLabels hit-tests icons at a screen
 * point.
 */
package unnamed;

import fim.inMAP.PlacementIterator;
import fim.inMAP.Style;
import fim.inMAP.Viewpoint;
import fim.rendering.GraphicsContext;
import fim.rendering.LabelStyle;

public class FeatureLayerRenderer implements fim.inMAP.MapLayerRenderer.LayerRenderer {

    private PointNameRenderer pointNameRenderer = new PointNameRenderer();
    private AreaRenderer areaRenderer = new AreaRenderer();
    private StreetRenderer streetRenderer = new StreetRenderer();
    private IconPicker iconRenderer = new IconPicker();
    private LabelBuffer labelBuffer = new LabelBuffer();

    @Override
    public void prepare(boolean startOfFrame, Viewpoint renderer) {
        // A start-of-frame call drops every buffered label. Otherwise the labels are kept but
        // marked unplaced, so drawLabels reprojects them from their stored world position.
        if (startOfFrame) {
            labelBuffer.beginFrame(renderer);
        } else {
            labelBuffer.resetForFrame(renderer);
        }
        areaRenderer.clear();
    }

    @Override
    public void drawCursorLabels(Viewpoint renderer, GraphicsContext gc, PlacementIterator list) {
        if (renderer.pointnamesEnabled) {
            // Rewinding gathers labels from every feature in the list, however far drawing has
            // advanced the iterator.
            list.rewind();
            while (list.hasNext()) {
                MapLayer feature = list.next();
                if (feature instanceof PointLabelLayer) {
                    pointNameRenderer.drawPointName((PointLabelLayer) feature, gc, renderer, labelBuffer);
                }
            }
        }
    }

    @Override
    public void drawCursorStep(Viewpoint renderer, GraphicsContext gc, PlacementIterator list) {
        // Advances the iterator by one; StreetRenderer may advance it further by consuming
        // following features of the same layer. A feature whose kind is disabled is consumed
        // without drawing.
        MapLayer feature = list.next();
        if (feature instanceof StreetLayer && renderer.streetsEnabled) {
            streetRenderer.drawStreet(gc, renderer, (StreetLayer) feature, list);
        } else if (feature instanceof IconLayer && renderer.iconsEnabled) {
            iconRenderer.drawIcon(gc, renderer, (IconLayer) feature);
        } else if (feature instanceof AreaLayer && renderer.areasEnabled) {
            areaRenderer.drawArea((AreaLayer) feature, gc);
        }
    }

    @Override
    public void drawUnderLayers(Viewpoint renderer, GraphicsContext gc) {
        areaRenderer.flushAreas(gc);
    }

    @Override
    public void drawOverLayers(Viewpoint renderer, GraphicsContext gc) {
        pointNameRenderer.drawLabels(gc, renderer, labelBuffer);
    }

    @Override
    public LayerEntry collectLabels(Viewpoint renderer, GraphicsContext gc, int x, int y, IconLayer[] list) {
        return iconRenderer.findNearestIcon(renderer, gc, x, y, list);
    }

    /**
     * Copies the style's font settings into the style's own LabelStyle object. Without a font
     * name, the context's default font metrics are used.
     */
    public static void applyStyle(Style feature, GraphicsContext gc,
                                  Viewpoint renderer) {
        String fontName = feature.fontName;
        LabelStyle style = feature.textStyle;
        if (fontName != null) {
            style.font = gc.getFont(fontName);
        } else {
            style.font = gc.getFontMetrics();
        }
        style.scaleX = feature.fontAxisRatio;
        style.color = feature.fontColor;
        style.height = feature.scaledFontSize;
        style.hasOutline = feature.fontIsOutlined;
        style.outlineColor = feature.fontOutlineColor;
        style.tilt = feature.fontSlanth;
    }

}
