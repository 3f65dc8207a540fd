package raft.kilavuz.runtime;

/**
 * Enumeration for directions. Directions are used to identify neighbouring cells. Each
 * direction: NORTH, EAST, WEST and SOUTH have dX and dZ members to help at methods for
 * obtaining neighbouring cell information.
 *
 * <pre>
 *      WEST
 *       |
 *NORTH--+--SOUTH
 *       |
 *     EAST
 * </pre>
 */
public enum Direction {
  /**
   * NORTH is +Z, EAST +X, SOUTH -Z, WEST -X. next() cycles NORTH, EAST, SOUTH, WEST; previous()
   * runs the reverse.
   */
  NORTH(0, 1, false) {
    public Direction opposite() {
      return SOUTH;
    }
    public Direction next() {
      return EAST;
    }
    public Direction previous() {
      return WEST;
    }
  },
  EAST(1, 0, true) {
    public Direction opposite() {
      return WEST;
    }
    public Direction next() {
      return SOUTH;
    }
    public Direction previous() {
      return NORTH;
    }
  },
  SOUTH(0, -1, false) {
    public Direction opposite() {
      return NORTH;
    }
    public Direction next() {
      return WEST;
    }
    public Direction previous() {
      return EAST;
    }
  },
  WEST(-1, 0, true) {
    public Direction opposite() {
      return EAST;
    }
    public Direction next() {
      return NORTH;
    }
    public Direction previous() {
      return SOUTH;
    }
  };

  /**
   * Horizontal directions are exactly those with a non-zero dX.
   */
  public static Direction[] horizontalDirections() {
    return new Direction[] { EAST, WEST };
  }

  public static Direction[] verticalDirections() {
    return new Direction[] { NORTH, SOUTH };
  }

  Direction(int dX, int dZ, boolean horizontal) {
    this.dX = dX;
    this.dZ = dZ;
    this.horizontal = horizontal;
  }
  public final int dX;
  public final int dZ;
  public final boolean horizontal;

  /**
   * @return the 3D unit vector for this direction
   */
  public Vector3 asVector() {
    // Y is always 0; exactly one of dX and dZ is ±1, so the length is 1.
    return new Vector3(dX, 0, dZ);
  }

  public abstract Direction opposite();

  public abstract Direction next();

  public abstract Direction previous();
}
