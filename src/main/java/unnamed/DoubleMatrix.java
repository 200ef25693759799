package unnamed;

/**
 * 4x4 matrices in double precision. Matrices are arrays of 16, column-major as in GL.
 */
public class DoubleMatrix {

  /** Inverse of a column-major matrix (the inverse of a singular matrix is all zero). */
  public static double[] invert(float[] m) {
    double[] a = new double[16];
    double[] inv = new double[16];
    for (int i = 0; i < 16; i++) {
      a[i] = m[i];
      inv[i] = (i % 5 == 0) ? 1 : 0;
    }
    // Gauss-Jordan on rows of the row-major reading a[r + 4c] (element r, c).
    for (int c = 0; c < 4; c++) {
      int pivot = c;
      for (int r = c + 1; r < 4; r++)
        if (Math.abs(a[r + 4 * c]) > Math.abs(a[pivot + 4 * c])) pivot = r;
      if (a[pivot + 4 * c] == 0) return new double[16];
      swapRows(a, c, pivot);
      swapRows(inv, c, pivot);
      double d = a[c + 4 * c];
      for (int k = 0; k < 4; k++) {
        a[c + 4 * k] /= d;
        inv[c + 4 * k] /= d;
      }
      for (int r = 0; r < 4; r++) {
        double f = a[r + 4 * c];
        if (r == c || f == 0) continue;
        for (int k = 0; k < 4; k++) {
          a[r + 4 * k] -= f * a[c + 4 * k];
          inv[r + 4 * k] -= f * inv[c + 4 * k];
        }
      }
    }
    return inv;
  }

  private static void swapRows(double[] m, int r0, int r1) {
    for (int k = 0; k < 4; k++) {
      double t = m[r0 + 4 * k];
      m[r0 + 4 * k] = m[r1 + 4 * k];
      m[r1 + 4 * k] = t;
    }
  }

  public static double[] transpose(double[] m) {
    double[] t = new double[16];
    for (int r = 0; r < 4; r++)
      for (int c = 0; c < 4; c++)
        t[c + 4 * r] = m[r + 4 * c];
    return t;
  }

  /** out[i] = sum over j of m[i*4+j] * v[j]; with a transposed matrix this is the matrix times v. */
  public static double[] multiply(double[] v, double[] m) {
    double[] out = new double[4];
    for (int i = 0; i < 4; i++)
      out[i] = m[i * 4] * v[0] + m[i * 4 + 1] * v[1] + m[i * 4 + 2] * v[2] + m[i * 4 + 3] * v[3];
    return out;
  }
}
