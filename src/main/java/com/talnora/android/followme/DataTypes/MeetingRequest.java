/*
 * Holds one meeting request as its JSON body plus its meeting id, row id and optional original
 * sequence, and converts it to and from a database row through a cursor constructor and
 * getContentValues.
 */
package com.talnora.android.followme.DataTypes;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingRequest {
	public JSONObject jsonRequest;
	public String meetingId;
	public Long rowid;
	public Long origSeq;
	
	public MeetingRequest() {
	}
	
	/**
	 * Expects the columns in the order rowid, meetingId, JSON text, origSeq; a SQL NULL in column
	 * 3 becomes a null origSeq.
	 */
	public MeetingRequest(Cursor c) throws JSONException {
		rowid = c.getLong(0);
		meetingId = c.getString(1);
		jsonRequest = new JSONObject(c.getString(2));
		origSeq = c.isNull(3) ? null : c.getLong(3);
	}
	
	/**
	 * Leaves out rowid and origSeq when they are null, so those columns are not written.
	 * jsonRequest must be set or toString throws.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		if (rowid != null) {
			cv.put("rowid", rowid);
		}
		cv.put("meetingId", meetingId);
		cv.put("jsonRequest", jsonRequest.toString());
		if (origSeq != null) {
			cv.put("origSeq", origSeq);
		}
		return cv;
	}
}
