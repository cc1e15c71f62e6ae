/*
 * Downloads one page of a conversation's messages from the sync endpoint and stores each message
 * in the local globalActivityConversations table with its serverId. It then reports back through
 * FeedListener on the main thread. Whatever the download outcome, the listener receives the full
 * cached table, so callers render from the cache rather than from the reply.
 * getCachedConversations reads that table and can also be called on its own.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.rollbar.android.Rollbar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationMessagesFeedManager {

	public static final String CAPTION_CONTEXT = "ConversationFeed";

	public interface FeedListener {
		public void feedUpdated(boolean success, int pages, List<JSONObject> gafElements);
	}

	/**
	 * clearCache empties the table only after a 200 reply has been read and parsed, so a failed
	 * request leaves the old rows in place. from is sent in seconds when set, and limit is sent
	 * only when above zero.
	 */
	public static void downloadConversationFeed(Context activity, String ga_id, int page, int limit, boolean clearCache, Date from, FeedListener listener) {

			new AsyncTask<Void, Integer, JSONObject>() {
				protected JSONObject doInBackground(Void... paramz) {
				    final Context ctx = activity;

					ArrayList<JSONObject> messages = new ArrayList<JSONObject>();
					String urlString = SyncEngine.getSyncEndpoint(ctx) + "/conversation_messages?ga_id=" + ga_id + "&id=" + SyncEngine.getFmid(ctx);
					urlString += "&page=" + String.valueOf(page);

					if (from != null) {
						urlString += "&from=" + String.valueOf(from.getTime()/1000l);
					}

					if (limit > 0) {
						urlString += "&limit=" + String.valueOf(limit);
					}

					try {
						URL u = new URL(urlString);
						HttpURLConnection c = (HttpURLConnection) u.openConnection();
						c.setConnectTimeout(10000);
						c.setReadTimeout(60000);
						c.setRequestMethod("GET");
						c.connect();
						StringBuilder sb = new StringBuilder();
						InputStream in = c.getInputStream();

						// Error statuses also end in a null result, either through the exception
						// handler or by falling through, and null is reported as a failure.
						int status = c.getResponseCode();
						if (status == HttpURLConnection.HTTP_OK) {
							BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
							String line;
							while ((line = br.readLine()) != null) {
								sb.append(line);
							}

							String rawFeed = sb.toString();
							// The whole reply text goes through localizeString before it is
							// parsed.
							JSONObject feed = new JSONObject(SyncEngine.localizeString(ctx, rawFeed, rawFeed, CAPTION_CONTEXT));

							if(clearCache) {
								UserDatabase.getDatabase(ctx).execSQL("DELETE FROM globalActivityConversations");
							}

							JSONArray messagesJson = feed.optJSONArray("messages");
							if (messagesJson != null) {
								for (int j = 0; j < messagesJson.length(); j++) {
									messages.add(messagesJson.getJSONObject(j));
								}
							}

							for (JSONObject message : messages){
								ContentValues columns = new ContentValues();
								columns.put("serverId", message.getString("id"));
								columns.put("messageJson", message.toString());

								// CONFLICT_REPLACE means an insert that breaks a table constraint
								// replaces the stored row instead of failing.
								UserDatabase.getDatabase(ctx).insertWithOnConflict("globalActivityConversations", null, columns, SQLiteDatabase.CONFLICT_REPLACE);
							}

							return feed;
						}


					}catch(Exception ex) {
						System.out.println("Exception occurred while downloading gaf conversation feed: " + ex.toString());
					}

					return null;
				}

				protected void onPostExecute(JSONObject result) {
					if(result == null) {
						listener.feedUpdated(false, 0, getCachedConversations(activity));
					}else{
						// The second argument is pages minus current_page, and a missing key
						// counts as 0. For example, pages 5 and current_page 2 give 3.
						listener.feedUpdated(true, (result.optInt("pages", 0) - result.optInt("current_page", 0)), getCachedConversations(activity));
					}
							}
						}.execute();
	}

	/**
	 * Returns the stored messages in query order. On any error it reports to Rollbar and returns
	 * the rows read so far, which may be none.
	 */
	public static List<JSONObject> getCachedConversations(Context ctx) {
		ArrayList<JSONObject> conversations = new ArrayList<JSONObject>();

		try {
			Cursor conversationCursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT messageJson, serverId FROM globalActivityConversations", null);
			while(conversationCursor.moveToNext()) {
				conversations.add(new JSONObject(conversationCursor.getString(0)));
			}
			conversationCursor.close();
		} catch (Exception ex) {
			Rollbar.reportException(ex);
		}

		return conversations;
	}
}
