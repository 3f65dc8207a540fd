/*
 * Builds the waypoints a mover follows from a start point through a sector path to an end point.
 * It collects the path's portals and the sectors they lead into, anchors each non-regular portal
 * at its centre and projected exit, and fills each stretch between anchors by recursively
 * splitting at portals until every leg crosses its portals with distanceToEdges clearance. It then
 * drops points whose neighbours see each other and may insert regular-portal exits. A point's
 * portalIndex counts the portals crossed to reach it, so portals.get(k) is its next portal and
 * sectors.get(k) its sector.
 */
package raft.kilavuz.runtime;

import java.util.ArrayList;
import java.util.List;

class PortalRoute {
    private static final boolean debugEnabled = false;
    final PathContext context;
    final List<Land.Point> points = new ArrayList<>();
    final List<Land.Portal> portals = new ArrayList<>();
    final List<Land.Sector> sectors = new ArrayList<>();
    public List<Land.Point> resultPoints = new ArrayList<>();
    private final float edgeDistance;

    public PortalRoute(Land.Point start, AStar.Path sectorPath, Land.Point end) {
        this(start, sectorPath, end, true);
    }

    /**
     * Fails on a negative distanceToEdges, or when start or end lies outside the path's first or
     * last sector.
     */
    PortalRoute(Land.Point start, AStar.Path sectorPath, Land.Point end, boolean includePortalExits) {
        if (sectorPath.context.distanceToEdges < 0.0F) {
            throw new IllegalArgumentException("distanceToEdges: " + sectorPath.context.distanceToEdges);
        } else {
            this.context = sectorPath.context;
            this.edgeDistance = sectorPath.context.distanceToEdges;
            this.sectors.add((Land.Sector)sectorPath.startNode);

            for (AStar.Transition transition : sectorPath.transitions) {
                Land.Portal p = (Land.Portal)transition;
                this.portals.add(p);
                this.sectors.add(p.toNode());
            }

            if (start.sector != sectorPath.startNode) {
                throw new IllegalArgumentException("first point is not in first sector of path");
            } else if (end.sector != this.sectors.get(this.sectors.size() - 1)) {
                throw new IllegalArgumentException("last point is not in last sector of path");
            } else {
                Land.Point lastPoint = start;
                int lastPortal = 0;
                
                // starts with start point
                this.points.add(start);

                for(int i = 0; i < this.portals.size(); ++i) {
                    Land.Portal portal = this.portals.get(i);
                    // A non-regular portal is a fixed stop: the route reaches its centre, or stays
                    // at lastPoint if that shares the cell, through the regular portals since
                    // lastPortal.
                    if (!portal.regular) {
                        Land.Point projPoint = portal.getCenter();
                        if (lastPoint.inSameCell(projPoint)) {
                            projPoint = lastPoint.clone();
                        }

                        this.addPointsForPortals(lastPortal, lastPoint, projPoint, this.portals.subList(lastPortal, i));
                        
                        // marks the last point with the portal's action
                        this.points.get(this.points.size() - 1).action = portal.action;
                        // The route resumes on the far side with edgeDistance clearance, snapped
                        // to the end location when this is the last portal and the end shares that
                        // cell.
                        lastPoint = portal.projectToExit(projPoint, this.edgeDistance);
                        if (i == this.portals.size() - 1 && lastPoint.inSameCell(end)) {
                            lastPoint = portal.toSector.getPoint(end.x, end.z);
                        }

                        lastPoint.portalIndex = i + 1;
                        this.points.add(lastPoint);
                        lastPortal = i + 1;
                    }
                }

                this.addPointsForPortals(lastPortal, lastPoint, end, this.portals.subList(lastPortal, this.portals.size()));
                this.removeRedundantPoints();
                if (includePortalExits) {
                    this.addPortalExits();
                }

            }
        }
    }

    /**
     * Appends points after start, which the caller has already added, up to end through portals
     * numbered from portalIndexOffset. A visible end is added directly. A single blocking portal
     * adds its projected crossing, preceded by the raw crossing when the projection isn't visible
     * either. More portals split at the middle one, e.g. four split at index 1 into portals 0–1
     * and 2–3, joined at portal 1's projected crossing.
     */
    private void addPointsForPortals(int portalIndexOffset, Land.Point start, Land.Point end, List<Land.Portal> portals) {
        if (this.isVisible(start, end, portals, this.edgeDistance)) {
            end.portalIndex = portalIndexOffset + portals.size();
            this.points.add(end);
        } else if (portals.size() == 1) {
            Land.Portal portal = portals.get(0);
            Land.Point crossP = portal.crossPoint(start, end, this.edgeDistance);
            Land.Point projP = portal.projectToExit(crossP, this.edgeDistance);
            if (this.isVisible(start, projP, portals, this.edgeDistance)) {
                projP.portalIndex = portalIndexOffset + 1;
                this.points.add(projP);
            } else {
                crossP.portalIndex = portalIndexOffset;
                this.points.add(crossP);
                projP.portalIndex = portalIndexOffset + 1;
                this.points.add(projP);
            }

            if (projP != end) {
                end.portalIndex = portalIndexOffset + 1;
                this.points.add(end);
            }

        } else {
            int mid = (portals.size() - 1) / 2;
            Land.Portal portal = portals.get(mid);
            Land.Point crossP = portal.crossPoint(start, end, this.edgeDistance);
            crossP = portal.projectToExit(crossP, this.edgeDistance);
            this.addPointsForPortals(portalIndexOffset, start, crossP, portals.subList(0, mid + 1));
            this.addPointsForPortals(portalIndexOffset + mid + 1, crossP, end, portals.subList(mid + 1, portals.size()));
        }
    }

    /**
     * An empty portal list counts as visible.
     */
    private boolean isVisible(Land.Point start, Land.Point end, List<Land.Portal> portals, float edgeDistance) {
        for (Land.Portal portal : portals) {
            if (!portal.crosses(start.x, start.z, end.x, end.z, edgeDistance)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Drops a middle point whenever its neighbours see each other through the portals between
     * them, rechecking the same index, so the first and last points always stay. Clearance is 0.25
     * smaller than during construction, e.g. 1.0 becomes 0.75, floored at 0. portalIndex must not
     * decrease along the list, since subList rejects a reversed range.
     */
    private void removeRedundantPoints() {
        float safeDistance = this.edgeDistance > 0.25D ? this.edgeDistance - 0.25F : 0.0F;

        int i = 1;
        while (i < this.points.size() - 1) {
            Land.Point lastPoint = this.points.get(i - 1);
            Land.Point nextPoint = this.points.get(i + 1);
            if (this.isVisible(lastPoint, nextPoint, this.portals.subList(lastPoint.portalIndex, nextPoint.portalIndex), safeDistance)) {
                // the following point is checked again at the same index
                this.points.remove(i);
                continue;
            }
            ++i;
        }

    }

    /**
     * Inserts after each leg's start the first exit point of every regular portal the leg crosses,
     * in portal order; a portal with an action also gets its second exit point, indexed past the
     * portal. Bumping i past each insertion makes the next leg start at the original nextPoint.
     */
    private void addPortalExits() {
        for(int i = 0; i < this.points.size() - 1; ++i) {
            Land.Point lastPoint = points.get(i);
            Land.Point nextPoint = points.get(i + 1);

            for(int j = lastPoint.portalIndex; j < nextPoint.portalIndex; ++j) {
                Land.Portal portal = portals.get(j);
                if (portal.regular) {
                    Land.Point[] exits = portal.getExitPoints(lastPoint, nextPoint, 0f);
                    Land.Point exit = exits[0];

                    exit.portalIndex = j;
                    exit.action = portal.action;
                    exit.portalExit = true;
                    exit.borderPortal = portal;

                    points.add(i + 1, exit);
                    ++i;
                    if (portal.action != Land.ACTION_NONE) {
                        Land.Point exit2 = exits[1];
                        exit2.portalIndex = j + 1;
                        exit2.portalExit = true;
                        points.add(i + 1, exit2);
                        ++i;
                    }
                }
            }
        }
    }

    private String describePortals(List<Land.Portal> portals) {
        StringBuilder sb = new StringBuilder();

        for (Land.Portal p : portals) {
            sb.append("\n\t\t" + p);
        }

        return sb.toString();
    }
}
