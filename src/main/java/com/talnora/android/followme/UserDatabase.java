/*
 * Keeps the per-user SQLite store for an event app: bookmarks for sessions, exhibitors, people,
 * products, abstracts, documents and handout pages, plus notes, leads, ratings, scanned codes,
 * usage statistics and social posts. Every accessor goes through getDatabase. It caches one static
 * handle and reopens it when the sync abbreviation changes. On each reopen it creates missing
 * tables, adds columns that older files lack and runs a one-time tag migration. Most removals are
 * soft: they set isDeleted (or deleted) to 1 and reset synced to 0 so a later sync can send the
 * change. The toggle methods then call SyncEngine.userInfoUpdated. Names and server ids are read
 * from the show database through FMDatabase and copied into user rows.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.Lead;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.Registrant;
import com.talnora.android.followme.DataTypes.ShowDatabase;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * All members are static, so the open handle, the abbreviation it belongs to and the action timers
 * are shared by every caller in the process.
 */
public class UserDatabase {

    /**
     * Shared handle used by every method here. getDatabase replaces it on each reopen, and
     * resetDatabase and getShowDatabase set it to null.
     */
    static SQLiteDatabase database;
    /**
     * Start times in epoch milliseconds, keyed by action name only. The map is created lazily by
     * the first timeAction call. The id and subId passed to timing calls take no part in the key.
     */
    static HashMap<String, Long> sTimedActions;
    /**
     * Serialises the open, create and migrate block in getDatabase so two threads cannot run
     * schema changes at once. The path that returns the cached handle does not take it.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    /**
     * Abbreviation the cached handle was opened for. Every getDatabase call compares it with
     * SyncEngine.abbreviation, so switching to another event reopens the store.
     */
    static String dbAbbr;

    /**
     * Resolves user.sqlite3 through ShellUtils.getDatabasePath, which receives the context, so the
     * file location can follow the current event. forceLoad is false, so the cached handle is
     * reused while the abbreviation still matches.
     */
    public static SQLiteDatabase getDatabase(Context ctx) {
        ctx = FMApplication.getSafeContext(ctx);
        return getDatabase(ctx, ShellUtils.getDatabasePath(ctx, "user.sqlite3"));
    }

    /**
     * Closes the handle and clears the remembered abbreviation, so the next getDatabase call
     * reopens the file and runs the schema steps again. Nothing happens when no handle is open,
     * and dbAbbr is then left as it was.
     */
    public static void resetDatabase() {
        if(database != null) {
            UserDatabase.database.close();
            UserDatabase.database = null;
            dbAbbr = null;
        }
    }

    /**
     * Like the default overload but with a caller-chosen file. The path is not compared with the
     * one the cached handle came from, so a matching abbreviation returns the cached handle
     * whatever path is passed.
     */
    public static SQLiteDatabase getDatabase(Context ctx, File path) {
        ctx = FMApplication.getSafeContext(ctx);
        return getDatabase(ctx, path, false);
    }

    /**
     * Reopens when any of four things holds: there is no handle, no abbreviation is remembered,
     * the abbreviation differs from SyncEngine.abbreviation(ctx), or forceLoad is set. Otherwise
     * it only refreshes dbAbbr and returns the cached handle. A reopen runs these steps in order:
     * make the parent directory, open the file with CREATE_IF_NECESSARY, create all tables in one
     * transaction, rewrite two stored colour values, probe for later columns and add any that are
     * missing, then run the exhibitor tag migration once. A SQLiteException in that block is
     * printed and reported to Rollbar.
     */
    public static SQLiteDatabase getDatabase(Context ctx, File path, boolean forceLoad) {
        if ((UserDatabase.database == null) || dbAbbr == null || !dbAbbr.equals(SyncEngine.abbreviation(ctx)) || forceLoad) {
            // Taken only on the reopen path and held until the finally block at the end, so a
            // second caller waits and then opens the file again itself.
            lock.lock();

            try {
                // SQLite cannot create a missing directory, so opening a file in a folder that
                // does not exist would fail.
                if(!path.getParentFile().exists()) {
                    path.getParentFile().mkdirs();
                }
                // NO_LOCALIZED_COLLATORS opens the file without the LOCALIZED collator, so no
                // query against this handle may use COLLATE LOCALIZED. The NOCASE columns use
                // SQLite's built-in collation.
                UserDatabase.database = SQLiteDatabase.openDatabase(path.getAbsolutePath(), null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                // All the CREATE TABLE IF NOT EXISTS statements run in one transaction, so a new
                // file gets the whole schema in a single commit. On an existing file each
                // statement does nothing and leaves its columns as they are. That is why the
                // column probes further down are needed.
                UserDatabase.database.beginTransaction();
                // Session bookmarks. scheduleServerId links a row to a show schedule, isDeleted
                // and synced carry soft delete and sync state, and color holds the integer that
                // bookmark writes.
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userScheduleItems (rowid INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT COLLATE NOCASE, location TEXT COLLATE NOCASE, color INTEGER, duration REAL, isFromServer INTEGER, date REAL, isExternal INTEGER, scheduleServerId TEXT COLLATE NOCASE, notes TEXT COLLATE NOCASE, isDeleted INTEGER, prepopulated INTEGER, exhibitorServerId TEXT COLLATE NOCASE, serverId INTEGER, synced INT, exported INT, calendarEventId TEXT)");
                // Exhibitor tags keyed by exhibitorServerId. The migration near the end of the
                // open path rewrites older rows whose value was a show-database row id.
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userExhibitorTags (rowid INTEGER PRIMARY KEY AUTOINCREMENT, synced INTEGER, isExternal INTEGER, hasVisited INTEGER, isFromServer INTEGER, isDeleted INTEGER, exhibitorServerId TEXT COLLATE NOCASE)");
                // Usage log. date is epoch seconds, and duration is -1 for plain logAction entries
                // or elapsed seconds for timed ones.
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userStatistics (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date REAL, action TEXT, serverId TEXT, subId TEXT, duration REAL)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userExhibitorVisits (rowid INTEGER PRIMARY KEY AUTOINCREMENT, synced INTEGER, isExternal INTEGER, isFromServer INTEGER, isDeleted INTEGER, exhibitorServerId TEXT COLLATE NOCASE)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userDownloads (rowid INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, owningServerId TEXT, owningName TEXT, id TEXT, name TEXT, url TEXT, localPath TEXT, completed INT, totalSize INT, amountCompleted INT, lastAttempt REAL, preloaded TEXT, status INT)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS friends (rowid INTEGER PRIMARY KEY AUTOINCREMENT, firstName TEXT, lastName TEXT, serverId TEXT COLLATE NOCASE, encryptedAsJson TEXT, shareSchedule INT, timeStamp INT)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS friendRequests(rowiid INTEGER PRIMARY KEY AUTOINCREMENT, firstName TEXT, lastName TEXT, title TEXT, company TEXT, profileThumbUrl TEXT, key TEXT, ignored INTEGER, attendeeId TEXT)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userMessages (rowid INTEGER PRIMARY KEY AUTOINCREMENT, read INTEGER, fromAttendeeId TEXT, date REAL, serverId TEXT, fromExhibitorId TEXT, message TEXT, subject TEXT, meetingId TEXT, deleted INTEGER)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS friendScheduleItems(rowId INTEGER PRIMARY KEY AUTOINCREMENT, scheduleId INTEGER, deleted INTEGER, name TEXT, color TEXT, notes TEXT, duration REAL, isFromServer INTEGER, date REAL, isDeleted INTEGER, location TEXT, exhibitorId INTEGER, serverId INTEGER, isExternal INTEGER, scheduleServerId TEXT, friendId INTEGER, exhibitorServerId TEXT)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS completedGoals (rowid INTEGER PRIMARY KEY AUTOINCREMENT, huntId TEXT, goalCode TEXT, goalId TEXT, date REAL, synced INTEGER)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS survey_responses (rowid INTEGER PRIMARY KEY AUTOINCREMENT, surveyServerId TEXT, otherId TEXT, date REAL, synced INTEGER)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS survey_response_answers (rowid INTEGER PRIMARY KEY AUTOINCREMENT, surveyId INTEGER, questionId INTEGER, value TEXT, speakerId TEXT)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userAssets(rowid INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, serverId TEXT, name TEXT)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userReadAlerts(rowid INTEGER PRIMARY KEY AUTOINCREMENT, alertServerId TEXT, read INTEGER)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userNotes(rowid INTEGER PRIMARY KEY AUTOINCREMENT, linkedName TEXT, notes TEXT, linkedId TEXT, noteType TEXT, synced INT, date REAL, evernoteRef TEXT)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userPremiumDocuments(rowid INTEGER PRIMARY KEY AUTOINCREMENT, orderId TEXT, productId TEXT, state TEXT, purchaseTime TEXT)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userPremiumDocTags(rowid INTEGER PRIMARY KEY AUTOINCREMENT, documentServerId TEXT, isDeleted INTEGER)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userPremiumDownloads(rowid INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, serverId TEXT, url TEXT, name TEXT, localPath TEXT, completed INT, totalSize INT, amountCompleted INT, lastAttempt REAL)");
                // Badge-scan leads. Rows with synced 0 or NULL are the ones getPendingLeads
                // returns.
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS leads(rowid INTEGER PRIMARY KEY AUTOINCREMENT, badgeId TEXT, firstName TEXT, lastName TEXT, title TEXT, company TEXT, phone TEXT, date REAL, email TEXT, synced INTEGER)");
                // Registrant cache. serverId holds the hashed key that getRegistrant looks up, not
                // a raw badge id.
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS registrants(rowid INTEGER PRIMARY KEY AUTOINCREMENT, firstName TEXT, lastName TEXT, serverId TEXT, data TEXT)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS meetings(rowid INTEGER PRIMARY KEY AUTOINCREMENT, status TEXT, name TEXT, boothServerId TEXT, synced INTEGER , duration REAL, location TEXT, date TEXT, serverId TEXT, exhibitorServerId TEXT, attendeeId TEXT, notes TEXT, topic TEXT, hidden INTEGER)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS meetingResponses(rowid INTEGER PRIMARY KEY AUTOINCREMENT, meetingId INTEGER, response INTEGER, comment TEXT, date TEXT, synced INTEGER, location TEXT, duration INTEGER)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS meetingAttendees(rowid INTEGER PRIMARY KEY AUTOINCREMENT, meetingServerId TEXT, pictureUrl TEXT, accepted INTEGER, attendeeId TEXT, name TEXT, title TEXT, company TEXT, phone TEXT, email TEXT, serverId TEXT, staff INTEGER)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS meetingComments(rowid INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, attendeeId TEXT, text TEXT, meetingServerId TEXT, synced INTEGER)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userScannedCodes(rowid INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, fullUri TEXT, date REAL)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userAbstractTags(rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, name TEXT, synced INTEGER, deleted INTEGER, isFromServer INTEGER)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userPersonTags (rowid INTEGER PRIMARY KEY AUTOINCREMENT, synced INTEGER, isExternal INTEGER, isFromServer INTEGER, isDeleted INTEGER, personServerId TEXT COLLATE NOCASE)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userAbstractVisits(rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, name TEXT)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userFlaggedPhotos(rowid INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT)");
                // Session ratings. rateSession deletes before it inserts, which keeps one row per
                // scheduleId.
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userScheduleRatings (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date REAL, scheduleId TEXT, rating INTEGER, q1 INTEGER, q2 INTEGER, q3 INTEGER, q4 INTEGER, q5 INTEGER, comments TEXT, uploaded INTEGER)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS triggeredGeofencedAlerts (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, serverId TEXT, read INTEGER)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS triggeredBeaconAlerts (rowid INTEGER PRIMARY KEY AUTOINCREMENT, triggerDate TEXT, serverId TEXT, read INTEGER)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userLocations (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date REAL, x REAL, placeServerId TEXT COLLATE NOCASE, y REAL, accuracy REAL)");
                // Handout page bookmarks, keyed by handoutId, page and type and removed by soft
                // delete.
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userHandoutBookmarks (rowid INTEGER PRIMARY KEY AUTOINCREMENT, synced INTEGER, isDeleted INTEGER, page INTEGER, type TEXT, handoutId INTEGER, url TEXT, owningId TEXT)");
                // Handout page notes, keyed by handoutId, handoutPage and type. saveHandoutNotes
                // deletes a row outright when its text is emptied.
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userHandoutNotes (rowid INTEGER PRIMARY KEY AUTOINCREMENT, notes TEXT, handoutPage TEXT, synced INTEGER, date REAL, type TEXT, handoutId INTEGER, url TEXT, owningId TEXT)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userMapNotes (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date REAL, notes TEXT, placeId INTEGER, x REAL, y REAL, evernoteRef TEXT)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userProductBookmarks (rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, synced INTEGER, isExternal INTEGER, isFromServer INTEGER, isDeleted INTEGER )");

                //User GAF Tables
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userGlobalActivityPosts (rowid INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT, imageData TEXT, date INT, syncing INTEGER)");
                // serverId UNIQUE makes a second insert with the same server id fail with a
                // constraint error instead of adding a duplicate row.
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS globalActivities (rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT UNIQUE, activityJson TEXT )");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userGlobalActivityComments (rowid INTEGER PRIMARY KEY AUTOINCREMENT, ga_id TEXT, message TEXT, date INT, syncing INTEGER)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS globalActivityConversations (rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT UNIQUE, messageJson TEXT)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS globalActivityMessageFlags (rowid INTEGER PRIMARY KEY AUTOINCREMENT, cm_id TEXT, syncing INTEGER)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS globalActivityLikes (rowid INTEGER PRIMARY KEY AUTOINCREMENT, ga_id TEXT, action TEXT, syncing INTEGER)");

                //Personal Activity Table
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS personalActivities (rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, action TEXT, message TEXT, imageUrl TEXT, date REAL, lastUpdated REAL, fromId TEXT, fromName TEXT, fromImageUrl TEXT, fromLink TEXT, objectType TEXT, objectId TEXT)");

                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userMeetingRequests (rowid INTEGER PRIMARY KEY AUTOINCREMENT, meetingId TEXT, jsonRequest TEXT, origSeq INTEGER)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userMeetingObjects (rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, clientId TEXT,conversationId TEXT, subject TEXT, description TEXT, location TEXT, start INT, duration REAL, lastUpdated INT)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS userMeetingParticipants (rowid INTEGER PRIMARY KEY AUTOINCREMENT, meetingObjectId INT, participantObjectId TEXT, type TEXT, status TEXT, initiator INT)");
                UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS conversationMessages (rowid INTEGER PRIMARY KEY AUTOINCREMENT, conversationId TEXT, serverId TEXT, authorId TEXT, authorType TEXT, sentOn REAL, approved INT, action TEXT, message TEXT, inModeration INT, deleted INT, lastUpdated INT)");


                // Commits the creates. The rewrites and ALTER statements below run outside this
                // transaction, each committing on its own.
                UserDatabase.database.setTransactionSuccessful();
                UserDatabase.database.endTransaction();

                // Finds schedule items whose colour equals one stored value and rewrites each row
                // to another value. The quoted literal still matches integer values because the
                // column's INTEGER affinity converts the text before comparing. Neither pass
                // writes the value the other pass searches for, so rewritten rows no longer match
                // on later opens.
                Cursor blue = UserDatabase.database.rawQuery("SELECT rowid FROM userScheduleItems WHERE color = '12607520'", null);
                while(blue.moveToNext()) {
                    // The rowid is read as a string because execSQL binds every argument as text.
                    // The INTEGER affinity stores the new colour as a number.
                    UserDatabase.database.execSQL("UPDATE userScheduleItems SET color = ? WHERE rowid = ?", new String[] {Integer.toString(8385), blue.getString(0)});
                }
                blue.close();

                // Second rewrite, from another value to the one bookmark uses for new items. It
                // runs after the first pass, and neither pass produces input for the other.
                Cursor gold = UserDatabase.database.rawQuery("SELECT rowid FROM userScheduleItems WHERE color = '8384'", null);
                while(gold.moveToNext()) {
                    UserDatabase.database.execSQL("UPDATE userScheduleItems SET color = ? WHERE rowid = ?", new String[] {Integer.toString( 12607521), gold.getString(0)});
                }
                gold.close();

                // Column probe pattern. rawQuery compiles the statement, and a SELECT naming a
                // missing column throws SQLiteException, so the catch adds the column. On a file
                // created by the statements above the probe succeeds and nothing changes. This
                // probe catches only SQLiteException; the later ones catch any Exception.
                try {
                    Cursor c = UserDatabase.database.rawQuery("SELECT exported, calendarEventId FROM userScheduleItems", null);
                    c.close();
                } catch(SQLiteException sqlEx) {
                    // Both columns are added as a pair because the probe tests them together.
                    UserDatabase.database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN exported INT");
                    UserDatabase.database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN calendarEventId TEXT");
                }

                try {
                    // LIMIT 1 keeps the probe cheap. The check does not depend on rows existing,
                    // because compiling the statement is what fails, so empty tables are handled
                    // too.
                    Cursor c = UserDatabase.database.rawQuery("SELECT subId FROM userStatistics LIMIT 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE userStatistics ADD COLUMN subId TEXT");
                }

                try {
                    Cursor c = UserDatabase.database.rawQuery("SELECT location FROM userScheduleItems LIMIT 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN location TEXT");
                }

                try {
                    // One probe on q1 covers six columns, so all six are added whenever q1 is
                    // missing.
                    Cursor c = UserDatabase.database.rawQuery("SELECT q1 FROM userScheduleRatings LIMIT 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q1 INTEGER");
                    UserDatabase.database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q2 INTEGER");
                    UserDatabase.database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q3 INTEGER");
                    UserDatabase.database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q4 INTEGER");
                    UserDatabase.database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q5 INTEGER");
                    UserDatabase.database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN comments TEXT");
                }

                try {
                    // One probe on serverId gates three ALTER statements on two tables: serverId
                    // and synced on userScheduleItems, and synced on userExhibitorTags.
                    Cursor c = UserDatabase.database.rawQuery("SELECT serverId FROM userScheduleItems LIMIT 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN serverId INTEGER");
                    UserDatabase.database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN synced INTEGER");
                    UserDatabase.database.execSQL("ALTER TABLE userExhibitorTags ADD COLUMN synced INTEGER");
                }

                try {
                    Cursor c = UserDatabase.database.rawQuery("SELECT synced FROM meetingResponses LIMIT 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE meetingResponses ADD COLUMN synced INTEGER");
                }

                // proposed meeting changes keep the new location and duration with the response
                try {
                    // Probes only location; duration is added in the same catch.
                    Cursor c = UserDatabase.database.rawQuery("SELECT location FROM meetingResponses LIMIT 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE meetingResponses ADD COLUMN location TEXT");
                    UserDatabase.database.execSQL("ALTER TABLE meetingResponses ADD COLUMN duration INTEGER");
                }

                try {
                    Cursor c = UserDatabase.database.rawQuery("SELECT meetingId FROM userMessages LIMIT 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE userMessages ADD COLUMN meetingId TEXT");
                }

                try {
                    Cursor c = UserDatabase.database.rawQuery("SELECT hidden FROM meetings LIMIT 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE meetings ADD COLUMN hidden INTEGER");
                }

                try {
                    Cursor c = UserDatabase.database.rawQuery("SELECT staff FROM meetingAttendees LIMIT 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE meetingAttendees ADD COLUMN staff INTEGER");
                }

                try {
                    Cursor c = UserDatabase.database.rawQuery("SELECT phone FROM meetingAttendees LIMIT 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE meetingAttendees ADD COLUMN phone TEXT");
                }

                try {
                    Cursor c = UserDatabase.database.rawQuery("SELECT title FROM meetingAttendees LIMIT 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE meetingAttendees ADD COLUMN title TEXT");
                }

                try {
                    Cursor c = UserDatabase.database.rawQuery("SELECT company FROM meetingAttendees LIMIT 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE meetingAttendees ADD COLUMN company TEXT");
                }

                try {
                    Cursor c = UserDatabase.database.rawQuery("SELECT email FROM meetingAttendees LIMIT 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE meetingAttendees ADD COLUMN email TEXT");
                }


                try {
                    // The speakerId probe also gates adding surveyServerId, a column the CREATE
                    // statement for this table does not declare.
                    Cursor c = UserDatabase.database.rawQuery("SELECT speakerId FROM survey_response_answers LIMIT 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE survey_response_answers ADD COLUMN speakerId TEXT");
                    UserDatabase.database.execSQL("ALTER TABLE survey_response_answers ADD COLUMN surveyServerId TEXT");

                }

                try {
                    Cursor c = UserDatabase.database.rawQuery("SELECT synced FROM userNotes LIMIT 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE userNotes ADD COLUMN synced INTEGER");
                }

                try {
                    Cursor c = UserDatabase.database.rawQuery("SELECT date FROM userNotes LIMIT 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE userNotes ADD COLUMN date TEXT");
                }

                try {
                    Cursor c = UserDatabase.database.rawQuery("SELECT preloaded FROM userDownloads LIMIT 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE userDownloads ADD COLUMN preloaded TEXT");
                }

                try {
                    // The three userAbstractTags probes are separate, so each missing column is
                    // added on its own without depending on the others.
                    Cursor c = UserDatabase.database.rawQuery("SELECT synced FROM userAbstractTags limit 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE userAbstractTags ADD COLUMN synced INTEGER");
                }

                try {
                    Cursor c = UserDatabase.database.rawQuery("SELECT deleted FROM userAbstractTags limit 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE userAbstractTags ADD COLUMN deleted INTEGER");
                }

                try {
                    Cursor c = UserDatabase.database.rawQuery("SELECT isFromServer FROM userAbstractTags limit 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE userAbstractTags ADD COLUMN isFromServer INTEGER");
                }

                try {
                    // facebookProfile and linkedinProfile are not in the CREATE statement for
                    // friends, so on a new file these two probes fail and both columns are added
                    // during the first open.
                    Cursor c = UserDatabase.database.rawQuery("SELECT facebookProfile FROM friends LIMIT 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE friends ADD COLUMN facebookProfile TEXT");
                }

                try {
                    Cursor c = UserDatabase.database.rawQuery("SELECT linkedinProfile FROM friends LIMIT 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE friends ADD COLUMN linkedinProfile TEXT");
                }

                try {
                    Cursor c = UserDatabase.database.rawQuery("SELECT deleted FROM userMessages LIMIT 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE userMessages ADD COLUMN deleted INTEGER");
                }

                try {
                    Cursor c =  UserDatabase.database.rawQuery("SELECT synced FROM userPersonTags LIMIT 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE userPersonTags ADD COLUMN synced INTEGER");
                    UserDatabase.database.execSQL("ALTER TABLE userPersonTags ADD COLUMN isExternal INTEGER");
                    UserDatabase.database.execSQL("ALTER TABLE userPersonTags ADD COLUMN isFromServer INTEGER");
                    UserDatabase.database.execSQL("ALTER TABLE userPersonTags ADD COLUMN isDeleted INTEGER");
                    UserDatabase.database.execSQL("ALTER TABLE userPersonTags ADD COLUMN personServerId TEXT COLLATE NOCASE");
                }

                try {
                    // When friends lacks encryptedAsJson, friends and friendCustomFields are
                    // dropped and friends is recreated empty, which discards every stored friend.
                    // This runs after the profile-column probes, so a recreated table lacks those
                    // two columns until the next reopen adds them.
                    Cursor c =  UserDatabase.database.rawQuery("SELECT encryptedAsJson FROM friends LIMIT 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("DROP TABLE IF EXISTS friends");
                    UserDatabase.database.execSQL("DROP TABLE IF EXISTS friendCustomFields");
                    UserDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS friends (rowid INTEGER PRIMARY KEY AUTOINCREMENT, firstName TEXT, lastName TEXT, serverId TEXT COLLATE NOCASE, encryptedAsJson TEXT, shareSchedule INT, timeStamp INT)");
                }

                try {
                    Cursor c =  UserDatabase.database.rawQuery("SELECT evernoteRef FROM userNotes LIMIT 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE userNotes ADD COLUMN evernoteRef TEXT");
                }

                try {
                    Cursor c =  UserDatabase.database.rawQuery("SELECT evernoteRef FROM userMapNotes LIMIT 1", null);
                    c.close();
                } catch(Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE userMapNotes ADD COLUMN evernoteRef TEXT");
                }

                // Here the cursor is closed in finally, so a probe that throws leaves no cursor
                // open. The earlier probes close only on success, where a cursor exists.
                Cursor prepopulated = null;
                try {
                    prepopulated = UserDatabase.database.rawQuery("SELECT prepopulated FROM userScheduleItems LIMIT 1", null);
                } catch (Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN prepopulated INTEGER");
                } finally {
                    if (prepopulated != null) {
                        prepopulated.close();
                    }
                }

                Cursor status = null;
                try {
                    status = UserDatabase.database.rawQuery("SELECT status FROM userDownloads LIMIT 1", null);
                } catch (Exception ex) {
                    UserDatabase.database.execSQL("ALTER TABLE userDownloads ADD COLUMN status INTEGER");
                } finally {
                    if (status != null) {
                        status.close();
                    }
                }

                //Migrate exhibitor tags from exhibitor row ids to server ids
                if(!ShellUtils.getSharedPreferences(ctx, "USER_DB", 0).getBoolean("tagUpgradeCompleted", false)) {
                    ShowDatabase showDatabase = null;
                    if (FMDatabase.getDatabase(ctx) != null) {
                        showDatabase = FMDatabase.getDatabase(ctx);
                    }

                    if(showDatabase != null) {
                        // isDeleted <> 1 is not true for NULL, so tags whose isDeleted is NULL are
                        // left out of the migration.
                        Cursor exhibitorTagsToUpdate = UserDatabase.database.rawQuery("SELECT exhibitorServerId, rowid FROM userExhibitorTags WHERE isDeleted <> 1", null);
                        while(exhibitorTagsToUpdate.moveToNext()) {
                            String oldRowId = exhibitorTagsToUpdate.getString(0);
                            // Each stored value is looked up as an exhibitors rowid in the show
                            // database. For example, a tag holding "17" whose exhibitor row 17 has
                            // serverId "EX9" gets a new live row for "EX9", and the old row is
                            // marked deleted. A value that matches no exhibitor row leaves its tag
                            // unchanged.
                            QueryResults newExhibitorTag = showDatabase.rawQuery("SELECT serverId FROM exhibitors WHERE rowid = ?", new String[] {oldRowId});
                            if(newExhibitorTag.moveToFirst()) {
                                UserDatabase.database.execSQL("INSERT INTO userExhibitorTags (exhibitorServerId, isDeleted) VALUES (?, ?)", new String[] {newExhibitorTag.getString(0), "0"});
                                UserDatabase.database.execSQL("UPDATE userExhibitorTags SET isDeleted = 1 WHERE rowid = ?", new String[] {Long.toString(exhibitorTagsToUpdate.getLong(1))});
                            }
                        }
                        SharedPreferences settings = ShellUtils.getSharedPreferences(ctx, "USER_DB", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("tagUpgradeCompleted", true);
                        editor.commit();
                    }
                }
            } catch(SQLiteException sqlcode) {
                sqlcode.printStackTrace();
                Rollbar.reportException(sqlcode);
            } finally {
                lock.unlock();
            }
        }
        // Set on both paths, including after a caught failure. A null handle alone forces a
        // reopen, so a first open that failed is tried again on the next call, while this call may
        // return null.
        dbAbbr = SyncEngine.abbreviation(ctx);
        return UserDatabase.database;
    }

    /**
     * True when at least one row has this exact url. Any number of matching rows counts the same.
     */
    public static boolean isPhotoFlagged(Context ctx, String url) {
        return queryHasResults(ctx, "SELECT rowid FROM userFlaggedPhotos WHERE url = ?", new String[] {url});
    }

    /**
     * No duplicate check is made, so flagging the same url again adds another row. isPhotoFlagged
     * only needs one.
     */
    public static void flagPhoto(Context ctx, String url) {
        ContentValues cv = new ContentValues();
        cv.put("url", url);
        UserDatabase.getDatabase(ctx).insert("userFlaggedPhotos", null, cv);
    }

    /**
     * A bookmark counts as live when deleted is NULL or 0. Rows inserted by addAbstractBookmark
     * leave deleted NULL.
     */
    public static boolean isAbstractBookmarked(Context ctx, String abstractId) {
        return queryHasResults(ctx, "SELECT rowid FROM userAbstractTags WHERE serverId = ? AND (deleted IS NULL or deleted = 0)", new String[] {abstractId});
    }

    /**
     * Returns the server ids of live abstract bookmarks. Any exception is printed and the list
     * built so far is returned, which may be empty.
     */
    public static List<String> getBookmarkedAbstractIds(Context ctx) {
        Cursor c = null;
        List<String> bookmarked = new ArrayList<>();
        try {
            c = UserDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM userAbstractTags WHERE (deleted IS NULL or deleted = 0)", null);
            while(c.moveToNext()) {
                bookmarked.add(c.getString(0));
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if(c != null && !c.isClosed()) {
                c.close();
            }
        }

        return bookmarked;
    }

    /**
     * Looks up the paper name before toggling, so a newly added bookmark stores the title
     * alongside the id.
     */
    public static void toggleAbstractBookmark(Context ctx, String serverId) {
        toggleAbstractBookmark(ctx, getAbstractName(ctx, serverId), serverId);
    }


    /**
     * Chooses remove or add from the current live state, then notifies SyncEngine so the change
     * can be uploaded.
     */
    public static void toggleAbstractBookmark(Context ctx, String name, String abstractId) {
        if(isAbstractBookmarked(ctx, abstractId)) {
            removeAbstractBookmark(ctx, abstractId);
        } else {
            addAbstractBookmark(ctx, name, abstractId);
        }
        SyncEngine.userInfoUpdated(ctx);
    }

    /**
     * Reads the paper title from the show database. Returns null when no paper has this server id.
     */
    public static String getAbstractName(Context ctx, String abstractId) {
        QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM papers WHERE serverId = ?", new String[] {abstractId});
        String name = null;
        if(c.moveToFirst()) {
            name = c.getString(0);
        }
        return name;
    }

    /**
     * Adds without toggling, fetching the paper name first. Calling it when the abstract is
     * already bookmarked rewrites the same row.
     */
    public static void addAbstractBoomark(Context ctx, String abstractId) {
        addAbstractBookmark(ctx, getAbstractName(ctx, abstractId), abstractId);
    }

    /**
     * Any row for this id, deleted or not, is revived: it is set live, marked unsynced and given
     * the current name. With no row, an insert leaves deleted and synced NULL, which
     * isAbstractBookmarked treats as live. The action is logged before the write.
     */
    private static void addAbstractBookmark(Context ctx, String name, String abstractId) {
        UserDatabase.logAction(ctx, "Added abstract bookmark", abstractId);
        SQLiteDatabase db = getDatabase(ctx);

        Cursor c = db.rawQuery("SELECT rowId FROM userAbstractTags WHERE serverId = ?", new String[] {abstractId});
        if(c.moveToFirst()) {
            db.execSQL("UPDATE userAbstractTags SET deleted = 0, synced = 0, name = ? WHERE serverId = ?", new String[] {name, abstractId});
        } else {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("serverId", abstractId);
            db.insert("userAbstractTags", null, values);
        }
        c.close();
    }

    /**
     * Soft-deletes every row for the id and resets synced, so a later sync sees the removal.
     */
    private static void removeAbstractBookmark(Context ctx, String abstractId) {
        UserDatabase.logAction(ctx, "Removed abstract bookmark", abstractId);
        SQLiteDatabase db = getDatabase(ctx);
        db.execSQL("UPDATE userAbstractTags SET deleted = 1, synced = 0 WHERE serverId = ?", new String[] {abstractId});
    }

    /**
     * Records a scanned code with its time. For codes that start with the event abbreviation it
     * also stores a readable type: the name of the linked item, or the capitalised URI host.
     */
    public static void saveQRCode(Context ctx, String scannedCode) {
        ContentValues cv = new ContentValues();
        Uri uri = Uri.parse(scannedCode);
        // Epoch seconds kept as a string, the same unit the other date columns here use.
        String currentDate = Long.toString((new Date()).getTime() / 1000);

        cv.put("date", currentDate);
        cv.put("fullUri", scannedCode);

        // Only codes prefixed with SyncEngine.abbreviation get a type. Other codes are stored with
        // just date and fullUri.
        if(scannedCode.startsWith(SyncEngine.abbreviation(ctx))) {
            HashMap<String, String> parameters = new HashMap<>();
            String query = uri.getQuery();
            String uriHost = uri.getHost();

            if (query != null) {
                // Splits the query on & and then =, and URI-decodes each value. For "x=1&flag", x
                // maps to "1" and flag maps to null.
                String[] ss = query.split("&");
                for (String s : ss) {
                    String[] pparts = s.split("=");
                    if(pparts.length > 1) {
                        parameters.put(pparts[0], Uri.decode(pparts[1]));
                    } else {
                        parameters.put(pparts[0], null);
                    }
                }
                QueryResults c = null;
                // The host picks the table. exhibitor, product and video read their own parameter.
                // qrLead checks handout, video, product and exhibitor in that order and uses the
                // first one present. event reads a session title through its schedule row.
                if (uriHost.equals("exhibitor")) {
                    c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[]{parameters.get("exhibitor")});
                } else if (uriHost.equals("product")) {
                    c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM products WHERE serverId = ?", new String[]{parameters.get("product")});
                } else if (uriHost.equals("video")) {
                    c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitorVideos WHERE permalink = ?", new String[] {parameters.get("url")});
                } else if (uriHost.equals("qrLead")) {
                    if (parameters.containsKey("handout")) {
                        c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitorHandouts WHERE serverId = ?", new String[]{parameters.get("handout")});
                    } else if (parameters.containsKey("video")) {
                        c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitorVideos WHERE serverid = ?", new String[]{parameters.get("video")});
                    } else if (parameters.containsKey("product")) {
                        c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM products WHERE serverId = ?", new String[]{parameters.get("product")});
                    } else if (parameters.containsKey("exhibitor")) {
                        c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[]{parameters.get("exhibitor")});
                    }
                } else if (uriHost.equals("event")) {
                    // The event parameter is matched against schedules.rowId, not a server id, and
                    // the joined session title becomes the type.
                    c = FMDatabase.getDatabase(ctx).rawQuery("SELECT sessions.title FROM schedules, sessions WHERE schedules.sessionId = sessions.rowId AND schedules.rowId = ?", new String[] {parameters.get("event")});
                }

                // A host with no branch, or a lookup with no matching row, leaves type unset for
                // the fallback below.
                if(c != null && c.moveToFirst()) {
                    cv.put("type", c.getString(0));
                }
          }

            if(!cv.containsKey("type")) {
                // Fallback type is the host with its first letter upper-cased. For example, host
                // "map" gives "Map".
                cv.put("type", uriHost.substring(0, 1).toUpperCase() + uriHost.substring(1));
            }
        }

        UserDatabase.getDatabase(ctx).insert("userScannedCodes", null, cv);
    }

    public static boolean isQRCodeScanned(Context ctx, String scannedCode) {
        // Needs an exact fullUri match, so the same code with different parameters counts as not
        // scanned.
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userScannedCodes WHERE fullUri = ?", new String[] {scannedCode});
        if(c.moveToFirst()) {
            c.close();
            return true;
        } else {
            c.close();
            return false;
        }
    }

    /**
     * Refreshes each linked schedule bookmark from the show database. A match copies the session
     * title, date and duration into the row. A missing schedule hard-deletes the row instead of
     * soft-deleting it, so no sync flag records the removal.
     */
    public static void updateBookmarks(Context ctx) {
        SQLiteDatabase db = getDatabase(ctx);
        Cursor c = db.rawQuery("SELECT rowid, scheduleServerId FROM userScheduleItems WHERE scheduleServerId IS NOT NULL AND scheduleServerId != ''", null);
        while(c.moveToNext()) {
            QueryResults session = FMDatabase.getDatabase(ctx).rawQuery("SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?", new String[] {c.getString(1)});
            if (session.moveToFirst()) {
                // The date is read as a long and bound as a string. Any fractional part of the
                // show database value is dropped.
                db.execSQL("UPDATE userScheduleItems SET name = ?, date = ?, duration = ? WHERE rowid = ?", new String[]{session.getString(0), Long.toString(session.getLong(1)), session.getString(2), c.getString(0)});
            } else {
                db.delete("userScheduleItems", "rowId = ?", new String[] {c.getString(0)});
            }
        }
        c.close();
    }

    /**
     * Adds a session to the user's schedule when the show database allows it. The dialog and toast
     * need a context that can show UI.
     */
    static void bookmark(final Context ctx, String scheduleId, String name, double date, double duration, String location) {
       QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.allowAddToSchedule FROM schedules WHERE schedules.serverId = ?", new String[] {scheduleId});
        c.moveToFirst();

        // allowAddToSchedule above 0 permits adding, and 2 also shows a toast saying registration
        // is still needed. A value of 0 or less shows the dialog and writes nothing.
        if(c.getInt(0) > 0) {
            if(c.getInt(0) == 2) {
                Toast.makeText(ctx, SyncEngine.localizeString(ctx, "addWarningMessage", "We have added this %%event%% to your schedule, but it requires registration."), Toast.LENGTH_LONG).show();
            }
            Integer color = 12607521; //orange
            Cursor x = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM userScheduleItems WHERE scheduleServerId = ?", new String[] {scheduleId});
            // The stored name, date, duration, colour and location are kept as they are; only the
            // deleted and synced flags change.
            if (x.moveToFirst()) {
                //schedule item was previously bookmarked and then deleted
                UserDatabase.getDatabase(ctx).execSQL("UPDATE userScheduleItems SET isDeleted = 0, synced = 0 WHERE scheduleServerId = ?", new String[]{scheduleId});
            } else {
                // Every value, numbers included, is bound as a string. Column affinity stores date
                // and duration as REAL and color as INTEGER.
                UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userScheduleItems (scheduleServerId, name, date, duration, color, isDeleted, location) VALUES (?, ?, ?, ?, ?, ?, ?)", new String[]{scheduleId, name, Double.toString(date), Double.toString(duration), Integer.toString(color), "0", location});
            }
            UserDatabase.logAction(ctx, "Added Event to Schedule", scheduleId);
        } else {
            // The single button only dismisses the dialog, so the refusal has no other effect.
            new AlertDialog.Builder(ctx)
                    .setMessage(SyncEngine.localizeString(ctx, "noAddMessage", "This event can only be added to your schedule by adding it to your registration and linking your registration to this app in the settings screen."))
                    .setTitle(SyncEngine.localizeString(ctx, "Unable to add to your schedule"))
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Soft-deletes every tag row for the person and resets synced, then logs the removal.
     */
    public static void removePersonBookmark(Context ctx, String serverId) {
        UserDatabase.getDatabase(ctx).execSQL("UPDATE userPersonTags SET isDeleted = 1, synced = 0 WHERE personServerId = ?", new String[] {serverId});
        logAction(ctx, "Remove Attendee Bookmark", serverId);
    }


    /**
     * The lookup matches live rows only. If a live row exists, it stays live and is marked
     * unsynced. Otherwise a new row is inserted, so a person removed earlier gains a second row
     * while the soft-deleted one remains. The action is logged even when the write threw.
     */
    public static void addPersonBookmark(Context ctx, String serverId) {
        Cursor c = null;
        try {
            c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userPersonTags WHERE personServerId = ? AND (isDeleted IS NULL or isDeleted = 0)", new String[] {serverId});
            if(c.moveToFirst()) {
                UserDatabase.getDatabase(ctx).execSQL("UPDATE userPersonTags SET isDeleted = 0, synced = 0 WHERE personServerId = ?", new String[] {serverId});
            } else {
                UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userPersonTags (personServerId, isDeleted) VALUES (?, ?)", new String[] {serverId, "0"});
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        } finally {
            if(c != null) {
                c.close();
            }
        }
        logAction(ctx, "Add Attendee Bookmark", serverId);
    }

    /**
     * A row counts as live when isDeleted is NULL or 0. Returns false when the query throws.
     */
    public static boolean isPersonBookmarked(Context ctx, String personId) {
        Cursor c = null;
        try {
            c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userPersonTags WHERE personServerId = ? AND (isDeleted IS NULL or isDeleted = 0)", new String[] {personId});
            return c.getCount() > 0;
        } catch(Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        } finally {
            if(c != null) {
                c.close();
            }
        }

        return false;
    }

    /**
     * Flips the person's bookmark state and then notifies SyncEngine.
     */
    public static void togglePersonBookmark(Context ctx, String serverId) {
        if(isPersonBookmarked(ctx, serverId)) {
            removePersonBookmark(ctx, serverId);
        } else {
            addPersonBookmark(ctx, serverId);
        }
        SyncEngine.userInfoUpdated(ctx);
    }

    /**
     * state and purchaseTime are numbers stored into TEXT columns, so SQLite keeps their text
     * form.
     */
    public static void addPremiumDocument(Context ctx, String orderId, String productId, int state, long purchaseTime) {
        ContentValues values = new ContentValues();
        values.put("orderId", orderId);
        values.put("productId", productId);
        values.put("state", state);
        values.put("purchaseTime", purchaseTime);
        UserDatabase.getDatabase(ctx).insert("userPremiumDocuments", null, values);
    }

    /**
     * Soft-deletes the schedule bookmark and marks it unsynced, then logs the removal.
     */
    static void removeScheduleBookmark(Context ctx, String scheduleId) {
        UserDatabase.getDatabase(ctx).execSQL("UPDATE userScheduleItems SET isDeleted = 1, synced = 0 WHERE scheduleServerId = ?", new String[] {scheduleId});
        logAction(ctx, "Removed Event from Schedule", scheduleId);
    }

    /**
     * Returns true exactly when the schedule's allowAddToSchedule is not 0. For example, 2 sets
     * result to false, and the negation returns true. The first row is read without checking that
     * one exists.
     */
    public static boolean canBookmarkSchedule (Context ctx, long scheduleId) {
        QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT allowAddToSchedule FROM schedules WHERE rowId = ?", new String[] {Long.toString(scheduleId)});
        c.moveToFirst();
        boolean result;

        if(c.getInt(0) == 0) {
            result = true;
        }
        else {
            result = false;
        }

        return !result;
    }

    /**
     * Uses the same test as canBookmarkSchedule, so both methods return the same answer for a
     * given schedule.
     */
    public static boolean canUnbookmarkSchedule (Context ctx, long scheduleId) {
        QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT allowAddToSchedule FROM schedules WHERE rowId = ?", new String[] {Long.toString(scheduleId)});
        c.moveToFirst();
        boolean result;

        if(c.getInt(0) == 0) {
            result = true;
        }
        else {
            result = false;
        }

        return !result;
    }

    /**
     * Reads the schedule and session in one join. It removes the bookmark when it is live, and
     * otherwise adds it using the schedule location or, when that is empty, the session location.
     * It then reloads the dashboard and notifies SyncEngine.
     */
    public static void toggleScheduleBookmark(Context ctx, long scheduleId) {
        QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.serverId, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, sessions.locationDescription FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid = ? LIMIT 1", new String[] {Long.toString(scheduleId)});
        c.moveToFirst();

        if(isScheduleBookmarked(ctx, scheduleId)) {
            removeScheduleBookmark(ctx, c.getString(0));
        } else {
            // Index 4 is schedules.locationDescription and index 6 is
            // sessions.locationDescription, so a blank or NULL schedule location falls back to the
            // session's.
            String location = c.getString(4);
            if(location == null || location.length() == 0) {
                location = c.getString(6);
            }
            bookmark(ctx, c.getString(0), c.getString(1), c.getDouble(2), c.getDouble(3), location);
        }
        ScreenRendererActivity.reloadDashboard(ctx);
        SyncEngine.userInfoUpdated(ctx);
    }

    /**
     * Maps the show rowid to a server id, then checks the user row. A row counts as bookmarked
     * unless isDeleted is 1. A NULL isDeleted reads as 0 through getInt, so it also counts.
     */
    public static boolean isScheduleBookmarked(Context ctx, long scheduleId) {
        QueryResults serverId = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.serverId FROM schedules WHERE schedules.rowid = ? LIMIT 1", new String[] {Long.toString(scheduleId)});
        serverId.moveToFirst();

        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT isDeleted FROM userScheduleItems WHERE scheduleServerId = ? LIMIT 1", new String[] {serverId.getString(0)});
        boolean bookmarked = false;
        if(c.moveToFirst()) {
            bookmarked = (c.getInt(0) != 1);
        }
        c.close();
        return bookmarked;
    }

    public static List<String> getBookmarkedScheduleIds(Context ctx) {
        List<String> sessionBookmarkIds = new ArrayList<>();
        Cursor sessionBookmarks = null;
        try {
            // Unlike isScheduleBookmarked, rows with NULL isDeleted are left out here. Exceptions
            // are printed and yield whatever was collected so far.
            sessionBookmarks = UserDatabase.getDatabase(ctx).rawQuery("SELECT scheduleServerId FROM userScheduleItems WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);

            while(sessionBookmarks.moveToNext()) {
                sessionBookmarkIds.add(sessionBookmarks.getString(0));
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if(sessionBookmarks != null) {
                sessionBookmarks.close();
            }
        }
        return sessionBookmarkIds;
    }

    /**
     * Resolves the show-database rowid to a document server id on each branch. It then removes or
     * adds the tag and notifies SyncEngine.
     */
    public static void toggleDocumentBookmark(Context ctx, long documentId) {
        if(isDocumentBookmarked(ctx, documentId)) {
            QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM premiumDocuments WHERE rowid = ?", new String[] {Long.toString(documentId)});
            c.moveToFirst();
            removeDocumentBookmark(ctx, c.getString(0));
        } else {
            QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM premiumDocuments WHERE rowid = ?", new String[] {Long.toString(documentId)});
            c.moveToFirst();
            bookmarkDocument(ctx, c.getString(0));
        }
        SyncEngine.userInfoUpdated(ctx);
    }

    /**
     * Takes a show-database exhibitor rowid. Returns false when the rowid has no exhibitor row,
     * and otherwise checks for a live tag on its server id.
     */
    public static boolean isExhibitorBookmarked(Context ctx, long exhibitorId) {
        QueryResults serverId = FMDatabase.getDatabase(ctx).rawQuery("SELECT exhibitors.serverId FROM exhibitors WHERE exhibitors.rowid = ?", new String[] {Long.toString(exhibitorId)});

        if(serverId.moveToFirst()) {
            Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userExhibitorTags WHERE exhibitorServerId = ? AND (isDeleted IS NULL or isDeleted = 0)", new String[]{serverId.getString(0)});
            boolean bookmarked = (c.getCount() > 0);
            c.close();
            return bookmarked;
        } else {
            return false;
        }
    }

    /**
     * Grouping returns each live exhibitor server id once, even when several live rows exist.
     * Every group has at least one row, so the count test always passes.
     */
    public static ArrayList<String> getBookmarkedExhibitors(Context ctx) {
        ArrayList<String> bookmarked = new ArrayList<>();
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT count(rowid) as tagCount, exhibitorServerId FROM userExhibitorTags WHERE isDeleted IS NULL or isDeleted = 0 GROUP BY exhibitorServerId", null);
        while(c.moveToNext()) {
            if(c.getLong(0) > 0) {
                bookmarked.add(c.getString(1));
            }
        }

        c.close();
        return bookmarked;
    }

    /**
     * Soft-deletes all tag rows for the exhibitor server id and resets synced before logging.
     */
    static void removeExhibitorBookmark(Context ctx, String exhibitorId) {
        UserDatabase.getDatabase(ctx).execSQL("UPDATE userExhibitorTags SET isDeleted = 1, synced = 0 WHERE exhibitorServerId = ?", new String[] {exhibitorId});
        logAction(ctx, "Untagged Exhibitor", exhibitorId);
    }

    /**
     * Same soft-delete pattern on the visits table.
     */
    static void removeExhibitorVisited(Context ctx, String exhibitorServerId) {
        UserDatabase.getDatabase(ctx).execSQL("UPDATE userExhibitorVisits SET isDeleted = 1, synced = 0 WHERE exhibitorServerId = ?", new String[] {exhibitorServerId});
        logAction(ctx, "Unvisit Exhibitor", exhibitorServerId);
    }

    /**
     * Works on server ids through the String overload of isExhibitorBookmarked, not the rowid
     * overload.
     */
    public static void toggleExhibitorBookmark(Context ctx, String exhibitorServerId) {
        if(isExhibitorBookmarked(ctx, exhibitorServerId)) {
            removeExhibitorBookmark(ctx, exhibitorServerId);
        } else {
            bookmarkExhibitor(ctx, exhibitorServerId);
        }
        SyncEngine.userInfoUpdated(ctx);
    }

    /**
     * Converts the rowid to a server id and then checks for a live document tag, where isDeleted
     * is NULL or 0.
     */
    public static boolean isDocumentBookmarked(Context ctx, long documentId) {
        QueryResults serverId = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM premiumDocuments WHERE rowid = ?", new String[] {Long.toString(documentId)});
        serverId.moveToFirst();

        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userPremiumDocTags WHERE documentServerId = ? AND (isDeleted IS NULL or isDeleted = 0)", new String[]{serverId.getString(0)});
        boolean bookmarked = (c.getCount() > 0);
        c.close();
        return bookmarked;
    }

    /**
     * A live row already has isDeleted 0 or NULL, so the update only normalises NULL to 0. With no
     * live row, the insert leaves isDeleted NULL, which isDocumentBookmarked treats as live.
     */
    public static void bookmarkDocument(Context ctx, String serverId) {
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userPremiumDocTags WHERE documentServerId = ? AND (isDeleted = 0 OR isDeleted IS NULL)", new String[] {serverId});
        if(c.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("isDeleted", "0");
            UserDatabase.getDatabase(ctx).update("userPremiumDocTags", values, "rowid = ?", new String[] {c.getString(0)});
        } else {
            ContentValues values = new ContentValues();
            values.put("documentServerId", serverId);
            UserDatabase.getDatabase(ctx).insert("userPremiumDocTags", null, values);
        }
        c.close();
        UserDatabase.logAction(ctx, "Tagged Premium Document", serverId);
    }

    /**
     * userPremiumDocTags has no synced column, so only isDeleted changes here.
     */
    public static void removeDocumentBookmark(Context ctx, String serverId) {
        UserDatabase.getDatabase(ctx).execSQL("UPDATE userPremiumDocTags SET isDeleted = 1 WHERE documentServerId = ?", new String[] {serverId});
        UserDatabase.logAction(ctx, "Untagged Premium Document", serverId);
    }

    /**
     * Flips visited state and then notifies SyncEngine.
     */
    public static void toggleExhibitorVisited(Context ctx, String exhibitorServerId) {
        if(isExhibitorVisited(ctx, exhibitorServerId)) {
            removeExhibitorVisited(ctx, exhibitorServerId);
        } else {
            visitExhibitor(ctx, exhibitorServerId);
        }
        SyncEngine.userInfoUpdated(ctx);
    }

    /**
     * Live means isDeleted is NULL or 0. Any positive count answers true.
     */
    public static boolean isExhibitorBookmarked(Context ctx, String exhibitorServerId) {
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userExhibitorTags WHERE exhibitorServerId = ? AND (isDeleted IS NULL or isDeleted = 0)", new String[]{exhibitorServerId});
        boolean bookmarked = (c.getCount() > 0);
        c.close();
        return bookmarked;
    }

    /**
     * Rows with NULL isDeleted count as not visited. visitExhibitor always writes 0, so its rows
     * are found.
     */
    public static boolean isExhibitorVisited(Context ctx, String exhibitorServerId) {
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userExhibitorVisits WHERE exhibitorServerId = ? AND isDeleted IS NOT NULL AND isDeleted <> 1", new String[] {exhibitorServerId});
        if(c.moveToFirst()) {
            c.close();
            return true;
        } else {
            c.close();
            return false;
        }
    }

    /**
     * Only live rows are matched, so a previously removed exhibitor gets a new row with hasVisited
     * 0 instead of having the deleted row revived.
     */
    static void bookmarkExhibitor(Context ctx, String exhibitorId) {
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userExhibitorTags WHERE exhibitorServerId = ? AND (isDeleted IS NULL or isDeleted = 0)", new String[] {exhibitorId});
        if (c.moveToFirst()) {
            UserDatabase.getDatabase(ctx).execSQL("UPDATE userExhibitorTags SET isDeleted = 0, synced = 0 WHERE rowid = ?", new String[] {c.getString(0)});
        } else {
            UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userExhibitorTags (exhibitorServerId, hasVisited, isDeleted) VALUES (?, ?, ?)", new String[] {exhibitorId, "0", "0"});
        }
        c.close();

        UserDatabase.logAction(ctx, "Tagged Exhibitor", exhibitorId);
    }

    /**
     * Any existing row, deleted or not, is revived and marked unsynced; otherwise a live row is
     * inserted.
     */
    static void visitExhibitor(Context ctx, String exhibitorId) {
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userExhibitorVisits WHERE exhibitorServerId = ?", new String[] {exhibitorId});

        if(c.moveToFirst()) {
            c.close();
            UserDatabase.getDatabase(ctx).execSQL("UPDATE userExhibitorVisits SET isDeleted = 0, synced = 0 WHERE exhibitorServerId = ?", new String[] {exhibitorId});
        } else {
            c.close();
            UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userExhibitorVisits (exhibitorServerId, isDeleted) VALUES (?, ?)", new String[] {exhibitorId, "0"});
        }
        c.close();
        UserDatabase.logAction(ctx, "Visited Exhibitor", exhibitorId);
    }

    public static List<String> getBookmarkedExhibitorIds(Context ctx) {
        List<String> exhibitorBookmarkIds = new ArrayList<>();
        Cursor exhibitorBookmarks = null;
        try {
            // Returns one entry per live row, with NULL isDeleted excluded, so an exhibitor with
            // several live rows appears more than once.
            exhibitorBookmarks = UserDatabase.getDatabase(ctx).rawQuery("SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);

            while(exhibitorBookmarks.moveToNext()) {
                exhibitorBookmarkIds.add(exhibitorBookmarks.getString(0));
            }

        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if(exhibitorBookmarks != null) {
                exhibitorBookmarks.close();
            }
        }
        return exhibitorBookmarkIds;
    }

    /**
     * No Evernote filter: returns linked ids whether or not evernoteRef is set.
     */
    public static ArrayList<String> fetchAllNoteLinkedIds(Context ctx) {
        return fetchAllNoteLinkedIds(ctx, false, false);
    }

    /**
     * Filters on evernoteRef. true keeps notes that have one, and false keeps notes that do not.
     */
    public static ArrayList<String> fetchAllNoteLinkedIds(Context ctx, boolean evernotes) {
        return fetchAllNoteLinkedIds(ctx, evernotes, true);
    }

    /**
     * The clause is appended after the base WHERE. For example, (true, true) gives "... linkedId
     * IS NOT NULL AND evernoteRef IS NOT NULL".
     */
    public static ArrayList<String> fetchAllNoteLinkedIds(Context ctx, boolean evernotes, boolean filterEvernotes) {
        ArrayList<String> linkedIds = new ArrayList<>();
        String evernoteClause = "";
        if(filterEvernotes) {
            evernoteClause = "AND evernoteRef " + (evernotes ? "IS NOT NULL" : "IS NULL");
        }

        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT linkedId, notes, evernoteRef FROM userNotes WHERE linkedId IS NOT NULL " + evernoteClause, null);
        while(c.moveToNext()) {
            // Skips empty strings, which the SQL filter on NULL alone lets through.
            if(c.isNull(0) == false && c.getString(0).length() >= 1) {
                linkedIds.add(c.getString(0));
            }
        }
        c.close();
        return linkedIds;
    }

    /**
     * Keeps the note-linked ids that are exhibitor server ids in the show database, so notes on
     * other kinds of items drop out.
     */
    public static ArrayList<String> getExhibitorsWithNotes(Context ctx, boolean evernotes) {
        ArrayList<String> annotated = new ArrayList<>();
        ArrayList<String> ids = fetchAllNoteLinkedIds(ctx, evernotes);

        int idCount = ids.size();

        String placeholderString = "";
        // Builds one placeholder per id. For three ids the loop produces "?,?,?". With no ids the
        // query is skipped and an empty list is returned.
        for(int i = 0; i < idCount; i++) {
            placeholderString = placeholderString + (placeholderString.length() > 0 ? ",?" : "?");
        }
        if(placeholderString.length() > 0) {
            QueryResults serverId = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM exhibitors WHERE serverId IN (" + placeholderString + ")", ids.toArray(new String[idCount]));
            while (serverId.moveToNext()) {
                annotated.add(serverId.getString(0));
            }
        }

        return annotated;
    }

    /**
     * Logs without an id. The entry gets duration -1 like every untimed entry.
     */
    public static void logAction(Context ctx, String action) {
        logAction(ctx, action, null);
    }

    public static void logAction(Context ctx, String action, String id) {
        logAction(ctx, action, id, null);
    }

    /**
     * Writes one statistics row with the epoch seconds of the call. The null check keeps a failed
     * open from throwing here.
     */
    public static void logAction(Context ctx, String action, String id, String subId) {
        if ((UserDatabase.getDatabase(ctx)) != null) {
            UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userStatistics (date, action, serverId, subId, duration) values (?, ?, ?, ?, -1)", new String[]{Long.toString((new Date()).getTime() / 1000), action, id, subId});
        }
    }

    /**
     * Shorthand that starts a timer without an id.
     */
    static void timeAction(Context ctx, String action) {
        timeAction(ctx, action, null);
    }

    public static void timeAction(Context ctx, String action, String id) {
        timeAction(ctx, action, id, null);
    }

    /**
     * Records the start time under the action name only. Starting the same action again before
     * stopping overwrites the earlier start.
     */
    public static void timeAction(Context ctx, String action, String id, String subId) {
        if(UserDatabase.sTimedActions == null) {
            UserDatabase.sTimedActions = new HashMap<>();
        }

        UserDatabase.sTimedActions.put(action, (new Date()).getTime());
    }

    static void stopTimingAction(Context ctx, String action) {
        stopTimingAction(ctx, action, null);
    }

    public static void stopTimingAction(Context ctx, String action, String id) {
        stopTimingAction(ctx, action, id, null);
    }

    /**
     * Does nothing for a null context or action, or when no timer exists for the action. Otherwise
     * it removes the timer and logs the elapsed seconds. For example, a start at 1,000,000 ms and
     * a stop at 1,002,500 ms store duration 2.5.
     */
    public static void stopTimingAction(Context ctx, String action, String id, String subId) {
        if(ctx == null || action == null) return;

        if(UserDatabase.sTimedActions != null && UserDatabase.sTimedActions.containsKey(action)) {
            long startTime = UserDatabase.sTimedActions.get(action);
            UserDatabase.sTimedActions.remove(action);

            long endTime = (new Date()).getTime();
            double duration = (double)(endTime - startTime) / 1000.0;
            UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userStatistics (date, action, serverId, subId, duration) values (?,?,?,?,?)", new String[]{Long.toString((new Date()).getTime() / 1000), action, id, subId, Double.toString(duration)});
        }
    }

    /**
     * Reads the first row without checking that one exists.
     */
    private static String getScheduleServerId(Context ctx, long id) {
        QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM schedules WHERE rowid = ?", new String[] {Long.toString(id)});
        c.moveToFirst();

        String sid = c.getString(0);
        return sid;
    }

    /**
     * Returns -1 when the session has no stored rating.
     */
    static int getSessionRating(Context ctx, long id) {
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rating FROM userScheduleRatings WHERE scheduleId = ?", new String[] {getScheduleServerId(ctx, id)});
        int rating = -1;
        if(c.moveToFirst()) {
            rating = c.getInt(0);
        }
        c.close();
        return rating;
    }

    /**
     * Delete then insert keeps a single rating row per session. uploaded starts at 0 for the
     * uploader.
     */
    static void rateSession(Context ctx, String sid, int rating, int q1, int q2, int q3, int q4, int q5, String comments) {
        UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userScheduleRatings WHERE scheduleId = ?", new String[] {sid});
        UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userScheduleRatings (date, scheduleId, rating, q1, q2, q3, q4, q5, comments, uploaded) values (?, ?, ?, ?, ?, ?, ?, ?, ?, 0)", new String[] {Long.toString((new Date()).getTime() / 1000), sid, Integer.toString(rating), Integer.toString(q1), Integer.toString(q2), Integer.toString(q3), Integer.toString(q4), Integer.toString(q5), comments});
    }

    /**
     * Closes the cursor in finally, so it is released even when the method returns from inside the
     * try.
     */
    public static boolean queryHasResults(Context ctx, String sql, String[] params) {
        Cursor c = null;
        try {
            c = UserDatabase.getDatabase(ctx).rawQuery(sql, params);
            return c.moveToFirst();
        } finally {
            if(c != null) {
                c.close();
            }
        }
    }

    /**
     * serverId must already be the hashed key form that getRegistrant builds, or lookups will not
     * find the row.
     */
    public static void addRegistrant(Context ctx, String firstName, String lastName, String serverId, String data) {
        ContentValues values = new ContentValues();
        values.put("firstName", firstName);
        values.put("lastName", lastName);
        values.put("serverId", serverId);
        values.put("data", data);

        getDatabase(ctx).insert("registrants", null, values);
    }


    /**
     * The key is the event abbreviation followed by the badge id, hashed with SecurityUtils.md5.
     * For example, abbreviation "abc" and badge "42" hash the string "abc42". Returns null when no
     * row matches.
     */
    public static Registrant getRegistrant(Context ctx, String badgeId) {
        String key = SyncEngine.abbreviation(ctx) + badgeId;
        String hashedKey = SecurityUtils.md5(key);
        Cursor registrant = getDatabase(ctx).rawQuery("SELECT rowId, firstName, lastName, serverId, data FROM registrants WHERE serverId = ?", new String[] { hashedKey });
        if ( registrant.moveToFirst()) {
            Registrant r = new Registrant();
            r.badgeId = badgeId;
            r.rowId = registrant.getLong(0);
            r.firstName = registrant.getString(1);
            r.lastName = registrant.getString(2);
            r.serverId = registrant.getString(3);
            r.data = registrant.getString(4);
            return  r;
        }
        return null;
    }

    /**
     * Always stores the lead as unsynced.
     */
    public static long addLead(Context ctx, Lead l) {
        return addLead(ctx, l.badgeId, l.firstName, l.lastName, l.title, l.company, l.phone, l.date, l.email, 0);
    }

    /**
     * Returns the new row id from insert, or -1 when the insert fails.
     */
    public static long addLead(Context ctx, String badgeId, String firstName, String lastName, String title, String company, String phone, long date, String email, int synced) {
        ContentValues values = new ContentValues();
        values.put("badgeId", badgeId);
        values.put("firstName", firstName);
        values.put("lastName", lastName);
        values.put("title", title);
        values.put("company", company);
        values.put("phone", phone);
        values.put("date", date);
        values.put("email", email);
        values.put("synced", synced);

        return getDatabase(ctx).insert("leads", null, values);
    }

    public static ArrayList<Lead> getPendingLeads(Context ctx) {
        ArrayList<Lead> pendingLeads = new ArrayList<>();
        // Rows with firstName NULL are also excluded, because != against NULL is not true in SQL.
        Cursor c = getDatabase(ctx).rawQuery("SELECT rowid, badgeId, date, firstName, lastName, title, company, phone, email FROM leads WHERE (synced = 0 OR synced is null) AND firstName != 'Pending' ", null);
        while(c.moveToNext()) {
            Lead lead = new Lead();
            lead.rowId = c.getLong(0);
            lead.badgeId = c.getString(1);
            lead.date = c.getLong(2);
            lead.firstName = c.getString(3);
            lead.lastName = c.getString(4);
            lead.title = c.getString(5);
            lead.company = c.getString(6);
            lead.phone = c.getString(7);
            lead.email = c.getString(8);

            pendingLeads.add(lead);
        }
        return pendingLeads;
    }
    /**
     * True when any visit row exists for the abstract.
     */
    public static boolean isAbstractVisited(Context ctx, String abstractServerId) {
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userAbstractVisits WHERE serverId = ?", new String[]{abstractServerId});
        if(c.moveToFirst()) {
            c.close();
            return true;
        } else {
            c.close();
            return false;
        }
    }

    /**
     * Visits have no sync flags: the toggle inserts or hard-deletes and does not notify
     * SyncEngine.
     */
    public static void toggleAbstractVisit(Context ctx, String abstractServerId) {
        if(isAbstractVisited(ctx, abstractServerId)) {
            removeAbstractVisited(ctx, abstractServerId);
        } else {
            addAbstractVisited(ctx, abstractServerId);
        }
    }

    public static void removeAbstractVisited(Context ctx, String abstractServerId) {
        UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userAbstractVisits WHERE serverId = ?", new String[] {abstractServerId});
    }

    /**
     * Stores an empty name when no paper matches, never NULL.
     */
    public static void addAbstractVisited(Context ctx, String abstractServerId) {
        QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM papers WHERE serverId = ?", new String[] {abstractServerId});
        String name = "";
        if(c.moveToFirst()) {
            name = c.getString(0);
        }
        ContentValues cv = new ContentValues();
        cv.put("serverId", abstractServerId);
        cv.put("name", name);
        UserDatabase.getDatabase(ctx).insert("userAbstractVisits", null, cv);
    }

    /**
     * Copies every asset under handouts into the app's external files handouts folder, skipping
     * files that already exist there.
     */
    private static void copyAssets(Context ctx) {
        AssetManager assetManager = ctx.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("handouts");
        } catch (IOException e) {
            e.printStackTrace();
        }
        for(String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open("handouts" + File.separator + filename);
                // mkdir is called for each file; after the first call it finds the folder present
                // and does nothing.
                new File(ctx.getExternalFilesDir(null) + File.separator + "handouts/").mkdir();
                File path = new File(ctx.getExternalFilesDir(null) + File.separator + "handouts", filename);
                if(!path.exists() || !path.isFile()) {
                    out = new FileOutputStream(path);
                    copyFile(in, out);
                    in.close();
                    out.flush();
                    out.close();
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Streams in 1024-byte chunks until read returns -1. Neither stream is closed here.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Copies the bundled handouts and then adds one completed, preloaded userDownloads row per
     * file in the folder. No check for existing rows is made, so each call adds another set.
     */
    public static void cachePreloadedHandouts(Context ctx) {
        copyAssets(ctx);
        File handoutDirectory = new File(ctx.getExternalFilesDir(null) + "/handouts/");

        SQLiteDatabase db = getDatabase(ctx);

        if(handoutDirectory.isDirectory() && handoutDirectory.exists()) {
            for (File f : handoutDirectory.listFiles()) {
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("name", f.getName());
                    cv.put("localPath", f.getAbsolutePath());
                    cv.put("url", f.getAbsolutePath());
                    cv.put("completed", 100);
                    cv.put("preloaded", true);
                    db.insert("userDownloads", null, cv);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Records one location sample with epoch seconds, map coordinates, place server id and
     * accuracy.
     */
    public static void addUserLocation(Context ctx, MapLocation location) {
        ContentValues cv = new ContentValues();
        cv.put("date", new Date().getTime()/1000);
        cv.put("x", location.location.x);
        cv.put("y", location.location.y);
        cv.put("placeServerId", location.place.serverId);
        cv.put("accuracy", location.accuracy);
        getDatabase(ctx).insert("userLocations", null, cv);
    }


    /**
     * Returns the decoded url parameter as a Uri and logs it with the secondary id. Returns null
     * when the parameter is absent or parsing yields no parameters.
     */
    public static Uri logUrl(Context ctx, Uri uri, String secondaryId) {
        HashMap<String, String> params = Utils.getUriParameters(ctx, uri);
        Uri uri1 = null;
        if(params != null && params.containsKey("url")) {
            logAction(ctx, "Launched URL", params.get("url"), secondaryId);
            uri1 = Uri.parse(params.get("url"));
        }

        return uri1;
    }


    public static boolean handoutHasNotes(Context ctx, PDFViewer.Handout handout) {
        return handoutHasNotes(ctx, handout.handoutId, handout.type);
    }

    /**
     * Looks only at the first matching row, so a handout counts as having notes if that row's text
     * is non-empty.
     */
    public static boolean handoutHasNotes(Context ctx, long handoutId, String type) {
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT notes FROM userHandoutNotes WHERE handoutId = ? AND type = ?", new String[] {Long.toString(handoutId), type});
        boolean result = false;
        if(c.moveToFirst() && !c.isNull(0) && c.getString(0).length() > 0) {
            result = true;
        }
        c.close();
        return result;
    }

    public static void saveHandoutNotes(Context ctx, PDFViewer.Handout handout, int page, String notes, String url) {
        saveHandoutNotes(ctx, handout.handoutId, page, handout.type, notes, url, handout.owningId);
    }

    /**
     * Keyed by handoutId, page and type. An existing row is updated when the text is non-empty and
     * deleted when it is empty or null. With no row, an insert runs even for empty text. The
     * update and delete also match url and owningId.
     */
    public static void saveHandoutNotes(Context ctx, long handoutId, int page, String type, String notes, String url, long owningId) {
        ContentValues values = new ContentValues();
        values.put("notes", notes);
        values.put("handoutId", Long.toString(handoutId));
        values.put("type", type);
        values.put("handoutPage", page);
        values.put("synced", 0);
        // SQLite column names are case-insensitive, so owningid lands in owningId.
        values.put("owningid", owningId);
        values.put("url", url);
        values.put("date", new Date().getTime()/1000);

        Cursor existing = UserDatabase.getDatabase(ctx).rawQuery("SELECT notes FROM userHandoutNotes WHERE handoutId = ? AND handoutPage = ? AND type = ?", new String[] {Long.toString(handoutId), Integer.toString(page), type});
        if(existing.moveToFirst()) {
            if(notes != null && notes.length() > 0) {
                UserDatabase.getDatabase(ctx).update("userHandoutNotes", values, "handoutId = ? AND handoutPage = ? AND type = ? AND url = ? AND owningId = ?", new String[]{Long.toString(handoutId), Integer.toString(page), type, url, Long.toString(owningId)});
                logAction(ctx, "Handout Note Saved", url, Integer.toString(page));
            } else {
                UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userHandoutNotes WHERE handoutId = ? AND handoutPage = ? AND type = ? AND url = ? AND owningId = ?", new String[] {Long.toString(handoutId), Integer.toString(page), type, url, Long.toString(owningId)});
                logAction(ctx, "Handout Note Deleted", url, Integer.toString(page));
            }
        } else {
            UserDatabase.getDatabase(ctx).insert("userHandoutNotes", null, values);
            logAction(ctx, "Handout Note Created", url, Integer.toString(page));
        }

        existing.close();

        SyncEngine.userInfoUpdated(ctx);
    }

    public static String getHandoutNoteText(Context ctx, PDFViewer.Handout handout, int page) {
        return getHandoutNoteText(ctx, handout.handoutId, page, handout.type);
    }

    /**
     * Returns null when no row exists or the stored text is NULL.
     */
    public static String getHandoutNoteText(Context ctx, long handoutId, int page, String type) {
        String noteText = null;
        Cursor existing = UserDatabase.getDatabase(ctx).rawQuery("SELECT notes FROM userHandoutNotes WHERE handoutId = ? AND handoutPage = ? AND type = ?", new String[] {Long.toString(handoutId), Integer.toString(page), type});
        if(existing.moveToFirst() && !existing.isNull(existing.getColumnIndex("notes"))) {
            noteText = existing.getString(existing.getColumnIndex("notes"));
        }

        existing.close();
        return noteText;
    }

    /**
     * True if any page of the handout has a live bookmark.
     */
    public static boolean handoutHasPageBookmark(Context ctx, long handoutId, String type) {
        Cursor bookmark = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM userHandoutBookmarks WHERE handoutId = ? AND type = ? AND  (isDeleted IS NULL or isDeleted = 0) LIMIT 1", new String[] {Long.toString(handoutId), type});
        boolean hasBookmark = bookmark.moveToFirst();
        bookmark.close();
        return hasBookmark;
    }

    /**
     * True if any page has a non-NULL note, including an empty string.
     */
    public static boolean handoutHasPageNote(Context ctx, long handoutId, String type) {
        Cursor note = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM userHandoutNotes WHERE handoutId = ? AND type = ? AND  notes IS NOT NULL LIMIT 1", new String[] {Long.toString(handoutId), type});
        boolean hasNote = note.moveToFirst();
        note.close();
        return hasNote;
    }

    /**
     * One entry per note row, so a handout with notes on several pages is listed several times.
     */
    public static List<Long> getHandoutIdsWithNotes(Context ctx, String type) {
        List<Long> handoutIds = new ArrayList<>();
        Cursor handouts = null;
        try {
            handouts = UserDatabase.getDatabase(ctx).rawQuery("SELECT handoutId FROM userHandoutNotes WHERE notes IS NOT NULL AND type = ?", new String[] {type});
            while(handouts.moveToNext()) {
                handoutIds.add(handouts.getLong(0));
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if(handouts != null) {
                handouts.close();
            }
        }

        return handoutIds;
    }

    public static List<PDFViewer.Handout> getHandoutsWithBookmarksOrNotes(Context ctx) {
        return getHandoutsWithBookmarksOrNotes(ctx, getDatabase(ctx));
    }

    /**
     * Bookmarks are read first, so for a handout in both tables its type and owningId come from
     * the bookmark row. Deduplication uses handoutId alone, so two types sharing an id collapse
     * into one entry.
     */
    public static List<PDFViewer.Handout> getHandoutsWithBookmarksOrNotes(Context ctx, SQLiteDatabase userDb) {
        List<PDFViewer.Handout> handouts = new ArrayList<>();
        ArrayList<Long> seenHandoutIds = new ArrayList<>();
        Cursor c = userDb.rawQuery("SELECT handoutId, type, owningId FROM userHandoutBookmarks WHERE isDeleted IS NULL or isDeleted = 0", null);
        while(c.moveToNext()) {
            if(!seenHandoutIds.contains(c.getLong(0))) {
                PDFViewer.Handout h = new PDFViewer.Handout();
                h.handoutId = c.getLong(0);
                h.type = c.getString(1);
                h.owningId = c.getLong(2);
                seenHandoutIds.add(c.getLong(0));
                handouts.add(h);
            }
        }
        c.close();

        c = userDb.rawQuery("SELECT handoutId, type, owningId FROM userHandoutNotes WHERE notes IS NOT NULL", null);
        while (c.moveToNext()) {
            if(!seenHandoutIds.contains(c.getLong(0))) {
                PDFViewer.Handout h = new PDFViewer.Handout();
                h.handoutId = c.getLong(0);
                h.type = c.getString(1);
                h.owningId = c.getLong(2);
                seenHandoutIds.add(c.getLong(0));
                handouts.add(h);
            }
        }
        c.close();

        return handouts;
    }

    public static ArrayList<PDFViewer.HandoutPage> getHandoutPages(Context ctx, PDFViewer.Handout mHandout) {
        return getHandoutPages(ctx, mHandout, getDatabase(ctx));
    }

    /**
     * Merges bookmarks and non-empty notes into one page list ordered by page number. For example,
     * bookmarks on pages 2 and 5 with notes on 5 and 7 give page 2 bookmarked, page 5 with note
     * and bookmarked, and page 7 with note only.
     */
    public static ArrayList<PDFViewer.HandoutPage> getHandoutPages(Context ctx, PDFViewer.Handout mHandout, SQLiteDatabase userDb) {
        String[] args = new String[] {Long.toString(mHandout.handoutId), mHandout.type};
        Cursor bookmarkedPages = userDb.rawQuery("SELECT page, url FROM  userHandoutBookmarks WHERE handoutId = ? AND type = ? AND (isDeleted IS NULL or isDeleted = 0) ORDER BY page ASC", args);
        HashMap<Integer, PDFViewer.HandoutPage> bookmarkedMap = new HashMap<>();
        HashMap<Integer, PDFViewer.HandoutPage> notesMap = new HashMap<>();
        int pageCount = 0;
        while(bookmarkedPages.moveToNext()) {
            PDFViewer.HandoutPage hp = new PDFViewer.HandoutPage();
            int pageNo = bookmarkedPages.getInt(0);
            hp.pageNumber = pageNo;
            hp.bookmarked = true;
            hp.url = bookmarkedPages.getString(1);
            bookmarkedMap.put(pageNo, hp);
            pageCount = Math.max(pageCount, pageNo);
        }

        Cursor notes = userDb.rawQuery("SELECT notes, handoutPage, url FROM userHandoutNotes WHERE handoutId = ? and type = ?", args);
        while(notes.moveToNext()) {
            if(!notes.isNull(0) && notes.getString(0).length() > 0) {
                PDFViewer.HandoutPage hp = new PDFViewer.HandoutPage();

                int pageNo = notes.getInt(1);
                hp.noteText = notes.getString(0);
                hp.pageNumber = pageNo;
                hp.url = notes.getString(2);
                notesMap.put(pageNo, hp);
                pageCount = Math.max(pageCount, pageNo);
            }
        }

        ArrayList<PDFViewer.HandoutPage> handoutPages = new ArrayList<>();
        // Walks from 0 to the highest page seen. Negative page numbers are never reached, and
        // pages with neither entry are skipped.
        for(int i = 0; i < pageCount+1; i++) {
            boolean bookmarked = false;
            PDFViewer.HandoutPage hp = null;
            if(bookmarkedMap.containsKey(i)) {
                bookmarked = true;
                hp =  bookmarkedMap.get(i);
            }
            if(notesMap.containsKey(i)) {
                // The note entry wins for a page that has both, taking the bookmark flag but its
                // own url.
                hp = notesMap.get(i);
                hp.bookmarked = bookmarked;
            }
            if(hp != null) {
                handoutPages.add(hp);
            }
        }
        return handoutPages;
    }

    public static String getHandoutName(Context ctx, long handoutId, String type) {
        return getHandoutName(ctx, handoutId, type, FMDatabase.getDatabase(ctx));
    }

    /**
     * The type is concatenated into the table name. "product" reads title from productHandouts,
     * "document" reads name from documents, and any other type t reads name from tHandouts.
     * Returns null when no row matches.
     */
    public static String getHandoutName(Context ctx, long handoutId, String type, ShowDatabase showDb) {
        String name = null;
        if(type.equals("product")) {
            QueryResults handoutCursor = showDb.rawQuery("SELECT title  FROM " + type + "Handouts WHERE rowId = ?", new String[]{Long.toString(handoutId)});
            if(handoutCursor.moveToFirst()) {
                name = handoutCursor.getString(handoutCursor.getColumnIndex("title"));
            }
        } else if(type.equals("document")) {
            QueryResults handoutCursor = showDb.rawQuery("SELECT name FROM documents WHERE rowId = ?", new String[] {Long.toString(handoutId)});
            if(handoutCursor.moveToFirst()) {
                name = handoutCursor.getString(handoutCursor.getColumnIndex("name"));
            }
        } else {
            QueryResults handoutCursor = showDb.rawQuery("SELECT name FROM " + type + "Handouts WHERE rowId = ?", new String[] {Long.toString(handoutId)});
            if(handoutCursor.moveToFirst()) {
                name = handoutCursor.getString(handoutCursor.getColumnIndex("name"));
            }
        }
        return name;
    }

    public static boolean isHandoutPageBookmarked(Context ctx, PDFViewer.Handout handout, int pageNo) {
        return isHandoutPageBookmarked(ctx, handout.handoutId, pageNo, handout.type);
    }

    /**
     * Live means isDeleted is NULL or 0 for that exact page and type.
     */
    public static boolean isHandoutPageBookmarked(Context ctx, long handoutId, int pageNo, String type) {
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userHandoutBookmarks WHERE handoutId = ? AND page = ? AND type = ? AND (isDeleted IS NULL or isDeleted = 0)", new String[] {Long.toString(handoutId), Integer.toString(pageNo), type});
        boolean bookmarked = c.getCount() > 0;
        c.close();
        return bookmarked;
    }

    public static void toggleHandoutPageBookmark(Context ctx, PDFViewer.Handout handout, int page) {
        // The url comes from handout.handoutPages at index page, so that list must be indexed by
        // page number.
        toggleHandoutPageBookmark(ctx, handout.handoutId, page, handout.type, handout.handoutPages.get(page).url, handout.owningId);
    }

    public static void toggleHandoutPageBookmark(Context ctx, long handoutId, int page, String type, String url, long owningId) {
        if(isHandoutPageBookmarked(ctx, handoutId, page, type)) {
            removeHandoutPageBookmark(ctx, handoutId, page, type);
        } else {
            bookmarkHandoutPage(ctx, handoutId, page, type, url, owningId);
        }
    }

    /**
     * Soft-deletes and marks unsynced; the row stays for bookmarkHandoutPage to revive.
     */
    static void removeHandoutPageBookmark(Context ctx, long handoutId, int page, String type) {
        UserDatabase.getDatabase(ctx).execSQL("UPDATE userHandoutBookmarks SET isDeleted = 1, synced = 0 WHERE handoutId = ? AND page = ? AND type = ?", new String[] {Long.toString(handoutId), Integer.toString(page), type});
    }

    /**
     * Any existing row, deleted or not, is revived with the new url and owningId. A fresh row
     * leaves isDeleted and synced NULL, which the live checks accept.
     */
    public static void bookmarkHandoutPage(Context ctx, long handoutId, int page, String type, String url, long owningId) {
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userHandoutBookmarks WHERE handoutId = ? AND page = ? and type = ?", new String[] {Long.toString(handoutId), Integer.toString(page), type});
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("owningid", owningId);
        if (c.moveToFirst()) {
            values.put("isDeleted", "0");
            values.put("synced", "0");
            UserDatabase.getDatabase(ctx).update("userHandoutBookmarks", values, "handoutId = ? AND page = ? AND type = ?", new String[] {Long.toString(handoutId), Integer.toString(page), type});
        } else {
            values.put("handoutId", handoutId);
            values.put("page", page);
            values.put("type", type);
            UserDatabase.getDatabase(ctx).insert("userHandoutBookmarks", null, values);
        }

    }

    /**
     * Requires isDeleted to equal 0. Both write paths in bookmarkProduct set 0, so their rows
     * qualify.
     */
    public static boolean isProductBookmarked(Context ctx, String serverId) {
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM userProductBookmarks WHERE serverId = ? AND isDeleted = 0", new String[]{serverId});
        boolean bookmarked = c.getCount() > 0;
        c.close();
        return bookmarked;
    }

    /**
     * Revives or inserts with isDeleted and synced set to 0, then logs.
     */
    public static void bookmarkProduct(Context ctx, String serverId) {
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM userProductBookmarks WHERE serverId = ?", new String[] {serverId});
        ContentValues values = new ContentValues();
        values.put("isDeleted", "0");
        values.put("synced", "0");

        if(c.moveToFirst()) {
            UserDatabase.getDatabase(ctx).update("userProductBookmarks", values, "serverId = ?", new String[] {serverId});
        } else {
            values.put("serverId", serverId);
            UserDatabase.getDatabase(ctx).insert("userProductBookmarks", null, values);
        }
        c.close();
        UserDatabase.logAction(ctx, "Add Product Bookmark", serverId);
    }

    /**
     * Updates only existing rows; unbookmarking a product with no row changes nothing but is still
     * logged.
     */
    public static void unBookmarkProduct(Context ctx, String serverId) {
        ContentValues values = new ContentValues();
        values.put("isDeleted", "1");
        values.put("synced", "0");
        UserDatabase.getDatabase(ctx).update("userProductBookmarks", values, "serverId = ?", new String[] {serverId});
        UserDatabase.logAction(ctx, "Remove Product Bookmark", serverId);
    }

    public static void toggleProductBookmark(Context ctx, String serverId) {
        if(isProductBookmarked(ctx, serverId)) {
            unBookmarkProduct(ctx, serverId);
        } else {
            bookmarkProduct(ctx, serverId);
        }
        SyncEngine.userInfoUpdated(ctx);
    }

    /**
     * Rows with NULL isDeleted are excluded. Exceptions yield whatever was collected so far.
     */
    public static List<String> getBookmarkedProductIds(Context ctx) {
        List<String> productBookmarkIds = new ArrayList<>();
        Cursor productBookmarks = null;
        try {
            productBookmarks = UserDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM userProductBookmarks WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);

            while(productBookmarks.moveToNext()) {
                productBookmarkIds.add(productBookmarks.getString(0));
            }

        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if(productBookmarks != null) {
                productBookmarks.close();
            }
        }
        return productBookmarkIds;
    }

    /**
     * Unlike getBookmarkedProductIds, this one counts NULL isDeleted as live, and grouping lists
     * each id once.
     */
    public static ArrayList<String> getBookmarkedProducts(Context ctx) {
        ArrayList<String> bookmarked = new ArrayList<>();
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT count(rowid), serverId FROM userProductBookmarks WHERE isDeleted IS NULL or isDeleted = 0 GROUP BY serverId", null);
        while(c.moveToNext()) {
            if(c.getLong(0) > 0) {
                bookmarked.add(c.getString(1));
            }
        }
        c.close();
        return bookmarked;
    }

    /**
     * Uses the MSA upgrade path only when the app is in MSA upgrade and this abbreviation takes
     * part in it.
     */
    public static SQLiteDatabase getShowDatabase(Context ctx, String abbreviation) {
        boolean isMsaUpgrade = ShellUtils.isMSAUpgrade(ctx) && ShellUtils.isAbbrMSAUpgrade(ctx, abbreviation);
        return getShowDatabase(ctx, abbreviation, isMsaUpgrade);
    }

    /**
     * Opens the user file for another event with forceLoad, running the full create and migrate
     * pass. It then clears the static handle and abbreviation so the next getDatabase call reopens
     * the current event's file. The caller owns the returned handle.
     */
    public static SQLiteDatabase getShowDatabase(Context ctx, String abbreviation, boolean isMsaUpgrade) {
        File path;
        if(isMsaUpgrade) {
            path = ctx.getDatabasePath("user.sqlite3");
        } else {
            path = ShellUtils.getDatabasePath(ctx, "user.sqlite3", abbreviation);
        }
        SQLiteDatabase db = getDatabase(ctx, path, true);
        UserDatabase.database = null;
        dbAbbr = null;
        return db;
    }

    /**
     * Queues a social post. An optional image is downscaled, rotated, base64-encoded and stored
     * with the text, with syncing set to 0. Failures are printed and reported silently, so nothing
     * is thrown to the caller.
     */
    public static void addUserGlobalActivityPost(Context ctx, String message, Uri image) {
        Date now = new Date();
        String timestamp = Long.toString(now.getTime()/1000);
        try {
            String imageData = null;
            if (image != null) {
                System.gc();

                BitmapFactory.Options options = new BitmapFactory.Options();
                BitmapFactory.Options options1;
                InputStream is = null;
                int MAX_SIZE = 500;
                int scale = 1;

                try {
                    // The first pass decodes only the image size; the stream is opened again for
                    // the real decode because the first read consumes it.
                    options.inJustDecodeBounds = true;
                    is = ctx.getContentResolver().openInputStream(image);
                    BitmapFactory.decodeStream(is, null, options);

                    if (options.outHeight > MAX_SIZE || options.outWidth > MAX_SIZE) {
                        // Picks the smallest power of two that brings the larger side to 500 or
                        // less. For 2000x1500: 500/2000 is 0.25, log(0.25)/log(0.5) is 2, so the
                        // scale is 4, giving 500x375. For a 1200 side, the ratio gives 1.26,
                        // rounded up to 2, so the scale is 4 and the side becomes 300.
                        scale = (int) Math.pow(2, (int) Math.ceil(Math.log(MAX_SIZE / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
                    }

                    options1 = new BitmapFactory.Options();
                    if (scale > 1) {
                        options1.inSampleSize = scale;
                    }
                    options1.inJustDecodeBounds = false;
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }

                try {
                    is = ctx.getContentResolver().openInputStream(image);
                    Bitmap bitmap = BitmapFactory.decodeStream(is, null, options1);
                    try {
                        // Rotation failures, including OutOfMemoryError, keep the unrotated
                        // bitmap.
                        Bitmap rotatedProfilePicture = Utils.autoRotateBitmap(ctx, bitmap, image);
                        if (rotatedProfilePicture != null) {
                            bitmap = rotatedProfilePicture;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }

                    if (bitmap != null) {
                        // The bitmap is recycled right after encoding to free its memory early.
                        imageData = Utils.base64EncodeBitmap(bitmap);
                        bitmap.recycle();
                    }
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
            }

            ContentValues values = new ContentValues();

            if (message != null) {
                values.put("message", message);
            } else {
                values.putNull("message");
            }

            if (imageData != null) {
                values.put("imageData", imageData);

            } else {
                values.putNull("imageData");
            }

            // Epoch seconds as a string, matching the comment table.
            values.put("date", timestamp);
            values.put("syncing", 0);
            UserDatabase.getDatabase(ctx).insert("userGlobalActivityPosts", null, values);

        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }
    }

    /**
     * Queues a comment on an activity with the current epoch seconds and syncing set to 0. Null
     * ids or messages are stored as NULL, not skipped.
     */
    public static void gafPostAddComment(Context ctx, String ga_id, String message) {
        try {
            ContentValues values = new ContentValues();
            if (ga_id != null) {
                values.put("ga_id", ga_id);
            } else {
                values.putNull("ga_id");
            }
            if (message != null) {
                values.put("message", message);
            } else {
                values.putNull("message");
            }
            Date now = new Date();
            String timestamp = Long.toString(now.getTime() / 1000);
            values.put("date", timestamp);
            values.put("syncing", 0);

            UserDatabase.getDatabase(ctx).insert("userGlobalActivityComments", null, values);

        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }
    }


    /**
     * A null or empty id is ignored. The inserted row leaves syncing NULL, unlike the other queued
     * tables, which set 0.
     */
    public static void gafPostFlagPost(Context ctx, String cm_id) {
        try {
            if(cm_id == null || cm_id.isEmpty()) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put("cm_id", cm_id);
            UserDatabase.getDatabase(ctx).insert("globalActivityMessageFlags", null, values);
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }
    }

    /**
     * Queues a like row with the given action for the activity and syncing set to 0. Nulls are
     * stored as NULL.
     */
    public static void gafPostAddLike(Context ctx, String ga_id, String action) {
        try {
            ContentValues values = new ContentValues();
            if (ga_id != null) {
                values.put("ga_id", ga_id);
            } else {
                values.putNull("ga_id");
            }
            if (action != null) {
                values.put("action", action);
            } else {
                values.putNull("action");
            }
            values.put("syncing", 0);
            UserDatabase.getDatabase(ctx).insert("globalActivityLikes", null, values);
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }
    }
}
