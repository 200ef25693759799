/*
 * Pairs a map layer with an arbitrary payload object.
 */
package unnamed;

public class LayerEntry {
  public MapLayer layer;
  public Object payload;
  
  public LayerEntry(MapLayer layer, Object payload) {
    this.layer = layer;
    this.payload = payload;
  }
}
