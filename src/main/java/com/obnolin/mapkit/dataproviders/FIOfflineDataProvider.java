/*
 * Serves map tiles, server info and POI details from a read-only local SQLite database. open reads
 * the serverinfo table into fields and feeds the server info blob to setServerInfo. tileAt and
 * queryPoiDetails then query the tiles and pois tables directly. Tiles that tileAt could not find
 * are remembered, and mayCoverPointAt rejects their coordinates. It also rejects zoom levels
 * outside the range stored in the tiles table.
 */
package com.obnolin.mapkit.dataproviders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnolin.mapkit.FIServerPoiAnnotation;
import com.obnolin.mapkit.GeoPoint;

import fim.inMAP.MapDataException;
import fim.inMAP.MapFile;
import fim.io.http.HttpResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import unnamed.LogFacade;
import unnamed.MapTile;
import unnamed.Platform;

/**
 * DataProvider implementation reading the map data from a local database
 */
public class FIOfflineDataProvider extends AbstractDataProvider 
{
	/**
	 * Fixed pages returned in place of POI content; AVAILABLE_ONLINE is returned for POIs whose
	 * row is flagged online.
	 */
	public final static HttpResponse AVAILABLE_ONLINE = new HttpResponse("<html><head><title>Network required</title></head><body><h1>Not available offline</h1><p>This content requires a working internet connection</p></body></html>".getBytes(), HttpResponse.OK, "localhost");
	public final static HttpResponse NO_POI_INFO = new HttpResponse("<html><head><title>Unavailable</title></head><body><h1>No offline poi information</h1><p>This map has no poi-info module registered to it.</p></body></html>".getBytes(), HttpResponse.OK, "localhost");
	
	private SQLiteDatabase database = null;
	private String mapDBName;

	private boolean opened;

	private byte[] serverInfoData;

	private double startLat, startLon, startScale;

	private int minZoom;
	private int maxZoom;

	private String areaName;
	private int areaType;

	/**
	 * Filled by tileAt on every miss and kept for the provider's lifetime, so the list can hold
	 * repeats of the same tile.
	 */
	private ArrayList<MissingTile> missingTiles = new ArrayList<MissingTile>();

	private class MissingTile
	{
		int tileX, tileY;
		int zoom;

		MissingTile(int xc, int yc, int zl)
		{
			tileX = xc;
			tileY = yc;
			zoom = zl;
		}

		boolean matches(int xc, int yc, int zl)
		{
			return (zl == zoom && xc == tileX && yc == tileY);
		}
	}

	/**
	 * open catches all its own failures, so a bad database leaves the provider with isOpen false
	 * instead of throwing.
	 */
	public FIOfflineDataProvider(Context c, String mapDBName)
	throws MapDataException
	{
		this.mapDBName = mapDBName;
		opened = false;
		open(c);
		validateServerInfo();
	}

	@Override
	public boolean isOpen() {
		return opened;
	}

	@Override
	public void open(Object dbCreator)
	{
		// A second open on an already open provider does nothing. dbCreator must be a Context; any
		// other type makes the cast throw, and that is handled like every other failure.
		if(!opened)
		{
			try
			{
				database = SQLiteDatabase.openDatabase(((Context) dbCreator).getDatabasePath(mapDBName).getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				// Order matters. Server info must be loaded before setServerInfo parses it;
				// setServerInfo also tells the style listener, once.
				loadServerInfo();
				this.setServerInfo(new MapFile(getServerInfo().content, Platform.getDensity()), false);
				opened = true;
				
			}
			catch(Throwable t)
			{
				t.printStackTrace();
				// close clears database and opened, so after a failed open isOpen reports false.
				this.close();
			}
		}
	}

	@Override
	public void close() {
		try
		{
			if(database != null)
			{
				database.close();
			}
			database = null;
			opened = false;
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	@Override
	public HttpResponse getServerInfo() {
		return new HttpResponse(serverInfoData, HttpResponse.OK, "localhost");
	}

	@Override
	public MapTile tileAt(int xc, int yc, int zl) 
	{	
		MapTile result = null;
		Cursor query = null;
		try
		{
			String z = "SELECT data FROM tiles WHERE xc="+xc+" AND yc="+yc+" AND zl="+zl+";";
			query = database.rawQuery(z, null);

			if(query.moveToFirst())
			{
				byte[] blobData = query.getBlob(query.getColumnIndex("data"));
				// unzip it
				GZIPInputStream gzin = new GZIPInputStream(new ByteArrayInputStream(blobData));
				// Tile blobs are stored gzip-compressed. They are fully decompressed before
				// MapTile parses them with the high coordinate format and the current server info.
				byte[] data = readAll(gzin);
				gzin.close();
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				result = new MapTile(bis, xc, yc, zl, this.coordinateFormat(), si);
			}
			else 
			{
				// A missing row is recorded so mayCoverPointAt stops reporting this tile; errors
				// thrown while reading also leave result null.
				missingTiles.add(new MissingTile(xc, yc, zl));
				LogFacade.log("OFFLINE_MAP no data for offline tile: "+z);
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		finally
		{
			try
			{
				query.close();
			}
			catch (Throwable e) {}	
		}

		return result;
	}
	
	private static byte[] readAll(InputStream is)
	{
		byte[] result = null;
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] readBuffer = new byte[1024];

			int r = 0;

			// Reads until read returns zero or less; on any exception the method returns null
			// instead of a partial array.
			while((r = is.read(readBuffer)) > 0)
			{
				bout.write(readBuffer, 0, r);
			}
			result = bout.toByteArray();			
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}

		return result;
	}

	@Override
	public HttpResponse detailsOfServerPoi(
			FIServerPoiAnnotation annotation, String ignoredParameters) {
		return queryPoiDetails(annotation, ignoredParameters);
	}

	private HttpResponse queryPoiDetails(FIServerPoiAnnotation annotation, String parms)
	{
		HttpResponse result = null;
		Cursor query = null;
		try
		{
			String z = "SELECT content, online FROM pois WHERE id = "+annotation.getPoiId()+" AND cat = "+annotation.getCategory();
			query = database.rawQuery(z, null);

			query.moveToFirst();
			// If no row matches, moveToFirst is false and getInt throws; the catch then leaves
			// result null. A nonzero online flag means the canned network-required page is
			// returned instead of the stored content.
			boolean online = query.getInt(query.getColumnIndex("online"))!=0;
			if(online)
			{
				result = AVAILABLE_ONLINE;
			}
			else
			{
				byte[] byteData = query.getBlob(query.getColumnIndex("content"));
				result = new HttpResponse(byteData, HttpResponse.OK, "localhost");
			}
		}
		catch(Throwable t)
		{
			LogFacade.log("OFFLINE_POI cannot get offline POI_INFO");
			t.printStackTrace();
		}
		finally
		{
			try{query.close();}catch (Throwable e) {}
		}
		return result;
	}

	@Override
	public int coordinateFormat() {
		return MapTile.MODE_HIGH;
	}

	@Override
	public GeoPoint getStartPosition() {
		return new GeoPoint(startLat, startLon);
	}

	@Override
	public double getMinScale() {
		MapFile serverInfo = getCurrentServerInfo();
		// clamp the highest zoom level to the available scales
		int z;
		// maxZoom comes from the tiles table and may exceed the scale list; e.g. 20 scales and
		// maxZoom 22 gives z = 19, returning zoomScales[19] + 0.1.
		if(maxZoom >= serverInfo.zoomScales.length)
		{
			z = serverInfo.zoomScales.length - 1;
		}
		else
		{
			z = maxZoom;			
		}
		return serverInfo.zoomScales[z] + 0.1;

	}

	@Override
	public FIGeocoder getGeocoder() {
		return new OfflineBundleGeocoder(this);
	}

	@Override
	public FIReverseGeocoder getReverseGeocoder() {
		throw new UnsupportedOperationException("Reverse geocoder for offline data not implemented.");
	}

	SQLiteDatabase getDatabase() {
		return database;
	}


	@Override
	public boolean mayCoverPointAt(int pixelX, int pixelY, int zoomLevel) {
		boolean result = super.mayCoverPointAt(pixelX, pixelY, zoomLevel);
		if(result)
		{
			for(int i=0; i<missingTiles.size(); i++)
			{
				if(missingTiles.get(i).matches(pixelX, pixelY, zoomLevel))
				{
					result = false;
					break;
				}
			}	

			// Only reached when the base check and the missing-tile list both allow the point;
			// zoom levels outside the stored minimum and maximum are then rejected.
			if(result && (zoomLevel < minZoom || zoomLevel > maxZoom)) result = false;
		}
		return result;
	}

	private void loadServerInfo()
	{
		try
		{
			Cursor query = null;
			// Each key is read with its own query; an exception at any step skips the rest, which
			// keep their defaults, and is only printed.
			query = database.rawQuery("SELECT value FROM serverinfo WHERE key='data';", null);
			query.moveToFirst();
			serverInfoData = query.getBlob(query.getColumnIndex("value"));
			query.close();

			query = database.rawQuery("SELECT value FROM serverinfo WHERE key='startLat';", null);
			query.moveToFirst();
			startLat = query.getDouble(query.getColumnIndex("value"));
			query.close();

			query = database.rawQuery("SELECT value FROM serverinfo WHERE key='startLon';", null);
			query.moveToFirst();
			startLon = query.getDouble(query.getColumnIndex("value"));
			query.close();

			query = database.rawQuery("SELECT value FROM serverinfo WHERE key='startScale';", null);
			query.moveToFirst();
			startScale = query.getDouble(query.getColumnIndex("value"));
			query.close();

			query = database.rawQuery("SELECT value FROM serverinfo WHERE key='areaName';", null);
			query.moveToFirst();
			areaName = query.getString(query.getColumnIndex("value"));
			query.close();

			query = database.rawQuery("SELECT value FROM serverinfo WHERE key='areaType';", null);
			query.moveToFirst();
			areaType = query.getInt(query.getColumnIndex("value"));
			query.close();

			// The zoom range is taken from the tiles actually stored, not from the server info.
			query = database.rawQuery("SELECT MAX(zl) FROM tiles;", null);
			query.moveToFirst();
			maxZoom = query.getInt(0);
			query.close();

			query = database.rawQuery("SELECT MIN(zl) FROM tiles;", null);
			query.moveToFirst();
			minZoom = query.getInt(0);
			query.close();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	@Override
	public boolean isOfflineProvider() {
		return true;
	}
}
