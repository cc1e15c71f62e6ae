/*
 * Shows one web page in a WebView inside a timed fragment, taking the start URL and title from the
 * fragment arguments. Taps on links go through the inner client, which sends app-scheme URLs to
 * PanesURILauncher, opens http(s) links on another host in an outside app, and loads the rest in
 * place. A progress dialog appears when each page starts and closes when it finishes or fails. On
 * finish, the page title goes to the action bar and the saved scroll offset is restored.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.agsconclave.R;

public class SimpleWebView extends TimedFragment {
	
	protected WebView webView;
	/**
	 * Set true by the client once a page finishes or reports an error.
	 */
	protected boolean fullyLoaded = false;
	protected ProgressDialog progressDialog;
	/**
	 * Vertical offset restored after every finished page; defaults to 0.
	 */
	protected int scrollPosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentView = super.onCreateView(inflater, container, savedInstanceState, R.layout.webview);
		
		webView = (WebView) parentView.findViewById(R.id.webview);
		webView.setBackgroundColor(0);
		// Page scripts reach GenericJavascriptInterface through the global name "Android".
		webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
		// Without this client, link taps would skip the routing in shouldOverrideUrlLoading.
		webView.setWebViewClient(new HTMLViewWebViewClient());
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		
		// Enable JavaScript + local file access for webviews
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // ensures you actually get new data
				
		Utils.enableWebviewDebugging(activity, webView);
		
		return parentView;
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The feature counts as on unless SyncEngine says otherwise.
		if (SyncEngine.isFeatureEnabled(activity, "scaleScreenTextSize", true)) {
			Configuration c = getResources().getConfiguration();
			float scale = c.fontScale; // get font scale
			
			// larger than normal - scale the web content's text zoom by the system font scale
			if (scale > 1.0f) {
				// Only enlarges the text: with a text zoom of 100 and a font scale of 1.3, the
				// zoom becomes 130. A scale of 1.0 or less leaves it unchanged.
				webView.getSettings().setTextZoom(Math.round(webView.getSettings().getTextZoom() * scale));
			}
		}
		
		
		Bundle extras = this.getArguments();
		if (extras != null) {
			if (extras.containsKey("title")) {
				defaultBar.setTitle(extras.getString("title"));
			}
			if (extras.containsKey("url")) {
				// Loading fires onPageStarted, which opens the progress dialog.
				webView.loadUrl(extras.getString("url"));
			}
		}
		
	}
	
	protected void showProgressDialog() {
		// Redirects fire onPageStarted again, so this check keeps a second dialog from stacking on
		// the first.
		if (progressDialog != null && progressDialog.isShowing()) {
			return;
		}
		
		progressDialog = ProgressDialog.show(activity, ShellUtils.localizeString(activity, "Syncing"), ShellUtils.localizeString(activity, "Please Wait"), true, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		
		progressDialog.setCancelable(true);
	}
	
	protected void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	public class HTMLViewWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Checked first, so app-scheme URLs never reach the host comparison.
			if (url.startsWith(SyncEngine.urlscheme(view.getContext()))) {
				PanesURILauncher.launchUri(activity, Uri.parse(url), SimpleWebView.this);
			} else if (isOutsideWebLink(view, url)) {
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					// no app available to open the link
				}
			} else {
				view.loadUrl(url);
			}
			// Always true, so every URL is handled here, and in-place loads go through loadUrl.
			return true;
		}
		
		private boolean isOutsideWebLink(WebView view, String url) {
			Uri target = Uri.parse(url);
			String scheme = target.getScheme();
			if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
				return false;
			}
			String current = view.getUrl();
			// If no page has loaded yet, there is no current host and the link counts as outside.
			String currentHost = current != null ? Uri.parse(current).getHost() : null;
			return currentHost == null || !currentHost.equalsIgnoreCase(target.getHost());
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			showProgressDialog();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dismissProgressDialog();
			
			// Empty titles are skipped, so a title passed in the arguments stays for untitled
			// pages.
			if (view.getTitle() != null && view.getTitle().length() > 0) {
				setActionBarTitle(view.getTitle());
			}
			
			fullyLoaded = true;
			webView.scrollTo(0, scrollPosition);			
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// An error also marks the page as loaded and closes the dialog, so it does not stay
			// open.
			fullyLoaded = true;
			dismissProgressDialog();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	};

}
