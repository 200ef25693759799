package fim.inMAP;

import unnamed.MapTile;

/**
 * Comparable is raw, so comparing with any other type throws ClassCastException.
 */
public class CandidateTile implements Comparable {
    /* Centre of the tile in tile space and its zoom level. The tile extends half a cell
     * from the centre in each direction. */
    public int x, y, zoom;
    
    /* Squared distance of the tile centre from the viewpoint centre */
    long distanceSq;

    /* Source data */
    public MapTile source;

    @Override
    public int compareTo(Object o) {
        return compareByZoom((CandidateTile)o);
    }
    
    public CandidateTile() {
        this.source = null;
    }

    /**
     * A null source leaves x, y and zoom at 0.
     */
    public CandidateTile(MapTile source) {
        this.source = source;
        
        if(source != null) {
            this.x = source.tileX;
            this.y = source.tileY;
            this.zoom = source.zoom;
        }
    }

    /* Compare a pair by zoom level, and by distance if they are at the same level */
    public int compareByZoom(CandidateTile with) {
        // Higher zoom sorts first, then nearer tiles first. Zoom 5 comes before zoom 3; at equal
        // zoom, distance 4 comes before distance 9.
        return with.zoom==this.zoom ? Long.compare(this.distanceSq, with.distanceSq) : with.zoom-this.zoom;
    }
}
