package examples;

import com.threed.jpct.SimpleVector;

import raft.kilavuz.grid.Grid;
import raft.kilavuz.runtime.AStar;
import raft.kilavuz.runtime.Land;
import raft.kilavuz.runtime.PathContext;
import raft.kilavuz.runtime.PathIterator;
import raft.kilavuz.runtime.PathPosition;
import raft.kilavuz.runtime.Paths;
import raft.kilavuz.runtime.PortalPasser;

/**
 * Finds a route over a small map with a ledge and a blocked cell, then walks it on a curved and
 * on a turn-and-walk path.
 */
public class RaftExample {

  public static void main(String[] args) throws Exception {
    // 8 by 6 cells: a ledge one cell high at x 0..2, the ground below it, one blocked cell
    float[][] elevations = new float[8][6];
    for (int x = 0; x < 3; x++)
      java.util.Arrays.fill(elevations[x], 1f);
    elevations[5][2] = Float.NaN;
    Grid grid = new Grid(elevations, 1f, 1f, new SimpleVector(0, 0, 0));
    grid.sectorize();
    Land land = new Land(grid);
    System.out.println(land.getSectors().size() + " sectors, " + land.getPortals().size() + " portals");

    Land.Point start = land.getPoint(new SimpleVector(1, 1, 3));
    Land.Point end = land.getPoint(new SimpleVector(7, 0, 4));
    AStar.Path path = new AStar().findPath(start.sector, end.sector, new PathContext());
    System.out.println("from " + start + " to " + end + " through " + path.transitions);

    PortalPasser printer = (portal, from, to, endDir) -> {
      System.out.println("  portal action " + portal.getAction() + " from " + from + " to " + to);
      return null;
    };
    walk("curved", Paths.curvedPath(start, path, end, new SimpleVector(0, 0, 1), new SimpleVector(1, 0, 0), printer));
    walk("linear", Paths.linearPath(start, path, end, new SimpleVector(0, 0, 1), printer));
  }

  private static void walk(String name, PathIterator path) {
    System.out.println(name + " path, " + path.remaining() + " time units");
    while (path.hasNext()) {
      PathPosition position = path.next(0.1f);
      System.out.println("  " + position.location + " facing " + position.direction + " animation " + position.animation);
    }
  }
}
