package com.obnolin.mapkit.dataproviders;

import com.obnolin.mapkit.FIAnnotation;
import com.obnolin.mapkit.GeoRect;

import java.util.List;

/**
 * Finds a list of locations matching the given search string. 
 */
public abstract class FIGeocoder 
{
	/**
	 * Values for searchPattern. They are not in positional order: anywhere is 2 and end is 3.
	 */
	public static final int FIQueryAtStart = 1;
	public static final int FIQueryAtEnd = 3;
	public static final int FIQueryAnywhere = 2;
	
	/**
	 * Bit flags for queryDataTypeMask that can be OR-ed together. The all mask is 1+2+4+8 = 15.
	 */
	public static final int FIQueryDataTypeIconMask = 1;
	public static final int FIQueryDataTypePolylineMask = 2;
	public static final int FIQueryDataTypePolygonMask = 4;
	public static final int FIQueryDataTypeTextMask = 8;
	public static final int FIQueryDataTypeAllMask = FIQueryDataTypePolygonMask + FIQueryDataTypePolylineMask + FIQueryDataTypeTextMask + FIQueryDataTypeIconMask;
	
	/**
	 * Call-back interface to inform the caller of the progress when performing an
	 * encoding action. 
	 *
	 */
	public interface ProgressListener
	{
		/**
		 * Informs the listener about the current progress in this long-running action.
		 * 
		 * @param percentDone progress information on the current running encoding action.
		 */
		public void onProgress(double percentDone);
	}
	
	private ProgressListener progressListener;
	
	// state is reported
	private volatile boolean geocoding;
	private volatile boolean cancelled;
	// synchronizes the notifier methods in order to prevent the listener from stepping over itself.
	private static final Object lockObject = new Object();
	
	/**
	 * 
	 * @param searchString
	 * @return a list of FIAnnotations
	 */
	public final List<FIAnnotation> getLocations(String searchString)
	{
		// The flags are set under the instance lock, the same one isGeocoding and cancelOperation
		// use. cancelled is reset so that an earlier cancel does not stop this search.
		synchronized(this)
		{
			geocoding = true;
			cancelled = false;
		}
		// The search runs outside the lock, so isGeocoding and cancelOperation can be called from
		// another thread while it runs.
		try
		{
			return doGetLocations(searchString);
		}
		finally
		{
			synchronized(this)
			{
				geocoding = false;
			}
		}
	}

	/**
	 * 
	 * @param searchString
	 * @return a list of FIAnnotations
	 */
	public final List<FIAnnotation> getLocations(String searchString, GeoRect searchIndex)
	{
		synchronized(this)
		{
			geocoding = true;
			cancelled = false;
		}
		try
		{
			return doGetLocations(searchString, searchIndex);
		}
		finally
		{
			synchronized(this)
			{
				geocoding = false;
			}
		}
	}

	/**
	 * 
	 * @param searchString
	 * @return a list of FIAnnotations
	 */
	public final List<FIAnnotation> getLocations(String searchString, GeoRect searchIndex, int queryDataTypeMask, int searchPattern)
	{
		synchronized(this)
		{
			geocoding = true;
			cancelled = false;
		}
		try
		{
			return doGetLocations(searchString, searchIndex, queryDataTypeMask, searchPattern);
		}
		finally
		{
			synchronized(this)
			{
				geocoding = false;
			}
		}
	}
	
	/**
	 * Sets a ProgressListener instance which will be notified of the progress of
	 * the encoding operations the FIGeocoder instance performs.  
	 * 
	 * @param progressListener The ProgressListener instance which is to be associated
	 * with the FIGeocoder instance. 
	 */
	public final void setProgressIndicator(ProgressListener progressListener)
	{
		synchronized(lockObject)
		{
			this.progressListener = progressListener;
		}
	}
	
	/**
	 * Allows subclasses to notify the ProgressListener instance of the progress of
	 * a long-running encoding operation. If no ProgressListener has been associated
	 * with the FIGeocoder instance, this method does nothing.
	 * 
	 * @param percentage A value between 0 and 100, indicating the current progress
	 * of the executed encoding operation.
	 */
	protected final void notifyProgress(double percentage)
	{
		synchronized(lockObject)
		{
			if(this.progressListener != null)
			{
				this.progressListener.onProgress(percentage);
			}
		}
	}

	/**
	 * Subclasses implement the searches. They are reached only through the final getLocations
	 * methods, which manage the geocoding and cancelled flags.
	 */
	protected abstract List<FIAnnotation> doGetLocations(String searchString);
	protected abstract List<FIAnnotation> doGetLocations(String searchString, GeoRect searchIndex);
	protected abstract List<FIAnnotation> doGetLocations(String searchString, GeoRect searchIndex, int queryDataTypeMask, int searchPattern);
	
	/**
	 * Allows to test if the FIGeocoder instance is currently busy with performing an encoding
	 * operation.
	 * 
	 * @return true if the FIGeocoder instance is currently busy with performing an en-/decoding
	 * operation, otherwise it returns false.
	 */
	public final synchronized boolean isGeocoding()
	{
		return geocoding;
	}
	
	/**
	 * Tells the FIGeocoder instance it should cancel the action it currently executes.
	 */
	public final synchronized void cancelOperation()
	{
		cancelled = true;
	}

	/**
	 * Allows subclasses to react to encoding operations being cancelled by the
	 * caller. The implementation should check after each chunk of computation
	 * if the caller requested the encoding operation to be cancelled.
	 * 
	 * @return 'true' if the execution has been canceled by the caller, otherwise it
	 * returns 'false'.
	 */
	protected final boolean cancelRequested()
	{
		// Read without the lock. The field is volatile, so a cancel from another thread is seen on
		// the next check.
		return cancelled;
	}
}
