package com.obnolin.mapkit.dataproviders;

import com.obnolin.mapkit.FIServerPoiAnnotation;
import com.obnolin.mapkit.GeoRect;

import fim.inMAP.MapDataException;
import fim.inMAP.MapFile;
import fim.io.http.HttpResponse;
import fim.projection.Projection;
import fim.projection.ProjectionFactory;

import unnamed.LogFacade;
import unnamed.MapTile;
import unnamed.Platform;

/**
 * Holds the current MapFile together with the projection, zoom range and covered area derived from
 * it, and runs at most one background tile read at a time.
 */
public abstract class AbstractDataProvider implements FIDataProvider {
    
    //Whether a tile is being read in the background, and which tile it is
    private volatile boolean tileInProgress;
    /**
     * Written before tileInProgress is set, so a thread that sees the flag true also sees the
     * matching coordinates.
     */
    private volatile int pendingXc, pendingYc, pendingZl;

    /**
     * The smallest zoom level with valid map data.
     */
    protected int minZL;
    /**
     * The largest zoom level with valid map data.
     */
    protected int maxZL;
    
    protected float minValidScaleFactor;
    protected float maxValidScaleFactor;
    
    protected MapFile si; //The ServerInfo for this provider
    protected Projection projection; //The projection shared by all tiles given out by this provider   
    private FIMapStyleModifier styleUpdateListener;
    private GeoRect coveredArea; //The geographic area covered by the current map file
    
    protected void validateServerInfo() throws MapDataException {
        
        try {
            //Try to create a new map file with the supposed serverinfo. It will throw if something
            //goes wrong.
            new MapFile(getServerInfo().content,Platform.getDensity());
        }
        //If this throws, then it's not a valid serverinfo, so its not a supported map
        catch (Throwable ignore) {
            // Any failure at all is reported as code 5, with the cause only in the message text.
            throw new MapDataException(5, "Could not create data provider: "+ignore.toString());
        }
    }    
    
    /**
     * Sets the {@link MapFile} object associated with this data provider.
     * This method is used to update server information in a subclass.
     */
    protected void setServerInfo(MapFile mapFile, boolean update) throws MapDataException {
        
    	// A null map file is rejected with code 0 before any state changes.
    	if (mapFile==null) throw new MapDataException(0);
        
        this.si=mapFile;
        this.projection=ProjectionFactory.create(mapFile);

        this.minZL=0; //Always 0
        // An empty tileSizes makes maxZL -1, and the next line then throws after si and
        // projection have already been replaced.
        this.maxZL=mapFile.tileSizes.length-1;
        this.minValidScaleFactor=mapFile.zoomScales[this.maxZL]; //The smallest ZoomScale is @ the last ZoomLevel

        // A fixed upper bound that does not depend on the map file.
        this.maxValidScaleFactor=163840.0F;
        
        if (styleUpdateListener!=null) {
            if (update) {
                styleUpdateListener.notifyStylesUpdated(this);
            }
            else {
                styleUpdateListener.notifyStylesCreated(this);
            }
        }
        else {
            // With no listener yet, a default modifier is installed, and setStyleUpdateListener
            // sends it notifyStylesCreated even when update is true.
            FIDefaultStyleModifier defaultModifier = new FIDefaultStyleModifier(Platform.getDensity());
            this.setStyleUpdateListener(defaultModifier);
        }
        
        // Runs last because it needs the new si and projection.
        computeCoveredArea();
        
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * This method returns true iff the provided integer coordinates
     * lie within the map's bounding box, widened by half of the zoom level's value,
     * at a valid zoom level.
     * 
     * @param x The projected x-coordinate.
     * @param y The projected y-coordinate.
     * @param zl The zoom level.
     */
     @Override
     public boolean mayCoverPointAt(int x, int y, int zl) {

        boolean canCoverPoint;
         
    	//Short circuit if the requested zoom level is outside of the valid zoom levels
         if (zl<minZL || zl>maxZL) {
        	// This check also keeps zl a valid index into si.tileSizes below.
        	return false;
         }
        
        // Integer division widens each side by half the level's value: 256 gives 128, so a box
        // spanning x 1000 to 2000 accepts x from 872 to 2127, because the max edges are exclusive.
        int adjustmentFactor=si.tileSizes[zl]/2;
         
        //The excess is in projected coordinates, so apply it to the corner points
        int minX=si.boundingBox.left - adjustmentFactor;
        int maxX=si.boundingBox.right + adjustmentFactor;
        int minY=si.boundingBox.top - adjustmentFactor;
        int maxY=si.boundingBox.bottom + adjustmentFactor;
         
         canCoverPoint=(x >= minX && x < maxX && y >= minY && y < maxY);
         
         return canCoverPoint;
         }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public HttpResponse detailsOfServerPoi(FIServerPoiAnnotation serverPoiAnnotation) {
        return detailsOfServerPoi(serverPoiAnnotation,null);
    }
    
    /**
     * This method returns the projection object used by this data provider. All tiles
     * given out by this data provider's tileAt() method will be in the same projection.
     * 
     * @return the projection object used by this data provider.
     */
    public Projection getProjection() {
        return projection;
    }
    
    /**
     * Returns the current valid Serverinfo 
     */
    public MapFile getCurrentServerInfo() {
    	return si;
    }
    
    
    @Override
    public abstract HttpResponse getServerInfo();
    
    
    /**
     * Reads the specified tile in the background and hands it to the receiver,
     * unless a tile is already being read.
     */
    public void startReadingTileAt(final int xc, final int yc, final int zl, final TileReceiver receiver) {
        //Only one tile is read at a time
        if (tileInProgress) {
            // A request made while busy is dropped, not queued.
            LogFacade.log("DATA_PROVIDER BUSY so not initiating read "+xc+", "+yc+", "+zl);
        }
        else {
            //Record the read state before kicking off the thread
            pendingXc=xc;
            pendingYc=yc;
            pendingZl=zl;
            // Set last, so the coordinates are already in place when the flag goes up.
            tileInProgress=true;
            
            //Run it in the background
            Platform.runInBackground(new Runnable() {
                @Override
                public void run() {
                    deliverTile(receiver); 
                }
            });
        }
    }
    
    private void deliverTile(TileReceiver receiver) {

        // tileAt may return null, and the receiver gets it as is.
        MapTile tile=tileAt(pendingXc,pendingYc,pendingZl);
        
        //Receive the tile and mark complete.
        receiver.receiveTile(tile,this);
        // Cleared only after receiveTile returns, so isReadingTileAt stays true while the receiver
        // runs.
        tileInProgress=false;
    }
    
    public boolean isReadingTileAt(final int xc, final int yc, final int zl) {
        return tileInProgress && xc==pendingXc && yc==pendingYc && zl==pendingZl;
    }

    public boolean busy() {
        return tileInProgress;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Passes both the styles and the alternative styles of the current map file to the modifier.
     */
    @Override
    public void modifyStyles(FIMapStyleModifier styleModifier) {
        styleModifier.modify(si.styles,si.altStyles);
        si.invalidateScale();
    }
    
    /**
     * Use this method to set an object that will be notified when styles
     * are created or updated, allowing it to change the styles of
     * the data tiles before they are drawn.
     */
    @Override
    public void setStyleUpdateListener(FIMapStyleModifier listener) {
        this.styleUpdateListener=listener;
        // Setting a listener notifies it of creation immediately; passing null clears it without
        // any notice.
        if (styleUpdateListener!=null) styleUpdateListener.notifyStylesCreated(this);
    }
    
    /**
     * Returns the object that modifies styles, if present. This method may 
     * return <code>null</code>.
     */
    public FIMapStyleModifier getStyleUpdateListener() {
        return styleUpdateListener;
    }
    
    /**
     * Returns a {@link GeoRect} describing the geographic area covered by the current
     * map file. 
     */
    @Override
    public GeoRect getCoveredArea() {
        return coveredArea;
    }
    
    /**
     * This method returns true iff data must be retrieved from an attached 
     * database or disk cache.
     */
    public boolean isOfflineProvider() {
        return false;
    }
    

    //Otherwise implemented by concrete provider classes:
    public abstract int coordinateFormat();
    public abstract MapTile tileAt(int xc, int yc, int zl);
    
    @Override
    public abstract FIGeocoder getGeocoder();

    @Override
    public abstract HttpResponse detailsOfServerPoi(FIServerPoiAnnotation serverAnnotation, String extra);
    
    @Override
    public abstract double getMinScale();
    @Override
    public abstract boolean isOpen();
    @Override
    public abstract void open(Object arg);
    @Override
    public abstract void close();
    
    //Cache of computed coverage area so we can check coverage quickly
    private void computeCoveredArea() {
    	
    	int leftX=si.boundingBox.left;
    	int rightX=si.boundingBox.right;
    	int topY=si.boundingBox.top;
    	int bottomY=si.boundingBox.bottom;
        
        // top is the smallest y, which is the southern edge as y grows northward. The shared projection's x and y are overwritten for
        // each corner.
        projection.x=leftX;
        projection.y=topY;
        double[] latLonTopLeft=projection.toLatLon();
        
        projection.x=rightX;
        projection.y=topY;
        double[] latLonTopRight=projection.toLatLon();
        
        projection.x=rightX;
        projection.y=bottomY;
        double[] latLonBottomRight=projection.toLatLon();
        
        projection.x=leftX;
        projection.y=bottomY;
        double[] latLonBottomLeft=projection.toLatLon();
        
        double southernBoundary = Math.min(latLonTopLeft[0],latLonTopRight[0]);
        double northernBoundary = Math.max(latLonBottomLeft[0], latLonBottomRight[0]);
        double westernBoundary = Math.min(latLonTopLeft[1],latLonBottomLeft[1]);
        double easternBoundary = Math.max(latLonTopRight[1],latLonBottomRight[1]);
        
        coveredArea=new GeoRect(southernBoundary, westernBoundary, northernBoundary, easternBoundary);
    }
}
