/*
 * Keeps the candidate labels of a frame and the boxes of labels already drawn, so a renderer can
 * skip text that would overlap. addLabel stores a label only if its laid-out box touches the
 * screen rectangle. A renderer then walks the stored labels with hasNextLabel and nextLabel, tests
 * each against the occupied boxes with overlapsOccupied, and records drawn ones with
 * addOccupiedBox. reset drops all labels, while resetForFrame keeps them but marks them inactive
 * so they are projected again. Both clear the occupied boxes and the read cursor, and both size
 * the screen rectangle to the viewpoint.
 */
package unnamed;

import fim.inMAP.Style;
import fim.inMAP.Viewpoint;
import fim.rendering.LabelLayout;
import fim.rendering.LabelStyle;
import fim.rendering.TextItem;

class LabelCollider {
	/**
	 * Label slots survive resets and are overwritten in place; only the first labelCount entries
	 * are live.
	 */
	private PoiLabel[] labels;
	private LabelLayout[] occupiedBoxes;
	private int labelCount;
	private int occupiedCount;
	/**
	 * Read position for nextLabel; callers check hasNextLabel first, since nextLabel does not test
	 * it against labelCount.
	 */
	private int labelCursor;
	private LabelLayout tempBox;
	private TextItem labelBox;
	/**
	 * Left and top stay 0; reset and resetForFrame set right and bottom to the viewport width and
	 * height.
	 */
	private Rect2 screenBounds;
	
	LabelCollider() {
		labels = new PoiLabel[20];
		occupiedBoxes = new LabelLayout[20];
		labelCount = 0;
		occupiedCount = 0;
		labelCursor = 0;
		tempBox = new LabelLayout();
		labelBox = new TextItem(null, 0, 0, 0, 0, null);
		screenBounds = new Rect2(0, 0, 0, 0);
	}
	
	PoiLabel nextLabel() {
		return labels[labelCursor++]; 
	}
	
	boolean hasNextLabel() {
		return labelCursor < labelCount;
	}
	
	void addOccupiedBox(TextItem box) {
		// Grows by 20 while one slot is still free, so the array is never completely full.
		if (occupiedCount >= occupiedBoxes.length - 1) {
			// Expand
			LabelLayout[] expanded = new LabelLayout[occupiedBoxes.length + 20];
			System.arraycopy(occupiedBoxes, 0, expanded, 0, occupiedCount);
			occupiedBoxes = expanded;
		}
		
		if (occupiedBoxes[occupiedCount] == null) {
			occupiedBoxes[occupiedCount] = new LabelLayout();
		}
		
		occupiedBoxes[occupiedCount++].layout(box);
	}
	
	public void reset(Viewpoint viewpoint) {
		labelCount = 0;
		occupiedCount = 0;
		labelCursor = 0;
		screenBounds.right = viewpoint.getWidth();
		screenBounds.bottom = viewpoint.getHeight();
	}
	
	public void resetForFrame(Viewpoint viewpoint) {
		for (int i = 0; i < labelCount; i++) {
			labels[i].active = false;
		}

		occupiedCount = 0;
		labelCursor = 0;
		screenBounds.right = viewpoint.getWidth();
		screenBounds.bottom = viewpoint.getHeight();
	}
	
	boolean overlapsOccupied(TextItem box) {
		boolean overlapping = false;		

		tempBox.layout(box);

		for (int i = 0; i < occupiedCount; i++) { 
			LabelLayout test = occupiedBoxes[i];
			
			if (LineGeometry.intersects(tempBox, test)) {
				overlapping = true;
				
				break;
			}
		}
		
		return overlapping;
	}	

	/**
	 * Null or empty text is never added, and neither is a label whose box misses the screen.
	 * Callers pass absolute coordinates as wx and wy, and the label is later projected again
	 * from them.
	 */
	boolean addLabel(char[] text, int x, int y, int wx, int wy, int angle, Viewpoint viewpoint, Style style, LabelStyle labelStyle) {
		boolean added = false;
		
		if (text != null && text.length >= 1) {
			labelBox.set(text, text.length, x, y, angle, labelStyle);
			tempBox.layout(labelBox);

			if (LineGeometry.intersectsRect(tempBox, screenBounds)) {
				if (labelCount == labels.length) {
					// Expand
					PoiLabel[] newLabels = new PoiLabel[labels.length + 20];
					System.arraycopy(labels, 0, newLabels, 0, labels.length);
					labels = newLabels;
				}

				if (labels[labelCount] == null) {
					labels[labelCount] = new PoiLabel();
				}

				// Text present in main screen
				PoiLabel poiLabel = labels[labelCount];
				poiLabel.text = text;
				poiLabel.x = x;
				poiLabel.y = y;
				poiLabel.active = true;
				poiLabel.worldX = wx;
				poiLabel.worldY = wy;
				poiLabel.angle = angle;
				poiLabel.textStyle = labelStyle;
				poiLabel.style = style;
				labelCount++;
				added = true;
			}
		}		
		
		return added;
	}
}
