package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataTypes.QueryResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The track filters chosen for one events list: per track type ("track" stands for a NULL
 * trackType) the set of selected track server ids. A schedule matches when it belongs to the
 * list's own selected tracks and, for every type with selections, to at least one selected track
 * of that type (a track counts with its subtracks).
 *
 * One cache is kept per list, keyed by session type, parent track and the list's selected tracks.
 * getCache hands out a copy; changes count once saveCache stores them.
 */
public class EventFilterCache {
	private static final String NULL_TRACK_TYPE = FMDatabaseConveniences.NULL_TRACK_TYPE;
	/**
	 * Shared by all lists and guarded by its own lock. It only ever holds copies, so edits made on
	 * a handed-out cache reach it only through saveCache.
	 */
	private static final Map<String, EventFilterCache> savedCaches = new HashMap<String, EventFilterCache>();

	public Map<String, EventFilterCache.TypeFilters> caches;
	private final String key;
	private final List<String> baseTracks;

	private EventFilterCache(String key, List<String> baseTracks) {
		this.key = key;
		this.baseTracks = baseTracks;
		this.caches = new LinkedHashMap<String, TypeFilters>();
	}

	/**
	 * A deep copy of the per-type sets. The base track list is shared; getCache makes it
	 * unmodifiable.
	 */
	public EventFilterCache(EventFilterCache other) {
		this(other.key, other.baseTracks);
		for (Map.Entry<String, TypeFilters> entry : other.caches.entrySet()) {
			caches.put(entry.getKey(), new TypeFilters(entry.getValue()));
		}
	}

	public static EventFilterCache getCache(Context c, String sessionType, String parentTrack, String selectedType, Map<String, String> selectedTracks) {
		// Duplicates are dropped and the ids sorted, so the key does not depend on map order. E.g.
		// values 7, 3, 7 give [3, 7] and the key "type|parent|[3, 7]"; a null part appears as
		// "null".
		List<String> baseTracks = new ArrayList<String>();
		if (selectedTracks != null) {
			for (String id : selectedTracks.values()) {
				if (id != null && !baseTracks.contains(id)) {
					baseTracks.add(id);
				}
			}
		}
		Collections.sort(baseTracks);
		String key = sessionType + "|" + parentTrack + "|" + baseTracks;
		synchronized (savedCaches) {
			EventFilterCache saved = savedCaches.get(key);
			return saved != null ? new EventFilterCache(saved) : new EventFilterCache(key, Collections.unmodifiableList(baseTracks));
		}
	}

	public static void saveCache(Context c, EventFilterCache cache) {
		synchronized (savedCaches) {
			// Stored as a copy, so later edits on the caller's cache count only after another
			// save.
			savedCaches.put(cache.key, new EventFilterCache(cache));
		}
	}

	private static String typeKey(String type) {
		return type != null ? type : NULL_TRACK_TYPE;
	}

	public void addFilter(String type, String trackId) {
		TypeFilters filters = caches.get(typeKey(type));
		if (filters == null) {
			filters = new TypeFilters();
			caches.put(typeKey(type), filters);
		}
		// A set, so selecting the same track twice counts once.
		filters.trackIds.add(trackId);
	}

	public void removeFilter(String type, String trackId) {
		TypeFilters filters = caches.get(typeKey(type));
		if (filters != null) {
			filters.trackIds.remove(trackId);
			// A type left with no selections is removed, so an empty type never narrows the
			// results.
			if (filters.filterCount() == 0) {
				caches.remove(typeKey(type));
			}
		}
	}

	public boolean containsFilter(String type, String trackId) {
		TypeFilters filters = caches.get(typeKey(type));
		return filters != null && filters.trackIds.contains(trackId);
	}

	public void clearFilters(String type) {
		caches.remove(typeKey(type));
	}

	public void clearAllFilters() {
		caches.clear();
	}

	public boolean hasFilters() {
		return filterCount() > 0;
	}

	public boolean hasTypeFilters(String type) {
		TypeFilters filters = caches.get(typeKey(type));
		return filters != null && filters.filterCount() > 0;
	}

	/**
	 * Selected tracks over all types.
	 */
	public int filterCount() {
		int count = 0;
		for (TypeFilters filters : caches.values()) {
			count += filters.filterCount();
		}
		return count;
	}

	/**
	 * Types that have selections.
	 */
	public int cacheCount() {
		int count = 0;
		for (TypeFilters filters : caches.values()) {
			if (filters.filterCount() > 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Server ids of the listed schedules that match all filters, in date order. Sub-sessions are
	 * included only with includeChildren.
	 */
	public List<String> getMatchingEventIds(Context c, String sessionType, boolean includeChildren) {
		return new ArrayList<String>(matchingSchedules(c, sessionType, null, includeChildren).keySet());
	}

	/**
	 * As getMatchingEventIds, with the selections of ignoredType left out.
	 */
	public List<String> getEventsIgnoringSelectedFilters(Context c, String sessionType, String ignoredType, boolean includeChildren) {
		// Passed through typeKey so a null ignoredType matches the entry of null-type tracks.
		return new ArrayList<String>(matchingSchedules(c, sessionType, typeKey(ignoredType), includeChildren).keySet());
	}

	/**
	 * The days of the matching schedules (of the booth, a booth rowid, when one is given), or null
	 * when no filter is set, in which case the unfiltered days apply.
	 */
	public ArrayList<Calendar> getEventDays(Context c, String boothId, String sessionType) {
		// Null, not an empty list: with no filters the caller falls back to the unfiltered days.
		if (!hasFilters()) {
			return null;
		}
		Map<String, Long[]> matching = matchingSchedules(c, sessionType, null, false);
		Set<String> boothSchedules = null;
		if (boothId != null) {
			boothSchedules = new HashSet<String>();
			QueryResults r = FMDatabase.getDatabase(c).rawQuery("SELECT scheduleId FROM boothSchedules WHERE boothId = ?", new String[] {boothId});
			while (r.moveToNext()) {
				boothSchedules.add(r.getString(0));
			}
		}
		List<Long> dates = new ArrayList<Long>();
		for (Long[] schedule : matching.values()) {
			// The rowid is compared as a string, as read from the scheduleId column.
			if (boothSchedules == null || boothSchedules.contains(Long.toString(schedule[0]))) {
				dates.add(schedule[1]);
			}
		}
		return EventDataSource.daysOf(FMDatabase.getTimeZone(c), dates);
	}

	/**
	 * The day's schedules in the columns of FMDatabaseConveniences.eventsOnDay, narrowed to the
	 * matching ones when filters are set.
	 */
	public QueryResults eventsOnDay(Context c, Date date, String sessionType, String boothId) {
		QueryResults day = FMDatabaseConveniences.eventsOnDay(c, date, new ArrayList<String>(baseTracks), sessionType, new ArrayList<String>(), boothId);
		if (!hasFilters()) {
			return day;
		}
		Set<String> matching = matchingSchedules(c, sessionType, null, false).keySet();
		List<String> rowIds = new ArrayList<String>();
		while (day.moveToNext()) {
			// Matching is keyed by server id in column 7. The rowid in column 0 is kept for the
			// query below.
			if (matching.contains(day.getString(7))) {
				rowIds.add(day.getString(0));
			}
		}
		// Rewinds to before the first row, so the caller's moveToNext loop starts at row 0.
		if (day.moveToFirst()) {
			day.moveToPrevious();
		}
		// When every row matches, the day's cursor is returned without a second query.
		if (rowIds.size() == day.getCount()) {
			return day;
		}
		// Same columns and order as the day's cursor, so callers read either one alike.
		return FMDatabase.getDatabase(c).rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor, schedules.serverId " +
				" FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
				" WHERE schedules.rowid IN (" + Utils.createQueryPlaceholders(rowIds.size()) + ")" +
				" ORDER BY schedules.date, sessions.sortText, UPPER(sessions.title)",
				rowIds.toArray(new String[rowIds.size()]));
	}

	/**
	 * serverId -> {rowid, date} of the listed schedules that belong to the base tracks and to every
	 * filtered type except ignoredType, in date order. The session type narrows them as in
	 * FMDatabaseConveniences.eventsOnDay.
	 */
	private Map<String, Long[]> matchingSchedules(Context c, String sessionType, String ignoredType, boolean includeChildren) {
		List<Set<String>> required = new ArrayList<Set<String>>();
		// No base tracks means no base requirement. A null result becomes an empty set, so then
		// nothing matches.
		if (!baseTracks.isEmpty()) {
			Set<String> base = FMDatabaseConveniences.schedulesMatchingTracks(c, baseTracks, sessionType, includeChildren);
			required.add(base != null ? base : new HashSet<String>());
		}
		for (Map.Entry<String, TypeFilters> entry : caches.entrySet()) {
			if (entry.getKey().equals(ignoredType) || entry.getValue().filterCount() == 0) {
				continue;
			}
			// Within one type a schedule needs any selected track; across types it needs all of
			// them.
			Set<String> anyOfType = new HashSet<String>();
			for (String trackId : entry.getValue().trackIds) {
				List<String> track = new ArrayList<String>();
				track.add(trackId);
				Set<String> schedules = FMDatabaseConveniences.schedulesMatchingTracks(c, track, sessionType, includeChildren);
				if (schedules != null) {
					anyOfType.addAll(schedules);
				}
			}
			required.add(anyOfType);
		}

		QueryBuilder query = new QueryBuilder("SELECT schedules.serverId, schedules.rowid, schedules.date");
		query.addFrom("schedules");
		query.addJoin("INNER JOIN sessions ON sessions.rowid = schedules.sessionId");
		query.appendAnd("schedules.unlisted = 0");
		// With includeChildren, sub-sessions are not excluded here and can match through their own
		// tracks.
		if (!includeChildren) {
			query.appendAnd("schedules.parentServerId IS NULL");
		}
		List<String> params = new ArrayList<String>();
		// The same session type rule as eventsOnDay, so filtered and unfiltered lists agree.
		if (SyncEngine.isFeatureEnabled(c, "EventFiltering", false)) {
			if (sessionType != null && sessionType.length() > 0) {
				query.appendAnd("sessions.typeId = ?");
				params.add(sessionType);
			} else {
				query.appendAnd("sessions.typeId <= 0");
			}
		}
		query.addOrder("schedules.date, sessions.sortText, UPPER(sessions.title)");

		// Insertion order keeps the query's date order for the returned ids.
		Map<String, Long[]> matching = new LinkedHashMap<String, Long[]>();
		QueryResults r = FMDatabase.getDatabase(c).rawQuery(query.getQuery(), params.toArray(new String[params.size()]));
		while (r.moveToNext()) {
			String rowId = r.getString(1);
			boolean matches = true;
			for (Set<String> set : required) {
				// The required sets hold rowids as strings, hence the string read of column 1.
				if (!set.contains(rowId)) {
					matches = false;
					break;
				}
			}
			if (matches) {
				matching.put(r.getString(0), new Long[] {r.getLong(1), r.getLong(2)});
			}
		}
		return matching;
	}

	/**
	 * The selected track server ids of one track type.
	 */
	public static class TypeFilters {
		final Set<String> trackIds;

		TypeFilters() {
			// Keeps the order tracks were selected in and holds each id once.
			trackIds = new LinkedHashSet<String>();
		}

		TypeFilters(TypeFilters other) {
			trackIds = new LinkedHashSet<String>(other.trackIds);
		}

		public int filterCount() {
			return trackIds.size();
		}
	}
}
