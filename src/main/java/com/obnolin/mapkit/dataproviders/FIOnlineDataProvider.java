package com.obnolin.mapkit.dataproviders;

import com.obnolin.mapkit.FIServerPoiAnnotation;
import com.obnolin.mapkit.GeoPoint;
import com.obnolin.mapkit.serverwrappers.FIServerWrapper;

import fim.inMAP.MapDataException;
import fim.inMAP.MapFile;
import fim.io.http.HttpResponse;
import fim.projection.Projection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import unnamed.LogFacade;
import unnamed.MapTile;
import unnamed.Platform;

/**
 * This class allows datatiles to be retrieved from a web service.
 * <p>
 * This data provider supports tile caching: if a {@link TileCache} instance
 * is provided on instantiation, tile data and server info
 * requested from the web service are first looked up in the cache.
 * Data that isn't in the cache is retrieved from the server,
 * and saved into the cache for future use.
 * <p>
 * When using this data provider, it is suggested that the {@link FIOnlineDataProvider#open(Object)}
 * method is called at some point before any data is retrieved.
 */
public class FIOnlineDataProvider extends AbstractDataProvider {

    private String mapServicePath, poiServicePath;
    private FIServerWrapper serverWrapper;
    private double startLatitude, startLongitude;
    private TileCache cache;


    /**
     * Uses the same path for both the map and POI services, and no cache.
     */
    public FIOnlineDataProvider(FIServerWrapper serverWrapper, String path) throws MapDataException {
        init(serverWrapper, path, path);
    }

    /**
     * Creates an online data provider that retrieves data from the specified data
     * service, using the specified cache to hold data that has been retrieved
     * from the server.
     * 
     * @param serverWrapper The {@link FIServerWrapper} that encapsulates access to
     * the web service from which tile data will be retrieved
     * @param path The service endpoint of the web service.
     * @param cache A {@link TileCache} that will be used to hold tile data
     * 
     * @throws MapDataException if a data provider can't be created.
     */
    public FIOnlineDataProvider(FIServerWrapper serverWrapper, String path, TileCache cache) throws MapDataException {
        this.cache=cache;
        init(serverWrapper, path, path);
    }


    public FIOnlineDataProvider(FIServerWrapper serverWrapper, String mapServicePath, String poiServicePath) throws MapDataException {
        init(serverWrapper,mapServicePath,poiServicePath);
    }


    /**
     * Creates an online data provider that retrieves data from the specified data
     * services, using the specified cache to hold data that has been retrieved
     * from the servers.
     * @param serverWrapper The {@link FIServerWrapper} that encapsulates access to
     * the web service from which tile data will be retrieved
     * @param mapServicePath The service endpoint of the service to use for map data retrieval.
     * @param poiServicePath The service endpoint of the service to use for POI data retrieval.
     * @param cache A {@link TileCache} that will be used to hold tile data
     * 
     * @throws MapDataException if a data provider can't be created.
     */
    public FIOnlineDataProvider(FIServerWrapper serverWrapper, String mapServicePath, String poiServicePath, TileCache cache)
    throws MapDataException
    {
        this.cache=cache;
        init(serverWrapper,mapServicePath,poiServicePath);
    }


    private void init(FIServerWrapper serverWrapper, String mapServicePath, String poiServicePath) throws MapDataException {
        // These fields must be set first, because getServerInfo builds its route from
        // mapServicePath and calls serverWrapper.
        this.serverWrapper=serverWrapper;
        this.mapServicePath=mapServicePath;
        this.poiServicePath=poiServicePath;
       
        // Constructors given a cache assign it before init, so construction uses cached server
        // info when present and stores fetched server info. setServerInfo must come before
        // computeStartPosition, which reads the projection and bounding box it sets.
        setServerInfo(new MapFile(getServerInfo().content,Platform.getDensity()),false);
        computeStartPosition();

        // This fetches server info a second time and throws MapDataException code 5 if it does not
        // parse.
        validateServerInfo();
    }

    //The start position is the center of the map's bounding box
    private void computeStartPosition() {
        Projection projection=getProjection();
        int[] xyCorner1=new int[]{getCurrentServerInfo().boundingBox.left,getCurrentServerInfo().boundingBox.top};
        int[] xyCorner2=new int[]{getCurrentServerInfo().boundingBox.right,getCurrentServerInfo().boundingBox.bottom};

        // The projection is shared and stateful: x and y are set before each toLatLon call,
        // overwriting whatever a previous caller left there.
        projection.x=xyCorner1[0];
        projection.y=xyCorner1[1];
        double[] coords1=projection.toLatLon();
        projection.x=xyCorner2[0];
        projection.y=xyCorner2[1];
        double[] coords2=projection.toLatLon();

        // Midpoint of the two corners, e.g. latitudes 50.0 and 52.0 give 51.0.
        startLatitude=(coords1[0]+coords2[0])/2;
        startLongitude=(coords1[1]+coords2[1])/2;
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public HttpResponse getServerInfo() {

        HttpResponse response;
        try {
            //Get the route
            String route=mapServicePath+"/GetServerInfo";
            //Try to get the server info from the cache, unless there is no cache
            byte[] content=(cache==null)?null:cache.getServerInfo();
            //If not in the cache, retrieve from the server and cache the data.
            if (content!=null) {
                // A cache hit is reported as code 200 with the URL rebuilt from the route; no
                // request is made.
                response=new HttpResponse(content,HttpResponse.OK,serverWrapper.getServerUrl()+route);
            }
            else {
                response=serverWrapper.dataFromService(route);
                // Only server info that parses as a MapFile is cached, so a bad reply is fetched
                // again on the next call.
                if (isValidServerInfo(response) && cache!=null) {
                    cache.putServerInfo(response.content);
                }
            }
        }
        catch (Throwable ignore) {
            ignore.printStackTrace();
            // Any failure yields code 0 with null content and a null URL rather than throwing.
            response=new HttpResponse(null,0,null);
        }

        return response;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOpen() {
        // A provider without a cache always reports closed.
        return (cache!=null && cache.isOpen());
    }


    /**
     * {@inheritDoc}
     * Opens the tile cache, if there is one and it isn't open yet.
     */
    @Override
    public void open(Object arg) {
        if (cache!=null && !cache.isOpen()) {
            cache.open(arg);
        }
    }

    /**
     * {@inheritDoc}
     * Closes the tile cache, if there is one.
     */
    @Override
    public void close() {
        if (cache!=null) cache.close();
    }

    /**
     * Online data providers do not perform geocoding.
     * 
     * @throws UnsupportedOperationException
     */
    @Override
    public FIGeocoder getGeocoder() {
        throw new UnsupportedOperationException("Only offline providers may provide geocoders.");
    }
    
    /**
     * This provider supports reverse geocoding, and always creates a {@link TileReverseGeocoder}
     * to perform lookups.
     */
    @Override
    public FIReverseGeocoder getReverseGeocoder() {
        return new TileReverseGeocoder(this);
    }

    /**
     * Scale factor 1 is used only to test parsing; the parsed MapFile is discarded.
     */
    private static final boolean isValidServerInfo(HttpResponse response) {
        boolean valid;
        try {
            //If it doesn't throw, it's valid
            new MapFile(response.content,1);
            valid=true;
        }
        //If it throws for whatever reason, it's not valid
        catch (Throwable ignore) {
            valid=false;
        }

        return valid;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MapTile tileAt(int xc, int yc, int zl) {

        MapTile tile;
        try {
            //Get the route
            String route=mapServicePath+"/GetArea?xc="+xc+"&yc="+yc+"&zl="+zl+"&cf="+ coordinateFormat();
            
            //Try to get the data from the cache, unless there is no cache
            byte[] gzippedBytes=(cache==null)?null:cache.getTile(xc,yc,zl);
            // The cache holds the gzipped bytes as received, so a hit goes through the same checks
            // and unzip as a fresh response.
            HttpResponse response=(gzippedBytes!=null)
            ?
                new HttpResponse(gzippedBytes,HttpResponse.OK,serverWrapper.getServerUrl()+route)
            :
                serverWrapper.dataFromService(route);
            if (response.responseCode!=HttpResponse.OK) {
                tile=null;
            }
            //If we retrieve a response of less than a certain size, it's definitely junk
            else if (response.content==null || response.content.length<21) {
                tile= null;
            }
            else {
                //We've got the data, unzip it
                byte[] plainBytes=readAll(new GZIPInputStream(new ByteArrayInputStream(response.content)));
                InputStream input=new ByteArrayInputStream(plainBytes);

                try {
                    tile=new MapTile(input,xc,yc,zl,coordinateFormat(),si);
                }
                catch(MapDataException e) {
                    // Only error code 5 triggers a server info refresh; any other MapDataException
                    // is rethrown and ends in a null tile.
                    boolean receivedDifferentServerVersion=(e.getErrorCode()==5);
                    if (receivedDifferentServerVersion) {
                        //The data changed on the server; update the server info and retry
                        LogFacade.log("ONLINE_MAP_DATA data changed on the server.");
                        // This replaces si and clears the cache before the retry, so the retry is
                        // built against the new server info.
                        this.refreshServerInfo();
                        tile=new MapTile(new ByteArrayInputStream(plainBytes),xc,yc,zl,coordinateFormat(),si);
                    }
                    else {
                        throw e;
                    }
                }
                // A tile is stored only after it has parsed, and a tile served from the cache is
                // never stored again.
                try {
                    //If there wasn't a tile in the cache then a new tile was retrieved from the server, so cache it if
                    //there is a cache.
                    if (gzippedBytes==null && cache!=null) cache.putTile(response.content, xc, yc, zl);
                }
                catch (Throwable ignore) {
                    //Caching error, but an error here shouldn't prevent returning data...
                }
            }
        }
        catch (Throwable ignore) {
            // Every failure, including network, unzip and parse errors, returns null instead of
            // throwing.
            tile=null;
        }

        return tile;

    }

    private void refreshServerInfo() {
        try {
            String route="/GetServerInfo";
            HttpResponse response=serverWrapper.dataFromService(mapServicePath+route);
            // update=true makes the style listener receive notifyStylesUpdated instead of
            // notifyStylesCreated.
            setServerInfo(new MapFile(response.content,Platform.getDensity()),true);
            //It was updated, so delete any cached tiles
            if (cache!=null) {
                // The cache is cleared before the new server info is stored, so only that entry
                // remains. If the fetch or the parse throws, si and the cache keep their old
                // contents.
                cache.clear();
                cache.putServerInfo(response.content);
            }
        }
        catch (Throwable ignore) {
            LogFacade.log("ONLINE_MAP_DATA unable to update serverinfo");
            ignore.printStackTrace();
        }
    }

    //Reads the entire contents of an input stream; returns null on error
    private static byte[] readAll(InputStream is) {
        byte[] bytes=null;
        try {
            ByteArrayOutputStream os=new ByteArrayOutputStream();
            byte[] readBuffer=new byte[1024];
            int bytesRead = 0;
            // The loop ends when read returns -1 at end of stream, or returns 0.
            while ((bytesRead=is.read(readBuffer))>0) {
                os.write(readBuffer,0,bytesRead);
            }
            bytes=os.toByteArray();
        }
        catch (Throwable ignore) {}

        return bytes;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public HttpResponse detailsOfServerPoi(FIServerPoiAnnotation serverAnnotation,String extra) {

        int category=serverAnnotation.getCategory();
        int id=serverAnnotation.getPoiId();
        int icon=serverAnnotation.getIconId();
        // Converts the annotation's projected position to latitude/longitude through the shared
        // projection.
        projection.x=serverAnnotation.getProjectedX();
        projection.y=serverAnnotation.getProjectedY();
        double[] latlon=projection.toLatLon();
        double lat=latlon[0];
        double lon=latlon[1];

        String route="/LookupPoi?id="+id+"&icon="+icon+"&cat="+category+"&lat="+lat+"&lon="+lon;
        // extra is appended verbatim after the lon value.
        if (extra!=null) route+=extra;

        HttpResponse response;
        try {
            response=serverWrapper.dataFromService(poiServicePath+route);
        }
        catch (Throwable ignore) {
            // A failed request is reported as code -1 with the attempted URL, not as an exception.
            response=new HttpResponse(null,-1, serverWrapper.urlFromService(poiServicePath+route));
        }

        return response;
    }


    /**
     * Returns the coordinate format used when retrieving tiles: this data provider always uses
     * {@link unnamed.MapTile#MODE_HIGH}.
     */
    @Override
    public int coordinateFormat() {
        return MapTile.MODE_HIGH;
    }

    /**
     * Returns a scale slightly below the scale of the last zoom level of the underlying map.
     */
    @Override
    public double getMinScale() {
        int lastZoomLevelIndex=getCurrentServerInfo().zoomScales.length-1;
        // zoomScales holds the smallest scale at the last level; e.g. a last scale of 2.0 gives
        // 1.9. An empty zoomScales throws ArrayIndexOutOfBoundsException.
        return getCurrentServerInfo().zoomScales[lastZoomLevelIndex]-0.1;
    }

    @Override
    public GeoPoint getStartPosition() {
        return new GeoPoint(startLatitude,startLongitude);
    }

}
