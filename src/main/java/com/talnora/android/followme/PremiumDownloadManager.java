package com.talnora.android.followme;

import android.content.Context;

/**
 * Queues the file of a premium document with DownloadsManager. The document's server id is both
 * the owning id and the download id, and its name both the owning name and the file name.
 */
public class PremiumDownloadManager {

	public static void addDownload(Context ctx, String type, String serverId, String url, String name) {
		DownloadsManager.addDownload(ctx, type, serverId, name, serverId, name, url);
	}
}
