package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.Template.MsaShellInterface;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.agsconclave.R;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Implements the uninstall listener so that showUninstallDialog can pass this fragment to
 * uninstallShowSync and get onShowUninstalled back.
 */
public class ShowDetailFragment extends TimedFragment implements ShellUtils.UninstallShowCompleteListener {
	
	public static final String BASE_TAG = "ShowDetailFragment";
	/**
	 * Passed as the caption context when the detail template is fetched from FMTemplateTheme.
	 */
	public static final String CAPTION_CONTEXT = "Msa";
	
	protected MsaShellInterface shellInterface;
	/**
	 * Both fields are filled by LoadShowDetailTask.doInBackground and stay unset until it runs;
	 * the URL handlers and dialogs read them afterwards.
	 */
	FMShow show;
	boolean isShowInstalled;
	private WebView webView;

	public ShowDetailFragment() {
		super();
		fragmentTag = BASE_TAG;
		leftPaneFragment = false;
	}
	
	/**
	 * Created in onPageStarted when showProgressDialog is true, and set back to null once it is
	 * dismissed.
	 */
	protected ProgressDialog progressDialog;
	protected boolean showProgressDialog = true;
	/**
	 * Applied with scrollTo after every page finish; it keeps its default of 0 unless a caller
	 * sets it.
	 */
	protected int scrollPosition;
	protected boolean fullyLoaded = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		parentView = super.onCreateView(inflater, container, savedInstanceState, R.layout.webview);
		webView = (WebView)parentView.findViewById(R.id.webview);
		
		// Color 0 is fully transparent ARGB, so whatever lies behind the WebView shows through.
		webView.setBackgroundColor(0);
		// Page scripts can call the GenericJavascriptInterface methods through the global name
		// "Android".
		webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
		webView.setWebViewClient(new HTMLViewWebViewClient());
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		return parentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		setTimedAction("Show Viewed");
		// The shell interface has to exist before the task's onPostExecute calls
		// setTemplateLoaded, so it is created before the task starts.
		shellInterface = new MsaShellInterface(activity, webView);

		new LoadShowDetailTask().execute();

		
	}
	
    /**
     * Splits the work across threads: lookups and file-size scans run in doInBackground, and the
     * template filling and WebView load run in onPostExecute on the UI thread.
     */
    private class LoadShowDetailTask extends AsyncTask<Void, Void, Boolean> {
		
    	String showIconPath;
    	String downloadSizeText;
    	String showDatesText;
    	Template tpl;
		
		@Override
		protected Boolean doInBackground(Void... params) {

			
			// A missing show leaves show null, and the dereferences below then throw.
			show = ShellUtils.getShow(activity, getArguments().getString("abbreviation"));
			
			isShowInstalled = ShellUtils.isShowInstalled(activity, show);
			
			// Fetches the "msa_detail" template together with a stylesheet key that is specific to
			// this show's abbreviation.
			tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, "msa_detail", "msa-show-css-" + show.abbreviation);
			
			try {
				// The pattern gives an abbreviated month, a two-digit day and a four-digit year,
				// and the two dates are joined with " - ". If either date is missing,
				// showDatesText stays null and the dates block is skipped.
				if (show.startDate != null && show.endDate != null) {
					SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
					showDatesText = sdf.format(show.startDate.getTime()) + " - " + sdf.format(show.endDate.getTime());
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
			try {
				// A cached local copy is used when one exists. Otherwise the icon is queued for
				// caching and the remote URL is used for this render.
				Uri localPath = ImageCaching.localURLForURL(activity, show.icon, false);
				String showIcon = null;
				if (localPath != null) {
					showIcon = localPath.toString();
				} else {
					ImageCaching.cacheURL(activity, show.icon, null);
					showIcon = show.icon;
				}
				if (!showIcon.startsWith("file://") && !showIcon.startsWith("http://") && !showIcon.startsWith("https://")) {
					showIcon = "file://" + showIcon;
				}
				showIconPath = showIcon;
				
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
						
			try {				
				// Installed shows report their current disk use and uninstalled ones an estimate.
				// In the upgrade case the whole files directory is measured; otherwise only the
				// show's own subdirectory is measured, with underscores turned into hyphens, so
				// "ab_cd" measures files/ab-cd. An uninstalled show with a preview code gets no
				// size text.
				if (isShowInstalled) {
					if (ShellUtils.isMSAUpgrade(activity) && ShellUtils.isAbbrMSAUpgrade(activity, show.abbreviation)) {
						downloadSizeText = ShellUtils.localizeString(activity, "Current App Size") + ": " + Utils.humanReadableByteCount(Utils.dirSize(activity.getFilesDir()), true); 
					} else {
						downloadSizeText = ShellUtils.localizeString(activity, "Current App Size") + ": " + Utils.humanReadableByteCount(Utils.dirSize(new File(activity.getFilesDir() + "/" + show.abbreviation.replace("_", "-"))), true);
					}					
				} else if (show.previewCode == null) {
					downloadSizeText = ShellUtils.localizeString(activity, "Est. Download Size") + ": " + Utils.humanReadableByteCount(show.size, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
									
			// onPostExecute ignores this result and relies on the fields set above.
			return null;
		}

		
		@Override
		public void onPostExecute (Boolean result) {	
			
			setTimedId(show.abbreviation);
			setActionBarTitle(show.name);
			

	    	// Each section sits in its own try, so a failure in one block still lets the remaining
	    	// blocks and the final page load go ahead.
	    	try {
	    		if (showIconPath != null) {
					tpl.assign("LOGOURL", showIconPath);
					if (show.previewCode != null) {
						tpl.assign("ISPREVIEW", "preview");
						tpl.assign("PREVIEWCB", "preview://");
					}
					tpl.parse("main.logo");
	    		}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
			
			
			try {
				tpl.assign("TITLE", show.name);
				tpl.parse("main.title");
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
						
			try {
				if (showDatesText != null) {
					tpl.assign("DATES", showDatesText);
					tpl.parse("main.dates");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
			
			
			// The child attribute blocks are parsed before their parent, so the parent's output
			// includes them. The parent "main.attributes" is only emitted when at least one flag
			// applies.
			boolean renderAttributes = false;
			try {
				if (isShowInstalled) {
					renderAttributes = true;
					tpl.parse("main.attributes.installed");
				} 
				if (show.featured) {
					renderAttributes = true;
					tpl.parse("main.attributes.featured");
				}
				if (show.locked) {
					renderAttributes = true;
					tpl.parse("main.attributes.locked");
				}
				if (renderAttributes) {
					tpl.parse("main.attributes");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
			try {				
				if (show.description != null && show.description.length() > 0) {
					tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(activity, show.description));
					tpl.parse("main.description");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
			
						
			// Installed shows read "Open", downloadable ones "Download", and shows still in
			// preview "Coming Soon".
			try {
				String text;
				if (isShowInstalled) {
					text = ShellUtils.localizeString(activity, "Open");
				} else if (show.previewCode == null) {
					text = ShellUtils.localizeString(activity, "Download");
				} else {
					text = ShellUtils.localizeString(activity, "Coming Soon");
				}				
			
				tpl.assign("OPENURL", "launch://");
				tpl.assign("OPENTEXT", text);	
				tpl.parse("main.open");
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
			
			// The delete button exists only for installed shows; onShowUninstalled later hides it
			// in place.
			try {				
				if (isShowInstalled) {
					tpl.assign("DELETEURL", "delete://");
					tpl.assign("DELETETEXT", ShellUtils.localizeString(activity, "Delete"));
					tpl.parse("main.delete");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
			
			try {
				if (downloadSizeText != null && downloadSizeText.length() > 0) {
					tpl.assign("SIZE", downloadSizeText);
					tpl.parse("main.size");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}			
			
			
			try {
				// "main" is parsed last so that it wraps all the sub-blocks parsed above. The
				// asset base URL lets relative references in the HTML resolve against the app's
				// bundled assets.
				tpl.parse("main");
				webView.loadDataWithBaseURL("file:///android_asset/", tpl.out(), "text/html", "UTF-8", null);
				shellInterface.setTemplateLoaded(activity);
				
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}		
						
		}
	}
	
	/**
	 * Returns true for launch, delete, preview and outside web links so the WebView does not try to
	 * load them. Any other scheme goes to the default handling.
	 */
	public boolean overrideUrl(WebView view, String url) {		
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();	
		boolean handled = true;
		
		// For recognised schemes handled stays true, so the WebView never tries to load these URLs
		// itself.
		if ("launch".equals(scheme)) {
			
			// Shows still in preview can only be opened once installed
			if (show.previewCode == null || isShowInstalled) {
				downloadShow();
			}
				
				
		} else if ("delete".equals(scheme)) {
			showUninstallDialog();
		} else if ("preview".equals(scheme)) {	
			showPreviewDialog();
		} else if ("http".equals(scheme) || "https".equals(scheme)) {
			// Outside pages open in the browser, away from this view's JavaScript bridge
			try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (android.content.ActivityNotFoundException e) { e.printStackTrace(); }
		} else {
			// Returning false makes HTMLViewWebViewClient fall back to the default WebViewClient
			// handling.
			handled = false;
		}
				
		return handled;
	}
	

	@Override
	public void onShowUninstalled(String showAbbrev, boolean result) {
		isShowInstalled = false;
		shellInterface.setDeleteButtonVisible(false);
		shellInterface.updateDeleteButton(ShellUtils.localizeString(activity, "Delete"), false);
		shellInterface.updateOpenButton(ShellUtils.localizeString(activity, "Download"), false);
		String sizeText = ShellUtils.localizeString(activity, "Est. Download Size") + ": " + Utils.humanReadableByteCount(show.size, true);
		shellInterface.updateSizeField(sizeText);
		// Tells the show list to refresh so that it reflects the removal.
		ShellFragment.onShowListUpdated(activity);
	}
	
	/**
	 * Asks for confirmation before uninstalling. Only OK starts the removal; Cancel and dismissal
	 * do nothing.
	 */
	private void showUninstallDialog() {
		AlertDialog dialog = new AlertDialog.Builder(activity)
    	.create();
    	dialog.setTitle(ShellUtils.localizeString(activity, "Delete"));

    	dialog.setButton(DialogInterface.BUTTON_POSITIVE, ShellUtils.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) { 
    			// The delete button is updated with its flag set to true before removal starts,
    			// and onShowUninstalled resets it to false.
    			shellInterface.updateDeleteButton(ShellUtils.localizeString(activity, "Delete"), true);
    			ShellUtils.uninstallShowSync(activity, show.abbreviation, ShowDetailFragment.this);   			  			
    		}  
    	}); 
    	dialog.setCancelable(true);
    	dialog.setButton(DialogInterface.BUTTON_NEGATIVE, ShellUtils.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {    			
    			
    		}    		
    	});
    	
    	dialog.show();
	}
	
	/**
	 * Reuses the abbr_dialog layout. Its username field takes the code and its unlock_code field
	 * is hidden.
	 */
	private void showPreviewDialog() {
		View textEntryView = LayoutInflater.from(activity).inflate(R.layout.abbr_dialog, null);
    	TextView explanationField = (TextView)textEntryView.findViewById(android.R.id.text1);
    	explanationField.setText(ShellUtils.localizeString(activity, "Please enter your preview code"));
    	final EditText etAbbr = (EditText)textEntryView.findViewById(R.id.username);
    	etAbbr.setHint("Code");
    	// Clearing the transformation method shows the typed characters as plain text.
    	etAbbr.setTransformationMethod(null);
    	final EditText etSlug = (EditText)textEntryView.findViewById(R.id.unlock_code);
    	etSlug.setTransformationMethod(null);
    	etSlug.setVisibility(View.GONE);
    	
    	AlertDialog dialog = new AlertDialog.Builder(activity)
    	.create();
    	dialog.setTitle(ShellUtils.localizeString(activity, "Preview code required"));
    	dialog.setView(textEntryView);
    	dialog.setButton(DialogInterface.BUTTON_POSITIVE, ShellUtils.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    			handlePreviewCode(etAbbr.getText().toString().trim());
    		}
    	});
    	dialog.setCancelable(true);
    	dialog.setButton(DialogInterface.BUTTON_NEGATIVE, ShellUtils.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {    			
   			
    		}
    	});
    	dialog.show();
	}
	
	/**
	 * The comparison is exact and case-sensitive against the trimmed input. A show with no preview
	 * code never matches, because equals(null) is false.
	 */
	private void handlePreviewCode(String code) {
		if (code.equals(show.previewCode)) {		
			ShellStats.logAction(activity, "Show Preview Unlocked", show.abbreviation);
			downloadShow();
		} else {
    	    			
	    	AlertDialog.Builder b = new AlertDialog.Builder(activity);
	    	b.setTitle(ShellUtils.localizeString(activity, "Incorrect Preview Code"));
			b.setMessage(ShellUtils.localizeString(activity, "Preview code not recognized."));
	        
			b.setPositiveButton(ShellUtils.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    		}
	    	});
	        b.show();
	        
		    // Failed attempts are logged together with the code that was entered.
		    ShellStats.logAction(activity, "Show Preview Unlock Failed", show.abbreviation, code);
		}
	}
	
	/**
	 * The checks run in a fixed order: forced-show diversion, then required version, then
	 * connectivity, and only then the switch to the show.
	 */
	private void downloadShow() {
		
		if (handleForcedShowCode()) {		
			return;
		}		
		// Check version compatibility
		if (show.requiredVersion != null) {
			// Dots are stripped from the app version before comparing, so an app at "2.1.3"
			// becomes 213. A show requiring "220" is blocked, while one requiring "213" proceeds.
			int showVersion = Integer.parseInt(show.requiredVersion);
			int appVersion = Integer.parseInt(SyncEngine.getFMVersion(activity).replace(".", ""));
			if (showVersion > appVersion) {
				AlertDialog.Builder b = new AlertDialog.Builder(activity);
		    	b.setTitle(ShellUtils.localizeString(activity, "MSAShowIncompatibleTitle", "App update required"));
				b.setMessage(ShellUtils.localizeString(activity, "MSAShowIncompatible", "This show requires an updated version of this application. Please update this app and try again."));
		        
				b.setPositiveButton(ShellUtils.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    		}
		    	});
		        b.show();
				return;
			}			
		}
		
		// Everything below runs only inside the callback once a connection is confirmed.
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
			@Override
			public void onConnectionEstablished() { 
				

				if (isShowInstalled) {
					ShellStats.logAction(activity, "Show Opened", show.abbreviation);
				} else {
					ShellStats.logAction(activity, "Show Installed", show.abbreviation);
				}
				
				boolean tabletModeEnabled = SyncEngine.multiPaneEnabled(activity);
				
				AdEngine.resetActiveAds();
				
				// Ads and databases are reset before the stored show changes, so nothing carries
				// over from the previously open show.
				ShellUtils.resetDatabases(activity);
				
				// Remember the selected show
				SharedPreferences.Editor e = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit();
				// The stored abbreviation uses hyphens in place of underscores, matching the
				// directory naming used for size checks.
				e.putString("fm_abbreviation", show.abbreviation.replace("_", "-"));
				e.putBoolean("locked", show.locked);
				e.commit();
				
				FMApplication.updateRollbarCustomData(activity);
	
				// Make sure the files directory exists
				File f = ShellUtils.getFilesDir(activity);
				f.mkdirs();
				
				// Records that the user chose this show and clears any forcedToShow flag set by
				// handleForcedShowCode.
				activity.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE).edit().putBoolean("userSelectedShow", true).remove("forcedToShow").commit();
								
				ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("multiPane", tabletModeEnabled).commit();
				
				SyncEngine.resetThemeObjects();
				
				// Shared profile data is copied only on a first install, not when an installed
				// show is reopened.
				if (!isShowInstalled) {
					ShellUtils.copySharedProfileData(activity);
				}
				
				
				// The current activity is finished, so the launch screen restarts the app on the
				// newly selected show without a delay.
				Intent i = new Intent(activity, LaunchScreen.class);				
				i.putExtra("no_delay", true);				
				startActivity(i);	
				activity.finish();	
			}
		});	
	}
	
	/**
	 * Returns true only when it has pushed a detail page for the forced show in place of this one;
	 * downloadShow then stops. Any other outcome returns false and the normal download continues.
	 */
	private boolean handleForcedShowCode() {
		try  {
			JSONObject settings = ShellUtils.getShellData(activity).optJSONObject("settings");
			if (settings != null && settings .has("forcedShowCode") && settings.optString("forcedShowCode", "").length() > 0) {
				
				String forcedShowCode = settings.optString("forcedShowCode", "").replace("_", "-");
				
				SharedPreferences slugPrefs = activity.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE);
				long now = new Date().getTime();
				
				
				SharedPreferences.Editor slugPrefsEditor = slugPrefs.edit();
				
				// Picking the forced show itself records the time and marks the dialog as shown,
				// then lets the download continue.
				if (forcedShowCode.equals(show.abbreviation)) {
					slugPrefsEditor.putLong("lastForcedToShow", now);
					slugPrefsEditor.putBoolean("forcedDialogDisplayed", true);
					slugPrefsEditor.commit();
					return false;					
				}
				
				
				long lastForcedToShow = slugPrefs.getLong("lastForcedToShow", 0);
				long forcedRepeatPeriod = settings.getLong("forcedRepeatPeriod");
				long millisecondsInMinute = (1000 * 60);
				// The repeat period is in minutes. With a period of 60 (3,600,000 ms) and a last
				// diversion 30 minutes ago, no new diversion happens. A missing forcedRepeatPeriod
				// makes getLong throw, which lands in the catch and returns false.
				if (now - lastForcedToShow < (forcedRepeatPeriod * millisecondsInMinute)) {
					return false;
				}
							

                				
				// The lookup uses the raw setting, underscores included, while the comparison
				// above used the hyphen form.
				FMShow forcedShow = ShellUtils.getShow(activity, settings.optString("forcedShowCode", ""));
				if (forcedShow == null) {
					return false;
				}
				
				
				// No diversion is needed once the forced show is both unlocked and out of preview.
				if (forcedShow.isUnlocked(activity) && forcedShow.isOutOfPreview(activity)) {						
					return false;
				} 
				
				// These values are saved before the new page opens, so the repeat period counts
				// from this diversion.
				slugPrefsEditor.putBoolean("forcedToShow", true);
				slugPrefsEditor.putLong("lastForcedToShow", now);
				slugPrefsEditor.putBoolean("forcedDialogDisplayed", false);
				slugPrefsEditor.commit();
				
				
				Bundle args = new Bundle();
				args.putBoolean("forcedToShow", true);
				args.putString("abbreviation", forcedShow.abbreviation);
				// The new detail fragment carries forcedToShow and the forced show's abbreviation
				// as its arguments.
				TimedFragment showDetail = new ShowDetailFragment();
				showDetail.setArguments(args);
				addFragment(showDetail);
				
				return true;				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	public class HTMLViewWebViewClient extends WebViewClient {
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {        	
            // URLs that overrideUrl handles stop here; all others get the default behaviour.
            return overrideUrl(view, url) ? true : super.shouldOverrideUrlLoading(view, url);
        }
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (showProgressDialog) {
				try {
					// BadTokenException is raised when the activity's window is no longer valid;
					// the dialog is then skipped and the page still loads.
					progressDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true);
					progressDialog.setCancelable(true);
				} catch (WindowManager.BadTokenException e) {
					e.printStackTrace();
				}
			}
			super.onPageStarted(view, url, favicon);
		}
		public void dismissProgressDialog() {
			try {
				// Clearing the reference after dismissing makes repeat calls from both
				// onPageFinished and onReceivedError harmless.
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
			// Restores the saved scroll offset once the content has rendered, since scrolling
			// before the load would be lost.
			webView.scrollTo(0, scrollPosition);
		}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			dismissProgressDialog();
			// Errors also count as fully loaded, so fullyLoaded only tells whether loading has
			// ended, not whether it succeeded.
			fullyLoaded = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
	
	
	
}
