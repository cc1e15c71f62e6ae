/*
 * Wraps one SQLite connection that is shared by every instance, with the open connection, its
 * loader and the show it belongs to held in static fields. A fair lock guards all of them. Each
 * instance remembers its own file and show, and before each query or write it checks that the
 * shared connection is open and belongs to that show, reopening it if not. Callers can also hold
 * the lock across several calls with lock and unlock. swapDatabase frees the connection and moves
 * a new file into place; the next load or query then opens that file.
 */
package com.talnora.android.followme.DataTypes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.talnora.android.followme.DBLoader;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ShowDatabase {
	private File db;
	private String abbr;
	private Context ctx;
	private static SQLiteDatabase mDB;
	private static DBLoader dbLoader;
	private static String dbAbbr;
	/**
	 * Fair lock, so waiting threads get the connection in arrival order.
	 */
	private static final Lock queryLock = new ReentrantLock(true);
	/**
	 * Set only by lock(), so unlock() knows whether this class took the lock.
	 */
	private static boolean locked = false;
	
	public static File getDatabasePath(Context ctx) {
		File db = ShellUtils.getDatabasePath(ctx,(SyncEngine.abbreviation(ctx) != null ? SyncEngine.abbreviation(ctx) : SyncEngine.slug(ctx)) + "_db.sqlite3");
		
		return db;
	}
	
	/**
	 * The old file is deleted and the new one renamed while the lock is held, so no query can run
	 * against a half-replaced file.
	 */
	public static void swapDatabase(Context ctx, File newDb) {
		File db = FMDatabase.getDatabasePath(ctx);
		queryLock.lock(); try {
			freeDatabase();
			db.delete();
			newDb.renameTo(db);
		} finally { queryLock.unlock(); }
	}
	
	public static void loadDatabase(Context ctx, File db, boolean force) {
		queryLock.lock(); try {
			// Reloads when nothing is loaded, when the loaded show matches neither the current
			// abbreviation nor the slug, or when forced.
			if (dbLoader == null || dbAbbr == null || (!dbAbbr.equals(SyncEngine.abbreviation(ctx)) && !dbAbbr.equals(SyncEngine.slug(ctx))) || force) {
				
				if (db == null) {
					db = getDatabasePath(ctx);
				}
				else {
					// An explicit file drops the old loader, so if that file is missing no
					// connection is reopened from the stale loader.
					dbLoader = null;
				}
				
				if (db.exists()) {
					dbLoader = new DBLoader(ctx,db.getAbsolutePath());
					dbAbbr = (SyncEngine.abbreviation(ctx) != null ? SyncEngine.abbreviation(ctx) : SyncEngine.slug(ctx));
				}
				
				if (dbLoader != null) {
					if (mDB != null && mDB.isOpen()) {
						mDB.close();
					}
					// When no loader exists, because the file was missing, mDB is left as it was.
					mDB = dbLoader.getWritableDatabase();
				}
			}
		} finally { queryLock.unlock(); }
	}
	
	/**
	 * Takes no lock itself; swapDatabase calls it while holding queryLock.
	 */
	public static void freeDatabase() {
		if (dbLoader != null) {
			dbLoader.close();
		}
		if (mDB != null) {
			if (mDB.isOpen()) {
				mDB.close();
			}
			mDB = null;
		}
		if (dbLoader != null) {
			dbLoader = null;
			dbAbbr = null;
		}
	}
	
	public static void lock() {
		queryLock.lock();
		locked = true;
	}
	
	public static void unlock() {
		// Without this check, calling unlock() without a matching lock() would make the lock throw
		// IllegalMonitorStateException.
		if (locked)
			queryLock.unlock();
		locked = false;
	}
	
	public static boolean isLocked() {
		return locked;
	}
	
	public ShowDatabase(Context ctx, File db) {
		this.ctx = ctx;
		this.db = db;
		// Captured once at construction; checkDatabase compares the loaded show against this
		// value.
		this.abbr = (SyncEngine.abbreviation(ctx) != null ? SyncEngine.abbreviation(ctx) : SyncEngine.slug(ctx));
		// A null file makes loadDatabase use the default path, but checkDatabase then never
		// reopens for this instance.
		loadDatabase(ctx, db, false);
	}
	
	public boolean isDatabaseLoaded() {
		return mDB != null;
	}
	
	public boolean queryHasResults(String query, String[] selectArgs) {
		Cursor data = null;
		queryLock.lock(); try {
			checkDatabase();
			if (mDB == null) {
				return false;
			}
			
            data = mDB.rawQuery(query, selectArgs);
            // True when the query returns at least one row; the cursor is closed in finally either
            // way.
            return data.moveToFirst();
        } finally { if (data != null && !data.isClosed()) { data.close(); } queryLock.unlock(); }
		
	}
	
	public boolean hasTable(String name) {
		Cursor data = null;
		queryLock.lock(); try {
			checkDatabase();
			if (mDB == null) {
				return false;
			}
			
			data = mDB.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?", new String[] { name });
			
			if (data.getCount() > 0)
				return true;
		} catch (SQLiteException ex) {
			
			// A failed lookup is printed and treated as the table being absent.
			ex.printStackTrace();
		} finally { if (data != null && !data.isClosed()) { data.close(); } queryLock.unlock(); }
		
		return false;
	}
	
	public QueryResults rawQuery(String sql, String[] selectionArgs) {
		Cursor mCursor = null;
		queryLock.lock(); try {
			checkDatabase();
			if (mDB == null) {
				return null;
			}
			mCursor = mDB.rawQuery(sql, selectionArgs);
			// The cursor is closed in finally as soon as QueryResults has been constructed.
			QueryResults results = new QueryResults(mCursor);
			return results;
		} finally { if (mCursor != null && !mCursor.isClosed()) { mCursor.close(); } queryLock.unlock(); }
	}
	
	public void execSQL(String sql) throws SQLException {
		queryLock.lock(); try {
			checkDatabase();
			if (mDB == null) {
				return;
			}
			mDB.execSQL(sql);
		} finally { queryLock.unlock(); }
	}
	
	public void execSQL(String sql, Object[] bindArgs) throws SQLException {
		queryLock.lock(); try {
			checkDatabase();
			if (mDB == null) {
				return;
			}
			mDB.execSQL(sql, bindArgs);
		} finally { queryLock.unlock(); }
	}
	
	public QueryResults query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		Cursor mCursor = null;
		queryLock.lock(); try {
			checkDatabase();
			if (mDB == null) {
				return null;
			}
			mCursor = mDB.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			QueryResults results = new QueryResults(mCursor);
			return results;
		} finally { if (mCursor != null && !mCursor.isClosed()) { mCursor.close(); } queryLock.unlock(); }
	}
	
	public QueryResults query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		Cursor mCursor = null;
		queryLock.lock(); try {
			checkDatabase();
			if (mDB == null) {
				return null;
			}
			mCursor = mDB.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
			QueryResults results = new QueryResults(mCursor);
			return results;
		} finally { if (mCursor != null && !mCursor.isClosed()) { mCursor.close(); } queryLock.unlock(); }
	}
	
	public long insert(String table, String nullColumnHack, ContentValues values) {
		queryLock.lock(); try {
			checkDatabase();
			if (mDB == null) {
				// Returns -1, the same value SQLiteDatabase.insert gives on failure, when no
				// database is open.
				return -1;
			}
			return mDB.insert(table, nullColumnHack, values);
		} finally { queryLock.unlock(); }
	}
	
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		queryLock.lock(); try {
			checkDatabase();
			if (mDB == null) {
				return 0;
			}
			return mDB.update(table, values, whereClause, whereArgs);
		} finally { queryLock.unlock(); }
	}
	
	public int delete(String table, String whereClause, String[] whereArgs) {
		queryLock.lock(); try {
			checkDatabase();
			if (mDB == null) {
				return 0;
			}
			return mDB.delete(table, whereClause, whereArgs);
		}finally { queryLock.unlock(); }
	}
	
	public SQLiteDatabase getRawDb() {
		// Returned without taking the lock, and null when nothing is loaded.
		return mDB;
	}
	
	// Reopens the shared connection if it is missing, closed, or belongs to another show
	protected void checkDatabase() {
		// Runs with queryLock already held by the calling method, and does nothing for an instance
		// created without a file.
		if (db != null && (dbLoader == null || dbAbbr == null || !dbAbbr.equals(abbr) || !mDB.isOpen())) {
			
			if (db.exists()) {
				dbLoader = new DBLoader(ctx,db.getAbsolutePath());
				// Records the show that is current now, not this instance's abbr.
				dbAbbr = (SyncEngine.abbreviation(ctx) != null ? SyncEngine.abbreviation(ctx) : SyncEngine.slug(ctx));
			}
			
			if (dbLoader != null) {
				if (mDB != null && mDB.isOpen()) {
					mDB.close();
				}
				mDB = dbLoader.getWritableDatabase();
			}
		}
	}
}
