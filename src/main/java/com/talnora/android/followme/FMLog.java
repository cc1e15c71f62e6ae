package com.talnora.android.followme;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Debug trace of the app (for example every URI the router opens). It is written to the system
 * log when the build is debuggable or the show runs in dev mode; init decides that once per
 * activity start.
 */
public class FMLog {
	private static final String TAG = "FMLog";
	/**
	 * volatile because init and out may run on different threads. Tracing is off until the first
	 * init.
	 */
	private static volatile boolean enabled = false;

	public static void init(Context c) {
		boolean debuggable = (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		enabled = debuggable || SyncEngine.isDevMode(c);
	}

	public static void out(String message) {
		if (enabled) {
			Log.d(TAG, message);
		}
	}
}
