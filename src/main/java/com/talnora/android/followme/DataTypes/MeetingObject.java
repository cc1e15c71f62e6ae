/*
 * Carries a meeting and its participants between three forms. Local database rows come in as a
 * Cursor and go out as ContentValues, and server JSON is parsed in the JSON constructor. toJson
 * builds outgoing sync JSON from the pending action. Times are held as Dates but stored and sent
 * as whole seconds. status is derived: getMeetingStatus clears it and folds each participant's
 * status into it through updateMeetingStatus.
 */
package com.talnora.android.followme.DataTypes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.SyncEngine;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingObject {

    public Long rowid;
    public String serverId;
    public String clientId;
    public String conversationId;
    public String subject;
    public String description;
    public String location;
    public Date start;
    public double duration;
    public Date lastUpdated;
    public List<MeetingParticipant> participants;

    /**
     * Pending sync action; toJson sends the full fields only for "create" and "update".
     */
    public String action;

    /**
     * Derived value, recomputed by getMeetingStatus and not written by getContentValues.
     */
    public String status;

    public MeetingObject() {
        participants = new ArrayList<>();
    }

    public MeetingObject(String subject, String description, String location, Date start, double duration) {
        this.subject = subject;
        this.description = description;
        this.location = location;
        this.start = start;
        this.duration = duration;

        this.participants = new ArrayList<>();
    }

    public MeetingObject(MeetingObject clone) {
        // Copies field references: the participant list is new but holds the same participant
        // objects, and start and lastUpdated are the same Date instances.
        rowid = clone.rowid;
        serverId = clone.serverId;
        clientId = clone.clientId;
        conversationId = clone.conversationId;
        subject = clone.subject;
        description = clone.description;
        location = clone.location;
        start = clone.start;
        duration = clone.duration;
        lastUpdated = clone.lastUpdated;
        status = clone.status;
        action = clone.action;

        participants = new ArrayList<>();
        participants.addAll(clone.participants);
    }

    /**
     * Expects columns in table order: rowid, serverId, clientId, conversationId, subject,
     * description, location, start (in seconds), duration, then lastUpdated (in seconds).
     */
    public MeetingObject(Cursor cursor) {
        rowid = cursor.getLong(0);
        serverId = !cursor.isNull(1) ? cursor.getString(1) : null;
        clientId = !cursor.isNull(2) ? cursor.getString(2) : null;
        conversationId = !cursor.isNull(3) ? cursor.getString(3) : null;
        subject = cursor.getString(4);
        description = !cursor.isNull(5) ? cursor.getString(5) : null;
        location = !cursor.isNull(6) ? cursor.getString(6) : null;
        // Converts seconds to milliseconds: a stored 1700000000 becomes 1700000000000 ms.
        start = new Date(cursor.getLong(7)*1000L);
        // Read as a float, so the double duration is narrowed on the way in.
        duration = cursor.getFloat(8);
        lastUpdated = new Date(cursor.getLong(9)*1000L);

        // The cursor supplies no participants, so the list starts empty.
        participants = new ArrayList<>();
    }

    public MeetingObject(JSONObject meetingObject) {
        // Missing string keys give null. A missing start or last_updated gives 0, the epoch, and a
        // missing duration gives NaN.
        serverId = meetingObject.optString("meeting_id", null);
        clientId = meetingObject.optString("client_id", null);
        conversationId = meetingObject.optString("conversation_id", null);
        subject = meetingObject.optString("subject", null);
        description = meetingObject.optString("description", null);
        location = meetingObject.optString("location", null);
        start = new Date(meetingObject.optLong("start")*1000L);
        duration = meetingObject.optDouble("duration");
        lastUpdated = new Date(meetingObject.optLong("last_updated")*1000L);

        participants = new ArrayList<>();
        JSONArray participants = meetingObject.optJSONArray("participants");
        if (participants != null && participants.length() > 0) {
            for (int i=0; i<participants.length(); i++) {
                this.participants.add(new MeetingParticipant(participants.optJSONObject(i)));
            }
        }
    }

    /**
     * With update true, null fields are left out so an UPDATE keeps the stored values; with update
     * false, explicit nulls are written for an INSERT.
     */
    public ContentValues getContentValues(boolean update) {
        ContentValues values = new ContentValues();

        if (rowid != null) {
            values.put("rowid", rowid);
        }

        if (serverId != null) {
            values.put("serverId", serverId);
        } else if (!update) {
            values.putNull("serverId");
        }

        if (clientId != null && clientId.length() > 0) {
            values.put("clientId", clientId);
        } else if (!update) {
            // Inserting without a clientId generates a UUID and also stores it on this object, so
            // later saves and syncs reuse it.
            generateClientId();
            values.put("clientId", clientId);
        }

        if (conversationId != null) {
            values.put("conversationId", conversationId);
        } else if (!update) {
            values.putNull("conversationId");
        }

        values.put("subject", subject);

        if (description != null) {
            values.put("description", description);
        } else if (!update) {
            values.putNull("description");
        }

        if (location != null) {
            values.put("location", location);
        } else if (!update) {
            values.putNull("location");
        }

        // start must be set; it is stored as whole seconds, so 1700000000123 ms becomes
        // 1700000000.
        values.put("start", start.getTime()/1000L);

        values.put("duration", duration);

        // A missing lastUpdated is set to now on this object before it is written.
        if (lastUpdated == null) {
            lastUpdated = new Date();
        }
        values.put("lastUpdated", lastUpdated.getTime()/1000L);

        return values;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject meetingObject = new JSONObject();

        if (serverId != null) {
            meetingObject.put("meeting_id", serverId);
        }

        if (clientId != null) {
            meetingObject.put("client_id", clientId);
        }

        // With any other action, only the ids and the action are sent.
        meetingObject.put("action", action);
        if ("create".equals(action) || "update".equals(action)) {
            meetingObject.put("subject", subject);
            meetingObject.put("description", description);
            meetingObject.put("location", location);
            // The seconds value is cast to int for the payload.
            meetingObject.put("start", (int)(start.getTime()/1000L));
            meetingObject.put("duration", duration);

            JSONArray participants = new JSONArray();

            for (MeetingParticipant participant : this.participants) {
                // On updates, removed participants are skipped.
                if ("update".equals(action)) {
                    if ("remove".equals(participant.action)) {
                        continue;
                    }
                }

                // Only participants added since the last save are sent.
                if ("add".equals(participant.action)) {
                    participants.put(participant.toJson());
                }
            }

            meetingObject.put("participants", participants);
        }

        return meetingObject;
    }

    public String getMeetingId() {
        // Prefer the server's id, falling back to the client-generated one.
        return serverId != null ? serverId : clientId;
    }

    public void generateClientId() {
        clientId = UUID.randomUUID().toString();
    }

    public String getMeetingStatus(Context context) {
        // Reset so an earlier result does not carry into this pass; with no participants the
        // status ends as "pending".
        status = null;

        // Order of preference:
        // declined - If anyone declines, the meeting has been declined.
        // pending - The user has not responded yet.
        // accepted - The user has accepted and has not been declined by anyone.
        for (MeetingParticipant participant : participants) {
            // Example: another user pending and then someone accepted gives "awaiting", because
            // accepted only fills an unset status. A later pending entry for the current user
            // turns it into "pending".
            updateMeetingStatus(context, participant);
            if ("declined".equals(status)) {
                // Short-circuit
                break;
            }
        }

        if (status == null) {
            status = "pending";
        }

        return status;
    }

    public void updateMeetingStatus(Context context, MeetingParticipant participant) {
        // Order of preference:
        // declined - If anyone declines, the meeting has been declined.
        // pending - The user has not responded yet.
        // awaiting - The user may or may not be the initiator, but others have yet to respond.
        // accepted - The user has accepted and has not been declined by anyone.

        if ("declined".equals(participant.status)) {
            // Declined overrides any value already set, and getMeetingStatus stops at it.
            status = "declined";
        }
        else if (!"declined".equals(status) && "pending".equals(participant.status)) {
            // If the current user is still pending acceptance they trump all (other than declined)
            if (SyncEngine.getMdsId(context).equals(participant.participantObjectId)) {
                // Replaces an "awaiting" or "accepted" left by earlier participants.
                status = "pending";
            }
            // If someone else is pending acceptance, but it hasn't been set yet...
            else if (!"pending".equals(status)) {
                // Reached only for other users, and an earlier "pending" from the current user is
                // kept.
                status = "awaiting";
            }
        }
        else if (status == null) {
            // Any participant status other than declined or pending, including null, counts as
            // accepted, but only when nothing has been set yet.
            status = "accepted";
        }
    }
}
