/*
 * Checks each kind of segment Paths builds: turns, straight, curved and accelerated moves, and
 * waits held by a condition. It also checks how segments combine through merging and wrapping.
 * Segments on raw vectors are checked against exact numbers. Segments on Land points reuse
 * PathfindingTest's land and walk, and refuse points from two sectors.
 */
package raft.kilavuz.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static raft.karga.core.SpatialTest.assertVector;
import static raft.kilavuz.runtime.PathfindingTest.assertAt;
import static raft.kilavuz.runtime.PathfindingTest.at;
import static raft.kilavuz.runtime.PathfindingTest.walk;

import com.threed.jpct.SimpleVector;

import java.util.List;

import org.junit.Test;

public class SegmentsTest {
  private static final SimpleVector NORTH = new SimpleVector(0, 0, 1), EAST = new SimpleVector(1, 0, 0);

  @Test
  public void turnSegment() {
    SimpleVector here = new SimpleVector(5, 1, 5);
    // A quarter turn at pi per unit of time takes 0.5; after 0.25 the heading is halfway, at 45
    // degrees between north and east.
    PathIterator turn = Paths.turnSegment(NORTH, EAST, here, (float) Math.PI);
    assertEquals(Paths.ANIMATE_TURN_RIGHT, turn.first().animation);
    assertEquals(0.5f, turn.remaining(), 1e-4f);
    PathPosition half = turn.next(0.25f);
    assertVector(0.7071f, 0, 0.7071f, half.direction);
    assertEquals(Paths.ANIMATE_TURN_RIGHT, half.animation);
    // Asking for more time than is left ends at the target heading, at the same location, and the
    // animation drops to ANIMATE_NONE.
    PathPosition end = turn.next(1);
    assertVector(1, 0, 0, end.direction);
    assertVector(5, 1, 5, end.location);
    assertEquals(Paths.ANIMATE_NONE, end.animation);
    assertFalse(turn.hasNext());
    // The reverse turn, from east to north, is a left turn.
    assertEquals(Paths.ANIMATE_TURN_LEFT, Paths.turnSegment(EAST, NORTH, here, 1).first().animation);
  }

  @Test
  public void linearSegments() {
    PathIterator line = Paths.linearSegment(null, new SimpleVector(), new SimpleVector(3, 0, 4), 1, Paths.ANIMATE_FORWARD);
    // The move from the origin to (3, 0, 4) is 5 long, so at speed 1 it takes 5. After 1 the
    // walker is a fifth of the way along, facing along the move.
    assertEquals(5, line.remaining(), 1e-4f);
    PathPosition step = line.next(1);
    assertVector(0.6f, 0, 0.8f, step.location);
    assertVector(0.6f, 0, 0.8f, step.direction);
    assertVector(0, 0, 1, Paths.linearSegment(new SimpleVector(0, 1, 0), new SimpleVector(), EAST, 1, (short) 2).first().direction);

    Land land = PathfindingTest.land();
    // down the ramp of sector 0
    Land.Point from = land.getSector(0).getPoint(1, 3), to = land.getSector(0).getPoint(1, 5);
    List<PathPosition> steps = walk(Paths.linearSegment(EAST, from, to, 1, Paths.ANIMATE_FORWARD));
    // Land points are in cells: ten steps of 0.1 at speed 1 cover one cell, from row 3 to row 4.
    // That is world z 56 to 58, where the ramp stands at 0.5.
    assertVector(102, 0.5f, 58, steps.get(9).location);
    assertAt(to.getLocation(), steps.get(steps.size() - 1));
    assertVector(1, 0, 0, steps.get(0).direction);
    try {
      // A Land point from another sector is refused.
      Paths.linearSegment(EAST, from, at(land, 4, 4), 1, Paths.ANIMATE_FORWARD);
      fail("points of two sectors");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void curvedSegments() {
    List<PathPosition> steps = walk(Paths.curvedSegment(new SimpleVector(), new SimpleVector(0, 0, 2),
        new SimpleVector(2, 0, 4), new SimpleVector(4, 0, 4), 1, Paths.ANIMATE_FORWARD));
    assertVector(4, 0, 4, steps.get(steps.size() - 1).location);
    // The last direction follows the last handle (2, 0, 4) to the end point (4, 0, 4), along +x.
    assertVector(1, 0, 0, steps.get(steps.size() - 1).direction);

    Land land = PathfindingTest.land();
    // All four points lie in columns 3 and 4, inside sector 1; a point on the ledge is refused.
    Land.Point a = at(land, 3, 0), b = at(land, 3, 4), c = at(land, 4, 4), d = at(land, 4, 5);
    steps = walk(Paths.curvedSegment(a, b, c, d, 2, Paths.ANIMATE_FORWARD));
    assertAt(d.getLocation(), steps.get(steps.size() - 1));
    try {
      Paths.curvedSegment(a, b, at(land, 1, 1), d, 2, Paths.ANIMATE_FORWARD);
      fail("points of two sectors");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void acceleratedSegment() {
    SimpleVector to = new SimpleVector(0, 0, 4);
    PathIterator accelerated = Paths.acceleratedSegment(EAST, new SimpleVector(), to, Paths.ANIMATE_FORWARD, 0, 2);
    // From rest with acceleration 2, covering 4 takes t where 4 = 2t² / 2, so t = 2; at t = 1 the
    // distance covered is 1.
    assertEquals(2, accelerated.remaining(), 1e-4f);
    assertVector(0, 0, 1, accelerated.next(1).location);
    List<PathPosition> steps = walk(accelerated);
    assertVector(0, 0, 4, steps.get(steps.size() - 1).location);
    assertVector(1, 0, 0, steps.get(steps.size() - 1).direction);
    try {
      // Starting at speed 1 and slowing by 1, the walker stops after 1² / 2 = 0.5, short of 10, so
      // the segment is refused.
      Paths.acceleratedSegment(EAST, new SimpleVector(), new SimpleVector(0, 0, 10), Paths.ANIMATE_FORWARD, 1, -1);
      fail("braking too hard to arrive");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void conditionalSegmentRunsWhileItsConditionHolds() {
    PathPosition waiting = new PathPosition();
    boolean[] open = { true };
    PathIterator wait = Paths.conditionalSegment(waiting, () -> open[0]);
    assertTrue(wait.hasNext());
    // The same waiting position comes back whatever time is passed. The condition is read again on
    // each call, so flipping it ends the segment at once.
    assertSame(waiting, wait.next(10));
    assertEquals(PathIterator.INDEFINITE, wait.remaining(), 0);
    open[0] = false;
    assertFalse(wait.hasNext());
    assertEquals(0, wait.remaining(), 0);
  }

  @Test
  public void mergedAndWrappedPaths() {
    SimpleVector start = new SimpleVector();
    PathIterator merged = Paths.mergePaths(Paths.turnSegment(NORTH, EAST, start, (float) Math.PI),
        Paths.linearSegment(null, start, new SimpleVector(2, 0, 0), 1, Paths.ANIMATE_FORWARD));
    // The quarter turn at pi takes 0.5 and the line of 2 at speed 1 takes 2, making 2.5 in all.
    assertEquals(2.5f, merged.remaining(), 1e-4f);
    // a wrapper that plays its path twice as fast
    PathIterator fast = new Paths.Wrapper(merged) {
      @Override
      public PathPosition next(float time) {
        return super.next(time * 2);
      }
    };
    assertEquals(Paths.ANIMATE_TURN_RIGHT, fast.first().animation);
    // Doubled, 0.5 becomes 1. The first 0.5 finishes the turn, and the other 0.5 moves along the
    // line to (0.5, 0, 0).
    PathPosition position = fast.next(0.5f);
    assertVector(0.5f, 0, 0, position.location);
    assertEquals(Paths.ANIMATE_FORWARD, position.animation);
    List<PathPosition> steps = walk(fast);
    // 1.5 of merged time is left, and each wrapped step of 0.1 uses 0.2, so 7.5 steps' worth
    // becomes eight steps, the last one partial.
    assertEquals(8, steps.size());
    assertVector(2, 0, 0, steps.get(7).location);
  }
}
