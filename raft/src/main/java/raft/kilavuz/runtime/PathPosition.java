package raft.kilavuz.runtime;

import com.threed.jpct.SimpleVector;

/**
 * Holder for a position on a path. Contains the location, direction, an
 * arbitrary animation value and a terrain value.
 */
public class PathPosition implements Cloneable {
  /* mutable public fields for fast reuse */
  public final Vector3 location;
  /**
   * The references are final but their contents are mutable; iterators overwrite them in place.
   */
  public final Vector3 direction;
  public short animation;
  public short terrain;

  /**
   * Defaults to the origin, facing +Z, with no animation and the default terrain.
   */
  public PathPosition() {
    this(new Vector3(), new Vector3(0, 0, 1), Paths.ANIMATE_NONE, Land.DEFAULT_TERRAIN);
  }

  public PathPosition(Vector3 l, Vector3 d, short a, short t) {
    // Fails at construction rather than later on a set() call.
    if (l == null || d == null) throw new NullPointerException();

    // The given vectors are stored without copying, so caller changes show through.
    location = l;
    direction = d;
    animation = a;
    terrain = t;
  }

  public PathPosition(SimpleVector l, SimpleVector d, short a, short t) {
    location = new Vector3(l);
    direction = new Vector3(d);
    animation = a;
    terrain = t;
  }

  /**
   * Copies both vectors, so the result is independent of an iterator's reused position.
   */
  public PathPosition(PathPosition other) {
    location = new Vector3(other.location);
    direction = new Vector3(other.direction);
    animation = other.animation;
    terrain = other.terrain;
  }

  @Override
  public PathPosition clone() {
    return new PathPosition(this);
  }

  @Override
  public String toString() {
    return "PathPosition: " + this.location + " dir: " + this.direction + " anim: " + animation;
  }
}
