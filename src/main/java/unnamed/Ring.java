/*
 * Holds one polygon ring as an origin plus per-point offsets, and projects it into screen
 * coordinates for a given tile origin and zoom shift. projectAccumulated sums the offsets along
 * the ring, while projectDeltas scales each offset on its own. Both copy the first screen point
 * into slot pointCount, so the ring closes.
 */
package unnamed;

public class Ring {
  
  public int originX, originY;
  public int pointCount;
  /**
   * dx and dy have pointCount+1 entries; the reader fills the first pointCount.
   */
  public int dx[], dy[];
  
  public int ringSize;
  /**
   * Two more slots than points, so indices pointCount and pointCount+1 both exist.
   */
  public int screenX[], screenY[];

  public Ring( int baseX, int baseY, int pointCount ) {
    originX = baseX;
    originY = baseY;
    
    this.pointCount = pointCount;
    dx = new int[ pointCount +1 ];
    dy = new int[ pointCount +1 ];
    
    ringSize = this.pointCount + 1;
    screenX = new int[ ringSize + 1 ];
    screenY = new int[ ringSize + 1 ];
  }
  
  
  public int getMemorySize() {
    return 32 + pointCount * 8;
  }
  

  void projectAccumulated( int left, int top, int shift ) {
    int x = originX,
        y = originY;

    for (int i = 0; i < pointCount; i++) {
      screenX[i] = left + shiftScale(x, shift);
      screenY[i] = top + shiftScale(y, shift);
      x += dx[i];
      // x grows with dx while y shrinks with dy.
      y -= dy[i];
    }
    screenX[ pointCount ] = screenX[ 0 ];
    screenY[ pointCount ] = screenY[ 0 ];
  }
  

  void projectDeltas( int left, int top, int shift ) {
    screenX[ 0 ] = left + shiftScale(originX, shift);
    screenY[ 0 ] = top + shiftScale(originY, shift);

    for (int i = 0; i < pointCount; i++) {
      screenX[ i+1 ] = left + shiftScale(dx[i], shift);
      screenY[ i+1 ] = top + shiftScale(dy[i], shift);
    }
    screenX[ pointCount ] = screenX[ 0 ];
    screenY[ pointCount ] = screenY[ 0 ];
  }
  
  
  /**
   * Skaliert um eine Zweierpotenz; beim Rechtsshift wird gerundet.
   */
  static int shiftScale( int val, int shift ) {
    // A negative shift scales up without rounding: shift -3 turns 5 into 40.
    if (shift != 0) {
      if ( shift < 0 )
        val <<= -shift;
      else {
        // Adding half rounds to nearest: with shift 2, half is 2, so 5 becomes (5+2)>>2 = 1 and 6
        // becomes 2.
        int half = 1 << (Math.abs(shift) - 1);
        val += half;
        val >>= shift;
      }
    }
    return val;
  }
}
