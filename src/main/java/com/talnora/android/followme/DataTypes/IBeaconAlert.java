/*
 * Models a beacon-triggered alert and decides whether a beacon sighting should raise it. A
 * sighting enters through triggerAlert: treasure-hunt goal alerts go to triggerTreasureHuntGoal,
 * and every other type goes through the two-argument overload, which ends in pushNotification.
 * Goals without a survey also end in pushNotification, while goals with a survey are handed to
 * TreasureHuntFragment instead. Whether an alert may fire depends on its start/end window, the
 * user's profile filter, and a minimum gap in minutes since the newest triggeredBeaconAlerts row
 * for this serverId. Each firing first records a trigger through IBeaconManger and keeps the
 * returned date, which later identifies the firing in the notification intent and in markAsRead.
 */
package com.talnora.android.followme.DataTypes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;

import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.IBeaconLauncher;
import com.talnora.android.followme.IBeaconManger;
import com.talnora.android.followme.MyProfileFragment;
import com.talnora.android.followme.ScreenRendererActivity;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TreasureHuntFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils;
import com.talnora.android.followme.agsconclave.R;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.Date;

import org.altbeacon.beacon.Region;
import org.json.JSONArray;

public class IBeaconAlert extends Alert {

    private static final String GROUP_KEY_BEACONS = "group_key_beacons";

    public long version;
    public String rev;
    public String externalId;
    public String extendedAttributes;
    /**
     * Both bounds are exclusive in isActiveAlert, and a null bound leaves that side of the window
     * open.
     */
    public Date startTime;
    public Date endTime;
    public String triggerDistance;
    public String beaconServerId;
    public String actionUrl;
    public String exhibitorId;
    /**
     * Goal code; it is lowercased before hashing and before matching completedGoals rows, so
     * matching ignores case.
     */
    public String code;
    /**
     * The value "treasureHuntGoal" sends sightings down the treasure-hunt path; any other value
     * raises a plain notification.
     */
    public String type;
    public String groupName;
    public int minutesLong;
    public String subject;
    /**
     * Minimum minutes between firings, compared in canRepeat against the newest
     * triggeredBeaconAlerts row; 0 means no limit.
     */
    public int repeatDuration;
    /**
     * Profile filter rules passed to MyProfileFragment.passesFilter; null or empty lets every user
     * pass.
     */
    public JSONArray filterList;

    public boolean deleted;

    @Override
    public void markAsRead(Context ctx) {

        // Matches on serverId plus the trigger time in milliseconds, so only the firing this
        // object came from is marked, not every firing of the same alert.
        Cursor findCheck = UserDatabase.getDatabase(ctx).rawQuery(
                "SELECT rowId FROM triggeredBeaconAlerts WHERE serverId = ? AND triggerDate = ?",
                new String[]{serverId, Long.toString(date.getTime())});

        if (findCheck.moveToFirst()) {
            UserDatabase.getDatabase(ctx).execSQL(
                    "UPDATE triggeredBeaconAlerts SET read = 1 WHERE serverId = ? AND triggerDate = ?",
                    new String[]{serverId, Long.toString(date.getTime())});
        }
        findCheck.close();

        // Runs whether or not a row was updated.
        SyncEngine.userInfoUpdated(ctx);
    }

    @Override
    public int compareTo(FMUserData datum) {
        // Arguments are reversed so later dates sort first: an alert from 10:05 compared with one
        // from 10:00 returns a negative value.
        return datum.date.compareTo(date);
    }
    
    public IBeacon getBeacon(Context ctx) {
        return IBeaconManger.getBeacon(ctx, beaconServerId);
    }

    public void triggerAlert(Context ctx, Region region) {
        triggerAlert(ctx, region, false);
    }

    public void triggerAlert(Context ctx, Region region, boolean testNotification) {
        // Goal alerts still need the active window and the repeat gap but skip the profile filter
        // (bypass is true); a test notification skips every check.
        if ("treasureHuntGoal".equals(type)) {
            if (canBeTriggered(ctx, true) || testNotification) {
                triggerTreasureHuntGoal(ctx, region);
            }
        }
        else {
            // The region is dropped here; only the goal path needs it for the survey handoff.
            triggerAlert(ctx, testNotification);
        }
    }

    public void triggerAlert(Context ctx, boolean testNotification) {
        if (testNotification) {
            // The trigger is recorded before the notification is built because pushNotification
            // reads date for its intent extras.
            date = IBeaconManger.triggerBeaconAlert(ctx, serverId);
            pushNotification(ctx);
        } else if (canBeTriggered(ctx, false)) {
            date = IBeaconManger.triggerBeaconAlert(ctx, serverId);
            pushNotification(ctx);
        }
    }

    public boolean canBeTriggered(Context ctx, boolean bypassUserFilter) {
        return isActiveAlert() && canRepeat(ctx, bypassUserFilter);
    }

    public boolean isActiveAlert() {
        Date now = new Date();
        // Example: with startTime 9:00 and endTime null, now 10:00 is active; now exactly 9:00 is
        // not, because the comparisons are strict.
        return (
                (startTime != null && endTime != null && (now.getTime() > startTime.getTime() && now.getTime() < endTime.getTime())) ||
                        (startTime != null && endTime == null && now.getTime() > startTime.getTime()) ||
                        (endTime != null && startTime == null && now.getTime() < endTime.getTime()) ||
                        (startTime == null && endTime == null)
        );
    }

    /**
     * The filter is checked first; after it, a repeatDuration of 0 returns true, so an alert with
     * no repeat interval fires every time.
     */
    private boolean canRepeat(Context ctx, boolean bypassFilter) {
        if (!bypassFilter && filterList != null && filterList.length() > 0) {
            if (!MyProfileFragment.passesFilter(ctx, filterList)) {
                return false;
            }
        }

        if (repeatDuration == 0) {
            return true;
        }

        // Stays true when no earlier trigger exists or when the query throws, so both cases allow
        // firing.
        boolean ret = true;

        Cursor check = null;
        try {
            Date now = new Date();
            check = UserDatabase.getDatabase(ctx).rawQuery(
                "SELECT triggerDate FROM triggeredBeaconAlerts WHERE serverId = ? ORDER BY triggerDate DESC",
                new String[]{serverId});
            if (check.moveToFirst()) {
                Date last = new Date(check.getLong(0));

                long msDiff = now.getTime() - last.getTime();
                // A repeatDuration of 5 means 300,000 ms: a last trigger 4 minutes ago gives
                // false, and one 6 minutes ago gives true. The long cast keeps the multiplication
                // out of int range limits.
                if (msDiff > (long) repeatDuration *60L*1000L) {
                    ret = true;
                }
                else {
                    ret = false;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();

            FMApplication.handleSilentException(ex);
        }
        finally {
            if (check != null) {
                check.close();
            }
        }

        return ret;
    }

    private void triggerTreasureHuntGoal(Context ctx, Region region) {

        QueryResults hunts = null;
        Cursor completedGoal = null;

        try {
            hunts = FMDatabase.getDatabase(ctx).rawQuery(
                    "SELECT serverId, surveyServerId, rowid, name FROM treasureHunts", null);

            ArrayList<String> huntSurveys = new ArrayList<String>();
            ArrayList<String> huntGoals = new ArrayList<String>();
            long surveyGoalId = 0;
            String surveyGoalName = null;
            while (hunts.moveToNext()) {
                // The hash input joins the hunt's serverId, a fixed string and the lowercased
                // code, so the same code yields a different hash in each hunt.
                String codeKey = hunts.getString(0) + "p6ag9SEqaDRerECrastudRuyachuTa9H" + code.toLowerCase();
                String codeHash = Utils.computeSHA1(codeKey);

                QueryResults goal = FMDatabase.getDatabase(ctx).rawQuery(
                        "SELECT rowid, treasureHuntId, surveyServerId, exhibitorId, name FROM treasureHuntGoals WHERE codeHash = ?",
                        new String[]{codeHash});

                // If this hunt already has a completedGoals row for the code, nothing is done for
                // this hunt.
                completedGoal = UserDatabase.getDatabase(ctx).rawQuery(
                        "SELECT rowid FROM completedGoals WHERE huntId = ? AND goalCode = ?",
                        new String[] { hunts.getString(0), code.toLowerCase() });

                if (completedGoal.moveToFirst()) {
                    completedGoal.close();
                }
                else {

                    if (goal.moveToNext()) {

                        UserDatabase.logAction(ctx, "iBeacon Alert Triggered", serverId);

                        // A goal with a non-empty survey id (column 2) is not completed here; it
                        // is queued for the survey handoff after the loop.
                        if (!goal.isNull(2) && !"".equals(goal.getString(2))) {

                            QueryResults allGoals = FMDatabase.getDatabase(ctx).rawQuery(
                                    "SELECT rowid FROM treasureHuntGoals WHERE treasureHuntId = ?",
                                    new String[] { Long.toString(goal.getLong(1)) });

                            Cursor completed = UserDatabase.getDatabase(ctx).rawQuery(
                                    "SELECT rowid FROM completedGoals WHERE huntId = ?",
                                    new String[]{hunts.getString(0)});

                            allGoals.moveToFirst();
                            completed.moveToFirst();

                            // The goal is queued only while this hunt's completed count does not
                            // exceed its goal count.
                            if (completed.getCount() <= allGoals.getCount()) {
                                huntGoals.add(hunts.getString(0));
                                huntSurveys.add(goal.getString(2));
                                surveyGoalId = goal.getLong(0);
                                surveyGoalName = goal.getString(4);
                            }
                        } else {
                            // Goals without a survey complete at once and raise a notification
                            // that reuses this alert's title, with a rewritten description and
                            // actionUrl.
                            TreasureHuntFragment.completeGoal(ctx, goal.getLong(0), hunts.getString(0), code.toLowerCase());

                            // Hijack this instance of IBeaconAlert to trigger the push notification
                            date = IBeaconManger.triggerBeaconAlert(ctx, serverId);

                            description = SyncEngine.localizeString(ctx, "treasureHuntBeaconSuccessMessage", "%@ - Completed %@");
                            // In the localized template the first %@ takes the hunt name and the
                            // second the goal name: hunt Expo and goal Booth 4 give "Expo -
                            // Completed Booth 4".
                            description = description.replaceFirst("%@", hunts.getString(3));
                            description = description.replaceFirst("%@", goal.getString(4));

                            // Users without a filled-out profile get the huntWithNoProfile link;
                            // both links carry the hunt serverId and the goal rowid.
                            if (MyProfileFragment.profileFilledOut(ctx)) {
                                actionUrl = SyncEngine.urlscheme(ctx) + "://hunt?hunt=" + hunts.getString(0) + "&openToGoal=" + goal.getString(0);
                            }
                            else {
                                actionUrl = SyncEngine.urlscheme(ctx) + "://huntWithNoProfile?hunt=" + hunts.getString(0) + "&openToGoal=" + goal.getString(0);
                            }

                            pushNotification(ctx);
                        }
                    }
                }

            }

            // Called once after all hunts, with the last goal whose survey was collected.
            if (huntSurveys.size() > 0) {
                TreasureHuntFragment.handleBeaconGoalSurvey(ctx, region, huntSurveys, huntGoals, surveyGoalId, surveyGoalName, code.toLowerCase());
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Any failure leaves the loop, so later hunts are not processed, and the exception is
            // reported to Rollbar.
            Rollbar.reportException(ex);
        }
        finally {
            if (completedGoal != null && !completedGoal.isClosed()) {
                completedGoal.close();
            }
        }
   }
    
    private void pushNotification(Context ctx) {

        // Adds the current time in ms to rowId and truncates the sum to int, giving an id that
        // changes from call to call. The id serves as both the PendingIntent request code and the
        // notification id, so notifications do not replace one another's intents.
        int notificationId = (int)(rowId+(new Date().getTime()));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
            .setContentTitle(title)
            .setContentText(description)
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.icon);

        Intent notificationIntent;
        // A stored string "null" counts as no URL; then the alert opens in ScreenRendererActivity
        // by its serverId_triggerMs key.
        if (actionUrl != null && !actionUrl.equals("null")) {
            notificationIntent = new Intent(ctx, IBeaconLauncher.class);
            notificationIntent.putExtra("url", actionUrl);
            notificationIntent.putExtra("id", serverId + "_" + date.getTime());
        } else {
            notificationIntent = new Intent(ctx, ScreenRendererActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra("alerturl", SyncEngine.urlscheme(ctx) + "://alert?alert=" + serverId + "_" + date.getTime() + "&type="+"beaconAlert&fromNotification=true");
        }


        Notification n = builder.build();

        // FLAG_ONE_SHOT lets this intent be sent only once.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, notificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        // The intent is set on the built Notification directly rather than through the builder.
        n.contentIntent = contentIntent;

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificationId, n);
    }
}
