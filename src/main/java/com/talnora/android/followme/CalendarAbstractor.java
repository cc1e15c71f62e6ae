/*
 * Exports one schedule entry to the device calendar. saveEvent builds the event's column values
 * and, for an entry tied to a user row, looks up the provider event id stored earlier. It tries to
 * update that event, and inserts a new one when there is no stored id or the update changed no
 * row. The resulting id is then written back, with the row marked exported. getInstance hands out
 * one lazily created shared object, and the class keeps no other state.
 */
package com.talnora.android.followme;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Writes schedule items into the device calendar through the Calendar provider. When the event
 * belongs to a userScheduleItems row, the provider's event id is kept in calendarEventId, so a
 * second export of the same item updates that event instead of adding another one.
 */
public class CalendarAbstractor {
	private static CalendarAbstractor instance;

	/**
	 * Synchronized so that two threads calling this for the first time cannot create two
	 * instances.
	 */
	public static synchronized CalendarAbstractor getInstance() {
		if (instance == null) {
			instance = new CalendarAbstractor();
		}
		return instance;
	}

	public void saveEvent(Context ctx, EventInfo info) {
		ContentResolver resolver = ctx.getContentResolver();

		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.CALENDAR_ID, info.calendarId);
		values.put(CalendarContract.Events.TITLE, info.title);
		values.put(CalendarContract.Events.DTSTART, info.dtstart);
		values.put(CalendarContract.Events.DTEND, info.dtend);
		// The event is filed in the show's time zone rather than the device's, while the start and
		// end values are passed through as given.
		values.put(CalendarContract.Events.EVENT_TIMEZONE, FMDatabase.getTimeZone(ctx).getID());
		if (info.location != null) {
			values.put(CalendarContract.Events.EVENT_LOCATION, info.location);
		}

		String savedEventId = null;
		// A rowid of zero or less means the event belongs to no userScheduleItems row, so there is
		// neither a lookup here nor a write-back at the end.
		if (info.rowid > 0) {
			Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT calendarEventId FROM userScheduleItems WHERE rowid = ?", new String[] {Long.toString(info.rowid)});
			if (c.moveToFirst() && !c.isNull(0)) {
				savedEventId = c.getString(0);
			}
			c.close();
		}

		long eventId = -1;
		if (savedEventId != null) {
			Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(savedEventId));
			// If the user deleted the saved event from the calendar, the update changes 0 rows and
			// eventId stays -1, so the branch below inserts a fresh event and its new id replaces
			// the stale one.
			if (resolver.update(eventUri, values, null, null) > 0) {
				eventId = Long.parseLong(savedEventId);
			}
		}
		if (eventId == -1) {
			Uri inserted = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
			// A failed insert returns before the write-back, so the row keeps its old id and
			// exported flag.
			if (inserted == null) {
				return;
			}
			eventId = ContentUris.parseId(inserted);
		}

		if (info.rowid > 0) {
			UserDatabase.getDatabase(ctx).execSQL("UPDATE userScheduleItems SET calendarEventId = ?, exported = 1 WHERE rowid = ?",
					new String[] {Long.toString(eventId), Long.toString(info.rowid)});
		}
	}
}
