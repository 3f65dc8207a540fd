// Stand-in for the jPCT engine's Matrix (com.threed.jpct), which no registry serves.
package com.threed.jpct;

/**
 * A 4x4 matrix, row by row; the upper left 3x3 part is the rotation. Identity when new.
 */
public class Matrix {
  private final float[] m = new float[16];

  public Matrix() {
    m[0] = m[5] = m[10] = m[15] = 1;
  }

  public void setDump(float[] dump) {
    System.arraycopy(dump, 0, m, 0, 16);
  }

  public float[] getDump() {
    return m.clone();
  }

  /** Gram-Schmidt on the rows of the 3x3 rotation part. */
  public void orthonormalize() {
    for (int row = 0; row < 3; row++) {
      for (int done = 0; done < row; done++) {
        float dot = 0;
        for (int c = 0; c < 3; c++) dot += m[row * 4 + c] * m[done * 4 + c];
        for (int c = 0; c < 3; c++) m[row * 4 + c] -= dot * m[done * 4 + c];
      }
      float length = 0;
      for (int c = 0; c < 3; c++) length += m[row * 4 + c] * m[row * 4 + c];
      length = (float) Math.sqrt(length);
      if (length != 0) for (int c = 0; c < 3; c++) m[row * 4 + c] /= length;
    }
  }

  /** this = this * other. */
  void multiply(Matrix other) {
    float[] r = new float[16];
    for (int i = 0; i < 4; i++)
      for (int j = 0; j < 4; j++)
        for (int k = 0; k < 4; k++) r[i * 4 + j] += m[i * 4 + k] * other.m[k * 4 + j];
    setDump(r);
  }

  /** Rotates the vector (x, y, z) held at v[i..i+2] in place, as a row vector times the 3x3 part. */
  void rotate(float[] v, int i) {
    float x = v[i], y = v[i + 1], z = v[i + 2];
    for (int c = 0; c < 3; c++) v[i + c] = x * m[c] + y * m[4 + c] + z * m[8 + c];
  }
}
