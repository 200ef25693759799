package com.solrebex;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.appsflyer.AppsFlyerLib;
import com.obnolin.mapkit.dataproviders.FIDPCreator;
import com.obnolin.mapkit.dataproviders.FIDataProvider;
import com.obnolin.mapkit.serverwrappers.FIAPIServer;
import com.obnolin.mapkit.serverwrappers.FIOpenServer;
import com.solrebex.api.StayApiBase;
import com.solrebex.content.ContentManager;
import com.solrebex.http.ImageDownloader;
import com.solrebex.http.NetworkChangeReceiver;
import com.solrebex.map.MapStyle;
import com.solrebex.tracking.AppsFlyerAttribution;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import fim.inMAP.MapDataException;
import unnamed.DeviceInfo;

/**
 * The application: reads the server settings and builds the content manager, the image downloader, the
 * map providers and the location listener fan-out. It also counts the activities in the foreground.
 */
public class StayApplication extends Application
{
	public static final String ACTIVITY_RESUMED = "com.solrebex.stayapplication.activity_resumed";
	/** Name of the user database that the content manager opens. */
	private static final String USER_DATABASE = "stay_user.db";

	public static ImageDownloader mImageDownloader;
	static StayLocationListener sLocationListener;
	private static StayApplication sInstance;
	private static int sResumedActivities = 0;

	private final Map<String, FIDataProvider> mMapProviders = new HashMap<>();

	@Override
	public void onCreate()
	{
		super.onCreate();
		sInstance = this;
		StayApiBase.initialize(this, getString(R.string.stay_api_root), getString(R.string.stay_cookie_domain));
		DeviceInfo.initialize(this);
		mImageDownloader = new ImageDownloader(this);
		sLocationListener = new StayLocationListener(this);
		new ContentManager(this, USER_DATABASE);
		AppsFlyerLib.getInstance().registerConversionListener(this, new AppsFlyerAttribution());
		registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * The folder of downloaded images, ending in "/".
	 */
	public static String downloadPath()
	{
		File dir = sInstance.getExternalFilesDir(null);
		return (dir != null ? dir : sInstance.getFilesDir()).getAbsolutePath() + "/";
	}

	/**
	 * True while one of the app's activities is in the foreground.
	 */
	public static boolean isRunning()
	{
		return sResumedActivities > 0;
	}

	public static void activityResumed()
	{
		sResumedActivities++;
		LocalBroadcastManager.getInstance(sInstance).sendBroadcast(new Intent(ACTIVITY_RESUMED));
	}

	public static void activityPaused()
	{
		if (sResumedActivities > 0)
		{
			sResumedActivities--;
		}
	}

	/**
	 * True when the city's map database has been downloaded.
	 */
	public boolean isMapProviderOffline(String cityID)
	{
		return FIDPCreator.hasDB(this, "inmap_" + cityID + ".db");
	}

	/**
	 * The city's map: its downloaded database when there is one, else the map server. The provider is
	 * opened here, on the calling thread, and kept for later calls.
	 * 
	 * @throws UnsupportedOperationException when the map can not be opened
	 */
	public synchronized FIDataProvider getMapProviderBlocking(String cityID)
	{
		boolean offline = isMapProviderOffline(cityID);
		String key = offline ? cityID : "";
		FIDataProvider provider = mMapProviders.get(key);
		if (provider == null)
		{
			try
			{
				provider = offline ? FIDPCreator.offlineProvider("inmap_" + cityID + ".db", this)
						: FIDPCreator.onlineProvider(new FIOpenServer(getString(R.string.map_server_url)),
								FIAPIServer.API_SERVER_MAP_PATH, FIAPIServer.API_SERVER_POI_PATH);
			}
			catch (MapDataException e)
			{
				throw new UnsupportedOperationException(e);
			}
			provider.setStyleUpdateListener(new MapStyle());
			mMapProviders.put(key, provider);
		}
		if (!provider.isOpen()) provider.open(this);
		return provider;
	}

	public void addToLocationListener(StayLocationListener.UserLocationListener listener)
	{
		sLocationListener.addLocationListener(this, listener);
	}

	public void removeFromLocationListener(StayLocationListener.UserLocationListener listener)
	{
		sLocationListener.removeLocationListener(this, listener);
	}
}
