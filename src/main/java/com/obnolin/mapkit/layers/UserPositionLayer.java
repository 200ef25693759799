/*
 * Keeps one annotation for the device position in a POI layer and keeps it current from location
 * and compass callbacks. Location updates come in through the layer itself, which is registered as
 * the listener for the GPS and network providers. Compass readings come in through a separate
 * sensor listener. Both paths update shared fields and call refreshUserPoi, which re-adds the
 * annotation and asks the map view to repaint. Non-GPS locations are dropped for 15 seconds after
 * a GPS location, and when none has arrived yet, the best stored last-known location is chosen by
 * age, accuracy and provider. render turns the stored heading and the view rotation into the icon
 * angle.
 */
package com.obnolin.mapkit.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.obnolin.mapkit.FIAnnotation;
import com.obnolin.mapkit.FasterMapView;
import com.obnolin.mapkit.GeoPoint;

import fim.inMAP.Viewpoint;
import fim.projection.Projection;
import fim.rendering.GraphicsContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.LogFacade;

/**
 * This is a PoiLayer that knows how to listen for the user position and how to draw the user location icon.
 */

class UserPositionLayer extends PoiLayerImplementation implements FIUserPositionIndicator
{
    /**
     * Wall-clock milliseconds of the last GPS location seen; it is 0 until then, so non-GPS
     * locations are accepted before any GPS location.
     */
    private long                        lastGpsTime;
    private WeakReference<FasterMapView> mapViewRef;   // weak reference to avoid a reference cycle with the map view
    
    /**
     * A single mutable point shared with userAnnotation; updates write its fields in place, so the
     * annotation always reports the latest position.
     */
    private GeoPoint                    position;
    /**
     * The last accepted compass azimuth in degrees; it changes only when a reading differs by more
     * than one degree.
     */
    private double                      heading;
    /**
     * Whether the map view could cover the position at the end of the last refresh; refreshUserPoi
     * uses it to decide whether to skip.
     */
    private boolean                     wasOnScreen;
    
    /**
     * When set, startListening ignores a request for location updates; the compass flag below does
     * the same for the sensor.
     */
    private boolean                     locationListeningDisabled;
    private boolean                     compassListeningDisabled;
    
    private FIAnnotation                userAnnotation;
    /**
     * Set by the first location that passes the filter; until then the annotation is not in the
     * layer, refreshes do nothing, and getUserPosition reads stored locations instead.
     */
    private boolean                     userPoiAdded;
    
    // compass
    private SensorManager               sensorManager;
    private Sensor                      compassSensor;
    
    // location
    private LocationManager             locationManager;
    
    public UserPositionLayer(Bitmap userIcon, Context context, FasterMapView mapView)
    {
        super(userIcon);
        
        // The services are created before seeding because seeding reads the location manager;
        // listening itself only starts through startListening.
        position = new GeoPoint(0, 0);
        mapViewRef = null;
        locationListeningDisabled = false;
        compassListeningDisabled = false;
        
        userPoiAdded = false;
        
        userAnnotation = new FIAnnotation()
        {
            @Override
            public String getTitle()
            {
                return "User";
            }
            
            @Override
            public GeoPoint getPosition()
            {
                return position;
            }
        };
        
        // set the minScale to 0 so the icon does not disappear on zoom
        setMinScale(0);
        
        // copy a weak reference to the map view, used for visibility checks and repaints
        mapViewRef = new WeakReference<FasterMapView>(mapView);
        
        // allocate the service objects
        initServices(context);
        
        // seed initial location
        try
        {
            // If no enabled provider has a stored location, a null location reaches
            // onLocationChanged and throws; the catch turns this, and any other failure, into a
            // log line so construction still completes.
            seedLastKnownLocation(context);
        }
        catch (Throwable error)
        {
            LogFacade.log("LOCATION_LISTENER unable to get last known position");
        }
    }
    
    private void initServices(Context context)
    {
        // initialize sensors
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        compassSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        
        // initialize GPS/WiFi location
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    }
    
    @Override
    public void startListening(boolean location, boolean compass)
    {
        // The requested sources are masked by the disable flags, so a disabled source is not
        // registered even when asked for.
        location &= !locationListeningDisabled;
        compass &= !compassListeningDisabled;
        
        if (location)
        {
            // Set the GPS update interval to 1 second, 5 meter distance change threshold
            try
            {
                // GPS and network are registered in separate try blocks, so a failure for one
                // provider still lets the other start; both deliver to this object's
                // onLocationChanged.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 5, this);
            }
            catch (Throwable error)
            {
                LogFacade.log("FIUserPositionIndicator unable to start listening for GPS position updates.");
                error.printStackTrace();
            }
        }
        
        if (location)
        {
            // Set the WiFi/Cell update interval to 1 second, 5 meter distance change threshold
            try
            {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 5, this);
            }
            catch (Throwable error)
            {
                LogFacade.log("FIUserPositionIndicator unable to start listening for NETWORK position updates.");
                error.printStackTrace();
            }
        }
        
        if (compass)
        {
            // register for compass updates
            try
            {
                // compassListener is a final field, so stopListening unregisters the same instance
                // that was registered here.
                sensorManager.registerListener(compassListener, compassSensor, SensorManager.SENSOR_DELAY_GAME);
            }
            catch (Throwable error)
            {
                LogFacade.log("FIUserPositionIndicator unable to start listening for compass updates.");
                error.printStackTrace();
            }
        }
    }
    
    @Override
    public void stopListening(boolean location, boolean compass)
    {
        if (compass)
        {
            try
            {
                sensorManager.unregisterListener(compassListener);
            }
            catch (Throwable error) {}
        }
        
        if (location)
        {
            try
            {
                // Both provider registrations used this listener, so a single removeUpdates call
                // drops them both; failures are swallowed.
                locationManager.removeUpdates(this);
            }
            catch (Throwable error) {}
        }
    }

    public void seedLastKnownLocation(Context context)
    {
        // The stored best location takes the same path as a live update, so it is filtered, adds
        // the POI and triggers a refresh; a GPS seed also starts the 15 second window.
        onLocationChanged(bestLastKnownLocation());
    }
    
    //
    // LocationListener - Used to update the position of the user POI
    //
    
    @Override
    public void onLocationChanged(Location location)
    {
        // non-GPS locations can be inaccurate... ignore them for a while after a GPS location
        if (shouldIgnoreLocation(location))
        {
            return;
        }
        
        // The annotation is added once, on the first location that passes the filter.
        if (!userPoiAdded)
        {
            userPoiAdded = true;
            addPoi(userAnnotation);
        }
        
        // The shared point is written rather than replaced, so getPosition on the annotation
        // reflects the new values without re-creating it.
        position.latitude = location.getLatitude();
        position.longitude = location.getLongitude();
        
        refreshUserPoi();
    }

    private boolean shouldIgnoreLocation(Location location)
    {
        long time = System.currentTimeMillis();
        // The time comes from the clock when the callback runs, not from the location. For
        // example, a GPS location at 100000 ms sets lastGpsTime; a network location at 110000 ms
        // gives a difference of 10000 and is ignored, while one at 120000 ms gives 20000 and is
        // accepted.
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER))
        {
            lastGpsTime = time;
            return false;
        }
        else
        {
            long gpsTimeDiff = time - lastGpsTime;
            return (gpsTimeDiff < 15000);  // never accept network location within 15 seconds after a GPS location
        }
    }

    //
    // Location
    //
    
    private boolean isPositionCoverable()
    {
        // Returns false while the POI is not yet added or after the map view has been garbage
        // collected.
        if (!userPoiAdded || mapViewRef == null || mapViewRef.get() == null)
        {
            return false;
        }
        
        return mapViewRef.get().mayCoverPoint(position);
    }
    
    private void refreshUserPoi()
    {
        if (!userPoiAdded)
        {
            return;
        }
        
        // skip the update while the icon is and was offscreen
        if (!wasOnScreen && !isPositionCoverable())
        {
            // The update is skipped only when both checks fail. An icon that was on screen is
            // refreshed once more after it moves off, so it is not left drawn at its old place,
            // and wasOnScreen then becomes false.
            return;
        }
        
        // force the icon to be re-rendered - with latest position/rotation values
        // adds icon back to the POI layer with a new location
        removeAllPois();
        addPoi(userAnnotation);
        
        if (mapViewRef != null && mapViewRef.get() != null)
        {
            mapViewRef.get().requestRepaint();
        }
        
        // This is recomputed with the new position, for the skip test in the next call.
        wasOnScreen = isPositionCoverable();
    }
    
    //
    // LocationListener - required properties
    //
    
    @Override
    public void onProviderDisabled(String provider) {}
    @Override
    public void onProviderEnabled(String provider) {}
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
    
    private final SensorEventListener compassListener = new SensorEventListener()
    {
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            // Get the azimuth to the north in degrees from the events
            if (Math.abs(heading - event.values[0]) > 1)
            {
                // Changes of one degree or less are dropped to limit refreshes. The test is a
                // plain difference, so a reading that moves from 359.5 to 0.2 counts as a large
                // change.
                heading = event.values[0];
                
                // adds icon back to the POI layer with a new location
                refreshUserPoi();
            }
        }
        
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };
    
    //
    // Overriden methods
    //
    
    // It is not necessary to look for user POI taps - disable that functionality.
    @Override
    public FIAnnotation objectAt(int x, int y, int mapX, int mapY, Viewpoint view, GraphicsContext graphics)
    {
        // Because this returns null, this layer's own objectAt never reports the user icon.
        return null;
    }
    
    @Override
    public void render(Viewpoint view, GraphicsContext graphics, Projection projection)
    {
        // adjust the iconAngle based on the current heading
        double heading = view.getRotation() / 32768.0;
        // The local heading is the view rotation divided by 32768, and it shadows the field. The
        // field this.heading holds the compass azimuth in degrees; it is converted to radians and
        // added to the local value, and the sum is subtracted from 2π to give the icon angle
        // before the base class draws.
        setIconAngle(2 * Math.PI - (Math.toRadians(this.heading) + heading));
        super.render(view, graphics, projection);
    }
    
    //
    // FIUserPositionIndicator Interface
    //
    
    @Override
    public GeoPoint getUserPosition()
    {
        GeoPoint pos = null;
        
        try
        {
            if (userPoiAdded)
            {
                // A copy is returned so callers cannot move the point that the annotation shares.
                pos = new GeoPoint(position.latitude, position.longitude);
            }
            else
            {
                // Before any accepted location, the stored best location is used; if there is
                // none, the null value throws here.
                Location loc = bestLastKnownLocation();
                pos = new GeoPoint(loc.getLatitude(), loc.getLongitude());
            }
        }
        catch (Throwable e) {}
        
        // Any failure above leaves pos null, so the method returns null.
        return pos;
    }
    
    @Override
    public double getUserHeading()
    {
        return heading;
    }
    
    //###########################
    // get best last known location attempt
    //###########################
    
    public Location bestLastKnownLocation()
    {
        // Only enabled providers are asked; a provider with no stored location adds null to the
        // list.
        List<String> providers      = locationManager.getProviders(true);
        List<Location> locations    = new ArrayList<Location>();
        
        for (String provider : providers)
        {
            Location location = locationManager.getLastKnownLocation(provider);
            locations.add(location);
        }
        
        return getBestLocation(locations);
    }
    
    private static Location getBestLocation(List<Location> locations)
    {
        if (locations == null || locations.isEmpty())
        {
            return null;
        }
        
        // A single element is returned as it is, and that element may be null; in the loop below,
        // null elements are skipped.
        if (locations.size() == 1)
        {
            return locations.get(0);
        }
        
        Location bestLocation = null;
        
        for (Location loc : locations)
        {
            if (loc == null)
            {
                continue;
            }
            
            if (bestLocation == null)
            {
                bestLocation = loc;
                continue;
            }
            
            // A candidate more than 60 seconds newer always wins, and one more than 60 seconds
            // older never does. Otherwise it wins if its accuracy value is lower, or if it is
            // newer and not higher, or if it is newer, from the same provider and higher by at
            // most 50. For example, against a best of 20, a candidate 30 s newer from the same
            // provider at 60 gives a difference of 40 and wins; at 80 it gives 60 and loses.
            long timeDiff       = loc.getTime() - bestLocation.getTime();
            boolean muchNewer   = timeDiff > 1000 * 60;
            boolean muchOlder   = timeDiff < -1000 * 60;
            boolean newer       = timeDiff > 0;
            
            // The difference is truncated to int, so accuracy values less than one meter apart
            // count as equal: 10.4 against 10.0 gives 0.
            int accuracyDiff    = (int)(loc.getAccuracy() - bestLocation.getAccuracy());
            boolean less        = accuracyDiff < 0;
            boolean more        = accuracyDiff > 0;
            boolean waySmaller  = accuracyDiff > 50;
            
            // A candidate with a null provider never counts as the same provider.
            boolean sameProvider = loc.getProvider() != null;
            sameProvider        = sameProvider && loc.getProvider().equals(bestLocation.getProvider());
            
            if (muchNewer)
            {
                bestLocation = loc;
            }
            else if (muchOlder)
            {
                continue;
            }
            else if (less)
            {
                bestLocation = loc;
            }
            else if (newer && !more)
            {
                bestLocation = loc;
            }
            else if (newer && !waySmaller && sameProvider)
            {
                bestLocation = loc;
            }
        }
        
        return bestLocation;
    }

    //###########################
    // Location Options
    //###########################
    
    @Override
    public void setShouldListenForLocationInternally(boolean listenForLocation)
    {
        // Disabling stops location updates at once; enabling only clears the flag, so updates
        // resume on the next startListening call.
        locationListeningDisabled = !listenForLocation;
        if (locationListeningDisabled)
        {
            stopListening(true, false);
        }
    }
    
    @Override
    public boolean getShouldListenForLocationInternally()
    {
        return !locationListeningDisabled;
    }
    
    @Override
    public void setShouldListenForCompassInternally(boolean listenForCompass)
    {
        compassListeningDisabled = !listenForCompass;
        // Disabling unregisters the compass at once; enabling takes effect on the next
        // startListening call.
        if (compassListeningDisabled)
        {
            stopListening(false, true);
        }
    }
    
    @Override
    public boolean getShouldListenForCompassInternally()
    {
        return !compassListeningDisabled;
    }
}
