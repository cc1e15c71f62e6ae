/*
 * Signs the user in through a server-hosted web page shown in a WebView, then returns to
 * LaunchScreen once the page reports that a profile has been linked. onCreate sets up the WebView
 * and loads the login URL, which carries either a "type=android" marker or this install's id
 * together with its stored fmid. The inner client watches navigation for a URL containing
 * "externalProfileLinked", stores the fmid and secure_id it carries, and sets a flag. The next
 * page that finishes loading then launches LaunchScreen. Load and SSL errors show a
 * connection-error message.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.agsconclave.R;

public class ExternalLoginActivity extends Activity {

    WebView webView;
    /**
     * Set by the web client when a linked-profile URL is seen; onPageFinished reads it to decide
     * whether to leave.
     */
    boolean unlocked = false;
    /**
     * Set only when the login URL was built with a stored fmid; while it is null, the fmid from
     * the linked-profile URL is adopted.
     */
    String fmid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.external_login_layout);

        initWebView();
        loadExternalLoginPage();
    }

    protected void initWebView() {
        webView = (WebView)findViewById(R.id.webview);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new ExternalLoginWebViewClient());

        // The login page needs JavaScript, the ability to open windows and DOM storage turned on.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
    }

    protected void loadExternalLoginPage() {
        String url = SyncEngine.getServerUrl(this) + "/" + SyncEngine.abbreviation(this) + "/externalLogin";

        boolean ssoUnlock = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getBoolean("ssoUnlock")) {
                ssoUnlock = true;
            }
        }

        // The anonymous "type=android" form is used for an SSO unlock request or when no non-empty
        // fmid is stored; otherwise the stored identity is sent.
        if (ssoUnlock || SyncEngine.getFmid(this) == null || SyncEngine.getFmid(this).length() < 1) {
            url = url + "?type=android";
        } else {
            fmid = SyncEngine.getFmid(this);
            String installId = Installation.id(this);
            url = url + "?install_id=" + installId + "&fmid=" + fmid;
        }

        webView.loadUrl(url);
    }

    /**
     * An inner class, so it reads and writes the activity's fmid and unlocked fields directly.
     */
    public class ExternalLoginWebViewClient extends WebViewClient {

        /**
         * Returning false keeps every URL, including the linked-profile one, loading inside this
         * WebView; the method only inspects the URL on its way through.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.contains("externalProfileLinked")) {

                Uri uri = Uri.parse(url);
                String id = uri.getQueryParameter("fmid");
                // We don't have an fmid yet, so take the one from the linked profile
                if(fmid == null && id != null) {
                    fmid = id;
                    SyncEngine.setFmid(ExternalLoginActivity.this, fmid);
                }

                String secureId = uri.getQueryParameter("secure_id");
                if (secureId != null) {
                    SharedPreferences prefs = ShellUtils.getSharedPreferences(ExternalLoginActivity.this, "Prefs", Context.MODE_PRIVATE);
                    // The value is written with commit, which saves it before the activity is
                    // closed and LaunchScreen starts.
                    prefs.edit().putString("secure_id", secureId).commit();
                }

                unlocked = true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Fires for whatever page finishes after the linked-profile URL was seen, and leaves
            // with the "unlocked" and "no_delay" extras.
            if(unlocked) {
                Intent intent = new Intent(ExternalLoginActivity.this, LaunchScreen.class);
                // CLEAR_TOP drops any activities above an existing LaunchScreen, and finish
                // removes this login screen from the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("no_delay", true);
                intent.putExtra("unlocked", true);
                startActivity(intent);
                finish();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.w("UrlPage", "Error:  " + failingUrl + " " + errorCode + " " + description);
            // The two false arguments go unexplained here; the title and body fall back to the
            // English text when no localized string exists.
            Utils.showConnectionError(
                    ExternalLoginActivity.this,
                    SyncEngine.localizeString(ExternalLoginActivity.this, "serverConnectionErrorTitle", "Unable to connect to server"),
                    SyncEngine.localizeString(ExternalLoginActivity.this, "serverConnectionErrorBody", "The app is unable to connect to our servers at this time, please try again in a few minutes."),
                    false,
                    false
            );
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The WebView's own default handling of SSL errors runs before the error is logged and
            // the message is shown.
            super.onReceivedSslError(view, handler, error);
            Log.d("UrlPage", "SSL Error: " + error.toString());
            Utils.showConnectionError(
                    ExternalLoginActivity.this,
                    SyncEngine.localizeString(ExternalLoginActivity.this, "serverConnectionErrorTitle",
                            "Unable to connect to server"),
                    SyncEngine.localizeString(ExternalLoginActivity.this, "serverConnectionErrorBody",
                            "The app is unable to connect to our servers at this time, please try again in a few minutes."),
                    false,
                    false
            );
        }
    }
}
