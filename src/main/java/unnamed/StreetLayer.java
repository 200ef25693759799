/*
 * Holds a tile's streets as named labels whose paths are stored as polar steps (angle, length).
 * readData decodes them, and drawStreets and drawStreetNames pass the tile origin and zoom shift
 * to each label. The first draw builds one line mesh from the labels' points through
 * StreetMeshBuilder and, if a mesh results, drops the labels, so later label passes see
 * streetCount 0. draw does its work only once per instance.
 */
package unnamed;

import fim.inMAP.MapFile;
import fim.inMAP.Style;
import fim.inMAP.Viewpoint;
import fim.rendering.GraphicsContext;
import fim.rendering.Path2;

import java.io.DataInputStream;
import java.io.IOException;

public class StreetLayer extends MapLayer {
  
  public int               streetCount;
  public TextLabel streets[];

  public Path2 mesh;

  /**
   * Set on the first draw and never cleared.
   */
  private boolean loaded = false;
  
  StreetLayer( MapTile owner, int layerId, Style s, DataInputStream data ) 
                                                                throws IOException {
    super( owner, layerId, s,  data );
  }

  @Override
  public void draw( GraphicsContext g ) {
    if (loaded) return;
    loaded = true;
    
    // The builder reads each path's points array and counts one vertex pair per path point.
    StreetMeshBuilder builder = new StreetMeshBuilder(this);
    if (builder.vertexCount > 0)
      mesh = g.createLineMesh(builder.xs, builder.ys, builder.vertexCount);
    else
      LogFacade.log("Layer " +getStyle(null).name+ " is present in tile at (" 
                                        +tile.tileX+ ", " +tile.tileY+ ", " +tile.zoom+ ") but empty.");

    // Without a mesh the labels are kept; with one they are released.
    if (mesh == null) return;
    streets = null;
    streetCount = 0;
  }

  ///////////////////////////////////////////////////////////////////////////

 

  @Override
  void readData(DataInputStream data, Style s) throws IOException {
    // Anzahl der Objekte im Layer einlesen
    this.streetCount = data.readChar ();
    // Strassen mit einlesen
    this.streets = new TextLabel[ this.streetCount ];
    // Per street the stream holds name text and a signed 16-bit path count. Per path it holds the
    // style's metadata fields, font size, base x and y, point count and the angle/length pairs.
    for (int i = 0; i < this.streetCount; i++) {

      // Namen der Strasse
      char[] name = this.readText( data );
      
      // Anzahl der Pfade, aus denen die Strasse besteht
      short pathCount = data.readShort();

      // String erzeugen
      TextLabel street = new TextLabel( pathCount , name );
      this.streets[ i ] = street;

      // fuer jeden Pfad Punkte einlesen
      for ( int j = 0; j < pathCount; j++ ) {
        // The metadata is read and discarded, once per path.
        skipMetaData( data, s );
        
        char fontSize = data.readChar();
        
        // Daten einlesen
        char baseX = data.readChar(),
             baseY = data.readChar();
        char pointCount = data.readChar ();

        // Zeiger auf String initialisieren
        LabelPath p = new LabelPath( baseX, baseY,
                        pointCount, fontSize );
        street.paths[ j ] = p;
        for (int k = 0; k < pointCount; k++) {
          // In MODE_HIGH the angle is read unsigned (0..65535), otherwise signed (-32768..32767);
          // either way it is stored raw.
          int phi = tile.mode == MapTile.MODE_HIGH ? data.readChar() : data.readShort();
          char r = data.readChar();
          p.angles[k] = phi;
          p.lengths[k] = r;
        }
      }// for(j)
    } // for(i)
  }

  ///////////////////////////////////////////////////////////////////////////
  
  
  
  public void drawStreets( MapFile mapFile ) {
    Rect2 rect = tile.bounds;
    int left = rect.left;
    int top = rect.top;
    // Same zoom shift lookup as in the area layer.
    byte shift = mapFile.zoomShifts[ tile.zoom ];
    
    for ( int i = 0; i < streetCount; i++ )
      streets[i].fillPoints(left, top, shift);
  }

  
  public void drawStreetNames( MapFile mapFile ) {
    Rect2 rect = tile.bounds;
    int left = rect.left;
    int top = rect.top;
    byte shift = mapFile.zoomShifts[ tile.zoom ];
    
    for ( int i = 0; i < streetCount; i++ )
      streets[i].fillPointsLinear(left, top, shift);
  }
  
  
  
  // Metadaten des Styles ueberspringen
  private void skipMetaData(DataInputStream in, Style s) throws IOException {
    // Reads and discards one field per container entry, sized by its boxed type: Byte 1 byte,
    // Short 2, Integer 4; any other type consumes nothing.
    for (Object o: s.META_DATA_CONTAINERS) {
      if (o instanceof Byte)
        in.readByte();
      else if (o instanceof Short)
        in.readShort();
      else if (o instanceof Integer)
        in.readInt();
    }
  }
  
  ///////////////////////////////////////////////////////////////////////////
  
  @Override
  public boolean isVisible( Viewpoint vp ) {
    // Visible when either streets or street names are switched on, within the style's scale range.
    return ( style.enabled && (vp.streetsEnabled || vp.streetnamesEnabled) )
        && vp.getScaleFactor() >= style.minScale
        && vp.getScaleFactor() <= style.maxScale;
  }


  @Override
  public int getSize() {
    // After draw releases streets, streetCount is 0 as well, so the loop adds nothing.
    int s = 80 + streetCount * 4;
    for( int i=0; i<streetCount; i++ )
      s += streets[i].sizeBytes();
    if (mesh != null)
      s += mesh.getLength();
    return s;
  }

  @Override
  public void reset() {
    // The mesh is disposed but not cleared, and loaded stays true.
    if (mesh != null) mesh.dispose();
  }
  
  @Override
  public int getLayerType() {
    return 2;
  }
  
  //////////////////////////////////////////////////////////

}
