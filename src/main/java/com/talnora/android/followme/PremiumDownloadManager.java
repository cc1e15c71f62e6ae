package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Queues the file of a premium document. The premium screens read the user table
 * userPremiumDownloads (type, serverId, url, name); the file itself is fetched by DownloadsManager,
 * whose userDownloads row has the document's server id as owning id and download id and its name
 * as owning name and file name. A trigger copies the state of that row (completed, localPath,
 * sizes, last attempt) to the premium row as DownloadsManager updates it.
 */
public class PremiumDownloadManager {

	public static void addDownload(Context ctx, String type, String serverId, String url, String name) {
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		// IF NOT EXISTS makes repeat calls harmless. The trigger must exist before
		// DownloadsManager updates the row, and it matches the premium row on url and on serverId
		// equal to the download's id.
		db.execSQL("CREATE TRIGGER IF NOT EXISTS userPremiumDownloadsState AFTER UPDATE ON userDownloads BEGIN "
				+ "UPDATE userPremiumDownloads SET completed = NEW.completed, localPath = NEW.localPath, totalSize = NEW.totalSize, "
				+ "amountCompleted = NEW.amountCompleted, lastAttempt = NEW.lastAttempt WHERE url = NEW.url AND serverId = NEW.id; END");
		// A plain insert, so calling this twice for one document adds a second row.
		db.execSQL("INSERT INTO userPremiumDownloads (type, serverId, url, name) VALUES (?, ?, ?, ?)", new String[] { type, serverId, url, name });
		// The server id is passed as both owning id and download id, and the name as both owning
		// name and file name. The trigger relies on that id.
		DownloadsManager.addDownload(ctx, type, serverId, name, serverId, name, url);
	}
}
