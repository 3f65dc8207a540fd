/*
 * Builds a five-by-two elevation grid with a ramp, a ledge, a wall and blocked cells. The tests
 * check the sectors and portals that sectorize derives from it, and the Land built from them. The
 * expected ids and bounds all follow from this layout. Land needs the grid to be sectorized before
 * it is built.
 */
package raft.kilavuz.grid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.threed.jpct.SimpleVector;

import java.util.List;

import org.junit.Test;

import raft.kilavuz.runtime.AStar;
import raft.kilavuz.runtime.Direction;
import raft.kilavuz.runtime.Land;
import raft.kilavuz.runtime.NoPathException;
import raft.kilavuz.runtime.PathContext;

public class GridTest {
  /**
   * NaN marks a blocked cell.
   */
  private static final float N = Float.NaN;

  /**
   * [x][z]: a ramp (x 0..1), a blocked cell, a ledge 1.5 above the ramp, a wall 3 above the
   * ledge (x 3) and a cell beside the wall that the blocked cell splits off.
   */
  static Grid grid() {
    Grid grid = new Grid(new float[][] { { 0, 0 }, { 0.5f, 0.5f }, { N, 2 }, { 5, 5 }, { 5, N } },
                         2f, 1f, new SimpleVector(10, 0, 20));
    grid.sectorize();
    return grid;
  }

  @Test
  public void sectorsAndPortals() {
    Grid grid = grid();
    List<Grid.Sector> sectors = grid.getSectors();
    assertEquals(4, sectors.size());
    // Bounds are in cell units: minimum and maximum x, then y, then z. Half-cell margins put the
    // ramp columns 0 and 1 at -0.5 to 1.5.
    assertArrayEquals(new float[] { -0.5f, 1.5f, 0, 0.5f, -0.5f, 1.5f }, sectors.get(0).getBounds(), 0);
    assertArrayEquals(new float[] { 1.5f, 2.5f, 2, 2, 0.5f, 1.5f }, sectors.get(1).getBounds(), 0);
    assertArrayEquals(new float[] { 2.5f, 3.5f, 5, 5, -0.5f, 1.5f }, sectors.get(2).getBounds(), 0);
    // Column 4 has only its first cell free, so this sector spans z -0.5 to 0.5.
    assertArrayEquals(new float[] { 3.5f, 4.5f, 5, 5, -0.5f, 0.5f }, sectors.get(3).getBounds(), 0);
    float[][] ramp = sectors.get(0).getElevations();
    // Four rows are expected for the two ramp columns: flat at 0 in the first row and at 0.5 in
    // the last.
    assertEquals(4, ramp.length);
    assertArrayEquals(new float[] { 0.5f, 0.5f, 0.5f, 0.5f }, ramp[3], 0);
    assertArrayEquals(new float[] { 0, 0, 0, 0 }, ramp[0], 0);

    List<Grid.Portal> portals = grid.getPortals();
    assertEquals(5, portals.size());
    // The ramp top at 0.5 is 1.5 below the ledge at 2, so going east is a jump. Portal bounds are
    // the from-sector's border cells as x from, x to, z from, z to. The first exit is the cell
    // beyond them, (2, 1).
    assertPortal(portals.get(0), 0, 1, Direction.EAST, Land.ACTION_JUMP, 1, 1, 1, 1);
    assertArrayEquals(new float[] { 2, 1 }, portals.get(0).getFirstExit(), 0);
    assertPortal(portals.get(1), 1, 0, Direction.WEST, Land.ACTION_FALLDOWN, 2, 2, 1, 1);
    // Sectors 2 and 3 are level at 5, so crossing between them needs no action.
    assertPortal(portals.get(2), 2, 3, Direction.EAST, Land.ACTION_NONE, 3, 3, 0, 0);
    assertTrue(portals.get(2).regular);
    // no portal climbs the wall from the ledge to x 3; the way down is a fall
    assertPortal(portals.get(3), 2, 1, Direction.WEST, Land.ACTION_FALLDOWN, 3, 3, 1, 1);
    assertPortal(portals.get(4), 3, 2, Direction.WEST, Land.ACTION_NONE, 4, 4, 0, 0);
  }

  private static void assertPortal(Grid.Portal portal, int from, int to, Direction direction,
                                   short action, float... bounds) {
    assertEquals(from, portal.fromSector.id);
    assertEquals(to, portal.toSector.id);
    assertEquals(direction, portal.direction);
    assertEquals(action, portal.action);
    // A portal is regular exactly when it needs no action.
    assertEquals(action == Land.ACTION_NONE, portal.regular);
    assertArrayEquals(bounds, portal.getBounds(), 0);
  }

  @Test
  public void landFromGrid() throws Exception {
    Land land = new Land(grid());
    // a shared border belongs to the lower id
    assertEquals(0, land.getPoint(13, 0.5f, 22).sector.id);
    assertEquals(1, land.getPoint(13, 2, 22).sector.id);
    // x 30 is cell 10, outside the five columns. At (12, 3, 20) the cell's ground is at 0.5, far
    // below y 3.
    assertNull(land.getPoint(30, 0, 20));
    assertNull(land.getPoint(12, 3, 20));

    // the wall keeps the ledge from x 3
    try {
      // The only way off the ledge is a fall back to the ramp, so sector 3 cannot be reached.
      new AStar().findPath(land.getSector(0), land.getSector(3), new PathContext());
      throw new AssertionError("path over a wall");
    } catch (NoPathException expected) {
    }
  }

  @Test(expected = IllegalStateException.class)
  public void landNeedsASectorizedGrid() {
    Grid grid = new Grid(new float[][] { { 0 } }, 1, 1, new SimpleVector());
    // The grid was never sectorized.
    new Land(grid);
  }
}
