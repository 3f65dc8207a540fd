/*
 * Turns a portal route into one movable path made of Bezier curves, straight legs and
 * portal-crossing sub-paths from a PortalPasser, then answers every PathIterator call from the
 * merged result. The constructor walks the route points in runs that end at a portal exit, an
 * action point or the last point, and picks a curve builder by the run's length. Each builder
 * appends to parts, records its curve in segments and leaves its end tangent in currentDirection.
 * The next crossing receives that tangent as its entry heading. Headings pass between runs as
 * XZ-plane angles.
 */
package raft.kilavuz.runtime;

import com.threed.jpct.SimpleVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import raft.karga.core.Log;
import raft.karga.core.Spatial;

class PortalPathIterator implements PathIterator {
    private static final Log log = Log.getInstance();
    private static final boolean debugEnabled = false;
    private static final boolean smoothEnds = true;
    private static final boolean verbose = debugEnabled;
    private static final float EPSILON = 0.01f;

    /**
     * Means no heading is known; it lies far outside atan2's [-π, π] range, so it never equals a
     * real angle.
     */
    public static final double NO_DIRECTION = 100000;

    /**
     * Curves only, in path order; straight legs and passer sub-paths are not recorded here.
     */
    final List<Spatial.BezierCurve> segments = new ArrayList<>();
    /**
     * Pieces in travel order, merged at the end of the constructor.
     */
    final List<PathIterator> parts = new ArrayList<>();
    private final PortalRoute route;
    private SimpleVector currentDirection = new SimpleVector(0, 0, 1);
    private final PathIterator merged;

    /**
     * Gives NO_DIRECTION for a null heading or one with no XZ part. An end heading is reversed to
     * point back along the approach, because the builders place the last control point from the
     * end; e.g. endDir (0,0,1) gives atan2(-1, -0) = -π/2.
     */
    private static double angleOf(SimpleVector dir, boolean start) {
        if (dir == null) {
            return NO_DIRECTION;
        } else {
            if ((dir.x == 0.0f) && (dir.z == 0.0f)) {
                return NO_DIRECTION;
            } else {
                return start ? Math.atan2(dir.z, dir.x) : Math.atan2(-dir.z, -dir.x);
            }
        }
    }

    PortalPathIterator(Land.Point start, AStar.Path sectorPath,
                       Land.Point end, SimpleVector startDir,
                       SimpleVector endDir, PortalPasser passer) {
        this(new PortalRoute(start, sectorPath, end), angleOf(startDir, true),
                angleOf(endDir, false), passer);
    }

    private PortalPathIterator(PortalRoute route, double startAngle,
                               double endAngle, PortalPasser passer) {
        this.route = route;

        // outAngle stays NO_DIRECTION until a run reaches the last point, where it takes endAngle.
        double inAngle = startAngle;
        double outAngle = NO_DIRECTION;

        List<Land.Point> points = route.points;

        PortalPasser fallbackPasser = new FallbackPortalPasser(passer);
        int start = 0;
        while (start < points.size()) {
            Land.Point p1 = points.get(start);
            Land.Point p2 = null;
            int i = start + 1;
            // Finds the run's end; once past the list, i is pinned to size so that this run is the
            // last.
            while (p2 == null) {
                if (i >= points.size()) {
                    i = points.size();
                    p2 = points.get(i - 1);
                    outAngle = endAngle;
                } else {
                    Land.Point pi = points.get(i);
                    if (pi.portalExit || pi.action != Land.ACTION_NONE) {
                        p2 = pi;
                    } else {
                        i++;
                    }
                }
            }

            // Span from p1 to p2, using index size-1 for a run that ends at the last point. E.g.
            // P0..P5 with an action on P3: run P0–P3 spans 3 and becomes a four-point curve, the
            // passer carries P3 to P4, and run P4–P5 spans 1 and gets a curve ending at endAngle.
            switch (((i == points.size()) ? (i - 1) : i) - start) {
                case 0:
                case 1:
                    addCurveBetween(p1, p2, inAngle, outAngle);
                    break;
                case 2:
                    addCurvedSegment(p1, points.get(start + 1), p2, inAngle, outAngle);
                    break;
                case 3:
                    addFourPointSegment(p1, points.get(start + 1), points.get(start + 2), p2);
                    break;
                default:
                    assert false;
            }

            start = i;
            // An action point is followed by the entry point across its portal. The passer builds
            // that crossing, start++ makes the entry the next run's start, and the passer's final
            // heading becomes the next inAngle.
            if (p2.action != Land.ACTION_NONE) {
                Land.Point exit = p2;
                Land.Point entry = points.get(i + 1);
                PathIterator passerIt = fallbackPasser.getPathIterator(route.portals.get(exit.portalIndex), exit.getLocation(),
                        entry.getLocation(), new Vector3(currentDirection));
                this.parts.add(passerIt);
                PathPosition passerEnd = passerIt.last();
                if (passerEnd == null) {
                    log.warning("PathIterator returned by PortalPasser returned null as last, using no direction, PathIterator {0}", passerIt);
                    inAngle = NO_DIRECTION;
                } else {
                    inAngle = Math.atan2(passerEnd.direction.z, passerEnd.direction.x);
                }
                start++;
            } else {
                // After an ordinary portal exit the next run starts with no fixed heading.
                inAngle = NO_DIRECTION;
            }
        }
        // Without pieces the path is a stationary position at the first point facing +Z.
        this.merged = this.parts.isEmpty() ? Paths.stationary(new PathPosition(this.route.points.get(0).getLocation(), new Vector3(0.0f, 0.0f, 1.0f), Paths.ANIMATE_NONE, Land.DEFAULT_TERRAIN)) : Paths.mergePaths(this.parts);
    }

    @Override
    public boolean hasNext() {
        return this.merged.hasNext();
    }

    @Override
    public PathPosition next(float movementAllowed) {
        return this.merged.next(movementAllowed);
    }

    @Override
    public PathPosition first() {
        return this.merged.first();
    }

    @Override
    public PathPosition last() {
        return this.merged.last();
    }

    @Override
    public float remaining() {
        return this.merged.remaining();
    }

    List<Spatial.BezierCurve> getSegments() {
        return Collections.unmodifiableList(this.segments);
    }

    /**
     * Uses the four points as cubic Bezier control points in the XZ plane and ignores headings. If
     * a, b, c are collinear within EPSILON, b is moved onto c; otherwise if b, c, d are, c is
     * moved onto b, doubling that interior control point.
     */
    private void addFourPointSegment(Land.Point a, Land.Point b, Land.Point c, Land.Point d) {
        SimpleVector aV = new SimpleVector(a.x, 0.0f, a.z);
        SimpleVector bV = new SimpleVector(b.x, 0.0f, b.z);
        SimpleVector cV = new SimpleVector(c.x, 0.0f, c.z);
        SimpleVector dV = new SimpleVector(d.x, 0.0f, d.z);
        if (Spatial.Vectors.isCollinear(aV, bV, cV, EPSILON)) {
            bV = cV;
        } else if (Spatial.Vectors.isCollinear(bV, cV, dV, EPSILON)) {
            cV = bV;
        }

        Spatial.BezierCurve curve = new Spatial.BezierCurve(aV, bV, cV, dV);
        this.parts.add(new SegmentIterators.CurvedSegmentIterator(curve, this.route.context.velocity, d.sector, Paths.ANIMATE_FORWARD));
        this.segments.add(curve);
        this.currentDirection.set(curve.tangentAt(1.0f));
    }

    /**
     * Each interior control point defaults to the middle point b. With a known heading it is
     * placed current along that heading from its endpoint, then clipped to b's sector edges if the
     * ray crosses one. current is half the a–c distance capped by distanceToEdges: a=(0,0),
     * c=(10,0), cap 2 gives d=5, current=2, and inAngle 0 puts the first control at (2,0).
     */
    private void addCurvedSegment(Land.Point a, Land.Point b, Land.Point c, double inAngle, double outAngle) {
        Land.Point p = b;
        float d = (float) Math.sqrt((a.x - c.x) * (a.x - c.x) + (a.z - c.z) * (a.z - c.z)) / 2.0f;
        float current = Math.min(d, this.route.context.distanceToEdges);
        float cx = p.x;
        float cz = p.z;
        if (inAngle != NO_DIRECTION) {
            Land.Sector s = p.sector;
            cx = a.x + current * (float) Math.cos(inAngle);
            cz = a.z + current * (float) Math.sin(inAngle);

            float[] nextP = s.intersectEdges(a.x, a.z, cx, cz);
            if (nextP != null) {
                cx = nextP[0];
                cz = nextP[1];
            }
        }

        float nx = p.x;
        float nz = p.z;
        if (outAngle != NO_DIRECTION) {
            Land.Sector s = p.sector;
            nx = c.x + current * (float) Math.cos(outAngle);
            nz = c.z + current * (float) Math.sin(outAngle);

            float[] nextP = s.intersectEdges(c.x, c.z, nx, nz);
            if (nextP != null) {
                nx = nextP[0];
                nz = nextP[1];
            }
        }

        Spatial.BezierCurve curve = new Spatial.BezierCurve(new SimpleVector(a.x, 0.0f, a.z), new SimpleVector(cx, 0.0f, cz), new SimpleVector(nx, 0.0f, nz), new SimpleVector(c.x, 0.0f, c.z));
        this.parts.add(new SegmentIterators.CurvedSegmentIterator(curve, this.route.context.velocity, c.sector, Paths.ANIMATE_FORWARD));
        this.segments.add(curve);
        this.currentDirection.set(curve.tangentAt(1.0f));
    }

    /**
     * Without any heading it emits a straight leg. Otherwise a missing heading comes from the line
     * a→b, or b→a at the end to match the reversed end convention. Controls are placed as in
     * addCurvedSegment but clipped by sectors looked up by portalIndex: the end control in b's,
     * and the start control in b's too when a is a portal exit, else in a's.
     */
    private void addCurveBetween(Land.Point a, Land.Point b, double inAngle, double outAngle) {
        if (inAngle == NO_DIRECTION && outAngle == NO_DIRECTION) {
            this.parts.add(new SegmentIterators.LinearSegmentIterator(a, b, this.route.context.velocity, Paths.ANIMATE_FORWARD));
            this.currentDirection.set(b.x - a.x, 0.0f, b.z - a.z);
        } else {
            if (inAngle == NO_DIRECTION) {
                inAngle = Math.atan2(b.z - a.z, b.x - a.x);
            }

            if (outAngle == NO_DIRECTION) {
                outAngle = Math.atan2(a.z - b.z, a.x - b.x);
            }

            float d = (float) Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.z - b.z) * (a.z - b.z)) / 2.0f;
            float current = Math.min(d, this.route.context.distanceToEdges);
            float cx = a.x + current * (float) Math.cos(inAngle);
            float cz = a.z + current * (float) Math.sin(inAngle);
            float nx = b.x + current * (float) Math.cos(outAngle);
            float nz = b.z + current * (float) Math.sin(outAngle);
            Land.Sector s1 = this.route.sectors.get(b.portalIndex);
            Land.Sector s2 = a.portalExit ? s1 : this.route.sectors.get(a.portalIndex);
            float[] next = s2.intersectEdges(a.x, a.z, cx, cz);

            if (next != null) {
                cx = next[0];
                cz = next[1];
            }

            next = s1.intersectEdges(b.x, b.z, nx, nz);
            if (next != null) {
                nx = next[0];
                nz = next[1];
            }

            Spatial.BezierCurve curve = new Spatial.BezierCurve(new SimpleVector(a.x, 0.0f, a.z), new SimpleVector(cx, 0.0f, cz), new SimpleVector(nx, 0.0f, nz), new SimpleVector(b.x, 0.0f, b.z));

            this.segments.add(curve);
            this.parts.add(new SegmentIterators.CurvedSegmentIterator(curve, this.route.context.velocity, b.sector, Paths.ANIMATE_FORWARD));
            this.currentDirection.set(curve.tangentAt(1.0f));
        }
    }
}
