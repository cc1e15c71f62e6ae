/*
 * Downloads pages of the global activity feed, caches each activity's JSON in the globalActivities
 * table and always reports to the listener from that cache. downloadGlobalActivities builds the
 * URL, fetches it on a background thread, optionally empties the table, rewrites listed resource
 * fields to locally cached URLs and writes each activity keyed by its server id. onPostExecute
 * then reads the whole table back with getCachedActivities. On any failure the listener still gets
 * the earlier cached rows, with success false and zero pages.
 */
package com.talnora.android.followme.Sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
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

public class GlobalActivitiesFeedManager {

	final public static String CAPTION_CONTEXT = "GlobalActivityFeed";
	
	public interface FeedListener {
		public void feedUpdated(boolean success, int pages, List<JSONObject> activities);
	}
	
	public static List<JSONObject> getCachedActivities(Context ctx) {
		ArrayList<JSONObject> cachedActivities = new ArrayList<JSONObject>();
		try {
			// No ORDER BY, so rows come back in whatever order SQLite returns; if a row fails to
			// parse, the rows read before it are still returned.
			Cursor cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT activityJson FROM globalActivities", null);
			while (cursor.moveToNext()) {
				 cachedActivities.add(new JSONObject(cursor.getString(0)));
			}
			cursor.close();
		} catch (Exception ex) {
			Rollbar.reportException(ex);
		}
		return cachedActivities;
	}
	
	/**
	 * limit of 0 or less leaves the parameter out, and uriParams is appended as given, so it must
	 * begin with its own separator.
	 */
	public static void downloadGlobalActivities(final Context ctx, final int page, final int limit, final boolean clearCache, final String uriParams, final Date from, final FeedListener feedListener) {
		new AsyncTask<Void, Integer, JSONObject>() {
			protected JSONObject doInBackground(Void... nothing) {
				ArrayList<JSONObject> cachedActivities = new ArrayList<JSONObject>();
				try {

					String feedURL = SyncEngine.getSyncEndpoint(ctx) + "/global_activities?page=" + String.valueOf(page) + "&id=" + SyncEngine.getFmid(ctx);
						
					if (from != null) {
						// from is sent in seconds: Date(1700000000123) becomes "&from=1700000000".
						feedURL += "&from=" + String.valueOf(from.getTime() / 1000L);
					}
					if (limit > 0) {
						feedURL += "&limit=" + String.valueOf(limit);
					}
					if (uriParams != null && !uriParams.isEmpty()) {
						feedURL += uriParams;
					}
					
					URL u = new URL(feedURL);
					HttpURLConnection c = (HttpURLConnection) u.openConnection();
					c.setConnectTimeout(10000);
					c.setReadTimeout(60000);
					c.setRequestMethod("GET");
					c.connect();
					
					StringBuilder sb = new StringBuilder();
					InputStream in = c.getInputStream();
					int status = c.getResponseCode();
					if (status == 200) {
						BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
						String line;
						while ((line = br.readLine()) != null) {
							sb.append(line);
						}
						
						String json = sb.toString();
						// The raw JSON text is localized under CAPTION_CONTEXT before it is
						// parsed.
						JSONObject responseObject = new JSONObject(SyncEngine.localizeString(ctx, json, json, CAPTION_CONTEXT));
						
						// The table is emptied only after a 200 response has parsed, so a failed
						// download keeps the old cache.
						if (clearCache) {
							SQLiteDatabase userDb = UserDatabase.getDatabase(ctx);
							userDb.execSQL("DELETE FROM globalActivities");
						}
						
						// cache_fields lists the activity keys whose values are resource URLs to
						// be replaced by local copies.
						JSONArray cacheFields = responseObject.optJSONArray("cache_fields");
						JSONArray activityJSONArray = responseObject.optJSONArray("activities");
						List<String> cacheFieldsList = new ArrayList<String>();
						if (cacheFields != null) {
							for (int i=0; i<cacheFields.length(); i++) {
								cacheFieldsList.add(cacheFields.getString(i));
							}
						}
						
						if (activityJSONArray != null) {
							for (int i=0; i<activityJSONArray.length(); i++) {
								JSONObject activityJSON = activityJSONArray.getJSONObject(i);
								for (String field : cacheFieldsList) {
									String resourceURL = activityJSON.optString(field, null);
									// Skips empty values and the text "null", which optString
									// yields for a JSON null.
									if (resourceURL != null && resourceURL.length() > 0 && !resourceURL.equalsIgnoreCase("null")) {
										try {
											// If caching fails, the field keeps its remote URL and
											// the activity is still stored.
											activityJSON.put(field, ImageCaching.localURLForURL(ctx, resourceURL, true).toString());
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								}
								cachedActivities.add(activityJSON);
							}
						}
						
						for (JSONObject activityJSON : cachedActivities) {
							ContentValues activityValues = new ContentValues();
							// getString throws when an activity has no id, which abandons the
							// remaining inserts and reports failure even though earlier rows were
							// written.
							activityValues.put("serverId", activityJSON.getString("id"));
							activityValues.put("activityJson", activityJSON.toString());
							// A row that conflicts with an existing one under the table's
							// constraints replaces it instead of failing.
							UserDatabase.getDatabase(ctx).insertWithOnConflict("globalActivities", null, activityValues, SQLiteDatabase.CONFLICT_REPLACE);
						}
						
						return responseObject;
					}
					
				} catch (Exception ex) {
					System.out.println("Exception occurred while downloading global activities feed: " + ex.toString());
				}
				return null;
			}

			protected void onPostExecute(JSONObject responseObject) {
				if (responseObject == null) {
					// On failure, pages is reported as 0.
					feedListener.feedUpdated(false, 0, getCachedActivities(ctx));
				} else {
					feedListener.feedUpdated(true, responseObject.optInt("pages", 0), getCachedActivities(ctx));
				}
			}
		}.execute();
	}
}
