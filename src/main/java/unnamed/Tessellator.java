/*
 * Triangulates polygons through a tessellator context whose callbacks are handled by this object.
 * tessellate feeds each ring as one contour, and the vertex callback appends each output vertex's
 * x and y as ints to a shared static buffer, which is then wrapped in a TriangleMesh. A single
 * instance is created lazily, and tessellate is synchronized and resets vertexCount at the start
 * of each call. The buffer starts at 45000 ints and grows by 3000 when the capacity check
 * triggers.
 */
package unnamed;

public class Tessellator extends NullElementHandler {

  /**
   * Puffer zum Zwischenspeichern der Punktedaten.
   */
  private static int[] indexBuffer = null;

  /**
   * capacity is the buffer length; vertexCount counts vertex callbacks in the current
   * tessellation.
   */
  private static int capacity = 0, vertexCount = 0;

  private static Tessellator instance = null;

  private RenderSink tess;
  
  private double[] tmpCoords = new double[3];
    
  //////////////////////////
  
  private Tessellator() {
    registerCallbacks();
    capacity = 45000; indexBuffer = new int[ capacity ];
  }

  ///////////////////////////////////////////////////////////////////////////
  
  /**
   * Einstiegspunkt fuer andere Objekte, die eine Tesselation anstossen
   * wollen.
   */
  static synchronized Tessellator getInstance() {
    // Synchronized on the class, so two threads cannot both create an instance.
    if ( instance == null )
      instance = new Tessellator();
    return instance;
  }

  ///////////////////////////////////////////////////////////////////////////

  /**
   * Trianguliert das Polygon und liefert das Ergebnis als TriangleMesh.
   */
  synchronized TriangleMesh tessellate( PolygonGeometry po ) {
    // A polygon without rings gives null.
    if( po.ringCount < 1 )
      return null;
    
    vertexCount = 0;
    
    // Three doubles per point, with z always 0.
    double[] xyz = new double[3*po.pointCount()];
    
    // Collect the polygon vertices
    int j=0;
    for (int i = 0; i < po.ringCount; i++) {
      Ring ring = po.rings[i];
      for (int k = 0; k < ring.pointCount; k++) {
        xyz[j++] = ring.screenX[k];
        xyz[j++] = ring.screenY[k];
        xyz[j++] = 0;
      }
    }
    
    // Tesseliere die Punkte
    tess.setNormal(0, 0, 1);
    
    tess.beginPolygon(null);
    
    j = 0;
    for (int i = 0; i < po.ringCount; i++) {
      // Ringe einzeln tesselieren
      tess.beginContour();
      Ring ring = po.rings[i];
      for (int k = 0; k < ring.pointCount; k++) {
        // j moves by 3 per point, matching the layout of xyz built above. Each vertex gets its own
        // coordinates as its data, which the vertex callback receives back.
        tess.addVertex(xyz, j, new double[] { xyz[j], xyz[j+1], 0 });
        j += 3;
      }
      tess.endContour();
    } // for( i )
    tess.endPolygon();
    
    // Divides the received vertex count by 3, e.g. 12 vertices give a count of 4.
    return new TriangleMesh( vertexCount/3, indexBuffer );
  }

  ///////////////////////////////////////////////////////////////////////////

  void ensureCapacity() {
    // Grows before a write once 6*vertexCount+2 reaches capacity; with capacity 45000 that first
    // happens at vertexCount 7500.
    if ( 2*3*vertexCount + 2 >= capacity ) {
      capacity += 3000;
      int[] tmp = new int[ capacity ];
      System.arraycopy( indexBuffer, 0, tmp, 0, indexBuffer.length );
      indexBuffer = tmp;
    } // if
  }

  ///////////////////////////////////////////////////////////////////////////

  void registerCallbacks() {
    // Registers this object for six callback kinds of the context.
    tess = TessContext.create();
    tess.setCallback(100100, this);
    tess.setCallback(100102, this);
    tess.setCallback(100103, this);
    tess.setCallback(100101, this);
    tess.setCallback(100105, this);
    tess.setCallback(100104, this);
   
  }

  ///////////////////////////////////////////////////////////////////////////
  
  // Callbacks
  
  @Override
  public void begin(int index) { 
    
  }

  @Override
  public void vertex(Object o) {
    // The data is the double[] passed to addVertex or the one made by combine.
    double coords[] = (double[])o;
    
    double x = coords[0],
           y = coords[1];
    
    ensureCapacity();
    // Casting truncates toward zero: 3.7 becomes 3 and -3.7 becomes -3.
    indexBuffer[2*vertexCount+0] = (int) x;
    indexBuffer[2*vertexCount+1] = (int) y;
    vertexCount++;
  }

  @Override
  public void end() {
    
  }

  @Override
  public void error(int n) {
    // Logs the error and carries on; tessellation is not aborted here.
    LogFacade.log("Error " +errorMessage(n)+ "(" +n+ ") during tesselation.");
    
  }

  @Override
  public void edgeFlag(boolean b) {
    
  }

  @Override
  public void combine(double[] coords, Object[] vertexData, float[] weights, Object[] outData) {
    // A vertex created at an intersection gets its own coordinates as data, so vertex() can cast
    // it to double[] like every other vertex.
    outData[0] = new double[] { coords[0], coords[1], coords[2] };
  }
  
  private static final String errorMessage(int n) {
    String str = "";
    
    // Codes outside 100151..100158 map to "UNKNOWN ERROR".
    switch (n) {
      case 100151:
        str = "GLU_TESS_MISSING_BEGIN_POLYGON";
        break;
      case 100152:
        str = "GLU_TESS_MISSING_BEGIN_CONTOUR";
        break;
      case 100153:
        str = "GLU_TESS_MISSING_END_POLYGON";
        break;
      case 100154:
        str = "GLU_TESS_MISSING_END_CONTOUR";
        break;
      case 100155:
        str = "GLU_TESS_COORD_TOO_LARGE."; 
        break;
      case 100156:
        str = "GLU_TESS_NEED_COMBINE_CALLBACK";
        break;
      case 100157:
        str = "All vertices collinear.";
        break;
      case 100158:
        str = "Intersecting edges.";
        break;
      
      default:
        str = "UNKNOWN ERROR"; 
        break;
    }
    
    return str;
  }
}
