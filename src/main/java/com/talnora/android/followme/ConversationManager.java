package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.DataTypes.ConversationMessage;

import java.util.List;

/**
 * Stores synced conversation messages in the user database table conversationMessages, which
 * MeetingManager.getMeetingMessages reads.
 */
public class ConversationManager {

	/**
	 * A message whose serverId is already stored updates that row; any other is inserted. All
	 * messages are written in one transaction; a database error rolls it back and is thrown, so
	 * the caller does not advance its sync sequence.
	 */
	public static void saveConversationMessages(Context ctx, List<ConversationMessage> messages) {
		if (messages == null || messages.isEmpty()) {
			return;
		}
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		db.beginTransaction();
		try {
			for (ConversationMessage message : messages) {
				// A message without a serverId is always inserted; it is never matched to an
				// existing row.
				if (message.serverId != null && UserDatabase.queryHasResults(ctx,
						"SELECT rowid FROM conversationMessages WHERE serverId = ?", new String[] { message.serverId })) {
					db.update("conversationMessages", message.getContentValues(true), "serverId = ?", new String[] { message.serverId });
				} else {
					// insertOrThrow, unlike insert, throws on failure, so one bad row rolls back
					// the whole batch.
					message.rowid = db.insertOrThrow("conversationMessages", null, message.getContentValues(false));
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
