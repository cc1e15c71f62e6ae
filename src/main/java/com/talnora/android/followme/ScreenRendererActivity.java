/*
 * Hosts the main pane-based screen. On a fresh start it resolves which screen to open, sizes and
 * installs the message center and quick-access bar, adds the first ScreenRendererFragment, and
 * passes any deep-link URI or beacon, alert or survey extra to PanesURILauncher. Later intents
 * arrive through onNewIntent and are routed the same way, but against whichever fragment is
 * active. One local broadcast receiver, registered in onCreate and removed in onDestroy, handles
 * sync progress, out-of-space errors and a deferred return to the dashboard, which onResume
 * carries out. The static helpers send those broadcasts, and onLoginFinished finishes or abandons
 * a note upload queued for Evernote.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.agsconclave.R;
import com.talnora.android.followme.scanner.ActivityCaptureFragment;
import com.talnora.android.followme.scanner.ActivityCaptureHandler;
import com.evernote.client.android.login.EvernoteLoginFragment;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenRendererActivity extends FMPanesActivity
    implements AndroidFragmentApplication.Callbacks, EvernoteLoginFragment.ResultCallback {
  /**
   * Action sent by reloadDashboard; this activity's own receiver does not listen for it.
   */
  public static final String DASHBOARD_REFRESH = "dashboardRefresh";
  public static final String DASHBOARD_UPDATE_NOTIFICATIONS = "dashboardUpdateNotifications";
  public static final String NAVIGATE_BACK_TO_DASH_ON_RESUME = "navigateBackToDashboardOnResume";

  /**
   * Static, so it is shared by every instance of this activity. Only startBeaconMonitoring writes
   * it, and only to true. Once set, onPause switches the application to background scanning.
   */
  private static boolean beaconMonitoring = false;
  /**
   * Only stored and returned here, through setHandler and getHandler.
   */
  private ActivityCaptureHandler handler;
  /**
   * True from onSaveInstanceState until the next onRestoreInstanceState.
   */
  private boolean onSaveInstanceStateCalled = false;
  /**
   * Set by the receiver when NAVIGATE_BACK_TO_DASH_ON_RESUME arrives, then read and cleared by the
   * next onResume.
   */
  private boolean navigateToDashOnResume = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // One receiver is registered for four actions. The single unregisterReceiver call in onDestroy
    // removes all four. Registration also runs when the activity is re-created from saved state.
    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
        new IntentFilter("sync_started"));
    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
        new IntentFilter("sync_complete"));
    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
        new IntentFilter(NAVIGATE_BACK_TO_DASH_ON_RESUME));
    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
        new IntentFilter("outOfSpace"));
    // All other setup runs only on a fresh start. After a restore, the fragment manager brings the
    // fragments back.
    if (savedInstanceState == null) {
      Bundle activityArgs = getIntent().getExtras();
      // Default screen name from the intent. The initial app target below may replace it. If it
      // stays null, the fragment tag falls back to "dashboard".
      String name = getIntent().getStringExtra("name");

      if (getIntent().getBooleanExtra("disableSplash", false)) disableSplashScreen();
      // Stays empty unless the show record has a features object with a non-empty
      // initialAppTarget.
      String initialTarget = "";
      JSONObject showRecord = SyncEngine.getShowRecord(this);
      if (showRecord != null) {
        JSONObject features = showRecord.optJSONObject("features");
        if (features != null) initialTarget = features.optString("initialAppTarget", "");
      }

      boolean userSync = false;
      // Only the presence of the key matters, not its value.
      if (activityArgs != null && activityArgs.containsKey("user_sync")) {
        userSync = true;
      }
      // A user-triggered sync skips the initial target, so the screen named in the intent is kept.
      if (!initialTarget.isEmpty() && userSync == false) {
        String initialUrl = SyncEngine.urlscheme(this) + "://" + initialTarget;
        Uri initialTargetUri = Uri.parse(initialUrl);
        HashMap<String, String> parameters = Utils.getUriParameters(this, initialTargetUri);

        // Only the values "secondary" and "primary" switch the active nav stack; any other value
        // leaves it as it is.
        if (parameters.containsKey("position")) {
          if (parameters.get("position").equals("secondary")) {
            setSecondaryNavStackActive();
          } else if (parameters.get("position").equals("primary")) {
            setPrimaryNavStackActive();
          }
        }

        // Candidate screen names are the path segments in order. The host is appended last unless
        // it is only the show's own abbreviation under its own slug scheme.
        ArrayList<String> parts = new ArrayList<String>();
        parts.addAll(initialTargetUri.getPathSegments());


        JSONArray screens = SyncEngine.getShowRecord(this).optJSONArray("screens");
        if (SyncEngine.slug(this).length() > 0 &&
            SyncEngine.slug(this).equals(initialTargetUri.getScheme()) &&
            SyncEngine.abbreviation(this) != null &&
            SyncEngine.abbreviation(this).equals(initialTargetUri.getHost())) {
          //no host name
        } else {
          //host is screen name or event name
          parts.add(initialTargetUri.getHost());
        }

        // A part found in the show record's screens sets name, but that break only leaves the
        // inner loop. Only a match in the screens table ends the search. For example, with parts
        // ["list", "speakers"], where "list" exists only in the JSON and "speakers" exists in the
        // table, name ends up as "speakers".
        for (String part : parts) {
          if (screens != null) {
            for (int screenCtr = 0; screenCtr < screens.length(); screenCtr++) {
              JSONObject screen = screens.optJSONObject(screenCtr);
              if (part.equals(screen.optString("name"))) {
                name = part;
                break;
              }
            }
          }

          QueryResults c = FMDatabase.getDatabase(this).rawQuery(
              "SELECT name FROM screens WHERE name = ?", new String[] {part});
          if (c.moveToFirst()) {
            name = part;
            break;
          }
        }
      }

      // The resolved name may be null; the fragment receives it as is.
      Bundle extras = new Bundle();
      extras.putString("name", name);

      // The menu frame's width is set to the message center width. The layout params type follows
      // the parent layout: DrawerLayout on phones, SlidingPaneLayout on pane tablets. Existing
      // params are cast to that type.
      FrameLayout menu = (FrameLayout) findViewById(R.id.menu_frame);
      if (!Utils.isPanesTablet(this)) {
        DrawerLayout.LayoutParams layoutParams;
        if (menu.getLayoutParams() != null) {
          layoutParams = (android.support.v4.widget.DrawerLayout.LayoutParams) menu.getLayoutParams();
        } else {
          layoutParams = new android.support.v4.widget.DrawerLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        layoutParams.width = MessageCenterFragment.getMessageCenterWidth(this);
        menu.setLayoutParams(layoutParams);
      } else {
        SlidingPaneLayout.LayoutParams layoutParams;
        if (menu.getLayoutParams() != null) {
          layoutParams = (SlidingPaneLayout.LayoutParams) menu.getLayoutParams();
        } else {
          layoutParams = new SlidingPaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT);
        }
        layoutParams.width = MessageCenterFragment.getMessageCenterWidth(this);
        menu.setLayoutParams(layoutParams);
      }
      // Message Center
      MessageCenterFragment msgCenter = new MessageCenterFragment();
      // The message center loads its data before it is installed as the menu fragment through the
      // delegate.
      msgCenter.fetchMessageCenterData(this);
      mDelegate.setMenuFragment(msgCenter);

      setupQuickAccessBar(this);

      ScreenRendererFragment f = new ScreenRendererFragment();
      // For example, a null name gives the tag "ScreenRendererFragment_dashboard".
      f.fragmentTag = "ScreenRendererFragment_" + (name != null ? name : "dashboard");
      // The mere presence of startBgSync in the intent extras is forwarded to the fragment as
      // true.
      if (activityArgs != null && activityArgs.containsKey("startBgSync")) {
        extras.putBoolean("startBgSync", true);
      }
      f.setArguments(extras);

      // On pane tablets, a PlaceHolderFragment is added through addFragment with f as its source,
      // before f itself becomes the first pane.
      if (Utils.isPanesTablet(this)) {
        PlaceHolderFragment placeHolderFragment = new PlaceHolderFragment();
        placeHolderFragment.fragmentTag = "PlaceHolderFragment";
        addFragment(f, placeHolderFragment);
      }

      addFirstPanesFragment(f);

      // Precedence is intent data URI, then beaconurl, then alerturl, then huntSurvey; at most one
      // of them is acted on.
      Uri intentUri = getIntent().getData();
      if (intentUri != null) {
        PanesURILauncher.launchUri(this, intentUri, f);
      } else {
        if (activityArgs != null) {
          if (activityArgs.containsKey("beaconurl")) {
            Uri uri = Uri.parse(getIntent().getExtras().getString("beaconurl"));
            PanesURILauncher.launchUri(this, uri, f);
          } else if (activityArgs.containsKey("alerturl")) {
            Uri uri = Uri.parse(getIntent().getExtras().getString("alerturl"));
            PanesURILauncher.launchUri(this, uri, f);
          } else if (activityArgs.containsKey("huntSurvey")) {
            // The survey receives the activity's entire extras bundle as its arguments.
            TimedFragment survey = new SurveyFragment();
            survey.setArguments(activityArgs);
            addFragment(f, survey);
          }
        }

      }
      // The width is applied again once all fragments are set up.
      resizeMessageCenter();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent, so getIntent here and later returns the new one rather than the
    // launch intent.
    setIntent(intent);
    // The same routing as in onCreate, but it targets the active fragment, and the initial-screen
    // lookup does not run again.
    Uri intentUri = getIntent().getData();
    if (intentUri != null) {
      PanesURILauncher.launchUri(this, intentUri, getActiveFragment());
    } else {
      Bundle activityArgs = getIntent().getExtras();
      if (activityArgs != null) {
        if (activityArgs.containsKey("beaconurl")) {
          Uri uri = Uri.parse(getIntent().getExtras().getString("beaconurl"));
          PanesURILauncher.launchUri(this, uri, getActiveFragment());
        } else if (activityArgs.containsKey("alerturl")) {
          Uri uri = Uri.parse(getIntent().getExtras().getString("alerturl"));
          PanesURILauncher.launchUri(this, uri, getActiveFragment());
        } else if (activityArgs.containsKey("huntSurvey")) {
          TimedFragment survey = new SurveyFragment();
          survey.setArguments(activityArgs);
          addFragment(getActiveFragment(), survey);
        }
      }
    }
  }

  /**
   * Rebuilds the quick bar only when the show version has changed or the bar has no items. For
   * example, a bar stamped with version 3 holding 4 items is left alone while the show is at
   * version 3, and reloaded once the show reaches version 4.
   */
  private void setupQuickAccessBar(Context ctx) {
    int showVersion = SyncEngine.getCurrentShowVersion(ctx);
    JSONObject showRecord = SyncEngine.getShowRecord(ctx);
    try {
      // A missing show record or missing features object throws here; the exception is caught
      // below and reported to Rollbar.
      JSONObject features = showRecord.getJSONObject("features");
      if (quickAccessBar.getVersion() == showVersion && quickAccessBar.getItemCount() > 0) {
        //do nothing. Data is up to date
      } else {
        // The bar stays enabled unless the show sets quickBarEnabled to false.
        quickAccessBar.setEnabled(features.optBoolean("quickBarEnabled", true));
        if (quickAccessBar.enabled()) {
          JSONArray itemsJson = features.optJSONArray("quickBarButtons");
          // When no buttons are configured, any existing items are kept rather than cleared.
          if (itemsJson != null && itemsJson.length() > 0) {
            if (quickAccessBar.getItemCount() > 0) {
              quickAccessBar.clearMenu();
            }
            quickAccessBar.loadMenuItems(itemsJson);
          }
        }
        // The version is stamped even when the bar is disabled. A bar with zero items is still
        // re-evaluated on every call, because the skip check also needs at least one item.
        quickAccessBar.setVersion(showVersion);
      }

    } catch (Exception ex) {
      ex.printStackTrace();
      Rollbar.reportException(ex);
    }

  }

  @Override
  public void exit() {
  }

  public void startBeaconMonitoring() {
    // Sets the static flag so that onPause moves scanning to background mode.
    FMApplication.startMonitoringBeacons(ScreenRendererActivity.this);
    ScreenRendererActivity.beaconMonitoring = true;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // A fixed placeholder entry is written into the bundle before the superclass saves its state.
    savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
    super.onSaveInstanceState(savedInstanceState);
    onSaveInstanceStateCalled = true;
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    onSaveInstanceStateCalled = false;
  }

  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Only after beacon monitoring has started does pausing switch to background scanning and
    // clear the application's activity reference. onResume reverses both without any condition.
    if (beaconMonitoring) {
      ((FMApplication) getApplication()).setBackgroundScanMode(true);
      FMApplication.setActivity(null);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    ((FMApplication) getApplication()).setBackgroundScanMode(false);
    FMApplication.setActivity(this);

    // Only the enabled flag is refreshed on each resume; the buttons are reloaded by
    // setupQuickAccessBar.
    if (quickAccessBar != null) {
      try {
        JSONObject features = SyncEngine.getShowRecord(ScreenRendererActivity.this)
            .getJSONObject("features");
        if (quickAccessBar != null) {
          quickAccessBar.setEnabled(features.optBoolean("quickBarEnabled", true));
        }
      } catch (Exception e) {
        e.printStackTrace();
        Rollbar.reportException(e);
      }
    }

    // Checked on every resume, so startBeaconMonitoring can be called more than once.
    if (IBeaconManger.shouldStartBeaconMonitoring(ScreenRendererActivity.this)) {
      startBeaconMonitoring();
    }

    // Performs the dashboard navigation deferred by the receiver. The flag is cleared even when
    // there is no active fragment, so in that case the request is dropped.
    if (navigateToDashOnResume) {
      Fragment currentFragment = getActiveFragment();
      if (currentFragment != null) {
        PanesURILauncher.launchDashboard(this, currentFragment);
      }
      navigateToDashOnResume = false;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    resizeMessageCenter();
  }

  /**
   * Local broadcasts are delivered on the main thread, so the dialog and status-bar updates below
   * can touch views directly.
   */
  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // This action only sets a flag; the navigation itself waits for the next onResume.
      if (intent.getAction().equals(NAVIGATE_BACK_TO_DASH_ON_RESUME)) {
        navigateToDashOnResume = true;
      } else if (intent.getAction().equals("outOfSpace")) {
        AlertDialog alertDialog = new AlertDialog.Builder(ScreenRendererActivity.this).create();

        alertDialog.setTitle(SyncEngine.localizeString(ScreenRendererActivity.this,
            "Cannot download file"));
        alertDialog.setMessage(SyncEngine.localizeString(ScreenRendererActivity.this,
            "There is not enough free space on your device to store this file."));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
            SyncEngine.localizeString(ScreenRendererActivity.this, "Dismiss"),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            });
        alertDialog.show();

      } else if (intent.getAction().equals("sync_started")) {

        setScreenStatusMessage(SyncEngine.localizeString(ScreenRendererActivity.this,
            "Updating Show Data"));
        // The status bar height comes from the show's statusBarNotificationHeight setting, with
        // 5.0 as the fallback.
        setScreenStatusHeight(SyncEngine.positiveFloatNamed(ScreenRendererActivity.this,
            "statusBarNotificationHeight", 5.0f));
        toggleScreenStatus(true);
      } else if (intent.getAction().equals("sync_complete")) {
        toggleScreenStatus(false);
      }
    }
  };

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // These four request codes are forwarded to MyProfileFragment, but only if it is attached.
    // Then the stored dashboardRefresh flag is cleared with a synchronous commit. super is not
    // called on this path.
    if (requestCode == 1002 || requestCode == 1001 || requestCode == 1003 || requestCode == 1004) {
      MyProfileFragment myProfileFragment = (MyProfileFragment) getSupportFragmentManager()
          .findFragmentByTag("MyProfileFragment");
      if (myProfileFragment != null && myProfileFragment.isAdded()) {
        myProfileFragment.onActivityResult(requestCode, resultCode, data);
      }
      SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("dashboardRefresh", false);
      editor.commit();
    } else if (data != null && data.hasExtra("uri")) {
      // The URI launch is posted to the main looper, so it runs after this callback has returned
      // rather than inside it.
      final String uri = data.getStringExtra("uri");
      new Handler().post(new Runnable() {
        @Override
        public void run() {
          PanesURILauncher.launchUri(ScreenRendererActivity.this, Uri.parse(uri), getActiveFragment());
        }
      });
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Called from onCreate and from onConfigurationChanged, so the message center width is
   * recomputed after every configuration change.
   */
  public void resizeMessageCenter() {
    FrameLayout menu = (FrameLayout) findViewById(R.id.menu_frame);
    ViewGroup.LayoutParams layoutParams;
    if (!Utils.isPanesTablet(this)) {
      if (menu.getLayoutParams() != null) {
        layoutParams = (android.support.v4.widget.DrawerLayout.LayoutParams) menu.getLayoutParams();
      } else {
        layoutParams = new SlidingPaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
      }
    } else {
      if (menu.getLayoutParams() != null) {
        layoutParams = (SlidingPaneLayout.LayoutParams) menu.getLayoutParams();
      } else {
        layoutParams = new SlidingPaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
      }
    }
    layoutParams.width = MessageCenterFragment.getMessageCenterWidth(this);
    menu.setLayoutParams(layoutParams);
  }

  public static void reloadDashboard(Context ctx) {
    Intent intent = new Intent(DASHBOARD_REFRESH);
    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
  }

  public static void updateNotifications(Context ctx){
    Intent intent = new Intent(DASHBOARD_UPDATE_NOTIFICATIONS);
    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
  }

  /**
   * alertToUpdate must be non-null, because its serverId is read without a check.
   */
  public static void updateNotifications(Context ctx, Alert alertToUpdate, String alertType){
     Intent intent = new Intent(DASHBOARD_UPDATE_NOTIFICATIONS);
      intent.putExtra("alert", alertToUpdate.serverId);
      intent.putExtra("alertType", alertType);

    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
  }

  public static void navigateBackToDashboard(Context ctx) {
    // Receivers only set a flag; this activity navigates on its next onResume.
    Intent intent = new Intent(NAVIGATE_BACK_TO_DASH_ON_RESUME);
    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
  }

  public ActivityCaptureHandler getHandler() {
    return handler;
  }

  public void setHandler(ActivityCaptureHandler h) {
    handler = h;
  }

  public void handleDecode(byte[] rawResult) {
    // The capture fragment must be attached under the tag ActivityCaptureFragment, since the
    // lookup result is used without a null check.
    ActivityCaptureFragment activityCaptureFragment = (ActivityCaptureFragment) getSupportFragmentManager()
        .findFragmentByTag("ActivityCaptureFragment");
    activityCaptureFragment.handleDecode(rawResult);
  }

  @Override
  public void onLoginFinished(boolean successful) {
    // A pending note is looked up first in userNotes and then in userMapNotes, and only the first
    // row found is used. Without a pending row in either table, nothing happens apart from closing
    // the cursor.
    String noteType = null;
    Fragment currentFragment = getActiveFragment();
    // Stays null when the active fragment is not an FMTemplateFragment; openEvernote then receives
    // null.
    FMTemplateFragment currentTemplateFragment = null;
    if (currentFragment instanceof FMTemplateFragment) {
      currentTemplateFragment = (FMTemplateFragment) currentFragment;
    }

    Cursor noteCursor = UserDatabase.getDatabase(this).rawQuery(
        "SELECT linkedName, linkedId, noteType from userNotes WHERE evernoteRef = ?",
        new String[]{"EVERNOTE_PENDING_UPLOAD"});
    // For a regular note, noteType comes from the third column. For a map note, it is set to
    // "map".
    if (noteCursor.moveToNext()) {
      noteType = noteCursor.getString(2);
    } else {
      noteCursor.close();
      noteCursor = UserDatabase.getDatabase(this).rawQuery(
          "SELECT rowid, placeId, notes, x, y from userMapNotes WHERE evernoteRef = ?",
          new String[]{"EVERNOTE_PENDING_UPLOAD"});
      if (noteCursor.moveToNext()) {
        noteType = "map";
      }
    }
    if (null != noteType) {
      if (successful) {
        // The columns map differently for each table: userNotes passes noteType, linkedId and
        // linkedName, while userMapNotes passes placeId, notes, rowid, x and y. Each DELETE
        // removes every pending row from the table that was used.
        if (noteType.equals("map")) {
          Utils.openEvernote(this, currentTemplateFragment, "map", noteCursor.getString(1),
              noteCursor.getString(2), noteCursor.getString(0), noteCursor.getString(3),
              noteCursor.getString(4));
          UserDatabase.getDatabase(this).execSQL("DELETE FROM userMapNotes WHERE evernoteRef = ?",
              new String[]{"EVERNOTE_PENDING_UPLOAD"});
        } else {
          Utils.openEvernote(this, currentTemplateFragment, noteCursor.getString(2),
              noteCursor.getString(1), noteCursor.getString(0), null, null, null);
          UserDatabase.getDatabase(this).execSQL("DELETE FROM userNotes WHERE evernoteRef = ?",
              new String[]{"EVERNOTE_PENDING_UPLOAD"});
        }
      } else {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(SyncEngine.localizeString(this, "Alert", "Alert"));
        alertDialog.setMessage(SyncEngine.localizeString(this,
            "Authentication with Evernote failed.", "Authentication with Evernote failed."));
        // Retry runs the same two-table lookup again and reopens Evernote with no template
        // fragment. It leaves the pending rows in place.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
            SyncEngine.localizeString(ScreenRendererActivity.this, "RETRY", "RETRY"),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Cursor noteCursor = UserDatabase.getDatabase(ScreenRendererActivity.this)
                    .rawQuery("SELECT linkedName, linkedId, noteType from userNotes WHERE evernoteRef = ?",
                        new String[]{"EVERNOTE_PENDING_UPLOAD"});
                if (noteCursor.moveToNext()) {
                  Utils.openEvernote(ScreenRendererActivity.this, null, noteCursor.getString(2),
                      noteCursor.getString(1), noteCursor.getString(0), null, null, null);
                } else {
                  noteCursor.close();
                  noteCursor = UserDatabase.getDatabase(ScreenRendererActivity.this).rawQuery(
                      "SELECT rowid, placeId, notes, x, y from userMapNotes WHERE evernoteRef = ?",
                      new String[]{"EVERNOTE_PENDING_UPLOAD"});
                  if (noteCursor.moveToNext()) {
                    Utils.openEvernote(ScreenRendererActivity.this, null, "map",
                        noteCursor.getString(1), noteCursor.getString(2), noteCursor.getString(0),
                        noteCursor.getString(3), noteCursor.getString(4));
                  }
                }
                noteCursor.close();
                dialog.dismiss();
              }
            });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
            SyncEngine.localizeString(ScreenRendererActivity.this, "CANCEL", "CANCEL"),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Cancel discards pending rows from both tables, whichever one held the note.
                UserDatabase.getDatabase(ScreenRendererActivity.this).execSQL(
                    "DELETE FROM userNotes WHERE evernoteRef = ?",
                    new String[]{"EVERNOTE_PENDING_UPLOAD"});
                UserDatabase.getDatabase(ScreenRendererActivity.this).execSQL(
                    "DELETE FROM userMapNotes WHERE evernoteRef = ?",
                    new String[]{"EVERNOTE_PENDING_UPLOAD"});
                dialog.dismiss();
              }
            });
        alertDialog.show();
      }
    }
    // Closes whichever cursor is current; the first cursor was already closed if it was replaced.
    noteCursor.close();
  }

  public void disableMessageCenter() {
    // GONE takes the menu frame out of the layout entirely; enableMessageCenter makes it visible
    // again.
    findViewById(R.id.menu_frame).setVisibility(View.GONE);
  }

  public void enableMessageCenter() {
    findViewById(R.id.menu_frame).setVisibility(View.VISIBLE);
  }
}
