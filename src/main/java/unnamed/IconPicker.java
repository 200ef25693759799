/*
 * Draws icon features and finds the icon nearest to a screen point. drawIcon builds the icon mesh
 * on first use and draws it with the style's alpha. findNearestIcon scans every icon of every
 * given layer and keeps those that pass the category filter, whose image loads and whose projected
 * point lies on screen. It returns the one with the smallest squared distance, or null when none
 * qualifies.
 */
package unnamed;

import fim.inMAP.Viewpoint;
import fim.rendering.GraphicsContext;

public class IconPicker {

    /**
     * Null allows every id; otherwise only the ids listed here pass isCategoryAllowed.
     */
    private int[] categoryFilter;

    private boolean isCategoryAllowed(int category) {
        boolean result = false;
        if (categoryFilter != null) {
            for (int i = 0; i < categoryFilter.length; ++i) {
                if (categoryFilter[i] == category) {
                    result = true;
                }
            }
        } else {
            result = true;
        }
        return result;
    }

    public void drawIcon(GraphicsContext gc, Viewpoint renderer,
                         IconLayer icon) {
        int alpha;
        if (icon.mesh == null) {
            icon.draw(gc);
        }
        alpha = icon.getStyle(renderer).iconAlpha;
        gc.setIconAlpha(alpha);
        gc.drawIconMesh(icon.mesh);
    }

    public LayerEntry findNearestIcon(Viewpoint renderer,
                                        GraphicsContext gc,
                                        int x, int y, IconLayer[] icons) {
        IconLayer bestIcon = null;
        int i, bestDist = Integer.MAX_VALUE, wx, wy, iconId;
        IconInfo info = new IconInfo();
        boolean found = false;
        for (i = 0; i < icons.length; ++i) {
            IconLayer feature = icons[i];
            int n = feature.iconCount;
            for (int k = 0; k < n; k++) {
                wx = (int) feature.xs[k];
                wy = (int) feature.ys[k];
                iconId = feature.iconIds[k];
                if (isCategoryAllowed(iconId)) {
                    if (gc.loadItem("i" + iconId + ".png") != null) {
                        int flags = feature.iconFlags[k];
                        char[] desc = feature.iconNames[k];
                        // determine screen location
                        int[] coords = renderer.worldToView(wx, wy);
                        int screenX = coords[0];
                        int screenY = coords[1];
                        
                        // Icons projected outside the view, including exactly on the right or
                        // bottom edge, are ignored.
                        if (screenX >= 0 && screenY >= 0 && screenX < renderer.getWidth() && screenY < renderer.getHeight()) {
                            int dist = FixedMath.distanceSquared(x, y, screenX, screenY);
                            // The strict comparison keeps the first icon found on a tie. info is
                            // overwritten in place, so it always describes the current best.
                            if (dist < bestDist) {
                                found = true;
                                bestDist = dist;
                                // bestIcon holds the whole layer; info records which of its icons
                                // won, with its id, flags, name and world coordinates.
                                bestIcon = feature;
                                info.description = (desc != null ? new String(desc) : null);
                                info.layer = feature.getStyle(renderer).name;
                                info.category = feature.getStyle(renderer).poiCategory;
                                info.iconId = iconId;
                                info.poiId = flags;
                                info.worldX = wx;
                                info.worldY = wy;
                            }
                        }
                    }
                }
            }
        }

        return found ? new LayerEntry(bestIcon, info) : null;
    }
    
}
