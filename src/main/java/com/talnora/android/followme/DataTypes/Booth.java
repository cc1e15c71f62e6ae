/*
 * Holds one map booth: its bounds, caption, exhibitor and place fields, and, for non-rectangular
 * booths, its polygon vertices. The static loaders run SQL through FMDatabase and turn each row
 * into a Booth with loadBooth, which reads columns by index and then runs two more queries: one
 * for the place's serverId and one for the ordered polygon coordinates. The geometry methods test
 * points by ray casting over a points list, or against the bounds when the booth is rectangular.
 * The idealRect* methods each shrink a starting rectangle in a different order until it fits
 * inside the polygon. calculateCaptionRect and getCaptionRect keep whichever candidate has the
 * largest area, so points must be loaded before a caption rectangle is computed.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Path;
import android.graphics.RectF;

import com.talnora.android.followme.FMDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class Booth implements Serializable{

	public long rowid;
	public String number;
	public int backgroundColor;
	public String requiredCaption;
	public String fullCaption;
	public float boundsX;
	public float boundsY;
	public float boundsWidth;
	public float boundsHeight;
	public float captionX;
	public float captionY;
	public float captionWidth;
	public float captionHeight;
	public Path path;
	/**
	 * When set, point tests use the bounds rectangle and the points list is never read.
	 */
	public boolean isRectangular;
	public String image;
	public String primaryExhibitorId;
	/**
	 * Set only when the booth is loaded through the exhibitor join in
	 * getBoothsWithExhibitorsMatching.
	 */
	public long primaryExhibitorRowid;
	public String primaryExhibitorName;
	public String serverId;
	public String type;
	public HashSet<String> exhibitorIds;
	public boolean visited = false;
	public long subPlaceId = -1;
	public long z;
	/**
	 * Filled by calculateCaptionRect and null until then; once set, it is never recomputed.
	 */
	public RectF captionRect;
	/**
	 * serverId of the places row that the booth's placeId column refers to; stays null when no
	 * such row exists.
	 */
	public String placeServerId;
	
	public String actionUrl;
	
	/**
	 * Polygon vertices in orderNumber order; null for rectangular booths and for booths with no
	 * coordinate rows.
	 */
	public List<Point> points;
	
	/**
	 * Returns true when segments AB and EF cross. It finds where the two infinite lines meet, then
	 * checks, within a tolerance of 1e-05, that this point lies on both segments.
	 */
	public static boolean linesIntersect(Point A, Point B, Point E, Point F)
	{
		//  Fail if either line segment is zero-length.
		if((A.x == B.x && A.y == B.y) || (E.x == F.x && E.y == F.y))
			return false;

		// Direction vectors of both segments and the offset from E to A, which feed the parametric
		// solution below.
		float abX = B.x - A.x;
		float efX = F.x - E.x;
		float abY = B.y - A.y;
		float efY = F.y - E.y;
		float aeX = A.x - E.x;
		float aeY = A.y - E.y;

		float lenAB = (float) Math.sqrt(abX * abX + abY * abY);
		float lenEF = (float) Math.sqrt(efX * efX + efY * efY);

		//  Fail if the lines are parallel.
		float cos = (abX * efX + abY * efY) / (lenAB * lenEF);
		// Only a cosine of exactly ±1 counts as parallel; such segments return false, even
		// collinear ones that overlap.
		if (Math.abs(cos) == 1.0f) return false;

		//  Find the intersection point of the two infinite lines.
		float div = efY * abX - efX * abY;
		// ua is the crossing's position along AB, where 0 is A and 1 is B; the intersection point
		// is built from ua alone.
		float ua = (efX * aeY - efY * aeX) / div;
		float ub = (abX * aeY - abY * aeX) / div;

		Point intersection = new Point(0, 0);
		intersection.x = A.x + ua * abX;
		intersection.y = A.y + ua * abY;

		//  The intersection lies on a segment when its distances to both ends add up to the segment length.
		abX = intersection.x - A.x;
		efX = intersection.x - B.x;
		abY = intersection.y - A.y;
		efY = intersection.y - B.y;
		// Example: A=(0,0), B=(4,0). A crossing at (1,0) gives 1+3=4, equal to lenAB, so it is on
		// the segment. A crossing at (5,0) gives 5+1=6, so it is off the segment.
		float segmentLenAB = (float) Math.sqrt(abX * abX + abY * abY) + (float) Math.sqrt(efX * efX + efY * efY);

		abX = intersection.x - E.x;
		efX = intersection.x - F.x;
		abY = intersection.y - E.y;
		efY = intersection.y - F.y;
		float segmentLenEF = (float) Math.sqrt(abX * abX + abY * abY) + (float) Math.sqrt(efX * efX + efY * efY);

		// A crossing at an endpoint also passes, because its distances still add up to the segment
		// length.
		return !(Math.abs(lenAB - segmentLenAB) > 1e-05) && !(Math.abs(lenEF - segmentLenEF) > 1e-05);
	}
	
	public boolean pointIsInside(Point point)
	{
		return pointIsInside(point, points);
	}
	
	/**
	 * Tells whether point lies inside the booth. Rectangular booths use their bounds; other booths
	 * use the given vertex list.
	 */
	public boolean pointIsInside(Point point, List<Point> pointsList)
	{
		if(isRectangular)
		{
			RectF boothRect = new RectF(boundsX, boundsY, boundsX + boundsWidth, boundsY + boundsHeight);
			// RectF.contains includes the left and top edges but excludes the right and bottom
			// edges.
			return boothRect.contains(point.x, point.y);
		}
		
		// Ray casting: count the polygon edges crossed by a horizontal line to x = 0.
		final Point pointExtended = new Point(0, point.y);
		int intersections = 0;
		
		for(int i = 0; i < pointsList.size(); i++)
		{
			Point firstCoordinate = pointsList.get(i);
			// The last vertex wraps around to the first, so the closing edge is tested too.
			Point nextCoordinate = (i + 1 == pointsList.size() ? pointsList.get(0) : pointsList.get(i + 1));
			
			if(linesIntersect(point, pointExtended, new Point(firstCoordinate.x, firstCoordinate.y), new Point(nextCoordinate.x, nextCoordinate.y)))
			{
				intersections++;
			}
		}
		
		// An odd count means inside. Example, a square from (2,2) to (6,6): the point (4,4)
		// crosses only the edge x=2 on its way to x=0, so the count is 1 and it is inside. The
		// point (8,4) crosses x=6 and x=2, so the count is 2 and it is outside.
		return intersections % 2 != 0;
	}
	
	public RectF idealRectShrinkingWidth(RectF r)
	{
		return idealRectShrinkingWidth(r, points);
	}
	
	/**
	 * Narrows r to fit the polygon, width first. Left and right move inward in 3-unit steps until
	 * probe points at 1/2, 1/4 and 3/4 of the height are inside. Top and bottom are then pulled in
	 * the same way, using probes placed on the narrowed width. Next each corner is nudged one unit
	 * diagonally until it is inside. Last, every side shrinks by one until rectIsInside holds.
	 */
	public RectF idealRectShrinkingWidth(RectF r, List<Point> pointsList)
	{
		float left = r.left;
		float top = r.top;
		// right and bottom hold absolute coordinates, equal to r.right and r.bottom.
		float right = r.left + r.width();
		float bottom = r.top + r.height();
		
		float medY = top + (bottom - top) * 0.5f;
		
		// Each loop stops when the probe is inside or the edges meet; left can pass right by up to
		// 2 units, since it moves 3 at a time.
		while(!pointIsInside(new Point(left, medY), pointsList) && right > left)
		{
			left += 3;
		}
		
		medY = top + (bottom - top) * 0.25f;
		
		while(!pointIsInside(new Point(left, medY), pointsList) && right > left)
		{
			left += 3;
		}
		
		medY = top + (bottom - top) * 0.75f;
		
		while(!pointIsInside(new Point(left, medY), pointsList) && right > left)
		{
			left += 3;
		}
		
		medY = top + (bottom - top) * 0.5f;
		
		while(!pointIsInside(new Point(right, medY), pointsList) && right > left)
		{
			right -= 3;
		}
		
		medY = top + (bottom - top) * 0.25f;
		
		while(!pointIsInside(new Point(right, medY), pointsList) && right > left)
		{
			right -= 3;
		}
		
		medY = top + (bottom - top) * 0.75f;
		
		while(!pointIsInside(new Point(right, medY), pointsList) && right > left)
		{
			right -= 3;
		}
		
		// Vertical probes are placed across the width already narrowed above.
		float medX = left + (right - left) * 0.5f;
		
		while(!pointIsInside(new Point(medX, top), pointsList) && bottom > top)
		{
			top += 3;
		}
		
		medX = left + (right - left) * 0.25f;
		
		while(!pointIsInside(new Point(medX, top), pointsList) && bottom > top)
		{
			top += 3;
		}
		
		medX = left + (right - left) * 0.75f;
		
		while(!pointIsInside(new Point(medX, top), pointsList) && bottom > top)
		{
			top += 3;
		}
		
		medX = left + (right - left) * 0.5f;
		
		while(!pointIsInside(new Point(medX, bottom), pointsList) && bottom > top)
		{
			bottom -= 3;
		}
		
		medX = left + (right - left) * 0.25f;
		
		while(!pointIsInside(new Point(medX, bottom), pointsList) && bottom > top)
		{
			bottom -= 3;
		}
		
		medX = left + (right - left) * 0.75f;
		
		while(!pointIsInside(new Point(medX, bottom), pointsList) && bottom > top)
		{
			bottom -= 3;
		}
		
		// Each corner moves one unit on both axes at once, so it travels along a diagonal toward
		// the centre.
		while(!pointIsInside(new Point(left, top), pointsList) && bottom > top && right > left)
		{
			left += 1;
			top += 1;
		}
		
		while(!pointIsInside(new Point(right, top), pointsList) && bottom > top && right > left)
		{
			right -= 1;
			top += 1;
		}
		
		while(!pointIsInside(new Point(right, bottom), pointsList) && bottom > top && right > left)
		{
			right -= 1;
			bottom -= 1;
		}
		
		while(!pointIsInside(new Point(left, bottom), pointsList) && bottom > top && right > left)
		{
			left += 1;
			bottom -= 1;
		}
		
		
		// right - left + left equals right, and bottom - top + top equals bottom. This loop is the
		// final guarantee that no vertex lies inside and all four corners are in the polygon.
		while(right > left && bottom > top && !rectIsInside(new RectF(left, top, right - left + left, bottom - top + top), pointsList))
		{
			left += 1;
			right -= 1;
			top += 1;
			bottom -= 1;
		}
		
		// When the edges have met, the result can be empty or inverted rather than null.
		return new RectF(left, top, right - left + left, bottom - top + top);
	}
	
	/**
	 * Tries a rectangle narrowed by 3 on each side and slides it down one unit per step. Whenever
	 * it reaches r.bottom, it restarts at the original top, 3 units shorter. Example, with top 0
	 * and bottom 30: 0..27, then 1..28, 2..29, 3..30, then 0..24, and so on. Returns null once the
	 * height falls to 3 or below.
	 */
	public RectF idealRectSlidingVert(RectF r, List<Point> pointsList)
	{
		float left = r.left;
		float top = r.top;
		float right = r.left + r.width();
		float bottom = r.top + r.height();
		
		RectF slidingRect = new RectF(left + 3, top, right - 3, bottom);
		
		while(!rectIsInside(slidingRect, pointsList))
		{
			// On the first pass the rectangle already touches r.bottom, so the first step shrinks
			// it instead of sliding it.
			if(slidingRect.bottom >= r.bottom)
			{
				bottom = bottom - 3;
				slidingRect.top = top;
				slidingRect.bottom = bottom;
			}
			else
			{
				slidingRect.top++;
				slidingRect.bottom++;
			}
			
			if(slidingRect.height() <= 3)
			{
				// null means nothing fit; getCaptionRect scores it as area 0 and excludes it.
				slidingRect = null;
				break;
			}
		}
		
		return slidingRect;
	}
	
	public RectF idealRectShrinkingHeight(RectF r)
	{
		return idealRectShrinkingHeight(r, points);
	}
	
	/**
	 * Same steps as idealRectShrinkingWidth, but top and bottom are trimmed first. The horizontal
	 * probes therefore use the narrowed height, so the result can differ.
	 */
	public RectF idealRectShrinkingHeight(RectF r, List<Point> pointsList)
	{
		float left = r.left;
		float top = r.top;
		float right = r.left + r.width();
		float bottom = r.top + r.height();
		
		float medX = left + (right - left) * 0.5f;
		
		while(!pointIsInside(new Point(medX, top), pointsList) && bottom > top)
		{
			top += 3;
		}
		
		medX = left + (right - left) * 0.25f;
		
		while(!pointIsInside(new Point(medX, top), pointsList) && bottom > top)
		{
			top += 3;
		}
		
		medX = left + (right - left) * 0.75f;
		
		while(!pointIsInside(new Point(medX, top), pointsList) && bottom > top)
		{
			top += 3;
		}
		
		medX = left + (right - left) * 0.5f;
		
		while(!pointIsInside(new Point(medX, bottom), pointsList) && bottom > top)
		{
			bottom -= 3;
		}
		
		medX = left + (right - left) * 0.25f;
		
		while(!pointIsInside(new Point(medX, bottom), pointsList) && bottom > top)
		{
			bottom -= 3;
		}
		
		medX = left + (right - left) * 0.75f;
		
		while(!pointIsInside(new Point(medX, bottom), pointsList) && bottom > top)
		{
			bottom -= 3;
		}
		
		float medY = top + (bottom - top) * 0.5f;
		
		while(!pointIsInside(new Point(left, medY), pointsList) && right > left)
		{
			left += 3;
		}
		
		medY = top + (bottom - top) * 0.25f;
		
		while(!pointIsInside(new Point(left, medY), pointsList) && right > left)
		{
			left += 3;
		}
		
		medY = top + (bottom - top) * 0.75f;
		
		while(!pointIsInside(new Point(left, medY), pointsList) && right > left)
		{
			left += 3;
		}
		
		medY = top + (bottom - top) * 0.5f;
		
		while(!pointIsInside(new Point(right, medY), pointsList) && right > left)
		{
			right -= 3;
		}
		
		medY = top + (bottom - top) * 0.25f;
		
		while(!pointIsInside(new Point(right, medY), pointsList) && right > left)
		{
			right -= 3;
		}
		
		medY = top + (bottom - top) * 0.75f;
		
		while(!pointIsInside(new Point(right, medY), pointsList) && right > left)
		{
			right -= 3;
		}
		
		while(!pointIsInside(new Point(left, top), pointsList) && bottom > top && right > left)
		{
			left += 1;
			top += 1;
		}
		
		while(!pointIsInside(new Point(right, top), pointsList) && bottom > top && right > left)
		{
			right -= 1;
			top += 1;
		}
		
		while(!pointIsInside(new Point(right, bottom), pointsList) && bottom > top && right > left)
		{
			right -= 1;
			bottom -= 1;
		}
		
		while(!pointIsInside(new Point(left, bottom), pointsList) && bottom > top && right > left)
		{
			left += 1;
			bottom -= 1;
		}
		
		
		while(right > left && bottom > top && !rectIsInside(new RectF(left, top, right - left + left, bottom - top + top), pointsList))
		{
			left += 1;
			right -= 1;
			top += 1;
			bottom -= 1;
		}
		
		return new RectF(left, top, right - left + left, bottom - top + top);
	}
	
	public RectF idealRectShrinkingDiagonals(RectF r)
	{
		return idealRectShrinkingDiagonals(r, points);
	}
	
	/**
	 * Skips probing and only shrinks every side by one until rectIsInside holds or the sides meet.
	 * Example: 100×60 that first fits after 10 steps ends at 80×40.
	 */
	public RectF idealRectShrinkingDiagonals(RectF r, List<Point> pointsList)
	{
		float left = r.left;
		float top = r.top;
		float right = r.left + r.width();
		float bottom = r.top + r.height();
		
		while(right > left && bottom > top && !rectIsInside(new RectF(left, top, right - left + left, bottom - top + top), pointsList))
		{
			left += 1;
			right -= 1;
			top += 1;
			bottom -= 1;
		}
		
		return new RectF(left, top, right - left + left, bottom - top + top);
	}
	
	public boolean rectIsInside(RectF r)
	{
		return rectIsInside(r, points);
	}
	
	/**
	 * Returns false when any polygon vertex lies inside r; this catches inward notches that corner
	 * tests alone would miss. Otherwise all four corners must pass pointIsInside.
	 */
	public boolean rectIsInside(RectF r, List<Point> pointsList)
	{
		for(int i = 0; i < pointsList.size(); i++)
		{
			// The comparisons are strict, so a vertex lying on r's border does not reject it.
			if (r.left < pointsList.get(i).x && r.left + r.width() > pointsList.get(i).x &&
					r.top < pointsList.get(i).y && r.top + r.height() > pointsList.get(i).y)
			{
				return false;
			}
		}
		
		return (pointIsInside(new Point(r.left,r.top),pointsList) && 
				pointIsInside(new Point(r.left + r.width(),r.top),pointsList) && 
				pointIsInside(new Point(r.left + r.width(),r.top + r.height()),pointsList) && 
				pointIsInside(new Point(r.left,r.top + r.height()),pointsList));
		
	}
	
	/**
	 * Does nothing when captionRect is already set. A polygon booth needs points loaded and more
	 * than three vertices; otherwise captionRect stays null. Unlike getCaptionRect, the sliding
	 * candidate is not considered.
	 */
	public void calculateCaptionRect()
	{
		RectF r = new RectF(boundsX, boundsY, boundsX + boundsWidth, boundsY + boundsHeight);
		
		if(captionRect == null)
		{
			// Rectangular booths use their whole bounds as the caption area.
			if(isRectangular)
				captionRect = new RectF(r);
			else
			{
				if(points != null)
				{
					if(points.size() > 3)
					{
						RectF idealRectWidth = idealRectShrinkingWidth(r);
						RectF idealRectHeight = idealRectShrinkingHeight(r);
						RectF idealRectDiagonals = idealRectShrinkingDiagonals(r);
						
						float areaWidth = idealRectWidth.width() * idealRectWidth.height();
						float areaHeight = idealRectHeight.width() * idealRectHeight.height();
						float areaDiagonals = idealRectDiagonals.width() * idealRectDiagonals.height();
						
						// Ties go to the width-first result, then to the height-first one. For
						// example, areas of 50, 50 and 40 pick width-first.
						if(areaWidth >= areaHeight && areaWidth >= areaDiagonals)
							captionRect = new RectF(idealRectWidth);
						else if(areaHeight >= areaWidth && areaHeight >= areaDiagonals)
							captionRect = new RectF(idealRectHeight);
						else
							captionRect = new RectF(idealRectDiagonals);
					}
				}
			}
		}
	}
	
	/**
	 * Computes a fresh rectangle from the caller's r and vertex list without touching captionRect.
	 * It adds idealRectSlidingVert as a fourth candidate, which wins every tie it is part of.
	 */
	public RectF getCaptionRect(RectF r, List<Point> pointsList)
	{
		if(isRectangular)
			return new RectF(r);
		// Three or fewer vertices give an empty RectF rather than null.
		if(pointsList == null || pointsList.size() <= 3)
			return new RectF();
			
		RectF idealRectWidth = idealRectShrinkingWidth(r, pointsList);
		RectF idealRectHeight = idealRectShrinkingHeight(r, pointsList);
		RectF idealRectDiagonals = idealRectShrinkingDiagonals(r, pointsList);
		RectF idealRectSlidingVert = idealRectSlidingVert(r, pointsList);
		
		float areaWidth = idealRectWidth.width() * idealRectWidth.height();
		float areaHeight = idealRectHeight.width() * idealRectHeight.height();
		float areaDiagonals = idealRectDiagonals.width() * idealRectDiagonals.height();
		
		// A null sliding result keeps area 0, and the null check below excludes it.
		float areaSliding = 0;
		
		if(idealRectSlidingVert != null)
			areaSliding = idealRectSlidingVert.width() * idealRectSlidingVert.height();
		
		if(idealRectSlidingVert != null && areaSliding >= areaWidth && areaSliding >= areaHeight && areaSliding >= areaDiagonals)
			return new RectF(idealRectSlidingVert);
		else if(areaWidth >= areaHeight && areaWidth >= areaDiagonals)
			return new RectF(idealRectWidth);
		else if(areaHeight >= areaWidth && areaHeight >= areaDiagonals)
			return new RectF(idealRectHeight);
		else
			return new RectF(idealRectDiagonals);
	}
	
	
	
	/**
	 * Load a booth from the database.
	 * 
	 * @param boothsc Should be positioned over the row of data for the booth you want to load.  It should have ALL the below fields in its result set.
	 * 		<code> 
	 * 		SELECT booths.rowid, 
			booths.number, 
			booths.backgroundColor, 
			booths.requiredCaption, 
			booths.fullCaption,
			booths.boundsX,
			booths.boundsY,
			booths.boundsWidth,
			booths.boundsHeight,
			booths.captionX,
			booths.captionY,
			booths.captionWidth,
			booths.captionHeight,
			booths.isRectangular,
			booths.image,
			booths.type,
			booths.exhibitorId,
			booths.serverId,
			booths.placeId
		   </code>
	 * @return the booth
	 */
	public static Booth loadBooth(Context ctx, QueryResults boothsc)
	{
		Booth b = new Booth();
		b.rowid = boothsc.getInt(0);
		b.number = boothsc.getString(1);
		b.backgroundColor = boothsc.getInt(2);
		b.requiredCaption = boothsc.getString(3);
		// If reading column 4 throws SQLiteException, the stack trace is printed and fullCaption
		// stays null, so loading continues.
		try
		{
			b.fullCaption = boothsc.getString(4);
		}
		catch(SQLiteException exc)
		{
			exc.printStackTrace();
		}
		b.boundsX = boothsc.getFloat(5);
		b.boundsY = boothsc.getFloat(6);
		b.boundsWidth = boothsc.getFloat(7);
		b.boundsHeight = boothsc.getFloat(8);
		b.captionX = boothsc.getFloat(9);
		b.captionY = boothsc.getFloat(10);
		b.captionWidth = boothsc.getFloat(11);
		b.captionHeight = boothsc.getFloat(12);
		// Any nonzero value counts as rectangular.
		b.isRectangular = boothsc.getInt(13) != 0;
		b.image = boothsc.getString(14);
		// More than 20 columns means the exhibitor join is present. Columns 19 and 20 must both be
		// non-null to fill the primary exhibitor id, name and rowid; otherwise booths.exhibitorId
		// at column 16 is used.
		if(boothsc.getColumnCount() > 20 && 
				(!boothsc.isNull(19) && !boothsc.isNull(20))) 
		{
			//This booth is loading an expanded set of Exhibitor data, as from getBoothsWithExhibitorsMatching()
			b.primaryExhibitorId = boothsc.getString(19);
			b.primaryExhibitorName = boothsc.getString(20);
			b.primaryExhibitorRowid = boothsc.getLong(21);
		}
		else if(!boothsc.isNull(16))
		{
			b.primaryExhibitorId = boothsc.getString(16);
		}
		b.serverId = boothsc.getString(17);
		// A null type becomes an empty string, so type is never null after loading.
		if(boothsc.getString(15) != null)
		{
			b.type = boothsc.getString(15);
		}
		else
		{
			b.type = "";
		}

		// Column 18 holds booths.placeId, which is used to look up the place's serverId.
		QueryResults placeServerId = FMDatabase.getDatabase(ctx)
				.rawQuery("SELECT serverId FROM places WHERE rowid = ?", 
						new String[]{boothsc.getString(18)});
		
		if (placeServerId.moveToFirst()) {
			b.placeServerId = placeServerId.getString(0);
		}			
		
		
		// Coordinates are fetched only for non-rectangular booths and are sorted by orderNumber,
		// which keeps the vertex order that ray casting relies on.
		QueryResults boothCoordinates = FMDatabase.getDatabase(ctx).rawQuery("SELECT boothCoordinates.boothId, boothCoordinates.x, boothCoordinates.y, orderNumber FROM boothCoordinates INNER JOIN booths ON booths.rowid = boothId WHERE booths.isRectangular = 0 AND booths.rowid = ? ORDER BY boothId, orderNumber", new String[]{Long.toString(b.rowid)});
		
		while(boothCoordinates.moveToNext())
		{
			float x, y;
			// The list is created only when the first row arrives, so a booth with no coordinate
			// rows keeps points as null.
			if(b.points == null)
			{
				b.points = new ArrayList<Point>();
			}
			
			// The coordinates are read as strings and parsed; a non-numeric value makes
			// Float.valueOf throw NumberFormatException.
			x = Float.valueOf(boothCoordinates.getString(1));
			y = Float.valueOf(boothCoordinates.getString(2));
			
			b.points.add(new Point(x,y));
		}
		
		return b;
	}
	
	/**
	 * Loads only the first row matching the caller's clause, using the 19 columns in the order
	 * loadBooth reads them.
	 */
	public static Booth getBoothMatching(Context ctx, String sql, String[] params)
	{
		Booth result;
		
		final String SQL_BASE = "SELECT booths.rowid, " +
				"booths.number, " +
				"booths.backgroundColor, " +
				"booths.requiredCaption, " +
				"booths.fullCaption, " +
				"booths.boundsX, " +
				"booths.boundsY, " +
				"booths.boundsWidth, " +
				"booths.boundsHeight, " +
				"booths.captionX, " +
				"booths.captionY, " +
				"booths.captionWidth, " +
				"booths.captionHeight, " +
				"booths.isRectangular, " +
				"booths.image, " +
				"booths.type, " +
				"booths.exhibitorId, " +
				"booths.serverId, " +
				"booths.placeId" +
				" FROM booths ";
		
		// sql is appended right after FROM booths and must start with a WHERE or similar clause;
		// null is returned when no row matches.
		QueryResults boothsc = FMDatabase.getDatabase(ctx).rawQuery(SQL_BASE + sql, params);
		if(!boothsc.moveToFirst())
			return null;
		result = loadBooth(ctx, boothsc);
		return result;
	}

	/**
	 * Loads every row matching the caller's clause, appended after FROM booths. The array is sized
	 * by the row count, and each booth is stored at its cursor position, so no matches give an
	 * empty array.
	 */
	public static Booth[] getBoothsMatching(Context ctx, String sql, String[] params){
		Booth[] booths;
		final String SQL_BASE = "SELECT booths.rowid, " +
				"booths.number, " +
				"booths.backgroundColor, " +
				"booths.requiredCaption, " +
				"booths.fullCaption, " +
				"booths.boundsX, " +
				"booths.boundsY, " +
				"booths.boundsWidth, " +
				"booths.boundsHeight, " +
				"booths.captionX, " +
				"booths.captionY, " +
				"booths.captionWidth, " +
				"booths.captionHeight, " +
				"booths.isRectangular, " +
				"booths.image, " +
				"booths.type, " +
				"booths.exhibitorId, " +
				"booths.serverId, " +
				"booths.placeId" +
				" FROM booths ";
		
		QueryResults boothsc = FMDatabase.getDatabase(ctx).rawQuery(SQL_BASE + sql, params);
		booths = new Booth[boothsc.getCount()];
		while (boothsc.moveToNext()){
			booths[boothsc.getPosition()] = Booth.loadBooth(ctx, boothsc);
		}
		return booths;
	}

	/**
	 * Joins places, boothExhibitors and exhibitors so each row has 22 columns, which makes
	 * loadBooth fill the primary exhibitor fields. params supplies the places.serverId
	 * placeholder. exhibitorsList is pasted directly into the IN list, so its items must already
	 * be valid SQL literals. A booth linked to several listed exhibitors appears once per
	 * exhibitor.
	 */
	public static Booth[] getBoothsWithExhibitorsMatching(Context ctx, String[] params, String exhibitorsList)
	{
		String sql = "SELECT booths.rowid, " +
				"booths.number, " +
				"booths.backgroundColor, " +
				"booths.requiredCaption, " +
				"booths.fullCaption, " +
				"booths.boundsX, " +
				"booths.boundsY, " +
				"booths.boundsWidth, " +
				"booths.boundsHeight, " +
				"booths.captionX, " +
				"booths.captionY, " +
				"booths.captionWidth, " +
				"booths.captionHeight, " +
				"booths.isRectangular, " +
				"booths.image, " +
				"booths.type, " +
				"booths.exhibitorId, " +
				"booths.serverId, " +
				"booths.placeId, " +
				"exhibitors.serverId, " +
				"exhibitors.name, " +
				"exhibitors.rowid" +
				" FROM booths " +
				"INNER JOIN places ON places.rowid = booths.placeId " +
				"INNER JOIN boothExhibitors ON boothExhibitors.boothId = booths.rowid " +
				"INNER JOIN exhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid " + 
				"WHERE places.serverId = ? AND exhibitors.serverId IN (" + exhibitorsList + ")";

		QueryResults boothsc = FMDatabase.getDatabase(ctx).rawQuery(sql, params);

		Booth[] booths = new Booth[boothsc.getCount()];

		while (boothsc.moveToNext()){
			booths[boothsc.getPosition()] = Booth.loadBooth(ctx, boothsc);
		}

		return booths;
	}
	
	/**
	 * Builds a booth from a map location shifted by its place's offset. Only boundsX, boundsY and
	 * placeServerId are set; the width and height stay 0, and points stays null.
	 */
	public static Booth loadBoothFromLocation(MapLocation location)
	{
		Booth b = new Booth();
		
		b.boundsX = location.location.x + location.place.offsetX;
		b.boundsY = location.location.y + location.place.offsetY;
		b.placeServerId = location.place.serverId;
		
		return b;
	}
}
