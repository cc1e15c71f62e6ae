/*
 * Shows one of three things chosen by fragment arguments: a web page from "url", an HTML string
 * from "html", or a single picture from "image". The inner WebViewClient keeps a loading dialog up
 * while pages load and restores the scroll position when they finish. It sends link taps first to
 * an optional URLListener and then to this fragment's own handler. That handler turns session
 * check-in callback links into a toast and a log entry, and hands every other link to
 * PanesURILauncher. Arguments can also add a Close button and a flag button; the flag button
 * reports the shown image to the server on a background task.
 */
package com.talnora.android.followme;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.agsconclave.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;

public class HTMLViewFragment extends TimedFragment {
	public static final String TAG = "HTMLViewFragment";
	/**
	 * Set to true once a page finishes or fails to load, so callers can tell the first load is
	 * over.
	 */
	protected boolean fullyLoaded = false;
	/**
	 * Restored by onPageFinished after every load; it stays 0 unless something else sets it.
	 */
	protected int scrollPosition;
	protected WebView webView;
	/**
	 * Only read when the "url" arguments also carry "sessionVerification", and it turns on
	 * handling of the check-in callback links.
	 */
	private boolean sessionVerification;
	private String eventId;
	public interface URLListener {
		public boolean overrideUrl(WebView view, String url);
	}
	
	/**
	 * Static, so it is shared by every instance; a dialog opened by one fragment can be dismissed
	 * by another.
	 */
	protected static ProgressDialog progressDialog;
	/**
	 * Optional hook that sees every link before the fragment does; it wins whenever it returns
	 * true.
	 */
	protected URLListener urlListener;

	public HTMLViewFragment() {
		super();
		fragmentTag = TAG;
	}

	protected void setURLListener(URLListener l) {
		urlListener = l;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.webview);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		webView = (WebView)findViewById(R.id.webview);
		// A transparent background lets the custom background drawn by Utils show through; HTML
		// content switches back to white further down.
		webView.setBackgroundColor(0);
		if (isCustomBackgroundEnabled()){
			Utils.makeWebviewTransparent(activity, parentView, webView);
		}
		webView.setWebViewClient(new HTMLViewWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		
        if (SyncEngine.isFeatureEnabled(activity, "scaleScreenTextSize", true)) {
        	Configuration c = getResources().getConfiguration();
        	float scale = c.fontScale;
        	// Text is only ever enlarged, never shrunk: a fontScale of 1.3 on the default zoom of
        	// 100 gives 130, while 0.85 leaves it at 100.
        	if (scale > 1.0f) {
	        	webView.getSettings().setTextZoom(Math.round(webView.getSettings().getTextZoom() * scale));
        	}
        }

		Bundle args = getArguments();
		if (args != null && args.containsKey("title")) {
			setActionBarTitle(args.getString("title"));
		}

		if (args != null && args.containsKey("url")) {
			String url = getArguments().getString("url");
			webView.loadUrl(url);

			// Check-in mode needs a URL, so the flag is only read in this branch; "eventId" is
			// what the check-in log entries are tied to.
			if (args.containsKey("sessionVerification")) {
				sessionVerification = args.getBoolean("sessionVerification");
				eventId = args.getString("eventId");
			}
		} else if (args != null && args.containsKey("html")) {
			String html = args.getString("html");
			// The asset base URL lets relative links and resources in the HTML resolve against the
			// app's bundled assets.
			webView.loadDataWithBaseURL("file:///android_asset/index.html", html, "text/html", "UTF-8", null);
			webView.setBackgroundColor(Color.WHITE);
		} else if (args != null && args.containsKey("image")) {
			if (args.containsKey("caption")) {
				TextView captionTv = (TextView)findViewById(R.id.caption);
				captionTv.setVisibility(View.VISIBLE);
				String captionText = args.getString("caption");
				captionTv.setText(captionText);
			}
			// Image mode hides the WebView and clears the title, so the only text shown is the
			// optional caption.
			setActionBarTitle("");
			webView.setVisibility(View.GONE);
			ImageView image = (ImageView)findViewById(R.id.image);
			image.setVisibility(View.VISIBLE);
			ImageViewHelper.loadImage(activity, image, args.getString("image"));
		}
		setHasOptionsMenu(true);
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		if (getArguments()!=null && getArguments().getBoolean("showCloseButton", false)) {
			TextView close = new TextView(activity);
			close.setText(SyncEngine.localizeString(activity, "Close"));
			close.setTextColor(Color.WHITE);
			close.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					popLastFragment();
				}
			});
			menuItems.add(close);
		}
		if (getArguments()!=null && getArguments().getBoolean("flag", false)) {
			// Size in pixels, and FIT_XY stretches the flag drawable to fill it exactly.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(24,24);
			ImageView flag = new ImageView(activity);
			Drawable d = activity.getResources().getDrawable(R.drawable.flag);
			flag.setImageDrawable(d);
			flag.setClickable(true);
			flag.setLayoutParams(layoutParams);
			flag.setScaleType(ScaleType.FIT_XY);
			flag.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
       			  	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
       				builder.setTitle(SyncEngine.localizeString(activity, "Would you like to report this photo as inappropriate?"));
       				builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
       					@Override
       					public void onClick(DialogInterface dialog, int which) {
       						// The report runs only after the user confirms, and it uses the same
       						// "image" argument the picture was loaded from.
       						new FlagPhotoTask(getArguments().getString("image")).execute();
       					}
       				});
       				builder.setNegativeButton(SyncEngine.localizeString(activity, "No"), null);
       				builder.create().show();
	    		}
			});
			menuItems.add(flag);
		}
	}

	@Override
	public void dismissProgressDialog() {
		// dismiss can throw IllegalArgumentException when the dialog's window is no longer
		// attached; that is logged and ignored, and the field is then not cleared.
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

	}

	public class HTMLViewWebViewClient extends WebViewClient {
		public HTMLViewWebViewClient() {
			super();
		}

		@TargetApi(11)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// When there is no listener, or the listener declines, the fragment's handler decides.
			// The default handler always returns true, so the WebView never loads a tapped link
			// itself unless a subclass changes that.
			if (urlListener==null || !urlListener.overrideUrl(view,  url)) {
				boolean shouldOverride = HTMLViewFragment.this.shouldOverrideUrlLoading(view, url); 
				return (shouldOverride || super.shouldOverrideUrlLoading(view, url));
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			try {
				// A dialog is only opened if none is showing, so redirects and frames that start
				// several loads do not stack dialogs.
				if (activity != null && (progressDialog == null || !progressDialog.isShowing())) {
					progressDialog = ProgressDialog.show(activity, 
							SyncEngine.localizeString(activity, "Loading..."), 
							null, 
							true);
					progressDialog.setCancelable(true);
				}
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			dismissProgressDialog();
			super.onPageFinished(view, url);
			// Set before the scroll so that code watching fullyLoaded sees the page ready by the
			// time it is positioned.
			fullyLoaded = true;
			webView.scrollTo(0, scrollPosition);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			dismissProgressDialog();
			// Errors count as finished too, so nothing waits forever on a page that failed.
			fullyLoaded = true;
			onWebViewError(view, errorCode, description, failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	/**
	 * Does nothing here; subclasses override it to react to load failures after the dialog has
	 * been dismissed.
	 */
	public void onWebViewError(WebView view, int errorCode, String description, String failingUrl) {
		return;
	}

	/**
	 * Default override url implementation
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);

		// Check-in links use the app's own URL scheme. Either the host is "checkinSuccess" or
		// "checkinFailure", or the host is the event abbreviation and the path contains one of
		// those words.
		if (sessionVerification && uri.getScheme().equals(SyncEngine.urlscheme(activity))) {
			if ((uri.getHost().equals("checkinSuccess")) || (uri.getHost().equals(SyncEngine.abbreviation(activity)) && uri.getPath().contains("checkinSuccess"))) {
				sessionCheckin(true);
				return true;
			} else if ((uri.getHost().equals("checkinFailure")) || (uri.getHost().equals(SyncEngine.abbreviation(activity)) && uri.getPath().contains("checkinFailure"))) {
				sessionCheckin(false);
				return true;
			}
		}
		// Any other link, including ordinary http ones, is handed off to be opened elsewhere; it
		// is consumed either way.
		PanesURILauncher.launchUri(activity, uri, getSecondaryId(), this);
		return true;
	}

	/**
	 * Success logs the action, shows a toast and closes this page. Failure logs and shows a toast
	 * but keeps the page open so the user can enter the code again.
	 */
	private void sessionCheckin(boolean result) {
		if (result) {
			UserDatabase.logAction(activity, "Check-in successful", eventId);
			Toast.makeText(activity, SyncEngine.localizeString(activity, "checkinSuccess", "Session Check-In Successful!"), Toast.LENGTH_LONG).show();
			popLastFragment();
		} else {
			UserDatabase.logAction(activity, "Check-in failed", eventId);
			Toast.makeText(activity, SyncEngine.localizeString(activity, "checkinGeneralError", "There was an error checking you in. Please make sure you have entered the proper code."), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reports a photo as inappropriate and then closes the fragment.
	 */
	private class FlagPhotoTask extends AsyncTask<Void, Void, Boolean> {
		String imageUrl;

		public FlagPhotoTask(String url) {
			imageUrl = url;
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			Uri u = Uri.parse(imageUrl);
			// The photo id sent to the server is the last path segment of the image URL, passed
			// through Utils.removeExtention.
			String postURL =  SyncEngine.getServerAPIUrl(activity) + "/" + SyncEngine.abbreviation(activity) + "/iphone/flagPhoto?id=" + Utils.removeExtention(u.getLastPathSegment());

			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(postURL);

			// The local flag is recorded before the network call, so it is kept even if the POST
			// fails.
			UserDatabase.flagPhoto(activity, imageUrl);

			try {
				List<NameValuePair> nvps = new ArrayList<NameValuePair>(1);
				nvps.add(new BasicNameValuePair("type", Integer.toString(0)));
				post.setEntity(new UrlEncodedFormEntity(nvps));

				BasicHttpResponse response = (BasicHttpResponse) client.execute(post);
				int status = response.getStatusLine().getStatusCode();
				// Only HTTP 200 counts as success; any other status or I/O exception returns
				// false.
				if (status == 200)
					return true; 
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return false;
		}

		@Override
		public void onPostExecute(Boolean result) {
			// The toast and the pop happen on the UI thread whatever doInBackground returned.
			Toast.makeText(activity, SyncEngine.localizeString(activity, "Photo Flagged"), Toast.LENGTH_SHORT).show();
			popLastFragment();
		}
	}
}
