package raft.kilavuz.runtime;

import com.threed.jpct.SimpleVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import raft.karga.core.Kinematics.PathFactory;
import raft.karga.core.Spatial;
import raft.karga.core.Util;

/**
 * Static utility methods for generating and traversing various simple path iterators. For
 * advanced paths, developers should combine different path segments with each other.
 * However, two policies are followed: (1) points being combined must be on the same
 * sector, (2) segments (PathIterators) combined must represent a gradually changing
 * location.
 */
public class Paths {

  /** Animation value representing no animation (e.g., idle). */
  public static final short ANIMATE_NONE = 1;
  /** Animation value representing forward movement (e.g., walk, crawl). */
  public static final short ANIMATE_FORWARD = 2;
  /** Animation value representing turning left. */
  public static final short ANIMATE_TURN_LEFT = 3;
  /** Animation value representing turning right. */
  public static final short ANIMATE_TURN_RIGHT = 4;
  /** Animation value representing falling down. */
  public static final short ANIMATE_FALLDOWN = 5;

  /** Use portal-end points when constructing route. */
  public static final boolean PORTAL_EXITS_CREATE = true;
  /** Ignore portal-end points when constructing route. */
  public static final boolean PORTAL_EXITS_DONT_CREATE = false;


  /**
   * Returns the Bezier curve representations starting at the <code>start</code> position
   * and ending at the <code>end</code> position and passing through the portals of the
   * given path.
   *
   * @param start The starting point
   * @param path The path to follow
   * @param end The ending point
   * @return The list of curve pieces
   */
  public static List<Spatial.BezierCurve> getBeziers(
      Land.Point start, AStar.Path path, Land.Point end,
      SimpleVector startDir, SimpleVector endDir) {
    // Builds a full iterator only to read its curve segments; no portal passer is used.
    return new PortalPathIterator(
        start, path, end, startDir, endDir, null).getSegments();
  }

  /**
   * Returns the list of mutable instances of important path points. The point immediately
   * following the <code>start</code> position and the last point pushing the character to
   * the end position. Instance generation depends on the type of the portal-end points to
   * be added.
   *
   * @param start The starting point
   * @param path The path to follow
   * @param end The ending point
   * @param cp Whether portal-end points should be created
   * @return the list of path points
   * @see #PORTAL_EXITS_CREATE
   */
  public static List<Land.Point> pathPoints(
      Land.Point start, AStar.Path path, Land.Point end, boolean cp) {
    // Read-only list, but the points themselves remain mutable.
    return Collections.unmodifiableList(
        new PortalRoute(start, path, end, cp).points);
  }

  /**
   * Returns a linear path via a <code>pathfinding</code> algorithm. If any point of the
   * path is other than null, it is considered as a next and special destination. Use
   * nulls for points in between them. The initial point of the <code>path</code> must not
   * be null.
   *
   * @param start The starting point or null
   * @param path The pathfinding algorithm results
   * @param end The ending point
   * @param endDir The ending rotation vector
   * @param pp The passer object if defined; null otherwise
   */
  public static PathIterator linearPath(
      Land.Point start, AStar.Path path, Land.Point end,
      SimpleVector endDir, PortalPasser pp) {
    return new TurnPathIterator(start, path, end, endDir, pp);
  }



  /**
   * Returns a curved path via a <code>pathfinding</code> algorithm. If any point of the
   * path is other than null, it is considered as a next and special destination. Use
   * nulls for points in between them. The initial point of the <code>path</code> must not
   * be null.
   *
   * @param start The starting point
   * @param path The pathfinding algorithm results
   * @param end The ending point
   * @param pp The passer object if defined; null otherwise
   */
  public static PathIterator curvedPath(
      Land.Point start, AStar.Path path, Land.Point end,
      SimpleVector startRot, SimpleVector endRot, PortalPasser pp) {
    return new PortalPathIterator(start, path, end, startRot, endRot, pp);
  }  // Function: path


  /**
   * Returns an iterator that turns the character looking at <code>from</code> dir to the
   * <code>to</code> dir.
   *
   * @param from The starting direction
   * @param to The ending direction
   * @param pos The position
   * @param vel Constant velocity
   */
  public static PathIterator turnSegment(SimpleVector from, SimpleVector to,
                                         SimpleVector pos, float vel) {
    return new TurnIterator(from, to, pos, vel);
  }  // Function: turn


  /**
   * Returns a linear path segment main constructor.
   * <p>
   * @param start The starting point of the segment
   * @param endRot The ending rotation
   * @param end The ending point of the path
   * @param vel Constant velocity in time intervals
   * @param anim Starting animation
   */
  public static PathIterator linearSegment(SimpleVector endRot,
                                           SimpleVector start, SimpleVector end,
                                           float vel, short anim) {
    return new LinearIterator(start, end, endRot, vel, anim);
  }  // Function: linear


  /**
   * Returns a linear path segment.
   * <p>
   * @param from The starting point of the segment
   * @param to The ending point of the path
   * @param vel Constant velocity in time intervals
   * @param anim Starting animation
   */
  public static PathIterator linearSegment(SimpleVector endRot, Land.Point from,
                                           Land.Point to, float vel, short anim) {
    // Throws IllegalArgumentException when from and to lie in different sectors.
    checkSameSector(from, to);

    // Scaling and elevation use to.sector; the check above makes it equal to from.sector.
    return new SegmentIterators.LinearSegmentIterator(
        from, to, endRot, vel, anim);
  }  // Function: linear


  /**
   * Returns a curved path segment main constructor.
   * <p>
   * @param from The starting point of the path
   * @param p1 The 1st control point
   * @param p2 The 2nd control point
   * @param to The ending point of the path
   * @param vel Constant velocity in time intervals
   * @param anim Starting animation
   */
  public static PathIterator curvedSegment(SimpleVector from,
                                           SimpleVector p1, SimpleVector p2,
                                           SimpleVector to, float vel, short anim) {
    Spatial.BezierCurve curve = new Spatial.BezierCurve(from, p1, p2, to);
    return new BezierIterator(new Spatial.VelocityPath(curve, vel), anim);
  }  // Function: curved


  /**
   * Returns a curved path segment.
   * <p>
   * @param from The starting point of the path
   * @param p1 The 1st control point
   * @param p2 The 2nd control point
   * @param to The ending point of the path
   * @param vel Constant velocity in time intervals
   * @param anim Starting animation
   */
  public static PathIterator curvedSegment(Land.Point from,
                                           Land.Point p1, Land.Point p2,
                                           Land.Point to, float vel, short anim) {
    // All four points, including both control points, must share one sector.
    checkSameSector(from, to, p1, p2);

    // Heights are dropped to 0 here; each placement takes height from the sector instead.
    final Spatial.BezierCurve curve = new Spatial.BezierCurve(
        new SimpleVector(from.x, 0, from.z),
        new SimpleVector(p1.x, 0, p1.z),
        new SimpleVector(p2.x, 0, p2.z),
        new SimpleVector(to.x, 0, to.z));

    return new SegmentIterators.CurvedSegmentIterator(curve, vel, from.sector, anim);
  }  // Function: curved


  /**
   * Returns a segmented path that contains an acceleration and a deceleration segment
   * before and/or after a linear movement path. Full acceleration occurs at half the
   * distance.
   * <p>
   * @param endRot The ending rotation
   * @param from The starting point of the path
   * @param to The ending point of the path
   * @param anim Starting animation
   * @param iniVel Initial velocity of the accelerated movement
   * @param maxAcc Amount of acceleration by per time step
   * @return The acceleration path segment
   */
  public static PathIterator acceleratedSegment(
      SimpleVector endRot, SimpleVector from, SimpleVector to,
      short anim, float iniVel, float maxAcc) {
    // A SolverException becomes an unchecked IllegalArgumentException, so callers get no iterator.
    try {
      Spatial.VectorPath solution =
          PathFactory.linearDecelerate(from, to, iniVel, maxAcc);

      return new AcceleratedIterator(solution, endRot, anim);
    } catch (Util.SolverException se) {throw new IllegalArgumentException("no solution");}
  }  // Function: accelerated


  /**
   * Returns a segment conditional on an arbitrary test. The provided condition is
   * evaluated for the start of the segment and during any consecutive calls to
   * <code>next</code> will be using the time delta based on the first moment of its
   * activation.
   *
   * @param pos The starting position
   * @param condition The condition for continuation
   * @return The composite segment that is subject to the specified condition
   */
  public static PathIterator conditionalSegment(
      PathPosition pos, final Condition condition) {
    // define an iteration condition to match the path condition
    Util.Exhaustible cond = new Util.Exhaustible() {
      public boolean isExhausted() {
        return !condition.isConditionMet();
      }  // Function: isExhausted
    };  // anonymous class: exhaustible

    // create a constant iterator using the above
    return new CompositeIterator(
        new Util.ConstantIterator<PathPosition>(pos, cond));
  }  // Function: conditional


  /**
   * Returns a stationary segment at the given position with no duration.
   * <p>
   * @param fromToPos The position during the stationary action
   * @return The stationary path segment
   */
  static PathIterator stationary(PathPosition fromToPos) {
    // Zero duration, so a sequence moves past this segment at once.
    return new CompositeIterator(new Util.FixedTimeIterator<PathPosition>(fromToPos, 0));
  }  // Function: stationary


  /**
   * Returns the combination of multiple <code>segments</code> dependent on the
   * situation.
   * <p>
   * @param segments The ordered parts (segments) to be sequenced
   * @return The merged path
   */
  public static PathIterator mergePaths(PathIterator... segments) {
    // Arrays.asList is a view of the varargs array; the other overload copies it.
    return mergePaths(Arrays.asList(segments));
  }  // Function: mergePaths


  /**
   * Returns the combination of multiple <code>segments</code> dependent on the
   * situation.
   * <p>
   * @param segments List of parts (segments) to be sequenced
   * @return The merged path
   */
  public static PathIterator mergePaths(List<PathIterator> segments) {
    // The copy is needed because a List<PathIterator> cannot be passed where a
    // List<TimedIterator<PathPosition>> is expected.
    return new CompositeIterator( 
    	new ArrayList<Util.TimedIterator<PathPosition>>(segments));
  }  // Function: mergePaths


  /**
   * Passes only if every point shares one sector; zero or one point always passes. Sectors are
   * compared by reference.
   */
  private static void checkSameSector(Land.Point... points) {
    for (int p1 = 0; p1 < points.length; ++p1) {
      for (int p2 = 1; p2 < points.length; ++p2) {
        if (points[p1].sector != points[p2].sector) {
          throw new IllegalArgumentException("points are not in same sector");
        }  // if
      }  // for p2
    }  // for p1
  }  // Function: checkSameSector

  /**
   * Condition for path/segment continuation.
   *
   * @see Paths#conditionalSegment(PathPosition,Condition)
   */
  public interface Condition {

    /**
     * Returns true if path is to continue.
     */
    public boolean isConditionMet();

  }  // interface Condition


  /**
   * Delegating wrapper around a {@link PathIterator}.
   */
  public static class Wrapper implements PathIterator {
    /**
     * Forwards every call; subclasses override only what they change.
     */
    private final PathIterator inner;

    public Wrapper(PathIterator inner) {
      this.inner = inner;
    }  // ::main

    public PathPosition next(float time) {
      return inner.next(time);
    }

    public PathPosition first() {
      return inner.first();
    }

    public PathPosition last() {
      return inner.last();
    }

    public boolean hasNext() {
      return inner.hasNext();
    }

    public float remaining() {
      return inner.remaining();
    }
  }  // class Wrapper


  /**
   * Constructor for utility class.
   */
  private Paths() {}

  /**
   * Adapts a TimedIterator, or a list of them, to PathIterator.
   */
  private static class CompositeIterator implements PathIterator {
    private final Util.TimedIterator<PathPosition> inner;

    /**
     * Creates a {@link PathIterator} from a {@link Util.TimedIterator}.
     */
    private CompositeIterator(Util.TimedIterator<PathPosition> inner) {
      this.inner = inner;
    }  // ::main

    /**
     * Creates a {@link PathIterator} from a <code>List</code> of them.
     */
    private CompositeIterator(List<Util.TimedIterator<PathPosition>> pits) {
      // Segments are played in list order.
      this.inner = new Util.SequenceIterator<PathPosition>(pits);
    }

    public PathPosition next(float time) {
      return inner.next(time);
    }

    public PathPosition first() {
      return inner.first();
    }

    public PathPosition last() {
      return inner.last();
    }

    public boolean hasNext() {
      return inner.hasNext();
    }

    public float remaining() {
      return inner.remaining();
    }
  }  // class CompositeIterator

  // <::  P R I V A T E   I M P L E M E N T A T I O N   ::>

  private static class AcceleratedIterator implements PathIterator {
    private final PathPosition pos;
    private final Spatial.VectorPath solution;

    private AcceleratedIterator(
        Spatial.VectorPath solution, SimpleVector dir, short anim) {
      this.solution = solution;
      // The direction stays fixed for the whole segment; only the location moves.
      this.pos = new PathPosition(
          new Vector3(solution.first()), new Vector3(dir), anim, Land.DEFAULT_TERRAIN);
    }  // Function: main

    /**
     * Continues by the supplied <code>time</code> amount and returns the corresponding
     * actual location. Note that the returned object is reused and changes on later
     * calls. Make a defensive copy of it to keep its values.
     *
     * @param time Amount in time intervals to be traveled
     */
    public PathPosition next(float time) {
      // Returns the same object each call; later calls overwrite it.
      pos.location.set(solution.next(time));
      return pos;
    }  // Function: next


    public PathPosition first() {
      pos.location.set(solution.first());
      return pos;
    }


    public PathPosition last() {
      pos.location.set(solution.last());
      return pos;
    }


    public boolean hasNext() {
      return solution.hasNext();
    }


    public float remaining() {
      return solution.remaining();
    }


  }  // class AcceleratedIterator


  /**
   * Bezier curve path iterator.
   */
  private static class BezierIterator implements PathIterator {
    private final Spatial.PositionPath curve;
    private final PathPosition pos;

    private BezierIterator(Spatial.PositionPath curve, short anim) {
      this.curve = curve;
      this.pos = new PathPosition(
          new Vector3(curve.first().position), curve.first().direction,
          anim, Land.DEFAULT_TERRAIN);
    }  // Function: main


    public PathPosition next(float time) {
      return placeAt(curve.next(time));
    }  // Function: next


    public PathPosition first() {
      return placeAt(curve.first());
    }  // Function: first


    public PathPosition last() {
      return placeAt(curve.last());
    }  // Function: last


    public boolean hasNext() {
      return curve.hasNext();
    }  // Function: hasNext


    public float remaining() {
      return curve.remaining();
    }  // Function: remaining


    private PathPosition placeAt(Spatial.Position pos) {
      // Both location and direction are written into the single reused position.
      this.pos.location.set(pos.position);
      this.pos.direction.set(pos.direction);
      return this.pos;
    }  // Function: placeAt


  }  // class BezierIterator


  /**
   * Rotation iterator.
   */
  private static class TurnIterator implements PathIterator {
    private final Spatial.RotationPath curve;
    private final PathPosition pos;
    private final short anim;

    private TurnIterator(
        SimpleVector f, SimpleVector t, SimpleVector l, float v) {
      // Chosen once from the turn sense; any result other than TURN_LEFT gives turn-right.
      anim = (Spatial.Angles.turnDirection(f, t) == Spatial.MoveKind.TURN_LEFT)
          ? ANIMATE_TURN_LEFT : ANIMATE_TURN_RIGHT;
      this.curve = new Spatial.RotationPath(f, t, v);
      // The location never changes; only the direction is updated.
      this.pos = new PathPosition(new Vector3(l), new Vector3(f), anim, Land.DEFAULT_TERRAIN);
    }  // Function: main


    public PathPosition next(float time) {
      pos.direction.set(curve.next(time));
      // Once the turn ends, the last position reports idle instead of turning.
      pos.animation = curve.hasNext() ? anim : ANIMATE_NONE;
      return pos;
    }  // Function: next


    public PathPosition first() {
      // first() and last() always report the turning animation.
      pos.animation = anim;
      pos.direction.set(curve.first());
      return pos;
    }  // Function: first


    public PathPosition last() {
      pos.animation = anim;
      pos.direction.set(curve.last());
      return pos;
    }  // Function: last


    public boolean hasNext() {
      return curve.hasNext();
    }  // Function: hasNext


    public float remaining() {
      return curve.remaining();
    }  // Function: remaining


    public String toString() {
      return "TurnIterator " + curve.first() + " to " + curve.last();
    }  // Function: toString


  }  // class TurnIterator


  /**
   * Linear segment path iterator.
   */
  private static class LinearIterator implements PathIterator {
    private final Spatial.VectorPath segment;
    private final PathPosition pos;

    private LinearIterator(SimpleVector from, SimpleVector to, SimpleVector endRot,
                           float vel, short anim) {
      segment = PathFactory.linearAtTime(from, to, vel);
      Vector3 dir;

      if (endRot != null) {
        // A zero horizontal rotation cannot be normalized, so it falls back to +Z. Otherwise y is
        // dropped to keep the facing flat.
        if (endRot.x == 0 && endRot.z == 0) {
          // undefined direction
          dir = new Vector3(0, 0, 1);
        } // if
        else {
          endRot = new SimpleVector(endRot.x, 0, endRot.z);
          dir = new Vector3(endRot.normalize());
        } // else
      } // if
      else {
        // direction from trajectory ending
        dir = (from.x == to.x && from.z == to.z) ?
            new Vector3(0, 0, 1) :
            new Vector3(to.x - from.x, 0, to.z - from.z).normalize();
      } // else

      // The direction is set once and never changed by next, first or last.
      pos = new PathPosition(new Vector3(from), new Vector3(dir), anim, Land.DEFAULT_TERRAIN);
    }  // Function: main


    public PathPosition next(float time) {
      pos.location.set(segment.next(time));
      return pos;
    }  // Function: next


    public PathPosition first() {
      pos.location.set(segment.first());
      return pos;
    }  // Function: first


    public PathPosition last() {
      pos.location.set(segment.last());
      return pos;
    }  // Function: last


    public boolean hasNext() {
      return segment.hasNext();
    }  // Function: hasNext


    public float remaining() {
      return segment.remaining();
    }  // Function: remaining


  }  // class LinearIterator


}  // class Paths
