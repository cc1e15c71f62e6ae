/*
 * Holds one meeting participant read from a database cursor or from server JSON. It is written
 * back as ContentValues, or as a sync entry carrying its action.
 */
package com.talnora.android.followme.DataTypes;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingParticipant {

    public Long rowid;
    public Long meetingObjectId;
    public String participantObjectId;
    public String type;
    public String status;
    public boolean initiator;

    public String action;

    public AttendeeData attendeeData;

    public MeetingParticipant() {}

    public MeetingParticipant(Cursor cursor) {
        // Columns are expected in this order: rowid, meetingObjectId, participantObjectId, type,
        // status, initiator; initiator counts as true only when stored as 1.
        rowid = cursor.getLong(0);
        meetingObjectId = cursor.getLong(1);
        participantObjectId = cursor.getString(2);
        type = cursor.getString(3);
        status = cursor.getString(4);
        initiator = cursor.getInt(5) == 1;
    }

    public MeetingParticipant(JSONObject participant) {
        // optString without a fallback yields an empty string, not null, for a missing id, type or
        // status.
        participantObjectId = participant.optString("id");
        type = participant.optString("type");
        status = participant.optString("status");
        initiator = participant.optBoolean("initiator", false);
    }

    public ContentValues getContentValues(boolean update) {
        ContentValues values = new ContentValues();

        // rowid is never written. With update true, null meeting, participant and type values are
        // omitted so the stored ones remain, while status is always written, even when null.
        if (meetingObjectId != null) {
            values.put("meetingObjectId", meetingObjectId);
        }
        else if (!update) {
            values.putNull("meetingObjectId");
        }

        if (participantObjectId != null) {
            values.put("participantObjectId", participantObjectId);
        }
        else if (!update) {
            values.putNull("participantObjectId");
        }

        if (type != null) {
            values.put("type", type);
        }
        else if (!update) {
            values.putNull("type");
        }

        values.put("status", status);
        // Stored as 1 or 0, matching the check in the cursor constructor.
        values.put("initiator", initiator ? 1 : 0);

        return values;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject participant = new JSONObject();

        participant.put("id", participantObjectId);
        participant.put("type", type);

        // The status is not sent; only the action, when one is set.
        if (action != null) {
            participant.put("action", action);
        }

        return participant;
    }

}
