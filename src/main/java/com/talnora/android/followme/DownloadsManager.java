/*
 * Background service that downloads the rows of the userDownloads table one at a time. A repeating
 * timer and the static addDownload and restartDownload entry points call checkForDownloads. That
 * method starts the next download when no row is current. It also purges handout rows, and their
 * files, whose exhibitor or session handout no longer exists or has passed its removeAfter time.
 * startNextDownload picks one row and streams it on a worker thread, which resumes partial files
 * and records progress; when the transfer finishes or fails, the thread clears the static
 * currentDownloadRowid and calls startNextDownload again for the following row.
 */
package com.talnora.android.followme;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import com.talnora.android.followme.DataTypes.QueryResults;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadsManager extends Service {

	/**
	 * Callback for screens showing download state; downloadsChanged runs on whichever thread calls
	 * notifyListeners, which includes the download worker thread.
	 */
	public interface DownloadListener {
		void downloadsChanged();
	}
	
	/**
	 * rowid of the userDownloads row being transferred, or 0 when none. The worker loop polls it
	 * and stops writing once it becomes 0, which is how deleteDownloadedFile cancels a running
	 * transfer.
	 */
	private static int currentDownloadRowid;
	static ArrayList<DownloadListener> downloadListeners = new ArrayList<DownloadListener>();
	Timer updateTimer = new Timer();
	
	/**
	 * Set in onStart and cleared in onDestroy or stopService; the timer task reads it so a tick
	 * firing during shutdown does nothing.
	 */
	static boolean sRunning = false;
	public static boolean isRunning() {
		return sRunning;
	}

	/**
	 * Instance the static entry points use to trigger an immediate check; null while the service
	 * is stopped.
	 */
	static DownloadsManager runningService;
	
	public static void addListener(DownloadListener listener) {
		downloadListeners.add(listener);
	}

	public static void removeListener(DownloadListener listener) {
		downloadListeners.remove(listener);
	}
	
	static void notifyListeners() {
		for (DownloadListener listener : downloadListeners) {
			listener.downloadsChanged();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Started, not bound, so no binder is offered.
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {		
		super.onStart(intent, startId);
		sRunning = true;
		runningService = this;

		// First run is immediate (delay 0), then every 60000 ms.
		updateTimer.schedule(new TimerTask() {			
			@Override
			public void run() {
				if (isRunning()) { // async check to see if service getting shutdown
					checkForDownloads();
				}
			}
		}, 0, 60000); // check every minute
	}

	/**
	 * Removes a download row and its file by rowid string. id must parse as an integer, or
	 * parseInt throws before anything is deleted. Zeroing currentDownloadRowid for the active row
	 * makes the worker loop break after its next read.
	 */
	public static void deleteDownloadedFile(String id, Context ctx) {
		if (currentDownloadRowid == Integer.parseInt(id)) {
			currentDownloadRowid = 0;
		}
		String path = null;
		Cursor c = null;
		try {
			c = UserDatabase.getDatabase(ctx).rawQuery("SELECT localPath FROM userDownloads WHERE rowid = ?", new String[]{ id });
			if (c.moveToFirst()) {
				path = c.getString(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// localPath is only written when a download completes, so incomplete rows skip the file
		// delete.
		if (path != null && path.length() > 0) {
			File f = new File(path);
			if (f != null && f.exists()) {
				f.delete();
			}
		}
		UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userDownloads WHERE rowid = ?", new String[]{ id });
	}
	
	private void checkForDownloads() {
		Cursor c = null;
		try {
			// Starting the next download comes first so that a purge failure further down cannot
			// keep the queue idle.
			if (currentDownloadRowid == 0) {
				startNextDownload();
			}
			// Each handout row stores the handout's serverId in id and its owner's serverId in
			// owningServerId; the lookup passes the owner first, the handout second. removeAfter
			// is compared in seconds, so the current millis are divided by 1000.
			c = UserDatabase.getDatabase(this).rawQuery("SELECT rowid, id, owningServerId, localPath FROM userDownloads WHERE type = 'exhibitorHandout'", null);
			while (c.moveToNext()) {
			    QueryResults hand = FMDatabase.getDatabase(DownloadsManager.this).rawQuery("SELECT exhibitorHandouts.rowid FROM exhibitorHandouts INNER JOIN exhibitors ON exhibitors.rowid = exhibitorHandouts.exhibitorId"
						+ " WHERE exhibitors.serverId = ? AND exhibitorHandouts.serverId = ?"
						+ " AND (exhibitorHandouts.removeAfter IS NULL OR exhibitorHandouts.removeAfter > ?)"
						, new String[]{ c.getString(2), c.getString(1), Long.toString(new Date().getTime() / 1000) });
			    // No live handout matched, so the local file and row are dropped; a failed file
			    // delete is ignored so the row is still removed.
			    if (!hand.moveToFirst()) {
			    	try {
				    	File f = new File(c.getString(3));
				    	f.delete();
			    	} catch (Exception e) {
			    		// doesn't matter, we're deleting it
			    	}
			    	UserDatabase.getDatabase(DownloadsManager.this).execSQL("DELETE FROM userDownloads WHERE rowid = ?", new String[]{ c.getString(0) });
			    }
			}
			c.close();
			
			// Same purge for session handouts, matched through the sessions table.
			c = UserDatabase.getDatabase(this).rawQuery("SELECT rowid, id, owningServerId, localPath FROM userDownloads WHERE type = 'sessionHandout'", null);
			while (c.moveToNext()) {
			    QueryResults hand = FMDatabase.getDatabase(DownloadsManager.this).rawQuery("SELECT sessionHandouts.rowid FROM sessionHandouts INNER JOIN sessions ON sessions.rowid = sessionHandouts.sessionId"
						+ " WHERE sessions.serverId = ? AND sessionHandouts.serverId = ?"
						+ " AND (sessionHandouts.removeAfter IS NULL OR sessionHandouts.removeAfter > ?)"
						, new String[]{ c.getString(2), c.getString(1), Long.toString(new Date().getTime() / 1000) });
			    if (!hand.moveToFirst()) {
			    	try {
						File f = new File(c.getString(3));
				    	f.delete();
			    	} catch (Exception e) {
			    		// doesn't matter, we're deleting it
			    	}
			    	UserDatabase.getDatabase(DownloadsManager.this).execSQL("DELETE FROM userDownloads WHERE rowid = ?", new String[]{ c.getString(0) });
			    }
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}

	/**
	 * Builds a file name from the display name with spaces turned to underscores, the rowid, and
	 * the text after the last dot in the url. Example: name "Floor Plan", rowid 7, url ending
	 * "map.pdf" gives Floor_Plan_7.pdf.
	 */
	private String getFileName(long rowid, String name, String url) {
		String[] parts = url.split("\\.");
		return name.replaceAll(" ", "_") + "_" + Long.toString(rowid) + "." + parts[parts.length - 1];
	}

	private void startNextDownload() {
		final SQLiteDatabase db = UserDatabase.getDatabase(this);
		Cursor c = null;
		try {
			// Eligible rows are incomplete and either never tried, last tried over 30 minutes ago
			// (1000*60*30 = 1,800,000 ms), or reset to status 0. SQLite sorts NULL before numbers,
			// so never-tried rows come first, then the oldest attempts.
			c = db.rawQuery("SELECT rowid, url, lastAttempt, name FROM userDownloads WHERE completed is null AND (lastAttempt IS NULL OR lastAttempt < ? OR status = 0) ORDER BY lastAttempt", new String[]{ Long.toString(new Date().getTime() - (1000 * 60 * 30)) });
			// Only the first eligible row is taken; the rest wait for the worker's chained
			// startNextDownload calls.
			if (c.moveToNext()) {
				currentDownloadRowid = c.getInt(0);
				// try to start download
				final String url = c.getString(1);
				String name = c.getString(3);
				
				final File existingFile;
				File localPath = null;
				// External storage is preferred; if building that path throws, the app's private
				// files directory is used instead.
				try {
					localPath = new File(WeakExternalStorage.getExternalStorage(this), getFileName(currentDownloadRowid, name, url));
				} catch (Exception exc) {
					exc.printStackTrace();
				}
				if (localPath == null) {
					try {
						localPath = getFileStreamPath(getFileName(currentDownloadRowid, name, url));
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				}
				existingFile = localPath;
				if (!existingFile.getParentFile().exists()) {
					existingFile.getParentFile().mkdirs();
				}
				// lastAttempt is stored in milliseconds, the same unit as the 30-minute cutoff in
				// the selection query.
				db.execSQL("UPDATE userDownloads SET lastAttempt = ?, completed = null WHERE rowid = ?", new String[]{ Long.toString(new Date().getTime()), Integer.toString(currentDownloadRowid) });
				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						UserDatabase.logAction(DownloadsManager.this, "Download Started", url);
						FileOutputStream currentDownload = null;
						try {
							HttpClient c = new DefaultHttpClient();
							HttpGet g = new HttpGet(url);
							// Bytes already on disk from an earlier attempt. If there are any, a
							// Range header asks for the rest; e.g. 5000 bytes on disk sends
							// bytes=5000-.
							long size = existingFile.length();
							if (size > 0) {
								g.setHeader("Range", "bytes=" + Long.toString(size) + "-");
							}
							HttpResponse resp = c.execute(g);
							if (resp.getStatusLine().getStatusCode() >= 200 && resp.getStatusLine().getStatusCode() <= 299) { // success
								HttpEntity entity = resp.getEntity();
								InputStream in = entity.getContent();
								Header contentRange = resp.getFirstHeader("Content-Range");
								Header contentSizeHeader = resp.getFirstHeader("Content-Length");
								final Long totalSize;
								// Without Content-Length, totalSize is 0, so the space check
								// passes and the size < totalSize test never marks the row as
								// failed.
								if (contentSizeHeader != null) {
									totalSize = Long.parseLong(contentSizeHeader.getValue());
								} else {
									totalSize = (long)0;
								}
								// For a partial response Content-Length covers only the remaining
								// bytes, so that is what is compared with free space.
								long available = SyncEngine.getStorageSpace(existingFile.getParent());
								if (available >= totalSize) {
									Boolean append = false;
									// A Content-Range header means the server honoured the Range
									// request, so bytes are appended. Otherwise the full body is
									// coming, the file is overwritten from byte 0 and size is
									// reset to match.
									if (contentRange != null) {
										append = true;
									} else {
										size = 0;
									}
									currentDownload = new FileOutputStream(existingFile, append);
									byte[] buffer = new byte[1024];
									int len1 = 0;
									int progressCtr = 0;
									long lastUpdate = System.currentTimeMillis();
									while ((len1 = in.read(buffer)) > 0) {
										currentDownload.write(buffer, 0, len1);
										size += len1;
										if (DownloadsManager.currentDownloadRowid == 0) {
											break; // download interrupted
										}
										// Progress is written at most once per 100 reads, and only
										// if more than 300 ms have passed. The counter is tested
										// before the time, so reads 0, 100, 200 and so on are the
										// candidates, roughly every 100 KB with the 1024-byte
										// buffer.
										if (progressCtr++ % 100 == 0 && (300 + lastUpdate) < System.currentTimeMillis()) {
											lastUpdate = System.currentTimeMillis();
											db.execSQL("UPDATE userDownloads SET totalSize = ?, amountCompleted = ? WHERE rowid = ?", new String[]{ Long.toString(totalSize), Long.toString(size), Integer.toString(DownloadsManager.currentDownloadRowid) });
										}
									}
									// Skipped when the download was cancelled mid-stream. A short
									// body sets status 2, making the row eligible again 30 minutes
									// after lastAttempt. A full body records completion and the
									// file path.
									if (DownloadsManager.currentDownloadRowid != 0) {
										if (size < totalSize) {
											db.execSQL("UPDATE userDownloads SET status = 2 WHERE rowid = ?", new String[]{ Integer.toString(currentDownloadRowid) });
										} else {
											currentDownload.close();
											db.execSQL("UPDATE userDownloads SET completed = 1, status = 1, localPath = ? WHERE rowid = ?", new String[]{ existingFile.getAbsolutePath(), Integer.toString(currentDownloadRowid) });
											UserDatabase.logAction(DownloadsManager.this, "Download Completed", url);
										}
									}
									notifyListeners();
									// Clearing the current rowid before recursing lets
									// startNextDownload pick the next row from this worker, which
									// spawns a new thread for it.
									currentDownloadRowid = 0;
									startNextDownload();
								} else {
									// out of storage. show an error message and cancel the download
									notifyOutOfSpaceError();
									// Not enough space: this row is deleted and
									// removePendingDownloads clears other stale queued rows.
									db.execSQL("DELETE FROM userDownloads WHERE rowid = ?", new String[]{ Integer.toString(currentDownloadRowid) });
									currentDownloadRowid = 0;
									removePendingDownloads();
								}
							} else {
								// mark download with error and move on
								db.execSQL("UPDATE userDownloads SET status = 2 WHERE rowid = ?", new String[]{ Integer.toString(currentDownloadRowid) });
								currentDownloadRowid = 0;
								startNextDownload();
							}
						} catch (IOException ioe) {
							// check to see if out of storage
							ioe.printStackTrace();
							// An IOException with under 1024 bytes free is treated as out of
							// space; any other IOException counts as an ordinary failure and the
							// queue moves on.
							if (SyncEngine.getStorageSpace(existingFile.getParent()) < 1024) {
								// out of storage. Show an error message and cancel download
								notifyOutOfSpaceError();
								db.execSQL("DELETE FROM userDownloads WHERE rowid = ?", new String[]{ Integer.toString(currentDownloadRowid) });
								if (existingFile != null) {
									existingFile.delete();
								}
								currentDownloadRowid = 0;
								if (currentDownload != null) {
									try {
										currentDownload.close();
									} catch (IOException e) {
										// don't care
									}
								}
								removePendingDownloads();
							} else {
								FMApplication.handleSilentException(ioe);
								// mark download with error and move on
								db.execSQL("UPDATE userDownloads SET status = 2 WHERE rowid = ?", new String[]{ Integer.toString(currentDownloadRowid) });
								currentDownloadRowid = 0;
								if (currentDownload != null) {
									try {
										currentDownload.close();
									} catch (IOException e) {
										// don't care
									}
								}
								startNextDownload();
							}
						} catch (Exception e) {
							e.printStackTrace();
							FMApplication.handleSilentException(e);
							db.execSQL("UPDATE userDownloads SET status = 2 WHERE rowid = ?", new String[]{ Integer.toString(currentDownloadRowid) });
							currentDownloadRowid = 0;
							if (currentDownload != null) {
								try {
									currentDownload.close();
								} catch (IOException e1) {
									// still don't care
								}
							}
							startNextDownload();
						}
					}
				});
				th.start();
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		sRunning = false;
		runningService = null;
		
		// Stops further ticks; a transfer thread already running is not interrupted here.
		updateTimer.cancel();
		
		super.onDestroy();
	}

	protected void notifyOutOfSpaceError() {
		FMPanesActivity.onOutOfSpace(this);
	}

	/**
	 * Deletes incomplete rows never attempted or last attempted over 30 minutes ago; rows tried
	 * more recently stay queued.
	 */
	protected void removePendingDownloads() {
		Cursor pending = null;
		try {
			pending = UserDatabase.getDatabase(this).rawQuery("DELETE FROM userDownloads WHERE completed is null AND (lastAttempt IS NULL or lastAttempt < ?) ORDER BY lastAttempt", new String[]{ Long.toString(new Date().getTime() - (1000 * 60 * 30)) });
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (pending != null) {
				pending.close();
			}
		}
	}

	/**
	 * Queues a row with status 0 and starts the service if needed. It checks immediately only when
	 * the service instance exists and SyncEngine.abbreviation is non-empty; otherwise a timer tick
	 * picks the row up.
	 */
	public static void addDownload(Context ctx, String type, String owningServerId, String owningName, String id, String name, String url) {
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userDownloads (type, owningServerId, owningName, id, name, url, status) values (?, ?, ?, ?, ?, ?, 0)", new String[]{ type, owningServerId, owningName, id, name, url });
		notifyListeners();
		startServiceIfNeeded(ctx);
		if (runningService != null && SyncEngine.abbreviation(ctx) != null && SyncEngine.abbreviation(ctx).length() > 0) {
			runningService.checkForDownloads();
		}
	}

	/**
	 * Status 0 makes the row eligible in startNextDownload regardless of lastAttempt.
	 */
	public static void restartDownload(Context ctx, Long rowid) {
		UserDatabase.getDatabase(ctx).execSQL("UPDATE userDownloads SET status = 0 WHERE rowid = ?", new String[]{ Long.toString(rowid) });
		notifyListeners();
		startServiceIfNeeded(ctx);
		if (runningService != null &&  SyncEngine.abbreviation(ctx) != null && SyncEngine.abbreviation(ctx).length() > 0) {
			runningService.checkForDownloads();
		}
	}

	/**
	 * Flags are cleared before the stop request so that timer ticks already pending do nothing.
	 */
	public static void stopService(Context ctx) {
		if (isRunning()) {
			sRunning = false;
			runningService = null;
			ctx.stopService(new Intent(ctx, DownloadsManager.class));
		}
	}
	
	public static void startServiceIfNeeded(Context ctx) {
		if (!isRunning()) {
			ctx.startService(new Intent(ctx, DownloadsManager.class));
		}
	}

	/**
	 * True while any row lacks a completion mark, which includes queued and failed rows.
	 */
	public static boolean hasActiveDownload(Context ctx) {
		return UserDatabase.queryHasResults(ctx, "SELECT rowId FROM userDownloads WHERE completed IS NULL LIMIT 1", null);
	}

}
