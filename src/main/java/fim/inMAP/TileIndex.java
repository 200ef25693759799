package fim.inMAP;

import fim.projection.Projection;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.Rect2;

/**
 * Picks the grid cells covering a viewpoint. It reuses the CandidateTile objects in entries
 * between calls.
 */
public class TileIndex {
    /* Tile size for each zoom level */
    public int[] cellSizes;

    /* Reusable storage for candidate tiles */
    public CandidateTile[] entries;

    /* Count of active elements in the storage */
    public int count;

    /* Projection used by the source map */
    public Projection projection;
    
    public float[] scales;

    private TileCache source;

    private StyleRenderList cache = new StyleRenderList();
    
    /** Constructs the index with copies of the given arrays, one entry per zoom level.
     * The scales array contains the scale factor at or above which each zoom level
     * applies. The sizes array contains the size of a tile at each zoom level */
    public TileIndex(float[] scales, int[] sizes, Projection projection) {
        this.projection = projection;
        this.scales = new float[scales.length];
        this.cellSizes = new int[sizes.length];

        System.arraycopy(scales, 0, this.scales, 0, scales.length);
        System.arraycopy(sizes, 0, this.cellSizes, 0, sizes.length);

        // Starts with 64 preallocated entries. grow adds 64 more each time.
        this.entries = new CandidateTile[64];
        for(int i=0;i<entries.length;i++)
            this.entries[i] = new CandidateTile();
    }

    /**
     * Only this constructor sets a tile cache. Without one, entries get no source and neighbors
     * returns null.
     */
    TileIndex(float[] scales, int[] sizes, Projection projection, TileCache source) {
        this.projection = projection;
        this.source = source;
        this.scales = new float[scales.length];
        this.cellSizes = new int[sizes.length];

        System.arraycopy(scales, 0, this.scales, 0, scales.length);
        System.arraycopy(sizes, 0, this.cellSizes, 0, sizes.length);

        this.entries = new CandidateTile[64];
        for(int i=0;i<entries.length;i++)
            this.entries[i] = new CandidateTile();
    }
    
    /**
     * Order matters: select fills and sorts entries, then the fallback tiles are appended after
     * the sorted part. The returned list object is reused on every call.
     */
    StyleRenderList lookup(Viewpoint viewpoint) {
        select(viewpoint, false);
        collectTopEntries(viewpoint);
        cache.collectStyles(entries, count, viewpoint);

        return cache;
    }

    private void collectTopEntries(Viewpoint viewpoint) {
        ArrayList<CandidateTile> added = findCandidates(viewpoint, 2);
        for(int i=0;i<added.size();i++) {
            ensureCapacity();
            entries[count++] = added.get(i);
        }
    }

    private void ensureCapacity() {
        // Keeps at least one spare slot beyond count.
        if(count>=entries.length-1)
            grow();
    }
    
    /* Find up to two tiles at other zoom levels covering entries that have no data. */
    private ArrayList<CandidateTile> findCandidates(Viewpoint viewpoint, int maxCount) {
        ArrayList<CandidateTile> found = new ArrayList<CandidateTile>();
        // end is fixed, so the fallback tiles appended later are never scanned themselves.
        int end = count, added = 0;

        for(int i=0;i<end;i++) {
            CandidateTile source = entries[i];
            if(source.source==null) {
                ArrayList<CandidateTile> ring = neighbors(source);

                if(ring==null)
                    continue;
                for(int j=0;j<ring.size()&&added<maxCount;j++) {
                    CandidateTile candidate = ring.get(j);
                    if(containsTile(candidate, found))
                        continue;
                    found.add(candidate);
                    // The count is capped both by maxCount and by two.
                    if(++added>=2)
                        break;
                }
                if(added>=2)
                    break;
            }
        }
        return found;
    }
    
    private boolean containsTile(CandidateTile found, ArrayList<CandidateTile> candidates) {
        boolean retVal = false;
        for(int i=0;i<candidates.size();i++) {
            CandidateTile candidate = candidates.get(i);
            if(found.x==candidate.x && found.y==candidate.y && found.zoom==candidate.zoom) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    private ArrayList<CandidateTile> neighbors(CandidateTile tile) {
        ArrayList<CandidateTile> retVal = null;
        
        if(source != null) {
            int maxZoom = scales.length-1;
            
            Rect2 region = cellBounds(tile);

            retVal = new ArrayList<CandidateTile>();
            // Alternates one level finer, then one coarser. From zoom 1 with max 3, the order is
            // 2, 0, 3. The loop stops once up passes below 0.
            int up = tile.zoom, down = tile.zoom;

            /* Alternate between the next finer and the next coarser zoom level */
            while(up>=0 && down<=maxZoom) {
                if(++down<=maxZoom)
                    source.collectTiles(region, down, retVal);
                if(--up>=0)
                    source.collectTiles(region, up, retVal);
            }
        }
                
        return retVal;
    }   

    private Rect2 cellBounds(CandidateTile zoomTile) {
        int cellSize = cellSizes[zoomTile.zoom];

        // Tile x and y are centres, so half a cell is subtracted to get the corner.
        int x = zoomTile.x-cellSize/2, y = zoomTile.y-cellSize/2;
        return new Rect2(x, y, x+cellSize, y+cellSize);
    }
    
    public CandidateTile[] getTiles(Viewpoint currentScreen) {
        select(currentScreen, true);
        // The array is new, but its elements are the shared entries that the next select
        // overwrites.
        CandidateTile[] out = new CandidateTile[count];
        System.arraycopy(entries, 0, out, 0, count);
        return out;
    }    
    
    public CandidateTile[] getTilesCopy(Viewpoint originalViewpoint) {
        select(originalViewpoint, true);
        
        CandidateTile[] out = new CandidateTile[count];
        for(int i=0;i<count;i++) {
            CandidateTile tile = new CandidateTile();
            tile.x = entries[i].x;
            tile.y = entries[i].y;
            tile.zoom = entries[i].zoom;
            tile.source = entries[i].source;
            tile.distanceSq = entries[i].distanceSq;
            out[i] = tile;
        }
        
        return out;
    }

    private void select(Viewpoint viewpoint, boolean includeNextLevel) {
        /* Reset the allocated entries */
        count = 0;

        int zoom = levelForScale(viewpoint.getScaleFactor());

        // The next finer level is added before the current one. Sorting later decides the final
        // order.
        if(includeNextLevel && zoom < (cellSizes.length-1))
            addTilesAtLevel(viewpoint, zoom+1);
        
        addTilesAtLevel(viewpoint, zoom);

        updateDistances(viewpoint);
        
        Arrays.sort(entries, 0, count);
    }

    private void addTilesAtLevel(Viewpoint viewpoint, int zoom) {
        /* Grid step at the zoom level of interest. */
        int step = cellSizes[zoom];
        
        Rect2 box = viewpoint.getVisibleBoundingBox();
        int left = box.left, top = box.top, right = box.right, bottom = box.bottom;

        /* Walk the grid row by row over the visible box, keeping the tiles that
         * intersect the viewpoint. */
        int tiles[] = new int[3];

        toTileCenter(left, top, zoom, tiles);
        int startX = tiles[0], startY = tiles[1];
        toTileCenter(right, bottom, zoom, tiles);
        int endX = tiles[0], endY = tiles[1];
        
        for(int y=startY;y<=endY;y+=step) {
            for(int x=startX;x<=endX;x+=step) {
                toTileCenter(x, y, zoom, tiles);
                
                if(!isVisible(tiles, viewpoint))
                    continue;

                // count is incremented before the slot is written, so pos = count-1 is the new
                // entry.
                ++count;
                
                if(count>=entries.length)
                    grow();

                int pos = count-1;

                entries[pos].x = tiles[0];
                entries[pos].y = tiles[1];
                entries[pos].zoom = tiles[2];
                if(source !=null)
                    entries[pos].source = source.getTile(tiles[0], tiles[1], tiles[2]);
            }
        }
    }
    
    private void updateDistances(Viewpoint viewpoint) {
        // The viewpoint y is negated to match tile space.
        int px = (int)viewpoint.xLocation, py = (int)-viewpoint.yLocation;

        for(int i=0;i<count;i++) {
            CandidateTile tile = entries[i];
            // Long arithmetic keeps the squares from overflowing int.
            long dx = (px-tile.x), dy = (py-tile.y);

            tile.distanceSq = dx*dx+dy*dy;
        }
    }
    
    private void grow() {
        CandidateTile[] grown = new CandidateTile[entries.length+64];
        System.arraycopy(entries, 0, grown, 0, entries.length);
        for(int i=entries.length;i<grown.length;i++)
            grown[i] = new CandidateTile();
        entries = grown;
    }
    
    /** Indicates whether the tile specified would intersect with any part of the
     * current viewpoint. The tile's y axis is flipped to match the viewpoint. */
    private boolean isVisible(int[] entry, Viewpoint viewpoint) {
        int centreX = entry[0], centreY = entry[1], zoom = entry[2];
        int radius = cellSizes[zoom]>>1;
        // The y range is negated and swapped so the rectangle is in viewpoint orientation.
        Rect2 tileRect = new Rect2(centreX-radius, -(centreY+radius), centreX+radius, -(centreY-radius));

        return viewpoint.mayIntersect(tileRect);
    }
    
    /** Stores the centre of the map tile containing the given tile-space co-ordinates at the given
     * zoom level, followed by the zoom level, in the output array */
    void toTileCenter(int x, int y, int zoom, int[] out) {
        // Java division truncates toward zero, so negative inputs between multiples step down one
        // cell. With size 256, x = -10 and x = -256 give cell -1 and centre -128, and x = 300 gives centre 384.
        int size = cellSizes[zoom], xIncrement = x/size, yIncrement = y/size;
        x = x<0 && x%size != 0 ? xIncrement-1 : xIncrement;
        y = y<0 && y%size != 0 ? yIncrement-1 : yIncrement;

        int centreX = x*size+(size>>1), centreY = y*size+(size>>1);

        out[0] = centreX; out[1] = centreY; out[2] = zoom;
    }
    
    /* Finds the zoom level for the scale factor provided */
    public int levelForScale(double scaleFactor) {
        int level = 0;
        final int count = scales.length;
        while(level<count&&!(scaleFactor>=scales[level])) {
            if(++level==count) {
                level = count-1;
                break;
            }
        }
        return level;
    }
}
