/*
 * Copies the user database file into a cache directory, then opens a chooser for an ACTION_SEND
 * message to the support address with the copy attached and show, app version, device and id
 * details in the text. When the copy fails a toast reports it and nothing is sent.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.talnora.android.followme.agsconclave.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Backup to support: an e-mail to the support address with a copy of the user database attached
 * (bookmarks, notes, leads, messages and the other user tables) and, in its text, the ids support
 * needs to find the user.
 */
public class EmergencyBackup {

	public static void createEmergencyBackup(Context ctx) {
		// getExternalCacheDir returns null when external storage is not available, so the internal
		// cache is used then.
		File dir = ctx.getExternalCacheDir() != null ? ctx.getExternalCacheDir() : ctx.getCacheDir();
		// The name depends only on the show abbreviation, so each backup overwrites the previous
		// file.
		File backup = new File(dir, SyncEngine.abbreviation(ctx) + "_user_backup.sqlite3");
		UserDatabase.logAction(ctx, "Emergency Backup", SyncEngine.abbreviation(ctx));
		try {
			copy(ShellUtils.getDatabasePath(ctx, "user.sqlite3"), backup);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(ctx, SyncEngine.localizeString(ctx, "The backup could not be created."), Toast.LENGTH_LONG).show();
			// Stops here so a partial or missing copy is never attached.
			return;
		}

		String body = "Show: " + SyncEngine.getShowName(ctx) + " (" + SyncEngine.abbreviation(ctx) + ")\n"
				+ "App version: " + SyncEngine.getFMVersion(ctx) + "\n"
				+ "Device: " + SyncEngine.getDeviceBrand() + " " + SyncEngine.getDeviceModel() + ", Android " + SyncEngine.getSystemVersion() + "\n"
				+ "FMID: " + SyncEngine.getFmid(ctx) + "\n"
				+ "Install id: " + SyncEngine.getInstallId(ctx) + "\n";
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("application/octet-stream");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { ctx.getString(R.string.support_email) });
		i.putExtra(Intent.EXTRA_SUBJECT, "Backup from " + SyncEngine.getShowName(ctx) + " (Android)");
		i.putExtra(Intent.EXTRA_TEXT, body);
		i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(backup));
		Intent chooser = Intent.createChooser(i, SyncEngine.localizeString(ctx, "Send Backup to Support"));
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
		if (!(ctx instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(chooser);
	}

	private static void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int n;
				// read returns -1 at end of file; the nested finally blocks close the output and
				// then the input, each even when writing or the other close fails.
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
