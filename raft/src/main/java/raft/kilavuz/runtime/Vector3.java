package raft.kilavuz.runtime;

import com.threed.jpct.SimpleVector;

/**
 * A SimpleVector whose normalize() keeps the type.
 */
public class Vector3 extends SimpleVector {

  public Vector3() {}

  public Vector3(float x, float y, float z) {
    super(x, y, z);
  }

  public Vector3(SimpleVector v) {
    super(v);
  }

  public Vector3(float[] v) {
    super(v);
  }

  /**
   * @return a new unit vector; a zero vector stays zero
   */
  @Override
  public Vector3 normalize() {
    return new Vector3(super.normalize());
  }
}
