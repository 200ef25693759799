/*
 * A label's text plus its paths. sizeBytes adds a fixed part, two bytes per char and each path's
 * own estimate, and the fill methods forward their arguments to every path.
 */
package unnamed;

public class TextLabel {
    public char[] text;
    public int pathCount;
    public LabelPath paths[];

    /**
     * Creates an empty paths array; every slot must be filled before sizeBytes or either fill
     * method, since both dereference each path.
     */
    public TextLabel(int paths, char[] text) {
        pathCount = paths;
        this.text = text;
        this.paths = new LabelPath[paths];
    }

    public int sizeBytes() {
        // Two 3-segment paths with 4 chars give 32+8+8 plus 2*(32+24), which is 160.
        int result = 32 + pathCount * 4;
        if (text != null) {
            result += text.length * 2;
        }
        for (int i = 0; i < pathCount; i++) {
            result += paths[i].sizeBytes();
        }
        return result;
    }

    void fillPoints(int xOffset, int yOffset, int zoomShift) {
        for (int i = 0; i < pathCount; i++) {
            paths[i].fillPoints(xOffset, yOffset, zoomShift);
        }
    }

    // variant that treats the path arrays as absolute coordinates
    void fillPointsLinear(int xOffset, int yOffset, int zoom) {
        for (int i = 0; i < pathCount; i++) {
            paths[i].fillPointsLinear(xOffset, yOffset, zoom);
        }
    }
}
