/*
 * Holds the WebView that template pages run in and sends JavaScript to it. Commands passed to
 * executeUiJavascript are queued until setTemplateLoaded marks the page ready, then run in order
 * on the UI thread; executeJavascript runs at once and bypasses the queue.
 */
package com.talnora.android.followme.Template;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.talnora.android.followme.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class TemplateInterface
{
    protected WebView webview;
    private boolean templateHasLoaded;
    private List<String> pendingJavascriptCommands;

    public TemplateInterface() {
        webview = null;
    }

    public TemplateInterface( WebView webview )
    {
        this.webview = webview;
    }

    public void setWebview( WebView webview )
    {
        // A new WebView has not loaded the template yet, so later UI commands are queued again.
        this.templateHasLoaded = false;
        this.webview = webview;
    }
    public void executeJavascript(String jsString)
    {
        // With no WebView, the script is dropped silently.
        if( webview != null ){
            if (Utils.apiLevelCheck(19)) {
                // Use evaluateJavascript() in API level 19+
                webview.evaluateJavascript(jsString, null);
            } else {
                webview.loadUrl("javascript:" + jsString);
            }
        }
    }

    public void setTemplateLoaded(Activity activity) {
        this.templateHasLoaded = true;

        if (pendingJavascriptCommands != null) {
            for (String js : pendingJavascriptCommands) {
                // The flag is already true here, so each queued command runs or is posted to the
                // UI thread in its original order.
                this.executeUiJavascript(activity, js);
            }

            pendingJavascriptCommands = null;
        }
    }

    public void resetTemplateStatus() {
        this.templateHasLoaded = false;
    }

    /**
     * Returns a double-quoted JSON string literal, which is also a valid JavaScript string
     * literal, so names and values can be placed inside generated scripts.
     */
    public String escapeParameter(String parameter) {
        // Escape the quotes
        return JSONObject.quote(parameter);
    }

    public void executeUiJavascript(Activity activity, final String javascript) {
        if (!this.templateHasLoaded) {
            // Schedule for after template load
            if (pendingJavascriptCommands == null) {
                pendingJavascriptCommands = new ArrayList<String>();
            }
            pendingJavascriptCommands.add(javascript);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            this.executeJavascript(javascript);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TemplateInterface.this.executeJavascript(javascript);
                }
            });
        }
    }
}
