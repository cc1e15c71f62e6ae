/*
 * Renders one exhibitor's detail page. InitializeExhibitorTask reads the exhibitor's booths,
 * attributes, contacts, categories, events, videos, handouts and products from the show database
 * on a background thread. It fills a Template and a sidebar, then loads the finished HTML into the
 * WebView. Links on the page come back through overrideUrl, which turns custom schemes and hosts
 * into bookmark and visited toggles, map and routing screens, notes, surveys, schedule entries and
 * meeting requests. Fields set during that task, such as exhibitorServerId, boothArrayList,
 * products, phone and sidebar, are read later by the link handlers and UI refresh methods, while
 * download and broadcast callbacks re-sync button states through page JavaScript.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.MeetingBlock;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ShowDatabase;
import com.talnora.android.followme.Template.DetailInterface;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail fragment that listens for download changes, supplies per-exhibitor translations and
 * intercepts page URLs; almost all of its state is filled by InitializeExhibitorTask before any
 * handler uses it.
 */
public class ExhibitorDetailFragment extends FMTemplateFragment
implements DownloadsManager.DownloadListener, TranslationInterface, FMTemplateFragment.URLListener {
	
	/**
	 * Localization context for the caption lookups in this class, and also the context name passed
	 * to FMTemplateTheme when choosing the template.
	 */
	public static final String CAPTION_CONTEXT = "Exhibitors";
	/**
	 * Local broadcast action whose "id" extra names the handout whose notes changed; the receiver
	 * turns it into a notes adornment on the existing page.
	 */
	public static final String HANDOUT_NOTES_UPDATED = "exhibitorHandoutNotesUpdated";
	/**
	 * Exhibitor row id as a string, taken from the "id" argument; show-database queries filter on
	 * it, while user-data calls such as bookmarks use exhibitorServerId.
	 */
	String exhibitorId;
	public static final String TAG = "ExhibitorDetailFragment";
	SimpleDateFormat dateTimeFormat;
	private DetailInterface detailInterface;
	ArrayList<Booth> boothArrayList;
	private TemplateSidebar sidebar;
	String language;
	/**
	 * Server id read from the exhibitors row; the key for bookmarks, visited state, downloads,
	 * staff lookups and meeting data.
	 */
	String exhibitorServerId;
	/**
	 * URL prefix checked in overrideUrl; the host part of such a URL is taken as the product
	 * server id.
	 */
	private static final String BOOKMARK_PRODUCT = "bookmarkproduct";
	/**
	 * Products sorted with bookmarked ones first; updateProductBookmarks iterates the same list
	 * after the page loads.
	 */
	List<ExhibitorProduct> products;
	/**
	 * Translated phone number with spaces removed; overrideUrl intercepts only a tel: URL whose
	 * number equals this exact value.
	 */
	private String phone;
	/**
	 * Server ids of the first booth in place-name then number order, used as the routing
	 * destination for directions.
	 */
	String largestBoothServerId;
	String largestBoothPlaceServerId;
	/**
	 * Row ids of exhibitor handouts that have user notes; checked against each handout's rowid
	 * while rendering.
	 */
	List<Long> handoutsWithNotes;
	/**
	 * Filled by hasValidMeetingAvailability with the server id of every staff row scanned, and
	 * read by isDeviceLinkedToExhibitor, so the second depends on the first having run.
	 */
	private ArrayList<String> staffAttendeeIds = new ArrayList<String>();
	String exhibitorName = "";
	private String exhibitorSurveyId = "";
	
	public ExhibitorDetailFragment() {
		super();
		fragmentTag = TAG;
		leftPaneFragment = false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Exhibitor Detail");
		setUseActiveFragmentMenuOnly(true);

		// The same receiver is registered for both actions; the single unregisterReceiver call in
		// onDestroy removes both registrations.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(HANDOUT_NOTES_UPDATED));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("exhibitorUpdated"));

		// Page building starts here, once the activity is attached, because the task reads through
		// activity and getArguments.
		init();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	   		@Override
	   		public void onReceive(Context context, Intent intent) {
	   			// A notes update only adds an adornment to the already loaded page; an exhibitor
	   			// update re-reads bookmark and visited state from the user database.
	   			if (intent.getAction().equals(HANDOUT_NOTES_UPDATED)) {
	   				Bundle extras = intent.getExtras();
	   				String itemId = extras.getString("id");
	   				detailInterface.addHandoutNotesAdornment(itemId);
	   			} else if (intent.getAction().equals("exhibitorUpdated")) {
	   				updateBookmarkUI();
	   				updateVisitedUI();
	   			}
	   		}
	};
	
	@Override
	public void onLoadFinished(final WebView view, final String url) {
		helpManager.trigger("ch_tmpl_exhibitor");
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment; handleHandouts posts its
	 * page updates through it.
	 */
	Handler handler = new Handler();
	
	private void init() {		
		(new InitializeExhibitorTask()).execute();
	}
	
	@Override
	public void downloadsChanged() {
		// Any change in downloads re-queries every handout and video of this exhibitor and resets
		// their page buttons.
		handleHandouts();
	}
	
	@Override
	public String getTranslation(String key, String fallback) {
		// Looks up a translated exhibitor field for the current language, passing the given text
		// as fallback; keyed by the row id, not the server id.
		return Utils.getExhibitorTranslation(activity, key, fallback, language, exhibitorId);
	}

	private boolean areRoutesDefined() {
		return FMDatabase.queryHasResults(activity, "SELECT rowId FROM routePoints LIMIT 1", null);
	}

	private static String htmlEncode(String text) {
		// Null passes through unchanged, so optional columns can be encoded without a separate
		// null check.
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	private boolean isLinkifyRequired(String input) {
		String[] ignoreTags = {"<p", "<div", "<a", "<span"};
		for (String tag : ignoreTags) {
			if (input.contains(tag)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds at most two theme blocks to tpl and returns the same object. The exhibitor block needs
	 * a theme_settings attribute that parses to a non-empty JSON object and a theme_block
	 * attribute whose JSON has a content key; the show block follows the same rule with
	 * themeSettings and themeBlock from the show record's features.
	 */
	private Template parseTheme(Template tpl) {
		ShowDatabase db = FMDatabase.getDatabase(activity);
		JSONObject customThemeSettings = null;

		QueryResults themeSettings = db.rawQuery("SELECT value FROM exhibitorAttributes WHERE exhibitorId = ? " +
				"AND value IS NOT NULL AND name = 'theme_settings'", new String[] { exhibitorId });

		if (themeSettings.moveToFirst()) {
			try {
				customThemeSettings = new JSONObject(themeSettings.getString(0));
			} catch (JSONException je) {
				je.printStackTrace();
			}

			if (customThemeSettings != null && customThemeSettings.length() > 0) {
				String customThemeblock = null;
				QueryResults themeBlockCursor = db.rawQuery("SELECT value FROM exhibitorAttributes " +
						"WHERE exhibitorId = ? AND value IS NOT NULL AND name = 'theme_block'", new String[]{exhibitorId});
				if (themeBlockCursor.moveToFirst()) {
					customThemeblock = themeBlockCursor.getString(0);
				}
				if (customThemeblock != null && customThemeblock.length() > 0) {
					try {
						JSONObject themeBlock = new JSONObject(customThemeblock);
						if (themeBlock.has("content")) {
							tpl.assign("THEMEBLOCK", themeBlock.getString("content"));
							tpl.parse("main.themeblock");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		JSONObject showThemeSettings = null;
		try {
			JSONObject showFeatures = SyncEngine.getShowRecord(activity).getJSONObject("features");
			if (showFeatures.has("themeSettings")) {
				showThemeSettings = showFeatures.getJSONObject("themeSettings");
			}
			if (showFeatures.has("themeBlock")) {
				// Show theme content is used only when the show also defines non-empty
				// themeSettings.
				if (showThemeSettings != null && showThemeSettings.length() > 0) {
					JSONObject showThemeData = showFeatures.getJSONObject("themeBlock");
					if (showThemeData.has("content")) {
						tpl.assign("SHOWTHEMEBLOCK", showThemeData.getString("content"));
						tpl.parse("main.showthemeblock");
					}
				}
			}
		} catch (JSONException je) {
			je.printStackTrace();
		}
		return tpl;
	}

	/**
	 * Builds the page HTML off the main thread and then, in onPostExecute, loads and wires it;
	 * doInBackground also sets most fields that the link handlers and refresh methods read later.
	 */
	private class InitializeExhibitorTask extends AsyncTask<Void, Void, String> {
		
		@Override
		public void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		public void onPostExecute(final String html) {
			// If the WebView is gone by the time the HTML is ready, the result is dropped and
			// nothing is wired up.
			if (webView != null) {
				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
				// Exposes the bridge to page scripts under the name Android.
				webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
				sidebar.setTemplateLoaded(activity);
				detailInterface.setTemplateLoaded(activity);
				rebuildActionBarMenuItems();
				// The state updates below call page functions such as Template.setButtonStarred,
				// so they run one second after loading starts rather than against an empty
				// document.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						updateProductBookmarks();
						updateBookmarkUI();
						updateVisitedUI();
						handleHandouts();
					}
				}, 1000);
			}
		}
		
		@Override
		protected String doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", CAPTION_CONTEXT));
			// Registers this fragment so link clicks in the page reach overrideUrl.
			setURLListener(ExhibitorDetailFragment.this);
			dateTimeFormat = Utils.getDateTimeFormat(activity);
			// Event times rendered below are formatted in the show's time zone, not the device's.
			dateTimeFormat.setTimeZone(FMDatabase.getTimeZone(activity));
			detailInterface = new DetailInterface(activity, webView);
			
			Bundle extras = getArguments();			
			// The arguments must carry "id", the exhibitor row id; Bundle.getLong yields 0 when
			// the key is absent.
			exhibitorId = Long.toString(extras.getLong("id"));
			ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
			language = SyncEngine.getLanguage(activity);

			ShowDatabase db = FMDatabase.getDatabase(activity);
			handoutsWithNotes = UserDatabase.getHandoutIdsWithNotes(activity, "exhibitor");
			// Column indexes used below: 0 name, 1 description, 2 website, 3 phone, 4 logoURL, 5
			// email, 6 serverId, 7 contactName, 8 contactTitle, 9 fax, 10 rowId, 11
			// meetingsApproved, 12 hideNameIfLogo, 13 address, 14 city, 15 state, 16 zip, 17
			// country.
			QueryResults exhibitor = db.query("exhibitors", new String[] {"name", "description", "website", "phone", "logoURL", "email", "serverId", "contactName", "contactTitle", "fax", "rowId", "meetingsApproved", "hideNameIfLogo", "address", "city", "state", "zip", "country"},
					"rowid=?", new String[] {exhibitorId}, null, null, null);
			// The result of moveToFirst is not checked, so the id passed in the arguments is
			// expected to name an existing exhibitor row; every later read on exhibitor uses this
			// row.
			exhibitor.moveToFirst();
			exhibitorServerId = exhibitor.getString(6);
			exhibitorName = exhibitor.getString(0);
			System.out.println("Found Exhibitor with serverId " + exhibitor.getString(6));

            // An exhibitor-level survey id takes precedence over the show-level one, both for
            // showing the rate button and when the rateExhibitor link opens a survey.
            QueryResults surveyAttribs = db.rawQuery("SELECT value FROM exhibitorAttributes WHERE exhibitorId = ? AND name = ? AND value IS NOT NULL", new String[] {exhibitorId, "survey_id"});
            if (surveyAttribs.moveToFirst()) {
                exhibitorSurveyId = surveyAttribs.getString(0);
            } else {
				exhibitorSurveyId = "";
			}

			QueryResults events = db.rawQuery("SELECT schedules.serverId, sessions.title, schedules.date, sessions.rowId, schedules.rowId " +
					"FROM schedules INNER JOIN sessions ON sessions.rowId = schedules.sessionId " +
					"WHERE schedules.exhibitorServerId = ? ORDER BY schedules.date", new String[] { exhibitor.getString(6) });
			// holdUntil and removeAfter are compared with the current time in seconds: a handout
			// appears once its hold has passed and before its removal time, and a null in either
			// column means no limit.
			QueryResults exhibitorHandouts = db.rawQuery("SELECT exhibitorHandouts.permalink as permalink, exhibitorHandouts.name as name, exhibitors.serverId as exId, exhibitorHandouts.serverId as id, exhibitorHandouts.type, exhibitorHandouts.rowid as rowid " +
					"FROM exhibitorHandouts " +
					"INNER JOIN exhibitors ON exhibitorHandouts.exhibitorId = exhibitors.rowid " +
					"WHERE exhibitorHandouts.exhibitorId = ? AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?) ORDER BY exhibitorHandouts.sortText, exhibitorHandouts.name COLLATE NOCASE", new String[] {exhibitorId, Long.toString(new Date().getTime() / 1000), Long.toString(new Date().getTime() / 1000)});
			// Booths in place-name then booth-number order; each Booth keeps its number, place
			// server id and booth server id.
			QueryResults exhibitorBooths = db.rawQuery("SELECT booths.number, places.name, places.serverId, booths.serverId " +
					"FROM boothExhibitors " +
					"INNER JOIN booths ON boothExhibitors.boothId = booths.rowid " +
					"INNER JOIN places ON places.rowid = booths.placeId " +
					"WHERE boothExhibitors.exhibitorId=? ORDER BY places.name, booths.number COLLATE NOCASE", new String[] {exhibitorId});
			boothArrayList = new ArrayList<Booth>();

			while (exhibitorBooths.moveToNext()) {
				Booth booth = new Booth();
				booth.number = exhibitorBooths.getString(0);
				booth.placeServerId = exhibitorBooths.getString(2);
				booth.serverId = exhibitorBooths.getString(3);
				boothArrayList.add(booth);

				// Position 0 is the first booth in that order; its ids become the routing
				// destination used by the exhibitorSearch link.
				if (exhibitorBooths.getPosition() == 0) {
					largestBoothServerId = exhibitorBooths.getString(3);
					largestBoothPlaceServerId = exhibitorBooths.getString(2);
				}
			}
			// Only mp4 videos are listed; handleHandouts applies the same filter when refreshing
			// video buttons.
			QueryResults exhibitorVideos = db.rawQuery("SELECT permalink, name, duration, thumbnail, serverId, size FROM exhibitorVideos " +
					"WHERE format = 'mp4' AND exhibitorId = ? ORDER BY name COLLATE NOCASE", new String[] {exhibitorId});
			// The attribute whose name equals the localized "Booth" caption is left out here and
			// rendered instead in the booths list.
			QueryResults exhibitorAttribs = db.rawQuery("SELECT name, value FROM exhibitorAttributes " +
					"WHERE exhibitorId = ? AND visible = 1 AND value IS NOT NULL " +
					"AND name IS NOT NULL AND name is not ?", new String[] { exhibitorId, SyncEngine.localizeString(activity, "Booth", "Booth", CAPTION_CONTEXT) });
			// Products arrive in sortText then upper-cased name order but are sorted again below.
			QueryResults exhibitorProducts = db.rawQuery("SELECT serverId, name, description, image_url, rowId FROM products WHERE exhibitorId = ? ORDER BY sortText, upper(name)", new String[] {exhibitorId});
			products = new ArrayList<ExhibitorProduct>();
			while (exhibitorProducts.moveToNext()) {
				ExhibitorProduct product = new ExhibitorProduct();
				product.displayText = exhibitorProducts.getString(1);
				// HTML is stripped from product descriptions before they are used as list text.
				product.description = Utils.stripHtml(exhibitorProducts.getString(2));
				product.imageUrl = exhibitorProducts.getString(3);
				product.serverId = exhibitorProducts.getString(0);
				product.rowid = exhibitorProducts.getString(4);
				// The bookmark flag has to be set before sorting, because compareTo places
				// bookmarked products first.
				product.bookmarked = UserDatabase.isProductBookmarked(activity, product.serverId);
				products.add(product);
			}
			 
			Collections.sort(products);

			// Template for the Exhibitors context, with the exhibitor server id passed along.
			Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, exhibitorServerId);
			tpl.assign("DETAILTYPE", "exhibitor");

			exhibitorServerId = exhibitor.getString(6);

			QueryResults exhibitorCategories = db.rawQuery("SELECT c.name, ec.rowId, c.rowId, c.serverId FROM exhibitorCategories ec, categories c "
					+ "WHERE ec.exhibitorId = ? AND ec.categoryId = c.rowId AND c.hide = 0 "
					+ "ORDER BY c.sortText, c.name", new String[]{exhibitor.getString(10)});


			setTimedId(exhibitorServerId);

			// Errors while setting up the sidebar are reported and swallowed; the rest of the page
			// is still built with whatever sidebar state was reached.
			try {
				sidebar = new TemplateSidebar(activity, tpl, "exhibitor", webView);
				sidebar.setUrlVariable("SERVERID", exhibitorServerId);
				sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(activity));

				// A bookmarked exhibitor starts with the toggled title and class, so the button
				// shows the right state before the delayed update runs.
				if (UserDatabase.isExhibitorBookmarked(activity, exhibitorServerId)) {
					sidebar.addTitleOverride("add_favorite", sidebar.getButtonTitle("add_favorite", true, CAPTION_CONTEXT));
					sidebar.addClassOverride("add_favorite", "toggled");
				}

				if (UserDatabase.isExhibitorVisited(activity, exhibitorServerId)) {
					sidebar.addClassOverride("mark_visited", "toggled");
				}

				// The visited button shows unless the show enables hideVisitedButton; the notes
				// button shows unless exhibitorNotes is turned off, with a default of on.
				sidebar.setVisible("mark_visited", !SyncEngine.isFeatureEnabled(activity, "hideVisitedButton", false));
				sidebar.setVisible("edit_notes", SyncEngine.isFeatureEnabled(activity, "exhibitorNotes", true));

				// Directions need a destination booth; an exhibitor without any booth row gets no
				// directions button.
				if (largestBoothServerId != null) {
					sidebar.setUrlOverride("get_directions", "{URLSCHEME}://exhibitorSearch?startBooth={BOOTHID}");
				} else {
					sidebar.setVisible("get_directions", false);
				}

				if (boothArrayList.size() == 1) {
					Booth booth = boothArrayList.get(0);
					sidebar.setUrlVariable("BOOTHID", booth.serverId);
					sidebar.setUrlVariable("PLACEID", booth.placeServerId);
					sidebar.setUrlOverride("see_booth", "booth://{PLACEID}:{BOOTHID}");
				} else if (boothArrayList.size() > 1) {
					sidebar.setUrlOverride("see_booth", "selectbooth://");
				} else {
					sidebar.setVisible("see_booth", false);
				}

				String showSurveyId = SyncEngine.getExhibitorSurveyId(activity);
				// The rate button is hidden only when both the exhibitor's and the show's survey
				// ids are null or empty.
				if ((exhibitorSurveyId == null || exhibitorSurveyId.isEmpty()) && (showSurveyId == null || showSurveyId.isEmpty())) {
					sidebar.setVisible("rate_exhibitor", false);
				}

				// Meeting requests need meetingsApproved equal to 1, at least one staff member
				// with slots, and a device not linked to this exhibitor. The && order matters:
				// hasValidMeetingAvailability fills staffAttendeeIds, which
				// isDeviceLinkedToExhibitor then reads.
				boolean canRequestMeetings = false;
				int meetingsApproved = exhibitor.getInt(11);
				if (meetingsApproved == 1) {
					if (hasValidMeetingAvailability() && !isDeviceLinkedToExhibitor()) {
						canRequestMeetings = true;
					}
				}

				if (!canRequestMeetings) {
					sidebar.setVisible("request_meeting", false);
				}
				sidebar.parse(CAPTION_CONTEXT);
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
			
			boolean exhibitorHasLogo = false;
			
			try {
				// The logo comes from the local cache when present; otherwise the remote URL is
				// used and caching starts so later visits can use a local copy.
				if (!exhibitor.isNull(4)) {
					Uri logoUrl = ImageCaching.localURLForURL(activity, exhibitor.getString(4), false);
					if (logoUrl != null) {
						tpl.assign("LOGOURL", logoUrl.toString());
					} else {
						tpl.assign("LOGOURL", exhibitor.getString(4));
						ImageCaching.cacheURL(activity, exhibitor.getString(4), null);
					}
					tpl.parse("main.header.logo");
					exhibitorHasLogo = true;
				}
				// Column 12 is hideNameIfLogo: when it is 1 the name heading appears only if no
				// logo was added; for any other value the name always appears.
				if (exhibitor.getInt(12) == 1) {
					if (!exhibitorHasLogo) {
						tpl.assign("NAME", htmlEncode(getTranslation("name", exhibitor.getString(0))));
						tpl.parse("main.header.heading");
					}
				} else {
					tpl.assign("NAME", htmlEncode(getTranslation("name", exhibitor.getString(0))));
					tpl.parse("main.header.heading");
				}
				tpl.parse("main.header");
				
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
			
			boolean hasAbout = false;
			boolean hasBooths = false;
			
			try {
				// Each non-empty visible attribute becomes a table row. http and https values
				// become links, mailto values become links whose text drops the 7-character
				// "mailto:" prefix (mailto:x shows as x), and anything else is HTML-encoded text.
				if (exhibitorAttribs.getCount() > 0) {
					while (exhibitorAttribs.moveToNext()) {
						String attribValue = exhibitorAttribs.getString(1);
						if (attribValue != null && !attribValue.isEmpty()) {
							tpl.assign("NAME", htmlEncode(SyncEngine.localizeString(activity, exhibitorAttribs.getString(0), exhibitorAttribs.getString(0), CAPTION_CONTEXT)));
							if (attribValue.toLowerCase().startsWith("http://") || attribValue.toLowerCase().startsWith("https://")) {
								tpl.assign("VALUE","<a href=\"" + htmlEncode(attribValue) + "\">" + htmlEncode(attribValue) + "</a>");
							} else {
								if (attribValue.toLowerCase().startsWith("mailto:")) {
									tpl.assign("VALUE", "<a href=\"" + htmlEncode(attribValue) + "\">" + htmlEncode(attribValue.substring(7)) + "</a>");
								} else {
									tpl.assign("VALUE", htmlEncode(attribValue));
								}
							}
							tpl.parse("main.content.section.item.table.table_row");
							hasAbout = true;
						}
					}
					// Table and item blocks are parsed only after at least one row was added, so
					// an exhibitor whose attributes are all empty gets no table.
					if (hasAbout) {
						tpl.parse("main.content.section.item.table");
						tpl.parse("main.content.section.item");
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
			
			try {
				// Each linked booth opens the map at its place and booth, with the exhibitor
				// server id added to the query.
				for (Booth booth : boothArrayList) {
					tpl.assign("URL", SyncEngine.urlscheme(activity) + "://map?map=" + booth.placeServerId + "&booth=" + booth.serverId + "&exhibitor=" + exhibitorServerId);
					tpl.assign("TEXT", htmlEncode(booth.number));
					tpl.parse("main.content.section.item.booths.boothlink");
					hasBooths = true;
				}

				// Booths stored as exhibitor attributes are shown as plain text
				QueryResults exhibitorAttriBooths = db.rawQuery("SELECT value FROM exhibitorAttributes WHERE name = ? AND exhibitorId = ?",
						new String[]{SyncEngine.localizeString(activity, "Booth", "Booth", CAPTION_CONTEXT), exhibitorId});
				while (exhibitorAttriBooths.moveToNext()) {
					String value = exhibitorAttriBooths.getString(exhibitorAttriBooths.getColumnIndex("value"));
					tpl.assign("TEXT", htmlEncode(value));
					tpl.parse("main.content.section.item.booths.boothtext");
					hasBooths = true;
				}
				
				// Booth output alone is enough to emit the About section, even when there are no
				// attributes and no description.
				if(hasBooths){
					hasAbout = true;
					tpl.parse("main.content.section.item.booths");
					tpl.parse("main.content.section.item");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
			
			try {
				// A blank or whitespace-only description adds nothing; otherwise it gets its own
				// heading and is converted to HTML with email addresses and phone numbers linked.
				if (exhibitor.getString(1) != null && exhibitor.getString(1).trim().length() > 0) {
					tpl.assign("TEXT", SyncEngine.localizeString(activity, "About", "About", CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
					String description = getTranslation("description", exhibitor.getString(1));
					tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, description, Linkify.EMAIL_ADDRESSES|Linkify.PHONE_NUMBERS));
					tpl.parse("main.content.section.item.paragraph");
					tpl.parse("main.content.section.item");
					hasAbout = true;
				}
				
				// SECTIONCLASS is assigned just before the section block is parsed, so the section
				// wrapper takes that class.
				if (hasAbout) {
					tpl.assign("SECTIONCLASS", "section-about");
					tpl.parse("main.content.section");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}			
			
			// Each contact line is included only when its column is non-blank; hasContacts decides
			// whether the Contact heading and section are emitted at all.
			try {
				boolean hasContacts = false;
				if (!exhibitor.isNull(7) && exhibitor.getString(7).trim().length() > 0) {
					hasContacts = true;
					tpl.assign("CONTACTNAME", htmlEncode(getTranslation("person_name", exhibitor.getString(7))));
					tpl.parse("main.content.section.item.contact.contact_name");
				}
				if (!exhibitor.isNull(8) && exhibitor.getString(8).trim().length() > 0) {
					hasContacts = true;
					tpl.assign("CONTACTTITLE", htmlEncode(getTranslation("person_title", exhibitor.getString(8))));
					tpl.parse("main.content.section.item.contact.contact_title");
				}
				if (exhibitor.getString(5) != null && exhibitor.getString(5).trim().length() > 0) {
					hasContacts = true;
					String email = getTranslation("email", exhibitor.getString(5));
					tpl.assign("CONTACTEMAIL", htmlEncode(email));
					tpl.parse("main.content.section.item.contact.contact_email");
				}
				if (exhibitor.getString(2) != null && exhibitor.getString(2).trim().length() > 0) {
					hasContacts = true;
					String website = getTranslation("website", exhibitor.getString(2)).replaceAll("http://", "");
					if (website.startsWith("http")) {
						tpl.assign("CONTACTWEBSITEURL", htmlEncode(website));
					} else {
						tpl.assign("CONTACTWEBSITEURL", htmlEncode("http://" + website));
					}
					tpl.assign("CONTACTWEBSITE", htmlEncode(website));
					tpl.parse("main.content.section.item.contact.contact_website");
				}

				// The address is built as street, then a newline only if city, state or zip is
				// present, then city, ", state", " zip", and finally country on its own line.
				// Example: A, C, S, Z, N give "A\nC, S Z\nN"; the map search link uses the same
				// text.
				if (!exhibitor.isNull(13) && exhibitor.getString(13).trim().length()>0 ) {
					hasContacts = true;
					StringBuilder address = new StringBuilder(getTranslation("address",exhibitor.getString(13)));
					if (
							(!exhibitor.isNull(14) && !exhibitor.getString(14).trim().isEmpty()) ||
									(!exhibitor.isNull(15) && !exhibitor.getString(15).trim().isEmpty()) ||
									(!exhibitor.isNull(16) && !exhibitor.getString(16).trim().isEmpty())
							) {
						address.append("\n");
					}

					if (!exhibitor.isNull(14) && exhibitor.getString(14).trim().length()>0) {
						address.append(exhibitor.getString(14));
					}

					if (!exhibitor.isNull(15) && exhibitor.getString(15).trim().length()>0) {
						address.append(", "+exhibitor.getString(15));
					}

					if (!exhibitor.isNull(16) && exhibitor.getString(16).trim().length()>0) {
						address.append(" "+exhibitor.getString(16));
					}
					if (!exhibitor.isNull(17) && exhibitor.getString(17).trim().length()>0) {
						address.append("\n"+exhibitor.getString(17));
					}

					tpl.assign("CONTACTADDRESS", htmlEncode(address.toString()));
					tpl.assign("CONTACTADDRESSURL", htmlEncode("http://maps.google.com/maps/?q=" + address.toString()));
					tpl.parse("main.content.section.item.contact.contact_address");
				}

				if (exhibitor.getString(3) != null && exhibitor.getString(3).trim().length() > 0) {
					hasContacts = true;
					phone = getTranslation("phone", exhibitor.getString(3));
					// Spaces are removed so the stored value matches the tel: link that
					// overrideUrl intercepts.
					phone = phone.replaceAll(" ", "");
					tpl.assign("CONTACTPHONE", htmlEncode(SyncEngine.localizeString(activity, phone, phone, CAPTION_CONTEXT)));
					tpl.parse("main.content.section.item.contact.contact_phone");
				}
				if (!exhibitor.isNull(9) && exhibitor.getString(9).trim().length() > 0) {
					hasContacts = true;
					String fax = getTranslation("fax", exhibitor.getString(9));
					tpl.assign("CONTACTFAX", htmlEncode(SyncEngine.localizeString(activity, fax, fax, CAPTION_CONTEXT)));
					tpl.parse("main.content.section.item.contact.contact_fax");
				}
				if (hasContacts) {
					tpl.assign("TEXT", SyncEngine.localizeString(activity, "Contact", "Contact", CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
					tpl.parse("main.content.section.item.contact");
					tpl.parse("main.content.section.item");

					tpl.assign("SECTIONCLASS", "section-contact");
					tpl.parse("main.content.section");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}

			if (exhibitorCategories.getCount() > 0) {
				try {
					tpl.assign("TEXT", SyncEngine.localizeString(activity, "Categories", "Categories", CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
					while (exhibitorCategories.moveToNext()) {
						tpl.assign("ITEMURL", "exhibitorcategory://" + exhibitorCategories.getString(2));
						tpl.assign("LINEONE", htmlEncode(getCategoryById(exhibitorCategories.getString(3))));
						tpl.parse("main.content.section.item.list.list_item.lineone");
						tpl.parse("main.content.section.item.list.list_item");
					}
					tpl.parse("main.content.section.item.list");
					tpl.parse("main.content.section.item");
					tpl.assign("SECTIONCLASS", "section-categories");
					tpl.parse("main.content.section");
				} catch (Exception ex) {
					ex.printStackTrace();
					Rollbar.reportException(ex);
				}
			}
			
			if (events.getCount() > 0) {
				try {
					tpl.assign("TEXT", SyncEngine.localizeString(activity, "Exhibitor Events", "Exhibitor Events", CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
					while (events.moveToNext()) {
						// Schedule dates are stored in seconds and are converted to milliseconds
						// for Date.
						Date date = new Date(events.getLong(2) * 1000L);
						tpl.assign("ITEMURL", "event://" + Long.toString(events.getLong(4)));
						tpl.assign("LINEONE", "<div>" + htmlEncode(events.getString(1)) + "</div><div>" + dateTimeFormat.format(date) + "</div>");
						tpl.parse("main.content.section.item.list.list_item.lineone");
						tpl.parse("main.content.section.item.list.list_item");
					}
					tpl.parse("main.content.section.item.list");
					tpl.parse("main.content.section.item");
					tpl.assign("SECTIONCLASS", "section-events");
					tpl.parse("main.content.section");
				} catch (Exception ex) {
					ex.printStackTrace();
					Rollbar.reportException(ex);
				}
			}
			
			// The Resources section is emitted when any videos, handouts or products exist; each
			// group present gets an accordion button titled with its count, such as "Videos (3)".
			if (exhibitorHandouts.getCount() > 0 || exhibitorVideos.getCount() > 0 || products.size() > 0) {
				tpl.assign("TEXT", SyncEngine.localizeString(activity, "Resources", "Resources", CAPTION_CONTEXT));
				tpl.parse("main.content.section.item.heading");
				tpl.parse("main.content.section.item");
				tpl.assign("SECTIONID", "resources");
				
				if (exhibitorVideos.getCount() > 0) {
					try {
						tpl.assign("ACCRDBTNTITLE", SyncEngine.localizeString(activity, "Videos", "Videos", CAPTION_CONTEXT) + " (" + exhibitorVideos.getCount() + ")");
						tpl.parse("main.content.section.item.list_accordion_button");
						tpl.assign("LISTCLASS", "btn_list-accordion");
						tpl.assign("IID", "videos");
						while (exhibitorVideos.moveToNext()) {
							tpl.assign("THUMBURL", exhibitorVideos.getString(3));
							tpl.parse("main.content.section.item.list.list_item.thumbnail");
							tpl.assign("ITEMID", exhibitorVideos.getString(4));
							tpl.assign("LINEONE", htmlEncode(exhibitorVideos.getString(1)));
							tpl.parse("main.content.section.item.list.list_item.lineone");
							tpl.assign("BTNCLASS", "download");
							String url = SyncEngine.urlscheme(activity) + "://video?type=exhibitor&url=" + exhibitorVideos.getString(0) + "&videoId=&exhibitorId=" + exhibitorServerId;
							tpl.assign("ITEMURL", url);
							tpl.parse("main.content.section.item.list.list_item");
						}
						tpl.parse("main.content.section.item.list");
						tpl.parse("main.content.section.item");
					} catch (Exception ex) {
						ex.printStackTrace();
						Rollbar.reportException(ex);
					}
					// IID is cleared after each group so the next group's blocks do not inherit
					// the previous group's id.
					tpl.assign("IID", "");
				}
				
				if (exhibitorHandouts.getCount() > 0) {
					try {
						tpl.assign("IID", "handouts");
						tpl.assign("ACCRDBTNTITLE", SyncEngine.localizeString(activity, "Handouts", "Handouts", CAPTION_CONTEXT) + " (" + exhibitorHandouts.getCount() + ")");
						tpl.parse("main.content.section.item.list_accordion_button");
						tpl.assign("LISTCLASS", "btn_list-accordion");
						while (exhibitorHandouts.moveToNext()) {
							tpl.assign("IID", "handouts");
							String handoutId = exhibitorHandouts.getString(3);
							// A handout counts as downloaded only when a userDownloads row for
							// this exhibitor and handout has completed equal to 1; no row, or any
							// other value, shows the download button.
							boolean downloadComplete = false;
							Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ?", new String[] { exhibitorServerId, handoutId });
							if (c.moveToFirst()) {
								if (c.getInt(0) == 1) {
									downloadComplete = true;
								} else {
									downloadComplete = false;
								}
							}
							c.close();
							if (downloadComplete) {
								tpl.assign("BTNCLASS", "disclosed");
							} else {
								tpl.assign("BTNCLASS", "download");
							}
							tpl.assign("ITEMID", exhibitorHandouts.getString(3));
							tpl.assign("LINEONE", htmlEncode(exhibitorHandouts.getString(1)));
							tpl.parse("main.content.section.item.list.list_item.lineone");
							String url = SyncEngine.urlscheme(activity) + "://handout?type=exhibitor&url=" + exhibitorHandouts.getString(0) + "&exhibitorId=" + exhibitorServerId + "&handoutId=";
							// getLong is boxed to Long here, matching the element type of
							// handoutsWithNotes, so contains compares row ids by value.
							if (handoutsWithNotes.contains(exhibitorHandouts.getLong(5))) {
								tpl.parse("main.content.section.item.list.list_item.adornments.notes");
								tpl.parse("main.content.section.item.list.list_item.adornments");
							}
							tpl.assign("ITEMURL", url);
							tpl.parse("main.content.section.item.list.list_item");
						}
						tpl.parse("main.content.section.item.list");
						tpl.parse("main.content.section.item");
					} catch (Exception ex) {
						ex.printStackTrace();
						Rollbar.reportException(ex);
					}
					tpl.assign("IID", "");
				}

				if (products.size() > 0) {
					try {
						tpl.assign("ACCRDBTNTITLE", SyncEngine.localizeString(activity, "Products", "Products", CAPTION_CONTEXT) + " (" + products.size() + ")");
						tpl.parse("main.content.section.item.list_accordion_button");
						tpl.assign("LISTCLASS", "btn_list-accordion");
						tpl.assign("IID", "products");
						for (ExhibitorProduct p : products) {
							// Every product row gets a visible star linked to
							// productBookmarkToggle, which overrideUrl routes to
							// handleProductBookmarkToggle.
							tpl.assign("FAVVISIBLE", "visible");
							tpl.assign("OBJECTFAVURL", SyncEngine.urlscheme(activity) + "://productBookmarkToggle?product=" + p.serverId);
							tpl.assign("ITEMID", p.serverId);
							tpl.assign("BTNCLASS", "");
							if (p.imageUrl != null && p.imageUrl.length() > 0) {
								// For an uncached image, THUMBURL is set inside the connectivity
								// callback: to the remote URL, with caching started, when online
								// and not showing, otherwise to an empty string.
								Uri cachedUrl = ImageCaching.localURLForURL(activity, p.imageUrl, false);
								if (cachedUrl == null) {
									final String productUrl = p.imageUrl;
									ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
										@Override
										public void onConnectionDetermined(boolean online, boolean showing) {
											if (online && !showing) {
												ImageCaching.cacheURL(activity, productUrl, null);
												tpl.assign("THUMBURL", productUrl);
											} else {
												tpl.assign("THUMBURL", "");
											}
										}
									});
								} else {
									tpl.assign("THUMBURL", cachedUrl.toString());
								}
								tpl.parse("main.content.section.item.list.list_item.thumbnail");
							}
							tpl.assign("LINEONE", htmlEncode(Utils.getProductTranslation(activity, "name", p.displayText, language, p.rowid)));
							tpl.assign("LINETWO", p.description);
							tpl.parse("main.content.section.item.list.list_item.lineone");
							String description = Utils.getProductTranslation(activity, "description", p.description, language, p.rowid);
							try {
								if (description != null) {
									// Descriptions of at least 110 characters are cut at the last
									// space among characters 100 to 109 and get "..." appended; a
									// space at index 105 gives 100 + 5 = 105 kept characters, and
									// with no space there the cut falls at 99. Shorter text makes
									// substring throw, and the catch leaves the description whole.
									int truncatePos = description.substring(100, 110).lastIndexOf(" ") + 100;
									description = description.substring(0, truncatePos) + "...";
								} else {
									description = "";
								}
							} catch (StringIndexOutOfBoundsException ex) {
								ex.printStackTrace();
							}
							tpl.assign("LINETTWO", description);
							tpl.parse("main.content.section.item.list.list_item.linetwo");
							tpl.assign("ITEMURL", SyncEngine.urlscheme(activity) + "://product?product=" + p.serverId);
							tpl.parse("main.content.section.item.list.list_item");
						}
						tpl.parse("main.content.section.item.list");
						tpl.parse("main.content.section.item");
						tpl.assign("IID", "");
					} catch (Exception ex) {
						ex.printStackTrace();
						Rollbar.reportException(ex);
					}
				}
				// Section class and id are reset afterwards so later template output does not pick
				// them up.
				tpl.assign("SECTIONCLASS", "section-resources");
				tpl.parse("main.content.section");
				tpl.assign("SECTIONCLASS", "");
				tpl.assign("SECTIONID", "");
			}
			
			// parseTheme adds any theme blocks, then finishParsingTemplate produces the HTML
			// string that onPostExecute loads.
			tpl.parse("main.content");	
			return finishParsingTemplate(parseTheme(tpl));
		}
		
	}

	/**
	 * Re-syncs every handout and video button in the loaded page on the handler's thread.
	 * setButtonLoading receives (false, true) for a completed download, (true, false) when a
	 * download row exists but is not completed, and (false, false) when there is no row.
	 */
	private void handleHandouts() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				QueryResults exhibitorHandouts = FMDatabase.getDatabase(activity).rawQuery("SELECT exhibitorHandouts.serverId as id " +
						"FROM exhibitorHandouts " +
						"INNER JOIN exhibitors ON exhibitorHandouts.exhibitorId = exhibitors.rowid " +
						"WHERE exhibitorHandouts.exhibitorId = ?  ORDER BY exhibitorHandouts.sortText, exhibitorHandouts.name COLLATE NOCASE", new String[] { exhibitorId });
				while (exhibitorHandouts.moveToNext()) {
					String handoutId = exhibitorHandouts.getString(0);
					Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ?", new String[] { exhibitorServerId, handoutId });
					if (c.moveToFirst()) {
						if (c.getInt(0) == 1) {
							detailInterface.executeUiJavascript(activity, "Template.setButtonLoading(\"" + handoutId + "\", false, true)");
						} else {
							detailInterface.executeUiJavascript(activity, "Template.setButtonLoading(\"" + handoutId + "\", true, false)");
						}
					} else {
						detailInterface.executeUiJavascript(activity, "Template.setButtonLoading(\"" + handoutId + "\", false, false)");
					}
					c.close();
				}

				// Videos are matched to downloads by their permalink URL, while handouts are
				// matched by owning exhibitor and handout id.
				QueryResults exhibitorVideos = FMDatabase.getDatabase(activity).rawQuery("SELECT exhibitorVideos.serverId as id, permalink FROM exhibitorVideos " +
						"WHERE format = 'mp4' AND exhibitorId = ? ORDER BY name COLLATE NOCASE", new String[] { exhibitorId });
				while (exhibitorVideos.moveToNext()) {
					String videoServerId = exhibitorVideos.getString(0);
					Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE url = ?", new String[] { exhibitorVideos.getString(1) });
					if (c.moveToFirst()) {
						if (c.getInt(0) == 1) {
							detailInterface.executeUiJavascript(activity, "Template.setButtonLoading(\"" + videoServerId + "\", false, true)");
						} else {
							detailInterface.executeUiJavascript(activity, "Template.setButtonLoading(\"" + videoServerId + "\", true, false)");
						}
					} else {
						detailInterface.executeUiJavascript(activity, "Template.setButtonLoading(\"" + videoServerId + "\", false, false)");
					}
					c.close();
				}
			}
		});
	}
	
	@Override
	public void onStart() {
		// The download listener is active only between onStart and onStop, so download changes
		// refresh the page only while the fragment is started.
		DownloadsManager.addListener(this);
		super.onStart();
	}
	
	@Override
	public void onStop() {
		DownloadsManager.removeListener(this);
		super.onStop();
	}
	
	/**
	 * Flips the stored bookmark, updates the sidebar, then calls the activity-level exhibitor
	 * update hook.
	 */
	private void toggleBookmark() {
		UserDatabase.toggleExhibitorBookmark(activity, exhibitorServerId);
		updateBookmarkUI();
		FMPanesActivity.onExhibitorUpdatedUpdated(activity);
	}
	
	/**
	 * Reads the stored state, announces it through speakText and sets the sidebar button; it uses
	 * sidebar, so it must run after InitializeExhibitorTask has created it.
	 */
	public void updateBookmarkUI() {
		boolean isBookmarked = UserDatabase.isExhibitorBookmarked(activity, exhibitorServerId);
		if (isBookmarked) {
			speakText("Exhibitor Bookmarked");
		} else {
			speakText("Exhibitor Unbookmarked");
		}
		sidebar.toggleButton("add_favorite", isBookmarked, CAPTION_CONTEXT);
	}
	
	private void toggleVisited() {
		UserDatabase.toggleExhibitorVisited(activity, exhibitorServerId);
		updateVisitedUI();
		FMPanesActivity.onExhibitorUpdatedUpdated(activity);
	}
	
	/**
	 * Same pattern as updateBookmarkUI for the visited flag and the mark_visited button, and it
	 * has the same dependency on sidebar.
	 */
	public void updateVisitedUI() {
		boolean isVisited = UserDatabase.isExhibitorVisited(activity, exhibitorServerId);
		if (isVisited) {
			speakText("Exhibitor Visited");
		} else {
			speakText("Exhibitor UnVisited");
		}
		sidebar.toggleButton("mark_visited", isVisited, CAPTION_CONTEXT);
	}
	
	/**
	 * Sort order for products: bookmarked products come first, and within the same flag
	 * HumanComparer orders them by display text.
	 */
	private class ExhibitorProduct implements Comparable {
		
		boolean bookmarked;

		String displayText;
		String description;
		String imageUrl;
		String serverId;
		String rowid;
		String exhibitorId;
		
		@Override
		public int compareTo(Object compareTo) {
			ExhibitorProduct other = (ExhibitorProduct) compareTo;
			if (bookmarked == other.bookmarked) {
				return HumanComparer.compareStringTo(displayText, other.displayText);
			} else if (other.bookmarked == bookmarked) {
				return 0;
			} else {
				// Reached when the flags differ: returns -1 when this product is bookmarked and 1
				// when the other one is.
				return other.bookmarked ? 1 : -1;
			}
		}
	}
	
	@Override
	public boolean overrideUrl(WebView view, String url) {
		Uri uri = Uri.parse(url);
		HashMap<String, String> parameters = Utils.getUriParameters(activity, uri);
		boolean intercepted = false;		
		
		if (url.startsWith("booth://")) {
			String[] parts = url.substring("booth://".length()).split(":");
			// Show this booth on the map
			if (activity != null && activity instanceof FragmentLauncher) {
				Fragment fragment = PlacesListFragment.handleMapFragmentAction(activity, parts[0], parts[1], false);
				((PanesActivity) activity).addFragment(this, fragment);
			}
			UserDatabase.logAction(activity, "Locate Exhibitor on Map", exhibitorServerId);
			intercepted = true;
			
		} else if (url.startsWith("selectbooth://")) {
			// The dialog items are booth numbers in boothArrayList order, so the clicked index
			// selects the matching Booth.
			final String[] booths = new String[boothArrayList.size()];
			int index = 0;
			for (Booth booth : boothArrayList) {
				booths[index++] = booth.number;
			}

			final ExhibitorDetailFragment ctx = this;
			final WebView webview = view;
			AlertDialog.Builder b = new AlertDialog.Builder(activity);
			TextView titleTextView = new TextView(activity);
			titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
			int titlePadding = Utils.dpToPx(activity, 5);
			titleTextView.setPadding(titlePadding, titlePadding, titlePadding, titlePadding);
			titleTextView.setText(SyncEngine.localizeString(activity, "This exhibitor is located in multiple booths. Which booth would you like to see located on the map?"));
			b.setCustomTitle(titleTextView);
			b.setItems(booths, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Booth selectedBooth = boothArrayList.get(which);
					String url = "booth://" + selectedBooth.placeServerId + ":" + selectedBooth.serverId;
					ctx.overrideUrl(webview, url);
				}
			});
			b.show();
			intercepted = true;

		} else if (url.startsWith(SyncEngine.urlscheme(activity) + "://toggleBookmark")) {
			toggleBookmark();
			intercepted = true;

		} else if (uri.getHost() != null && uri.getHost().equals("productBookmarkToggle")) {
			handleProductBookmarkToggle(parameters);
			intercepted = true;

		} else if (url.startsWith("event://")) {
			// Only the part before any colon is parsed; a non-numeric id makes Long.parseLong
			// throw NumberFormatException.
			String[] parts = url.substring("event://".length()).split(":");
			System.out.println("Passing eventId of " + parts[0]);
			long eventId = Long.parseLong(parts[0]);
			Fragment fragment = new EventDetailFragment();
			Bundle args = new Bundle();
			args.putLong("id", eventId);
			fragment.setArguments(args);
			if (activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity)activity).addFragment(this, fragment);
			}
			intercepted = true;
			
		} else if (uri != null && uri.getHost() != null &&  uri.getHost().equals("rateExhibitor")) {
			try {
				Fragment f = new SurveyFragment();
				Bundle args = new Bundle();
				// The show's exhibitor_survey_id is the default; a non-empty exhibitor-level id
				// replaces it.
				String surveyId = SyncEngine.getShowRecord(activity).optString("exhibitor_survey_id", "");
                if (exhibitorSurveyId != null && !exhibitorSurveyId.isEmpty()) {
                    surveyId = exhibitorSurveyId;
                }
				ArrayList<String> surveys = new ArrayList<String>();
				surveys.add(surveyId);
				args.putStringArrayList("surveys", surveys);
				args.putString("otherId", exhibitorServerId);
				f.setArguments(args);
				if (activity != null && activity instanceof FragmentLauncher) {
					((PanesActivity)activity).addFragment(this, f);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
			intercepted = true;
		} else if (uri != null && uri.getHost() != null &&  uri.getHost().equals("addToSchedule")) {
			UserDatabase.logAction(activity, "Exhibitor Added to Schedule", exhibitorServerId);
			Fragment fragment = new EditEventFragment();
			Bundle args = new Bundle();
			// EditEventFragment receives the exhibitor row id, not the server id.
			args.putLong("exhibitor", Long.parseLong(exhibitorId));
			args.putBoolean("editable", true);
			args.putBoolean("inSidebar", false);
			args.putBoolean("fromExhibitorDetail", true);
			fragment.setArguments(args);
			if (activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity)activity).addFragment(fragment);
			}
			intercepted = true;
			
		} else if (url.startsWith("ift11://")) {
			toggleVisited();
			intercepted = true;

		} else if (url.startsWith(SyncEngine.urlscheme(activity) + "://toggleVisit")) {
			toggleVisited();
			intercepted = true;
			
		} else if (url.startsWith(SyncEngine.urlscheme(activity) + "://notes")) {
			// Notes open either through the Utils integration when it applies to this exhibitor,
			// or in NotesFragment, linked by server id and translated name.
			if (Utils.useEvernote(activity, exhibitorServerId)) {
				Utils.openEvernote(activity, this, "exhibitor", exhibitorServerId, getTranslation("name", exhibitorName), null, null, null);
			} else {
				Fragment fragment = new NotesFragment();
				Bundle args = new Bundle();
				args.putString("linkedId", exhibitorServerId);
				args.putString("linkedName", getTranslation("name", exhibitorName));
				args.putString("type", "exhibitor");
				args.putLong("exhibitorId", Long.parseLong(exhibitorId));
				fragment.setArguments(args);
				if (activity != null && activity instanceof FragmentLauncher) {
					((PanesActivity)activity).addFragment(this, fragment);
				}
			}
			intercepted = true;
				
		} else if (url.startsWith(SyncEngine.urlscheme(activity) + "://requestMeeting")) {
			final Context ctx = activity;
			// The checks run only after connectivity is confirmed. An incomplete profile shows a
			// prompt with a My Profile button; a complete one shows the sharing dialog until
			// sharing has been accepted, after which OpenExhibitorSchedule runs directly.
			ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
				
				@Override
				public void onConnectionEstablished() {
					boolean isProfileFilled = MyProfileFragment.profileFilledOut(ctx);
					if (isProfileFilled) {
						boolean isProfileSharingAccepted = activity.getSharedPreferences("FM_Profile", Context.MODE_PRIVATE).getBoolean("acceptedProfileSharing", false);
						if (isProfileSharingAccepted) {
							(new OpenExhibitorSchedule()).execute();
						} else {
							displayProfileSharingDialog();
						}
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
						builder.setMessage(SyncEngine.localizeString(ExhibitorDetailFragment.this.activity, "You must complete your profile before you can request a meeting", "You must complete your profile before you can request a meeting", CAPTION_CONTEXT))
							.setCancelable(false).setTitle(SyncEngine.localizeString(ctx, "Your Profile", "Your Profile", CAPTION_CONTEXT))
							.setNegativeButton(SyncEngine.localizeString(ctx, "Not Now", "Not Now", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
							   // Not Now does nothing beyond closing the dialog.
							   public void onClick(DialogInterface dialog, int id) {
							   }
							}).setPositiveButton(SyncEngine.localizeString(ExhibitorDetailFragment.this.activity, "My Profile", "My Profile", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int id) {
								   if (activity != null && activity instanceof FragmentLauncher) {
										((PanesActivity)activity).addFragment(ExhibitorDetailFragment.this, new MyProfileFragment());
								   }
							   }
							});
							AlertDialog alert = builder.create();
							alert.show();
					}
				}
			});
			intercepted = true;
				
		} else if (url.startsWith(SyncEngine.urlscheme(activity) + "://exhibitorSearch")) {
			// With a current location, the map route runs from the booth at that location to
			// largestBoothServerId on the location's place; without one, ExhibitorSearchFragment
			// opens in routing mode with the same destination.
			MapLocation location = MapsLocationProvider.getInstance(activity).getCurrentLocation();
			if (location != null) {
				Booth startBooth = Booth.loadBoothFromLocation(location);
				Booth endBooth = Booth.getBoothMatching(activity, "WHERE serverId = ?", new String[] { largestBoothServerId });
				HashMap<String, Booth> booths = new HashMap<String, Booth>();
				booths.put("startBooth", startBooth);
				booths.put("endBooth", endBooth);
				Fragment f = new AcceleratedMapWrapperFragment();
				Bundle args = new Bundle();
				args.putLong("id", location.place.id);
				args.putSerializable("booths", booths);
				f.setArguments(args);
				if (activity != null && activity instanceof FragmentLauncher) {
					((PanesActivity)activity).addFragment(this, f);
				}
			
			} else {
				Fragment f = new ExhibitorSearchFragment();
				Bundle args = new Bundle();
				args.putBoolean("routing", true);
				args.putBoolean("routingFromExhibitorDetail", true);
				args.putString("destinationBooth", largestBoothServerId);
				f.setArguments(args);
				if (activity != null && activity instanceof FragmentLauncher) {
					((PanesActivity)activity).addFragment(this, f);
				}
			}
			intercepted = true;
			
		} else if (uri != null && uri.getHost() != null && uri.getScheme().equals("exhibitorcategory")) {
			Fragment f = new ExhibitorsListFragment();
			Bundle args = new Bundle();
			args.putLong("categoryId", Long.parseLong(uri.getHost()));
			f.setArguments(args);
			if (activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity)activity).addFragment(this, f);
			}
			intercepted = true;
			
		} else if (url.startsWith(BOOKMARK_PRODUCT)) {
			// The host is the product server id; after the toggle, the page element with that id
			// gains or loses the bookmarked class.
			Uri u = Uri.parse(url);
			UserDatabase.toggleProductBookmark(activity, u.getHost());
			if (UserDatabase.isProductBookmarked(activity, u.getHost())) {
				webView.loadUrl("javascript:$('#" + u.getHost() + "').addClass('bookmarked');");
			} else {
				webView.loadUrl("javascript:$('#" + u.getHost() + "').removeClass('bookmarked');");				
			}
			intercepted = true;
			
		} else if (url.equals("tel:" + phone)) {
			String tel = "tel://" + phone;
			PanesURILauncher.launchUri(activity, Uri.parse(tel), this);
			intercepted = true;
		}
		return intercepted;
	}

	/**
	 * Lists the profile fields the exhibitor would see; OK stores acceptedProfileSharing as true
	 * and starts OpenExhibitorSchedule, while Cancel only closes the dialog.
	 */
	private void displayProfileSharingDialog() {
		List<String> listItems = getListItems();
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setTitle(SyncEngine.localizeString(activity, "profilePromptESMTitle", "Information Shared", CAPTION_CONTEXT));
		StringBuilder alertMessage = new StringBuilder(SyncEngine.localizeString(activity, "profilePromptESMMessage", "By requesting a meeting with this exhibitor, your profile details are going to be accessible by the exhibitor. The details that they will be able to see are:\n\n", CAPTION_CONTEXT));
		for (String listItem : listItems) {
			alertMessage.append(listItem + "\n");
		}
		dialogBuilder.setMessage(alertMessage);
		dialogBuilder.setNegativeButton(SyncEngine.localizeString(activity, "Cancel", "Cancel", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialogBuilder.setPositiveButton(SyncEngine.localizeString(activity, "Ok", "Ok", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences profilePrefs = ShellUtils.getSharedPreferences(activity,"FM_Profile",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = profilePrefs.edit();
				editor.putBoolean("acceptedProfileSharing", true);
				// commit writes synchronously, so the flag is stored before the schedule task
				// starts.
				editor.commit();
				(new OpenExhibitorSchedule()).execute();
			}

		});
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * The picture is listed only if one is stored; the name and email lines are always added;
	 * title, company, phone and the twitter_profile value are added only when non-blank.
	 */
	private List<String> getListItems() {
		SharedPreferences profilePrefs = ShellUtils.getSharedPreferences(activity,"FM_Profile",Context.MODE_PRIVATE);
		List<String> items = new ArrayList<String>();
		if (profilePrefs.getString("FM_Profile_Picture", null) != null) {
			items.add(SyncEngine.localizeString(activity, "Profile Picture", "Profile Picture", CAPTION_CONTEXT));
		}
		items.add(profilePrefs.getString("first_name", null) + " " + profilePrefs.getString("last_name", null));
		items.add(profilePrefs.getString("email", null));
		String title = profilePrefs.getString("title", "");
		if (title.trim().length() > 0) {
			items.add(title);
		}
		String company = profilePrefs.getString("company", "");
		if (company.trim().length() > 0) {
			items.add(company);
		}
		String phone = profilePrefs.getString("phone", "");
		if (phone.trim().length() > 0) {
			items.add(phone);
		}
		String twitter = profilePrefs.getString("twitter_profile", "");
		if (twitter.trim().length() > 0) {
			items.add(twitter);
		}
		return items;
	}

	/**
	 * Returns true when any staff row has a non-empty meetingSlots JSON array, and adds every
	 * scanned row's server id to staffAttendeeIds, with or without slots. A row whose slots fail
	 * to parse throws, which stops the scan and returns what was found so far.
	 */
	private boolean hasValidMeetingAvailability() {
		boolean result = false;
		try {
			QueryResults c = FMDatabase.getDatabase(activity).
					rawQuery("SELECT meetingSlots, serverId FROM exhibitorStaff WHERE exhibitorId = ?", new String[] {exhibitorServerId});
			while (c.moveToNext()) {
				// Check whether any staff member has meeting slots
				JSONArray meetingJSON = new JSONArray(c.getString(0));
				staffAttendeeIds.add(c.getString(1));
				if (meetingJSON.length() > 0) {
						result = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * True when the stored linkedStaffExhibitorId equals this exhibitor, or when a non-empty
	 * linkedStaffId is set and either it or the stored FMID is in staffAttendeeIds. Example: staff
	 * ids s1 and s2, linkedStaffId s9 and FMID s2 give true.
	 */
	private boolean isDeviceLinkedToExhibitor() {
		boolean result = false;
		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
		String linkedStaffExhibitorId = prefs.getString("linkedStaffExhibitorId", null);
		if (linkedStaffExhibitorId != null && linkedStaffExhibitorId.equals(exhibitorServerId)) {
			return true;
		}

		if (staffAttendeeIds.isEmpty()) {
			return false;
		} else {
			String linkedStaffId = prefs.getString("linkedStaffId", "");

			if (linkedStaffId.length() < 1) {
				return false;
			}

			String FMID = prefs.getString("FMID", "");
			result = staffAttendeeIds.contains(FMID) || staffAttendeeIds.contains(linkedStaffId);
		}
		return result;
	}

	// Static methods
	public static TimedFragment handleExhibitorAction(Context ctx, HashMap<String, String> parameters) {
		// Resolves the "exhibitor" parameter, a server id, to a row id; returns null when no
		// exhibitor matches, otherwise a fragment whose "id" argument is that row id.
		QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM exhibitors WHERE serverId = ?",
				new String[] {parameters.get("exhibitor")});
		ExhibitorDetailFragment fragment = null;
		if (!c.moveToFirst()) {
			return null;
		} else {
			fragment = new ExhibitorDetailFragment();
			Bundle args = new Bundle();
			args.putLong("id", c.getLong(0));
			fragment.setArguments(args);
		}
		return fragment;
	}
	
	/**
	 * Builds the action menu for the handout whose permalink equals url; nothing is shown when no
	 * handout matches. menuItems and listeners are filled in step, so each label's index matches
	 * its listener.
	 */
	public static void handleHandoutAction(final Activity mActivity, final String url, final Fragment mCurrentFragment) {
		final Context ctx = mActivity;
		final ArrayList<String> menuItems = new ArrayList<String>();
		final ArrayList<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>();
		
		QueryResults handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT exhibitorHandouts.serverId, exhibitors.serverId, exhibitorHandouts.name, exhibitors.name, " +
				"exhibitorHandouts.permalink, exhibitorHandouts.type, exhibitorHandouts.removeAfter " +
				"FROM exhibitorHandouts INNER JOIN exhibitors ON exhibitors.rowid = exhibitorHandouts.exhibitorId WHERE permalink = ?", 
				new String[] { url });
		
		if (handout.moveToFirst()) {
			final String handoutId = handout.getString(0);
			final String exhibitorId = handout.getString(1);
			final String handoutName = handout.getString(2);
			final String exhibitorName = handout.getString(3);
			final String permalink = handout.getString(4);
			final String handoutType = handout.getString(5);
			// True when removeAfter is null; it gates the notes option below.
			boolean removeAfter = handout.isNull(6);
			// Download rows are matched by full URL or by the last path segment, so a URL ending
			// in /docs/guide.pdf also matches a row named guide.pdf.
			String cachedFilename = url.substring(url.lastIndexOf("/") + 1);
			
			Cursor dl = UserDatabase.getDatabase(ctx).rawQuery(
					"SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?", new String[] {url, cachedFilename});
			
			if (dl.moveToFirst()) {
				// Open is offered only when completed is non-null; a row whose completed value is
				// null yields no Open item.
				if (!dl.isNull(0)) {
					dl.getString(1);
					final String filePath = dl.getString(2);

					menuItems.add(SyncEngine.localizeString(ctx, "Open", "Open", CAPTION_CONTEXT));
					listeners.add(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UserDatabase.logAction(ctx, "Opening Exhibitor Handout", exhibitorId, handoutId);
						 	// skipSplashScreen is set before handing the file to another app.
						 	ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
							// A null type is treated as PDF; if starting the chooser fails, a
							// missing-application dialog is shown.
							if (handoutType == null || handoutType.equalsIgnoreCase("pdf")) {
								try {
									Intent i = new Intent(Intent.ACTION_VIEW);
									File file = new File(filePath);
									i.setDataAndType(Uri.fromFile(file), "application/pdf");
									ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
								} catch (Exception ex) {
									new android.app.AlertDialog.Builder(ctx)
										.setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found", CAPTION_CONTEXT))
										.setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
										.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null)
										.create().show();
								}	
							} else if (handoutType.equalsIgnoreCase("mp3")) {
								Intent i = new Intent(android.content.Intent.ACTION_VIEW);
								File file = new File(filePath);
								i.setDataAndType(Uri.fromFile(file), "audio/mp3");
								ctx.startActivity(i);
							}
						}
					});
				}
				
			} else {
				menuItems.add(SyncEngine.localizeString(ctx, "Download", "Download", CAPTION_CONTEXT));
				listeners.add(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int pos) {
						final Runnable downloader = new Runnable() {
							public void run() {
								UserDatabase.logAction(ctx, "Downloading Exhibitor Handout", exhibitorId, handoutId);
								DownloadsManager.addDownload(ctx, "exhibitorHandout", exhibitorId, exhibitorName, handoutId, handoutName, url);
							}
						};
						
						// When the handouts feature is locked, the download runs only if the
						// unlock result includes "exhibitorHandouts"; otherwise it runs after a
						// connectivity check.
						if (SyncEngine.isFeatureLocked(ctx, "exhibitorHandouts", false)) {
							SyncEngine.handleUnlock(ctx, "exhibitorHandouts", new SyncEngine.UnlockDelegate() {
								@Override
								public void unlockFinished(Context ctx, Boolean unlocked, String[] keysUnlocked) {
									if (keysUnlocked != null) {
										for (String key : keysUnlocked) {
											if ("exhibitorHandouts".equals(key)) {
												downloader.run();
											}
										}
									}
								}
							});

						} else {
							ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
								@Override
								public void onConnectionEstablished() {
									downloader.run();
								}
							});
						}
					}
				});
				// mp3 handouts can also be streamed through a view intent
				if (handoutType != null && handoutType.equalsIgnoreCase("mp3")) {
					menuItems.add(SyncEngine.localizeString(ctx, "Stream", "Stream", CAPTION_CONTEXT));
					listeners.add(new DialogInterface.OnClickListener() {
					   	 @Override
					   	 public void onClick(DialogInterface dialog, int which) {
							ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
									@Override
									public void onConnectionEstablished() {
										try {
											ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
											UserDatabase.logAction(ctx, "Opening Exhibitor Handout", exhibitorId, handoutId);
											Intent i = new Intent();
											i.setAction(android.content.Intent.ACTION_VIEW);
											i.setDataAndType(Uri.parse(permalink), "audio/*");
											ctx.startActivity(i);
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
							});			
					   	 }
					});
				}	
				dl.close();
			}
			
			// Email opens a mailto: URL whose subject joins the encoded handout and exhibitor
			// names with an encoded space and "from", and whose body is the permalink.
			if (SyncEngine.isFeatureEnabled(ctx, "emailExhibitorHandouts", true)) {
				menuItems.add(SyncEngine.localizeString(ctx, "Email", "Email", CAPTION_CONTEXT));
				listeners.add(new DialogInterface.OnClickListener() {
				   	@Override
					public void onClick(DialogInterface dialog, int which) {
						UserDatabase.logAction(ctx, "Emailing Exhibitor Handout", exhibitorId, handoutId);
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("mailto:?subject=" + Uri.encode(handoutName) + "%20from%20" + Uri.encode(exhibitorName) + "&body=" + Uri.encode(permalink)));
						ctx.startActivity(i);
					}
				});
			}
			// The notes option appears for a null type, or for a PDF when handoutsTakeNotes is
			// enabled and the handout has no removeAfter time.
			if (handoutType == null || (handoutType.equalsIgnoreCase("pdf")
					&& SyncEngine.isFeatureEnabled(ctx, "handoutsTakeNotes", true) && removeAfter)) {
				menuItems.add(PDFViewer.getHandoutButtonText(ctx, handoutId, "exhibitor", CAPTION_CONTEXT));
				listeners.add(new DialogInterface.OnClickListener() {
				   	@Override
					public void onClick(DialogInterface dialog, int which) {
				   		ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
				   		PDFViewer.handlePDFAction(ctx, handoutId, "exhibitor"); 
				   	}
				});
			}
			Utils.showHandoutMenu(ctx, menuItems, listeners);
		}
		
	}

	/**
	 * Downloads the exhibitor's meeting JSON and succeeds when any staff entry converts to at
	 * least one MeetingBlock; the first such entry's attendee id is kept.
	 */
	class OpenExhibitorSchedule extends AsyncTask<URL, Integer, Boolean> {
		private ProgressDialog pd;
		JSONArray values;
		String attendeeId;

		@Override
		public void onPreExecute() {
			pd = ProgressDialog.show(activity, "In progress", "Loading");
		}

		@Override
		protected Boolean doInBackground(URL... urls) {
			Boolean result = false;
			SyncEngine.downloadMeetingJSON(activity, exhibitorServerId);
			values = SyncEngine.getMeetingJSON(activity, exhibitorServerId);
			if (values != null) {
				for (int i = 0; i < values.length(); i++) {
					try {
						JSONObject oneStaff = values.getJSONObject(i);
						JSONArray meetingSlots = oneStaff.getJSONArray("meeting_slots");
						String id = oneStaff.getString("attendee_id");
						ArrayList<MeetingBlock> blocks = MeetingScheduleFragment.convertToMeetingBlock(meetingSlots, id);
						if (blocks.size() > 0) {
							attendeeId = id;
							result = true;
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {}

		@Override
		protected void onPostExecute(Boolean result) {
			// The progress dialog is closed before either outcome is handled.
			pd.dismiss();
			pd = null;
			// Success opens MeetingEmployeeListFragment keyed by the exhibitor server id;
			// otherwise a toast says no staff is available.
			if (result && values != null && values.length() > 0) {
				MeetingEmployeeListFragment fragment = new MeetingEmployeeListFragment();
				Bundle args = new Bundle();
				args.putString("exhibitorserverid", exhibitorServerId);
				fragment.setArguments(args);
				if (activity != null && activity instanceof FragmentLauncher) {
					((PanesActivity)activity).addFragment(ExhibitorDetailFragment.this, fragment);
				}
			} else {
				Toast.makeText(activity, SyncEngine.localizeString(activity, "noStaffAvailableToast", "No staff is currently available for a meeting request.", CAPTION_CONTEXT), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * The product server id comes from the "product" query parameter set in each product row's
	 * OBJECTFAVURL.
	 */
	private void handleProductBookmarkToggle(HashMap<String, String> parameters) {
		String productServerId = parameters.get("product");
		UserDatabase.toggleProductBookmark(activity, productServerId);
		updateProductBookmarkStar(productServerId);
	}
	
	/**
	 * Runs after the page loads to set every product star from the stored bookmarks.
	 */
	private void updateProductBookmarks() {
		for (ExhibitorProduct product : products) {
			updateProductBookmarkStar(product.serverId);
		}
	}
	
	// Reflect the product's bookmark state in the page
	private void updateProductBookmarkStar(String productServerId) {
		if (UserDatabase.isProductBookmarked(activity, productServerId)) {
			webView.loadUrl("javascript:Template.setButtonStarred(\"" + productServerId + "\", true)");
		} else {
			webView.loadUrl("javascript:Template.setButtonStarred(\"" + productServerId + "\", false)");
		}
	}
	
	/**
	 * Returns the category name prefixed by its ancestors, recursing on parentServerId, and
	 * translates each level's name for the current language by row id. Example: "Shoes" whose
	 * parent is "Apparel", with no parent above it, gives "Apparel > Shoes". An unknown id returns
	 * null.
	 */
	private String getCategoryById(String categoryId) {
		ShowDatabase db = FMDatabase.getDatabase(activity);
		QueryResults catCursor = db.rawQuery("SELECT name, parentServerId, rowId FROM categories WHERE serverId = ?", new String[] {categoryId});
		String parent = null;
		String trimmedParent = null;
		if (catCursor.moveToFirst()) {
			String parentServerID = catCursor.getString(catCursor.getColumnIndex("parentServerId"));
			if (parentServerID != null && parentServerID.length() > 0) {
				parent = getCategoryById(parentServerID);
				parent = parent + " > ";
			}
			trimmedParent = catCursor.getString(catCursor.getColumnIndex("name"));
			if (trimmedParent != null) {
				trimmedParent = Utils.getCategoryTranslation(activity, "name", trimmedParent, language, catCursor.getString(2));
				if (parent == null) {
					parent = trimmedParent;
				} else {
					parent += trimmedParent;
				}
			}
		}
		return parent;
	}
}
