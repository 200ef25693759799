/*
 * Animates a viewpoint from a captured position toward a target over a distance-based duration,
 * optionally changing scale and rotation too. Calls go setDurations, captureView, setTarget (plus
 * optional setTargetScale and setTargetRotation), then begin and update each frame until isRunning
 * turns false. Time is tracked as a 15-bit fraction from 0 to 32768. Scale moves to currentScale
 * during the first quarter, holds there, and returns to the target in the last quarter.
 */
package unnamed;

import fim.inMAP.Loadable;
import fim.inMAP.Viewpoint;

public class ViewAnimator implements Loadable {

  protected int startX, startY, targetX, targetY, startRotation, targetRotation;
  protected double startScale, currentScale, targetScale = 32768.0;
  protected long startTime, duration, baseDuration, maxDuration;
  protected boolean running = false;
  /**
   * 32768 stands for the whole duration; easeInTime and easeTime are a quarter of it (8192), and
   * easeOutStart is 24576.
   */
  protected final long unitScale = (1 << 15), easeInTime = unitScale >> 2,
          easeTime = unitScale >> 2,
          easeOutStart = unitScale - easeTime;
  /**
   * update writes scale and rotation only when their flags are set.
   */
  protected boolean rotationSet = false, scaleSet = false;

  public ViewAnimator() {
  }

  public void setDurations(long base, long max) {
    baseDuration = base;
    maxDuration = max;
  }

  @Override
  public boolean isRunning() {
    return running;
  }

  public void captureView(Viewpoint vp) {
    startRotation = vp.getRotation();
    this.startX = ((int) vp.getXLocation());
    this.startY = ((int) vp.getYLocation());
    startScale = vp.getScaleFactor();
    targetScale = startScale;
    targetRotation = startRotation;
  }

  public void setTarget(int tx, int ty) {
    targetX = tx;
    targetY = ty;
  }

  public void setTargetScale(double scale) {
    targetScale = scale;
    scaleSet = true;
  }

  public void setTargetRotation(int rot) {
    targetRotation = rot;
    rotationSet = true;
  }

  @Override
  public void begin() {
    // Values under 10 become 1.
    int dist = FixedMath.distance(
            targetX,
            targetY,
            startX,
            startY);
    if (dist < 10) {
      dist = 1;
    }

    startTime = System.currentTimeMillis();
    duration = computeDuration(dist);
    running = true;
    currentScale = computeFactor(dist, duration);
    // Never larger than the start or target scale.
    currentScale = Math.min(currentScale, Math.min(startScale, targetScale));
  }

  @Override
  public void cancel() {
    running = false;
  }

  /**
   * The distance over 4 plus the base, capped at max; for distance 400, base 300 and max 1000,
   * this gives 400.
   */
  protected long computeDuration(long distanceSquared) {
    long actDuration = (int) (distanceSquared / 4) + baseDuration;
    return Math.min(maxDuration, actDuration);
  }

  /**
   * Returns 32768 when the duration exceeds distance times 1000. Otherwise it divides 1638400 by
   * the step distance*1000/duration and clamps the result to 1..32768; distance 400 over 400 ms
   * gives a step of 1000 and a factor of 1638.
   */
  protected int computeFactor(long distSquared, long dur) {
    if (dur > distSquared * 1000) {
      return 1 << 15;
    } else {
      long max = (1 << 15);
      long v = (25 * max) * 2;
      long pxStep = (distSquared * 1000) / dur;
      long f = v / pxStep;
      if (f < 1) {
        f = 1;
      }
      return (int) (f > max ? max : f);
    }
  }

  @Override
  public void update(Viewpoint vp) {
    long curTime = System.currentTimeMillis();
    long diff = (curTime - startTime);
    // Snaps exactly to the targets, so the final frame carries no rounding from interpolation.
    if (diff >= duration) {
      running = false;
      vp.setXLocation(targetX);
      vp.setYLocation(targetY);
      if (scaleSet) {
        vp.setScaleFactor(
                targetScale);
      }
      if (rotationSet) {
        vp.setRotation(targetRotation);
      }
    } else {
      // Elapsed time in 1/32768 units; 200 ms of 400 gives 16384.
      long interpTime = ((diff << 15) / duration);
      int factor = easeFactor(interpTime);

      long tx = targetX;
      long ty = targetY;
      long destX = tx - startX;
      long destY = ty - startY;

      long xval = ((destX * factor) >> 15) + startX;
      long yval = ((destY * factor) >> 15) + startY;

      double scaleFactor = interpolateScale(interpTime);
      int newRotation = interpolateRotation(interpTime);
      vp.setXLocation((int) xval);
      vp.setYLocation((int) yval);
      if (scaleSet) {
        vp.setScaleFactor(scaleFactor);
      }
      if (rotationSet) {
        vp.setRotation(newRotation);
      }
    }
  }

  /**
   * Rotation changes linearly over the first quarter, then holds the target; at t 4096 it is
   * halfway.
   */
  protected int interpolateRotation(long t) {
    if (t < easeInTime) {
      return (int) ((((targetRotation - startRotation) * ((t << 15) / (easeInTime)) >> 15)) + startRotation);
    } else {
      return targetRotation;
    }
  }

  /**
   * Each end curve is a FixedMath sin or cos value taken as a fraction over 32768.
   */
  protected double interpolateScale(long t) {
    if (t < easeInTime) {
      return ((currentScale - startScale) * (long) FixedMath.sin((int) (((((t << 15) / (easeInTime)) * 102944) >> 15) / 2)) / 32768.0) + startScale;
    } else if (t > easeOutStart) {
      long totalEaseInterp = (t - easeOutStart << 15) / easeTime;
      return ((currentScale - targetScale) * (long) FixedMath.cos((int) (((totalEaseInterp * 102944) >> 15) / 2)) / 32768.0) + targetScale;
    } else {
      return currentScale;
    }
  }

  /**
   * The second half mirrors the first, so a time of 32768 minus t gives 32768 minus the factor at
   * t.
   */
  protected int easeFactor(long interpTime) {
    if (interpTime < unitScale >> 1) {
      return easeInFactor(interpTime);
    } else {
      return (int) (unitScale - easeInFactor(unitScale - interpTime));
    }
  }

  protected int easeInFactor(long interpTime) {
    // s is 2t² over 32768, so t 8192 gives 4096 and t 16384 gives 16384. The subtraction in the
    // return happens before the shift by one.
    long s = 2 * (((interpTime * interpTime) >> 15));
    return 32768 - FixedMath.cos((int) ((s * 102944) >> 15)) >> 1;
  }
}
