// Stand-in for the jPCT engine's SimpleVector (com.threed.jpct), which no registry serves.
package com.threed.jpct;

/**
 * A vector of three floats.
 */
public class SimpleVector {
  public float x, y, z;

  public SimpleVector() {}

  public SimpleVector(float x, float y, float z) {
    set(x, y, z);
  }

  public SimpleVector(SimpleVector v) {
    set(v);
  }

  public SimpleVector(float[] v) {
    set(v[0], v[1], v[2]);
  }

  public void set(float x, float y, float z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public void set(SimpleVector v) {
    set(v.x, v.y, v.z);
  }

  /** @return a new unit vector; a zero vector stays zero */
  public SimpleVector normalize() {
    float length = length();
    return length == 0 ? new SimpleVector() : new SimpleVector(x / length, y / length, z / length);
  }

  /** @return a new vector, this minus v */
  public SimpleVector calcSub(SimpleVector v) {
    return new SimpleVector(x - v.x, y - v.y, z - v.z);
  }

  public float length() {
    return (float) Math.sqrt(x * x + y * y + z * z);
  }

  /** Multiplies this vector in place. */
  public void scalarMul(float f) {
    set(x * f, y * f, z * f);
  }

  /** Adds v to this vector in place. */
  public void add(SimpleVector v) {
    set(x + v.x, y + v.y, z + v.z);
  }

  public float[] toArray() {
    return new float[] { x, y, z };
  }

  @Override
  public String toString() {
    return "(" + x + "," + y + "," + z + ")";
  }
}
