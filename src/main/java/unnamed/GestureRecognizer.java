package unnamed;

import android.os.SystemClock;

/**
 * One-finger gestures for a TouchDispatcher: drag (onDragStart at the start, onDragMove for each step,
 * onDragEnd at the release), single tap (onSingleTap), double tap (onDoubleTap) and long press (onLongPress).
 * The boolean passed with a drag is true when the finger went down as the second tap of a double
 * tap, which the map uses to rotate instead of pan. Actions: 0 = down, 2 = move, 1 = up.
 */
public class GestureRecognizer {
	/** Movement in pixels below which a touch stays a tap. */
	private static final float TOUCH_SLOP = 10;

	private final TouchDispatcher owner;
	private boolean doubleTapEnabled = true;
	private long longPressMinTime = 500;
	private long doubleTapMaxTime = 300;

	private float downX, downY;
	private boolean down, moved, secondTap, longPressed;
	private long lastTapTime = -1;
	private float lastTapX, lastTapY;
	/** Counts touches, so a long-press timer of an earlier touch does nothing. */
	private int touchId;

	public GestureRecognizer(TouchDispatcher owner) {
		this.owner = owner;
	}

	public boolean onTouchEvent(Vertex event) {
		float x = event.getXAt(0), y = event.getYAt(0);
		switch (event.getKind() & 255) {
		case 0:
			long now = SystemClock.uptimeMillis();
			secondTap = doubleTapEnabled && lastTapTime >= 0 && now - lastTapTime <= doubleTapMaxTime
					&& Math.abs(x - lastTapX) < 4 * TOUCH_SLOP && Math.abs(y - lastTapY) < 4 * TOUCH_SLOP;
			downX = x;
			downY = y;
			down = true;
			moved = false;
			longPressed = false;
			final int id = ++touchId;
			Platform.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (id == touchId && down && !moved) {
						longPressed = true;
						owner.onLongPress(downX, downY);
					}
				}
			}, longPressMinTime);
			owner.onDragStart(x, y, secondTap);
			return true;
		case 2:
			if (!down || longPressed)
				return down;
			if (!moved && Math.abs(x - downX) < TOUCH_SLOP && Math.abs(y - downY) < TOUCH_SLOP)
				return true;
			moved = true;
			owner.onDragMove(x, y, secondTap);
			return true;
		case 1:
			if (!down)
				return false;
			down = false;
			touchId++;
			if (longPressed) {
				lastTapTime = -1;
			} else if (moved) {
				lastTapTime = -1;
				owner.onDragEnd(x, y, secondTap);
			} else if (secondTap) {
				lastTapTime = -1;
				owner.onDoubleTap(x, y);
			} else {
				lastTapTime = SystemClock.uptimeMillis();
				lastTapX = x;
				lastTapY = y;
				owner.onSingleTap(x, y);
			}
			return true;
		default:
			return false;
		}
	}

	/** Drops the current touch, e.g. when a second finger goes down. */
	public void cancel() {
		down = false;
		touchId++;
		lastTapTime = -1;
	}

	public boolean isDoubleTapEnabled() {
		return doubleTapEnabled;
	}

	public void setDoubleTapEnabled(boolean enabled) {
		doubleTapEnabled = enabled;
	}

	public long getLongPressMinTime() {
		return longPressMinTime;
	}

	public void setLongPressMinTime(long minTime) {
		longPressMinTime = minTime;
	}

	public long getDoubleTapMaxTime() {
		return doubleTapMaxTime;
	}

	public void setDoubleTapMaxTime(long maxTime) {
		doubleTapMaxTime = maxTime;
	}
}
