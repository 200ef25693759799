/*
 * Keeps one GPS update registration for the whole process. fromContext lazily builds the single
 * instance around the application context, startGpsLocationListener creates the LocationManager
 * and listener on first use and registers for GPS fixes, and stopGpsLocationListener unregisters
 * that same listener. The mIsListening flag, shared by start and stop, makes repeated calls to
 * either do nothing. Each fix received is forwarded to StayApplication.sLocationListener.
 */
package com.solrebex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

/**
 * Process-wide holder for GPS listener registration. Its listener hands each fix on to the app's
 * location listener fan-out.
 */
public class StayGpsLocation {
	
	private static StayGpsLocation mSingleInstance = null;

    private Context mContext;
	/**
	 * Minimum spacing between updates: 20000 ms is 20 seconds, and a new fix must also be at least
	 * 10 meters from the last one.
	 */
	private int MIN_INTERVAL = 20000; // in millisec.
	private int MIN_DISTANCE = 10; // in meters
    private LocationManager mGpsLocationManager = null;
    private LocationListener mGpsLocationListener = null;
    /**
     * Set true only after requestLocationUpdates is called, and back to false only after
     * removeUpdates.
     */
    private boolean mIsListening = false;
    
    private StayGpsLocation(Context context){
    	mContext = context;
    }

    /**
     * Only the first call's context is used; contexts passed on later calls are ignored once the
     * instance exists.
     */
    public static StayGpsLocation fromContext(Context context) {
        if (mSingleInstance == null) {
            synchronized (StayGpsLocation.class) {
                if (mSingleInstance == null) {
                    mSingleInstance = newInstance(context);
                }
            }
        }
        return mSingleInstance;
    }

    private static StayGpsLocation newInstance(Context context) {
        if (context == null) {
            throw new IllegalStateException("Must provide context to init StayGpsLocation!");
        }
        // The application context is kept rather than the caller's, so the instance does not hold
        // on to an activity.
        final Context appContext = context.getApplicationContext();
        return new StayGpsLocation(appContext);
    }
    
	public void startGpsLocationListener()
	{
		/*init*/
		if(mGpsLocationManager == null || mGpsLocationListener == null)
		{
			// Created once and reused across start and stop cycles, so stop removes the same
			// listener object that start registered.
			mGpsLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			mGpsLocationListener = new StayGpsLocationListener();
		}
		
		// Repeated starts do nothing once listening. Without a GPS provider or fine location
		// permission, this silently returns and isListening stays false.
		if( mGpsLocationManager !=null && mGpsLocationListener!=null && mIsListening==false 
				&& mGpsLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
				&& ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			String provider = LocationManager.GPS_PROVIDER;
		    mGpsLocationManager.requestLocationUpdates(provider,MIN_INTERVAL,MIN_DISTANCE,mGpsLocationListener);
		    mIsListening = true;
		}
	}

	public boolean isListening(){
	    return mIsListening;
    }
	
	public void stopGpsLocationListener()
	{
		// Stop needs fine or coarse permission; if neither is granted, updates stay registered and
		// isListening still returns true.
		if( mGpsLocationManager !=null && mGpsLocationListener!=null && mIsListening==true 
				&& (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
	                || ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
		{
            mGpsLocationManager.removeUpdates(mGpsLocationListener);
            mIsListening = false;
		}
	}
	
	public class StayGpsLocationListener implements LocationListener
	{
		@Override
	   	 public void onLocationChanged(Location location) {
			StayApplication.sLocationListener.onLocationChanged(location);
	   }

	   @Override
	   public void onStatusChanged(String s, int i, Bundle b) { 
		   // Status and provider changes are ignored; only location fixes are passed on.
		   return;
	   }

	   @Override
	   public void onProviderDisabled(String s) {
		   return;
	   }

	   @Override
	   public void onProviderEnabled(String s) {
		   return;
	   }

	}

}
