/*
 * Base for web-view screens that poll the server for ARS status on a fixed period and show the
 * result as a coloured light with text in the loaded page. Polling uses one static Timer shared by
 * all instances: it starts once the page has loaded and the fragment is visible, and it is
 * cancelled on pause. The three indicator setters send jQuery through the web view only when the
 * colour or the message changes. The last drawn values sit in static fields, which onStart clears.
 * Scripts given to execJS are buffered under a lock until getPendingJS drains them.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.Timer;
import java.util.TimerTask;

public abstract class ArsTemplateFragment extends FMTemplateFragment implements Ars.ArsPollListener {
    /**
     * Read from the "scheduleId" argument in onActivityCreated and passed to every poll; it stays
     * null when that argument is absent.
     */
    protected String scheduleId;
    /**
     * Set when the page finishes loading and never cleared here; onResume checks it before
     * starting polling.
     */
    boolean loaded = false;

    /**
     * Static, so every instance of every subclass shares one timer, and starting or stopping
     * polling in one screen affects them all.
     */
    private static Timer timer;
    /**
     * Last colour and message drawn, also static; the setters compare against them to skip
     * repeated script calls.
     */
    private static String connectivityColor = "";
    private static String connectivityMessage = "";
    private final String RED = "RED", YELLOW = "YELLOW", GREEN = "GREEN";

    private final Object LOCK = new Object();
    /**
     * Script text queued by execJS, guarded by LOCK and created on the first execJS call.
     */
    private StringBuilder mPendingJS;

    /**
     * Nulling the field after cancel lets onResume and startPollingTimer see that no timer is
     * active.
     */
    protected void stopPollingTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey("scheduleId")) {
            scheduleId = args.getString("scheduleId");
        }
    }

    @Override
    protected void onLoadFinished(WebView view, String url) {
        loaded = true;
        // A page that finishes loading while this screen is paused or covered starts polling
        // when onResume runs again.
        if (isResumed() && !isHidden()) {
            startPollingTimer();
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Clearing the stored status makes the next indicator call always write to the page, even
        // when its colour and message match the last ones drawn.
        resetConnectivityStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling starts from onLoadFinished, or here once the page has loaded. The null check
        // keeps a second timer from starting when onLoadFinished already created one.
        if (loaded && timer == null) {
            startPollingTimer();
        }
    }

    @Override
    public void onPause() {
        // Polling stops on every pause; onResume restarts it if the page has already loaded.
        stopPollingTimer();
        super.onPause();
    }

    protected void startPollingTimer() {
        // Delay 0 polls at once. The period is the arsPollFrequency feature in seconds times 1000,
        // so the default 5 gives 5000 ms. run() executes on the timer thread. A timer already
        // running is cancelled first, so only one polls.
        stopPollingTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Ars.pollServer(activity, ArsTemplateFragment.this, scheduleId, false);
            }
        }, 0, (SyncEngine.getFeatureIntNamed(activity, "arsPollFrequency", 5)) * 1000);
    }
    
    private void resetConnectivityStatus() {
        connectivityColor = "";
        connectivityMessage = "";
    }
    
    protected void setConnectivityIndicatiorRed(String message) {
        // Example: two calls in a row with the same message and RED run the script once; a change
        // to either value runs it again.
        if (!connectivityMessage.equals(message) || !connectivityColor.equals(RED)) {
            // JSONObject.quote makes the localized text a quoted, escaped JavaScript string
            // literal, so quotes in the message cannot end the argument early.
            webView.loadUrl("javascript:$('.box-ars-status, .ars-status').find('.status-text').text(" + JSONObject.quote(SyncEngine.localizeString(activity, message)) + ");$('.status-light').addClass('red');$('.status-light').removeClass('green');$('.status-light').removeClass('yellow');");
            connectivityMessage = message;
            connectivityColor = RED;
        }
    }
    
    protected void setConnectivityIndicatiorYellow(String message) {
        if (!connectivityMessage.equals(message) || !connectivityColor.equals(YELLOW)) {
            webView.loadUrl("javascript:$('.box-ars-status, .ars-status').find('.status-text').text(" + JSONObject.quote(SyncEngine.localizeString(activity, message)) + ");$('.status-light').addClass('yellow');$('.status-light').removeClass('green');$('.status-light').removeClass('red');");
            connectivityMessage = message;
            connectivityColor = YELLOW;
        }
    }
    
    protected void setConnectivityIndicatiorGreen(String message) {
        if (!connectivityMessage.equals(message) || !connectivityColor.equals(GREEN)) {
            webView.loadUrl("javascript:$('.box-ars-status, .ars-status').find('.status-text').text(" + JSONObject.quote(SyncEngine.localizeString(activity, message)) + ");$('.status-light').addClass('green');$('.status-light').removeClass('yellow');$('.status-light').removeClass('red');");
            connectivityMessage = message;
            connectivityColor = GREEN;
        }
    }

    /**
     * The neutral button opens the profile screen; the negative button only closes the dialog.
     */
    protected void displayMyProfileRequiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(SyncEngine.localizeString(activity, "Profile Empty"));
        builder.setMessage(SyncEngine.localizeString(activity, "You must fill out your profile before using ARS"));
        builder.setNeutralButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addFragment(new MyProfileFragment());
            }
        });
        builder.setNegativeButton(SyncEngine.localizeString(activity, "OK"), null);
        builder.create().show();
    }

    /**
     * Returns everything appended since the last call and empties the buffer, so each queued
     * command is handed out once.
     */
    public String getPendingJS() {
        synchronized (LOCK) {
            String pendingCommands = mPendingJS.toString();
            mPendingJS.setLength(0);
            return pendingCommands;
        }
    }

    /**
     * Commands are appended in call order with no separator added, so each string has to end its
     * own statement.
     */
    public void execJS(String js) {
        synchronized (LOCK) {
            if (mPendingJS == null) {
                mPendingJS = new StringBuilder();
            }
            mPendingJS.append(js);
        }
    }
}
