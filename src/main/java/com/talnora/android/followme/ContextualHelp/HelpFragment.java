/*
 * Shows one theme help template as a translucent, untitled dialog hosting a WebView. onCreateView
 * configures the WebView and calls init, which renders the template named by the "template"
 * argument on a background task and loads the HTML, or closes at once when nothing renders. When
 * the page finishes, the page is given its close URL, and 3.5 s later it is asked whether its
 * theme script loaded; it answers through the "Android" interface's onLoadCheck, which closes the
 * dialog on false. Links in the app's URL scheme with host closeHelp or skipHelp notify the
 * Callback and dismiss. The arguments "template" and "force" and setActivity must be set before
 * the dialog is shown.
 */
package com.talnora.android.followme.ContextualHelp;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.FMTemplateTheme;
import com.talnora.android.followme.GenericJavascriptInterface;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.WebViewMod;
import com.talnora.android.followme.agsconclave.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HelpFragment extends DialogFragment {

	/**
	 * Inflated from the layout in onCreateView and used by the render task, so init must not run
	 * before it is assigned.
	 */
	protected WebViewMod webView;
	protected HelpInterface helpInterface;
	protected Template tpl;

	/**
	 * May be null; every notification checks it first.
	 */
	protected Callback callback;
	int resourceFailCount = 0;
	/**
	 * Set through setActivity, not taken from the fragment; it feeds the JavaScript interfaces,
	 * the template lookup and the URL scheme.
	 */
	private Activity activity;

	/**
	 * Single-thread scheduler created in onCreate that runs the delayed script-loaded check.
	 */
	private ScheduledExecutorService worker;

	public static final String CAPTION_CONTEXT = "ContextualHelp";

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public HelpFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The translucent theme and the transparent WebView background together let the activity
		// show around the help content.
		setStyle(DialogFragment.STYLE_NO_TITLE,android.R.style.Theme_Translucent_NoTitleBar);
		worker = Executors.newSingleThreadScheduledExecutor();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.contextual_help, container,false);
		if (Build.VERSION.SDK_INT < 19) {
			// For pre-kitkat devices - force software rendering
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
		} 

		webView = (WebViewMod) view.findViewById(R.id.webview);
		webView.setBackgroundColor(0x00000000);
		webView.setWebViewClient(new HelpWebViewClient());
		webView.setWebChromeClient(new HelpWebChromeClient());
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDisplayZoomControls(false);
		// The name "Android" must match the object that HelpInterface.jsLoadedCheck calls from
		// page script.
		webView.addJavascriptInterface(new HelpWebInterface(activity,
				webView), "Android");

		helpInterface = new HelpInterface(activity,webView);

		init();

		return view;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Returns true when the URL uses the app's own scheme and was acted on, and false so the
	 * default WebView handling applies to any other scheme; for example "<scheme>://closeHelp"
	 * closes, "<scheme>://skipHelp" skips, and "<scheme>://other" is launched while the dialog
	 * stays open.
	 */
	public boolean shouldOverrideUrl(WebView view, String url) {
		boolean handled = true;
		Uri uri = Uri.parse(url);

		if (uri.getScheme().equals(SyncEngine.urlscheme(activity))) {
			if ("closeHelp".equals(uri.getHost())) {
				// Notify the callback shortly after the dialog is dismissed
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(callback != null) {
							callback.onHelpClose(getArguments().getBoolean("force"));
						}
					}
				}, 200);
				// The delayed callback still reads "force" from the arguments after dismissal.
				dismiss();
			} else if ("skipHelp"
					.equals(uri.getHost())) {
				if(callback != null) {
					callback.onHelpSkip();
				}
				dismiss();
			} else {
				// Any other host in the app scheme is handed to the app's URI launcher without
				// closing the dialog.
				PanesURILauncher.launchUri(activity, uri,null);
			}
		} else {
			handled = false;
		}

		return handled;
	}

	public void onPageFinished(WebView view, String url) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				helpInterface.jsLoadedCheck();
			}
		};

		// The check runs on the worker thread 3500 ms after load; the page answers through
		// HelpWebInterface.onLoadCheck.
		worker.schedule(task, 3500, TimeUnit.MILLISECONDS); //Timeout 
		// Hands the page the URL that shouldOverrideUrl treats as a close request.
		helpInterface.setCloseCallback(SyncEngine.urlscheme(getActivity())
				+ "://closeHelp");
	}

	protected void init() {
		String templateName = getArguments().getString("template");

		new RenderTemplateTask(templateName).execute();
	}

	private class HelpWebInterface extends GenericJavascriptInterface {
		public HelpWebInterface(Activity activity, WebView webView) {
			super(activity, webView);
		}

		@JavascriptInterface
		public void onLoadCheck(boolean loaded) {
			if(!loaded) {
				if(callback != null) {
					callback.onHelpClose(getArguments().getBoolean("force"));
				}
				dismiss();
			}
		}
		
	}

	class RenderTemplateTask extends AsyncTask<Void, Void, String> {

		String templateName;

		RenderTemplateTask(String templateName) {
			this.templateName = templateName;
		}

		@Override
		protected String doInBackground(Void... params) {
			String out = null;

			// Looked up with CAPTION_CONTEXT as the context; a null template yields a null result.
			tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT,
					templateName, null, true);

			if (tpl != null) {
				// Exposes the skip URL to the template as SKIPCALLBACK so the page can link to it.
				tpl.assign("SKIPCALLBACK", SyncEngine.urlscheme(activity)
						+ "://skipHelp");
				tpl.parse("main");
				out = tpl.out();
			}

			return out;
		}

		@Override
		protected void onPostExecute(String result) {
			// Null means no template was rendered; reporting a close lets the help sequence
			// continue instead of stalling.
			if (result == null) {
				if(callback != null) {
					callback.onHelpClose(getArguments().getBoolean("force"));
				}
				dismiss();
			} else {
				webView.addJavascriptInterface(new HelpWebInterface(
						activity, webView), "Android");

				// Loaded as inline HTML with no base URL.
				webView.loadDataWithBaseURL(null, result, "text/html", "UTF-8",
						null);
				helpInterface.setTemplateLoaded(activity);
			}
		}

	}

	private class HelpWebChromeClient extends WebChromeClient {

		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			// Console output goes to standard output; returning true marks the message as handled.
			System.out.println(cm.message());
			return true;
		}
	}

	public class HelpWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (shouldOverrideUrl(view, url)) {
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			HelpFragment.this.onPageFinished(view, url);
		}
	}

	/**
	 * onHelpClose receives the "force" argument the dialog was shown with; onHelpSkip is sent when
	 * the page follows the skip URL.
	 */
	public interface Callback {
		public void onHelpClose(boolean force);
		public void onHelpSkip();
	}

}
