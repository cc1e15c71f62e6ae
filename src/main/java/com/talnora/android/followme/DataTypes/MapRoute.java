/*
 * Represents one candidate path through route nodes. A route starts from a single node with
 * routeWithPoint and grows through routeByAddingConnection, and each step returns a new route
 * whose score adds the connection's length times its weight. effectiveScore adds a configured
 * penalty for each turn more than 30 degrees from straight. compareTo orders routes by that value,
 * with higher scores first.
 */
package com.talnora.android.followme.DataTypes;

import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.SyncEngine;

import java.util.LinkedList;

public class MapRoute implements Comparable<MapRoute> {

    public LinkedList<MapRouteNode> points;
    public Booth startBooth;
    public Booth endBooth;
    public RoutePoint startRoutePoint;
    public RoutePoint endRoutePoint;
    public float score;

    public MapRoute() {
        points = new LinkedList<>();
        cachedEffectiveScore = -1;
        // The turn penalty is read by name through SyncEngine, with 20 passed as the default.
        routingTurnPenalty = SyncEngine.positiveFloatNamed(FMApplication.getContext(), "routingTurnPenalty", 20f);
    }

    private static float innerAngle(RoutePoint a, RoutePoint b, RoutePoint c) {

        float pi = (float)Math.PI;

        float a_x = a.coordinateX;
        float a_y = a.coordinateY;
        float b_x = b.coordinateX;
        float b_y = b.coordinateY;
        float c_x = c.coordinateX;
        float c_y = c.coordinateY;

        // Measures the angle swept counterclockwise from ray b→a to ray b→c, kept in [0, 360)
        // degrees. For a=(0,0) and b=(1,0), c=(2,0) gives 180 (straight) and c=(1,1) gives 270.
        float atanStart = (float)Math.atan2(a_y - b_y, a_x - b_x);
        float atanEnd = (float)Math.atan2(c_y - b_y, c_x - b_x);
        if (atanEnd < atanStart) {
            atanEnd += 2*pi;
        }
        float radians = atanEnd - atanStart;
        return radians * 180F / pi;
    }

    /**
     * -1 marks no cached value; effectiveScore fills it on its first call and returns it unchanged
     * on later calls.
     */
    float cachedEffectiveScore = -1;
    float routingTurnPenalty;
    int routeTurns;

    public float effectiveScore() {

        if (cachedEffectiveScore >= 0) {
            return cachedEffectiveScore;
        }

        int turns = 0;

        // Every interior vertex is checked. Routes with fewer
        // than 3 points count no turns.
        for (int i=1; i<points.size()-1; i++) {
            MapRouteNode a = points.get(i-1);
            MapRouteNode b = points.get(i);
            MapRouteNode c = points.get(i+1);

            float angle = innerAngle(a.point, b.point, c.point);

            angle = Math.abs(angle);

            // An angle within 30 degrees of 180, such as 160 or 200, counts as straight, while 270
            // counts as a turn. Example: a score of 100 with 2 turns and a penalty of 20 gives
            // 140.
            if (Math.abs(180F - angle) > 30) {
                turns++;
            }
        }

        routeTurns = turns;
        cachedEffectiveScore = score + turns*routingTurnPenalty;

        return cachedEffectiveScore;
    }

    public void setScore(float newScore) {
        score = newScore;
    }

    public static float calculateConnectionScore(MapRouteConnection connection) {
        MapRouteNode a = connection.a;
        MapRouteNode b = connection.b;

        float deltaX = a.point.coordinateX - b.point.coordinateX;
        float deltaY = a.point.coordinateY - b.point.coordinateY;

        // Euclidean length times weight: nodes at (0,0) and (3,4) with weight 2 score 10.
        return (float)Math.sqrt((deltaX*deltaX) + (deltaY*deltaY)) * (float)connection.weight;
    }

    public static MapRoute routeWithPoint(MapRouteNode point) {
        MapRoute route = new MapRoute();
        route.points.add(point);

        return route;
    }

    public MapRoute routeByAddingConnection(MapRouteConnection connection) {
        MapRouteNode a = connection.a;
        MapRouteNode b = connection.b;

        MapRouteNode toAdd;

        // If a is the last node (compared by reference), b is appended; otherwise a is. This lets
        // a connection stored in either direction extend the route.
        if (a == points.getLast()) {
            toAdd = b;
        }
        else {
            toAdd = a;
        }

        MapRoute newRoute = new MapRoute();
        // Copies the node references into a fresh route and leaves this route unchanged.
        newRoute.points.addAll(this.points);
        newRoute.points.add(toAdd);
        newRoute.setScore(this.score + calculateConnectionScore(connection));

        return newRoute;
    }

    @Override
    public int compareTo(MapRoute other) {
        int compation;

        // Higher effective scores sort first; a NaN score matches none of the comparisons and
        // throws.
        if (this.effectiveScore() < other.effectiveScore()) {
            compation = 1;
        }
        else if (this.effectiveScore() == other.effectiveScore()) {
            compation = 0;
        }
        else if (this.effectiveScore() > other.effectiveScore()) {
            compation = -1;
        }
        else {
            throw new IllegalArgumentException();
        }

        return compation;
    }

    public MapRouteNode getStartPoint() {
        return points.getFirst();
    }

    public MapRouteNode getEndPoint() {
        return points.getLast();
    }
}
