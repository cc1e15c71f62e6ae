/*
 * Holds a route point's place, coordinates, exit type and optional booth row id, and loads points
 * from routePoints. The three query methods select placeId, serverId, coordinate and exitType in
 * that order. Each hands the current row to loadRoutePoint, which builds the point.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.FMDatabase;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class RoutePoint implements Serializable {
	public Long boothRowId;
	public String placeServerId;
	public float coordinateX;
	public float coordinateY;
	public String exitType;
	public String serverId;
	
	public RoutePoint(String placeServerId, float x, float y, String serverId, String exitType){
		this.placeServerId = placeServerId;
		this.coordinateX = x;
		this.coordinateY = y;
		this.serverId = serverId;
		this.exitType = exitType;
	}
	
	public RoutePoint(String placeServerId, float x, float y, long boothRowId, String serverId, String exitType){
		this.placeServerId = placeServerId;
		this.coordinateX = x;
		this.coordinateY = y;
		this.serverId = serverId;
		this.exitType = exitType;
		this.boothRowId = boothRowId;
	}

	public RoutePoint(){}
	
	/**
	 * Reads the cursor's current row, where coordinate must be JSON text with numeric x and y,
	 * such as {"x":12.5,"y":40}. Any failure, including missing keys or a NULL coordinate, is
	 * printed and null is returned. boothRowId stays null on this path.
	 */
	public static RoutePoint loadRoutePoint(QueryResults cursor){
		RoutePoint tmpPoint = null;
		try{
			JSONObject coordinateJson = new JSONObject(cursor.getString(2));
			
			tmpPoint = new RoutePoint(cursor.getString(0), (float)coordinateJson.getDouble("x"), (float)coordinateJson.getDouble("y"), cursor.getString(1), cursor.getString(3));
		}catch(Exception e){
			e.printStackTrace();
		}
		return tmpPoint;
	}
	
	public static RoutePoint getRoutePointMatching(Context context, String whereClause, String[] whereArgs) {
		
		QueryResults cursor = FMDatabase.getDatabase(context).rawQuery(
				"SELECT placeId, serverId, coordinate, exitType FROM routePoints " + whereClause, whereArgs);
		// With no matching rows there is no current row, so getString gives null, the parse fails
		// and null is returned. If several rows match, only the first is used.
		cursor.moveToFirst();
		return loadRoutePoint(cursor);
	}
	
	public static HashMap<String, RoutePoint> getRoutePointsMatching(Context context, String whereClause, String[] whereArgs) {
		
		QueryResults cursor = FMDatabase.getDatabase(context).rawQuery(
				"SELECT placeId, serverId, coordinate, exitType FROM routePoints " + whereClause, whereArgs);
		HashMap<String, RoutePoint> retHash = new HashMap<String, RoutePoint>(cursor.getCount());
		while( cursor.moveToNext() ){
			RoutePoint tmpPoint = loadRoutePoint( cursor );
			// A later row with the same serverId replaces an earlier one; a row that fails to
			// parse is left out.
			if (tmpPoint != null)
				retHash.put(tmpPoint.serverId, tmpPoint);
		}
		return retHash;
	}
	
	public static RoutePoint[] getAllPoints(Context context){
		QueryResults cursor = FMDatabase.getDatabase(context).rawQuery(
				"SELECT placeId, serverId, coordinate, exitType FROM routePoints ORDER BY serverId", null);
		// A row that fails to parse leaves null at its index, so the array length equals the row
		// count and callers must allow for null entries.
		RoutePoint[] list = new RoutePoint[cursor.getCount()];
		int i = 0;
		while( cursor.moveToNext() ){
			list[i++] = loadRoutePoint(cursor);
		}
		return list;
	}
	
}
