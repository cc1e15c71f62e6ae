package com.talnora.android.followme.Sync;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One channel of the batched client sync. SyncManager puts each type's request under its type
 * name and hands it the response object found under the same name.
 */
public interface SyncType {
	String getType();

	JSONObject generateRequestObject(Context ctx) throws JSONException;

	void parseResponseObject(Context ctx, JSONObject responseObject);
}
