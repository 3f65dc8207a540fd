package raft.kilavuz.runtime;

import com.threed.jpct.SimpleVector;

import raft.karga.core.Kinematics.PathFactory;
import raft.karga.core.Spatial;

/**
 * Contains implementations of {@link PathIterator} interface for certain types of paths.
 */
class SegmentIterators {

  /**
   * Class for a linear segment where destination is reached through linear movement.
   * No acceleration is involved.
   */
  static class LinearSegmentIterator implements PathIterator {
    private final Spatial.VectorPath cells;
    private final Land.Sector sector;
    private final float startX;
    private final float startZ;
    private final float endX;
    private final float endZ;
    private final PathPosition position;
    private final SimpleVector origin;

    LinearSegmentIterator(Land.Point from, Land.Point to, float velocity, short anim) {
      // Null endRot makes the position face along the travel direction.
      this(from.x, from.z, to.x, to.z, to.sector, null, velocity, anim);
    }

    LinearSegmentIterator(
        Land.Point from, Land.Point to, SimpleVector endRot, float velocity, short anim) {
      this(from.x, from.z, to.x, to.z, to.sector, endRot, velocity, anim);
    }

    private LinearSegmentIterator(float fromX, float fromZ,
                                  float toX, float toZ, Land.Sector sector,
                                  SimpleVector endRot, float velocity, short anim) {
      this.startX = fromX;
      this.startZ = fromZ;
      this.endX = toX;
      this.endZ = toZ;
      // The origin is captured once; cellWidth is read on every placement.
      origin = sector.getLand().getOrigin();
      this.sector = sector;
      // Interpolates in cell coordinates; placeAt converts them to world space.
      cells = PathFactory.linearAtTime(
          new SimpleVector(fromX, 0, fromZ), new SimpleVector(toX, 0, toZ), velocity
      );

      Vector3 dir;
      if (endRot != null) {
        if (endRot.x == 0 && endRot.z == 0) {
          // default direction, if end rotation is undefined
          dir = new Vector3(0, 0, 1);
        } else {
          endRot = new SimpleVector(endRot.x, 0, endRot.z);
          dir = new Vector3(endRot.normalize());
        }
      } else {
        // direction from trajectory ending
        dir = (fromX == toX && fromZ == toZ) ?
            new Vector3(0, 0, 1) : new Vector3(toX - fromX, 0, toZ - fromZ).normalize();
      }

      position = new PathPosition(
          new Vector3(), dir, anim, Land.DEFAULT_TERRAIN);

      // Places the position at from, so it is valid before the first next call.
      placeAt(new SimpleVector(fromX, 0, fromZ));
    }  // ::main

    public PathPosition next(float time) {
      placeAt(cells.next(time));
      return position;
    }  // next()

    public PathPosition first() {
      placeAt(cells.first());
      return position;
    }  // first

    public PathPosition last() {
      placeAt(cells.last());
      return position;
    }  // last

    public boolean hasNext() {
      return cells.hasNext();
    }  // hasNext

    public float remaining() {
      return cells.remaining();
    }  // remaining

    /**
     * Example: cell (2, 3), cellWidth 0.5 and origin (10, 0, 20) give x 11, z 21.5. Elevation is
     * sampled at the cell coordinates.
     */
    private void placeAt(SimpleVector dv) {
      // scale to cell width and move to the land origin
      position.location.set(dv.x, 0, dv.z);
      position.location.scalarMul(sector.getLand().cellWidth);
      position.location.add(origin);
      // Assign height
      position.location.y = sector.getElevationAt(dv.x, dv.z);
    }  // placeAt

    @Override
    public String toString() {
      return "LinearSegment ("+startX+", "+startZ+") - ("+endX+", "+endZ+") @ sector "+sector.id;
    }
  }  // LinearSegmentIterator


  /**
   * Class for a curved segment where destination is reached through a curved path.
   * No acceleration is involved.
   */
  static class CurvedSegmentIterator implements PathIterator {
    private final Spatial.VelocityPath path;
    private final Land.Sector sector;
    /**
     * Default position until the first call; the direction is overwritten on each step.
     */
    private final PathPosition position = new PathPosition();
    private final SimpleVector origin;

    CurvedSegmentIterator(Spatial.Curve curve, float velocity, Land.Sector sector, short anim) {
      this(new Spatial.VelocityPath(curve, velocity), sector, anim);
    }

    CurvedSegmentIterator(Spatial.VelocityPath path, Land.Sector sector, short anim) {
      this.path = path;
      this.sector = sector;
      origin = sector.getLand().getOrigin();
      position.animation = anim;
    }  // ::main

    public PathPosition next(float time) {
      placeAt(path.next(time));
      return position;
    }  // next

    public PathPosition first() {
      placeAt(path.first());
      return position;
    }  // first

    public PathPosition last() {
      placeAt(path.last());
      return position;
    }  // last

    public boolean hasNext() {
      return path.hasNext();
    }  // hasNext

    public float remaining() {
      return path.remaining();
    }  // remaining

    /**
     * Same conversion as the linear case, and the curve's direction is copied as well.
     */
    private void placeAt(Spatial.Position placement) {
      // scale to cell width and move to corresponding position
      position.location.set(placement.position);
      position.location.scalarMul(sector.getLand().cellWidth);
      position.location.add(origin);
      // Assign height
      position.location.y = sector.getElevationAt(
          placement.position.x, placement.position.z);
      position.direction.set(placement.direction);
    }  // placeAt
  }  // CurvedSegmentIterator
}  // class SegmentIterators
