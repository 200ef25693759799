package com.obnolin.mapkit;

import com.obnolin.mapkit.dataproviders.AbstractDataProvider;
import com.obnolin.mapkit.dataproviders.FIDataProvider;
import com.obnolin.mapkit.dataproviders.TileReceiver;

import fim.inMAP.CandidateTile;
import fim.inMAP.MapFile;
import fim.inMAP.MapLayerRenderer;
import fim.inMAP.Viewpoint;
import fim.projection.Projection;
import fim.projection.SphericalMercatorProjection;
import fim.rendering.GraphicsContext;

import java.util.Vector;

import unnamed.LogFacade;
import unnamed.MapTile;
import unnamed.Platform;
import unnamed.Rect2;

/**
 * MapDataReader keeps the list of data providers, the map bounds and the
 * projection in use, and dispatches tile reads to the providers for the
 * tiles needed by the current viewpoint.
 */
class MapDataReader implements TileReceiver {

	/**
	 * List of data providers for this renderer
	 */
	private Vector<AbstractDataProvider> dataProviders;

	/**
	 * The current data provider.
	 */
	private AbstractDataProvider currentProvider;
	
	/**
	 * Observers of tile reading events.
	 */
	private FIMapTileReadListener tileReadListener;
	
	/**
	 * Geographic boundaries for the map, calculated once when providers are added/removed.
	 */
	private GeoRect bounds;

	/**
	 * Pixel boundaries for the map, calculated once when providers are added/removed.
	 */
	private Rect2 pixelBounds;
	
	/**
	 * Data providers read tiles when paused is false.
	 */
	private volatile boolean paused;
	
	/**
	 * Synchronization object to ensure consistency when paused via pauseReading/resumeReading.
	 */
	private final Object pauseLock = new Object();

	/**
	 * The map view that owns this reader.
	 */
	private FasterMapView2 mapView;
	
	/**
	 * Holds the loaded tiles and tells which tiles are needed for a viewpoint.
	 */
	private MapLayerRenderer tileManager;
	
	private Viewpoint viewpoint;

	/**
	 * Level of the current provider's map file, or -1 if none is set.
	 */
	private int serverLevel;
	
	private Projection defaultProjection;

	/**
	 * True when bounds need recomputing.
	 */
	private boolean boundsDirty;

	/**
	 * True when scale boundaries need recomputing.
	 */
	private boolean scaleBoundsDirty;
	

	/**
	 * Creates a new map data reader.
	 */
	MapDataReader(FasterMapView2 mapView, MapLayerRenderer tileManager, Viewpoint viewpoint)
	{
		super();
		this.dataProviders = new Vector<AbstractDataProvider>();
		this.bounds = new GeoRect();
		this.pixelBounds = new Rect2(0, 0, 0, 0);
		this.currentProvider = null;
		this.mapView = mapView;
		this.paused = false;
		this.tileManager = tileManager;
		this.viewpoint = viewpoint;
		this.serverLevel = -1;
		this.tileReadListener = null;

		tileManager.clearTiles(true);
				
		// Projection used while no provider is set.
		this.defaultProjection = new SphericalMercatorProjection(6.378135E06);
		
		// Set up flags to recompute bounds and scale limits during future updates.
		boundsDirty = true;
		scaleBoundsDirty = true;
		
		// One-time update to ensure we initialize defaults and view limits. 
		updateLimits();
	}
		
	/**
	 * Returns a list (copy) of the current data providers.
	 * @return
	 */
	synchronized Vector<FIDataProvider> getDataProviders() {
		
		// The new Vector lets callers iterate while providers are added or removed. It holds the
		// same provider objects.
		Vector<FIDataProvider> p = new Vector<FIDataProvider>( dataProviders );
		return p;
	}
	
	/**
	 * Returns true if the provider is of a supported type, otherwise logs the problem and returns false.
	 * 
	 * @param provider data provider object to check
	 */
	private boolean isValidProvider(FIDataProvider provider) {
		
		boolean valid = true;
		
		// instanceof is false for null, so a null provider is logged and rejected here rather than
		// failing on the cast.
		if (!(provider instanceof AbstractDataProvider))
		{
			LogFacade.log("FasterMapView dataprovider invalid provider type. Use FIOnlineDataProvider or FIOfflineDataProvider.");
			valid = false;
		}
		return valid;
	}
	
	// -- Data Provider ---------------------------------------------------------------------
	
	/**
	 * Add a data provider if valid, opening it if needed.
	 * The first provider added becomes the current provider.
	 * Updates bounds and scale limits afterwards.
	 * 
	 * @param provider data provider object to add
	 */
	synchronized void addDataProvider(FIDataProvider provider) {
		
		if (isValidProvider(provider))
		{
			AbstractDataProvider aProvider = (AbstractDataProvider)provider;
			
			// Open provider if needed.
			if (!aProvider.isOpen())
			{
				// Opening must come before setCurrentProvider, which requires an open provider.
				aProvider.open( mapView.getViewContext() );
			}

			// Use the first tile provider by default
			if (currentProvider == null)
			{
				// currentProvider is set before updateLimits, so bounds are computed from all
				// providers rather than the whole-integer fallback.
				setCurrentProvider(aProvider);
			}
			
			this.dataProviders.add(aProvider);
			updateLimits();
		}
	}
	
	/**
	 * Close and remove a data provider.
	 * Resets the current provider if the removed provider is the current one.
	 * Updates bounds and scale limits afterwards.
	 * @param provider data provider object.
	 */
	synchronized void removeDataProvider(FIDataProvider provider) {
		
		if (isValidProvider(provider))
		{
			AbstractDataProvider cdp = (AbstractDataProvider)provider;
			// close runs even if the provider is not in the list; Vector.remove then does nothing.
			cdp.close();
			dataProviders.remove(cdp);
			
			// The current provider is replaced by the first remaining provider, or cleared if
			// none remain.
			if (cdp == currentProvider)
			{
				if (!dataProviders.isEmpty())
				{
					setCurrentProvider(dataProviders.elementAt(0));
				}
				else
				{
					currentProvider = null;
				}
			}
			
			updateLimits();
		}
	}
	
	/**
	 * Removes all current data providers.
	 */
	synchronized void removeAllDataProviders()
	{
		// Each removeDataProvider shrinks the list, so taking element 0 until empty visits every
		// provider. An index loop would skip entries.
		while (!dataProviders.isEmpty())
		{
			removeDataProvider( dataProviders.elementAt(0) );
		}
		
		// Reset properties.
		currentProvider = null;
		updateLimits();
	}
	
	/**
	 * Sets the current provider and keeps the view centered on the same lat/lon.
	 * The provided data provider must already be open (FIDataProvider.open()).
	 * @param aProvider
	 */
	private void setCurrentProvider(AbstractDataProvider aProvider)
	{
		// Save view properties such as center lat/lon.
		Projection p = this.getProjection();
		// The old center is converted with the old provider's projection before currentProvider
		// changes. Swapping these steps would convert with the new projection and move the view.
		p.x = viewpoint.getXLocation();
		p.y = viewpoint.getYLocation();
		double[] oldLatLon = p.toLatLon();
		
		
		// Set the current provider
		tileManager.setMapFile(aProvider.getCurrentServerInfo());
		// serverLevel follows the provider set here; removing that provider does not reset it.
		serverLevel = aProvider.getCurrentServerInfo().baseZoom;
		currentProvider = aProvider;
		
		// Assign bound location to the same lat/lon with the new provider.
		p = this.getProjection();
		// The same lat/lon through the new projection gives the new location. The int cast drops
		// the fraction.
		p.fromLatLon(oldLatLon[0], oldLatLon[1]);
		viewpoint.setXLocation((int)p.x);
		viewpoint.setYLocation((int)p.y);
	}
	
	/**
	 * Updates the map view to reflect changes to the current list of data providers.
	 * Should be called by routines that change the list of providers such as addDataProvider or removeDataProvider.
	 */
	private void updateLimits()
	{
		// Recomputation happens only while the dirty flags are true. Once setBounds has fixed the
		// bounds, provider changes no longer alter them.
		if (this.boundsDirty)
		{
			updateTileBounds();
		}
		
		if (this.scaleBoundsDirty)
		{
			updateScaleBoundaries();
		}
	}
	

	/**
	 * Recompute the pixel and geographic map bounds.
	 * Compute the bounds as large enough to fit all data providers.
	 */
	private void updateTileBounds()
	{
		// In this branch bounds keeps its previous value, since computeGeoBounds is not called.
		if (currentProvider == null)
		{
			// No provider: allow the whole integer range.
			pixelBounds.top = Integer.MIN_VALUE;
			pixelBounds.left = Integer.MIN_VALUE;
			pixelBounds.bottom = Integer.MAX_VALUE;
			pixelBounds.right = Integer.MAX_VALUE;
		}
		else
		{
			// Start from an empty bounding box 
			pixelBounds.top = Integer.MAX_VALUE;
			pixelBounds.left = Integer.MAX_VALUE;
			pixelBounds.bottom = Integer.MIN_VALUE;
			pixelBounds.right = Integer.MIN_VALUE;
			
			//Determine pixel bounds by examining bounding boxes of all servers.
			for (int i = 0; i < dataProviders.size(); i++)
			{
				// Union of all rectangles. Left 0, top 0, right 256, bottom 256 with left 128, top
				// -64, right 512, bottom 128 gives left 0, top -64, right 512, bottom 256.
				Rect2 b = dataProviders.elementAt(i).getCurrentServerInfo().boundingBox;
				pixelBounds.left = Math.min(pixelBounds.left, b.left);
				pixelBounds.top = Math.min(pixelBounds.top, b.top);
				pixelBounds.right = Math.max(pixelBounds.right, b.right);
				pixelBounds.bottom = Math.max(pixelBounds.bottom, b.bottom);
			}
			
			// The whole union is converted with the current provider's projection only.
			computeGeoBounds();
		}
	}
	
	/**
	 * Update min and max scale, based on the data providers.
	 */
	void updateScaleBoundaries()
	{
		
		// With no providers the scale range falls back to 1.0 to 163840.0. The upper limit is
		// 163840.0 in both branches.
		if (dataProviders.size() < 1)
		{
			viewpoint.setScaleBoundaries(1.0, 163840.0);
		}
		else
		{
			// The smallest minimum scale of all providers is the lower limit.
			double min_scale = Double.MAX_VALUE;
			for (int i = 0; i < dataProviders.size(); i++)
			{
				min_scale = Math.min(min_scale, dataProviders.elementAt(i).getMinScale());
			}
			
			viewpoint.setScaleBoundaries(min_scale, 163840.0);
		}
	}
	
	
	/**
	 * Returns the field itself. computeGeoBounds replaces the field, so a reference kept by a
	 * caller stops tracking later recomputation.
	 */
	GeoRect getBounds() {
		return bounds;
	}

	/**
	 * The passed object is stored as is. Clearing boundsDirty stops updateLimits from recomputing
	 * bounds on later provider changes.
	 */
	void setBounds(GeoRect bounds) {
		this.bounds = bounds;
		computePixelBounds();
		this.boundsDirty = false;
	}
	
	/**
	 * Assigns values to bounding geo-coordinates <code>bounds</code> from the current pixel bounds.
	 */
	private void computeGeoBounds()
	{
		Projection p = this.getProjection();
		
		// Compute all four corner coordinates.
		p.x = pixelBounds.left;
		p.y = pixelBounds.top;
		double[] topLeftLatLon = p.toLatLon();

		p.x = pixelBounds.right;
		p.y = pixelBounds.top;
		double[] topRightLatLon = p.toLatLon();

		p.x = pixelBounds.right;
		p.y = pixelBounds.bottom;
		double[] bottomRightLatLon = p.toLatLon();
		
		p.x = pixelBounds.left;
		p.y = pixelBounds.bottom;
		double[] bottomLeftLatLon = p.toLatLon();

		double southernBound = Math.min(topLeftLatLon[0], topRightLatLon[0]);
		double northernBound = Math.max(bottomLeftLatLon[0], bottomRightLatLon[0]);

		double westernBound = Math.min(topLeftLatLon[1], bottomLeftLatLon[1]);
		double easternBound = Math.max(topRightLatLon[1], bottomRightLatLon[1]);
		
		bounds = new GeoRect(southernBound, westernBound, northernBound, easternBound);
	}
	
	/**
	 * Compute the pixel rectangle enclosing the projected corners of the geographic bounds.
	 */
	private void computePixelBounds()
	{
		// Projects all four corners and keeps their extremes. The smallest y becomes top, as in
		// updateTileBounds.
		Projection p = this.getProjection();
		
		// Compute all four corner coordinates.
		p.fromLatLon(bounds.southWest.latitude, bounds.southWest.longitude);
		int bottomLeftX = (int)p.x;
		int bottomLeftY = (int)p.y;
		
		p.fromLatLon(bounds.southWest.latitude, bounds.northEast.longitude);
		int bottomRightX = (int)p.x;
		int bottomRightY = (int)p.y;
			
		p.fromLatLon(bounds.northEast.latitude, bounds.northEast.longitude);
		int topRightX = (int)p.x;
		int topRightY = (int)p.y;
			
		p.fromLatLon(bounds.northEast.latitude, bounds.southWest.longitude);
		int topLeftX = (int)p.x;
		int topLeftY = (int)p.y;

		int west = Math.min(bottomLeftX, Math.min(bottomRightX, Math.min(topRightX, topLeftX)));
		int east = Math.max(bottomLeftX, Math.max(bottomRightX, Math.max(topRightX, topLeftX)));
		int north = Math.min(bottomLeftY, Math.min(bottomRightY, Math.min(topRightY, topLeftY)));
		int south = Math.max(bottomLeftY, Math.max(bottomRightY, Math.max(topRightY, topLeftY)));
		
		pixelBounds.left = west;
		pixelBounds.right = east;
		pixelBounds.top = north;
		pixelBounds.bottom = south;
	}
	
	/**
	 * Passes the viewpoint's scale factor to the map file of every provider.
	 */
	void updateScaleFactors(Viewpoint viewpoint) {
		// Every provider's map file is updated, not only the current one's.
		for (int i = 0; i < dataProviders.size(); i++) {
			AbstractDataProvider fodp = dataProviders.elementAt(i);
			fodp.getCurrentServerInfo().updateScale(viewpoint.getScaleFactor());
		}
	}
	
	/**
	 * Requests the tiles needed for the given viewpoint from the providers that are not busy.
	 * Does nothing while paused or when no provider is set.
	 * @param viewpoint
	 */
	synchronized void requestTiles(Viewpoint viewpoint) {
		
		// paused is volatile, so this read sees pauseReading from another thread without taking
		// pauseLock. Pass order sets priority: empty tiles, then offline replacement, then
		// uncovered tiles.
		if (!paused && currentProvider != null)
		{
			// Get the tiles needed for the current viewpoint.
			Vector<CandidateTile> neededtiles = tileManager.getVisibleTiles(viewpoint);
			
			// Tiles that have no source yet.
			requestEmptyTiles(viewpoint, neededtiles);
			
			// Tiles from online providers that an offline provider can replace.
			requestOfflineTiles(viewpoint, neededtiles);
			
			// Tiles whose source belongs to no current provider.
			requestUncoveredTiles(viewpoint, neededtiles);
		}
	}
	
	/**
	 * Request empty tiles.
	 * If a provider service is available, dispatch it to the first
	 * tile without a source that isn't already being read.
	 */
	private void requestEmptyTiles(Viewpoint viewpoint, Vector<CandidateTile> neededtiles) {
		
		// Find a tile with no source.
		for (int pIndex = 0; pIndex < dataProviders.size(); pIndex++)
		{
			AbstractDataProvider aProvider = dataProviders.elementAt(pIndex);
			
			if (!aProvider.busy())
			{
				for (int ntIndex = 0; ntIndex < neededtiles.size(); ntIndex++)
				{
					CandidateTile t = neededtiles.elementAt(ntIndex);
					// isTileBeingRead checks all providers, so a tile already requested from any
					// provider is not requested again.
					if (t.source == null && aProvider.mayCoverPointAt(t.x, t.y, t.zoom) && !isTileBeingRead(t)) {
						notifyTileReadStarted(t);
						aProvider.startReadingTileAt(t.x, t.y, t.zoom, this);
						// Each provider starts at most one read per pass.
						break;
					}	
				}
			}
		}
	}

	/**
	 * Dispatch each available offline provider to the first tile that was
	 * loaded from an online provider and isn't already being read.
	 */
	private void requestOfflineTiles(Viewpoint viewpoint, Vector<CandidateTile> neededtiles) {
		
		for (int pIndex = 0; pIndex < dataProviders.size(); pIndex++)
		{
			AbstractDataProvider aProvider = dataProviders.elementAt(pIndex);
			
			if (aProvider.isOfflineProvider() && !aProvider.busy())
			{
				for (int ntIndex = 0; ntIndex < neededtiles.size(); ntIndex++)
				{
					CandidateTile t = neededtiles.elementAt(ntIndex);
					
					// Only tiles from online providers are replaced.
					AbstractDataProvider replaceable = findProviderForTile(t);
					// Tiles with no source give null and are skipped here; requestEmptyTiles
					// handles them.
					if (replaceable == null || replaceable.isOfflineProvider())
						continue;
					
					if (aProvider.mayCoverPointAt(t.x, t.y, t.zoom) && !isTileBeingRead(t)) {
						notifyTileReadStarted(t);
						aProvider.startReadingTileAt(t.x, t.y, t.zoom, this);
						break;						
					}
				}
			}
		}
	}
	
	/**
	 * If a provider is available, dispatch it to the first tile that
	 * isn't covered and isn't being read.  Uncovered tiles are tiles whose
	 * source belongs to none of the current providers.
	 */
	private void requestUncoveredTiles(Viewpoint viewpoint, Vector<CandidateTile> neededtiles) {
		
		// Go down the list of servers and look for an uncovered tile.
		for (int pIndex = 0; pIndex < dataProviders.size(); pIndex++)
		{
			AbstractDataProvider aProvider = dataProviders.elementAt(pIndex);
			
			if (!aProvider.busy())
			{
				for (int ntIndex = 0; ntIndex < neededtiles.size(); ntIndex++)
				{
					CandidateTile t = neededtiles.elementAt(ntIndex);
					// findProviderForTile also returns null for tiles with no source, so tiles
					// left by requestEmptyTiles can be taken here too.
					if (findProviderForTile(t) == null && aProvider.mayCoverPointAt(t.x, t.y, t.zoom) && !isTileBeingRead(t)) {
						notifyTileReadStarted(t);
						aProvider.startReadingTileAt(t.x, t.y, t.zoom, this);
						break;
					}
				}
			}
		}
	}

	/** 
	 * Given a CandidateTile t, returns the provider associated with the map file of its source.
	 * If no provider is found, or if t's source is null, or if anything goes wrong, it returns null.
	 */
	private AbstractDataProvider findProviderForTile(CandidateTile t) {
		AbstractDataProvider result = null;
		
		try {
			// A null source makes t.source.mapFile throw; the catch turns that case into null.
			result = findProviderForServer(t.source.mapFile);
		} catch (Throwable e) { }
		
		return result;
	}
	
	/** 
	 * Return the data provider associated with the given map file, or null
	 * if it is not supported.
	 */
	public AbstractDataProvider findProviderForServer(MapFile tsi) {
		AbstractDataProvider result = null;

		try {
			for (int i = 0; i < dataProviders.size(); i++) {
				final AbstractDataProvider aProvider = dataProviders.elementAt(i);
				
				// Identity comparison: a provider matches only if it holds this exact map file
				// object.
				if (aProvider.getCurrentServerInfo() == tsi) {
					result = aProvider;
					break;
				}
			}
		} catch (Throwable e) { /* nothing to do here ... */ }
		
		return result;
	}
	
	/**
	 * Tests if one of the tile providers is reading this tile.  We don't
	 * want to request the same tile multiple times.
	 * 
	 * @param t 
	 * @return
	 */
	private boolean isTileBeingRead(CandidateTile t) {
		boolean inProgress = false;
		
		for (int i = 0; i < dataProviders.size(); i++)
		{
			AbstractDataProvider aProvider = dataProviders.elementAt(i);
			inProgress = aProvider.isReadingTileAt(t.x, t.y, t.zoom);
			if (inProgress) 
				break;
		}
		
		return inProgress;
	}

	/**
	 * Disables all reading activity.
	 */
	void pauseReading() {
		synchronized (pauseLock)
		{
			this.paused = true;
		}
	}
	
	/**
	 * Resumes reading activity if previously paused.
	 */
	void resumeReading() {
		synchronized (pauseLock)
		{
			this.paused = false;
		}
	}
	
	/** 
	 * Called from data providers when a tile has been read.
	 * The tile is drawn to the graphics context if there is one, then added to the tile manager.
	 */
	@Override
	public void receiveTile(MapTile tile, FIDataProvider provider) {
		// Holding pauseLock for the whole delivery means pauseReading waits for a tile in
		// progress. Lock order is pauseLock then this.
		synchronized (this.pauseLock) {
			if (this.paused) { 
				LogFacade.log("MapDataReader ignoring tile read while paused");
				// A tile delivered while paused is dropped without any listener notification.
				return;
			}
			
			if (tile == null) {
				// A null tile stands for a failed read.
				notifyTileReadFailed(null);
			} else {
				try {
					final GraphicsContext g = mapView.getRenderer();
					
					if (g != null)
					{
						tile.draw(g);
						g.endFrame();
					}

					// Add data to the tilemanager
					synchronized (this) {
						tileManager.addTile(tile, viewpoint);
						mapView.scheduleRedraw();
					}
					
					notifyTileReadCompleted(new CandidateTile(tile));
				}
				catch (Throwable e) {
					LogFacade.log("ADD_TILE unable to add tile");
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns the projection of the current provider, or the default projection if there is none.
	 * 
	 * Note: x and y positions are the same units as viewpoint.getX/YLocation()
	 */
	public Projection getProjection() {
		// The default projection is a single shared instance, and callers in this class overwrite
		// its x and y.
		return (currentProvider == null) ? defaultProjection : currentProvider.getProjection();
	}

	/**
	 * Pixel bounds enclosing all data providers.
	 * @return
	 */
	public Rect2 getPixelBounds() {
		// The field itself is returned and is changed in place by later bound updates.
		return pixelBounds;
	}

	/**
	 * Returns the level number of the current data server, or -1 if not defined.
	 * @return 
	 */
	public int getServerLevel() {
		return this.serverLevel;
	}
	
	/**
	 * Setter to flag that scale boundaries need recomputing.
	 * @param scaleBoundsDirty
	 */
	void setScaleBoundsDirty(boolean scaleBoundsDirty) {
		this.scaleBoundsDirty = scaleBoundsDirty;
	}
		
	/**
	 * Sets the listener for tile reading activity.
	 * The listener is notified when reads start, complete and fail.
	 * Listener may be set to null.
	 * @param tileReadListener
	 */
	public synchronized void setTileReadListener(FIMapTileReadListener tileReadListener) {
		this.tileReadListener = tileReadListener;
	}	
	
	private void notifyTileReadStarted(CandidateTile tile) {
		try {
			if (tileReadListener != null) {
				// The listener is read again when the task runs on the main thread. If it was set
				// to null meanwhile, the task's catch absorbs the NullPointerException.
				Platform.postToMainThread(tileStartedTask);
			}
		} catch (Throwable e) {/* Do nothing. */}
	}
	
	/**
	 * One Runnable instance is reused for every post.
	 */
	private final Runnable tileStartedTask = new Runnable() {
		@Override
		public void run() {
			try {
				tileReadListener.notifyTileReadStarted();
			} catch (NullPointerException e) { /* do nothing */ }
		}
	};
	
	private void notifyTileReadFailed(CandidateTile tile) {
		try {
			if (tileReadListener != null)
				Platform.postToMainThread(tileFailedTask);
		} catch (Throwable e) {/* Do nothing. */}
	}
	
	private final Runnable tileFailedTask = new Runnable() {
		@Override
		public void run() {
			try {
				tileReadListener.notifyTileReadFailed();
			} catch (NullPointerException e) {}
		}
	};
	
	/**
	 * This implementation ignores the value of <code>tile</code>.
	 */
	private void notifyTileReadCompleted(CandidateTile tile) {
		try {
			if (tileReadListener != null)
				Platform.postToMainThread(tileCompletedTask);
		} catch (Throwable e) {/* Do nothing. */}
	}
	
	private final Runnable tileCompletedTask = new Runnable() {
		@Override
		public void run() {
			try {
				tileReadListener.notifyTileReadCompleted();
			} catch (NullPointerException e) {}
		}
	};
}
