/*
 * Routes touch events either to a GestureRecognizer or to one PathBuilder tracker, by the low byte
 * of the event kind and the point count. One-point events go to the recognizer while no tracker is
 * selected; a second point going down cancels the recognizer and gives every tracker the two
 * points as reference. Later two-point moves score the trackers until one is picked, then feed it
 * updates until a two-point sub-up ends it. currentTrackingMode and cnt carry this state between
 * calls.
 */
package unnamed;

public abstract class TouchDispatcher {
	private PathBuilder currentTrackingMode, trackingModes[];
	private int cnt;
	protected GestureRecognizer handler;
	
	public TouchDispatcher() {
		// createTrackers runs inside this constructor, so it executes before the subclass's own
		// field initializers.
		handler = new GestureRecognizer(this);
		trackingModes = createTrackers();
	}
	
	public boolean handleEvent(Vertex event) {
		boolean handled = false;
		int action = event.getKind() & 255;
		boolean isMove = action == 2;
		boolean isDown = action == 0 || action == 5;
		boolean isUp = action == 6 || action == 1;
		if (isDown) {
			handled = handleDown(event);
		}else if (isMove) {
			handled = handleMove(event);
		}else if (isUp) {
			handled = handleUp(event);
		}
		return handled;
	}
	
	private boolean handleDown(Vertex event) {
		boolean handled = false;
		int pointCnt = event.getPointCount();
		boolean handleOnePoint = pointCnt == 1;
		boolean handleTwoPoint = pointCnt == 2;
		int action = event.getKind() & 255;
		boolean isDown = action == 0;
		boolean isSubDown = action == 5;
		// A fresh one-point down clears any tracker so the following moves reach the recognizer
		// again.
		if (isDown && handleOnePoint) {
			currentTrackingMode = null;
			handled = handler.onTouchEvent(event);
		}else if (isSubDown && handleTwoPoint) {
			handler.cancel();
			//start two point tracking
			handled = resetTracking(event);		
		}
		return handled;
	}
	
	private boolean handleMove(Vertex event) {
		boolean handled = false;
		int pointCnt = event.getPointCount();
		boolean handleOnePoint = pointCnt == 1;
		boolean handleTwoPoint = pointCnt == 2;
		// A one-point move while a tracker is still selected, or any move with more than two
		// points, is left unhandled.
		if (handleOnePoint && currentTrackingMode == null) {
			//consume events in gesture recognizer
			handled = handler.onTouchEvent(event);
		}else if (handleTwoPoint) {
			//consume events in selected tracking function
			if (currentTrackingMode != null) {
				handled = updateTracking(event);
			}else {
				handled = startTracking(event);
			}
		}
		return handled;
	}

	private boolean handleUp(Vertex event) {
		// Ups matching neither branch, such as an up while a tracker is selected, are reported as
		// handled.
		boolean handled = true;
		int pointCnt = event.getPointCount();
		boolean handleTwoPoint = pointCnt == 2;
		int action = event.getKind() & 255;
		boolean isSubUp = action == 6;
		boolean isUp = action == 1;
		if (isSubUp && handleTwoPoint && currentTrackingMode != null) {
			//handle drag end event
			handled = endTracking(event);
		}else if (isUp && currentTrackingMode == null) {
			handled = handler.onTouchEvent(event);
		}
		return handled;
	}
	
	private boolean endTracking(Vertex event) {
		float x1 = event.getXAt(0);
		float y1 = event.getYAt(0);
		float x2 = event.getXAt(1);
		float y2 = event.getYAt(1);
		// The tracker stays selected after end; only the next one-point down or two-point sub-down
		// clears it.
		this.currentTrackingMode.end(x1, y1, x2, y2);
		return true;
	}
	
	private boolean updateTracking(Vertex event) {
		float x1 = event.getXAt(0);
		float y1 = event.getYAt(0);
		float x2 = event.getXAt(1);
		float y2 = event.getYAt(1);
		this.currentTrackingMode.update(x1, y1, x2, y2);
		return true;
	}
	
	private boolean startTracking(Vertex event) {
		boolean handled = false;
		float x1 = event.getXAt(0);
		float y1 = event.getYAt(0);
		float x2 = event.getXAt(1);
		float y2 = event.getYAt(1);
		int targ = -1;
		float maxVal = -1;
		// Picks the enabled tracker with the largest relativeError score; disabled ones get -2 and
		// can never beat the starting -1.
		for (int i = 0; i < trackingModes.length; i++) {
			float totDelta = trackingModes[i].relativeError(x1, y1, x2, y2, event.getViewWidth(), event.getViewHeight());
			if (!trackingModes[i].isEnabled()) totDelta = -2f;
			if (totDelta > maxVal) {
				maxVal = totDelta;
				targ = i;
			}
		}
		// cnt counts scoring attempts since the last reset: attempts one to six commit only on a
		// score of 50 or more, and the seventh commits the best enabled tracker. If none is
		// enabled, targ stays -1 and nothing is picked.
		cnt++;
		if (cnt > 6 || maxVal >= 50) {
			if (targ > -1) {
				this.currentTrackingMode = trackingModes[targ];
				currentTrackingMode.start(x1, y1, x2, y2);
				handled = true;
			}			
		}
		return handled;
	}
	
	private boolean resetTracking(Vertex event) {
		currentTrackingMode = null;
		cnt = 0;
		float x1 = event.getXAt(0);
		float y1 = event.getYAt(0);
		float x2 = event.getXAt(1);
		float y2 = event.getYAt(1);
		// Hands the current two points to every tracker and restarts the attempt count.
		for (int i = 0; i < trackingModes.length; i++)
			trackingModes[i].setReference(x1, y1, x2, y2);
		return true;
	}
	
	public abstract boolean onSingleTap(float x, float y);
	
	public abstract boolean onDoubleTap(float x, float y);
	
	public abstract boolean onLongPress(float x, float y);
	public abstract PathBuilder[] createTrackers();
	public abstract void onDragMove(float x, float y, boolean secondTap);
	public abstract void onDragStart(float x, float y, boolean secondTap);
	public abstract void onTiltEnd(float y);
	public abstract void onDragEnd(float x, float y, boolean secondTap);
	public abstract void onPinchStart(float x1, float y1, float x2, float y2);
	public abstract void onPinchMove(float x1, float y1, float x2, float y2, float scale);
	public abstract void onPinchEnd(float x1, float y1, float x2, float y2, float scale);
	public abstract void onTiltStart(float y);
	public abstract void onTiltMove(float y);
}
