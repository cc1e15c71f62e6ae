/*
 * Holds one conversation message and converts it between a server JSON object, a database cursor
 * row and ContentValues for an insert or update. Timestamps are Date objects in memory but whole
 * seconds in JSON and in the database, so each path multiplies or divides by 1000. The JSON
 * constructor leaves rowid and conversationId null unless they are set afterwards.
 */
package com.talnora.android.followme.DataTypes;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import org.json.JSONObject;

public class ConversationMessage {

    public Long rowid;
    public String serverId;
    public String conversationId;
    public String authorId;
    public String authorType;
    public Date sentOn;
    public boolean approved;
    public String action;
    public String message;
    public boolean inModeration;
    public boolean deleted;
    public Date lastUpdated;

    public ConversationMessage(JSONObject json) {
        serverId = json.optString("id", null);
        authorId = json.optString("author_id", null);
        authorType = json.optString("author_type", null);
        action = json.optString("action", null);
        message = json.optString("message", null);
        // Missing flags default to approved and in moderation but not deleted, whereas the cursor
        // constructor reads a NULL flag column as false.
        approved = json.optBoolean("approved", true);
        deleted = json.optBoolean("deleted", false);
        inModeration = json.optBoolean("inModeration", true);
        // Values are seconds since the epoch, so 1000 becomes 1,000,000 ms.
        sentOn = json.has("sent_on") ? new Date(json.optLong("sent_on") * 1000) : null;
        lastUpdated = json.has("last_updated") ? new Date(json.optLong("last_updated") * 1000) : null;
    }

    /**
     * Reads columns by position, so the query must select rowid, conversationId, serverId,
     * authorId, authorType, sentOn, approved, action, message, inModeration, deleted, lastUpdated
     * in that order.
     */
    public ConversationMessage (Cursor c) {
        rowid = c.getLong(0);
        conversationId = c.getString(1);
        serverId = c.getString(2);
        authorId = c.isNull(3) ? null : c.getString(3);
        authorType = c.isNull(4) ? null : c.getString(4);
        // Unlike lastUpdated, sentOn has no NULL check and always becomes a Date.
        sentOn = new Date(c.getLong(5) * 1000);
        approved = !c.isNull(6) && (c.getInt(6) == 1);
        action = c.isNull(7) ? null : c.getString(7);
        message = c.isNull(8) ? null : c.getString(8);
        inModeration = !c.isNull(9) && (c.getInt(9) == 1);
        deleted = !c.isNull(10) && (c.getInt(10) == 1);
        lastUpdated = c.isNull(11) ? null : new Date(c.getLong(11) * 1000);
    }

    /**
     * With isUpdate false, every column is present and missing values are written as NULL (or 0
     * for lastUpdated), giving a full row for an insert. With isUpdate true, null fields are left
     * out so an update keeps the stored values. rowid is included only when it is known.
     */
    public ContentValues getContentValues (boolean isUpdate) {
        ContentValues cv = new ContentValues();
        if (this.rowid != null) {
            cv.put("rowid", this.rowid);
        }
        cv.put("serverId", this.serverId);
        cv.put("conversationId", this.conversationId);
        if (this.authorId != null) {
            cv.put("authorId", this.authorId);
        } else if (!isUpdate) {
            cv.putNull("authorId");
        }
        if (this.authorType != null) {
            cv.put("authorType", this.authorType);
        } else if (!isUpdate) {
            cv.putNull("authorType");
        }
        if (this.sentOn != null) {
            cv.put("sentOn", this.sentOn.getTime() / 1000);
        } else if (!isUpdate) {
            cv.putNull("sentOn");
        }
        if (this.lastUpdated != null) {
            cv.put("lastUpdated", this.lastUpdated.getTime() / 1000);
        } else if (!isUpdate) {
            // An insert stores 0 rather than NULL, which the cursor constructor reads back as the
            // epoch, not null.
            cv.put("lastUpdated", 0);
        }
        cv.put("inModeration", this.inModeration);
        cv.put("deleted", this.deleted);
        cv.put("approved", this.approved);
        if (this.action != null) {
            cv.put("action", this.action);
        } else if (!isUpdate) {
            cv.putNull("action");
        }
        if (this.message != null) {
            cv.put("message", this.message);
        } else if (!isUpdate) {
            cv.putNull("message");
        }
        return cv;
    }
}
