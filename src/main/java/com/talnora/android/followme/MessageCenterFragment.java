/*
 * Drives the in-app message center: a WebView page, rendered from a template, that shows friends,
 * friend requests, alerts, user messages, an activity feed and meetings. Data is read from local
 * databases and preferences on background AsyncTasks or a Timer thread, cached in this fragment's
 * list and counter fields, and pushed into the page through MessageCenterInterface. Links tapped
 * in the page come back through MessageCenterWebViewClient and are either handled here, for the
 * messagecenter scheme, or handed to PanesURILauncher. Other parts of the app steer the fragment
 * with local broadcasts sent by the static helpers. Periodic refresh comes from a one-minute Timer
 * and a Handler-driven activity-feed poll, both started in onMessageCenterLoaded and stopped in
 * onStop.
 */
package com.talnora.android.followme;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.ConferenceAlert;
import com.talnora.android.followme.DataTypes.FMUserData;
import com.talnora.android.followme.DataTypes.GeofencedAlert;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.DataTypes.MeetingParticipant;
import com.talnora.android.followme.DataTypes.PersonalActivity;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ShellAlert;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.DataTypes.UserMessage;
import com.talnora.android.followme.Sync.ClientSyncManager;
import com.talnora.android.followme.Sync.PersonalActivitySync;
import com.talnora.android.followme.Sync.SyncManager;
import com.talnora.android.followme.Template.MessageCenterInterface;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.rollbar.android.Rollbar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Menu-pane fragment that also receives four kinds of callbacks: page events from the JavaScript
 * bridge, friend-sync completion, completion of its own SyncManager, and the result of a
 * friend-code submission.
 */
public class MessageCenterFragment extends TimedFragment implements MessageCenterInterface.JavascriptCallbacks, SyncEngine.UpdateFriendsCompleted, SyncManager.SyncCompleteCallback, FriendCodeEntryTask.FriendCodeEntryCallback {
    /**
     * Tab identifiers kept in currentTab and read from the "tabSelection" argument; selectTab maps
     * each one to the matching MessageCenterInterface selection call.
     */
    public static final String TAB_FRIENDS = "friends";
    public static final String TAB_ALERTS = "alerts";
    public static final String TAB_MESSAGES = "messages";
    public static final String TAB_ACTIVITY_FEED = "activity_feed";
    /**
     * Language code read during init and passed to PersonalActivity.getObjectName when activity
     * items are built.
     */
    String language;
    public static final String BASE_TAG = "MessageCenterFragment";
    public static final String CAPTION_CONTEXT = "MessageCenter";
    public static final String FRIENDS_CAPTION_CONTEXT = "Friends";
    public static final String ALERTS_CAPTION_CONTEXT = "Alerts";

    /**
     * Scheme of the internal links the page uses for actions such as addFriend or refreshFriends;
     * ShouldOverrideUrlLoadingTask handles these here instead of launching them.
     */
    private static final String messageCenterScheme = "messagecenter";

    private WebView webView;
    private Template tpl;
    /**
     * Static, so one progress dialog is shared by RequestFriendCodeTask and the OK button of the
     * code dialog; each replaces or dismisses whatever dialog the other left in this field.
     */
    private static ProgressDialog progressDialog;

    /**
     * Local broadcast actions that the static helpers send and mMessageReceiver handles; the
     * receiver only sees them while registered, which is from onActivityCreated to onDestroy.
     */
    private static final String MESSAGECENTER_FRIENDS_TAB = "friendsTab";
    private static final String MESSAGECENTER_ALERTS_TAB = "alertsTab";
    private static final String MESSAGECENTER_MESSAGES_TAB = "messagesTab";
    private static final String MESSAGECENTER_ACTIVITY_TAB = "activityTab";
    private static final String MESSAGECENTER_REFRESH_FRIENDS = "refreshFriends";
    private static final String MESSAGECENTER_REFRESH_MESSAGES = "refreshMessages";
    private static final String MESSAGECENTER_REFRESH_ACTIVITY_FEED = "refreshActivityFeed";
    private static final String MESSAGECENTER_UPDATE_ALERT = "updateAlert";
    private static final String MESSAGECENTER_INVALIDATE = "invalidateMC";

    /**
     * totalMessages and totalAlerts count every non-deleted item and only decide whether a section
     * is marked available; unreadMessagesCount and visibleAlertsCount count unread items and feed
     * the badge counts.
     */
    private int totalMessages;
    private int unreadMessagesCount;
    private int totalAlerts;

    private int visibleAlertsCount;

    /**
     * In seconds; RefreshTask first runs 60000 ms after scheduling and then every
     * REFRESH_TIMER_DURATION * 1000 ms, so about once a minute.
     */
    private static final int REFRESH_TIMER_DURATION = 60;
    private Timer refreshTimer;
    /**
     * Set during the first init load and shown as the toast text in updateStatus and in the code
     * dialog's progress dialog.
     */
    String updatingString;

    private static MessageCenterFragment instance;
    
    private MessageCenterInterface messageCenterInterface;

    /**
     * Cached data shared between the background tasks that fill it and the display methods that
     * push it to the page; setupActivityItem reads friendsList to match feed items to friends.
     */
    ArrayList<Friend> friendsList;
    ArrayList<Friend> pendingFriendsList;
    List<PersonalActivity> activities;
    List<MeetingObject> meetings;
    List<Alert> alerts;
    List<UserMessage> messages;

    SimpleDateFormat format;
    MessageCenterNav messageCenterNav;
    SyncManager syncManager;
    /**
     * Tab waiting to be selected; selectTab reads it and sets it back to null, so each request
     * selects a tab once.
     */
    String currentTab;
    /**
     * Count of feed items that passed the filters in setupActivityItem during the current redraw;
     * reset before each redraw and used to mark the feed as available or not.
     */
    int visibleActivities = 0;

    /**
     * firstLoadComplete is set once the template HTML has been loaded and makes init skip the
     * initial data fetch afterwards. update asks the next onPageFinished to reload every section.
     * loaded records that the page has had its setup call and a full data load.
     */
    boolean firstLoadComplete = false;
    public boolean update = false;
    boolean loaded;

    /**
     * Poller for the activity feed: activityFeedRefreshTask reposts itself on this handler while
     * activityFeedRefreshing is true.
     */
    Handler activityFeedRefreshHandler;
    boolean activityFeedRefreshing = false;

    /**
     * Each poll runs a background sync through syncManager, whose completion callback
     * onManagerSyncComplete then reloads the feed. Failures are logged and reported but do not
     * stop the polling.
     */
    Runnable activityFeedRefreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                syncManager.backgroundSync(activity, MessageCenterFragment.this);
            } catch (Exception ex) {
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);
            } finally {
                // Reposts only while both the handler and the flag are set;
                // cancelActivityFeedRefreshTimer clears both, so a run that is already posted
                // still happens once but does not post another. The delay is the
                // "activityPollTime" feature value in seconds, 20 by default, giving 20 * 1000 =
                // 20000 ms.
                if (activityFeedRefreshHandler != null && activityFeedRefreshing) {
                    activityFeedRefreshHandler.postDelayed(this, SyncEngine.getFeatureIntNamed(activity, "activityPollTime", 20) * 1000);
                }
            }
        }
    };

    /**
     * One receiver handles every message-center broadcast by comparing the intent action against
     * the constants and the two sync actions.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(MESSAGECENTER_FRIENDS_TAB)) {
                // A tab is selected only when it differs from the pending one, so repeated
                // broadcasts for the same tab do not queue a second selection. The 500 ms delay
                // gives the page time to settle before selectTab runs.
                if (currentTab == null || !currentTab.equals(TAB_FRIENDS)) {
                    currentTab = TAB_FRIENDS;
                    handleTabSelection(500);
                }
            } else if (action.equals(MESSAGECENTER_ALERTS_TAB)) {
                if (currentTab == null || !currentTab.equals(TAB_ALERTS)) {
                    currentTab = TAB_ALERTS;
                    handleTabSelection(500);
                }
            } else if (action.equals(MESSAGECENTER_MESSAGES_TAB)) {
                if (currentTab == null || !currentTab.equals(TAB_MESSAGES)) {
                    currentTab = TAB_MESSAGES;
                    handleTabSelection(500);
                }
            } else if (action.equals(MESSAGECENTER_ACTIVITY_TAB)) {
                if (currentTab == null || !currentTab.equals(TAB_ACTIVITY_FEED)) {
                    currentTab = TAB_ACTIVITY_FEED;
                    handleTabSelection(500);
                }
            } else if (action.equals(MESSAGECENTER_REFRESH_FRIENDS)) {
                refreshFriends();
            } else if (action.equals(MESSAGECENTER_REFRESH_MESSAGES)) {
                updateMessagesData(true);
            } else if (action.equals(MESSAGECENTER_UPDATE_ALERT)) {
                // The broadcast carries only the alert id and type, so the alert is reloaded from
                // storage, redrawn, merged into the cached list by serverId, and the unread badge
                // is counted again.
                Bundle extras = intent.getExtras();
                Alert alert = AlertConveniences.getAlert(activity, extras.getString("id"), extras.getString("type"));
                setupAlert(alert);
                cacheAlert(alert);
                updateAlertsCount();
            } else if (action.endsWith(MESSAGECENTER_INVALIDATE)) {
                firstLoadComplete = false;
                loaded = false;
                instance = null;
            } else if (action.equals("clientSyncComplete") || action.equals("arbitraryMeetingUpdated")) {
                updateActivityFeed();
                updateMeetings();
                new AsyncTask<Void,Void,Object>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // Reads and writes the "FM_Profile" preferences off the UI thread;
                            // errors are only printed, and the dirty flag stays set in that case,
                            // so a later broadcast tries again.
                            if (ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE).getBoolean("profile_dirty", false)) {
                                SyncEngine.syncPeople(activity);
                                ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE).edit().remove("profile_dirty").commit();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return null;
                    }
                }.execute();
            }
        }
    };

    /**
     * The SyncManager is built here with one PersonalActivitySync so that the polling runnable has
     * something to sync; fragmentTag is the key getInstance uses to look the fragment up.
     */
    public MessageCenterFragment() {
        super();
        this.fragmentTag = BASE_TAG;
        syncManager = new SyncManager();
        syncManager.add(new PersonalActivitySync());
    }

    /**
     * Gives the pixel width for the message-center pane as a share of the screen width, read from
     * a theme variable that differs for tablets and for other devices, with 0.90 used when the
     * variable is absent.
     */
    public static int getMessageCenterWidth(Context ctx) {
        float defaultPct = 0.90f;
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        int baseWidth = metrics.widthPixels;
        float widthPercent;
        ThemeVariable widthVar;
        if (Utils.isPanesTablet(ctx)) {
            widthVar = SyncEngine.getThemeVariable(ctx, "mc-view-width-tablet-pcnt");            
        } else {
            widthVar = SyncEngine.getThemeVariable(ctx, "mc-view-width-pcnt");            
        }
        if (widthVar != null) {
            // The theme value is parsed as a float; a value that cannot be parsed throws
            // NumberFormatException to the caller.
            widthPercent = Float.parseFloat(widthVar.value);
        } else {
            widthPercent = defaultPct;
        }
        // A positive share is applied and then capped at the full width; zero or a negative share
        // means the full width. For example, on a 1080-pixel screen 0.90 gives round(972.0) = 972,
        // 1.2 gives 1296 capped to 1080, and 0 gives 1080.
        return Math.min(widthPercent > 0 ? Math.round(baseWidth * widthPercent) : baseWidth, baseWidth); 
    }

    /**
     * Looks the fragment up by its tag in the PanesActivity menu instead of keeping a static
     * reference.
     */
    public static MessageCenterFragment getInstance(PanesActivity activity) {
        return (MessageCenterFragment) activity.getMenuFragmentByTag(BASE_TAG);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The same receiver is registered once for each of the eleven actions; the single
        // unregisterReceiver call in onDestroy removes all of its filters.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(MESSAGECENTER_FRIENDS_TAB));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(MESSAGECENTER_ALERTS_TAB));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(MESSAGECENTER_MESSAGES_TAB));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(MESSAGECENTER_ACTIVITY_TAB));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(MESSAGECENTER_REFRESH_FRIENDS));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(MESSAGECENTER_REFRESH_MESSAGES));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(MESSAGECENTER_REFRESH_ACTIVITY_FEED));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(MESSAGECENTER_UPDATE_ALERT));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(MESSAGECENTER_INVALIDATE));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("clientSyncComplete"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("arbitraryMeetingUpdated"));

        // Init must run after the receiver is registered and after the view exists, because
        // MessageCenterFragmentInit reads parentView and webView.
        init();
    }

    @Override
    public void onManagerSyncComplete() {
        updateActivityFeed();
    }

    @Override
    public void onCodeSubmitComplete(boolean success, String message, boolean connectionError) {
        if (success) {
            UserDatabase.logAction(activity, "Friend Code Success");
            friendSuccess(message);
        } else if (!connectionError) {
            UserDatabase.logAction(activity, "Friend Code Fail");
            friendError(message);
        } else {
            Utils.showConnectionError(activity, 
                    SyncEngine.localizeString(activity, "serverConnectionErrorTitle", "Unable to connect to server"), 
                    SyncEngine.localizeString(activity, "serverConnectionErrorBody", "The app is unable to connect to our servers at this time, please try again in a few minutes."),
                    false,
                    false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance survives configuration changes, so the cached lists, counters and
        // flags stay in place across them.
        setRetainInstance(true);
    }

    @SuppressLint ("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        parentView = super.onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail);

        webView = (WebView) findViewById(R.id.webview);
        // JavaScript must be on because the page reports readiness and user status through
        // MessageCenterInterface; link taps are caught by MessageCenterWebViewClient.
        webView.setWebViewClient(new MessageCenterWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // API levels below 15 render the WebView in software.
        if (Build.VERSION.SDK_INT < 15) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // No caching, so every load of the template HTML is rendered from the string passed in,
        // not from a cached copy.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        return parentView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops both refresh sources while the fragment is not visible; they are created again in
        // onMessageCenterLoaded once loaded is false.
        cancelActivityFeedRefreshTimer();
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forces the next onMessageCenterLoaded to redo the page setup and to start the refresh
        // timer and feed poller again.
        loaded = false;
    }

    public class MessageCenterWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // refreshFriends and refreshMeetings set update, so the page load that follows them
            // refreshes messages, alerts, friends and the feed once and then clears the flag.
            if (update) {
                updateMessagesData(true);
                updateAlertsData(true);
                updateFriendsData();
                updateActivityFeed();
                update = false;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any navigation inside the page counts as leaving the loaded state, so the next load
            // callback runs the full setup again.
            loaded = false;
            if (MessageCenterFragment.this.shouldOverrideUrlLoading(view, url)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

    }

    @Override
    public void onMessageCenterLoaded() {
        // On the first callback, or after loaded has been cleared, the page receives its title and
        // action links, data is loaded, and the one-minute timer and the feed poller are started;
        // otherwise only the data is reloaded.
        if (!loaded) {
            messageCenterInterface.setup(
                    SyncEngine.localizeString(activity, "Message Center"),
                    true,
                    true,
                    true,
                    SyncEngine.urlscheme(activity) + "://profile",
                    messageCenterScheme + "://changeStatus",
                    messageCenterScheme + "://addFriend",
                    messageCenterScheme + "://refreshFriends",
                    messageCenterScheme + "://markAllAlertsAsRead",
                    messageCenterScheme + "://markAllMessagesAsRead",
                    true,
                    true,
                    messageCenterScheme + "://refreshMeetings"
                    );
            // Loading runs on a background thread because loadMessageCenterData is synchronized
            // with fetchMessageCenterData, which the timer thread also calls.
            new LoadMessageCenterDataTask().execute();
            refreshTimer = new Timer();
            // First run after 60000 ms, then repeated every 60 seconds until onStop cancels the
            // timer.
            refreshTimer.schedule(new RefreshTask(), 60000, (long)(REFRESH_TIMER_DURATION * 1000));
            activityFeedRefreshHandler = new Handler();
            activityFeedRefreshing = true;
            // The first poll waits one full "activityPollTime" interval, 20 seconds by default.
            activityFeedRefreshHandler.postDelayed(activityFeedRefreshTask, SyncEngine.getFeatureIntNamed(activity, "activityPollTime", 20) * 1000);
        } else {
            new LoadMessageCenterDataTask().execute();
        }

        // Uses the 2000 ms delay so that a tab requested before the page was ready is selected
        // after the data has been pushed.
        handleTabSelection();
    }

    @Override
    public void onGetUserStatus(String status) {
        updateStatus(status);
    }

    /**
     * Runs on the Timer thread: it refetches all cached data from storage and redraws the whole
     * page, clearing loaded first so that nothing treats the page as current while this happens.
     */
    class RefreshTask extends TimerTask {
        @Override
        public void run() {
            loaded = false;
            fetchMessageCenterData(activity);
            loadMessageCenterData();
        }
    }

    /**
     * Stops the feed poller by dropping the handler and clearing the flag that
     * activityFeedRefreshTask checks before reposting itself.
     */
    private void cancelActivityFeedRefreshTimer() {
        if (activityFeedRefreshHandler != null) {
            activityFeedRefreshHandler = null;
        }
        activityFeedRefreshing = false;
    }

    /**
     * Opening the drawer fires the contextual help and starts timing the "Message Center Viewed"
     * action; onDrawerClosed stops the same timer.
     */
    public void onDrawerOpened(Activity activity) {
        triggerContextualHelp();
        UserDatabase.timeAction(activity, "Message Center Viewed");
    }

    public void onDrawerClosed(Activity activity) {
        UserDatabase.stopTimingAction(activity, "Message Center Viewed");
    }

    public void selectFriends() {
        currentTab = TAB_FRIENDS;
        selectTabInMenu();
    }

    public void selectAlerts() {
        currentTab = TAB_ALERTS;
        selectTabInMenu();
    }

    public void selectMessages() {
        currentTab = TAB_MESSAGES;
        selectTabInMenu();
    }

    public void selectActivityFeed() {
        currentTab = TAB_ACTIVITY_FEED;
        selectTabInMenu();
    }

    /**
     * Brings the menu back to its root, queues the selection of currentTab after 500 ms, and shows
     * the menu; nothing happens while the fragment is detached from an activity.
     */
    public void selectTabInMenu() {
        if (activity != null) {
            if (!((PanesActivity) activity).isAtRootMenu()) {
                ((PanesActivity) activity).openRootMenu();
            }
            handleTabSelection(500);
            ((PanesActivity) activity).showMenu();
        }
    }

    /**
     * Always returns true, so the WebView never navigates by itself; every URL is passed to
     * ShouldOverrideUrlLoadingTask, which decides what to do off the UI thread.
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        new ShouldOverrideUrlLoadingTask(url).execute();

        return true;
    }

    /**
     * Sorts one tapped URL. messagecenter links run an action in this fragment; friend and person
     * links are resolved to a person URI through the databases; anything else is launched
     * unchanged. Launching happens in onPostExecute on the UI thread, only when launchUri was set.
     */
    private class ShouldOverrideUrlLoadingTask extends AsyncTask<Void, Void, Void> {

        private String url;
        private Uri uri;
        private boolean launchUri;

        public ShouldOverrideUrlLoadingTask(String url) {
            this.url = url;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            uri = Uri.parse(url);
            // Parameters are parsed before the scheme check so that the updateStatus, friend and
            // person branches can all read them.
            Map<String, String> params = Utils.getUriParameters(activity,uri);
            String host = uri.getHost();

            // For messagecenter links launchUri stays false, so onPostExecute never launches them;
            // actions that touch the UI are posted to the UI thread from here.
            if (messageCenterScheme.equals(uri.getScheme())) {
                if (host != null) {
                    if ("markAllAlertsAsRead".equals(host)) {
                        markAllAlertsAsRead();
                    } else if ("markAllMessagesAsRead".equals(host)) {
                        markAllMessagesAsRead();
                    } else if ("addFriend".equals(host)) {
                        if (MyProfileFragment.profileFilledOut(activity)) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    addFriend();
                                }
                            });
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setTitle(SyncEngine.localizeString(activity, "mustFillOutProfileTitle", "Profile Empty", "Friends"));
                                    builder.setMessage(SyncEngine.localizeString(activity, "noProfileText", "You must fill out your profile before you can use the friends feature within this application.", "Friends"));
                                    builder.setNeutralButton(SyncEngine.localizeString(activity, "My Profile","My Profile", "Friends"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://profile"), MessageCenterFragment.this);
                                        }
                                    });
                                    builder.setNegativeButton(SyncEngine.localizeString(activity, "OK","OK", "Friends"), null);
                                    builder.create().show();
                                }
                            });

                        }
                    } else if ("approveRequest".equals(host)) {
                        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
                            public void onConnectionDetermined(boolean isConnected, boolean captive) {
                                if (isConnected && !captive) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            new RespondToRequest("approveRequest", uri.getQueryParameter("id")).execute();
                                        }
                                    });
                                } else if (captive) {
                                    Utils.showConnectionError(activity, 
                                            SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"), 
                                            SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."),
                                            false,
                                            false);
                                } else {
                                    Utils.showConnectionError(activity, 
                                            SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"),
                                            SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."),
                                            false,
                                            false);
                                }
                            }
                        });

                    } else if ("ignoreRequest".equals(host)) {
                        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
                            public void onConnectionDetermined(boolean isConnected, boolean captive) {
                                if (isConnected && !captive) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            new RespondToRequest("ignoreRequest", uri.getQueryParameter("id")).execute();
                                        }
                                    });
                                } else if (captive) {
                                    Utils.showConnectionError(activity, 
                                            SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"), 
                                            SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."),
                                            false,
                                            false);
                                } else {
                                    Utils.showConnectionError(activity, 
                                            SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"), 
                                            SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."),
                                            false,
                                            false);                                    
                                }
                            }
                        });

                    } else if ("updateStatus".equals(host)) {
                        final String status = params.get("status");
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                updateStatus(status != null ? status : "");
                            }
                        });
                    } else if ("refreshFriends".equals(host)) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                refreshFriends();
                            }
                        });
                    } else if ("changeStatus".equals(host)) {
                        // changeStatus asks the page for the user's status; the answer arrives
                        // through onGetUserStatus, which calls updateStatus. The "ready" host
                        // marks the template as loaded.
                        messageCenterInterface.getUserStatus();
                    } else if (uri.getHost().equals("ready")) {
                        messageCenterInterface.setTemplateLoaded(activity);
                    } else if ("refreshMeetings".equals(host)) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                refreshMeetings();
                            }
                        });
                    }
                }
            } else if ("friend".equals(host)) {
                try {
                    String friendId = params.get("id");
                    launchUri = UserDatabase.queryHasResults(activity, "SELECT rowid FROM friends WHERE serverId = ? LIMIT 1", new String[] { friendId });
                    if (!launchUri) {
                        QueryResults attendee = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM people WHERE attendee_id = ? LIMIT 1", new String[] {friendId});
                        if (attendee.moveToFirst()) {
                            launchUri = true;
                            uri = Uri.parse(SyncEngine.urlscheme(activity) + "://person?person=" + attendee.getString(0));
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
                }
            } else if ("person".equals(host)) {
                String personId = params.get("id");
                try {
                    // The id may be either an attendee_id or a serverId; the first match is
                    // rewritten into the person link the app understands.
                    QueryResults attendee = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM people WHERE attendee_id = ? OR serverId = ? LIMIT 1", new String[] { personId, personId });
                    if (attendee.moveToFirst()) {
                        launchUri = true;
                        uri = Uri.parse(SyncEngine.urlscheme(activity) + "://person?person=" + attendee.getString(0));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
                }
            } else {
                if ("profile".equals(host)) {
                    UserDatabase.logAction(activity, "Message Center Edit Profile Tapped");
                } else if ("message".equals(host)) {
                    currentTab = TAB_MESSAGES;
                } else if ("alert".equals(host)) {
                    currentTab = TAB_ALERTS;
                } 

                launchUri = true;
            }

            return null;
        }

        @Override 
        public void onPostExecute(Void v) {
            // Runs on the UI thread after the background lookups, with uri possibly rewritten by
            // the friend or person branches.
            if (launchUri) {
                PanesURILauncher.launchUri(activity, uri, MessageCenterFragment.this);
            }
        }
    }

    protected void init() {
        new MessageCenterFragmentInit().execute();
    }

    /**
     * First setup of the page: the date format and nav bar are built on the UI thread, the
     * template and bridge in the background, and the HTML is loaded into the WebView at the end.
     * Data is fetched only before the first complete load.
     */
    private class MessageCenterFragmentInit extends AsyncTask<Void, Void, Void> {

        List<FMUserData> alertsAndMessages;

        @Override
        public void onPreExecute() {
            // The shared date-time format is set to the database time zone, so alert and message
            // times are shown in the zone the data uses, not the device's zone.
            format = Utils.getDateTimeFormat(activity);
            format.setTimeZone(FMDatabase.getTimeZone(activity));
            messageCenterNav = new MessageCenterNav(MessageCenterFragment.this, parentView.findViewById(R.id.message_center_navbar), SyncEngine.localizeString(activity, "Message Center"), true);            
        }

        @Override
        protected Void doInBackground(Void... params) {
            language = SyncEngine.getLanguage(activity);
            // When no template is found tpl stays null; then no HTML is loaded and
            // firstLoadComplete stays false, so the next init tries again.
            tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, "message_center", null);

            // A new bridge is made on every init, so the page and this fragment always talk
            // through the latest instance bound to the current webView.
            messageCenterInterface = new MessageCenterInterface(activity, webView, MessageCenterFragment.this);

            if (tpl != null) {
                tpl.assign("MCHEADERCLASS", "hide");
                tpl.parse("main");
            }

            // Reads friends, activities, alerts and messages once; later loads rely on RefreshTask
            // and the update tasks to keep the cached lists current.
            if (!firstLoadComplete) {

                fetchFriendsData(activity);
                activities = PersonalActivity.getAllActivities(activity);

                updatingString = SyncEngine.localizeString(activity, "Updating Friends", "Updating Friends...", CAPTION_CONTEXT); 

                alertsAndMessages = AlertConveniences.getAllAlertsAndMessages(activity, true, true);
                totalMessages = 0;
                unreadMessagesCount = 0;
                totalAlerts = 0;
                visibleAlertsCount = 0;

                alerts = new ArrayList<Alert>();
                messages = new ArrayList<UserMessage>();

                // Splits the combined list by type. For example, two alerts, one of them unread,
                // and three messages, one unread, give totalAlerts 2, visibleAlertsCount 1,
                // totalMessages 3 and unreadMessagesCount 1. Deleted messages are not skipped
                // here, while fetchMessageCenterData skips them.
                if (alertsAndMessages != null) {
                    for (FMUserData data : alertsAndMessages) {
                        if (data instanceof Alert) {
                            Alert alert = (Alert) data;
                            alerts.add(alert);
                            if (!alert.read) {
                                visibleAlertsCount++;
                            } 
                            totalAlerts++;
                        } else if (data instanceof UserMessage) {
                            UserMessage message = (UserMessage) data;
                            messages.add(message);
                            if (!((UserMessage)data).read) {
                                unreadMessagesCount++;
                            }
                            totalMessages++;
                        }
                    }
                }
            }

            return null;
        }

        @Override 
        public void onPostExecute(Void param) {

            // Loading the HTML with a null base URL triggers onPageFinished, and the page's ready
            // callback later leads to onMessageCenterLoaded.
            if (tpl != null) {
                webView.loadDataWithBaseURL(null, tpl.out(), "text/html", "utf-8", null);
                firstLoadComplete = true;
            }

            // Launch arguments can preselect a tab and ask for a friend refresh; both also trigger
            // the contextual help.
            Bundle args = getArguments();
            if (args != null) {
                if (args.containsKey("tabSelection")) {
                    triggerContextualHelp();
                    currentTab = args.getString("tabSelection");
                    handleTabSelection();
                }
                if (args.getBoolean("refreshFriends", false)) {
                    triggerContextualHelp();
                    refreshFriends();
                }
            }
        }
    }

    /**
     * Defaults to a 2000 ms delay, used after a fresh load so the page has time to build its
     * sections.
     */
    protected void handleTabSelection() {
        handleTabSelection(2000);
    }

    protected void handleTabSelection(int msDelay) {
        if (currentTab != null) {
            final int delay = msDelay;
            // The handler is created on the UI thread so the delayed selectTab also runs there,
            // whatever thread called this method.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            selectTab();
                        }
                    }, delay);
                }
            });
        }
    }

    /**
     * Does nothing until the bridge exists; once a tab has been selected currentTab is cleared, so
     * a later delayed call with no new request does nothing.
     */
    public void selectTab() {
        if (messageCenterInterface != null && currentTab != null) {
            if (TAB_FRIENDS.equals(currentTab)) {
                messageCenterInterface.selectFriends();
            } else if (TAB_ALERTS.equals(currentTab)) {
                messageCenterInterface.selectAlerts();
            } else if (TAB_MESSAGES.equals(currentTab)) {
                messageCenterInterface.selectMessages();
            } else if (TAB_ACTIVITY_FEED.equals(currentTab)) {
                messageCenterInterface.selectActivityFeed();
            }

            currentTab = null;
        }
    }

    private class LoadMessageCenterDataTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            loadMessageCenterData();
            return null;        
        }
    }

    /**
     * Reloads activities in the background. When a friends fetch is running, drawing is postponed
     * until that fetch finishes, so feed items are matched against the new friends list and not a
     * half-built one.
     */
    private class UpdateActivityFeedTask extends AsyncTask<Void,Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {

            activities = PersonalActivity.getAllActivities(activity);                

            return true;
        }

        @Override 
        public void onPostExecute(Boolean result) {
            if (friendsFetchTask == null) {
                displayActivityFeed();
            } else {
                friendsFetchTask.updateFeedDelayed = true;
            }
        }
    }

    /**
     * Registers itself in friendsFetchTask before starting, on the UI thread, so an
     * UpdateActivityFeedTask finishing meanwhile can ask it to draw the feed afterwards.
     */
    private class UpdateFriendsTask extends AsyncTask<Void,Void, Boolean> {
        public boolean updateFeedDelayed = false;
        
        @Override
        protected void onPreExecute() {
            friendsFetchTask = this;
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {

            fetchFriendsData(activity);

            return true;
        }

        @Override 
        public void onPostExecute(Boolean result) {
            displayFriendsData();
            // Draws the postponed feed only after displayFriendsData, then clears the request and
            // the task reference so later feed updates draw at once.
            if (updateFeedDelayed) {
                displayActivityFeed();
            }
            updateFeedDelayed =  false;
            friendsFetchTask = null;
        }

    }

    private UpdateFriendsTask friendsFetchTask = null;

    /**
     * Reloads alerts and redraws them. With an alert id it redraws only that alert; without one it
     * redraws every alert and reloads the profile header. The unread count is always recomputed
     * from the full list.
     */
    private class UpdateAlertsTask extends AsyncTask<Void,Void, Void> {

        boolean clearAlerts = false;
        String alertServerId = null;
        String alertType = null;
        Alert alertToUpdate = null;

        public UpdateAlertsTask(boolean clearAlerts, String alertServerId, String alertType) {
            this.clearAlerts = clearAlerts;
            this.alertServerId = alertServerId;
            this.alertType = alertType;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The counter is reset here and counted again in onPostExecute on the UI thread.
            visibleAlertsCount = 0;
            alerts = AlertConveniences.getAllAlerts(activity, true);

            if (alertServerId != null) {
                alertToUpdate = AlertConveniences.getAlert(activity, alertServerId,alertType); 
            }
            return null;
        }

        @Override 
        public void onPostExecute(Void params) {
            // Each alert is counted on every pass, but drawn only when no single alert was
            // requested; for example, three alerts with one unread and no id give all three
            // redrawn and a badge of 1.
            if (messageCenterInterface != null) {
                if (clearAlerts) {
                    messageCenterInterface.clearAlerts();
                }

                for (Alert alert : alerts) {
                    if (!alert.read) {
                        visibleAlertsCount++;
                    }
                    if (alertToUpdate == null) {
                        setupAlert(alert);
                    }
                }
                if (alertToUpdate != null) {
                    setupAlert(alertToUpdate);
                } else {
                    loadProfileData();                    
                }

                messageCenterInterface.setAlertsCount(visibleAlertsCount);
            }
        }
    }

    /**
     * Reloads user messages and redraws them, skipping deleted ones for both the list and the
     * unread badge.
     */
    private class UpdateMessagesTask extends AsyncTask<Void,Void, Void> {

        boolean clearMessages = false;

        public UpdateMessagesTask(boolean clearMessages) {
            this.clearMessages = clearMessages;
        }

        @Override
        protected Void doInBackground(Void... params) {

            unreadMessagesCount = 0;
            messages = AlertConveniences.getAllUserMessages(activity, true);

            return null;
        }

        @Override 
        public void onPostExecute(Void params) {
            if (messageCenterInterface != null) {
                if (clearMessages) {
                    messageCenterInterface.clearMessages();
                }
                for (UserMessage msg : messages) {
                    // A deleted message is neither drawn nor counted, so the badge matches the
                    // visible rows.
                    if (!msg.deleted) {
                        if (!msg.read) {
                            unreadMessagesCount++;
                        }
                        setupMessage(msg);
                    }
                }

                messageCenterInterface.setMessagesCount(unreadMessagesCount);
            }
        }
    }

    private class UpdateMeetingsTask extends AsyncTask<Void,Void,Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {

            meetings = MeetingManager.getAllMeetingObjects(activity);

            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            displayMeetings();
        }
    }

    /**
     * Sends the profile header to the page: name, picture path and status when the profile is
     * filled out, otherwise empty name and status with no picture.
     */
    private class LoadProfileDataTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            boolean filledOut = MyProfileFragment.profileFilledOut(activity);
            SharedPreferences myPrefs = ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE);
            String name = "";
            String imageUrl = "";
            String status = "";

            if (filledOut) {
                name = myPrefs.getString("first_name", "") + " " + myPrefs.getString("last_name", "");
                imageUrl = myPrefs.getString("FM_Profile_Picture", "");
                // Missing, empty or the literal text "null" all mean no picture.
                if (imageUrl == null || imageUrl.length() <= 0 || "null".equals(imageUrl)) {
                    imageUrl = null;
                } else {
                    imageUrl = MyProfileFragment.getPhotoPath(activity, imageUrl);
                    // "#" in the local path is encoded as "%23" so the page reads it as part of
                    // the path and not as a fragment marker.
                    imageUrl = imageUrl.replaceAll("#", Uri.encode("#"));
                }
                status = myPrefs.getString("status", "");
            }
            // Called from the background thread; name is first and last name joined by one space.
            messageCenterInterface.setProfileInformation(
                    filledOut,
                    name,
                    imageUrl,
                    status);
            return null;
        }
    }

    /**
     * Full redraw from the cached fields, called on a background thread by
     * LoadMessageCenterDataTask or on the Timer thread by RefreshTask. It is synchronized with
     * fetchMessageCenterData so a redraw never reads lists that are being replaced. Needs
     * messageCenterInterface to be set.
     */
    protected synchronized void loadMessageCenterData() {
        messageCenterInterface.clearFriends();
        messageCenterInterface.clearMeetings();
        // The friends badge shows the number of pending requests, not the number of friends.
        messageCenterInterface.setFriendsCount(pendingFriendsList != null ? pendingFriendsList.size() : 0);
        messageCenterInterface.setAlertsCount(visibleAlertsCount);
        messageCenterInterface.setMessagesCount(unreadMessagesCount);

        loadProfileData();
        displayFriendsData();
        displayMeetings();

        messageCenterInterface.setAlertsAvailable(totalAlerts > 0);
        messageCenterInterface.setMessageAvailable(totalMessages > 0);

        // Counted again by setupActivityItem during the loop below so that availability reflects
        // only items that pass its filters.
        visibleActivities = 0;

        if (alerts != null) {
            for (Alert alert : alerts) {
                setupAlert(alert);
            }
        }
        if (messages != null) {
            for (UserMessage message : messages) {
                setupMessage(message);
            }
        }
        if (activities != null) {
            for (PersonalActivity activity : activities) {
                setupActivityItem(activity);
            }
        }

        // The feed counts as available only when at least one item was drawn, not merely when
        // activities were loaded.
        messageCenterInterface.setActivityFeedAvailable(activities != null && visibleActivities > 0);

        loaded = true;
    }

    /**
     * Redraws alerts, messages, friends and meetings from the cached lists without reading
     * storage; the activity feed is left as it is.
     */
    public void updateMessageCenterData() {
        if (messageCenterInterface != null) {
            messageCenterInterface.clearAlerts();
            messageCenterInterface.clearMessages();

            messageCenterInterface.setAlertsCount(visibleAlertsCount);
            messageCenterInterface.setMessagesCount(unreadMessagesCount);

            messageCenterInterface.setAlertsAvailable(totalAlerts > 0);
            messageCenterInterface.setMessageAvailable(totalMessages > 0);

            if (alerts != null) {
                for (Alert alert : alerts) {
                    setupAlert(alert);
                }
            }
            if (messages != null) {
                for (UserMessage message : messages) {
                    setupMessage(message);
                }
            }

            displayFriendsData();
            displayMeetings();
        }
    }

    protected void loadProfileData() {
        new LoadProfileDataTask().execute();
    }

    @Override
    public void onUpdateFriendsCompleted() {
        updateFriendsData();
    }

    /**
     * Reloads every cached list and counter from storage on the calling thread, used by
     * RefreshTask before a full redraw; synchronized with loadMessageCenterData.
     */
    public synchronized void fetchMessageCenterData(Context context) {

        fetchFriendsData(context);

        ArrayList<FMUserData> alertsAndMessages = AlertConveniences.getAllAlertsAndMessages(context, true, true);

        totalMessages = 0;
        unreadMessagesCount = 0;
        totalAlerts = 0;
        visibleAlertsCount = 0;

        alerts = new ArrayList<Alert>();
        messages = new ArrayList<UserMessage>();
        // Unlike the first init, deleted messages are dropped here and do not count toward
        // totalMessages or the unread badge.
        activities = new ArrayList<PersonalActivity>();

        for (FMUserData data : alertsAndMessages) {
            if (data instanceof Alert) {
                Alert alert = (Alert) data;
                if (!alert.read) {
                    visibleAlertsCount++;
                } 
                totalAlerts++;
                alerts.add(alert);
            } else if (data instanceof UserMessage) {
                UserMessage message = (UserMessage) data;
                if (!message.deleted) {
                    messages.add(message);
                    if (!message.read) {
                        unreadMessagesCount++;
                    }
                    totalMessages++;
                }
            }
        }

        // Activities and meetings are read with the fragment's activity, not the context argument.
        activities = PersonalActivity.getAllActivities(activity);

        meetings = MeetingManager.getAllMeetingObjects(activity);

    }

    /**
     * Normalizes the friend's status and picture in place and adds one row whose link opens that
     * friend. A null, empty or "null" status becomes an empty string.
     */
    private void setupFriend(Friend friend) {
        if (friend.status == null || friend.status.length() < 1 || friend.status.equals("null")) {
            friend.status = "";
        }
        // An empty or "null" thumbnail, such as the empty string optString gives for a missing
        // key, becomes null; otherwise it is turned into a photo path through getPhotoPath.
        if (friend.profileThumbUrl == null || friend.profileThumbUrl.length() <= 0 || "null".equals(friend.profileThumbUrl)) {
            friend.profileThumbUrl = null;
        } else {
            friend.profileThumbUrl = MyProfileFragment.getPhotoPath(activity, friend.profileThumbUrl);
        }

        messageCenterInterface.setFriend(
                friend.serverId, 
                friend.firstName, 
                friend.lastName, 
                friend.status, 
                friend.profileThumbUrl,
                SyncEngine.urlscheme(activity) + "://friend?id=" + friend.serverId);
    }

    /**
     * Requests are keyed by attendeeId. The approve and ignore links come back through the
     * messagecenter scheme and start RespondToRequest, and the third link opens the requester's
     * person page.
     */
    private void setupFriendRequest(Friend request) {
        if (request.profileThumbUrl == null || request.profileThumbUrl.length() <= 0 || "null".equals(request.profileThumbUrl)) {
            request.profileThumbUrl = null;
        } else {
            request.profileThumbUrl = MyProfileFragment.getPhotoPath(activity, request.profileThumbUrl);
        }

        messageCenterInterface.setFriendRequest(
                request.attendeeId, 
                request.firstName, 
                request.lastName, 
                request.profileThumbUrl,
                messageCenterScheme + "://approveRequest?id=" + request.attendeeId,
                messageCenterScheme + "://ignoreRequest?id=" + request.attendeeId,
                SyncEngine.urlscheme(activity) + "://person?id=" + request.attendeeId
                );
    }

    /**
     * Builds the alert row and its link. Beacon alerts with an action URL get an ibeaconalert link
     * that carries both the alert id and that URL; every other alert links to
     * alert?alert=<id>&type=<type in lower case>, for example "beaconAlert" becomes "beaconalert".
     */
    private void setupAlert(Alert alert) {
        String type = AlertConveniences.getAlertType(alert);
        String url = SyncEngine.urlscheme(activity) + "://";
        // An actionUrl holding the text "null" counts as missing, like a null value.
        if (type.equals("beaconAlert") && ((IBeaconAlert) alert).actionUrl != null && !((IBeaconAlert) alert).actionUrl.equals("null")) {
            url += "ibeaconalert?ibeaconalertid=" + ((IBeaconAlert) alert).serverId + "&ibeaconalerturl=" + ((IBeaconAlert) alert).actionUrl;
        } else {
            url += "alert?alert=" + alert.serverId + "&type=" + type.toLowerCase();
        }

        // The time is shown with the shared date-time format set to the database time zone,
        // prefixed by the localized "Sent at".
        String dateFormat = SyncEngine.localizeString(activity, "Sent at") + " " + format.format(alert.date);
        messageCenterInterface.setAlert(
                alert.serverId,
                alert.title,
                dateFormat,
                alert.read,
                url
                );
    }

    /**
     * Adds one feed row when the item passes two filters: it was posted by the user or by a known
     * friend, and it either has no object type or its object has a non-blank name. Friend data,
     * when matched, overrides the item's own name, link and picture.
     */
    private void setupActivityItem(PersonalActivity activityItem) {
        Friend matchingFriend = null;
        // Requires friendsList to be non-null whenever fromId is set; the match is by friend
        // serverId.
        if (activityItem.fromId != null) {
            for (Friend friend : friendsList) {
                if (friend.serverId.equals(activityItem.fromId)) {
                    matchingFriend = friend;
                    break;
                }
            }
        }

        // Items with a fromId that matches no friend are skipped; items without a fromId are
        // always kept.
        if (matchingFriend != null || activityItem.fromId == null) {

            String objName = activityItem.getObjectName(activity, language);
            // An item tied to an object is shown only when the object's name resolves to something
            // non-blank; for example a typed item whose object name is null or "  " is hidden.
            if (activityItem.objectType == null || activityItem.objectType.length() <= 0 || (objName != null && objName.trim().length() >= 1)) {
                visibleActivities++;
                String userTarget = null;
                String name = null;
                Uri userImageUri = null;
                Uri contentImageUri = null;

                userTarget = activityItem.fromLink;
                name = activityItem.name;
                // A matched friend replaces the item's name and link with the friend's full name
                // and a friend link.
                if (matchingFriend != null) {
                    userTarget = SyncEngine.urlscheme(activity) + "://friend?id=" + matchingFriend.serverId;
                    name = matchingFriend.firstName + " " + matchingFriend.lastName;
                }
                // Picture order: the friend's thumbnail, then the item's fromImageUrl. A cached
                // local copy is used when available; otherwise caching is started and the remote
                // URL is used for this draw.
                if (matchingFriend != null && matchingFriend.profileThumbUrl != null && matchingFriend.profileThumbUrl.length() > 0 && !"null".equals(matchingFriend.profileThumbUrl)) {
                    userImageUri = ImageCaching.localURLForURL(activity, matchingFriend.profileThumbUrl, false);
                    if (userImageUri == null) {
                        ImageCaching.cacheURL(activity, matchingFriend.profileThumbUrl, null);
                        userImageUri = Uri.parse(matchingFriend.profileThumbUrl);
                    }
                } else if (activityItem.fromImageUrl != null && activityItem.fromImageUrl != null && activityItem.fromImageUrl.length() > 0 && !"null".equals(activityItem.fromImageUrl)) {
                    userImageUri = ImageCaching.localURLForURL(activity, activityItem.fromImageUrl, false);
                    if (userImageUri == null) {
                        ImageCaching.cacheURL(activity, activityItem.fromImageUrl, null);
                        userImageUri = Uri.parse(activityItem.fromImageUrl);
                    }
                }
                if (activityItem.imageUrl != null) {
                    contentImageUri = ImageCaching.localURLForURL(activity, activityItem.imageUrl, false);
                    if (contentImageUri == null) {
                        ImageCaching.cacheURL(activity, activityItem.imageUrl, null);
                        contentImageUri = Uri.parse(activityItem.imageUrl);
                    }
                }
                // The localized template is looked up by "Activity " + action, and its
                // {{OBJECTNAME}}, {{MESSAGE}} and {{OBJECTURL}} placeholders are filled in.
                String activityString = SyncEngine.localizeString(activity, "Activity " + activityItem.action);
                if (objName == null) {
                    objName = "";
                }
                activityString = activityString.replace("{{OBJECTNAME}}", objName);
                // The free-text message is HTML-encoded before it goes into the template; the
                // object name and link are inserted as they are.
                activityString = activityString.replace("{{MESSAGE}}", activityItem.message != null ? TextUtils.htmlEncode(activityItem.message) : "");
                String objectLink = "";
                // Without an objectId the link stays empty; a null link from createActivityUrl
                // also becomes empty.
                if (activityItem.objectId != null) {
                    objectLink = activityItem.createActivityUrl(activity);
                }
                if (objectLink == null) {
                    objectLink = "";
                }
                activityString = activityString.replace("{{OBJECTURL}}", objectLink);

                messageCenterInterface.setActivityItem(
                        activityItem.serverId,
                        name,
                        userTarget,
                        userImageUri != null ? userImageUri.toString() : null,
                                Utils.formatDateRelativeToNow(activity, activityItem.date),
                                activityString,
                                contentImageUri != null ? contentImageUri.toString() : null,
                                        activityItem.createActivityUrl(activity),
                                        false
                        );
            }
        }
    }

    /**
     * Builds one meeting row: a comma-separated list of participant names, a localized start date,
     * time and duration, a link by local row id, and start and last-updated times in seconds.
     */
    protected void setupMeetingObject(MeetingObject meeting) {
        String participants = "";

        // Participants without attendee data are skipped, so for names A, none and B the list is
        // "A, B".
        for (MeetingParticipant participant : meeting.participants) {
            if (participant.attendeeData != null) {
                if (participants.length() > 0) {
                    participants += ", ";
                }
                participants += participant.attendeeData.name;
            }
        }

        SimpleDateFormat dateFormat = Utils.getDateFormat(activity);
        dateFormat.setTimeZone(FMDatabase.getTimeZone(activity));
        SimpleDateFormat timeFormat = Utils.getTimeFormat(activity);
        timeFormat.setTimeZone(FMDatabase.getTimeZone(activity));

        String meetingDate = dateFormat.format(meeting.start) + " " + timeFormat.format(meeting.start);
        // Duration is printed without decimals into the "%@" slot, so 30.0 gives "... for 30
        // minutes" in the default text.
        meetingDate += " " + SyncEngine.localizeString(activity, "for %@ minutes").replace("%@", String.format("%.0f", meeting.duration));

        String target = SyncEngine.urlscheme(activity) + "://meeting?id=" + Long.toString(meeting.rowid);

        // Times are epoch seconds as float text, for example 1500 ms gives "1.5".
        messageCenterInterface.setMeetingItem(
                meeting.clientId, 
                meeting.subject, 
                participants, 
                meeting.status, 
                meetingDate, 
                Float.toString(meeting.start.getTime() / 1000.0f), 
                Float.toString(meeting.lastUpdated.getTime() / 1000.0f), 
                target);
    }

    /**
     * Merges one alert into the cached list by serverId, replacing a match or appending. With
     * cached ids [a, b], an incoming b replaces index 1 and the size stays 2; an incoming c is
     * appended and the size becomes 3.
     */
    protected void cacheAlert(Alert alert) {
        // See if we have it in the cache already
        int index;
        for (index = 0; index < alerts.size(); index++) {
            if (alerts.get(index).serverId.equals(alert.serverId)) {
                break;
            }
        }

        // Alert was in the cache; replace it
        if (index < alerts.size()) {
            alerts.set(index, alert);
        } 
        
        // No alert with this id in the cache; add it
        else {
            alerts.add(alert);
        }
    }

    /**
     * Recounts unread alerts over the whole cached list rather than adjusting the old count, so
     * replacing an alert that was already read does not change the badge by mistake.
     */
    protected void updateAlertsCount() {
        visibleAlertsCount = 0;
        for (Alert alert : alerts) {
            if (!alert.read) {
                visibleAlertsCount++;
            } 
        }
        messageCenterInterface.setAlertsCount(visibleAlertsCount);
    }

    /**
     * Uses the subject when it has non-blank text, otherwise the message body as the row title;
     * the link opens the message by serverId.
     */
    private void setupMessage(UserMessage message) {
        String url = SyncEngine.urlscheme(activity) + "://message?message=" + message.serverId;
        String subject; 
        if (message.subject != null && message.subject.trim().length() > 0) {
            subject = message.subject;
        } else {
            subject = message.message;
        }

        messageCenterInterface.setMessage(
                message.serverId,
                subject,
                format.format(message.date),
                message.read,
                url);
    }

    /**
     * Rebuilds friendsList and pendingFriendsList from the user database. Each query has its own
     * try block, so a failure in one still lets the other run, and the cursor is always closed.
     */
    private void fetchFriendsData(Context context) {
        SQLiteDatabase db = UserDatabase.getDatabase(context);
        friendsList = new ArrayList<Friend>();
        Cursor query = null;
        try {
            // Friends are sorted by last name without regard to case, so "adams" comes before
            // "Baker".
            query = db.query("friends", new String[] { "rowid as _id", "firstName", "lastName", "encryptedAsJson", "serverId" }, null, null, null, null, "upper(lastName)");
            while (query.moveToNext()) {
                Friend friend = new Friend();
                friend.rowId = query.getLong(0);
                friend.firstName = query.getString(1);
                friend.lastName = query.getString(2);
                friend.serverId = query.getString(4);
                // Status and picture URL live only in the encrypted JSON column; optString returns
                // an empty string for a missing key, which setupFriend then normalizes.
                JSONObject data = Utils.decryptAsJson(context, friend.serverId, "", query.getString(3));
                friend.status = data.optString("status");
                friend.profileThumbUrl = data.optString("profile_image_url");
                friendsList.add(friend);
            }

        } catch (Exception ex) {
            // An error ends the loop, leaving the friends rows read so far in the new list.
            ex.printStackTrace();
            Rollbar.reportException(ex);
        } finally {
            if (query != null) {
                query.close();
            }
        }

        query = null;
        try {
            // Only requests whose ignored flag is not 1 are loaded; rows where ignored is NULL do
            // not match either, because a comparison with NULL is not true in SQLite.
            query = db.rawQuery("SELECT rowid as _id, firstName, lastName, profileThumbUrl, attendeeId FROM friendRequests WHERE ignored != 1", null);

            pendingFriendsList = new ArrayList<Friend>();
            while (query.moveToNext()) {
                Friend pendingFriend = new Friend();
                pendingFriend.rowId = query.getLong(0);
                pendingFriend.firstName = query.getString(1);
                pendingFriend.lastName = query.getString(2);
                pendingFriend.profileThumbUrl = query.getString(3);
                pendingFriend.attendeeId = query.getString(4);

                pendingFriendsList.add(pendingFriend);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }
    
    /**
     * Clears and redraws all friends and then all pending requests, and updates the badge with the
     * number of requests.
     */
    private void displayFriendsData() {
        if (messageCenterInterface != null) {
            messageCenterInterface.clearFriends();

            if (friendsList != null) {
                for (Friend friend : friendsList) {
                    setupFriend(friend);
                }
            }
            if (pendingFriendsList != null) {
                for (Friend request : pendingFriendsList) {
                    setupFriendRequest(request);
                }
            }

            messageCenterInterface.setFriendsCount(pendingFriendsList.size());
        }
    }

    /**
     * Clears and redraws the feed; exceptions are only printed, so a failure while drawing leaves
     * the feed partly drawn instead of ending the caller.
     */
    private void displayActivityFeed() {
        try {
            if (messageCenterInterface != null) {
                messageCenterInterface.clearActivities();
                visibleActivities = 0;

                if (activities != null) {
                    for (PersonalActivity activity : activities) {
                        setupActivityItem(activity);
                    }
                }

                messageCenterInterface.setActivityFeedAvailable(activities !=  null && visibleActivities > 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears and redraws meetings; the section is available only when the list holds at least one
     * meeting.
     */
    private void displayMeetings() {
        if (messageCenterInterface != null) {
            messageCenterInterface.clearMeetings();

            if (meetings != null) {
                for (MeetingObject meeting : meetings) {
                    setupMeetingObject(meeting);
                }
            }

            messageCenterInterface.setMeetingsAvailable(meetings != null && meetings.size() > 0);
        }
    }

    /**
     * The public update methods each start a new background task; results are drawn in that task's
     * onPostExecute on the UI thread.
     */
    public void updateFriendsData() {
        new UpdateFriendsTask().execute();
    }

    public void updateAlertsData() {
        updateAlertsData(false);
    }

    public void updateAlertsData(boolean clearAlerts) {
        new UpdateAlertsTask(clearAlerts, null, null).execute();
    }

    public void updateAlertData(String alertServerId, String alertType) {
        new UpdateAlertsTask(false, alertServerId, alertType).execute();       
    }

    public void updateMessagesData() {
        updateMessagesData(false);
    }

    public void updateMessagesData(boolean clearMessages) {
        new UpdateMessagesTask(clearMessages).execute();
    }

    public void updateActivityFeed() {
        new UpdateActivityFeedTask().execute();
    }

    public void updateMeetings() {
        new UpdateMeetingsTask().execute();
    }

    /**
     * Marks each unread cached message as read in the user database, one UPDATE per message, in
     * the background.
     */
    private class MarkAllMessagesReadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            boolean updated = false;
            for (UserMessage message : messages) {
                if (!message.read) {
                    updated = true;
                    UserDatabase.getDatabase(activity).execSQL("UPDATE userMessages SET read = 1 WHERE serverId = ?", new String[] {message.serverId});
                }
            }
            // Only when something changed does it flag user info for sync and reload the dashboard
            // on the UI thread.
            if (updated) {
                SyncEngine.userInfoUpdated(activity);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ScreenRendererActivity.reloadDashboard(activity);
                    }
                });
            }
            return null;        
        }

        @Override 
        public void onPostExecute(Void result) {
            // Reloads messages from storage so the rows and the unread badge show the new read
            // state.
            updateMessagesData();
        }
    }

    /**
     * Marks every unread cached alert as read in the background and then reloads the alerts
     * section.
     */
    private class MarkAllAlertsReadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            markAllAlertsRead();
            return null;        
        }

        @Override 
        public void onPostExecute(Void result) {
            updateAlertsData();
        }

        private void markAllAlertsRead() {
            boolean updated = false;
            for (Alert alert : alerts) {
                if (!alert.read) {
                    updated = true;
                    // The mark call depends on the alert's class: geofenced alerts use their own
                    // method, while conference and shell alerts share markAlertRead.
                    if (alert instanceof ConferenceAlert) {
                        AlertConveniences.markAlertRead(activity, ((ConferenceAlert) alert).serverId);
                    } else if (alert instanceof GeofencedAlert) {
                        AlertConveniences.markGeofencedAlertRead(activity, ((GeofencedAlert) alert).serverId);
                    } else if (alert instanceof ShellAlert) {
                        AlertConveniences.markAlertRead(activity, ((ShellAlert) alert).serverId);
                    }
                }
            }
            if (updated) {
                SyncEngine.userInfoUpdated(activity);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ScreenRendererActivity.reloadDashboard(activity);
                    }
                });
            }
        }
    }

    /**
     * Asks for confirmation; only Yes logs the action and starts MarkAllMessagesReadTask.
     */
    private void showMarkAllMessagesReadDialog() {
        AlertDialog d = new AlertDialog.Builder(activity)
        .setTitle(SyncEngine.localizeString(activity,"Mark All as Read", "Mark All as Read", CAPTION_CONTEXT))
        .setMessage(SyncEngine.localizeString(activity,"Would you like to mark all messages as read?", "Would you like to mark all messages as read?", CAPTION_CONTEXT))
        .setNegativeButton(SyncEngine.localizeString(activity, "No", "No", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        .setPositiveButton(SyncEngine.localizeString(activity, "Yes", "Yes", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                UserDatabase.logAction(activity, "Message Center Mark All Messages Read");
                new MarkAllMessagesReadTask().execute();
            }
        })
        .create();

        d.show();
    }

    private void showMarkAllAlertsReadDialog() {
        AlertDialog d = new AlertDialog.Builder(activity)
        .setTitle(SyncEngine.localizeString(activity,"Mark All as Read", "Mark All as Read", ALERTS_CAPTION_CONTEXT))
        .setMessage(SyncEngine.localizeString(activity,"Would you like to mark all alerts as read?", "Would you like to mark all alerts as read?", ALERTS_CAPTION_CONTEXT))
        .setNegativeButton(SyncEngine.localizeString(activity, "No", "No", ALERTS_CAPTION_CONTEXT), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        .setPositiveButton(SyncEngine.localizeString(activity, "Yes", "Yes", ALERTS_CAPTION_CONTEXT), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                UserDatabase.logAction(activity, "Message Center Mark All Alerts Read");
                new MarkAllAlertsReadTask().execute();
            }
        })
        .create();

        d.show();
    }

    /**
     * Called from ShouldOverrideUrlLoadingTask's background thread, so the dialog is posted to the
     * UI thread unless this is already the main looper.
     */
    private void markAllMessagesAsRead() {
        if (Looper.myLooper() == Looper.getMainLooper())
            showMarkAllMessagesReadDialog();
        else
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    showMarkAllMessagesReadDialog();
                }
            });
    }

    private void markAllAlertsAsRead() {
        if (Looper.myLooper() == Looper.getMainLooper())
            showMarkAllAlertsReadDialog();
        else
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    showMarkAllAlertsReadDialog();
                }
            });
    }

    /**
     * After a connectivity check, shows a dialog with a code field. Either the Add Friend button
     * or the keyboard's Done action submits the code through FriendCodeEntryTask, whose result
     * arrives in onCodeSubmitComplete.
     */
    private void handleFriendCodeEntry() {
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            public void onConnectionDetermined(boolean isConnected, boolean captive) {
                if (isConnected && !captive) {
                    LayoutInflater factory = LayoutInflater.from(activity);
                    final View textEntryView = factory.inflate(R.layout.add_friend_dialog, null);
                    TextView tv = (TextView) textEntryView.findViewById(R.id.instructions);
                    final EditText et = (EditText) textEntryView.findViewById(R.id.unlock_code);
                    et.setHint(SyncEngine.localizeString(activity, "Friend Code", "Friend Code", FRIENDS_CAPTION_CONTEXT));
                    tv.setText(SyncEngine.localizeString(activity, "In order to add a friend, have them request a friend code so you may enter it here.", "In order to add a friend, have them request a friend code so you may enter it here.", FRIENDS_CAPTION_CONTEXT));
                    tv.setTextColor(Color.BLACK);
                    final Context ctx = activity;

                    // ctx is captured so the click listeners keep a context while they log the
                    // action.
                    final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(SyncEngine.localizeString(activity, "Friend Code", "Friend Code", FRIENDS_CAPTION_CONTEXT))
                    .setView(textEntryView)
                    .setPositiveButton(SyncEngine.localizeString(activity, "Add Friend", "Add Friend", FRIENDS_CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            TextView tv = (TextView) textEntryView.findViewById(R.id.unlock_code);
                            String code = tv.getText().toString();
                            UserDatabase.logAction(ctx, "Message Center Enter Friend Code");
                            new FriendCodeEntryTask(activity, code, MessageCenterFragment.this, CAPTION_CONTEXT).execute();

                        }
                    })
                    .setNegativeButton(SyncEngine.localizeString(ctx,"Cancel", "Cancel", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();

                    // Done dismisses the dialog by hand because, unlike a dialog button, the
                    // keyboard action does not close it.
                    et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                TextView tv = (TextView) textEntryView.findViewById(R.id.unlock_code);
                                String code = tv.getText().toString();
                                dialog.dismiss();
                                UserDatabase.logAction(ctx, "Message Center Enter Friend Code");
                                new FriendCodeEntryTask(activity, code, MessageCenterFragment.this, CAPTION_CONTEXT).execute();
                                return true;
                            }
                            return false;
                        }
                    });

                    dialog.show();
                    et.requestFocus();

                    // Forces the soft keyboard open so the user can type the code without tapping
                    // the field.
                    InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                }  else if (captive) {
                    Utils.showConnectionError(activity, 
                            SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"), 
                            SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."),
                            false,
                            false);
                } else {
                    Utils.showConnectionError(activity, 
                            SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"),
                            SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."),
                            false,
                            false);
                }
            }
        });
    }

    /**
     * Sets update so the next page load redraws every section, then, when online and not behind a
     * captive portal, starts a friend sync whose completion calls onUpdateFriendsCompleted.
     */
    private void refreshFriends() {
        update = true;

        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            public void onConnectionDetermined(boolean isConnected, boolean captive) {
                if (isConnected && !captive) {
                    Toast toast = Toast.makeText(activity, SyncEngine.localizeString(activity,"Refreshing Friends", "Refreshing Friends...", CAPTION_CONTEXT), Toast.LENGTH_SHORT);
                    toast.show();
                    SyncEngine.updateFriendsSync(activity, MessageCenterFragment.this);
                } else if (captive) {
                    Utils.showConnectionError(activity, 
                            SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"), 
                            SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."),
                            false,
                            false);
                } else {
                    Utils.showConnectionError(activity, 
                            SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"),
                            SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."),
                            false,
                            false);
                }
            }
        });
    }

    private void refreshClientData() {
        ClientSyncManager.sync(activity);
    }

    /**
     * Like refreshFriends but for meetings: it sets update and, when online, starts a client-data
     * sync.
     */
    private void refreshMeetings() {
        update = true;

        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            public void onConnectionDetermined(boolean isConnected, boolean captive) {
                if (isConnected && !captive) {
                    Toast toast = Toast.makeText(activity, SyncEngine.localizeString(activity,"Refreshing Meetings", "Refreshing Meetings...", CAPTION_CONTEXT), Toast.LENGTH_SHORT);
                    toast.show();
                    refreshClientData();
                } else if (captive) {
                    Utils.showConnectionError(activity, 
                            SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"), 
                            SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."),
                            false,
                            false);
                } else {
                    Utils.showConnectionError(activity, 
                            SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"),
                            SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."),
                            false,
                            false);
                }
            }
        });
    }

    /**
     * Offers two choices after a connectivity check: the dialog's negative button enters a
     * friend's code, and its positive button requests a new code; each closes the dialog first.
     */
    private void addFriend() {
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            public void onConnectionDetermined(boolean isConnected, boolean captive) {
                if (isConnected && !captive) {
                    View dialogView = LayoutInflater.from(activity).inflate(R.layout.alert_dialog, null);

                    TextView message = (TextView) dialogView.findViewById(R.id.message);
                    Button enterCode = (Button) dialogView.findViewById(R.id.negative_button);
                    Button requestCode = (Button) dialogView.findViewById(R.id.positive_button);

                    message.setText(SyncEngine.localizeString(activity, "Add Friend Explanation with Substitutions", "Friends are added by exchanging friend codes. To give a code to a friend, select Request Friend Code. To enter a code from a friend, select Enter Friend code. Press back to cancel.", CAPTION_CONTEXT));
                    enterCode.setText(SyncEngine.localizeString(activity, "Enter Friend Code", "Enter Friend Code", CAPTION_CONTEXT));
                    requestCode.setText(SyncEngine.localizeString(activity, "Request Friend Code", "Request Friend Code", CAPTION_CONTEXT));

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setView(dialogView);

                    final AlertDialog addFriendDialog = builder.create();

                    enterCode.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            addFriendDialog.dismiss();
                            handleFriendCodeEntry();
                        }
                    });

                    requestCode.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            addFriendDialog.dismiss();
                            new RequestFriendCodeTask().execute();
                        }
                    });

                    addFriendDialog.show();

                }  else if (captive) {
                    Utils.showConnectionError(activity, 
                            SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"), 
                            SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."),
                            false,
                            false);
                } else {
                    Utils.showConnectionError(activity, 
                            SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"),
                            SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."),
                            false,
                            false);
                }
            }
        });
    }

    /**
     * Saves a new status to the profile preferences, marks the profile edited and bumps its
     * version, sends the user information when online, and redraws the profile header. Needs a
     * focused view in the activity, since the keyboard is hidden through its window token.
     */
    public void updateStatus(String status) {

        Toast.makeText(this.activity, updatingString, Toast.LENGTH_SHORT).show();
        SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this.activity,"FM_Profile", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();
        InputMethodManager inputManager = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(this.activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        prefsEditor.putString("status", status);
        SimpleDateFormat simpleDateFormat =
            new SimpleDateFormat("yyMMddHHmm");
        // The status time is written as yyMMddHHmm in UTC, a ten-digit string that does not depend
        // on the device's time zone.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        prefsEditor.putString("status_date", simpleDateFormat.format(new Date()));
        prefsEditor.putBoolean("profile_edited", true);
        // The version goes up by one on each change, for example 4 becomes 5; commit writes it
        // synchronously before the send below reads the preferences.
        prefsEditor.putInt("profile_version", myPrefs.getInt("profile_version", 0) + 1);
        prefsEditor.commit();
        UserDatabase.logAction(this.activity, "Updating Status");

        ConnectivityCheck.isConnected(this.activity, new ConnectivityCheck.ConnectivityDeterminedListener2() { 
            @Override
            public void onConnectionDetermined(boolean hasConnection, boolean captive) {
                if (hasConnection && !captive) {
                    // The send runs on its own thread because the connectivity callback may come
                    // on the UI thread and the upload does network work.
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            SyncEngine.sendUserInformation(activity);
                        }
                    });
                    t.start();
                } else if (captive) {
                    Utils.showConnectionError(activity, 
                            SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"), 
                            SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."),
                            false,
                            false);
                } else {
                    Utils.showConnectionError(activity, 
                            SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"),
                            SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."),
                            false,
                            false);
                }
            }
        });


        // The header is redrawn right away from the preferences, even when the upload could not
        // start.
        loadProfileData();
    }

    /**
     * Asks the server for a new friend code, shows it, and starts a friend sync. A cancellable
     * progress dialog covers the request, and cancelling it cancels the task.
     */
    private class RequestFriendCodeTask extends AsyncTask<Void, Void, String> {

        @Override
        public void onPreExecute() {
            // Any dialog left in the shared static field is dismissed first, so only one progress
            // dialog shows.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }        
            progressDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Please wait", "Please wait...", FRIENDS_CAPTION_CONTEXT), SyncEngine.localizeString(activity, "Requesting Friend Code", "Requesting Friend Code", FRIENDS_CAPTION_CONTEXT), true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    progressDialog.dismiss();
                    RequestFriendCodeTask.this.cancel(true);
                }
            });

            progressDialog.show();

        }

        @Override
        protected String doInBackground(Void... params) {
            // Stops before any network work when the user has already cancelled.
            if (isCancelled()) {
                return null;
            }

            SyncEngine.sendUserInformation(activity);
            String uid = SyncEngine.getDeviceId(activity);

            // User information is sent first so the code is requested after the server has the
            // current profile; the request is identified by device id, install id and fmid.
            String requestUrl = SyncEngine.getServerUrl(activity) + "/" + SyncEngine.abbreviation(activity) + "/android/newFriendToken?device_id=" + uid + "&install_id=" + Installation.id(activity) + "&format=json&fmid=" + SyncEngine.getFmid(activity);

            String token = null;
            try {
                URL u = new URL(requestUrl);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                // Connecting may take up to 10 s and reading the reply up to 240 s.
                c.setConnectTimeout(10000);
                c.setReadTimeout(240000);
                c.setRequestMethod("GET");
                c.connect();

                StringBuilder sb = new StringBuilder();
                InputStream in = null;
                byte[] buffer = new byte[1024];
                int len1 = 0;

                in = c.getInputStream();

                if (isCancelled()) {
                    return null;
                }

                // The reply is appended one byte at a time as a char, then parsed as JSON and its
                // "token" read; any failure leaves token null, which onPostExecute shows as a
                // server error.
                while ((len1 = in.read(buffer)) > 0) {
                    for (int i = 0; i < len1; i++) {
                        sb.append((char) buffer[i]);
                    }
                }

                String value = sb.toString();
                JSONObject resultData = new JSONObject(value);
                token = resultData.getString("token");
            } catch (Exception exc) {
                exc.printStackTrace();
                Rollbar.reportException(exc);
            }
            UserDatabase.logAction(activity, "Message Center Request Friend Code");
            return token;
        }

        @Override 
        public void onPostExecute(String code) {
            // A token shows the code dialog and syncs friends; a missing token shows the
            // connection error unless the user cancelled.
            if (code != null && !isCancelled()) {
                showCode(code);
                SyncEngine.updateFriendsSync(activity, MessageCenterFragment.this);
            } else {
                if (!this.isCancelled()) {
                    Utils.showConnectionError(activity, 
                            SyncEngine.localizeString(activity, "serverConnectionErrorTitle", "Unable to connect to server"), 
                            SyncEngine.localizeString(activity, "serverConnectionErrorBody", "The app is unable to connect to our servers at this time, please try again in a few minutes."),
                            false,
                            false);
                }
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }             
        }        
    }

    /**
     * Approves or ignores one friend request. It signs the request with a SHA-1 key, calls the
     * server, and on HTTP 200 deletes the local request row; the result is shown in a dialog and
     * the row is removed from the page.
     */
    private class RespondToRequest extends AsyncTask<Void, Void, Boolean> {

        ProgressDialog pgd;
        boolean cancelled = false;
        String action;
        String attendeeId;

        public RespondToRequest(String action, String attendeeId) {
            this.action = action;
            this.attendeeId = attendeeId;
        }

        @Override
        public void onPreExecute() {
            pgd = ProgressDialog.show(activity, SyncEngine.localizeString(activity,"In progress","In progress",CAPTION_CONTEXT), SyncEngine.localizeString(activity,"Loading","Loading",CAPTION_CONTEXT));
            pgd.setCancelable(true);
            pgd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (pgd != null) {
                        pgd.dismiss();
                    }
                    Toast.makeText(activity, SyncEngine.localizeString(activity, "Cancelling..."), Toast.LENGTH_SHORT).show();
                    cancel(true);
                }
            });
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Cursor friendRequest = null;
            boolean success = false;
            InputStream in = null;
            BufferedReader br = null;

            try {
                // Reads the request row for this attendee; its key column is the other user's id
                // used in the signature.
                friendRequest = UserDatabase.getDatabase(activity).rawQuery("SELECT key, attendeeId FROM friendRequests WHERE attendeeId = ?", new String[] {attendeeId});
                friendRequest.moveToFirst();

                final SharedPreferences  prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
                String myFmid = prefs.getString("FMID", "");
                String theirFmid = friendRequest.getString(0);
                // The key is the hex SHA-1 of the other user's id followed by this user's FMID
                // from the "Prefs" preferences.
                String key = computeSHA1(theirFmid + myFmid);
                if (isCancelled()) {
                    return false;
                }

                // action is "approveRequest" or "ignoreRequest", taken straight from the tapped
                // link's host.
                URL u = new URL(SyncEngine.getServerUrl(activity) + "/" + SyncEngine.abbreviation(activity) + "/friends/" + action + "?myid=" + myFmid + "&theirid=" + friendRequest.getString(1) + "&key=" + key);

                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(60000);
                c.setRequestMethod("GET");
                c.connect();

                if (isCancelled()) {
                    return false;
                }

                StringBuilder sb = new StringBuilder();
                String line;
                in = c.getInputStream();
                br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                while ((line = br.readLine()) != null) {
                    if (isCancelled()) {
                        break;
                    }
                    sb.append(line);
                }

                if (isCancelled()) {
                    return false;
                }

                // Only a 200 response counts as success; the local row is deleted then, so the
                // request does not come back on the next fetch.
                if (c.getResponseCode() == 200) {
                    success = true;
                    friendRequest.close();
                    UserDatabase.getDatabase(activity).execSQL("DELETE FROM friendRequests WHERE attendeeId = ?", new String[] {attendeeId});
                }
            } catch (final Exception exc) {
                exc.printStackTrace();
            } finally {
                if (br != null) {
                    IoUtils.closeSilently(br);
                }
                if (friendRequest != null) {
                    friendRequest.close();
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs the friend and client syncs whatever the result, and removes the request from
            // the page even when the server call failed; a later friend fetch draws it again if
            // its row is still present.
            if (!isCancelled()) {
                SyncEngine.updateFriendsSync(activity, MessageCenterFragment.this);
                ClientSyncManager.sync(activity);

                if (pgd != null && pgd.isShowing()) {
                    pgd.dismiss();
                }

                String title;
                String message;

                // Success text depends on the action; any failure gets the generic server-error
                // text.
                if (result) {
                    if (action.equals("approveRequest")) {
                        title = SyncEngine.localizeString(activity, "Approved", "Approved", CAPTION_CONTEXT);
                        message = SyncEngine.localizeString(activity, "Friend request approved", "Friend request approved", CAPTION_CONTEXT);
                    } else {
                        title = SyncEngine.localizeString(activity, "Ignored", "Ignored", CAPTION_CONTEXT);
                        message = SyncEngine.localizeString(activity, "Friend request ignored", "Friend request ignored", CAPTION_CONTEXT);
                    }                    
                } else {
                    title = SyncEngine.localizeString(activity, "serverConnectionErrorTitle", "Unable to connect to server");
                    message = SyncEngine.localizeString(activity, "serverConnectionErrorBody", "The app is unable to connect to our servers at this time, please try again in a few minutes.");
                }

                AlertDialog.Builder adb = new AlertDialog.Builder(activity);

                adb.setTitle(title);
                adb.setMessage(message).setCancelable(false);
                adb.setPositiveButton(SyncEngine.localizeString(activity, "Ok", "Ok", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                adb.create().show();

                messageCenterInterface.removeFriendRequest(attendeeId);
            }
        }

        /**
         * Returns the SHA-1 digest of the string's default-charset bytes as lowercase hex, 40
         * characters for the 20-byte digest, or null if hashing throws.
         */
        private String computeSHA1(String src) {
            String s = null;

            try {
                MessageDigest sha = MessageDigest.getInstance("SHA");
                sha.reset();
                sha.update(src.getBytes());
                byte[] mdbytes = sha.digest();
                StringBuffer hexString = new StringBuffer(sha.getDigestLength() *2 );
                int hex;
                String strNewHex;

                for (int i = 0; i < sha.getDigestLength(); i++) {
                    // Negative bytes are shifted into 0..255, so -1 becomes 255, giving "ff".
                    if (mdbytes[i] < 0) {
                        hex = 256 + mdbytes[i];
                    } else {
                        hex = mdbytes[i];
                    }
                    strNewHex = Integer.toHexString(hex);

                    // Single-digit values are padded, so the byte 10 gives "a" and is written as
                    // "0a".
                    if (strNewHex.length() == 1) {
                        hexString.append('0');
                    }
                    hexString.append(strNewHex);
                }

                s = hexString.toString();
            } catch (Exception e) {

            }

            return s;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Removes the receiver from all of its actions; broadcasts sent after this no longer reach
        // the fragment.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * The static helpers let any part of the app steer the message center through local
     * broadcasts, without a reference to the fragment; they take effect only while it is
     * registered.
     */
    public static void openFriendsTab(Context ctx) {
        sendMessageCenterBroadcast(ctx, MESSAGECENTER_FRIENDS_TAB);
    }

    public static void openAlertsTab(Context ctx) {
        sendMessageCenterBroadcast(ctx, MESSAGECENTER_ALERTS_TAB);
    }

    public static void openMessagesTab(Context ctx) {
        sendMessageCenterBroadcast(ctx, MESSAGECENTER_MESSAGES_TAB);
    }

    public static void openActivityFeedTab(Context ctx) {
        sendMessageCenterBroadcast(ctx, MESSAGECENTER_ACTIVITY_TAB);
    }

    public static void refreshFriends(Context ctx) {
        sendMessageCenterBroadcast(ctx, MESSAGECENTER_REFRESH_FRIENDS);
    }

    public static void refreshMessages(Context ctx) {
        sendMessageCenterBroadcast(ctx, MESSAGECENTER_REFRESH_MESSAGES);
    }

    public static void refreshActivityFeed(Context ctx) {
        sendMessageCenterBroadcast(ctx, MESSAGECENTER_REFRESH_ACTIVITY_FEED);
    }

    /**
     * Sends only the alert's id and type, from which the receiver reloads the alert.
     */
    public static void updateAlert(Context ctx, Alert alert) {
        Intent i = new Intent(MESSAGECENTER_UPDATE_ALERT);
        i.putExtra("id", alert.serverId);
        i.putExtra("type", AlertConveniences.getAlertType(alert));
        sendMessageCenterBroadcast(ctx, i);
    }

    private static void sendMessageCenterBroadcast(Context ctx, String action) {
        Intent i = new Intent(action);
        sendMessageCenterBroadcast(ctx, i);
    }

    private static void sendMessageCenterBroadcast(Context ctx, Intent i) {
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);        
    }

    /**
     * Makes the next init and page load start from scratch; the fragment itself stays registered.
     */
    public static void invalidateMessageCenter(Context ctx) {
        sendMessageCenterBroadcast(ctx, MESSAGECENTER_INVALIDATE);
    }

    /**
     * Shows a new friend code split as XXX-XXX, so "123456" shows as "123-456". Expects at least
     * six characters. Email Code opens a mail chooser with a filled-in invitation; OK starts a
     * friend sync.
     */
    private void showCode(final String code) {
        final Context ctx = activity;
        AlertDialog.Builder present = new AlertDialog.Builder(activity);

        present.setTitle(SyncEngine.localizeString(activity, "Friend Code", "Friend Code", FRIENDS_CAPTION_CONTEXT));
        present.setMessage(SyncEngine.localizeString(activity, "friendCodeEntryMessage", "Please tell your friend to enter the following friend code", FRIENDS_CAPTION_CONTEXT) + ": " + code.substring(0, 3) + "-" + code.substring(3, 6) + "\n\n" + SyncEngine.localizeString(activity, "friendCodeEntryMessagePart2", "You'll need a new code for each friend.", FRIENDS_CAPTION_CONTEXT));
        present.setNegativeButton(SyncEngine.localizeString(activity, "Email Code", "Email Code", FRIENDS_CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String subject = SyncEngine.localizeString(activity, "friendEmailSubject", "%@ would like to be your friend.", FRIENDS_CAPTION_CONTEXT);

                SharedPreferences myPrefs = ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE);
                String name = myPrefs.getString("first_name", "") + " " + myPrefs.getString("last_name", "");

                // The subject's "%@" slots are all replaced with the user's full name.
                subject=subject.replaceAll("%@", name);
                String splitCode = code.substring(0, 3) + "-" + code.substring(3, 6);
                String original = SyncEngine.localizeString(ctx, "customFriendCodeEmailBodyUniversal", "If you are reading this email on your mobile device, Go to http://l.appvendor.example/%@/friendCode?code=%@ to add %@ %@ as a Friend. If you're not viewing this on your mobile device, enter this code on the Friends screen: %@. Not using the %@ app?  Go to  http://m.appvendor.example/%@ to get it on your mobile device or computer now.", FRIENDS_CAPTION_CONTEXT);
                String showPath = SyncEngine.abbreviation(activity);
                String slug = SyncEngine.slug(activity);
                // The show path is the abbreviation, prefixed with "slug/" when a slug is set.
                if (slug != null && slug.length() > 0) {
                    showPath = slug + "/" + SyncEngine.abbreviation(activity);
                }
                // Each replaceFirst fills the next "%@" in turn: show path, raw code, first name,
                // last name, split code, show name, abbreviation; the localized text must keep its
                // slots in that order.
                String body = original.replaceFirst("%@", showPath)
                        .replaceFirst("%@", code)
                        .replaceFirst("%@", myPrefs.getString("first_name", ""))
                        .replaceFirst("%@", myPrefs.getString("last_name", ""))
                        .replaceFirst("%@", splitCode)
                        .replaceFirst("%@", SyncEngine.getShowName(ctx))
                        .replaceFirst("%@", SyncEngine.abbreviation(ctx));

                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject); 
                // The body is passed through Html.fromHtml, so markup in the localized text
                // becomes styled text.
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));

                startActivity(Intent.createChooser(emailIntent, SyncEngine.localizeString(ctx,"Email","Email",FRIENDS_CAPTION_CONTEXT) + ":"));                    
                UserDatabase.logAction(activity, "Tapped Send Friend Code Button");
            }
        });
        present.setNeutralButton(SyncEngine.localizeString(activity,"OK","OK",FRIENDS_CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String waitString = SyncEngine.localizeString(activity, "Please wait", "Please wait...", FRIENDS_CAPTION_CONTEXT);
                final String cancelling = SyncEngine.localizeString(activity, "Cancelling", "Cancelling...", FRIENDS_CAPTION_CONTEXT);
                // The dialog cannot be cancelled, and it is dismissed as soon as updateFriendsSync
                // returns.
                progressDialog = ProgressDialog.show(ctx, waitString, updatingString, true);
                progressDialog.setCancelable(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        progressDialog = ProgressDialog.show(ctx,
                                waitString + "...",
                                cancelling + "...",
                                true);
                    }
                });
                SyncEngine.updateFriendsSync(ctx, MessageCenterFragment.this);
                progressDialog.dismiss();
            }
        });
        present.create().show();
    }

    /**
     * Confirms an accepted friend code and syncs friends and client data, so the new friend shows
     * up.
     */
    private void friendSuccess(String message) {
        AlertDialog.Builder present = new AlertDialog.Builder(activity);
        present.setTitle(SyncEngine.localizeString(activity, "Success", "Success", FRIENDS_CAPTION_CONTEXT));
        present.setMessage(message);
        present.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK", FRIENDS_CAPTION_CONTEXT), null);
        present.create().show();

        SyncEngine.updateFriendsSync(activity, MessageCenterFragment.this);
        ClientSyncManager.sync(activity);
    }

    private void friendError(String message) {
        AlertDialog.Builder present = new AlertDialog.Builder(activity);
        present.setTitle(SyncEngine.localizeString(activity, "Error", "Error", FRIENDS_CAPTION_CONTEXT));
        present.setMessage(message);
        present.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK", FRIENDS_CAPTION_CONTEXT), null);
        present.create().show();
    }

    private void triggerContextualHelp() {
        helpManager.trigger("ch_tmpl_message_center");
    }

    /**
     * Row model shared by friends and friend requests: friends use serverId and status, requests
     * use attendeeId, and both use names, thumbnail and local rowId.
     */
    private class Friend {
        public String status;
        public String firstName;
        public String lastName;
        public String profileThumbUrl;
        public String serverId;
        public String attendeeId;
        public long rowId;
    }

}
