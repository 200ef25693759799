/*
 * Per-label record kept by LabelBuffer between collection and drawing.
 */
package unnamed;

import fim.inMAP.Style;
import fim.rendering.LabelStyle;

class PlacedLabel {
    boolean placed;
    char[] text;
    int screenX;
    int screenY;
    int worldX;
    int worldY;
    int rotation;
    LabelStyle textStyle;
    Style style;
}
