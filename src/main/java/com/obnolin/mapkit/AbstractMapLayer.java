/*
 * Base class for map layers that the renderer orders by an integer priority and asks for
 * annotations at a touch point. Subclasses supply the hit test and the annotation's view offset,
 * and may override the empty add and remove hooks.
 */
package com.obnolin.mapkit;

import fim.inMAP.Renderable;
import fim.inMAP.Viewpoint;

public abstract class AbstractMapLayer implements Renderable {

  private int renderingPriority;
  protected float pointSize;

  {
    // A layer whose priority is never set keeps Integer.MAX_VALUE, so compareTo ranks it after
    // every layer with a smaller priority.
    renderingPriority = Integer.MAX_VALUE;
    pointSize = 1f;
  }

  public int getRenderingPriority() {
    return renderingPriority;
  }

  public void setPointSize(float pointSize) {
    this.pointSize = pointSize;
  }

  public void setRenderingPriority(int renderingPriority) {
    this.renderingPriority = renderingPriority;
  }

  @Override
  public int getPriority() {
    return renderingPriority;
  }

  @Override
  public int compareTo(Renderable another) {
    return Integer.compare(getPriority(), another.getPriority());
  }

  public void layerWasAddedToMap() {
  }

  public void layerWasRemovedFromMap() {
  }

  public abstract FIAnnotation objectAt(int x, int y, int worldX, int worldY,
      Viewpoint viewpoint, fim.rendering.GraphicsContext renderer);

  public abstract OffsetPoint viewForAnnotation(FIAnnotation annotation);

}
