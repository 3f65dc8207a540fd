package raft.kilavuz.grid;

import com.threed.jpct.SimpleVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import raft.kilavuz.runtime.Direction;
import raft.kilavuz.runtime.Land;

/**
 * A grid of cell elevations, split by {@link #sectorize()} into rectangular sectors and the
 * portals between them, from which a {@link Land} is built.
 *
 * <p>Cell (x, z) has its centre at coordinate (x, z). A portal leads from a border cell of one
 * sector to the walkable cell across in another sector. With d the neighbour's elevation minus
 * this cell's: |d| &lt; cellHeight is a regular portal ({@link Land#ACTION_NONE});
 * d &lt;= -cellHeight is a drop, an irregular {@link Land#ACTION_FALLDOWN} portal;
 * cellHeight &lt;= d &lt;= 2 * cellHeight is a rise, an irregular {@link Land#ACTION_JUMP}
 * portal; a higher rise is a wall.
 */
public class Grid {
  /** width of a cell in world units. */
  public final float cellWidth;
  /** elevation step in world units that sectors and regular portals stay under. */
  public final float cellHeight;
  /** world y of each cell, [x][z]; NaN marks a blocked cell. */
  private final float[][] elevations;
  /** location in world of the centre of cell (0, 0). */
  private final SimpleVector origin;
  private final List<Sector> sectors = new ArrayList<Sector>();
  private final List<Portal> portals = new ArrayList<Portal>();
  /** sector of each cell, null for a blocked or not yet taken cell. */
  private Sector[][] sectorOf;

  /**
   * @param elevations world y of cell (x, z) at [x][z], Float.NaN for a blocked cell
   * @param origin location in world of the centre of cell (0, 0)
   */
  public Grid(float[][] elevations, float cellWidth, float cellHeight, SimpleVector origin) {
    this.elevations = elevations;
    this.cellWidth = cellWidth;
    this.cellHeight = cellHeight;
    this.origin = new SimpleVector(origin);
  }

  public SimpleVector getOrigin() {
    return new SimpleVector(origin);
  }

  public boolean isSectorized() {
    return sectorOf != null;
  }

  public List<Sector> getSectors() {
    return Collections.unmodifiableList(sectors);
  }

  public List<Portal> getPortals() {
    return Collections.unmodifiableList(portals);
  }

  /**
   * Splits the walkable cells into sectors, greedily in scan order, then links neighbouring
   * sectors with portals.
   */
  public void sectorize() {
    sectorOf = new Sector[elevations.length][elevations.length == 0 ? 0 : elevations[0].length];
    for (int x = 0; x < sectorOf.length; x++) {
      for (int z = 0; z < sectorOf[x].length; z++) {
        if (!free(x, z))
          continue;
        int z1 = z;
        while (free(x, z1 + 1) && close(x, z1 + 1, x, z1))
          z1++;
        int x1 = x;
        while (columnFits(x1 + 1, z, z1))
          x1++;
        Sector sector = new Sector(sectors.size(), x, x1, z, z1);
        sectors.add(sector);
        for (int i = x; i <= x1; i++)
          for (int j = z; j <= z1; j++)
            sectorOf[i][j] = sector;
      }
    }
    for (Sector sector : sectors)
      for (Direction direction : Direction.values())
        addPortals(sector, direction);
  }

  private boolean walkable(int x, int z) {
    return x >= 0 && z >= 0 && x < elevations.length && z < elevations[x].length
        && !Float.isNaN(elevations[x][z]);
  }

  private boolean free(int x, int z) {
    return walkable(x, z) && sectorOf[x][z] == null;
  }

  private boolean close(int x, int z, int x2, int z2) {
    return Math.abs(elevations[x][z] - elevations[x2][z2]) < cellHeight;
  }

  private boolean columnFits(int x, int z0, int z1) {
    for (int z = z0; z <= z1; z++)
      if (!free(x, z) || !close(x, z, x - 1, z) || (z > z0 && !close(x, z, x, z - 1)))
        return false;
    return true;
  }

  /** @return the portal action from a cell to its neighbour, null for a wall */
  private Short actionBetween(int x, int z, int x2, int z2) {
    float d = elevations[x2][z2] - elevations[x][z];
    if (Math.abs(d) < cellHeight)
      return Land.ACTION_NONE;
    if (d <= -cellHeight)
      return Land.ACTION_FALLDOWN;
    return d <= 2 * cellHeight ? Land.ACTION_JUMP : null;
  }

  /**
   * Walks the border cells on one side of a sector; consecutive cells that lead to the same
   * sector with the same action make one portal.
   */
  private void addPortals(Sector sector, Direction direction) {
    boolean alongX = direction.dZ != 0;
    int fixed = direction.dX > 0 ? sector.x1 : direction.dX < 0 ? sector.x0
        : direction.dZ > 0 ? sector.z1 : sector.z0;
    int from = alongX ? sector.x0 : sector.z0;
    int to = alongX ? sector.x1 : sector.z1;
    Portal open = null;
    for (int i = from; i <= to; i++) {
      int x = alongX ? i : fixed, z = alongX ? fixed : i;
      int nx = x + direction.dX, nz = z + direction.dZ;
      Sector other = walkable(nx, nz) ? sectorOf[nx][nz] : null;
      Short action = other == null || other == sector ? null : actionBetween(x, z, nx, nz);
      if (open != null && open.toSector == other && action != null && open.action == action) {
        open.extend(x, z);
        continue;
      }
      open = null;
      if (action != null) {
        open = new Portal(portals.size(), sector, other, direction, action, x, z);
        portals.add(open);
      }
    }
  }

  /**
   * A rectangle of cells, x0..x1 by z0..z1.
   */
  public class Sector {
    public final int id;
    private final int x0, x1, z0, z1;

    private Sector(int id, int x0, int x1, int z0, int z1) {
      this.id = id;
      this.x0 = x0;
      this.x1 = x1;
      this.z0 = z0;
      this.z1 = z1;
    }

    /**
     * @return {minX, maxX, minY, maxY, minZ, maxZ}: the outer edges of the cells, so that
     * neighbouring sectors share a border, and the lowest and highest elevation
     */
    public float[] getBounds() {
      float minY = Float.MAX_VALUE;
      float maxY = -Float.MAX_VALUE;
      for (int x = x0; x <= x1; x++) {
        for (int z = z0; z <= z1; z++) {
          minY = Math.min(minY, elevations[x][z]);
          maxY = Math.max(maxY, elevations[x][z]);
        }
      }
      return new float[] { x0 - 0.5f, x1 + 0.5f, minY, maxY, z0 - 0.5f, z1 + 0.5f };
    }

    /**
     * @return elevations with a margin of one cell that repeats the edge cells: entry [i][j]
     * is the elevation of cell (x0 - 1 + i, z0 - 1 + j) clamped into the sector
     */
    public float[][] getElevations() {
      float[][] result = new float[x1 - x0 + 3][z1 - z0 + 3];
      for (int i = 0; i < result.length; i++)
        for (int j = 0; j < result[i].length; j++)
          result[i][j] = elevations[Math.max(x0, Math.min(x1, x0 - 1 + i))]
                                   [Math.max(z0, Math.min(z1, z0 - 1 + j))];
      return result;
    }
  }

  /**
   * A link from a row of border cells of one sector to the sector across.
   */
  public class Portal {
    public final int id;
    /** false for an action like jumping. */
    public final boolean regular;
    public final short action;
    /** from the from-sector towards the to-sector. */
    public final Direction direction;
    public final Sector fromSector, toSector;
    /** centres of the portal's cells on the from side; one pair is equal. */
    private int minX, maxX, minZ, maxZ;

    private Portal(int id, Sector fromSector, Sector toSector, Direction direction,
                   short action, int x, int z) {
      this.id = id;
      this.fromSector = fromSector;
      this.toSector = toSector;
      this.direction = direction;
      this.action = action;
      this.regular = action == Land.ACTION_NONE;
      this.minX = this.maxX = x;
      this.minZ = this.maxZ = z;
    }

    private void extend(int x, int z) {
      maxX = x;
      maxZ = z;
    }

    /** @return {minX, maxX, minZ, maxZ} */
    public float[] getBounds() {
      return new float[] { minX, maxX, minZ, maxZ };
    }

    /** @return {x, z} of the cell across from the portal's middle */
    public float[] getFirstExit() {
      return new float[] { (minX + maxX) / 2 + direction.dX, (minZ + maxZ) / 2 + direction.dZ };
    }

    public Direction getExitDirection() {
      return direction;
    }

    /** @return null: a grid gives no explicit cost; Land.Portal.setExplicitCost sets one */
    public Float getExplicitCost() {
      return null;
    }
  }
}
