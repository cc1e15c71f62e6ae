/*
 * Shows a web form for proposing a new meeting or editing an existing one, and saves the result. A
 * background task loads or creates the meeting, fills an HTML template with its fields, then loads
 * the page into the WebView and fetches suggested common meeting times into a date selector.
 * Native code talks to the page in both directions: MeetingEditInterface runs JavaScript against
 * the page, and EditWebInterface receives the answers and passes each one to the ValueAction that
 * was registered for it. Saving first asks the page whether required fields are complete, then
 * reads five field values, builds an updated MeetingObject and saves and syncs it in a second
 * background task.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.AttendeeData;
import com.talnora.android.followme.DataTypes.MeetingObject;
import com.talnora.android.followme.DataTypes.MeetingParticipant;
import com.talnora.android.followme.Sync.ClientSyncManager;
import com.talnora.android.followme.Sync.CommonMeetingTimes;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateInterface;
import com.talnora.android.followme.agsconclave.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that edits a meeting in a template WebView. It handles the page's custom URLs, receives
 * common meeting times, and receives date and time picks from a native picker.
 */
public class ArbitraryMeetingEditFragment extends FMTemplateFragment 
										  implements FMTemplateFragment.URLListener, 
										  			 CommonMeetingTimes.TimeListener,
										  			 DateTimePickerController.DateTimeCallback {
	
	public static final String TAG = "ArbitraryMeetingEditFragment";
	public static final String CAPTION_CONTEXT = "Meetings";
	/**
	 * Scheme of the page's own action links; overrideUrl dispatches the hosts "saveChanges" and
	 * "datePicker".
	 */
	protected static final String EDIT_URLSCHEME = "meetingedit";
	
	/**
	 * Only one of rowid or meetingId is taken from the arguments; when both are null the task
	 * creates a new meeting and fills meetingId from it.
	 */
	Long rowid;
	String meetingId, attendeeId;
	MeetingObject meeting;
	MeetingParticipant currentUser;
	
	DateTimePickerController dateTimeController;
	/**
	 * Last list handed to onTimesReceived; it is stored even when the fragment is already going
	 * away.
	 */
	List<Date> commonMeetingTimes;
	MeetingEditInterface editJsInterface;
	EditWebInterface editWebInterface;
	SimpleDateFormat format;
	MessageCenterNav messageCenterNav;
	LinearLayout dateSelect;
	boolean isDateSelectOpen = false;
	/**
	 * Set when a meeting is created here; it makes the subject editable, the saved action "create"
	 * and the success toast "Meeting Request Sent". It is cleared after the first successful save.
	 */
	boolean isNewMeeting = false;
	Map<String, AttendeeData> attendeeDataMap;
	/**
	 * Non-null while a five-value fetch for a save is in progress, so a repeated save tap does not
	 * start a second fetch.
	 */
	FetchFieldsAndSave fetchAllFields;
	
	/**
	 * Localized once on first use and reused for every out-of-bounds toast.
	 */
	private String outOfBoundsError;
	
	/**
	 * Rebuilds the form when a local "arbitraryMeetingUpdated" broadcast arrives, but only while
	 * the fragment is attached and not being removed, so a pending task does not touch a departing
	 * fragment.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("arbitraryMeetingUpdated") 
					&& isAdded() && !isRemoving())
				init();
		}
	};

	/**
	 * Marks the fragment as a right-pane fragment, tagged with TAG.
	 */
	public ArbitraryMeetingEditFragment() {
		super();
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	/**
	 * Builds the fragment's arguments from URL-style parameters in precedence order: "id" wins
	 * over "meetingId", which wins over "attendeeId". A non-numeric "id" throws
	 * NumberFormatException from parseLong.
	 */
	public static TimedFragment handleMeetingEditAction(HashMap<String, String> parameters) {
		Bundle args = new Bundle();
		if (parameters.containsKey("id"))
			args.putLong("id", Long.parseLong(parameters.get("id")));
		else if (parameters.containsKey("meetingId"))
			args.putString("meetingId", parameters.get("meetingId"));
		else if (parameters.containsKey("attendeeId"))
			args.putString("attendeeId", parameters.get("attendeeId"));
		
		TimedFragment meetingEdit = new ArbitraryMeetingEditFragment();
		meetingEdit.setArguments(args);
		return meetingEdit;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.ar_meeting_edit);
	}

	/**
	 * Reads the meeting key from the arguments, chooses between the action bar and the in-layout
	 * message-center navbar, and registers the update receiver before the first init. The
	 * arguments must be non-null here, because extras is dereferenced without a check.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Meeting Proposal Screen");
		
		Bundle extras = getArguments();
		if (extras.containsKey("id"))
			rowid = extras.getLong("id");
		else meetingId = extras.getString("meetingId");
		
		// Without a "menuFragment" argument the fragment titles itself through the action bar;
		// with one, the task builds a MessageCenterNav in the layout instead.
		useActionBar = !extras.containsKey("menuFragment");
		
		editJsInterface = new MeetingEditInterface();
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
				new IntentFilter("arbitraryMeetingUpdated"));
		
		init();
	}
	
	/**
	 * JavaScript sent through editJsInterface relies on the page being loaded, so the interface is
	 * told once the WebView finishes loading.
	 */
	public void onLoadFinished(WebView view, String urlString) {
		editJsInterface.setTemplateLoaded(activity);
	}
	
	/**
	 * Pairs with the registration in onActivityCreated so the receiver does not outlive the
	 * fragment.
	 */
	public void onDestroy() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
		
		super.onDestroy();
	}
	
	/**
	 * Returns true for URLs handled natively: the two meetingedit hosts, and any URL in the sync
	 * engine's scheme, which goes to PanesURILauncher. Anything else returns false so the WebView
	 * loads it itself, including a meetingedit URL with an unknown host.
	 */
	public boolean overrideUrl(WebView view, String urlString) {
		
		Uri uri = Uri.parse(urlString);
		String host = uri.getHost();
		if (EDIT_URLSCHEME.equals(uri.getScheme())) {
			if ("saveChanges".equals(host)) {
				saveMeeting();
				return true;
			}
			if ("datePicker".equals(host)) {
				dateSelect.requestFocus();
				dateTimeController.open(activity, meeting.start);
				return true;
			}
		} else if (SyncEngine.urlscheme(activity).equals(uri.getScheme())) {
			PanesURILauncher.launchUri(activity, uri, this);
			return true;
		}
		
		return false;
	}
	
	/**
	 * The picker is given freshly looked-up views after a configuration change. It only exists
	 * after the first setupDateSelect, hence the null check.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (dateTimeController != null) {
			dateSelect = (LinearLayout) findViewById(R.id.date_select);
			View parent = parentView.findViewById(R.id.content);
			dateTimeController.onConfigurationChanged(activity, parent, dateSelect, newConfig);
		}
	}
	
	/**
	 * A back press first closes an open picker and only pops the fragment when the picker is
	 * already closed.
	 */
	public void onBackPressed(boolean hardwarePressed) {
		if (dateTimeController.isOpen())
			dateTimeController.close();
		else popLastFragment();
	}
	
	private void updateDateSelectOpen(boolean open) {
		isDateSelectOpen = open;
	}
	
	/**
	 * Each call starts a fresh InitializeMeetingTask that rebuilds the whole page; it runs on
	 * first creation and on every update broadcast.
	 */
	private void init() {
		new InitializeMeetingTask().execute();
	}
	
	/**
	 * Adds the show's theme block to the template only when the show features hold a non-empty
	 * "themeSettings" object and a "themeBlock" with "content". A JSONException is printed and the
	 * template is returned as parsed so far.
	 */
	private Template parseTheme(Template tpl) {
		JSONObject showThemeData = null;
		JSONObject showThemeSettings = null;
		try {		
			JSONObject showFeatures = SyncEngine.getShowRecord(activity).getJSONObject("features");
			if(showFeatures.has("themeSettings"))
				showThemeSettings = showFeatures.getJSONObject("themeSettings");
			
			if(showFeatures.has("themeBlock") && showThemeSettings != null && showThemeSettings.length() > 0) {
				showThemeData = showFeatures.getJSONObject("themeBlock");			
				if(showThemeData.has("content")){
					tpl.assign("SHOWTHEMEBLOCK", showThemeData.getString("content")); 
					tpl.parse("main.showthemeblock");
				}
			}
		} catch (JSONException ex){ex.printStackTrace();}
		return tpl;
	}
	
	/**
	 * Puts the date selector into a loading state, then fetches common times for attendeeId in the
	 * background; onTimesReceived receives the result.
	 */
	private void getCommonMeetingTimes() {
		editJsInterface.setSelectionLoading(
				"date-selector", 
				SyncEngine.localizeString(activity, "Getting meeting times…", "Getting meeting times…", CAPTION_CONTEXT));
		CommonMeetingTimes.backgroundFetch(activity, attendeeId, this);
	}
	
	/**
	 * Fills the date selector with one item per common time, using an id of "date-selector_" plus
	 * epoch milliseconds and the millisecond value. An item is pre-selected only when it equals
	 * meeting.start. For example, with start 10:00 and times 9:00 and 10:00, the 10:00 item is
	 * selected and the choose item is not; with start 11:00, no common item matches, so the choose
	 * item is selected and shows 11:00. A null list adds no items, including no choose item, and
	 * only clears the loading state.
	 */
	public void onTimesReceived(List<Date> commonTimes) {
		commonMeetingTimes = commonTimes;
		
		if (isRemoving() || isDetached())
			return;
		
		if (commonTimes != null) {
			boolean commonTimeSelected = false;
			for (Date date : commonTimes) {
				boolean selected = meeting.start != null ? (meeting.start.equals(date) ? true : false) : false;
				if (selected)
					commonTimeSelected = true;
				String label = format.format(date);
				editJsInterface.addSelectionItem(
						"date-selector",
						"date-selector_" + Long.toString(date.getTime()),
						label,
						Long.toString(date.getTime()),
						"normal",
						null,
						selected);
			}
			
			// The choose item is selected only when the meeting already has a start that matched
			// none of the common times.
			addChooseOption(!commonTimeSelected && meeting.start != null,
					meeting.start);
		}
		
		editJsInterface.setSelectionNotLoading("date-selector");
	}
	
	/**
	 * Appends the "Choose another time" item kept at the bottom of the selector. When it is
	 * selected, its label shows the formatted date and its value is the epoch milliseconds.
	 * Otherwise its value is the marker "choose_another_time", which later fails the numeric parse
	 * in save.
	 */
	private void addChooseOption(boolean selected, Date date) {
		
		String label = SyncEngine.localizeString(activity, "Choose another time", "Choose another time", CAPTION_CONTEXT);
		if (selected)
			label += ": " + format.format(date);
		
		String value = selected && date != null ?
				Long.toString(date.getTime()) : "choose_another_time";
		
		editJsInterface.addSelectionItem(
				"date-selector",
				"date-selector-choose",
				label,
				value,
				"normal",
				"meetingedit://datePicker",
				selected,
				true);
	}
	
	/**
	 * Rewrites the choose item after the picker sets a time. It uses the same label and value
	 * rules as addChooseOption, but keyed only on whether date is null.
	 */
	private void updateChooseOption(Date date) {
		String label = SyncEngine.localizeString(activity, "Choose another time", "Choose another time", CAPTION_CONTEXT);
		
		if (date != null)
			label += ": " + format.format(date);
		
		String value = date != null ? Long.toString(date.getTime()) : "choose_another_time";
		
		editJsInterface.updateSelectionItem(
				"date-selector",
				"date-selector-choose",
				label,
				value);
	}
	
	/**
	 * Picker callback. The duration field is read from the page asynchronously, converted from
	 * minutes to milliseconds, and used to check the new span. For example, "45" gives 45 × 60 ×
	 * 1000 = 2,700,000 ms. An empty or non-numeric value counts as zero, so only the start itself
	 * is checked.
	 */
	public void onDateTimeUpdate(final Date date) {
		editJsInterface.getInputValue("duration", new ValueAction() {
			public void handleValue(String key, String value) {
				Long duration = 0l;
				try {
					duration = value.length() > 0 ?
							(long)(Double.parseDouble(value) * 60d * 1000d) : 0l;
				} catch (NumberFormatException ex) {
					duration = 0l;
				}
				
				updateMeetingTime(date, duration);
			}
		});
	}
		
	/**
	 * Updates the selector's choose item to the new start even when the span falls outside the
	 * show. In that case the only effect of the failed constrainTimes check is the throttled error
	 * toast.
	 */
	public void updateMeetingTime(Date startDate, Long duration) {
		Date endDate = new Date(startDate.getTime() + duration);
		updateChooseOption(startDate);
		if (!DateTimePickerController.constrainTimes(activity, startDate, endDate))
			showOutOfShowBoundsError();
	}
	
	/**
	 * Creates the picker controller once, restricted to show dates, then binds it to the current
	 * views and meeting start on every init. When the WebView gains focus, the native date panel
	 * is hidden and marked closed.
	 */
	protected void setupDateSelect() {
		if (dateTimeController == null) {
			dateTimeController = new DateTimePickerController();
			dateTimeController.restrictToShowDates(true);
		}
		dateSelect = (LinearLayout) findViewById(R.id.date_select);
		View parent = parentView.findViewById(R.id.content);
		dateTimeController.setup(activity, parent, dateSelect, this, meeting.start);
		if (webView != null)
			webView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View view, boolean hasFocus) {
					if (hasFocus) {
						if (dateSelect != null) {
							dateSelect.setVisibility(View.GONE);
							updateDateSelectOpen(false);
						}
					}
				}
			});
	}
	
	/**
	 * Throttles the out-of-bounds toast through a timestamp in the "Prefs" shared preferences,
	 * where -1 means it has never been shown. A toast shows only if more than 3000 ms have passed
	 * since the last one. For example, after a toast at time t, a call at t+2000 is silent and a
	 * call at t+3500 shows and records the new time.
	 */
	private void showOutOfShowBoundsError() {
		if (outOfBoundsError == null)
			outOfBoundsError = SyncEngine.localizeString(activity, 
					"Make sure your %%meeting%% happens within the show!", 
					"Make sure your %%meeting%% happens within the show!", 
					CAPTION_CONTEXT);
		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Activity.MODE_PRIVATE);
		long now = new Date().getTime();
		long lastErrorDisplayed = prefs.getLong("meetingOutOfBoundsErrorDisplayed", -1l);
		if (lastErrorDisplayed == -1l 
				|| now - lastErrorDisplayed > 3000l) {
			Toast.makeText(activity, outOfBoundsError, Toast.LENGTH_SHORT).show();
			prefs.edit().putLong("meetingOutOfBoundsErrorDisplayed", now).commit();
		}
	}
	
	/**
	 * Starts the save chain: the page reports whether required fields are filled, and
	 * ValidateAndSaveAction receives the answer.
	 */
	private void saveMeeting() {
		editJsInterface.fieldsAreComplete(new ValidateAndSaveAction());
	}
	
	/**
	 * Builds the form. It sets up the UI chrome first, builds the HTML off the main thread, then
	 * wires up the WebView and starts the date-related work on the main thread.
	 */
	private class InitializeMeetingTask extends AsyncTask<Void, Void, String>{
		@Override
		protected void onPreExecute() {
			// Resets the interface's loaded flag before the page is rebuilt; onLoadFinished sets
			// it again once the new HTML has loaded.
			editJsInterface.resetTemplateStatus();
			if (!useActionBar) {
				messageCenterNav = new MessageCenterNav(
						ArbitraryMeetingEditFragment.this, 
						parentView.findViewById(R.id.message_center_navbar),
						SyncEngine.localizeString(activity, "Meeting", "Meeting", CAPTION_CONTEXT),
						false);
			} else {
				findViewById(R.id.message_center_navbar).setVisibility(View.GONE);
				setActionBarTitle(SyncEngine.localizeString(activity, "Meeting", "Meeting", CAPTION_CONTEXT));
			}
			
			showLoadingDialog();
		}
		
		public String doInBackground(Void... params) {
			setURLListener(ArbitraryMeetingEditFragment.this);
			
			// This field formatter is the one used for selector labels in onTimesReceived and the
			// choose item, in the database's time zone.
			format = Utils.getDateTimeFormat(activity);
			format.setTimeZone(FMDatabase.getTimeZone(activity));
			
			// Determine if this is a new meeting proposal, or a possible edit
			editJsInterface.setWebview(webView);
			// rowid is checked before meetingId, following the precedence used in
			// handleMeetingEditAction.
			if (rowid != null) {
				meeting = MeetingManager.getMeetingObject(activity, rowid);
			} else if (meetingId != null) {
				meeting = MeetingManager.getMeetingObject(activity, meetingId);
			} else {
				// This is a new meeting
				isNewMeeting = true;
				attendeeId = null;
				
				Bundle args = getArguments();
				if (args != null 
						&& args.containsKey("attendeeId")) {
					attendeeId = args.getString("attendeeId");
				}
				
				// The new meeting is created with the attendee from the arguments, which may be
				// null. Its id becomes meetingId, so a later re-init loads this meeting instead of
				// creating another one.
				meeting = MeetingManager.createMeetingObject(activity, attendeeId);
				meetingId = meeting.getMeetingId();
			}
			
			attendeeDataMap = new HashMap<String, AttendeeData>();

			SimpleDateFormat format = Utils.getDateTimeFormat(activity);
			format.setTimeZone(FMDatabase.getTimeZone(activity));
			
			/*********************************************************************************************
			 ********************************************************************************************* 
			**  Parse Template Selections
			**/
			setTimedId(meeting.getMeetingId());
			Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT);
			// For each template block, values are assigned and then the inner blocks are parsed
			// before their enclosing blocks (label and field, then content, input and item), so
			// each field is rendered as one item.
			tpl.assign("DETAILTYPE", "edit_meeting_request");
			tpl.assign("TMPLBODYCLASS", "simple");
			
			// Header
			try {
				tpl.assign("TEXT", SyncEngine.localizeString(activity, "New Meeting Request", "New Meeting Request", CAPTION_CONTEXT));
				tpl.parse("main.content.section.item.heading");
				tpl.parse("main.content.section.item");
			} catch (Exception ex){
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
			
			// **** Parse main properties ****
			try {
				// Subject
				tpl.assign("INPUTLABEL", SyncEngine.localizeString(activity, "Subject", "Subject", CAPTION_CONTEXT));
				tpl.assign("INPUTID", "subject");
				tpl.parse("main.content.section.item.input.content.label");
				tpl.assign("INPUTPLACEHOLDER", SyncEngine.localizeString(activity, "Subject", "Subject", CAPTION_CONTEXT)
						+ " (" + SyncEngine.localizeString(activity, "Required") + ")");
				tpl.assign("INPUTVALUE", meeting.subject != null ? meeting.subject : "");
				// An existing meeting's subject is rendered read-only; only a new meeting's
				// subject can be typed in.
				tpl.assign("INPUTCLASS", isNewMeeting ? "" : "readonly");
				tpl.assign("INPUTVALIDATION", "required");
				tpl.assign("INPUTID", "subject");
				tpl.parse("main.content.section.item.input.content.field");
				
				tpl.parse("main.content.section.item.input.content");
				tpl.parse("main.content.section.item.input");
				tpl.parse("main.content.section.item");
				
				// Validation is reset after a required field. Description and location set no
				// validation of their own, so without the reset they would inherit "required".
				tpl.assign("INPUTVALIDATION", "");
			
				// Description
				tpl.assign("INPUTLABEL", SyncEngine.localizeString(activity, "Description", "Description", CAPTION_CONTEXT));
				tpl.assign("INPUTID", "description");
				tpl.parse("main.content.section.item.input.content.label");
				tpl.assign("INPUTPLACEHOLDER", SyncEngine.localizeString(activity, "Description", "Description", CAPTION_CONTEXT));
				tpl.assign("INPUTVALUE", meeting.description != null ? meeting.description : "");
				tpl.assign("INPUTCLASS", "multiline");
				tpl.assign("INPUTID", "description");
				tpl.parse("main.content.section.item.input.content.field");
				
				tpl.parse("main.content.section.item.input.content");
				tpl.parse("main.content.section.item.input");
				tpl.parse("main.content.section.item");
			
				// Location
				tpl.assign("INPUTLABEL", SyncEngine.localizeString(activity, "Location", "Location", CAPTION_CONTEXT));
				tpl.assign("INPUTID", "location");
				tpl.parse("main.content.section.item.input.content.label");
				tpl.assign("INPUTPLACEHOLDER", SyncEngine.localizeString(activity, "Location", "Location", CAPTION_CONTEXT));
				tpl.assign("INPUTVALUE", meeting.location != null ? meeting.location : "");
				tpl.assign("INPUTCLASS", "");
				tpl.assign("INPUTID", "location");
				tpl.parse("main.content.section.item.input.content.field");
				
				tpl.parse("main.content.section.item.input.content");
				tpl.parse("main.content.section.item.input");
				tpl.parse("main.content.section.item");
			} catch (Exception ex){
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
			
			// **** Parse the current time selection ****
			try {
				tpl.assign("TEXT", SyncEngine.localizeString(activity, "Choose a meeting time:", "Choose a meeting time:", CAPTION_CONTEXT));
				tpl.parse("main.content.section.item.title");
				tpl.parse("main.content.section.item");
				
				// The date selector is rendered empty and marked required; onTimesReceived and
				// addChooseOption add its items later from the main thread.
				tpl.assign("SELECTORVALIDATION", "required");
				tpl.assign("SELECTORID", "date-selector");
				tpl.parse("main.content.section.item.selector");
				tpl.parse("main.content.section.item");
				
				tpl.assign("SELECTORVALIDATION", "");
			} catch (Exception ex){
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
			
			// **** Parse the meeting duration ****
			try {
				tpl.assign("INPUTLABEL", SyncEngine.localizeString(activity, "Duration (minutes)", "Duration (minutes)", CAPTION_CONTEXT));
				tpl.assign("INPUTID", "duration");
				tpl.parse("main.content.section.item.input.content.label");
				tpl.assign("INPUTPLACEHOLDER", SyncEngine.localizeString(activity, "Duration (minutes)", "Duration (minutes)", CAPTION_CONTEXT));
				// A stored duration of zero or less shows the default "30". A positive one is
				// shown rounded to whole minutes, for example 45.0 as "45".
				tpl.assign("INPUTVALUE", meeting.duration > 0 ? String.format("%.0f", meeting.duration) : "30");
				tpl.assign("INPUTVALIDATION", "numeric required");
				tpl.assign("INPUTID", "duration");
				tpl.parse("main.content.section.item.input.content.field");
				tpl.assign("INPUTVALIDATION", "");
				
				tpl.parse("main.content.section.item.input.content");
				tpl.parse("main.content.section.item.input");
				tpl.parse("main.content.section.item");
			} catch (Exception ex){
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
			
			// **** Parse the meeting participants ****	
			try {	
				// Each participant is handled in its own try block, so one bad record is skipped
				// without dropping the rest of the list.
				if (meeting.participants != null && meeting.participants.size() > 0) {
					tpl.assign("TEXT", SyncEngine.localizeString(activity, "Participants", "Participants", CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
					tpl.parse("main.content.section.item");
					
					tpl.assign("LISTCLASS", "noninteractive");
					for (MeetingParticipant participant : meeting.participants) {
						try {
							// The participant whose id matches this device's MDS id becomes
							// currentUser. The first other participant fills attendeeId when it is
							// still null, and getCommonMeetingTimes later fetches times for that
							// attendee.
							if (    SyncEngine.getMdsId(activity).equals(participant.participantObjectId)) {
								currentUser = participant;
							} else if (attendeeId == null) {
								attendeeId = participant.participantObjectId;
							}
	
							AttendeeData data = participant.attendeeData;
							if (data != null) {
								// Participants without attendee data are neither rendered nor
								// mapped. The map is keyed by attendee id, so a duplicate id keeps
								// the last entry.
								attendeeDataMap.put(data.attendeeId, data);
								
								tpl.assign("ITEMURL", "#");
								if (data.image != null && data.image.length() > 0) {
									tpl.assign("THUMBURL", data.image);
									tpl.parse("main.content.section.item.list.list_item.thumbnail");
								}
								tpl.assign("LINEONE", "");
								tpl.assign("LABEL", data.name);
								tpl.parse("main.content.section.item.list.list_item.lineone.label");
								tpl.parse("main.content.section.item.list.list_item.lineone");
								if (data.company != null && data.company.length() > 0) {
									tpl.assign("LINETWO", data.company);
									tpl.parse("main.content.section.item.list.list_item.linetwo");
								}
								tpl.parse("main.content.section.item.list.list_item");
							}
						} catch (Exception ex){
							ex.printStackTrace();
						}
					}
	
					tpl.parse("main.content.section.item.list");	
					tpl.parse("main.content.section.item");
				}
			} catch (Exception ex){
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
			
			// **** Parse the send invitation button ****
			try {
				tpl.assign("BTNURL", "meetingedit://saveChanges");
				tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "Send Invitation", "Send Invitation", CAPTION_CONTEXT));
				tpl.assign("BTNCLASS", "accept");
				tpl.parse("main.content.section.item.link");
				
				tpl.parse("main.content.section.item");
			} catch (Exception ex){
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
			
			tpl.parse("main.content.section");
			tpl.parse("main.content");
			// The section and content blocks are closed before the optional theme block is added
			// and the template is finished into an HTML string.
			String html = finishParsingTemplate(parseTheme(tpl));
			return html;
		}
		
		@Override
		public void onPostExecute(String html) {
			// Skips all UI work when the fragment is being removed by the time the background
			// build completes.
			if (isRemoving())
				return;
			
			getCommonMeetingTimes();
			setupDateSelect();
			if (webView != null) {
				editWebInterface = new EditWebInterface(activity, webView);
				// The page gets a null base URL, and the "Android" bridge object is attached for
				// its callbacks into EditWebInterface.onGetValue.
				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
				webView.addJavascriptInterface(editWebInterface, "Android");
			}
		}
	}
	
	/**
	 * Sends commands to the page as JavaScript calls on its Template object, with each string
	 * argument escaped. Getter methods register a ValueAction first, because the answer arrives
	 * later through Android.onGetValue under the same key.
	 */
	class MeetingEditInterface extends TemplateInterface {
		public void addSelectionItem(
				String selectorId, String itemId, String label, 
				String value, String type, String url, boolean itemSelected) {
			// Items added through this overload are not pinned to the bottom of the selector.
			addSelectionItem(selectorId, itemId, label, value, type, url, itemSelected, false);
		}
		public void addSelectionItem(String selectorId, String itemId, String label, 
				String value, String type, String url, boolean itemSelected, boolean keepOnBottom) {
			StringBuilder js = new StringBuilder();
			// A null label, value or type becomes an empty JavaScript string, while a null url
			// becomes JavaScript null so the item has no link.
			js.append("Template.addSelectionItem(")
			  .append(escapeParameter(selectorId)).append(",")
			  .append(escapeParameter(itemId)).append(",")
			  .append((label != null ? escapeParameter(label) : "\"\"")).append(",")
			  .append((value != null ? escapeParameter(value) : "\"\"")).append(",")
			  .append((type != null ? escapeParameter(type) : "\"\"")).append(",")
			  .append((url != null ? escapeParameter(url) : "null")).append(",")
			  .append(Boolean.toString(itemSelected)).append(",")
			  .append(Boolean.toString(keepOnBottom))
			  .append(");");
			
			executeUiJavascript(activity, js.toString());
		}
		public void updateSelectionItem(String selectorId, String itemId, String label, String value) {
			StringBuilder js = new StringBuilder();
			js.append("Template.updateSelectionItemLabel(")
			  .append(escapeParameter(selectorId)).append(",")
			  .append(escapeParameter(itemId)).append(",")
			  .append((label != null ? escapeParameter(label) : "\"\"")).append(",")
			  .append((value != null ? escapeParameter(value) : "\"\""))
			  .append(");");
			
			executeUiJavascript(activity, js.toString());
		}
		public void setSelectionLoading(String selectorId, String text) {
			StringBuilder js = new StringBuilder();
			js.append("Template.setSelectionLoading(")
			  .append(escapeParameter(selectorId)).append(",")
			  .append(escapeParameter(text))
			  .append(");");
			
			executeUiJavascript(activity, js.toString());
		}
		public void setSelectionNotLoading(String selectorId) {
			StringBuilder js = new StringBuilder();
			js.append("Template.setSelectionNotLoading(")
			  .append(escapeParameter(selectorId))
			  .append(");");
			
			executeUiJavascript(activity, js.toString());
		}
		/**
		 * Reads the selected value of a selector. The callback is keyed by selectorId, so two
		 * pending reads of the same id keep only the later action.
		 */
		public void getSelectionValue(String selectorId, ValueAction action) {
			editWebInterface.setValueAction(selectorId, action);
			StringBuilder js = new StringBuilder();
			js.append("Android.onGetValue(")
			  .append(escapeParameter(selectorId)).append(", ")
			  .append("Template.getSelectionValue(").append(escapeParameter(selectorId)).append(") );");
			executeUiJavascript(activity, js.toString());
		}
		/**
		 * Reads the id of the selected item instead of its value; SaveMeetingTask uses it to tell
		 * the choose item from a common time.
		 */
		public void getSelectionSelectedId(String selectorId, ValueAction action) {
			editWebInterface.setValueAction(selectorId, action);
			StringBuilder js = new StringBuilder();
			js.append("Android.onGetValue(")
			  .append(escapeParameter(selectorId)).append(", ")
			  .append("Template.getSelectionSelectedId(").append(escapeParameter(selectorId)).append(") );");
			executeUiJavascript(activity, js.toString());
		}
		public void getInputValue(String selectorId, ValueAction action) {
			editWebInterface.setValueAction(selectorId, action);
			StringBuilder js = new StringBuilder();
			js.append("Android.onGetValue(")
			  .append(escapeParameter(selectorId)).append(", ")
			  .append("Template.getInputValue(").append(escapeParameter(selectorId)).append(") );");
			executeUiJavascript(activity, js.toString());
		}
		/**
		 * Asks the page to validate required fields. The boolean answer comes back as a string
		 * under the fixed key "field-validation".
		 */
		public void fieldsAreComplete(ValueAction action) {
			editWebInterface.setValueAction("field-validation", action);
			StringBuilder js = new StringBuilder();
			js.append("Android.onGetValue(")
			  .append("\"field-validation\", ")
			  .append("Template.fieldsAreComplete());");
			executeUiJavascript(activity, js.toString());
		}
	}
	
	/**
	 * JavaScript bridge that receives page answers and dispatches each to the action registered
	 * under its key.
	 */
	private class EditWebInterface extends GenericJavascriptInterface {
		Map<String, ValueAction> actions;
		
		public EditWebInterface(Activity activity, WebView webview) {
			super(activity, webview);
			// Concurrent map because onGetValue is invoked on the WebView's JavaScript bridge
			// thread, while actions are registered from the UI thread.
			actions = new ConcurrentHashMap<String, ValueAction>();
		}
		
		/**
		 * Runs the registered action once and then removes it; a key with no registered action is
		 * ignored.
		 */
		@JavascriptInterface
		public void onGetValue(String key, String value) {
			if (actions.containsKey(key)) {
				actions.get(key).handleValue(key, value);
				actions.remove(key);
			}
		}
		
		public void setValueAction(String key, ValueAction action) {
			actions.put(key, action);
		}
	}
	
	private interface ValueAction {
		public void handleValue(String key, String value);
	}
	
	/**
	 * Reads the page's validation answer; an empty string or anything other than "true" counts as
	 * invalid. When valid, it requests the five save fields, unless a fetch is already in
	 * progress.
	 */
	private class ValidateAndSaveAction implements ValueAction {
		public void handleValue(String key, String value) {
			boolean valid = value.length() > 0 ?
					Boolean.parseBoolean(value) : false;
			
			if (valid) {
				if (fetchAllFields == null) {
					// The count of 5 must match the number of values requested below, or save
					// would never run or would run early.
					fetchAllFields = new FetchFieldsAndSave(5);
					editJsInterface.getInputValue("subject", fetchAllFields);
					editJsInterface.getInputValue("duration", fetchAllFields);
					editJsInterface.getSelectionValue("date-selector", fetchAllFields);
					editJsInterface.getInputValue("description", fetchAllFields);
					editJsInterface.getInputValue("location", fetchAllFields);
				}
				
			} else {
				showValidationError();
			}
		}
	}
	
	/**
	 * Collects the answers to a batch of value requests and saves once the expected number has
	 * arrived.
	 */
	private class FetchFieldsAndSave implements ValueAction {
		int fieldCount, valueCount;
		Map<String, String> values;
		
		public FetchFieldsAndSave(int fieldCount) {
			this.fieldCount = fieldCount;
			this.valueCount = 0;
			values = new ConcurrentHashMap<String, String>();
		}
		
		public void handleValue(String key, String value) {
			// Null values and the JavaScript strings "null" and "undefined" are not stored but
			// still counted, so save sees such fields as absent.
			if (key != null && value != null 
					&& !"null".equals(value) 
					&& !"undefined".equals(value)) {
				values.put(key, value);
			}
			
			valueCount++;
			if (valueCount == fieldCount) {
				save();
				// Clearing the shared field lets the next save tap start a new fetch.
				fetchAllFields = null;
			}
		}
		
		/**
		 * Copies the loaded meeting and applies the collected values. A new meeting needs a
		 * subject, or nothing is saved. Description and location are applied only if present. The
		 * duration and a numeric date-selector start are both needed to reach the time check.
		 * Without either one, the method returns without saving and without a message.
		 */
		public void save() {
			String duration, start, error = null;
			MeetingObject updated = new MeetingObject(meeting);
			if (isNewMeeting) {
				if (!values.containsKey("subject"))
					return;
				else {
					updated.subject = values.get("subject");
					updated.action = "create";
				}
			} else {
				updated.action = "update";
			}
				
			if (values.containsKey("description"))
				updated.description = values.get("description");
			if (values.containsKey("location"))
				updated.location = values.get("location");
			
			duration = values.containsKey("duration") ? 
					values.get("duration") : null;
			if (duration != null && duration.length() > 0) {
				// Duration is in minutes; a non-numeric duration value would throw
				// NumberFormatException from parseDouble here.
				updated.duration = Double.parseDouble(duration);
				start = values.containsKey("date-selector") ? 
						values.get("date-selector") : null;
				if (start != null && start.length() > 0) {
					// The selector value is the start time in epoch milliseconds, as written by
					// onTimesReceived and the "choose another time" item, unless that item still
					// holds its marker.
					long startTime;
					try {
						startTime = Long.parseLong(start);
					} catch (NumberFormatException ex) {
						showValidationError();
						return;
					}
					updated.start = new Date(startTime);
					// End is the start plus the duration in milliseconds; for example, 30 minutes
					// adds 1,800,000 ms.
					Date end = new Date(updated.start.getTime() + (long)(updated.duration * 60d * 1000d));
					if (!DateTimePickerController.constrainTimes(activity, updated.start, end))
						error = "date-constraint";
					
					if (error != null) {
						// Explain any failures
						if ("date-constraint".equals(error))
							showOutOfShowBoundsError();
						else if ("validation".equals(error))
							showValidationError();
						else Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
					} else {
						new SaveMeetingTask(updated).execute();
					}
				}
			}
		}
	}
	
	private void showValidationError() {
		Toast.makeText(activity, 
				SyncEngine.localizeString(activity, "MeetingRequiredError",
						"All required fields have not been filled in.", CAPTION_CONTEXT),
				Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Saves the meeting, creates the meeting request and runs a client sync in the background. Any
	 * exception from these calls becomes a single user-facing error message.
	 */
	private class SaveMeetingTask extends AsyncTask<Void, Void, Void> {
		MeetingObject updated;
		String error = null;
		public SaveMeetingTask(MeetingObject updated) {
			this.updated = updated;
		}
		
		public Void doInBackground(Void... args) {
			try {
				MeetingManager.saveMeetingObject(activity, updated);
				MeetingManager.createMeetingRequest(activity, updated);
				// Execute a client sync
				ClientSyncManager.sync(activity);
			} catch (Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
				error = "An error occurred while attempting to save the %%meeting%%.";
			}
			return null;
		}
		
		/**
		 * On success, the fragment takes the saved meeting as current, logs whether a manual or an
		 * automatic time was chosen, and shows the create or update toast. It then schedules a
		 * conflict check over the new span, closes the picker, navigates back and broadcasts the
		 * update.
		 */
		public void onPostExecute(Void arg) {
			if (error != null) {
				Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
			} else {
				meeting = updated;
				
				editJsInterface.getSelectionSelectedId("date-selector", new ValueAction() {
					@Override
					public void handleValue(String key, String value) {
						// The choose item's fixed id marks a time picked by hand; any other
						// selected id, including null, is logged as an automatic time.
						if (value != null && value.equalsIgnoreCase("date-selector-choose")) {
							UserDatabase.logAction(activity, "Selected Manual Time");
						} else {
							UserDatabase.logAction(activity, "Selected Auto Time");
						}
					}
				});
				
				if (isNewMeeting) {
					Toast.makeText(activity, 
							SyncEngine.localizeString(activity, "Meeting Request Sent"),
						Toast.LENGTH_LONG).show();
					
					UserDatabase.logAction(activity, "Send Invitation");
					
				} else {
					Toast.makeText(activity, 
							SyncEngine.localizeString(activity, "Meeting Updated"),
						Toast.LENGTH_LONG).show();
				}
				
				// Later saves from this same fragment are sent as updates.
				isNewMeeting = false;
				
				// Schedule a conflict check over the meeting's time span
				Date end = new Date(updated.start.getTime() + (long)(updated.duration * 60d * 1000d));

				Utils.scheduleConflictCheck(updated.start, 
						end, 
						updated.clientId,
						activity,
						meeting.getMeetingId());
				
				if (dateTimeController.isOpen())
					dateTimeController.close();
				
				// Leaves the screen the same way the task set it up: by popping the fragment with
				// the action bar, or through MessageCenterNav otherwise.
				if (useActionBar)
					popLastFragment();
				else messageCenterNav.back();
				
				MeetingManager.broadcastMeetingUpdated(activity);
			}
		}
	}
}
