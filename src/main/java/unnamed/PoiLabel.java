package unnamed;

import fim.inMAP.Style;

/**
 * Plain data holder for one point-of-interest label.
 */
class PoiLabel {
    boolean active;
    int x;
    int y;
    int category;
    int iconId;
    int priority;
    char[] text;
    Style style;
    fim.rendering.LabelStyle labelBox;
}
