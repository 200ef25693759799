package unnamed;

/**
 * Fixed-point trigonometry. Angles are radians times 32768 (PI = 102944), results of sin, cos
 * and rotate factors are 1.15 values (32768 = 1.0).
 */
public class FixedMath {
  public static final int PI = 102944, TWO_PI = 205888;

  private static double toRadians(int angle) {
    return angle / 32768.0;
  }

  public static int sin(int angle) {
    return (int) Math.round(Math.sin(toRadians(angle)) * 32768);
  }

  public static int cos(int angle) {
    return (int) Math.round(Math.cos(toRadians(angle)) * 32768);
  }

  /** Maps an angle into (-PI, PI]. */
  public static int normalizeAngle(int angle) {
    angle %= TWO_PI;
    if (angle > PI) angle -= TWO_PI;
    else if (angle <= -PI) angle += TWO_PI;
    return angle;
  }

  /** Takes a 1.15 cosine and returns the angle in 0..PI. */
  public static int acos(int value) {
    return (int) Math.round(Math.acos(Math.max(-1.0, Math.min(1.0, value / 32768.0))) * 32768);
  }

  /** Integer square root, rounded down. */
  public static int sqrt(long value) {
    if (value <= 0) return 0;
    long r = (long) Math.sqrt(value);
    while (r * r > value) r--;
    while ((r + 1) * (r + 1) <= value) r++;
    return (int) r;
  }

  public static int distanceSquared(int x0, int y0, int x1, int y1) {
    long dx = x1 - x0, dy = y1 - y0;
    return (int) Math.min(Integer.MAX_VALUE, dx * dx + dy * dy);
  }

  /** Rounded euclidean distance. */
  public static int distance(int x0, int y0, int x1, int y1) {
    long dx = x1 - x0, dy = y1 - y0;
    return (int) Math.round(Math.sqrt(dx * dx + dy * dy));
  }

  /** Rotates (x, y) by angle: x' = x cos - y sin, y' = x sin + y cos, into out[0..1]. */
  public static void rotate(int x, int y, int angle, int[] out) {
    long c = cos(angle), s = sin(angle);
    out[0] = (int) ((x * c - y * s + 16384) >> 15);
    out[1] = (int) ((x * s + y * c + 16384) >> 15);
  }
}
