/*
 * Vertex of the routing graph, holding its RoutePoint, coordinates, identifiers and its available
 * connections, which start as an empty list.
 */
package com.talnora.android.followme.DataTypes;

import java.util.ArrayList;
import java.util.List;

public class MapRouteNode {

    public List<MapRouteConnection> availableConnections;
    public RoutePoint point;
    public float coordinateX;
    public float coordinateY;
    public String placeServerId;
    public String exitType;
    public String serverId;

    public MapRouteNode() {
        availableConnections = new ArrayList<>();
    }
}
