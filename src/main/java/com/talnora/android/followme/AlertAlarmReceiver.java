package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the repeating alert alarm that BootReceiver installs and runs AlertService, which
 * notifies the newest alert.
 */
public class AlertAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the service is started. The alarm intent and its extras are not passed on.
		context.startService(new Intent(context, AlertService.class));
	}
}
