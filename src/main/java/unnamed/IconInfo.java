/*
 * Mutable holder for one icon's world coordinates, category and two integer ids, plus an optional
 * description and layer name that the five-argument constructor leaves null.
 */
package unnamed;

public class IconInfo {
    public int worldX, worldY, category, iconId, poiId;
    public String description, layer;

    public IconInfo() {
    }

    public IconInfo(int wx, int wy, int category, int iconId, int poiId) {
        this.category = category;
        this.worldX = wx;
        this.worldY = wy;
        this.iconId = iconId;
        this.poiId = poiId;
    }

    @Override
    public String toString() {
        // poiId is printed after the words "of type" and iconId after "id".
        return "Icon of type " + poiId + " with id " + iconId + ", category " + category + " and world " + worldX + ", " + worldY +
                " of layer " + this.layer + " description " + "[" + description + "]";
    }
}
