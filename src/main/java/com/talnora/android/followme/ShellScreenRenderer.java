/*
 * Renders a shell screen in a WebView in one of two modes, chosen by the screen name given to the
 * constructor. In show-list mode it builds HTML from a template in a background task. In the other
 * mode it loads a named screen's HTML from local database tables and fills in its resources.
 * update and onShow both refresh the action bar title and then dispatch to the mode's path. Taps
 * on links in the page go through the WebViewClient to overrideUrl, which opens show details,
 * passes the URL to the parent controller, or opens a generic web view. refreshInProgress is set
 * before a show-list render starts and cleared after it loads, so renders never overlap.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.agsconclave.R;
import com.rollbar.android.Rollbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ShellScreenRenderer extends Page implements ShellController.ShowListHandler {
	/**
	 * Screen name that switches on show-list mode; the constructor, the menu, update and onShow
	 * all compare against it.
	 */
	public static final String SHOWS_LIST = "selectShow";
	/**
	 * Caption context passed to the template lookup for the show list.
	 */
	public static final String CAPTION_CONTEXT = "Msa";
	private static final String PREFS_NAME = "SlugPrefs";
	
	protected ProgressDialog progressDialog;	
	/**
	 * Set to true when a page finishes loading, and also when loading fails.
	 */
	protected boolean fullyLoaded = false;
	/**
	 * Vertical offset that is reapplied with scrollTo each time a page finishes loading.
	 */
	protected int scrollPosition;	
	protected WebView webview;
	protected ShellController shellController;
	protected SharedPreferences prefs;
	
	private String screenName = SHOWS_LIST;
	/**
	 * Set in the constructor; in screen mode ScreenFetchTask overwrites it with the database
	 * title. It is shown in the action bar and passed as the title to opened links.
	 */
	private String screenTitle;
	/**
	 * Last non-null list handed to displayShowList; update and onShow hand it back in to
	 * re-render.
	 */
	private List<FMShow> shows;
	private boolean refreshInProgress = false;
	
	public ShellScreenRenderer(ParentController parentController, ShellController shellController, String title, String name) {
		super(parentController);		
		this.shellController = shellController;
		screenName = name;
		// In show-list mode the title is the shell data's "name" if present, otherwise the
		// localized "Show List". Preferences are loaded only in this mode.
		if (SHOWS_LIST.equals(screenName)) {
			JSONObject shellData = ShellUtils.getShellData(getContext());
			if (shellData != null && shellData.has("name")) {
				screenTitle = shellData.optString("name");
			} else {
				screenTitle = ShellUtils.localizeString(getContext(), "Show List");
			}
			prefs = ShellUtils.getShellSharedPreferences(getContext(), PREFS_NAME, Context.MODE_PRIVATE);
		} else {
			// In screen mode the passed title is only a placeholder until the database title
			// arrives.
			screenTitle = ShellUtils.localizeString(getContext(), title);
		}
	}
	
	@Override
	protected View initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.webview, null);
		
		webview = (WebView)view.findViewById(R.id.webview);
		// A fully transparent ARGB value, so whatever is behind the WebView shows through the
		// page.
		webview.setBackgroundColor(0x00000000);
		
		// Exposes the interface object to page scripts under the name "Android". Pages can call it
		// only because JavaScript is enabled below.
		webview.addJavascriptInterface(new GenericJavascriptInterface(mParentController.getActivity(), webview), "Android");
		webview.setWebViewClient(new HTMLViewWebViewClient());
		webview.setVerticalScrollBarEnabled(false);
		webview.setHorizontalScrollBarEnabled(false);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setAllowFileAccess(true);
		webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Pages are never served from the WebView cache, so each load reflects the current HTML.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		if (SyncEngine.isDevMode(context)) {
			Utils.enableWebviewDebugging(context, webview);
		}
		
		return view;
	}
	
	
    @Override
	protected List<View> populateMenuItems() {
    	List<View> menuItems = new ArrayList<View>();
    	
    	// Only the show-list screen gets the settings and sync buttons; other screens get an empty
    	// list.
    	if (screenName.equals(SHOWS_LIST)) {
	    	// Both icons are 24 by 24 pixels, since LinearLayout.LayoutParams takes raw pixel
	    	// sizes.
	    	LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(24, 24);
	    	ImageView view = new ImageView(getContext());
			view.setClickable(true);
			view.setImageResource(R.drawable.sync_ab);
			view.setLayoutParams(buttonLayoutParams);
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The refresh flag is set before the refresh starts. The feature
					// "backgroundShellDataSync", which defaults to false, decides whether the
					// refresh runs in the background.
					ShellFragment.setRefreshRequested();
					boolean updateInBackground = SyncEngine.isFeatureEnabled(getContext(), "backgroundShellDataSync", false);
					shellController.refreshShell(updateInBackground);					
				}
			});
			
			ImageView settings = new ImageView(getContext());
			settings.setClickable(true);
			settings.setImageResource(R.drawable.settings_small);
			settings.setLayoutParams(buttonLayoutParams);
			settings.setScaleType(ImageView.ScaleType.FIT_XY);
			settings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openSettings();
				}
			});
			// Settings is added before sync, so it comes first in the menu order.
			menuItems.add(settings);
			menuItems.add(view);
    	}
		
		return menuItems;
    }
    
	public class HTMLViewWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (overrideUrl(view, url)) {
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// After every load the saved scroll offset is restored and the title is pushed to the
			// action bar again.
			fullyLoaded = true;
			view.scrollTo(0, scrollPosition);
			
			if (mParentController != null) {
				mParentController.updateActionBar(screenTitle);
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			fullyLoaded = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	};
	
	/**
	 * Process the Url, determine where to send user
	 * 
	 * @param view
	 * @param url
	 * @return true if handled
	 */
	public boolean overrideUrl(WebView view, String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		
		if (scheme != null && "openshow".equals(scheme)) {
			openShow(uri.getHost());
		} else if (scheme != null && SyncEngine.urlscheme(getContext()).equals(scheme)) {
			mParentController.handleUrl(url);
		} else {
			openLink(url);
		}
		return true;
	}
	
	
	/**
	 * Passes the abbreviation under the key "abbreviation"; does nothing when there is no parent
	 * controller.
	 */
	private void openShow(String abbreviation) {
		if (mParentController != null) {
			Bundle bundle = new Bundle();
			bundle.putString("abbreviation", abbreviation);
			TimedFragment fragment = new ShowDetailFragment();
			fragment.setArguments(bundle);
			mParentController.launchFragment(fragment);			
		}
	}
	
	/**
	 * The new web view is titled with the current screen title.
	 */
	private void openLink(String url) {
		if (mParentController != null) {
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			bundle.putString("title", screenTitle);
			TimedFragment fragment = new SimpleWebView();
			fragment.setArguments(bundle);
			mParentController.launchFragment(fragment);
		}
	}
	
	private void openSettings() {
		if (mParentController != null) {
			TimedFragment fragment = new ShellSettingsFragment();
			mParentController.launchFragment(fragment);
		}
	}

	@Override
	public void update() {
		try {
			
			if (mParentController != null) {
				mParentController.updateActionBar(screenTitle);
			}
				
			if (SHOWS_LIST.equals(screenName)) {
				// Passes the cached list back in; displayShowList keeps it because it is non-null.
				displayShowList(shows);
			} else {
				displayScreen();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Rollbar.reportException(ex);
		}
	}

	@Override
	public void onShow() {
		try {
			
			if (mParentController != null) {
				mParentController.updateActionBar(screenTitle);
			}			
			
			if (SHOWS_LIST.equals(screenName)) {
				displayShowList(shows);
			} else {
				displayScreen();
			}			
			
		} catch (Exception ex) {
			ex.printStackTrace();
			Rollbar.reportException(ex);
		}
	}
	
	@Override
	public void displayShowList(List<FMShow> shows) {
		// A call made while a render is running is dropped, not queued, and even a new list passed
		// in is not stored.
		if (refreshInProgress) {
			return;
		}
		
		// Nothing can be rendered until a list has arrived at least once.
		if (shows == null && this.shows == null) {
			return;
		}
		
		if (shows != null) {
			this.shows = shows;
		}
		
		// Load rendered html
		if (webview != null) {
			// Set before the task starts and cleared in onPostExecute, so a second call before the
			// HTML loads returns at the first check.
			refreshInProgress = true;
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					String showListHtml = null;
					// With no template the task returns null; onPostExecute then skips loading but
					// still clears the flag.
					Template tpl = FMTemplateTheme.getTemplate(getContext(), CAPTION_CONTEXT, "msa_shell", null);
					if (tpl == null) {
						return null;
					}
					
					// Uses an abbreviated month, two-digit day and four-digit year, in the default
					// locale.
					SimpleDateFormat dateParser = new SimpleDateFormat("MMM dd, yyyy");
					String currentGroup;
										
					// Show List
					try {
						if (ShellScreenRenderer.this.shows != null && ShellScreenRenderer.this.shows.size() > 0) {
							// Shows are parsed into the current section until the group changes,
							// and then the section is closed with the previous group's title. For
							// groups A, A, B: both A shows are parsed, the third show triggers a
							// section titled A, and the final section, titled B, is closed after
							// the loop.
							currentGroup = ShellScreenRenderer.this.shows.get(0).group;
							for (FMShow show : ShellScreenRenderer.this.shows) {
								// Groups are compared by content, so a new section starts
								// whenever the group changes; runs of one group stay together
								// only if the shows arrive already ordered by group.
								if (!TextUtils.equals(currentGroup, show.group)) {
									tpl.assign("GROUPTYPE", getClassFromGroup(currentGroup));
									tpl.assign("GROUPTITLE", currentGroup);
									tpl.parse("main.section");
									currentGroup = show.group;
								}
								
								
								// Show
								if (show.icon != null) {
									// The icon uses the cached local copy if one exists. Otherwise
									// caching is started and the remote URL is used for this
									// render.
									Uri cacheLocation = ImageCaching.localURLForURL(getContext(), show.icon, false);
									String iconUrl;
									if (cacheLocation != null) {
										iconUrl = cacheLocation.toString();
									} else {
										ImageCaching.cacheURL(getContext(), show.icon, null);
										iconUrl = show.icon;
									}
									
									if (iconUrl.startsWith("file://") == false && iconUrl.startsWith("http://") == false && iconUrl.startsWith("https://") == false) {
										iconUrl = "file://" + iconUrl;
									}
									
									tpl.assign("LOGOURL", iconUrl);
									tpl.parse("main.section.show.logo");
								}
								
								tpl.assign("TITLE", show.name);
								tpl.parse("main.section.show.title");
								
								String subtext = dateParser.format(show.startDate.getTime()) + " - " + dateParser.format(show.endDate.getTime());
								tpl.assign("SUBTEXT", subtext);
								
								// Locked shows get a "locked" adornment, and their lock logo, from
								// the server's abbreviation/lockdatalogo path, is cached ahead of
								// time.
								if (show.locked) {
									tpl.assign("ADORNMENT", "locked");
									tpl.parse("main.section.show.subtext.adornment");
			
									String locklogo = SyncEngine.getServerUrl(getContext()) + "/" + show.abbreviation + "/lockdatalogo";
									ImageCaching.cacheURL(getContext(),  locklogo, null);
								}
								
								tpl.parse("main.section.show.subtext");
								
								// The openshow scheme here is what overrideUrl recognises to route
								// a tap back to openShow.
								tpl.assign("SHOWURL", "openshow://" + show.abbreviation);
								tpl.assign("SHOWDESC", (show.description != null ? show.description : ""));
								
								tpl.parse("main.section.show");
							}
							tpl.assign("GROUPTYPE", getClassFromGroup(currentGroup));
							tpl.assign("GROUPTITLE", currentGroup);
							tpl.parse("main.section");
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					try {
						// The version footer is added only when a version is known.
						String fmVersion = SyncEngine.getFMVersion(getContext());
						if (fmVersion != null) {
							tpl.assign("VERSION", "Follow Me v" + fmVersion);
							tpl.parse("main.version");
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						Rollbar.reportException(ex);
					}					
					
					try {
						// "main" is parsed last, after all nested blocks, and out() returns the
						// finished HTML.
						tpl.parse("main");
						showListHtml = tpl.out();
					} catch (Exception ex) {
						ex.printStackTrace();
						Rollbar.reportException(ex);
					}
					
					return showListHtml;
				}			
			
				@Override
				protected void onPostExecute(String showListHtml) {
					try {
						if (showListHtml != null) {
							// The asset base URL lets relative references in the template resolve
							// to the app's bundled assets.
							webview.loadDataWithBaseURL("file:///android_asset/", showListHtml, "text/html", "UTF-8", null);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						Rollbar.reportException(ex);
					} finally {
						// The flag is cleared even if loading throws, so later renders are not
						// blocked.
						refreshInProgress = false;
					}
				}
			}.execute();
		}
	}
	
	private void displayScreen() {
		// Each call starts a new fetch, with no guard against one that is already running.
		new ScreenFetchTask().execute();
	}	
	
	private class ScreenFetchTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String html = null;			
			try {
				
				// Column indexes used below: 0 rowid, 1 name, 2 title, 3 content.
				QueryResults screens = FMDatabase.getDatabase(getContext()).rawQuery("SELECT rowid, name, title, content FROM shellScreens WHERE name = ?", new String[] {screenName});
				// If no screen has this name, the result is null and onPostExecute changes
				// nothing.
				if (screens.moveToFirst() == false) {
					return null;
				}
				
				// Written on the background thread and read in onPostExecute to set the action bar
				// title.
				screenTitle = screens.getString(2);
				
				QueryResults resources = FMDatabase.getDatabase(getContext()).rawQuery("SELECT name, type, value FROM shellScreenResources WHERE screenId = ?", new String[] {screens.getString(0)});
				html = screens.getString(3);
				
				// Each resource replaces its "[[name]]" placeholder. For a "resource" row with an
				// http(s) value, the cached file's URL is used if one exists. Otherwise caching
				// starts and the remote URL is inserted for now.
				while (resources.moveToNext()) {
					String name = resources.getString(0);
					String value = resources.getString(2);
					
					if ("resource".equals(resources.getString(1)) && (value.startsWith("http://") || value.startsWith("https://"))) {
						String filename = SyncEngine.getResourceFileName(value);
						String path = SyncEngine.cachedFileURL(getContext(), filename);
						
						if (path != null) {
							if (path.contains("://")) {
								value = path;
							} else {
								value = "file://" + path;
							}
							
						} else {
							SyncEngine.cacheResource(getContext(), value);
						}					
					}
					
					// String.replace substitutes every occurrence of the placeholder, not just the
					// first.
					html = html.replace("[["+name+"]]", value);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
			
			return html;
		}
		
		@Override
		protected void onPostExecute(String html) {
			
			// A null result leaves both the WebView and the action bar title unchanged.
			if (html != null) {
				if (mParentController != null) {
					mParentController.updateActionBar(screenTitle);
				}
				
				try {
					webview.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
				} catch (Exception ex) {
					ex.printStackTrace();
					Rollbar.reportException(ex);
				}
			}
			
		}
	} // END ScreenFetchTask

	/**
	 * Turns a group title into the type name assigned to GROUPTYPE by comparing it against the
	 * localized titles. For example, the localized "Past Shows" gives "past"; an unmatched title
	 * gives "".
	 */
	private String getClassFromGroup(String group) {
		String groupType = "";
		if (group.equals(ShellUtils.localizeString(getContext(), "Featured Shows"))) {
			groupType = "featured";
		} else if (group.equals(ShellUtils.localizeString(getContext(), "Installed Shows"))) {
			groupType = "installed";
		} else if (group.equals(ShellUtils.localizeString(getContext(), "Current Shows"))) {
			groupType = "current";
		} else if (group.equals(ShellUtils.localizeString(getContext(), "Upcoming Shows"))) {
			groupType = "upcoming";
		} else if (group.equals(ShellUtils.localizeString(getContext(), "Past Shows"))) {
			groupType = "past";
		}
		return groupType;
	}
	
}
