package com.obnolin.mapkit;

import fim.inMAP.Viewpoint;

import unnamed.DistanceStroker;
import unnamed.FlingAnimator;
import unnamed.GestureRecognizer;
import unnamed.MidlineStroker;
import unnamed.PathBuilder;
import unnamed.Platform;
import unnamed.TouchDispatcher;
import unnamed.Vertex;

/**
 * Turns TouchDispatcher callbacks into pan, rotate, zoom, tilt and fling changes on the viewpoint,
 * and forwards taps and presses to MapGestureListener.
 */
class MapGestureHandler extends TouchDispatcher {
	
	private int viewHeight;		// height of the view, which scales the tilt
	private float downX;			// Viewpoint-relative locations of gesture start (e.g., panning)
	private float downY;
	private float worldDownX;		// World coordinates of gesture start.
	private float worldDownY;
	private int startAngle;			// starting angle -- of pivot line during 2-finger rotation, or down to center for 1-finger
	private float startXLocation;	// Viewpoint location at gesture start.
	private float startYLocation;
	private int startRotation;		// Rotation returned by viewpoint at start of gesture.
	private int startTilt;			// Same, for tilt.
	private double startScale;		// and scale.
	private float pivotWorldX;		// World coordinates of the two-finger pivot point at gesture start
	private float pivotWorldY;
	private float lastX, previousX;	// Screen coordinates of two most recent points received during movement.
	private float lastY, previousY;
	
	private DistanceStroker panDetector;
	private MidlineStroker tiltDetector;
	private boolean panEnabled = true;
	private boolean rotateEnabled = true;
	private boolean tiltEnabled = true;
	private boolean zoomEnabled = true;
	private boolean dragEnabled = true;
	private MapGestureListener listener = null;
	private final RenderSettings renderSettings = new RenderSettings();
	
	private Viewpoint viewpoint;
	private FasterMapView2 mapView;
	
	MapGestureHandler(Viewpoint viewpoint, FasterMapView2 mapView) {
		super();
		this.viewpoint = viewpoint;
		this.mapView = mapView;

		// Multitouch enables two finger rotation gesture, and prevents onDragStart() rotation.
		setPanEnabled( !Platform.hasMultitouch() );
		setRotateEnabled(Platform.hasMultitouch());
	}
	
	// -- TouchDispatcher
	
	/**
	 * Declares the strokers that will detect drag gestures used for panning, and the MidlineStroker to detect tilt.
	 */
	@Override
	public PathBuilder[] createTrackers()
	{
		panDetector = new DistanceStroker(this);
		tiltDetector = new MidlineStroker(this);
		PathBuilder[] array = {panDetector, tiltDetector};
		return array;
	}
	
	// -- MapGestureHandler
	
	/**
	 * Set the gesture listener for this controller.
	 * @param listener
	 */
	public void setListener(MapGestureListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Notifies the listener that a touch started, and saves the number of
	 * pointers (fingers) touching the screen, which is used to scale tilt.
	 */
	@Override
	public boolean handleEvent(Vertex event) {
		if (listener != null)
			listener.onTouchDown();
		// Stored before super handles the event, so the callbacks it triggers see the current
		// value.
		viewHeight = event.getViewHeight();
		return super.handleEvent(event);
	}

	/** 
	 * Save gesture start state for pan and pinch, etc.
	 * @param x X coordinate for pivot point.
	 * @param y Y coordinate for pivot point.
	 */
	void saveGestureStart(float x, float y) {
		downX = x;
		downY = y;
		
		// Panning keeps this world point under the finger.
		float[] worldDown = viewpoint.viewToWorld(x, y);
		worldDownX = worldDown[0];
		worldDownY = worldDown[1];
		
		startXLocation = viewpoint.getXLocation();
		startYLocation = viewpoint.getYLocation();
		startRotation = viewpoint.getRotation();
		startTilt = viewpoint.getTilt();
		startScale = viewpoint.getScaleFactor();
	}

	/**
	 * Rotate the view by the change of the angle of the line from x1, y1 to x2, y2 since gesture start.
	 * @param x1 Raw position of origin point.
	 * @param y1 Raw position of origin point.
	 * @param x2 Raw position of pivot point. 
	 * @param y2 Raw position of pivot point.
	 */
	private void rotateAroundPivot(float x1, float y1, float x2, float y2) {
		// Rotation is startRotation plus the angle change. With startRotation 1000, startAngle 0
		// and theta 8192, the result is 9192.
		int theta = computeAngle(x1, y1, x2, y2);
		int startRotate = startAngle - theta;
		int rotate = startRotation - startRotate;
		viewpoint.setRotation(rotate);
		mapView.markDirty();
	}
	
	/**
	 * Incorporate gesture relative movement into tilt, limited to 0..17157.
	 */
	private void applyTilt(float x, float y) {
		final double TILTS_PER_1080P_HEIGHT = 275;
		// Largest allowed tilt.
		final double MAX_TILT = 17157.0;
		
		// Moving up, with y above downY on screen, raises tilt. The result is clamped to
		// 0..MAX_TILT and truncated to int.
		double tilt = (downY - y) * TILTS_PER_1080P_HEIGHT / viewHeight * MAX_TILT / 100.0;
		tilt += startTilt;
		
		tilt = Math.max(0, Math.min(tilt, MAX_TILT));
		viewpoint.setTilt((int) tilt);
		mapView.markDirty();
	}

	/**
	 * Pan the view so that the world point under the gesture start moves to the given screen point.
	 * @param x New view X.
	 * @param y New view Y.
	 */
	private void panToPoint(float x, float y) {
		// Screen coordinates are truncated to whole pixels here.
		panAnchorTo(worldDownX, worldDownY, (int) x, (int) y);
	}
	
	/**
	 * Pan the view so that a world point moves to the given screen position.
	 * @param anchorX World X of anchor point, to be moved to screenX, screenY.
	 * @param anchorY World Y of anchor point.
	 * @param screenX New view X.
	 * @param screenY New view Y.
	 */
	private void panAnchorTo(float anchorX, float anchorY, float screenX, float screenY) {
		// Shifting the location by anchor minus this point puts the anchor at the screen point.
		// For example, anchor 100, point 130 and location 500 give 470.
		float[] newPoint = viewpoint.viewToWorld(screenX, screenY);
		float dx = newPoint[0];
		float dy = newPoint[1];
		float vX = viewpoint.getXLocation();
		float vY = viewpoint.getYLocation();
		viewpoint.setXLocation(anchorX - dx + vX);
		viewpoint.setYLocation(anchorY - dy + vY);
		mapView.markDirty();
	}
	
	/**
	 * Returns the angle of the line from x1, y1 to x2, y2 against the positive x axis,
	 * in units of 1/32768 radian, negative when y2 is less than y1.
	 */
	private int computeAngle(float x1, float y1, float x2, float y2) {
		// 32768 units per radian, so a quarter turn is 51471. Coincident points give NaN, which
		// the int cast turns into 0.
		final double TILTS_PER_RADIAN = 1.0 * (1 << 15);
		
		// acos covers only 0..pi, so the sign of dy picks the half of the circle.
		final double dx = x2 - x1;
		final double dy = y2 - y1;
		final double theta = Math.acos(dx / Math.sqrt(dx*dx + dy*dy));
		return (int) ((dy < 0 ? -theta : theta) * TILTS_PER_RADIAN);
	}

	/**
	 * Starts a one-finger gesture at x, y, saving the gesture start state.
	 * When pointerDown and panEnabled are set, also saves the angle from the point to the view center.
	 */
	@Override
	public void onDragStart(float x, float y, boolean pointerDown) {
		// pointerDown counts only while panEnabled is set.
		pointerDown &= panEnabled;
		// Both points start equal, so a release right after gives a zero step and no fling.
		previousX = x;
		lastX = x;
		previousY = y;
		lastY = y;
		saveGestureStart(x, y);
		
		// The angle is taken once per press, so rotation starts from zero.
		if (pointerDown)
		startAngle = computeAngle(x, y, viewpoint.getWidth()/2, viewpoint.getHeight()/2);
	}
	
	/**
	 * Rotates the view around its center when pointerDown and panEnabled are set,
	 * otherwise pans the map if dragEnabled is true.
	 */
	@Override
	public void onDragMove(float x, float y, boolean pointerDown) {
		pointerDown &= panEnabled;
		
		// Shifting before moving lets tryStartFling use the step between the last two points.
		shiftPreviousPoint(x, y);

		if (pointerDown) {
			rotateAroundPivot(x, y, viewpoint.getWidth()/2, viewpoint.getHeight()/2);
		} else if (dragEnabled) {
			panToPoint(x, y);
		}
	}

	/**
	 * Shift the current point to one side, saving the new one, to
	 * track the gesture's velocity.
	 * @param x X coordinate of most recent point.
	 * @param y Y coordinate of most recent point.
	 */
	private void shiftPreviousPoint(float x, float y) {
		previousX = lastX;
		previousY = lastY;
		lastX = x;
		lastY = y;
	}
	
	/**
	 * One-finger release starts a fling animation if the last movement is long enough (5 px),
	 * otherwise handles the point as a press. The listener is told whether a fling started.
	 */
	@Override
	public void onDragEnd(float x, float y, boolean pointerDown) {
		pointerDown &= panEnabled;
		
		if (tryStartFling(x, y)) {
			// tryStartFling returns true only when a listener is set.
			listener.setFlinging(true);
		} else {
			onDragMove(x, y, pointerDown);
			if (listener != null)
				listener.setFlinging(false);
		}
	}
	
	/**
	 * Use these X,Y coordinates and a FlingAnimator to start an asynchronous fling task, if they are large enough.
	 */
	private boolean tryStartFling(float x, float y) {

		final int MIN_FLING_PIXELS = 5;
		
		boolean started = false;
		
		if (listener != null && dragEnabled) {
			// Start animation based on the velocity of the previous one finger swipe.
			final float dx = x - previousX;
			final float dy = y - previousY;
			
			final float velocityX = -dx;
			final float velocityY = -dy;
			
			// If fling velocity is big enough...
			if (!(Math.max(Math.abs(velocityX), Math.abs(velocityY)) < MIN_FLING_PIXELS)) {
				FlingAnimator a = new FlingAnimator(viewpoint, (int) velocityX, (int) velocityY, 0.06);		
				listener.startFling(a);
				started = true;
			}
		}
		
		return started;
	}

	/**
	 * Passes a single tap to the listener.
	 * @return Treated as a boolean (hit true/false).
	 */
	@Override
	public boolean onSingleTap(float x, float y) {
		// Without a listener, taps report no hit.
		return (listener != null) ? listener.onSingleTap(x, y) : false;
	}

	/**
	 * Passes a double tap to the listener.
	 * @return Treated as a boolean (double tap recognized or rejected).
	 */
	@Override
	public boolean onDoubleTap(float x, float y) {
		return (listener != null) ? listener.onDoubleTap(x, y) : false;
	}

	/**
	 * Passes a long press to the listener.
	 * @param x
	 * @param y
	 * @return Treated as a boolean (hit true/false).
	 */
	@Override
	public boolean onLongPress(float x, float y) {
		return (listener != null) ? listener.onLongPress(x, y) : false;
	}

	/**
	 * Called when a two-finger gesture starts.
	 * Records the state needed by the following onPinchMove calls: the pivot point between the fingers
	 * and the angle of the line between them.
	 * @param x1 X coordinate of 1st finger.
	 * @param y1 Y coordinate of 1st finger.
	 * @param x2 X coordinate of 2nd finger.
	 * @param y2 Y coordinate of 2nd finger.
	 */
	@Override
	public void onPinchStart(float x1, float y1, float x2, float y2) {
		// Create a coordinate representing the median point between fingers.
		float x = (x1 + x2) / 2;
		// The pivot's world point is kept so onPinchMove can hold it under the finger midpoint.
		float y = (y1 + y2) / 2;
		float[] cursorWorld = viewpoint.viewToWorld(x, y);
		pivotWorldX = cursorWorld[0];
		pivotWorldY = cursorWorld[1];
		
		downX = x;
		downY = y;
		// Angle of the finger line, used by rotateAroundPivot as the zero point.
		startAngle = computeAngle(x1, y1, x2, y2);
		startXLocation = viewpoint.getXLocation();
		startYLocation = viewpoint.getYLocation();
		startRotation = viewpoint.getRotation();
		startTilt = viewpoint.getTilt();
		startScale = viewpoint.getScaleFactor();
	}

	/**
	 * Rotate, scale and pan the viewpoint using computed differences from a two finger pinch gesture.
	 * Rotation is computed using the relative angle from gesture start.
	 */
	@Override
	public void onPinchMove(float x1, float y1, float x2, float y2, float scale) {
		// Create a coordinate representing the median point between fingers.
		float x = (x1 + x2) / 2;
		float y = (y1 + y2) / 2;
		
		// Panning runs last, after rotation and scale have changed viewToWorld, so the pivot lands
		// under the midpoint.
		if (rotateEnabled) {
			rotateAroundPivot(x1, y1, x2, y2);
		}
		
		// scale is relative to gesture start. For example, startScale 2.0 and scale 1.5 give 3.0.
		double newScale = startScale * scale;
		if (zoomEnabled) {
			viewpoint.setScaleFactor(newScale);
			mapView.markDirty();
		}
		
		if (dragEnabled) {
			panAnchorTo(pivotWorldX, pivotWorldY, x, y);
		}
	}
	
	/**
	 * Called when a two-finger gesture ends.
	 * Applies the last zoom and tells the listener the gesture finished.
	 */
	@Override
	public void onPinchEnd(float x1, float y1, float x2, float y2, float scale) {
		onPinchMove(x1, y1, x2, y2, scale);
		if(listener!=null)
			listener.onGestureFinished();
	}

	/**
	 * Saves the gesture start at (0, pixelDistance).
	 */
	@Override
	public void onTiltStart(float pixelDistance) {
		// Only downY and the start tilt matter to applyTilt, which ignores x.
		saveGestureStart(0, pixelDistance);
	}

	/**
	 * Apply a change in tilt based on the current y coordinate, if tilt is enabled.
	 * @param y_current Current y coordinate of the gesture.
	 */
	@Override
	public void onTiltMove(float y_current) {
		if (tiltEnabled)
			applyTilt(0, y_current);
	}

	/**
	 * Handled like onTiltMove.
	 */
	@Override
	public void onTiltEnd(float y) {
		onTiltMove(y);
	}

	/**
	 * panEnabled gates one-finger rotation in onDragStart, onDragMove and onDragEnd. Drag panning is
	 * governed by dragEnabled.
	 */
	public void setPanEnabled(boolean panEnabled) {
		this.panEnabled = panEnabled;
	}

	public void setRotateEnabled(boolean rotateEnabled) {
		this.rotateEnabled = rotateEnabled;
	}

	public void setTiltEnabled(boolean tiltEnabled) {
		this.tiltEnabled = tiltEnabled;
		// Also switches the MidlineStroker made in createTrackers.
		tiltDetector.setEnabled(this.tiltEnabled);
	}

	public void setZoomEnabled(boolean zoomEnabled) {
		this.zoomEnabled = zoomEnabled;
	}

	public void setDragEnabled(boolean dragEnabled) {
		this.dragEnabled = dragEnabled;
	}

	/**
	 * The one-finger recognizer, which holds the double-tap and long-press settings.
	 */
	GestureRecognizer getGestureSettings() {
		return handler;
	}

	public boolean isMapRendering() {
		return renderSettings.isRendering();
	}
	
	public void setMapRendering(boolean rendering) {
		renderSettings.setRendering(rendering);
	}

	public long getAnimationDuration() {
		return renderSettings.getAnimationDuration();
	}

	public void setAnimationDuration(long duration) {
		renderSettings.setAnimationDuration(duration);
	}

	public long getAnimationStart() {
		return renderSettings.getAnimationStart();
	}

	public void setAnimationStart(long start) {
		renderSettings.setAnimationStart(start);
	}	
}
