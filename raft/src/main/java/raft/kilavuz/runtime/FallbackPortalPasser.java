package raft.kilavuz.runtime;

/**
 * Portal passer that uses the given portal passer when it returns an iterator; otherwise
 * returns one that moves directly from the start position to the end position.
 */
class FallbackPortalPasser implements PortalPasser {
  private final PortalPasser pp;

  public FallbackPortalPasser() {
    this(null);
  }

  public FallbackPortalPasser(PortalPasser pp) {
    this.pp = pp;
  }  // Function: main

  @Override
  public PathIterator getPathIterator(final Land.Portal portal,
                                      final Vector3 fromPos, final Vector3 toPos, final Vector3 endDir) {
    // A null delegate and a delegate returning null both fall back.
    PathIterator pi = (pp == null) ? null : pp.getPathIterator(portal, fromPos, toPos, endDir);
    // The fallback is one step of no duration: remaining is 0, hasNext is true until next jumps
    // straight to toPos, and last is toPos.
    return (pi != null) ? pi : new PathIterator() {
      PathPosition endPos = new PathPosition(toPos, endDir, Paths.ANIMATE_FORWARD, Land.DEFAULT_TERRAIN);
      boolean moved = false;

      public boolean hasNext() {
        return !moved;
      }

      public PathPosition first() {
        // Builds a new object per call, holding fromPos itself rather than a copy.
        return new PathPosition(fromPos, endDir, Paths.ANIMATE_FORWARD, Land.DEFAULT_TERRAIN);
      }

      public PathPosition last() {
        return endPos;
      }

      public PathPosition next(float time) {
        moved = true;
        return endPos;
      }

      public float remaining() {
        return 0;
      }
    };
  }  // Function: getPathIterator
}  // class FallbackPortalPasser
