/*
 * Builds a path that turns in place before each straight leg along a PortalRoute and hands
 * action-point crossings to a PortalPasser, then forwards every PathIterator call to the merged
 * result. The constructor tracks the current heading and position so each turn starts where the
 * previous piece ended.
 */
package raft.kilavuz.runtime;

import com.threed.jpct.SimpleVector;

import java.util.ArrayList;
import java.util.List;
import raft.karga.core.Log;

class TurnPathIterator implements PathIterator {
    private final Log log = Log.getInstance();
    private static final boolean checksEnabled = false;
    private final PathIterator delegate;

    TurnPathIterator(Land.Point start, AStar.Path sectorPath, Land.Point end, SimpleVector startDir, PortalPasser passer) {
        this(new PortalRoute(start, sectorPath, end), startDir, passer);
    }

    TurnPathIterator(PortalRoute route, SimpleVector startDir, PortalPasser passer) {
        // Both speeds must be positive.
        if (route.context.velocity <= 0.0F) {
            throw new IllegalArgumentException("velocity: " + route.context.velocity);
        } else if (route.context.turnVelocity <= 0.0F) {
            throw new IllegalArgumentException("turnVelocity: " + route.context.turnVelocity);
        } else {
            PortalPasser fallbackPasser = new FallbackPortalPasser(passer);
            List<PathIterator> parts = new ArrayList<>();
            SimpleVector currentDirection = startDir.normalize();
            Vector3 currentPos = route.points.get(0).getLocation();

            for(int i = 0; i < route.points.size() - 1; ++i) {
                Land.Point p1 = route.points.get(i);
                Land.Point p2 = route.points.get(i + 1);
                // Equal consecutive points are skipped; otherwise a turn from the current heading
                // to the leg's heading, at the current position, precedes the leg.
                if (p1.action == Land.ACTION_NONE) {
                    if (!p1.equals(p2)) {
                        PathIterator delegate = new SegmentIterators.LinearSegmentIterator(p1, p2, route.context.velocity, Paths.ANIMATE_FORWARD);
                        PathPosition last = delegate.last();
                        parts.add(Paths.turnSegment(currentDirection, last.direction, currentPos, route.context.turnVelocity));
                        parts.add(delegate);
                        currentDirection = last.direction;
                        currentPos = last.location;
                    }
                } else {
                    // The crossing uses the portal at p1's portalIndex and receives the current
                    // heading; if the passer gives no last position, the heading is kept and the
                    // position jumps to p2.
                    Land.Portal p = route.portals.get(p1.portalIndex);
                    Vector3 lastPos = p2.getLocation();
                    PathIterator delegate = fallbackPasser.getPathIterator(p, p1.getLocation(), lastPos, new Vector3(currentDirection));
                    parts.add(delegate);
                    PathPosition last = delegate.last();
                    if (last == null) {
                        log.warning("PathIterator returned by PortalPasser returned null as last, using previous direction, PathIterator {0}", delegate);
                        currentPos = lastPos;
                    } else {
                        currentDirection = last.direction;
                        currentPos = last.location;
                    }
                }
            }

            // No pieces, e.g. from a single route point, leaves the path stationary at the start
            // facing startDir.
            this.delegate = parts.isEmpty() ? Paths.stationary(new PathPosition(route.points.get(0).getLocation(), new Vector3(startDir), Paths.ANIMATE_NONE, Land.DEFAULT_TERRAIN)) : Paths.mergePaths(parts);
        }
    }

    @Override
    public boolean hasNext() {
        return this.delegate.hasNext();
    }

    @Override
    public PathPosition next(float movementAllowed) {
        return this.delegate.next(movementAllowed);
    }

    @Override
    public PathPosition first() {
        return this.delegate.first();
    }

    @Override
    public PathPosition last() {
        return this.delegate.last();
    }

    @Override
    public float remaining() {
        return this.delegate.remaining();
    }
}
