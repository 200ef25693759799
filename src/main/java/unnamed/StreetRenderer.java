/*
 * Draws a street feature together with the following features of the same layer in the iterator,
 * consuming them so the caller does not get them again. For each line style of the layer, every
 * collected street's mesh is drawn. Each style pass covers the whole group before the next begins,
 * and meshes are created on demand.
 */
package unnamed;

import fim.inMAP.PlacementIterator;
import fim.inMAP.Style;
import fim.inMAP.Viewpoint;
import fim.rendering.GraphicsContext;
import fim.rendering.Line;

import java.util.ArrayList;

public class StreetRenderer {

    public void drawStreet(GraphicsContext gc, Viewpoint renderer,
                           StreetLayer street, PlacementIterator list) {
        Style feature = street.getStyle(renderer);
        ArrayList streets = new ArrayList();
        streets.add(street);
        while (list.hasNext()) {
            // Stops at the first feature of another layer; only a matching feature is taken with
            // next().
            if (street.isSameLayer(list.current())) {
                StreetLayer feature1 = (StreetLayer) list.next();
                streets.add(feature1);
            } else break;
        }

        for (int i = 0; i < feature.lineColors.length; ++i) {
            int color = feature.lineColors[i];
            byte width = feature.scaledLineWidths[i];
            byte endings = feature.lineEndStyles[i];
            boolean[] dash = feature.linePatterns[i];
            boolean antialiasing = feature.lineAntialiasing[i];

            Line line = new Line();
            line.setStyle(color, width, endings, dash, antialiasing);
            for (int j = 0; j < streets.size(); ++j) {
                StreetLayer s = (StreetLayer) streets.get(j);
                if (s.mesh == null) s.draw(gc); // create mesh if not created yet
                if (s.mesh != null) gc.drawLineMesh(s.mesh, line);
            }
        }
    }
    
}
