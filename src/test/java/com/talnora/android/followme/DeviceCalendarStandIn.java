/*
 * Backs calendar content URIs with an in-memory SQLite database whose tables are named like the
 * URI paths. The first path segment of a URI picks the table, and update and delete act only on
 * the row whose _id ends the URI. install() must run before app code reaches the calendar
 * authority. Each provider instance starts with one visible calendar and no events.
 */
package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

/**
 * Stand-in for the device's calendar (the Calendar provider and its package), which a Robolectric
 * device lacks: one visible calendar and the events written to it, kept in memory. install() puts
 * it on the test device.
 */
public class DeviceCalendarStandIn extends ContentProvider {
	private SQLiteDatabase db;

	public static DeviceCalendarStandIn install(Context ctx) {
		PackageInfo calendarPackage = new PackageInfo();
		calendarPackage.packageName = "com.android.providers.calendar";
		// Registers a package under the calendar provider's name so package-manager lookups find
		// one, then binds this provider to CalendarContract.AUTHORITY.
		shadowOf(ctx.getPackageManager()).installPackage(calendarPackage);
		return Robolectric.setupContentProvider(DeviceCalendarStandIn.class, CalendarContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, so nothing outlives the provider instance.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, account_name TEXT, account_type TEXT, visible INTEGER)");
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, eventLocation TEXT)");
		// As the first row of an INTEGER PRIMARY KEY table, this calendar gets _id 1.
		db.execSQL("INSERT INTO calendars (name, account_name, account_type, visible) VALUES ('Personal', 'owner@device.example', 'LOCAL', 1)");
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// db.insert returns the new rowid (-1 if the insert fails), which is appended, e.g.
		// events/1.
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// The selection arguments are ignored: the row comes from the URI's last segment, so
		// events/3 updates _id 3, and a bare events URI matches no row and returns 0.
		return db.update(table(uri), values, "_id = ?", new String[] { uri.getLastPathSegment() });
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), "_id = ?", new String[] { uri.getLastPathSegment() });
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
