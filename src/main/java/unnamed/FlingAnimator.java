/*
 * Turns a fling velocity into a timed glide of the viewpoint under constant deceleration. The
 * constructor clamps the velocity, derives speed, stop time and travel distance, and probes the
 * viewpoint to learn the resulting position change. begin stamps the start time. Each update call
 * then places the viewpoint along that change, in proportion to the distance covered so far, until
 * stopTime has passed.
 */
package unnamed;

import fim.inMAP.Loadable;
import fim.inMAP.Viewpoint;

public class FlingAnimator implements Loadable {
  private double deceleration, distance, stopTime;
  private float startX, startY, deltaX, deltaY;
  private double startTime, speed;
  private volatile boolean running;

  public FlingAnimator(Viewpoint vp, int velocityX, int velocityY, double ease) {
    int w = vp.getWidth();
    int h = vp.getHeight();
    w *= w;
    h *= h;
    w += h;
    // The speed cap is three times the viewport diagonal; for a 300 by 400 view, 1500.
    double flingSpeed = FixedMath.sqrt(w);
    final double flingFactor = 3;
    flingSpeed *= flingFactor;
    double vX = velocityX / ease;
    double vY = velocityY / ease;
    // don't go above max fling rate
    vX = Math.min(flingSpeed, Math.max(-flingSpeed, vX));
    vY = Math.min(flingSpeed, Math.max(-flingSpeed, vY));

    // Cast to int, so a very large view cannot be squared here without the int range limiting it.
    int maxSpeed = (int) (flingSpeed * flingSpeed);

    // Constant deceleration, derived from the maximum fling speed.
    deceleration = -FixedMath.sqrt(maxSpeed + maxSpeed) / 2.0;

    // Initial speed is sqrt(x^2+y^2)
    speed = FixedMath.sqrt((int) (vX * vX) + (int) (vY * vY));

    // distance travelled = Speed2/(2*(-deceleration))

    stopTime = -speed / deceleration;
    // With stopTime = speed/|deceleration| this equals speed squared over twice |deceleration|;
    // for example, speed 1000 and deceleration -1000 give 1 second and 500.
    distance = (stopTime * speed + deceleration * stopTime * stopTime / 2);

    // Splits the distance along the velocity direction; zero speed means no movement.
    double dX = speed == 0 ? 0 : (vX * distance / speed);
    double dY = speed == 0 ? 0 : (vY * distance / speed);

    // scale to the correct amount.
    dX = dX * 32768.0 / vp.getScaleFactor();
    dY = dY * 32768.0 / vp.getScaleFactor();
    // Get the distance travelled if applied to the viewpoint.
    startX = vp.getXLocation();
    this.startY = vp.getYLocation();
    // Moves, reads back and restores, so the stored delta includes whatever moveViewPoint does to
    // the offset.
    vp.moveViewPoint((float) dX, (float) dY, 0, 0);
    float endX = vp.getXLocation();
    float endY = vp.getYLocation();
    vp.setXLocation(this.startX);
    vp.setYLocation(this.startY);
    deltaX = endX - startX;
    deltaY = endY - this.startY;
    running = false;
  }

  @Override
  public boolean isRunning() {
    return running;
  }

  @Override
  public void begin() {
    startTime = System.currentTimeMillis();
    running = true;
  }

  @Override
  public void cancel() {
    running = false;
  }

  @Override
  public void update(Viewpoint vp) {
    if (running) {

      double time = ((System.currentTimeMillis() - startTime) / 1000.0);
      // Clamping to stopTime makes the last frame land at move = distance, so xFact is 1 and the
      // viewpoint ends exactly at start plus delta.
      if (time > stopTime) {
        time = Math.min(time, stopTime);
        running = false;
      }
      double move = speed * time + deceleration * time * time / 2;

      // The fraction of the total distance covered is applied to both axes; zero distance leaves
      // the viewpoint at the start.
      double xFact = distance == 0 ? 0 : move / distance;

      float xLoc = (float) (startX + deltaX * xFact);
      float yLoc = (float) (startY + deltaY * xFact);
      vp.setXLocation(xLoc);
      vp.setYLocation(yLoc);
      vp.setDetailLevel(1);
    }
  }
}
