/*
 * Models a weighted, possibly one-way connection between two route points, and loads such
 * connections from routeConnections. Both loaders query the rows and fetch the route point
 * serverIds. They keep only rows whose id columns appear in that list and return the result as an
 * array.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.FMDatabase;

import java.util.ArrayList;
import java.util.List;

public class RouteConnection {
    public String startPlaceServerId;
    public String endPlaceServerId;
    public String startPointServerId;
    public String endPointServerId;
    public String serverId;
    public int weight;
    public boolean oneWay;

    public RouteConnection(String startPlaceServerId, String endPlaceServerId, String startPointServerId, String endPointServerId, String serverId, int weight, boolean oneWay) {
        this.startPlaceServerId = startPlaceServerId;
        this.endPlaceServerId = endPlaceServerId;
        this.startPointServerId = startPointServerId;
        this.endPointServerId = endPointServerId;
        this.serverId = serverId;
        this.weight = weight;
        this.oneWay = oneWay;
    }

    public RouteConnection(){

    }

    /**
     * Returns serverIds in query order; an empty table gives an empty list. It runs a query on
     * each call, and each loader calls it once.
     */
    public static List<String> getRoutePointServerIds (Context ctx){
        QueryResults cursor = FMDatabase.getDatabase(ctx).rawQuery(
                "SELECT serverId FROM routePoints", null);
        List<String> results = new ArrayList<String>();
        while (cursor.moveToNext()){
            results.add(cursor.getString(0));
        }
        return results;
    }
    public static RouteConnection[] getAllRouteConnections(Context ctx) {

        QueryResults cursor = FMDatabase.getDatabase(ctx).rawQuery(
                "SELECT serverId, startPlaceId, endPlaceId, startPointId, endPointId, weight, oneWay FROM routeConnections ORDER BY serverId", null);
        List<String> routpoints = getRoutePointServerIds (ctx);
        List<RouteConnection> results = new ArrayList<RouteConnection>();
        while (cursor.moveToNext()){
            // Column order follows the SELECT: 0 serverId, 1 startPlaceId, 2 endPlaceId, 3
            // startPointId, 4 endPointId, 5 weight, 6 oneWay. A NULL weight becomes 1, and oneWay
            // is true for any nonzero value, with NULL reading as false.
            if (routpoints.contains(cursor.getString(2)) || routpoints.contains(cursor.getString(3))){
                results.add(new RouteConnection(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(0), cursor.isNull(5) ? 1 :  cursor.getInt(5), cursor.getInt(6) != 0));
            }
        }

        return  results.toArray(new RouteConnection[results.size()]);
    }

    /**
     * whereClause is appended after the table name unchanged, so it must carry its own keyword,
     * e.g. "WHERE startPlaceId = ?" with whereArgs {"12"}. An empty string applies no filter.
     */
    public static RouteConnection[] getRouteConnectionsMatching(Context ctx, String whereClause, String[] whereArgs) {

        QueryResults cursor = FMDatabase.getDatabase(ctx).rawQuery(
                "SELECT serverId, startPlaceId, endPlaceId, startPointId, endPointId, weight, oneWay FROM routeConnections " + whereClause, whereArgs);
        List<String> routpoints = getRoutePointServerIds (ctx);
        List<RouteConnection> results = new ArrayList<RouteConnection>();
        while (cursor.moveToNext()){
            if (routpoints.contains(cursor.getString(2)) || routpoints.contains(cursor.getString(3))){
                results.add(new RouteConnection(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(0), cursor.isNull(5) ? 1 :  cursor.getInt(5), cursor.getInt(6) != 0));
            }
        }

        return  results.toArray(new RouteConnection[results.size()]);
    }
}
