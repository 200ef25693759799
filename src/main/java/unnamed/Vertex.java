/*
 * Holds one or two float points with an integer kind code, plus a view size set separately through
 * setViewSize.
 */
package unnamed;

public class Vertex {
   private float x;
   private float y;
   private float x2;
   private float y2;
   private int kind;
   private int count;
   private int viewWidth;
   private int viewHeight;

   /**
    * One-point form: count is 1 and the second point stays 0.
    */
   public Vertex(int mode, float xc, float yc) {
      this.x = xc;
      this.y = yc;
      this.kind = mode;
      this.count = 1;
   }

   public Vertex(int mode, float xc, float yc, float xc1, float yc1) {
      this.x = xc;
      this.y = yc;
      this.x2 = xc1;
      this.y2 = yc1;
      this.kind = mode;
      this.count = 2;
   }

   public void setViewSize(int width, int height) {
      this.viewWidth = width;
      this.viewHeight = height;
   }

   public float getX() {
      return this.x;
   }

   /**
    * Indexes 0 and 1 select the two points and any other index gives -1; index 1 on a one-point
    * vertex returns 0, so check getPointCount first.
    */
   public float getXAt(int index) {
      return index == 0?this.x:(index == 1?this.x2:-1.0F);
   }

   public float getY() {
      return this.y;
   }

   public float getYAt(int index) {
      return index == 0?this.y:(index == 1?this.y2:-1.0F);
   }

   public int getKind() {
      return this.kind;
   }

   public int getPointCount() {
      return this.count;
   }

   public int getViewWidth() {
      return this.viewWidth;
   }

   public int getViewHeight() {
      return this.viewHeight;
   }
}
