/*
 * Holds the point labels collected for a pass and the screen boxes of labels already drawn, so
 * later labels can be rejected when they overlap. tryAddLabel stores a label only if its laid-out
 * box meets the view rectangle. PointNameRenderer.drawLabels then walks the entries with
 * hasMoreLabels and takeLabel, asking overlapsPlaced before drawing and calling addBounds after.
 * beginFrame discards all labels, while resetForFrame keeps them marked unplaced; both clear the
 * drawn boxes and set the view size.
 */
package unnamed;

import fim.inMAP.Style;
import fim.inMAP.Viewpoint;
import fim.rendering.LabelLayout;
import fim.rendering.LabelStyle;
import fim.rendering.TextItem;

public class LabelBuffer {

    /**
     * Slots beyond labelCount keep their objects and are refilled by tryAddLabel rather than
     * recreated.
     */
    private PlacedLabel[] labels = new PlacedLabel[20];
    private LabelLayout[] labelBounds = new LabelLayout[20];
    private int labelCount = 0;
    private int boundsCount = 0;
    private int nextLabelIndex = 0;
    private LabelLayout candidateBounds = new LabelLayout();
    private TextItem candidateLabel = new TextItem(null, 0, 0, 0, 0, null);
    private Rect2 viewBounds = new Rect2(0, 0, 0, 0);

    PlacedLabel takeLabel() {
        // There is no bounds check, so callers test hasMoreLabels first.
        return labels[nextLabelIndex++];
    }

    boolean hasMoreLabels() {
        return nextLabelIndex < labelCount;
    }

    void addBounds(TextItem text) {
        // Grows by 20 one slot early, e.g. at length 20 and boundsCount 19 it becomes 40 before
        // index 19 is written; existing LabelLayout objects are reused.
        if (boundsCount >= labelBounds.length - 1) {
            LabelLayout[] bounds = new LabelLayout[labelBounds.length + 20];
            System.arraycopy(labelBounds, 0, bounds, 0, boundsCount);
            labelBounds = bounds;
        }
        if (labelBounds[boundsCount] == null) {
            labelBounds[boundsCount] = new LabelLayout();
        }
        labelBounds[boundsCount++].layout(text);
    }

    public void beginFrame(Viewpoint renderer) {
        labelCount = 0;
        boundsCount = 0;
        nextLabelIndex = 0;
        // Only right and bottom are set; left and top stay 0 from construction.
        viewBounds.right = renderer.getWidth();
        viewBounds.bottom = renderer.getHeight();
    }

    public void resetForFrame(Viewpoint renderer) {
        for (int i = 0; i < labelCount; i++) {
            labels[i].placed = false;
        }
        boundsCount = 0;
        nextLabelIndex = 0;
        viewBounds.right = renderer.getWidth();
        viewBounds.bottom = renderer.getHeight();
    }

    boolean overlapsPlaced(TextItem text) {
        candidateBounds.layout(text);
        for (int i = 0; i < boundsCount; i++) {
            LabelLayout label = labelBounds[i];
            if (LineGeometry.intersects(candidateBounds, label)) {
                return true;
            }
        }
        return false;
    }

    public boolean tryAddLabel(char[] text, int x, int y, int wx, int wy,
                               int rotation, Viewpoint renderer,
                               Style enclosing,
                               LabelStyle style) {
        if (text == null || text.length < 1) {
            return false;
        }
        candidateLabel.set(text, text.length, x, y, rotation, style);
        candidateBounds.layout(candidateLabel);
        // Labels whose box misses the view rectangle are not stored and return false.
        if (!LineGeometry.intersectsRect(candidateBounds, viewBounds)) {
            return false;
        }
        if (labelCount == labels.length) {
            PlacedLabel[] labels0 = new PlacedLabel[labels.length + 20];
            System.arraycopy(labels, 0, labels0, 0, labels.length);
            labels = labels0;
        }

        if (labels[labelCount] == null) {
            labels[labelCount] = new PlacedLabel();
        }
        PlacedLabel entry = labels[labelCount];
        // The text array is stored by reference, so later changes to it show in the drawn label.
        entry.text = text;
        entry.screenX = x;
        entry.screenY = y;
        entry.placed = true;
        entry.worldX = wx;
        entry.worldY = wy;
        entry.rotation = rotation;
        entry.textStyle = style;
        entry.style = enclosing;
        labelCount++;
        return true;
    }

}
