/*
 * Schedules a repeating wake-up alarm that fires AlertAlarmReceiver whenever a broadcast arrives,
 * and starts GeofenceService after a device boot. A static flag limits installAlarm to one
 * scheduling per process.
 */
package com.talnora.android.followme;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    public static final String BB10_BOOT_COMPLETED = "com.talnora.android.followme.BB10_BOOT_COMPLETED";
    static boolean installed = false;

    //
    // minimum update frequency
    private long bestCheckTime (Context context) {
    	// start with 60 minutes
    	long checkTime = AlarmManager.INTERVAL_HOUR;

        try {
            java.util.Date start = FMDatabase.getShowStartDate(context);
            java.util.Date end = FMDatabase.getShowEndDate(context);

            if ((new java.util.Date()).getTime() > start.getTime() &&
                    (new java.util.Date()).getTime() < end.getTime()) {
                // we are during the conference, check every ten minutes
                checkTime = 600000L;
            }
        } catch (Exception e) {
        }
        return checkTime;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
        BootReceiver.installAlarm (context);
        // The alarm is installed for every broadcast; the geofence service starts only for the
        // platform boot action or the custom BB10 one.
        if (BB10_BOOT_COMPLETED.equals(intent.getAction()) || Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            BootReceiver.startGeofenceService(context);
        }
	}

    public static void installAlarm(Context context) {
        if (!installed) {
            AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AlertAlarmReceiver.class);
            // Cancelling first clears any alarm already set with an equal PendingIntent before the
            // new schedule is set.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

            // Thirty minutes serves as both the first delay and the repeat interval; RTC_WAKEUP
            // wakes the device.
            long checkTime = 1 * AlarmManager.INTERVAL_HALF_HOUR;

            installed = true;
            alarmMgr.cancel(pendingIntent);
            alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + checkTime, checkTime, pendingIntent);
        }
    }

    public static void startGeofenceService(Context context) {
        // The start is skipped while the service's own flag reports it running.
        if (!GeofenceService.serviceRunning) {
            context.startService(new Intent(context, GeofenceService.class));
        }
    }
}
