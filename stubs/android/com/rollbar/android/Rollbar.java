/*
 * Stand-in for Rollbar's Android notifier (com.rollbar.android.Rollbar, 0.x static API), which no
 * registry serves whole: the served 0.2.1 lacks setCustomData. It reports to the Android log.
 */
package com.rollbar.android;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class Rollbar {
    private static final String TAG = "Rollbar";
    private static String environment;
    private static String person;
    private static JSONObject customData;

    /**
     * The token is ignored and nothing leaves the device, unlike the real notifier.
     */
    public static void init(Context context, String accessToken, String environment) {
        Rollbar.environment = environment;
    }

    /** The reports already go to the log, so there is no logcat to attach. */
    public static void setIncludeLogcat(boolean includeLogcat) {
    }

    public static void setPersonData(String id, String username, String email) {
        person = id + " " + username + " " + email;
    }

    public static void setCustomData(JSONObject data) {
        customData = data;
    }

    public static void reportException(Throwable throwable) {
        reportException(throwable, "error", null);
    }

    public static void reportException(Throwable throwable, String level, String description) {
        Log.e(TAG, "[" + level + "] " + (description != null ? description : "")
                + " env=" + environment + " person=" + person
                + (customData != null ? " custom=" + customData : ""), throwable);
    }
}
