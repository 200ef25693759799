/*
 * Steps over the first count entries of the styles array that the tile index lookup returns for a
 * viewpoint, without copying them.
 */
package fim.inMAP;

import unnamed.MapLayer;

public class PlacementIterator {
    private MapLayer[] items;
    private int index, count;

    private final MapLayer[] empty = new MapLayer[0];

    void prepare(Viewpoint viewpoint, TileCache cache) {
        count = 0;
        TileIndex grid = cache.tileGrid;
        // With no tile grid, the empty array and zero count make hasNext false at once.
        items = empty;
        if(grid!=null) {
            StyleRenderList list = grid.lookup(viewpoint);
            count = list.count;
            items = list.styles;
        }
        rewind();
    }

    public void rewind() {
        index = 0;
    }

    public MapLayer current() {
        return index>=count ? null : items[index];
    }
    
    public MapLayer next() {
        return index>=count ? null : items[index++];
    }
    
    public boolean hasNext() {
        return index<count;
    }
}
