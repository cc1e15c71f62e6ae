/*
 * Runs periodic background client syncs. startSyncManager creates a single-thread executor and a
 * timer that checks every 15 seconds whether the stored last-sync time is older than the interval
 * from the show record, and calls sync when it is. sync checks that a slot is free, then asks
 * ConnectivityCheck; when connected and not captured it tracks a ClientSync built from getFullSync
 * in the shared syncList and submits it to the executor. Each ClientSync stamps the sync time,
 * sends user information, runs its SyncManager, frees its slot and broadcasts SYNC_COMPLETE
 * locally. syncTasks must exist (startSyncManager called, no stopSyncManager since) or sync
 * submits nothing, and stopSyncManager shuts down both executors and clears the list.
 */
package com.talnora.android.followme.Sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.talnora.android.followme.ConnectivityCheck;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ClientSyncManager {
	
	public final static String LAST_SYNC = "clientLastSync";
	
	public final static String SYNC_INTERVAL = "updateSyncInterval";
	/**
	 * Held in seconds; getSyncInterval multiplies it by 1000 to compare against millisecond
	 * timestamps.
	 */
	public final static int DEFAULT_SYNC_INTERVAL = 600; // 10 minutes
	
	public final static String SYNC_COMPLETE = "clientSyncComplete";
	
	/**
	 * Holds every sync that has been queued but not yet finished; it is added to from the
	 * connectivity callback and emptied from the executor thread, hence the synchronized wrapper.
	 */
	private static List<ClientSync> syncList = Collections.synchronizedList(new ArrayList<ClientSync>());
	/**
	 * With the single-thread executor, this lets one sync run while at most one more waits behind
	 * it.
	 */
	private final static int CONSECUTIVE_SYNCS = 2;
	
	private static ExecutorService syncTasks;
	private static ScheduledExecutorService timer;
	private final static long TIMER_INTERVAL = 15; // 15 seconds
	private final static long TERMINATION_TIMEOUT = 120; // 2 minutes
	
	
	/**
	 * Returns 0 before the first sync, so the first timer check always finds the interval
	 * exceeded.
	 */
	public static long getLastSync(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "SYNC_PREFS", Context.MODE_PRIVATE).getLong(LAST_SYNC, 0);
	}
	
	public static void setLastSync(Context ctx) {
		SharedPreferences.Editor prefs = ShellUtils.getSharedPreferences(ctx, "SYNC_PREFS", Context.MODE_PRIVATE).edit();
		
		// The stamp is in milliseconds since the epoch, and commit writes it synchronously.
		prefs.putLong(LAST_SYNC, (new Date()).getTime()).commit();
	}
	
	public static long getSyncInterval(Context ctx) {
		long interval = DEFAULT_SYNC_INTERVAL;
		
		JSONObject show = SyncEngine.getShowRecord(ctx);
		if (show != null) {
			// A show record holding updateSyncInterval 300 gives 300000 ms; with no record or no
			// key the result is 600000 ms.
			interval = show.optLong(SYNC_INTERVAL, DEFAULT_SYNC_INTERVAL);
		}
		
		return interval * 1000L; // convert the sync time to milliseconds
	}
	
	protected static boolean canQueueSync() {
		return (syncList.size() < CONSECUTIVE_SYNCS);
	}
	
	public static boolean isSyncManagerRunning() {
		return (syncTasks != null && !syncTasks.isShutdown());
	}
	
	public static void startSyncManager() {
		// Repeated calls while running do nothing; stopSyncManager nulls both fields so a later
		// start can recreate them.
		if (timer == null && syncTasks == null) {
			syncTasks = Executors.newSingleThreadExecutor();
			timer = Executors.newSingleThreadScheduledExecutor();
			
			// The first check is 15 s after start, so with the default interval a sync starts on
			// the first tick after 600000 ms have passed since the last stamp.
			timer.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					Date now = new Date();
					Context ctx = FMApplication.getContext();
					if ((now.getTime() - getLastSync(ctx)) > getSyncInterval(ctx)) {
						sync(ctx);
					}
				}
			}, TIMER_INTERVAL, TIMER_INTERVAL, TimeUnit.SECONDS);
		}
	}
	
	public static void stopSyncManager() {
		if (timer != null && !timer.isShutdown()) {
			timer.shutdown();
		}
		// Nulled even when already shut down, so the guard in startSyncManager lets a new timer be
		// created.
		timer = null;
		
		if (syncTasks != null && !syncTasks.isShutdown()) {
			syncTasks.shutdown();
			try {
				// shutdown still lets already submitted syncs run; this blocks the caller for up
				// to 120 s waiting for them, then carries on regardless.
				syncTasks.awaitTermination(TERMINATION_TIMEOUT, TimeUnit.SECONDS);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		syncTasks = null;
		
		// Empties the slots so syncs can be queued after a restart even if old tasks had not
		// finished.
		syncList.clear();
	}
	
	public static void sync(final Context ctx) {
		if (canQueueSync()) {
			
			ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener2() {
				
				@Override
				public void onConnectionDetermined(boolean connected, boolean captured) {
					// Syncs are only queued when there is a connection and the captured flag is
					// false.
					if (connected && !captured) {
						// Checked again here because the manager may have been stopped between
						// sync being called and this callback firing.
						if ((syncTasks != null) && !syncTasks.isShutdown()) {
							try {
								ClientSync syncTask = new ClientSync(ctx, getFullSync());
								// Added before submitting so canQueueSync counts the task while it
								// waits in the executor queue.
								syncList.add(syncTask);
								
								syncTasks.submit(syncTask);
							} catch (Exception ex) {
								ex.printStackTrace();
								FMApplication.handleSilentException(ex);
							}
						}
					}
				}
			});
		}
	}
	
	public static class ClientSync implements Runnable {
		Context ctx;
		SyncManager syncManager;
		
		public ClientSync(Context ctx, SyncManager syncManager) {
			this.ctx = ctx;
			this.syncManager = syncManager; 
		}
		
		@Override
		public void run() {
			Log.d("ClientSync", "Client Sync Started");
			try {
				// Stamped before the work, so a sync that fails still pushes the next timer-driven
				// attempt a full interval away.
				setLastSync(ctx);
				SyncEngine.sendUserInformation(ctx);
				if (syncManager != null) {
					syncManager.sync(ctx);
				}
			} finally {
				// Removed before the broadcast so listeners see a free slot; removed even if an
				// earlier call throws.
				syncList.remove(this);
			}
			// Reached only when no exception escaped the try, so a failed sync frees its slot but
			// sends no broadcast.
			sendNotification();
			Log.d("ClientSync", "Client Sync Complete");
		}
		
		private void sendNotification() {
			Intent intent = new Intent(SYNC_COMPLETE);
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
		}
	}
	
	/**
	 * Builds a new SyncManager on each call, holding one instance each of the meeting,
	 * conversation and personal activity sync types.
	 */
	public static SyncManager getFullSync() {
		SyncManager manager = new SyncManager();
		
		manager.add(new MeetingsSync());
		manager.add(new ConversationSync());
		manager.add(new PersonalActivitySync());
		
		return manager;
	}
}
