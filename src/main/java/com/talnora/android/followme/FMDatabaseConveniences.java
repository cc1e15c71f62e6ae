/*
 * Answers schedule and track-filter queries against the local FMDatabase, and computes map routes
 * off the UI thread. Day listings return schedules in a 24-hour window, narrowed by booth, or by
 * session type and by the intersection of the schedules of the selected tracks. Track matching
 * relies on static caches that persist across calls until resetTrackCache clears them: a
 * parent-to-children track hierarchy, and per session type a map from track server id to schedule
 * rowids. TrackCacher uses those matches to decide which track types and tracks still lead to
 * events under the current selections. GetRouteTask computes a route between booths or route
 * points in the background and hands the result to an IRoutingViewHandler.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.RoutePoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FMDatabaseConveniences {

	
	/**
	 * Last session type whose schedules were cached; the two cached lookups set it, and
	 * resetCachedSessionType and resetTrackCache set it back to the empty string.
	 */
	static String cachedSessionType = "";
	static HashMap<String, Set<String>> cachedTrackSchedules;
	/**
	 * Keyed by session type, with null stored under the empty string; each value maps a track
	 * server id to the rowids of that track's schedules. Only lookups that exclude child schedules
	 * are stored here.
	 */
	static HashMap<String,HashMap<String, Set<String>>> cachedTrackSchedulesForSessionType = new HashMap<String, HashMap<String, Set<String>>>();
	/**
	 * Same keying as the map above, but each value is the flat set of schedule rowids for that
	 * session type.
	 */
	static HashMap<String, Set<String>> cachedSchedulesForSessionType = new HashMap<String, Set<String>>();
	/**
	 * Built lazily by cachedTrackHierarchy with two entries: "tracks", parent server id to its
	 * ordered child ids, and "roots", the ids that have no parent. Null means not built yet.
	 */
	static HashMap<String, Object> cachedTrackHierachy;

	/**
	 * Name given to tracks whose trackType column is NULL; getFilteredTracks and
	 * cacheUnselectedTracks test the same "track" literal.
	 */
	public static final String NULL_TRACK_TYPE = "track";

	/**
	 * Returns the day's top-level, listed schedules as rowid, title, date, duration, location,
	 * title again, row colour and server id, ordered by date and then by session sort text. A
	 * non-null booth id takes priority and ignores tracks and session type; otherwise the optional
	 * type filter and track filter are appended as extra AND clauses.
	 */
	public static QueryResults eventsOnDay(Context ctx, Date date, ArrayList<String> tracks, String sessionType, ArrayList<String> childTracks, String boothServerId) {
		ArrayList<String> trackIds = new ArrayList<String>();
		StringBuilder query = new StringBuilder();
		for (String track : tracks) {
			if (track != null) {
				trackIds.add(track);
			}
		}
		QueryResults results;
		// The window is a fixed 86,400,000 ms wide and is bound in seconds. For example, a date of
		// 1,000,000,000,000 ms yields the arguments 1000000000 and 1000086400, which match dates
		// from the first value up to, but not including, the second.
		Date tomorrow = new Date(date.getTime()+86400000); //add a day
		// Booth listings join through boothSchedules, so only schedules linked to that booth
		// appear, whatever track or type was passed.
		if (boothServerId != null) {
			results = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor, schedules.serverId " +
					" FROM schedules " +
					" INNER JOIN sessions " +
					" ON sessions.rowid = schedules.sessionId " +
					" INNER JOIN boothSchedules " +
					" ON boothSchedules.scheduleId = schedules.rowid " +
					" WHERE schedules.parentServerId is NULL AND schedules.unlisted = 0 AND " +
					" date >= ? AND " +
					" date < ? AND " +
					" boothSchedules.boothId = ? " +
					" ORDER BY schedules.date, sessions.sortText, UPPER(sessions.title)", 
					new String[]{Long.toString(date.getTime()/1000),Long.toString(tomorrow.getTime()/1000), boothServerId});
		} else {
			String typeIdArg = null;
			// When EventFiltering is on, a non-empty session type limits results to that typeId. A
			// null or empty type keeps only sessions with typeId <= 0. When the flag is off, no
			// type clause is added.
			if (SyncEngine.isFeatureEnabled(ctx, "EventFiltering", false)) {
				if (sessionType != null && sessionType.length() >= 1) {
					query.append(" AND sessions.typeId = ?");
					typeIdArg = sessionType;
				} else {
					query.append(" AND sessions.typeId <= 0");
				}
			}
			// the session type, if any, is bound after the two date arguments
			String[] args = typeIdArg != null
					? new String[]{Long.toString(date.getTime()/1000),Long.toString(tomorrow.getTime()/1000), typeIdArg}
					: new String[]{Long.toString(date.getTime()/1000),Long.toString(tomorrow.getTime()/1000)};
			if (trackIds.size() > 0) {
				// Schedules that belong to every selected track (descendants included) form the
				// base set.
				Set<String> scheduleIds = schedulesMatchingTracks(ctx, trackIds, sessionType);
				//get tracks from childTracks and match them too
				if (childTracks != null && childTracks.size() > 0) {
					// Each child track is matched on its own, as a one-element list, so its
					// schedules are added to the base set by union rather than intersected with
					// it.
					for (String childTracksString : childTracks) {
						ArrayList<String> childTracksArrayList = new ArrayList<String>();
						childTracksArrayList.add(childTracksString);
						Set<String> childScheduleIds = FMDatabaseConveniences.schedulesMatchingTracks(ctx, childTracksArrayList, sessionType);	
						scheduleIds.addAll(childScheduleIds);
					}					
				}
				query.append(" AND schedules.rowid IN ");
				// The set's text form, such as [3, 7], becomes the SQL list (3, 7). Rowids are
				// numeric, so they need no quoting, and an empty set becomes ().
				query.append(scheduleIds.toString().replace("[", "(").replace("]", ")"));
				results = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor, schedules.serverId " +
						" FROM schedules " +
						" INNER JOIN sessions " +
						" ON sessions.rowid = schedules.sessionId " +
						" WHERE date >= ? AND date < ?  AND schedules.parentServerId IS NULL " + query.toString() + " AND schedules.unlisted = 0 ORDER BY schedules.date, sessions.sortText, sessions.title", 
						args);
			} else {
				results = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor, schedules.serverId " +
						" FROM schedules " +
						" INNER JOIN sessions " +
						" ON sessions.rowid = schedules.sessionId " +
						" WHERE date >= ? AND date < ? AND schedules.parentServerId IS NULL " + query.toString() + " AND schedules.unlisted = 0 ORDER BY schedules.date, sessions.sortText, sessions.title", 
						args);
			}
		}
		return results;
	}
	/**
	 * Adds to sessions the schedule ids of track and of every descendant track, walking the
	 * hierarchy depth-first. The result accumulates into the caller's set, so the cached sets
	 * passed in are read but not changed.
	 */
	public static void addSessionsForTrackId(String track, Set<String> sessions, HashMap<String, Object> cachedTrackHierachy, HashMap<String, Set<String>> cachedTrackSchedules) {
		//add scheduleId if present
		Set<String> scheduleId = cachedTrackSchedules.get(track);
		if (scheduleId != null) {
			sessions.addAll(scheduleId);
		}
		// The hierarchy map must contain the "tracks" entry built by cachedTrackHierarchy; a track
		// with no children simply ends the recursion.
		HashMap<String, ArrayList<String>> subTracks = (HashMap<String, ArrayList<String>>)cachedTrackHierachy.get("tracks");
		if (subTracks.get(track) != null) {
			ArrayList<String> trackSet = subTracks.get(track);
			for (String t : trackSet) {
				addSessionsForTrackId(t,sessions,cachedTrackHierachy,cachedTrackSchedules);
			}
		}
	}

	public static HashMap<String, Set<String>> cachedTrackSchedulesForSessionType(Context ctx, String sessionType) {
		return cachedTrackSchedulesForSessionType(ctx,sessionType,false);
	}
	/**
	 * Groups schedule rowids by track server id for one session type. With includeChildren false,
	 * the result is cached per type and excludes schedules that have a parent schedule. With
	 * includeChildren true, the cache is bypassed and a fresh, uncached map that includes child
	 * schedules is returned.
	 */
	public static HashMap<String, Set<String>> cachedTrackSchedulesForSessionType(Context ctx, String sessionType, boolean includeChildren) {
		if (sessionType == null) {
			sessionType = "";
		}
		// A cached entry is reused only for the top-level form; any includeChildren call always
		// re-queries the database.
		if (cachedTrackSchedulesForSessionType.get(sessionType) == null || includeChildren) {
			String skipChildren = "";
			QueryResults trackSchedules;
			if (!includeChildren) {
				// Without child schedules the query already ends in a WHERE clause, so the type
				// filter below is joined with AND; with children it starts its own WHERE.
				skipChildren = " WHERE schedules.parentServerId IS NULL ";
			}
			if (!SyncEngine.isFeatureEnabled(ctx, "EventFiltering", false)) {
				trackSchedules = FMDatabase.getDatabase(ctx).rawQuery("select tracks.serverId, schedules.rowid from trackSessions inner join tracks on tracks.rowid = trackSessions.tracKid inner join sessions on trackSessions.sessionId = sessions.rowid INNER JOIN schedules ON schedules.sessionId = sessions.rowid" + skipChildren, null);
			} else if (!sessionType.equals("")) {
				// The type rules match eventsOnDay: a non-empty type selects that typeId, and an
				// empty type selects typeId <= 0 when filtering is enabled.
				trackSchedules = FMDatabase.getDatabase(ctx).rawQuery("select tracks.serverId, schedules.rowid from trackSessions inner join tracks on tracks.rowid = trackSessions.tracKid inner join sessions on trackSessions.sessionId = sessions.rowid INNER JOIN schedules ON schedules.sessionId = sessions.rowid " + (skipChildren.isEmpty() ? " WHERE " : skipChildren + " AND ")+" sessions.typeId = ?", new String[]{sessionType});
			} else {
				trackSchedules = FMDatabase.getDatabase(ctx).rawQuery("select tracks.serverId, schedules.rowid from trackSessions inner join tracks on tracks.rowid = trackSessions.tracKid inner join sessions on trackSessions.sessionId = sessions.rowid INNER JOIN schedules ON schedules.sessionId = sessions.rowid " + (skipChildren.isEmpty() ? " WHERE " : skipChildren + " AND ")+" sessions.typeId <= 0", null);
			}
			HashMap<String, Set<String>> trackSchedulesForSessionType = new HashMap<String, Set<String>>();
			// Each row is a (track id, schedule rowid) pair, so a track on several schedules
			// collects all their rowids in one set.
			while (trackSchedules.moveToNext()) {
				String trackId = trackSchedules.getString(0);
				Set<String> rowIds = trackSchedulesForSessionType.get(trackId);
				if (rowIds == null) {
					rowIds = new HashSet<String>();
				}
				rowIds.add(trackSchedules.getString(1));
				trackSchedulesForSessionType.put(trackId,rowIds); 
			}
			// Results that include child schedules are returned without touching the cache or
			// cachedSessionType.
			if (includeChildren) {
				return trackSchedulesForSessionType;
			}
			// cachedSessionType is only updated when at least one track had schedules, although
			// the empty map is still cached under the type.
			if (!trackSchedulesForSessionType.isEmpty()) {
				cachedSessionType = sessionType;
			}
			cachedTrackSchedulesForSessionType.put(sessionType, trackSchedulesForSessionType);
		}
		return cachedTrackSchedulesForSessionType.get(sessionType);
	}
	public static void resetCachedSessionType() {
		cachedSessionType = "";
	}
	public static Set<String> cachedSchedulesForSessionType(Context ctx, String sessionType) {
		return cachedSchedulesForSessionType(ctx, sessionType, false);
	}
	/**
	 * Returns every schedule rowid for the session type, with no track grouping. It follows the
	 * same cache, child and type rules as cachedTrackSchedulesForSessionType, except that
	 * cachedSessionType is updated even when the set is empty.
	 */
	public static Set<String> cachedSchedulesForSessionType(Context ctx, String sessionType, boolean includeChildren) {
		if (sessionType == null) {
			sessionType = "";
		}
		if (cachedSchedulesForSessionType.get(sessionType) == null || includeChildren) {
			QueryResults sessionsWithType;
			String skipChildren = "";
			if (!includeChildren) {
				skipChildren = " WHERE schedules.parentServerId IS NULL ";
			}
			if (!SyncEngine.isFeatureEnabled(ctx, "EventFiltering", false)) {
				sessionsWithType = FMDatabase.getDatabase(ctx).rawQuery("select schedules.rowid from sessions INNER JOIN schedules ON schedules.sessionId = sessions.rowid " + skipChildren, null);
			} else if (!sessionType.equals("")) {
				sessionsWithType = FMDatabase.getDatabase(ctx).rawQuery("select schedules.rowid from sessions INNER JOIN schedules ON schedules.sessionId = sessions.rowid " + (skipChildren.isEmpty() ? " WHERE " : skipChildren + " AND ") + "sessions.typeId = ?", new String[]{sessionType});
			} else {
				sessionsWithType = FMDatabase.getDatabase(ctx).rawQuery("select schedules.rowid from sessions INNER JOIN schedules ON schedules.sessionId = sessions.rowid " + (skipChildren.isEmpty() ? " WHERE " : skipChildren + " AND ") + "sessions.typeId <= 0", null);
			}
			Set<String> schedulesWithType = new HashSet<String>();
			while (sessionsWithType.moveToNext()) {
				schedulesWithType.add(sessionsWithType.getString(0));
			}
			if (includeChildren) {
				return schedulesWithType;
			}
			cachedSessionType = sessionType;
			cachedSchedulesForSessionType.put(sessionType, schedulesWithType);
		}
		return cachedSchedulesForSessionType.get(sessionType);
	}
	public static Set<String> schedulesMatchingTracks(Context ctx, List<String> selectedTrackIds, String sessionType) {
		return schedulesMatchingTracks(ctx, selectedTrackIds, sessionType, false);
	}
	/**
	 * Returns the schedule rowids shared by all selected tracks, where each track counts its
	 * descendants too. For example, if track A with child A1 yields {1,2,5} and track B yields
	 * {2,5,9}, the result is {2,5}. An empty selection returns null.
	 */
	public static Set<String> schedulesMatchingTracks(Context ctx, List<String> selectedTrackIds, String sessionType, boolean includeChildren) {
		Set<String> finalSet = null;

		HashMap<String, Set<String>> trackSchedules = FMDatabaseConveniences.cachedTrackSchedulesForSessionType(ctx, sessionType,includeChildren);
		//getting the resultant hierachy
		HashMap<String, Object> cachedTrackHierachy = FMDatabaseConveniences.cachedTrackHierarchy(ctx);

		//array containing the sets for each track id including the children of those track ids

		ArrayList<Set<String>> allTrackIdsSets = new ArrayList<Set<String>>();

		for (String selectedTrackId : selectedTrackIds) {
			Set<String> sessionIds = new HashSet<String>();
			//first get the sessions from this track id including that trackid and add it as a base
			FMDatabaseConveniences.addSessionsForTrackId(selectedTrackId,sessionIds, cachedTrackHierachy, trackSchedules);		
			//add this to the allTrackIdsSet
			allTrackIdsSets.add(sessionIds);
		}

		//find intersection of all sets in the array allTrackIdsSet
		for (Set<String> currentSet : allTrackIdsSets) {
			// The first track's set becomes the result and is narrowed in place. This is possible
			// because each set was freshly built in the loop above and is not a cached one.
			if (finalSet == null) {
				finalSet = currentSet;
			} else {
				finalSet.retainAll(currentSet);
			}
		}
		return finalSet;
	}
	/**
	 * Builds the track hierarchy from one query, then reuses it until resetTrackCache. Rows are
	 * read in sortText and title order, so the roots and each child list keep that order.
	 */
	public static HashMap<String, Object> cachedTrackHierarchy(Context ctx) {
		//build tracks and roots if not cached
		if (cachedTrackHierachy == null) {
			HashMap<String, ArrayList<String>> tracks = new HashMap<String, ArrayList<String>>();
			ArrayList<String> roots = new ArrayList<String>();
			
			QueryResults trackSchedules;
			
			trackSchedules = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, parentServerId FROM tracks ORDER BY sortText, upper(title)", null);
			
			while (trackSchedules.moveToNext()) {
				// A NULL or empty parentServerId both mark a root track.
				if (trackSchedules.isNull(1) || trackSchedules.getString(1).length() <= 0) {
					roots.add(trackSchedules.getString(0));
				} else {
					ArrayList<String> childTrackIds = tracks.get(trackSchedules.getString(1));
					if (childTrackIds == null) {
						childTrackIds = new ArrayList<String>();
						childTrackIds.add(trackSchedules.getString(0));
						tracks.put(trackSchedules.getString(1), childTrackIds);
					} else {
						childTrackIds.add(trackSchedules.getString(0));
						tracks.put(trackSchedules.getString(1),childTrackIds);
					}
				}
			}
			cachedTrackHierachy = new HashMap<String, Object>();
			cachedTrackHierachy.put("tracks", tracks);
			cachedTrackHierachy.put("roots", roots);
		}
		return cachedTrackHierachy;
	}
	/**
	 * Drops the hierarchy and both per-type schedule caches, so the next lookup of each re-queries
	 * the database.
	 */
	public static void resetTrackCache() {
		cachedTrackHierachy = null;
		cachedSessionType = "";
		cachedTrackSchedulesForSessionType.clear();
		cachedSchedulesForSessionType.clear();
	}
	public static void resetFinalSet() {
	}
	/**
	 * Maps each given track server id to its trackType. Ids not found in tracks get no entry, and
	 * an empty list returns an empty map without querying.
	 */
	public static Map<String, String> getTypesForTracks(Context context, List<String> trackIds) {
		// Map each given track id to its track type
		int trackCount = trackIds.size();
		Map<String, String> tracksToTypes = new HashMap<String, String>();
		if (trackCount > 0) {
			QueryResults trackTypeCursor = FMDatabase.getDatabase(context).rawQuery(
					"SELECT DISTINCT serverId, trackType FROM tracks WHERE serverId IN ("+ Utils.createQueryPlaceholders(trackCount)+")", 
					trackIds.toArray(new String[trackCount]));
			while (trackTypeCursor.moveToNext()) {
				if (!trackTypeCursor.isNull(1)) { // a null trackType is stored as NULL_TRACK_TYPE
					tracksToTypes.put(trackTypeCursor.getString(0), trackTypeCursor.getString(1));
				} else {
					tracksToTypes.put(trackTypeCursor.getString(0), NULL_TRACK_TYPE);
				}
			}
		}
		
		return tracksToTypes;
	}
	// track caching
	public static class TrackCacher {
		/**
		 * Holds the filter state for one selection screen. selectedTracks maps each track type to
		 * the chosen track server id, or to null when nothing of that type is chosen.
		 */
		HashMap<String, String> selectedTracks;
		String parentTrack;
		String sessionType;
		ArrayList<String> unselectedTrackTypes;
		/**
		 * Every distinct trackType in the tracks table, in ascending order, with NULL replaced by
		 * NULL_TRACK_TYPE.
		 */
		ArrayList<String> trackTypes;
		String trackType;
		
		/**
		 * cacheTrackTypes must run first: it fills trackTypes and, when no selection was given, a
		 * null selection for each type, and cacheUnselectedTracks reads both.
		 */
		public TrackCacher(Context ctx) {
			cacheTrackTypes(ctx);
			cacheUnselectedTracks(ctx);
		}
		public TrackCacher(Context ctx, HashMap<String, String> selectedTracks, String parentTrack, String sessionType, String trackType) {
			this.selectedTracks = selectedTracks;
			this.parentTrack = parentTrack;
			this.sessionType = sessionType;
			this.trackType = trackType;
			
			cacheTrackTypes(ctx);
			cacheUnselectedTracks(ctx);
			
		}
		/**
		 * Reloads the list of track types. If there is no selection map yet, it creates one with
		 * every type unselected.
		 */
		public void cacheTrackTypes(Context ctx) {
			//fetch possible track types
			QueryResults trackTypeCursor = FMDatabase.getDatabase(ctx).rawQuery(
					"SELECT DISTINCT trackType FROM tracks ORDER BY trackType ASC", null);

			ArrayList<String> newTrackTypes = new ArrayList<String>();
			while (trackTypeCursor.moveToNext()) {
				if (!trackTypeCursor.isNull(0)) { // a null trackType is stored as NULL_TRACK_TYPE
					newTrackTypes.add(trackTypeCursor.getString(0));
				} else {
					newTrackTypes.add(NULL_TRACK_TYPE);
				}
			}
			trackTypes = newTrackTypes;
			// A selection map passed to the constructor is kept as-is, even if the set of types
			// has changed since it was built.
			if (selectedTracks == null) {
				cacheSelectedTracks();
			}
		}
		public void cacheSelectedTracks() {
			this.selectedTracks = new HashMap<String, String>();
			for (int i = 0; i < trackTypes.size(); i++) {
				selectedTracks.put(trackTypes.get(i), null);
			}
		}
		
		/**
		 * Computes unselectedTrackTypes, the sorted list of types still worth offering. An
		 * unselected type qualifies when at least one of its root tracks, combined with the
		 * current selections, still matches a schedule.
		 */
		public void cacheUnselectedTracks(Context ctx) {
			ArrayList<String> selectedTrackIds = new ArrayList<String>();
			for (int i = 0; i < this.trackTypes.size(); i++) {
				String str = selectedTracks.get(this.trackTypes.get(i));
				if (str != null) {
					selectedTrackIds.add(str);
				}
			}
			
			ArrayList<String> trackHierarchy = (ArrayList<String>) FMDatabaseConveniences.cachedTrackHierarchy(ctx).get("roots");
            //build id string
            StringBuilder rootTracks = new StringBuilder();
            // Root ids are written as quoted, comma-separated literals for the IN list; with no
            // roots the list is empty and no rows come back.
            for (String track : trackHierarchy) {
                    if (rootTracks.length() > 0) {
                            rootTracks.append(",");
                    }
                    rootTracks.append("'"+track+"'");
            }
			//methodology:
			//1 - select root track ids from the track hierarchy, 2 - test to see if any of those root tracks and any other selected tracks have events, 3 - add this type to unselectedTrackTypes list 
			//if event is there, otherwise skip
			
			String query = "SELECT trackType, serverId FROM tracks WHERE serverId IN ("+rootTracks.toString()+")";
			
			QueryResults c = FMDatabase.getDatabase(ctx).rawQuery(query, null);
            Map<String, List<String>> typeIdMap = new HashMap<String, List<String>>();
            // Groups root track ids by type, so that each type's roots can be tested separately
            // below; a NULL type is grouped under "track".
            while (c.moveToNext()) {
        		String type;
        		if (c.isNull(0)) {
        			type = "track";
        		} else {
        			type = c.getString(0);
        		}
        		String id = c.getString(1);
        		
        		List<String> typeIds = typeIdMap.get(type);
        		if (typeIds == null) {
        			typeIds = new ArrayList<String>();
        		}
        		typeIds.add(id);
        		
        		typeIdMap.put(type, typeIds);
            }
            
            ArrayList<String> unselectedTracks = new ArrayList<String>();
           	// Example: with room R1 selected and "track" unselected, roots T1 and T2 of type
           	// "track" are tried in turn. If T1 and R1 share a schedule, "track" is added and T2 is
           	// not tested.
           	for (String testTrackType : trackTypes) {
        		if (this.selectedTracks.get(testTrackType) == null) {
        			// A type with no root track has no entry and is skipped.
        			List<String> rootIds = typeIdMap.get(testTrackType); 
        			if (rootIds == null) {
        				continue;
        			}
        			for (String id : rootIds) {
        				ArrayList<String> testTrackIds = new ArrayList<String>(selectedTrackIds);
        				testTrackIds.add(id);
        				Set<String> scheduleIds = schedulesMatchingTracks(ctx, testTrackIds, sessionType);
        				if (scheduleIds != null && scheduleIds.size() > 0) {
        					unselectedTracks.add(testTrackType);
        					break;
        				}
        			}
        		} else if (parentTrack != null && testTrackType.equals(this.trackType)) {
        			unselectedTracks.add(testTrackType);
        		}
        	}
            this.unselectedTrackTypes = new ArrayList<String>(unselectedTracks);
            // Sorted alphabetically so the order of types does not depend on the order in
            // trackTypes.
            Collections.sort(this.unselectedTrackTypes);
		}
		public ArrayList<String> getFilteredTracks(Context context, String trackType) {
			return getFilteredTracks(context, trackType, this.sessionType, this.parentTrack, this.selectedTracks);
		}
		/**
		 * Lists candidate tracks and keeps those that still share at least one schedule with all
		 * current selections. With a parent track and a "track" or null type, the candidates are
		 * that parent's direct children. Otherwise they are root tracks, filtered by type.
		 */
		public static ArrayList<String> getFilteredTracks(Context context, String trackType, String sessionType, String parentTrack, Map<String, String> selectedTracks) {
			ArrayList<String> allTracks = new ArrayList<String>();
			// A parent track is only used for the "track" or null type; for any other type the
			// candidates are root tracks even when a parent is set.
			if (parentTrack != null && (trackType == null || trackType.equals("track"))) {
				QueryResults c = FMDatabase.getDatabase(context).rawQuery("SELECT serverId FROM tracks WHERE parentServerId = ? ORDER BY(title) ASC", new String[] {parentTrack});
				while (c.moveToNext()) {
					allTracks.add(c.getString(0));
				}
			} else  {
				StringBuilder query = new StringBuilder("SELECT serverId FROM tracks WHERE (parentServerId IS NULL OR parentServerId = '')");
				String params[] = null;
				// "track" stands for a NULL trackType column, a non-null type is bound as a
				// parameter, and a null type lists all roots.
				if (trackType != null && trackType.equals("track")) {
					query.append(" AND (trackType IS NULL) ");
				} else if (trackType != null) {
					query.append(" AND (trackType = ?)");
					params = new String[]{trackType};
				} // for null, do not add anything
				query.append(" ORDER BY(title) ASC");
				QueryResults c = FMDatabase.getDatabase(context).rawQuery(query.toString(), params);
				while (c.moveToNext()) {
					allTracks.add(c.getString(0));
				}
			}
			
			ArrayList<String> selectedTrackIds = new ArrayList<String>();
			for (String str : selectedTracks.values()) {
				if (str != null) {
					selectedTrackIds.add(str);
				}
			}
			
			ArrayList<String> filteredTracks = new ArrayList<String>(allTracks);
			// Each candidate is tested together with every selected id. For example, if R1 is
			// selected and candidate T3 shares no schedule with R1, T3 is removed, while T4
			// sharing schedule 12 stays.
			for (String testId : allTracks) {
				ArrayList<String> testSelectedTracks = new ArrayList<String>(selectedTrackIds);
				testSelectedTracks.add(testId);
				Set<String> scheduleIds = schedulesMatchingTracks(context, testSelectedTracks, sessionType);
				if (scheduleIds == null || scheduleIds.size() < 1) {
					filteredTracks.remove(testId);
				}
			}
			
			return filteredTracks;
		}
		/**
		 * Returns true when choosing any remaining offered track would leave the event set
		 * unchanged, which means further filtering cannot narrow the results.
		 */
		public boolean allRemainingTracksHaveSameEvents(Context ctx) {
			ArrayList<String> selectedTrackIds = new ArrayList<String>();
			for (int i = 0; i < this.trackTypes.size(); i++) {
				String str = selectedTracks.get(this.trackTypes.get(i));
				if (str != null) {
					selectedTrackIds.add(str);
				}
			}
			
			List<Set<String>> eventSetsPerTrack = new ArrayList<Set<String>>();
			// The baseline is the intersection of the current selections. With nothing selected it
			// is every schedule of the session type instead.
			Set<String> baselineSet = schedulesMatchingTracks(ctx, selectedTrackIds, sessionType);
			if (baselineSet == null) {
				baselineSet = cachedSchedulesForSessionType(ctx, sessionType);
			}
			eventSetsPerTrack.add(baselineSet);
			
			// Each candidate from each offered type adds one set: the selections plus that
			// candidate. These lists are never empty, so the sets are never null.
			for (String unselectedTrackType : unselectedTrackTypes) {
				List<String> filteredTracks = getFilteredTracks(ctx, unselectedTrackType);
				for (String filteredTrackId : filteredTracks) {
					ArrayList<String> testSelectedTrackIds = new ArrayList<String>();
					testSelectedTrackIds.addAll(selectedTrackIds);
					testSelectedTrackIds.add(filteredTrackId);
					
					Set<String> sets = schedulesMatchingTracks(ctx, testSelectedTrackIds, sessionType);
					eventSetsPerTrack.add(sets);
				}
			}
			// With no candidates there is nothing to compare, so the answer is true.
			if (eventSetsPerTrack.size() < 2) {
				return true;
			}
			
			Set<String> prevSet = eventSetsPerTrack.get(0);
			// Every set is compared against the baseline in both directions; one mismatch returns
			// false, and sets that all equal the baseline also equal each other.
			for (int i = 1; i < eventSetsPerTrack.size(); i++) {
				Set<String> set = eventSetsPerTrack.get(i);
				if (!prevSet.containsAll(set) || !set.containsAll(prevSet)) {
					return false;
				}
			}
			
			return true;
		}
	}

	/**
	 * Computes a MapRoute in the background between a start and an end, each of which is either a
	 * booth or a route point. On the UI thread it shows progress, passes the route to the view,
	 * and moves the view to the right place.
	 */
	static class GetRouteTask extends AsyncTask<Void, Void, MapRoute> {
	    IRoutingViewHandler mView;
	    boolean silent;
	    ProgressDialog pd;
	    Booth startBooth, endBooth;
	    String captionContext;
	    RoutePoint startPoint, endPoint;
	    /**
	     * Set by onCancelled; the routing listener reports it, and onPostExecute uses it to
	     * suppress the failure toast.
	     */
	    boolean cancelled = false;
	    MapRouter.RoutingCancelledListener listener;
	      
	    public GetRouteTask(IRoutingViewHandler view, Booth bs, Booth be, boolean silently, String fromWhere) {
	        this.mView = view;
	        this.silent = silently;
	        this.startBooth = bs;
	        this.endBooth = be;
	        this.captionContext = fromWhere;
	    }
	      
	    public GetRouteTask(IRoutingViewHandler view, Booth bs, RoutePoint be, boolean silently, String fromWhere) {
	        this.mView = view;
	        this.silent = silently;
	        this.startBooth = bs;
	        this.endPoint = be;
	        this.captionContext = fromWhere;
	    }
	    public GetRouteTask(IRoutingViewHandler view, RoutePoint bs, Booth be, boolean silently, String fromWhere) {
	    	this.mView = view;
	    	this.silent = silently;
	    	this.startPoint = bs;
	    	this.endBooth = be;
	    	this.captionContext = fromWhere;
	    }
	    public GetRouteTask(IRoutingViewHandler view, RoutePoint bs, RoutePoint be, boolean silently, String fromWhere) {
	    	this.mView = view;
	    	this.silent = silently;
	    	this.startPoint = bs;
	    	this.endPoint = be;
	    	this.captionContext = fromWhere;
	    }
	    public GetRouteTask(IRoutingViewHandler view, boolean silently, String fromWhere) {
	        this.mView = view;
	        this.silent = silently;
	        this.captionContext = fromWhere;
	    }

	    @Override
	    public void onPreExecute() {
	        // A silent task shows no progress dialog. Otherwise any dialog left from an earlier
	        // run is dismissed before a new, indeterminate one is shown.
	        if (!silent) {
	            if (pd!=null && pd.isShowing()) {
	                pd.dismiss();
	            }
	            if (pd!=null) {
	                pd = null;
	            }
	            pd = ProgressDialog.show(mView.getContext(), SyncEngine.localizeString(mView.getContext(), "Finding Route"), null, true);
	        }
	        // The listener exposes the cancelled flag through MapRouter's cancellation interface.
	        listener = new MapRouter.RoutingCancelledListener() {
	          public boolean isRoutingCancelled() {
	            return cancelled;
	          }
	        };
	    }
	    
	    @Override
	    public MapRoute doInBackground(Void... params) {
	    	// A booth is used in preference to a route point at each end. Any combination not
	    	// matched by the first three tests goes to routeFromPoint with the two points.
	    	if (this.startBooth != null && this.endBooth != null) {
	    		return MapRouter.routeFromBooth(mView.getContext(), startBooth, endBooth);
	    	} else if (this.startBooth != null && this.endPoint != null) {
	    		return MapRouter.routeFromBooth(mView.getContext(), startBooth, endPoint);
	    	} else if (this.startPoint != null && this.endBooth != null) {
	    		return MapRouter.routeFromPoint(mView.getContext(), startPoint, endBooth);
	    	} else {
	    		return MapRouter.routeFromPoint(mView.getContext(), startPoint, endPoint);
	    	}
	    }
	    
	    @Override
	    public void onCancelled() {
	        // The flag is set before the dialog is dismissed.
	        cancelled = true;
	        if (pd!=null && pd.isShowing()) {
	            pd.dismiss();
	        }
	    }
	    
	    @Override
	    public void onPostExecute(MapRoute path) {
	    	if (!silent && pd!=null && pd.isShowing()) {
	    		pd.dismiss();
	    	}
	    	// Before the route is handed to the view, it records its endpoints, taking the booth
	    	// at each end when one was given and otherwise the route point.
	    	if (path != null) {
	    		if (startBooth != null) {
	    			path.startBooth = startBooth;
	    		} else {
	    			path.startRoutePoint = startPoint;
	    		}
	    		if (endBooth != null) {
	    			path.endBooth = endBooth;
	    		} else {
	    			path.endRoutePoint = endPoint;
	    		}
	    		this.mView.setRoute(path);
	    		String startPlaceId;
	    		if (startBooth != null) {
	    			startPlaceId = startBooth.placeServerId;
	    		} else {
	    			startPlaceId = startPoint.placeServerId;
	    		}
	    		String endPlaceId;
	    		if (endBooth != null) {
	    			endPlaceId = endBooth.placeServerId;
	    		} else {
	    			endPlaceId = endPoint.placeServerId;
	    		}
				// If the end place id is the same object as the start place id, or the view
				// already shows the start place, the route is shown in place, focused on the start
				// booth when there is one. Otherwise the start place is looked up by server id and
				// opened for the route.
				if (endPlaceId == startPlaceId || (this.mView.getPlace() != null && this.mView.getPlace().serverId.equals(startPlaceId))) {
					if (startBooth != null) {
						mView.focusOnBooth(startBooth);
					}
					this.mView.clearCache();
				} else {
					Place place = Place.getPlaceMatching(this.mView.getContext(), " WHERE serverId = ?", new String[]{startPlaceId});
					this.mView.launchPlaceForRoute(place);
				}
	    	} else {
	    		this.mView.clearSelectedBooths();
	    		// A null route clears the booth selection, and shows the localized "Unable to
	    		// Route" toast only if the task was not cancelled.
	    		if (!cancelled) {
	    			Toast.makeText(this.mView.getContext(), SyncEngine.localizeString(mView.getContext(), "noRouteTitle", "Unable to Route", this.captionContext), Toast.LENGTH_LONG).show();
	    		}
	    		this.mView.clearCache();
	    	}
	    }
	  }
}
