package com.obnolin.mapkit.dataproviders;

import com.obnolin.mapkit.FIAnnotation;
import com.obnolin.mapkit.GeoPoint;
import com.obnolin.mapkit.GeoRect;

import java.util.List;

/**
 * This class provides the ability to lookup the names of roads and POIs based
 * on a specified latitude and longitude. This class also provides a means for the
 * operation to be cancelled partway through.
 */
public abstract class FIReverseGeocoder {

    

    /**
     * Static, so one lock guards listener access across all geocoder instances, and listeners are
     * called while it is held.
     */
    private static final Object lock=new Object();
    
    private ProgressListener progressListener;
    
    /**
     * Returns a list of the {@link FIAnnotation}s located at the
     * specified coordinate. This method should not be called
     * on the UI thread since
     * significant processing and/or network latency can be
     * associated with calls to it.
     * @param location The coordinate at which to lookup locations.
     */
    public final List<FIAnnotation> getLocations(GeoPoint location) {
        // cancelled is reset here, so a cancel issued before this call does not affect the new
        // operation.
        synchronized(this) {
            geocoding=true;
            cancelled=false;
        }
        try {
            return doGetLocations(location);
        } finally {
            synchronized(this) {
                geocoding=false;
            }
        }
    }
    
    public final List<FIAnnotation> getLocations(GeoPoint location,int area_long_side_in_meters,int area_short_side_in_meters)
    {
        synchronized(this) {
            geocoding=true;
            cancelled=false;
        }
        try {
            return doGetLocations(location,area_long_side_in_meters,area_short_side_in_meters);
        } finally {
            synchronized(this) {
                geocoding=false;
            }
        }
    }
    
    public final List<FIAnnotation> getLocations(GeoRect area) {
        synchronized(this) {
            geocoding=true;
            cancelled=false;
        }
        try {
            return doGetLocations(area);
        } finally {
            synchronized(this) {
                geocoding=false;
            }
        }
    }
      
    /**
     * Allows you to set a progress indicator that will be called with updates as the geocode progresses.
     * @param listener The {@link FIReverseGeocoder.ProgressListener} that will be notified of
     * progress updates.
     */
    public final void setProgressIndicator(ProgressListener listener) {
        // Uses the shared lock, so a listener change waits for any in-progress notification on any
        // instance.
        synchronized(lock) {
            this.progressListener=listener;
        }
    }
    
    /**
     * Classes that extend FIReverseGeocoder may notify progress through this method. If the client calls 
     * {@link #setProgressIndicator} then that ProgressListener will be updated with % geocoded data.
     */
    protected final void notifyProgress(double percent) {
        synchronized(lock) {
            if (progressListener!=null) {
                // The cast truncates: 42.7 becomes 42.
                progressListener.onProgress((int)(percent/100.0*100.0));
            }
        }
    }
    
    /**
     * volatile lets cancelRequested and the flags be read without taking the monitor.
     */
    private volatile boolean geocoding;
    
    /**
     * Returns true iff this reverse geocoder is actively doing reverse geocoding.
     */
    public final synchronized boolean isGeocoding() {
        return geocoding;
    }
    
    private volatile boolean cancelled;
    
    /**
     * Requests cancellation of the operation performed by {@link #getLocations}. The operation
     * does not stop immediately: implementations may check {@link #cancelRequested} while
     * performing their work, and stop the operation if required.
     */
    public final synchronized void cancelOperation() {
        this.cancelled=true;
    }
    
    /**
     * Classes of this type may check for cancellation calls by this method. This allows
     * the cancellation of a geocode operation to be cooperatively managed.
     */
    protected final boolean cancelRequested() {
        // This read is unsynchronized; volatile makes a cancel from another thread visible here.
        return cancelled;
    }

    /**
     * These are the methods that must be defined by geocoder implementations:
     */
    protected abstract List<FIAnnotation> doGetLocations(GeoPoint location);
    protected abstract List<FIAnnotation> doGetLocations(GeoPoint coord,int area_long_side_in_meters,int area_short_side_in_meters);  
    protected abstract List<FIAnnotation> doGetLocations(GeoRect region);

    /**
     * A ProgressListener gets updated as geocoding occurs (it's an observer, in other words).
     * To set a progress listener for a geocoder instance, simply call {@link FIReverseGeocoder#setProgressIndicator}
     * with any class implementing this interface.
     */
    public interface ProgressListener {
        /**
         * This method gets called as geocoding continues.
         *
         * @param percentComplete The percentage of the geocoding work that has been completed.
         */
        public void onProgress(double percentComplete);
    }
}
