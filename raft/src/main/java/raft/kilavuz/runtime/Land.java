package raft.kilavuz.runtime;

import com.threed.jpct.SimpleVector;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import raft.karga.core.Util;
import raft.kilavuz.grid.Grid;

/**
 * A Land is basically a transformation of a sectorized {@link Grid} into
 * sectors and portals which can be used by a pathfinding algorithm.
 */
public class Land implements Serializable {
  private static final long serialVersionUID = 1L;
  private static final boolean DEBUG = false;

  /**
   * The level of elevation difference under which it is considered
   * that all blocks of a sector are on the same elevation. <br>
   * This value is multiplied by {@link #cellHeight} of the grid.
   */
  public static float SAME_ELEVATION_LIMIT = 0.05f;
  /** Default terrain type. */
  public static final short DEFAULT_TERRAIN = 1;
  
  public static final short ACTION_NONE = -1;
  /** A portal action which means jumping.
   */
  public static final short ACTION_JUMP = 1;
  /** @see #ACTION_JUMP */
  public static final short ACTION_FALLDOWN = 2;

  /**
   * The choice pattern prints NONE for ACTION_NONE (-1) and the number otherwise.
   */
  private static final String POINT_FORMAT =
    "Point ({0,number,0.00}, {1,number,0.00}) @ sector {2}, " +
    "action {3,choice,-1#NONE|-1<{3}}, pIndex {4}";
  private static final String SECTOR_FORMAT = "Sector {0}";
  private static final String PORTAL_FORMAT = "Portal {0} to {1}";
  
  /** all coordinates are relative to this width of a cell. */
  public final float cellWidth;
  /** all coordinates are relative to this height of a cell. */
  public final float cellHeight;
  /** location in world of the element at (0, 0) in grid coordinates. */
  private transient Vector3 origin;
  /** because {@link #origin} is not serializable. */
  private final float[] originF;
  /** @see #setUserObject(Object) */
  private Object userObject = null;
  /**
   * TreeMap keeps ascending id order, which fixes which sector getPoint returns when bounds
   * overlap.
   */
  private final Map<Integer, Sector> sectors = new TreeMap<Integer, Sector>();
  private final Map<Integer, Portal> portals = new TreeMap<Integer, Portal>();
  private final Map<Short, Float> penalties = new TreeMap<Short, Float>();

  /**
   * Selects the low end of a portal when setting its end line.
   */
  private static final boolean LOW_END = true;
  /** @see #LOW_END */
  private static final boolean HIGH_END = !LOW_END;
  /** used for floating point number comparisons. */
  private static final float TOLERANCE = 0.01f;
  /** result parameter of {@link #intersectSegments(float, float, float, float, float, float, float, float)}
   * . Reused every time to avoid unnecessary object creation. */
  private static final float[] INTERSECTION = new float[2];
  /** line segment set by the line setters of the portals */
  private static final float[] PORTAL_LINE = new float[4];
  /** temporary parameter used in {@link #intersectSegments(float, float, float, float, float, float, float, float)} */
  private static final float[] LINE_1 = new float[3];
  /** temporary parameter used in {@link #intersectSegments(float, float, float, float, float, float, float, float)} */
  private static final float[] LINE_2 = new float[3];

  /**
   * A flag which guards against using a Land instance
   * several times at once.
   */
  private transient boolean inUse = false;
  
  /**
   * Creates a sectorized Land from given grid.
   * @throws IllegalStateException if the grid is not sectorized. See
   * {@link Grid#isSectorized()}.
   */
  public Land(Grid grid) {
    if (!grid.isSectorized())
      throw new IllegalStateException("no sector information in grid");
    this.cellWidth = grid.cellWidth;
    this.cellHeight = grid.cellHeight;
    // origin is transient, so originF keeps a serializable copy that readObject uses to rebuild
    // it.
    this.origin = new Vector3(grid.getOrigin());
    this.originF = origin.toArray();

    // first pass. copy the sectors to Land data
    for (Grid.Sector sector : grid.getSectors()) {
      float[] bounds = sector.getBounds();
      Sector ms = new Sector(sector.id, bounds[0], bounds[1], bounds[2],
                             bounds[3], bounds[4], bounds[5],
                             sector.getElevations());
      // put returns the previous sector on a duplicate id. With assertions on this fails;
      // otherwise the later sector replaces the earlier one.
      if (sectors.put(ms.id, ms) != null)
        assert false;
    }
    // second pass. copy data from Grid.Portals to Land.Portals
    for (Grid.Portal portal : grid.getPortals()) {
      float[] bounds = portal.getBounds();
      float[] firstExit = portal.getFirstExit();
      // A grid portal whose sector was not copied gives null here, and the Portal constructor then
      // throws NullPointerException.
      Sector fromSector = sectors.get(portal.fromSector.id);
      Sector toSector = sectors.get(portal.toSector.id);
      Portal myPortal = new Portal(portal.id, portal.regular,
                                   bounds[0], bounds[1], bounds[2], bounds[3],
                                   fromSector, toSector, portal.direction,
                                   portal.action,
                                   portal.getExitDirection(),
                                   firstExit[0], firstExit[1]);
      // The constructor computes the cost while penalties is still empty, so a new portal carries
      // no penalty until setPenalties is called.
      myPortal.setExplicitCost(portal.getExplicitCost());
      // Only the from-sector lists the portal. Arriving portals are found by scanning all portals
      // in getArrivingPortals.
      fromSector.portals.add(myPortal);
      // Same duplicate rule as for sectors.
      if (portals.put(myPortal.id, myPortal) != null)
        assert false;
    }
  }

  /** @throws IllegalStateException if the Land is already in use */
  synchronized void acquire() {
    // Not reentrant: a second acquire before release throws, even from the same thread. release
    // never checks.
    if (inUse)
      throw new IllegalStateException("already in use");
    this.inUse = true;
  }

  synchronized void release() {
    this.inUse = false;
  }

  /**
   * @return a point in the first sector which contains the location, null if no such sector.
   */
  public Point getPoint(SimpleVector loc3d) {
    return getPoint(loc3d.x, loc3d.y, loc3d.z);
  }

  public Point getPoint(float locX, float locY, float locZ) {
    // x and z become cell units relative to the origin. y stays in world units because sector minY
    // and maxY are compared raw. For example, origin.x 10, cellWidth 2 and locX 15 give x = 2.5.
    float x = (locX - this.origin.x) / cellWidth;
    float y = locY;
    float z = (locZ - this.origin.z) / cellWidth;
    // Sectors are tried in ascending id order. Shared borders match both neighbors within
    // TOLERANCE, so the lower id wins.
    loop:
      for (Sector sec : sectors.values()) {
        if (!sec.containsXYZ(x, y, z))
          continue loop;
        return new Point(x, z, sec);
      }
    return null;
  }

  public Vector3 getOrigin() {
    // Returns a copy, so callers cannot move this Land's origin.
    return new Vector3(this.origin);
  }

  /**
   * Converts from grid coordinates to world coordinates.
   */
  public Vector3 getLocation(Point point) {
    Vector3 location = new Vector3(point.x, 0, point.z);
    location.scalarMul(this.cellWidth);
    location.add(this.origin);
    // Elevation replaces y outright, so origin.y never affects the result.
    location.y = point.sector.getElevationAt(point.x, point.z);
    return location;
  }

  public Sector getSector(int id) { return sectors.get(id); }

  public Collection<Sector> getSectors() {
    // Read-only view that stays backed by the live map.
    return Collections.unmodifiableCollection(sectors.values());
  }

  public Portal getPortal(int id) { return portals.get(id); }

  public Collection<Portal> getPortals() {
    return Collections.unmodifiableCollection(portals.values());
  }

  /** Application-specific purpose. */
  public void setUserObject(Object userObject) {
    this.userObject = userObject;
  }

  /** Application-specific purpose. */
  public Object getUserObject() { return userObject; }

  /**
   * Sets the map to be used to assign additional costs to portal actions.
   * @param penalties a map from an action (described in {@link Grid}) to
   * a penalty number to be added to costs of the portals with that type
   * of action. Portals belonging to this Land instance are updated and
   * recalculate their costs.
   */
  public void setPenalties(Map<Short, Float> penalties) {
    boolean update = false;
    // null clears the penalties and recomputes only if there were any. A non-null map, even an
    // empty one, always triggers a recompute. Explicit costs stay in effect either way.
    if (penalties == null) {
      if (!this.penalties.isEmpty()) {
        this.penalties.clear();
        update = true;
      }
    }
    else {
      this.penalties.clear();
      this.penalties.putAll(penalties);
      update = true;
    }
    if (update)
      for (Portal portal : portals.values())
        portal.computeCost();
  }

  /**
   * Serializes this Land to the stream.
   */
  public void saveToStream(OutputStream out) throws IOException {
    Util.ResourceLoader.writeObject(out, this, true);
  }

  /**
   * Deserializes a Land from the stream.
   */
  public static Land loadFromStream(InputStream in) throws IOException, ClassNotFoundException {
    return Util.ResourceLoader.readObject(in);
  }

  private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
    // defaultReadObject must run first so originF is filled before origin is rebuilt from it.
    in.defaultReadObject();
    this.origin = new Vector3(originF);
  }

  /**
   * Static intersection computation to liberate GC. optimization.
   * @return points of intersection, null if not intersecting
   */
  private static float[] intersectSegments(float x1, float z1,
                                           float x2, float z2,
                                           float x3, float z3,
                                           float x4, float z4) {
    return intersectSegments(x1, z1, x2, z2, x3, z3, x4, z4, TOLERANCE);
  }

  /**
   * Static intersection computation to liberate GC. optimization.
   * @param tolerance may be a negative number.
   * @return points of intersection, null if not intersecting
   */
  private static float[] intersectSegments(float x1, float z1,
                                           float x2, float z2,
                                           float x3, float z3,
                                           float x4, float z4,
                                           float tolerance) {
    computeLine(LINE_1, x1, z1, x2, z2);
    computeLine(LINE_2, x3, z3, x4, z4);
    // INTERSECTION is shared by every Land instance. A returned array stays valid only until the
    // next intersectSegments call.
    if (intersectLines(INTERSECTION, LINE_1, LINE_2) == null)
      return null;
    // check if new point is in boxes
    if (!withinBox(INTERSECTION[0], INTERSECTION[1],
                  x1, z1, x2, z2, tolerance))
      return null;
    if (!withinBox(INTERSECTION[0], INTERSECTION[1],
                  x3, z3, x4, z4, tolerance))
      return null;
    return INTERSECTION;
  }

  /**
   * @return an array containing the parameters in the line equation
   * A*x + B*y + C = 0 in constant positions. index 0 has A, 1 has B etc.
   */
  private static float[] computeLine(float[] array,
                                     float x1, float z1, float x2, float z2) {
    // A vertical line cannot take slope form, so it becomes 1*x + 0*z - x1 = 0. Other lines become
    // m*x - z + n = 0. The test is exact equality, so a nearly vertical segment gets a very large
    // m.
    if (x1 == x2) {
      array[0] = 1f;
      array[1] = 0f;
      array[2] = -x1;
    } else {
      float m = (z2 - z1) / (x2 - x1);
      float n = z1 - m * x1;
      array[0] = m;
      array[1] = -1;
      array[2] = n;
    }
    return array;
  }

  /**
   * param takes the equations
   * line1.A * x + line1.B * y + line1.C = 0
   * line2.A * x + line2.B * y + line2.C = 0
   * @return intersection points, null if not intersecting
   */
  private static float[] intersectLines(float[] intersectionPoints,
                                        float[] line1, float[] line2) {
    // Cramer's rule. For example, x = 2 is (1, 0, -2) and z = 3 is (0, -1, 3). Then det = -1, x =
    // (0*3 - (-1)(-2)) / -1 = 2 and z = (0*(-2) - 1*3) / -1 = 3.
    float det = line1[0] * line2[1] - line1[1] * line2[0];
    // Parallel lines give null, including collinear segments that overlap.
    if (det == 0)
      return null;
    intersectionPoints[0] = (line1[1] * line2[2] - line2[1] * line1[2]) / det;
    intersectionPoints[1] = (line2[0] * line1[2] - line1[0] * line2[2]) / det;
    return intersectionPoints;
  }

  private static boolean withinBox(float x, float y,
                                   float x1, float y1,
                                   float x2, float y2, float tolerance) {
    // Both points already lie on both lines, so being inside both bounding boxes means being on
    // both segments. A positive tolerance widens the box and a negative one shrinks it.
    return (x >= Math.min(x1, x2) - tolerance &&
            x <= Math.max(x1, x2) + tolerance &&
            y >= Math.min(y1, y2) - tolerance &&
            y <= Math.max(y1, y2) + tolerance);
  }


  //----------Inner classes---------------------------------------------------             

  /**
   * A transition between two sectors available for the pathfinder.
   * Created by Land instances internally.
   */
  public class Portal implements Serializable, AStar.Transition {
    private static final long serialVersionUID = 1L;
    public static final boolean ENABLED = true;
    public static final boolean DISABLED = !ENABLED;

    public final int id;
    /**
     * If this portal is a regular portal, or an irregular action like jumping.
     */
    public final boolean regular;
    /**
     * If the portal is located along the x-axis or z-axis. Equals
     * minZ == maxZ.
     */
    final boolean horizontal;
    public final Direction direction;
    public final short action;
    /** I am between these sectors */
    final Sector fromSector, toSector;
    /** if false, this portal behaves like it doesn't exist: will not be
     * considered by searches. */
    private boolean enabled = ENABLED;

    /** boundaries of the portal; one of the (min, max) pairs is equal. */
    private final float minX, maxX, minZ, maxZ;
    /** maximum number of columns (each represented by 1 point) you can pass to go from one side to the other. */
    private final float length;
    /** calculated by computeCost(). */
    private float cost;
    /** for irregular portals. */
    final Direction exitDirection;
    /** exit point of irregular portals. */
    final float firstExitX, firstExitZ;
    /** @see #setUserObject(Object) */
    private Object userObject = null;
    /** @see #setExplicitCost(Float) */
    private Float explicitCost = null;

    private Portal(int id, boolean regular,
                   float minX, float maxX, float minZ, float maxZ,
                   Sector fromSector, Sector toSector,
                   Direction fromSectorToSide, short action,
                   Direction exitDirection, float firstExitX, float firstExitZ) {
      if (fromSector == null || toSector == null)
        throw new NullPointerException();
      // A portal must be a single row or column of cells.
      if (!(minX == maxX || minZ == maxZ))
        throw new IllegalArgumentException("portal not in a line");

      this.id = id;
      this.regular = regular;
      this.fromSector = fromSector;
      this.toSector = toSector;
      this.direction = fromSectorToSide;
      this.action = action;
      this.horizontal = minZ == maxZ;
      this.minX = minX;
      this.maxX = maxX;
      this.minZ = minZ;
      this.maxZ = maxZ;
      // Cell count including both ends. For example, minX 3, maxX 7 and minZ == maxZ give a length
      // of 5.
      this.length = (maxX - minX) + (maxZ - minZ) + 1;
      this.exitDirection = exitDirection;
      this.firstExitX = firstExitX;
      this.firstExitZ = firstExitZ;

      this.computeCost();

      assert (minX <= maxX) && (minZ <= maxZ);
      assert !(minX != maxX && minZ != maxZ);
      // Irregular portals must carry an action.
      assert regular || action != ACTION_NONE;
    }

    private void computeCost() {
      // compute dX, dZ
      float fromX = (fromSector.maxX + fromSector.minX) / 2f;
      float fromZ = (fromSector.maxZ + fromSector.minZ) / 2f;
      float toX = (toSector.maxX + toSector.minX) / 2f;
      float toZ = (toSector.maxZ + toSector.minZ) / 2f;
      float dX = fromX - toX;
      float dZ = fromZ - toZ;
      // compute height diff
      float fromHeight = (fromSector.maxY + fromSector.minY) / 2f;
      float toHeight = (toSector.maxY + toSector.minY) / 2f;
      float dY = fromHeight - toHeight;
      dY /= cellWidth; // to make it compatible with dX, dZ

      // Straight-line distance between the sector centers. For example, centers 4 cells apart
      // along x, 3 along z and level give a cost of 5.
      this.cost = (float) Math.sqrt(dX * dX + dY * dY + dZ * dZ);
      // add additional penalty
      Float penalty = Land.this.penalties.get(this.action);
      if (penalty != null)
        this.cost += penalty;
    }

    public short getAction() { return this.action; }
    /**
     * @see #isEnabled()
     */
    public void setEnabled(boolean enabled) {
      this.enabled = enabled;
    }
    /**
     * @see #setEnabled(boolean)
     */
    public boolean isEnabled() { return this.enabled; }
    public Sector fromNode() { return this.fromSector; }
    /**{@inheritDoc} */
    public Sector toNode() { return this.toSector; }
    /**
     * A PathContext is needed to determine if it might be
     * possible to move through a regular portal whose width is known too.
     */
    public float getCost(PathContext context) {
      if (!this.enabled)
        return INFINITE_COST;
      // An explicit cost is checked before the unit-size test, so setting one lets units of any
      // size through a narrow regular portal. A disabled portal still returns INFINITE_COST.
      if (this.explicitCost != null)
        return this.explicitCost;
      if (this.regular && context != null) {
        // length is a count of cells, so a unit needs unitSize no larger than that count.
        // Irregular portals never take this test.
        if (context.unitSize > this.length) {
          return INFINITE_COST;
        }
      }
      return this.cost;
    }
    public void setUserObject(Object userObject) { this.userObject = userObject; }
    public Object getUserObject() { return this.userObject; }
    boolean coversPoint(float x, float z) {
      // Accepts half a cell beyond each end, since bounds are cell centers.
      return (this.minX - 0.5f <= x &&
              this.maxX + 0.5f >= x &&
              this.minZ - 0.5f <= z &&
              this.maxZ + 0.5f >= z);
    }
    public Land getLand() { return Land.this; }

    /**
     * Projects a point in the from-sector to the other end of the portal.
     * The exit point would be in the to-sector.
     * @param distance to source node/Point.
     *  If distance is larger than half length of sector, it is considered
     *  to be the same as half length.
     */
    Point projectToExit(Point pointInSector, float distance) {
      float sourceX, sourceZ;
      if (this.regular) {
        // A regular portal keeps the coordinate that runs along the portal line. The other
        // coordinate is fixed to the portal line itself.
        sourceX = this.direction.horizontal ? this.minX : pointInSector.x;
        sourceZ = this.direction.horizontal ? pointInSector.z : this.minZ;
        if (!coversPoint(sourceX, sourceZ))
          throw new IllegalArgumentException("projection not in this portal: " + sourceX + ", " + sourceZ);
        float _distance = distance; // unchanged
        Sector distantSector = this.toSector;
        // The distance is clamped to [0, half the to-sector extent]. For example, an extent of 6
        // and a distance of 5 step sourceX + dX * 3.5. The extra 0.5 crosses out of the portal
        // cell.
        float w = distantSector.extentAlong(this.direction) / 2;
        if (_distance > w)
          _distance = w;
        if (_distance < 0)
          _distance = 0;
        float destX = sourceX + this.direction.dX * (0.5f + _distance);
        float destZ = sourceZ + this.direction.dZ * (0.5f + _distance);
        return new Point(destX, destZ, toSector);
      } else { // irregular, like jumping etc
        // Irregular portals, such as jumps, always land on the stored first exit point whatever
        // the input point.
        return new Point(this.firstExitX, this.firstExitZ, toSector);
      }
    }

    public Point getCenter() {
      return new Point((this.minX + this.maxX) / 2, (this.minZ + this.maxZ) / 2,
                       this.fromSector);
    }

    /**
     * Transition cost of this portal is normally computed automatically,
     * but can be overridden by explicitly setting it.
     * @param explicitCost if set, the calculated cost is ignored. Set null
     *        to reset.
     */
    public void setExplicitCost(Float explicitCost) {
      this.explicitCost = explicitCost;
    }

    public Float getExplicitCost() { return this.explicitCost; }

    @Override
    public String toString() {
      return MessageFormat.format(PORTAL_FORMAT, fromSector.id, toSector.id);
    }

    /**
     * @return true if the segment crosses the portal (with given tolerance to
     * the boundaries of the portal).
     * Use only on regular portal instances!
     */
    boolean crosses(float x1, float z1, float x2, float z2, float distance) {
      return clipSegment(x1, z1, x2, z2, distance) != null;
    }
    
    /**
     * Projects the segment on two sides of the portal.
     * @param distanceToSide distance kept from each end of the portal.
     * @return the entrance point in the from-sector, and the exit point
     * in the to-sector. Null if the segment doesn't cross the portal.
     */
    /*entrance and exit*/Point[] getExitPoints(Point fromPoint, Point toPoint, float distanceToSide) {
      if (!regular)
        throw new IllegalStateException("not a regular portal");
      /*x,y*/float[] result = clipSegment(fromPoint.x, fromPoint.z, toPoint.x, toPoint.z, distanceToSide);
      if (result == null)
        return null;

      Point destination = new Point(result[0], result[1], fromSector);

      // clip the segment with an outer line of the portal, which lies
      // on the other side of the portal
      setOuterLine();
      float[] exit = intersectSegments(PORTAL_LINE[0], PORTAL_LINE[1],
                                       PORTAL_LINE[2], PORTAL_LINE[3],
                                       fromPoint.x, fromPoint.z,
                                       toPoint.x, toPoint.z, TOLERANCE);
      Point exitPoint;
      if (exit == null) {
        System.out.println("----------- oops --- couldnt intersect with exit line");
        exitPoint = new Point(result[0], result[1], toSector);
      } else {
        // exit is the shared INTERSECTION array, so its values are copied into the Point before
        // any other intersection is computed.
        exitPoint = new Point(exit[0], exit[1], toSector);
      }
      return new Point[] { destination, exitPoint };
    }

    /**
     * @return the point where a unit passes the portal moving in a straight
     * line between the two points, moved back into the from-sector.
     */
    Point crossPoint(Point from, Point to, float distanceToSide) {
      float[] result = clipSegment(from.x, from.z, to.x, to.z, distanceToSide);
      if (result != null) {
        // The clipped point lies on the border half a cell from the portal cell center. For
        // example, distanceToSide 2 moves it back 1.5 cells into the from-sector.
        float _distanceToSide= distanceToSide - 0.5f;
        Sector sector = this.fromNode();
        float w = sector.extentAlong(this.direction) / 2;
        if (_distanceToSide > w)
          _distanceToSide = w;
        result[0] -= this.direction.dX * _distanceToSide;
        result[1] -= this.direction.dZ * _distanceToSide;
        return new Point(result[0], result[1], this.fromNode());
      } else {
        // project from the middle of the segment
        return pointAtDepth((from.x + to.x)/2, (from.z + to.z)/2,
                            distanceToSide);
      }
    }

    /**
     * Projects a point on the portal boundaries, on the side which is
     * closer to the point.
     */
    private Point pointAtDepth(float fromX, float fromZ, float depth) {
      // With no end chosen, this is the middle of the portal, shifted half a step toward the
      // to-sector onto the border.
      float centerX = (this.minX + this.maxX + this.direction.dX) / 2;
      float centerZ = (this.minZ + this.maxZ + this.direction.dZ) / 2;
      // When depth is shorter than half the portal, the point sits depth cells in from whichever
      // end is nearer by Manhattan distance.
      if (depth < this.length / 2f) { // go one side for the pole
        if (Math.abs(this.minX - fromX) + Math.abs(this.minZ - fromZ) <
            Math.abs(this.maxX - fromX) + Math.abs(this.maxZ - fromZ)) {
          // go to minimums side
          centerX = this.minX + this.direction.dX * 0.5f + Math.abs(this.direction.dZ * depth) - Math.abs(this.direction.dZ * 0.5f);
          centerZ = this.minZ + this.direction.dZ * 0.5f + Math.abs(this.direction.dX * depth) - Math.abs(this.direction.dX * 0.5f);
        } else {
          // go to maximums side
          centerX = this.maxX + this.direction.dX * 0.5f - Math.abs(this.direction.dZ * depth) + Math.abs(this.direction.dZ * 0.5f);
          centerZ = this.maxZ + this.direction.dZ * 0.5f - Math.abs(this.direction.dX * depth) + Math.abs(this.direction.dX * 0.5f);
        }
      }
      float _depth = depth;
      Sector sector = this.fromNode();
      float w = sector.extentAlong(this.direction) / 2;
      if (_depth > w)
        _depth = w;
      float sideX = centerX - this.direction.dX * _depth;
      float sideZ = centerZ - this.direction.dZ * _depth;
      return new Point(sideX, sideZ, fromNode());
    }

    /**
     * Determines if the projection of the segment on the portal lies in
     * a sub-segment on the portal line.
     */
    private float[] clipSegment(float x1, float z1, float x2, float z2,
                                float distanceToSide) {
      // Irregular portals never clip, so crosses is false for them.
      if (!this.regular)
        return null;
      // Negative distances are rejected rather than lengthening the portal line.
      if (distanceToSide < 0)
        throw new IllegalArgumentException("distanceToSide: " + distanceToSide);
      // A segment is valid if it intersects with the portal sub-segment,
      // but doesn't intersect with any of the portal's ends.
      setSideLine(distanceToSide);
      // A positive tolerance accepts a segment that just touches the shortened portal line.
      float[] result = intersectSegments(PORTAL_LINE[0], PORTAL_LINE[1],
                                         PORTAL_LINE[2], PORTAL_LINE[3],
                                         x1, z1, x2, z2, TOLERANCE);
      if (result == null) // not intersecting the portal sub-segment
        return null;
      // copy, since the result array is reused
      float[] projection = new float[] { result[0], result[1] };
      // intersects the portal sub-segment, so shouldn't touch either
      // of the other sides of the portal
      setEndLine(LOW_END);
      // A negative tolerance shrinks the box, so grazing an end line does not reject the segment.
      // Only a real crossing does.
      result = intersectSegments(PORTAL_LINE[0], PORTAL_LINE[1],
                                 PORTAL_LINE[2], PORTAL_LINE[3],
                                 x1, z1, x2, z2, -TOLERANCE);
      if (result != null) // intersecting with the outside of the portal
        return null;
      setEndLine(HIGH_END);
      result = intersectSegments(PORTAL_LINE[0], PORTAL_LINE[1],
                                 PORTAL_LINE[2], PORTAL_LINE[3],
                                 x1, z1, x2, z2, -TOLERANCE);
      if (result != null) // intersecting with the outside of the portal
        return null;

      return projection;
    }
    
    /**
     * A line along the portal line, shortened by distanceToSide at each end
     */
    private void setSideLine(float distanceToSide) {
      // Clamping keeps the two ends from crossing over. For example, with length 3 (minX 0, maxX
      // 2) and distance 2, the value becomes 1.5 and both ends meet at x = 1.
      if (distanceToSide > this.length / 2f)
        distanceToSide = this.length / 2f;
      switch (this.direction) {
        case NORTH:
        case SOUTH:
          // Portal coordinates are cell centers, so a cell spans ±0.5. This line lies on the
          // border half a cell toward the to-sector.
          PORTAL_LINE[0] = this.minX - 0.5f + distanceToSide;
          PORTAL_LINE[1] = this.minZ + this.direction.dZ * 0.5f;
          PORTAL_LINE[2] = this.maxX + 0.5f - distanceToSide;
          PORTAL_LINE[3] = PORTAL_LINE[1];
          break;
        case EAST:
        case WEST:
          PORTAL_LINE[0] = this.minX + this.direction.dX * 0.5f;
          PORTAL_LINE[1] = this.minZ - 0.5f + distanceToSide;
          PORTAL_LINE[2] = PORTAL_LINE[0];
          PORTAL_LINE[3] = this.maxZ + 0.5f - distanceToSide;
          break;
        default: throw new AssertionError(this.direction);
      }
    }
    /**
     * Sets the line to ends of the portal's boundaries.
     */
    private void setEndLine(boolean low) {
      switch (this.direction) {
        case NORTH:
        case SOUTH:
          // The end line crosses the portal at the outer edge of its first or last cell and spans
          // that one cell.
          PORTAL_LINE[0] = low ? this.minX - 0.5f : this.maxX + 0.5f;
          PORTAL_LINE[1] = this.minZ - 0.5f;
          PORTAL_LINE[2] = PORTAL_LINE[0];
          PORTAL_LINE[3] = this.minZ + 0.5f;
          break;
        case EAST:
        case WEST:
          PORTAL_LINE[0] = this.minX - 0.5f;
          PORTAL_LINE[1] = low ? this.minZ - 0.5f : this.maxZ + 0.5f;
          PORTAL_LINE[2] = this.minX + 0.5f;
          PORTAL_LINE[3] = PORTAL_LINE[1];
          break;
        default: throw new AssertionError(this.direction);
      }
    }
    /**
     * Sets the line to a segment on the outside part of the portal
     */
    private void setOuterLine() {
      switch (this.direction) {
        case NORTH:
        case SOUTH:
          // The outer line lies one cell beyond the portal and reaches 2.5 cells past each end, so
          // a slanted segment near an end still hits it.
          PORTAL_LINE[0] = this.minX - 2.5f;
          PORTAL_LINE[1] = this.minZ + this.direction.dZ;
          PORTAL_LINE[2] = this.maxX + 2.5f;
          PORTAL_LINE[3] = PORTAL_LINE[1];
          break;
        case EAST:
        case WEST:
          PORTAL_LINE[0] = this.minX + this.direction.dX;
          PORTAL_LINE[1] = this.minZ - 2.5f;
          PORTAL_LINE[2] = PORTAL_LINE[0];
          PORTAL_LINE[3] = this.maxZ + 2.5f;
          break;
        default: throw new AssertionError(this.direction);
      }
    }

  } // inner class Portal

  public class Sector extends AStar.Node implements Serializable {
    private static final long serialVersionUID = 1L;

    public final int id;
    public final float minX, maxX, minY, maxY, minZ, maxZ;
    /**
     * As computed by the grid. Only non-null if the elevations vary.
     */
    private final float[][] elevations;
    /**
     * If all blocks have nearly the same elevation, their average is set
     * here and elevations will be null.
     * Used only if elevations is null.
     */
    private final float elevation;
    /** x and z lengths */
    private final int xLength, zLength;
    /**
     * Holds only portals leaving this sector.
     */
    private final List<Portal> portals = new ArrayList<Portal>();
    
    private Sector(int id,
                   float minX, float maxX, float minY, float maxY, float minZ,
                   float maxZ, float[][] elevations) {
      this.id = id;
      this.minX = minX;
      this.maxX = maxX;
      this.minY = minY;
      this.maxY = maxY;
      this.minZ = minZ;
      this.maxZ = maxZ;
      // Stored as the cell count minus 2, so the loops below visit maxX - minX + 1 columns. For
      // example, minX 2 and maxX 6 give xLength 3 and 5 columns. elevations must be at least that
      // large in each dimension.
      this.xLength = Math.round(maxX - minX - 1);
      this.zLength = Math.round(maxZ - minZ - 1);
      float min = Float.MAX_VALUE;
      float max = -Float.MAX_VALUE;
      float sum = 0;

      for (int x = 0; x < xLength + 2; x++) {
        for (int z = 0; z < zLength + 2; z++) {
          float ele = elevations[x][z];
          sum += ele;
          if (ele < min) {
            min = ele;
          }
          if (ele > max) {
            max = ele;
          }
        }
      }
      // Both values are in world units. With cellHeight 1 the limit is 0.05. SAME_ELEVATION_LIMIT
      // is mutable, and a change affects only sectors built afterwards.
      if (max - min < cellHeight * SAME_ELEVATION_LIMIT) {
        // fold them into the same elevation
        this.elevation = (sum / (this.xLength + 2) / (this.zLength + 2));
        this.elevations = null;
      } else {
        this.elevations = elevations;
        this.elevation = 0; // not used
      }
    } // Sector()
    
    public List<Portal> getPortals() {
      return Collections.unmodifiableList(portals);
    }
    
    public List<Portal> getArrivingPortals() {
      List<Portal> result = new ArrayList<Portal>();
      for (Portal p : Land.this.portals.values())
        if (p.toSector == this)
          result.add(p);
      return result;
    }

    @Override
    public Collection<AStar.Transition> getTransitions() {
      // Disabled portals are still listed; getCost returns INFINITE_COST for them.
      return Collections.unmodifiableCollection(portals);
    }

    /**
     * Returns half the difference of the sectors' extents along x plus
     * half the difference along z.
     */
    @Override
    public float getCostEstimate(AStar.Node destination, PathContext ctx) {
      // destination must be a Sector, or the cast throws ClassCastException.
      Sector dst = (Sector) destination;
      float xW = (dst.maxX - dst.minX) - (this.maxX - this.minX);
      xW = Math.abs(xW);
      xW /= 2;
      float xZ = (dst.maxZ - dst.minZ) - (this.maxZ - this.minZ);
      xZ = Math.abs(xZ);
      xZ /= 2;
      return xW + xZ;
    }
    
    public Land getLand() { return Land.this; }

    /**
     * Returns the point at the center of sector.
     */
    public Point getCenter() {
      return new Point((this.minX + this.maxX) / 2,
                               (this.minZ + this.maxZ) / 2,
                               this);
    }

    public Point getPoint(float x, float z) {
      if (!containsXZ(x, z))
        throw new IllegalArgumentException("not in this sector");
      return new Point(x, z, this);
    }

    private float[] centerXZ() {
      return new float[] {
                (this.minX + this.maxX) / 2,
                (this.minZ + this.maxZ) / 2 };
    }

    private float extentAlong(Direction direction) {
      // Difference of bounds, not a cell count. For example, minX 2 and maxX 6 give 4.
      return direction.horizontal ? (this.maxX - this.minX) : (this.maxZ - this.minZ);
    }

    /**
     * @return the point {x, z} where the segment leaves this sector,
     * null if the end of the segment is inside this sector.
     */
    float[] intersectEdges(float startX, float startZ,
                                        float endX, float endZ) {
      // Edges are tried in the order minX, maxX, minZ, maxZ, and the first hit is returned. The
      // result is the shared INTERSECTION array, so callers must copy it before another
      // intersection.
      assert(containsXZ(startX, startZ));
      if (containsXZ(endX, endZ))
        return null;
      float[] rightPoints = Land.intersectSegments(startX, startZ, endX, endZ,
                                                   minX, minZ, minX, maxZ);
      if (rightPoints != null)
        return rightPoints;
      float[] leftPoints = Land.intersectSegments(startX, startZ, endX, endZ,
                                                  maxX, minZ, maxX, maxZ);
      if (leftPoints != null)
        return leftPoints;
      float[] horUpperPoints = Land.intersectSegments(startX, startZ, endX, endZ,
                                                  minX, minZ, maxX, minZ);
      if (horUpperPoints != null)
        return horUpperPoints;
      float[] horLowerPoints = Land.intersectSegments(startX, startZ, endX, endZ,
                                                  minX, maxZ, maxX, maxZ);
      if (horLowerPoints != null)
        return horLowerPoints;
      // Reached only if a start inside the box and an end outside it hit no edge.
      assert(false);
      return null;
    }

    /**
     * Returns the interpolated elevation at a point in the sector.
     */
    public float getElevationAt(float x, float z) {
      if (this.elevations == null)
        return this.elevation;
      // convert to sector's internal coordinate frame
      x = x - this.minX + 0.5f;
      z = z - this.minZ + 0.5f;
      int x1 = (int) Math.floor(x);
      int x2 = (int) Math.ceil(x);
      int z1 = (int) Math.floor(z);
      int z2 = (int) Math.ceil(z);
      return lerp(z, z1, z2,
                  lerp(x, x1, x2, this.elevations[x1][z1], this.elevations[x2][z1]),
                  lerp(x, x1, x2, this.elevations[x1][z2], this.elevations[x2][z2]));
    }

    /** linear interpolation from one number to another. */
    private float lerp(float x, int x1, int x2, float y1, float y2) {
      // floor equals ceil on integral coordinates, and returning y1 avoids a division by zero.
      if (x1 == x2)
        return y1;
      return y1 + (y2 - y1) * (x - x1) / (x2 - x1);
    }

    @Override
    public String toString() {
      return MessageFormat.format(SECTOR_FORMAT, this.id);
    }
    
    boolean containsXZ(float x, float z) {
      // The tolerance lets a point on a shared border count as inside both sectors.
      return (// be careful with rounding errors on bottom line
              x >= this.minX - TOLERANCE && x <= this.maxX + TOLERANCE &&
              z >= this.minZ - TOLERANCE && z <= this.maxZ + TOLERANCE
             );
    }
    
    boolean containsXYZ(float x, float y, float z) {
      return (// be careful with rounding errors on bottom line
              x >= this.minX - TOLERANCE && x <= this.maxX + TOLERANCE &&
              y >= this.minY - TOLERANCE && y <= this.maxY + TOLERANCE &&
              z >= this.minZ - TOLERANCE && z <= this.maxZ + TOLERANCE
             );
    }
    
  }

  public static class Point {
    public final float x, z;
    public final Sector sector;
    int portalIndex = 0;
    short action = ACTION_NONE;
    /** flag to 3D renderer */
    boolean portalExit = false;
    /** if set, this point is on the border to the adjacent sector
     * reached through this portal.
     * @see #getPointOnAdjacentSector() */
    Portal borderPortal = null;
    
    /**
     * New points start with portalIndex 0, ACTION_NONE and no border portal.
     */
    private Point(float x, float z, Sector sector) {
      this(x, z, sector, 0);
    }

    private Point(float x, float z, Sector sector, int portalIndex) {
      this.x = x;
      this.z = z;
      this.sector = sector;
      this.portalIndex = portalIndex;
    }

    private Point(Point point) {
      this.x = point.x;
      this.z = point.z;
      this.sector = point.sector;
      this.portalIndex = point.portalIndex;
      this.action = point.action;
      this.portalExit = point.portalExit;
    }
    @Override
    public Point clone() { return new Point(this); }
    public int getAction() { return action; }
    /**
     * flag for 3D renderer of the maps.
     */
    public boolean isPortalExit() { return this.portalExit; }
    /**
     * @param other
     * @return whether the other point lies in the cell of this point,
     * in the same sector.
     */
    public boolean inSameCell(Point other) {
      if (this.sector != other.sector)
        return false;
      // Rounds to the nearest cell center. For example, (2.4, 3.6) gives cell (2, 4), and other.x
      // must lie in [1.5, 2.5].
      int x1 = Math.round(this.x);
      int z1 = Math.round(this.z);
      return (other.x >= x1 - 0.5 && other.x <= x1 + 0.5 &&
              other.z >= z1 - 0.5 && other.z <= z1 + 0.5);
    }

    public Vector3 getLocation() {
      Vector3 location = new Vector3(this.x, 0, this.z);
      location.scalarMul(getLand().cellWidth);
      location.add(getLand().getOrigin());
      location.y = this.sector.getElevationAt(this.x, this.z);
      return location;
    }

    public float getElevation() {
      return sector.getElevationAt(x, z);
    }

    public Land getLand() {
      return this.sector.getLand();
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof Point && equals((Point) other);
    }

    public boolean equals(Point other) {
      // Exact float comparison, with the sector compared by identity.
      return this.x == other.x && this.z == other.z && this.sector == other.sector;
    }

    public Point getPointOnAdjacentSector() {
      if (this.borderPortal == null)
        throw new IllegalStateException("this point is not on border");
      return new Point(x, z, this.borderPortal.toNode());
    }

    @Override
    public String toString() {
      return MessageFormat.format(POINT_FORMAT, this.x, this.z, this.sector.id, this.action, this.portalIndex)
              + (this.portalExit ? ", exit" : "");
    }
  }

} // Land
