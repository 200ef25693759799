/*
 * Holds a tile's polygon layer. readData decodes each polygon's rings from the stream, and the two
 * projection passes and the bounds pass hand the tile origin and zoom shift to each
 * PolygonGeometry. draw then builds the meshes once and sets their height scale. buildMeshes does
 * its work a single time per instance, guarded by heightsApplied, and drops the polygon array once
 * a fill mesh exists. reset disposes and clears the three meshes but leaves heightsApplied set, so
 * buildMeshes does not build them again.
 */
package unnamed;

import fim.inMAP.MapFile;
import fim.inMAP.Style;
import fim.inMAP.Viewpoint;
import fim.rendering.GraphicsContext;
import fim.rendering.Path2;

import java.io.DataInputStream;
import java.io.IOException;

///////////////////////////////////////////////////////////////////////////////

/**
 * Layer, das Flaechenobjekte (Polygonobjekte) enthaelt.
 */
public class AreaLayer extends MapLayer {
  
  public int            areaCount;          // Anzahl der Polygone
  public PolygonGeometry   areas[];            // Array der Polygonobjekte
  
  /**
   * fillMesh holds the flat triangles; outlineMesh and bodyMesh are only built when the style's
   * areaHeight exceeds 0.01, and otherwise stay null.
   */
  public Path2 fillMesh, outlineMesh, bodyMesh;

  /**
   * Set on the first buildMeshes call and never cleared.
   */
  private boolean heightsApplied = false;

  AreaLayer(MapTile owner, int layerId, Style s, DataInputStream data) throws IOException {
    super(owner, layerId, s, data);
  }
  
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Einlesen der Layerdaten aus den als Parameter uebergebenen Objekten.
   */
  @Override
  void readData(DataInputStream data, Style s) throws IOException {
    // Anzahl der Objekte im Layer einlesen
    areaCount = data.readChar();
    
    // Polygonobjekte mit einlesen
    areas = new PolygonGeometry[ areaCount ];
    // Per polygon the stream holds an unsigned 16-bit ring count. Per ring it holds base x, base y
    // and a point count, then per point either two unsigned deltas (MODE_HIGH) or a signed 16-bit
    // angle plus an unsigned 16-bit radius.
    for ( int i = 0; i < areaCount; i++ ) {
      char ringCount = data.readChar();
      PolygonGeometry poly = new PolygonGeometry( ringCount );
      areas[ i ] = poly;
      
      for (int j = 0; j < ringCount; j++) {
        char baseX = data.readChar();
        char baseY = data.readChar();
        char pointCount = data.readChar();
        Ring ring = new Ring( baseX, baseY, pointCount );
        poly.rings[j] = ring;
        
        for (int k = 0; k < pointCount; k++) {
          // Deltas read through readChar are unsigned, so in this mode they range 0..65535 and are
          // never negative.
          if (tile.mode == MapTile.MODE_HIGH) {
            ring.dx[k] = (int)data.readChar();
            ring.dy[k] = (int)data.readChar();
          } else {
            // Polarkoordinaten (Winkel, Radius) in Deltas umrechnen
            short phi = data.readShort();
            char r = data.readChar();
            // Subtraction binds tighter than the shift, so this is phi << (15 - angleBits).
            int angle = phi << 15 - MapFile.angleBits;
            // The right shift by 15 divides the product by 32768; a FixedMath value of 16384 with
            // r = 10 gives (16384*10)>>15 = 5.
            int dx = (FixedMath.cos(angle)*r) >> 15,
                dy = (FixedMath.sin(angle)*r) >> 15;
            ring.dx[k] = dx;
            ring.dy[k] = dy;
          }
        }
      }
    }
  }
  
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Rechnet alle Objekte im Layer in Kartenkoordinaten um.
   */
  public void drawFill( MapFile mapFile ) {
    // Each polygon is moved by the tile's top-left corner and scaled by the zoom-dependent shift.
    Rect2 rect = tile.bounds;
    int left = rect.left;
    int top = rect.top;
    // zoomShifts is indexed by the tile's zoom level; drawOutline uses the same lookup.
    byte shift = mapFile.zoomShifts[ tile.zoom ];
    
    for ( int i = 0; i < areaCount; i++ )
      areas[i].translate(left, top, shift);
  }
  

  public void drawOutline( MapFile mapFile ) {
    Rect2 rect = tile.bounds;
    int left = rect.left;
    int top = rect.top;
    byte shift = mapFile.zoomShifts[ tile.zoom ];
    
    for ( int i = 0; i < areaCount; i++ )
      areas[i].scale(left, top, shift);
  }
  
  /**
   * Recomputes each polygon's bounds after its coordinates have changed.
   */
  public void flushAll() {
    for (int i = 0; i < areaCount; i++)
      areas[i].computeBounds();
  }
  
  ///////////////////////////////////////////////////////////////////////////
  
  @Override
  public boolean isVisible( Viewpoint vp ) {
    // Visible only when both the style and the viewpoint's area switch are on and the scale factor
    // lies within minScale..maxScale, both ends inclusive.
    return ( style.enabled && vp.areasEnabled )
        && vp.getScaleFactor() >= style.minScale
        && vp.getScaleFactor() <= style.maxScale;
  }


  @Override
  public int getSize() {
    // Base of 80 plus 4 per polygon reference. After buildMeshes releases areas, areaCount is 0 as
    // well, so the loop adds nothing.
    int size = 80 + areaCount*4;
    if( areas != null )
      for( int i=0; i< areaCount; i++ ) {
        size += areas[i].estimateSize();
      }
    
    if (fillMesh != null)
      size += fillMesh.getLength();
    if (bodyMesh != null)
      size += bodyMesh.getLength();
    if (outlineMesh != null)
      size += outlineMesh.getLength();
    
    return size;
  }


  @Override
  public void reset() {
    // Meshes are disposed before being nulled so their graphics resources are released.
    if (fillMesh != null) fillMesh.dispose();
    if (bodyMesh != null) bodyMesh.dispose();
    if (outlineMesh != null) outlineMesh.dispose();
    fillMesh = null;
    bodyMesh = null;
    outlineMesh = null;
  }
  
  @Override
  public void draw( GraphicsContext g ) {
    float scale = 0f;
    
    // Builds on the first call only; later calls just reapply the scale.
    buildMeshes(g);
    
    float realHeight = getStyle(null).realAreaHeight,
          areaHeight = getStyle(null).areaHeight;
    
    // Guards the division, so with areaHeight 0 the scale stays 0; realAreaHeight 30 with
    // areaHeight 10 gives a scale of 3.
    if (areaHeight != 0f)
      scale = realHeight/areaHeight;
      
    // The fill mesh gets no scale; only the raised meshes do.
    if (outlineMesh != null)
      outlineMesh.setScale( scale );
    if (bodyMesh != null)
      bodyMesh.setScale( scale );
  }

  /**
   * Builds the fill mesh first, then the 3D meshes when the height is above 0.01, and only then
   * releases the polygons, because every builder reads them.
   */
  public void buildMeshes(GraphicsContext g) {
    if (heightsApplied)
      return;
    heightsApplied = true;
    
    float areaHeight = getStyle(null).areaHeight;
    
    fillMesh = MeshBuilder.buildFillMesh(areas, g);
    // A null fill mesh means no polygon had triangles; the layer is logged and the polygons are
    // kept.
    if (fillMesh == null)
      LogFacade.log("Layer " +getStyle(null).name+ " is present in tile at (" 
                                        +tile.tileX+ ", " +tile.tileY+ ", " +tile.zoom+ ") but empty.");
      
    // Render 3D areas if it is desired
    if (areaHeight > 0.01f) {
      outlineMesh = MeshBuilder.buildOutlineMesh(areas, areaHeight, g);
      bodyMesh = MeshBuilder.buildBodyMesh(areas, areaHeight, g);
    }
    
    // Free memory, once the areas are held in a mesh (contexts without meshes draw the areas)
    if (fillMesh != null) {
      // Releasing only happens with a fill mesh, so a layer without one still has its polygon
      // data.
      areas = null;
      areaCount = 0;
    }
  }
  
  @Override
  public int getLayerType() {
    // Type code 1 for area layers; the street layer returns 2 and the icon layer 4.
    return 1;
  }
  
  //////////////////////////////////////////////////////////

}
