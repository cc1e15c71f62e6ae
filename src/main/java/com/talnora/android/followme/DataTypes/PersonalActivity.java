/*
 * Loads the user's activity feed from the user database and hides entries whose target object no
 * longer exists in the show database. Each loader reads rows into PersonalActivity objects, groups
 * every (objectType, objectId) pair by type, then asks filterObjectIdsForType which ids still
 * exist. Activities of that type whose id was not returned are removed. Per-activity helpers build
 * an in-app link and look up a display name for the referenced object, both keyed on the same set
 * of object type strings.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PersonalActivity {
	public String name;
	public String serverId;
	public String action;
	public String message;
	public String imageUrl;
	public Date date;
	public Date lastUpdated;
	
	public String objectId;
	public String objectType;
	public String fromId;
	
	public String fromName;
	public String fromImageUrl;
	public String fromLink;
	
	/**
	 * Row cap for getAllActivities; the per-sender query has no limit.
	 */
	public static final int MAX_PERSONAL_FEED_ITEMS = 100;
	
	public PersonalActivity() {}
	
	/**
	 * Column order must match both loader SELECTs. Besides SQL NULL, the literal text "null" is
	 * also read as null. Dates are stored as seconds, possibly fractional, so 1.5 becomes a Date
	 * at 1500 ms.
	 */
	public PersonalActivity(Cursor c) {
		serverId     = c.getString(0);
		action       = c.getString(1);
		message      = (!c.isNull(2)) && (!"null".equals(c.getString(2))) ? c.getString(2) : null;
		imageUrl     = (!c.isNull(3)) && (!"null".equals(c.getString(3))) ? c.getString(3) : null;
		date         = new Date((long)(c.getDouble(4) * 1000));
		lastUpdated  = new Date((long)(c.getDouble(5) * 1000));
		
		objectId     = (!c.isNull(6)) && (!"null".equals(c.getString(6))) ? c.getString(6) : null;
		objectType   = (!c.isNull(7)) && (!"null".equals(c.getString(7))) ? c.getString(7) : null;
		fromId       = (!c.isNull(8)) && (!"null".equals(c.getString(8))) ? c.getString(8) : null;
		
		fromName     = (!c.isNull(9)) && (!"null".equals(c.getString(9))) ? c.getString(9) : null;
		fromImageUrl = (!c.isNull(10)) && (!"null".equals(c.getString(10))) ? c.getString(10) : null;
		fromLink     = (!c.isNull(11)) && (!"null".equals(c.getString(11))) ? c.getString(11) : null;
	}
	
	/**
	 * Returns up to 100 newest activities, only from senders present in the friends table because
	 * of the join on fromId.
	 */
	public static List<PersonalActivity> getAllActivities(Context ctx) {
		List<PersonalActivity> personalActivities = new ArrayList<PersonalActivity>();
		// Maps each object type to its distinct object ids, so each type costs one existence query
		// instead of one per activity.
		Map<String, List<String>> objectsToVerify = new HashMap<String, List<String>>();
		
		Cursor c = null;
		try {
			c = UserDatabase.getDatabase(ctx).rawQuery(
				"SELECT personalActivities.serverId, action, message, imageUrl, " +
				"date, lastUpdated, objectId, objectType, fromId, fromName, fromImageUrl, fromLink " +
				"FROM personalActivities, friends WHERE fromId = friends.serverId ORDER BY date DESC LIMIT ?",
				new String[]{String.valueOf(MAX_PERSONAL_FEED_ITEMS)}
			);
			// The cursor is read fully and closed before any show-database lookups run.
			while(c.moveToNext()) {
				PersonalActivity personalActivity = new PersonalActivity(c);
				personalActivities.add(personalActivity);
				
				// Only activities carrying both a non-empty type and a non-empty id are checked;
				// others are always kept.
				if (personalActivity.objectType != null && personalActivity.objectType.length() >= 1 && personalActivity.objectId != null && personalActivity.objectId.length() >= 1) {
					// Need to verify
					if (objectsToVerify.containsKey(personalActivity.objectType)) {
						// Skipping duplicates keeps the IN list short, for example two likes on
						// speaker 7 add "7" once.
						if (!objectsToVerify.get(personalActivity.objectType).contains(personalActivity.objectId)) {
							objectsToVerify.get(personalActivity.objectType).add(personalActivity.objectId);
						}
					} else {
						List<String> objectIds = new ArrayList<String>();
						objectIds.add(personalActivity.objectId);
						objectsToVerify.put(personalActivity.objectType, objectIds);
					}
				}
			}
		} finally {
			if(c != null) {
				c.close();
			}
		}
		
		// Cull down based on objectsToVerify
		if (objectsToVerify.size() >= 1) {
			for (String objectType : objectsToVerify.keySet()) {
				List<String> filterIds = filterObjectIdsForType(ctx, objectType, objectsToVerify.get(objectType));
				
				// If the lookup returns no ids at all, including for an unknown type or a failed
				// query, no activity of that type is removed.
				if (filterIds.size() >= 1) {
					Iterator<PersonalActivity> activityIterator = personalActivities.iterator();
					while (activityIterator.hasNext()) {
						PersonalActivity shouldInclude = activityIterator.next();
						
						// Example: speaker ids ["7","9"] are checked and only "7" is found, so the
						// activity pointing at speaker 9 is dropped.
						if (objectType.equals(shouldInclude.objectType) && !filterIds.contains(shouldInclude.objectId)) {
							// We didn't find the target object so nuke
							activityIterator.remove();
						}
					}
				}
			}
		}
		
		return personalActivities;
	}
	
	/**
	 * Same read-then-cull flow as getAllActivities, but for one sender, with no friends join and
	 * no row limit.
	 */
	public static List<PersonalActivity> getAllActivitiesFromId(Context ctx, String fromId) {
		List<PersonalActivity> personalActivities = new ArrayList<PersonalActivity>();
		Map<String, List<String>> objectsToVerify = new HashMap<String, List<String>>();
		
		Cursor c = null;
		try {
			c = UserDatabase.getDatabase(ctx).rawQuery(
				"SELECT serverId, action, message, imageUrl, " +
				"date, lastUpdated, objectId, objectType, fromId, fromName, fromImageUrl, fromLink " +
				"FROM personalActivities WHERE fromId = ? ORDER BY date DESC",
				new String[]{fromId}
			);
			while(c.moveToNext()) {
				PersonalActivity personalActivity = new PersonalActivity(c);
				personalActivities.add(personalActivity);
				
				if (personalActivity.objectType != null && personalActivity.objectType.length() >= 1 && personalActivity.objectId != null && personalActivity.objectId.length() >= 1) {
					// Need to verify
					if (objectsToVerify.containsKey(personalActivity.objectType)) {
						if (!objectsToVerify.get(personalActivity.objectType).contains(personalActivity.objectId)) {
							objectsToVerify.get(personalActivity.objectType).add(personalActivity.objectId);
						}
					} else {
						List<String> objectIds = new ArrayList<String>();
						objectIds.add(personalActivity.objectId);
						objectsToVerify.put(personalActivity.objectType, objectIds);
					}
				}
			}
		} finally {
			if(c != null) {
				c.close();
			}
		}
		
		// Cull down based on objectsToVerify
		if (objectsToVerify.size() >= 1) {
			for (String objectType : objectsToVerify.keySet()) {
				List<String> filterIds = filterObjectIdsForType(ctx, objectType, objectsToVerify.get(objectType));
				
				if (filterIds.size() >= 1) {
					Iterator<PersonalActivity> activityIterator = personalActivities.iterator();
					while (activityIterator.hasNext()) {
						PersonalActivity shouldInclude = activityIterator.next();
						
						if (objectType.equals(shouldInclude.objectType) && !filterIds.contains(shouldInclude.objectId)) {
							// We didn't find the target object so nuke
							activityIterator.remove();
						}
					}
				}
			}
		}
		
		return personalActivities;
	}
	
	/**
	 * Builds "<scheme>://<path>=<objectId>", for example type "speaker" with id "42" gives
	 * "<scheme>://speaker?speaker=42". Returns "" when objectId is null or the type is not one of
	 * the seven handled.
	 */
	public String createActivityUrl(Context ctx) {
		String url = "";
		
		if (objectId != null) {
			url += SyncEngine.urlscheme(ctx)+":";
			url += "//";
			
			if ("exhibitor".equals(objectType)) {
				url += "exhibitor?exhibitor=";
			} else if ("speaker".equals(objectType)) {
				url += "speaker?speaker=";
			} else if ("schedule".equals(objectType)) {
				url += "event?event=";
			} else if ("product".equals(objectType)) {
				url += "product?product=";
			} else if ("abstract".equals(objectType)) {
				url += "abstract?abstract=";
			} else if ("attendee".equals(objectType)) {
				url += "person?person=";
			} else if ("attendeePicture".equals(objectType)) {
				url += "photos?openPhotoId=";
			} else {
				return "";
			}
			
			url += objectId;
		}
		
		return url;
	}
	
	/**
	 * Looks up the referenced object's name in the show database. Exhibitors, schedules and
	 * products go through a translation helper for the given language; speakers, abstracts and
	 * attendees return the raw name. Returns "" when the id or type is missing, the type is
	 * unknown, no row matches, or the query throws.
	 */
	public String getObjectName(Context ctx, String language) {
		String objectName = "";
		
		if (objectId != null && objectType != null) {
			if ("attendeePicture".equals(objectType)) {
				// Pictures have no table row, so a fixed localized label is used.
				objectName = SyncEngine.localizeString(ctx, "Activity Picture Name");
			} else {
				String objectQuery = "";
				
				if ("exhibitor".equals(objectType)) {
					objectQuery = "SELECT name, rowid FROM exhibitors WHERE serverId = ?";
				} else if ("speaker".equals(objectType)) {
					objectQuery = "SELECT name FROM speakers WHERE serverId = ?";
				} else if ("schedule".equals(objectType)) {
					// A schedule's name is its session title, reached through schedules.sessionId.
					objectQuery = "SELECT sessions.title, sessions.rowid FROM schedules " +
								  "INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
								  "WHERE schedules.serverId = ?";
				} else if ("product".equals(objectType)) {
					objectQuery = "SELECT name, rowid FROM products WHERE serverId = ?";
				} else if ("abstract".equals(objectType)) {
					objectQuery = "SELECT name FROM papers WHERE serverId = ?";
				} else if ("attendee".equals(objectType)) {
					objectQuery = "SELECT name FROM people WHERE serverId = ?";
				} else {
					return "";
				}

				try {
					QueryResults c = FMDatabase.getDatabase(ctx).rawQuery(objectQuery, new String[] { objectId });
					if (c.moveToFirst()) {
						if ("exhibitor".equals(objectType)) {
							objectName = Utils.getExhibitorTranslation(ctx, "name", c.getString(0), language, objectId);
						} else if ("schedule".equals(objectType)) {
							objectName = Utils.getSessionTranslation(ctx, "title", c.getString(0), language, objectId);
						} else if ("product".equals(objectType)) {
							objectName = Utils.getProductTranslation(ctx, "name", c.getString(0), language, objectId);
						} else if ("speaker".equals(objectType) ||
								"abstract".equals(objectType) ||
								"attendee".equals(objectType))
						{
							// These have no translatable content
							objectName = c.getString(0);
						}
						
					}
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
			}
		}
		
		return objectName;
	}
	
	/**
	 * Returns the subset of objectIds that exist in the show table for objectType, in database row
	 * order. Unknown types return an empty list. The placeholder count equals the list size, so
	 * the list must not be empty for a valid IN clause; the loaders only call it with at least one
	 * id.
	 */
	protected static List<String> filterObjectIdsForType(Context ctx, String objectType, List<String> objectIds) {
		List<String> existingObjectIds = new ArrayList<String>();
		
		int numQueryPlaceholders = objectIds.size();
		String queryPlaceholders = Utils.createQueryPlaceholders(numQueryPlaceholders);
		String queryString = "";
		String[] queryParams = objectIds.toArray(new String[numQueryPlaceholders]);
		
		if ("exhibitor".equals(objectType)) {
			queryString = "SELECT serverId, rowid FROM exhibitors WHERE serverId IN (" + queryPlaceholders + ")";
		} else if ("speaker".equals(objectType)) {
			queryString = "SELECT serverId FROM speakers WHERE serverId IN (" + queryPlaceholders + ")";
		} else if ("schedule".equals(objectType)) {
			queryString = "SELECT schedules.serverId FROM schedules " +
						  "INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
						  "WHERE schedules.serverId IN (" + queryPlaceholders + ")";
		} else if ("product".equals(objectType)) {
			queryString = "SELECT serverId FROM products WHERE serverId IN (" + queryPlaceholders + ")";
		} else if ("abstract".equals(objectType)) {
			queryString = "SELECT serverId FROM papers WHERE serverId IN (" + queryPlaceholders + ")";
		} else if ("attendee".equals(objectType)) {
			queryString = "SELECT serverId FROM people WHERE serverId IN (" + queryPlaceholders + ")";
		} else {
			return existingObjectIds;
		}
		
		try {
			QueryResults c = FMDatabase.getDatabase(ctx).rawQuery(queryString, queryParams);
			while(c.moveToNext()) {
				existingObjectIds.add(c.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		return existingObjectIds;
	}
}
