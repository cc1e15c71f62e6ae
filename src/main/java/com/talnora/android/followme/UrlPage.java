/*
 * A pager page that shows a URL in a WebView configured for JavaScript, DOM storage, pinch zoom
 * and wide viewports. initView builds the view and loads the target, and onShow may reload it and
 * sets the parent's action bar title. That title is either the fixed title or the loaded page's
 * own title. The nested client hands links in the app's own URL scheme to the parent controller
 * and lets the WebView load all others. Optional back, reload and forward buttons drive the
 * WebView's history.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.agsconclave.R;

public class UrlPage extends Page
{	
	protected WebView webview;
	protected View webnav;
	
	protected String title, target;
	
	/**
	 * enableWebNav shows the navigation bar, alwaysReload reloads the target on each onShow, and
	 * usePageTitle takes the action bar title from the page instead of title.
	 */
	protected boolean enableWebNav, alwaysReload, usePageTitle;
	
	public UrlPage(ParentController parentController, String t, final String targetUrl, boolean webNav, boolean reload)
	{
		super(parentController);
		title = t;
		target = targetUrl;
		enableWebNav = webNav;
		usePageTitle = false;
		alwaysReload = reload;
	}
	
	public void setUsePageTitle(boolean b) {
		usePageTitle = b;
	}
	
	/**
	 * The parameter shadows the field, so this loads a URL without changing the target that onShow
	 * reloads. It needs initView to have run, since webview is only assigned there.
	 */
	public void loadUrl(final String target) {
		webview.loadUrl(target);
	}
	
	
	protected View initView(Context context) 
	{
		View v = LayoutInflater.from(context).inflate(R.layout.navigable_webview, null);
		
		webview = (WebView) v.findViewById(R.id.webview);
		webview.setWebViewClient(new SocialUrlWebViewClient());
		webview.setWebChromeClient(new WebChromeClient());
		
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setDisplayZoomControls(false);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setDomStorageEnabled(true);
		
		// A null target leaves the page blank until loadUrl is called.
		if(target != null)
			webview.loadUrl(target);
		
		webnav = v.findViewById(R.id.webnav);
		// Unless web navigation is enabled, the bar keeps whatever visibility the layout gives it
		// and its buttons get no listeners.
		if(enableWebNav)
		{
			webnav.setVisibility(View.VISIBLE);
			initWebNav();
		}
		
		return v;
	}
	
	public void update()
	{
		
	}
	
	public void onShow()
	{
		// Also assumes initView has run; with reload off, the page keeps the state and history it
		// had when last shown.
		if(alwaysReload)
			webview.loadUrl(target);
		
		if (mParentController != null) {
			if (!usePageTitle) {
				mParentController.updateActionBar(title);
			} else {
				// Before the page finishes loading this may be an empty or earlier title;
				// onPageFinished sets it again once loading completes.
				mParentController.updateActionBar(webview.getTitle());
			}
		}
	}
	
	public String getTarget() {
		return target;
	}
	
	public void goBack()
	{
		// These checks make the buttons do nothing at either end of the history.
		if(webview.canGoBack()) webview.goBack();
	}
	public void goForward()
	{
		if(webview.canGoForward()) webview.goForward();
	}
	public void reload()
	{
		webview.reload();
	}
	
	protected void initWebNav()
	{
		ImageView back = (ImageView) webnav.findViewById(R.id.back);
		back.setImageResource(R.drawable.back_small_white_2x);
		
		back.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				goBack();
			}});
		
		ImageView reload = (ImageView) webnav.findViewById(R.id.reload);
		reload.setImageResource(R.drawable.sync_ab);
		reload.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				reload();
			}});
		
		ImageView forward = (ImageView) webnav.findViewById(R.id.forward);
		forward.setImageResource(R.drawable.forward_small_white_2x);
		forward.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				goForward();
			}});
	}
	
	public class SocialUrlWebViewClient extends WebViewClient
	{
		public boolean shouldOverrideUrlLoading(WebView view, String fullUrl) 
		{
			// Only the scheme of the URL returned by both SyncEngine parsers is compared, but the
			// handler receives the original fullUrl.
			Uri uri = SyncEngine.parseFmid(view.getContext(), fullUrl);
			uri = SyncEngine.parseSecureId(view.getContext(), uri.toString());
			
			boolean intercepted = false;
			
			// links using the app's own scheme are handled by the parent controller
			if(mParentController != null && SyncEngine.urlscheme(view.getContext()).equals(uri.getScheme()))
			{
				mParentController.handleUrl(fullUrl);
				intercepted = true;
			}
			
			// Returning true stops the WebView from loading the link; false lets it load normally.
			return intercepted;
		}
		
		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
		
		@Override
        public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
            
            if(usePageTitle && mParentController != null) {
				mParentController.updateActionBar(webview.getTitle());
			}
        }
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.w("UrlPage", "Error:  " + failingUrl + " " + errorCode
					+ " " + description);
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// The base WebViewClient cancels the load on an SSL error, so such a page does not
			// load; the error is only logged.
			super.onReceivedSslError(view, handler, error);
			Log.d("UrlPage", "SSL Error: "+error.toString());
		}
	}
}
