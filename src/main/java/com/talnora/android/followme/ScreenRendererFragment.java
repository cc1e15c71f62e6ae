/*
 * Renders one server-defined screen as HTML in a WebView, and does extra live work when the screen
 * is named "dashboard". Startup runs onCreateView (WebView setup and screen name), then init, then
 * reload, which starts ScreenFetchTask to load the screen JSON in the background. RenderHtmlTask
 * then fills a Template: for the dashboard with ads, notifications, the button grid and about
 * buttons, for other screens with a single html block. ScreenRendererWebViewClient.onPageFinished
 * then pushes counts, the sync banner and dialogs into the page through DashboardInterface. The
 * dashboard also runs three repeating jobs, started in onStart or after rendering and stopped in
 * onStop or onDestroy: the ad banner refresh, the sync check and the forced-show check. Link taps
 * pass through shouldOverrideUrlLoading, which handles PDFs, user schedule items and ad clicks
 * itself and hands everything else to PanesURILauncher.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talnora.android.followme.ContextualHelp.HelpManager;
import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.FMUserData;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ScheduleItem;
import com.talnora.android.followme.DataTypes.UserMessage;
import com.talnora.android.followme.FlexibleActionBar.MenuItemAttributes;
import com.talnora.android.followme.Sync.ClientSyncManager;
import com.talnora.android.followme.Sync.SyncConveniences;
import com.talnora.android.followme.Template.DashboardInterface;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.PanesActivity;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the GCM delegate while resumed, so a push uploads user information and then
 * re-renders. Also acts as a download listener, so a PDF whose download was pending is opened once
 * DownloadsManager reports a change.
 */
public class ScreenRendererFragment extends TimedFragment implements GCMIntentService.Delegate, DownloadsManager.DownloadListener {
    /**
     * Calls JavaScript in the loaded page. It is created in init once webView exists, and the null
     * checks elsewhere cover calls that arrive before init.
     */
    private DashboardInterface dashboardInterface;
    /**
     * updateTag appends the screen name to this, giving for example
     * "ScreenRendererFragment_dashboard", which is the literal that several methods compare
     * against to find the visible dashboard.
     */
    public static final String BASE_TAG = "ScreenRendererFragment";

    private WebView webView;
    /**
     * Screen definition JSON currently rendered. It stays null until the first ScreenFetchTask
     * finishes, and its "version" field decides whether reload(true) re-renders.
     */
    private JSONObject screen;
    /**
     * Taken from the "name" argument and defaulting to "dashboard". It selects the dashboard
     * render path or the plain html path, and it decides whether receivers, timers and
     * notification pushes are set up at all.
     */
    private String screenName;

    /**
     * Static, so every instance shares it. While it is false, onPageFinished triggers the
     * dashboard contextual help after each load.
     */
    private static boolean initialTargetShown = false;

    /**
     * Action bar sync icon built in populateActionBarMenuItems. It stays null when the screen
     * defines no sync button, and in that case updateSyncIcon does nothing.
     */
    ImageView sync;

    /**
     * Non-null while the banner refresh loop is scheduled. onStart creates it only when it is
     * null, so a repeated onStart does not start a second loop.
     */
    private Handler adRefreshHandler;

    /**
     * Static result of the last server update check. updateSyncIcon reads it to choose between the
     * red and the normal sync icon.
     */
    public static boolean serverHasUpdates = false;
    private JSONObject syncAvailableBlock;

    /**
     * PDF URL that was tapped but is not yet downloaded. downloadsChanged keeps retrying
     * handleDocument with it, and handleDocument clears it once the download is found completed.
     */
    private String pendingDocumentUrl;
    /**
     * URLs handed to DownloadsManager by handleDocument. updateNotifications replaces the list
     * with an empty one on each call.
     */
    private ArrayList<String> requestedDocuments;
    /**
     * Both fields are reset at the start of each RenderHtmlTask.
     */
    private int htmlChunkCtr;
    private HashMap<String, String> localizedHtmlChunks;

    /**
     * Date and time format used for the "Sent at" and upcoming schedule lines. init sets it to the
     * event database's time zone, and it must be set before any render or notification update
     * formats a date.
     */
    SimpleDateFormat format;

    /**
     * The counts and the alert below are recomputed from zero by each call to
     * updateAlertsMessagesAndFriends. They are read by the render methods, by updateNotifications
     * and by updateMessageCenterIcon.
     */
    private Alert mostRecentAlert;
    private int unreadAlertsCount;
    private int alertsCount;
    private int unreadMessagesCount;
    private int messagesCount;
    private int friendRequestCount;
    private int visibleActivityCount;

    private int visibleScheduleCount;

    private long lastScheduleId;

    /**
     * Static period of the forced-show check in milliseconds, computed from forcedRepeatPeriod in
     * minutes: a value of 30 gives 30 * 60 * 1000 = 1,800,000. At zero the check is not scheduled
     * and does not re-post itself.
     */
    private static long millisTillRepeat = 0;

    /**
     * Self-reposting forced-show runnable. onDestroy sets it to null, and the runnable stops at
     * its next run because it re-posts only while this field is non-null.
     */
    private Runnable forcedShowCheck = null;

    /**
     * Shown by init and while a PDF downloads. It is dismissed in onPageFinished and when
     * handleDocument finds a completed download.
     */
    private ProgressDialog loadingDialog;

    /**
     * Static, and carries RenderHtmlTask's updateActionBar flag to onPageFinished. onPageFinished
     * passes it to updateNotifications and then sets it back to true, so a later page load updates
     * the icon by default.
     */
    private static boolean shouldUpdateActionBar = true;

    /**
     * Handles local broadcasts for the dashboard only, because each branch sits inside the
     * screenName check. A refresh request re-renders without setting the title. A notification
     * update recounts and updates the icon. Abstract or event changes recount without touching the
     * icon. A completed sync rechecks the sync banner.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (screenName.equals("dashboard")) {
                if(intent.getAction().equals("dashboardRefresh")) {
                    reload(false,false);
                } else if (intent.getAction().equals("dashboardUpdateNotifications")) {
                    if(intent.hasExtra("alert")) {
                        // With an "alert" extra, the message center updates just that alert by
                        // server id and type instead of refetching all of its data.
                        updateNotifications(true, intent.getStringExtra("alert"), intent.getStringExtra("alertType"));
                    } else {
                        updateNotifications(true);
                    }
                } else if (intent.getAction().equals("abstractUpdated") ||
                           intent.getAction().equals("eventUpdated")) {
                    updateNotifications(false);
                } else if(intent.getAction().equals("clientSyncComplete") ||
                            intent.getAction().equals("sync_complete")) {
                    updateDashboardSyncBanner();
                }
            }
        }
    };

    /**
     * Single-thread scheduler that runs updateDashboardSyncBanner periodically. It is created in
     * onStart and shut down by cancelSyncCheckTimer.
     */
    ScheduledThreadPoolExecutor syncCheckExecutor;
    private static final String DEFAULT_HELP_TRIGGER = "ch_tmpl_dashboard";
    private static final String OPL_HELP_TRIGGER = "ch_tmpl_dashboard_opl";
    /**
     * The banner loop re-posts only while bannerRefreshRunning is true. The sync task does work
     * only while syncCheckRunning is true. updateNotifications sets loadBadges to false.
     */
    boolean bannerRefreshRunning = false;
    boolean syncCheckRunning = false;
    boolean loadBadges = true;

    /**
     * Starts with the bare tag. updateTag adds the screen name during init.
     */
    public ScreenRendererFragment() {
        super();
        this.fragmentTag = BASE_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        disableCustomBackground();
        parentView = super.onCreateView(inflater, container, savedInstanceState, R.layout.webview);

        webView = (WebView) parentView.findViewById(R.id.webview);
        webView.setWebViewClient(new ScreenRendererWebViewClient());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        Utils.enableWebviewDebugging(activity, webView);

        if (getArguments().containsKey("name")) {
            // getString falls back to "dashboard" when the "name" value is null, so both branches
            // end with a non-null name.
            screenName = getArguments().getString("name", "dashboard");
        } else {
            screenName = "dashboard";
        }

        // Below API level 19 the view is drawn in a software layer, and onPageFinished repeats
        // this after every load.
        if (android.os.Build.VERSION.SDK_INT < 19) {
            parentView.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
        }

        shouldUpdateActionBar = true;
        // A transparent WebView lets the fragment background show through the page, and
        // onPageFinished sets it again after each load.
        webView.setBackgroundColor(Color.TRANSPARENT);
        return parentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // init runs here rather than in onCreateView because nearly every step uses the activity.
        init();
    }

    @Override
    public void onDestroy() {
        // Nulling the runnable stops the forced-show loop at its next run. The receiver and
        // download listener are removed because this fragment registered them, and the sync
        // manager started in init is stopped.
        forcedShowCheck = null;
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
        DownloadsManager.removeListener(this);
        ClientSyncManager.stopSyncManager();
        super.onDestroy();
    }

    /**
     * Order matters: format and language must be set before reload, because the background render
     * tasks and nextScheduledItem use them. dashboardInterface must exist before the first page
     * finishes, since onPageFinished pushes data through it.
     */
    private void init() {
        // Starts the client sync manager only when it is not already running. onDestroy stops it.
        if (!ClientSyncManager.isSyncManagerRunning()) {
            ClientSyncManager.startSyncManager();
        }
        // Reuses an existing dialog, so repeated init calls do not stack several progress dialogs.
        if (loadingDialog == null)
            loadingDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true);

        format = Utils.getDateTimeFormat(activity);
        format.setTimeZone(FMDatabase.getTimeZone(activity));

        // language is static, so instances share it. ScreenFetchTask and nextScheduledItem pass it
        // to the translation helpers.
        language = SyncEngine.getLanguage(activity);

        dashboardSyncMessage = SyncEngine.localizeString(activity, "New information is available, tap here to sync \u2191");
        dashboardSyncCallback = SyncEngine.urlscheme(activity) + "://sync";

        // The tag must hold the screen name before it is used as the secondary id and the timed
        // action label, and before the dashboard tag comparisons elsewhere can match.
        updateTag();
        setSecondaryId(screenName);
        setTimedAction("Screen: " + screenName);

        dashboardInterface = new DashboardInterface(activity, webView);

        // Full render (onlyUpdate false) that also sets the action bar title.
        reload(false);
        try {
            // Class.forName initialises AsyncTask's static state on the calling thread before the
            // later AsyncTask-based work, and a failure is only printed.
            Class.forName("android.os.AsyncTask");
        } catch(ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Text is only scaled up. A fontScale of 1.3 with the default zoom of 100 gives round(130)
        // = 130, while scales at or below 1.0 leave the zoom alone. setTextZoom requires API level
        // 14.
        if (SyncEngine.isFeatureEnabled(activity, "scaleScreenTextSize", true) && Utils.apiLevelCheck(14)) {
            Configuration c = getResources().getConfiguration();
            float scale = c.fontScale;
            if (scale > 1.0f) {
                webView.getSettings().setTextZoom(Math.round(webView.getSettings().getTextZoom() * scale));
            }
        }

        // The receiver is registered only for the dashboard, once per action, each with its own
        // filter. onDestroy unregisters it in a single call.
        if(screenName.equals("dashboard")) {
            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("dashboardRefresh"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("dashboardUpdateNotifications"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("abstractUpdated"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("eventUpdated"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("clientSyncComplete"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("sync_complete"));
        }
    }

    private void updateTag() {
        // With screenName "settings" this yields "ScreenRendererFragment_settings", and with
        // "dashboard" it matches the literal used in the visibility checks.
        fragmentTag = BASE_TAG + "_" + screenName;
    }

    @Override
    public void pushMsgReceived() {
        // Uploads user information in the background, then updateContent calls reload(true), which
        // re-renders only if the screen version changed.
        new Update().execute(activity);
    }

    @Override
    public void downloadsChanged() {
        // Called for any download change. It retries only while a tapped PDF is still pending,
        // passing a null file name because the download already exists.
        if(pendingDocumentUrl != null)
            handleDocument(null, pendingDocumentUrl);
    }

    private void triggerDashboardContextualHelp() {
        // Uses the online-profile variant of the help trigger when the "onlineProfile" feature is
        // enabled.
        final String helpTrigger = SyncEngine.isFeatureEnabled(activity, "onlineProfile", false) ?
                                                                    OPL_HELP_TRIGGER : DEFAULT_HELP_TRIGGER;

        // The profile nag runs only after the help sequence for this exact trigger completes, so
        // the two dialogs do not appear together.
        helpManager.trigger(helpTrigger, new HelpManager.ContextualHelpCallback() {
            @Override
            public void onContextualHelpComplete(String identifier) {
                if (helpTrigger.equals(identifier))
                    handleProfileStuff();
            }
        });
    }

    private void updateAlertsMessagesAndFriends(boolean updateIcon) {
        updateAlertsMessagesAndFriends(updateIcon, null, null);
    }

    /**
     * All counters are reset first, so each call reflects the current database state. The first
     * Alert in the returned list becomes mostRecentAlert, which makes the result depend on the
     * order getAllAlertsAndMessages returns. Deleted messages are excluded from both message
     * counts. Friend requests come from SQL, and rows whose ignored column is NULL are excluded as
     * well, since NULL != 1 is not true in SQL.
     */
    private void updateAlertsMessagesAndFriends(boolean updateIcon, String serverId, String alertType) {
        // The second argument decides whether read messages are included. It comes from the
        // "dashboardShowReadMessages" feature, which defaults to on.
        ArrayList<FMUserData> objects = AlertConveniences.getAllAlertsAndMessages(activity, true,
                SyncEngine.isFeatureEnabled(activity, "dashboardShowReadMessages", true));
        messagesCount = 0;
        unreadMessagesCount = 0;
        unreadAlertsCount = 0;
        alertsCount = 0;
        friendRequestCount = 0;
        mostRecentAlert = null;
        for(FMUserData object : objects) {
            if (object instanceof Alert) {
                alertsCount++;
                Alert alert = (Alert) object;
                if (!alert.read)
                    unreadAlertsCount++;

                if (mostRecentAlert == null)//not strictly correct in the case where a newer alert includes an older alert that already exists
                    mostRecentAlert = alert;
            } else if (object instanceof UserMessage) {
                UserMessage msg = (UserMessage) object;
                if (!msg.deleted) {
                    messagesCount++;
                    if (!msg.read)
                        unreadMessagesCount++;
                }
            }
        }
        Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT count(rowid) FROM friendRequests WHERE ignored != 1", null);
        // An empty result leaves friendRequestCount at the zero set above.
        if (c.moveToFirst())
            friendRequestCount = c.getInt(0);
        c.close();

        // When the message center fragment exists, it is kept in step with these counts. With a
        // server id only that alert is updated, and otherwise the message center refetches its
        // data, rebuilds, and is flagged for update.
        MessageCenterFragment mc = MessageCenterFragment.getInstance((PanesActivity) activity);
        if (mc != null) {
            if (serverId != null) {
                mc.updateAlertData(serverId, alertType);
            } else {
                mc.fetchMessageCenterData(activity);
                mc.updateMessageCenterData();
                mc.update = true;
            }
        }

        //if dashboard is visible update notification count
        Fragment topFragment = ((PanesActivity)activity).getActiveNavTopFragment();
        // The icon changes only when the caller asks for it and either this fragment is active or
        // the navigation top is the dashboard, so a hidden screen does not recolour the shared
        // action bar.
        if(updateIcon) {
            if(isActiveFragment() ||
                    (topFragment != null && topFragment instanceof TimedFragment &&
                            ((TimedFragment) topFragment).fragmentTag.equals("ScreenRendererFragment_dashboard")))
                updateMessageCenterIcon();
        }

    }

    public void updateMessageCenterIcon() {
        // A red icon is set when any of the three counts is positive. For example, 0 friend
        // requests, 0 unread alerts and 2 unread messages gives the red icon, and all zeros
        // restore the normal one.
        if(defaultBar != null) {
            if (friendRequestCount > 0 || unreadAlertsCount > 0 || unreadMessagesCount > 0) {
                defaultBar.setIcon(R.drawable.menu_icon_red, true);
                defaultBar.invalidateMenu();
            } else {
                defaultBar.setIcon(R.drawable.menu_icon, false);
                defaultBar.invalidateMenu();
            }
        }
    }

    private void updateNotifications(boolean updateIcon) {
        updateNotifications(updateIcon, null, null);
    }

    /**
     * Pushes the counts into the already loaded page through JavaScript, unlike
     * renderNotifications, which writes them into the HTML before loading. It recounts first, so
     * every value sent is current. The schedule query runs on the calling thread.
     */
    private void updateNotifications(boolean updateIcon, String serverId, String alertType) {
        loadBadges = false;
        // Starts a fresh list of requested documents on each notification refresh.
        requestedDocuments = new ArrayList<String>();

        updateAlertsMessagesAndFriends(updateIcon, serverId, alertType);

        if (dashboardInterface != null) {
            // The alert panel is shown whenever any alert exists, not only unread ones.
            // mostRecentAlert is non-null here because the counting loop assigns it at the first
            // alert it counts.
            if (alertsCount > 0) {
                dashboardInterface.showAlertsNotifications(true);
                dashboardInterface.setBadgeCount("alerts", unreadAlertsCount);
                dashboardInterface.setCurrentAlert(getAlertUrl(mostRecentAlert),
                        formatTitle(mostRecentAlert.title),
                        SyncEngine.localizeString(activity, "Sent at") + " " + format.format(mostRecentAlert.date),
                        unreadAlertsCount);
            } else
                dashboardInterface.showAlertsNotifications(false);

            // The message panel is shown only when there are unread messages. A count of read
            // messages alone hides it.
            if (unreadMessagesCount > 0) {
                dashboardInterface.showMessageNotifications(true);
                dashboardInterface.setBadgeCount("messages", unreadMessagesCount);
                dashboardInterface.setMessageCount(getMessageCenterUrl(), unreadMessagesCount);
            } else
                dashboardInterface.showMessageNotifications(false);

            ScheduleItem nextItem = nextScheduledItem();

            if (nextItem != null) {
                dashboardInterface.showScheduleNotifications(true);
                dashboardInterface.setUpcomingSchedule(getUpcomingScheduleUrl(nextItem),
                        nextItem.title != null ? nextItem.title : "",
                        SyncEngine.localizeString(activity, "Upcoming from schedule at ") +
                                format.format(new Date(nextItem.date * 1000L)));
            } else {
                dashboardInterface.showScheduleNotifications(false);
            }

            // The friend request count is sent even when it is zero, alongside hiding the panel.
            dashboardInterface.showFriendRequests(friendRequestCount > 0);
            dashboardInterface.setFriendRequestCount(getFriendRequestUrl(), friendRequestCount);
        }
    }

    private void toggleSyncMessage(boolean show) {
        activity.toggleScreenStatus(show);
    }

    private String formatTitle(String title) {
        // Returns the title unchanged. It is the shared hook used by both the JavaScript update
        // path and the template render path.
        return title;
    }

    private String getAlertUrl(Alert alert) {
        String returnString = SyncEngine.urlscheme(activity);
        String type = AlertConveniences.getAlertType(alert);

        // The literal string "null" is rejected as well as Java null, since the action URL can
        // hold the text "null".
        if (type.equals("beaconAlert") && ((IBeaconAlert) alert).actionUrl != null && !((IBeaconAlert) alert).actionUrl.equals("null"))
            returnString += "://ibeaconalert?ibeaconalerturl=" + ((IBeaconAlert) alert).actionUrl + "&ibeaconalertid=" + ((IBeaconAlert) alert).serverId;
        else
            returnString += "://alert?alert=" + alert.serverId + "&type=" + type.toLowerCase();

        return returnString;
    }

    private String getMessageCenterUrl() {
        return SyncEngine.urlscheme(activity) + "://messages";
    }

    private String getFriendRequestUrl() {
        return SyncEngine.urlscheme(activity) + "://friendrequests";
    }

    // Item types: 0 user item, 1 schedule, 2 abstract session, 5 meeting
    private String getUpcomingScheduleUrl(ScheduleItem item) {
        // A server id takes priority. Types 1 and 2 open the event and type 5 opens the meeting.
        // Without a server id, a row id opens a local schedule item for types 0 and 1. Anything
        // else returns "#", the same placeholder renderNotifications uses when there is no item.
        String string = SyncEngine.urlscheme(activity);
        if (item.serverId != null && item.serverId.length() > 0) {
            if (item.type == 2 || item.type == 1)
                string += "://event?event=" + item.serverId;
            else if (item.type == 5)
                string += "://arMeeting?meetingId=" + item.serverId;
        } else if (item.rowid != null && (item.type == 1 || item.type == 0)) {
            string += "://scheduleItem?scheduleItem=" + item.rowid;
        } else {
            string = "#";
        }
        return string;
    }

    /**
     * Chooses the earliest future item from three sources: sessions holding bookmarked abstracts
     * (event database), the user's own schedule items (user database), and the next meeting. All
     * dates are compared in seconds. A meeting wins ties against either item, since it uses <=.
     * The user item wins a tie against an abstract, since the abstract must be strictly earlier.
     * Any exception yields null, so callers show no schedule entry.
     */
    private ScheduleItem nextScheduledItem() {
        int itemType = -1;
        ScheduleItem returnVal = null;
        QueryResults c = null;
        Cursor c2 = null;

        List<String> bookmarkedAbstracts = UserDatabase.getBookmarkedAbstractIds(activity);
        // The placeholder count matches the number of bookmarked ids bound to the query below.
        int itemCount = bookmarkedAbstracts.size();

        // Current time in seconds. Only items dated strictly after now qualify, and LIMIT 1 with
        // ORDER BY date returns the soonest.
        long floorDate = new Date().getTime()/1000L;
        String query = "SELECT schedules.serverId, sessions.rowid, sessions.title, schedules.date " +
                "FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
                "INNER JOIN sessionPapers ON sessionPapers.sessionServerId = sessions.serverId " +
                "WHERE paperServerId IN (" + Utils.createQueryPlaceholders(itemCount) + ") " +
                "AND date > " + floorDate + " " +
                "ORDER BY date LIMIT 1";
        try {
            // With no bookmarks the abstract query is skipped, c stays null, and hasAbstract
            // becomes false below.
            if (bookmarkedAbstracts.size() > 0) {
                c = FMDatabase.getDatabase(activity).rawQuery(query, bookmarkedAbstracts.toArray(new String[itemCount]));
            }

            // Rows with isDeleted NULL count as not deleted, which the explicit IS NULL test is
            // needed for, because NULL = 0 is not true in SQL.
            c2 = UserDatabase.getDatabase(activity).rawQuery("SELECT scheduleServerId, rowid, name, date FROM userScheduleItems WHERE (isDeleted = 0 OR isDeleted IS NULL) AND date > ? ORDER BY date LIMIT 1", new String[]{Long.toString(new Date().getTime() / 1000L)});

            MeetingObject meeting = MeetingManager.getNextScheduledMeeting(activity);
            boolean hasAbstract = c != null && c.moveToFirst();
            boolean hasUser = c2.moveToFirst();
            // When both exist, the abstract stays chosen only if strictly earlier: abstract 1000
            // against user item 1000 selects the user item.
            if (hasAbstract && hasUser) {
                hasAbstract = c.getLong(3) < c2.getLong(3);
            }


            boolean hasMeeting = meeting != null;
            // Boxed so it can be null when there is no meeting. It is unboxed only inside checks
            // that first test hasMeeting.
            Long convertedMeetingstart = hasMeeting ? meeting.start.getTime()/1000 : null;

            // Item types: 0 user item, 1 schedule, 2 abstract session, 5 meeting
            if (hasUser && !hasAbstract) {
                //Compare meeting start to item date, if it's sooner, use the meeting
                if (hasMeeting && convertedMeetingstart <= c2.getLong(3)) {
                    itemType = 5;
                } else {
                    // A user item with a NULL scheduleServerId is a personal entry (type 0).
                    // Otherwise it is linked to a published schedule (type 1).
                    itemType = c2.isNull(0) ? 0 : 1;
                }
            } else if (hasAbstract) {
                //Compare meeting start to item date, if it's sooner, use the meeting
                if (hasMeeting && convertedMeetingstart <= c.getLong(3)) {
                    itemType = 5;
                } else {
                    itemType = 2;
                }
            } else if (hasMeeting) {
                itemType = 5;
            }

            // Each branch reads from the cursor it chose, so a type 0 or 1 item never touches c,
            // which may be null.
            if ((itemType == 0) || (itemType == 1)) {
                returnVal = new ScheduleItem();
                returnVal.rowid = c2.getLong(1);

                if(itemType == 1) {
                    returnVal.serverId = c2.getString(0);
                    returnVal.type = 1;
                } else
                    returnVal.type = 0;
                returnVal.title = c2.getString(2);
                returnVal.date = c2.getLong(3);
            } else if (itemType == 2) {
                returnVal = new ScheduleItem();
                returnVal.serverId = c.getString(0);
                // The session title is translated for the current language, using the session row
                // id as the lookup key.
                returnVal.title =  Utils.getSessionTranslation(activity, "title", c.getString(2), language, c.getString(1));
                returnVal.date = c.getLong(3);
                returnVal.type = 2;
            } else if(itemType == 5) {
                returnVal = new ScheduleItem();
                returnVal.type = 5;
                returnVal.serverId = meeting.getMeetingId();
                returnVal.title = meeting.subject;
                // Meeting start, already converted to seconds to match the other item types.
                returnVal.date = convertedMeetingstart;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
            returnVal = null;
        } finally {
            if (c2 != null)
                c2.close();
        }
        return returnVal;
    }

    /**
     * Keeps the title-setting default for callers that pass only onlyUpdate.
     */
    public void reload(boolean onlyUpdate) {
        reload(onlyUpdate, true);
    }

    /**
     * Clears the queued-refresh flag synchronously before fetching, so onResume does not reload
     * again for a refresh this call already covers. onlyUpdate true re-renders only when the
     * screen version changed.
     */
    public void reload(boolean onlyUpdate, boolean setActionBarTitle) {
        SharedPreferences sp = ShellUtils.getSharedPreferences(activity, "Prefs", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean("dashboardRefresh", false);
        e.commit();

        new ScreenFetchTask(onlyUpdate, setActionBarTitle).execute();
    }

    /**
     * Runs on RenderHtmlTask's background thread. With no ad the banner is hidden and the ad
     * fields are blanked, but both banner blocks are still parsed, so the markup is present either
     * way. With an ad, a locally cached image is used when one exists. Otherwise caching is
     * started and the remote URL is used for now. The view is logged each time the banner renders.
     */
    protected void renderAdBanner(Template tpl) {

        try {
            AdEngine.Ad ad = AdEngine.getNextAd(activity);
            if (ad == null) {
                dashboardInterface.showAds(false);
                tpl.assign("ADLINKURL", "");
                tpl.assign("ADIMGSRC", "");
                tpl.parse("main.banner.ad");
                tpl.parse("main.banner");
            } else {
                dashboardInterface.showAds(true);
                String imageUrl;
                Uri imageUri = ImageCaching.localURLForURL(activity, ad.bannerImageURL, false);
                if (imageUri == null)
                    ImageCaching.cacheURL(activity, ad.bannerImageURL, null);
                imageUrl = imageUri != null ? imageUri.toString() : ad.bannerImageURL;
                if (!imageUrl.startsWith("file://") && !imageUrl.startsWith("http://") && !imageUrl.startsWith("https://"))
                    imageUrl = "file://" + imageUrl;

                UserDatabase.logAction(activity, "Ad View", ad.serverId);

                // The link carries the ad's local row id, which shouldOverrideUrlLoading uses to
                // load the ad when the banner is tapped.
                String linkUrl = SyncEngine.urlscheme(activity) + "://trackAdClick?ad=" + Long.toString(ad.rowid);
                tpl.assign("ADLINKURL", linkUrl);
                tpl.assign("ADIMGSRC", imageUrl);
                tpl.parse("main.banner.ad");
                tpl.parse("main.banner");

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }

    }

    /**
     * Each section sits in its own try block, so a failure in the alert section still lets the
     * schedule and the enclosing notifications block render. The counts used are whatever the
     * fields held before this render. onPostExecute then recounts, and onPageFinished pushes the
     * fresh values into the page.
     */
    protected void renderNotifications(Template tpl, boolean updateActionBar) {
        try {
            String alertTitle = "";
            String alertInfo = "";

            if (mostRecentAlert != null && mostRecentAlert.title != null)
                alertTitle = mostRecentAlert.title;

            if (mostRecentAlert != null && mostRecentAlert.date != null)
                alertInfo = SyncEngine.localizeString(activity, "Sent at") + " " + format.format(mostRecentAlert.date);

            // The requests block is parsed without assigned values.
            tpl.parse("main.notifications.msgs_and_alerts.requests");

            tpl.assign("MSGCOUNT", Integer.toString(unreadMessagesCount));
            tpl.parse("main.notifications.msgs_and_alerts.messages");

            // The alert panel links to the alerts screen rather than to a specific alert, unlike
            // the JavaScript path, which uses getAlertUrl.
            tpl.assign("MSGCNTRALERTSURL", SyncEngine.urlscheme(activity) + "://alerts");
            tpl.assign("ALERTCOUNT", Integer.toString(unreadAlertsCount));
            tpl.assign("ALERTTITLE", formatTitle(alertTitle));
            tpl.assign("ALERTINFO", alertInfo);
            tpl.parse("main.notifications.msgs_and_alerts.alerts");

            tpl.parse("main.notifications.msgs_and_alerts");

        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }

        try {
            // With no upcoming item, the URL falls back to "#" and the text fields are emptied, so
            // the schedule block still parses.
            ScheduleItem nextItem = nextScheduledItem();
            if (nextItem != null) {
                tpl.assign("SCHEDULEURL", getUpcomingScheduleUrl(nextItem));
                tpl.assign("SCHEDULEINFO", SyncEngine.localizeString(activity, "Upcoming from schedule at ") +
                        format.format(new Date(nextItem.date * 1000L)));
                tpl.assign("SCHEDULETITLE", nextItem.title != null ? nextItem.title : "");
            } else {
                tpl.assign("SCHEDULEURL", "#");
                tpl.assign("SCHEDULEINFO", "");
                tpl.assign("SCHEDULETITLE", "");
            }
            tpl.parse("main.notifications.schedule");
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }

        try {
            // Child blocks are parsed before their enclosing block, which is the order the nested
            // block names follow throughout this class.
            tpl.parse("main.notifications");
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }
    }

    /**
     * Renders only the first "buttonGrid" entry of the screen's content array, and later grids are
     * ignored.
     */
    protected void renderContent(Template tpl) {
        JSONArray content = screen.optJSONArray("content");
        for (int i = 0; i < content.length(); i++) {
            JSONObject obj = content.optJSONObject(i);
            String type = obj.optString("type");
            if ("buttonGrid".equals(type)) {
                renderButtonGrid(tpl, obj);
                break;
            }
        }
    }

    /**
     * Works in two phases. First, buttons named in SyncEngine.buttonOrder move to the front in
     * that order, and the rest follow in their original order. Content [A, B, C] with order [C, A]
     * gives [C, A, B]. Then each button is filtered by feature flags and data presence before
     * being rendered. If the first phase throws, nothing is rendered, not even the enclosing
     * buttons block.
     */
    protected void renderButtonGrid(Template tpl, JSONObject data) {
        ArrayList<JSONObject> buttons;
        try {
            JSONArray content = data.optJSONArray("content");
            ArrayList<JSONObject> buttons2 = new ArrayList<JSONObject>(content.length());
            HashMap<String, JSONObject> buttonMap = new HashMap<String, JSONObject>();
            for (int i = 0; i < content.length(); i++) {
                JSONObject button = content.optJSONObject(i);
                buttons2.add(button);
                // When two buttons share a target, the map keeps the later one, so only that one
                // can be moved forward by the order list.
                buttonMap.put(button.optString("target"), button);
            }

            buttons = new ArrayList<JSONObject>(buttons2.size());
            String[] buttonOrder = SyncEngine.buttonOrder(activity);
            for (String target : buttonOrder) {
                JSONObject button = buttonMap.get(target);
                if (button != null) {
                    // Removing the moved button from buttons2 leaves only the unordered buttons
                    // for the final addAll, so no button appears twice.
                    buttons2.remove(button);
                    buttons.add(button);
                }
            }
            buttons.addAll(buttons2);
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
            return;
        }

        try {
            boolean handledRegistration = false;
            for (JSONObject button : buttons) {
                String target = button.optString("target");

                // A hidden button is skipped only when its target is also feature-locked.
                if(button.optBoolean("hidden") && SyncEngine.isFeatureLocked(activity, target, false))
                    continue;

                // Each clause pairs a target with its reason to hide, since && binds tighter than
                // ||. For example, "events" with EventFiltering on needs a session with a NULL
                // type. "entertainment" needs filtering on and an Entertainment session. "places"
                // needs places rows plus either booths or static places. "downloads" hides only
                // when all three handout and video tables are empty. "alerts" needs an alert dated
                // before now.
                if (
                        "offers".equals(target) && !AdEngine.queryHasResults(activity, "SELECT rowid FROM ads WHERE type = 'coupon' and live <> 0 LIMIT 1", null)
                        || "news".equals(target) && !SyncEngine.isFeatureEnabled(activity, "news", false)
                        || "exhibitors".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT rowid from exhibitors LIMIT 1", null)
                        || "exhibitorSearch".equals(target) && !SyncEngine.isFeatureEnabled(activity, "exhibitorSearch", false)
                        || "speakers".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT rowid from speakers LIMIT 1", null)
                        || "events".equals(target) &&
                                (SyncEngine.isFeatureEnabled(activity, "EventFiltering", false) ?
                                !FMDatabase.queryHasResults(activity, "SELECT rowid from sessions WHERE type is null LIMIT 1", null) :
                                !FMDatabase.queryHasResults(activity, "SELECT rowid from sessions LIMIT 1", null))
                        || "entertainment".equals(target) && (!SyncEngine.isFeatureEnabled(activity, "EventFiltering", false) || !FMDatabase.queryHasResults(activity, "SELECT rowid from sessions WHERE type == 'Entertainment' LIMIT 1", null))
                        || "localPlaces".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT rowid from localPlaces LIMIT 1", null)
                        || "places".equals(target) && (!FMDatabase.queryHasResults(activity, "SELECT rowid from places LIMIT 1", null) || (!FMDatabase.queryHasResults(activity, "SELECT rowid FROM booths LIMIT 1", null) && !FMDatabase.queryHasResults(activity, "SELECT rowid FROM places WHERE type = 'static' LIMIT 1", null)))
                        || "twitter".equals(target) && SyncEngine.getShowRecord(activity).optString("twitter_hash_tag").length() == 0
                        || "alerts".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT rowid from conferenceAlerts WHERE date < ? LIMIT 1", new String[]{Long.toString(new Date().getTime() / 1000)})
                        || "messages".equals(target) && !UserDatabase.queryHasResults(activity, "SELECT rowid FROM userMessages LIMIT 1", null)
                        || "downloads".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT rowid from exhibitorHandouts LIMIT 1", null) && !FMDatabase.queryHasResults(activity, "SELECT rowid from exhibitorVideos LIMIT 1", null) && !FMDatabase.queryHasResults(activity, "SELECT rowid from sessionHandouts LIMIT 1", null)
                        || "documents".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT rowid from documents WHERE type = 'document' LIMIT 1", null)
                        || "dailies".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT rowid from documents WHERE type = 'daily' LIMIT 1", null)
                        || "photos".equals(target) && !SyncEngine.isFeatureEnabled(activity, "photos", false)
                        || "videos".equals(target) && !SyncEngine.isFeatureEnabled(activity, "videos", false)
                        || "library".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT rowid from books LIMIT 1", null)
                        || "pressCenter".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT rowid FROM pressItems LIMIT 1", null)
                        || "abstracts".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT * FROM papers LIMIT 1", null)
                        || "barcodeScanner".equals(target) && !SyncEngine.isFeatureEnabled(activity, "barcodeScanner", false)
                        || "products".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT rowid FROM products LIMIT 1", null)
                        || "registration".equals(target) && !SyncEngine.isFeatureEnabled(activity, "registration", false)
                        || "premiumDocuments".equals(target) && !SyncEngine.isFeatureEnabled(activity, "premiumDocuments", false)
                        ) {
                    continue;
                }

                // Registration button from the grid; otherwise one is appended below
                if ("registration".equals(target))
                    handledRegistration = true;


                // Second group of checks: people, author speakers and posters need matching rows,
                // lead targets need an exhibitor device, and whatsNow and globalNotes default to
                // enabled while the friends button defaults to disabled.
                if (
                        "people".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT rowid FROM people LIMIT 1", null)
                        || "leads".equals(target) && !SyncEngine.isExhibitorDevice(activity)
                        || "leadCapture".equals(target) && !SyncEngine.isExhibitorDevice(activity)
                        || "speakers?type=author".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT speakers.rowId FROM speakers INNER JOIN speakerTypes ON speakerTypes.speakerId = speakers.rowId WHERE speakerTypes.type = ? LIMIT 1", new String[]{"author"})
                        || "posters".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT rowId FROM papers WHERE paperType = ? LIMIT 1", new String[]{"poster"})
                        || "whatsNow".equals(target) && !SyncEngine.isFeatureEnabled(activity, "whatsNow", true)
                        || "friends".equals(target) && !SyncEngine.isFeatureEnabled(activity, "dashboardShowFriendsButtonWithMessageCenter", false)
                        || "globalNotes".equals(target) && !SyncEngine.isFeatureEnabled(activity, "globalNotes", true)
                        ) {
                    continue;
                }

                String url = target;
                if (!url.contains("://") && !url.startsWith("mailto:"))
                    url = SyncEngine.urlscheme(activity) + "://" + target;

                // The raw target doubles as the button's CSS class, so the page can style each
                // target.
                tpl.assign("BTNCLASS", target);
                tpl.assign("BTNURL", url);
                tpl.assign("BTNIMGSRC", ImageCaching.localUrlForImageName(activity, button.optString("image")));
                tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, button.optString("caption")));
                tpl.parse("main.content.buttons.button");
            }

            // Appends a registration button with a fixed image and caption when the feature is on
            // but the grid supplied none.
            if (!handledRegistration && SyncEngine.isFeatureEnabled(activity, "registration", false)) {
                String target = SyncEngine.urlscheme(activity) + "://" + "registration";
                tpl.assign("BTNCLASS", "registration");
                tpl.assign("BTNURL", target);
                tpl.assign("BTNIMGSRC", ImageCaching.localUrlForImageName(activity, "badge_white.png"));
                tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "Registration"));
                tpl.parse("main.content.buttons.button");
            }

            tpl.parse("main.content.buttons");
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }
    }

    /**
     * Adds two fixed buttons, about the show and about the app, each linking through the app
     * scheme.
     */
    protected void renderAboutButtons(Template tpl) {
        try {
            String target = SyncEngine.urlscheme(activity) + "://";

            tpl.assign("BTNURL", target + "aboutShow");
            tpl.assign("BTNTEXT", SyncEngine.getAboutShowString(activity));
            tpl.parse("main.content.about.button");

            tpl.assign("BTNURL", target + "aboutApp");
            tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "About This App", "About this App"));
            tpl.parse("main.content.about.button");

            tpl.parse("main.content.about");
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }
    }

    /**
     * Returns the screen's CSS after resource and text localisation. A value of the text "null",
     * which optString returns for a JSON null, is treated as no CSS, and optString returns "" when
     * the key is missing. Each [[name]] token becomes the cached local image URI, or the remote
     * URL while caching starts.
     */
    protected String parseScreenCSS() {
        String css = screen.optString("css");
        if (css.equalsIgnoreCase("null"))
            css = null;

        //Parse out all the image resources and localize them
        if (css != null && css.length() > 0 && screen.has("resources")) {
            JSONObject resources = screen.optJSONObject("resources");
            if (resources != null && resources.names() != null) {
                JSONArray names = resources.names();
                for (int i = 0; i < names.length(); i++) {
                    String name = names.optString(i);
                    String imgUrl = resources.optString(name);
                    Uri imgUri = ImageCaching.localURLForURL(activity, imgUrl, false);
                    if (imgUri == null) {
                        ImageCaching.cacheURL(activity, imgUrl, null);
                        imgUri = Uri.parse(imgUrl);
                    }
                    //Replace the [[imageName]] tags in the html with the local asset path
                    css = css.replace("[[" + name + "]]", imgUri.toString());
                }
            }
        }

        //Check if CSS needs line localization
        if (css != null && css.contains("%%"))
            css = SyncEngine.localizeString(activity, css);

        return css;
    }

    /**
     * Fills CONTENT from the first "html" item of the screen's content. It applies the same
     * [[name]] resource substitution and %% localisation as parseScreenCSS, and assigns an empty
     * string when the screen has no html item.
     */
    protected void renderHtmlBlock(Template tpl) {
        JSONObject html = null;
        JSONArray content = screen.optJSONArray("content");
        for (int i = 0; i < content.length(); i++) {
            JSONObject obj = content.optJSONObject(i);
            String type = obj.optString("type");
            if ("html".equals(type)) {
                html = obj;
                break;
            }
        }
        String content2 = "";
        if (html != null) {
            content2 = html.optString("content");

            //Parse out all the image resources and localize them
            if (content2 != null && content2.length() > 0 && screen.has("resources")) {
                JSONObject resources = screen.optJSONObject("resources");
                if (resources != null && resources.names() != null) {
                    JSONArray names = resources.names();
                    for (int i = 0; i < names.length(); i++) {
                        String name = names.optString(i);
                        String imgUrl = resources.optString(name);
                        Uri imgUri = ImageCaching.localURLForURL(activity, imgUrl, false);
                        if (imgUri == null) {
                            ImageCaching.cacheURL(activity, imgUrl, null);
                            imgUri = Uri.parse(imgUrl);
                        }
                        //Replace the [[imageName]] tags in the html with the local asset path
                        content2 = content2.replace("[[" + name + "]]", imgUri.toString());
                    }
                }
            }
            // Text marked with %% is passed whole to localizeString to resolve localised terms.
            if (content2.contains("%%"))
                content2 = SyncEngine.localizeString(activity, content2);
        }
        tpl.assign("CONTENT", content2);
    }

    protected String getEmptyTemplateSrc() {
        // The whole document is the "main" block. The braced placeholders are filled through
        // assign in RenderHtmlTask, with TITLE, CSS and CONTENT supplied by the template helpers
        // and renderHtmlBlock.
        return "<!-- BEGIN: main --><!DOCTYPE html> <html class=\"{TMPLHTMLCLASS}\"><head>   <meta charset=\"utf-8\">   <meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\">   <title>{TITLE}</title>   <style type=\"text/css\">{CSS}</style>   <script src=\"[[jquery]]\"></script></head><body class=\"{TMPLHTMLBODYCLASS}\">   <div class=\"template_body {TMPLBODYCLASS}\">       {CONTENT}   </div></body></html><!-- END: main -->";
    }

    /**
     * Returns true on the "google_sdk" product, or when the device id is in a fixed list built
     * once into a static field. Any exception while checking results in false.
     */
    public static boolean isDevDevice(Context context) {
        boolean returnValue = false;
        try {
            if (Build.PRODUCT.equals("google_sdk"))
                return true;

            if (devDeviceIds == null) {
                devDeviceIds = new ArrayList<String>();
                devDeviceIds.add("fb086bdaf926f22f");
                devDeviceIds.add("11709ea9787a380d");
                devDeviceIds.add("8b9c667fdf6ba838");
            }

            if (devDeviceIds.contains(SyncEngine.getDeviceId(context)))
                returnValue = true;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return returnValue;
    }

    private static ArrayList<String> devDeviceIds;
    /**
     * Static, so a language set by one instance's init is seen by every instance.
     */
    private static String language;
    private String dashboardSyncMessage;
    private String dashboardSyncCallback;

    /**
     * Shows the profile reminder when the profile is incomplete, the device is not a development
     * device and enough time has passed. The interval comes from leadsNagTime in minutes (default
     * 360, so 6 hours) when the show has features, and is otherwise 12 hours. A leadsNagTime of 90
     * gives 90 / 60 = 1 hour through integer division. The time is recorded before the dialog
     * appears, so declining still starts a new interval.
     */
    public void handleProfileStuff() {
        JSONObject showData = SyncEngine.getShowRecord(activity);

        JSONObject features = showData.optJSONObject("features");
        int hoursBetweenNag = 12;// 12 hour default.
        if (features != null) {
            long timeToNag = features.optLong("leadsNagTime", 60 * 6);
            hoursBetweenNag = (int) (timeToNag / 60);
        }

        long timeDiff = -1;
        SharedPreferences settings = ShellUtils.getSharedPreferences(activity, "Profile", Context.MODE_PRIVATE);
        String lastSyncString = settings.getString("lastnag", null);
        Long lastSyncLong = settings.getLong("lastProfileNag", 0);
        // With neither stored value, timeDiff stays -1, meaning no earlier reminder, and the check
        // below lets the reminder through.
        if (lastSyncString != null || lastSyncLong != 0) {
            Date lastSync;
            try {
                // The string form is tried first, and the millisecond value is used when parsing
                // throws IllegalArgumentException.
                lastSync = new Date(lastSyncString);
            } catch (IllegalArgumentException ex) {
                lastSync = new Date(lastSyncLong);
            }
            Date now = new Date();
            timeDiff = now.getTime() - lastSync.getTime();
        }

        // The interval is in milliseconds: 12 hours gives 3,600,000 * 12 = 43,200,000, so a last
        // reminder 13 hours ago passes.
        if (timeDiff == -1 || timeDiff > 3600000 * hoursBetweenNag) {
            if (!MyProfileFragment.profileFilledOut(activity) && !isDevDevice(activity)) {
                SharedPreferences.Editor editor = settings.edit();
                // Both the string and the millisecond forms are written, so either read path above
                // finds a value.
                editor.putString("lastnag", new Date().toString());
                editor.putLong("lastProfileNag", new Date().getTime());
                editor.commit();
                // When the profile is required, the dialog offers only My Profile and cannot be
                // cancelled. Otherwise, when leads are enabled, a dismissible version with Not Now
                // is shown, and with neither feature nothing appears.
                if (SyncEngine.isFeatureEnabled(activity, "leadsRequireProfile", false)) {
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Checked again inside the UI runnable, because the activity may
                                // have started finishing between posting and running.
                                if (activity != null && !activity.isFinishing()) {
                                    new AlertDialog.Builder(activity)
                                        .setTitle(SyncEngine.localizeString(activity, "Your Profile"))
                                        .setMessage(SyncEngine.localizeString(activity, "profileRequiredNagMessage", "It looks like you haven't filled in your profile yet. You must do so in order to use this application."))
                                        .setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                addFragment(new MyProfileFragment());
                                            }
                                        })
                                        .setCancelable(false)
                                        .create()
                                        .show();
                                }
                            }
                        });
                    }
                } else if (SyncEngine.isFeatureEnabled(activity, "leads", false)) {
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (activity != null && !activity.isFinishing()) {
                                    new AlertDialog.Builder(activity)
                                        .setTitle(SyncEngine.localizeString(activity, "Your Profile"))
                                        .setMessage(SyncEngine.localizeString(activity, "profileNagMessage", "It looks like you haven't filled in your profile yet.\n\nFilling in your profile enables the ability to exchange virtual business cards and use the Friends feature."))
                                        .setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                addFragment(new MyProfileFragment());
                                            }
                                        })
                                        .setNegativeButton(SyncEngine.localizeString(activity, "Not Now"), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                        .setCancelable(false)
                                        .create()
                                        .show();
                                }
                            }
                        });
                    }
                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        GCMIntentService.setDelegate(this);

        if(GCMIntentService.updateAvailable) {
            // The flag is cleared after starting the task, so the same pending update runs once.
            new Update().execute(activity);
            GCMIntentService.updateAvailable = false;
        }

        if (SyncEngine.isFeatureEnabled(activity, "screenReaderOrientationLock", false)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", android.content.Context.MODE_PRIVATE);
        if(prefs.getBoolean("dashboardRefresh", false))
            reload(false);
        else if (screenName.equals("dashboard") && isInitializationComplete())
            triggerDashboardContextualHelp();

        if(quickAccessBar != null)
            shouldUpdateActionBar = true;

        if(screenName.equals("dashboard")) {
            Utils.clearNotifications(activity);
            prefs.edit().remove("selectedBooth").commit();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    updateIcon();
                }
            }, 100);
        }

        updateActionBarTitle();
    }

    /**
     * Marks the dashboard for a full reload at the next onResume. reload clears the flag again
     * when it runs.
     */
    public static void queueDashboardRefresh(Context context) {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("dashboardRefresh", true);
        editor.commit();
    }

    void updateContent() {
        // onlyUpdate true: the screen is re-rendered only when the stored version differs from the
        // current one.
        reload(true);
    }

    /**
     * Uploads user information off the UI thread, then refreshes the screen on the UI thread.
     */
    private class Update extends AsyncTask<Context, Void, Void> {

        protected Void doInBackground(Context ... params) {
            final Context ctx = params[0];
            SyncEngine.sendUserInformation(ctx);
            return null;
        }

        protected void onPostExecute(Void res) {
            updateContent();
        }
    }

    /**
     * The constructor runs on the calling thread and reads the show record's screen list. The
     * background step loads the screen JSON, preferring the screens table (translated) and falling
     * back to the show record's "screens" array by name. The post step picks a dashboard fallback,
     * a pop, a no-op when unchanged, or a render.
     */
    private class ScreenFetchTask extends AsyncTask<Void, Void, Void> {
        JSONObject newScreen = null;
        JSONArray screens;
        JSONObject show;

        boolean onlyIfNeeded, updateActionBar;

        public ScreenFetchTask(boolean onlyIfNeeded, boolean updateActionBar) {
            this.onlyIfNeeded = onlyIfNeeded;
            this.updateActionBar = updateActionBar;

            this.show = SyncEngine.getShowRecord(activity);
            this.screens = show.optJSONArray("screens");
        }

        protected Void doInBackground(Void ... params) {
            QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT json FROM screens WHERE name = ?", new String[]{screenName});
            if (c.moveToFirst()) {
                try {
                    // The stored JSON passes through the translation helper for the current
                    // language before parsing. A parse error leaves newScreen null, which lets the
                    // show record fallback run.
                    newScreen = new JSONObject(Utils.getScreenTranslation(activity, screenName, c.getString(0), language));
                } catch (JSONException exc) {
                    exc.printStackTrace();
                }
            }
            if (screens != null && newScreen == null) {
                // The loop does not stop at a match, so with duplicate names the last matching
                // entry wins.
                for (int i = 0; i < screens.length(); i++) {
                    JSONObject screen = screens.optJSONObject(i);
                    if (screen.optString("name").equals(screenName)) {
                        String translatedScreen = Utils.getScreenTranslation(activity, screenName, null, language);
                        if (translatedScreen == null) {
                            // With no translation available the raw definition is used, and a
                            // translation that fails to parse also falls back to it.
                            newScreen = screen;
                        } else {
                            try {
                                newScreen = new JSONObject(translatedScreen);
                            } catch (Exception e) {
                                e.printStackTrace();
                                newScreen = screen;
                            }
                        }
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(Void stupid) {
            // The dashboard falls back to the JSON bundled as a raw resource. A parse failure
            // there leaves newScreen null.
            if (newScreen == null && "dashboard".equals(screenName)) {
                try {
                    newScreen = new JSONObject(Utils.readRawTextFile(activity, R.raw.dashboard));
                } catch (JSONException jsone) {
                }
            }
            if (newScreen == null) {
                // Any screen with no definition removes this fragment.
                popLastFragment();
            } else if (onlyIfNeeded && newScreen != null && screen != null && newScreen.optInt("version", 0) == screen.optInt("version", 0)) {
                //Screen hasn't been updated, do nothing
            } else {
                screen = newScreen;
                if (updateActionBar) {
                    // The title is localised, with the raw title as the fallback text.
                    setActionBarTitle(SyncEngine.localizeString(activity, screen.optString("title"), screen.optString("title")));
                    Fragment topFragment = ((PanesActivity)activity).getActiveNavTopFragment();
                    // Action bar items are rebuilt only when this fragment or the dashboard is
                    // what the user currently sees.
                    if(isActiveFragment() ||
                       (topFragment != null && topFragment instanceof TimedFragment &&
                         ((TimedFragment) topFragment).fragmentTag.equals("ScreenRendererFragment_dashboard")))
                        onActionBarAttach();

                    updateActionBarTitle();
                }
                // The action bar flag travels through the render task to onPageFinished by way of
                // shouldUpdateActionBar.
                new RenderHtmlTask().execute(updateActionBar, null, null);
            }
        }
    }

    /**
     * doInBackground builds the page HTML. The dashboard is rendered from the themed template in
     * the order ad, notifications, content, about, then "main.content" and "main". Other screens
     * use the empty template with the screen's CSS and html block. onPostExecute loads the HTML on
     * the UI thread, recounts, marks initialisation complete, and sets up the forced-show check
     * once.
     */
    private class RenderHtmlTask extends AsyncTask<Boolean, Void, Void> {

        private boolean updateActionBar;
        private String html = "";

        protected Void doInBackground(Boolean... args) {
            updateActionBar = args[0];
            htmlChunkCtr = 0;
            localizedHtmlChunks = new HashMap<String, String>();
            if (screenName.equals("dashboard")) {
                Template tpl = FMTemplateTheme.getTemplate(activity, screenName, "dashboard", null);

                renderAdBanner(tpl);
                renderNotifications(tpl, updateActionBar);
                renderContent(tpl);
                renderAboutButtons(tpl);

                try {
                    // Parsed after renderContent and renderAboutButtons because it encloses both
                    // of their blocks.
                    tpl.parse("main.content");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Rollbar.reportException(ex);
                }

                //Finally, render the HTML values into the template
                tpl.assign("TMPLHTMLCLASS", "no_bg");
                tpl.assign("TMPLHTMLBODYCLASS", "no_bg");
                tpl.assign("TMPLBODYCLASS", "no_bg");
                try {
                    tpl.parse("main");
                    // If parsing fails, html keeps its initial empty string and an empty page is
                    // loaded.
                    html = tpl.out();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Rollbar.reportException(ex);
                }
            } else {

                //Fetch the template & render html fields
                Template tpl = FMTemplateTheme.getTemplateFromString(activity, screenName, getEmptyTemplateSrc(), parseScreenCSS(),true,false);
                renderHtmlBlock(tpl);

                try {
                    tpl.assign("TMPLHTMLCLASS", "no_bg");
                    tpl.assign("TMPLHTMLBODYCLASS", "no_bg");
                    tpl.assign("TMPLBODYCLASS", "no_bg");
                    tpl.parse("main");
                    html = tpl.out();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Rollbar.reportException(ex);
                }
            }
            return null;
        }

        protected void onPostExecute(Void res) {
            // Handed to onPageFinished, which runs after the load started below.
            shouldUpdateActionBar = updateActionBar;
            // Initialisation is marked incomplete during the load and complete afterwards.
            // isInitializationComplete gates the contextual help in onResume, the ad refresh and
            // the forced-show check.
            resetInitialization();
            // A new interface object is installed under the name "Android" on each render,
            // replacing the previous one under that name.
            webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
            // The asset base URL lets relative references in the generated HTML resolve against
            // the app's bundled assets.
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
            // Recounts on the UI thread, so the fields are current when onPageFinished pushes them
            // into the page.
            updateAlertsMessagesAndFriends(updateActionBar);

            initializationComplete();

            // Set up once per fragment: the runnable stays non-null until onDestroy, so later
            // renders skip this block.
            if (forcedShowCheck == null) {
                try {
                    JSONObject shellData = ShellUtils.getShellData(activity);
                    // Without shell data no forced-show check is created.
                    if(shellData == null)
                        return;

                    final JSONObject settings = shellData.getJSONObject("settings");
                    final SharedPreferences slugPrefs = activity.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE);

                    // The period is updated only when a forced show code is configured. Being
                    // static, an earlier value carries over otherwise. A missing
                    // forcedRepeatPeriod makes getLong throw, which is caught below and leaves the
                    // check unset.
                    if(settings.has("forcedShowCode") && settings.optString("forcedShowCode", "").length() > 0) {
                        long forcedRepeatPeriod = settings.getLong("forcedRepeatPeriod");
                        millisTillRepeat = forcedRepeatPeriod * 60 * 1000;
                    }
                    // The user's earlier manual show choice is cleared at this first render, which
                    // lets the forced show apply again.
                    if (slugPrefs.getBoolean("userSelectedShow", false)) {
                        slugPrefs.edit().putBoolean("userSelectedShow", false).apply();
                    }

                    // Runs on the UI thread through the WebView's message queue. Once
                    // initialisation is complete, if a forced show is configured and the user has
                    // not chosen a show since, the configured show is looked up. When the period
                    // has elapsed and that show is not the current one, the sync target opens. It
                    // re-posts itself while the period is positive and the field is non-null.
                    forcedShowCheck = new Runnable() {
                        public void run() {
                            try {
                                if ((webView != null) && (millisTillRepeat > 0) && (forcedShowCheck != null)) {
                                    if (isInitializationComplete()) {

                                        FMShow forcedShow = null;
                                        if (settings.has("forcedShowCode") && settings.optString("forcedShowCode", "").length() > 0 && !slugPrefs.getBoolean("userSelectedShow", false)) {
                                            forcedShow = ShellUtils.getShow(activity, settings.optString("forcedShowCode", ""));
                                        }

                                        if (forcedShow != null) {

                                            // A missing timestamp reads as 0, so the first check
                                            // finds the period elapsed.
                                            long lastForcedToShow = slugPrefs.getLong("lastForcedToShow", 0);
                                            long val = new Date().getTime();//UTC time of now
                                            long timeDiff = val - lastForcedToShow;

                                            // With a period of 1,800,000 ms and the last forced
                                            // switch 2,000,000 ms ago, the difference meets the
                                            // period and the switch is attempted.
                                            if (timeDiff >= millisTillRepeat) {
                                                // Underscores in the forced show's abbreviation
                                                // become hyphens before comparing, so "abc_2"
                                                // matches a current "abc-2".
                                                if (!forcedShow.abbreviation.replace("_", "-").equals(SyncEngine.abbreviation(activity)))
                                                    openTarget("sync");
                                            }

                                        }
                                    }
                                    // The runnable re-posts even when initialisation is still
                                    // incomplete, so it retries after another full period.
                                    webView.postDelayed(this, millisTillRepeat);
                                }
                            } catch(Exception ex) {
                                ex.printStackTrace();
                                Rollbar.reportException(ex);
                            }
                        }
                    };
                } catch(Exception ex) {
                    ex.printStackTrace();
                    Rollbar.reportException(ex);
                }

                // First scheduling, which happens only when a period was configured and the
                // runnable was created.
                if( (millisTillRepeat > 0) && (forcedShowCheck != null))
                    webView.postDelayed(forcedShowCheck, millisTillRepeat);
            }
        }
    }


    public class ScreenRendererWebViewClient extends WebViewClient {
        /**
         * Runs after each page load. At most one dialog flow starts: the new-show notice when the
         * gentleNudge flag is set, the forced-show notice when forcedToShow is set and no forced
         * dialog is recorded as displayed, and otherwise the Bluetooth check. The dashboard then
         * gets its live data, the loading dialog closes, and a requested background sync starts.
         */
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (android.os.Build.VERSION.SDK_INT < 19) {
                parentView.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
            }
            if(isCustomBackgroundEnabled()) {
                Utils.makeWebviewTransparent(activity, parentView, webView);
            }
            webView.setBackgroundColor(Color.TRANSPARENT);
            SharedPreferences slugPrefs = activity.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE);
            if(slugPrefs.getBoolean("gentleNudge", false)) {
                // Each slug flag is removed before its dialog, so later page loads do not show it
                // again.
                slugPrefs.edit().remove("gentleNudge").commit();
                msaUpdateNotification();
            } else if(slugPrefs.getBoolean("forcedToShow", false)) {
                slugPrefs.edit().remove("forcedToShow").commit();
                FMShow show = ShellUtils.getShow(activity, SyncEngine.abbreviation(activity));
                String showTitle = show.name;
                if(!showForcedDialogDisplayed(activity))
                    displayShowForcedDialog(showTitle);
            } else
                checkBluetooth();

            if (screenName.equals("dashboard")) {
                updateDashboardSyncBanner();
                // Uses the flag carried from RenderHtmlTask, then restores the default of true for
                // the next load.
                updateNotifications(shouldUpdateActionBar);

                shouldUpdateActionBar = true;
                if(!initialTargetShown)
                    triggerDashboardContextualHelp();
                // Notifies the page that it has loaded, then applies the background, in that order
                // after the data pushes above.
                dashboardInterface.setTemplateLoaded(activity);
                Utils.applyBackgroundWebView(activity, parentView);
            }
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            if (getArguments().containsKey("startBgSync")) {
                // The argument is removed before the sync starts, so the background sync runs once
                // even though this callback runs after every page load.
                getArguments().remove("startBgSync");
                SyncConveniences.performBackgroundSync(activity, new SyncEngine.Delegate(){
                    public void syncDone() {
                        SyncConveniences.handleSyncComplete(activity);
                    }
                });
            }
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returns true when the fragment handled the URL, and otherwise defers to the default
            // WebViewClient behaviour.
            return ScreenRendererFragment.this.shouldOverrideUrlLoading(view, url) ? true : super.shouldOverrideUrlLoading(view, url);
        }

    }

    /**
     * Driven by the number of upcoming shows. With more than one, the user can exit to the shows
     * list. With exactly one, Open switches to that show. With none, no dialog appears.
     */
    private void msaUpdateNotification() {
        if (activity != null && !activity.isFinishing()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            List<JSONObject> shows = ShellUtils.getUpcommingShows(activity, false);
            if (shows.size() > 1) {
                alert.setTitle(SyncEngine.localizeString(activity, "New %%Shows%% are available", "New Shows are available"));
                alert.setPositiveButton(SyncEngine.localizeString(activity, "Exit to Shows List"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int btn) {
                        dialog.dismiss();
                        cancelBannerRefreshTimer();
                        activity.finish();
                    }
                });
                alert.setNegativeButton(SyncEngine.localizeString(activity, "Dismiss"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int btn) {
                        dialog.dismiss();
                        checkBluetooth();
                    }
                });
            } else if (shows.size() == 1) {
                JSONObject show = shows.get(0);
                String showName = show.optString("name", "New Show");
                final FMShow showData = ShellUtils.getShow(activity, show.optString("abbreviation"));
                alert.setTitle(SyncEngine.localizeString(activity, "{App Name} is available to install", "{App Name} is available to install").replace("{App Name}", showName));
                alert.setPositiveButton(SyncEngine.localizeString(activity, "Open"), new DialogInterface.OnClickListener() {
                    // Switching finishes this activity and deactivates the current show. It then
                    // stores the new abbreviation (underscores as hyphens) and lock state,
                    // prepares files when the show is not installed, and starts LaunchScreen.
                    public void onClick(DialogInterface dialog, int btn) {
                        dialog.dismiss();
                        cancelBannerRefreshTimer();
                        activity.finish();
                        Utils.deactivateShow(activity);

                        SharedPreferences prefs = activity.getSharedPreferences("Prefs", android.content.Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("fm_abbreviation", showData.abbreviation.replace("_", "-"));
                        editor.putBoolean("locked", showData.locked);
                        editor.commit();
                        FMApplication.updateRollbarCustomData(activity);

                        if (!ShellUtils.isShowInstalled(activity, showData.abbreviation)) {
                            File f = ShellUtils.getFilesDir(activity);
                            f.mkdirs();
                            ShellUtils.copySharedProfileData(activity);

                            ShellStats.logAction(activity, "Show Opened", showData.abbreviation);
                        } else {
                            ShellStats.logAction(activity, "Show Installed", showData.abbreviation);
                        }

                        Intent i = new Intent(activity, LaunchScreen.class);
                        // NEW_TASK with CLEAR_TASK replaces the whole task, so LaunchScreen starts
                        // fresh with shellRefresh set.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("shellRefresh", true);
                        activity.startActivity(i);
                    }
                });
                alert.setNegativeButton(SyncEngine.localizeString(activity, "Dismiss"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int btn) {
                        dialog.dismiss();
                    }
                });
            } else {
                return;
            }
            if (activity != null && !activity.isFinishing())
                alert.show();
        }
    }

    @Override
    protected void populateActionBarMenuItems(List<View> actionbarMenuItems) {
        // With no screen loaded yet, the list is set to null and no buttons are added.
        if(screen == null) {
            this.actionbarMenuItems = null;
            return;
        }

        // Only settings icons get these margins as a tag, and sync icons have no tag.
        MenuItemAttributes menuAttrs = new MenuItemAttributes();
        menuAttrs.leftMargin = 0;
        menuAttrs.rightMargin = 15;

        // LayoutParams sizes are in pixels, so each icon is 24 by 24 pixels.
        LinearLayout.LayoutParams syncButtonLayoutParams = new LinearLayout.LayoutParams(24, 24);
        // Only the images "sync.png" and "settings_small.png" map to built-in icons, and any other
        // image value adds nothing. When both sides define a sync button, the field sync ends up
        // pointing to the right-hand one.
        if (screen.has("leftButton")) {
            JSONObject leftButton = screen.optJSONObject("leftButton");
            if (leftButton.has("image")) {
                String image = leftButton.optString("image");

                if ("sync.png".equals(image)) {
                    sync = new ImageView(activity);
                    sync.setClickable(true);
                    // The left sync icon starts in the normal state. The right one gets its colour
                    // from updateSyncIcon.
                    sync.setImageResource(R.drawable.sync_ab);
                    sync.setLayoutParams(syncButtonLayoutParams);
                    sync.setScaleType(ImageView.ScaleType.FIT_XY);

                    sync.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            openTarget("sync");
                        }
                    });
                    actionbarMenuItems.add(sync);
                } else if ("settings_small.png".equals(image)) {
                    ImageView settings = new ImageView(activity);
                    settings.setClickable(true);
                    settings.setImageResource(R.drawable.settings_small);
                    settings.setLayoutParams(syncButtonLayoutParams);
                    settings.setScaleType(ImageView.ScaleType.FIT_XY);
                    settings.setTag(menuAttrs);

                    settings.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            openTarget("settings");
                        }
                    });

                    actionbarMenuItems.add(settings);
                }
            }
        }


        if (screen.has("rightButton")) {
            JSONObject rightButton = screen.optJSONObject("rightButton");
            if(rightButton.has("image")) {
                String image = rightButton.optString("image");
                if ("sync.png".equals(image)) {
                    sync = new ImageView(activity);
                    sync.setClickable(true);
                    sync.setScaleType(ImageView.ScaleType.FIT_XY);
                    // Sets the red or the normal sync image according to the pending-sync state
                    // before the icon is added.
                    updateSyncIcon();
                    sync.setLayoutParams(syncButtonLayoutParams);
                    sync.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            openTarget("sync");
                        }
                    });
                    actionbarMenuItems.add(sync);

                } else if ("settings_small.png".equals(image)) {
                    ImageView settings = new ImageView(activity);
                    settings.setClickable(true);
                    settings.setImageResource(R.drawable.settings_small);
                    settings.setLayoutParams(syncButtonLayoutParams);
                    settings.setScaleType(ImageView.ScaleType.FIT_XY);
                    settings.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            openTarget("settings");
                        }
                    });
                    settings.setTag(menuAttrs);
                    actionbarMenuItems.add(settings);
                }
            }

        }
    }

    /**
     * Called from onStop, and by the banner loop when the show abbreviation is missing.
     */
    protected void cancelTimers() {
        cancelBannerRefreshTimer();
        cancelSyncCheckTimer();
    }

    /**
     * shutdownNow interrupts a running check. Nulling the field lets the next onStart create a new
     * executor.
     */
    private void cancelSyncCheckTimer() {
        if (syncCheckExecutor != null) {
            syncCheckRunning = false;
            syncCheckExecutor.shutdownNow();
            syncCheckExecutor = null;
        }
    }

    private void cancelBannerRefreshTimer() {
        if (adRefreshHandler != null) {
            // Queued runs are removed, and nulling the handler and clearing the flag stops the
            // banner loop, because the runnable re-posts only when both are set.
            adRefreshHandler.removeCallbacksAndMessages(null);
            adRefreshHandler = null;
        }
        // Cleared even when no handler existed, so a runnable that is already executing does not
        // re-post.
        bannerRefreshRunning = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        UserDatabase.timeAction(activity, "Screen: " + screenName);

        if ("dashboard".equals(screenName)) {
            final Runnable refreshTask = new Runnable() {
                public void run() {
                    try {
                        // A cancelled loop or a missing activity ends this run, and the finally
                        // block does not re-post because the flag is false.
                        if (!bannerRefreshRunning || activity == null) {
                            return;
                        }
                        String abbreviation = SyncEngine.abbreviation(activity);
                        if (abbreviation == null || abbreviation.length() < 1) {
                            // This runnable already runs on the UI thread's handler, so
                            // runOnUiThread calls cancelTimers immediately. The finally block then
                            // sees a null handler and does not re-post.
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    cancelTimers();
                                }
                            });
                            return;
                        }

                        if (dashboardInterface != null) {
                            AdEngine.Ad ad = AdEngine.getNextAd(activity);
                            // With no ad or an unfinished render this round is skipped, but the
                            // finally block still schedules the next one.
                            if (ad == null || !isInitializationComplete())
                                return;

                            dashboardInterface.showAds(true);
                            String imageUrl;
                            Uri imageUri = ImageCaching.localURLForURL(activity, ad.bannerImageURL, false);
                            if (imageUri == null)
                                ImageCaching.cacheURL(activity, ad.bannerImageURL, null);

                            UserDatabase.logAction(activity, "Ad View", ad.serverId);

                            imageUrl = imageUri != null ? imageUri.toString() : ad.bannerImageURL;
                            if (!imageUrl.startsWith("file://") && !imageUrl.startsWith("http://") && !imageUrl.startsWith("https://"))
                                imageUrl = "file://" + imageUrl;

                            String ultimateLinkUrl = SyncEngine.urlscheme(activity) + "://trackAdClick?ad=" + Long.toString(ad.rowid);

                            dashboardInterface.changeAd(imageUrl, ultimateLinkUrl);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Rollbar.reportException(ex);
                    } finally {
                        // Re-posts every bannerRefreshPeriod seconds: 30 gives 30 * 1000 = 30,000
                        // ms.
                        if (adRefreshHandler != null && bannerRefreshRunning)
                            adRefreshHandler.postDelayed(this, SyncEngine.bannerRefreshPeriod(activity) * 1000L);
                    }
                }
            };
            if (adRefreshHandler == null) {
                adRefreshHandler = new Handler();
                bannerRefreshRunning = true;
                // The first refresh waits one full period, because the freshly rendered page
                // already shows an ad.
                adRefreshHandler.postDelayed(refreshTask, SyncEngine.bannerRefreshPeriod(activity) * 1000L);
            }


            final Runnable syncCheckTask = new Runnable() {
                public void run() {
                    // Runs on the executor thread and skips the work after cancelSyncCheckTimer
                    // has cleared the flag.
                    if (syncCheckRunning) {
                        updateDashboardSyncBanner();
                    }
                }
            };
            if (syncCheckExecutor == null) {
                syncCheckRunning = true;
                syncCheckExecutor = new ScheduledThreadPoolExecutor(1);
                // The first check runs immediately, then repeats after versionCheckTime seconds:
                // the default 600 gives 600,000 ms between runs.
                syncCheckExecutor.scheduleWithFixedDelay(syncCheckTask, 0,
                        (long) (SyncEngine.positiveFloatNamed(activity, "versionCheckTime", 600f) * 1000), TimeUnit.MILLISECONDS);
            }

            SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", android.content.Context.MODE_PRIVATE);
            // The flag is cleared before the dialog is shown, so the notice appears once per
            // unlink.
            if (prefs.getBoolean("unlinked", false)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("unlinked", false);
                editor.commit();

                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setMessage(SyncEngine.localizeString(activity, "The existing exhibitor staff account has been unlinked from this device"));
                dialog.setTitle(SyncEngine.localizeString(activity, "Unlinked"));
                dialog.setNeutralButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

    private boolean connectivityCheck() {
        final ConnectivityManager conMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        // Returns true only when an active network exists and reports itself both connected and
        // available.
        if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
            return true;
        }
        return false;
    }

    public void openTarget(String target) {
        if (!target.contains("://"))
            target = SyncEngine.urlscheme(activity) + "://" + target;
        PanesURILauncher.launchUri(activity, Uri.parse(target), screenName, this);
    }

    /**
     * Any ?position suffix is stripped first. An "offer" host stops the banner loop. A last path
     * segment ending in .pdf starts the document flow. scheduleItem URLs may open a meeting.
     * trackAdClick URLs are resolved to the ad's destination. Everything else goes to
     * htmlViewShouldOverrideUrlLoading.
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        url = removePosition(url);

        Uri u = Uri.parse(url);
        if(u.getHost() != null && u.getHost().equals("offer")) {
            cancelBannerRefreshTimer();
        }
        String host = u.getLastPathSegment();
        if (host != null) {
            String [] urlParts = host.split("\\.");
            String ext = urlParts[urlParts.length-1];
            if(ext.toLowerCase().equals("pdf")) {
                //Handle PDF openings
                DownloadsManager.addListener(this);
                pendingDocumentUrl = url;
                handleDocument(urlParts[urlParts.length-2], url);
                return true;
            }
        } else if(u.getScheme().equals(SyncEngine.urlscheme(activity)) && u.getHost().equals("scheduleItem")) {
            String [] urlParts = u.toString().split("=");
            Cursor sicursor = UserDatabase.getDatabase(activity).rawQuery("SELECT serverID from userScheduleItems WHERE rowId = ?", new String[] {urlParts[urlParts.length - 1]});
            // The meeting detail opens only when the user item has a server id that also exists in
            // meetings. Otherwise the URL falls through to the general launcher.
            if(sicursor.moveToFirst() && !sicursor.isNull(0) &&
               UserDatabase.queryHasResults(activity, "SELECT rowId FROM meetings WHERE serverId = ?", new String[]{sicursor.getString(0)})) {

                MeetingResponseDetailFragment meetingResponseDetailFragment = new MeetingResponseDetailFragment();
                Bundle args = new Bundle();
                args.putString("meetingid", sicursor.getString(0));
                meetingResponseDetailFragment.setArguments(args);
                openInMenu(activity, meetingResponseDetailFragment);

                return true;
            }
            sicursor.close();
        } else if(u.getScheme().equals(SyncEngine.urlscheme(activity)) && u.getHost().equals("trackAdClick")) {
            String rowid = u.getQueryParameter("ad");
            // The "ad" parameter holds the local row id written by renderAdBanner and the banner
            // refresh.
            AdEngine.Ad ad = AdEngine.load(activity, Long.valueOf(rowid));

            if (ad == null)
                return true;

            long creativesCount = AdEngine.creativesCount(activity, ad);

            UserDatabase.logAction(activity, "Ad Clicked", ad.serverId);

            // Destinations are tried in order: an offer page when there is a landing page or
            // creatives, then the ad's action, then the exhibitor, and otherwise the click is
            // consumed with no navigation.
            if ((ad.landingPageURL != null && ad.landingPageURL.length() > 0) || creativesCount > 0) {
                url = SyncEngine.urlscheme(activity) + "://offer?offer=" + ad.serverId;
            } else if (ad.action != null && ad.action.length() > 0) {
                if (ad.action.contains("://")) {
                    url = ad.action;

                    Uri uri = Uri.parse(url);
                    // An action URL whose host is an installed show and that carries a "url"
                    // parameter is handled by recursing with that inner URL.
                    if (ShellUtils.isShowInstalled(activity, uri.getHost())) {
                        String adUrl = uri.getQueryParameter("url");
                        if(adUrl != null)
                            return shouldOverrideUrlLoading(view, adUrl);
                    }
                } else {
                    url = SyncEngine.urlscheme(activity) + "://" + ad.action;
                }
            } else if (ad.exhibitorId != null && ad.exhibitorId.length() > 0) {
                url = SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor=" + ad.exhibitorId + "&ad=" + ad.serverId;
            } else {
                return true;
            }

            // Strips the position suffix again, since the new destination may carry one.
            url = removePosition(url);
        }
        return htmlViewShouldOverrideUrlLoading(view, url);
    }

    protected boolean htmlViewShouldOverrideUrlLoading(WebView view, String url) {
        Uri u = Uri.parse(url);
        boolean returnVal = true;
        if (u.getScheme().equals("schedule")) {
            String serverId = url.substring(11);
            QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[]{serverId});
            if (c.moveToFirst()) {
                EventDetailFragment eventDetailFragment = new EventDetailFragment();
                Bundle args = new Bundle();
                args.putLong("id", c.getLong(0));
                eventDetailFragment.setArguments(args);
                addFragment(eventDetailFragment);
            }
        } else if (u.getScheme().equals("speaker")) {
            String serverId = url.substring(10);
            QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM speakers WHERE serverId = ?", new String[]{serverId});
            if (c.moveToFirst()) {
                SpeakerDetailFragment speakerDetailFragment = new SpeakerDetailFragment();
                Bundle args = new Bundle();
                args.putLong("id", c.getLong(0));
                speakerDetailFragment.setArguments(args);
                addFragment(speakerDetailFragment);
            }
        } else if (url.startsWith(SyncEngine.urlscheme(activity))) {
            PanesURILauncher.launchUri(activity, Uri.parse(url), getSecondaryId(), this);
        } else if (url.startsWith("file:")) {
            return false;
        } else {
            PanesURILauncher.launchUri(activity, Uri.parse(url), getSecondaryId(), this);
        }
        return returnVal;
    }

    private String removePosition(String url) {
        if(url.endsWith("?position=right"))
            url = url.replace("?position=right", "");
        if(url.endsWith("?position=left"))
            return url.replace("?position=left", "");
        else
            return url;
    }

    private boolean canDisplayPdf(Context context, Uri pdfUri) {
        PackageManager packageManager = context.getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setDataAndType(pdfUri, "application/pdf");
        // True when at least one installed activity can view PDFs, matching only default-category
        // handlers.
        if (packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            return true;
        }
        return false;
    }


    /**
     * Not cancellable: OK opens the people list and My Profile opens the profile editor.
     */
    private void showAttendeeDialog(final Context ctx) {
        new AlertDialog.Builder(ctx)
                .setTitle(SyncEngine.localizeString(ctx, "About %%People%%", "About %%People%%", "People"))
                .setMessage(SyncEngine.localizeString(ctx, "About People Text", "The %%People%% List is populated by people who have chosen to make their profile public. To make your profile public, tap on %%My Profile%% and turn ON Publish my %%Profile%% to %%People%% list.", "People"))
                .setNegativeButton(SyncEngine.localizeString(ctx, "OK", "OK", "People"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(ctx) + "://people"), ScreenRendererFragment.this);
                    }
                }).setPositiveButton(SyncEngine.localizeString(ctx, "My Profile", "My Profile", "People"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        addFragment(new MyProfileFragment());
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Looks the URL up in the user's downloads. A completed row opens the file in a PDF viewer
     * chooser, or shows a toast when no viewer exists. A row that is not yet completed does
     * nothing, so the pending URL waits for the next downloadsChanged. With no row, the download
     * is queued and the loading dialog is shown until it completes.
     */
    private void handleDocument(String filename, String url) {
        Cursor c =  UserDatabase.getDatabase(activity).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?", new String[]{url});
        if(c.moveToFirst()) {
            if(!c.isNull(0)) {
                //Hide the loading dialog here
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // The pending URL is compared ignoring case and cleared, which stops later
                // download changes from reopening the document.
                if(url.equalsIgnoreCase(pendingDocumentUrl))
                    pendingDocumentUrl = null;

                try {
                    File file = new File(c.getString(2));
                    if(canDisplayPdf(activity, Uri.fromFile(file))) {
                        final Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(Uri.fromFile(file), "application/pdf");

                        UserDatabase.logAction(activity, "Viewing PDF", url);
                        // The chooser lets the user pick a viewer each time.
                        startActivity(Intent.createChooser(i, "Open PDF:"));
                    } else {
                        Toast.makeText(activity, SyncEngine.localizeString(activity, "Please make sure you have installed an application to view files of this type."), Toast.LENGTH_SHORT).show();
                    }
                } catch(Exception e) {
                    Toast.makeText(activity, SyncEngine.localizeString(activity, "Please make sure you have installed an application to view files of this type."), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            //Show the loading dialog while the document downloads
            if (loadingDialog == null) {
                loadingDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true);
            } else if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }

            // The file name from the URL is passed to the download, and a null name on retries is
            // never reached here because a row then exists.
            DownloadsManager.addDownload(activity, "document", null, null, null, filename, url);
            if(requestedDocuments == null)
                requestedDocuments = new ArrayList<String>();
            requestedDocuments.add(url);

            UserDatabase.logAction(activity, "Downloading PDF", url);
        }
        c.close();
    }

    @Override
    public void onPause() {
        // Stops the screen timing started in onStart and stops receiving push callbacks while
        // paused.
        super.onPause();
        UserDatabase.stopTimingAction(activity, "Screen: " + screenName);
        GCMIntentService.removeDelegate();
    }

    @Override
    public void onStop() {
        super.onStop();

        // onStart restarts both loops, each checking its own null guard.
        cancelTimers();
    }

    /**
     * Asks the server for updates in the background and updates the dashboard on the UI thread. A
     * sync is flagged when the server has updates, leads are unsynced, or the profile is marked
     * dirty. It also refreshes the action bar sync icon through updateSyncIcon.
     */
    private void updateDashboardSyncBanner() {
        new AsyncTask<Void, Void, Boolean>() {
            public Boolean doInBackground(Void... stupid) {
                return SyncEngine.serverHasUpdates(activity);
            }

            public void onPostExecute(Boolean serverHasUpdates) {
                // Stored in the static field so updateSyncIcon and other instances see the latest
                // result.
                ScreenRendererFragment.serverHasUpdates = serverHasUpdates;
                boolean syncNecessary = serverHasUpdates ||
                        LeadsListFragment.hasUnsyncedLeads(activity) ||
                        ShellUtils.getSharedPreferences(activity, "FM_Profile", android.content.Context.MODE_PRIVATE).getBoolean("profile_dirty", false);

                if(dashboardInterface != null) {
                    dashboardInterface.showSyncBanner(syncNecessary, dashboardSyncMessage, dashboardSyncCallback);
                    updateSyncIcon();
                }
            }
        }.execute();
    }

    private void updateSyncIcon() {
        // Tagged with theme_override_key true for the red image and false for the normal one. The
        // change is posted to the UI thread, since this can run from background callbacks.
        if(sync != null) {
            if ((serverHasUpdates || LeadsListFragment.hasUnsyncedLeads(activity) ||
                    ShellUtils.getSharedPreferences(activity, "FM_Profile", android.content.Context.MODE_PRIVATE).getBoolean("profile_dirty", false))) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        sync.setTag(R.id.theme_override_key, true);
                        sync.setImageResource(R.drawable.sync_red);
                        defaultBar.invalidateMenu();
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        sync.setTag(R.id.theme_override_key, false);
                        sync.setImageResource(R.drawable.sync_ab);
                        defaultBar.invalidateMenu();
                    }
                });
            }
        }
    }

    /**
     * Not cancellable, and OK continues to the Bluetooth check. Before showing, it writes false
     * for forcedDialogDisplayed, which is the value showForcedDialogDisplayed reads.
     */
    public void displayShowForcedDialog(String forcedShowTitle) {
        if(activity != null && !activity.isFinishing()) {
            AlertDialog.Builder alertShowForce = new AlertDialog.Builder(activity);
            alertShowForce.setTitle(SyncEngine.localizeString(activity, "msaShowForcedTitle", "Show Switched"));
            alertShowForce.setMessage(SyncEngine.localizeString(activity, "msaShowForcedDescription", forcedShowTitle + " has been opened automatically."));
            alertShowForce.setCancelable(false);
            alertShowForce.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int btn) {
                    dialog.dismiss();
                    checkBluetooth();
                }
            });

            SharedPreferences.Editor slugPrefsEditor = activity.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE).edit();
            slugPrefsEditor.putBoolean("forcedDialogDisplayed", false);
            slugPrefsEditor.commit();

            if(activity != null && !activity.isFinishing())
                alertShowForce.show();
        }
    }

    public static boolean showForcedDialogDisplayed(Context context) {
        SharedPreferences slugPrefs = context.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE);
        // Missing values count as false.
        return slugPrefs.getBoolean("forcedDialogDisplayed", false);
    }

    /**
     * Contract for something that can report pending server updates and refresh a dashboard
     * fragment.
     */
    public interface RefreshDashboardListener {
        public boolean serverHasUpdates();
        public void refreshDashboard(TimedFragment fragment);
    }

    public interface ScreenRendererInterface {
        public void registerForGCM();
    }

    public void onBackPressed(boolean hardwarePressed) {
        // On the dashboard, back moves the app to the background instead of popping, so the root
        // screen stays in place. Other screens pop themselves.
        if(screenName.equals("dashboard"))
            Utils.backgroundApp(activity);
        else
            popLastFragment();
    }

    public void updateIcon() {
        // The message center icon is updated only when the dashboard is the navigation top, and is
        // otherwise reset. Failures such as the activity not being a PanesActivity are reported
        // without crashing.
        try {
            Fragment topFragment = ((PanesActivity)activity).getActiveNavTopFragment();
            if(topFragment != null && topFragment instanceof TimedFragment &&
                    ((TimedFragment) topFragment).fragmentTag.equals("ScreenRendererFragment_dashboard"))
                updateMessageCenterIcon();
            else if(defaultBar != null)
                defaultBar.resetIcon();
        } catch(Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        }
    }

    public String getScreenName() { return screenName; }

    /**
     * Shows the Bluetooth reminder only when the show has beacons, the show is in progress,
     * Bluetooth is off but supported with LE, and the device is compatible. The interval is
     * timeToBeaconNag minutes converted to seconds, default 1 giving 60. With the last reminder at
     * 1,000 s and now at 1,100 s, 100 >= 60 shows it.
     */
    protected void checkBluetooth() {
        if (!IBeaconManger.hasBeacons(activity))
            return;

        Date now = new Date();
        if(SyncEngine.getShowEndDate(activity).before(now) || SyncEngine.getShowStartDate(activity).after(now) || IBeaconManger.isBluetoothEnabled() ||
           !IBeaconManger.hasBluetoothLE(activity) || IBeaconManger.getIncompatibilityReason(activity) != null)
            return;

        SharedPreferences prefs = activity.getSharedPreferences("last_occurance", Context.MODE_PRIVATE);
        Date lastNagged = new Date(prefs.getLong("beacon_nag", 0) * 1000);
        long nagTime = SyncEngine.getShowRecord(activity).optLong("timeToBeaconNag", 1) * 60;

        if((now.getTime()/1000 - prefs.getLong("beacon_nag", 0)) >= nagTime) {
            if(activity != null && !activity.isFinishing()) {
                AlertDialog.Builder bluetoothNagDialog = new AlertDialog.Builder(activity);
                bluetoothNagDialog.setTitle(SyncEngine.localizeString(activity, "bluetoothNagTitle", "Bluetooth Disabled"));
                bluetoothNagDialog.setMessage(SyncEngine.localizeString(activity, "bluetoothNagMessage", "Please enable Bluetooth in device settings to receive location based alerts."));
                bluetoothNagDialog.setCancelable(false);
                bluetoothNagDialog.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int btn) {
                        dialog.dismiss();
                    }
                });

                // The time in seconds is saved before the dialog appears, so the interval restarts
                // even if the dialog is not shown.
                prefs.edit().putLong("beacon_nag", now.getTime() / 1000).commit();

                if (activity != null && !activity.isFinishing()) {
                    bluetoothNagDialog.show();
                    UserDatabase.logAction(activity, "Bluetooth Nag Shown");
                }
            }
        }
    }
}
