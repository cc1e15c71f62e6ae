package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.agsconclave.R;
import com.rollbar.android.Rollbar;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that fills a Template from the theme data and shows it in a WebView, routing link taps
 * by URI scheme.
 */
public class FMTemplateTheme extends TimedDualPaneActivity {

	/**
	 * Static, so every onCreate replaces the view that all instances of this class and its
	 * subclasses use.
	 */
	protected static WebViewMod webView;
	protected Template tpl;
	protected int scrollPosition;
	protected ProgressDialog progressDialog;
	protected boolean fullyLoaded = false;
    protected String src;

	/**
	 * Returns true when the link is handled here and the WebView must not load it. The schedule,
	 * speaker, exhibitor, event, exhibitorcategory and attendee schemes, and URLs with no scheme,
	 * are consumed without doing anything.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {

		boolean retval = true;

		Uri uri = Uri.parse(url);
		// The null check must come first, because every later branch calls equals on the scheme.
		// The named schemes above are tested before the app's own scheme, so they never reach
		// FMUriLauncher.
		if (uri.getScheme() == null) {
		} else if (uri.getScheme().equals("schedule")) {
		} else if (uri.getScheme().equals("speaker")) {
		} else if (uri.getScheme().equals("exhibitor")) {
		} else if (uri.getScheme().equals("event")) {
		} else if (url.startsWith(SyncEngine.urlscheme(this))) {
			//handle links to main views
			FMUriLauncher.launchUri(this, Uri.parse(url), getSecondaryId());
		} else if (url.startsWith("file:")) {
			// Only file: URLs are left for the WebView to load itself.
			retval = false;
		} else if (uri.getScheme().equals("mailto")) {
			// The mailto link becomes a plain-text ACTION_SEND with the address, subject and body
			// copied over.
			MailTo mt = MailTo.parse(uri.toString());

			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
			i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
			i.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());
			startActivity(i);

		} else if (uri.getScheme().equals("exhibitorcategory")) {
		} else if (uri.getScheme().equals("attendee")) {

		} else {
			// Every other scheme, http included, goes to FMUriLauncher instead of loading inside
			// the WebView.
			FMUriLauncher.launchUri(this, Uri.parse(url), getSecondaryId());
		}

		return retval;
	}

	/**
	 * Call only after tpl is set. This renders the "main" block and loads it with no base URL.
	 */
	protected void finishParsingTemplate() {
		tpl.parse("main");
		String html = tpl.out();
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setJavaScriptEnabled(true);		
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}
	
	public class HTMLViewWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (FMTemplateTheme.this.shouldOverrideUrlLoading(view, url)) {
				return true;
			}

			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			try {
				// Showing a dialog after the activity's window is gone throws BadTokenException.
				// It is caught so the page load still goes on.
				progressDialog = ProgressDialog.show(FMTemplateTheme.this, SyncEngine.localizeString(FMTemplateTheme.this, "Loading..."), null, true);
				progressDialog.setCancelable(true);
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			}
			super.onPageStarted(view, url, favicon);
		}

		/**
		 * progressDialog is set to null after dismissal, so a second call from onReceivedError or
		 * onPageFinished does nothing.
		 */
		public void dismissProgressDialog() {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			dismissProgressDialog();

			super.onPageFinished(view, url);
			fullyLoaded = true;
			// Puts back the scroll offset saved in onPause once the reloaded page has content to
			// scroll.
			webView.scrollTo(0, scrollPosition);
			pageFinishedLoading(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			dismissProgressDialog();
			fullyLoaded = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	/**
	 * Called once the page has finished loading. Override this method instead of onPageFinished.
	 */
	protected void pageFinishedLoading(WebView view, String url) {}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved here and restored in onPageFinished on the next load.
		scrollPosition = webView.getScrollY();
	}
	
	private int imgCounter;

	/**
	 * The name depends only on the call count for this instance: img1, img2 and so on.
	 */
	protected String createUniqueImageName(String imageUrl) {
		imgCounter++;
		String id = "img" + Integer.toString(imgCounter);
		return id;
	}
	
	protected void scrollToBottom() {
		webView.pageDown(true);;
	}

	protected void updateImageWithSrcURL(String name, String imageUrl) {
		//this is Javascript.  It runs on the webView and replaces the src of an image which has the id of 'name'
		webView.loadUrl("javascript:document[" + toJavascriptString(name) + "].src=" + toJavascriptString(imageUrl) + ";");
	}

	private static String toJavascriptString(String value) {
		return JSONObject.quote(value).replace("%", "\\u0025");
	}

	public void onCreate(Bundle savedInstanceState, String tplName) {
		onCreate(savedInstanceState, tplName, null);
	}

	/**
	 * Must run before finishParsingTemplate. tpl is null if the theme data is missing any required
	 * key.
	 */
	public void onCreate(Bundle savedInstanceState, String tplName, String captionContext) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.webview_no_actionbar);

		webView = (WebViewMod) findViewById(R.id.webview);
		// Transparent background, so the activity's background shows through the page.
		webView.setBackgroundColor(0);
		webView.setWebViewClient(new HTMLViewWebViewClient());
		webView.setWebChromeClient(new MyWebChromeClient());
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// setAllowFileAccessFromFileURLs exists only from API 16, and setDisplayZoomControls only
		// from API 11.
		if (Utils.apiLevelCheck(16)){
			webView.getSettings().setAllowFileAccessFromFileURLs(true);
		}
		if (Utils.apiLevelCheck(11)){
			webView.getSettings().setDisplayZoomControls(false);
		}
		webView.getSettings().setSupportZoom(true);

		tpl =  getTemplate(this, tplName, true, captionContext); 
	}

	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			// Returning true marks the console message as handled after it is printed here.
			System.out.println(cm.message());
			return true;
		}
	}

	public static Template getTemplate(Context ctx, String captionContext) {
		return getTemplate(ctx, captionContext, null, null);
	}

	/**
	 * Replaces each [[name]] with SyncEngine.getThemeResourceUrl, where name uses only letters,
	 * digits, _, - and ".". For example, "a[[logo.png]]b" becomes "a" + url + "b". "[[]]" resolves
	 * with an empty name, and "[[x y]]" is copied unchanged. A null src returns null.
	 */
	private static String replaceResourceAndVariables(Context ctx, String src, String objectId) {
		
		if (src != null) {
			StringBuilder output = new StringBuilder();
			int currentPos = 0;
			while (currentPos < src.length()) {
				int nextOpenBrackets = src.indexOf("[[", currentPos);
				if (nextOpenBrackets < 0) {
					// output up to the end of the string and finish up
					output.append(src.substring(currentPos, src.length()));
					break;
				}
				output.append(src.substring(currentPos, nextOpenBrackets));
				int nextCloseBrackets = nextOpenBrackets+2;
				boolean closedBrackets = false;
				// Stops one character early so the check for a closing "]]" can read
				// charAt(nextCloseBrackets+1).
				while (nextCloseBrackets+1 < src.length()) {
					char chr = src.charAt(nextCloseBrackets);					
					if (
							(chr >= 'a' && chr <= 'z') || (chr >= 'A' && chr <= 'Z')  
							|| (chr >= '0' && chr <= '9') || chr == '_' || chr == '-' || chr == '.' 
					) {
						nextCloseBrackets++;
					} else {
						if (chr == ']' && src.charAt(nextCloseBrackets+1) == ']') {
							closedBrackets = true;
						}
						break;
					}
				}
				if (closedBrackets) {
					String name = src.substring(nextOpenBrackets + 2, nextCloseBrackets);
					String url = SyncEngine.getThemeResourceUrl(ctx, name, objectId);
					output.append(url);
					currentPos = nextCloseBrackets + 2;
				} else {
					// that not a legal name of any kind, so push that portion to the string builder
					// and continue parsing from there
					output.append(src.substring(nextOpenBrackets, nextCloseBrackets));
					// nextCloseBrackets is at least nextOpenBrackets+2, so each pass moves forward
					// and "[[[[a]]" still terminates, resolving the inner "[[a]]".
					currentPos = nextCloseBrackets;
				}	 
			}
			src = output.toString();
		}
		return src; 
	}

	/**
	 * Retrieve the custom theme template for 'templateType' and possibly localize 
	 * it using the supplied 'captionContext'.  Then replace any [[resource]] or 
	 * [[variable]] tags with the source from the database.
	 * @param ctx
	 * @param captionContext
	 * @param templateType  Default if null is "primary".
	 * @param objectId  The object id to pass to getThemeResourceUrl.
	 * @return
	 */
	public static Template getTemplate(Context ctx, String captionContext, String templateType, String objectId) {
		return getTemplate(ctx, captionContext, templateType, objectId, false);
	}

	/**
	 * Retrieve the custom theme template and possibly localize it using the 
	 * supplied captionContext.  Then replace any [[resource]] or [[variable]] 
	 * tags with the source from the database.
	 * @param ctx
	 * @param captionContext
	 * @param templateType  Default if null is "primary".
	 * @param objectId  The object id to pass to getThemeResourceUrl.
	 * @return
	 */
	public static Template getTemplate(Context ctx, 
			String captionContext,
			String templateType,
			String objectId,
			boolean backgroundShouldCover) {

		if (templateType==null){
			templateType = "primary";
		}

		Template template = null;

		try {

			String templateSrc = SyncEngine.getThemeTemplate(ctx, templateType);

			if (captionContext != null && captionContext.length() > 0) {
				templateSrc = SyncEngine.localizeTemplate(ctx, templateSrc, captionContext);
			}

			// css may be null, and is then neither processed nor assigned.
			String css = SyncEngine.getObjectThemeCss(ctx, objectId);

			// Runs after localization, so [[name]] tags that come from localized text are replaced
			// too.
			templateSrc = replaceResourceAndVariables(ctx, templateSrc, objectId);
			css = replaceResourceAndVariables(ctx, css, objectId);

			template = new Template(templateSrc);

			if (css != null) {
				template.assign("CSS", css);
			}

			if (Utils.isBlackBerry(ctx)) {
				template.assign("ISBLACKBERRY", "true");
			}

			
			setTemplateDisplay(ctx, template, backgroundShouldCover);
		} catch( Exception e ){
			e.printStackTrace();
			Rollbar.reportException(e);
		}

		return template;
	}
	
	/**
	 * Used when manipulating a template provided by something other than the sync engine.
	 * @param ctx
	 * @param captionContext
	 * @param templateSrc
	 * @param additionalCss
	 * @return
	 */
	public static Template getTemplateFromString(Context ctx,
			String captionContext,
			String templateSrc,
			String additionalCss) {
		return getTemplateFromString(ctx, captionContext, templateSrc, additionalCss, false);
	}

	/**
	 * Used when manipulating a template provided by something other than the sync engine.
	 * @param ctx
	 * @param captionContext
	 * @param templateSrc
	 * @param additionalCss
	 * @return
	 */
	public static Template getTemplateFromString(Context ctx,
			String captionContext,
			String templateSrc,
			String additionalCss,
			boolean backgroundShouldCover) {
		return getTemplateFromString(ctx, captionContext, templateSrc, additionalCss, backgroundShouldCover, true);
	}
	
	/**
	 * Used when manipulating a template provided by something other than the sync engine.
	 * @param ctx
	 * @param captionContext
	 * @param templateSrc
	 * @param additionalCss
	 * @param backgroundShouldCover
	 * @param includeDefaultCss
	 * @return
	 */
	public static Template getTemplateFromString(Context ctx,
			String captionContext,
			String templateSrc,
			String additionalCss,
			boolean backgroundShouldCover,
			boolean includeDefaultCss) {

		Template template = null;
		try {

			if (captionContext != null && captionContext.length() > 0) {
				templateSrc = SyncEngine.localizeTemplate(ctx, templateSrc, captionContext);
			}

			// css starts as "", so CSS is always assigned here, unlike in the sync-engine variant.
			String css = "";
			if (includeDefaultCss) {
				css = SyncEngine.getDefaultThemeCss(ctx);
			}
			
			if (additionalCss != null) {
				css += additionalCss;
			}
			
			templateSrc = replaceResourceAndVariables(ctx, templateSrc, null); 
			css = replaceResourceAndVariables(ctx, css, null); 

			template = new Template(templateSrc);

			template.assign("CSS", css);

			setTemplateDisplay(ctx, template, backgroundShouldCover);
		} catch (Exception e) {
			e.printStackTrace();
			Rollbar.reportException(e);
		}
		return template;
	}

	/**
	 * Retrieve the custom theme template and possibly localize it using the 
	 * supplied captionContext.  Then replace any [[resource]] tags with a valid file url.  
	 * @param ctx
	 * @param templateName
	 * @param headerAndFooter
	 * @param captionContext
	 * @return
	 */
	public static Template getTemplate(Context ctx, String templateName, boolean headerAndFooter, String captionContext) {

		Template template = null;

		try {

			// The theme JSON must contain footer, header, templates (including templateName) and
			// resources, or JSONException makes this return null. Only JSONException is caught
			// here.
			JSONObject tplSource;
			if (captionContext != null && captionContext.length() > 0) {
				tplSource = new JSONObject(SyncEngine.getThemeData(ctx, captionContext));
			} else {
				tplSource = new JSONObject(SyncEngine.getThemeData(ctx));
			}

			String footer = tplSource.getString("footer");
			String css = SyncEngine.getThemeCSS(ctx);
			JSONObject templates = tplSource.getJSONObject("templates");
			String header = tplSource.getString("header");
			String body = templates.getString(templateName);
			String src;

			if (headerAndFooter) {
				src = header + body + footer;
			} else {
				src = body;
			}

			if (captionContext != null && captionContext.length() > 0) {
				src = SyncEngine.localizeTemplate(ctx, src, captionContext);
			}

			JSONObject resources = tplSource.getJSONObject("resources");
			Iterator<?> iter = resources.keys();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				String newUrl = SyncEngine.getThemeResourceUrlLegacy(ctx, key);

				newUrl = ("file:///" + newUrl);

				// replace the [[resource]] stuff in the template and stylesheet with the file reference
				src = src.replace("[["+key+"]]", newUrl);

				if (css != null) {
					css = css.replace("[["+key+"]]", newUrl);
				}
			}

			template = new Template(src);
			// CSS is assigned even when getThemeCSS returned null.
			template.assign("CSS", css);
			
		} catch (JSONException e) {
			e.printStackTrace();
		} 

		return template; 
	}
	
	private static String deviceIdString;
	
	/**
	 * On a panes tablet the main width is half of what remains beside the message center. For
	 * example, with 1280 px and a 320 px message center, (1280-320)/2 = 480. Otherwise it is the
	 * full screen width.
	 */
	private static void setTemplateDisplay(Context ctx, Template template, boolean backgroundShouldCover) {
		
		float mainWidth;
		
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		
		boolean isPanesTablet = Utils.isPanesTablet(ctx);
		float messageCenterWidth = (float)MessageCenterFragment.getMessageCenterWidth(ctx);
		
		if (isPanesTablet){
			mainWidth = ((float)metrics.widthPixels-messageCenterWidth)/2;
		} else {
			mainWidth = metrics.widthPixels;
		}
		
		String mcPctTablet;
		if (SyncEngine.getThemeVariable(ctx, "mc-view-width-tablet-pcnt")!=null){
			mcPctTablet = SyncEngine.getThemeVariable(ctx, "mc-view-width-tablet-pcnt").value;
		} else {
			// The fallback is a fraction, not a percentage: 320/1280 gives "0.25". Both fallbacks
			// use the full screen width.
			mcPctTablet = Float.toString(messageCenterWidth/metrics.widthPixels);
		}
		
		String mcPctScreen;
		if (SyncEngine.getThemeVariable(ctx, "mc-view-width-pcnt")!=null){
			mcPctScreen = SyncEngine.getThemeVariable(ctx, "mc-view-width-pcnt").value;
		} else {
			mcPctScreen = Float.toString(messageCenterWidth/metrics.widthPixels);
		}
		
		template.assign("MCTABLETPCNT", mcPctTablet);
		template.assign("MCSCREENPCNT", mcPctScreen);
		// The no_bg classes are assigned only when the background should not cover the page.
		if (!backgroundShouldCover){
			template.assign("TMPLHTMLCLASS", "no_bg");
			template.assign("TMPLHTMLBODYCLASS", "no_bg");
			template.assign("TMPLBODYCLASS", "no_bg");
		}
		template.assign("ANDROIDTYPE", isPanesTablet?"android-split":"android");
		template.assign("ANDROIDSCREENDENSITY", Integer.toString(metrics.densityDpi));
		template.assign("MAINNAVPIXELSIZE", Integer.toString(Math.round(mainWidth)));
		template.assign("DEVICEIDSTRING", getDeviceIdString());
		
	}

	/**
	 * Builds a device id string like this: 
	 * manufacturer,model,sdk
	 * The result is cached after the first call.
	 * @return
	 */
	private static String getDeviceIdString() {
		// The cache is unsynchronized, so concurrent first calls may build the string twice,
		// always with the same value.
		String did;
		
		if(deviceIdString != null) {
			did = deviceIdString;
		} else {
			deviceIdString = SyncEngine.getDeviceBrand()+","+SyncEngine.getDeviceModel()+","+Build.VERSION.SDK_INT;
			did = deviceIdString;
		};
		
		return (did);
	}
	
	
}
