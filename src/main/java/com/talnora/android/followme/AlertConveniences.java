/*
 * Builds the app's alert and message lists from two SQLite stores: FMDatabase holds the
 * conference, geofenced and shell alert definitions, and UserDatabase holds trigger records, read
 * flags and user messages. Each list method maps cursor rows to DataTypes objects and can drop
 * read items, and the aggregate methods concatenate those lists and sort them with
 * Collections.sort, so the final order comes from the element types' natural ordering.
 * Single-alert lookups are dispatched on the type keys below, and the Bundle overload chooses
 * between the serverId path and the rowId path. Read state is kept in userReadAlerts for
 * conference and shell alerts, and in the trigger tables for geofenced and beacon alerts; the mark
 * methods write it and then call SyncEngine.userInfoUpdated. Exceptions are printed and reported
 * to Rollbar, and the caller gets whatever was built so far, an empty list, or null.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.ConferenceAlert;
import com.talnora.android.followme.DataTypes.FMUserData;
import com.talnora.android.followme.DataTypes.GeofencedAlert;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ShellAlert;
import com.talnora.android.followme.DataTypes.UserMessage;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Holds only static helpers and constants, with no instance or shared mutable state, so every call
 * reads the databases afresh.
 */
public class AlertConveniences {
	/**
	 * These type keys are returned by getAlertType, matched case-insensitively by both getAlert
	 * overloads, and expected in the "type" extra read by getAlert(Context, Bundle).
	 */
	public static final String CONFERENCE_ALERT = "conferenceAlert";
	public static final String GEOFENCED_ALERT = "geofencedAlert";
	public static final String BEACON_ALERT = "beaconAlert";
	public static final String SHELL_ALERT = "shellAlert";
	
	
	/**
	 * Lists conference alerts newest first and applies targeting. The title is translated from the
	 * status column, and the description from the description column, into the app language.
	 */
	private static ArrayList<ConferenceAlert> getConferenceAlerts(Context ctx, boolean includeReadAlerts) {
		String appLanguage = SyncEngine.getLanguage(ctx);
		ArrayList<ConferenceAlert> userAlerts = new ArrayList<ConferenceAlert>();
		
		try {
			// Dates in this table are Unix seconds, so the current millisecond time is divided by
			// 1000 before comparing; for example 1,700,000,000,123 ms becomes "1700000000", and
			// only alerts dated before that are returned.
			QueryResults cursor = FMDatabase.getDatabase(ctx).query("conferenceAlerts",
					new String[] {"rowid as _id", "status", "date", "serverId", "description", "fromExhibitorId", "filter"}, 
					"date < ? and android <> 0",
					new String[] {Long.toString(new Date().getTime() / 1000) }, null, null, "DATE desc");
			// Loaded once before the loop so the preference is not parsed again for every row.
			List<String> targetIds = getTargetedAlertIds(ctx);
			
			while (cursor.moveToNext()) {
				// A filter value of 0 marks an alert for everyone; any other value means the alert
				// is shown only when its serverId appears in the targeted_alerts preference.
				if (cursor.getInt(6) == 0 || targetIds.contains(cursor.getString(3))) {
					ConferenceAlert userAlert = new ConferenceAlert();
					userAlert.rowId = cursor.getLong(0);
					userAlert.title = Utils.getAlertTranslation(ctx, "title", cursor.getString(1), appLanguage, Long.toString(userAlert.rowId));
					// Converts the stored seconds back to the milliseconds that Date expects.
					userAlert.date = new Date(cursor.getLong(2) * 1000);
					userAlert.serverId = cursor.getString(3);
					userAlert.description = Utils.getAlertTranslation(ctx, "description", cursor.getString(4), appLanguage, Long.toString(userAlert.rowId));
					// A null exhibitor id is left unset instead of being trimmed, which would
					// throw.
					if(!cursor.isNull(5))
						userAlert.fromExhibitorId = cursor.getString(5).trim();
					// Read state is not stored in FMDatabase; it comes from userReadAlerts,
					// costing one query per row.
					userAlert.read = isAlertRead(ctx, userAlert.serverId);
					if (includeReadAlerts) {
						userAlerts.add(userAlert);
					} else {
						if (!userAlert.read)
							userAlerts.add(userAlert);
					}
				}
			}
		} catch (Exception e) {
			// A failure on any row ends the loop, and the alerts collected before it are still
			// returned.
			e.printStackTrace();
			Rollbar.reportException(e);
		}
		return userAlerts;
	}
	
	/**
	 * Defaults to including alerts that are already read.
	 */
	public static ArrayList<GeofencedAlert> getTriggeredGeofencedAlerts(Context ctx) {
		return getTriggeredGeofencedAlerts(ctx, true);
	}
	
	/**
	 * Expands each beacon alert definition into one entry per recorded trigger. Definitions
	 * without a serverId are skipped because triggers are looked up by that id.
	 */
	public static ArrayList<IBeaconAlert> getTriggeredBeaconAlerts(Context ctx, boolean includeReadAlerts) {
		ArrayList<IBeaconAlert> triggeredBeaconAlerts = new ArrayList<IBeaconAlert>();
		ArrayList<IBeaconAlert> allBeaconAlerts = IBeaconManger.getAllBeaconAlerts(ctx);
		for (IBeaconAlert a : allBeaconAlerts) {
			if (a.serverId != null) {
				ArrayList<IBeaconAlert> alerts = getBeaconAlertTriggers(ctx, a, includeReadAlerts);
				for (IBeaconAlert t : alerts) {
					triggeredBeaconAlerts.add(t);
				}
			}
		}
		
		return triggeredBeaconAlerts;
	}
	
	/**
	 * Returns one copy of the definition for each triggeredBeaconAlerts row with its serverId,
	 * ordered by trigger time from oldest to newest.
	 */
	public static ArrayList<IBeaconAlert> getBeaconAlertTriggers(Context ctx, IBeaconAlert alert, boolean includeReadAlerts) {
		Cursor cursor = null;
		ArrayList<IBeaconAlert> alerts = new ArrayList<IBeaconAlert>();
		try {
			cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT triggerDate, read, rowId FROM triggeredBeaconAlerts "
					+ "WHERE serverId = ? ORDER BY triggerDate", new String[] {alert.serverId});
			while (cursor.moveToNext()) {
				IBeaconAlert triggeredAlert = new IBeaconAlert();
				triggeredAlert.actionUrl = alert.actionUrl;
				triggeredAlert.beaconServerId = alert.beaconServerId;
				triggeredAlert.triggerDistance = alert.triggerDistance;
				triggeredAlert.endTime = alert.endTime;
				triggeredAlert.exhibitorId = alert.exhibitorId;
				triggeredAlert.extendedAttributes = alert.extendedAttributes;
				triggeredAlert.externalId = alert.externalId;
				triggeredAlert.groupName = alert.groupName;
				triggeredAlert.subject = alert.subject;
				triggeredAlert.startTime = alert.startTime;
				triggeredAlert.rev = alert.rev;
				triggeredAlert.repeatDuration = alert.repeatDuration;
				triggeredAlert.version = alert.version;
				triggeredAlert.deleted = alert.deleted;
				triggeredAlert.minutesLong = alert.minutesLong;
				triggeredAlert.description = alert.description;
				triggeredAlert.title = alert.title;
				triggeredAlert.read = alert.read;
				triggeredAlert.serverId = alert.serverId;
				// triggerDate is used directly as milliseconds, unlike the seconds-based dates of
				// the other tables.
				triggeredAlert.date = new Date(cursor.getLong(0));
				// Each trigger gets its own id: "<serverId>_<triggerDate>"
				triggeredAlert.serverId = triggeredAlert.serverId + "_" + cursor.getLong(0);
				// The copy starts with the definition's read flag; a trigger row with read = 1
				// sets it to true, while a row with read = 0 never clears it.
				if (cursor.getInt(1) == 1)
					triggeredAlert.read = true;
				// This rowId belongs to triggeredBeaconAlerts, which is what getAlert(Context,
				// long, BEACON_ALERT) expects.
				triggeredAlert.rowId = cursor.getLong(2);
				if (includeReadAlerts)
					alerts.add(triggeredAlert);
				else
					if (!triggeredAlert.read)
						alerts.add(triggeredAlert);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Rollbar.reportException(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return alerts;
	}
	
	/**
	 * Walks trigger records newest first and joins each one to its approved definition with a
	 * separate query. Triggers whose definition is missing or unapproved are dropped.
	 */
	public static ArrayList<GeofencedAlert> getTriggeredGeofencedAlerts(Context ctx, boolean includeReadAlerts) {
		String appLanguage = SyncEngine.getLanguage(ctx);
		// Holds the serverIds already emitted, and is used to keep only one entry per
		// non-recurring alert.
		ArrayList<String> checkDuplicates = new ArrayList<String>();
		Cursor cursor = null;
		ArrayList<GeofencedAlert> geofencedAlerts = new ArrayList<GeofencedAlert>();
		try {
			cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId, date, read, serverId FROM triggeredGeofencedAlerts ORDER BY date DESC", null);

			while (cursor.moveToNext()) {
				QueryResults alertCursor = FMDatabase.getDatabase(ctx).query("geofencedAlerts", new String[] {"rowid", "title", "serverId", "placeServerId", "recurring", "description"},
						"serverId = ? AND approved <> 0", new String[] {cursor.getString(3)}, null, null, null);
				if (alertCursor.moveToFirst()) {
					GeofencedAlert alert = new GeofencedAlert();
					alert.serverId = cursor.getString(3);
					alert.rowId = alertCursor.getLong(0);
					// The date comes from the trigger row (seconds), while rowId and texts come
					// from the definition row.
					alert.date = new Date(cursor.getLong(1) * 1000);
					alert.read = cursor.getInt(2) == 1;
					alert.title = Utils.getGeofencedAlertTranslation(ctx, "title", alertCursor.getString(1), appLanguage, Long.toString(alert.rowId));
					alert.placeServerId = alertCursor.getString(3);
					alert.recurring = alertCursor.getInt(4) == 1;
					alert.description = Utils.getGeofencedAlertTranslation(ctx, "description", alertCursor.getString(5), appLanguage, Long.toString(alert.rowId));
					// Recurring alerts keep every trigger, so each occurrence shows as its own
					// entry.
					if (alert.recurring) {
						if (includeReadAlerts) {
							checkDuplicates.add(alert.serverId);
							geofencedAlerts.add(alert);
						} else {
							if (!alert.read) {
								checkDuplicates.add(alert.serverId);
								geofencedAlerts.add(alert);
							}
						}
					} else if (!checkDuplicates.contains(alert.serverId)) {
						if (includeReadAlerts) {
							checkDuplicates.add(alert.serverId);
							geofencedAlerts.add(alert);
						} else {
							if (!alert.read) {
								checkDuplicates.add(alert.serverId);
								geofencedAlerts.add(alert);
							}
						}
					}
				}
			}
			// Closed here on success; the finally block checks isClosed so it does not close the
			// cursor twice.
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			Rollbar.reportException(e);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return geofencedAlerts;
	}
	
	public static ArrayList<Alert> getAllAlerts(Context ctx) {
		// Defaults to including read alerts and leaving out shell alerts.
		return getAllAlerts(ctx, true);
	}
	
	public static ArrayList<Alert> getAllAlerts(Context ctx, boolean includeRead) {
		return getAllAlerts(ctx, includeRead, false);
	}
	
	/**
	 * Gathers conference, geofenced and beacon alerts, and shell alerts only when
	 * includeShellAlerts is set; includeRead applies to every source.
	 */
	public static ArrayList<Alert> getAllAlerts(Context ctx, boolean includeRead, boolean includeShellAlerts) {
		ArrayList<Alert> alerts = new ArrayList<Alert>();
		alerts.addAll(getConferenceAlerts(ctx, includeRead));
		alerts.addAll(getTriggeredGeofencedAlerts(ctx, includeRead));
		alerts.addAll(getTriggeredBeaconAlerts(ctx, includeRead));
		if (includeShellAlerts) {
			alerts.addAll(getShellAlerts(ctx, includeRead));
		}
		// The order comes from Alert's compareTo, not from the per-source query ordering.
		Collections.sort(alerts);
		return alerts;
	}

	public static ArrayList<UserMessage> getAllUserMessages(Context ctx, boolean includeRead) {
		return getAllUserMessages(ctx, includeRead, false);
	}
	
	/**
	 * Returns messages dated before now, filtered first by the deleted flag and then by the read
	 * flag.
	 */
	public static ArrayList<UserMessage> getAllUserMessages(Context ctx, boolean includeRead, boolean includeDeleted) {
		ArrayList<UserMessage> userMessages = new ArrayList<UserMessage>();
		Cursor cursor = null;
		try {
			// Message dates are Unix seconds, compared against the current time divided by 1000.
			String sql = "SELECT rowid , read, subject, date, serverId, fromAttendeeId, fromExhibitorId, message, deleted FROM userMessages WHERE date < ? ORDER BY date DESC";
			cursor = UserDatabase.getDatabase(ctx).rawQuery(sql, new String[] {Long.toString(new Date().getTime() / 1000) });
			while (cursor.moveToNext()) {
				UserMessage userMessage = new UserMessage();
				userMessage.rowId = cursor.getLong(0);
				userMessage.read = cursor.getInt(1) == 1;
				userMessage.subject = cursor.getString(2);
				userMessage.date = new Date(cursor.getLong(3) * 1000);
				userMessage.serverId = cursor.getString(4);
				userMessage.fromAttendeeId = cursor.getString(5);
				userMessage.fromExhibitorId = cursor.getString(6);
				userMessage.message = cursor.getString(7);
				// A NULL deleted column counts as not deleted.
				userMessage.deleted = cursor.isNull(8) ? false : cursor.getInt(8) == 1;
				if (includeDeleted || !userMessage.deleted) {
					if (includeRead)
						userMessages.add(userMessage);
					else if (!userMessage.read)
						userMessages.add(userMessage);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Rollbar.reportException(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return userMessages;
	}
	
	/**
	 * Mixes alerts and user messages, each with its own read filter; shell alerts are not included
	 * here.
	 */
	public static ArrayList<FMUserData> getAllAlertsAndMessages(Context ctx, boolean includeReadAlerts, boolean includeReadMessages) {
		ArrayList<FMUserData> alertsAndMessages = new ArrayList<FMUserData>();
		alertsAndMessages.addAll(getConferenceAlerts(ctx, includeReadAlerts));
		alertsAndMessages.addAll(getTriggeredGeofencedAlerts(ctx, includeReadAlerts));
		alertsAndMessages.addAll(getAllUserMessages(ctx, includeReadMessages));				
		alertsAndMessages.addAll(getTriggeredBeaconAlerts(ctx, includeReadAlerts));				
		// The combined list is ordered by FMUserData's natural ordering.
		Collections.sort(alertsAndMessages);
		return alertsAndMessages;
	}
	
	public static ArrayList<FMUserData> getAllAlertsAndMessages(Context ctx) {
		return getAllAlertsAndMessages(ctx, true, true);
	}
	
	/**
	 * Resolves an alert from a table rowId. For conference and geofenced alerts the rowId is
	 * mapped to a serverId in FMDatabase and the serverId lookups are reused. For beacons the
	 * trigger row is laid over the definition from IBeaconManger. Any other type, including shell
	 * alerts, yields null.
	 */
	public static Alert getAlert(Context ctx, long rowId, String type) {
		QueryResults cursor = null;
		Cursor beaconCursor = null;
		try {
			Alert a = null;
			if (type.equalsIgnoreCase(CONFERENCE_ALERT)) {
				cursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM conferenceAlerts WHERE rowId = ?", new String[] {Long.toString(rowId)});
				if (cursor.moveToFirst()) {
					String serverId = cursor.getString(0);
					a = getConferenceAlert(ctx, serverId);
				} else {
					return null;
				}
			} else if (type.equalsIgnoreCase(GEOFENCED_ALERT)) {
				cursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM geofencedAlerts WHERE rowId = ?", new String[] {Long.toString(rowId)});
				if (cursor.moveToFirst()) {
					String serverId = cursor.getString(0);
					a = getGeofencedAlert(ctx, serverId);
				} else {
					return null;
				}
			} else if (type.equalsIgnoreCase(BEACON_ALERT)) {
				beaconCursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT serverId, triggerDate, read FROM triggeredBeaconAlerts WHERE rowId = ?",
						new String[] {Long.toString(rowId)});
				if (beaconCursor.moveToFirst()) {
					// Fills in the trigger's rowId, its millisecond date and its read flag; a
					// stored read of 0 leaves the definition's flag as it is.
					IBeaconAlert ia = IBeaconManger.getBeaconAlert(ctx, beaconCursor.getString(0));
					a = ia;
					ia.rowId = rowId;
					ia.date = new Date(beaconCursor.getLong(1));
					if (beaconCursor.getInt(2) == 1)
						ia.read = true;
				} else {
					return null;
				}
			}
			// Stays null when the type matches none of the three branches.
			return a;
		} catch (Exception e) {
			e.printStackTrace();
			Rollbar.reportException(e);
		} finally {
			if (beaconCursor != null)
				beaconCursor.close();
		}
		// Reached only after an exception.
		return null;
	}

	/**
	 * Looks up an alert by serverId. For beacons the id names a single trigger, and that trigger's
	 * rowId, read flag and date are laid over the definition.
	 */
	public static Alert getAlert(Context ctx, String serverId, String type) {
		Alert a = null;
		if (type.equalsIgnoreCase(CONFERENCE_ALERT)) {
			a = getConferenceAlert(ctx, serverId);
		} else if (type.equalsIgnoreCase(GEOFENCED_ALERT)) {
			a = getGeofencedAlert(ctx, serverId);
		} else if (type.equalsIgnoreCase(BEACON_ALERT)) {
			// Beacon trigger ids have the form "<serverId>_<triggerDate>"
			String[] splitAlertId = serverId.split("_");
			Cursor cursor = null;
			try {
				IBeaconAlert ia = IBeaconManger.getBeaconAlert(ctx, splitAlertId[0]);
				a = ia;
								
				// The split array is passed as the two selection arguments, so the id must split
				// into exactly two parts.
				cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT read, rowId FROM triggeredBeaconAlerts WHERE serverId = ? AND triggerDate = ?", splitAlertId);
				
				// When no trigger row matches, the definition is returned without trigger data.
				if (cursor.moveToFirst()) {
					ia.rowId = cursor.getLong(1);
					if (cursor.getInt(0) == 1)
						ia.read = true;
					// The date is parsed from the id itself and used as milliseconds.
					ia.date = new Date(Long.parseLong(splitAlertId[1]));
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			} finally {
				if (cursor != null)
					cursor.close();
			}
		} else if (type.equalsIgnoreCase(SHELL_ALERT)) {
			a = getShellAlert(ctx, serverId);
		}
		return a;
	}
	
	/**
	 * Uses the same date and android filters as the list query but ignores targeting. Returns null
	 * when nothing matches or a query fails.
	 */
	public static ConferenceAlert getConferenceAlert(Context ctx, String serverId) {
		String appLanguage = SyncEngine.getLanguage(ctx);
		ConferenceAlert userAlert = null;
		try {
			QueryResults cursor = FMDatabase.getDatabase(ctx).query("conferenceAlerts",
					new String[] {"rowid as _id", "status", "date", "serverId", "description", "fromExhibitorId"}, 
					"date < ? and android <> 0 AND serverId = ?",
					new String[] {Long.toString(new Date().getTime() / 1000), serverId}, null, null, "DATE desc");
			
			if (cursor.moveToFirst()) {
				userAlert = new ConferenceAlert();
				userAlert.rowId = cursor.getLong(0);
				userAlert.title = Utils.getAlertTranslation(ctx, "title", cursor.getString(1), appLanguage, Long.toString(userAlert.rowId));
				userAlert.date = new Date(cursor.getLong(2) * 1000);
				userAlert.serverId = cursor.getString(3);
				userAlert.description = Utils.getAlertTranslation(ctx, "description", cursor.getString(4), appLanguage, Long.toString(userAlert.rowId));
				userAlert.fromExhibitorId = cursor.getString(5);
				userAlert.read = isAlertRead(ctx, userAlert.serverId);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Rollbar.reportException(e);
		}
		return userAlert;
	}
	
	public static GeofencedAlert getGeofencedAlert(Context ctx, String serverId) {
		String appLanguage = SyncEngine.getLanguage(ctx);
		GeofencedAlert geofencedAlert = null;
		
		try {
			QueryResults cursor = FMDatabase.getDatabase(ctx).query("geofencedAlerts", new String[] {"rowid as _id", "title", "serverId", "placeServerId", "recurring", "description"},
					"approved <> 0 AND serverId = ?", new String[] {serverId}, null, null, null);
			
			if (cursor.moveToFirst()) {
				geofencedAlert = new GeofencedAlert();
				geofencedAlert.rowId = cursor.getLong(0);
				geofencedAlert.title = Utils.getGeofencedAlertTranslation(ctx, "title", cursor.getString(1), appLanguage, Long.toString(geofencedAlert.rowId));
				// A definition lookup has no trigger record, so the date is set to the current
				// time.
				geofencedAlert.date = new Date();
				geofencedAlert.serverId = cursor.getString(2);
				geofencedAlert.placeServerId = cursor.getString(3);
				geofencedAlert.recurring = cursor.getInt(4) == 1;
				geofencedAlert.description = Utils.getGeofencedAlertTranslation(ctx, "description", cursor.getString(5), appLanguage, Long.toString(geofencedAlert.rowId));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Rollbar.reportException(e);
		}
		return geofencedAlert;
	}
	
	/**
	 * Maps an alert back to its type key, the inverse of the dispatch in getAlert; other
	 * subclasses give null.
	 */
	public static String getAlertType(Alert a) {
		if (a instanceof ConferenceAlert)
			return CONFERENCE_ALERT;
		else if (a instanceof GeofencedAlert)
			return GEOFENCED_ALERT;
		else if (a instanceof IBeaconAlert)
			return BEACON_ALERT;
		else if (a instanceof ShellAlert)
			return SHELL_ALERT;
		else
			return null;
	}
	
	/**
	 * True when at least one userReadAlerts row for the id has read = 1; a query failure counts as
	 * unread.
	 */
	private static boolean isAlertRead(Context ctx, String alertServerId) {
		boolean isRead = false;
		Cursor cursor = null;
		try {
			cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId from userReadAlerts WHERE read = 1 AND alertServerId = ?", 
					new String[] {alertServerId });
			if (cursor.moveToFirst()) {
				isRead = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Rollbar.reportException(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return isRead;
	}

	/**
	 * Upserts the read flag: it updates the existing rows for the id, or inserts one when none
	 * exist, so repeated calls do not add duplicate rows. It then calls
	 * SyncEngine.userInfoUpdated.
	 */
	public static void markAlertRead(Context ctx, String alertServerId) {
		Cursor cursor = null;
		try {
			cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT read FROM userReadAlerts WHERE alertServerId = ? LIMIT 1", 
					new String[] {alertServerId });
			if (cursor.moveToFirst()) {
				UserDatabase.getDatabase(ctx).execSQL("UPDATE userReadAlerts SET read = 1 WHERE alertServerId = ?", new String[] {alertServerId});
			} else {
				UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userReadAlerts (alertServerId, read) VALUES(?, 1)", new String[] {alertServerId});
			}
			SyncEngine.userInfoUpdated(ctx);
		} catch (Exception e) {
			e.printStackTrace();
			Rollbar.reportException(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Sets read on every trigger row with this serverId, so all occurrences of a recurring alert
	 * become read at once.
	 */
	public static void markGeofencedAlertRead(Context ctx, String serverId) {
		try {
			UserDatabase.getDatabase(ctx).execSQL("UPDATE triggeredGeofencedAlerts SET read = 1 WHERE serverId = ?", new String[] {serverId});
			SyncEngine.userInfoUpdated(ctx);
		} catch (Exception e) {
			e.printStackTrace();
			Rollbar.reportException(e);
		}
	}
	
	/**
	 * Parses the comma-separated targeted_alerts preference, dropping empty pieces; "a,,b" yields
	 * [a, b]. A missing or empty preference yields an empty list.
	 */
	public static List<String> getTargetedAlertIds(Context ctx) {
		List<String> targetIds = new ArrayList<String>();
		String alertString = ShellUtils.getSharedPreferences(ctx, "Prefs", android.content.Context.MODE_PRIVATE).getString("targeted_alerts", null);
		if (alertString != null && alertString.length() > 0) {
			String[] strIds = alertString.split(",");
			for (String strId : strIds)
				if (strId.length() > 0)
					targetIds.add(strId);
		}
		return targetIds;
	}
	
	/**
	 * The type defaults to conference. The mere presence of the "serverid" key selects the
	 * serverId path, even if its value is null; otherwise the long "id" extra is used.
	 */
	public static Alert getAlert(Context ctx, Bundle bundle) {
		String type = bundle.getString("type");
		if (type == null)
			type = CONFERENCE_ALERT;
		return bundle.containsKey("serverid") ?
				getAlert(ctx, bundle.getString("serverid"), type) :
				getAlert(ctx, bundle.getLong("id"), type);
	}
	
	/**
	 * Shell alerts have no separate server id: the serverId argument is matched against rowid, and
	 * the alert's serverId is set to the rowid text so isAlertRead can key on it.
	 */
	public static ShellAlert getShellAlert(Context ctx, String serverId) {
		ShellAlert userAlert = null;
		try {
			QueryResults cursor = FMDatabase.getDatabase(ctx).query("shellAlerts",
					new String[] {"rowid as _id", "date", "description", "title"}, 
					"date < ? and showOnAndroid <> 0 AND rowid = ?",
					new String[] {Long.toString(new Date().getTime() / 1000), serverId}, null, null, "DATE desc");
			
			if (cursor.moveToFirst()) {
				userAlert = new ShellAlert();
				userAlert.rowId = cursor.getLong(0);
				userAlert.date = new Date(cursor.getLong(1) * 1000);
				userAlert.description = cursor.getString(2);
				userAlert.title = cursor.getString(3);
				userAlert.serverId = String.valueOf(userAlert.rowId);
				userAlert.read = isAlertRead(ctx, userAlert.serverId);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Rollbar.reportException(e);
		}
		return userAlert;
	}
	
	/**
	 * Lists shell alerts that are shown on Android and dated before now, newest first, with read
	 * state taken from userReadAlerts keyed by rowid.
	 */
	public static ArrayList<ShellAlert> getShellAlerts(Context ctx, boolean includeReadAlerts) {
		ArrayList<ShellAlert> userAlerts = new ArrayList<ShellAlert>();
		
		try {
			QueryResults cursor = FMDatabase.getDatabase(ctx).query("shellAlerts",
					new String[] {"rowid as _id", "date", "description", "title"}, 
					"date < ? and showOnAndroid <> 0",
					new String[] {Long.toString(new Date().getTime() / 1000) }, null, null, "DATE desc");
			
			while (cursor.moveToNext()) {
				ShellAlert userAlert = new ShellAlert();
				userAlert.rowId = cursor.getLong(0);
				userAlert.date = new Date(cursor.getLong(1) * 1000);
				userAlert.description = cursor.getString(2);
				userAlert.title = cursor.getString(3);
				userAlert.serverId = String.valueOf(userAlert.rowId);
				userAlert.read = isAlertRead(ctx, userAlert.serverId);
				
				if (includeReadAlerts)
					userAlerts.add(userAlert);
				else {
					if (!userAlert.read)
						userAlerts.add(userAlert);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Rollbar.reportException(e);
		}
		return userAlerts;
	}
	
}
