/*
 * Package-private contract for a map view implementation: the FasterMapView2 operations plus
 * wiring to its host view, touch recipients, position listener, snapshot flag and measurement.
 */
package com.obnolin.mapkit;

interface MapRenderer extends FasterMapView2 {

  public void setMapView(FasterMapView mapView);

  public void addTouchRecipient(FasterMapViewTouchNotificationRecipient obj);
  
  public void setPositionChangeListener(FIMapPositionChangeListener l);
  
  public void setSnapshotEnabled(boolean enabled);

  public void measure(int widthMeasureSpec, int heightMeasureSpec);

  public FIMapPositionChangeListener getPositionChangeListener();
  
  public boolean isSnapshotEnabled();

}
