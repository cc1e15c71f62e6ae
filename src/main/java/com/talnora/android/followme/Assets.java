/*
 * Activity that builds the registration page from a localized HTML template and loads it into the
 * web view. The page has an optional quick-checkin image taken from preferences, followed by one
 * block for each stored user asset. Each image uses a locally cached copy when one exists;
 * otherwise the page uses the remote URL and caching is requested. The Sync menu item deletes and
 * re-caches the checkin image with this activity as delegate, and imageCached rebuilds the page
 * when that image is reported.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.agsconclave.R;

public class Assets extends HTMLView implements ImageCaching.Delegate {
    /**
     * Local URL of the checkin image, null until a cached copy is found; the Sync item does
     * nothing while it is null.
     */
    String cachedImage;
    /**
     * Remote checkin image URL from the QuickCheckinImage preference; it also decides which asset
     * query runs.
     */
    String image;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultBar.setTitle(SyncEngine.localizeString(this, "Registration"));
        updateUi();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        MenuItem sync = menu.add("Sync");
        sync.setIcon(getActionBarDrawable(R.drawable.sync_ab));
        MenuItemCompat.setShowAsAction(sync, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Matched by title, the same "Sync" string added in onPrepareOptionsMenu.
        if (item.getTitle().equals("Sync")) {
            if (cachedImage != null) {
                ImageCaching.deleteImage(this, image);
                // Passing this activity as delegate makes imageCached rebuild the page once the
                // image is reported.
                ImageCaching.cacheURL(this, image, this);
            }
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void updateUi() {
        String src = SyncEngine.localizeString(this, "Registration Template");
        Template template = new Template(src);

        FMApplication.disableStrictMode();
        if(ShellUtils.getSharedPreferences(this, "Prefs", 0).contains("QuickCheckinImage")) {
            image = ShellUtils.getSharedPreferences(this, "Prefs", 0).getString("QuickCheckinImage", null);
            if (image != null) {
                try {
                    // Any exception here, including toString on a null result, leaves cachedImage
                    // at its earlier value.
                    cachedImage = ImageCaching.localURLForURL(this, image, false).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (cachedImage != null) {
                    template.assign("CHECKINIMAGE", cachedImage);
                } else {
                    template.assign("CHECKINIMAGE", image);
                    try {
                        // No delegate is passed, so this request alone never calls imageCached.
                        ImageCaching.cacheURL(this, image, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                template.assign("HELPTEXT", SyncEngine.localizeString(this, "quickCheckinHelp", "To print your physical badge, scan this barcode at one of the quick checkin kiosks near registration"));
                template.parse("main.checkin");
            }
        }

        Cursor assets;
        // The checkin image is left out of the asset list. Example: with image "u1" and asset rows
        // u1 and u2, only u2 is listed.
        if (image != null) {
            assets = UserDatabase.getDatabase(this).rawQuery(
                    "SELECT url, name FROM userAssets WHERE url <> ? " +
                    "ORDER BY name ASC", new String[] { image });
        } else {
            assets = UserDatabase.getDatabase(this).rawQuery(
                    "SELECT url, name FROM userAssets " +
                    "ORDER BY name ASC", null);
        }
        while (assets.moveToNext()) {

            // Each row fills ASSETURL and parses one asset block; blocks accumulate in name order.
            if (ImageCaching.localURLForURL(this, assets.getString(0), false) != null) {
                template.assign("ASSETURL", ImageCaching.localURLForURL(this, assets.getString(0), false).toString());
            } else {
                template.assign("ASSETURL", assets.getString(0));
                ImageCaching.cacheURL(this, assets.getString(0), null);
            }
            template.parse("main.assets.asset");
        }

        // The assets section is parsed only when at least one row exists, so an empty result omits
        // it.
        if (assets.getCount() > 0) {
            template.parse("main.assets");
        }
        template.parse("main");
        String html = template.out();
        // The asset base URL lets relative references in the template resolve against files
        // bundled with the app.
        webView.loadDataWithBaseURL("file:///android_asset/index.html", html, "text/html", "UTF-8", null);
    }

    @Override
    public void imageCached(String url) {
        // Only the checkin image triggers a rebuild; other cached URLs are ignored.
        if (image != null && url != null && url.equals(image)) {
            this.updateUi();
        }
    }
}
