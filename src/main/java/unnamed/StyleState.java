/*
 * Plain mutable holder for a style, its font, an index and four flags.
 */
package unnamed;

class StyleState {

    HalfEdge style;
    fim.rendering.Font font;
    int index;
    boolean isDirty;
    boolean isEnabled;
    boolean isVisible;
    boolean isCached;
}
