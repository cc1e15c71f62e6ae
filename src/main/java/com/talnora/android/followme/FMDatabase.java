package com.talnora.android.followme;

import android.content.Context;
import android.database.SQLException;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ShowDatabase;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The show database of the current show (downloaded whole by SyncEngine), with the show's dates
 * and time zone. Dates in the database are Unix seconds; the show's own dates and time zone come
 * from the show record (start_date, end_date as yyyy-MM-dd, timezone).
 */
public class FMDatabase extends ShowDatabase {
	private static FMDatabase instance;
	private static File instanceFile;

	public FMDatabase(Context ctx, File db) {
		super(ctx, db);
	}

	/**
	 * One open database at a time. When the show's file path changes, the cached instance is
	 * closed and a new one opened.
	 */
	public static synchronized FMDatabase getDatabase(Context ctx) {
		ctx = FMApplication.getSafeContext(ctx);
		File path = getDatabasePath(ctx);
		if (instance == null || !path.equals(instanceFile)) {
			if (instance != null) {
				// another show's (or install's) file: let go of the open one first
				resetDatabase();
			}
			// Kept in a static, so it holds the application context rather than an activity.
			Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
			instance = new FMDatabase(app, path);
			instanceFile = path;
		}
		return instance;
	}

	/** Closes the show database (before a show change); the next getDatabase opens it again. */
	public static synchronized void resetDatabase() {
		// unlock is in finally, so a failing freeDatabase cannot leave the lock held.
		lock();
		try {
			freeDatabase();
		} finally {
			unlock();
		}
		instance = null;
		instanceFile = null;
	}

	/** The show database file is there, opens and holds tables. */
	public static boolean isValidDatabase(Context ctx) {
		File path = getDatabasePath(ctx);
		// A missing or zero-byte file is invalid without being opened.
		if (!path.isFile() || path.length() == 0) {
			return false;
		}
		try {
			QueryResults tables = getDatabase(ctx).rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table'", null);
			// An empty SQLite file opens without error but has no tables, so the count is the real
			// check.
			return tables != null && tables.moveToFirst() && tables.getLong(0) > 0;
		} catch (SQLException e) {
			SyncEngine.filterExceptions(e);
			return false;
		}
	}

	/** Whether the query returns a row; false also when it cannot run (no such table). */
	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		try {
			return getDatabase(ctx).queryHasResults(sql, args);
		} catch (SQLException e) {
			return false;
		}
	}

	public static boolean hasTable(Context ctx, String name) {
		return queryHasResults(ctx, "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { name });
	}

	/** Clears the embargo of an abstract whose embargo date has passed. */
	public static void unlockAbstract(Context ctx, String serverId) {
		getDatabase(ctx).execSQL("UPDATE papers SET embargoDate = NULL, embargoType = NULL WHERE serverId = ?", new Object[] { serverId });
	}

	/** The show's time zone (show record "timezone"), else the device's. */
	public static TimeZone getTimeZone(Context ctx) {
		JSONObject show = SyncEngine.getShowRecord(ctx);
		// A missing or empty timezone falls back to the device zone. TimeZone.getTimeZone maps an
		// unknown id to GMT.
		String id = show != null ? show.optString("timezone", "") : "";
		return id.length() > 0 ? TimeZone.getTimeZone(id) : TimeZone.getDefault();
	}

	/** Midnight (in the show's time zone) of the day of date. */
	public static Date floorDateToDay(Context ctx, Date date) {
		// This is midnight in the show's zone, not the device's. At UTC-5, 01:00 UTC is 20:00 the
		// day before and floors to that earlier day.
		Calendar cal = new GregorianCalendar(getTimeZone(ctx));
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	private static Date showDate(Context ctx, String key) {
		JSONObject show = SyncEngine.getShowRecord(ctx);
		return show != null ? SyncEngine.dateFromServerString(ctx, show.optString(key, null)) : null;
	}

	private static Date scheduleDate(Context ctx, String sql) {
		try {
			QueryResults c = getDatabase(ctx).rawQuery(sql, null);
			// MIN or MAX over no rows still returns one row holding NULL, which counts as no date.
			if (c != null && c.moveToFirst() && !c.isNull(0)) {
				// Stored as Unix seconds, while Date takes milliseconds.
				return new Date(c.getLong(0) * 1000);
			}
		} catch (SQLException e) {
			SyncEngine.filterExceptions(e);
		}
		return null;
	}

	/** The first day of the show (show record), else the day of its first session, else today. */
	public static Date getShowStartDate(Context ctx) {
		Date start = showDate(ctx, "start_date");
		if (start == null) {
			start = scheduleDate(ctx, "SELECT MIN(date) FROM schedules");
		}
		return floorDateToDay(ctx, start != null ? start : new Date());
	}

	/** The end of the show's last day (show record), else the end of its last session. */
	public static Date getShowEndDate(Context ctx) {
		Date end = showDate(ctx, "end_date");
		if (end != null) {
			Calendar cal = new GregorianCalendar(getTimeZone(ctx));
			cal.setTime(floorDateToDay(ctx, end));
			// Next midnight minus 1 ms: an end_date on the 12th gives the 12th at 23:59:59.999.
			// Adding a calendar day keeps days of a DST change right.
			cal.add(Calendar.DATE, 1);
			cal.add(Calendar.MILLISECOND, -1);
			return cal.getTime();
		}
		// date is in seconds and duration in minutes, so duration * 60 puts both in seconds.
		end = scheduleDate(ctx, "SELECT MAX(date + duration * 60) FROM schedules");
		// With no end at all, the show ends 1 ms before one day after its start.
		return end != null ? end : new Date(getShowStartDate(ctx).getTime() + 24L * 60 * 60 * 1000 - 1);
	}

	/** The start of the first session, else the show's start. */
	public static Date getEarliestScheduleDate(Context ctx) {
		Date first = scheduleDate(ctx, "SELECT MIN(date) FROM schedules");
		return first != null ? first : getShowStartDate(ctx);
	}

	/** The first day that has show dates or sessions. */
	public static Date getEarliestDate(Context ctx) {
		Date start = getShowStartDate(ctx);
		Date first = getEarliestScheduleDate(ctx);
		// Sessions may begin before the show's first day, which moves the start of the range
		// earlier.
		return floorDateToDay(ctx, first.before(start) ? first : start);
	}

	/** Days from the earliest date to the show's end, both counted. */
	public static int getNumberOfDays(Context ctx) {
		Calendar day = new GregorianCalendar(getTimeZone(ctx));
		day.setTime(getEarliestDate(ctx));
		Date last = getShowEndDate(ctx);
		int days = 0;
		// Counts each midnight from the earliest day up to the end. An end at 23:59:59.999 on the
		// third day gives 3.
		while (!day.getTime().after(last)) {
			days++;
			day.add(Calendar.DATE, 1);
		}
		// At least 1, even when the end lies before the earliest date.
		return Math.max(days, 1);
	}

	/** Now while the show runs; otherwise its first day. */
	public static Date getEffectiveDate(Context ctx) {
		Date now = new Date();
		// Both bounds are inclusive.
		if (!now.before(getEarliestDate(ctx)) && !now.after(getShowEndDate(ctx))) {
			return now;
		}
		return getEarliestDate(ctx);
	}
}
