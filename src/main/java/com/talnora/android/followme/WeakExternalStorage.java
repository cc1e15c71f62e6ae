package com.talnora.android.followme;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Download folder on external storage. External storage may be missing or unmounted at any time,
 * so this throws when it is not usable and DownloadsManager then falls back to private storage.
 * Shows of a shell app get their own sub-folder, as in ShellUtils.getFilesDir.
 */
public class WeakExternalStorage {

	public static File getExternalStorage(Context ctx) {
		File external = ctx.getExternalFilesDir(null);
		// getExternalFilesDir returns null when there is no usable storage, and a present volume
		// may still be unmounted, so both cases throw and the caller can fall back.
		if (external == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(external))) {
			throw new IllegalStateException("external storage is not available");
		}
		String abbreviation = SyncEngine.abbreviation(ctx);
		// The sub-folder is used only when both the slug and the abbreviation are non-empty.
		if (SyncEngine.slug(ctx).length() > 0 && abbreviation != null && abbreviation.length() > 0) {
			external = new File(external, abbreviation);
		}
		File downloads = new File(external, "downloads");
		// Checking isDirectory first matters because mkdirs returns false for a folder that
		// already exists.
		if (!downloads.isDirectory() && !downloads.mkdirs()) {
			throw new IllegalStateException("cannot create " + downloads);
		}
		return downloads;
	}
}
