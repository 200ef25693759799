/*
 * Draws the icons of all member POI layers in one combined pass and answers hit tests across them.
 * On render, each layer in list order adds its drawables to one shared AnnotationQueue, which is
 * sorted by the configured mode and drawn in queue order, so later entries paint over earlier
 * ones. The projection from the latest render is kept for findAnnotationAt, which refills the same
 * queue to find the closest icon under a point. render and the hit-test methods are synchronized
 * on the group, so they never fill the shared queue at the same time.
 */
package com.obnolin.mapkit.layers;

import com.obnolin.mapkit.FIAnnotation;
import com.obnolin.mapkit.OffsetPoint;
import com.obnolin.mapkit.AbstractMapLayer;

import fim.inMAP.Viewpoint;
import fim.projection.Projection;
import fim.rendering.GraphicsContext;

import java.util.ArrayList;

import unnamed.LogFacade;

class PoiLayerGroup extends AbstractMapLayer implements FIPoiLayerGroup
{
    private ArrayList<PoiLayerImplementation>   layers;
    private AnnotationQueue                     queue;
    private Projection                          projection;

    PoiLayerGroup()
    {
        super();
        layers = new ArrayList<PoiLayerImplementation>();
        queue = new AnnotationQueue();
        projection = null;
    }

    @Override
    public void setPointSize(float size)
    {
        // Each current member gets the new size; addLayer applies the stored size to layers added
        // later.
        super.setPointSize(size);
        for (int i = 0; i < layers.size(); i++)
        {
            layers.get(i).setPointSize(size);
        }
    }

    @Override
    public void setRenderingOrder(int order)
    {
        // The order value goes straight to the queue as its sort mode: 1, 2, 4 and 8 select y
        // descending, y ascending, x descending and x ascending, and any other value keeps layer
        // order.
        queue.setSortMode(order);
    }

    @Override
    public void setIgnoreIconCenterAdjustmentWhenSorting(boolean ignoreAdjustment)
    {
        // Passing true makes the sort compare the adjusted coordinates each layer supplied, rather
        // than the entry centers.
        queue.setDescending(ignoreAdjustment);
    }

    @Override
    public synchronized void addLayer(FIPoiLayer layer)
    {
        // Only PoiLayerImplementation members can fill the queue, so other FIPoiLayer types are
        // logged and not added. No duplicate check is done, so the same layer can be added twice.
        if (!(layer instanceof PoiLayerImplementation))
        {
            LogFacade.log("FIPoiLayerGroup addLayer invalid layer type: use FIPoiLayer");
        }
        else
        {
            PoiLayerImplementation implementation = (PoiLayerImplementation)layer;
            implementation.setPointSize(pointSize);
            layers.add(implementation);
        }
    }

    @Override
    public synchronized void removeLayer(FIPoiLayer layer)
    {
        if (!(layer instanceof PoiLayerImplementation))
        {
            LogFacade.log("FIPoiLayerGroup removeLayer invalid layer type: use FIPoiLayer");
        }
        else
        {
            PoiLayerImplementation implementation = (PoiLayerImplementation)layer;
            // ArrayList.remove drops only the first matching occurrence.
            layers.remove(implementation);
        }
    }

    @Override
    public synchronized void removeAllLayers()
    {
        layers.clear();
    }

    @Override
    public synchronized void render(Viewpoint view, GraphicsContext graphics, Projection projection)
    {
        // The projection is kept for findAnnotationAt, which takes none as a parameter. Until the
        // first render it stays null, and objectAt falls back to asking each layer.
        this.projection = projection;
        queue.reset();

        for (int i = 0; i < layers.size(); i++)
        {
            layers.get(i).collectDrawables(view, graphics, this.projection, queue);
        }

        // Collection must finish first so the sort sees the entries from every layer, and the
        // cursor is reset after sorting so drawing starts at the first sorted entry.
        queue.sort();
        queue.setCursor(0);

        while (queue.hasNext())
        {
            AnnotationQueue.Entry entry = queue.next();

            // Alpha is state on the shared graphics context, so it is set before each draw to give
            // every entry its own transparency.
            graphics.setIconAlpha(entry.alpha);
            if (!entry.isPoint)
            {
                graphics.drawItemTransformed(entry.icon,
                    entry.corner1X, entry.corner1Y,
                    entry.corner2X, entry.corner2Y,
                    entry.corner3X, entry.corner3Y,
                    entry.corner4X, entry.corner4Y);
            }
            else
            {
                graphics.drawItem(entry.icon, entry.pointX, entry.pointY);
            }
        }
    }

    @Override
    public synchronized FIAnnotation objectAt(int x, int y, int mapX, int mapY, Viewpoint view, GraphicsContext graphics)
    {
        if (projection == null)
        {
            // With no projection yet, each layer is asked in list order and the first non-null
            // answer wins.
            FIAnnotation annotation = null;
            for (int i = 0; i < layers.size(); i++)
            {
                annotation = layers.get(i).objectAt(x, y, mapX, mapY, view, graphics);
                if (annotation != null)
                {
                    break;
                }
            }
            return annotation;
        }

        return findAnnotationAt(x, y, mapX, mapY, view, graphics);
    }

    public synchronized FIAnnotation findAnnotationAt(int x, int y, int mapX, int mapY, Viewpoint view, GraphicsContext graphics)
    {
        // The queue is rebuilt instead of reusing the last render's contents, and it is left
        // unsorted because only distance decides the result.
        queue.reset();

        for (int i = 0; i < layers.size(); i++)
        {
            layers.get(i).collectDrawables(view, graphics, projection, queue);
        }

        queue.setCursor(0);

        FIAnnotation closest = null;
        // The comparison below is strict, so an entry at the same squared distance as the current
        // best does not replace it and the first one collected wins; for example, two hits both at
        // squared distance 16 keep the earlier one.
        double distance = Integer.MAX_VALUE;
        while (queue.hasNext())
        {
            AnnotationQueue.Entry entry = queue.next();
            if (entry.hitTest(x, y))
            {
                double dx = x - entry.centerX;
                double dy = y - entry.centerY;
                double hitDistance = (dx * dx + dy * dy);

                if (hitDistance >= distance)
                {
                    continue;
                }

                closest = entry.annotation;
                distance = hitDistance;
            }
        }

        return closest;
    }

    @Override
    public synchronized OffsetPoint viewForAnnotation(FIAnnotation annotation)
    {
        OffsetPoint markerView = null;
        for (int i = 0; i < layers.size(); i++)
        {
            // The first layer that returns a view for the annotation answers; if no layer does,
            // the result is null.
            markerView = layers.get(i).iconForPoi(annotation);
            if (markerView != null)
            {
                break;
            }
        }

        return markerView;
    }
}
