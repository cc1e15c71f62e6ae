/*
 * Posts a system notification for the newest alert that SyncEngine reports, showing its title and
 * description. Tapping it opens the launch screen with a force_sync flag. If there is no newest
 * alert, nothing is posted.
 */
package com.talnora.android.followme;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.talnora.android.followme.agsconclave.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertService extends IntentService {

    public AlertService() {
        super("Follow Me Alerter");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        
        JSONObject newest = SyncEngine.getNewestAlert(this);
        if (newest != null) {
            try {
                // The shown timestamp is set five seconds after the current time.
                Notification not = new Notification(R.drawable.icon, 
                        "New Alert from " + getString(com.kbeanie.imagechooser.R.string.app_name), 
                        System.currentTimeMillis() + (1000*5));
                NotificationManager noteManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                Intent i = new Intent(this, LaunchScreen.class);
                i.putExtra("force_sync", true);
                not.extras.putString(Notification.EXTRA_TITLE, newest.getString("title"));
                not.extras.putString(Notification.EXTRA_TEXT, newest.getString("description"));
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent that uses request code
                // 0.
                not.contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
                not.defaults = Notification.DEFAULT_ALL;
                not.flags = not.FLAG_AUTO_CANCEL;

                // The fixed id 0 makes each newer alert replace the previous notification instead
                // of stacking. A missing title or description throws JSONException, which is
                // swallowed, so no notification is posted.
                noteManager.notify(0, not);
            } catch (JSONException e) {}
        }
    }

}
