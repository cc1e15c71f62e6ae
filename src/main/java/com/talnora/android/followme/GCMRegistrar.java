package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * STAND-IN for Google's GCM client registrar (the old gcm.jar GCMRegistrar API), because Google's
 * push service cannot be reached. register() does not contact Google: it makes a local
 * registration id and hands it to GCMIntentService as the REGISTRATION result that GCM would
 * send; the service stores it. Push messages reach the app as c2dm RECEIVE broadcasts to
 * GCMIntentService.Receiver.
 */
public final class GCMRegistrar {
	public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_SENDER_IDS = "senderIds";

	private static Handler handler;
	private static Runnable pendingRegistration;

	private GCMRegistrar() {
	}

	/** Throws UnsupportedOperationException on devices too old for GCM (API level 8). */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/**
	 * Throws IllegalStateException unless the manifest declares the C2D_MESSAGE permission of the
	 * package and a receiver for GCM messages in the package's category.
	 */
	public static void checkManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		String permission = packageName + ".permission.C2D_MESSAGE";
		try {
			pm.getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
		Intent intent = new Intent(INTENT_FROM_GCM_MESSAGE);
		intent.setPackage(packageName);
		// Only receivers of this package that carry its name as a category count.
		intent.addCategory(packageName);
		if (pm.queryBroadcastReceivers(intent, 0).isEmpty()) {
			throw new IllegalStateException("No receiver allowed to receive " + INTENT_FROM_GCM_MESSAGE);
		}
	}

	/**
	 * Registers the app for the senders. The registration id (made here, not by Google) is handed
	 * to GCMIntentService from the main thread.
	 */
	public static void register(final Context context, String... senderIds) {
		// A null or empty sender list is rejected before anything is stored.
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		StringBuilder senders = new StringBuilder();
		for (String senderId : senderIds) {
			if (senders.length() > 0) senders.append(',');
			senders.append(senderId);
		}
		// Stored comma-joined: senders "a" and "b" become "a,b".
		getPreferences(context).edit().putString(PROPERTY_SENDER_IDS, senders.toString()).commit();

		// The posted runnable holds the application context, not the caller's, since it may run
		// after the caller's activity has ended.
		final Context appContext = context.getApplicationContext();
		// Every call makes a new random id, prefixed "local-".
		final String registrationId = "local-" + UUID.randomUUID().toString();
		// Cancels a registration still queued from an earlier call, so only the newest id is
		// delivered.
		onDestroy(context);
		pendingRegistration = new Runnable() {
			@Override
			public void run() {
				// Cleared first, so an onDestroy after delivery has nothing to cancel.
				pendingRegistration = null;
				Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
				intent.setClass(appContext, GCMIntentService.class);
				intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
				appContext.startService(intent);
			}
		};
		handler = new Handler(Looper.getMainLooper());
		// Posted rather than run directly, so register returns first and onDestroy can still
		// cancel the delivery.
		handler.post(pendingRegistration);
	}

	/** The stored registration id, or "" when the app is not registered. */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	/** Drops a registration not yet handed to the app; call when the registering activity ends. */
	public static void onDestroy(Context context) {
		if (pendingRegistration != null) {
			// handler is always set whenever pendingRegistration is, because register sets both.
			handler.removeCallbacks(pendingRegistration);
			pendingRegistration = null;
		}
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
