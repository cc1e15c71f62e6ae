/*
 * Shows one scheduled event as an HTML page in the fragment's WebView and handles the links that
 * page emits. init starts InitializeEventDetailTask, whose doInBackground reads schedule, session,
 * booth, speakers, subsessions, abstracts, tracks, exhibitor and handouts from FMDatabase and
 * UserDatabase into a Template. onPostExecute loads the finished HTML, and onLoadFinished then
 * syncs the bookmark and handout buttons through JavaScript calls. Taps come back through
 * overrideUrl, which dispatches on host or prefix to bookmarking, the handout menu, ratings,
 * check-in, maps, notes and other detail fragments. The static scheduleId, sessionId, owningId and
 * exhibitorServerId are shared with the static handout helpers and with other instances, so
 * onResume restores them from this instance's copies.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnora.android.followme.DataTypes.Attribute;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ShowDatabase;
import com.talnora.android.followme.Template.DetailInterface;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateForm;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own translation source through getTranslation, as a DownloadsManager listener
 * through downloadsChanged, and as the WebView URL listener through overrideUrl.
 */
public class EventDetailFragment extends FMTemplateFragment implements TranslationInterface, DownloadsManager.DownloadListener, FMTemplateFragment.URLListener {
	
	public static final String TAG = "EventDetailFragment";
	public static final String CAPTION_CONTEXT = "Events";
	
	/**
	 * Name of the preferences file from which doInBackground reads the "showbookmarktoast" flag,
	 * which defaults to true when unset.
	 */
	public static final String PREFS_NAME = "bookmarkToast";
	/**
	 * Local broadcast action for handout note edits; the receiver reads the extra "id" and adds a
	 * notes adornment to that item.
	 */
	public static final String HANDOUT_NOTES_UPDATED = "sessionHandoutNotesUpdated";
	
	private static final String BOOKMARK_ABSTRACT = "bookmarkabstract";
	/**
	 * Appended by getArbitraryButtons to every custom button target, so overrideUrl can recognise
	 * a custom button tap, strip the suffix and log the click.
	 */
	private static final String ARBITRARY_BUTTON_APPEND = "/arbitrarybutton";
	private static final String ATTRIBUTENAME = "ATTRIBUTENAME";
	private static final String ATTRIBUTEVALUE = "ATTRIBUTEVALUE";
	
	/**
	 * Rowid of the schedules row on screen. It is static so the static handout code and the posted
	 * handleHandouts runnable can read it, and any other instance of this fragment overwrites it.
	 */
	public static long scheduleId;
	/**
	 * Rowid of the sessions row behind the schedule; getTranslation, the handout queries and the
	 * track lock lookup all key on it.
	 */
	public static long sessionId;
	
	private TemplateForm templateForm;
	private TemplateSidebar sidebar;
	private DetailInterface detailInterface;
	
	private String language;
	private String surveyId;
	
	/**
	 * doInBackground replaces both with localized text; updateBookmarkUI shows bookmarkedString
	 * when the event is already in the schedule, so after init it holds the remove action.
	 */
	private String bookmarkedString = "Add to schedule";
	private String notBookmarkedString = "Remove from schedule";
	
	/**
	 * sessions.serverId, used when logging custom button taps and to pick the template.
	 */
	private String sessionServerId;
	/**
	 * schedules.serverId; doInBackground swaps in the parent's id for a subsession when ratings
	 * are rolled up to the session level.
	 */
	private String scheduleServerId;
	/**
	 * sessions.serverId; it names the owner of handout downloads, the per-session handout lock
	 * feature and the check-in log entries.
	 */
	public static String owningId;
	// This event's ids, which onResume puts back in the static ones after another event detail
	// opened from here has replaced them.
	private long shownSessionId;
	/**
	 * Set at the end of the first doInBackground; shownOwningId stays null until then, which
	 * onResume uses as its guard.
	 */
	private String shownOwningId, shownExhibitorServerId;
	
	// Map and booth of the session's location
	private String placeId;
	/**
	 * Places and booths serverIds found by the booth lookup, passed to the map action when the
	 * location link is tapped.
	 */
	private String boothId;
	
	private SimpleDateFormat timeFormatter;
	
	private MessageCenterNav messageCenterNav;
	
	private String eventTitle;
	/**
	 * Filled only by isCalendarValid when a calendar with a positive _id is found;
	 * copyEventToCalendar copies it into the saved event.
	 */
	private int calendarId;
	
	/**
	 * When set, onResume clears it and runs init once more to rebuild the page.
	 */
	private boolean reload = false;
	/**
	 * True when audienceResponseEnabled or questionsEnabled is 1; it adds the ARS button and keeps
	 * the session_ars sidebar item visible.
	 */
	private boolean enableARS = false;
	
	boolean showBookmarkToast;
	/**
	 * Map link built from the booth's place and booth serverIds, used as the sidebar see_booth
	 * target and as the Location row link.
	 */
	String locationUrl;
	/**
	 * Handout rowids that have user notes; the resources list adds a notes adornment for each
	 * match.
	 */
	List<Long> handoutsWithNotes;
	/**
	 * Linked ids of all user notes, loaded in doInBackground.
	 */
	ArrayList<String> noteLinkedIds;
	
	/**
	 * eventStart is milliseconds and eventDuration minutes, both taken from the schedule row and
	 * used to build the calendar entry.
	 */
	long eventStart;
	long eventDuration;
	/**
	 * Read by the map action; onResume restores it from shownExhibitorServerId because other
	 * instances overwrite it.
	 */
	static String exhibitorServerId = "";
	/**
	 * Resolved location text: schedule location, else session location, else the booth number.
	 */
	String location;
	
	/**
	 * Registers this fragment under TAG and marks it as a right-hand (detail) pane for the base
	 * class.
	 */
	public EventDetailFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}
	
	@Override
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates message_center_detail through the base class, which supplies the WebView the
		// task later fills.
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// shownOwningId is null until doInBackground has finished once, so a fragment that never
		// loaded leaves the shared statics alone.
		if (shownOwningId != null) {
			// No copy of the schedule id is kept, so it is re-read from the argument "id", the
			// same value doInBackground used.
			scheduleId = getArguments().getLong("id");
			sessionId = shownSessionId;
			owningId = shownOwningId;
			exhibitorServerId = shownExhibitorServerId;
		}
		
		// The flag is cleared before init so one request causes exactly one rebuild.
		if (reload) {
			reload = false;
			init();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the three registrations in onActivityCreated; one receiver object covers all
		// of them, so a single unregister removes all three.
		LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(mMessageReceiver);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Event Detail");
		setUseActiveFragmentMenuOnly(true);
		setURLListener(this);
		// inSidebar decides in onPreExecute whether the message center navbar is built or hidden.
		inSidebar = getArguments().getBoolean("inSidebar", false);
		
        // Listen for handout note changes
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(mMessageReceiver,
          new IntentFilter(HANDOUT_NOTES_UPDATED));
        
        // Listen for event updates
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(mMessageReceiver,
          new IntentFilter("eventUpdated"));
        
        // Listen for abstract updates
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(mMessageReceiver,
          new IntentFilter("abstractUpdated"));

		// Receivers are registered before the first load starts, so updates broadcast during
		// loading still reach this fragment.
		init();
	}
	
	@Override
	public void onLoadFinished(final WebView view, String url) {
		// Runs one second after the page reports loaded, then updates the bookmark button and
		// handout states, reveals the WebView hidden in onPreExecute and dismisses the progress
		// dialog.
		webView.postDelayed(new Runnable(){
			@Override
			public void run() {
				// The view can be gone by the time the delayed runnable fires, so nothing runs
				// without a WebView.
				if (webView != null) {
					updateBookmarkUI();
					handleHandouts();
					webView.setVisibility(View.VISIBLE);
					dismissProgressDialog();
					helpManager.trigger("ch_tmpl_session");
				}
			}
			
		}, 1000);
		// The abstractUpdated path clears showProgressDialog before a silent rebuild; it is set
		// back to true here once that page has loaded.
		if (!showProgressDialog)
			showProgressDialog = true;
	}
	
	// Handles handout note changes, event updates and abstract updates
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	Bundle extras = intent.getExtras();
	    	// One receiver serves three actions; the action string selects the branch and each
	    	// branch reads its own extras.
	    	if (intent.getAction().equals(HANDOUT_NOTES_UPDATED)) {
		        String itemId = extras.getString("id");
		        detailInterface.addHandoutNotesAdornment(itemId);
	    	} else if (intent.getAction().equals("eventUpdated")) {
	    		// Only reacts when the broadcast carries a scheduleId equal to the one on screen;
	    		// a missing extra is ignored.
	    		if (extras.containsKey("scheduleId") && scheduleId == extras.getLong("scheduleId"))
	    			updateBookmarkUI();	
	    	} else if (intent.getAction().equals("abstractUpdated")) {
	    		// The star is always refreshed. A full rebuild follows only when the "fragment"
	    		// extra is not this class's TAG, so updates raised by any EventDetailFragment only
	    		// redraw the star.
	    		toggleAbstractBookmarkStar(extras.getString("abstractId"));
	    		if (!TAG.equals(extras.getString("fragment", null))) {
	    			showProgressDialog = false;
	    			init();
	    		}
	    	}
	    }
	};


	private void init() {
		// Each call starts a fresh InitializeEventDetailTask, which rebuilds the whole page from
		// the databases.
		new InitializeEventDetailTask().execute();
	}

	@Override
	public String getTranslation(String fieldName, String fallback) {
		// Looks up the field for the shared sessionId in the language read by doInBackground,
		// passing fallback through unchanged to the helper.
		return Utils.getSessionTranslation(activity, fieldName, fallback, language,
				Long.toString(sessionId));
	}

	/**
	 * Taken from schedules.allowAddToSchedule; when false, the toggleBookmark and addToSchedule
	 * links are consumed without any change.
	 */
	boolean allowBookmark;
	
	/**
	 * Adds the event to the phone calendar. It bookmarks it first if needed, reuses a stored rowid
	 * when there is one, saves the event and then shows a confirmation dialog.
	 */
	private void copyEventToCalendar() {
		// Ensure we're bookmarked
		if (!UserDatabase.isScheduleBookmarked(activity, scheduleId))
			toggleBookmark();
		
		EventInfo info = new EventInfo();
		
		// Look for a previously saved rowid
		Cursor saved = UserDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ? AND isDeleted <> 1", new String[] { scheduleServerId });
		if (saved.moveToFirst()) {
			info.rowid = saved.getLong(0);
		}
		saved.close();
		
		CalendarAbstractor abstractor = CalendarAbstractor.getInstance();

		info.calendarId = calendarId;
		info.title = eventTitle;
		// For example eventStart 1,000,000,000 ms with eventDuration 90 gives dtend 1,000,000,000
		// + 90 × 60000 = 1,005,400,000.
		info.dtstart = eventStart;
		// eventStart is in milliseconds and eventDuration in minutes.
		info.dtend = eventStart + eventDuration * 60000;

		if (location != null)
			info.location = location;

		CharSequence dialogMessage = eventTitle + " "
				+ SyncEngine.localizeString(activity, "has been added to your calendar", "has been added to your calendar", CAPTION_CONTEXT);
		// The event is saved before the dialog appears; the dialog only confirms and dismisses
		// itself on OK.
		abstractor.saveEvent(activity, info);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(dialogMessage).setNeutralButton(SyncEngine.localizeString(activity, "OK", "OK", CAPTION_CONTEXT),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * New download state changes the handout button icons, so handleHandouts re-sends the state of
	 * every visible handout.
	 */
	@Override
	public void downloadsChanged() {
		// updated downloads, update the UI
		handleHandouts();
	}
	
	@Override
	public void onStop() {
		// Pairs with addListener in onStart, so download callbacks only arrive while the fragment
		// is started.
		DownloadsManager.removeListener(this);
		super.onStop();
	}
	
	/**
	 * The conflict check runs first, while the event is still unbookmarked, because
	 * eventScheduleCheck does nothing for an event already in the schedule. The activity is then
	 * notified, the stored flag flipped and the sidebar button redrawn.
	 */
	private void toggleBookmark() {
		eventScheduleCheck();
		FMPanesActivity.onEventBookmarkToggled(activity, scheduleId);
		UserDatabase.toggleScheduleBookmark(activity, scheduleId);
		updateBookmarkUI();
	}
	
	/**
	 * Pushes the stored bookmark state to the page by calling Template.toggleSidebarItem on
	 * add_schedule_session with the flag and the matching title; failures are printed and sent to
	 * Rollbar.
	 */
	public void updateBookmarkUI() {
		try {
			boolean bookmarked = UserDatabase.isScheduleBookmarked(activity, scheduleId);
			String title = (bookmarked ? bookmarkedString : notBookmarkedString);
			webView.loadUrl("javascript:Template.toggleSidebarItem(\"add_schedule_session\", "+ bookmarked + ", \"" + title + "\")");
		} catch (Exception ex){
			ex.printStackTrace();
			Rollbar.reportException(ex);
		}
	}
	
	/**
	 * Warns about overlaps before an event is added. schedules.date is in seconds and duration in
	 * minutes, so date 3600 with duration 30 gives an end of 3600 + 1800 = 5400 s, and both are
	 * multiplied by 1000 for Date.
	 */
	public void eventScheduleCheck() {
		if (!UserDatabase.isScheduleBookmarked(activity, scheduleId)){
			QueryResults event = FMDatabase.getDatabase(activity).rawQuery("SELECT date, duration FROM schedules WHERE schedules.rowid=?", new String[] {Long.toString(scheduleId)});
			if (event.moveToFirst()){
				long newEventStartTime = event.getLong(event.getColumnIndex("date"));
				long newEventEndTime = newEventStartTime+event.getLong(event.getColumnIndex("duration"))*60;
				Utils.scheduleConflictCheck(new Date(newEventStartTime*1000), new Date(newEventEndTime*1000), null, activity);
			}	
		}
	}
	
	
	/**
	 * Reports whether the session has at least one handout visible now, using LIMIT 1 as an
	 * existence test. A handout is visible when holdUntil is null or already past and removeAfter
	 * is null or still ahead, both compared in epoch seconds.
	 */
	public static boolean sessionHasHandouts(Context ctx, long sessionRowId) {
		QueryResults eventHandouts = FMDatabase
				.getDatabase(ctx)
				.rawQuery(
						"SELECT sessionHandouts.rowId FROM sessionHandouts WHERE sessionHandouts.sessionId = ? "
								+ "AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?)"
								+ " ORDER BY sessionHandouts.name COLLATE NOCASE LIMIT 1",
						new String[] {
								Long.toString(sessionRowId),
								Long.toString(new Date().getTime() / 1000),
								Long.toString(new Date().getTime() / 1000) });
		boolean hasHandouts = eventHandouts.moveToFirst();
		return hasHandouts;
	}
	
	/**
	 * Checks the session's child schedules, those whose parentServerId is serverId, one at a time
	 * and stops at the first child with a visible handout; no children gives false.
	 */
	public static boolean subessionsHaveHandouts(Context ctx, String serverId) {
		boolean hasHandouts = false;
		QueryResults subsessions = FMDatabase.getDatabase(ctx)
				.rawQuery("SELECT sessions.rowId FROM schedules INNER JOIN sessions ON sessionId = sessions.rowid WHERE schedules.parentServerId = ? ORDER BY date, upper(title) ASC", new String[] {serverId});
		while(subsessions.moveToNext()) {
			hasHandouts = EventDetailFragment.sessionHasHandouts(ctx, subsessions.getLong(0));
			if (hasHandouts) break;
		}
		return hasHandouts;
	}
	
	/**
	 * Handler created with this fragment instance; handleHandouts posts its WebView work through
	 * it.
	 */
	Handler handler = new Handler();
	/**
	 * Sends each visible handout's download state to the page. The work is posted as a runnable
	 * and reads the shared sessionId and owningId when it runs, not when it is posted.
	 */
	private void handleHandouts(){
		
		final Context ctx = activity;
			handler.post(new Runnable(){
				@Override
				public void run() {
					try {
						if (webView != null) {
							QueryResults eventHandouts = FMDatabase
									.getDatabase(ctx)
									.rawQuery("SELECT sessionHandouts.permalink as permalink,sessionHandouts.name as name, sessionHandouts.serverId as id FROM sessionHandouts WHERE sessionHandouts.sessionId = ? "
											+ "AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?)"
											+ " ORDER BY sessionHandouts.sortText, sessionHandouts.name COLLATE NOCASE",
											new String[] {
													Long.toString(EventDetailFragment.sessionId),
													Long.toString(new Date().getTime() / 1000),
													Long.toString(new Date().getTime() / 1000)});
							while (eventHandouts.moveToNext()) {
								String id = eventHandouts.getString(2);
								// Download rows are keyed by the owning session serverId plus the
								// handout serverId.
								Cursor downloads = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ?", new String[] {EventDetailFragment.owningId, id});
								
								// A row with completed = 1 marks the button done, a row still in
								// progress marks it loading, and no row resets it to plain.
								if(downloads.moveToFirst()){
									if(downloads.getInt(0) == 1){
										webView.loadUrl("javascript:Template.setButtonLoading(\""+id+"\", false, true)");
									} else {
										webView.loadUrl("javascript:Template.setButtonLoading(\""+id+"\", true, false)");
									}
								} else {
									webView.loadUrl("javascript:Template.setButtonLoading(\""+id+"\", false, false)");
								}
								downloads.close();
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						Rollbar.reportException(ex);
					}
				}
			});
	}

	
	/**
	 * Set at the start of every overrideUrl call, so it only describes the URL being handled now.
	 */
	boolean isArbitraryButtonUrl;
	
	/**
	 * Handles every link tapped in the page and returns true for each one it consumes. Host
	 * matches are tried first, then scheme prefixes, and anything unmatched goes to the base
	 * class's shouldOverrideUrlLoading.
	 */
	@Override
	public boolean overrideUrl(WebView view, String pURL) {
		String url = pURL;
		isArbitraryButtonUrl = false;
		if (url.endsWith(ARBITRARY_BUTTON_APPEND)) {
			url = url.substring(0,url.length() - ARBITRARY_BUTTON_APPEND.length());
			isArbitraryButtonUrl = true;
		}
		Uri u = null;
		try {
			u = Uri.parse(url);
		} catch (Exception ex){
			ex.printStackTrace();
		}
		// Query parameters are parsed once here for the handout and notes branches.
		HashMap<String, String> parameters = Utils.getUriParameters(activity, u);
		// Only custom button taps with a host are logged, with percent-escapes decoded, so the log
		// entry shows the readable target.
		if (isArbitraryButtonUrl && u != null && u.getHost() != null) {
			try {
				url = URLDecoder.decode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			UserDatabase.logAction(activity, "Arbitrary Button Clicked", sessionServerId, url); 
		}
		// toggleBookmark and addToSchedule behave the same; both are consumed even when
		// bookmarking is disabled.
		if (u.getHost().equals("toggleBookmark")) {
			if (allowBookmark)
				this.toggleBookmark();
			return true;
		} else if (u.getHost().equals("addToSchedule")) {
			if (allowBookmark)
				this.toggleBookmark();
			return true;
		} else if (u.getHost().equals("handout")) {
			// The handout link carries rowId, which the static handler uses to find the handout
			// and its session.
			EventDetailFragment.handleHandoutAction(activity, parameters, this);
			return true;
		} else if (u.getHost().equals("rateSession")) {
			// Reads the schedule start (epoch seconds) and session rowid; rating is only offered
			// once the start is in the past.
			QueryResults evt = FMDatabase.getDatabase(activity).rawQuery("SELECT schedules.date, schedules.sessionId FROM schedules WHERE schedules.rowid=?", new String[] {Long.toString(scheduleId)});
			evt.moveToFirst();
			if(new Date().getTime() > evt.getLong(0) * 1000) {
				// A session with the LimeSurvey attribute opens an external survey instead of the
				// in-app rating screens.
				QueryResults lime = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId FROM sessionAttributes WHERE name = ? AND sessionId = ?", new String[] {LIMESURVEY_KEY, Integer.toString(evt.getInt(1))});
				if (lime.moveToNext()) {
					String limeurl = LIMESURVEY_BASEURL;
					QueryResults name = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM sessions WHERE rowid = ?", new String[] { Integer.toString(evt.getInt(1))});
					name.moveToNext();
					// The translated title, the start date as yyyy-MM-dd and the speaker names are
					// appended as encoded query parameters.
					limeurl += "&24333X7X28=" + Uri.encode(getTranslation("title", name.getString(0)));
					Date occuringDate = new Date(evt.getLong(0) * 1000);
					SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");
					String sendDate = dateformatYYYYMMDD.format(occuringDate);
					limeurl += "&24333X7X29=" + sendDate;
					int index = 0;
					// LIMIT 0,7 matches the seven entries in qids, so the index used for each
					// speaker row stays inside the array.
					QueryResults speakers = FMDatabase.getDatabase(activity).rawQuery("SELECT speakers.name FROM speakers INNER JOIN scheduleSpeakers ON speakerId = speakers.rowId WHERE scheduleId = ? LIMIT 0,7", new String[] {Long.toString(scheduleId)});
					while (speakers.moveToNext()) {
						limeurl += "&24333X14X" + Integer.toString(qids[index++]) + "=" + speakers.getString(0);
					}
					// The finished survey address is opened with ACTION_VIEW in whatever app
					// handles it.
					Intent i = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(limeurl); 
					i.setData(uri);
					startActivity(i);
					return true;
				}
				else {
					// check for a global custom survey id
					JSONObject show = SyncEngine.getShowRecord(activity);
					// Survey choice: the schedule or session survey_id found by doInBackground,
					// then the show-wide session_survey_id if non-empty, else the built-in
					// EventRatingFragment.
					String globalSurveyId = show.optString("session_survey_id", null);
					
					Bundle args = new Bundle();
					Fragment f = null;

					if (surveyId != null) {
						f = new SurveyFragment();
						ArrayList<String> surveys = new ArrayList<String>();
						surveys.add(surveyId);
						args.putSerializable("surveys", surveys);
						args.putString("otherId", scheduleServerId);
					} else if (globalSurveyId != null && globalSurveyId.length() > 0) {
						f = new SurveyFragment();
						ArrayList<String> surveys = new ArrayList<String>();
						surveys.add(globalSurveyId);
						args.putSerializable("surveys", surveys);
						args.putString("otherId", scheduleServerId);
					}
					else {
						f = new EventRatingFragment();
						args.putString("id", scheduleServerId);
						args.putBoolean("eventRating",true);
					}
					f.setArguments(args);
					// New fragments are only pushed when the activity is a FragmentLauncher; it is
					// then cast to PanesActivity to call addFragment.
					if (activity != null && activity instanceof FragmentLauncher) {
						((PanesActivity) activity).addFragment(this.getCurrentFragment(), f);
					}
					return true;
				}
			} else {
				// Before the start time the tap only shows a localized not-yet message.
				new AlertDialog.Builder(activity)
				.setMessage(SyncEngine.localizeString(activity, "noRateMessage", getString(R.string.rate_session_not_yet), CAPTION_CONTEXT))
				.setNeutralButton(SyncEngine.localizeString(activity, getString(android.R.string.cancel), getString(android.R.string.cancel), CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
				return true;
			}
		}
		
		//parse out schedule id
		if (url.startsWith("schedule://")) {
			String SCHEDULE_PREFIX = "schedule://";
			String id = url.substring(SCHEDULE_PREFIX.length());

			Fragment fragment = new EventDetailFragment();
			Bundle args = new Bundle();
			args.putLong("id", Long.parseLong(id));
			fragment.setArguments(args);
			if (activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity) activity).addFragment(this.getCurrentFragment(), fragment);
			}
			return true;
		}
		
		// user has clicked the notes button
		else if (u.getHost().equals("notes")) {
			// launch the notes editor screen
			String id = parameters.get("session");
			// The "session" parameter is the note's linked id; Evernote is used when enabled for
			// it, otherwise the built-in NotesFragment opens with the translated event name.
			if (Utils.useEvernote(activity, id)) {
				// evernote is enabled, integrate with the app
				Utils.openEvernote(activity, this, "event", id, getTranslation("name", eventTitle), null, null, null);
			}
			else {
				// evernote is NOT enabled, use our notes
				Fragment fragment = new NotesFragment();
				Bundle args = new Bundle();
				args.putString("linkedId", id);
				args.putString("linkedName", getTranslation("name", eventTitle));
				args.putString("type", "event");
				fragment.setArguments(args);
				if (activity != null && activity instanceof FragmentLauncher) {
					((PanesActivity) activity).addFragment(this.getCurrentFragment(), fragment);
				}
			}
			return true;
		}
		
		else if (url.startsWith(SyncEngine.urlscheme(activity) + "://map")){
			// The map opens on the place and booth found during init, with the shared
			// exhibitorServerId passed as the selected exhibitor.
			Bundle args = new Bundle();
			args.putString("selectedExhibitorId",exhibitorServerId);
			
			PlacesListFragment.handleMapAction((PanesActivity)activity, placeId, boothId, this, args);
			
			UserDatabase.logAction(activity, "Locate Event on Map", scheduleServerId);
			return true;
		}
		else if (url.startsWith("abstract://")) {
			// While abstracts are locked the tap shows the unlock dialog and is still consumed.
			if (!AbstractsListFragment.areAbstractsUnlocked(activity)) {
				AbstractsListFragment.showUnlockDialog(activity);
				return true;
			}
			
			String ABSTRACT_PREFIX = "abstract://";
			String id = url.substring(ABSTRACT_PREFIX.length());

			Bundle args = new Bundle();
			args.putLong("id", Long.parseLong(id));
			Fragment fragment = new AbstractDetailFragment();
			fragment.setArguments(args);
			if (activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity) activity).addFragment(this.getCurrentFragment(), fragment);
			}

			return true;
		}
		else if (u.getHost().equals("sessionAddCalendar")) {
			// Handled by copyEventToCalendar, which also bookmarks the event first when needed.
			copyEventToCalendar();
			return true;
		}
		else if (url.startsWith("exhibitor://")) {
			// The text after the prefix is parsed as the exhibitor rowid; a non-numeric id makes
			// parseLong throw.
			String EXHIBITOR_PREFIX = "exhibitor://";
			String id = url.substring(EXHIBITOR_PREFIX.length());

			Fragment fragment = new ExhibitorDetailFragment();
			Bundle args = new Bundle();
			args.putLong("id", Long.parseLong(id));
			fragment.setArguments(args);
			if (activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity) activity).addFragment(this.getCurrentFragment(), fragment);
			}

			return true;
		}
		else if (u.getHost().equals("sessionCheckin") ||
				(u.getHost().equals(SyncEngine.abbreviation(activity)) && u.getPath().contains("sessionCheckin"))) {
			// Check-in matches either the sessionCheckin host or a path containing sessionCheckin
			// under the show abbreviation host.
			QueryResults event = FMDatabase.getDatabase(activity).rawQuery("SELECT date FROM schedules WHERE rowid = ?", new String[] {Long.toString(scheduleId)});
			event.moveToFirst();
			// Schedule date is in seconds, so it is multiplied by 1000 before comparing with the
			// current time in milliseconds.
			if (new Date().getTime() > event.getLong(0) * 1000) {
				// Three outcomes: connected and not captured opens the check-in page; captured
				// shows the Wi-Fi login message; otherwise the no-connection message.
				ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
					@Override
					public void onConnectionDetermined(boolean connected,
							boolean captured) {
						if (connected && !captured) {
							// The check-in page path is server URL, abbreviation, "attendees", the
							// stored FMID (empty when unset), "schedules", scheduleServerId and
							// "checkin".
							String sessionVerificationUrl = SyncEngine.getServerUrl(activity)
									+ "/" + SyncEngine.abbreviation(activity)
									+ "/attendees/"
									+ ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).getString(
											"FMID", "")
									+ "/schedules/" + scheduleServerId
									+ "/checkin";
							HTMLViewFragment htmlViewFragment = new HTMLViewFragment();
							Bundle args = new Bundle();
							args.putString("url", sessionVerificationUrl);
							args.putString(
									"title",
									SyncEngine.localizeString(activity, "Check in to",
										"Check in to", CAPTION_CONTEXT)
										+ " '" + eventTitle + "'");
							// sessionVerification and eventId tell HTMLViewFragment that this page
							// is a check-in for owningId.
							args.putBoolean("sessionVerification", true);
							args.putString("eventId", owningId);

							htmlViewFragment.setArguments(args);
							addFragment(getCurrentFragment(),
									htmlViewFragment);
							UserDatabase.logAction(activity,
									"Session Check-in Web View", owningId);
						} else if (captured) {
							Utils.showConnectionError(
									activity,
									SyncEngine.localizeString(
											activity,
											"onCapturedWifiTitle",
											"Unable to connect to server"),
									SyncEngine.localizeString(
											activity,
											"onCapturedWifiBody",
											"You may be on a Wifi connection that requires login credentials or an acceptance of terms."),
									false, false);
						} else {
							Utils.showConnectionError(
									activity,
									SyncEngine.localizeString(activity, "noConnectionTitle",
										"Unable to connect to the internet"),
									SyncEngine.localizeString(activity, "noConnectionBody",
										"Please check that you have either a Wifi connection or access to the cellular data network and try again."),
									false, false);
						}
					}

				});
			}
			else {
				// Early attempts are logged before the explanatory dialog.
				UserDatabase.logAction(activity, "Early Checking Attempted", owningId);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(SyncEngine.localizeString(activity, "Checkin Unavailable", "Checkin Unavailable", CAPTION_CONTEXT));
				builder.setMessage(SyncEngine.localizeString(activity, "session checkin early", "Session verification is available once a session has started. Please try again once the session is underway.", CAPTION_CONTEXT))
				.setNeutralButton(SyncEngine.localizeString(activity, "OK", "OK", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
			return true;
		}
		else if(!(
				url.startsWith(SyncEngine.urlscheme(activity) + "://events?track") ||
				url.startsWith("speaker") ||
				url.startsWith("event") ||
				url.startsWith("attendee") ||
				url.startsWith("exhibitor") ||
				url.startsWith("exhibitor"))) {
			// Reached for links outside the listed prefixes; a bookmarkabstract URL, as emitted by
			// the abstracts section, carries the abstract serverId as its host.
			if (u != null && u.getScheme().equals(BOOKMARK_ABSTRACT)) {
				toggleAbstractBookmark(u.getHost());
				return true;
			}
		}
		
		// All remaining links get the base class's default handling.
		return super.shouldOverrideUrlLoading(view, url);
	}
	
	/**
	 * Flips the abstract bookmark in UserDatabase, notifies the activity with TAG as origin, then
	 * redraws the star for that abstract.
	 */
	protected void toggleAbstractBookmark(String serverId) {
		UserDatabase.toggleAbstractBookmark(activity, serverId);
		FMPanesActivity.onAbstractBookmarkToggled(activity, serverId, TAG);
		toggleAbstractBookmarkStar(serverId);
	}

	/**
	 * Sets the page's star for serverId from the stored bookmark state, so it matches the database
	 * whatever the previous display was.
	 */
	protected void toggleAbstractBookmarkStar(String serverId) {
		if (UserDatabase.isAbstractBookmarked(activity, serverId))
			templateForm.executeJavascript("Template.setButtonStarred('" + serverId + "', true)");
		else
			templateForm.executeJavascript("Template.setButtonStarred('" + serverId + "', false)");
	}
	
	/**
	 * Returns true as soon as any child schedule's serverId is among noteLinkedIds; no children or
	 * no match gives false.
	 */
	public static boolean subsessionsHaveNotes(Context ctx, ArrayList<String> noteLinkedIds, String serverId) {
		boolean hasNotes = false;
		QueryResults subsessions = FMDatabase.getDatabase(ctx)
				.rawQuery("SELECT schedules.serverId FROM schedules INNER JOIN sessions ON sessionId = sessions.rowid WHERE schedules.parentServerId = ? ORDER BY date, sessions.sortText, upper(title) ASC", new String[] {serverId});
		while(subsessions.moveToNext()) {
			hasNotes = noteLinkedIds.contains(subsessions.getString(0));
			if (hasNotes) break;
		}
		return hasNotes;
	}
	
	/**
	 * Collects child schedule serverIds that have at least one visible handout. The join yields
	 * one row per handout, so a child can appear more than once; callers only use contains. On
	 * error the ids gathered so far are returned.
	 */
	private List<String> subsessionsWithHandouts(Context ctx, String serverId) {
		List<String> handoutSessions = new ArrayList<String>();
		try {
			QueryResults subsessions = FMDatabase
					.getDatabase(ctx)
					.rawQuery(
							"SELECT schedules.serverId FROM schedules INNER JOIN sessions ON schedules.sessionId = sessions.rowid "
									+ "INNER JOIN sessionHandouts ON sessions.rowid = sessionHandouts.sessionId WHERE schedules.parentServerId = ?"
									+ " AND (sessionHandouts.holdUntil IS NULL OR sessionHandouts.holdUntil < ?) AND (sessionHandouts.removeAfter IS NULL OR sessionHandouts.removeAfter > ?)",
							new String[] {
									serverId,
									Long.toString(new Date().getTime() / 1000),
									Long.toString(new Date().getTime() / 1000) });
			while (subsessions.moveToNext()) {
				handoutSessions.add(subsessions.getString(0));
			}
		} catch (Exception ex){
			ex.printStackTrace();
			FMApplication.handleSilentException(ex);
		}
			
		return handoutSessions;
	}
	
	/**
	 * Collects child schedule serverIds that have user notes, in date, sortText and title order;
	 * on error the ids gathered so far are returned.
	 */
	private List<String> subsessionsWithNotes(Context ctx, String serverId) {
		List<String> noteSessions = new ArrayList<String>();
		try {
			List<String> noteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(ctx, false);
			QueryResults subsessions = FMDatabase
					.getDatabase(ctx)
					.rawQuery(
							"SELECT schedules.serverId FROM schedules INNER JOIN sessions ON sessionId = sessions.rowid WHERE schedules.parentServerId = ? ORDER BY date, sessions.sortText, upper(title) ASC",
							new String[] { serverId });
			while (subsessions.moveToNext()) {
				if (noteLinkedIds.contains(subsessions.getString(0)))
					noteSessions.add(subsessions.getString(0));
			}
		}catch (Exception ex){
			ex.printStackTrace();
			FMApplication.handleSilentException(ex);
		}
		return noteSessions;
	}

	/**
	 * Adds the show theme block only when features has themeBlock, a non-empty themeSettings
	 * object and themeBlock has content; JSON errors are printed and the template is returned as
	 * is.
	 */
	private Template parseTheme(Template tpl){
		FMDatabase.getDatabase(activity);
		try {
			JSONObject showThemeSettings = null;
			JSONObject showFeatures = SyncEngine.getShowRecord(activity).getJSONObject("features");
			if (showFeatures.has("themeSettings")) {
				showThemeSettings = showFeatures.getJSONObject("themeSettings");
			}
			if (showFeatures.has("themeBlock")
					&& showThemeSettings != null
					&& showThemeSettings.length() > 0) {
				JSONObject showThemeData = showFeatures.getJSONObject("themeBlock");
				if (showThemeData.has("content")) {
					tpl.assign("SHOWTHEMEBLOCK", showThemeData.getString("content"));
					tpl.parse("main.showthemeblock");
				}
			}
		} catch (JSONException ex){
			ex.printStackTrace();
		}	

		return tpl;
	}
	
	
	
	
	
	/**
	 * Builds and shows the action menu for one handout. It first checks three unlock levels, then
	 * offers Open or Download and Stream depending on download state, plus Email and notes when
	 * their features allow. Everything is static so the page link can call it with only the
	 * activity, URL parameters and fragment.
	 */
	public static void handleHandoutAction(final Activity mActivity, final HashMap<String, String> parameters, final Fragment mCurrentFragment) {
		final Context ctx = mActivity;
		String trackServerId = "";
		boolean isTrackLocked = false;
		// Lock checks use the shared owningId and sessionId, so they describe whichever event last
		// set the statics.
		boolean isSessionLocked = SyncEngine.isFeatureLocked(ctx, "session::" + owningId + "::eventHandouts", false);
		boolean areAllHandoutsLocked = SyncEngine.isFeatureLocked(ctx, "eventHandouts", false);
		
		// The handout is looked up by the rowId URL parameter; when no row matches, nothing is
		// shown.
		QueryResults handout = FMDatabase
				.getDatabase(ctx)
				.rawQuery("SELECT sessionHandouts.serverId, sessions.serverId, sessionHandouts.name, sessions.title, sessionHandouts.permalink, "
						+ "sessionHandouts.type, sessionHandouts.removeAfter FROM sessionHandouts INNER JOIN sessions "
						+ "ON sessions.rowid = sessionHandouts.sessionId WHERE sessionHandouts.rowId = ? ",
						new String[] { parameters.get("rowId") });
		
		if (handout.moveToFirst()) {
			String url = handout.getString(4);
			QueryResults track = FMDatabase.getDatabase(ctx)
					.rawQuery("SELECT tracks.serverId FROM tracks INNER JOIN trackSessions ON tracks.rowid = trackSessions.trackId WHERE trackSessions.sessionId = ?", 
							new String[] {Long.toString(EventDetailFragment.sessionId)});
			// Stops at the first locked track, leaving trackServerId naming that track for the
			// unlock feature.
			while (track.moveToNext()) {
				trackServerId = track.getString(0);
				isTrackLocked = SyncEngine.isFeatureLocked(ctx, "track::" + trackServerId + "::eventHandouts", false);
				if (isTrackLocked) break;
			}
			// Precedence is all handouts, then this session, then a track. Each branch starts the
			// unlock flow and returns; a successful unlock calls this method again, which
			// re-checks every lock.
			if (areAllHandoutsLocked) {
				SyncEngine.handleUnlock(ctx, "eventHandouts", new SyncEngine.UnlockDelegate() {
					@Override
					public void unlockFinished(Context ctx, Boolean unlocked, String[] features) {
						// The global branch re-enters whenever the returned features include
						// eventHandouts.
						if (features != null) {
							for (String feature_name : features) {
								if ("eventHandouts".equals(feature_name)) {
									EventDetailFragment.handleHandoutAction(mActivity, parameters, mCurrentFragment);
								}
							}
						}
					}
				});
				return;
			} else if (isSessionLocked) {
				final String feature = "session::" + owningId + "::eventHandouts";
				SyncEngine.handleUnlock(ctx, feature, new SyncEngine.UnlockDelegate() {
					@Override
					public void unlockFinished(Context ctx, Boolean unlocked, String[] features) {
						if (unlocked && features != null) {
							for (String feature_name : features) {
								if (feature.equals(feature_name)) {
									EventDetailFragment.handleHandoutAction(mActivity, parameters, mCurrentFragment);
									break;
								}
							}
						}
					}
				});
				return;
			} else if (isTrackLocked) {
				final String feature = "track::" + trackServerId + "::eventHandouts";
				SyncEngine.handleUnlock(ctx, feature, new SyncEngine.UnlockDelegate() {
					@Override
					public void unlockFinished(Context ctx, Boolean unlocked, String[] features) {
						if (unlocked && features != null) {
							for (String feature_name : features) {
								if (feature.equals(feature_name)) {
									EventDetailFragment.handleHandoutAction(mActivity, parameters, mCurrentFragment);
									break;
								}
							}
						}
					}
				});
				return;
			}
			
			
			
			// Menu labels and their listeners are added to two lists in step, so each label's
			// index matches its listener.
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

			builder.setTitle(SyncEngine.localizeString(ctx, 
					"What would you like to do with this handout?",
					"What would you like to do with this handout?", CAPTION_CONTEXT));
			ArrayList<String> menuItems = new ArrayList<String>();
			ArrayList<OnClickListener> listeners = new ArrayList<OnClickListener>();
			final String handoutId = handout.getString(0);
			final String sessionServerId = handout.getString(1);
			final String handoutName = handout.getString(2);
			final String exhibitorName = handout.getString(3);
			final String handoutType = handout.getString(5);
			// True when the handout has no removeAfter value; only then is the notes option
			// offered.
			final boolean removeAfter = handout.isNull(6);
						
			// The last path segment of the permalink, for example "agenda.pdf" from
			// ".../files/agenda.pdf", also matches download rows stored by name.
			final String cachedFilename = url.substring(url.lastIndexOf("/") + 1);
			
			Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?", new String[] { url, cachedFilename});
			if (dl.moveToFirst()) {
				// A finished or recorded download offers Open; a row whose completed column is
				// null adds neither Open nor Download.
				if (!dl.isNull(0)) {
					dl.getString(1);
					final String path = dl.getString(2);
					menuItems.add(SyncEngine.localizeString(ctx, "Open", "Open", CAPTION_CONTEXT));
					listeners.add(new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UserDatabase.logAction(ctx, "Opening Session Handout", sessionServerId, handoutId);
							// skipSplashScreen is stored before handing off to another app.
							ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
							// A missing type is treated as PDF. The chooser intent is wrapped so
							// that a failure shows a dialog asking the user to install a viewer.
							if (handoutType == null || handoutType.equalsIgnoreCase("pdf")) {
								try {
								// in case no app can open pdf file
								Intent i = new Intent(Intent.ACTION_VIEW);
								File file = new File(path);
								i.setDataAndType(Uri.fromFile(file), "application/pdf");
								ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
								} catch (Exception ex) {
									new AlertDialog.Builder(ctx).setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found", CAPTION_CONTEXT))
									.setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type.", CAPTION_CONTEXT))
									.setNegativeButton(SyncEngine.localizeString(ctx, "OK", CAPTION_CONTEXT), null)
									.create()
									.show();
								}
							} else if (handoutType.equalsIgnoreCase("mp3")) {
								Intent i = new Intent(Intent.ACTION_VIEW);
								File file = new File(path);
								i.setDataAndType(Uri.fromFile(file), "audio/mp3");
								ctx.startActivity(i);
							}
						}
					});
				}
			} else {
				// Without a download row the handout can be downloaded; mp3 handouts can also be
				// streamed.
				menuItems.add(SyncEngine.localizeString(ctx, "Download Handout", "Download Handout", CAPTION_CONTEXT));
				listeners.add(new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Connectivity is checked on tap and again inside the runnable before
						// logging and queueing the download with DownloadsManager.
						Runnable downloader = new Runnable() {
							@Override
							public void run() {
								ConnectivityCheck
									.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
										@Override
										public void onConnectionEstablished() {
											UserDatabase.logAction(ctx, "Downloading Session Handout", sessionServerId, handoutId);
											DownloadsManager.addDownload(ctx, "sessionHandout", sessionServerId, exhibitorName, handoutId, handoutName, url);
										}
									});
								}
							};
						ConnectivityCheck
							.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
								@Override
								public void onConnectionEstablished() {
									downloader.run();
								}
							});
					}
				});
				if (handoutType != null && handoutType.equalsIgnoreCase("mp3")) {
					menuItems.add(SyncEngine.localizeString(ctx, "Stream", "Stream", CAPTION_CONTEXT));
					listeners.add(new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ConnectivityCheck
								.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
									@Override
									public void onConnectionEstablished() {
										try {
											ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
											UserDatabase.logAction(ctx, "Opening Session Handout", sessionServerId, handoutId);
											Intent i = new Intent();
						                    i.setAction(android.content.Intent.ACTION_VIEW);
						                    i.setDataAndType(Uri.parse(url), "audio/*");
											ctx.startActivity(i);
										} catch (Exception ex){
											ex.printStackTrace();
										}
									}
								});
							}
					});
				}
			}
			
			dl.close();
			
			// add email handout option if the feature is enabled
			if (SyncEngine.isFeatureEnabled(ctx, "emailEventHandouts", true)) {
				// Email is on unless the feature is disabled; the subject reads "<handout name>
				// from <session title>" (exhibitorName holds sessions.title) and the body is the
				// permalink.
				menuItems.add(SyncEngine.localizeString(ctx, "Email Handout", "Email Handout", CAPTION_CONTEXT));
				listeners.add(new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
							UserDatabase.logAction(ctx, "Emailing Session Handout", sessionServerId, handoutId);
	
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse("mailto:?subject=" + Uri.encode(handoutName) + "%20from%20" + Uri.encode(exhibitorName) + "&body=" + Uri.encode(url)));
							ctx.startActivity(i);
					}
				});
			}
			
			// The notes option is limited to PDF or untyped handouts, the handoutsTakeNotes
			// feature and handouts without removeAfter.
			boolean allowEvernoteHandouts = handoutType == null || handoutType.equalsIgnoreCase("pdf");
			if (allowEvernoteHandouts && SyncEngine.isFeatureEnabled(ctx, "handoutsTakeNotes", true) && removeAfter) {
				menuItems.add(PDFViewer.getHandoutButtonText(ctx, handoutId, "session", CAPTION_CONTEXT));
				listeners.add(new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							((ScreenRendererActivity)ctx).disableSplashScreen();
						}
						catch (Exception ex){
							ex.printStackTrace();
						}
						PDFViewer.handlePDFAction(ctx, handoutId, "session");
					};
				});
			}
			
			// Shows the collected labels and listeners as one menu.
			Utils.showHandoutMenu(ctx, menuItems, listeners);
		}
	}
	
	final String LIMESURVEY_BASEURL = "http://survey.example/index.php?sid=24333&newtest=Y&lang=en";
	/**
	 * Seven question ids used in order, one per speaker row, in the external survey branch of
	 * overrideUrl.
	 */
	final int[] qids = { 42, 43, 44, 45, 50, 51, 52 };
	/**
	 * Session attribute name that marks a session for the external survey.
	 */
	final String LIMESURVEY_KEY = "LimeSurvey";
	
	@Override
	public void onStart() {
		// Pairs with removeListener in onStop, so downloadsChanged only fires while the fragment
		// is visible.
		DownloadsManager.addListener(this);
		super.onStart();
	}
	
	@SuppressWarnings("resource")
	public static List<String> getHandoutIdsWithNotes(Context ctx, String type) {
		String linkedIds = "";
		Cursor notes = null;
		try {
			notes = UserDatabase.getDatabase(ctx).rawQuery("SELECT handoutId FROM userHandoutNotes WHERE notes IS NOT NULL", null);
			while (notes.moveToNext()) {
				// Rowids are joined with commas, for example 3 and 7 give "3,7", which is placed
				// into the IN clause.
				if (linkedIds.length() > 0) linkedIds += ",";
				linkedIds += Long.toString(notes.getLong(0));
			}
		} catch (Exception ex){
			ex.printStackTrace();
		} finally {
			if(notes != null) notes.close();
		}
		
		List<String> handoutIds = new ArrayList<String>();
		// With no noted handouts the second query is skipped and an empty list is returned.
		if (linkedIds.length() > 0) {
			try {
				QueryResults handouts = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM sessionHandouts WHERE rowid IN (" + linkedIds + ")", null);
				while (handouts.moveToNext()) {
					handoutIds.add(handouts.getString(0));
				}
			}
			catch (Exception ex){
				ex.printStackTrace();
			}	
		}
		
		return handoutIds;
	}
	
	/**
	 * Builds the page off the UI thread: onPreExecute hides the WebView and shows loading,
	 * doInBackground runs the queries and template fills and returns HTML, and onPostExecute loads
	 * it. It writes many fields of the fragment that later handlers read.
	 */
	private class InitializeEventDetailTask extends AsyncTask<Void, Void, String> {
		
		/**
		 * Inside this task these constants take precedence over the outer ones, so detail rows use
		 * the template variables NAME and VALUE.
		 */
		private static final String ARBITRARY_BUTTON_APPEND = "/arbitrarybutton";
		private static final String BOOKMARK_ABSTRACT = "bookmarkabstract";
		
		private static final String ATTRIBUTENAME = "NAME";
		private static final String ATTRIBUTEVALUE = "VALUE";

		boolean firstLoad;
		private boolean reload = false;
		private String chevronUrl = "file:///android_asset/chevron.png";
		Handler handler = new Handler();
		/**
		 * Receives sessions.exhibitorId in doInBackground and is copied to shownExhibitorServerId
		 * for onResume.
		 */
		String exhibitorServerId = "";
		
		@Override
		public void onPreExecute() {
			
			// In a sidebar the navbar gets a MessageCenterNav titled "Schedule Item"; otherwise it
			// is hidden.
			if (inSidebar) {
				messageCenterNav = new MessageCenterNav(EventDetailFragment.this, parentView.findViewById(R.id.message_center_navbar), SyncEngine.localizeString(activity, "Schedule Item"), false);
			} else {	
				findViewById(R.id.message_center_navbar).setVisibility(View.GONE);
			}
			showLoadingDialog();
			if (webView != null) {
				webView.setVisibility(View.INVISIBLE);
			}
		}
		
		// handoutDownload specific queries
		  private static final String QUERY_HANDOUT_DOWNLOAD = "SELECT completed FROM userDownloads WHERE url = ?";
		  /**
		   * Returns the custom buttons for this schedule: an ARS button first when enabled, then
		   * each entry of the JSON array in the first scheduleAttributes value.
		   */
		  private ArrayList<ArbitraryButton> getArbitraryButtons() {
				QueryResults scheduleArbitraryButtons = FMDatabase.getDatabase(activity)
							.rawQuery("SELECT value FROM scheduleAttributes WHERE scheduleId = ?", new String[] {Long.toString(scheduleId)});
				ArrayList<ArbitraryButton> arbitraryButtons = new ArrayList<ArbitraryButton>();
				// The ARS target carries scheduleServerId, which is the parent's id when the
				// subsession rating roll-up applied earlier in doInBackground.
				if(enableARS) {
					ArbitraryButton arsButton = new ArbitraryButton();
					arsButton.label = SyncEngine.localizeString(activity, "Audience Response System", "Audience Response System", CAPTION_CONTEXT);
					arsButton.css_class = "ars-btn";
					arsButton.target = SyncEngine.urlscheme(activity) + "://ars?session=" + scheduleServerId;
					arbitraryButtons.add(arsButton);
				}
				if (scheduleArbitraryButtons.moveToFirst()) {
					try {
						JSONArray arbitraryButtonsJson = new JSONArray(scheduleArbitraryButtons.getString(0));
						for(int i = 0; i < arbitraryButtonsJson.length(); i++) {
							JSONObject arbitraryButtonJson = arbitraryButtonsJson.getJSONObject(i);
							if (arbitraryButtonJson != null) {
								ArbitraryButton arbitraryButton = new ArbitraryButton();
								arbitraryButton.label = arbitraryButtonJson.optString("label");
								arbitraryButton.icon = arbitraryButtonJson.optString("icon");
								arbitraryButton.css_class = arbitraryButtonJson.optString("css_class");
								String target = arbitraryButtonJson.optString("target");
								// Targets without "://" and not starting with "mailto:" get the
								// show abbreviation as scheme, so "agenda" becomes
								// "<abbr>://agenda/arbitrarybutton"; every target then gets the
								// suffix.
								if (target != null) {
									if (!target.contains("://")
											&& !target.startsWith("mailto:"))
										target = SyncEngine.abbreviation(activity) + "://" + target; 									
									arbitraryButton.target = target + ARBITRARY_BUTTON_APPEND;
								}
								// A button without a target points at "#".
								if (arbitraryButton.target == null) {
									arbitraryButton.target = "#";
								}
								arbitraryButtons.add(arbitraryButton);
							}
						}
					} catch (Exception ex) {
						// Bad JSON stops parsing at that point; the buttons already built are
						// still returned.
						ex.printStackTrace();
					}
				}
				return arbitraryButtons;
			}
		
		/**
		 * One custom button: label text, CSS class, tap target and icon class.
		 */
		private class ArbitraryButton {
			public String label;
			public String css_class;
			public String target;
			public String icon;
		}
		
		/**
		 * One abstract row in the session's abstracts section, with its display text, ids,
		 * bookmark flag and embargo data.
		 */
		class SessionAbstract implements Comparable {
			String displayText;
			long rowid;
			boolean bookmarked;
			String serverId;
			String sortText;
			String embargoType;
			Date embargoDate;
			
			@Override
			public int compareTo(Object o) {
				// With abstractsSortBookmarksFirst on and equal bookmark state, display text
				// decides; with the feature off and equal state the result is 0; otherwise the
				// bookmarked one comes first.
				SessionAbstract other = (SessionAbstract)o;
				if (SyncEngine.isFeatureEnabled(activity, "abstractsSortBookmarksFirst", true) && bookmarked == other.bookmarked)
					return HumanComparer.compareStringTo(displayText, other.displayText);
				else if (other.bookmarked == bookmarked)
					return 0;	
				else if (other.bookmarked)
					return 1;
				else
					return (bookmarked)?-1:1;
			}
		}
		
		/**
		 * Sort order used for the abstracts section: bookmarked abstracts first when the feature
		 * is on, then human-friendly text order.
		 */
		private class AbstractComparator implements Comparator<SessionAbstract> {
			List<String> bookmarkedAbs;
			boolean sortBookmarksFirst;
			
			/**
			 * The bookmarked ids and the feature flag are read once here, not on every comparison.
			 */
			public AbstractComparator(Context ctx) {
				bookmarkedAbs = UserDatabase.getBookmarkedAbstractIds(ctx);
				sortBookmarksFirst = SyncEngine.isFeatureEnabled(activity, "abstractsSortBookmarksFirst", true);
			}
			
			@Override
			public int compare(SessionAbstract abs1, SessionAbstract abs2) {
				// Bookmark state only decides the order when exactly one of the two is bookmarked;
				// otherwise display text does.
				if (sortBookmarksFirst) {
					boolean abs1Bookmarked = bookmarkedAbs.contains(abs1.serverId);
					boolean abs2Bookmarked = bookmarkedAbs.contains(abs2.serverId);
					if (abs1Bookmarked && !abs2Bookmarked) {
						return -1;
					} else if (abs2Bookmarked && !abs1Bookmarked) {
						return 1;
					}
				}
				return HumanComparer.compareStringTo(abs1.displayText, abs2.displayText);
			}
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// Runs on a background thread and returns the finished HTML. It sets the shared ids,
			// strings and flags read later by overrideUrl, the receiver and onLoadFinished, and
			// fills the template in page order: title, details, buttons, description, topics,
			// speakers, abstracts, tracks, exhibitor, handouts.
			detailInterface = new DetailInterface(activity,webView);
			// get the schedule id and fetch from sql
			Bundle args = getArguments();
			// The shared scheduleId is set from the argument before any query uses it.
			scheduleId = args.getLong("id");
			ShowDatabase db = FMDatabase.getDatabase(activity);
			
			handoutsWithNotes = UserDatabase.getHandoutIdsWithNotes(activity, "session");
			
			SharedPreferences settings = ShellUtils.getSharedPreferences(activity, PREFS_NAME, Context.MODE_PRIVATE);
			showBookmarkToast = settings.getBoolean("showbookmarktoast", true);
			language = SyncEngine.getLanguage(activity);
			

			timeFormatter = Utils.getTimeFormat(activity);
			timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
			
			noteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(activity);
			// First query gives title, start, duration, the schedule and session serverIds and the
			// session type; it assumes the schedule row exists.
			QueryResults event = db.rawQuery("SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.locationDescription, coalesce(sessions.description,''), sessions.rowid, schedules.serverId, sessions.serverId, sessions.type FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid=?", new String[] {Long.toString(scheduleId)});
			event.moveToFirst();

			setTimedAction("Event Detail");

			// scheduleServerId is also the timed-action id, and owningId is the session serverId.
			scheduleServerId = event.getString(7);
			setTimedId(scheduleServerId);
			owningId = event.getString(8);
			String eventType = event.getString(9);
			// notBookmarkedString labels the add action and bookmarkedString the remove action.
			notBookmarkedString = SyncEngine.localizeString(activity, "Add to schedule", "Add to schedule", CAPTION_CONTEXT);
			bookmarkedString = SyncEngine.localizeString(activity, "Remove from schedule", "Remove from schedule", CAPTION_CONTEXT);
			
			// Handout and note lists for child schedules are computed once and consulted per topic
			// row below.
			List<String> handoutSubsessions = EventDetailFragment.this.subsessionsWithHandouts(activity, scheduleServerId);
			List<String> noteSubsessions = subsessionsWithNotes(activity, scheduleServerId);

			setActionBarTitle(SyncEngine.localizeString(activity, "Event", "Event", CAPTION_CONTEXT));

			// With a boothSchedules row, column 8 is the linked booth's serverId; otherwise it is
			// schedules.locationBoothId. The other columns are the same in both queries.
			boolean hasBooth = FMDatabase.queryHasResults(activity, "SELECT rowid FROM boothSchedules WHERE scheduleId = ? LIMIT 1", new String[] {Long.toString(scheduleId)});
			if(hasBooth){
				// Columns: 0 title, 1 date, 2 duration, 3–4 schedule and session location, 5
				// description, 6 session rowid, 7 schedule serverId, 8 booth id, 9 session
				// exhibitorId, 10 parentServerId, 11 schedule exhibitorServerId, 12–13 sponsor
				// images, 14–15 sponsor links, 16 checkinEnabled, 17 allowAddToSchedule, 18
				// session serverId, 19 prepopulate, 20–21 audience response and questions flags.
				event = db.rawQuery("SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.locationDescription, coalesce(sessions.description,''), sessions.rowid, schedules.serverId, booths.serverId, sessions.exhibitorId, schedules.parentServerId, schedules.exhibitorServerId, schedules.sponsorImageUrl, sessions.sponsorImageUrl, schedules.sponsorLinkURL, sessions.sponsorLinkURL, sessions.checkinEnabled, schedules.allowAddToSchedule, sessions.serverId,  schedules.prepopulate, schedules.audienceResponseEnabled, schedules.questionsEnabled "
						+ 	  "FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid INNER JOIN booths ON booths.rowid = boothSchedules.boothId WHERE schedules.rowid=?", new String[] {Long.toString(scheduleId)});
			} else {
				event = db.rawQuery("SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.locationDescription, coalesce(sessions.description,''), sessions.rowid, schedules.serverId, schedules.locationBoothId, sessions.exhibitorId, schedules.parentServerId, schedules.exhibitorServerId, schedules.sponsorImageUrl, sessions.sponsorImageUrl, schedules.sponsorLinkURL, sessions.sponsorLinkURL, sessions.checkinEnabled, schedules.allowAddToSchedule, sessions.serverId, schedules.prepopulate, +schedules.audienceResponseEnabled, schedules.questionsEnabled "
						+		  "FROM schedules  INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid=?", new String[] {Long.toString(scheduleId)});
			}
			event.moveToFirst();
			
			sessionId = event.getLong(6);
			String boothID = event.getString(8);
			// A missing booth id becomes "0" so the booth query gets a non-null argument.
			if(boothID == null){
				boothID = "0";
			}
			System.out.println("Found boothId for this event: " + boothID);
			exhibitorServerId = event.getString(9);
			// Copies of the shared ids that onResume puts back after another event detail has
			// replaced them.
			shownSessionId = sessionId;
			shownExhibitorServerId = exhibitorServerId;
			shownOwningId = owningId;
			
			sessionServerId = event.getString(18);
			allowBookmark = event.getInt(17) != 0;
			
			// Enable if audience response or questions are enabled
			 enableARS = event.getInt(20) == 1 || event.getInt(21) == 1;

			//Build template and assign the information loaded in the above query
			Template tpl = FMTemplateTheme.getTemplate(activity, "Events", null, sessionServerId);
	    	tpl.assign("DETAILTYPE", "session");
	    	templateForm = new TemplateForm(activity, tpl);
	    	
	    	// setWebview runs on the UI thread because this method does not.
	    	activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if (webView != null && templateForm != null)
						templateForm.setWebview(webView);
					
				}});
	    	
			boolean hasMap = false;
	    	try {
				// The sidebar is configured through visibility, title, class and URL overrides,
				// then parsed once at the end of this block.
				sidebar = new TemplateSidebar(activity, tpl, "session", webView);
				sidebar.setUrlVariable("SERVERID", event.getString(7));
				
				// check if bookmarked
				if (UserDatabase.isScheduleBookmarked(activity, scheduleId)) { 
					// A bookmarked event starts with the remove title and the "toggled" class on
					// add_schedule_session.
					sidebar.addTitleOverride("add_schedule_session", sidebar.getButtonTitle("add_schedule_session", true, CAPTION_CONTEXT));
					sidebar.addClassOverride("add_schedule_session", "toggled");
				}
				
				// is calendar option enabled
				if (!isCalendarValid() || !SyncEngine.isFeatureEnabled(activity, "copyToPhoneCalendar", false)) 
					sidebar.setVisible("session_add_calendar", false);
				
				// is Ratable
				boolean showRating = false;
				// Rating shows when sessionRating is on (default on) and no ratable attribute
				// equals "false"; the subsession and parent-session features below can then hide
				// it.
				try {
					boolean showRate = SyncEngine.isFeatureEnabled(activity, "sessionRating", true);
					if (showRate) {
						showRating = true;
						QueryResults ratingEnabled = db.rawQuery("SELECT value FROM scheduleAttributes WHERE lower(name) = 'ratable' AND scheduleId = ?", new String[] {
							Long.toString(scheduleId)
						});
						if (ratingEnabled.moveToFirst() && ratingEnabled.getString(0).equalsIgnoreCase("false")) {
							showRating = false;
						}
					}
					
					// A subsession has a non-empty parentServerId; a parent session is one that
					// other schedules name as their parent.
					boolean isSubsession = event.getString(10) != null && !event.getString(10).isEmpty();
					boolean isParentSession = FMDatabase.queryHasResults(activity, "SELECT schedules.rowid FROM schedules WHERE schedules.parentServerId = ?", new String[] {event.getString(7)});
					
					// Only one rule applies, in this order: roll-up to the session level, then
					// disable on subsessions, then disable on parents.
					if (SyncEngine.isFeatureEnabled(activity, "rateSubsessionSpeakersAtSessionLevel", false)) {
						if (isSubsession) {
							// From here on scheduleServerId is the parent's id, so the rate link,
							// ARS target, check-in URL, survey lookup and calendar rowid lookup
							// all use the parent schedule.
							scheduleServerId = event.getString(10);
							sidebar.setUrlOverride("rate_session", SyncEngine.urlscheme(activity) + "://rateSession" + "?session=" + scheduleServerId);
						}
					} else if (SyncEngine.isFeatureEnabled(activity, "disableRatingsOnSubsessions", false) && isSubsession) {
						showRating = false;
					} else if (SyncEngine.isFeatureEnabled(activity, "disableRatingsOnParentSessions", false) && isParentSession) {
						showRating = false;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					Rollbar.reportException(ex);
				}
				// Visibility is only touched to hide the item, so a shown rating keeps the
				// sidebar's own default.
				if (!showRating)
					sidebar.setVisible("rate_session", showRating);
				
				// has booth
				hasMap = false;
				
				// The translated schedule location is tried first; a blank result falls back to
				// the session location.
				location = getTranslation("location_description", event.getString(3));
				// fallback to session location_description if schedule location_description is empty
				if (location == null || location.trim().length() == 0) {
					location = Utils.getSessionTranslation(activity, "location_description", event.getString(4), language, Long.toString(EventDetailFragment.sessionId));
				}
				
				// A booth match supplies the map place and booth ids and turns on the map link; no
				// match leaves hasMap false.
				QueryResults booth = db.rawQuery("SELECT name, number, booths.serverId, places.serverId FROM booths INNER JOIN places on places.rowid = placeId WHERE booths.serverId = ?", new String[] { boothID });
				if (booth.moveToNext()) {
					placeId = booth.getString(3);
					boothId = booth.getString(2);
					
					hasMap = true;
					// With no location text, the booth number stands in as the location.
					if(location == null || location.trim().length() == 0){
						location = booth.getString(1);
						locationUrl = SyncEngine.urlscheme(activity) + "://map?map=" + booth.getString(3) + "&booth=" + booth.getString(2);
					} else {
						locationUrl = SyncEngine.urlscheme(activity) + "://map?map=" + booth.getString(3) + "&booth=" + booth.getString(2);
					}
				}
				// see_booth is hidden without a map, otherwise pointed at the booth's map URL.
				if (!hasMap) {
					sidebar.setVisible("see_booth", false);
				} else {
					sidebar.setUrlOverride("see_booth", locationUrl);
				}
				
				// is bookmark feature enabled
				if (!allowBookmark) {
					// The add button is hidden when the schedule does not allow adding.
					sidebar.setVisible("add_schedule_session", false);
				}
	
				// handle session verification url
				boolean sessionVerificationEnabled = false;
				try {
					boolean sessionverifyFTE = false;
					sessionverifyFTE = SyncEngine.isFeatureEnabled(activity, "sessionVerification", false);
					// Check-in appears only when the sessionVerification feature is on and the
					// session has checkinEnabled = 1.
					if (sessionverifyFTE && event.getInt(16) == 1) {
						tpl.assign("CHECKINURL","sessioncheckin");
						tpl.parse("main.actions.checkin");
						sessionVerificationEnabled = true;
							
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					Rollbar.reportException(ex);
				}
				// Check-in and ARS sidebar items are hidden when those features are off for this
				// event.
				if (!sessionVerificationEnabled){
					sidebar.setVisible("session_checkin", false);	
				}
				if(!enableARS){
					sidebar.setVisible("session_ars", false);	
				}
				
				// Parsed after every override above has been set.
				sidebar.parse(CAPTION_CONTEXT);
				
			} catch (Exception ex){
				// A failure anywhere in the sidebar block is reported and the page build continues
				// with the rest of the content.
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
	    	
			// Schedule-level sponsor image and link are used first, falling back to the session's;
			// blank strings count as absent.
			String sponsorImg = null, sponsorUrl = null;
			
			try {
				
				// use eventlevel sponsors first, fall back to session level sponsor
				if(event.getString(12) != null && event.getString(12).trim().length() > 0){
					sponsorImg = event.getString(12);
				} else if (event.getString(13) != null && event.getString(13).trim().length() > 0){
					sponsorImg = event.getString(13);
				}
				
				if(event.getString(14) != null && event.getString(14).trim().length() > 0){
					sponsorUrl = event.getString(14);
				} else if (event.getString(15) != null && event.getString(15).trim().length() > 0) {
					sponsorUrl = event.getString(15);
				}
			
				
				// The sponsor block is added only when there is an image; the link is optional.
				if (sponsorImg != null) {
					tpl.assign("IMAGEURL", sponsorImg);
					if (sponsorUrl != null) {
						tpl.assign("BTNURL", sponsorUrl);
					}
					tpl.parse("main.content.section.item.image_link");
					tpl.parse("main.content.section.item");
				}
			} catch (Exception ex){
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}

			/*
			 * box with the eventTitle and coloured header
			 */
			try {
				// eventTitle is the translated title, reused by the calendar copy, notes and
				// check-in screens.
				eventTitle = getTranslation("title", event.getString(0));
				tpl.assign("TEXT", eventTitle);
				tpl.parse("main.content.section.item.title");
				tpl.parse("main.content.section.item");
			} catch (Exception ex){
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
			
			/*
			 * UI BLOCK: Details
			 */
			tpl.assign("SECTIONHEADERCLASS", "header");
			// Blocks are filled innermost first, then the enclosing item and section are parsed;
			// SECTIONHEADERCLASS is cleared after this first section so only it carries the header
			// class.
			tpl.parse("main.content.section");
			tpl.assign("SECTIONHEADERCLASS", "");
			
			
			// schedules.date is epoch seconds, so 1700000000 becomes 1700000000000 ms; duration
			// stays in minutes.
			eventStart = (long) (event.getDouble(1) * 1000);
			eventDuration = (long)event.getDouble(2);
			
			// Local formatters for the page, both set to the show's time zone so dates read in
			// show-local time.
			SimpleDateFormat timeFormatter = Utils.getTimeFormat(activity);
			SimpleDateFormat dateFormatter = Utils.getDateFormat(activity);
			
			timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
			dateFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
		
			
			Date eventStartDate = new Date(eventStart);	// eventStart is a long

			
			// parent session.
			try {
				// A subsession gets a Session row linking to its parent event in the right pane.
				if(event.getString(10) != null){
					QueryResults parentEvent = db.rawQuery("SELECT sessions.title FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?", new String[] {event.getString(10)});
					if(parentEvent.moveToFirst()){
						String parentUrl = SyncEngine.urlscheme(activity) + "://event?event=" + event.getString(10) + "&position=right";
						tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(activity, "Session", "Session", CAPTION_CONTEXT) + ": ");
						tpl.assign(ATTRIBUTEVALUE, Utils.formatHyperlink(parentUrl, parentEvent.getString(0))); 
						tpl.parse("main.content.section.item.table.table_row");
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
			
			try {
				// The location row is a map link when a booth was found, otherwise plain text;
				// blank locations add no row.
				if (location != null && location.trim().length() > 0) {
					if (hasMap && locationUrl != null) {
						tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(activity, "Location", "Location", CAPTION_CONTEXT) + ": ");
						tpl.assign(ATTRIBUTEVALUE, Utils.formatHyperlink(locationUrl, location)); 

						tpl.parse("main.content.section.item.table.table_row");
					} else {
						tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(activity, "Location", "Location", CAPTION_CONTEXT) + ":");
						tpl.assign(ATTRIBUTEVALUE, location);
						tpl.parse("main.content.section.item.table.table_row");
					}
				}
			} catch (Exception ex){
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}

			// The Date row combines the show-local date and start time.
			StringBuilder dateDescription = new StringBuilder(dateFormatter.format(eventStartDate));
			dateDescription.append(" " + timeFormatter.format(eventStartDate));
			
			try {
				tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(activity, "Date", "Date", CAPTION_CONTEXT) + ":");
				tpl.assign(ATTRIBUTEVALUE, dateDescription.toString());
				tpl.parse("main.content.section.item.table.table_row");
			} catch (Exception ex){
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
			
			try {
				// A zero or negative duration adds no row.
				if (eventDuration > 0) {
					tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(activity, "Duration", "Duration", CAPTION_CONTEXT) + ":");
					tpl.assign(ATTRIBUTEVALUE, Utils.getDurationAsString(activity, (int)eventDuration));
					tpl.parse("main.content.section.item.table.table_row");
				}
			} catch (Exception ex){
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
			/*
			 * Check schedule attributes of the event. 
			 * Add them to the detail window if they are not null
			 */
			for (Attribute attribute: Utils.getAttributes(activity, "schedule", scheduleId)) {
				// Schedule attributes become detail rows; empty names or values are skipped.
				String attribName = attribute.name;
				String attribValue = attribute.value;
				
				if (attribName != null && attribValue != null && attribName.length() > 0 && attribValue.length() > 0) {
					// exhibitor_id and abstract_id values are serverIds, shown as the linked
					// record's name with its rowid as the link.
					if(attribName.toLowerCase().equals("exhibitor_id")){
						try {
							QueryResults exhibitor = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId, name FROM exhibitors WHERE serverId = ?", new String[] { attribValue });
							exhibitor.moveToFirst(); 
							tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", CAPTION_CONTEXT));
							tpl.assign("BTNURL", exhibitor.getString(0));
							tpl.assign(ATTRIBUTEVALUE, exhibitor.getString(1));
						} catch (Exception ex){
							ex.printStackTrace();
						}
					}
					else if(attribName.toLowerCase().equals("abstract_id")){
						try {
							QueryResults eventAbstract = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId, name FROM papers WHERE serverId = ?", new String[] { attribValue });
							eventAbstract.moveToFirst(); 
							tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(activity, "Abstract", "Abstract", CAPTION_CONTEXT));
							tpl.assign("BTNURL", eventAbstract.getString(0));
							tpl.assign(ATTRIBUTEVALUE, eventAbstract.getString(1));
						} catch (Exception ex){
							ex.printStackTrace();
						}
					} else if (attribValue.toLowerCase().startsWith("http://")
							|| attribValue.toLowerCase().startsWith("https://")) {
						// Web addresses are shown as links with the address as their text.
						tpl.assign(ATTRIBUTENAME, attribName);
						tpl.assign("BTNURL",attribValue);
						tpl.assign(ATTRIBUTEVALUE, attribValue);
					} else if (attribValue.toLowerCase().startsWith("mailto:")) {
						tpl.assign(ATTRIBUTENAME, attribName);
						tpl.assign("BTNURL",attribValue);
						// mailto values link to the address but display it without the "mailto:"
						// prefix.
						tpl.assign(ATTRIBUTEVALUE, attribValue.substring("mailto:".length()));
					} else {						
						// Plain values use table_row and skip the link row parse below via
						// continue.
						tpl.assign(ATTRIBUTENAME, attribName);
						tpl.assign(ATTRIBUTEVALUE, attribValue);

						tpl.parse("main.content.section.item.table.table_row");
						continue;
					}
					tpl.parse("main.content.section.item.table.link_table_row");
				}
			}
			
			/*
			 * Check session attributes of the event. 
			 * Add them to the detail window if they are not null
			 */
			
			for (Attribute attribute: Utils.getAttributes(activity, "session", sessionId)) {
				// Session attributes are rendered the same way, except abstracts that are
				// embargoed or missing are skipped.
				String attribName = attribute.name;
				String attribValue = attribute.value;
				
				if (attribName != null && attribValue != null && attribName.length() > 0
						&& attribValue.length() > 0) {
					if(attribName.toLowerCase().equals("exhibitor_id")){
						try {
							QueryResults exhibitor = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId, name FROM exhibitors WHERE serverId = ?", new String[] { attribValue });
							exhibitor.moveToFirst();
							tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", CAPTION_CONTEXT));
							tpl.assign("BTNURL", exhibitor.getString(0));
							tpl.assign(ATTRIBUTEVALUE, exhibitor.getString(1));
						} catch (Exception ex){
							ex.printStackTrace();
						}
					}
					
					else if(attribName.toLowerCase().equals("abstract_id")){
						try {
							QueryResults eventAbstract = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId, name, embargoDate, embargoType FROM papers WHERE serverId = ?", new String[] { attribValue });
							if (eventAbstract.moveToFirst()){
								Date embargoDate = new Date(eventAbstract.getLong(2)*1000);
								String embargoType = eventAbstract.getString(3);
								// continue skips both the row fill and the link row parse for this
								// attribute.
								if(AbstractsListFragment.isAbstractEmbargoed(embargoDate, embargoType)) {
									continue;
								}else {
									tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(activity, "Abstract", "Abstract", CAPTION_CONTEXT));
									tpl.assign("BTNURL", eventAbstract.getString(0));
									tpl.assign(ATTRIBUTEVALUE, eventAbstract.getString(1));
								}
								
							} else {
								continue;
							}
						} catch (Exception ex){
							ex.printStackTrace();
						}
					} else if (attribValue.toLowerCase().startsWith("http://")
							|| attribValue.toLowerCase().startsWith("https://")) {
						tpl.assign(ATTRIBUTENAME, attribName);
						tpl.assign("BTNURL",attribValue);
						tpl.assign(ATTRIBUTEVALUE, attribValue);
					} else if (attribValue.toLowerCase().startsWith("mailto:")) {
						tpl.assign(ATTRIBUTENAME, attribName);
						tpl.assign("BTNURL",attribValue);
						tpl.assign(ATTRIBUTEVALUE, attribValue.substring("mailto:".length()));
					} else {						
						tpl.assign(ATTRIBUTENAME, attribName);
						tpl.assign(ATTRIBUTEVALUE, attribValue);

						tpl.parse("main.content.section.item.table.table_row");
						continue;
					}
					tpl.parse("main.content.section.item.table.link_table_row");
				}
			}
			
			// Closes the details table and its item once every row is in.
			tpl.parse("main.content.section.item.table");
			tpl.parse("main.content.section.item");
			
			// dynamically build buttons
			ArrayList<ArbitraryButton> arbitraryButtons = getArbitraryButtons();
			// hasCustomButtons decides whether an extra item is parsed after the loop.
			boolean hasCustomButtons = !arbitraryButtons.isEmpty();
			for (ArbitraryButton arbitraryButton : arbitraryButtons) {
				// The class combines css_class and icon with a space, so "primary" and "star" give
				// "primary star"; the ARS button, which has no icon, keeps just "ars-btn".
				StringBuilder btnClass = new StringBuilder("");
				
				if (arbitraryButton.css_class != null) {
					btnClass.append(arbitraryButton.css_class);
				}
					
				if (arbitraryButton.icon != null) {
					if (btnClass.length() > 0) {
						btnClass.append(" ");
					}
					
					btnClass.append(arbitraryButton.icon); 
				}
						
				// The target passes through localizeString with itself as key and fallback.
				tpl.assign("BTNURL", SyncEngine.localizeString(activity, arbitraryButton.target, arbitraryButton.target, CAPTION_CONTEXT));
				tpl.assign("BTNCLASS", btnClass.toString());
				tpl.assign("BTNTEXT", arbitraryButton.label);
				
				tpl.parse("main.content.section.item.link");
				tpl.parse("main.content.section.item");
				
			}
			tpl.assign("BTNCLASS", "");
			// BTNCLASS is cleared so later blocks do not inherit the last button's class.
			if (hasCustomButtons) {
				tpl.parse("main.content.section.item"); 
			}
			
			tpl.parse("main.content.section");
			tpl.assign("SECTIONHEADERCLASS", "");
			
			/*
			 * UI BOX: Description.
			 */
			String description = null;
			try {
				// A blank description is treated as absent; the translation lookup then gets null
				// as fallback and the section is only added when a text results.
				if (event.getString(5) != null && event.getString(5).trim().length() > 0) {
					description = event.getString(5);
				}
				// check for translations
				description = getTranslation("description", description);
				

				if (description != null) {
					tpl.assign("SECTIONCLASS", "section-about");
					tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, description, 6));
					tpl.parse("main.content.section.item.paragraph");
					tpl.parse("main.content.section.item");
					tpl.parse("main.content.section");
					tpl.assign("SECTIONHEADERCLASS", "");
				}
			} catch (Exception ex){
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
			


			/*
			 * UI BOX: Subsection: Topics.
			 */
			try {
				// Child schedules of this event, in date, sortText and title order, make up the
				// Topics section.
				QueryResults subsessions = db.rawQuery("SELECT schedules.rowid, sessions.title, sessions.rowId, schedules.date, schedules.serverId, schedules.duration FROM schedules INNER JOIN sessions ON sessionId = sessions.rowid WHERE schedules.parentServerId = ? ORDER BY date, sessions.sortText, upper(title) ASC", new String[] {event.getString(7)});
				boolean hasTopics = false;
				// The heading and timeline classes are set only when there is at least one topic.
				if  (subsessions.getCount() > 0) {
					hasTopics = true;
					tpl.assign("TEXT", SyncEngine.localizeString(activity, "Topics", "Topics", CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
					tpl.parse("main.content.section.item");
					tpl.assign("SECTIONCLASS", "section-timeline");
					tpl.assign("LISTCLASS", "btn_list-timeline");
				}
				while (subsessions.moveToNext()) {
					// topic starttime
					Calendar subSessionStart = Calendar.getInstance();
					// Topic start and duration use the same units as the event: seconds converted
					// to milliseconds, and minutes.
					subSessionStart.setTimeInMillis((long) (subsessions.getDouble(3)*1000));
					// topic duration
					int subSessionDuration = (int) subsessions.getDouble(5);
					
					// set defaults as we will fill in the speaker only if one topic contains subsession speaker. 
					Long speakerId = null;
					String speakerName = null;
					String speakerRole = null;
					
					// if the feature is enabled, change default values to subsession speaker if only one speaker exists for topic.
					if (SyncEngine.isFeatureEnabled(activity, "ShowSubSessionSpeakerInfo", true)) {
						try {
							QueryResults speakerCursor = db.rawQuery("SELECT s.rowid, s.name, ss.role FROM speakers s INNER JOIN scheduleSpeakers ss ON s.rowid = ss.speakerId WHERE ss.scheduleId = ?", new String[] { Long.toString(subsessions.getLong(0)) });
							// Speaker lines are filled only when the topic has exactly one
							// speaker; zero or several leave them out.
							if(speakerCursor.getCount() == 1) {
								speakerCursor.moveToFirst();
								speakerId = speakerCursor.getLong(0);
								speakerName = speakerCursor.getString(1);
								speakerRole = (!speakerCursor.isNull(2)) ? speakerCursor.getString(2) : null;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					
					// topic labels
					tpl.assign("LABEL", timeFormatter.format(subSessionStart.getTime()));
					// The topic title is translated using the child session rowid.
					tpl.assign("LINEONE", Utils.getSessionTranslation(activity, "title", subsessions.getString(1), language, subsessions.getString(2)));
					
					String serverId = subsessions.getString(4);
					
					boolean hasAdornments = false;
					// PDF and notes adornments come from the lists computed at the start; the
					// wrapper block is parsed only if either was added.
					if (handoutSubsessions.contains(serverId)) {
						tpl.parse("main.content.section.item.list.list_item.adornments.pdf");
						hasAdornments = true;
					}
					if (noteSubsessions.contains(serverId)) {
						tpl.parse("main.content.section.item.list.list_item.adornments.notes");
						hasAdornments = true;
					}
					if (hasAdornments) {
						tpl.parse("main.content.section.item.list.list_item.adornments");
					}
					
					Date now = new Date();
					// Class by time: a start after now is "future"; otherwise start plus duration
					// after now is "present", else "past". With now at 10:30, a 10:00 topic of 45
					// minutes is present and one of 20 minutes is past.
					if (subSessionStart.getTimeInMillis() > now.getTime()) {
						tpl.assign("ITEMCLASS", "future");
					} else {
						subSessionStart.add(Calendar.MINUTE, subSessionDuration);
						if (subSessionStart.getTimeInMillis() > now.getTime()) {
							tpl.assign("ITEMCLASS", "present");
						} else {
							tpl.assign("ITEMCLASS", "past");
						}
					}
					
					/*
					 * The speaker lines exist ONLY if a single speaker exists for this specific topic. 
					 */
					tpl.assign("ITEMURL", "event://" + Long.toString(subsessions.getLong(0)));
					tpl.parse("main.content.section.item.list.list_item.lineone.label");
					tpl.parse("main.content.section.item.list.list_item.lineone");
					

					// The role line is translated with the speaker's rowid and only shown when the
					// role is not null.
					if (speakerId != null) {
						tpl.assign("LINETWO",speakerName);
						tpl.parse("main.content.section.item.list.list_item.linetwo");
						if (speakerRole != null) {
							tpl.assign("LINETHREE", Utils.getSpeakerTranslation(activity, "title", speakerRole, language, Long.toString(speakerId)));
							tpl.parse("main.content.section.item.list.list_item.linethree");
						}
					}

					tpl.parse("main.content.section.item.list.list_item");
				}
				if (hasTopics) {
					tpl.parse("main.content.section.item.list");
					tpl.parse("main.content.section.item");
					tpl.parse("main.content.section");
					tpl.assign("SECTIONCLASS", "");
					tpl.assign("LISTCLASS", "");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			 
			/*
			 * UI BOX: Subsection: Speaker(s).
			 * SPEAKER IS A BUTTON 
			 */
			try{
					// Speakers are ordered by role then sort text; an empty role falls back to the
					// localized "Speaker".
					boolean hasSpeakers = false;
					String defaultRole = SyncEngine.localizeString(activity, "Speaker", "Speaker", CAPTION_CONTEXT);
					// quotes in the localized role are escaped for the SQL literal
					QueryResults speakers = db.rawQuery("SELECT DISTINCT speakers.name as name, COALESCE(NULLIF(scheduleSpeakers.role,''), '" + String.valueOf(defaultRole).replace("'", "''") + "') AS speakerRole, "
						   + 			"speakers.serverId as _id, speakers.rowid as rowid, speakers.company, speakers.picture "
						   +			"FROM speakers INNER JOIN scheduleSpeakers on scheduleSpeakers.speakerId = speakers.rowid "
						   + "WHERE scheduleSpeakers.scheduleId = ? ORDER BY upper(speakerRole), upper(speakers.sort_text)",
						   new String[] { Long.toString(EventDetailFragment.scheduleId) });
					// The heading is plural only for more than one speaker.
					if (speakers.getCount() > 0) {
						hasSpeakers = true;
						if (speakers.getCount() > 1) {
							tpl.assign("TEXT", SyncEngine.localizeString(activity, "Speakers", "Speakers", CAPTION_CONTEXT));
							
						} else {
							tpl.assign("TEXT", SyncEngine.localizeString(activity, "Speaker", "Speaker", CAPTION_CONTEXT));
						}
						tpl.parse("main.content.section.item.heading");
					}
					while (speakers.moveToNext()) {
						// Set the speaker thumbnail(image)
						
						try {
							String speakerName = speakers.getString(0);
							String speakerRole = speakers.getString(1);
							String speakerServerId = speakers.getString(2);
							String speakerCompany = speakers.getString(4);
							String speakerPicture = speakers.getString(5);
							Uri localPath = null;
							// A thumbnail is shown only when the picture is already cached;
							// otherwise caching is requested and the row has no image this time.
							if (speakerPicture != null) {
								localPath = ImageCaching.localURLForURL(activity, speakerPicture, false);
								if (localPath == null) {
									ImageCaching.cacheURL(activity, speakerPicture, null);
								}

							}					
							
							if (localPath != null) {
								tpl.assign("THUMBURL",localPath.toString());
								tpl.parse("main.content.section.item.list.list_item.thumbnail");
							}
							tpl.assign("LINEONE", speakerRole);
							tpl.parse("main.content.section.item.list.list_item.lineone");
							tpl.assign("LINETWO", speakerName);
							tpl.parse("main.content.section.item.list.list_item.linetwo");
							if (speakerCompany != null && speakerCompany.length() > 0) {
								tpl.assign("LINETHREE", speakerCompany);
								tpl.parse("main.content.section.item.list.list_item.linethree");
							}
							tpl.assign("ITEMURL", "speaker://" + speakerServerId);
							tpl.parse("main.content.section.item.list.list_item");					
						} catch (Exception ex){
							ex.printStackTrace();
							Rollbar.reportException(ex);
						}
					}
	
					if (hasSpeakers) {
						tpl.assign("LISTCLASS", "btn_list-accordion");
						tpl.parse("main.content.section.item.list");
						tpl.parse("main.content.section.item");
						
						tpl.assign("SECTIONCLASS", "section-about");
						tpl.assign("SECTIONHEADERCLASS", "");
						tpl.parse("main.content.section");
					}
			} catch (Exception ex){
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
			

			/*
			 * UI BOX: Subsection: Abstracts
			 */
			List<SessionAbstract> abstracts = new ArrayList<SessionAbstract>();
			try {
				// Abstracts are read in poster number order, falling back to sort text and name,
				// then resorted below.
				QueryResults sessionPapers = db.rawQuery("SELECT papers.rowid, papers.name, sessionPapers.posterNumber, embargoDate, papers.serverId, papers.sortText, embargoType FROM papers INNER JOIN sessionPapers ON paperServerId = papers.serverId WHERE sessionId = ? ORDER BY coalesce(upper(sessionPapers.posterNumber),upper(papers.sortText),upper(name))",
						new String[] { Long.toString(EventDetailFragment.sessionId) });
				
				List<String> bookmarkedAbstracts = UserDatabase.getBookmarkedAbstractIds(activity);
				
				while  (sessionPapers.moveToNext()) {
					SessionAbstract abs = new SessionAbstract();
					abs.rowid = sessionPapers.getLong(0);
					abs.serverId = sessionPapers.getString(4);
					// embargoDate is stored in seconds and converted to a Date only when present.
					if (!sessionPapers.isNull(sessionPapers.getColumnIndex("embargoDate"))) {
						try {
							abs.embargoDate = new Date(sessionPapers.getLong(sessionPapers.getColumnIndex("embargoDate"))*1000);
						} catch (Exception ex){
							ex.printStackTrace();
						}
					}
					abs.embargoType = sessionPapers.getString(sessionPapers.getColumnIndex("embargoType"));
					// A non-blank poster number is prefixed, for example "12. " plus the name.
					if (!sessionPapers.isNull(2) && sessionPapers.getString(2).trim().length() > 0)
						abs.displayText = sessionPapers.getString(2) + ". " + sessionPapers.getString(1);
					else
						abs.displayText = sessionPapers.getString(1);
					abs.sortText = sessionPapers.getString(sessionPapers.getColumnIndex("sortText"));
					abs.bookmarked = bookmarkedAbstracts.contains(abs.serverId);
					// Only non-embargoed abstracts are listed, and each listed one is unlocked in
					// FMDatabase.
					if(!AbstractsListFragment.isAbstractEmbargoed(abs.embargoDate, abs.embargoType)) {
						FMDatabase.unlockAbstract(activity, sessionPapers.getString(4));
						abstracts.add(abs);
					}
				}
				// AbstractComparator puts bookmarked abstracts first when that feature is on.
				if (abstracts.size() > 0)
					Collections.sort(abstracts, new AbstractComparator(activity));
			}catch (Exception ex){
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}				
			try {
				boolean hasSessionPapers = false;
				
				boolean hasBookmark = true;
				boolean bookmarkFeature = false;
	
				if (!abstracts.isEmpty()) {
					// Whether to show bookmark stars is decided once for the whole list.
					hasBookmark = AbstractDetailFragment.showBookmarkAbstractsButton(activity);
					hasSessionPapers = true;
					tpl.assign("TEXT", SyncEngine.localizeString(activity, "Abstracts", "Abstracts", CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
				}
	
				for (SessionAbstract abs : abstracts) {
					// bookmark
					bookmarkFeature = hasBookmark;
					
					if (bookmarkFeature) {
						tpl.assign("OBJECTID",abs.serverId);
						tpl.assign("FAVSELECTED", abs.bookmarked ? "selected" : "");
						// The star link uses the bookmarkabstract scheme with the serverId as
						// host, which overrideUrl turns into a bookmark toggle.
						tpl.assign("OBJECTFAVURL","bookmarkabstract://" + abs.serverId);
						tpl.parse("main.content.section.item.fav_link.favorite");
					}
					
					tpl.assign("BTNCLASS","disclosed");
					// The row link carries the paper rowid, which overrideUrl parses for
					// AbstractDetailFragment.
					tpl.assign("BTNURL", "abstract://" + Long.toString(abs.rowid));
					tpl.assign("BTNTEXT", abs.displayText);
					tpl.parse("main.content.section.item.fav_link");
					tpl.parse("main.content.section.item");
				}
				if (hasSessionPapers) {
					tpl.parse("main.content.section");
					tpl.assign("SECTIONHEADERCLASS", "");
				}
			} catch (Exception ex){
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}


			/*
			 * ANOTHER BOX: (Tracks|Tracktypes)(Tracktypes is plural)
			 */

			QueryResults tracks = db.rawQuery("SELECT tracks.title as name, tracks.serverId as _id, tracks.rowId, tracks.trackType FROM tracks INNER JOIN trackSessions on trackSessions.trackId = tracks.rowid WHERE trackSessions.sessionId = ? ORDER BY upper(tracks.tracktype), tracks.sortText, upper(tracks.title)",
					new String[] { Long.toString(EventDetailFragment.sessionId) });
			// headingSet is only ever reset here, so each new track group gets its own heading.
			boolean headingSet = false;
			String currentType = null;
			
			if (tracks.getCount() > 0) {
				while (tracks.moveToNext()) {
					// Tracks come sorted by type. A new group starts on the first row, when the
					// row switches between track and non-track, or between two different non-track
					// types; null, empty or "track" types count as tracks. For types null,
					// "Track", "Theme" the first two share one group and "Theme" starts a second.
					boolean currentTypeIsTrack = currentType == null ? false : currentType.equalsIgnoreCase("track");
					boolean isTrackType = tracks.isNull(3) || tracks.getString(3).length() == 0 || tracks.getString(3).equalsIgnoreCase("track");
					if (currentType == null // starting a new track type (or track) 
							|| currentTypeIsTrack != isTrackType // new Type is different from previous type
							|| !isTrackType && !currentType.equals(tracks.getString(3))) { // not a track and new trackType is different from old trackType
						if (currentType != null) {
							headingSet = false;
							// end existing track type (or tracks). Begin a new one
							tpl.assign("SECTIONCLASS", "section-about");
							tpl.assign("SECTIONHEADERCLASS", "");
							tpl.parse("main.content.section");
						}
						// A null or empty type is named "Track" for the heading.
						currentType = tracks.getString(3);
						if (currentType == null || currentType.length() == 0) {
							currentType = "Track";
						}
						// The heading is the translated type with "s" appended, for example
						// "Tracks".
						String trackTypePlural = Utils.getTrackTypeTranslation(activity, currentType) + "s"; 
						if (!headingSet) {
							tpl.assign("TEXT", SyncEngine.localizeString(activity, trackTypePlural, trackTypePlural, CAPTION_CONTEXT) );
							tpl.parse("main.content.section.item.heading");
							tpl.parse("main.content.section.item");
						}
					}
					tpl.assign("BTNCLASS","");
					tpl.assign("BTNTEXT", Utils.getTrackTranslation(activity, "title", tracks.getString(0), language, tracks.getString(2)));
					// Track links list the track's events, narrowed to this session's type when it
					// has one.
					String trackURL = SyncEngine.urlscheme(activity) + "://events?track=" + tracks.getString(1);
					if (eventType != null && eventType.length() > 0) {
						trackURL += "&type=" + Uri.encode(eventType);
					}
					tpl.assign("BTNURL", trackURL);
					tpl.parse("main.content.section.item.link");
					tpl.parse("main.content.section.item");
				}
				// ended last track type
				tpl.assign("SECTIONCLASS", "section-about");
				// Closes the last open track group.
				tpl.assign("SECTIONHEADERCLASS", "");
				tpl.parse("main.content.section");
				tpl.assign("SECTIONHEADERCLASS", "");
			}
			
			/*
			 * Second last box to add detail page: Exhibitor
			 */
			try {
				// The schedule's exhibitorServerId is preferred over the session's exhibitorId; a
				// missing exhibitor row adds nothing.
				if(!event.isNull(11) || !event.isNull(9)) { // if the session/schedule is an exhibitor
					QueryResults exhibitor = db.rawQuery("SELECT rowId, name, serverId FROM exhibitors WHERE serverId = ?",
								new String[] { !event.isNull(11) ? event.getString(11) : event.getString(9) }); 
					if(exhibitor.moveToFirst()) {
						tpl.assign("TEXT", SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", CAPTION_CONTEXT));
						tpl.parse("main.content.section.item.heading");
						tpl.assign("BTNCLASS","disclosed");
						tpl.assign("BTNURL", SyncEngine.urlscheme(activity) + "://exhibitors?exhibitor=" + exhibitor.getString(2));
						tpl.assign("BTNTEXT", Utils.getExhibitorTranslation(activity, "name", exhibitor.getString(1), language, exhibitor.getString(0)));
						tpl.parse("main.content.section.item.link");
						tpl.parse("main.content.section.item");
						tpl.parse("main.content.section");
						tpl.assign("SECTIONHEADERCLASS", "");
					}
				}
			} catch(Exception ex){
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
			
			/*
			 * UI BOX: DOWNLOADABLE HANDOUTS!
			 */
			try {
				// Visible handouts (same holdUntil and removeAfter window as above) fill a
				// Resources section with one accordion list.
				QueryResults eventHandouts = db
						.rawQuery(
								"SELECT sessionHandouts.permalink as permalink,sessionHandouts.name as name, sessionHandouts.serverId as id, "
										+ "sessionHandouts.type, sessionHandouts.rowId FROM sessionHandouts WHERE sessionHandouts.sessionId = ? "
										+ "AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?)"
										+ " ORDER BY sessionHandouts.sortText, sessionHandouts.name COLLATE NOCASE",
										new String[] {
												Long.toString(EventDetailFragment.sessionId),
												Long.toString(new Date().getTime() / 1000),
												Long.toString(new Date().getTime() / 1000) });
				boolean hasHandouts = false;
				if (eventHandouts.getCount() > 0) {
					tpl.assign("BTNCLASS","");
					tpl.assign("SECTIONID","resources");
					hasHandouts = true;
					tpl.assign("TEXT", SyncEngine.localizeString(activity, "Resources", "Resources", CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
					tpl.parse("main.content.section.item");
					
					String handoutsTitle = "Handouts";
					
					// The accordion title shows the count, for example "Handouts (3)" or "Handout
					// (1)".
					if (eventHandouts.getCount() == 1) {
						handoutsTitle = "Handout";
					}
					
					tpl.assign("ACCRDBTNTITLE", SyncEngine.localizeString(activity, handoutsTitle, handoutsTitle, CAPTION_CONTEXT) + " (" + eventHandouts.getCount() + ")");
					tpl.assign("IID", "handouts");
					
					tpl.parse("main.content.section.item.list_accordion_button");
					
					tpl.assign("LISTCLASS","btn_list-accordion");
					tpl.assign("IID","");
					
					while (eventHandouts.moveToNext()) {
						tpl.assign("LINEONE", eventHandouts.getString(1));
						// Any userDownloads row for the id marks the item "disclosed"; otherwise
						// it gets the download style.
						Cursor handoutDownloaded = UserDatabase.getDatabase(activity).rawQuery(QUERY_HANDOUT_DOWNLOAD, new String[] { eventHandouts.getString(2) });
						
						if (handoutDownloaded.moveToFirst()) {
							tpl.assign("BTNCLASS", "disclosed");
						} else {
							tpl.assign("BTNCLASS","download");
						}
						handoutDownloaded.close(); 
						tpl.assign("ITEMID",eventHandouts.getString(2));
						// Each item links to the handout URL with rowId, which overrideUrl hands
						// to handleHandoutAction.
						tpl.assign("ITEMURL", SyncEngine.urlscheme(activity) + "://handout?type=" + "event" + "&rowId=" + eventHandouts.getLong(4));
						tpl.parse("main.content.section.item.list.list_item.lineone");
						// Notes are matched by handout rowid against handoutsWithNotes.
						if (handoutsWithNotes.contains(eventHandouts.getLong(4))) {
							tpl.parse("main.content.section.item.list.list_item.adornments.notes");
							tpl.parse("main.content.section.item.list.list_item.adornments");
						}
						tpl.parse("main.content.section.item.list.list_item");
					}
					tpl.parse("main.content.section.item.list");
					tpl.parse("main.content.section.item");
				}
				if (hasHandouts)	{
					tpl.assign("SECTIONCLASS", "section-about");
					tpl.assign("SECTIONHEADERCLASS", "");
					tpl.parse("main.content.section");
					tpl.assign("SECTIONHEADERCLASS", "");
					tpl.assign("SECTIONID","");
				}

				/*
				 * Survey lookup for session rating
				 */
				
				long surveyScheduleId = scheduleId;
				// With roll-up on, the survey is looked up on the schedule whose serverId is
				// scheduleServerId, which is the parent for subsessions.
				if (SyncEngine.isFeatureEnabled(activity, "rateSubsessionSpeakersAtSessionLevel", false)) {
					final QueryResults results = db.rawQuery("SELECT rowId, sessionId FROM schedules WHERE schedules.serverId = ?",
							  new String[] { scheduleServerId });
					if (results.moveToFirst()) {
						surveyScheduleId = results.getLong(0);
					}
				}
				QueryResults attribs = db
						.rawQuery(
								"SELECT value FROM scheduleAttributes WHERE visible = 0 AND name = 'survey_id' AND scheduleId = ?",
								new String[] { Long.toString(surveyScheduleId) });
				// A hidden survey_id on the schedule wins; otherwise the session's hidden
				// survey_id is used; with neither, surveyId stays as it was.
				if (attribs.moveToFirst()) {
					surveyId = attribs.getString(0);
				} else {
					attribs = db
							.rawQuery(
									"SELECT value FROM sessionAttributes WHERE visible = 0 AND name = 'survey_id' AND sessionId = ?",
									new String[] { Long.toString(sessionId) });
					if (attribs.moveToFirst()) {
						surveyId = attribs.getString(0);
					}
				}
			} catch (Exception ex){
				ex.printStackTrace();
			}
			
			tpl.parse("main.content");
			
			// The theme block is added last, then the template is turned into the final HTML
			// string.
			return finishParsingTemplate(parseTheme(tpl));
		}
		
		@Override
		public void onPostExecute(final String html){

		
			// Runs on the UI thread; without a WebView the page is dropped.
			if(webView != null)
				try {
					setHasOptionsMenu(true);
					// Exposes GenericJavascriptInterface to page scripts under the name "Android"
					// before the page loads.
					webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
					// A null base URL is passed, so links in the page reach overrideUrl as
					// written.
					webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
					sidebar.setTemplateLoaded(activity);
					templateForm.setTemplateLoaded(activity);
					detailInterface.setTemplateLoaded(activity);
					
					rebuildActionBarMenuItems();
				} catch (Exception ex) {
					ex.printStackTrace();
					Rollbar.reportException(ex);
				}
		}
		
		/**
		 * True only when the calendar provider package is installed and a calendar with a positive
		 * _id exists; it also stores that id in calendarId.
		 */
		private boolean isCalendarValid() {
			if (isCalendarInstalled()) {
				int cid = getCalendarId();
				if (cid > 0) {
					calendarId = cid;
					return true;
				}
			} 
			
			return false;
		}

		/**
		 * Returns the _id of the first calendar the provider lists, or 0 when there is none or the
		 * read fails.
		 */
		private int getCalendarId() {
			String[] projection = new String[] {
					"_id", "name"
			};

			// Run query
			Cursor cur = null;
			Uri calendars = Uri.parse("content://com.android.calendar/calendars");

			// managedQuery ties the cursor's lifecycle to the activity.
			cur = activity.managedQuery(calendars, projection, null, null, null);

			// Use the cursor to step through the returned records
			if (cur != null)
				try {
					if (cur.moveToFirst()) {
						return cur.getInt(cur.getColumnIndex("_id"));
					}
				} catch (Exception e) {
					System.out.println("ERROR: " + e.toString());
					return 0;
				}
			return 0;
		}

		/**
		 * Checks for the calendar provider package by name; NameNotFoundException means it is
		 * absent.
		 */
		public boolean isCalendarInstalled() {
			final PackageManager pm = activity.getPackageManager();

			boolean calendarInstalled = true;
			String calendarPackage = "com.android.providers.calendar";

			try {
				pm.getPackageInfo(calendarPackage,
						PackageManager.GET_ACTIVITIES);
			} catch (PackageManager.NameNotFoundException e) {
				calendarInstalled = false;
			}
			return calendarInstalled;
		}
		
		/**
		 * Fills the sponsor block with the image and, when given, the link, then parses
		 * main.sponsor.
		 */
		private void handleSponsorLogo(Template tpl, String sponsorImg, String sponsorUrl) {
			tpl.assign("SPONSORIMGSRC",sponsorImg);
			if (sponsorUrl != null) {
				tpl.assign("SPONSORURL",sponsorUrl);
			}
			tpl.parse("main.sponsor");
		}
	}
}
