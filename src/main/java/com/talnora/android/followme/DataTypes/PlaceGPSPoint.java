/*
 * Pairs real-world GPS coordinates with map coordinates for each place, loading every calibration
 * point from the show database and resolving its Place.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.FMDatabase;

import java.util.ArrayList;

public class PlaceGPSPoint {
	public float actualCoordinateX;
	public float actualCoordinateY;
	public double mapCoordinateX;
	public double mapCoordinateY;
	public long rowid;
	public String placeId;
	public String serverId;
	public Place place;
	
	public static ArrayList<PlaceGPSPoint> getAllPlaceGPSPoints(Context ctx) {
		ArrayList<PlaceGPSPoint> result = new ArrayList<PlaceGPSPoint>();
		// Reads every point with no filter.
		QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, actualCoordinateX, actualCoordinateY, placeId, serverId, mapCoordinateX, mapCoordinateY FROM placeGPSPoints",null);
		while (c.moveToNext()) {
			PlaceGPSPoint p = new PlaceGPSPoint();
			p.rowid = c.getLong(0);
			p.actualCoordinateX = (float)c.getDouble(1);
			p.actualCoordinateY = (float)c.getDouble(2);
			p.placeId = c.getString(3);
			// One extra query per point; place is null when no place has that serverId.
			p.place = Place.getPlaceMatching(ctx,"WHERE serverId = ?",new String[] {p.placeId});
			p.serverId = c.getString(4);
			p.mapCoordinateX = c.getDouble(5);
			p.mapCoordinateY = c.getDouble(6);
			result.add(p);
		}
		return result;
	}
}
