/*
 * Lets a user request a new meeting, or propose changes to an existing one, inside a time window
 * passed in the fragment arguments. onActivityCreated reads the arguments and starts
 * InitializeMeetingRequestDetailTask, which parses the window off the main thread, defaults the
 * meeting to the first 30 minutes of it (clamped to the window end), then binds labels and
 * listeners and, for an existing meeting, the stored location and topic. The start and end pickers
 * edit the shared meetingStartTime, meetingEndTime and durationInMins fields, and updateButtons
 * redraws them. The schedule button runs checkRequiredFields, then validateTimes (which may pick a
 * free staff member through matchStaffMember), then proposeMeetingChanges or requestMeeting. Each
 * of those writes to the local user database in the background and then calls
 * SyncEngine.userInfoUpdated.
 */
package com.talnora.android.followme;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.MeetingBlock;
import com.talnora.android.followme.agsconclave.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class MeetingRequestDetailFragment extends TimedFragment implements View.OnClickListener, TextWatcher {
	/**
	 * Copied into fragmentTag by the constructor.
	 */
	public final static String TAG = "MeetingRequestDetailFragment";
	private Button btnCancel, btnSchedule, btnStart, btnEnd;
	/**
	 * Meeting length in whole minutes, recomputed from the start and end times after init and
	 * after each picker change; the start picker reads it so that the end time shifts with the
	 * start.
	 */
	private long durationInMins;
	/**
	 * The window times are the allowed range read from "meetingjson"; the meeting times are the
	 * user's current selection within it.
	 */
	private Date windowStartTime, windowEndTime, meetingStartTime, meetingEndTime;
	/**
	 * The localized "Required" text coloured white, used as the error message on any required
	 * field that is empty.
	 */
	private SpannableStringBuilder ssbuilder;
	private EditText etLocation, etTopic;
	/**
	 * Assigned in the init task; updateButtons sets its time zone to the event zone before each
	 * use.
	 */
	private SimpleDateFormat timeFormatter;
	/**
	 * A null attendeeId means any staff member may take the meeting; matchStaffMember fills it in
	 * and also sets name.
	 */
	private String exhibitorServerId, attendeeId, name;
	private Context ctx;
	/**
	 * Created only when the action bar is not used, and then used for every back navigation.
	 */
	MessageCenterNav messageCenterNav;
	
	public MeetingRequestDetailFragment(){
		this.fragmentTag = TAG;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState){
		
		// Inflates meeting_request_detail through the TimedFragment overload.
		return onCreateView(inflater, container, savedInstanceState, R.layout.meeting_request_detail);
				
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Expected keys are "exhibitorserverid", "attendeeid" (may be absent, giving null and
		// "Any"), "meetingjson", and optionally "meetingid", which switches the screen into
		// propose-changes mode.
		Bundle args = getArguments();
		this.exhibitorServerId = args.getString("exhibitorserverid");
		this.attendeeId = args.getString("attendeeid");
		setTimedAction("Meeting Request Detail");
		setTimedId(attendeeId);
		setHasOptionsMenu(true);
		ctx = activity;
		// Only the presence of "menuFragment" matters, not its value; it routes navigation through
		// MessageCenterNav.
		if (args.containsKey("menuFragment")) {
			useActionBar = false;
		}
		parentView.setBackgroundColor(Color.WHITE);
		// Runs last because the task reads exhibitorServerId, attendeeId, ctx and useActionBar,
		// which are set above.
		init();
	}
	
	private void init() {
		new InitializeMeetingRequestDetailTask().execute();

	}

	/**
	 * Reads strings, JSON and times in doInBackground and touches views only in onPostExecute,
	 * which runs on the main thread.
	 */
	private class InitializeMeetingRequestDetailTask extends AsyncTask<Void, Void, Void> {
		
		String employeeTvText, employeeNameTvText, topicText, topicHint, tvLocationText, etLocationHint,
		btnCancelText, proposeChangesString, requestMeetingString;
		
		protected void onPreExecute() {
			// Runs on the main thread before the background work, so messageCenterNav exists
			// before any back navigation needs it.
			if (useActionBar) {
				setActionBarTitle(SyncEngine.localizeString(activity, "Request Meeting"));
			} else {
				messageCenterNav = new MessageCenterNav(MeetingRequestDetailFragment.this, parentView.findViewById(R.id.message_center_navbar), SyncEngine.localizeString(activity, "Request Meeting"), false);
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			UserDatabase.logAction(activity, "finalizing meeting request", exhibitorServerId, attendeeId);

			// Starts as an empty object, so a parse failure leaves the window fields reading as
			// missing.
			JSONObject meetingSlot = new JSONObject();
			try {
				meetingSlot = new JSONObject(getArguments().getString("meetingjson"));
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(activity, SyncEngine.localizeString(activity, "An error has occurred"), Toast.LENGTH_SHORT).show();
				cancel(true);
				if (useActionBar) {
					popLastFragment();
				} else {
					messageCenterNav.back();
				}
			}
			// White foreground span over the localized "Required" text; ssbuilder is later passed
			// to setError.
			int ecolor = Color.WHITE;
			String estring = SyncEngine.localizeString(activity, "Required");
			ForegroundColorSpan fgcspan = new ForegroundColorSpan(ecolor);
			ssbuilder = new SpannableStringBuilder(estring);
			ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
			
			timeFormatter = Utils.getDateTimeFormat(activity);

			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
			
			try {
				// Values are epoch milliseconds; optLong yields 0 for a missing key, which becomes
				// the epoch.
				windowStartTime = new Date(meetingSlot.optLong("start_time")); 
				windowEndTime = new Date(meetingSlot.optLong("end_time"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			employeeTvText = SyncEngine.localizeString(activity, "Employee");
			
			// With no attendee preselected, the screen shows the localized "Any".
			if (attendeeId != null) {
				// Looks the staff member up by id in the exhibitor's meeting JSON.
				name = getAttendeeInfo(attendeeId).optString("name");
				employeeNameTvText = name;
			} else {
				employeeNameTvText = SyncEngine.localizeString(activity, "Any");
			}
			
			topicText = SyncEngine.localizeString(ctx, "Meeting Topic");
			topicHint = SyncEngine.localizeString(ctx, "Enter a topic for your meeting"); 
			tvLocationText = SyncEngine.localizeString(ctx, "Location"); 
			etLocationHint = SyncEngine.localizeString(ctx, "Enter a location for your meeting"); 
			btnCancelText = SyncEngine.localizeString(ctx, "Cancel");
			proposeChangesString = SyncEngine.localizeString(ctx, "Propose Changes");
			requestMeetingString = SyncEngine.localizeString(ctx, "Request Meeting");
			
			// Example: window 10:00 to 12:00 gives 10:00 to 10:30, 30 minutes; window 10:00 to
			// 10:20 gives 10:30, which is past the window end, so the end is clamped to 10:20 and
			// the duration is 20.
			meetingStartTime = windowStartTime;
			final long defaultLengthInMinutes = 30;
			Date temp = new Date(meetingStartTime.getTime() + defaultLengthInMinutes * 60 * 1000);
			if (temp.getTime() > windowEndTime.getTime()) {
				meetingEndTime = windowEndTime;
			} else {
				meetingEndTime = temp;
			}
			// Integer division, so any leftover seconds are dropped.
			durationInMins = (meetingEndTime.getTime() - meetingStartTime.getTime()) / 60000;
			
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void v) {
			TextView tvWho = (TextView) findViewById(R.id.tvEmployee);
			tvWho.setText(employeeTvText);
			TextView etEmployeeName = (TextView) findViewById(R.id.etEmployeeName);
			etEmployeeName.setText(employeeNameTvText);
			
			TextView tvTopic = (TextView) findViewById(R.id.tvTopic);
			tvTopic.setText(topicText);
			// Both edit fields report to this fragment's TextWatcher, so each keystroke
			// revalidates the required fields.
			etTopic = (EditText) findViewById(R.id.etTopic);
			etTopic.setHint(topicHint);
			etTopic.addTextChangedListener(MeetingRequestDetailFragment.this);

			TextView tvLocation = (TextView) findViewById(R.id.tvLocation);
			tvLocation.setText(tvLocationText);
			etLocation = (EditText) findViewById(R.id.etLocation);
			etLocation.setHint(etLocationHint);
			etLocation.addTextChangedListener(MeetingRequestDetailFragment.this);
			
			btnCancel = (Button) findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(MeetingRequestDetailFragment.this);
			btnCancel.setText(btnCancelText);
			
			btnSchedule = (Button) findViewById(R.id.btnSchedule);
			btnSchedule.setOnClickListener(MeetingRequestDetailFragment.this);
			
			// In propose mode the topic cannot be edited: the EditText is hidden and a read-only
			// label shown instead, which also exempts the topic from checkRequiredFields.
			if (getArguments().containsKey("meetingid")) {
				etTopic.setVisibility(View.GONE);
				((TextView) findViewById(R.id.tvTopicUneditable)).setVisibility(View.VISIBLE);
				btnSchedule.setText(proposeChangesString);
			} else {
				btnSchedule.setText(requestMeetingString);
			}
			// Needs timeFormatter and the meeting times, which doInBackground has already set.
			updateButtons();
			
			// Marks the empty fields straight away, before the user types anything.
			checkRequiredFields();
			
			if (getArguments().containsKey("meetingid")) {
				String meetingId = getArguments().getString("meetingid");
				// Loads the stored location and topic for an existing meeting; setting the
				// location text fires the watcher, which clears that field's error.
				Cursor meeting = UserDatabase.getDatabase(activity).rawQuery("SELECT location, topic FROM meetings WHERE serverId = ?", new String[]{meetingId});
				meeting.moveToFirst();
				etLocation.setText(meeting.getString(0));
				((TextView) findViewById(R.id.tvTopicUneditable)).setText(meeting.getString(1));
				meeting.close();
			}

		}
	}

	
	/**
	 * Resets the formatter's zone to the event time zone and rebinds both time buttons; called
	 * after init and after every picker change.
	 */
	private void updateButtons() {
		timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
		
		btnStart = (Button) findViewById(R.id.start_time_btn);
		btnStart.setOnClickListener(this);
		btnStart.setText(timeFormatter.format(meetingStartTime));
		btnEnd = (Button) findViewById(R.id.end_time_btn);
		btnEnd.setOnClickListener(this);
		btnEnd.setText(timeFormatter.format(meetingEndTime));

	}
	
	/**
	 * Returns true only when every required field is filled; fields that fail get the white
	 * "Required" error, and fields that pass have their error cleared.
	 */
	private boolean checkRequiredFields() {
		boolean valid = true;
		// topic (when editable) and location are required
		
		if (etTopic.getVisibility() == View.VISIBLE && etTopic.getText().length() < 1) {
			etTopic.setError(ssbuilder);
			valid = false;
		} else {
			etTopic.setError(null);
		}

		if (etLocation.getText().length() < 1) {
			etLocation.setError(ssbuilder);
			valid = false;
		} else {
			etLocation.setError(null);
		}
		
		return valid;
	}
	
	/**
	 * Linear scan that returns the first staff entry whose "attendee_id" string equals the id, or
	 * null when none matches; unreadable entries are skipped.
	 */
	private JSONObject getAttendeeInfo(String attendeeId) {
		JSONArray allStaff = getAttendeeInfo();
		for (int i = 0; i < allStaff.length(); i++) {
			try {
				JSONObject jsonObject = allStaff.getJSONObject(i);
				if (jsonObject.optString("attendee_id").equals(attendeeId)){
					return jsonObject;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Returns an empty list when the meeting JSON can't be loaded.
	 */
	private JSONArray getAttendeeInfo() {
		JSONArray meetingJSON;
		try {
			// Any exception from SyncEngine is handled the same way as a null result.
			meetingJSON = SyncEngine.getMeetingJSON(activity, exhibitorServerId);
		} catch (Exception e) {
			e.printStackTrace(); 
			meetingJSON = null;
		}
		return meetingJSON != null ? meetingJSON : new JSONArray();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.start_time_btn) {
			
			// The picker opens at the current start time as seen in the event time zone.
			GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
			cal.setTime(meetingStartTime);
			TimePickerDialog dialog = new TimePickerDialog(activity, 
					new TimePickerDialog.OnTimeSetListener() {

						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
							// Duration is captured before the start moves so the length is kept.
							// Example: 10:00 to 10:45, picking 11:15 gives 11:15 to 12:00. Only
							// hour and minute change; the day stays the same.
							durationInMins = (meetingEndTime.getTime() - meetingStartTime.getTime()) / 60000;
							cal.setTime(meetingStartTime);
							cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
							cal.set(Calendar.MINUTE, minute);
							meetingStartTime = cal.getTime();
							meetingEndTime = new Date(meetingStartTime.getTime() + durationInMins * 60 * 1000);
							updateButtons();
						}
			},
			cal.get(Calendar.HOUR_OF_DAY),
			cal.get(Calendar.MINUTE),
			android.text.format.DateFormat.is24HourFormat(activity));
			dialog.show();
			

		} else if (v.getId() == R.id.end_time_btn) {
			GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
			cal.setTime(meetingEndTime);
			TimePickerDialog dialog = new TimePickerDialog(activity, 
					new TimePickerDialog.OnTimeSetListener() {

						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							// Only the end moves here and the duration is recomputed; an end
							// before the start gives a negative duration, which validateTimes
							// rejects as shorter than 15 minutes.
							GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
							cal.setTime(meetingEndTime);
							cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
							cal.set(Calendar.MINUTE, minute);
							meetingEndTime = cal.getTime();
							durationInMins = (meetingEndTime.getTime() - meetingStartTime.getTime()) / 60000;
							updateButtons();
						}
			},
			cal.get(Calendar.HOUR_OF_DAY),
			cal.get(Calendar.MINUTE),
			android.text.format.DateFormat.is24HourFormat(activity));
			dialog.show();
		} else if (v.getId() == R.id.btnCancel) {
			// Cancel leaves without writing anything.
			if (useActionBar) {
				popLastFragment();
			} else {
				messageCenterNav.back();
			}
		} else if (v.getId() == R.id.btnSchedule) {
			
			// Order matters: required fields first, then times (which may assign a staff member),
			// then the write for the current mode.
			if (checkRequiredFields()) {
				
				
				if (validateTimes()) {
					if (getArguments().containsKey("meetingid")) {
						proposeMeetingChanges();
					} else {
						requestMeeting();
					}
				}
				
			} else {
				// Not cancelable, so the user must tap Ok to dismiss it.
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
				.setMessage(SyncEngine.localizeString(activity, "Please complete all required fields."))
				.setCancelable(false)
				.setPositiveButton(SyncEngine.localizeString(ctx, "Ok"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				dialog.show();
			}
			
		}

	}
	
	/**
	 * Checks run in order, and the first one that fails shows its toast and returns false.
	 * Example: window 9:00 to 17:00, meeting 16:50 to 17:05 passes the length check but fails on
	 * end past window end. Meeting 10:00 to 10:10 fails first, since 10:15 > 10:10. The past check
	 * uses the device's current time. Only when all checks pass is a staff member required,
	 * matched if none was chosen.
	 */
	public boolean validateTimes() {
		boolean available = false;
		long start = meetingStartTime.getTime();
		long end = meetingEndTime.getTime();
		// 15 minutes in milliseconds.
		final int minDuration = 15 * 60 * 1000;
		String genericScheduleError = SyncEngine.localizeString(ctx, "No staff is available from ") + timeFormatter.format(meetingStartTime) +
				SyncEngine.localizeString(ctx, " to ") + timeFormatter.format(meetingEndTime);
		// Built up front but shown only by the window-range branches.
		Toast genericScheduleToast = Toast.makeText(ctx, genericScheduleError, Toast.LENGTH_SHORT);
		
		if (start + minDuration > end) {
			Toast toast = Toast.makeText(ctx, SyncEngine.localizeString(activity, "Meetings must be at least 15 minutes long"), Toast.LENGTH_SHORT); 
			toast.show();
			
		} else if (start < windowStartTime.getTime()) {
			genericScheduleToast.show();

		} else if (end < windowStartTime.getTime()) {
			genericScheduleToast.show();

		} else if (end > windowEndTime.getTime()) {
			genericScheduleToast.show();

		} else if (start > windowEndTime.getTime()) {
			genericScheduleToast.show();

		} else if (end < start) {
			genericScheduleToast.show();

		} else if (start < new Date().getTime()) {
			Toast toast = Toast.makeText(ctx, SyncEngine.localizeString(activity, "meetingInPastMessage", "You can not schedule a meeting in the past."), Toast.LENGTH_SHORT);
			toast.show();

		} else {
			if (this.attendeeId == null) {
				available = matchStaffMember();
			} else {
				available = true;
			}
		}
		
		return available;
	}
	
	/**
	 * Builds free blocks for every staff member from their "meeting_slots" and "busy_slots"
	 * through MeetingScheduleFragment.handleConflicts, then takes the first block, in staff order,
	 * that holds the whole meeting. On a match it sets attendeeId and name, which requestMeeting
	 * then stores.
	 */
	private boolean matchStaffMember() {
		JSONArray allStaff = getAttendeeInfo();
		ArrayList<MeetingBlock> allMeetingSlots = new ArrayList<MeetingBlock>();
		for (int j = 0; j < allStaff.length(); j++) {
			try {
				JSONObject oneStaff = allStaff.getJSONObject(j);
				JSONArray oneStaffMeetings = oneStaff.optJSONArray("meeting_slots");
				ArrayList<MeetingBlock> oneMemberAvailibility = MeetingScheduleFragment.convertToMeetingBlock(oneStaffMeetings, oneStaff.optString("attendee_id"));
				ArrayList<MeetingBlock> oneMemberBusySlots = MeetingScheduleFragment.convertToMeetingBlock(oneStaff.optJSONArray("busy_slots"), oneStaff.optString("attendee_id"));
				allMeetingSlots.addAll(MeetingScheduleFragment.handleConflicts(oneMemberAvailibility, oneMemberBusySlots, oneStaff.optString("attendee_id")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
		for(MeetingBlock block : allMeetingSlots) {
			// Containment is inclusive at both ends: a 10:00 to 10:30 meeting fits a 10:00 to
			// 10:30 block.
			if (meetingStartTime.getTime() >= block.start.getTime() && meetingEndTime.getTime() <= block.end.getTime()) {
				this.attendeeId = block.attendeeId;
				name = getAttendeeInfo(this.attendeeId).optString("name");
				return true;
			}
		}
		
		// No block fits, so the same "No staff is available" message as validateTimes is shown.
		String genericScheduleError = SyncEngine.localizeString(ctx, "No staff is available from ") + timeFormatter.format(meetingStartTime) +
				SyncEngine.localizeString(ctx, " to ") + timeFormatter.format(meetingEndTime);
		Toast.makeText(ctx, genericScheduleError, Toast.LENGTH_SHORT).show();
		return false;
	}
	
	private void proposeMeetingChanges() {
		
		// Compares the edited location, start and duration against the stored meetings row, puts
		// only the changed fields into a meetingResponses row with response 1 and synced 0, and
		// returns whether anything changed.
		new AsyncTask<Void, Void, Boolean>() {
			public Boolean doInBackground(Void... param) {
				String meetingId = getArguments().getString("meetingid");
				boolean changesMade = false;
				ContentValues values = new ContentValues();
				
				values.put("meetingId", meetingId);
				values.put("response", 1);
				values.put("synced", 0);

				String[] columns = {"topic", "location", "date", "duration"};
				// Column indexes follow the array: 0 topic, 1 location, 2 date, 3 duration.
				Cursor meeting = UserDatabase.getDatabase(activity).query("meetings", columns, "serverId = ?", new String[]{meetingId}, null, null, null);
				meeting.moveToFirst();
				// Compared after trimming, so whitespace-only edits do not count as a change; the
				// untrimmed text is what gets stored.
				if (!meeting.getString(1).trim().equals(etLocation.getText().toString().trim())) {
					changesMade = true;
					values.put("location", etLocation.getText().toString());
				}
				
				Calendar originalStartTime = Calendar.getInstance();
				// The stored date column is parsed with the Date(String) constructor.
				originalStartTime.setTime(new Date(meeting.getString(2)));
				if (originalStartTime.getTimeInMillis() != meetingStartTime.getTime()) {
					changesMade = true;
					// Sent as yyMMddHHmm in GMT, so seconds are dropped; a 14:05 GMT start ends in
					// 1405.
					SimpleDateFormat outgoingFormat = new SimpleDateFormat("yyMMddHHmm");
					outgoingFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
					String outgoingString = outgoingFormat.format(meetingStartTime.getTime());
					values.put("date", outgoingString);
				}
				
				if (durationInMins != meeting.getInt(3)) {
					changesMade = true;
					values.put("duration", durationInMins);
				}
				
				// Nothing is written unless something changed and there is no conflict. The
				// conflict check runs here on the background thread, where it shows no Toast.
				if (changesMade && !meetingConflictCheck()) {
					// Updates the existing response row for this meeting, or inserts one if none
					// exists.
					SQLiteDatabase db = UserDatabase.getDatabase(activity);
					
					Cursor rowExists = UserDatabase.getDatabase(activity).rawQuery("SELECT rowId FROM meetingResponses WHERE meetingId = ?", new String[]{meetingId});
					if (rowExists.moveToFirst()){
						db.update("meetingResponses", values, "meetingId = ?", new String[]{meetingId});
					} else {
						db.insert("meetingResponses", null, values);
					}
					
					SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
			
					// Marks the current user (the "FMID" preference) as accepted and every other
					// attendee as not accepted, then sets the meeting status to accepted.
					db.execSQL("UPDATE meetingAttendees SET accepted = 1 WHERE meetingServerId = ? AND attendeeId = ?", new String[]{meetingId, prefs.getString("FMID", null)});
					db.execSQL("UPDATE meetingAttendees SET accepted = 0 WHERE meetingServerId = ? AND attendeeId != ?", new String[]{meetingId, prefs.getString("FMID", null)});
					db.execSQL("UPDATE meetings SET status = 'accepted' WHERE serverId = ?", new String[]{meetingId});
				}
				return changesMade;
			}
			
			// Runs on the main thread and repeats the conflict check so the conflict toast can
			// appear; on a conflict nothing was written and the screen stays open.
			public void onPostExecute(Boolean changesMade) {
				if (changesMade) {
					if (!meetingConflictCheck()) {
						SyncEngine.userInfoUpdated(activity);
						Toast.makeText(activity, SyncEngine.localizeString(activity, "Proposing changes to meeting"), Toast.LENGTH_SHORT).show();
						if (useActionBar) {
							popLastFragment();
						} else {
							messageCenterNav.back();
						}
					}
				} else {
					// With nothing changed, the screen still closes.
					Toast.makeText(activity, "No changes", Toast.LENGTH_SHORT).show();
					if (useActionBar) {
						popLastFragment();
					} else {
						messageCenterNav.back();
					}
				}
			}
			
		}.execute();
		
	}
	
	/**
	 * Returns true and shows a toast (on the main thread only) when the meeting overlaps another
	 * scheduled meeting. Touching edges do not count, so back-to-back meetings are
	 * allowed. Schedule items without a matching meetings row are skipped.
	 */
	private boolean meetingConflictCheck() {
		// Scans every schedule item that has a server id and returns true at the first overlap.
		boolean conflict = true;

		Cursor scheduledMeetings = UserDatabase.getDatabase(activity).rawQuery("SELECT date, duration, serverId FROM userScheduleItems WHERE serverId IS NOT NULL", null);
		String meetingId = getArguments().getString("meetingid");
		while(scheduledMeetings.moveToNext()) {
			// The meeting being changed does not conflict with its own old slot
			if (scheduledMeetings.getString(2).equals(meetingId)) {
				continue;
			}
			// Used only to skip schedule items that have no matching meetings row.
			Cursor meetings = UserDatabase.getDatabase(activity).rawQuery("SELECT * FROM meetings WHERE serverID = ?", new String[]{scheduledMeetings.getString(2)});
			
			if (!meetings.moveToFirst()) {
				continue;
			}
			
			// schedule item dates are stored in seconds
			Calendar scheduleItemStartDate = Calendar.getInstance();
			scheduleItemStartDate.setTimeInMillis(scheduledMeetings.getLong(0) * 1000);
			
			Calendar scheduleItemEndDate = Calendar.getInstance();
			scheduleItemEndDate.setTime(scheduleItemStartDate.getTime());
			// Item end is its start plus its duration in minutes.
			scheduleItemEndDate.add(Calendar.MINUTE, scheduledMeetings.getInt(1));
			// Strict comparisons, so shared edges pass. Example: a meeting from 10:00 to 10:30
			// against an item from 10:30 to 11:00 gives 10:30 > 10:30 false, so no conflict;
			// against 10:15 to 10:45 both tests hold, so it conflicts.
			if (meetingStartTime.getTime() < scheduleItemEndDate.getTimeInMillis() && meetingEndTime.getTime() > scheduleItemStartDate.getTimeInMillis()) {
				showConflictError(scheduleItemStartDate, scheduleItemEndDate);
				return conflict;
			} else if (meetingEndTime.getTime() > scheduleItemStartDate.getTimeInMillis() && meetingEndTime.getTime() < scheduleItemEndDate.getTimeInMillis()) {
				showConflictError(scheduleItemStartDate, scheduleItemEndDate);
				return conflict;
			}
		}
		
		return false;
	
	}
	
	private void showConflictError(Calendar scheduleItemStartDate, Calendar scheduleItemEndDate) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			return;
		}
		// The times are absolute, so the formatter's event zone affects only how they are
		// displayed.
		Toast.makeText(activity, SyncEngine.localizeString(activity, "Your schedule already contains a meeting between") + " " + timeFormatter.format(scheduleItemStartDate.getTime()) + " " + SyncEngine.localizeString(activity, "and") + " " + timeFormatter.format(scheduleItemEndDate.getTime()), Toast.LENGTH_SHORT).show();
	}
	
	public void requestMeeting() {
		
		// Shows a toast, inserts a new meetings row with synced 0 in the background, then
		// confirms, triggers a sync and navigates back.
		new AsyncTask<Void, Void, Void>() {
			protected void onPreExecute() {
				Toast.makeText(activity, SyncEngine.localizeString(activity, "Requesting meeting..."), Toast.LENGTH_LONG).show();
			}
			@Override
			public Void doInBackground(Void... param) {
				EditText topic = (EditText) findViewById(R.id.etTopic);				
				EditText location = (EditText) findViewById(R.id.etLocation);
			
				ContentValues values = new ContentValues();
				values.put("name", name);
				values.put("synced", 0);
				// Same value as durationInMins, recomputed here from the two times.
				values.put("duration", (meetingEndTime.getTime() - meetingStartTime.getTime()) / 60000);
				values.put("location", location.getText().toString());
				SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmm");
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				// Start stored as yyMMddHHmm in GMT, the same format proposeMeetingChanges uses.
				values.put("date", format.format(meetingStartTime));

				values.put("exhibitorServerId", exhibitorServerId);
				// Either the preselected attendee or the one matchStaffMember picked during
				// validation.
				values.put("attendeeId", attendeeId);
				values.put("topic", topic.getText().toString());

				UserDatabase.getDatabase(activity).insert("meetings", null, values);
				return null;
			}
			
			public void onPostExecute(Void param) {
				Toast toast = Toast.makeText(activity, SyncEngine.localizeString(activity, "You have requested a meeting with") + " " + name + " " + SyncEngine.localizeString(activity, "you will be alerted when he/she responds"), Toast.LENGTH_LONG);
				toast.show();
				SyncEngine.userInfoUpdated(activity);
				// Pops every back stack entry from the given index upward, that entry included,
				// returning to the screen that opened the request flow.
				if (getArguments().containsKey("initialBackstackFragment")) {
					FragmentManager manager = activity.getSupportFragmentManager();
					FragmentManager.BackStackEntry initialFragment = manager.getBackStackEntryAt(getArguments().getInt("initialBackstackFragment"));
					manager.popBackStack(initialFragment.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				} else if (useActionBar) {
					popLastFragment();
				} else {
					messageCenterNav.back();
				}
			}
		}.execute();
	}
	
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	/**
	 * Every keystroke in the topic or location field re-runs the required-field check, which sets
	 * or clears the errors.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		checkRequiredFields();
	}
	
	public void afterTextChanged(Editable s) {}
}
