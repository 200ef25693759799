package com.obnolin.mapkit;

import android.view.MotionEvent;

/**
 * An instance of this interface may be added to FasterMapView
 * in order to be notified of touch events received by the map.
 */
public interface FasterMapViewTouchNotificationRecipient {
    /**
     * Notifies the recipient that a touch event has been received.
     */
     public void notifyMapViewReceivedTouchEvent(MotionEvent event);
}
