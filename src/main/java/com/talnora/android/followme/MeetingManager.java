/*
 * Static helpers that keep meeting data in a local SQLite user database. Meetings live in
 * userMeetingObjects, their participants in userMeetingParticipants, and queued meeting requests
 * in userMeetingRequests. Reads build MeetingObject instances from cursors, attach participant
 * rows, and fill each participant's display data from a people table in FMDatabase or the
 * encrypted friends table, falling back to the current user's own profile. Writes decide per
 * meeting between update and insert by matching rowid, clientId or serverId, and then save
 * participants, which take the meeting's rowid as their meetingObjectId. Most methods catch
 * database errors, log them and return empty or null results instead of throwing.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.talnora.android.followme.DataTypes.AttendeeData;
import com.talnora.android.followme.DataTypes.ConversationMessage;
import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.DataTypes.MeetingParticipant;
import com.talnora.android.followme.DataTypes.MeetingRequest;
import com.talnora.android.followme.DataTypes.QueryResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state. Every method is static and fetches the database handle through
 * UserDatabase.getDatabase or FMDatabase.getDatabase on each call.
 */
public class MeetingManager {

    /**
     * Intent action used by broadcastMeetingUpdated. Receivers must register with
     * LocalBroadcastManager for this exact string, and only receivers inside this app's process
     * get it.
     */
    public static final String MEETING_UPDATED = "arbitraryMeetingUpdated";

    public static void broadcastMeetingUpdated(Context ctx) {
        // The intent carries no extras, so receivers must reload whatever meeting data they show.
        Intent intent = new Intent(MEETING_UPDATED);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    //user meeting objects
    public static MeetingObject getNextScheduledMeeting(Context ctx) {
        // Returns the earliest meeting whose start is later than now and that is not excluded by a
        // declined participant row. Returns null when no meeting qualifies or when the second
        // query fails. Only the meeting row is read: participants and status are not loaded here,
        // unlike getMeetingObject.
        MeetingObject nextMeeting = null;

        List<String> ids = new ArrayList<String>();
        int nIds = 0;
        Cursor c = null;
        try {
            SQLiteDatabase db = UserDatabase.getDatabase(ctx);
            // Collects the meeting rowid of every participant row marked declined. The query does
            // not filter on which participant declined. If this query fails, the list stays empty
            // and no meeting is excluded.
            c = db.rawQuery("SELECT meetingObjectId FROM userMeetingParticipants WHERE status = 'declined'", null);
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }

        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        nIds = ids.size();

        // start is compared in whole seconds, so milliseconds are divided by 1000 and truncated.
        // For example, 12,345 ms becomes 12.
        Long now = new Date().getTime() / 1000;
        c = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM userMeetingObjects WHERE start > ? ");

            // Slot 0 always holds now, and slots 1..nIds hold the excluded rowids. For example,
            // with declined ids "4" and "9", the SQL becomes start > ? AND rowid NOT IN
            // (placeholders for two values) ORDER BY start LIMIT 1, with args [now, "4", "9"].
            String[] args = new String[nIds + 1];

            if (nIds > 0) {
                String placeholders = Utils.createQueryPlaceholders(nIds);
                sb.append("AND rowid NOT IN (").append(placeholders).append(") ");

                args[0] = Long.toString(now);
                for (int i = 0; i < nIds; i++) {
                    args[i+1] = ids.get(i);
                }
            }
            else {
                args[0] = Long.toString(now);
            }

            // The comparison is strict, so a meeting starting in the current second is skipped.
            // LIMIT 1 keeps only the earliest remaining start.
            sb.append("ORDER BY start LIMIT 1");
            SQLiteDatabase db = UserDatabase.getDatabase(ctx);
            c = db.rawQuery(sb.toString(), args);
            if (c.moveToFirst()) {
                nextMeeting = new MeetingObject(c);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return nextMeeting;
    }

    public static void createMeetingRequest(Context ctx, MeetingObject meeting) throws JSONException {
        // Queues the meeting's current JSON as a MeetingRequest row. A JSONException from toJson
        // propagates before anything is written.
        MeetingRequest request = new MeetingRequest();
        request.meetingId = meeting.getMeetingId();
        request.jsonRequest = meeting.toJson();
        // origSeq is lastUpdated in seconds. It is left at its default when the meeting has never
        // been updated.
        if (meeting.lastUpdated != null) {
            request.origSeq = meeting.lastUpdated.getTime() / 1000;
        }
        MeetingManager.saveMeetingRequest(ctx, request);
    }

    public static List<ConversationMessage> getMeetingMessages(Context ctx, MeetingObject meeting) {
        // Returns an empty list when the meeting has no conversationId or the query fails. Rows
        // come back in whatever order SQLite returns, because there is no ORDER BY.
        List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
        if (meeting.conversationId != null) {
            Cursor c = null;

            try {
                SQLiteDatabase db = UserDatabase.getDatabase(ctx);
                c = db.rawQuery("SELECT * FROM conversationMessages WHERE conversationId = ?", new String[]{meeting.conversationId});
                while (c.moveToNext()) {
                    ConversationMessage msg = new ConversationMessage(c);
                    messages.add(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return messages;
    }

    public static List<MeetingRequest> getAllMeetingRequests(Context ctx) {
        // Reads every queued request with all columns. Each MeetingRequest keeps its rowid, which
        // removeMeetingRequests needs in order to delete it later.
        List<MeetingRequest> reqs = new ArrayList<MeetingRequest>();
        Cursor c = null;

        try {
            SQLiteDatabase db = UserDatabase.getDatabase(ctx);
            c = db.query("userMeetingRequests",
                    null,
                    null,
                    null,
                    null, null, null);

            while (c.moveToNext()) {
                reqs.add(new MeetingRequest(c));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return reqs;
    }

    public static void saveMeetingRequest(Context ctx, MeetingRequest req) {
        // A null request is ignored. The insert result is discarded, so req.rowid is not filled
        // in, and a failed insert does not throw.
        if (req != null) {
            SQLiteDatabase db = UserDatabase.getDatabase(ctx);
            db.insert("userMeetingRequests", null, req.getContentValues());
        }
    }

    public static void removeMeetingRequests(Context ctx, List<MeetingRequest> reqs) {
        // Deletes all given requests by rowid in a single statement. A null or empty list does
        // nothing.
        if (reqs != null && reqs.size() >= 1) {
            int nIds = reqs.size();
            String[] args = new String[nIds];
            for (int i = 0; i < nIds; i++) {
                // Each request must carry a rowid, for example one read back by
                // getAllMeetingRequests. Unboxing a null rowid throws before the transaction
                // starts.
                args[i] = Long.toString(reqs.get(i).rowid);
            }
            String placeholders = Utils.createQueryPlaceholders(nIds);
            String sql = "DELETE FROM userMeetingRequests WHERE rowid in (" + placeholders + ")";
            SQLiteDatabase masterDb = null;
            try {
                masterDb = UserDatabase.getDatabase(ctx);
                // The transaction is committed only if setTransactionSuccessful runs. Any
                // exception in the delete makes endTransaction roll it back.
                masterDb.beginTransaction();
                SQLiteDatabase db = UserDatabase.getDatabase(ctx);
                db.execSQL(sql, args);
                masterDb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            } finally {
                // inTransaction guards against calling endTransaction when beginTransaction was
                // never reached.
                if (masterDb != null && masterDb.inTransaction()) {
                    masterDb.endTransaction();
                }
            }
        }
    }

    public static List<MeetingObject> getAllMeetingObjects(Context ctx) {
        // Loads every meeting, then makes one pass over every participant row, instead of running
        // one participant query per meeting. idxMeetings maps a meeting rowid to its object so
        // each participant row can be joined in memory.
        List<MeetingObject> meetings = new ArrayList<MeetingObject>();
        Map<Long, MeetingObject> idxMeetings = new HashMap<Long,MeetingObject>();
        // The attendee lookup is built once, from the people and friends tables, and shared by
        // every participant in the loop below.
        Map<String, AttendeeData> attendees = MeetingManager.fetchAttendeeData(ctx);
        Cursor c = null;
        try {
            SQLiteDatabase db = UserDatabase.getDatabase(ctx);
            c = db.query("userMeetingObjects",
                    null,
                    null,
                    null,
                    null, null, null);

            while (c.moveToNext()) {
                MeetingObject obj = new MeetingObject(c);
                meetings.add(obj);
                idxMeetings.put(obj.rowid, obj);
                // status is cleared after each meeting row is read. updateMeetingStatus is then
                // called once for each participant attached below.
                obj.status = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        //participants
        c = null;
        try {
            SQLiteDatabase db = UserDatabase.getDatabase(ctx);
            c = db.query("userMeetingParticipants",
                    null,
                    null,
                    null,
                    null, null, null);

            while (c.moveToNext()) {
                // Column 1 is read as the participant's meeting rowid, so this depends on the
                // column order of userMeetingParticipants. Rows whose meeting was not loaded are
                // skipped.
                MeetingObject obj = idxMeetings.get(c.getLong(1));
                if (obj != null) {
                    MeetingParticipant p = new MeetingParticipant(c);
                    //assign attendee data
                    if (attendees.containsKey(p.participantObjectId)) {
                        p.attendeeData = attendees.get(p.participantObjectId);
                        // Swaps a remote image URL for its locally cached URI when one exists.
                        // Otherwise it starts caching and keeps the remote URL. The AttendeeData
                        // object comes from the shared map, so the swap is seen by every
                        // participant that refers to the same attendee.
                        if (p.attendeeData.image != null && !p.attendeeData.image.isEmpty()) {
                            if (ImageCaching.localURLForURL(ctx, p.attendeeData.image, false) != null) {
                                p.attendeeData.image = ImageCaching.localURLForURL(ctx, p.attendeeData.image, true).toString();
                            }
                            else {
                                ImageCaching.cacheURL(ctx, p.attendeeData.image, null);
                            }
                        }
                    }
                    else if (SyncEngine.getMdsId(ctx).equals(p.participantObjectId) ||
                            SyncEngine.getFmid(ctx).equals(p.participantObjectId)) {
                        p.attendeeData = MyProfileFragment.getAttendeeData(ctx);
                    }
                    obj.participants.add(p);
                    obj.updateMeetingStatus(ctx,p);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // If the participant query fails, meetings are still returned, but some or all of them
        // have no participants.
        return meetings;
    }

    public static MeetingObject getMeetingObject(Context ctx, Long rowid) {
        // Loads one meeting by rowid, then its participants and status. Returns null when the row
        // is missing or the lookup fails.
        MeetingObject meeting = null;

        Cursor c = null;
        try {
            SQLiteDatabase db = UserDatabase.getDatabase(ctx);
            c = db.query("userMeetingObjects",
                    null,
                    "rowid=?",
                    new String[]{Long.toString(rowid)},
                    null, null, null);

            if (c.moveToFirst()) {
                meeting = new MeetingObject(c);

                // This replaces meeting.participants and clears status before getMeetingStatus
                // runs, so the order of these two calls matters.
                getMeetingParticipants(ctx, meeting);
                meeting.getMeetingStatus(ctx);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return meeting;
    }

    public static MeetingObject getMeetingObject(Context ctx, String idenitifier) {
        // The identifier is matched against both serverId and clientId. If several rows match,
        // only the first one returned is used.
        MeetingObject meeting = null;

        Cursor c = null;
        try {
            SQLiteDatabase db = UserDatabase.getDatabase(ctx);
            c = db.query("userMeetingObjects",
                    null,
                    "serverId = ? OR clientId = ?",
                    new String[]{idenitifier, idenitifier},
                    null, null, null);

            if (c.moveToFirst()) {
                meeting = new MeetingObject(c);

                getMeetingParticipants(ctx, meeting);
                meeting.getMeetingStatus(ctx);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return meeting;
    }

    public static void saveMeetingObjects(Context ctx, List<MeetingObject> objects) {
        // Saves a batch of meetings and their participants. A null or empty list does nothing. One
        // query first maps every stored clientId and serverId to its rowid, so matching needs no
        // per-object query.
        if (objects != null && objects.size() >= 1) {
            Map<String, Long> lookupTable = new HashMap<String, Long>();
            Map<String, Long> serverLookupTable = new HashMap<String, Long>();
            Cursor c = null;
            try {
                SQLiteDatabase db = UserDatabase.getDatabase(ctx);
                c = db.query("userMeetingObjects",
                        new String[] {"rowid", "clientId", "serverId"},
                        null,
                        null,
                        null, null, null);
                while (c.moveToNext()) {
                    // Rows with a null clientId end up under the null key. This cannot match,
                    // because an object's clientId is checked for null before the lookup.
                    lookupTable.put(c.getString(1), c.getLong(0));
                    if (!c.isNull(2)) {
                        serverLookupTable.put(c.getString(2), c.getLong(0));
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }

            // Matching goes in order: rowid, then clientId, then serverId, and anything unmatched
            // is inserted. For example, an object with clientId "c1" stored at rowid 7 gets rowid
            // 7 and is updated through that rowid.
            for(MeetingObject object : objects) {
                try {
                    //check if it's an update or an insert
                    if (object.rowid != null) {
                        MeetingManager.updateMeetingObject(ctx, object);
                    }
                    else if (object.clientId != null && lookupTable.containsKey(object.clientId)) {
                        object.rowid = lookupTable.get(object.clientId);
                        MeetingManager.updateMeetingObject(ctx, object);
                    } else if (object.serverId != null && serverLookupTable.containsKey(object.serverId)) {
                        object.rowid = serverLookupTable.get(object.serverId);
                        MeetingManager.updateMeetingObject(ctx, object);
                    }
                    else {
                        MeetingManager.insertMeetingObject(ctx, object);
                    }
                    // Participants are saved after the meeting row is written, so they can
                    // reference the meeting's rowid.
                    MeetingManager.saveMeetingParticipants(ctx, object);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void saveMeetingObject(Context ctx, MeetingObject object) {
        // The single-object form of saveMeetingObjects. It decides update versus insert with an
        // existence query instead of a prebuilt lookup table.
        if (object != null) {
            boolean isUpdate = false;
            try {
                if (object.rowid != null){
                    isUpdate = true;
                }
                else {
                    // clientId takes precedence here. serverId is checked only when clientId is
                    // null, whereas saveMeetingObjects also tries serverId when clientId has no
                    // match.
                    if (object.clientId != null) {
                        isUpdate = UserDatabase.queryHasResults(
                                ctx,
                                "SELECT rowid FROM userMeetingObjects WHERE clientId=?",
                                new String[]{object.clientId});
                    }
                    else if (object.serverId != null) {
                        isUpdate = UserDatabase.queryHasResults(
                                ctx,
                                "SELECT rowid FROM userMeetingObjects WHERE serverId=?",
                                new String[]{object.serverId});
                    }
                }
            } catch (Exception e) {
                // If the existence query throws, isUpdate stays false and the meeting is inserted
                // as new.
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            try {
                if (isUpdate) {
                    // When rowid is null, updateMeetingObject locates the row by clientId or
                    // serverId and reads its rowid back before participants are saved.
                    MeetingManager.updateMeetingObject(ctx, object);
                }
                else {
                    MeetingManager.insertMeetingObject(ctx, object);
                }
                MeetingManager.saveMeetingParticipants(ctx, object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static MeetingObject createMeetingObject(Context ctx, String initialParticipantId) {
        // Builds a new meeting in memory only. Nothing is written until one of the save methods
        // runs. The current user is always added first as the accepted initiator.
        MeetingObject meeting = new MeetingObject();
        meeting.generateClientId();
        meeting.status = "awaiting";
        MeetingManager.addSelf(ctx, meeting);
        if (initialParticipantId != null) {
            MeetingManager.addParticipant(ctx, meeting, initialParticipantId);
        }
        return meeting;
    }

    //user meeting participants
    public static void addParticipant(Context ctx, MeetingObject meeting, String attendeeId) {
        // Appends a pending participant marked with action "add". attendeeData is null when the id
        // is found in neither the people nor the friends table. Nothing is persisted here.
        if (meeting != null) {
            AttendeeData attendee = MeetingManager.fetchAttendeeData(ctx, attendeeId);
            MeetingParticipant p = new MeetingParticipant();
            p.status = "pending";
            p.attendeeData = attendee;
            p.participantObjectId = attendeeId;
            p.action = "add";
            p.initiator = false;
            p.type = "attendee";
            meeting.participants.add(p);
        }
    }

    public static void addSelf(Context ctx, MeetingObject meeting) {
        // Adds the current user as an accepted initiator, using the user's fmid as the participant
        // id.
        if (meeting != null) {
            MeetingParticipant p = new MeetingParticipant();
            p.status = "accepted";
            p.attendeeData = MyProfileFragment.getAttendeeData(ctx);
            p.participantObjectId = SyncEngine.getFmid(ctx);
            p.action = "add";
            p.initiator = true;
            p.type = "attendee";
            meeting.participants.add(p);
        }
    }

    public static void getMeetingParticipants(Context ctx, MeetingObject meeting) {
        // Replaces the meeting's participants with the stored rows and clears status before
        // recomputing it through updateMeetingStatus. meeting.rowid must be set. Unlike
        // getAllMeetingObjects, this leaves attendee image URLs as they are in the lookup map.
        if (meeting != null) {
            meeting.participants = new ArrayList<MeetingParticipant>();
            meeting.status = null;
            Cursor c = null;
            Map<String, AttendeeData> attendees = MeetingManager.fetchAttendeeData(ctx);
            try {
                SQLiteDatabase db = UserDatabase.getDatabase(ctx);
                c = db.query("userMeetingParticipants",
                        null,
                        "meetingObjectId=?",
                        new String[]{Long.toString(meeting.rowid)},
                        null, null, null);

                while (c.moveToNext()) {
                    MeetingParticipant p = new MeetingParticipant(c);
                    //assign attendee data
                    if (attendees.containsKey(p.participantObjectId)) {
                        p.attendeeData = attendees.get(p.participantObjectId);
                    }
                    else if (SyncEngine.getMdsId(ctx).equals(p.participantObjectId) ||
                            SyncEngine.getFmid(ctx).equals(p.participantObjectId)) {
                        p.attendeeData = MyProfileFragment.getAttendeeData(ctx);
                    }
                    meeting.participants.add(p);
                    meeting.updateMeetingStatus(ctx,p);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    public static void saveMeetingParticipants(Context ctx, MeetingObject meeting) {
        // Writes each in-memory participant as an insert, an update or a delete. A meeting with no
        // participants does nothing. Existing rows for this meeting are first mapped by
        // participantObjectId to their rowid.
        if (meeting != null && meeting.participants != null && meeting.participants.size() >= 1) {
            Cursor c = null;
            HashMap<String,Long> lookupTable = new HashMap<String,Long>();
            try {
                SQLiteDatabase db = UserDatabase.getDatabase(ctx);
                c = db.query("userMeetingParticipants",
                        new String[] {"rowid", "participantObjectId"},
                        "meetingObjectId=?",
                        new String[]{Long.toString(meeting.rowid)},
                        null, null, null);

                while (c.moveToNext()) {
                    lookupTable.put(c.getString(1), c.getLong(0));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }

            List<String> remove = new ArrayList<String>();
            for (MeetingParticipant p : meeting.participants) {
                try {
                    boolean isUpdate = false;
                    //check if its an update or an insert
                    if (p.participantObjectId != null && lookupTable.containsKey(p.participantObjectId)) {
                        // A participant whose id is already stored for this meeting takes that
                        // row's rowid. This makes saving twice update the row instead of
                        // duplicating it.
                        p.rowid = lookupTable.get(p.participantObjectId);
                        isUpdate = true;
                    }

                    // Participants created in memory have no meetingObjectId, so they take the
                    // meeting's rowid. That rowid must already be set by the preceding insert or
                    // update.
                    if (p.meetingObjectId == null) {
                        p.meetingObjectId = meeting.rowid;
                    }

                    // A participant marked "remove" is deleted only if it already has a row. An
                    // unsaved one is simply not written. It stays in meeting.participants either
                    // way.
                    if ("remove".equals(p.action)) {
                        if (isUpdate) {
                            remove.add(Long.toString(p.rowid));
                        }
                    }
                    else if (isUpdate) {
                        MeetingManager.updateMeetingParticipant(ctx, p);
                    }
                    else {
                        MeetingManager.insertMeetingParticipant(ctx, p);
                    }
                }
                catch (Exception e) {
                    // A failure on one participant is logged, and the others are still processed.
                    e.printStackTrace();
                }
            }

            //remove any participants that have been flagged for removal
            int nRemove = remove.size();
            // All flagged rows are deleted in one statement after the loop. For example, flagged
            // rowids "3" and "8" become a delete with a placeholder for each of the two values.
            if (nRemove > 0){
                String sql = "rowid in (" + Utils.createQueryPlaceholders(nRemove) + ")";
                String[] args = remove.toArray(new String[nRemove]);

                SQLiteDatabase db = UserDatabase.getDatabase(ctx);
                db.delete("userMeetingParticipants", sql, args);
            }
        }
    }

    protected static void updateMeetingObject(Context ctx, MeetingObject meeting) {
        // Updates by rowid when it is known. Otherwise it updates by clientId, or by serverId if
        // clientId is null, and then reads the matching rowid back into the object. With neither
        // id set, nothing is written.
        if (meeting != null){
            SQLiteDatabase db = UserDatabase.getDatabase(ctx);
            if (meeting.rowid != null) {
                db.update("userMeetingObjects",
                        meeting.getContentValues(true),
                        "rowid=?",
                        new String[]{Long.toString(meeting.rowid)});
            }
            else {
                String sql = null;
                String arg = null;
                if (meeting.clientId != null) {
                    sql = "clientId=?";
                    arg = meeting.clientId;
                } else if (meeting.serverId != null) {
                    sql = "serverId=?";
                    arg = meeting.serverId;
                }
                if (sql != null && arg != null) {
                    db.update("userMeetingObjects",
                            meeting.getContentValues(true),
                            sql,
                            new String[]{arg});

                    // The rowid read back here lets saveMeetingParticipants link participants to
                    // this meeting. If no row matched, rowid stays null.
                    Cursor c = null;
                    try {
                        c = db.query("userMeetingObjects",
                                new String[]{"rowid"},
                                sql,
                                new String[]{arg},
                                null, null, null);
                        if (c.moveToFirst()) {
                            meeting.rowid = c.getLong(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
            }
        }
    }

    protected static void insertMeetingObject(Context ctx, MeetingObject meeting) {
        // Inserts only meetings that have no rowid yet. rowid then takes the value from
        // SQLiteDatabase.insert, which is -1 when the insert fails.
        if (meeting != null && meeting.rowid == null) {
            SQLiteDatabase db = UserDatabase.getDatabase(ctx);
            meeting.rowid = db.insert("userMeetingObjects", null, meeting.getContentValues(false));
        }
    }

    protected static void updateMeetingParticipant(Context ctx, MeetingParticipant participant) {
        // Without a rowid, the row is identified by participant id together with meeting rowid.
        // The same participant can therefore appear in several meetings.
        if (participant != null) {
            SQLiteDatabase db = UserDatabase.getDatabase(ctx);
            if (participant.rowid != null) {
                db.update("userMeetingParticipants",
                        participant.getContentValues(true),
                        "rowid=?",
                        new String[]{Long.toString(participant.rowid)});
            }
            else {
                db.update("userMeetingParticipants",
                        participant.getContentValues(true),
                        "participantObjectId=? AND meetingObjectId=?",
                        new String[]{participant.participantObjectId, Long.toString(participant.meetingObjectId)});
            }
        }
    }

    protected static void insertMeetingParticipant(Context ctx, MeetingParticipant participant) {
        // Inserts only participants without a rowid, and stores the new row's rowid on the
        // participant. As with meetings, a failed insert yields -1.
        if (participant != null && participant.rowid == null) {
            SQLiteDatabase db = UserDatabase.getDatabase(ctx);
            participant.rowid = db.insert("userMeetingParticipants", null, participant.getContentValues(true));
        }
    }

    //util
    public static AttendeeData fetchAttendeeData(Context ctx, String fmid) {
        // Resolves one id to display data. It tries the people table in FMDatabase first, then the
        // encrypted friends table, and returns null when neither has the id or both lookups fail.
        try {
            QueryResults res = FMDatabase.getDatabase(ctx).
                    rawQuery("SELECT attendee_id, name, company, photoUrl FROM people WHERE attendee_id = ?",
                            new String[]{fmid});
            //first check people db
            if (res.moveToFirst()) {
                AttendeeData attendee = new AttendeeData();
                attendee.attendeeId = res.getString(0);
                attendee.name = res.getString(1);
                attendee.type = "person";
                // A cached local URI replaces the photo URL when one exists. Otherwise the remote
                // URL is kept and caching is started, so a later call can return the local URI.
                if (!res.isNull(3)) {
                    if (ImageCaching.localURLForURL(ctx, res.getString(3), false) != null) {
                        attendee.image = ImageCaching.localURLForURL(ctx, res.getString(3), true).toString();
                    } else {
                        attendee.image = res.getString(3);
                        ImageCaching.cacheURL(ctx, res.getString(3), null);
                    }
                }
                // An empty company string is left as null rather than stored.
                if (!res.isNull(2) && res.getString(2).length() > 0) {
                    attendee.company = res.getString(2);
                }
                return attendee;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        //next check friends db
        Cursor friendCursor = null;
        try {
            SQLiteDatabase db = UserDatabase.getDatabase(ctx);
            friendCursor = db.rawQuery("SELECT serverId, firstName, lastName, encryptedAsJson FROM friends WHERE serverId = ?",
                    new String[]{fmid});


            if (friendCursor.moveToFirst()) {
                JSONObject person = Utils.decryptAsJson(ctx, friendCursor.getString(0), "", friendCursor.getString(3));
                AttendeeData attendee = new AttendeeData();
                attendee.attendeeId = friendCursor.getString(0);
                // A friend's display name is firstName and lastName joined with one space.
                attendee.name = friendCursor.getString(1) + " " + friendCursor.getString(2);
                attendee.type = "friend";
                // optString returns an empty string for a missing key. Both that and the literal
                // text "null" leave the field unset.
                if (person.optString("profile_image_url").length() > 0 &&
                        !"null".equals(person.optString("profile_image_url"))) {
                    attendee.image = person.optString("profile_image_url");
                    Uri localUrl = ImageCaching.localURLForURL(ctx, attendee.image, false);
                    if (localUrl == null) {
                        ImageCaching.cacheURL(ctx, attendee.image, null);
                    } else {
                        attendee.image = localUrl.toString();
                    }
                }

                if (person.optString("company").length() > 0 &&
                        !"null".equals(person.optString("company"))) {
                    attendee.company = person.optString("company");
                }
                return attendee;
            }

        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (friendCursor != null) {
                friendCursor.close();
            }
        }
        // Reached when neither table has the id, or when both lookups threw.
        return null;
    }

    public static Map<String, AttendeeData> fetchAttendeeData(Context ctx) {
        // Builds the id-to-attendee map used by the participant loaders. People come first, then
        // friends. Because friends are put later, a friend with the same id replaces the people
        // entry.
        Map<String, AttendeeData> attendees = new HashMap<String, AttendeeData>();

        //first check people table
        Cursor c = null;
        try {
            QueryResults res = FMDatabase.getDatabase(ctx).
                    rawQuery("SELECT attendee_id, name, company, photoUrl FROM people",
                            null);
            while (res.moveToNext()) {
                AttendeeData attendee = new AttendeeData();
                attendee.attendeeId = res.getString(0);
                attendee.name = res.getString(1);
                attendee.type = "person";
                if (!res.isNull(2) && res.getString(2).length() > 0) {
                    attendee.company = res.getString(2);
                }
                // People photo URLs are stored as they are here. getAllMeetingObjects swaps them
                // for cached local URIs when it attaches them.
                if (!res.isNull(3)) {
                    attendee.image = res.getString(3);
                }
                attendees.put(attendee.attendeeId, attendee);
            }

            //next check friends db
            SQLiteDatabase db = UserDatabase.getDatabase(ctx);
            c = db.rawQuery("SELECT serverId, firstName, lastName, encryptedAsJson FROM friends",
                    null);

            while (c.moveToNext()) {
                JSONObject person = Utils.decryptAsJson(ctx, c.getString(0), "", c.getString(3));
                AttendeeData attendee = new AttendeeData();
                attendee.attendeeId = c.getString(0);
                attendee.name = c.getString(1) + " " + c.getString(2);
                attendee.type = "friend";
                // A friend whose record does not decrypt to JSON is still added, with its id, name
                // and type but no image or company.
                if (person != null) {
                    if (person.optString("profile_image_url").length() > 0 &&
                            !"null".equals(person.optString("profile_image_url"))) {
                        attendee.image = person.optString("profile_image_url");
                        Uri localUrl = ImageCaching.localURLForURL(ctx, attendee.image, false);
                        if (localUrl == null) {
                            ImageCaching.cacheURL(ctx, attendee.image, null);
                        } else {
                            attendee.image = localUrl.toString();
                        }
                    }

                    if (person.optString("company").length() > 0 &&
                            !"null".equals(person.optString("company"))) {
                        attendee.company = person.optString("company");
                    }
                }
                attendees.put(attendee.attendeeId, attendee);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return attendees;
    }
}
