/*
 * Map screen where the user picks a location by tapping, returning its coordinates to the caller.
 * The chosen point is kept as the single POI in locationLayer, which is the state shared by the
 * tap handler, state saving and the result. onCreate seeds that marker from the intent extras or
 * saved state, consumeTap replaces it on each tap, and the "change" menu item sends its
 * coordinates back with RESULT_OK. An optional user-position indicator is started in onCreate,
 * then stopped and restarted with the activity's pause and resume through mListeningPaused.
 */
package com.solrebex.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.obnolin.mapkit.FIAnnotation;
import com.obnolin.mapkit.FasterMapView;
import com.obnolin.mapkit.GeoPoint;
import com.obnolin.mapkit.Point;
import com.obnolin.mapkit.TapListener;
import com.obnolin.mapkit.dataproviders.FIDataProvider;
import com.obnolin.mapkit.layers.FIPoiLayer;
import com.obnolin.mapkit.layers.FIUserPositionIndicator;
import com.obnolin.mapkit.layers.Layers;
import com.solrebex.R;
import com.solrebex.StayApplication;
import com.solrebex.ToolbarUtils;
import com.solrebex.Utils;
import com.solrebex.map.StayPOI;

public class ChangeLocationActivity extends StayActivity implements TapListener {
	
	/**
	 * Public for callers launching this screen for a result; it is not read inside this class. The
	 * latitude and longitude keys below name both the starting position passed in and the
	 * coordinates returned.
	 */
	public static final int CHANGE_LOCATION_REQUEST_CODE = 100;
	public static final String CHANGE_LOCATION_LATITUDE = "CHANGE_LOCATION_LATITUDE";
	public static final String CHANGE_LOCATION_LONGITUDE = "CHANGE_LOCATION_LONGITUDE";
	public static final String SHOW_USER_POSITION = "SHOW_USER_POSITION";
	private static final double mZoomLevel = 1.0/30000;
	
    private String mCityID;
    private FIPoiLayer locationLayer = null;
	private FIUserPositionIndicator mPositionIndicator = null;
	private boolean mListeningPaused = false;
	/**
	 * The largest int value, so no other layer can be given a higher rendering priority than the
	 * user-position indicator.
	 */
	private static int RENDERING_PRIORITY_USER_POSITION = Integer.MAX_VALUE;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        
        mCityID = getIntent().getStringExtra("com.solrebex.city_id");
        String categoryID = getIntent().getStringExtra("com.solrebex.category_id");
        // Missing extras default to 0.0, so without them the map centre and the marker start at
        // latitude 0, longitude 0.
        double latitude = getIntent().getDoubleExtra(ChangeLocationActivity.CHANGE_LOCATION_LATITUDE, 0.0d);
        double longitude = getIntent().getDoubleExtra(ChangeLocationActivity.CHANGE_LOCATION_LONGITUDE, 0.0d);
        boolean showUserPosition = getIntent().getBooleanExtra(ChangeLocationActivity.SHOW_USER_POSITION, false);
		
		// The intent extra takes precedence for the city ID. Saved state only supplies a missing
		// city ID, and restores the marker position after recreation.
		if ((savedInstanceState != null) && (mCityID == null))
			mCityID = savedInstanceState.getString("com.solrebex.city_id");
		// A marker position saved by onSaveInstanceState overrides the intent's, so a tapped
		// location survives recreation. Both keys are written together, so checking only the
		// latitude key is enough.
		if ((savedInstanceState != null) && savedInstanceState.containsKey(CHANGE_LOCATION_LATITUDE)) {
			latitude = savedInstanceState.getDouble(CHANGE_LOCATION_LATITUDE);
			longitude = savedInstanceState.getDouble(CHANGE_LOCATION_LONGITUDE);
		}
		
		setContentView(R.layout.change_location_activity);
		
        // Set up toolbar and toolbar title
        ToolbarUtils.handleToolbarOnCreate(this, getString(R.string.change_location), true);
		
        // Set up the map
		FasterMapView mapView = (FasterMapView) findViewById(R.id.map);
		// If no provider is returned, only the data-provider step is skipped and the rest of the
		// map set-up still runs.
		FIDataProvider dataProvider = ((StayApplication) this.getApplication()).getMapProviderBlocking(mCityID);
		if (mapView != null) {
			if (dataProvider != null)
				mapView.addDataProvider(dataProvider);
			mapView.setRemoteResourcePath("/res/");
			mapView.setAllowPinchRotation(false);
			mapView.setAllowTilt(false);
			mapView.setPosition(latitude, longitude);
			// The marker icon is picked from the category ID in the intent.
			int categoryResID = Utils.getCategoryResIdForMapIcon(categoryID, false);
			locationLayer = Layers.getPoiLayer(BitmapFactory.decodeResource(this.getResources(), categoryResID));
			// The icon centre point is read in pixels from dimension resources.
			locationLayer.setIconCenterPoint(new Point(getResources().getDimensionPixelSize(R.dimen.poiXOffset), 
													   getResources().getDimensionPixelSize(R.dimen.poiYOffset)));
		    // A scale range from 0 to Double.MAX_VALUE keeps the marker layer in range at every
		    // zoom level.
		    locationLayer.setMinScale(0);
		    locationLayer.setMaxScale(Double.MAX_VALUE);
		    // The marker's text fields are empty; only its position is read back later, by
		    // onSaveInstanceState and onChangeClicked.
		    locationLayer.addPoi(new StayPOI(new GeoPoint(latitude, longitude), "", "", "", "", "", 0, ""));
		    mapView.addLayer(locationLayer);
		    mapView.setScale(mZoomLevel);
			mapView.setTapListener(this);
			
			if (showUserPosition == true) {
				if (mPositionIndicator == null) {
					mPositionIndicator = Layers.getUserPositionIndicator(
							BitmapFactory.decodeResource(getResources(), R.drawable.map_you_are_here_scaled_centered),
							this, mapView);
					mPositionIndicator.setRenderingPriority(RENDERING_PRIORITY_USER_POSITION);
					mapView.addLayer(mPositionIndicator);
					// Listening starts at once. onPause stops it and sets mListeningPaused, so
					// onResume restarts only an indicator that was running.
					mPositionIndicator.startListening(true, true);
				}
			} else if (mPositionIndicator != null) {
				mapView.removeLayer(mPositionIndicator);
				mPositionIndicator.stopListening(true, true);
				mPositionIndicator = null;
			}
		}
    }
	
	// Inflate the menu; this adds items to the action bar if it is present
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      	getMenuInflater().inflate(R.menu.change_location_menu, menu);
   		return super.onCreateOptionsMenu(menu);
    }
    
    @Override 
    protected void onPause() {
    	FasterMapView mapView = (FasterMapView) findViewById(R.id.map);
		if (mapView != null)
			mapView.onPause();
		// Recording the stop in mListeningPaused lets onResume tell a paused indicator apart from
		// one that was never started.
		if (mPositionIndicator != null) {
			mPositionIndicator.stopListening(true, true);
			mListeningPaused = true;
		}
		super.onPause();
    }

	@Override 
	protected void onResume() {
		super.onResume();
		FasterMapView mapView = (FasterMapView) findViewById(R.id.map);
		if (mapView != null)
			mapView.onResume();
		if ((mPositionIndicator != null) && mListeningPaused) {
			mPositionIndicator.startListening(true, true);
			mListeningPaused = false;
		}
		// The help hint appears on every resume, including the first one right after onCreate.
		Toast.makeText(this, getString(R.string.change_location_helphint), Toast.LENGTH_SHORT).show();
	}
	
	@Override 
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The city ID is saved so that a recreated activity can still load the map provider even
		// if the intent had no city ID.
		savedInstanceState.putString("com.solrebex.city_id", mCityID);
		// Only the first POI is saved; consumeTap leaves exactly one in the layer.
		if ((locationLayer != null) && (locationLayer.getPoiList().size() > 0)) {
			StayPOI poi = (StayPOI) locationLayer.getPoiList().get(0);
			savedInstanceState.putDouble(CHANGE_LOCATION_LATITUDE, poi.getPosition().latitude);
			savedInstanceState.putDouble(CHANGE_LOCATION_LONGITUDE, poi.getPosition().longitude);
		}
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean return_value = false;
		switch (item.getItemId()) {
			case R.id.change:
				onChangeClicked();
		    	return_value = true;
		    	break;
			default:
				return_value = super.onOptionsItemSelected(item);
				break;
		}  
				
		return (return_value);
	}

	public void onChangeClicked() {
		// If the layer holds no POI, a toast is shown and the activity stays open without setting
		// a result.
		if ((locationLayer != null) && (locationLayer.getPoiList().size() > 0)) {
			StayPOI poi = (StayPOI) locationLayer.getPoiList().get(0);
			Intent returnIntent = new Intent();   
		    returnIntent.putExtra(CHANGE_LOCATION_LATITUDE, poi.getPosition().latitude);
		    returnIntent.putExtra(CHANGE_LOCATION_LONGITUDE, poi.getPosition().longitude);
		    // The caller reads CHANGE_LOCATION_LATITUDE and CHANGE_LOCATION_LONGITUDE from this
		    // result intent.
		    setResult(RESULT_OK, returnIntent);
		    finish();
		} else {
			// Pop up some toast asking the user to select a location
    		Toast.makeText(this, "Location missing", Toast.LENGTH_SHORT).show();				    										   
		}		
	}
    
    @Override
    public boolean consumeTap(FIAnnotation poi, FasterMapView mapView, Point screenPoint, GeoPoint geoPoint) {
        // The layer is detached, emptied, given one new POI at the tapped geoPoint and attached
        // again. The marker therefore jumps to each tap, and the layer never holds more than that
        // one point.
        if (mapView != null && locationLayer != null) {
            // Remove existing POI layer from map
            mapView.removeLayer(locationLayer);

            // Replace the POI in the layer with the tapped location
            locationLayer.removeAllPois();
            StayPOI activePOI = new StayPOI(new GeoPoint(geoPoint.latitude, geoPoint.longitude), "", "", "", "", "", 0, "");
            locationLayer.addPoi(activePOI);

            // Add Layer to the map
            mapView.addLayer(locationLayer);
        }
        // The tap is reported as consumed even when the map or the layer is null and nothing
        // changed.
        return true;
    }

    // SDK Interface
	@Override public boolean consumeLongPress(FIAnnotation poi, FasterMapView mapView, Point screenPoint, GeoPoint geoPoint) { return false; }
	/**
	 * Double taps and long presses return false, leaving them unconsumed; more-info requests are
	 * ignored.
	 */
	@Override public boolean consumeDoubleTap(FIAnnotation poi, FasterMapView mapView, Point screenPoint, GeoPoint geoPoint) { return false; }
	@Override public void moreInfoRequested(FIAnnotation poi) {}
}
