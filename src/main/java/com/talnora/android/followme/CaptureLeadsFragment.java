/*
 * Captures event leads from a badge ID, either typed into this screen or handed over by a scanner
 * through the static entry points. A typed or scanned ID is first checked against the leads table
 * for duplicates. Otherwise abbreviation plus ID forms a key: its MD5 finds the registrants row
 * and its SHA hash decrypts that row's JSON. The lead is then saved directly, saved after a
 * pick-the-right-name dialog, or saved as a placeholder when no registrant matches. After an
 * insert, the flow opens a survey or the lead detail screen. The static fields savedCallback and
 * currentFragment carry the scanner callback and this screen's instance into dialog listeners and
 * static handlers; currentFragment is only set once onActivityCreated has run.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.Lead;
import com.talnora.android.followme.DataTypes.Registrant;
import com.talnora.android.followme.agsconclave.R;
import com.talnora.android.followme.scanner.ActivityCaptureFragment;
import com.mivarix.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the capture button and as the SyncEngine delegate passed to
 * backgroundUpdateUserInformation; its syncDone does nothing.
 */
public class CaptureLeadsFragment extends TimedFragment
    implements OnClickListener, SyncEngine.Delegate {
    public static final String TAG = "CaptureLeadsFragment";
    /**
     * Delay in milliseconds before resetScanner runs, so a 4.5 second wait lets the preceding
     * toast be read before the scanner takes the next code.
     */
    public static final int RESET_DELAY = 4500;

    /**
     * Written by savePendingLead and phishingCheck, then read later by their dialog listeners and
     * by the broadcast receiver; a newer capture overwrites it before an older dialog is answered.
     */
    private static LeadsListFragment.ScannerCallback savedCallback;
    /**
     * Set in onActivityCreated; the two-argument handleSavedLead pushes new screens over it and
     * clears its input.
     */
    private static Fragment currentFragment;

    /**
     * Cached result of the camera probe; stays true unless qrCaptureCheck finds no usable camera.
     */
    boolean qrCodeCapture = true;
    /**
     * Guards qrCaptureCheck so the camera is opened at most once per fragment instance.
     */
    boolean qrCaptureChecked = false;

    EditText badgeIdTxt;

    private Camera cameraDevice;

    /**
     * Time in milliseconds of the last handled broadcast; starting at 0 lets the first one
     * through.
     */
    private long lastMessage;

    public CaptureLeadsFragment() {
        fragmentTag = "CaptureLeadsFragment";
    }

    /**
     * Saves a lead from scanner-decoded fields (keys id, first, last, title, company, email,
     * phone) without the decryption path. Duplicates only toast and re-arm the scanner. A known
     * registrant is stored from its own record; otherwise the scanned fields are used. In quick
     * capture mode it toasts and re-arms the scanner; otherwise it unlocks orientation and opens
     * the survey or detail screen over prevFragment.
     */
    public static void saveScannedLead(PanesActivity activity, HashMap<String, String> lead, final LeadsListFragment.ScannerCallback callback, Fragment prevFragment) {
        Context ctx = activity;

        // Duplicates are keyed on badgeId alone, so the first capture of a badge is kept and later
        // scans of it are rejected.
        if (UserDatabase.queryHasResults(ctx, "SELECT rowid FROM leads WHERE badgeId = ?", new String[]{lead.get("id")})) {
            Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Lead previously captured"), Toast.LENGTH_LONG).show();

            if (callback != null) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.resetScanner();
                    }
                }, RESET_DELAY);
            }
        } else {
            Registrant registrant = UserDatabase.getRegistrant(ctx, lead.get("id"));
            long leadRowId;

            // Fields missing from the scanned map come through HashMap.get as null.
            if (registrant == null) {
                //Unknown registrant, build the lead from the scanned data
                Lead newLead = new Lead();
                newLead.badgeId = lead.get("id");
                newLead.firstName = lead.get("first");
                newLead.lastName = lead.get("last");
                newLead.title = lead.get("title");
                newLead.company = lead.get("company");
                newLead.email = lead.get("email");
                newLead.phone = lead.get("phone");
                newLead.synced = 0;
                // Integer division stores whole seconds, e.g. 12345678 ms becomes 12345.
                newLead.date = System.currentTimeMillis() / 1000;
                leadRowId = UserDatabase.addLead(ctx, newLead);
            } else {
                registrant.decryptData(ctx);
                leadRowId = UserDatabase.addLead(ctx, registrant);
            }

            // Any negative row id from addLead is treated as a failed insert.
            if (leadRowId >= 0) {
                if (LeadsListFragment.isQuickCaptureEnabled(ctx)) {
                    Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Lead Successfully Captured"), Toast.LENGTH_SHORT).show();

                    if (callback != null) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                callback.resetScanner();
                            }
                        }, RESET_DELAY);
                    }
                } else {
                    // The orientation lock is released before leaving the scanner for the next
                    // screen.
                    if (callback != null) {
                        callback.removeOrientationLock();
                    }

                    handleSavedLead(activity, leadRowId, prevFragment);
                }
            } else {
                Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Error capturing lead"), Toast.LENGTH_LONG).show();

                if (callback != null) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.resetScanner();
                        }
                    }, RESET_DELAY);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout id is handed to the TimedFragment overload, which inflates it.
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.capture_leads);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDestroy; senders must use this exact action
        // string, trailing semicolon included.
        setHasOptionsMenu(true);
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
            new IntentFilter("quickCaptureSurveyComplete;"));

        // Publishes this instance for the static handlers before any capture can finish.
        saveCurrentFragment(CaptureLeadsFragment.this);
        init();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Sets the title in doInBackground, then wires up the views in onPostExecute, which runs on
     * the UI thread after the view hierarchy exists.
     */
    private class InitializeCaptureLeadsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            setActionBarTitle(SyncEngine.localizeString(activity, "Leads"));

            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            TextView helpText = (TextView)findViewById(R.id.helpText);
            // The first call probes the camera; the later call below reuses the cached answer.
            if (!qrCaptureCheck()) {
                helpText.setText(SyncEngine.localizeString(activity, "Enter Badge ID number below"));
            }

            GradientDrawable helpBg = new GradientDrawable();
            helpBg.setColor(Color.parseColor("#70ffffff"));
            helpBg.setCornerRadius(Utils.dpToPx(activity, 5));

            helpText.setBackgroundDrawable(helpBg);

            badgeIdTxt = (EditText)findViewById(R.id.badge_id);

            GradientDrawable badgeIdBg = new GradientDrawable();
            badgeIdBg.setColor(Color.WHITE);
            badgeIdBg.setCornerRadius(Utils.dpToPx(activity, 5));

            badgeIdTxt.setBackgroundDrawable(badgeIdBg);

            Button captureBtn = (Button)findViewById(R.id.searchBtn);
            captureBtn.setOnClickListener(CaptureLeadsFragment.this);
            captureBtn.setBackgroundColor(Color.GREEN);

            // The scan button stays hidden unless the camera probe succeeded.
            if (qrCaptureCheck()) {
                Button scanBtn = (Button)findViewById(R.id.scanBtn);
                scanBtn.setBackgroundColor(Color.GREEN);
                scanBtn.setText(SyncEngine.localizeString(activity, "Scan Leads", "Scan Leads", null));
                scanBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        scanBarcode();
                    }
                });
                scanBtn.setVisibility(View.VISIBLE);
            }

            // On non-exhibitor devices checkExhibitorDevice shows the disabled dialog instead, and
            // no background update is started.
            if (checkExhibitorDevice()) {
                SyncEngine.backgroundUpdateUserInformation(activity, CaptureLeadsFragment.this);
            }

            helpManager.trigger("ch_tmpl_capture_leads");
        }
    }

    private void init() {
        new InitializeCaptureLeadsTask().execute();
    }

    /**
     * Opens the default camera and releases it at once just to learn whether one can be used; any
     * RuntimeException from open, or running on an emulator, turns scanning off. The answer is
     * fixed for this instance even if a camera becomes free later.
     */
    private boolean qrCaptureCheck() {
        if(!qrCaptureChecked) {
            if (!Utils.isEmulator()) {
                try {
                    cameraDevice = Camera.open();
                    cameraDevice.release();
                } catch (RuntimeException re) {
                    qrCodeCapture = false;
                }
            } else {
                qrCodeCapture = false;
            }

            qrCaptureChecked = true;
        }

        return qrCodeCapture;
    }

    /**
     * Called after services are done syncing.
     */
    @Override
    public void syncDone() {
    }

    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
        // The action-bar Scan item appears only when the camera probe succeeded.
        if (qrCaptureCheck()) {
            TextView scan = new TextView(activity);
            scan.setText(SyncEngine.localizeString(activity, "Scan"));
            // 20 points are converted to sp, so the text follows the user's font scale.
            scan.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(activity, 20));
            scan.setTypeface(scan.getTypeface(), Typeface.BOLD);
            scan.setTextColor(Color.WHITE);
            scan.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    scanBarcode();
                }
            });

            menuItems.add(scan);
        }
    }

    /**
     * Opens the scanner screen over this one; smart-source scanning follows the leadsSmartSource
     * feature flag (off by default), and leadsCapture marks the scan as a lead capture.
     */
    private void scanBarcode() {
        ActivityCaptureFragment activityCaptureFragment = new ActivityCaptureFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("allowSmartSourceScan", SyncEngine.isFeatureEnabled(activity, "leadsSmartSource", false));
        bundle.putBoolean("leadsCapture", true);
        activityCaptureFragment.setArguments(bundle);
        addFragment(CaptureLeadsFragment.this, activityCaptureFragment);
    }

    /**
     * Validates the entered badge ID, decrypts it and requests the save.
     */
    @Override
    public void onClick(View v) {
        // Get the badge id.
        String badgeId = badgeIdTxt.getText().toString().trim();

        // Input is trimmed first, so an ID of only spaces counts as empty.
        if (badgeId == null || badgeId.length() <= 0) {
            Toast.makeText(activity, SyncEngine.localizeString(activity, "Please enter a Badge ID"), Toast.LENGTH_SHORT).show();
        } else if (SyncEngine.isExhibitorDevice(activity)) {
            // The field is cleared as soon as decryptData returns, even if it left a dialog open;
            // that dialog keeps its own copy of the ID.
            decryptData((PanesActivity)activity, badgeId);
            clearInput();
        } else {
            // Non-exhibitor devices get only a generic error toast.
            Toast.makeText(activity, SyncEngine.localizeString(activity, "Error"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Safely clear the badge id field
     */
    private void clearInput() {
        // badgeIdTxt stays null until onPostExecute has run.
        if (badgeIdTxt != null) {
            badgeIdTxt.setText("");
        }
    }

    /**
     * Check to see if this is a valid exhibitor device.
     * @return true if lead capture is enabled for this device
     */
    public boolean checkExhibitorDevice() {
        // For a non-exhibitor device it reloads the dashboard and shows a dialog whose OK button
        // pops this fragment. Any exception while doing so is only printed, and false is still
        // returned.
        if (!SyncEngine.isExhibitorDevice(activity)) {
            try {
                ScreenRendererActivity.reloadDashboard(activity);

                new AlertDialog.Builder(activity)
                    .setTitle(SyncEngine.localizeString(activity, "packageDisabled", "Package Disabled"))
                    .setMessage(SyncEngine.localizeString(activity, "leadsDisabled", "The lead capture package has been disabled on your account."))
                    .setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            popLastFragment();
                        }
                    }).show();
            } catch(Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        return true;
    }

    /**
     * Decryption!!!
     *
     * @param badgeId The badgeId to decrypt against
     */
    private static void decryptData(final PanesActivity ctx, final String badgeId) {
        // Manual entry path: not an update and no scanner callback, so the name check applies
        // whenever its feature flag is on.
        decryptData(ctx, badgeId, false, null);
    }

    /**
     * Decryption!!!
     *
     * @param badgeId The badgeId to decrypt against
     */
    private static void decryptData(final PanesActivity ctx, final String badgeId, boolean update, final LeadsListFragment.ScannerCallback callback) {
        // With update true the duplicate check is skipped, because that path rewrites the existing
        // row.
        if (!update && UserDatabase.queryHasResults(ctx, "SELECT rowid FROM leads WHERE badgeId = ?", new String[]{badgeId})) {
            Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Lead previously captured"), Toast.LENGTH_LONG).show();
            resetScannerLater(callback);
        } else {
            //Get exhibitor key...
            String key = SyncEngine.abbreviation(ctx) + badgeId;

            //MD5 of the key is the registrant's server id
            String hashedKey = SecurityUtils.md5(key);

            //Get encrypted registrant data from registrant table based on key...
            Cursor c = null;

            try {
                SQLiteDatabase db = UserDatabase.getDatabase(ctx);

                // Columns are read by position below: 0 firstName, 1 lastName, 2 data.
                c = db.rawQuery("SELECT firstName, lastName, data FROM registrants WHERE serverId = ?", new String[]{hashedKey});


                if (c.moveToFirst()) {
                    String data = c.getString(2);
                    byte[] base64Result = null;

                    try {
                        base64Result = Base64.decode(data);
                    } catch (Base64DecoderException e1) {
                        e1.printStackTrace();
                    }

                    // The same key string yields both the row lookup hash and the decryption key,
                    // so both depend on the abbreviation and the badge ID.
                    byte[] sha256Key = SecurityUtils.SHAHash(key);

                    String jsonData = "";
                    byte[] output = null;

                    try {
                        output = SecurityUtils.decrypt(sha256Key, base64Result);
                        jsonData = new String(output, "UTF-8");

                        //Create JSON object
                        JSONObject obj = new JSONObject(jsonData);

                        // Names from the table columns overwrite any names inside the decrypted
                        // JSON.
                        obj.put("firstName", c.getString(0));
                        obj.put("lastName", c.getString(1));

                        // True only for a non-null callback that is an ActivityCaptureFragment;
                        // manual entry passes null, so it is false there.
                        boolean fromScanner = callback != null && callback instanceof ActivityCaptureFragment;

                        // The name check runs only for new captures with leadFishingCheck on
                        // (default true) that did not come from the scanner screen; every other
                        // case saves straight away.
                        if (!update && SyncEngine.isFeatureEnabled(ctx, "leadFishingCheck", true) && !fromScanner) {
                            phishingCheck(ctx, obj, badgeId, callback);
                        } else {
                            saveLead(ctx, obj, obj.optString("firstName"), obj.optString("lastName"), badgeId, update);
                            if (LeadsListFragment.isQuickCaptureEnabled(ctx)) {
                                resetScannerLater(callback);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while decrypting, parsing or saving is only printed, with no
                        // toast, and the scanner is not re-armed.
                        e.printStackTrace();
                    }
                } else {
                    // No registrant row for this hash, so the user chooses between re-entering and
                    // saving a placeholder.
                    savePendingLead(ctx, badgeId, callback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block closes the registrant cursor on every path, including
                // exceptions.
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Lets the scanner, if the badge came from one, take the next code once the message was read.
     */
    private static void resetScannerLater(final LeadsListFragment.ScannerCallback callback) {
        // Manual entry has no callback, so nothing is scheduled.
        if (callback != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.resetScanner();
                }
            }, RESET_DELAY);
        }
    }

    /**
     * Shows a dialog for an unknown ID. Re-Enter logs an Invalid Lead action and asks the scanner
     * for its code entry dialog. Save stores a lead with only the badge ID and the placeholder
     * name Pending Lead.
     */
    private static void savePendingLead(final PanesActivity ctx, final String badgeId, final LeadsListFragment.ScannerCallback callback) {
        // Stored statically so the Save listener can re-arm the scanner later.
        saveCallback(callback);

        //Tell em we don't have him in our database, and give them a choice...
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(SyncEngine.localizeString(ctx, "Lead Not Found"));
        builder.setMessage(SyncEngine.localizeString(ctx, "This ID is not recognized, what would you like to do?"));

        builder.setNeutralButton(SyncEngine.localizeString(ctx, "Re-Enter ID"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UserDatabase.logAction(ctx, "Invalid Lead", badgeId);
                dialog.dismiss();
                if (callback != null) {
                    callback.displayCodeEntryDialog();
                }
            }
        });

        builder.setPositiveButton(SyncEngine.localizeString(ctx, "Save"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    UserDatabase.logAction(ctx, "Captured Pending Lead", badgeId);

                    JSONObject obj = new JSONObject();
                    obj.put("badgeId", badgeId);
                    obj.put("firstName", "Pending");
                    obj.put("lastName", "Lead");
                    // Goes through the insert path; the first name "Pending" stops saveLead from
                    // also logging Captured Lead, since this listener already logged Captured
                    // Pending Lead.
                    saveLead(ctx, obj, badgeId);

                    // Reads the static callback, i.e. whichever one was stored most recently, not
                    // the parameter.
                    if (LeadsListFragment.isQuickCaptureEnabled(ctx) && getCallback() != null) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getCallback().resetScanner();
                            }
                        }, RESET_DELAY);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        builder.show();
    }

    private static void saveCallback(LeadsListFragment.ScannerCallback callback) {
        savedCallback = callback;
    }

    private static LeadsListFragment.ScannerCallback getCallback() {
        return savedCallback;
    }

    public static void saveCurrentFragment(Fragment f) {
        currentFragment = f;
    }

    /**
     * Asks the user to pick the lead's real name from four choices: three decoys built from random
     * registrants and the real name, in shuffled order. Only a correct pick saves the lead; a
     * wrong pick shows a warning toast. In quick capture mode the stored scanner callback is
     * re-armed either way.
     */
    public static void phishingCheck(final PanesActivity ctx, final JSONObject obj, final String badgeId, final LeadsListFragment.ScannerCallback callback) {
        saveCallback(callback);

        final String[] phishingFirstNames = new String[3];
        final String[] phishingLastNames = new String[3];

        final String fullName = obj.optString("firstName") + " " + obj.optString("lastName");

        // First and last names come from separate random queries, so each decoy pairs a first name
        // and a last name that may belong to different registrants.
        Cursor names = UserDatabase.getDatabase(ctx).rawQuery("SELECT firstName FROM registrants ORDER BY random() LIMIT 3", null);

        while (names.moveToNext()) {
            // getPosition runs 0 to 2 under LIMIT 3, so it always fits the three-slot array.
            phishingFirstNames[names.getPosition()] = names.getString(0);
        }

        names = UserDatabase.getDatabase(ctx).rawQuery("SELECT lastName FROM registrants ORDER BY random() LIMIT 3", null);

        while (names.moveToNext()) {
            phishingLastNames[names.getPosition()] = names.getString(0);
        }

        final ArrayList<String> phishingFullNames = new ArrayList<String>();

        for (int i = 0; i < 3; i++) {
            phishingFullNames.add(phishingFirstNames[i] + " "  + phishingLastNames[i]);
        }

        // The real name is added last and then shuffled, so its place in the list gives nothing
        // away.
        phishingFullNames.add(fullName);

        Collections.shuffle(phishingFullNames);

        // The list always holds exactly four entries: three decoys plus the real name.
        final String[] fullNamesArray = phishingFullNames.toArray(new String[4]);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(SyncEngine.localizeString(ctx, "verifyLeadName", "Verify %%Lead%% Name"));

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A pick counts as correct when its text equals the real name. With a list of Ann
                // Lee, Bo Kim, Cy Roe, Di Fox and real name Bo Kim, only index 1 saves; a decoy
                // that happens to spell the real name also passes.
                if (fullName.equals(fullNamesArray[which])) {
                    saveLead(ctx, obj, badgeId);
                } else {
                    dialog.dismiss();
                    Toast.makeText(ctx, SyncEngine.localizeString(ctx, "fishingAlert", "You have selected the wrong %%lead%%."), Toast.LENGTH_LONG).show();
                }

                if (LeadsListFragment.isQuickCaptureEnabled(ctx) && getCallback() != null) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getCallback().resetScanner();
                        }
                    }, RESET_DELAY);
                }
            }
        };

        // Tapping an item in a setItems list also dismisses the dialog.
        builder.setItems(fullNamesArray, clickListener);
        builder.show();
    }

    private static void saveLead(final PanesActivity ctx, final JSONObject json, final String badgeId) {
        saveLead(ctx, json, badgeId, null);
    }

    /**
     * Saves the lead using the names from the JSON data.
     *
     * @param json
     * @param badgeId
     */
    private static void saveLead(final PanesActivity ctx, final JSONObject json, final String badgeId, LeadsListFragment.ScannerCallback callback) {
        // The callback argument is unused; this path always inserts, and names missing from the
        // JSON become empty strings through optString.
        saveLead(ctx, json, json.optString("firstName"), json.optString("lastName"), badgeId, false);
    }

    /**
     * Inserts or updates the lead in the local database.
     *
     * @param json
     * @param badgeId
     */
    private static void saveLead(final PanesActivity ctx, final JSONObject json, String firstName, String lastName, final String badgeId, boolean update) {
        // Builds one row from the names, the badge ID and any of title, company, phone and email
        // present in the JSON; isNull is true for both missing keys and JSON null, so those fields
        // are left out of the row.
        SQLiteDatabase db = UserDatabase.getDatabase(ctx);
        ContentValues cv = new ContentValues();

        cv.put("firstName", firstName);
        cv.put("lastName", lastName);
        cv.put("badgeId", badgeId);

        if (!json.isNull("title")) {
            cv.put("title", json.optString("title"));
        }

        if (!json.isNull("company")) {
            cv.put("company", json.optString("company"));
        }

        if (!json.isNull("phone")) {
            cv.put("phone", json.optString("phone"));
        }
        if (!json.isNull("email")) {
            cv.put("email", json.optString("email"));
        }

        // synced is written as 0 on both the update and the insert path.
        cv.put("synced", 0);

        ScreenRendererActivity.reloadDashboard(ctx);

        if (update) {
            // Updates match on badgeId, keep the original date, and do not navigate; they only
            // toast and signal that user info changed.
            db.update("leads", cv, "badgeId = ?", new String[]{badgeId});

            Toast.makeText(ctx, SyncEngine.localizeString(ctx, "leadPreviouslyCaptured", "%%Lead%% previously captured."), Toast.LENGTH_LONG).show();
            SyncEngine.userInfoUpdated(ctx);
        } else {
            // The capture date is set only on insert, in whole seconds.
            cv.put("date", System.currentTimeMillis() / 1000);

            // With CONFLICT_REPLACE, a row that breaks a table constraint replaces the conflicting
            // row instead of failing.
            db.insertWithOnConflict("leads", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            // The row id is fetched again by badgeId instead of being taken from the insert's
            // return value.
            Cursor leadRowid = db.rawQuery("SELECT rowid FROM leads WHERE badgeId = ?", new String[]{badgeId});

            //Tell them it's a success
            if (leadRowid.moveToFirst()) {
                if (!firstName.equals("Pending")) {
                    //Report this action
                    UserDatabase.logAction(ctx, "Captured Lead", badgeId);
                }

                // The template has two %@ slots filled in order, e.g. Ann and Lee turn "%@ %@
                // captured." into "Ann Lee captured.".
                String message = SyncEngine.localizeString(ctx, "namedLeadCaptured", "%@ %@ captured.");
                message = message.replaceFirst("%@", firstName);
                message = message.replaceFirst("%@", lastName);
                Toast.makeText(ctx, message,
                    Toast.LENGTH_LONG).show();

                // Carries on to the survey or detail screen for the stored row.
                handleSavedLead(ctx, leadRowid.getLong(0));
            } else {
                Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Error capturing lead"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Chooses the next screen for a saved lead: a survey when an exhibitor survey exists and
     * survey capture is on, otherwise the lead detail screen. It pushes that screen over
     * prevFragment. Unlike the two-argument version, it has no quick-capture branch and no
     * fromScanner flag.
     */
    public static void handleSavedLead(PanesActivity activity, long id, Fragment prevFragment) {
        Context ctx = activity;

        String surveyId = LeadsListFragment.getExhibitorLeadSurvey(ctx);
        TimedFragment newFragment;
        Bundle bundle = new Bundle();

        if (surveyId != null && LeadsListFragment.leadSurveyCaptureEnabled(ctx)) {
            ArrayList<String> surveys = new ArrayList<String>();
            surveys.add(surveyId);

            bundle.putSerializable("surveys", surveys);
            bundle.putString("type", "lead");
            // The survey reads the row id under leadId, while the detail screen reads it under id.
            bundle.putLong("leadId", id);

            newFragment = new SurveyFragment();
        } else {
            newFragment = new LeadDetailFragment();
            bundle.putLong("id", id);
        }

        newFragment.setArguments(bundle);

        activity.addFragment(prevFragment, newFragment);
    }

    /**
     * Same survey-or-detail choice, but pushed over the static currentFragment. Without a survey,
     * it signals that user info changed; quick capture mode then only clears the capture field,
     * and otherwise opens the detail screen.
     */
    public static void handleSavedLead(PanesActivity activity, long id) {
        Context ctx = activity;

        String surveyId = LeadsListFragment.getExhibitorLeadSurvey(ctx);

        if (surveyId != null && LeadsListFragment.leadSurveyCaptureEnabled(ctx)) {
            ArrayList<String> surveys = new ArrayList<String>();
            surveys.add(surveyId);

            SurveyFragment surveyFragment = new SurveyFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("surveys", surveys);
            bundle.putString("type", "lead");
            // Reflects whichever fragment is active at this moment, so the survey knows whether
            // the scanner screen launched it.
            bundle.putBoolean("fromScanner", activity.getActiveFragmentTag().equals("ActivityCaptureFragment"));
            bundle.putLong("leadId", id);

            surveyFragment.setArguments(bundle);

            activity.addFragment(currentFragment, surveyFragment);
        } else {
            SyncEngine.userInfoUpdated(ctx);

            if (LeadsListFragment.isQuickCaptureEnabled(activity)) {
                //Clear the input field...it's ready!
                if (currentFragment instanceof CaptureLeadsFragment) {
                    ((CaptureLeadsFragment)currentFragment).clearInput();
                }
            } else {
                Bundle bundle = new Bundle();
                bundle.putLong("id", id);
                LeadDetailFragment leadDetailFragment = new LeadDetailFragment();
                leadDetailFragment.setArguments(bundle);

                activity.addFragment(currentFragment, leadDetailFragment);
            }
        }
    }

    /**
     * Public entry for scanners; passing their callback makes fromScanner true when it is an
     * ActivityCaptureFragment, so the name check is skipped.
     */
    public static void captureLead(String badgeId, PanesActivity a, LeadsListFragment.ScannerCallback callback) {
        decryptData(a, badgeId, false, callback);
    }

    /**
     * Handles survey-complete broadcasts at most once per second. Broadcasts at 5000 and 5600 ms
     * handle only the first, while one at 6100 ms is handled. It pops a still-visible survey,
     * re-arms the stored scanner callback, and opens the lead detail screen from the id extra when
     * quick capture is off.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (
                intent.getAction().equals("quickCaptureSurveyComplete;") &&
                new Date().getTime() - lastMessage >= 1000
            ) {
                lastMessage = new Date().getTime();

                //Close the survey if it is still showing
                if (((PanesActivity)activity).getActiveFragmentTag().equals("SurveyFragment")) {
                    popLastFragment();
                }

                //If there is a delegate, reset the scanner.
                if (getCallback() != null) {
                    getCallback().resetScanner();
                }

                if (!LeadsListFragment.isQuickCaptureEnabled(activity)) {
                    Bundle bundle = new Bundle();
                    // Bundle.getLong returns 0 when the id extra is absent.
                    bundle.putLong("id", intent.getExtras().getLong("id"));
                    LeadDetailFragment leadDetailFragment = new LeadDetailFragment();
                    leadDetailFragment.setArguments(bundle);
                    addFragment(leadDetailFragment);
                }
            }
        }
    };
}
