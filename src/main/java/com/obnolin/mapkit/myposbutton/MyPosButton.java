/*
 * A map button that keeps the map centred on the device's GPS position while it is in STATE_POS or
 * STATE_BOTH, which differ here only in background image. The constructor registers the button for
 * map touches, clicks and GPS updates. A click goes through swapState to setState, which sets the
 * background, recentres on the last known fix when following and then notifies the listener. Each
 * later GPS fix also recentres the map, and any touch on the map switches back to STATE_NONE.
 */
package com.obnolin.mapkit.myposbutton;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.obnolin.mapkit.FasterMapView;
import com.obnolin.mapkit.FasterMapViewTouchNotificationRecipient;

import unnamed.LogFacade;

public class MyPosButton extends ImageButton implements LocationListener, View.OnClickListener, FasterMapViewTouchNotificationRecipient {
	
	public final static int STATE_NONE = 1;
	public final static int STATE_POS = 2;
	public final static int STATE_BOTH = 3;
	
	private FasterMapView mapView;
	private int noneResId;
	private int locResId;
	private int bothResId;
	private int state;
	
	private MyPosButtonListener listener;
	
	public MyPosButton(Context context, FasterMapView mapView,
			int noneResId, int locResId, int bothResId) {
		super(context);
		this.noneResId = noneResId;
		this.locResId = locResId;
		this.bothResId = bothResId;
		this.mapView = mapView;
		mapView.addTouchNotificationRecipient(this);
		setState(STATE_NONE);
		setOnClickListener(this);
		startGPSListener();
	}

	
	
	public void startGPSListener() {
		// Asks for GPS fixes at most every 1000 ms and 5 m apart; any failure, such as a missing
		// location permission, is logged rather than thrown to the caller.
		try {
			((LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE))
				.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 5, this);
		} catch (Throwable t) {
			LogFacade.log("GPS_LISTENER unable to start");
			t.printStackTrace();
		}
	}
	
	public void stopGPSListener() {
		try {
			((LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE))
				.removeUpdates(this);
		} catch (Throwable t) {
			LogFacade.log("GPS_LISTENER unable to stop");
			t.printStackTrace();
		}
	}

	
	
	public void onClick(View v) {
		swapState();
	}
	
	
	
	public void setListener(MyPosButtonListener l) {
		listener = l;
	}
	
	
	
	/**
	 * The cycle runs NONE to POS to BOTH and back to POS, so clicks never return to NONE; only a
	 * map touch or a direct setState call does.
	 */
	public void swapState() {
		if (state == STATE_NONE) {
			setState(STATE_POS);
		} else if (state == STATE_POS) {
			setState(STATE_BOTH);
		} else {
			setState(STATE_POS);
		}
	}
	
	public void setState(int state) {
		// Out-of-range values are clamped, e.g. 0 becomes STATE_NONE and 7 becomes STATE_BOTH.
		if (state < STATE_NONE) {
			state = STATE_NONE;
		} else if (state > STATE_BOTH) {
			state = STATE_BOTH;
		}
		
		this.state = state;
		
		if (state == STATE_NONE) {
			setBackgroundResource(noneResId);
		} else if (state == STATE_POS) {
			setBackgroundResource(locResId);
		} else {
			setBackgroundResource(bothResId);
		}
		
		postInvalidate();
		
		// Entering POS or BOTH recentres at once from the last known fix instead of waiting for
		// the next GPS update.
		if (state != STATE_NONE)
			moveToMyPos();
		
		// The listener is still null during the constructor's setState call, so the initial NONE
		// state is never reported.
		if (listener != null)
			listener.notifyMyPosButtonStateChanged(this);
	}
	
	public int getState() {
		return state;
	}
	
	public void moveToMyPos() {
		LocationManager locMng = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
		if (locMng == null) return;
		Location loc = locMng.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (loc != null)
			mapView.setPosition(loc.getLatitude(), loc.getLongitude());
	}

	
	
	// LocationListener interface
	public void onLocationChanged(Location location) {
		if (state != STATE_NONE)
			mapView.setPosition(location.getLatitude(), location.getLongitude());
	}

	public void onProviderDisabled(String arg0) {}

	public void onProviderEnabled(String arg0) {}

	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {}

	
	
	// FasterMapViewTouchNotificationRecipient interface
	public void notifyMapViewReceivedTouchEvent(MotionEvent event) {
		setState(STATE_NONE);
	}

}
