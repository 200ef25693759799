/*
 * Holds a tile's icons in parallel arrays of positions, image ids, flags and names that readData
 * fills from the stream. The constructor converts the positions into map coordinates: each is
 * scaled by the map file for the tile zoom, offset by the tile's top-left corner, and y is
 * negated. The first draw turns them into one icon mesh, and later calls return at once because of
 * loaded.
 */
package unnamed;

import fim.inMAP.Style;
import fim.inMAP.Viewpoint;
import fim.rendering.GraphicsContext;
import fim.rendering.Path2;

import java.io.DataInputStream;
import java.io.IOException;

///////////////////////////////////////////////////////////////////////////////

public class IconLayer extends MapLayer {

  // Daten, das Icon-Overlay beschreibend

  public float[]  xs, ys;       // Positionen der Icons
  /**
   * Index i in xs, ys, iconIds, iconFlags and iconNames describes the same icon.
   */
  public int[]  iconIds;    // Nummern der Icon-Bilddateien
  public int[]  iconFlags;
  public char[][] iconNames;    // Texte zu den Icons
  public int  iconCount;     // Anzahl Icons in diesem Layer
  
  
  
  // Grafikdaten

  public Path2 mesh;

  private boolean loaded = false;
  
  public IconLayer( MapTile owner, int layerId, Style s, DataInputStream data ) 
                                                                throws IOException {
    super( owner, layerId, s, data );
    // Converts xs and ys in place, so each call adds the tile offset again.
    projectPositions();
  }


  @Override
  public void draw( GraphicsContext g ) {
    if (loaded) return;
    loaded = true;
    
    // An empty layer is logged and gets no mesh; loaded is already set, so this happens only once.
    if (iconCount < 1) {
      LogFacade.log("Layer " +getStyle(null).name+ " is present in tile at (" 
                                        +tile.tileX+ ", " +tile.tileY+ ", " +tile.zoom+ ") but empty.");
      return;
    }
    
    String[] paths = new String[iconCount];
    for (int i = 0; i < iconCount; i++)
      paths[i] = "i" +iconIds[i]+ ".png";
    mesh = g.createIconMesh(xs, ys, iconCount, paths);
  }

  
  private void projectPositions() {
    Rect2 rect = tile.bounds;
    for (int i = 0; i < iconCount; i++) {
      float x = xs[i], y = ys[i];
      x = rect.left + tile.mapFile.scaleFloat( x, tile.zoom );
      y = rect.top + tile.mapFile.scaleFloat( y, tile.zoom );
      xs[i] = x;
      // y is negated, as the area mesh builders negate y too.
      ys[i] = -y;
    }
  }
  
  
  @Override
  void readData(DataInputStream data, Style s) throws IOException {
    // Anzahl der Objekte im Layer einlesen
    iconCount = data.readChar();
    
    // Iconlayer mit einlesen
    xs = new float[ iconCount ];
    ys = new float[ iconCount ];
    iconIds = new int[ iconCount ];
    iconFlags = new int[ iconCount ];
    iconNames = new char[ iconCount ][];
    
    for ( int i = 0; i < iconCount; i++ ) {
      // Each record holds x and y as unsigned 16-bit values, a 16-bit id, a 32-bit flags word,
      // then the name text.
      xs[i] = (float) data.readChar();
      ys[i] = (float) data.readChar();
      iconIds[i] = data.readChar();
      iconFlags[i] = data.readInt();
      
      char[] name = this.readText( data );
      iconNames[ i ] = name;
    } // for
  }
  
  
  @Override
  public boolean isVisible( Viewpoint vp ) {
    // Same rule as the area layer, but gated by the viewpoint's icon switch.
    return ( style.enabled && vp.iconsEnabled )
        && vp.getScaleFactor() >= style.minScale
        && vp.getScaleFactor() <= style.maxScale;
  }


  @Override
  public int getSize() {
    // Base of 80, 20 bytes per icon and 2 per name character; 3 icons with 4-character names give
    // 80 + 60 + 24 = 164.
    int s = 80 + iconCount * (
        12 +  // xs, ys, iconIds
        8 // iconFlags
        );
    for( int i=0; i<iconCount; i++ )
      if( iconNames[i] != null )
        s += 2 * iconNames[i].length; 
    return s;
  }


  @Override
  public void reset() {
    // The mesh is disposed but kept, and loaded stays true.
    if (mesh == null) return;
    mesh.dispose();
  }
  
  @Override
  public int getLayerType() {
    return 4;
  }
  
  //////////////////////////////////////////////////////////

}
