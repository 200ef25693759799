/*
 * Routes each map layer to a drawer by its type and coordinates the drawing passes of a frame.
 * prepare resets the label collider and empties the queues of raised areas. drawCursorStep then
 * takes layers one at a time from the placement iterator: it draws streets, POIs and flat areas at
 * once and queues areas with height. drawUnderLayers draws that queue, and drawOverLayers draws
 * the stored point labels that still have room. The single LabelCollider is passed to both point
 * label and street label drawing.
 */
package unnamed;

import fim.inMAP.PlacementIterator;
import fim.inMAP.Style;
import fim.inMAP.Viewpoint;
import fim.rendering.GraphicsContext;
import fim.rendering.LabelStyle;

/**
 * Wrapper for several layer renderers:
 * Labels, Streets, POIs, areas
 */
public class MapRenderer implements fim.inMAP.MapLayerRenderer.LayerRenderer {
	private TextLabelRenderer labelRenderer;
	private AreaDrawer plainAreaRenderer;
	private AreaRenderer2 areaRenderer;
	private ExtrudedAreaRenderer extrudedAreaRenderer;
	private TriangleAreaRenderer triangleAreaRenderer;
	private StreetLabelRenderer streetLabelRenderer;
	private PoiRenderer lineRenderer;
	private LabelCollider labelCollider;

	public MapRenderer() {
		// Labels
		labelRenderer = new TextLabelRenderer();

		// Areas
		plainAreaRenderer = new AreaDrawer();
		areaRenderer = new AreaRenderer2();
		extrudedAreaRenderer = new ExtrudedAreaRenderer();
		triangleAreaRenderer = new TriangleAreaRenderer();

		// Streets
		streetLabelRenderer = new StreetLabelRenderer();

		// POIs
		lineRenderer = new PoiRenderer();

		// Label placement
		labelCollider = new LabelCollider();
	}

	@Override
	public void prepare(boolean newFrame, Viewpoint viewpoint) {
		// When newFrame is true, all stored labels are dropped; otherwise they are kept and only
		// marked for reprojection. Placed boxes are cleared either way.
		if (newFrame) {
			labelCollider.reset(viewpoint);
		} else {
			labelCollider.resetForFrame(viewpoint);			
		}
		
		// Both queues are emptied because which one drawCursorStep fills depends on the graphics
		// context.
		extrudedAreaRenderer.clear();
		triangleAreaRenderer.clear();
	}

	@Override
	public void drawCursorLabels(Viewpoint viewpoint, GraphicsContext gc, PlacementIterator placements) {
		// Rewinds so every placement is visited; only point label layers whose built flag is false
		// add labels.
		placements.rewind();

		while (placements.hasNext()) {
			MapLayer layer = placements.next();

			if (layer instanceof PointLabelLayer && !((PointLabelLayer) layer).built) {
				labelRenderer.drawTextLabel((PointLabelLayer) layer, gc, viewpoint, labelCollider);
			}
		}
	}

	@Override
	public void drawCursorStep(Viewpoint viewpoint, GraphicsContext gc, PlacementIterator placements) {		
		// The result of canFillPolygons picks the drawer for every area layer below. Polygon fills
		// use the extruded and plain drawers; otherwise the triangle and mesh drawers. Areas with
		// height are only queued here, and drawUnderLayers draws them using the same
		// canFillPolygons choice.
		boolean canFillPolygons = gc.canFillPolygons();
		// Exactly one placement is consumed here; renderStreetLabels may consume further street
		// placements that follow it.
		MapLayer layer = placements.next();

		if (layer instanceof StreetLayer) {
			streetLabelRenderer.renderStreetLabels(gc, viewpoint, (StreetLayer) layer, placements, labelCollider);
		} else if (layer instanceof IconLayer) {
			lineRenderer.drawPois(gc, viewpoint, (IconLayer) layer);
		} else if (layer instanceof AreaLayer) {
			if (extrudedAreaRenderer.hasHeight((AreaLayer) layer, viewpoint)) {
				// Enqueue area layer for later
				if (canFillPolygons) {
					extrudedAreaRenderer.collect(viewpoint, (AreaLayer) layer);
				} else {
					triangleAreaRenderer.collectPolygons(viewpoint, (AreaLayer) layer);
				}
			} else {
				// Draw area layer
				if (canFillPolygons) {
					plainAreaRenderer.draw((AreaLayer) layer, gc, viewpoint);
				} else {
					areaRenderer.drawAreas((AreaLayer) layer, gc, viewpoint);
				}
			}
		}
	}

	@Override
	public void drawUnderLayers(Viewpoint viewpoint, GraphicsContext gc) {
		if (gc.canFillPolygons()) {
			extrudedAreaRenderer.draw(gc, viewpoint);
		} else {
			triangleAreaRenderer.drawTriangles(gc, viewpoint);
		}
	}

	@Override
	public void drawOverLayers(Viewpoint viewpoint, GraphicsContext gc) {
		// Draw the labels for which there was room
		labelRenderer.drawPlacedLabels(gc, viewpoint, labelCollider);
	}

	@Override
	public LayerEntry collectLabels(Viewpoint viewpoint, GraphicsContext gc, int x, int y, IconLayer[] iconLayers) {
		// The result is findNearest's entry, or null when it returns null.
		LayerEntry entry = null;

		// Now optionally collect POI info
		LayerEntry poiEntry = lineRenderer.findNearest(viewpoint, gc, x, y, iconLayers);

		if (poiEntry != null)
			entry = poiEntry;

		return entry;
	}
	
	/**
	 * Writes the font settings into the style's own textStyle object in place; when fontName is
	 * null, the context's current font metrics serve as the font.
	 */
	public static void applyTextStyle(Style style, GraphicsContext gc, Viewpoint viewpoint) {
		String fontName = style.fontName;
		LabelStyle labelStyle = style.textStyle;
		
		if (fontName != null) {
			labelStyle.font = gc.getFont(fontName); 
		} else {
			labelStyle.font = gc.getFontMetrics();
		}
		
		labelStyle.scaleX = style.fontAxisRatio;
		labelStyle.color = style.fontColor;
		labelStyle.height = style.scaledFontSize;
		labelStyle.hasOutline = style.fontIsOutlined;
		labelStyle.outlineColor = style.fontOutlineColor;
		labelStyle.tilt = style.fontSlanth;
	}
}
