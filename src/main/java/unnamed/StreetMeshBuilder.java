/*
 * Flattens a street layer's label paths into line-segment vertex pairs. The constructor counts the
 * points, allocates the arrays and then writes each segment's two endpoints in street and path
 * order, in that sequence. cursor ends as the number of vertices written.
 */
package unnamed;

public class StreetMeshBuilder {
  
  public float xs[], ys[];
  int cursor;
  public int vertexCount;
  
  public StreetMeshBuilder(StreetLayer streetLayer) {
    vertexCount = countVertices(streetLayer);
    allocate();
    fillAll(streetLayer);
  }
  
  private int countVertices(StreetLayer streetLayer) {
    int vertexCount2 = 0;
    
    for (int i = 0; i < streetLayer.streetCount; i++) {
      vertexCount2 += countStreetVertices(streetLayer.streets[i]);
    }
    
    return vertexCount2;
  }
  
  /**
   * Sum of pointCount over the label's paths.
   */
  private int countStreetVertices(TextLabel streetLabel) {
    int vertexCount2 = 0;
    
    for (int i = 0; i < streetLabel.pathCount; i++) {
      LabelPath path = streetLabel.paths[i];
      vertexCount2 += path.pointCount;
    }
    
    return vertexCount2;
  }
  
  
  private void allocate() {
    // Two vertices per point, since point i emits the segment from i to i+1.
    xs = new float[vertexCount*2];
    ys = new float[vertexCount*2];
  }
  
  private void fillAll(StreetLayer streetLayer) {
    cursor = 0;
    for (int i = 0; i < streetLayer.streetCount; i++) {
      fillStreet(streetLayer.streets[i]);
    }
  }
  
  private void fillStreet(TextLabel streetLabel) {
    for (int i = 0; i < streetLabel.pathCount; i++) {
      fillSegments(streetLabel.paths[i]);
    }
  }

  private void fillSegments(LabelPath path) {
    
    for (int i = 0; i < path.pointCount; i++) {
      // points holds interleaved x, y and is read up to index 2*pointCount+1, so it must hold
      // pointCount+1 points.
      int x0 = path.points[2*i+0],
          y0 = path.points[2*i+1],
          x1 = path.points[2*(i+1)+0],
          y1 = path.points[2*(i+1)+1];
      
      xs[cursor] = x0; ys[cursor] = y0; cursor++;
      xs[cursor] = x1; ys[cursor] = y1; cursor++;
    }
    
  }
  
  
}
