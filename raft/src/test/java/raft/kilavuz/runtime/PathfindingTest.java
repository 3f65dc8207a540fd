/*
 * Runs pathfinding the way a game joins it. An elevation grid is sectorized into a Land, AStar
 * finds a chain of Land portals between the sectors of two points, and Paths turns the start
 * point, AStar path and end point into a PathIterator stepped by time. land, at, walk and assertAt
 * are reused by SegmentsTest. Each test builds a fresh Land, because several of them change portal
 * state or penalties.
 */
package raft.kilavuz.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.threed.jpct.SimpleVector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import raft.karga.core.Spatial;
import raft.kilavuz.grid.Grid;

/**
 * Pathfinding as a game joins it: Grid, sectorize, Land, AStar, then a path iterator.
 */
public class PathfindingTest {

  /**
   * 8 by 6 cells of width 2 from (100, 0, 50): a ledge 1 high at x 0..2, z 0..3, that ramps down
   * at z 4..5; the ground at x 3..7 with cell (5, 2) blocked. Sectors: 0 the ledge, 1 x 3..4,
   * 2 x 5..7 z 0..1, 3 x 5..7 z 3..5, 4 x 6..7 z 2.
   */
  static Land land() {
    float[][] elevations = new float[8][6];
    for (int x = 0; x < 3; x++)
      elevations[x] = new float[] { 1, 1, 1, 1, 0.5f, 0 };
    elevations[5][2] = Float.NaN;
    Grid grid = new Grid(elevations, 2, 1, new SimpleVector(100, 0, 50));
    grid.sectorize();
    return new Land(grid);
  }

  /** World location of a cell's centre on the ground. */
  static Land.Point at(Land land, int x, int z) {
    // Cells are 2 wide from (100, 0, 50). Columns below 3 are asked for at height 1, the top of
    // the ledge, and the others at ground level.
    return land.getPoint(100 + 2 * x, x < 3 ? 1 : 0, 50 + 2 * z);
  }

  static AStar.Path path(Land.Point from, Land.Point to, PathContext context) throws NoPathException {
    return new AStar().findPath(from.sector, to.sector, context);
  }

  /** Steps the path to its end; returns the positions, copied. */
  static List<PathPosition> walk(PathIterator path) {
    List<PathPosition> positions = new ArrayList<PathPosition>();
    // The cap of 10000 steps stops a path that never ends; the assertion after the loop then fails
    // instead of the loop running on.
    for (int i = 0; i < 10000 && path.hasNext(); i++)
      positions.add(path.next(0.1f).clone());
    assertFalse(path.hasNext());
    return positions;
  }

  static void assertAt(SimpleVector expected, PathPosition position) {
    assertEquals(position.toString(), 0, expected.calcSub(position.location).length(), 1e-3f);
  }

  @Test
  public void landGivesPointsAndPortalCosts() {
    Land land = land();
    assertEquals(5, land.getSectors().size());
    // (103, 0.75, 59) is (1.5, 4.5) in cells. That is halfway along ramp row 4, whose height of
    // 0.5 falls to 0 at row 5, which gives 0.25.
    Land.Point point = land.getPoint(new SimpleVector(103, 0.75f, 59));
    assertEquals(0, point.sector.id);
    assertEquals(1.5f, point.x, 0);
    assertEquals(4.5f, point.z, 0);
    assertEquals(0.25f, point.sector.getElevationAt(1.5f, 4.5f), 1e-6f);
    assertEquals(0.25f, land.getLocation(point).y, 1e-6f);

    Land.Portal portal = land.getSector(1).getPortals().get(0);
    // An explicit cost of 7 wins even with PathContext(100), and a disabled portal costs -1. Once
    // the explicit cost is cleared, PathContext(100) also gives -1 for this portal, just as
    // PathContext(4) shuts out routes in unreachableGoals.
    float cost = portal.getCost(new PathContext());
    assertTrue(cost > 0);
    portal.setExplicitCost(7f);
    assertEquals(7f, portal.getCost(new PathContext(100)), 0);
    portal.setEnabled(false);
    assertEquals(-1, portal.getCost(new PathContext()), 0);
    portal.setEnabled(true);
    portal.setExplicitCost(null);
    assertEquals(-1, portal.getCost(new PathContext(100)), 0);

    Land.Portal jump = land.getSector(1).getPortals().stream()
        .filter(p -> p.action == Land.ACTION_JUMP).findFirst().get();
    // A null context is accepted. A penalty of 5 on jumps is added to the jump's cost and leaves
    // the other portal's cost unchanged.
    float jumpCost = jump.getCost(null);
    land.setPenalties(Collections.singletonMap(Land.ACTION_JUMP, 5f));
    assertEquals(jumpCost + 5, jump.getCost(null), 1e-5f);
    assertEquals(cost, portal.getCost(null), 0);
  }

  @Test
  public void aStarFindsASectorPathOfLandPortals() throws Exception {
    Land land = land();
    Land.Point start = at(land, 1, 1), end = at(land, 7, 4);
    AStar.Path path = path(start, end, new PathContext());
    assertSame(start.sector, path.startNode);
    AStar.Node node = start.sector;
    // Each transition starts where the previous one ended and is one of the Land's portals, so the
    // chain runs from the start sector to the end sector.
    for (AStar.Transition transition : path.transitions) {
      assertSame(node, transition.fromNode());
      assertTrue(land.getPortals().contains(transition));
      node = transition.toNode();
    }
    assertSame(end.sector, node);
    // Leaving the ledge by its side is a fall.
    assertEquals(Land.ACTION_FALLDOWN, ((Land.Portal) path.transitions.get(0)).action);
  }

  /** A node on a line whose goal test accepts any node at the same x. */
  static class Spot extends AStar.Node {
    final int x;
    final List<AStar.Transition> out = new ArrayList<AStar.Transition>();
    Spot(int x) { this.x = x; }
    public List<AStar.Transition> getTransitions() { return out; }
    /**
     * The estimate is the distance along the line, so here it does not exceed the real cost of 3.
     */
    public float getCostEstimate(AStar.Node goal, PathContext context) { return Math.abs(((Spot) goal).x - x); }
    public boolean isSameWithGoal(AStar.Node goal) { return ((Spot) goal).x == x; }
  }

  @Test
  public void aGoalMatchedByAnotherNodeGivesTheReachedCost() throws Exception {
    final Spot from = new Spot(0), to = new Spot(3);
    from.out.add(new AStar.Transition() {
      public AStar.Node fromNode() { return from; }
      public AStar.Node toNode() { return to; }
      public float getCost(PathContext context) { return 3; }
    });
    // The goal is a new Spot at x 3, not the node the transition reaches. isSameWithGoal matches
    // by x, so the search stops at that node and reports the cost 3 of reaching it.
    AStar.Path path = new AStar().findPath(from, new Spot(3), new PathContext());
    assertEquals(1, path.transitions.size());
    assertEquals(3f, path.cost, 0);
  }

  @Test
  public void unreachableGoals() throws Exception {
    Land land = land();
    Land.Point ledge = at(land, 1, 1), ground = at(land, 7, 4);
    // With every portal out of the start sector disabled, no path leaves it.
    for (Land.Portal portal : land.getSector(0).getPortals())
      portal.setEnabled(false);
    assertNoPath(ledge, ground, new PathContext());
    for (Land.Portal portal : land.getSector(0).getPortals())
      portal.setEnabled(true);
    // the regular portals to sector 3 are 3 cells long at the most
    assertNotNull(path(ledge, ground, new PathContext(3)));
    // A context of 4 is one more than that limit, so no route is left.
    assertNoPath(ledge, ground, new PathContext(4));
  }

  private static void assertNoPath(Land.Point from, Land.Point to, PathContext context) {
    try {
      path(from, to, context);
      fail("a path");
    } catch (NoPathException expected) {
    }
  }

  @Test
  public void penaltiesChangeThePortalTaken() throws Exception {
    Land land = land();
    Land.Point ledge = at(land, 1, 1), ground = at(land, 4, 1);
    // By default the path leaves the ledge with a fall; a penalty of 10 on falls makes the ramp
    // the cheaper way.
    assertEquals(Land.ACTION_FALLDOWN, ((Land.Portal) path(ledge, ground, new PathContext()).transitions.get(0)).action);
    land.setPenalties(Collections.singletonMap(Land.ACTION_FALLDOWN, 10f));
    AStar.Path ramp = path(ledge, ground, new PathContext());
    assertEquals(Land.ACTION_NONE, ((Land.Portal) ramp.transitions.get(0)).action);
    // A step between ground and ledge height must lie beyond z 56, the centre of the last flat
    // ledge row; that is, it must be on the ramp.
    List<PathPosition> steps = walk(Paths.linearPath(ledge, ramp, ground, new SimpleVector(0, 0, 1), null));
    assertAt(ground.getLocation(), steps.get(steps.size() - 1));
    // down the ramp, not over the edge
    for (PathPosition step : steps)
      assertTrue(step.toString(), step.location.z > 56 || step.location.y < 0.01f || step.location.y > 0.99f);
  }

  @Test
  public void linearPathTurnsThenWalksToTheEnd() throws Exception {
    Land land = land();
    Land.Point start = at(land, 1, 1), end = at(land, 7, 4);
    AStar.Path path = path(start, end, new PathContext());
    // Facing along -z at the start, the walker first turns left before walking, and the first step
    // is still at the start point.
    List<PathPosition> steps = walk(Paths.linearPath(start, path, end, new SimpleVector(0, 0, -1), null));
    Set<Short> animations = new HashSet<Short>();
    for (PathPosition step : steps)
      animations.add(step.animation);
    assertTrue(animations.toString(), animations.containsAll(Arrays.asList(
        Paths.ANIMATE_TURN_LEFT, Paths.ANIMATE_FORWARD)));
    assertEquals(Paths.ANIMATE_TURN_LEFT, steps.get(0).animation);
    assertAt(start.getLocation(), steps.get(0));
    assertAt(end.getLocation(), steps.get(steps.size() - 1));
  }

  @Test
  public void curvedPathEndsAtTheEnd() throws Exception {
    Land land = land();
    Land.Point start = at(land, 1, 1), end = at(land, 7, 4);
    AStar.Path path = path(start, end, new PathContext());
    PathIterator curved = Paths.curvedPath(start, path, end, new SimpleVector(0, 0, 1), new SimpleVector(1, 0, 0), null);
    // remaining gives the total time, so walking in steps of 0.1 should take about time / 0.1
    // steps, within one step.
    float time = curved.remaining();
    List<PathPosition> steps = walk(curved);
    assertEquals(time, steps.size() * 0.1f, 0.11f);
    PathPosition last = steps.get(steps.size() - 1);
    assertAt(end.getLocation(), last);
    // The final direction follows the end direction given, (1, 0, 0).
    assertEquals(1, last.direction.x, 1e-3f);

    List<Spatial.BezierCurve> curves = Paths.getBeziers(start, path, end, new SimpleVector(0, 0, 1), new SimpleVector(1, 0, 0));
    // The curves are in cell units. The first one starts at cell (1, 1) with the start direction
    // (0, 0, 1) as its tangent, and the last one ends at cell (7, 4).
    assertEquals(1, curves.get(0).pointAt(0).x, 1e-4f);
    assertEquals(1, curves.get(0).pointAt(0).z, 1e-4f);
    assertEquals(1, curves.get(0).tangentAt(0).z, 1e-4f);
    SimpleVector curveEnd = curves.get(curves.size() - 1).pointAt(1);
    assertEquals(7, curveEnd.x, 1e-4f);
    assertEquals(4, curveEnd.z, 1e-4f);

    List<Land.Point> points = Paths.pathPoints(start, path, end, Paths.PORTAL_EXITS_DONT_CREATE);
    // Both lists start and end at the given points, and the second point carries the fall's
    // action. Only PORTAL_EXITS_CREATE adds portal exit points, which makes that list longer.
    List<Land.Point> withExits = Paths.pathPoints(start, path, end, Paths.PORTAL_EXITS_CREATE);
    assertEquals(start, points.get(0));
    assertEquals(end, points.get(points.size() - 1));
    assertEquals(Land.ACTION_FALLDOWN, points.get(1).getAction());
    assertFalse(points.stream().anyMatch(Land.Point::isPortalExit));
    assertTrue(withExits.stream().anyMatch(Land.Point::isPortalExit));
    assertTrue(withExits.size() > points.size());
  }

  @Test
  public void portalPassersGetTheActionPortals() throws Exception {
    Land land = land();
    Land.Point ground = at(land, 3, 1), ledge = at(land, 1, 2);
    AStar.Path up = path(ground, ledge, new PathContext());
    List<Land.Portal> handed = new ArrayList<Land.Portal>();
    // The jumper reuses the fall animation as a marker. A step tagged with it at a height between
    // 0.2 and 0.8 shows that the jumper's segment carried the walker up the jump.
    PortalPasser jumper = (portal, from, to, endDir) -> {
      handed.add(portal);
      return Paths.linearSegment(endDir, from, to, 1, Paths.ANIMATE_FALLDOWN);
    };
    List<PathPosition> steps = walk(Paths.linearPath(ground, up, ledge, new SimpleVector(0, 0, 1), jumper));
    // The passer is handed exactly the path's first transition, the jump.
    assertEquals(Arrays.asList(up.transitions.get(0)), handed);
    assertEquals(Land.ACTION_JUMP, handed.get(0).action);
    assertTrue(steps.stream().anyMatch(step -> step.animation == Paths.ANIMATE_FALLDOWN && step.location.y > 0.2f && step.location.y < 0.8f));
    assertAt(ledge.getLocation(), steps.get(steps.size() - 1));

    // a passer that returns null, or none, gets the direct move
    handed.clear();
    PortalPasser watcher = (portal, from, to, endDir) -> {
      handed.add(portal);
      return null;
    };
    // curvedPath accepts null start and end directions.
    steps = walk(Paths.curvedPath(ground, up, ledge, null, null, watcher));
    assertEquals(1, handed.size());
    assertAt(ledge.getLocation(), steps.get(steps.size() - 1));
    // from the cell at the portal's middle down to the cell it lands on
    Land.Point landing = at(land, 3, 1);
    AStar.Path across = path(at(land, 2, 1), landing, new PathContext());
    steps = walk(Paths.linearPath(at(land, 2, 1), across, landing, new SimpleVector(0, 0, 1), null));
    assertAt(landing.getLocation(), steps.get(steps.size() - 1));
  }

  @Test
  public void savedLandFindsTheSamePath() throws Exception {
    Land land = land();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    land.saveToStream(out);
    // The loaded Land must give the same origin, the same portal sequence as text and the same
    // cost, and its points must still walk to the end.
    Land loaded = Land.loadFromStream(new ByteArrayInputStream(out.toByteArray()));
    assertEquals(land.getOrigin().toString(), loaded.getOrigin().toString());
    AStar.Path path = path(at(land, 1, 1), at(land, 7, 4), new PathContext());
    Land.Point start = at(loaded, 1, 1), end = at(loaded, 7, 4);
    AStar.Path again = path(start, end, new PathContext());
    assertEquals(path.transitions.toString(), again.transitions.toString());
    assertEquals(path.cost, again.cost, 0);
    List<PathPosition> steps = walk(Paths.curvedPath(start, again, end, null, null, null));
    assertAt(end.getLocation(), steps.get(steps.size() - 1));
  }

  @Test(expected = LicenseException.class)
  public void everyLicenseIsRefused() throws LicenseException {
    // A single key=value line is expected to raise LicenseException.
    LicenseManager.loadLicense(new ByteArrayInputStream("key=value".getBytes()));
  }
}
