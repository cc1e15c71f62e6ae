package com.talnora.android.followme;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Handles the push intents: a REGISTRATION result (from GCMRegistrar) stores the registration id
 * (registrar and prefs "GCM" id); a message (from GCMIntentService.Receiver) tells the delegate,
 * the dashboard while it is resumed, which fetches the update; without a delegate it marks
 * updateAvailable, which the dashboard handles when it resumes.
 */
public class GCMIntentService extends IntentService {

	public interface Delegate {
		void pushMsgReceived();
	}

	public static boolean updateAvailable = false;
	private static Delegate delegate;

	public GCMIntentService() {
		super("GCMIntentService");
	}

	public static void setDelegate(Delegate d) {
		delegate = d;
	}

	public static void removeDelegate() {
		delegate = null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			// A REGISTRATION result without an id is dropped, and any stored id stays.
			if (regId != null) {
				onRegistered(this, regId);
			}
		} else if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(action)) {
			onMessage(this, intent);
		}
	}

	protected void onRegistered(Context context, String regId) {
		// Stored twice: in the registrar's prefs, which isRegistered reads, and in the "GCM" prefs
		// under "id".
		GCMRegistrar.setRegistrationId(context, regId);
		SharedPreferences gcmPrefs = ShellUtils.getSharedPreferences(context, "GCM", Context.MODE_PRIVATE);
		gcmPrefs.edit().putString("id", regId).commit();
	}

	protected void onMessage(Context context, Intent intent) {
		// Posted to the main thread, so the delegate check and its callback run there rather than
		// on the worker.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (delegate != null) {
					delegate.pushMsgReceived();
				} else {
					// With no delegate, the flag waits for the dashboard to resume.
					updateAvailable = true;
				}
			}
		});
	}

	/**
	 * The receiver of GCM's broadcasts (the manifest's c2dm RECEIVE and REGISTRATION filter), in
	 * place of gcm.jar's GCMBroadcastReceiver; it hands each one to GCMIntentService.
	 */
	public static class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The copy keeps the action and extras and only redirects the intent to the service.
			Intent service = new Intent(intent);
			service.setClass(context, GCMIntentService.class);
			context.startService(service);
		}
	}
}
