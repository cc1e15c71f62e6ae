package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.EventGrid.EventGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Queries behind the event list's day picker and the calendar grid. The same rules as
 * FMDatabaseConveniences.eventsOnDay apply: only listed top-level schedules count, selected tracks
 * include their subtracks, and with the EventFiltering feature on the session type narrows the
 * schedules (typeId <= 0 when no type is given).
 */
public class EventDataSource {

	/**
	 * Direct subtracks of a track, in the track hierarchy's order.
	 */
	public static ArrayList<String> getChildTracks(Context ctx, String trackId) {
		// The hierarchy is cached and shared, so the list is copied and callers may change it
		// freely. An unknown or leaf track gives an empty list.
		Map<String, ArrayList<String>> tracksByParentId = (Map<String, ArrayList<String>>) FMDatabaseConveniences.cachedTrackHierarchy(ctx).get("tracks");
		ArrayList<String> children = tracksByParentId.get(trackId);
		return children != null ? new ArrayList<String>(children) : new ArrayList<String>();
	}

	/**
	 * The days, at midnight in the show's time zone and in ascending order, that hold at least one
	 * schedule of the type, of the booth (a booth rowid) when one is given, and of all selected
	 * tracks.
	 */
	public static ArrayList<Calendar> getEventDays(Context ctx, String boothId, String sessionType, HashMap<String, String> selectedTracks) {
		ArrayList<String> trackIds = new ArrayList<String>();
		if (selectedTracks != null) {
			for (String id : selectedTracks.values()) {
				if (id != null) {
					trackIds.add(id);
				}
			}
		}
		Set<String> scheduleIds = null;
		// Tracks narrow the days only when no booth is given. With a booth, the booth alone
		// selects schedules, and scheduleIds stays null, meaning no track filter.
		if (boothId == null && trackIds.size() > 0) {
			scheduleIds = FMDatabaseConveniences.schedulesMatchingTracks(ctx, trackIds, sessionType);
		}

		List<String> params = new ArrayList<String>();
		QueryBuilder query = new QueryBuilder("SELECT DISTINCT schedules.rowid, schedules.date");
		query.addFrom("schedules");
		query.addJoin("INNER JOIN sessions ON sessions.rowid = schedules.sessionId");
		query.appendAnd("schedules.parentServerId IS NULL");
		query.appendAnd("schedules.unlisted = 0");
		if (boothId != null) {
			query.addJoin("INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid");
			query.appendAnd("boothSchedules.boothId = ?");
			params.add(boothId);
		} else if (SyncEngine.isFeatureEnabled(ctx, "EventFiltering", false)) {
			if (sessionType != null && sessionType.length() > 0) {
				query.appendAnd("sessions.typeId = ?");
				params.add(sessionType);
			} else {
				query.appendAnd("sessions.typeId <= 0");
			}
		}

		QueryResults c = FMDatabase.getDatabase(ctx).rawQuery(query.getQuery(), params.toArray(new String[params.size()]));
		List<Long> dates = new ArrayList<Long>();
		while (c.moveToNext()) {
			// Compared as strings because the set holds rowids as strings.
			if (scheduleIds == null || scheduleIds.contains(c.getString(0))) {
				dates.add(c.getLong(1));
			}
		}
		return daysOf(FMDatabase.getTimeZone(ctx), dates);
	}

	/**
	 * Distinct days, at midnight in the given zone and ascending, of the given times in epoch
	 * seconds.
	 */
	static ArrayList<Calendar> daysOf(TimeZone zone, List<Long> dates) {
		// A TreeSet drops days seen twice and keeps them ascending.
		Set<Long> dayStarts = new TreeSet<Long>();
		Calendar cal = new GregorianCalendar(zone);
		for (Long date : dates) {
			// Dates are epoch seconds. Truncating in the show's zone places a time on its local
			// day, e.g. 03:00 UTC is 22:00 of the day before at UTC-5 and counts there.
			cal.setTimeInMillis(date * 1000L);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			dayStarts.add(cal.getTimeInMillis());
		}
		ArrayList<Calendar> days = new ArrayList<Calendar>();
		for (Long dayStart : dayStarts) {
			// A separate Calendar for each day, so callers can move one without changing the
			// others.
			Calendar day = new GregorianCalendar(zone);
			day.setTimeInMillis(dayStart);
			days.add(day);
		}
		return days;
	}

	/**
	 * The grid's column groups for one day: groupType "track" gives the tracks, "room" the booths
	 * (rooms) that hold listed top-level schedules that day. With displayTracks, only those tracks,
	 * or the rooms of their schedules, are returned. A room group keeps the booth rowid in boothId.
	 */
	public static List<EventGroup> getGroupsForDay(Context c, Calendar day, String groupType, HashMap<String, String> displayTracks) {
		Date start = day.getTime();
		// The window is exactly 24 hours from the start of the given day.
		Date end = new Date(start.getTime() + 86400000L);
		String language = SyncEngine.getLanguage(c);

		List<String> params = new ArrayList<String>();
		QueryBuilder query;
		boolean rooms = "room".equals(groupType);
		if (rooms) {
			query = new QueryBuilder("SELECT DISTINCT booths.rowid, booths.serverId, booths.fullCaption, booths.number");
			query.addFrom("booths");
			query.addJoin("INNER JOIN boothSchedules ON boothSchedules.boothId = booths.rowid");
			query.addJoin("INNER JOIN schedules ON schedules.rowid = boothSchedules.scheduleId");
			// The track joins are needed only to filter rooms by track. Without displayTracks,
			// every room with a schedule that day is listed.
			if (displayTracks != null) {
				query.addJoin("INNER JOIN sessions ON sessions.rowid = schedules.sessionId");
				query.addJoin("INNER JOIN trackSessions ON trackSessions.sessionId = sessions.rowid");
				query.addJoin("INNER JOIN tracks ON tracks.rowid = trackSessions.trackId");
			}
			query.addOrder("booths.fullCaption, booths.number");
		} else {
			query = new QueryBuilder("SELECT DISTINCT tracks.rowid, tracks.serverId, tracks.title, tracks.sortText");
			query.addFrom("tracks");
			query.addJoin("INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid");
			query.addJoin("INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId");
			query.addJoin("INNER JOIN schedules ON schedules.sessionId = sessions.rowid");
			query.addOrder("tracks.sortText, upper(tracks.title)");
		}
		query.appendAnd("schedules.parentServerId IS NULL");
		query.appendAnd("schedules.unlisted = 0");
		query.appendAnd("schedules.date >= ?");
		// Schedule dates are in seconds, so the millisecond bounds are divided by 1000. The window
		// is half-open: start included, end excluded.
		params.add(Long.toString(start.getTime() / 1000));
		query.appendAnd("schedules.date < ?");
		params.add(Long.toString(end.getTime() / 1000));
		if (displayTracks != null) {
			// Display tracks are matched by their map keys, taken as track server ids.
			query.appendAnd("tracks.serverId IN (" + Utils.createQueryPlaceholders(displayTracks.size()) + ")");
			params.addAll(displayTracks.keySet());
		}

		QueryResults results = FMDatabase.getDatabase(c).rawQuery(query.getQuery(), params.toArray(new String[params.size()]));
		List<EventGroup> groups = new ArrayList<EventGroup>();
		while (results.moveToNext()) {
			EventGroup group = new EventGroup();
			group.serverId = results.getString(1);
			if (rooms) {
				group.groupType = "room";
				group.boothId = results.getString(0);
				// A room with a NULL or empty caption is titled by its number.
				group.title = results.isNull(2) || results.getString(2).length() == 0 ? results.getString(3) : results.getString(2);
			} else {
				group.groupType = "track";
				group.title = Utils.getTrackTranslation(c, "title", results.getString(2), language, results.getString(0));
			}
			// Titles are never null, so callers can sort and display them without checks.
			if (group.title == null) {
				group.title = "";
			}
			groups.add(group);
		}
		return groups;
	}
}
