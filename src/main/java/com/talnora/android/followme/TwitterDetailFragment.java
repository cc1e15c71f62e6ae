/*
 * Shows the web page whose "url" argument is passed in, titled with the "title" argument, in a
 * JavaScript-enabled web view. A progress dialog opens when loading starts and closes when the
 * page finishes or fails to load. On Ice Cream Sandwich and later, with the "scaleScreenTextSize"
 * feature on, page text is enlarged to follow the system font scale.
 */
package com.talnora.android.followme;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.agsconclave.R;

/**
 * Shows a Twitter web page passed in the arguments in a web view
 */

public class TwitterDetailFragment extends TimedFragment {
	protected WebView webView;
    public int scrollPosition = 0;
    
    /**
     * Null when no dialog is open; the show and dismiss methods reset it.
     */
    ProgressDialog progressDialog;
    
    public static final String TAG = "TwitterDetailFragment";
   
    public TwitterDetailFragment() {
    	fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.webview);
	}
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}
    
	@SuppressLint("NewApi")
	private void init() {
        webView = (WebView) findViewById(R.id.webview);
        // Colour 0 is fully transparent, so the layout behind shows through until the page paints.
        webView.setBackgroundColor(0);
        
        webView.setWebViewClient(new TwitterWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

		if (SyncEngine.isFeatureEnabled(activity, "scaleScreenTextSize", true) && Utils.apiLevelCheck(Build.VERSION_CODES.ICE_CREAM_SANDWICH)){
			Configuration c = getResources().getConfiguration();
			float scale = c.fontScale;
			// Only scales up: with the default text zoom of 100 and a font scale of 1.3 the zoom
			// becomes round(130.0) = 130, while a scale of 1 or less changes nothing.
			if (scale > 1){
				webView.getSettings().setTextZoom(Math.round(webView.getSettings().getTextZoom()*scale));
			}
		}
        
        Bundle extras = getArguments();
		// Both keys must be present; without either the view stays blank and no dialog is shown.
		if (extras != null && extras.containsKey("url") && extras.containsKey("title")){
			setActionBarTitle(extras.getString("title"));
			webView.loadUrl(extras.getString("url"));
			showProgressDialog();
		}
	}
	
	private class TwitterWebViewClient extends WebViewClient{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Dismissing on both finish and error keeps the dialog from staying open after a
			// failed load.
			dismissProgressDialog();
			super.onPageFinished(view, url);
		}
		
		public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
			dismissProgressDialog();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
	
	@Override
	public void dismissProgressDialog() {
		try {
			// Nulled after dismiss so showProgressDialog creates a new dialog next time.
			if (progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (IllegalArgumentException e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void showProgressDialog() {
		try {
			// Avoids stacking a second dialog while one is already showing.
			if (progressDialog == null || !progressDialog.isShowing()){
				progressDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true);
				// Cancelable so the user can close the dialog with Back while the page is still
				// loading.
				progressDialog.setCancelable(true);
			}
		} catch (WindowManager.BadTokenException e){
			e.printStackTrace();
		}
	}
    
	
}
