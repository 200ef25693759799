package unnamed;

import fim.inMAP.PlacementIterator;
import fim.inMAP.Style;
import fim.inMAP.Viewpoint;
import fim.rendering.GraphicsContext;

class StreetLabelRenderer {
	private LabelPlacer textRenderer;
	
	StreetLabelRenderer() {
		textRenderer = new LabelPlacer();
	}
	
	/**
	 * Feeds this layer's street paths, then those of each following placement that
	 * streetLayer.isSameLayer accepts, into one placer batch. The batch is flushed once, with
	 * clipping turned off while it flushes.
	 */
	void renderStreetLabels(GraphicsContext gc, Viewpoint viewpoint, StreetLayer streetLayer, PlacementIterator placements, LabelCollider labelCollider) {
		textRenderer.begin(streetLayer, viewpoint, labelCollider, gc);
		drawPathLabels(streetLayer);

		// The loop stops at the first placement that isSameLayer rejects. That placement is only
		// inspected through current(), not taken with next().
		while (placements.hasNext() && streetLayer.isSameLayer(placements.current()))
			drawPathLabels((StreetLayer) placements.next());

		gc.setClipEnabled(false);

		boolean showTextLabels = viewpoint.streetnamesEnabled;

		if (showTextLabels) {
			Style style = streetLayer.getStyle(viewpoint);
			
			// Street names are turned off below a text height of 8, for example at 7. The paths
			// are still flushed, governed by streetsEnabled.
			if (style.textStyle.height < 8)
				showTextLabels = false;
		}

		textRenderer.flush(gc, showTextLabels, viewpoint.streetsEnabled);		
		gc.setClipEnabled(true);
	}

	/**
	 * Adds every path of every street to the placer, all against the same tile bounds.
	 */
	private void drawPathLabels(StreetLayer streetLayer) {
		int lineCount = streetLayer.streetCount;
		Rect2 tileCoordinates = streetLayer.tile.bounds;
		
		for (int i = 0; i < lineCount; i++) {
			TextLabel label = streetLayer.streets[i];
			char[] text = label.text;
			int pathCount = label.pathCount;

			for (int bi = 0; bi < pathCount; bi++) {
				textRenderer.add(label.paths[bi], text, tileCoordinates);
			}
		}		
	}
}
