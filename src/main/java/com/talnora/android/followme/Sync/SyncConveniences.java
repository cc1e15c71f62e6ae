/*
 * Runs the checks that come before and after a data sync, and each check reports to a
 * SyncCheckCallback as continue, skip or abort. performBackgroundSync chains the storage check
 * into the app-update check and then into SyncEngine.sync, and stops at any abort.
 * performAutoSyncCheck decides from stored preferences whether a sync is due.
 * performSyncConnectivityCheck shows a blocking dialog when no usable connection is found.
 * handleSyncComplete runs on an Activity after a sync: it may send the user back to the shell,
 * shows an error dialog if the local data is still unusable, or otherwise resets caches and
 * records the latest alert. Most checks build AlertDialogs, so the Context passed in must be able
 * to show windows.
 */
package com.talnora.android.followme.Sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import com.talnora.android.followme.AdEngine;
import com.talnora.android.followme.ConnectivityCheck;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ShowDatabase;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.FMDatabaseConveniences;
import com.talnora.android.followme.MapRouter;
import com.talnora.android.followme.ScreenRendererFragment;
import com.talnora.android.followme.ShellFragmentActivity;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.kbeanie.imagechooser.R;

import java.util.Date;

public class SyncConveniences {
    /**
     * Callers here treat onContinue and onSkip alike and proceed to the next step, while onAbort
     * ends the chain with no further work.
     */
    public interface SyncCheckCallback {
        public void onContinue();
        public void onSkip();
        public void onAbort();
    }

    /**
     * Runs synchronously and reports onContinue when a sync is due or onSkip when it is not; it
     * never calls onAbort.
     */
    public static void performAutoSyncCheck(final Context ctx, final SyncCheckCallback checkCallback) {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", ctx.MODE_PRIVATE);
        // Both values default to -1 when nothing has been stored, so on first run the staleness
        // test and the version test below both send the flow to onContinue.
        long lastSyncDate = prefs.getLong("last_sync_date", -1);
        long lastSyncVersion = prefs.getLong("last_sync_version", -1);
        long currentVersion = -1;
        long now = (new Date()).getTime();
        // The dashboard refresh is queued whatever the outcome of the check.
        ScreenRendererFragment.queueDashboardRefresh(ctx);
        try {
            // If the package lookup fails, currentVersion stays -1 and the version comparison
            // falls back on that value.
            currentVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Any one of four conditions makes a sync due: the interval has passed, the database is
        // invalid, the theme JSON is invalid, or the app version changed since the last sync. With
        // the default of 8 hours the interval is 8*60*60*1000 = 28,800,000 ms, so a sync stored at
        // time T becomes due once now passes T + 28,800,000.
        if (lastSyncDate + (SyncEngine.positiveFloatNamed(ctx, "forcedSyncHours", 8) * 60 * 60 * 1000) < now ||
                !FMDatabase.isValidDatabase(ctx) ||
                !SyncEngine.hasValidThemeJson(ctx) ||
                lastSyncVersion != currentVersion) {
            if (checkCallback != null) {
                checkCallback.onContinue();
            }
        } else {
            // Should skip sync
            if (checkCallback != null) {
                checkCallback.onSkip();
            }
        }
    }

    public static void performSyncConnectivityCheck(final Context ctx, boolean forceSync, final SyncCheckCallback callback) {
        // The check runs only when the slug is empty or an abbreviation is set; otherwise the
        // method returns and the callback is never called.
        if (SyncEngine.slug(ctx).length() == 0 ||
                (SyncEngine.abbreviation(ctx) != null && SyncEngine.abbreviation(ctx).length() != 0)) {
            ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener2() {
                public void onConnectionDetermined(boolean isConnected, boolean captured) {
                    // Computed when the connectivity result arrives and before purgeBadData runs
                    // below. It is true when a usable local database, theme and show record
                    // already exist, and this decides whether a failed connection only skips the
                    // update or aborts.
                    boolean isUpdateDownload = (FMDatabase.isValidDatabase(ctx) &&
                            SyncEngine.hasValidThemeJson(ctx) &&
                            SyncEngine.getShowRecord(ctx) != null);

                    // A captured connection counts as a failure even when isConnected is true, so
                    // both cases show the dialog.
                    if (!isConnected || captured) {
                        AlertDialog.Builder builder;

                        if (captured) {
                            //The wireless connection was captured; display that information
                            builder = new AlertDialog.Builder(ctx);
                            builder.setTitle(SyncEngine.localizeString(ctx, "onCapturedWifiTitle", "Unable to connect to server"));
                            builder.setMessage(SyncEngine.localizeString(ctx, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."));
                        } else {
                            //Didn't find any connection
                            builder = new AlertDialog.Builder(ctx);
                            builder.setTitle(SyncEngine.localizeString(ctx, "noConnectionTitle", "Unable to connect to the internet"));
                            builder.setMessage(SyncEngine.localizeString(ctx, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."));
                        }
                        builder.setPositiveButton(SyncEngine.localizeString(ctx, "OK"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (callback != null) {
                                    // With data already on the device the user can carry on
                                    // offline, so the flow skips; with nothing usable it must
                                    // abort.
                                    if (isUpdateDownload) {
                                        callback.onSkip();
                                    } else {
                                        callback.onAbort();
                                    }
                                }
                            }
                        });

                        builder.setNegativeButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                // Builds a mailto URI whose subject and body are URL-encoded, and
                                // the body carries the current sync log. Choosing Email always
                                // aborts the flow.
                                i.setData(Uri.parse("mailto:support%2Bandroid@mail.example?subject=" +
                                        Uri.encode(SyncEngine.localizeString(ctx, "Error Downloading Updates on Android for ") + ctx.getString(R.string.app_name)) +
                                        "&body=" +
                                        Uri.encode(SyncEngine.localizeString(ctx, "If you have any information that may help us, please add a message before the error log") + ":\n\n\n\n" + SyncEngine.localizeString(ctx, "Error Log") + ":\n" + SyncEngine.getSyncLog())));
                                ctx.startActivity(i);
                                if (callback != null) {
                                    callback.onAbort();
                                }
                            }
                        });

                        // The dialog cannot be dismissed with Back, so one of its two buttons
                        // always decides which callback runs.
                        builder.setCancelable(false);

                        AlertDialog alertDialog = builder.create();

                        alertDialog.show();
                        // The purge runs as soon as the dialog is shown and does not wait for the
                        // user. isUpdateDownload was captured earlier, so the purge does not
                        // change which callback the OK button calls.
                        SyncEngine.purgeBadData(ctx);
                    } else {
                        //There's an internet connection, so do the sync
                        if (callback != null) {
                            callback.onContinue();
                        }
                    }

                }
            });
        }
    }

    /**
     * Reports onContinue when there is enough space. When space is short it asks the user once:
     * Exit aborts and "Continue Anyways" skips.
     */
    public static void performDeviceStorageCheck(final Context ctx, final SyncCheckCallback callback) {
        final SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Profile", ctx.MODE_PRIVATE);
        long localSize = SyncEngine.getLocalDatabaseSize(ctx);
        // Twice the server database size minus what is already stored locally. Example: a 100 MB
        // server database and 60 MB stored locally give 200 - 60 = 140 MB required.
        long requiredSpace = SyncEngine.getDatabaseSize(ctx) * 2 - localSize;

        // Once storageNagSeen is set in the "Profile" prefs, this dialog is never shown again and
        // later checks go straight to onContinue, even when space is still short.
        if (SyncEngine.getStorageSpace() < requiredSpace && !prefs.getBoolean("storageNagSeen", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

            builder.setTitle("More storage space necessary");
            // Integer division rounds the figure down to whole MB, so 1.5 MB is shown as 1.
            builder.setMessage("Your phone is low on storage space. To use this application, please have a minimum of " + Long.toString(requiredSpace / 1024 / 1024) + " MB free on your device.");
            builder.setCancelable(false);
            builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (callback != null) {
                        callback.onAbort();
                    }
                }
            });

            builder.setPositiveButton("Continue Anyways", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // commit writes the flag synchronously, so it is saved before the flow goes
                    // on.
                    prefs.edit().putBoolean("storageNagSeen", true).commit();
                    if (callback != null) {
                        callback.onSkip();
                    }
                }
            });

            builder.show();
        } else {
            if (callback != null) {
                callback.onContinue();
            }
        }
    }

    public static void performAppUpdateCheck(final Context ctx, final SyncCheckCallback callback) {
        // The show record is fetched on a background thread. Both exceptions and OutOfMemoryError
        // are caught there, so onPostExecute always runs on the main thread and makes the
        // decision.
        new AsyncTask<Void, Void, Void>() {
            public Void doInBackground(Void... arg0) {
                try {
                    SyncEngine.getShowRecord(ctx, true, true);
                } catch (Exception e) {
                    SyncEngine.filterExceptions(e);
                } catch (OutOfMemoryError e) {
                    FMApplication.handleSilentException(e);
                }
                return null;
            }

            public void onPostExecute(Void arg0) {
                // The update state is checked after the fetch, so it can use the record that was
                // just downloaded.
                SyncEngine.checkForUpdate(ctx);
                // When no update is available, or when the second check on this line returns true,
                // the flow continues with no dialog.
                if (SyncEngine.isUpdateAvailable() && !SyncEngine.isAmazonInstall(ctx)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setPositiveButton(SyncEngine.localizeString(ctx, "Download"),
                            new DialogInterface.OnClickListener() {
                                // Download opens the market listing if market access is reported,
                                // or otherwise the server's download page for this abbreviation,
                                // and then finishes the activity. It calls no callback, so the
                                // sync chain ends here.
                                public void onClick(DialogInterface dialog, int id) {
                                    boolean checkMarket = SyncEngine.checkIfMarketAccess(ctx);
                                    if (checkMarket == true) {
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pname:" + ctx.getPackageName()));
                                        ctx.startActivity(i);
                                        if (ctx instanceof Activity)
                                            ((Activity) ctx).finish();
                                    } else {
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/android"));
                                        ctx.startActivity(i);
                                        if (ctx instanceof Activity)
                                            ((Activity) ctx).finish();
                                    }
                                }
                            });
                    // For a required update, Not Now aborts; for an optional update, Not Now
                    // skips. Both dialogs are non-cancelable.
                    if (SyncEngine.isUpdateRequired()) {
                        builder.setTitle(SyncEngine.localizeString(ctx, "updateRequiredTitle", "An update is required"));
                        builder.setMessage(SyncEngine.localizeString(ctx, "updateRequiredMessage", "An update to this application is required and available in the Market. Click Download to view the update inside of the Market"));
                        builder.setCancelable(false);
                        builder.setNegativeButton(SyncEngine.localizeString(ctx, "Not Now"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface d, int id) {
                                        d.cancel();
                                        if (callback != null) {
                                            callback.onAbort();
                                        }
                                    }
                                });
                    } else {
                        builder.setTitle(SyncEngine.localizeString(ctx, "updatedAvailableTitle", "An update is available"));
                        builder.setMessage(SyncEngine.localizeString(ctx, "updateAvailableMessage", "An update to this application is available in the Market. Click Download to view the update inside of the Market"));
                        builder.setNegativeButton(SyncEngine.localizeString(ctx, "Not Now"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        if (callback != null) {
                                            callback.onSkip();
                                        }
                                    }
                                });
                        builder.setCancelable(false);

                    }
                    AlertDialog dlg = builder.create();
                    dlg.show();
                } else {
                    if (callback != null) {
                        callback.onContinue();
                    }
                }
            }
        }.execute();
    }

    /**
     * The steps run in order: storage check, then app-update check, then SyncEngine.sync. An abort
     * at either check stops the chain silently, and the delegate is never called.
     */
    public static void performBackgroundSync(final Context ctx, final SyncEngine.Delegate callback) {
        final SyncCheckCallback updateCheck = new SyncCheckCallback() {
            @Override
            public void onContinue() {
                SyncEngine.sync(ctx, callback, false);
            }

            @Override
            public void onSkip() {
                SyncEngine.sync(ctx, callback, false);
            }

            @Override
            public void onAbort() {
                // Do nothing
            }
        };
        final SyncCheckCallback storageCheck = new SyncCheckCallback() {
            @Override
            public void onContinue() {
                performAppUpdateCheck(ctx, updateCheck);
            }

            @Override
            public void onSkip() {
                performAppUpdateCheck(ctx, updateCheck);
            }

            @Override
            public void onAbort() {
                // Do nothing
            }
        };
        performDeviceStorageCheck(ctx, storageCheck);
    }

    public static void handleSyncComplete(final Activity activity) {
        if (activity != null) {
            // The shell redirect below is considered only when a slug is set and the activity is
            // not already finishing.
            if (SyncEngine.slug(activity) != null && SyncEngine.slug(activity).length() > 0 &&
                    !activity.isFinishing()) {
                SharedPreferences slugPrefs = activity.getSharedPreferences("SlugPrefs", Activity.MODE_PRIVATE);
                SharedPreferences.Editor e = slugPrefs.edit();
                // Stores true under the current abbreviation read from the "Prefs" file, which is
                // an empty-string key when no abbreviation has been stored.
                e.putBoolean(activity.getSharedPreferences("Prefs", Activity.MODE_PRIVATE).getString("fm_abbreviation", ""), true);
                e.commit();
                // The flag is cleared and committed before the shell is launched, so the next
                // completed sync does not redirect again. The early return skips all of the
                // validation and cache work below.
                if (slugPrefs.getBoolean("syncOpenMsaShell", false)) {
                    // Responsible for returning the user to their MSA after the sync has finished.
                    e.putBoolean("syncOpenMsaShell", false);
                    e.commit();
                    // runOnUiThread lets this completion handler be called from any thread while
                    // the activity work still runs on the main thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(activity, ShellFragmentActivity.class);
                            i.putExtra("shellRefresh", true);
                            activity.startActivity(i);
                            activity.finish();
                        }
                    });
                    return;
                }
            }

            // Routes are reloaded before the validity check, so this happens in both outcomes.
            MapRouter.reloadRoutes();
            // If any of the database, theme JSON or show record is still unusable after the sync,
            // the app cannot start, and both buttons of this dialog finish the activity.
            if (!activity.isFinishing() && ((!FMDatabase.isValidDatabase(activity) ||
                    !SyncEngine.hasValidThemeJson(activity) ||
                    SyncEngine.getShowRecord(activity) == null))) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                        builder.setTitle(SyncEngine.localizeString(activity, "internetRequiredTitle", "Internet is required to initialize this app"));
                        builder.setMessage(SyncEngine.localizeString(activity, "internetRequiredMesssage", "An error has occurred downloading data for this app. This app requires internet connectivity on the first launch to download the data for the show. Please check your connectivity and try launching the application again. If you continue to get this error, please click \"Email\" to send us an email with information that may help us diagnose the error."));
                        builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        });
                        builder.setNegativeButton(SyncEngine.localizeString(activity, "Email"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse("mailto:support%2Bandroid@mail.example?subject=" +
                                        Uri.encode(SyncEngine.localizeString(activity, "Error Downloading Updates on Android for ") + activity.getString(R.string.app_name)) +
                                        "&body=" +
                                        Uri.encode(SyncEngine.localizeString(activity, "If you have any information that may help us, please add a message before the error log") + ":\n\n\n\n" + SyncEngine.localizeString(activity, "Error Log") + ":\n" + SyncEngine.getSyncLog())));
                                activity.startActivity(i);
                                activity.finish();
                            }
                        });
                        builder.setCancelable(false);
                        builder.create().show();
                    }
                });
                // The bad data is purged right after the dialog is posted and does not wait for
                // the user's choice.
                SyncEngine.purgeBadData(activity);
            } else {
                // The cached track and session-type values are cleared so that later reads use the
                // freshly synced database.
                FMDatabaseConveniences.resetTrackCache();
                FMDatabaseConveniences.resetCachedSessionType();
                ShowDatabase db = FMDatabase.getDatabase(activity);
                if (SyncEngine.downloadedUpdates()) {
                    // The current time is converted from milliseconds to seconds before it is
                    // compared with the date column. Example: 1,700,000,000,123 ms becomes
                    // "1700000000", and the newest alert dated before that moment is selected.
                    QueryResults c = db.rawQuery("SELECT serverId FROM conferenceAlerts WHERE date < ? ORDER BY date DESC LIMIT 1", new String[]{Long.toString((new Date()).getTime() / 1000)});
                    // When no alert matches, the stored LatestAlertId is left unchanged.
                    if (c.moveToFirst()) {
                        SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", activity.MODE_PRIVATE);
                        SharedPreferences.Editor pedit = prefs.edit();
                        pedit.putString("LatestAlertId", c.getString(0));
                        pedit.commit();
                    }
                }
                AdEngine.reload(activity);
            }
        }
    }
}
