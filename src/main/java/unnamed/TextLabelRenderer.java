/*
 * Turns point label layers into candidate labels and later draws those that fit. drawTextLabel
 * projects each labelled point and hands it to the LabelCollider together with its absolute
 * position. drawPlacedLabels walks the stored labels in insertion order and reprojects any that
 * are marked inactive. It draws a label only if the label's box misses every box drawn before it
 * in that pass, so earlier labels win. Shields are filled, and optionally outlined, behind the
 * text.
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

class TextLabelRenderer {
	/** Temporary coordinates */
	private int[] tempCoords;
	/**
	 * Reused for every label; its text array and size are replaced per label, so the 256-char
	 * buffer does not limit text length.
	 */
	private final TextItem scratchBox;
	private LabelLayout shieldBox;

	TextLabelRenderer() {
		tempCoords = new int[3];
		scratchBox = new TextItem(new char[256], 0, 0, 0, 0, null);
		scratchBox.upsideDown = true;
		shieldBox = new LabelLayout();
	}

	void drawPlacedLabels(GraphicsContext gc, Viewpoint viewpoint, LabelCollider labelCollider) {		
		gc.setClipEnabled(true);

		while (labelCollider.hasNextLabel()) {
			PoiLabel poiLabel = labelCollider.nextLabel();

			// Dynamically translate labels whose final position was
			// not decided when they were added
			if (!poiLabel.active) {
				// Needs translation
				viewpoint.translateAbsoluteCoordinates(poiLabel.worldX, poiLabel.worldY, tempCoords);
				// Labels deactivated by resetForFrame are projected again from their stored
				// worldX and worldY values.
				poiLabel.x = tempCoords[0];
				poiLabel.y = tempCoords[1];
				poiLabel.active = true;
			}

			scratchBox.x = poiLabel.x;
			scratchBox.y = poiLabel.y;
			scratchBox.angle = poiLabel.angle;
			scratchBox.style = poiLabel.textStyle;
			scratchBox.text = poiLabel.text;
			scratchBox.size = poiLabel.text.length;

			// Greedy test against boxes drawn earlier in this pass; a drawn label's box is then
			// recorded, so any later label that overlaps it is skipped.
			if (!labelCollider.overlapsOccupied(scratchBox)) {
				Style style = poiLabel.style;

				if (style != null && style.fontHasShield) {
					drawShield(gc, scratchBox, style);
				}

				gc.drawText(scratchBox);
				labelCollider.addOccupiedBox(scratchBox);
			}
		}
	}
	
	private void drawShield(GraphicsContext gc, TextItem label, Style style) {
		int borderColor = style.fontShieldBorderColor;
		int bgColor = style.fontShieldBackgroundColor;

		shieldBox.layout(label);
		// Grows the text box by one unit per side before filling; a border grows it once more, so
		// the edge lines run one unit outside the fill.
		expandBox(shieldBox, 1);

		PointBuffer points = new PointBuffer();
		Attributes attributes = new Attributes(bgColor, true, false);
		// Corner 0 is repeated to close the outline, giving five points.
		long[] xs = new long[] {shieldBox.x0, shieldBox.x1, shieldBox.x2, shieldBox.x3, shieldBox.x0};
		long[] ys = new long[] {shieldBox.y0, shieldBox.y1, shieldBox.y2, shieldBox.y3, shieldBox.y0};
		points.append(xs, ys, xs.length);
		gc.fillPolygon(points, attributes);

		// When the border and fill colours match, no outline is drawn.
		if (borderColor != bgColor) {
			expandBox(shieldBox, 1);

			Line line = new Line();
			line.endStyle = 2;
			line.setStyle(borderColor, 4, (byte) 3, null, true);
			// Draw in the shield border edges
			line.setCoordinates(shieldBox.x0, shieldBox.y0, shieldBox.x1, shieldBox.y1);
			gc.drawLine(line);
			line.setCoordinates(shieldBox.x1, shieldBox.y1, shieldBox.x2, shieldBox.y2);
			gc.drawLine(line);
			line.setCoordinates(shieldBox.x2, shieldBox.y2, shieldBox.x3, shieldBox.y3);
			gc.drawLine(line);
			line.setCoordinates(shieldBox.x3, shieldBox.y3, shieldBox.x0, shieldBox.y0);
			gc.drawLine(line);
		}	
	}

	/**
	 * Corner 0 moves left and up, 1 right and up, 2 right and down, and 3 left and down; e.g. with
	 * radius 1, x0 10 and x1 50 become 9 and 51.
	 */
	private void expandBox(LabelLayout rectangle, int radius) {
		rectangle.x0 -= radius;
		rectangle.y0 -= radius;
		rectangle.x3 -= radius;
		rectangle.y3 += radius;
		rectangle.x1 += radius;
		rectangle.y1 -= radius;
		rectangle.x2 += radius;
		rectangle.y2 += radius;
	}

	void drawTextLabel(PointLabelLayer pointLabelLayer, GraphicsContext gc, Viewpoint viewpoint, LabelCollider labelCollider) {	
		// Layers whose named font cannot be loaded add no labels.
		Style style = pointLabelLayer.getStyle(viewpoint);

		// Draw text
		if (gc.getFont(style.fontName) == null) {
			// Style has no font loaded - skip label
		} else {
			MapRenderer.applyTextStyle(style, gc, viewpoint);
			LabelStyle labelStyle = style.textStyle;

			// Labels with a text height below 8 are not added.
			if (labelStyle.height >= 8) {
				int labelCount = pointLabelLayer.count;

				for (int k = 0; k < labelCount; k++) {
					char[] text = pointLabelLayer.texts[k];

					if (text != null) {
						int x = pointLabelLayer.xs[k];
						int y = pointLabelLayer.ys[k];
						int unadjustedOrientationAngle = pointLabelLayer.angles[k];
						int orientationAngle = unadjustedOrientationAngle;

						// The view rotation is subtracted from the stored angle, and the result is
						// normalised by FixedMath.
						if (style.textRotationAllowed) {
							// Rotation compensation
							orientationAngle = FixedMath.normalizeAngle(unadjustedOrientationAngle - viewpoint.getRotation());
						}

						// y is negated before projection, and the same negated value is stored as
						// worldY, so reprojection in drawPlacedLabels lands on the same point.
						viewpoint.translateAbsoluteCoordinates(x, -y, tempCoords);
						labelCollider.addLabel(text, tempCoords[0], tempCoords[1], x, -y, orientationAngle, viewpoint, style, labelStyle);
					}
				}
			}
		}
	}
}
