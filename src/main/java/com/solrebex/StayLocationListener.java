/*
 * Fans device location out to registered UserLocationListener objects, held through weak
 * references. It uses the Google Play services fused location client, and falls back to starting
 * StayGpsLocation when Play services are unavailable. The active priority is the highest
 * preferredLocationRequest among live listeners. When that priority changes on add or remove, the
 * client is disconnected and reconnected, and onConnected then requests either the high-accuracy
 * (1 s) request or the balanced (5 s / 3 s) request. The latest fix, whether from onConnected or
 * from later callbacks, is cached for getLastLocation.
 */
package com.solrebex;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.solrebex.content.ContentManager;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class StayLocationListener implements LocationListener, GoogleApiClient.ConnectionCallbacks,
     GoogleApiClient.OnConnectionFailedListener
{
    // update interval for balanced power location requests
    private final static long UPDATE_INTERVAL = 5000;

    // fastest update interval for balanced power location requests
    private final static long FASTEST_INTERVAL = 3000;

    public final static int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

    /**
     * Priority levels compared numerically, where a larger value wins. onConnected compares
     * against HIGH and MEDIUM to choose between the two requests.
     */
    public final static int LOW = 0;
    public final static int MEDIUM = 1;
    public final static int HIGH = 2;

    public final static int LOCATION_ACCURACY = 200;
    public final static int LOCATION_SAFE_DISTANCE = 5;

    /**
     * WeakReference does not override equals, so adding the same listener twice stores two
     * entries. Cleared references are skipped during dispatch and stay in the set, counting toward
     * size(), until the next removeLocationListener call drops them.
     */
    private Set<WeakReference<UserLocationListener>> mListeners = new HashSet<>();
    private final GoogleApiClient mGoogleApiClient;
    private final LocationRequest mLocationRequestHighAccuracy;
    private final LocationRequest mLocationRequestBalancedPowerAccuracy;
    /**
     * A value of -1 means no priority has been chosen yet. Any first listener returning LOW (0) or
     * more exceeds it and triggers a connect.
     */
    private int mActiveLocationRequestPriority = -1;
    private Location mCurrentLocation;

    public interface UserLocationListener
    {
        void onUserLocationChanged(Location location);
        void showMissingGooglePlayServicesDialog(int errorCode);
        boolean hasLocationPermissions();
        void loadLocationPermissions();
        int preferredLocationRequest();
    }

    /**
     * Builds the client and both requests but does not connect. Connecting waits until a listener
     * is added.
     */
    StayLocationListener(Context context)
    {
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mLocationRequestHighAccuracy = LocationRequest.create();
        mLocationRequestBalancedPowerAccuracy = LocationRequest.create();

        // Use high accuracy
        mLocationRequestHighAccuracy.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Set the update interval to 1 sec for high accuracy location requests
        mLocationRequestHighAccuracy.setInterval(1000);
        // Set the fastest update interval to 1 sec for high accuracy
        mLocationRequestHighAccuracy.setFastestInterval(1000);

        // Request location updates with a balance between power consumption and location accuracy
        mLocationRequestBalancedPowerAccuracy.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Set the update interval to 5 seconds
        mLocationRequestBalancedPowerAccuracy.setInterval(UPDATE_INTERVAL);

        // Set the fastest update interval to 3 seconds
        mLocationRequestBalancedPowerAccuracy.setFastestInterval(FASTEST_INTERVAL);
    }

    /**
     * A listener without permissions is not registered; it is only asked to load them, so the
     * caller must call this method again once permissions are granted. For example, with the
     * active priority at MEDIUM, adding a HIGH listener restarts the client, while adding a LOW
     * one keeps the current request.
     */
    public void addLocationListener(Context context, UserLocationListener listener)
    {
        if (!listener.hasLocationPermissions()) {
            listener.loadLocationPermissions();
        }
        else {
            mListeners.add(new WeakReference<>(listener));

            // if the priority of the new listener is higher than the one we are currently using,
            // restart the location client with this higher priority one
            if (listener.preferredLocationRequest() > mActiveLocationRequestPriority) {
                mActiveLocationRequestPriority = listener.preferredLocationRequest();
                restartLocationClient(context);
            }
        }
    }

    /**
     * Drops every reference to this listener, compared by identity, along with any cleared
     * references. It then recomputes the priority, and disconnects the client and stops GPS only
     * if no entries remain.
     */
    public void removeLocationListener(Context context, UserLocationListener listener)
    {
        Iterator<WeakReference<UserLocationListener>> i = mListeners.iterator();

        while (i.hasNext()) {
            WeakReference<UserLocationListener> ref = i.next();

            if (ref.get() == null || ref.get() == listener) {
                i.remove();
            }
        }

        setCurrentHighestLocationPriorityAndRestart(context);
        disconnectLocationClient(false);
        stopGpsLocationUpdate(context);
    }

    /**
     * For example, with HIGH and LOW listeners where the HIGH one is removed, the highest becomes
     * 0, which differs from 2, so the client restarts with the balanced request. When none remain,
     * the result is -1 and the restart only disconnects.
     */
    private void setCurrentHighestLocationPriorityAndRestart(Context context)
    {
        int highestRequestPriority = -1;

        for (WeakReference<UserLocationListener> ref : mListeners) {
            if (ref != null && ref.get() != null) {
                if (ref.get().preferredLocationRequest() > highestRequestPriority) {
                    highestRequestPriority = ref.get().preferredLocationRequest();
                }
            }
        }

        if (highestRequestPriority != mActiveLocationRequestPriority) {
            mActiveLocationRequestPriority = highestRequestPriority;
            restartLocationClient(context);
        }
    }

    /**
     * The request is chosen only in onConnected, so a full disconnect followed by a connect is how
     * a new priority takes effect.
     */
    private void restartLocationClient(Context context)
    {
        disconnectLocationClient(true);
        connectLocationClient(context);
    }

    /**
     * Acts only when there are listeners and the client is neither connected nor connecting. On a
     * Play services error, each live listener is asked to show the error dialog unless
     * ContentManager reports that dialog as already shown, and GPS updates start regardless.
     */
    private void connectLocationClient(Context context)
    {
        if (mListeners.size() > 0) {
            if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
                int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

                if (errorCode == ConnectionResult.SUCCESS) {
                    mGoogleApiClient.connect();
                }
                else {
                    // just show google play services dialog if it's not already showing
                    if (!ContentManager.getInstance().getGooglePlayStoreChekDialogShown() &&
                            mListeners != null)
                    {
                        for (WeakReference<UserLocationListener> ref : mListeners) {
                            if (ref != null && ref.get() != null) {
                                ref.get().showMissingGooglePlayServicesDialog(errorCode);
                            }
                        }
                    }

                    /**
                     * Google Play services is not available. We will use the GPS location provider
                     * instead.
                     */
                    startGpsLocationUpdate(context);
                }
            }
        }
    }

    /**
     * Passing true forces the disconnect. Passing false disconnects only once the listener set is
     * empty. Updates are removed before disconnecting.
     */
    private void disconnectLocationClient(boolean ignoreToken)
    {
        if ((ignoreToken || mListeners.size() < 1) && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Caches the fix first, so getLastLocation already returns it while listeners run.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        mCurrentLocation = location;

        if (mListeners != null) {
            for (WeakReference<UserLocationListener> ref : mListeners) {
                if (ref != null && ref.get() != null) {
                    ref.get().onUserLocationChanged(location);
                }
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        // The last known location can be null, for example before any fix exists.
        mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        // Being offline raises a MEDIUM priority to the 1 s high-accuracy request. While online,
        // MEDIUM uses the balanced 5 s request, and LOW always does.
        boolean offline = !ContentManager.getInstance().isSyncEnabled(null, true);

        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                (mActiveLocationRequestPriority == HIGH || (mActiveLocationRequestPriority ==
                        MEDIUM && offline)) ? mLocationRequestHighAccuracy :
                        mLocationRequestBalancedPowerAccuracy,
                this);
    }

    /**
     * Left empty: a suspended connection triggers no reconnect or fallback from here.
     */
    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Left empty: a failed connection neither falls back to GPS nor notifies listeners.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Starts GPS only while the fused client is not connected. The isListening check keeps
     * repeated calls from starting it twice.
     */
    public void startGpsLocationUpdate(Context context)
    {
        if (!mGoogleApiClient.isConnected()) {
            if (!StayGpsLocation.fromContext(context.getApplicationContext()).isListening()) {
                StayGpsLocation.fromContext(context.getApplicationContext()).startGpsLocationListener();
            }
        }
    }

    /**
     * Runs the stop only once the listener set is empty, so any remaining entry, even a cleared
     * reference, keeps GPS running.
     */
    public void stopGpsLocationUpdate(Context context)
    {
        // stop the GPS location provider once no listeners remain
        if (mListeners.size() == 0) {

            if (StayGpsLocation.fromContext(context.getApplicationContext()).isListening()) {
                StayGpsLocation.fromContext(context.getApplicationContext()).stopGpsLocationListener();
            }
        }
    }

    /**
     * Returns null until a location has been received from onConnected or onLocationChanged.
     */
    public Location getLastLocation()
    {
        return mCurrentLocation;
    }
}
