/*
 * Builds a cached routing graph from the stored route points and route connections, then finds the
 * cheapest route between points, booths or a live location. Every entry method calls cacheNodes
 * first, because the search reads mapRouteNodes and simulatedConnectionForMidpoint reads
 * allConnections. A booth or free point is joined to the graph through simulated connections: the
 * nearest qualifying connection is found, a node is placed at the perpendicular foot, and two
 * candidate entries lead to that connection's two ends. bestRouteFromPossiblePoints runs one
 * search for every start/end entry pair and keeps the lowest effective score. The graph and the
 * cancellation listener are shared static state, and cancellation is polled during the build and
 * between searches.
 */
package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.BoothExitPoint;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.MapRouteConnection;
import com.talnora.android.followme.DataTypes.MapRouteNode;
import com.talnora.android.followme.DataTypes.Point;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.RouteConnection;
import com.talnora.android.followme.DataTypes.RoutePoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/*
 MapRouter.java
 Dijkstra's algorithm for shortest path through routing connections is embedded somewhere in there.
 */

public class MapRouter {
    /**
     * Graph nodes keyed by route point serverId; null means the graph has not been built, or was
     * cleared by reloadRoutes, or the last build was cancelled.
     */
    static HashMap<String, MapRouteNode> mapRouteNodes = null;
    /**
     * Only connections whose two end nodes were both found during the build;
     * simulatedConnectionForMidpoint scans this list, so it must be filled before any simulated
     * connection is made.
     */
    static List<MapRouteConnection> allConnections = null;
    /**
     * Polled during the build and in bestRouteFromPossiblePoints. It is cleared when a build
     * finishes or is cancelled, but it stays set when cacheNodes finds the graph already built.
     */
    private static RoutingCancelledListener cacheRoutingCancelledListener;

    /**
     * Clearing only the node map is enough, because cacheNodes rebuilds and replaces both the
     * nodes and allConnections whenever the map is null.
     */
    public static void reloadRoutes() {
        mapRouteNodes = null;
    }

    public static void cacheNodes(Context ctx, RoutingCancelledListener routingCancelledListener) {
        // The listener is stored before the build so the loops in cacheNodes(Context) can poll it.
        cacheRoutingCancelledListener = routingCancelledListener;
        cacheNodes(ctx);
    }

    /**
     * Builds only when the map is null. The new nodes are published at the end, so a cancelled
     * build leaves the map null and the next call starts over rather than leaving a partial graph
     * visible.
     */
    public static void cacheNodes(Context ctx) {
        if (mapRouteNodes == null) {
            HashMap<String, MapRouteNode> nodes = new HashMap<String, MapRouteNode>();
            RoutePoint[] points = RoutePoint.getAllPoints(ctx);

            for (RoutePoint p : points) {
                if ((cacheRoutingCancelledListener != null) && cacheRoutingCancelledListener.isRoutingCancelled()) {
                    cacheRoutingCancelledListener = null;
                    return;
                }
                // A point whose coordinate could not be read is left out.
                if (p == null) continue;
                MapRouteNode node = new MapRouteNode();
                node.point = p;
                node.placeServerId = p.placeServerId;
                node.availableConnections = new ArrayList<MapRouteConnection>();

                node.serverId = p.serverId;
                node.coordinateX = p.coordinateX;
                node.coordinateY = p.coordinateY;
                node.exitType = p.exitType;

                // A repeated serverId replaces the earlier node, and connections resolved later
                // attach to the replacement.
                nodes.put(p.serverId, node);
            }

            RouteConnection[] routeConnections = RouteConnection.getAllRouteConnections(ctx);
            ArrayList<MapRouteConnection> mapConnections = new ArrayList<MapRouteConnection>();

            for (RouteConnection c : routeConnections) {
                if ((cacheRoutingCancelledListener != null) && cacheRoutingCancelledListener.isRoutingCancelled()) {
                    cacheRoutingCancelledListener = null;
                    return;
                }
                MapRouteConnection connection = new MapRouteConnection();
                connection.weight = c.weight;
                connection.oneWay = c.oneWay;

                // An id with no node gives null here, leaving that end unset, so the check below
                // drops the connection.
                MapRouteNode startNode = nodes.get(c.startPointServerId);
                MapRouteNode endNode = nodes.get(c.endPointServerId);

                if (startNode != null) {
                    connection.a = startNode;
                }
                if (endNode != null) {
                    connection.b = endNode;
                }
                if ((connection.a != null) && (connection.a.point != null) && (connection.b != null) && (connection.b.point != null)) {
                    // Both ends record the connection so it can be followed from either node; the
                    // one-way direction is enforced later, during the search.
                    connection.a.availableConnections.add(connection);
                    connection.b.availableConnections.add(connection);
                    mapConnections.add(connection);
                }
            }

            // Both fields are assigned only after both loops have finished without a cancellation.
            mapRouteNodes = nodes;
            allConnections = mapConnections;
            cacheRoutingCancelledListener = null;
        }
    }

    /**
     * Returns the cheapest route from start to end, or null when the queue empties without
     * reaching end. With base connections the search begins at the last node they reach, not at
     * start.
     */
    public static MapRoute routeFromNodeToNodeWithBaseConnections(Context ctx, MapRouteNode start, MapRouteNode end, List<MapRouteConnection> baseConnections) {
        cacheNodes(ctx);

        // Dijkstra-style search. The route queue is kept sorted by effective score on insertion, so the
        // cheapest route is always expanded first.

        List<MapRoute> routeQueue = new ArrayList<MapRoute>();
        HashMap<String, MapRoute> shortestRoutesToNodes = new HashMap<String, MapRoute>();

        // Base connections come from a simulated entry: anchor to the perpendicular foot, then the
        // foot to a real graph node. Appending them makes the search begin from that graph node.
        MapRoute startingRoute = MapRoute.routeWithPoint(start);
        if (baseConnections != null) {
            for (MapRouteConnection c : baseConnections) {
                startingRoute = startingRoute.routeByAddingConnection(c);
            }
        }

        routeQueue.add(startingRoute);
        Collections.sort(routeQueue);

        while (routeQueue.size() > 0) {
            // The queue is kept in ascending score order by the insertion loop below, so index 0
            // is always the cheapest pending route.
            MapRoute route = routeQueue.get(0);
            routeQueue.remove(0);

            // A route is dropped only when a strictly cheaper route already reached the same node;
            // a route of equal score is expanded again.
            MapRoute currentBest = shortestRoutesToNodes.get(route.getEndPoint().serverId);
            if ((currentBest != null) && (currentBest.effectiveScore() < route.effectiveScore())) {
                continue;
            }
            shortestRoutesToNodes.put(route.getEndPoint().serverId, route);

            MapRouteNode lastPointNode = route.points.getLast();
            // This is an identity comparison, so end must be the same node instance held in
            // mapRouteNodes, not an equal copy.
            if (lastPointNode == end) {
                return route;
            }

            for (MapRouteConnection connection : lastPointNode.availableConnections) {
                // One-way connections can only be followed from their start node.
                if (connection.oneWay && (connection.a != lastPointNode)) {
                    continue;
                }

                MapRoute newRoute = route.routeByAddingConnection(connection);

                // Null routes and routes with an infinite effective score never enter the queue,
                // so they are never expanded or returned.
                if ((newRoute != null) && (newRoute.effectiveScore() != Float.POSITIVE_INFINITY) && (newRoute.effectiveScore() != Float.NEGATIVE_INFINITY)) {
                    // Insert this sorted by weight increasing.
                    boolean inserted = false;
                    // Linear insertion before the first strictly larger score, so a route with an
                    // equal score goes after those already queued and ties leave in arrival order.
                    for (int i = 0; i < routeQueue.size(); i++) {
                        if (routeQueue.get(i).effectiveScore() > newRoute.effectiveScore()) {
                            routeQueue.add(i, newRoute);
                            inserted = true;
                            break;
                        }
                    }
                    if (!inserted) {
                        routeQueue.add(newRoute);
                    }
                }
            }
        }

        return null;
    }

    /**
     * A serverId missing from the cache gives a null node. A null end never matches in the search,
     * so that search runs until the queue is empty and returns null.
     */
    public static MapRoute routeFromPointToPoint(Context ctx, RoutePoint start, RoutePoint end) {
        cacheNodes(ctx);

        MapRouteNode startNode = mapRouteNodes.get(start.serverId);
        MapRouteNode endNode = mapRouteNodes.get(end.serverId);

        return MapRouter.routeFromNodeToNodeWithBaseConnections(ctx, startNode, endNode, null);
    }

    /**
     * Return the route point closest to the center of this booth.
     */
    public static RoutePoint bestPointForBooth(Context ctx, Booth booth) {
        // Starting at Float.MAX_VALUE makes the first node always closer; an empty graph returns
        // null.
        float closestPointDistance = Float.MAX_VALUE;
        RoutePoint closestPoint = null;

        cacheNodes(ctx);

        // Example: bounds at (10, 20) with size 4 by 6 give a center of (12, 23).
        Point center = new Point(booth.boundsX + (booth.boundsWidth / 2.0f), booth.boundsY + (booth.boundsHeight / 2.0f));

        for (MapRouteNode node : mapRouteNodes.values()) {
            float dx = node.coordinateX - center.x;
            float dy = node.coordinateY - center.y;
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            // Strict comparison keeps the first node met at equal distance, in HashMap iteration
            // order.
            if (distance < closestPointDistance) {
                closestPoint = node.point;
                closestPointDistance = distance;
            }
        }

        return closestPoint;
    }

    /**
     * Return the closest point on a line segment to another point
     *
     * @param pt1          start of segment
     * @param pt2          end of segment
     * @param tpt          target point
     * @return             closest point to tpt on segment (pt1 <--- x ---- pt2 ), or NaN coordinates if the
     *                     projection falls outside the segment
     */
    public static Point closestPoint(Point pt1, Point pt2, Point tpt)
    {
        // The value param is the projection of tpt onto the segment as a fraction of its length.
        // Example: pt1 (0,0), pt2 (10,0), tpt (4,3) give dot 40 and len_sq 100, so param is 0.4
        // and the result is (4,0). With tpt at (12,3), param is 1.2 and the result is NaN.
        float toX = tpt.x - pt1.x;
        float toY = tpt.y - pt1.y;
        float lineX = pt2.x - pt1.x;
        float lineY = pt2.y - pt1.y;

        float dot = toX * lineX + toY * lineY;
        float len_sq = lineX*lineX + lineY*lineY;
        float param = dot / len_sq;

        Point intersectionPoint;

        // Both endpoints count as on the segment. A zero-length segment gives 0/0, so param is NaN
        // and a NaN point is returned.
        if ((param < 0.0f) || (param > 1.0f) || Float.isNaN(param))
        {
            intersectionPoint = new Point(Float.NaN, Float.NaN);
        }
        else
        {
            intersectionPoint = new Point(pt1.x + param*lineX, pt1.y + param*lineY);
        }

        return intersectionPoint;
    }

    /**
     * Find the best connection to delve into for a midpoint with a given start point.
     */
    public static List simulatedConnectionForMidpoint(Point midpoint, String placeServerId) {
        // Each entry is a two-element list: the real graph node at one end of the nearest
        // connection, and an array of two connections leading from the midpoint node to that end.
        // The list is empty when no connection qualifies.
        List<Object> simulatedConnections = new ArrayList<Object>(2);

        MapRouteConnection closestConnection = null;
        Point closestIntersectionPoint = new Point(0.0f, 0.0f);
        float closestConnectionDistance = Float.MAX_VALUE;

        // Find the closest connection
        for (MapRouteConnection connection : allConnections) {
            if ((connection.a == null) || (connection.b == null)) {
                continue;
            }
            // Only connections with both ends in the requested place are considered.
            if (!(connection.a.placeServerId.equals(placeServerId) && connection.b.placeServerId.equals(placeServerId))) {
                continue;
            }

            Point intersection = closestPoint(new Point(connection.a.coordinateX, connection.a.coordinateY), new Point(connection.b.coordinateX, connection.b.coordinateY), midpoint);
            // A NaN foot means the perpendicular misses the segment, so that connection is not a
            // candidate.
            if (Float.isNaN(intersection.x) || Float.isNaN(intersection.y)) {
                continue;
            }
            float dx = intersection.x - midpoint.x;
            float dy = intersection.y - midpoint.y;
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            // The distance measured is the perpendicular distance to the segment. Example:
            // midpoint (4,3) over a segment from (0,0) to (10,0) gives a foot at (4,0) and a
            // distance of 3.
            if (distance < closestConnectionDistance) {
                closestConnectionDistance = distance;
                closestConnection = connection;
                closestIntersectionPoint = intersection;
            }
        }

        if (closestConnection != null) {
            // Create two new intermediate nodes.
            MapRouteNode midpointNode = new MapRouteNode();
            midpointNode.point = new RoutePoint(placeServerId, midpoint.x, midpoint.y, "", null);
            midpointNode.placeServerId = placeServerId;
            midpointNode.coordinateX = midpoint.x;
            midpointNode.coordinateY = midpoint.y;
            
            MapRouteNode intersectionNode = new MapRouteNode();
            intersectionNode.point = new RoutePoint(placeServerId, closestIntersectionPoint.x, closestIntersectionPoint.y, "", null);
            intersectionNode.placeServerId = placeServerId;
            intersectionNode.coordinateX = closestIntersectionPoint.x;
            intersectionNode.coordinateY = closestIntersectionPoint.y;
            
            MapRouteConnection connectionA = new MapRouteConnection();
            connectionA.a = midpointNode;
            connectionA.b = intersectionNode;
            // Simulated connections carry a fixed weight of 1, whatever the real distance.
            connectionA.weight = 1;
            
            MapRouteConnection connectionB = new MapRouteConnection();
            connectionB.a = intersectionNode;
            connectionB.b = closestConnection.a;
            connectionB.weight = 1;
            
            ArrayList<Object> startEntry = new ArrayList<Object>();
            startEntry.add(closestConnection.a);
            startEntry.add(new MapRouteConnection[] { connectionA, connectionB });
            
            simulatedConnections.add(startEntry);
            
            // The second entry gets its own pair of connection objects but shares the same
            // midpoint and intersection nodes as the first.
            connectionA = new MapRouteConnection();
            connectionA.a = midpointNode;
            connectionA.b = intersectionNode;
            connectionA.weight = 1;
            
            connectionB = new MapRouteConnection();
            connectionB.a = intersectionNode;
            connectionB.b = closestConnection.b;
            connectionB.weight = 1;
            
            ArrayList<Object> endEntry = new ArrayList<Object>();
            endEntry.add(closestConnection.b);
            endEntry.add(new MapRouteConnection[] { connectionA, connectionB });
            
            simulatedConnections.add(endEntry);
            
        }

        return simulatedConnections;
    }
    
    /**
     * Find the best connection to delve into for the midpoint of an edge.
     */
    public static List simulatedConnectionForEdgeWithStart(Point start, Point end) {
        // Uses the segment midpoint, for example (2,4) for the points (0,0) and (4,8). It passes
        // an empty place id, so only connections whose two ends carry that same id qualify.
        return simulatedConnectionForMidpoint(new Point((start.x + end.x) / 2.0f, (start.y + end.y) / 2.0f), "");
    }

    /**
     * Returns start or end entries for a booth, in the same format as
     * simulatedConnectionForMidpoint. Each anchor point adds either zero or two entries.
     */
    public static List simulatedConnectionsForBooth(Context ctx, Booth booth) {
        List connections = new ArrayList(4);
        
        // A booth with no serverId, or the "LOCATION" serverId that routeFromLocation sets, and
        // zero size is treated as a single point.
        if (((booth.serverId == null) || "LOCATION".equals(booth.serverId)) && (booth.boundsWidth == 0.0f) && (booth.boundsHeight == 0.0f)) {
            // A location.
            float boundsX = booth.boundsX;
            float boundsY = booth.boundsY;
            // The booth origin itself is used as the single anchor point.
            connections.addAll(simulatedConnectionForMidpoint(new Point(boundsX, boundsY), booth.placeServerId));
        }
        else {
            // The place serverId is read through the booth's rowid, so connections are limited to
            // the booth's own place.
            QueryResults cursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT places.serverId FROM places INNER JOIN booths ON places.rowid = booths.placeId WHERE booths.rowid = ?", new String[] { Long.toString(booth.rowid) });
            cursor.moveToFirst();
            String placeServerId = cursor.getString(0);
            
            // First check based off of exit points.
            List<BoothExitPoint> boothExitPoints = BoothExitPoint.getBoothExitPointsMatching(ctx, "WHERE boothId = ?", new String[] { Long.toString(booth.rowid) });
            // Each exit point is an anchor. When any exit point reaches a connection, the
            // midpoint, corner and center fallbacks below are skipped.
            for (BoothExitPoint exitPoint : boothExitPoints) {
                float x = exitPoint.x;
                float y = exitPoint.y;
                List sim = simulatedConnectionForMidpoint(new Point(x, y), placeServerId);
                if (sim != null) {
                    connections.addAll(sim);
                }
            }
            
            // If there weren't any exit points, consider midpoints of sides and stuff.
            if (connections.isEmpty()) {
                List sim = new ArrayList();
                
                // Side midpoints are used by default. Example: a rectangle at (0,0) of size 10 by
                // 4 gives (5,0), (5,4), (0,2) and (10,2).
                if (SyncEngine.isFeatureEnabled(ctx, "routingUseBoothMidpoints", true)) {
                    if (booth.isRectangular) {
                        sim.addAll(simulatedConnectionForMidpoint(new Point(booth.boundsX + (booth.boundsWidth / 2.0f), booth.boundsY), placeServerId));
                        sim.addAll(simulatedConnectionForMidpoint(new Point(booth.boundsX + (booth.boundsWidth / 2.0f), booth.boundsY + booth.boundsHeight), placeServerId));
                        sim.addAll(simulatedConnectionForMidpoint(new Point(booth.boundsX, booth.boundsY + (booth.boundsHeight / 2.0f)), placeServerId));
                        sim.addAll(simulatedConnectionForMidpoint(new Point(booth.boundsX + booth.boundsWidth, booth.boundsY + (booth.boundsHeight / 2.0f)), placeServerId));
                    }
                    else {
                        // For a non-rectangular booth, the midpoint of each consecutive pair of
                        // listed points is used, from the first point to the last.
                        for (int i = 0; i < booth.points.size() - 1; i++) {
                            float x = booth.points.get(i).x;
                            float midX = (booth.points.get(i + 1).x + x) / 2.0f;
                            float y = booth.points.get(i).y;
                            float midY = (booth.points.get(i + 1).y + y) / 2.0f;
                            sim.addAll(simulatedConnectionForMidpoint(new Point(midX, midY), placeServerId));
                        }
                    }
                }
                
                // Corners are off by default. For a non-rectangular booth, the loop takes every
                // listed point except the last one.
                if (SyncEngine.isFeatureEnabled(ctx, "routingUseBoothCorners", false)) {
                    if (booth.isRectangular) {
                        sim.addAll(simulatedConnectionForMidpoint(new Point(booth.boundsX, booth.boundsY), placeServerId));
                        sim.addAll(simulatedConnectionForMidpoint(new Point(booth.boundsX + booth.boundsWidth, booth.boundsY + booth.boundsHeight), placeServerId));
                        sim.addAll(simulatedConnectionForMidpoint(new Point(booth.boundsX, booth.boundsY + booth.boundsHeight), placeServerId));
                        sim.addAll(simulatedConnectionForMidpoint(new Point(booth.boundsX + booth.boundsWidth, booth.boundsY), placeServerId));
                    }
                    else {
                        for (int i = 0; i < booth.points.size() - 1; i++) {
                            float x = booth.points.get(i).x;
                            float y = booth.points.get(i).y;
                            sim.addAll(simulatedConnectionForMidpoint(new Point(x, y), placeServerId));
                        }
                    }
                }
                
                // The center is a last resort, used only when the enabled options found no
                // connection at all.
                if (sim.size() == 0) {
                    sim.addAll(simulatedConnectionForMidpoint(new Point(booth.boundsX + (booth.boundsWidth / 2.0f), booth.boundsY + (booth.boundsHeight / 2.0f)), placeServerId));
                }
                
                connections.addAll(sim);
            }
        }
        
        return connections;
    }

    /**
     * This overload calls cacheNodes(ctx, null) through the four-argument form, so any stored
     * cancellation listener is cleared.
     */
    public static MapRoute routeFromBooth(Context ctx, Booth start, Booth end) {
        // Just like routeFromNodeToNode, but hook into the possible connections for the start and end booth.
        cacheNodes(ctx);
        return routeFromBooth(ctx, start, end, null);
    }

    public static MapRoute routeFromBooth(Context ctx, Booth start, Booth end, RoutingCancelledListener cancelledListener) {
        // Just like routeFromNodeToNode, but hook into the possible connections for the start and end booth.
        cacheNodes(ctx, cancelledListener);
        // A null map here means the build was cancelled, so no route is attempted.
        if (mapRouteNodes == null) {
            return null;
        }

        List possibleStarts = simulatedConnectionsForBooth(ctx, start);
        List possibleEnds = simulatedConnectionsForBooth(ctx, end);

        MapRoute bestRoute = bestRouteFromPossiblePoints(ctx, possibleStarts, possibleEnds);
        return bestRoute;
    }

    public static MapRoute routeFromBooth(Context ctx, Booth start, RoutePoint end) {
        // Just like routeFromNodeToNode, but hook into the possible connections for the start booth and end point.
        cacheNodes(ctx);
        
        // A booth start uses every candidate entry of the booth, while the end point adds at most
        // two entries.
        List possibleStarts = simulatedConnectionsForBooth(ctx, start);
        List possibleEnds = simulatedConnectionForMidpoint(new Point(end.coordinateX, end.coordinateY), end.placeServerId);

        MapRoute bestRoute = bestRouteFromPossiblePoints(ctx, possibleStarts, possibleEnds);
        return bestRoute;
    }

    public static MapRoute routeFromPoint(Context ctx, RoutePoint start, RoutePoint end) {
        // Just like routeFromNodeToNode, but hook into the possible connections for the start and end point.
        cacheNodes(ctx);

        // Each point adds at most two entries, so at most four searches run.
        List possibleStarts = simulatedConnectionForMidpoint(new Point(start.coordinateX, start.coordinateY), start.placeServerId);
        List possibleEnds = simulatedConnectionForMidpoint(new Point(end.coordinateX, end.coordinateY), end.placeServerId);

        MapRoute bestRoute = bestRouteFromPossiblePoints(ctx, possibleStarts, possibleEnds);
        return bestRoute;
    }

    public static MapRoute routeFromPoint(Context ctx, RoutePoint start, Booth end) {
        // Just like routeFromNodeToNode, but hook into the possible connections for the start point and end booth.
        cacheNodes(ctx);

        List possibleStarts = simulatedConnectionForMidpoint(new Point(start.coordinateX, start.coordinateY), start.placeServerId);
        List possibleEnds = simulatedConnectionsForBooth(ctx, end);

        MapRoute bestRoute = bestRouteFromPossiblePoints(ctx, possibleStarts, possibleEnds);
        return bestRoute;
    }

    /**
     * The location is shifted by its place offset into map coordinates and wrapped as a booth. The
     * "LOCATION" serverId lets simulatedConnectionsForBooth treat it as a single point when the
     * bounds width and height are both zero.
     */
    public static MapRoute routeFromLocation(Context ctx, MapLocation location, Booth end) {
        cacheNodes(ctx);

        Booth start = new Booth();
        start.boundsX = location.location.x + location.place.offsetX;
        start.boundsY = location.location.y + location.place.offsetY;
        start.placeServerId = location.place.serverId;
        start.serverId = "LOCATION";

        return routeFromBooth(ctx, start, end);
    }

    /**
     * Runs one search for each start and end pair, so a booth with four anchor points on each side
     * can need 8 by 8, or 64, searches. An empty list on either side returns null.
     */
    protected static MapRoute bestRouteFromPossiblePoints(Context ctx, List possibleStarts, List possibleEnds) {
        MapRoute bestRoute = null;

        for (Object oneStartObject : possibleStarts) {
            List oneStart = (List) oneStartObject;
            
            // The entry stores its connections as an Object, so they are copied into a typed array
            // before use.
            MapRouteConnection[] startConnections = Arrays.copyOf((Object[])oneStart.get(1), ((Object[])oneStart.get(1)).length, MapRouteConnection[].class);

            for (Object oneEndObject : possibleEnds) {
                // Cancellation is checked before each pair, so a cancelled request returns null
                // even when some routes were already found.
                if ((cacheRoutingCancelledListener != null) && cacheRoutingCancelledListener.isRoutingCancelled()) {
                    return null;
                }
                List oneEnd = (List) oneEndObject;
                
                MapRouteNode lastServerNode = (MapRouteNode)oneEnd.get(0);
                MapRouteConnection[] endConnections = Arrays.copyOf((Object[])oneEnd.get(1), ((Object[])oneEnd.get(1)).length, MapRouteConnection[].class);
                // The search starts at the anchor node of the start entry; the base connections
                // carry it to a real graph node before the search goes on to the end entry's graph
                // node.
                MapRoute thisRoute = MapRouter.routeFromNodeToNodeWithBaseConnections(ctx, startConnections[0].a, lastServerNode, Arrays.asList(startConnections));

                // Append the end connections in reverse so the route finishes at the target point.
                for (int k = endConnections.length - 1; k >= 0; k--) {
                    if (thisRoute != null) {
                        thisRoute = thisRoute.routeByAddingConnection(endConnections[k]);
                    }
                }

                // A strictly lower score replaces the best route, so the earlier route wins a tie.
                // A null route is kept only while no route has been found.
                if (((bestRoute == null) || ((thisRoute != null) && (bestRoute.effectiveScore() > thisRoute.effectiveScore())))) {
                    bestRoute = thisRoute;
                }
            }
        }
        return bestRoute;
    }

    /**
     * Polled during the graph build and before each start/end search; returning true stops that
     * work and yields a null result.
     */
    public interface RoutingCancelledListener {
        boolean isRoutingCancelled();
    }
}
