/*
 * Shows HTML in a WebView, either as a string from the html extra rendered against the asset
 * folder or as a page from the url extra, and sends link taps to app handlers. The inner
 * WebViewClient passes each navigation to shouldOverrideUrlLoading and shows a shared progress
 * dialog while a page loads. After loading, it restores the scroll offset saved in onPause. When
 * started with sessionVerification, the page reports check-in results through app-scheme links,
 * and sessionCheckin either returns the result to the caller or shows an error toast.
 */
package com.talnora.android.followme;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.talnora.android.followme.agsconclave.R;

public class HTMLView extends TimedDualPaneActivity {
	protected WebView webView;
	protected int scrollPosition;
	/**
	 * Set once a page finishes or fails to load.
	 */
	protected boolean fullyLoaded = false;
	private boolean sessionVerification;
	/**
	 * Counter behind createUniqueImageName; starting at 0, the first name is img1.
	 */
	private int imgCounter;
	private String eventId;
	/**
	 * Static, so one dialog is shared by every instance of this activity; it is reset to null
	 * after dismissal so the next page start creates a new one.
	 */
	protected static ProgressDialog progressDialog;
	
	/**
	 * Returns true when the app handled the URL itself and false to let the WebView load it; only
	 * file: URLs return false.
	 */
	protected boolean shouldOverrideUrlLoading(WebView webView, String url) {
		
		Uri uri = Uri.parse(url);

		// Check-in hosts are matched only in verification mode; otherwise such links fall through
		// to the general app-scheme launch below.
		if (sessionVerification == true){
			if (uri.getScheme().equals(SyncEngine.urlscheme(this))) {
				if (uri.getHost().equals("checkinSuccess")) {
					sessionCheckin(true);
					return true;
				} else if (uri.getHost().equals("checkinFailure")) {
					sessionCheckin(false);
					return true;
				}
			}
		}

		// Compares the raw string prefix, so any URL whose text begins with the app scheme goes to
		// FMUriLauncher with the secondary id.
		if (url.startsWith(SyncEngine.urlscheme(this))) {
            FMUriLauncher.launchUri(this, Uri.parse(url), getSecondaryId());
		} else if (url.startsWith("file:")) {
			// unique case of locally-bundled files, usually we will
			// launch app urls in a new activity, but here, let Android natively handle url
			return false;
		} else if (uri.getScheme().equals( "mailto") ) {
		    // Builds a plain-text send intent from the mailto recipient, subject and body so the
		    // user can pick a mail app.
		    MailTo mailTo = MailTo.parse(uri.toString());
		    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		    intent.setType("text/plain");
		    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
		    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailTo.getSubject());
		    intent.putExtra(android.content.Intent.EXTRA_TEXT, mailTo.getBody());
		    startActivity(intent);
		} else {
            // Any other URL, including http and https, is also handed to FMUriLauncher instead of
            // loading in this view.
            FMUriLauncher.launchUri(this, Uri.parse(url), getSecondaryId());
		}

		return true;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webview);

		webView = (WebView) findViewById(R.id.webview);
		// 0 is fully transparent, so the activity background shows behind the page.
		webView.setBackgroundColor(0);	// transparent
		webView.setWebViewClient(new HTMLViewWebViewClient());
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);

        if (SyncEngine.isFeatureEnabled(this, "scaleScreenTextSize", true)) {
            // Support Accessibility text scaling
            final Configuration configuration = getResources().getConfiguration();
            final float fontScale = configuration.fontScale;
            // Only enlarges text; e.g. a text zoom of 100 at font scale 1.3 becomes 130, while
            // scales at or below 1 leave it unchanged.
            if (fontScale>1) {
                webView.getSettings().setTextZoom(Math.round(webView.getSettings().getTextZoom()*fontScale));
            }
        }

		defaultBar.setTitle(SyncEngine.localizeString(this, "Web"));

		Bundle args = getIntent().getExtras();
		if (args != null && args.containsKey("html")) {
			String html = args.getString("html");
			webView.loadDataWithBaseURL("file:///android_asset/index.html", html, "text/html", "UTF-8", null);
			defaultBar.setTitle(args.getString("title"));
		}
		
		if (args != null && args.containsKey("sessionVerification")) {
			// eventId is used only in the check-in log entries.
			sessionVerification = args.getBoolean("sessionVerification");
			eventId = args.getString("eventId");
		}

		// If both html and url are given, this load comes later and replaces the html page.
		if (args != null && args.containsKey("url") && args.containsKey("title")) {
			defaultBar.setTitle(args.getString("title"));
			webView.loadUrl(args.getString("url"));
		}
		
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it is prepared, and the Close item appears only for html
        // content.
        menu.clear();
        Bundle args = getIntent().getExtras();
        if (args != null && args.containsKey("html")) {
        	MenuItem closeItem = menu.add("Close");
			MenuItemCompat.setShowAsAction(closeItem,
					MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean didSucceed = true;
    	// Matches by title, so this text must stay identical to the Close item added in
    	// onPrepareOptionsMenu.
    	if (item.getTitle().equals("Close")) {
    		this.finish();
    		return true;
    	}
    	didSucceed = super.onOptionsItemSelected(item);
    	return didSucceed;
    }
    
	@Override
	protected void onPause() {
		super.onPause();

		// Saved so onPageFinished can scroll back to it after the page reloads.
		scrollPosition = webView.getScrollY();
	}

    public class HTMLViewWebViewClient extends WebViewClient {

        public HTMLViewWebViewClient() {
            super();
        }

        /**
         * When the activity's handler returns false, this defers to the default WebViewClient,
         * which lets the WebView load the URL.
         */
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            Boolean overrideIntercepted = HTMLView.this.shouldOverrideUrlLoading(webView, url);
            if (overrideIntercepted) {
                return true;
            } else {
                return super.shouldOverrideUrlLoading(webView, url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // BadTokenException is caught because the dialog needs a live window; if the activity
            // is finishing, the page still loads without a dialog.
            try {
            	Context ctx = getApplicationContext();
            	if (ctx != null && progressDialog == null || !progressDialog.isShowing()) {
            		progressDialog = ProgressDialog.show(HTMLView.this, SyncEngine.localizeString(HTMLView.this, "Loading..."),null, true);
            		progressDialog.setCancelable(true);
            	}
            } catch (WindowManager.BadTokenException e) {
                // The provided activity has been destroyed or is finishing.
            	// Don't launch the progress dialog
            	e.printStackTrace();
            }
        	super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissProgressDialog();
            super.onPageFinished(view, url);
            fullyLoaded = true;
            // scrollPosition is 0 until onPause has run, so a first load stays at the top.
            webView.scrollTo(0, scrollPosition);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            dismissProgressDialog();
            // Errors also end loading, so the dialog closes and fullyLoaded is set just as on
            // success.
            fullyLoaded = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

	/**
	 * Each call returns the next name in sequence, img1, img2 and so on, unique only within this
	 * activity instance.
	 */
	protected String createUniqueImageName(String url) {
		imgCounter ++;
		String imageName = "img" + Integer.toString(imgCounter);
		return imageName;
	}
	
	protected void scrollToBottom() {
		// true scrolls to the very bottom rather than by one page.
		webView.pageDown(true);
	}

	protected void updateImageWithSrcURL(String imageName, String imageURL) {
		// Finds the image by name on the document and sets its src; both values are placed into
		// the script text as given.
		webView.loadUrl("javascript:document['" + imageName + "'].src='" + imageURL + "';");
	}
	
	private void sessionCheckin(boolean didSucceed) {
		// Success logs, returns RESULT_OK with the result extra and closes; failure logs and shows
		// a toast, leaving the page open for another attempt.
		if (didSucceed == true) {
            UserDatabase.logAction(this, "Check-in successful", this.eventId);
			Intent returnIntent = new Intent();
			returnIntent.putExtra("sessionVerificationResult",didSucceed);
			setResult(RESULT_OK,returnIntent);
			finish();
		} else {
            UserDatabase.logAction(this, "Check-in failed", this.eventId);
			Toast.makeText(this,SyncEngine.localizeString(this, "checkinGeneralError", "There was an error checking you in. Please make sure you have entered the proper code."), Toast.LENGTH_SHORT).show();
		}
	}
	
    public void dismissProgressDialog() {
	    try {
    		// The field is set to null only after a successful dismiss; IllegalArgumentException,
    		// thrown when the dialog's window is no longer attached, is caught and logged.
    		if(progressDialog != null && progressDialog.isShowing()) {
    			progressDialog.dismiss();
    			progressDialog = null;
    		}
	    } catch (IllegalArgumentException e) {
            e.printStackTrace();
	    }
    }
}
