/*
 * Stand-in for the YouTube Android Player API (com.google.android.youtube.player), a host program
 * that no registry serves. The stand-in player always initializes, so no result is an error a
 * user could recover from.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SERVICE_MISSING;

    public boolean isUserRecoverableError() {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(name()).create();
    }
}
