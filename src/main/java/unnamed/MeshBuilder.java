/*
 * Turns polygon geometry into meshes through the GraphicsContext. It builds a flat fill from each
 * polygon's triangle mesh, a copy of it raised to a fixed height, and side walls from the ring
 * outlines. Each builder first sums sizes over all polygons, allocates its arrays once, then fills
 * them in polygon order, negating y on the way. A builder returns null when the polygons hold no
 * triangles at all.
 */
package unnamed;

import fim.rendering.GraphicsContext;
import fim.rendering.Path2;

public class MeshBuilder {
  
  public static Path2 buildFillMesh(PolygonGeometry areas[], GraphicsContext g) {
    int nVertices = 0, nIndices = 0;
    
    // Polygons without a triangle mesh are skipped in both the counting and the copying pass, so
    // the arrays fit exactly.
    for (int i = 0; i < areas.length; i++) {
      if (areas[i].mesh != null) {
        nVertices += areas[i].mesh.vertexCount;
        nIndices += areas[i].mesh.triangleCount;
      }
    }
    
    float xs[] = new float[nVertices], ys[] = new float[nVertices];
    int n = 0;
    
    for (int i = 0; i < areas.length; i++) {
      TriangleMesh mesh = areas[i].mesh;
      if (mesh == null) continue;
      
      for (int j = 0; j < mesh.vertexCount; j++, n++) {
        // coords holds interleaved x, y pairs: vertex j sits at 2j and 2j+1.
        xs[n] = mesh.coords[2*j+0];
        ys[n] = -mesh.coords[2*j+1];
      }
    }
    
    // Zero triangles in total gives null instead of an empty mesh, which AreaLayer logs.
    if (nIndices < 1)
      return null;
    
    // nIndices is the summed triangleCount of all polygons.
    return g.createTriangleList(xs, ys, nIndices);
  }
  
  public static Path2 buildOutlineMesh(PolygonGeometry areas[], float realOutlineHeight, GraphicsContext g) {
    int nVertices = 0, nIndices = 0;
    
    for (int i = 0; i < areas.length; i++) {
      if (areas[i].mesh != null) {
        nVertices += areas[i].mesh.vertexCount;
        nIndices += areas[i].mesh.triangleCount;
      }
    }
    
    float xs[] = new float[nVertices], ys[] = new float[nVertices], zs[] = new float[nVertices];
    int n = 0;
    
    for (int i = 0; i < areas.length; i++) {
      TriangleMesh mesh = areas[i].mesh;
      if (mesh == null) continue;
      
      for (int j = 0; j < mesh.vertexCount; j++, n++) {
        xs[n] = mesh.coords[2*j+0];
        ys[n] = -mesh.coords[2*j+1];
        // Every vertex gets the same height.
        zs[n] = realOutlineHeight;
      }
    }
    
    if (nIndices < 1)
      return null;
    
    return g.createTriangleList3D(xs, ys, zs, nIndices);
  }
  
  
  /**
   * Writes one wall quad, as six vertices, from each ring point to the next.
   */
  public static Path2 buildBodyMesh(PolygonGeometry areas[], float realBodyHeight, GraphicsContext g) {
    int nSegments = 0;
    int nVertices = 0, nIndices = 0;
    
    for (int i = 0; i < areas.length; i++) {
      nSegments += areas[i].pointCount();
      if (areas[i].mesh != null) {
        nVertices += areas[i].mesh.vertexCount;
        nIndices += areas[i].mesh.triangleCount;
      }
    }
    
    // Je Segment werden sechs Vertices (zwei Dreiecke) geschrieben
    int nPoints = 2*nSegments;
    
    // Each array gets 3*nPoints = 6*nSegments entries, six vertices per segment; a polygon with 4
    // points gives 24 entries.
    float xs[] = new float[nPoints*3], ys[] = new float[nPoints*3], zs[] = new float[nPoints*3];
    int n = 0;
    
    for (int i = 0; i < areas.length; i++) {
      PolygonGeometry area = areas[i];
      for (int j = 0; j < area.ringCount; j++) {
        // appendRing returns the next free slot, which carries the write position across rings and
        // polygons.
        n = appendRing(
            area.rings[j], 
            xs, ys, zs, 
            n, 
            realBodyHeight);
      }
    }
    
    // Walls are only produced when the polygons also have fill triangles.
    if (nIndices < 1)
      return null;
    
    return g.createTriangleList3D(xs, ys, zs, nPoints);
  }
  
  /**
   * Writes the segment from point i to point i+1. Both Ring projections copy the first screen
   * point into slot pointCount, so the last segment closes the ring.
   */
  private static int appendRing(Ring ring, 
      float xs[], float ys[], float zs[], 
      int index,
      float height) {
    for (int i = 0; i < ring.pointCount; i++) {
      float x0 = ring.screenX[i],
            x1 = ring.screenX[i+1];
      index = appendQuad(
          x0, -ring.screenY[i], 
          x1, -ring.screenY[i+1],
          xs, ys, zs, 
          index, 
          height);
    }
    return index;
  }
  
  /**
   * Writes two triangles for one wall segment. The base vertices get height 0 and the top vertices
   * get the full height. Returns index + 6.
   */
  private static int appendQuad(float x0, float y0, float x1, float y1, 
                                float xs[], float ys[], float zs[], int index,
                                float height) {
    // Order is start top, start base, end base, then end base, end top, start top: two triangles
    // sharing the edge from start top to end base.
    xs[index] = x0;
    ys[index] = y0;
    zs[index] = height;
    index++;
    
    xs[index] = x0;
    ys[index] = y0;
    zs[index] = 0f;
    index++;
    
    xs[index] = x1;
    ys[index] = y1;
    zs[index] = 0f;
    index++;
    
    xs[index] = x1;
    ys[index] = y1;
    zs[index] = 0f;
    index++;
    
    xs[index] = x1;
    ys[index] = y1;
    zs[index] = height;
    index++;
    
    xs[index] = x0;
    ys[index] = y0;
    zs[index] = height;
    index++;
    
    return index;
  }
  
}
