/*
 * Builds FIDataProvider instances from one of three sources. The online variants build a
 * SqliteTileCache from the signed full map service URL and hand it to FIOnlineDataProvider. The
 * offline variants open a SQLite file in the app's database directory. From an asset, that file is
 * first copied there if it is absent. hasDB and deleteDB test and remove that same database path.
 */
package com.obnolin.mapkit.dataproviders;

import android.content.Context;
import android.content.res.AssetManager;

import com.obnolin.mapkit.serverwrappers.FIServerWrapper;
import com.obnolin.mapkit.serverwrappers.RequestSigner;

import fim.inMAP.MapDataException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FIDPCreator 
{
	public static FIDataProvider onlineProvider(FIServerWrapper server, String mapServicePath)
	throws MapDataException
	{
		// The tile cache is built from the signed form of the server URL joined with the map
		// service path.
		String signedUrl = RequestSigner.sign(server.getServerUrl() + mapServicePath);
		SqliteTileCache mapCache = new SqliteTileCache(signedUrl);
		
		return new FIOnlineDataProvider(server, mapServicePath, mapCache);		
	}
	
	/**
	 * Same as the two-argument form, but the POI service path is also passed on; the cache is
	 * still derived from the map service URL alone.
	 */
	public static FIDataProvider onlineProvider(FIServerWrapper server, String mapServicePath, String poiServicePath)
	throws MapDataException
	{
		String signedUrl = RequestSigner.sign(server.getServerUrl() + mapServicePath);
		SqliteTileCache mapCache = new SqliteTileCache(signedUrl);
		
		
		return new FIOnlineDataProvider(server, mapServicePath, poiServicePath, mapCache);
	}
	
	public static FIDataProvider offlineProvider(String mapDBName, Context c)
	throws MapDataException
	{			
		return new FIOfflineDataProvider(c, mapDBName);
	}
	
	public static FIDataProvider offlineProviderFromAsset(String assetNameMap, Context c)
	throws MapDataException
	{
		
		// The asset is copied only when no database file exists yet, so an existing copy is
		// reused; calling deleteDB first forces a fresh copy.
		if(!hasDB(c, assetNameMap))
		{
			copyAssetToDatabase(c, assetNameMap);			
		}
		
		return new FIOfflineDataProvider(c, assetNameMap);
	}
	
	public static boolean hasDB(Context c, String name)
	{
		String path = c.getDatabasePath(name).toString();		
		return new File(path).isFile();
	}
	
	public static boolean deleteDB(Context c, String name)
	{
		String path = c.getDatabasePath(name).toString();		
		return new File(path).delete();
	}
	
	/**
	 * Failures to open or copy the asset are only printed, so the provider constructor then runs
	 * against whatever file exists.
	 */
	private static void copyAssetToDatabase(Context c, String databaseName)
	{
		AssetManager mgr = c.getAssets();
		InputStream is = null;
		try {
			is = mgr.open(databaseName);
			storeDatabase(c, databaseName, is);
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally
		{
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {}
		}
	}
	
	/**
	 * Creating and closing the database first makes sure the database file and its directory exist
	 * before getDatabasePath is used. The stream then overwrites that file, and the file is
	 * deleted if an IOException occurs. The input stream is not closed here; the caller owns it.
	 */
	public static void storeDatabase(Context c, String databaseName, InputStream is)
	{
		// first create the DB such that we can query its path:
		c.openOrCreateDatabase(databaseName, 0, null).close();
		// now grab the file
		File dbFile = c.getDatabasePath(databaseName);
		FileOutputStream fos = null;
		
		try {
			fos = new FileOutputStream(dbFile);
			// Copies in 16 KB chunks until read returns -1 at end of stream.
			byte[] buffer = new byte[16 * 1024];
			int len;
			int size = 0;
			while ((len = is.read(buffer)) >= 0) {
				size += len;
				fos.write(buffer, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			dbFile.delete();
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
			}
		}
	}
	
}
