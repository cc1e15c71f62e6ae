/*
 * Fragment version of the registration page, plus a static dialog that links a show badge to the
 * device. handleRegistration reuses the email and password fields of the link-account layout for
 * badge number and last name and sends them in a GET to the server's linkBadge endpoint. On
 * success it stores the badge id, empties userAssets, syncs and then opens a new AssetsFragment.
 * updateUi fills a localized template with the quick-checkin image and the remaining assets and
 * loads it into the web view. The refresh button re-caches the checkin image, and imageCached
 * rebuilds the page when that image is reported while the fragment is still attached.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.PanesActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONObject;

public class AssetsFragment extends HTMLViewFragment implements ImageCaching.Delegate {
    String cachedImage;
    String image;

    /**
     * currentFragment is where the new AssetsFragment is added from after the sync; the cast in
     * syncDone needs activity to be a PanesActivity.
     */
    public static void handleRegistration(final Activity activity, final Fragment currentFragment) {
        LayoutInflater li = LayoutInflater.from(activity);
        View textEntryView = li.inflate(R.layout.link_account_dialog, null);
        TextView helpField = (TextView)textEntryView.findViewById(R.id.online_profile_help);
        helpField.setText(SyncEngine.localizeString(activity, "linkBadgeExplaination", "This allows you to link your show badge to this device."));
        // The email field takes the badge number and the password field the last name; only their
        // hints change.
        EditText email = (EditText)textEntryView.findViewById(R.id.email_address);
        email.setHint(SyncEngine.localizeString(activity, "Badge Number"));
        EditText password = (EditText)textEntryView.findViewById(R.id.password);
        password.setHint(SyncEngine.localizeString(activity, "Last Name"));

        // Final references so the click handler can read the values entered when Link is pressed.
        final EditText emailAddressField = (EditText) textEntryView.findViewById(R.id.email_address);
        final EditText passwordField = (EditText) textEntryView.findViewById(R.id.password);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(SyncEngine.localizeString(activity, "Link Account"));
        builder.setView(textEntryView);
        builder.setPositiveButton(SyncEngine.localizeString(activity, "Link"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String emailAddress = emailAddressField.getText().toString();
                String password = passwordField.getText().toString();

                FMApplication.disableStrictMode();
                // Uri.encode escapes the badge number and last name typed by the user for the
                // query string.
                String url = SyncEngine.getServerUrl(activity) + "/" + SyncEngine.abbreviation(activity) + "/android/linkBadge?device_id=" + SyncEngine.getDeviceId(activity) + "&install_id=" + Installation.id(activity) + "&badge=" + Uri.encode(emailAddress) + "&lastname=" + Uri.encode(password);
                // error starts true, so any failure before the JSON is read counts as a rejected
                // badge; only UnknownHostException sets connectionError and shows the connectivity
                // dialog instead.
                boolean error = true;
                boolean connectionError = false;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(60000);
                    connection.setRequestMethod("GET");
                    connection.addRequestProperty("Content-Type", "application/json");
                    connection.setDoInput(true);
                    connection.connect();

                    StringBuilder responseBuilder = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    String oneLine;
                    while ((oneLine = reader.readLine()) != null) {
                        responseBuilder.append(oneLine);
                        responseBuilder.append('\n');
                    }
                    JSONObject json = new JSONObject(responseBuilder.toString());
                    // A missing "error" key also counts as failure. Example: {"error":false} links
                    // the badge, while {} or {"error":true} shows the mismatch dialog.
                    error = json.optBoolean("error", true);
                } catch (UnknownHostException e) {
                    connectionError = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!error) {
                    SharedPreferences myPrefs = ShellUtils.getSharedPreferences(activity, "FM_Profile", 0);
                    SharedPreferences.Editor prefsEditor = myPrefs.edit();
                    // The stored badge id is the badge number typed into the email field.
                    prefsEditor.putString("BadgeId", emailAddress);
                    prefsEditor.commit();
                    // Every asset row is deleted before syncing, so no asset stored before the new
                    // badge was linked remains in the table.
                    UserDatabase.getDatabase(activity).execSQL("DELETE FROM userAssets WHERE 1");
                    // The new page is added only from syncDone, after the sync reports completion.
                    SyncEngine.sync(activity, new SyncEngine.Delegate() {
                        @Override
                        public void syncDone() {
                            ((PanesActivity) activity).addFragment(currentFragment, new AssetsFragment());
                        }
                    }, true);
                } else if (connectionError) {
                    ConnectivityCheck.showConnectivityRequiredDialog(activity);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(SyncEngine.localizeString(activity, "Error"));
                    builder.setMessage(SyncEngine.localizeString(activity, "invalidBadgeMessage", "The badge and last name do not match. Please re-check your badge and try again. If you recently registered, please try again in a few hours."));
                    builder.setNegativeButton(SyncEngine.localizeString(activity, "OK"), null);
                    builder.create().show();
                }
            }
        });
        builder.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), null);
        builder.create().show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setActionBarTitle(SyncEngine.localizeString(activity, "Registration"));
        updateUi();
    }

    /**
     * Builds the page in the same order as the activity version: checkin block, asset blocks, then
     * main.
     */
    private void updateUi() {
        String src = SyncEngine.localizeString(activity, "Registration Template");
        Template template = new Template(src);

        FMApplication.disableStrictMode();
        if(ShellUtils.getSharedPreferences(activity, "Prefs", 0).contains("QuickCheckinImage")) {
            image = ShellUtils.getSharedPreferences(activity, "Prefs", 0).getString("QuickCheckinImage", null);
            if (image != null) {
                try {
                    // Any exception here, including toString on a null result, leaves cachedImage
                    // at its earlier value.
                    cachedImage = ImageCaching.localURLForURL(activity, image, false).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (cachedImage != null) {
                    template.assign("CHECKINIMAGE", cachedImage);
                } else {
                    template.assign("CHECKINIMAGE", image);
                    try {
                        // No delegate is passed, so this request alone never calls imageCached.
                        ImageCaching.cacheURL(activity, image, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                template.assign("HELPTEXT", SyncEngine.localizeString(activity, "quickCheckinHelp", "To print your physical badge, scan this barcode at one of the quick checkin kiosks near registration"));
                template.parse("main.checkin");
            }
        }

        Cursor assets;
        // The checkin image is left out of the asset list. Example: with image "u1" and asset rows
        // u1 and u2, only u2 is listed.
        if (image != null) {
            assets = UserDatabase.getDatabase(activity).rawQuery(
                    "SELECT url, name FROM userAssets WHERE url <> ? " +
                    "ORDER BY name ASC", new String[] { image });
        } else {
            assets = UserDatabase.getDatabase(activity).rawQuery(
                    "SELECT url, name FROM userAssets " +
                    "ORDER BY name ASC", null);
        }
        while (assets.moveToNext()) {

            // For a cached row localURLForURL runs twice, once to test and once to read the URL.
            if (ImageCaching.localURLForURL(activity, assets.getString(0), false) != null) {
                template.assign("ASSETURL", ImageCaching.localURLForURL(activity, assets.getString(0), false).toString());
            } else {
                template.assign("ASSETURL", assets.getString(0));
                ImageCaching.cacheURL(activity, assets.getString(0), null);
            }
            template.parse("main.assets.asset");
        }

        // An empty result skips the assets section.
        if (assets.getCount() > 0) {
            template.parse("main.assets");
        }
        template.parse("main");
        String html = template.out();
        webView.loadDataWithBaseURL("file:///android_asset/index.html", html, "text/html", "UTF-8", null);
    }

    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
        // LinearLayout.LayoutParams takes pixels, so the icon is 24 by 24 pixels whatever the
        // screen density.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(24, 24);
        final ImageView sync = new ImageView(activity);
        sync.setClickable(true);
        sync.setContentDescription(SyncEngine.localizeString(activity, "Refresh"));
        sync.setImageResource(R.drawable.sync_ab);
        sync.setLayoutParams(layoutParams);
        sync.setScaleType(ImageView.ScaleType.FIT_XY);
        sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While no cached copy is known, tapping refresh does nothing.
                if (cachedImage != null) {
                    ImageCaching.deleteImage(activity, image);
                    // Passing this fragment as delegate makes imageCached rebuild the page once
                    // the new copy is reported.
                    ImageCaching.cacheURL(activity, image, AssetsFragment.this);
                }
            }
        });
        menuItems.add(sync);
    }

    @Override
    public void imageCached(String url) {
        // A callback that arrives after the fragment is detached returns here, before updateUi
        // uses activity or webView.
        if (!isAdded()) {
            return;
        }

        // Only the checkin image triggers a rebuild; other cached URLs are ignored.
        if (image != null && url != null && url.equals(image)) {
            this.updateUi();
        }
    }
}
