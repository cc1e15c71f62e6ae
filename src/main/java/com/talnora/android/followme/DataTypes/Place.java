/*
 * Loads map places from the show database and works out each place's content bounds for drawing.
 * calculatePlaceBounds walks every place, takes the union of its booth rectangles, shifts and
 * scales it into map units and, when the background image is cached, sizes it to that image; the
 * result is kept in the static pBounds keyed by place serverId. getPlaceBounds computes that cache
 * on first use. Query helpers share one column list that loadPlace reads by index.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Place {
	
	public String serverId;
	public String contentType;
	public String name;
	public String backgroundImageURL;
	public float width;
	public float height;
	public float scale;
	public float offsetX;
	public float offsetY;
	public float backgroundImageScale;
	public float equatorialCorrection;
	public String locationTechnology;
	public float maxZoom;
	public float minZoom;
	public String type;
	public String sortText;
	public long id;
	
	/**
	 * Keyed by place serverId; each inner map holds left, top, right and bottom.
	 */
	public static HashMap<String, HashMap<String, Float>> pBounds;
	public static void calculatePlaceBounds(Context ctx) {
		HashMap<String, HashMap<String, Float>> pbounds = new HashMap<String, HashMap<String,Float>>();
		for (Place p : Place.getPlacesMatching(ctx, null, null)) {
			HashMap<String, Float> pb = new HashMap<String, Float>();
			Booth[] booths = Booth.getBoothsMatching(ctx, "WHERE placeId = ?", new String[]{Long.toString(p.id)});
			// Starts inverted (left and top at MAX, right and bottom at 0) so the first booth sets
			// the box; a place with no booths keeps these values.
			RectF contentArea = new RectF(Float.MAX_VALUE,Float.MAX_VALUE,0,0);
			float topLeftDistanceFromOrigin = Float.MAX_VALUE;
			// The show-wide map_scale, default 1, applies unless the place has its own scale above
			// 0.001.
			float mapScale = (float) SyncEngine.getShowRecord(ctx).optDouble("map_scale", 1);
			if (p.scale > 0.001) {
				mapScale = p.scale;
			}
			for (Booth b : booths) {
				float distance = (float) Math.sqrt((b.boundsX * b.boundsX) + (b.boundsY * b.boundsY));
				if (distance < topLeftDistanceFromOrigin) {
					topLeftDistanceFromOrigin = distance;
				}
				contentArea.left = Math.min(contentArea.left,b.boundsX);
				contentArea.top = Math.min(contentArea.top,b.boundsY);
				contentArea.right = Math.max(contentArea.right,b.boundsX+b.boundsWidth);
				contentArea.bottom = Math.max(contentArea.bottom,b.boundsY+b.boundsHeight);
			}
			// Only runs when at least one booth widened the box.
			if (contentArea.left < Float.MAX_VALUE) {
				contentArea.left-=p.offsetX;
				contentArea.top-=p.offsetY;
				contentArea.right-=p.offsetX;
				contentArea.bottom-=p.offsetY;
				// Example: booth left 10, offsetX 4, mapScale 2 gives left (10-4)*2 = 12.
				contentArea.left*=mapScale;
				contentArea.top*=mapScale;
				contentArea.right*=mapScale;
				contentArea.bottom*=mapScale;
				Bitmap backdrop = ImageCaching.imageForURL(ctx,p.backgroundImageURL,false);
				if (backdrop != null) {
					// Right and bottom come from the image size instead of the booths: width 1000,
					// backgroundImageScale 2, mapScale 2 and left 12 give right 12 + 1000/2*2 =
					// 1012.
					contentArea.right = contentArea.left + (backdrop.getWidth() / p.backgroundImageScale * mapScale);
					contentArea.bottom = contentArea.top + (backdrop.getHeight() / p.backgroundImageScale * mapScale);
					backdrop.recycle();
				} else {
					// Not cached yet, so caching is requested and the booth-based box is kept for
					// now.
					ImageCaching.cacheURL(ctx,p.backgroundImageURL,null);
				}
			}
			pb.put("left",contentArea.left);
			pb.put("top",contentArea.top);
			pb.put("right", contentArea.right);
			pb.put("bottom", contentArea.bottom);
			pbounds.put(p.serverId, pb);
		}
		// The static field is assigned only after all places are done, so readers see a complete
		// map.
		pBounds = new HashMap<String, HashMap<String, Float>>(pbounds);
	}
	
	/**
	 * Computes the cache at most once while pBounds stays set; returns null when the place's
	 * serverId has no entry.
	 */
	public static HashMap<String, Float> getPlaceBounds(Context ctx, Place p) {
		if (pBounds == null) {
			calculatePlaceBounds(ctx);
		}
		return pBounds.get(p.serverId);
	}	
	
	/**
	 * Indexes follow the SELECT order in the query helpers, so scale is column 10, not in
	 * declaration order. Null zoom levels become 0.
	 */
	private static Place loadPlace(QueryResults pCursor) {
		Place p = new Place();
		p.id = pCursor.getLong(0);
		p.backgroundImageURL = pCursor.getString(1);
		p.backgroundImageScale = pCursor.getFloat(2);
		p.scale = pCursor.getFloat(10);
		p.offsetX = pCursor.getFloat(3);
		p.offsetY = pCursor.getFloat(4);
		p.width = pCursor.getFloat(5);
		p.height = pCursor.getFloat(6);
		p.serverId = pCursor.getString(7);
		p.name = pCursor.getString(8);
		p.equatorialCorrection = pCursor.getFloat(9);
		p.locationTechnology = pCursor.getString(11);
		p.sortText = pCursor.getString(12);
		p.minZoom = pCursor.isNull(13) ? 0 : pCursor.getFloat(13);
		p.maxZoom = pCursor.isNull(14) ? 0 : pCursor.getFloat(14);
		return p;
	}
	
	public static Place getPlaceMatching(Context ctx,String sqlQuery,String[] queryArgs) {
		return getPlaceMatching(ctx,sqlQuery,queryArgs,FMDatabase.getDatabase(ctx));
	}
	
	/**
	 * sqlQuery is appended after "FROM places " and must begin with its own WHERE or similar
	 * clause. Only the first row is read; null when none match.
	 */
	public static Place getPlaceMatching(Context ctx,String sqlQuery,String[] queryArgs,ShowDatabase db) {
		QueryResults pCursor = db.rawQuery("SELECT rowid, backgroundImage, backgroundImageScale, offsetX, offsetY, width, height, serverId, name, equatorialCorrection, scale, locationTechnology, sortText, minZoomLevel, maxZoomLevel FROM places "+sqlQuery,queryArgs);
		if (pCursor.moveToFirst()) {
			return loadPlace(pCursor);
		}
		return null;
	}
	
	/**
	 * A null sqlQuery loads every place. Any exception is reported and the places read so far are
	 * returned.
	 */
	public static ArrayList<Place> getPlacesMatching(Context ctx,String sqlQuery,String[] queryArgs) {
		ArrayList<Place> places = new ArrayList<Place>();
		try {
			
			QueryResults pCursor;
			if (sqlQuery == null) { 
				pCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, backgroundImage, backgroundImageScale, offsetX, offsetY, width, height, serverId, name, equatorialCorrection, scale, locationTechnology, sortText, minZoomLevel, maxZoomLevel FROM places",null);
			} else {
				pCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, backgroundImage, backgroundImageScale, offsetX, offsetY, width, height, serverId, name, equatorialCorrection, scale, locationTechnology, sortText, minZoomLevel, maxZoomLevel FROM places "+sqlQuery,queryArgs);
			}
			while (pCursor.moveToNext()) {
				places.add(loadPlace(pCursor));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Rollbar.reportException(e);
		}
		return places;
	}
	
	public List<PlaceWatermark> getPlaceWatermarks(Context ctx) {
		QueryResults wmCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowId, x, y, width, height, opacity FROM placeWatermarks WHERE placeId = ?", new String[] {Long.toString(id)});
		List<PlaceWatermark> placeWatermarks = new ArrayList<PlaceWatermark>();
		while (wmCursor.moveToNext()) {
			PlaceWatermark pw = new PlaceWatermark();
			pw.rowId = wmCursor.getLong(0);
			pw.x = wmCursor.getFloat(1);
			pw.y = wmCursor.getFloat(2);
			pw.width = wmCursor.getFloat(3);
			pw.height = wmCursor.getFloat(4);
			pw.opacity = wmCursor.getFloat(5);
			pw.placeId = id;
			// Each watermark loads its sponsors here, one extra lookup per row.
			pw.prepareSponsors(ctx);
			placeWatermarks.add(pw);
			
		}
		return placeWatermarks;
	}
	
	/**
	 * Get a cursor containing MapNotes for this Place
	 * @return A UserDatabase Cursor that selects the notes of this place
	 */
	public Cursor getMapNotesCursor(Context ctx) {
		// The caller owns the returned cursor and must close it.
		return UserDatabase.getDatabase(ctx).rawQuery("SELECT userMapNotes.notes From userMapNotes WHERE placeId = ? ORDER BY userMapNotes.placeId ASC", new String[] {Long.toString(id)});
	}

}
