/*
 * Keeps a process-wide SQLite database, "shell.sqlite3", of usage statistics, and writes rows to
 * its userStatistics table. logAction records instant events with a duration of -1. timeAction
 * stores a start time in a static map keyed by action name, and stopTimingAction later inserts a
 * row with the elapsed seconds. The database is opened lazily under a lock on first use, and the
 * table is created if it is missing.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ShellStats {
	
	/**
	 * Serialises the lazy open, so concurrent first calls share one database handle.
	 */
	private static final ReentrantLock lock = new ReentrantLock();
	private static SQLiteDatabase database;

	
	public static SQLiteDatabase getDatabase(Context context)
	{
		lock.lock();
		
		try
		{
			if(database == null)
			{
				try
				{
					File statsDb = context.getDatabasePath("shell.sqlite3");
					// If opening directly throws, the open falls back to a DBLoader for the same
					// file name.
					database = SQLiteDatabase.openOrCreateDatabase(statsDb.getAbsolutePath(), null);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					DBLoader dbLoader = new DBLoader(context, "shell.sqlite3");
					database = dbLoader.getWritableDatabase();
				}				
				
				if(database == null)
				{
					// This exception is caught by the outer handler, so getDatabase returns null
					// in that case.
					throw new Exception("Unable to aquire database: shell.sqlite3");
				}
				
				database.beginTransaction();
				database.execSQL("CREATE TABLE IF NOT EXISTS userStatistics (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date REAL, action TEXT, serverId TEXT, subId TEXT, duration REAL)");
				database.setTransactionSuccessful();
				database.endTransaction();
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(lock.isLocked())
			{
				lock.unlock();
			}
		}		
		return database;
	}
	
	
	static void timeAction(Context context, String action)
	{
		timeAction(context, action, null);
	}
	
	static void timeAction(Context context, String action, String serverId)
	{
		timeAction(context, action, serverId, null);
	}
	
	/**
	 * Keyed only by action name; timing the same action again overwrites its start time, and
	 * serverId and subId play no part in the key.
	 */
	static HashMap<String, Long> sTimedActions;
	
	public static void timeAction(Context context, String action, String serverId, String subId)
	{
		if(sTimedActions == null)
		{
			sTimedActions = new HashMap<String, Long>();
		}
		
		long timeStamp = new Date().getTime();
		sTimedActions.put(action, timeStamp);
	}

	static void stopTimingAction(Context context, String action) {
		stopTimingAction(context, action, null);
	}
	
	static void stopTimingAction(Context context, String action, String serverId) {
		stopTimingAction(context, action, serverId, null);
	}
	
	public static void stopTimingAction(Context context, String action, String serverId, String subId) {
		
		if(sTimedActions == null || action == null)
		{
			return;
		}

		// An action that was never started is not recorded.
		Long startMills = sTimedActions.get(action);
		if(startMills == null)
		{
			return;
		}
		long endMills = new Date().getTime();
		// A start of 1000 ms and an end of 3500 ms give a duration of 2.5 seconds.
		double seconds = (double)(endMills - startMills) / 1000.0;
		
		String sql = "INSERT INTO userStatistics (date, action, serverId, subId, duration) values (?,?,?,?,?)";
		SQLiteDatabase db = getDatabase(context);
		// The date is stored as whole seconds since the epoch; for example, 12345678 ms becomes
		// "12345".
		db.execSQL(sql, new String[]{Long.toString(new Date().getTime()/1000), action, serverId, subId, Double.toString(seconds)});
	}
	
	public static void logAction(Context context, String action)
	{
		logAction(context, action, null);
	}
	
	public static void logAction(Context context, String action, String serverId)
	{
		logAction(context, action, serverId, null);
	}
	
	static void logAction(Context context, String action, String serverId, String subId)
	{
		// A duration of -1 marks an event that was logged without timing.
		String sql = "INSERT INTO userStatistics (date, action, serverId, subId, duration) values (?, ?, ?, ?, -1)";
		SQLiteDatabase db = getDatabase(context);
		db.execSQL(sql, new String[]{Long.toString(new Date().getTime()/1000), action, serverId, subId});
	}
}
