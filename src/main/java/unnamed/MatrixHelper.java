/*
 * Matrix operations are reached through one shared static instance that setInstance can replace,
 * so every later get() caller uses the replacement. The base class forwards each call unchanged to
 * android.opengl.Matrix, with the same result, offset and operand arrays; a subclass can override
 * any of them.
 */
package unnamed;

import android.opengl.Matrix;

/**
 * Pluggable 4x4 matrix operations on column-major float arrays, as android.opengl.Matrix does
 * them. The map view may install its own through setInstance.
 */
public class MatrixHelper {
  private static MatrixHelper instance = new MatrixHelper();

  public static void setInstance(MatrixHelper helper) {
    instance = helper;
  }

  public static MatrixHelper get() {
    return instance;
  }

  public void multiplyMM(float[] result, int resultOffset, float[] lhs, int lhsOffset, float[] rhs, int rhsOffset) {
    Matrix.multiplyMM(result, resultOffset, lhs, lhsOffset, rhs, rhsOffset);
  }

  public void multiplyMV(float[] result, int resultOffset, float[] lhs, int lhsOffset, float[] rhs, int rhsOffset) {
    Matrix.multiplyMV(result, resultOffset, lhs, lhsOffset, rhs, rhsOffset);
  }

  public void setIdentityM(float[] result, int resultOffset) {
    Matrix.setIdentityM(result, resultOffset);
  }

  /**
   * Android's rotateM takes the angle in degrees about the axis (x, y, z).
   */
  public void rotateM(float[] result, int resultOffset, float angle, float x, float y, float z) {
    Matrix.rotateM(result, resultOffset, angle, x, y, z);
  }

  public void translateM(float[] result, int resultOffset, float x, float y, float z) {
    Matrix.translateM(result, resultOffset, x, y, z);
  }

  public void frustumM(float[] result, int resultOffset, float left, float right, float bottom, float top, float near, float far) {
    Matrix.frustumM(result, resultOffset, left, right, bottom, top, near, far);
  }
}
