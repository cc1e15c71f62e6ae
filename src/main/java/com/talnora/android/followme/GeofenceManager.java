/*
 * Reads geofences and their beacon alerts from the show database, decrypting each row's JSON with
 * that row's key. Also reacts to geofence entry and exit broadcasts. Both events are logged to the
 * user database. On entry, a background task loads the fence and fires each non-deleted alert tied
 * to it, but only when an abbreviation is set. Read errors are printed and mostly passed to
 * handleSilentException, so callers get an empty or partial list, or null, instead of an
 * exception.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.talnora.android.followme.DataTypes.FMGeofence;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ShowDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GeofenceManager {
	
	public static ArrayList<FMGeofence> getAllGeofences(Context ctx, boolean includeDeleted) {
		ArrayList<FMGeofence> geofenceList = new ArrayList<FMGeofence>();
		
		// Without a valid database the empty list is returned.
		if (FMDatabase.isValidDatabase(ctx)) {
			try {
				ShowDatabase db = FMDatabase.getDatabase(ctx);
				if (db!=null) {
					QueryResults results = db.rawQuery("SELECT serverId, decryptKey, encryptedAsJson " +
							"FROM geofences", null);
					while (results.moveToNext()) {
						JSONObject geofence = Utils.decryptServerJson(ctx, results.getString(0), results.getString(1), results.getString(2));
						// A fence whose JSON has "deleted": true is skipped unless includeDeleted
						// is set. A missing flag counts as not deleted.
						if (!includeDeleted && geofence.optBoolean("deleted", false)) {
							continue;
						}
						FMGeofence currentFence = new FMGeofence(geofence);
						// The fence id comes from the row's serverId column, not from the
						// decrypted JSON.
						currentFence.setFenceId(results.getString(0));
						geofenceList.add(currentFence);
					}
				}
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				// Any failure ends the loop, and the fences gathered before it are still returned.
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
		}
		
		return geofenceList;
	}
	
	public static FMGeofence getGeofenceById(Context ctx, String fenceId) {
		FMGeofence fence = null;
		
		try {
			QueryResults geofences = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, decryptKey, encryptedAsJson FROM geofences WHERE serverId = ?", 
					new String[] { fenceId });
			// Only the first matching row is used. With no match, null is returned.
			if (geofences.moveToFirst()) {
				JSONObject geofenceData = Utils.decryptServerJson(ctx, geofences.getString(0), geofences.getString(1), geofences.getString(2));
				fence = new FMGeofence(geofenceData);
				fence.setFenceId(geofences.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		
		return fence;
	}
	
	public static List<IBeaconAlert> getGeofenceAlertsById(Context ctx, String geofenceId) {
		List<IBeaconAlert> beaconAlerts = new ArrayList<IBeaconAlert>();
		
		try {
			QueryResults alerts = FMDatabase.getDatabase(ctx).rawQuery("SELECT encryptedAsJson, decryptKey, " +
					"serverId FROM beaconAlerts WHERE geofenceServerId = ?", 
					new String[] { geofenceId });
			while (alerts.moveToNext()) {
				// The columns are selected in reverse order here, so index 2 is serverId and index
				// 0 is encryptedAsJson. This keeps the same argument order for decryptServerJson
				// as the fence queries.
				JSONObject alertData = Utils.decryptServerJson(ctx, alerts.getString(2), alerts.getString(1), alerts.getString(0));
				IBeaconAlert alert = IBeaconManger.getBeaconAlert(alerts.getString(2), alertData);
				if (!alert.deleted) {
					beaconAlerts.add(alert);
				}
			}
		} catch (Exception ex) {
			// A failure partway through ends the loop, and the alerts collected so far are still
			// returned.
			ex.printStackTrace();
			FMApplication.handleSilentException(ex);
		}
		
		return beaconAlerts;
	}
	
	public static void onEnterGeofence(Context ctx, String geofenceId) {
		UserDatabase.logAction(ctx, "Geofence Entered", geofenceId);
		Log.d("Geofence","Geofence Entered: " + geofenceId);
		// The database reads and alert triggers run in an AsyncTask, off the thread that delivered
		// the broadcast.
		HandleGeofenceEntryTask task = new HandleGeofenceEntryTask(ctx, geofenceId);
		task.execute();
	}
	
	public static void onExitGeofence(Context ctx, String geofenceId) {
		UserDatabase.logAction(ctx, "Geofence Exited", geofenceId);
		Log.d("Geofence","Geofence Exited: " + geofenceId);
	}
	
	/**
	 * Receives GeofenceService's ENTERED_GEOFENCE and EXITED_GEOFENCE broadcasts (extra "id").
	 */
	public static class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Actions other than these two are ignored.
			if (GeofenceService.ENTERED_GEOFENCE.equals(intent.getAction())) {
				onEnterGeofence(context, intent.getStringExtra("id"));
			} else if (GeofenceService.EXITED_GEOFENCE.equals(intent.getAction())) {
				onExitGeofence(context, intent.getStringExtra("id"));
			}
		}
	}
	
	private static class HandleGeofenceEntryTask extends AsyncTask<Void,Void,Void> {
		
		private Context ctx;
		private String geofenceId;

		public HandleGeofenceEntryTask(Context ctx, String geofenceId) {
			super();
			this.ctx = ctx;
			this.geofenceId = geofenceId;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Nothing is triggered unless the abbreviation is non-null and non-empty.
			if (SyncEngine.abbreviation(ctx) != null && SyncEngine.abbreviation(ctx).length() >= 1) {
				FMGeofence geofence = GeofenceManager.getGeofenceById(ctx, geofenceId);
				if (geofence != null) {
					// Alerts are looked up by the serverId copied onto the fence, which equals the
					// id that was broadcast.
					List<IBeaconAlert> alerts = GeofenceManager.getGeofenceAlertsById(ctx, geofence.getFenceId());
					for (IBeaconAlert alert : alerts) {
						if (alert != null) {
							alert.triggerAlert(ctx, false);
						}
					}
				}
			}
			return null;
		}
		
	}
	
}
