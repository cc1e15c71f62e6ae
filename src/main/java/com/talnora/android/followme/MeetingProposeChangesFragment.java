/*
 * Loads one meeting by its server id and lets the user propose a new location, start or end time
 * and, for staff members, a different day. An AsyncTask reads the arguments, preferences and the
 * meetings row off the main thread, then binds the form on the main thread. Time pickers and the
 * date spinner then change the shared meetingStartTime, meetingEndTime and durationInMins fields.
 * Propose starts a second AsyncTask that compares the form with the stored row, writes a
 * meetingResponses row and updates attendees and status. Its onPostExecute repeats the conflict
 * check, shows the result and navigates back.
 */
package com.talnora.android.followme;

import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.talnora.android.followme.agsconclave.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Acts as its own listener for the four buttons and the date spinner, so onClick and
 * onItemSelected branch on the view instead of using separate listener objects.
 */
public class MeetingProposeChangesFragment extends TimedFragment implements android.view.View.OnClickListener, AdapterView.OnItemSelectedListener {
	
	public static final String TAG = "MeetingProposeChangesFragment";
	/**
	 * 86,400,000 ms; days are stepped by adding this fixed span in milliseconds rather than
	 * through calendar day fields.
	 */
	private static final int ONEDAYINMILLIS = 24 * 60 * 60 * 1000;
	private Button btnStartTime;
	private Button btnEndTime;
	Bundle extras;
	
    /**
     * Start and end of the proposal being edited; the pickers, the spinner and the Propose task
     * all read and change these same instances.
     */
    private Calendar meetingStartTime;
    private Calendar meetingEndTime;
    /**
     * Kept alongside the two calendars so a new start or day can move the end by the same length.
     */
    private int durationInMins;
    private SimpleDateFormat timeFormatter;
    private SimpleDateFormat dateFormatter;
    MessageCenterNav messageCenterNav;
    /**
     * One calendar per spinner row, in caption order; it stays null for non-staff, and
     * onItemSelected relies on that.
     */
    private ArrayList<Calendar> allDates;
    private Spinner spinner;
    private String meetingId;
    /**
     * Kept open after initialization so Propose can compare the edited location and start with the
     * stored values in columns 1 and 2.
     */
    private Cursor meeting;
    private String FMID;
    private EditText etLocation;
    private boolean isStaffMember;
	
	/**
	 * Sets the inherited fragmentTag and useActionBar fields before the fragment is attached.
	 */
	public MeetingProposeChangesFragment() {
		super();
		fragmentTag = TAG;
		useActionBar = false;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Delegates to the inherited overload, passing the layout that holds every view id looked
        // up below.
        return onCreateView(inflater, container, savedInstanceState, R.layout.meeting_propose_change);
	}

	  @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        setTimedAction("New Meeting Comment");
	        setHasOptionsMenu(true);
	        // Held in a field because the initialization task reads "meetingid" and
	        // "isStaffMember" from it later.
	        extras = getArguments();
	        
	        parentView.setBackgroundColor(Color.WHITE);
	        
	        init();
	    }
	  
	  private void init() {
	    	(new InitializeMeetingProposeChangesTask()).execute();
	    }
	  
	  /**
	   * doInBackground fills these fields and the fragment's shared fields; onPostExecute then
	   * pushes them into the views on the main thread.
	   */
	  private class InitializeMeetingProposeChangesTask extends AsyncTask<Void, Void, Void> {
	    	String btnCancelText;
	    	String btnProposeText;
	    	String tvTopicLabelText;
	    	Spanned tvTopicText;
	    	String etLocationText;
	    	int etLocationSelection;
	    	String tvDateText;
	    	String tvFromText;
	    	String tvToText;
	    	
			@Override
			protected void onPreExecute() {
		        // Runs on the main thread before the background work, so the navigation bar exists
		        // before any button can call back().
		        messageCenterNav = new MessageCenterNav(MeetingProposeChangesFragment.this, parentView.findViewById(R.id.message_center_navbar), SyncEngine.localizeString(activity, "Modify Meeting"), false);
		    }
	    	
			@Override
			protected Void doInBackground(Void... voids) {
				
				meetingId = extras.getString("meetingid");
				isStaffMember = extras.getBoolean("isStaffMember");
				
				SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", 0);
				// Null when the preference is absent; the value is only used later to mark this
				// user's attendee row.
				FMID = prefs.getString("FMID", null);
				
				tvTopicLabelText = SyncEngine.localizeString(activity, "Topic");
		        String[] columns = {"topic", "location" , "date", "duration"};
		        // The columns come back in the order topic, location, date and duration, and the
		        // code reads them by index 0 to 3; moveToFirst assumes one matching row.
		        meeting = UserDatabase.getDatabase(activity).query("meetings",
		                                                     columns,
		                                                     "serverId = ?",
		                                                     new String[]{meetingId},
		                                                     null,
		                                                     null,
		                                                     null);
		        meeting.moveToFirst();
		        
				tvTopicText = Html.fromHtml(meeting.getString(0));
				// Selecting at the trimmed length puts the cursor after the last character, for
				// example position 7 for a seven-character location.
				etLocationText = meeting.getString(1).trim();
				etLocationSelection = etLocationText.length(); //sets cursor to end location
				tvDateText = SyncEngine.localizeString(activity, "Date");
				tvFromText = SyncEngine.localizeString(activity,"From");
				tvToText = SyncEngine.localizeString(activity, "To");
				btnCancelText = SyncEngine.localizeString(activity, "Cancel");
				btnProposeText = SyncEngine.localizeString(activity, "Propose");

				meetingStartTime = Calendar.getInstance();
				// Start and end are both parsed from the same stored string; the end is then moved
				// forward by the stored duration, so 10:00 with 45 gives 10:45.
				meetingStartTime.setTime(new Date(meeting.getString(2)));
				
				meetingEndTime = Calendar.getInstance();
				meetingEndTime.setTime(new Date(meeting.getString(2)));
				durationInMins = meeting.getInt(3);
				meetingEndTime.add(Calendar.MINUTE, durationInMins);
				
		        timeFormatter = Utils.getTimeFormat(activity);
		        dateFormatter = Utils.getDateFormat(activity);
		        // Both formatters show times in the event's time zone rather than the device's.
		        timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
		        dateFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
				
				return null;
			}

			@Override
			public void onPostExecute(Void voids) {
				
		        TextView tvTopicLabel = (TextView) findViewById(R.id.tvTopic);
		        tvTopicLabel.setText(tvTopicLabelText);

		        TextView tvTopic = (TextView) findViewById(R.id.tvTopicActual);
		        tvTopic.setText(tvTopicText);
		       
	            etLocation = (EditText) findViewById(R.id.etLocation);
	            etLocation.setText(etLocationText); //set nominal location text
	            etLocation.setSelection(etLocationSelection); //set cursor position to end
		        
		        TextView tvDate = (TextView) findViewById(R.id.tvDate);
		        tvDate.setText(tvDateText);
		       
		        TextView tvFrom = (TextView) findViewById(R.id.from);
		        tvFrom.setText(tvFromText);
		        
		        TextView tvTo = (TextView) findViewById(R.id.to);
		        tvTo.setText(tvToText);
				
		        // Listeners are only attached here, after the background load, so onClick never
		        // sees null calendars or formatters.
		        btnStartTime = (Button) findViewById(R.id.start_time_btn);
		        btnStartTime.setOnClickListener(MeetingProposeChangesFragment.this);
		        
		        btnEndTime = (Button) findViewById(R.id.end_time_btn);
		        btnEndTime.setOnClickListener(MeetingProposeChangesFragment.this);
		        
		        // Needs the buttons found just above and the times and formatter set in
		        // doInBackground.
		        updateButtons();
				
		        Button btnCancel = (Button) findViewById(R.id.btnCancel);
		        btnCancel.setText(btnCancelText);
		        btnCancel.setOnClickListener(MeetingProposeChangesFragment.this);
		        
		        Button btnPropose = (Button) findViewById(R.id.btnPropose);
		        btnPropose.setText(btnProposeText);
		        btnPropose.setOnClickListener(MeetingProposeChangesFragment.this);
		        
		        spinner = (Spinner) findViewById(R.id.schDate);
		        setupDateSpinner();
			}
			
		    private void setupDateSpinner() {

		        // Non-staff users get no adapter, so the spinner stays empty and the meeting keeps
		        // its stored day.
		        if (isStaffMember) {
		            Calendar firstPossibleDate = Calendar.getInstance();
		            firstPossibleDate.setTimeZone(FMDatabase.getTimeZone(activity));
		            // First offered day is midnight of the day before the show starts, in the
		            // event time zone; a start at 14:00 on the first show day yields 00:00 the day
		            // before.
		            firstPossibleDate.setTime(FMDatabase.getShowStartDate(activity));
		            firstPossibleDate.setTimeInMillis(firstPossibleDate.getTimeInMillis() - ONEDAYINMILLIS);
		            firstPossibleDate = zeroTime(firstPossibleDate);

		            Date now = new Date();
		            // If that midnight has already passed, the list starts at today's midnight
		            // instead; zeroTime changes the calendar in place, so its return value is not
		            // needed.
		            if (firstPossibleDate.getTime().before(now)) {
		                firstPossibleDate.setTime(now);
		                zeroTime(firstPossibleDate);
		            }

		            Calendar lastPossibleDate = Calendar.getInstance();
		            lastPossibleDate.setTimeZone(FMDatabase.getTimeZone(activity));
		            lastPossibleDate.setTime(FMDatabase.getShowEndDate(activity));
		            // Ends at midnight after the last show day, so the final show day is included
		            // in the span.
		            lastPossibleDate = zeroTime(lastPossibleDate);
		            lastPossibleDate.add(Calendar.MILLISECOND, ONEDAYINMILLIS);


		            ArrayList<String> captions = new ArrayList<String>();
		            allDates = new ArrayList<Calendar>();

		            long noOfDays = Utils.daysBetweenInclusive(firstPossibleDate, lastPossibleDate);
		            Calendar tempCal = Calendar.getInstance();
		            tempCal.setTimeInMillis(firstPossibleDate.getTimeInMillis());
		            int currentDatePos = 0;

		            // Each row is the first day plus i whole days, captioned with the date
		            // formatter; currentDatePos is the row whose 24-hour window holds the meeting
		            // start, else row 0.
		            for (int i = 0; i < noOfDays; i++) {
		                tempCal = Calendar.getInstance();
		                tempCal.setTime(firstPossibleDate.getTime());
		                tempCal.add(Calendar.MILLISECOND, ONEDAYINMILLIS * i);

		                captions.add(dateFormatter.format(tempCal.getTime()));
		                allDates.add(tempCal);
		                if ((meetingStartTime.getTimeInMillis() >= tempCal.getTimeInMillis()) && meetingStartTime.getTimeInMillis() < (tempCal.getTimeInMillis() + ONEDAYINMILLIS))
		                    currentDatePos = i;

		            }
		            ArrayAdapter<String> dates = new FormattedListArrayAdapter<String>(activity,
		                    android.R.layout.simple_spinner_item, captions);
		            dates
		                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		            // The listener is attached before the adapter and selection, so the initial
		            // selection is reported through onItemSelected as well.
		            spinner.setOnItemSelectedListener(MeetingProposeChangesFragment.this);
		            spinner.setAdapter(dates);
		            spinner.setSelection(currentDatePos);
		        }
		    }
		    /**
		     * Clears the time of day in the calendar's own time zone and returns the same
		     * instance.
		     */
		    private Calendar zeroTime(Calendar cal) {
		        cal.set(Calendar.HOUR_OF_DAY, 0);
		        cal.set(Calendar.MINUTE, 0);
		        cal.set(Calendar.SECOND, 0);
		        cal.set(Calendar.MILLISECOND, 0);
		        return cal;
		    }

	    }
	  
	    @Override
	    public void onClick(View v) {
	        if (v.getId() == R.id.start_time_btn) {
	            // Hour and minute are read and set in the event time zone, matching what
	            // updateButtons displays.
	            this.meetingStartTime.setTimeZone(FMDatabase.getTimeZone(activity));

	            TimePickerDialog dialog = new TimePickerDialog(activity,
	                                                           new TimePickerDialog.OnTimeSetListener() {
	                @Override
	                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	                    meetingStartTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
	                    meetingStartTime.set(Calendar.MINUTE, minute);
	                    // Keeps the duration fixed: with 45 minutes, picking a 14:30 start moves
	                    // the end to 15:15.
	                    meetingEndTime.setTimeInMillis(meetingStartTime.getTimeInMillis() + (durationInMins * 60 * 1000));
	                    updateButtons();
	                }
	            }, meetingStartTime.get(Calendar.HOUR_OF_DAY), meetingStartTime.get(Calendar.MINUTE), DateFormat.is24HourFormat(activity));

	            dialog.show();
	        } else if (v.getId() == R.id.end_time_btn) {
	            // Changing the end does not move the start; instead the duration below is
	            // recomputed from the two times.
	            this.meetingEndTime.setTimeZone(FMDatabase.getTimeZone(activity));
	            TimePickerDialog dialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
	                @Override
	                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	                    meetingEndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
	                    meetingEndTime.set(Calendar.MINUTE, minute);

	                    //NOTE: minutes calculations are not handled properly if meeting crosses midnight
						if (meetingStartTime.get(Calendar.DAY_OF_YEAR) == meetingEndTime.get(Calendar.DAY_OF_YEAR)) { //if meeting does not cross midnight
							// Duration is the end minus the start in whole minutes, so a 14:00
							// start with a 15:30 end gives 90; an end earlier than the start gives
							// a negative value.
							int durationInMillis = (int) (meetingEndTime.getTimeInMillis() - meetingStartTime.getTimeInMillis());
							durationInMins = durationInMillis / (60 * 1000);
						}
						else { //if meeting does cross midnight
							int durationInMillis = (int) (meetingEndTime.getTimeInMillis() - meetingStartTime.getTimeInMillis());
							durationInMins = durationInMillis / (60 * 1000);							
						}						
	                    updateButtons();
	                }
	            }, meetingEndTime.get(Calendar.HOUR_OF_DAY), meetingEndTime.get(Calendar.MINUTE), DateFormat.is24HourFormat(activity));

	            dialog.show();
	        } else if (v.getId() == R.id.btnCancel) {
				// Leaves without writing anything.
				messageCenterNav.back();
	        } else if (v.getId() == R.id.btnPropose) {
	            new AsyncTask<Void, Void, Boolean>() {
	                @Override
	                public Boolean doInBackground(Void... params) {
	                	boolean changesMade = false;
                    	
	            		ContentValues values = new ContentValues();
	            		// Every response carries these three values; location and date are added
	            		// only when they differ from the stored meeting.
	            		values.put("meetingId", meetingId); 
	            	    values.put("response", 1); 
	            	    values.put("synced", 0);
	                	
	            		// Trimmed values are compared, so whitespace-only edits are not a change,
	            		// but the stored value is the untrimmed text.
	            		if(!meeting.getString(1).trim().equals(etLocation.getText().toString().trim())) {
	            			changesMade = true;
	            			values.put("location", etLocation.getText().toString());
	            		}
	            		
	                	Calendar originalStartTime = Calendar.getInstance();
	                    originalStartTime.setTime(new Date(meeting.getString(2)));
	                    // Only location and start are compared; a new end time alone leaves
	                    // changesMade false and nothing is written.
	                    if(originalStartTime.getTimeInMillis() != meetingStartTime.getTimeInMillis()){
	                    	changesMade = true;
	                    	// The pattern gives ten digits: two each for year, month, day, hour
	                    	// and minute, in GMT like the meeting requests.
	                    	SimpleDateFormat outgoingFormat = new SimpleDateFormat("yyMMddHHmm"); //simple date format truncates seconds to 00
	                    	outgoingFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

	            			String outgoingString = outgoingFormat.format(meetingStartTime.getTime());
	            			values.put("date", outgoingString);
	                    }
	            		
	                    // On this background thread a conflict returns true without a toast, so
	                    // nothing is written but changesMade is still returned as true.
	                    if(changesMade && !meetingConflictCheck()) {

		            		SQLiteDatabase db = UserDatabase.getDatabase(activity);

	                		// At most one response row is kept per meeting: an existing one is
	                		// updated, otherwise a row is inserted.
	                		Cursor meetingResponses = UserDatabase.getDatabase(activity).rawQuery("SELECT rowId FROM meetingResponses WHERE meetingId = ?", new String[]{meetingId});
	                	
		            	    if ( meetingResponses.moveToFirst() ) {
		            	        // You need to do an update
		            	    	db.update("meetingResponses", 
		            	    			values, 
		            	    			"meetingId = ?", 
		            	    			new String[]{meetingId});
		            	    	
		            	    } else {
		            	        // You need to do an insert
		            	    	db.insert("meetingResponses", null, values);
		            	    }

		            	    // Marks the current user as having accepted, clears acceptance for
		            	    // every other attendee and sets the meeting's status to accepted.
		            	    db.execSQL(
	            					"UPDATE meetingAttendees SET accepted = 1 WHERE meetingServerId = ? AND attendeeId = ?",
	            					new String[]{meetingId, FMID});
		            	    db.execSQL(
		            				"UPDATE meetingAttendees SET accepted = 0 WHERE meetingServerId = ? AND attendeeId != ?",
		            				new String[]{meetingId, FMID});
		            	    db.execSQL(
		            				"UPDATE meetings SET status = 'accepted' WHERE serverId = ?",
		            				new String[]{meetingId});
		            	    
	                    }
	                    return changesMade;
	                }

	                @Override
	                public void onPostExecute(Boolean changesMade) {
	                    // Runs on the main thread, so the repeated conflict check can show its
	                    // toast; on conflict the screen stays open for another edit.
	                    if (changesMade) {
	                        if (!meetingConflictCheck()) {
	                            // Signals that user data changed before the toast is shown and the
	                            // screen is left.
	                            SyncEngine.userInfoUpdated(activity);
	                            activity.runOnUiThread(new Runnable() {
	                                @Override
	                                public void run() {
	                                    Toast.makeText(activity, SyncEngine.localizeString(activity, "Proposing changes to meeting"), Toast.LENGTH_SHORT).show();
	                                    messageCenterNav.back();
	                                }
	                            });
	                        }
	                    } else {
	                        // Nothing changed, so the fragment just navigates back without a
	                        // toast.
	                        activity.runOnUiThread(new Runnable() {
	                            @Override
	                            public void run() {
	                                messageCenterNav.back();

	                            }
	                        });
	                    }
	                }

	            }.execute();
	        }
	    }
	    
	    private void updateButtons() {
	        btnStartTime.setText(timeFormatter.format(meetingStartTime.getTime()));
	        btnEndTime.setText(timeFormatter.format(meetingEndTime.getTime()));
	    }
	    
	    /**
	     * Returns true and shows a toast when the proposed times overlap another scheduled item
	     * that is also a known meeting. Touching boundaries are not a conflict,
	     * e.g. a start at 11:00 next to an item ending at 11:00.
	     */
	    private boolean meetingConflictCheck() {
	        // Only schedule items with a server id, and whose id also has a meetings row, are
	        // tested; the meeting being edited is skipped.
	        Cursor scheduledMeetings = UserDatabase.getDatabase(activity).rawQuery("SELECT date, duration, serverId FROM userScheduleItems WHERE serverId IS NOT NULL", null);
	        Calendar scheduleItemStartDate;
	        Calendar scheduleItemEndDate;
	        while (scheduledMeetings.moveToNext()) {
	        	if (meetingId != null && meetingId.equals(scheduledMeetings.getString(2))) {
	        		continue;
	        	}
	        	Cursor meetings = UserDatabase.getDatabase(activity).rawQuery("SELECT * FROM meetings WHERE serverID = ?",
	                    new String[] { scheduledMeetings.getString(2) });
	            if (meetings.moveToFirst()) {
	            	scheduleItemStartDate = Calendar.getInstance();
	            	// stored date is in seconds
	            	scheduleItemStartDate.setTimeInMillis(scheduledMeetings.getLong(0) * 1000L);
	            	scheduleItemEndDate = Calendar.getInstance();
	            	scheduleItemEndDate.setTime(scheduleItemStartDate.getTime());
	            	scheduleItemEndDate.add(Calendar.MINUTE, scheduledMeetings.getInt(1));
	            	
	                // Open-interval overlap: proposed 10:30 to 11:30 against an item from 11:00 to
	                // 12:00 gives 10:30 < 12:00 and 11:30 > 11:00, so it conflicts.
	                if (meetingStartTime.getTimeInMillis() < scheduleItemEndDate.getTimeInMillis() && meetingEndTime.getTimeInMillis() > scheduleItemStartDate.getTimeInMillis()) {
	                    showConflictError(scheduleItemStartDate, scheduleItemEndDate);
	                    return true;
	                } else if (meetingEndTime.getTimeInMillis() > scheduleItemStartDate.getTimeInMillis() && meetingEndTime.getTimeInMillis()< scheduleItemEndDate.getTimeInMillis()){
	                    showConflictError(scheduleItemStartDate, scheduleItemEndDate);
	                    return true;
	                }
	            }
	        }
	        return false;
	    }
	    
	    private void showConflictError(Calendar scheduleItemStartDate, Calendar scheduleItemEndDate) {
	        // The background check shows nothing; onPostExecute repeats it on the main thread.
	        if (Looper.myLooper() != Looper.getMainLooper()) {
	            return;
	        }
	        // The toast names the clashing item's start and end, formatted in the event time zone.
	        Toast.makeText(activity, SyncEngine.localizeString(activity, "Your schedule already contains a meeting between") + " " + timeFormatter.format(scheduleItemStartDate.getTime()) + " " + SyncEngine.localizeString(activity, "and") + " " + timeFormatter.format(scheduleItemEndDate.getTime()), Toast.LENGTH_SHORT).show();
	    }

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int id,
				long itemId) {
			if (allDates != null) {
				// Position indexes allDates directly because captions and calendars were added in
				// step.
				Calendar tempCal = allDates.get(id);
				// Copies only the year and day of year, keeping the picked hour and minute; a
				// 14:30 start moved to another day stays at 14:30, and the end follows after the
				// same duration.
				meetingStartTime.set(Calendar.YEAR, tempCal.get(Calendar.YEAR));
				meetingStartTime.set(Calendar.DAY_OF_YEAR, tempCal.get(Calendar.DAY_OF_YEAR));

				//NOTE: if meeting day changes, duration will not change
				meetingEndTime.setTime(meetingStartTime.getTime());
				meetingEndTime.add(Calendar.MILLISECOND, durationInMins * 60 * 1000);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	

}
