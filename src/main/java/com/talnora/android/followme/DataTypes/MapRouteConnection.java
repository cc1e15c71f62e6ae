/*
 * Link between two route nodes; its weight multiplies the link's length in MapRoute scoring.
 */
package com.talnora.android.followme.DataTypes;

public class MapRouteConnection {

    public MapRouteNode a;
    public MapRouteNode b;
    public RouteConnection connection;
    public boolean oneWay;
    public int weight;

}
