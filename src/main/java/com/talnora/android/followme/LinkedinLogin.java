/*
 * Runs a LinkedIn login page in the inherited WebView. When the server redirects to a URL ending
 * in "sync", it starts a SyncEngine sync with this activity as its delegate. syncDone then
 * finishes with RESULT_OK, while cancelling the loading dialog finishes with RESULT_CANCELED. A
 * progress dialog is shown at each page start and dismissed at each page finish.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LinkedinLogin extends HTMLView implements SyncEngine.Delegate{
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        CookieManager.getInstance().setAcceptCookie(true);
    	super.onCreate(savedInstanceState);
    	actionBar.hide();
    	
    	SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
    	// The last path segment is the FMID saved in the "Prefs" preferences, or an empty string
    	// if none was saved.
    	String serverUrl = SyncEngine.getServerUrl(this) + "/"+ SyncEngine.abbreviation(LinkedinLogin.this) + "/linkedin/login/" + prefs.getString("FMID", "");
    	
    	// Cache, history and form data are cleared and saving passwords and form data is turned
    	// off; cookies are not cleared.
    	webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearHistory();
        webView.clearCache(true);
        webView.clearFormData();
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);
        
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                dismissDialog();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	boolean result = false;
            	// the login flow ends by redirecting to a URL ending in "sync"
            	if (url.trim().endsWith("sync")){
            		// Returning true keeps the WebView from loading the sync URL itself.
            		result = true;
	                dismissDialog();
                    SyncEngine.sync(LinkedinLogin.this, LinkedinLogin.this, true);
            	}
            	return result;
            }

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				try{
					setupProgressDialog();
				} catch (WindowManager.BadTokenException e){
					e.printStackTrace();
				}
				super.onPageStarted(view, url, favicon);
			}
        });
        webView.loadUrl(serverUrl);
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		return super.shouldOverrideUrlLoading(view, url);
	}
	
	private void setupProgressDialog() {
        // Dismissing first keeps redirects, each of which starts a page, from stacking dialogs.
        dismissDialog();

        progressDialog = ProgressDialog.show(this, SyncEngine.localizeString(this, "Loading..."), null, true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
            	setResult(RESULT_CANCELED);
            	finish();
            }
        });
    }

	@Override
	public void syncDone() {
		setResult(RESULT_OK);
		finish();
	}
	
	private void dismissDialog() {
    	if (progressDialog != null && progressDialog.isShowing()) {
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
    }
}
