/*
 * Personal activity sync type. The request carries the stored sequence, and a response is applied
 * only when its seq is greater. Entries with a deleted key are collected and removed in one
 * batched delete after the others have been inserted as rows in personalActivities. Optional
 * columns are filled only when the matching key is present.
 */
package com.talnora.android.followme.Sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalActivitySync implements SyncType{
	
	public static final String TYPE = "personal_activity";
	

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public JSONObject generateRequestObject(Context ctx) throws JSONException {
		
		JSONObject requestObject = new JSONObject();
		
		requestObject.put("seq", SyncManager.getTypeSequence(ctx, TYPE));
		
		return requestObject;
	}

	@Override
	public void parseResponseObject(Context ctx, JSONObject responseObject) {
		if (responseObject != null) {
			
			int seq = SyncManager.getTypeSequence(ctx, TYPE);
			// With a stored seq of 40, a response seq of 55 is applied, while 40 or a missing seq,
			// read as 0, is ignored.
			if (seq < responseObject.optInt("seq", 0)) {
				
				// Stored before any rows are written, so the next request already carries the new
				// value even if an insert below fails.
				SyncManager.setTypeSequence(ctx, TYPE, responseObject.optInt("seq", 0));
				
				JSONArray updates = responseObject.optJSONArray("data");
				if ((updates != null) && (updates.length() >= 1)) {
					
					JSONObject updateObject = null;
					List<String> deletedActivities = new ArrayList<String>();

					SQLiteDatabase db = UserDatabase.getDatabase(ctx);

					for (int index = 0; index < updates.length(); index++) {
						updateObject = updates.optJSONObject(index);
						// Any value under deleted, even false, marks the entry for deletion.
						if (updateObject.has("deleted")) {
							deletedActivities.add(updateObject.optString("id"));
						} else {

							try {
								ContentValues activityValues = new ContentValues();
								activityValues.put("serverId",  updateObject.optString("id"));
								activityValues.put("action",  updateObject.optString("action"));
								// date and last_updated are read as ints and stored as 0 when
								// absent.
								activityValues.put("date",  updateObject.optInt("date"));
								activityValues.put("lastUpdated",  updateObject.optInt("last_updated"));
							
								if (updateObject.has("from_id")) activityValues.put("fromId",  updateObject.optString("from_id"));
								if (updateObject.has("from_name")) activityValues.put("fromName",  updateObject.optString("from_name"));
								if (updateObject.has("from_image_url")) activityValues.put("fromImageUrl",  updateObject.optString("from_image_url"));
								if (updateObject.has("from_link")) activityValues.put("fromLink",  updateObject.optString("from_link"));
								if (updateObject.has("object_type")) activityValues.put("objectType",  updateObject.optString("object_type"));
								if (updateObject.has("object_id")) activityValues.put("objectId",  updateObject.optString("object_id"));
								if (updateObject.has("object_id")) activityValues.put("objectId",  updateObject.optString("object_id"));
								if (updateObject.has("message")) activityValues.put("message",  updateObject.optString("message"));
								if (updateObject.has("image_url")) activityValues.put("imageUrl",  updateObject.optString("image_url"));
							
								// A plain insert: insert returns -1 on a constraint conflict
								// instead of throwing, so existing rows are not updated, and a
								// failing entry is skipped without stopping the rest.
								db.insert("personalActivities", null, activityValues);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}


					int deletedCount = deletedActivities.size();
					if (deletedCount > 0) {
						// One placeholder per collected id, each bound from the array. Deletes run
						// after the inserts, so an id that is both inserted and deleted in one
						// batch ends up deleted.
						db.delete("personalActivities", "serverId IN (" + Utils.createQueryPlaceholders(deletedCount)
								+ ")", deletedActivities.toArray(new String[deletedCount]));
					}
				}
			}
		}
	}
}
