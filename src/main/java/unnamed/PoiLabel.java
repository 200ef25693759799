/*
 * Holds one label's screen and world position, angle, text, styles.
 */
package unnamed;

import fim.inMAP.Style;

class PoiLabel {
    boolean active;
    int x;
    int y;
    int worldX;
    int worldY;
    int angle;
    char[] text;
    Style style;
    fim.rendering.LabelStyle textStyle;
}
