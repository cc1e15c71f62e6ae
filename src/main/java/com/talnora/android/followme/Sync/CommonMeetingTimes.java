/*
 * Fetches from the sync endpoint the meeting times shared by the current user and another
 * attendee, either synchronously through fetch or on an AsyncTask that hands the list to a
 * TimeListener. sendRequest builds a signed GET request and returns the parsed JSON, or null when
 * the status is not 200 or anything throws. parseResponse turns a null or non-OK response into an
 * empty list, so both paths always hand back a list, never null.
 */
package com.talnora.android.followme.Sync;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.talnora.android.followme.SyncEngine;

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

public class CommonMeetingTimes {

	public interface TimeListener {
		public void onTimesReceived(List<Date> times);
	}
	
	public static void backgroundFetch(Context ctx, String attendeeFmid, TimeListener listener) {
		new FetchMeetingTimesTask(ctx, attendeeFmid, listener).execute();
	}
	
	public static List<Date> fetch(Context ctx, String attendeeFmid) {
		
		return parseResponse(sendRequest(ctx, attendeeFmid));
	}
	
	protected static JSONObject sendRequest(Context ctx, String attendeeFmid) {
		JSONObject responseObject = null;
		String response = null;
		
		try {
			// Seconds since the epoch as text; the same value is hashed and sent as vts so the
			// request can be checked against it.
			String timestamp = Integer.toString((int)(new Date().getTime() / 1000.0F));
			String hash = SyncManager.generateVerificationHash(ctx, timestamp);
			
			String fmid = SyncEngine.getFmid(ctx);
			
			// vh, vfmid and vts carry the verification values, while a and b name the two users
			// whose common times are wanted.
			String commonMeetingTimesUrl = SyncEngine.getSyncEndpoint(ctx) +  "/common_meeting_times?vh=" + hash + "&vfmid=" + fmid + "&vts=" + timestamp;
			
			commonMeetingTimesUrl += "&a=" + fmid + "&b=" + attendeeFmid;
			
			URL u = new URL(commonMeetingTimesUrl);
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(60000);
			c.setRequestMethod("GET");
			c.connect();
			
			StringBuilder sb = new StringBuilder();
			// getInputStream throws for error statuses, so those end in the catch; any other
			// non-200 status leaves the result null.
			InputStream in = c.getInputStream();
			int status = c.getResponseCode();
			if (status == 200) {
				BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				
				response = sb.toString();
				responseObject = new JSONObject(response);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			SyncEngine.filterExceptions(ex);
		}
		
		return responseObject;
	}
	
	protected static List<Date> parseResponse(JSONObject responseObject) {
		List<Date> commonTimes = new ArrayList<Date>();
		
		// A missing status counts as "Unknown Error", so only an explicit OK is parsed.
		if (responseObject != null && "OK".equals(responseObject.optString("status", "Unknown Error"))) {
			JSONArray times = responseObject.optJSONArray("times");
			if (times != null && times.length() > 0) {
				for (int index=0; index<times.length(); index++) {
					// The server gives seconds; 1700000000 becomes Date(1700000000000). Entries
					// that are not numbers become 0, the epoch.
					commonTimes.add(new Date(times.optLong(index) * 1000L));
				}
			}
		} else {
			Log.w("CommonMeetingTimes", (responseObject != null) ? responseObject.optString("status", "Unknown Error") : "Unknown Error");
		}
		
		return commonTimes;
	}
	
	static class FetchMeetingTimesTask extends AsyncTask<Void, Void, JSONObject> {
		Context ctx;
		String fmid;
		TimeListener listener;
		
		public FetchMeetingTimesTask(Context context, String attendeeFmid, TimeListener timeListener) {
			ctx = context;
			fmid = attendeeFmid;
			listener = timeListener;
		}
		
		@Override
		public JSONObject doInBackground(Void... params) {
			
			return sendRequest(ctx, fmid);
		}
		
		@Override
		public void onPostExecute(JSONObject responseObject) {
			
			// Runs on the main thread; listener must be non-null and receives an empty list when
			// the request failed.
			listener.onTimesReceived(parseResponse(responseObject));
		}
	}
}
