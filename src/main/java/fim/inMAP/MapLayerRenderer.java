/*
 * Draws one frame by interleaving caller-added Renderable layers with the map layers that the tile
 * index finds for the viewpoint, ordered by priority. render picks a backend, copies the
 * viewpoint, sorts the layers and walks a PlacementIterator over the map layers, drawing the
 * custom layers whose priority falls before each one. Fixed priority bands after the walk place
 * the upper layers, deferred raised areas and labels. Public methods are synchronized, so tile
 * cache changes never run during a render.
 */
package fim.inMAP;

import fim.projection.Projection;
import fim.projection.SphericalMercatorProjection;
import fim.rendering.GraphicsContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import unnamed.IconLayer;
import unnamed.LayerEntry;
import unnamed.MapLayer;
import unnamed.MapRenderer;
import unnamed.MapTile;
import unnamed.FeatureLayerRenderer;

public final class MapLayerRenderer {
    /**
     * Custom layers, re-sorted on each render; renderLayers relies on that order to stop early.
     */
    private ArrayList<Renderable> layers; 
    public boolean labelsOnTop = false;

    TileCache cache;

    private Viewpoint viewpoint;
    private PlacementIterator placementCursor;
    private FeatureLayerRenderer streetNameRenderer;
    private MapRenderer plainRenderer;

    /**
     * While false, every render refreshes the scaled style sizes of each placed layer's map file
     * before drawing; only setCursorReady changes it.
     */
    private boolean cursorReady;

    public MapLayerRenderer(int cacheSize) {
        layers = new ArrayList<Renderable>();
        cache = new TileCache(cacheSize);

        // Placeholder size; renderWith overwrites this viewpoint with a copy of the caller's on
        // each pass, and collectFeatures reads that last copy.
        viewpoint = new Viewpoint(100, 100);
        placementCursor = new PlacementIterator();
        streetNameRenderer = new FeatureLayerRenderer();
        plainRenderer = new MapRenderer();
        cursorReady = false;
    }

    public void setCursorReady(boolean ready) {
        this.cursorReady = ready;
    }

    public synchronized void clearTiles(boolean recycleTiles) {
        cache.clear(recycleTiles);
    }

    public synchronized Vector<CandidateTile> getVisibleTiles(Viewpoint currentView) {
        return cache.getVisibleTiles(currentView);
    }

    public synchronized void addTile(MapTile mapPacket, Viewpoint currentView) {
        cache.addTile(mapPacket, currentView);
    }

    public synchronized void setMapFile(MapFile mapFile) {
        cache.initTiles(mapFile);
    }
    
    public synchronized void addLayer(Renderable layer) {
        layers.add(layer);
    }

    public synchronized void removeLayer(Renderable o) {
        layers.remove(o);
    }

    public synchronized void render(Viewpoint viewpoint, GraphicsContext gc, boolean newFrame) {
        // Mesh-capable contexts use the feature layer renderer and others the plain map renderer;
        // collectFeatures chooses the same way, so labels come from the backend that drew them.
        LayerRenderer backend = gc.supportsMeshes() ? streetNameRenderer : plainRenderer;
        renderWith(backend, viewpoint, gc, newFrame);
    }

    private void renderWith(LayerRenderer backend, Viewpoint viewpoint, GraphicsContext gc, boolean newFrame) {
        this.viewpoint.copy(viewpoint);

        gc.setSize(this.viewpoint.width, this.viewpoint.height);

        /* Prepare the backend for another pass */
        backend.prepare(newFrame, this.viewpoint);

        /* Ensure the layers get drawn in priority order */
        Collections.sort(layers);

        /* Walk the placed map layers with the cursor, drawing the other layers
         * whose priority falls between them */
        placementCursor.prepare(this.viewpoint, cache);
        if(!cursorReady)
            prepareCursor();

        if(newFrame)
            backend.drawCursorLabels(this.viewpoint, gc, placementCursor);
        placementCursor.rewind();
        
        int depth = 0;
        // The loop reads current() without advancing, so it ends only if drawCursorStep moves the
        // cursor. With map layer priorities 5, 5, 9 this gives renderLayers(0,4), two steps,
        // renderLayers(5,8) and a step, and then the call after the loop draws 9 to 715827881, so
        // a custom layer that shares a map layer's priority is drawn after that map layer.
        while(placementCursor.hasNext()) {
            int next = placementCursor.current().priority;

            if(next != depth) {
                renderLayers(depth, next-1, this.viewpoint, gc);
                depth = next;
            }

            backend.drawCursorStep(this.viewpoint, gc, placementCursor);
        }
        renderLayers(depth, 715827881, this.viewpoint, gc);
        
        // drawUnderLayers draws the deferred raised areas and drawOverLayers the placed labels.
        // With labels on top, the labels come last; otherwise they go under the upper layers and
        // the raised areas.
        if(labelsOnTop) {
            renderLayers(715827882, 1073741822, this.viewpoint, gc);
            backend.drawUnderLayers(this.viewpoint, gc);
            backend.drawOverLayers(this.viewpoint, gc);
        } else {        
            backend.drawOverLayers(this.viewpoint, gc);
            
            /* Paint the upper layers */
            renderLayers(715827882, 1073741822, this.viewpoint, gc);
            backend.drawUnderLayers(this.viewpoint, gc);
        }

        // The top band, from 1073741823 up, comes after the labels and raised areas in both
        // orderings.
        renderLayers(1073741823, Integer.MAX_VALUE, this.viewpoint, gc);
    }

    private void prepareCursor() {
        /* Update the scaled sizes for every placed map layer at the current scale */
        placementCursor.rewind();
        // renderWith rewinds the cursor again before walking it.
        while(placementCursor.hasNext())
            placementCursor.next().tile.mapFile.updateScale(viewpoint.scaleFactor);
    }
    
    /**
     * Both bounds are inclusive, and the break assumes the sorted list runs in ascending priority.
     * Without a tile grid the layers get a spherical Mercator projection of radius 6378135 m.
     */
    private void renderLayers(int minInclusive, int maxInclusive, Viewpoint viewpoint, GraphicsContext gc) {
        /* Render the layers whose priority lies in the given range */
        Projection projection = cache.tileGrid == null ?
                new SphericalMercatorProjection(6.378135E06) : cache.tileGrid.projection;
        
        for(int i=0;i<layers.size();++i) {
            Renderable layer = layers.get(i);

            if(layer.getPriority()>=minInclusive) {
                if(layer.getPriority()>maxInclusive)
                    break;

                layer.render(viewpoint, gc, projection);
            }
        }
    }

    public synchronized LayerEntry collectFeatures(Viewpoint viewport, GraphicsContext gc, int width, int height) {
        // Returns null before any tile grid exists or when the context or viewport is missing.
        if(cache.tileGrid==null || gc==null || viewport==null)
            return null;
        else {
            // The lookup uses the stored viewpoint of the last render, not the viewport argument,
            // which only reaches collectLabels.
            LayerEntry retVal;
            
            /* Extract the icon layers of the last rendered viewpoint */
            StyleRenderList tile = cache.tileGrid.lookup(viewpoint);
            final int count = tile.count;
            MapLayer[] styles = tile.styles;
            
            int len = 0;
            // Counting first sizes the array exactly for the icon layers among the first count
            // entries.
            for(int i=0;i<count;i++) {
                if(styles[i] instanceof IconLayer)
                    len++;
            }
            
            IconLayer[] toInterrogate = new IconLayer[len];
            int index = 0;
            for(int i=0;i<count;i++) {
                if(styles[i] instanceof IconLayer)
                    toInterrogate[index++] = (IconLayer)styles[i];
            }
            retVal = (gc.supportsMeshes() ? streetNameRenderer : plainRenderer).collectLabels(viewport,
                    gc, width, height, toInterrogate);
            
            return retVal;
        }
    }

    /**
     * Backend contract used by renderWith: prepare receives the newFrame flag, drawCursorLabels
     * runs only on new frames, and drawCursorStep is expected to advance the cursor.
     */
    public interface LayerRenderer {
        void prepare(boolean streetNames, Viewpoint context);
        void drawCursorStep(Viewpoint viewpoint, GraphicsContext gc, PlacementIterator placementCursor);
        void drawCursorLabels(Viewpoint viewpoint, GraphicsContext gc, PlacementIterator placementCursor);
        void drawUnderLayers(Viewpoint viewpoint, GraphicsContext gc);
        void drawOverLayers(Viewpoint viewpoint, GraphicsContext gc);
        LayerEntry collectLabels(Viewpoint viewpoint, GraphicsContext gc, int width, int height, IconLayer[] toInterrogate);
    }
}
