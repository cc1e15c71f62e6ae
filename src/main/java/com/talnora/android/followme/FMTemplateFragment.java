/*
 * Fragment that shows HTML built from theme templates in a WebView and reacts to link clicks
 * inside it. getTemplate assembles the page from the theme JSON, with an optional header and
 * footer, and swaps resource placeholders for file URLs. finishParsingTemplate turns the filled
 * template into HTML. HTMLViewWebViewClient shows a progress dialog while pages load and restores
 * the scroll position when they finish. It sends clicked URLs first to an optional URLListener and
 * then to shouldOverrideUrlLoading, which opens detail fragments or other screens by URL scheme.
 * onCreateView wires the WebView, and onDestroy detaches and destroys it.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FMTemplateFragment extends TimedFragment {
	/**
	 * Reapplied after every finished page through scrollTo(0, scrollPosition), so a reload keeps
	 * the vertical position.
	 */
	protected int scrollPosition;
	protected String loadingText;
	protected ProgressDialog progressDialog;
	protected WebViewMod webView;
	/**
	 * Set true when a page finishes or fails to load; nothing in this class sets it back to false.
	 */
	protected boolean fullyLoaded = false;
	/**
	 * Subclasses can clear this to stop loads from showing a dialog at all.
	 */
	protected boolean showProgressDialog = true;
    /**
     * Consulted before the built-in scheme handling; if it returns true, the built-in handling is
     * skipped for that URL.
     */
    protected URLListener urlListener;
	
	protected void setURLListener(URLListener l) {
		urlListener = l;
	}

	public static interface URLListener {
		public boolean overrideUrl(WebView view, String url);
	}
	
	@Override
	public synchronized void showProgressDialog() {
		// The dialog is created inside a runnable posted to the UI thread, so progressDialog
		// remains null until that runnable has run.
		if (showProgressDialog && progressDialog == null) {
            try {
                if (progressDialog == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reuses the full-screen ad's loading dialog when one exists instead
                            // of stacking a second dialog.
                            if (FullScreenAdViewFragment.loadingDialog != null) {
                                progressDialog = FullScreenAdViewFragment.loadingDialog;
                            } else {
                                progressDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true);
                            }

                            progressDialog.setCancelable(true);
                        }
                    });
                }
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
		}
	}
	
	@Override
	public void dismissProgressDialog() {
		try {
            // On the UI thread runOnUiThread runs the dismissal at once, before the field is
            // cleared; clearing it lets the next load create a new dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });

                progressDialog = null;
            }
		} catch (IllegalArgumentException e) {
            e.printStackTrace();
		}
	}
	
    protected void onLoadStart(WebView view, String url, Bitmap favicon) {
        showProgressDialog();
    }
    
    protected void onLoadFinished(WebView view, String url) {
        dismissProgressDialog();
    }
    
    protected void showLoadingDialog() {
        showProgressDialog();
	}
    
	/**
	 * True means the WebView must not load the URL itself. Only file: URLs return false; every
	 * other branch, including a URL with no scheme, returns true.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
    	boolean done = true;
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null) {
        	done = true;
        } else if (uri.getScheme().equals("schedule")) {
        	String serverId = url.substring(11);    		
        	QueryResults cursor = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[] { serverId });
            // If no schedule row matches the server id, nothing opens, but the URL is still
            // consumed.
            if (cursor.moveToFirst()) {
            	EventDetailFragment edf = new EventDetailFragment();
            	Bundle args = new Bundle();
            	args.putLong("id", cursor.getLong(0));
            	edf.setArguments(args);

                if (activity != null && activity instanceof FragmentLauncher) {
                    ((PanesActivity)activity).addFragment(getCurrentFragment(), edf);
                }
            }
        } else if (uri.getScheme().equals("speaker")) {
        	String serverId = url.substring(10);
        	QueryResults cursor = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM speakers WHERE serverId = ?", new String[] { serverId });

            if (cursor.moveToFirst()) {
                SpeakerDetailFragment sdf = new SpeakerDetailFragment();
                Bundle args = new Bundle();
                args.putLong("id", cursor.getLong(0));
            	sdf.setArguments(args);

                if (activity != null && activity instanceof FragmentLauncher) {
                    ((PanesActivity)activity).addFragment(getCurrentFragment(), sdf);
                }
            }
        
        } else if (uri.getScheme().equals("exhibitor")) {
			Fragment fragment = new ExhibitorDetailFragment();
			Bundle args = new Bundle();
			args.putLong("id", Long.parseLong(uri.getHost()));
			fragment.setArguments(args);

			if (activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity)activity).addFragment(getCurrentFragment(), fragment);
			}
		} else if (uri.getScheme().equals("event")) {
        	EventDetailFragment edf = new EventDetailFragment();
        	Bundle args = new Bundle();
        	args.putLong("id", Long.parseLong(uri.getHost()));
        	edf.setArguments(args);

            if (activity != null && activity instanceof FragmentLauncher) {
                ((PanesActivity)activity).addFragment(getCurrentFragment(), edf);
            }
        } else if (uri.getScheme().equals("abstract")) {
        	AbstractDetailFragment adf = new AbstractDetailFragment();
        	Bundle args = new Bundle();
        	args.putLong("id", Long.parseLong(uri.getHost()));
        	adf.setArguments(args);
            if (activity != null && activity instanceof FragmentLauncher) {
                ((PanesActivity)activity).addFragment(getCurrentFragment(), adf);
            }
        } else if (url.startsWith(SyncEngine.urlscheme(activity))) {
        	// The app's own scheme is tested only after the fixed schemes above, and it is
        	// launched with this fragment as its origin.
        	PanesURILauncher.launchUri(activity, Uri.parse(url), getSecondaryId(), this);
        }
        else if (url.startsWith("file:")) {
            // Only file: URLs fall through to the WebView, so local template pages can navigate
            // among themselves.
            done = false;
        }
        else if (uri.getScheme().equals("mailto")) {
			// Converts a mailto link into a plain-text ACTION_SEND carrying the address, subject
			// and body parsed from it.
			MailTo mt = MailTo.parse(uri.toString());

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
			intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
			intent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
			startActivity(intent);
		} else if (uri.getScheme().equals("attendee")) {
			// Attendee links pass the host as a string id and open in the menu pane, not stacked
			// on the current fragment.
			MeetingAttendeeDetailFragment mda = new MeetingAttendeeDetailFragment();
			Bundle mArgs = new Bundle();
			mArgs.putString("attendeeId", uri.getHost());
			mda.setArguments(mArgs);
			openInMenu(activity, mda);
		} else {
			// Any remaining scheme, such as http, goes to the launcher with the current fragment,
			// and it is still consumed here.
			PanesURILauncher.launchUri(activity, Uri.parse(url), getSecondaryId(), getCurrentFragment());
        }

        return done;
    }
    
    public class HTMLViewWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// The listener is checked first, then the fragment's handler. Because the handler
        	// returns false only for file: URLs, the superclass decision is reached only for
        	// those.
        	return (urlListener != null && urlListener.overrideUrl(view, url)) || FMTemplateFragment.this.shouldOverrideUrlLoading(view, url) ? true : super.shouldOverrideUrlLoading(view, url);
        }
        
        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
           FMTemplateFragment.this.onLoadStart(view, url, favicon);
            super.onPageStarted(view, url, favicon);
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            // The order matters here: the dialog is dismissed and the page marked loaded, then the
            // saved scroll is restored before the subclass hook and the background styling run.
            FMTemplateFragment.this.dismissProgressDialog();
            super.onPageFinished(view, url);
            FMTemplateFragment.this.fullyLoaded = true;
            webView.scrollTo(0, scrollPosition);
            FMTemplateFragment.this.onLoadFinished(view, url);
            Utils.applyBackgroundWebView(activity, parentView);
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A load error also closes the dialog and marks the page loaded, so a failed page does
            // not leave the dialog showing.
            FMTemplateFragment.this.dismissProgressDialog();
            FMTemplateFragment.this.fullyLoaded = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
    
    private class MyWebChromeClient extends WebChromeClient {
    	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Page console output goes to standard output; returning true tells the WebView the
            // message was handled.
            System.out.println(consoleMessage.message());
            return true;
    	}
    }
    
    // Convenience method for building templates
    public static Template getTemplate(Context ctx, String templateName, boolean appendExtraTemplate, String extraTemplate) {
    	return FMTemplateTheme.getTemplate(ctx, templateName, appendExtraTemplate, extraTemplate);
    }
    
    public static Template getTemplate(Context ctx, String templateName, boolean headerAndFooter) {
    	Template tpl = null;

		try {
		    JSONObject templateObject;
            templateObject = new JSONObject(SyncEngine.getThemeData(ctx));
            String postTemplate = templateObject.getString("footer");
			String css = SyncEngine.getThemeCSS(ctx);
			JSONObject templates = templateObject.getJSONObject("templates");
			String preTemplate = templateObject.getString("header");
			String template = templates.getString(templateName);

            String source;
			// With headerAndFooter false, only the named template is used, so the header and
			// footer markup are left out.
			if (headerAndFooter) {
				source = preTemplate + template + postTemplate;
			} else {
				source = template;
			}

			String newUrl;			
			JSONObject resources = templateObject.getJSONObject("resources");
			Iterator<String> iter = resources.keys();
			while(iter.hasNext()){
				String key = iter.next();
				newUrl = SyncEngine.getThemeResourceUrlLegacy(ctx, key);
				newUrl = "file:///" + newUrl;
				source = source.replace("[[" + key + "]]", newUrl);
				css = css.replace("[[" + key + "]]", newUrl);
			}

	    	tpl = new Template(source);    	
	    	tpl.assign("CSS", css);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    
	    return tpl;
    }
    
    /**
     * Must be called after all variables have been assigned; it parses the "main" block and
     * returns the rendered HTML.
     */
    protected String finishParsingTemplate(Template tpl) {
		tpl.parse("main");
		String html = tpl.out();
		
		return html;
    }
    
    /**
     * This overload lets subclasses choose their layout. The layout must contain R.id.webview as a
     * WebViewMod, or the cast and the setup below fail.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int resource) {
    	View view = super.onCreateView(inflater, container, savedInstanceState, resource);

    	webView = (WebViewMod)parentView.findViewById(R.id.webview);
        webView.setWebViewClient(new HTMLViewWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes GenericJavascriptInterface to page scripts under the name "Android"; JavaScript
        // is enabled on the line above.
        webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
        Utils.enableWebviewDebugging(activity, webView);

        // Below API 19 the parent view is switched to a software layer.
        if (Build.VERSION.SDK_INT < 19) {
            parentView.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
        }

        // A transparent background lets the theme background applied after page load show through
        // the page.
        webView.setBackgroundColor(0x00000000);
        disableCustomBackground();

    	loadingText = SyncEngine.localizeString(activity, "Loading...");
    	
    	return view;
    }

    public void onDestroy()
    {
		super.onDestroy();
		if (webView != null) {
			// Swapping in a plain client before destroy keeps late page callbacks from reaching
			// this fragment's dialog and scroll handling.
			webView.setWebViewClient(new WebViewClient());
			webView.destroy();
			webView = null;
		}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The three-argument lifecycle call uses the webview_no_actionbar layout by default.
    	return onCreateView(inflater, container, savedInstanceState, R.layout.webview_no_actionbar);
    }
}
