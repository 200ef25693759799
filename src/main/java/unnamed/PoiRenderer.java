/*
 * Draws point-of-interest icons and finds the icon nearest a screen point. Both paths apply the
 * same filter: an icon counts only if its id passes the optional list and an image named "i" plus
 * the id plus ".png" loads from the graphics context. Icon positions come from the layer in world
 * coordinates and are converted with worldToView.
 */
package unnamed;

import fim.inMAP.Style;
import fim.inMAP.Viewpoint;
import fim.rendering.CacheItem;
import fim.rendering.GraphicsContext;

class PoiRenderer {
    /**
     * Null allows every icon; otherwise only the listed ids.
     */
    private int[] allowedCategories;

    private boolean isAllowed(int iconId) {
        boolean isAllowed = false;
        if(this.allowedCategories != null) {
            // Linear scan; the first match returns at once.
            for(int icon = 0; icon < this.allowedCategories.length; ++icon) {
                if(this.allowedCategories[icon] == iconId) {
                    return true;
                }
            }
        } else {
            isAllowed = true;
        }

        return isAllowed;
    }

    public void drawPois(GraphicsContext g, Viewpoint viewpoint, IconLayer iconLayer) {
        Style poiStyle =  iconLayer.getStyle(viewpoint);
        int category = poiStyle.poiCategory;
        int width = viewpoint.getWidth();
        int height = viewpoint.getHeight();
        int iconCount = iconLayer.iconCount;
        // Alpha is set once for the whole layer.
        g.setIconAlpha(poiStyle.iconAlpha);

        for(int index = 0; index < iconCount; ++index) {
            int x = (int)iconLayer.xs[index];
            int y = (int)iconLayer.ys[index];
            int image = iconLayer.iconIds[index];
            if(this.isAllowed(image)) {
                CacheItem item = g.loadItem("i" + image + ".png");
                if(item != null) {
                    int poiId = iconLayer.iconFlags[index];
                    char[] description = iconLayer.iconNames[index];
                    int[] coord = viewpoint.worldToView(x, y);
                    int viewX = coord[0];
                    int viewY = coord[1];
                    int iconWidth = item.getWidth();
                    int iconHeight = item.getHeight();
                    // The icon's box extends right and down from its view point by the image size
                    // and is drawn if it overlaps the view; view x -5 with a 16 pixel wide icon is
                    // still drawn.
                    if(viewX < width && iconWidth + viewX > 0 && viewY < height && iconHeight + viewY > 0) {
                        IconInfo icon = new IconInfo(x, y, category, image, poiId);
                        icon.description = description != null?new String(description):"";
                        icon.layer = poiStyle.name;
                        g.drawItem(item, viewX, viewY);
                    }
                }
            }
        }

    }

    public LayerEntry findNearest(Viewpoint viewpoint, GraphicsContext g, int x, int y, IconLayer[] iconLayers) {
        boolean found = false;
        int minDist = Integer.MAX_VALUE;
        IconInfo nearestStub = new IconInfo();
        IconLayer layer = null;

        for(int layerIndex = 0; layerIndex < iconLayers.length; ++layerIndex) {
            IconLayer currentLayer = iconLayers[layerIndex];
            int iconCount = currentLayer.iconCount;

            for(int iconIndex = 0; iconIndex < iconCount; ++iconIndex) {
                int lx = (int)currentLayer.xs[iconIndex];
                int ly = (int)currentLayer.ys[iconIndex];
                int iconId = currentLayer.iconIds[iconIndex];
                if(this.isAllowed(iconId) && g.loadItem("i" + iconId + ".png") != null) {
                    int poiId = currentLayer.iconFlags[iconIndex];
                    char[] description = currentLayer.iconNames[iconIndex];
                    int[] coord = viewpoint.worldToView(lx, ly);
                    int viewX = coord[0];
                    int viewY = coord[1];
                    // Only icons whose anchor point lies inside the view are candidates.
                    if(viewX >= 0 && viewY >= 0 && viewX < viewpoint.getWidth() && viewY < viewpoint.getHeight()) {
                        int dist = FixedMath.distance(x, y, viewX, viewY);
                        // Strict comparison keeps the earliest icon on a tie.
                        if(dist < minDist) {
                            found = true;
                            minDist = dist;
                            layer = currentLayer;
                            // One stub is reused and overwritten on each closer hit; a missing
                            // description stays null here, unlike the empty string used when
                            // drawing.
                            nearestStub.description = description != null?new String(description):null;
                            nearestStub.layer = currentLayer.getStyle(viewpoint).name;
                            nearestStub.category = currentLayer.getStyle(viewpoint).poiCategory;
                            nearestStub.iconId = iconId;
                            nearestStub.poiId = poiId;
                            nearestStub.worldX = lx;
                            nearestStub.worldY = ly;
                        }
                    }
                }
            }
        }

        // Null when no icon passed the filter inside the view.
        return found?new LayerEntry(layer, nearestStub):null;
    }
}
