/*
 * Shows one paper's abstract in a WebView and handles the actions the page offers.
 * InitializeAbstractTask reads the paper row in the background and fills a template with the
 * title, full-paper link, attributes, authors, body and sessions. It also builds the sidebar, then
 * loads the resulting HTML. Clicks in the page come back through shouldOverrideUrlLoading, which
 * toggles bookmark or visited state, opens the paper or queues its download. The DownloadsManager
 * listener and the "abstractUpdated" local broadcast keep the download button and bookmark star in
 * sync through JavaScript calls. When the "abstractBodyOnDemand" feature is on,
 * AbstractBodyDownload fetches the body from the server and patches it into the loaded page. The
 * fields abstractServerId, abstractURL, body and sidebar are set by the background task, so later
 * callbacks rely on it having run.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ShowDatabase;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.mivarix.paneslayout.PanesActivity;
import com.rollbar.android.Rollbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * The fragment is a DownloadsManager listener only between onStart and onStop, so downloadsChanged
 * reaches it only while it is started.
 */
public class AbstractDetailFragment extends FMTemplateFragment implements DownloadsManager.DownloadListener  {
    public static final String TAG = "AbstractDetailFragment";
    /**
     * Passed as the context argument to SyncEngine.localizeString and to
     * FMTemplateTheme.getTemplate, so every label on this page is looked up under the same caption
     * context.
     */
    public static final String CAPTION_CONTEXT = "Abstracts";

    /**
     * Assigned inside the try block of InitializeAbstractTask.doInBackground, so it stays null
     * until that task has run. Every toggle and JavaScript update below goes through it.
     */
    private TemplateSidebar sidebar;

    // string variables
    String bookmarkedString;
    /**
     * Each label names the action a tap will perform, not the current state: bookmarkedString is
     * "Remove from favorites" and is shown when the abstract is already bookmarked. visitedString
     * works the same way, as "Mark as unvisited".
     */
    String notBookmarkedString;
    String visitedString;
    String notVisitedString;

    private String name;
    /**
     * Holds the paper's fullPaper column. It is also the key in userDownloads.url, which the
     * download-state queries below match against.
     */
    private String abstractURL;
    private String body;
    private String abstractServerId;
	/**
	 * Starts from the "id" argument. It is replaced by the rowid of the paper whose serverId
	 * matches the "serverId" argument, when that argument is present and a row is found.
	 */
	long rowid;

	/**
	 * Set from the fullPaperIsDownload column (true when it equals 1). It decides whether the
	 * full-paper link goes through the abstractDownload scheme and whether downloadsChanged
	 * touches the page.
	 */
	private boolean allowFullPaperDownload = false;

	/**
	 * Given to the template as the body paragraph's PID so that Template.updateParagraph can later
	 * replace that paragraph's text in place.
	 */
	private String bodyId = "abstract_body";

    /**
     * Marks the fragment as a detail pane, not a left pane, and registers its tag for the base
     * class.
     */
    public AbstractDetailFragment() {
        super();
        this.fragmentTag = TAG;

        this.leftPaneFragment = false;
    }

    /**
     * Static entry point for other screens. It runs AbstractDownloadTask, which either opens an
     * existing local PDF, opens the remote URL in a PDF app, or asks whether to download.
     */
    public static void handleAbstractDownload(Activity activity, Fragment currentFragment, String url) {
        AbstractDownloadTask t = new AbstractDownloadTask(activity, currentFragment, url);
        t.execute();
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Abstract Detail");
	    // Registered before init so that bookmark changes made elsewhere are picked up. The
	    // matching unregister is in onDestroy, not onStop, so updates also arrive while the
	    // fragment is stopped.
	    LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("abstractUpdated"));
	    init();
    }

	/**
	 * Runs once the page has loaded. The JavaScript calls made by downloadsChanged only have a
	 * Template object to act on at this point, so the download button is synced here as well as on
	 * every download event.
	 */
	@Override
	public void onLoadFinished(WebView view, String url) {
		helpManager.trigger("ch_tmpl_abstract");
		downloadsChanged();
	}

	@Override
    public void onStart() {
        // Paired with removeListener in onStop; adding it twice without the removal would deliver
        // duplicate callbacks.
        DownloadsManager.addListener(this);
        super.onStart();
    }

	@Override
    public void onStop() {
        DownloadsManager.removeListener(this);
        super.onStop();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}
	
	/**
	 * Does nothing until the background task has set abstractURL and the paper allows downloads.
	 * The work is posted to the UI thread because WebView.loadUrl has to run there.
	 */
	@Override public void downloadsChanged() {
		if (abstractURL != null && allowFullPaperDownload) {
			activity.runOnUiThread(new Runnable() {
				@Override public void run() {
					// Converts the full-paper link into a download button before its state is set
					// below.
					webView.loadUrl("javascript:Template.setAsDownloadButton(\"" + abstractServerId + "\")");

					Cursor download = null;
					try {
						// The completed flag gives three states. A row with 1 means finished and
						// sends (false, true). A row with any other value means pending and sends
						// (true, false). No row means never requested and sends (false, false).
						download = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE url = ?", new String[] { abstractURL });
						if (download.moveToFirst()) {
							if (download.getInt(0) == 1) {
								/* download.completed is true */
								webView.loadUrl("javascript:Template.setButtonLoading(\"" + abstractServerId + "\", false, true)");
							} else {
								/* download.completed is false */
								webView.loadUrl("javascript:Template.setButtonLoading(\"" + abstractServerId + "\", true, false)");
							}
						} else {
							// No userDownloads row for this URL, so the button is shown as neither
							// loading nor done.
							webView.loadUrl("javascript:Template.setButtonLoading(\"" + abstractServerId + "\", false, false)");
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						// Errors are reported silently so that a failed query leaves the button as
						// it is instead of crashing the UI thread.
						FMApplication.handleSilentException(ex);
					} finally {
						if (download != null) {
							// Closed in finally so the cursor is released even when the query or a
							// WebView call throws.
							download.close();
						}
					}
				}
			});
		}
	}

	private void init () {
		// Starts the page build. onPreExecute shows the loading dialog and onPostExecute loads the
		// HTML once doInBackground returns.
		InitializeAbstractTask task = new InitializeAbstractTask();
		task.execute();
	}
	 
	/**
	 * Flips the stored bookmark, tells the panes activity which serverId changed and from which
	 * fragment, then re-reads the stored state to update the star with speech.
	 */
	public void toggleBookmark () {
		/* toggle bookmark */
		UserDatabase.toggleAbstractBookmark(activity, abstractServerId);

        // The "AbstractDetailFragment" source string is passed along with the serverId.
        FMPanesActivity.onAbstractBookmarkToggled(activity, abstractServerId, "AbstractDetailFragment");

		/* update sidebar button */
		toggleBookmarkStar(abstractServerId, true);
	}
	
	/**
	 * Re-reads the visited flag after toggling instead of inverting a local copy, so the button
	 * always reflects what the database holds.
	 */
	public void toggleVisited () {
		/* toggle visited */
		UserDatabase.toggleAbstractVisit(activity, abstractServerId);
		
		/* change button and set appropriate string */
		boolean visited = UserDatabase.isAbstractVisited(activity, abstractServerId);
		String buttonTitle = null;
		
		if (visited) {
            speakText("Abstract Visited");
			buttonTitle = visitedString;
		} else {
            speakText("Abstract Unvisited");
			buttonTitle = notVisitedString;
		}
		
		// The boolean is concatenated as the JavaScript literal true or false. The label is placed
		// inside double quotes.
		String uiScript = "Template.toggleSidebarItem(\"mark_visited\", " + visited + ", \"" + buttonTitle + "\")";
		sidebar.executeUiJavascript(activity, uiScript);
	}

	/**
	 * Handle new link clicks
	 */
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String urlString) {
		// Defaults to true, so every URL is consumed by this fragment unless it falls through to
		// the base class at the end.
		boolean override = true;
		
		/* potentially update bookmark status */
		if (urlString.startsWith(SyncEngine.urlscheme(activity) + "://toggleBookmark")) {
			// Matched by prefix, so query parameters added after the path do not stop the match.
			toggleBookmark();
		} else if (urlString.startsWith(SyncEngine.urlscheme(activity) + "://toggleVisit")) {
			toggleVisited();
		} else if (urlString.startsWith(SyncEngine.urlscheme(activity) + "://speaker?speaker=")) {
			/* speaker links are consumed without further action */
		} else {
            // When downloads are not allowed, the template links straight to abstractURL. An exact
            // match with that URL opens the in-app paper viewer, with the URL encoded into the
            // paper?url= parameter.
            if (abstractURL != null && urlString.equals(abstractURL)) {
                PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://paper?url=" + Uri.encode(urlString)), this);
            } else if (urlString.startsWith(SyncEngine.urlscheme(activity) + "://abstractDownload") && abstractURL != null) {
                Cursor download = null;
                try {
                    download = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE url = ?", new String[] { abstractURL });
                    if (download.moveToFirst()) {
                        if ((download.getInt(0)) == 1) {
                            // Opens the paper by its remote URL through the paper launcher, not by
                            // the local file path.
                            PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://paper?url=" + Uri.encode(abstractURL)), this);
                        } else {
                            webView.loadUrl("javascript:Template.setButtonLoading(\"" + abstractServerId + "\", true, false)");
                        }
                    } else {
                        // Finds the paper that owns this full-paper URL so its serverId, rowId and
                        // name can be recorded with the download. If no paper matches, no download
                        // is queued.
                        QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId, rowId, name FROM papers WHERE fullPaper = ?", new String[] { abstractURL });
                        if (c.moveToFirst()) {
                            final String paperServerId = c.getString(0), paperRowId = c.getString(1), paperName = c.getString(2);
                            // The listener only runs once a connection is confirmed, so offline
                            // taps queue nothing.
                            ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                @Override
                                public void onConnectionEstablished() {
                                    DownloadsManager.addDownload(activity, SyncEngine.localizeString(activity, "Abstracts", "Abstracts", "Abstracts"), paperServerId, null, paperRowId, paperName, abstractURL);
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
                } finally {
                    if (download != null) {
                        download.close();
                    }
                }
            } else {
                // Any other URL is left to the base class, and its result decides whether the
                // WebView loads it.
                override = super.shouldOverrideUrlLoading(view, urlString);
            }
        }

		return override;
	}
	
	public static boolean showBookmarkAbstractsButton(Context context) {
		// Bookmarking is shown unless the feature flag is explicitly turned off, because it
		// defaults to true.
		return SyncEngine.isFeatureEnabled(context, "showAbstractbookmarkButton", true);
	}

    /**
     * Reads the bookmark state from the database rather than taking it as a parameter. speakIt is
     * false when the broadcast receiver calls this, so only the user's own taps are announced.
     */
    protected void toggleBookmarkStar(String serverId, boolean speakIt) {
        /* update sidebar button */
        boolean starred = UserDatabase.isAbstractBookmarked(activity, serverId);
        String bookmarkString = null;

        if (starred) {
            if (speakIt)
                speakText("Abstract Bookmarked");
            bookmarkString = bookmarkedString;
        } else {
            if (speakIt)
                speakText("Abstract Unbookmarked");
            bookmarkString = notBookmarkedString;
        }
        sidebar.toggleItem("add_favorite", bookmarkString, starred);
    }

    /**
     * Static, so the task holds the activity and fragment only through the fields it is given.
     * doInBackground does the database lookups and onPostExecute decides on the UI thread what to
     * open.
     */
    private static class AbstractDownloadTask extends AsyncTask<Void, Void, Void> {
        public AbstractDownloadTask(Activity activity, Fragment currentFragment, String url) {
            this.activity = activity;
            this.currentFragment = currentFragment;
            this.url = url;
        }

        Activity activity;
        Fragment currentFragment;
        String url, path, paperServerId, paperRowid, paperName, id;
        /**
         * Stays 0 when there is no download row, so a missing row is never treated as completed.
         */
        int complete = 0;

        protected Void doInBackground(Void... empty) {
            // Only the first matching row is used if the URL was recorded more than once.
            Cursor download = UserDatabase.getDatabase(activity).rawQuery("SELECT localPath, completed, rowid, id FROM userDownloads WHERE url = ?", new String[] { url });
            if (download.moveToFirst()) {
                id = download.getString(3);
                path = download.getString(0);
                complete = download.getInt(1);
            }
            download.close();

            // Go look up the paper if we don't have an already downloaded paper.
            if (path == null) {
                // Runs only when no local path is known. It collects the paper details that a new
                // download would need.
                QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId, rowId, name FROM papers WHERE fullPaper = ?", new String[] { url });
                if (c.moveToFirst()) {
                    paperServerId = c.getString(0);
                    paperRowid = c.getString(1);
                    paperName = c.getString(2);
                }
            }
            return null;
        }

        protected void onPostExecute(Void empty) {
            // A known path whose completed flag is not 1 matches neither branch, so tapping during
            // an unfinished download does nothing.
            if (path != null) {
                if (complete == 1) { // Already downloaded, open the local file.
                    try {
                        UserDatabase.logAction(activity, "Opening Abstract", id);

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // Any exception while building or starting the chooser shows a dialog
                        // asking the user to install a PDF viewer.
                        File f = new File(path);
                        i.setDataAndType(Uri.fromFile(f) , "application/pdf");
                        activity.startActivity(Intent.createChooser(i, "Open PDF:"));
                    } catch (Exception e) {
                        AlertDialog.Builder d = new AlertDialog.Builder(activity);
                        d.setTitle(SyncEngine.localizeString(activity, "pdfApplicationNotFound", "Required Application Not Found"));
                        d.setMessage(SyncEngine.localizeString(activity, "installPdfViewer", "Please make sure you have installed an application to view files of this type."));
                        d.setNegativeButton(SyncEngine.localizeString(activity, "OK"), null);
                        d.create().show();
                    }
                }
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url) , "application/pdf");
                // Asks the package manager whether any activity can show a PDF at the remote URL.
                // If one can, the file is opened remotely and nothing is downloaded.
                List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities (i, 0 );

                if (list != null && list.size() > 0) { // An installed app can open the remote PDF.
                    UserDatabase.logAction(activity, "Opening Abstract", id);
                    activity.startActivity(Intent.createChooser(i, "Open PDF:"));
                } else { // No app can handle the URL, ask to download it.
                    AlertDialog.Builder newDialog = new AlertDialog.Builder(activity);
                    newDialog.setTitle(SyncEngine.localizeString(activity, "Abstract", "Abstract", CAPTION_CONTEXT));
                    newDialog.setMessage(SyncEngine.localizeString(activity, "What would you like to do with this abstract?", "What would you like to do with this abstract?", CAPTION_CONTEXT));
                    // The download is queued only after connectivity is confirmed. It then pushes
                    // a DownloadsFragment next to the calling fragment when the host is a
                    // PanesActivity. The paper fields can still be null if no paper matched the
                    // URL.
                    newDialog.setPositiveButton(SyncEngine.localizeString(activity, "Download", "Download", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int item) {
                            ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                @Override
                                public void onConnectionEstablished() {
                                    DownloadsManager.addDownload(activity, SyncEngine.localizeString(activity, "Abstracts", "Abstracts", "Abstracts"), paperServerId, null, paperRowid, paperName, url);
                                    if (currentFragment != null && activity != null && activity instanceof PanesActivity) {
                                        ((PanesActivity) activity).addFragment(currentFragment, new DownloadsFragment());
                                    }
                                }
                            });
                        }
                    });
                    newDialog.setNegativeButton(SyncEngine.localizeString(activity, "Cancel", "Cancel", CAPTION_CONTEXT), null);
                    newDialog.create().show();
                }
            }
        }
    }

	/*	Background task for building the abstract page	*/
	private class InitializeAbstractTask extends AsyncTask<Void, Void, String> {
		/**
		 * abs is kept as a field because the body-download callback reads it after doInBackground
		 * has moved on.
		 */
		Template tpl;
		QueryResults abs;
		
		@Override
        public void onPreExecute () {
			// Runs on the UI thread before doInBackground, so the dialog is up while the database
			// is read.
			showLoadingDialog();
        }

		@Override
        public void onPostExecute (String html) {
			// The fragment's view can be gone by the time the task finishes, so nothing is loaded
			// into a null WebView.
			if (webView != null) {
				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                // Exposes a GenericJavascriptInterface to the page's scripts under the name
                // "Android".
                webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
				// Tells the sidebar that the template is loaded, so it can act on the page.
				sidebar.setTemplateLoaded(activity);
			}
        }

		@Override
		protected String doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Abstract", "Abstract", CAPTION_CONTEXT));
			
			/* instantiate string */
			notBookmarkedString = SyncEngine.localizeString(activity, "Add to favorites", "Add to favorites", CAPTION_CONTEXT);
			// These labels are filled here, before the sidebar overrides and toggles below need
			// them.
			bookmarkedString = SyncEngine.localizeString(activity, "Remove from favorites", "Remove from favorites", CAPTION_CONTEXT);
			notVisitedString = SyncEngine.localizeString(activity, "Mark as visited", "Mark as visited", CAPTION_CONTEXT);
			visitedString = SyncEngine.localizeString(activity, "Mark as unvisited", "Mark as unvisited", CAPTION_CONTEXT);

			/* set up date formatter */
            SimpleDateFormat sdf = Utils.getDateTimeFormat(activity);
            // Session times below are formatted in the show's time zone, not the device's.
            sdf.setTimeZone(FMDatabase.getTimeZone(activity));

			/* get the paper data from the database */
			Bundle arguments = getArguments();
			// getArguments must contain "id". The serverId lookup only replaces this value when a
			// matching paper exists.
			rowid = arguments.getLong("id");

            if (arguments.containsKey("serverId")) {
                final QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM papers WHERE serverId = ?", new String[] { arguments.getString("serverId") });
                if (c.moveToFirst()) {
                    rowid = c.getLong(0);
                }
            }

            ShowDatabase db = FMDatabase.getDatabase(activity);

            // Later reads use these positions: 0 name, 1 body, 3 serverId, 5 fullPaper, 7 authors,
            // 8 fullPaperIsDownload, 9 number, 10 paperType, 11 bodyCRC32, 12 category, 13
            // subcategory. The embargo columns are read by name.
            abs = db.query("papers", new String [] { "name", "body", "datePublished", "serverId",
                                                     "truncated", "fullPaper", "rowid", "authors",
                                                     "fullPaperIsDownload", "number", "paperType",
                                                     "bodyCRC32", "category", "subcategory", "embargoDate",
                                                     "embargoType" }, "rowid=?", new String [] { Long.toString(rowid) }, null, null, null);
            // The reads below take the first row as given.
            abs.moveToFirst();

            abstractServerId = abs.getString(3);
            abstractURL = abs.getString(5);
            body = abs.getString(1);
            allowFullPaperDownload = abs.getInt(8) == 1;
            setTimedAction("Abstract Detail");
            // The timed action is tagged with the paper's serverId once that value is known.
            setTimedId(abstractServerId);

			/*  initialize a Template object using the serverId  */
			tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, abstractServerId);
			tpl.assign("DETAILTYPE", "abstract");

            try {
                // The sidebar buttons get their links from SERVERID and URLSCHEME, which is how
                // they come back as toggleBookmark and toggleVisit URLs.
                sidebar = new TemplateSidebar(activity, tpl, "abstract", webView);
                sidebar.setUrlVariable("SERVERID", abstractServerId);
                sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(activity));

                // When the feature is on, the favorite button starts in the state the database
                // holds. Otherwise it is hidden completely.
                if (showBookmarkAbstractsButton(activity)) {
                    if (UserDatabase.isAbstractBookmarked(activity, abstractServerId)) {
                        sidebar.addClassOverride("add_favorite", "toggled");
                        sidebar.addTitleOverride("add_favorite", bookmarkedString);
                    } else {
                        sidebar.addTitleOverride("add_favorite", notBookmarkedString);
                    }
                } else {
                    sidebar.setVisible("add_favorite", false);
                }

                /* is this abstract a poster and has the user visited it? */
                if (abs.getString(10) != null && abs.getString(10).equals("poster") && UserDatabase.isAbstractVisited(activity, abstractServerId)) { /* show the visited button as toggled */
                    sidebar.addClassOverride("mark_visited", "toggled");
                }
                // The sidebar's download item is always hidden; the full-paper link in the page
                // content is used instead.
                sidebar.setVisible("download", false);
                sidebar.parse(CAPTION_CONTEXT);
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

			/* title section */
			try {
				if (abs.getString(0) != null) {
					// Blocks are parsed from the innermost outward (title, then item, then
					// section), and every section below follows the same order.
					name = abs.getString(0);
					tpl.assign("TEXT", name);
					tpl.parse("main.content.section.item.title");
					tpl.parse("main.content.section.item");
					
					tpl.assign("SECTIONCLASS", "section-header");
                    tpl.assign("SECTIONHEADERCLASS", "header");
					tpl.parse("main.content.section");
                    // Reset so that later sections do not inherit the header class assigned for
                    // the title.
                    tpl.assign("SECTIONHEADERCLASS", "");
				}
			} catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
			}

			/* full paper link, unless the body is embargoed */      
			if (abstractURL != null && abstractURL.length() > 0 && !AbstractsListFragment.isAbstractBodyEmbargoed(new Date(abs.getLong(abs.getColumnIndex("embargoDate")) * 1000), abs.getString(abs.getColumnIndex("embargoType")))) {
				if (allowFullPaperDownload) {
					// shouldOverrideUrlLoading matches this link by its abstractDownload prefix.
					// The raw-URL form in the else branch is matched by equality with abstractURL.
					tpl.assign("ITEMURL", SyncEngine.urlscheme(activity) + "://abstractDownload?serverId=" + abstractServerId);					
				} else {
					tpl.assign("ITEMURL", abstractURL);
				}
				tpl.assign("LINEONE", SyncEngine.localizeString(activity, "Full Paper", "Full Paper", CAPTION_CONTEXT));
				tpl.assign("ITEMID", abstractServerId);
				
				tpl.parse("main.content.section.item.list.list_item.lineone");				
				tpl.parse("main.content.section.item.list.list_item");	
				
				tpl.parse("main.content.section.item.list");			
				tpl.parse("main.content.section.item");	
				
				tpl.assign("SECTIONCLASS", "section-resources");				
				tpl.parse("main.content.section");
			}

			/* check to see if we need to parse attributes */
			boolean parseAttributes = false;
            try {
                /* paper number */
                if (abs.getString(9) != null && abs.getString(9).trim().length() > 0) {
                    tpl.assign("NAME", SyncEngine.localizeString(activity, "Number", "Number", CAPTION_CONTEXT));
                    tpl.assign("VALUE", abs.getString(9));
                    // Each attribute is parsed into both the attributes block and the content
                    // table row.
                    tpl.parse("main.attributes.row");
                    tpl.parse("main.content.section.item.table.table_row");
                    parseAttributes = true;
                }

                /* category */
                if (abs.getString(12) != null && abs.getString(12).trim().length() > 0) {
                    tpl.assign("NAME", SyncEngine.localizeString(activity, "Category", "Category", CAPTION_CONTEXT));
                    tpl.assign("VALUE", abs.getString(12));
                    tpl.parse("main.attributes.row");
                    tpl.parse("main.content.section.item.table.table_row");

                    /* subcategory */
                    if (!abs.isNull(13) && abs.getString(13).trim().length() > 0) {
                        tpl.assign("NAME", SyncEngine.localizeString(activity, "Subcategory", "Subcategory", CAPTION_CONTEXT));
                        tpl.assign("VALUE", abs.getString(13));
                        tpl.parse("main.attributes.row");
                        tpl.parse("main.content.section.item.table.table_row");
                    }
                    parseAttributes = true;
                }

                /* now we parse everything */
                if (parseAttributes) {
                    tpl.parse("main.content.section.item.table");
                    tpl.parse("main.content.section.item");
                    tpl.parse("main.content.section");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

			/* parse authors */
			try {           	
	        	/* get the data for the Authors section */
	        	ShowDatabase papersDb = FMDatabase.getDatabase(activity);
	        	// DISTINCT removes duplicate author links, and ordering by paperAuthors.rowid
	        	// keeps the order the authors were stored in. The cursor starts before the first
	        	// row, so the moveToNext loop visits every author.
	        	QueryResults cursor = papersDb.rawQuery("SELECT DISTINCT speakers.name as name, speakers.serverId as _id, speakers.rowid as rowid, speakers.picture, speakers.company, speakers.title FROM speakers INNER JOIN paperAuthors ON paperAuthors.speakerId = speakers.rowid INNER JOIN papers ON paperAuthors.paperId = papers.rowid WHERE papers.rowid = ? ORDER BY paperAuthors.rowid", new String[] { Long.toString(rowid) });
	        	
	        	/* check to see if we have authors */
	        	if (cursor.getCount() > 0) {
		        	/* write section header */
		        	tpl.assign("TEXT", SyncEngine.localizeString(activity, "Authors", "Authors", CAPTION_CONTEXT));
		        	tpl.parse("main.content.section.item.heading");
		        	
		        	/* let's loop through there and add an item for each presenter */
		            while (cursor.moveToNext()) {
		            	// Each author has its own try block, so one failing row drops only that
		            	// author from the list.
		            	try {
		            		
		            		/* store some variables */
		            		String authorName = cursor.getString(0);
		            		String authorServerId = cursor.getString(1);
		            		String pictureUrl = cursor.getString(3);
		            		Uri thumbUri = null;
		            		
		            		/* get the attached thumbnail */
		            		if (pictureUrl != null) {
		                		// Uses the cached file when there is one. Otherwise it starts
		                		// caching and this render shows the author without a thumbnail.
		                		thumbUri = ImageCaching.localURLForURL(activity, pictureUrl, false);
		                		
		                		/*  if the image isn't cached yet, start caching it  */
		                		if (thumbUri == null) {
		                			ImageCaching.cacheURL(activity, pictureUrl, null);
		            			}
		                	}

			            	/* check to see if the image exists */
			                if (thumbUri != null) {
			                    tpl.assign("THUMBURL", thumbUri.toString());
			                    tpl.parse("main.content.section.item.list.list_item.thumbnail");
			                }
			              
			                /* parse the name */
		                   	tpl.assign("LINEONE", authorName);
		                   	tpl.parse("main.content.section.item.list.list_item.lineone");
		                   	
		                   	/* parse the title */
		                   	if (!cursor.isNull(5)) {
		                       	tpl.assign("LINETWO", cursor.getString(5));
		                       	tpl.parse("main.content.section.item.list.list_item.linetwo");
		                    }
		                   	
		                   	/* parse the company */
		                   	if (!cursor.isNull(4)) {
		                       	tpl.assign("LINETHREE", cursor.getString(4));
		                       	tpl.parse("main.content.section.item.list.list_item.linethree");
		                    }
			                
		                    /*  calculate the url  */
			                tpl.assign("ITEMURL", "speaker://" + authorServerId);
		                    
		                    /* add the item */
		                    tpl.parse("main.content.section.item.list.list_item");
		                            	        	
		            	} catch (Exception exception) {
		                	exception.printStackTrace();
		                    Rollbar.reportException(exception);
		            	}			            	
		            }
		            
		            /*  add it to the document */
		            tpl.parse("main.content.section.item.list");                    
		            
		            /* parse the section item */
		            tpl.parse("main.content.section.item");
		            
		            tpl.assign("SECTIONCLASS", "section-about");
		            tpl.parse("main.content.section");
	        	}
	        	
	        	/* if we have authors as text, let's parse those here */
	        	if (abs.getString(7) != null && abs.getString(7).trim().length() > 0) {
                    /*  write simple heading, nothing crazy  */
                    tpl.assign("TEXT", SyncEngine.localizeString(activity, "Authors (Text)", "Authors", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.heading");
                    
                    /*  parse the description  */
                    tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, abs.getString(7)));
                    tpl.parse("main.content.section.item.paragraph");
                    
                    /* parse the item */
                    tpl.parse("main.content.section.item");
                    
                    tpl.parse("main.content.section");
				}
			} catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
			}    

			/*  Parse the abstract body  */
            Date embargoDate = null;
	        try {
                embargoDate = new Date(abs.getLong(abs.getColumnIndex("embargoDate")) * 1000);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
			try {
                // The body section appears only when the body is not embargoed and either text
                // exists or on-demand loading is on. With on-demand on, an empty body still gets a
                // section holding a "Loading..." placeholder.
                if (!AbstractsListFragment.isAbstractBodyEmbargoed(embargoDate, abs.getString(abs.getColumnIndex("embargoType"))) && ((body != null && body.trim().length() > 0) || SyncEngine.isFeatureEnabled(activity, "abstractBodyOnDemand", false))) {
                    /*  write simple heading, nothing crazy  */
                    tpl.assign("TEXT", SyncEngine.localizeString(activity, "Body", "Body", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.heading");

                    // The heading is parsed as its own item before the paragraph item.
                    tpl.parse("main.content.section.item");

                    if (SyncEngine.isFeatureEnabled(activity, "abstractBodyOnDemand", false)) {
                        if (body != null && body.trim().length() > 0) {
                            // body is replaced with its HTML form here, so later fallbacks that
                            // reuse body insert already converted text.
                            body = Utils.convertPlainTextToHtml(activity, body, 2);
                        }

                        tpl.assign("PID", bodyId);
                        if (body != null && body != null && body.trim().length() > 0) {
                            tpl.assign("TEXT", body);
                        } else {
                            tpl.assign("TEXT", SyncEngine.localizeString(activity, "Loading...", "Loading...", CAPTION_CONTEXT));
                        }
                        tpl.parse("main.content.section.item.paragraph");

                        /*  parse the abstract body  */
                        tpl.parse("main.content.section.item");

                        // Once connected, the download task gets the serverId, the raw body column
                        // and the stored CRC32. When the local body is empty it gets "0" instead
                        // of the CRC32.
                        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
                            @Override
                            public void onConnectionEstablished() {
                                AbstractBodyDownload abd = new AbstractBodyDownload(activity);
                                ArrayList<String> params = new ArrayList<String>(3);
                                params.add(abstractServerId);
                                params.add(abs.getString(1));
                                if (body != null && body.length() > 0) {
                                    params.add(abs.getString(11));
                                } else {
                                    params.add("0");
                                }

                                // If execute throws, the action is logged and the locally
                                // converted body is written into the paragraph, replacing the
                                // placeholder.
                                try {
                                    abd.execute(params);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    UserDatabase.logAction(activity, "Error downloading abstract body", abstractServerId);

                                    if (body != null && body.trim().length() > 0) { // fallback to whatever we already had
                                        sidebar.executeUiJavascript(activity, "Template.updateParagraph(\"" + bodyId + "\"," + sidebar.escapeParameter(body) + ")");
                                    }
                                }
                            }
                        });
                    } else {
                        // With on-demand off, body is known to be non-empty here. (?s) lets the
                        // dot cross newlines. "a<b>c" has a tag and is used as is, while "a < b"
                        // has no closing > and is converted from plain text.
                        if (body.matches("(?s).*\\<[^>]+>.*")) {
                            tpl.assign("TEXT", body);
                        } else {
                            tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, body, 2));
                        }
                        tpl.parse("main.content.section.item.paragraph");

                        /*  parse the abstract body  */
                        tpl.parse("main.content.section.item");
                    }

                    tpl.assign("SECTIONCLASS", "section-about");
                    tpl.parse("main.content.section");
                    // Reset so that the next section does not inherit "section-about".
                    tpl.assign("SECTIONCLASS", "");
                }
			} catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
			}

            // Sessions that this abstract appears in
            try {
                /* find the separate entries this item appears in */
                ShowDatabase papersDb = FMDatabase.getDatabase(activity);
                // Joins sessions to their schedule entries and to this paper through
                // sessionPapers, giving one row per scheduled occurrence.
                QueryResults schedules = papersDb.rawQuery("SELECT title, schedules.serverId, schedules.date FROM sessions INNER JOIN schedules ON schedules.sessionId = sessions.rowId INNER JOIN sessionPapers ON sessionPapers.sessionServerId = sessions.serverId WHERE paperServerId = ?", new String[] { abstractServerId });

                /* parse it */
                boolean parseEvents = false;

                /* check the number of schedule entries */
                if (schedules.getCount() > 0) {
                    // When no schedule row exists, the whole Sessions section, heading included,
                    // is skipped.
                    parseEvents = true;
                }
                /* parse the schedules */
                if (parseEvents) {
                    /*  write simple heading, nothing crazy  */
                    tpl.assign("TEXT", SyncEngine.localizeString(activity, "Sessions", "Sessions", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.heading");

                    /*  parse the individual schedules  */
                    while (schedules.moveToNext()) {
                        /*  create the schedule objects and parse them  */
                        tpl.assign("LINEONE", schedules.getString(0));
                        tpl.parse("main.content.section.item.list.list_item.lineone");

                        Date date = new Date();
                        // The stored date is in seconds, so it is multiplied by 1000 before
                        // formatting with the time-zone-adjusted sdf.
                        date.setTime(schedules.getLong(2) * 1000);
                        tpl.assign("LINETWO", sdf.format(date));
                        tpl.parse("main.content.section.item.list.list_item.linetwo");

                        // Each entry links to the schedule entry's serverId through the app's
                        // event URL.
                        tpl.assign("ITEMURL", SyncEngine.urlscheme(activity) + "://event?event=" + schedules.getString(1));
                        tpl.parse("main.content.section.item.list.list_item");
                    }

                    /* parse the events list */
                    tpl.parse("main.content.section.item.list");

                    /* parse the section item */
                    tpl.parse("main.content.section.item");

                    /* parse the section */
                    tpl.assign("SECTIONCLASS", "section-about");
                    tpl.assign("SECTIONHEADERCLASS", "");
                    tpl.parse("main.content.section");
                    tpl.assign("SECTIONCLASS", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            try {
                // Closes the content block so that finishParsingTemplate can render the whole page
                // into one HTML string.
                tpl.parse("main.content");
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

			/*  parse the template  */
			String html = finishParsingTemplate(tpl);

			/*  return the rendered html  */
			return html;
		}
		
	}
	
	/**
	 * Refreshes the star, without speech, when another screen changes the bookmark of the abstract
	 * shown here. Broadcasts for other abstracts or without an abstractId are ignored.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
		    Bundle extras = intent.getExtras();
		    
		    // Only the "abstractUpdated" action it was registered for is handled.
		    if (intent.getAction().equals("abstractUpdated")) {
		        if (extras != null && extras.getString("abstractId") != null) {
		        	if (abstractServerId.equals(extras.getString("abstractId"))) {
		        		toggleBookmarkStar(abstractServerId, false);
		        	}
		        }
		    }
		  }
		};

    /*  Background task for downloading abstract body  */
    private class AbstractBodyDownload extends AsyncTask<ArrayList<String>, Void, String> {
        /**
         * Used only for the database update in doInBackground. The fragment's activity is used
         * everywhere else.
         */
        Context ctx;

        public AbstractBodyDownload (Context ctx) {
            super();
            this.ctx = ctx;
        }

        @Override
        protected void onPostExecute (String downloadedBody) {
            // A downloaded body is converted to HTML. An empty result falls back to the current
            // body field, which is already HTML. If both are empty the paragraph is set to "",
            // replacing "Loading...".
            String updateBody = "";
            if (downloadedBody != null && downloadedBody.length() > 0) {
                updateBody = Utils.convertPlainTextToHtml(activity, downloadedBody, 2);
            } else if (body != null && body.length() > 0) { // fallback to whatever we already had
                updateBody = body;
            }

            // escapeParameter supplies the whole JavaScript argument for the body text.
            sidebar.executeUiJavascript(activity, "Template.updateParagraph(\"" + bodyId + "\"," + sidebar.escapeParameter(updateBody) + ")");
        }

        @Override
        protected String doInBackground (ArrayList<String>... args) {
            String serverId = args[0].get(0);
            String originalBody = args[0].get(1);
            String bodyCRC32 = args[0].get(2);

            // Builds the request as serverUrl/abbreviation/abstract_body_on_demand with id and
            // body_crc32. Only the CRC value is URL-encoded.
            String url = SyncEngine.getServerUrl(activity) + "/" + SyncEngine.abbreviation(activity) + "/abstract_body_on_demand?id=" + serverId + "&body_crc32=" + Uri.encode(bodyCRC32);

            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                // Waits up to 30 seconds to connect and 60 seconds to read.
                c.setConnectTimeout(30000);
                c.setReadTimeout(60000);
                c.setRequestMethod("GET");
                c.addRequestProperty("Content-Type", "application/json");
                c.setDoInput(true);
                c.connect();
                BufferedReader br = null;
                StringBuilder b = new StringBuilder();
                br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                String oneLine;
                // Reads the whole response line by line and re-adds the newlines before parsing it
                // as JSON.
                while ((oneLine = br.readLine()) != null)
                    b.append(oneLine).append('\n');

                JSONObject obj = new JSONObject(b.toString());
                // On "no match" the server's body and checksum replace the stored ones, so the
                // next open sends the new checksum. On "match" the local body is returned. Any
                // other status, or any exception, returns "", which triggers the fallback in
                // onPostExecute.
                if (obj.getString("status").equals("no match")) {
                    String newBodyCRC32 = obj.getString("new_body_crc32");
                    originalBody = obj.getString("body");

                    // The body is written by serverId, the same key that was sent in the request.
                    FMDatabase.getDatabase(ctx).execSQL("UPDATE papers SET bodyCRC32 = ?, body = ? WHERE serverId = ?", new String[] { newBodyCRC32, originalBody, serverId });
                    return originalBody;
                } else if (obj.getString("status").equals("match")) {
                    return originalBody;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }
    }
}
