/*
 * Shows a form for one personal schedule item and lets the user create a new item, view an
 * existing one (their own or a friend's), edit it, delete it, or copy it to the device calendar.
 * init reads the fragment arguments and runs InitializeEditEventTask. That task sets up the
 * navigation bar, loads time-zone and show dates in the background, then fills and styles the
 * views and picks a default or stored start time. The fields eventStartDate, eventEndDate and
 * eventDuration are shared state: updateStartDate and updateEndDate recompute them whenever the
 * picker or the minutes field changes. onDone reads them to validate the form and write a
 * userScheduleItems row. The formatters and startDateCalendar must be ready before updateStartDate
 * runs, which the task guarantees by setting them first.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.PanesActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The fragment acts as the click listener for the delete, exhibitor and calendar controls. It is
 * also the text watcher for the title field, and the picker callback that pushes a newly chosen
 * start time back through onDateTimeUpdate.
 */
public class EditEventFragment extends TimedFragment implements View.OnClickListener, TextWatcher, DateTimePickerController.DateTimeCallback {
    public static final String TAG = "EditEventFragment";
    
	/**
	 * Holds the rowid of the user's own item while it is being edited. It stays 0 for new items
	 * and for friend items, and onDone uses 0 to choose an INSERT over an UPDATE.
	 */
	private long editingId;
	/**
	 * Created in the database time zone and holds the chosen start. updateStartDate copies it into
	 * eventStartDate.
	 */
	Calendar startDateCalendar;
	TextView done;
	TextView cancelButton;
	TextView edit;
	LinearLayout dateSelect;
	DateTimePickerController dateTimeController;
	/**
	 * Kept as a field so setEditable can reattach it after setReadOnly has cleared the date
	 * field's touch listener.
	 */
	View.OnTouchListener startDateListener;
	/**
	 * Set in onPostExecute with the database time zone, so the displayed date matches the stored
	 * instant in the event's zone rather than the device zone.
	 */
	private SimpleDateFormat dateTimeFormatter;
	private SimpleDateFormat dayFormatter;
    private SimpleDateFormat timeFormatter;
    private boolean format24;
    private Date scheduleStartDate;
    private Date scheduleEndDate;
    
    private Date eventStartDate; //in GMT
    private Date eventEndDate; //in GMT
    /**
     * Holds the length in milliseconds, derived from the minutes field. For example, "90" gives 90
     * × 60 × 1000 = 5,400,000.
     */
    private long eventDuration; //in milliseconds
    
    public EditEventFragment() {
        this.fragmentTag = TAG;
        this.disableCustomBackground();
    }

    RelativeLayout rlExhibitor;
    TextView tvExhibitorLabel;
    View exhibitorSeparator;
    private String exhibitorId;
    
    /**
     * Recomputes eventEndDate on every edit of the minutes field, so the end always equals the
     * start plus the typed length.
     */
    private TextWatcher eventLengthListener = new TextWatcher() {
		@Override public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {}
		@Override public void onTextChanged(CharSequence s, int start,
				int before, int count) {}
		@Override
		public void afterTextChanged(Editable s) {
			updateEndDate();
		}
    	
    };
    
	boolean hasEditButton;
	boolean hasCancelButton;
	boolean isDateSelectOpen = false;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Inflates new_schedule_item through the TimedFragment overload that takes a layout id.
    	View v = onCreateView(inflater, container, savedInstanceState, R.layout.new_schedule_item);
    	
    	//Set the background to white
    	v.setBackgroundColor(Color.WHITE);
        return v;
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = this.getArguments();
		// A "menuFragment" argument switches the fragment away from the action bar before init
		// builds any menu items.
		if(args!=null && args.containsKey("menuFragment")) {
			useActionBar = false;
		}
		// init needs non-null arguments, because it reads extras without a null check.
		init();
	}

    /**
     * The first back press only closes an open date picker. The fragment is popped only when the
     * picker is already closed.
     */
    public void onBackPressed() {
        if (dateTimeController.isOpen()) {
            dateTimeController.close();
        }
        else {
            popLastFragment();
        }
    }

	/**
	 * Captured in init. The keys read from it are "inSidebar", "fromExhibitorDetail", "exhibitor",
	 * "id", "friendserverid" and "date".
	 */
	Bundle extras;
	/**
	 * True while an existing item is shown and before Edit is tapped. It controls whether touching
	 * the date field opens the picker and whether Edit or Done is offered.
	 */
	boolean isReadOnly = false;
	/**
	 * Stays false until onPostExecute finishes. Before that point the presence of "id" decides
	 * between Edit and Done, since isReadOnly has not been set yet.
	 */
	boolean initialized = false;
	MessageCenterNav messageCenterNav;
	
    private class InitializeEditEventTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
            // Runs on the UI thread before loading. In the sidebar it builds a MessageCenterNav
            // inside the navbar view. Otherwise it hides that navbar and titles the action bar
            // instead.
            if (inSidebar) {
    			messageCenterNav = new MessageCenterNav(EditEventFragment.this, parentView.findViewById(R.id.message_center_navbar), SyncEngine.localizeString(activity, "Schedule Item"), false);
    			addNavbarItems();
            }
            else {
            	findViewById(R.id.message_center_navbar).setVisibility(View.GONE);
            	setActionBarTitle(SyncEngine.localizeString(activity, "Schedule Item"));
            }
		}
		
		@Override
		protected Void doInBackground(Void... params) {	
            // Runs off the UI thread and only loads values and builds objects. All view work is
            // left for onPostExecute.
            startDateCalendar = Calendar.getInstance(FMDatabase.getTimeZone(activity));
            
            scheduleStartDate = FMDatabase.getEarliestScheduleDate(activity);
            scheduleEndDate = FMDatabase.getShowEndDate(activity);
            
        	// Error text shown when the title is empty
        	int ecolor = Color.WHITE;
        	
        	// ssbuilder holds white "Required" text. It is later passed to setError on the title
        	// field by onDone and onTextChanged.
        	String estring = SyncEngine.localizeString(activity, "Required");
        	ForegroundColorSpan fgcspan = new ForegroundColorSpan(ecolor);
        	ssbuilder = new SpannableStringBuilder(estring);
        	ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);

            // Add a day to show end date
            Calendar calendar = Calendar.getInstance(FMDatabase
                    .getTimeZone(activity));
            // Moves the show end one day later in the database time zone. For example, an end on
            // the 10th becomes the 11th at the same clock time.
            calendar.setTime(scheduleEndDate);
            calendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
            scheduleEndDate = calendar.getTime();

            
			// Queries only visible device calendars, and only to count them. deviceHasCalendar
			// later decides whether setReadOnly shows the "Copy to Device Calendar" button.
			String[] projection = new String[] {
			    CalendarContract.Calendars._ID,
			    CalendarContract.Calendars.NAME,
			    CalendarContract.Calendars.ACCOUNT_NAME,
			    CalendarContract.Calendars.ACCOUNT_TYPE};
			Cursor calCursor = activity.getContentResolver().
			              query(CalendarContract.Calendars.CONTENT_URI, 
			                      projection, 
			                      CalendarContract.Calendars.VISIBLE + " = 1",
			                      null,
			                      CalendarContract.Calendars._ID + " ASC");
			deviceHasCalendar = calCursor.getCount() > 0;
			return null;
		}
		
		@Override
		public void onPostExecute(Void v) {
			
			// Localize sets the label texts first. The blocks below then read those texts back and
			// pass them through localizeString once more while styling them.
			Localize();
			
			// The size is given in points and converted to sp by Utils.ptToSp for each field and
			// label.
			int fontSize = 18;
			int labelColor = Color.parseColor("#33B5E5");
			int separatorColor = Color.parseColor("#EEEEEE");
			
			Context ctx = activity;
			
            EditText text = (EditText)findViewById(R.id.name);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(ctx, fontSize));
            
            EditText notes = (EditText)findViewById(R.id.notes);
            notes.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(ctx, fontSize));
            
            EditText location = (EditText)findViewById(R.id.location);
            location.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(ctx, fontSize));
            
            EditText fromDate = (EditText)findViewById(R.id.fromDate);
            fromDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(ctx, fontSize));
                        
            EditText eventLength = (EditText)findViewById(R.id.eventLength);
            eventLength.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(ctx, fontSize));
            // The listener is attached before the minutes text is set further down. That later
            // setText therefore fires updateEndDate, which needs eventStartDate to be assigned by
            // then.
            eventLength.addTextChangedListener(eventLengthListener);
            
            View whatSeparator = findViewById(R.id.separator_what);
            whatSeparator.setBackgroundColor(separatorColor);
            
            TextView what = (TextView)findViewById(R.id.what);
            // Reads the label text already placed by Localize or the layout and uses it as the
            // localization key.
            String whatLabel = what.getText().toString();
            what.setText(SyncEngine.localizeString(ctx, whatLabel));
            what.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(ctx, fontSize));
            what.setTextColor(labelColor);

            View whereSeparator = findViewById(R.id.separator_where);
            whereSeparator.setBackgroundColor(separatorColor);
            
            TextView where = (TextView)findViewById(R.id.where);
            String whereLabel = where.getText().toString();
            where.setText(SyncEngine.localizeString(ctx, whereLabel));
            where.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(ctx, fontSize));
            where.setTextColor(labelColor);

            View notesSeparator = findViewById(R.id.separator_notes);
            notesSeparator.setBackgroundColor(separatorColor);
            
            TextView noteTitle = (TextView)findViewById(R.id.Notes);
            String notesLabel = noteTitle.getText().toString();
            noteTitle.setText(SyncEngine.localizeString(ctx, notesLabel));
            noteTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(ctx, fontSize));
            noteTitle.setTextColor(labelColor);

            TextView from = (TextView)findViewById(R.id.from);
            String fromDateLabel = from.getText().toString();
            from.setText(SyncEngine.localizeString(ctx, fromDateLabel));
            from.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(ctx, fontSize));
            from.setTextColor(labelColor);
            
            View lengthSeparator = findViewById(R.id.separator_length);
            lengthSeparator.setBackgroundColor(separatorColor);
            
            TextView length = (TextView)findViewById(R.id.length);
            String lengthLabel = length.getText().toString();
            length.setText(SyncEngine.localizeString(ctx, lengthLabel));
            length.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(ctx, fontSize));
            length.setTextColor(labelColor);
            
            TextView lengthUnits = (TextView)findViewById(R.id.lengthUnits);
        	// Always shows the localized word "minutes", because the length field is read as
        	// minutes by updateEndDate and onDone.
        	lengthUnits.setText(SyncEngine.localizeString(ctx, "minutes"));
        	lengthUnits.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(ctx, fontSize));
            
            View deleteSeparator = findViewById(R.id.separator_delete);
            deleteSeparator.setBackgroundColor(separatorColor);
            
        	Button addCalButton = (Button)findViewById(R.id.add_device_cal_btn);
        	addCalButton.setOnClickListener(EditEventFragment.this);
        	
            Button deleteButton = (Button)findViewById(R.id.delete_btn);
            deleteButton.setOnClickListener(EditEventFragment.this);
            
			// Attaches the live title check in onTextChanged.
			text.addTextChangedListener(EditEventFragment.this);
            
            rlExhibitor = (RelativeLayout)findViewById(R.id.rlExhibitor);
            tvExhibitorLabel = (TextView)findViewById(R.id.tvExhibitorLabel);
            exhibitorSeparator = findViewById(R.id.exhibitorSeparator);
            
            exhibitorSeparator.setBackgroundColor(separatorColor);
            // The exhibitor row, its label and its separator start hidden. Only setupExhibitorLink
            // makes them visible.
            rlExhibitor.setVisibility(View.GONE);
            tvExhibitorLabel.setVisibility(View.GONE);
            exhibitorSeparator.setVisibility(View.GONE);
            
            // The "exhibitor" argument is an exhibitors rowId. The exhibitor's name prefills the
            // location field. The link row is skipped when fromExhibitorDetail is set.
            if  (extras != null && extras.containsKey("exhibitor")) {
            	exhibitorId = Long.toString(extras.getLong("exhibitor"));
            	
            	// Column 0 of this result is the exhibitor name, used both for the link and for
            	// the location text.
            	QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM exhibitors WHERE rowId = ?", new String[] {exhibitorId});
            	c.moveToFirst();
            	
            	if (!fromExhibitorDetail) {
                	setupExhibitorLink(exhibitorId, c.getString(0));
            	}
            	
            	location.setText(c.getString(0));
            }

            // Only an item opened by "id" gets a labelled delete button. Otherwise the button is
            // hidden.
            if (extras!=null && extras.containsKey("id")) {
            	String localizedDeleteButtonLabel = SyncEngine.localizeString(ctx, "Delete Schedule Item", "Delete Schedule Item");
                deleteButton.setText(localizedDeleteButtonLabel);
            } else {
                deleteButton.setVisibility(View.GONE);
            }
            
            Cursor c; 
            // A "friendserverid" argument reads from friendScheduleItems and leaves editingId at
            // 0. Otherwise the row comes from userScheduleItems and editingId records it. In both
            // cases column 5 is matched against exhibitors.serverId below.
            if(extras!=null && extras.containsKey("id")) {
            	if(extras.getString("friendserverid") != null)
            		c = UserDatabase.getDatabase(activity).rawQuery("SELECT name, duration, date, notes, location, exhibitorId FROM friendScheduleItems WHERE rowId = ?", new String[] {Long.toString(extras.getLong("id"))});
            	else {
            		editingId = extras.getLong("id");
            		c = UserDatabase.getDatabase(activity).rawQuery("SELECT name, duration, date, notes, location, exhibitorServerId FROM userScheduleItems WHERE rowid = ?", new String[] {Long.toString(editingId)});
            	}
                
            	c.moveToFirst();
            	// The date column holds seconds and duration holds minutes. The (long) cast
            	// applies to the float before multiplying, so fractional minutes are dropped: 45.5
            	// becomes 45, which gives 2,700,000 ms.
            	eventStartDate = new Date((c.getLong(2)*1000L)); 
            	eventEndDate = new Date(eventStartDate.getTime() + (long)c.getFloat(1)*60L*1000L); 
                text.setText(c.getString(0));
                notes.setText(c.getString(3));
                location.setText(c.getString(4));
                
                // A link is shown only when column 5 is non-null, non-empty and matches an
                // exhibitor row.
                if (c.isNull(5) == false && c.getString(5).length() > 0) {
                	QueryResults exhibitor = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId, name FROM exhibitors WHERE serverId = ?", new String[] {c.getString(5)});
                	
                	if(exhibitor.moveToFirst()) {
                		exhibitorId = exhibitor.getString(0);
                		setupExhibitorLink(exhibitorId, exhibitor.getString(1));
                	}
                }
                c.close();

            }
            else {
                // For a new item, the start comes from the "date" argument (in ms) or the
                // effective date. It is then snapped to 12:00 with the end at 13:00 in the
                // database time zone. For example, 09:37 on some day becomes 12:00–13:00 on that
                // same day, a 60-minute default.
                GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
                
                if (extras != null && extras.containsKey("date")) {
                	eventStartDate = new Date(extras.getLong("date"));
                } else {
                	eventStartDate = FMDatabase.getEffectiveDate(activity);
                }
                cal.setTime(eventStartDate);
                cal.set(GregorianCalendar.MINUTE, 0);
                cal.set(GregorianCalendar.SECOND, 0);
                cal.set(GregorianCalendar.MILLISECOND, 0);
                cal.set(GregorianCalendar.HOUR_OF_DAY, 12);
                eventStartDate = cal.getTime();
                cal.set(GregorianCalendar.HOUR_OF_DAY, 13);
                eventEndDate = cal.getTime();
            }
            
            // Converts the span to whole minutes for the field: 3,600,000 ms gives "60". Setting
            // this text triggers eventLengthListener, so from here on the field is the source of
            // eventEndDate.
            eventDuration = eventEndDate.getTime() - eventStartDate.getTime();
            eventLength.setText(Long.toString((long) (eventDuration / 60.0f / 1000.0f)));
            
            // Each formatter is set to the database time zone so displayed times agree with
            // startDateCalendar.
            dateTimeFormatter = Utils.getDateTimeFormat(activity);
            dateTimeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
            
            dayFormatter = Utils.getDateFormat(activity);
            dayFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
            
            format24 = DateFormat.is24HourFormat(activity);
            timeFormatter = Utils.getTimeFormat(activity);
            timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
            
            // setupDateSelect reads eventStartDate as the picker's initial value. Only after that
            // are startDateCalendar and the date field synced by updateStartDate.
            setupDateSelect();
            startDateCalendar.setTime(eventStartDate);
            updateStartDate();

            // Stored items and friend items open read-only with an Edit option. New items open
            // editable with a Cancel button.
            if (extras!=null && (extras.containsKey("id") || extras.getString("friendserverid") != null)) {
                setReadOnly();
            }
            else {
            	addCancelButton();
            }
            
            // initialized is set before the action bar is rebuilt, so the rebuild follows
            // isReadOnly rather than the "id" fallback.
            initialized = true;
            if (!inSidebar) {
                updateActionBarMenuItems();
            }
            helpManager.trigger("ch_tmpl_my_schedule_add");
		}

    }
    
    /**
     * Reads the placement flags that the task's onPreExecute and onPostExecute branch on, then
     * starts the task.
     */
    private void init() {
    	extras = getArguments();
        inSidebar = extras.getBoolean("inSidebar", false);
        fromExhibitorDetail = extras.getBoolean("fromExhibitorDetail", false);
        
        new InitializeEditEventTask().execute();
    }
    
    /**
     * Replaces the layout labels with localized fixed keys and sets the title field's hint to
     * "Required".
     */
    private void Localize() {
        TextView What = (TextView)findViewById(R.id.what);
        What.setText(SyncEngine.localizeString(activity, "Title"));
        
        EditText eventname = (EditText)findViewById(R.id.name);
        eventname.setHint(SyncEngine.localizeString(activity, "Required"));
        
    	TextView Where = (TextView)findViewById(R.id.where);
    	Where.setText(SyncEngine.localizeString(activity, "Location"));
    	
    	TextView Notes = (TextView)findViewById(R.id.Notes);
    	Notes.setText(SyncEngine.localizeString(activity, "Notes"));
    	
    	TextView From = (TextView)findViewById(R.id.from);
    	From.setText(SyncEngine.localizeString(activity, "Date"));
    }
    
    /**
     * Shows the calendar's time in the date field and copies it into eventStartDate. It then
     * recomputes the end so the length is kept when the start moves.
     */
    private void updateStartDate() {
        EditText fromDate = (EditText)findViewById(R.id.fromDate);
        fromDate.setText(dateTimeFormatter.format(startDateCalendar.getTime()));
        eventStartDate = startDateCalendar.getTime();
        updateEndDate();
    }
    
    /**
     * An empty minutes field counts as "60". Float.valueOf also accepts decimals: "1.5" gives 1.5
     * × 60 × 1000 = 90,000 ms. A new Date object is assigned on every call.
     */
    private void updateEndDate() {
    	EditText eventLength = (EditText) findViewById(R.id.eventLength);
    	eventDuration = (long) (Float.valueOf(eventLength.length() > 0 ? eventLength.getText().toString() : "60") * 60.0f * 1000.0f);
    	eventEndDate = new Date();
    	eventEndDate.setTime(eventStartDate.getTime() + eventDuration);
    }
    
    /**
     * Marks the row with isDeleted = 1 and synced = 0 instead of removing it. It then refreshes
     * the dashboard, sync state and My Schedule before navigating back.
     */
    public void deleteEvent() {
        final Bundle extras =  getArguments();
        
        // Only the user's own saved items, which carry an "id", can be deleted.
        if (extras==null || !extras.containsKey("id") || extras.getString("friendserverid") != null) {
            return;
        }
        
        // Nothing changes unless the user confirms. The "No" button only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        
        builder.setMessage(SyncEngine.localizeString(activity, "scheduleDelete", "Are you sure you want to delete this item?")); 
        builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes", "Yes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                new AsyncTask<Void, Void, Void>(){
                    @Override
                    public Void doInBackground(Void... param) {
                        // The UPDATE runs on a background thread.
                        UserDatabase.getDatabase(activity).execSQL("UPDATE userScheduleItems SET isDeleted = 1, synced = 0 WHERE rowid = ?", new String[] {Long.toString(extras.getLong("id"))});
                        return null;
                    }
                    
                    // Runs on the UI thread after the update, so notifications and navigation
                    // happen only once the row is marked.
                    @Override
                    public void onPostExecute(Void param) {
                        UserDatabase.logAction(activity, "Removed Custom Schedule Item");
                        ScreenRendererActivity.reloadDashboard(activity);
                        SyncEngine.userInfoUpdated(activity);
                        MyScheduleFragment.onScheduleItemDeleted(activity);
                        
                        if (inSidebar) {
                            messageCenterNav.back();
                        }
                        else {
                            popLastFragment();
                        }
                    }
                }
                .execute();
            }});
        builder.setNegativeButton(SyncEngine.localizeString(activity, "No", "No"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        
        builder.show();
        
    }
    
    /**
     * Shows the exhibitor row, makes this fragment its click listener, and underlines the full
     * exhibitor name as the link text.
     */
    private void setupExhibitorLink(String exhibitorId, String exhibitorName) {
        rlExhibitor.setVisibility(View.VISIBLE);
        rlExhibitor.setOnClickListener(this);
        tvExhibitorLabel.setVisibility(View.VISIBLE);
        exhibitorSeparator.setVisibility(View.VISIBLE);
        
        TextView tvExhibitorTitle = (TextView)findViewById(R.id.tvExhibitorTitle);
        
        SpannableString exhibitorTitle = new SpannableString(exhibitorName);
        exhibitorTitle.setSpan(new UnderlineSpan(), 0, exhibitorTitle.length(), 0);
        tvExhibitorTitle.setText(exhibitorTitle);
    }
    
	@Override
	public void onClick(View v) {
		// Handles the delete button, the exhibitor row and the calendar button by view id. Other
		// ids are ignored.
		switch (v.getId()) {
		case R.id.delete_btn :
			deleteEvent();
			break;
		case R.id.rlExhibitor:
			// exhibitorId holds an exhibitors rowId as a string, either from the argument or from
			// the lookup by serverId. It is parsed back to a long for the detail fragment's "id".
			if (exhibitorId != null) {
				ExhibitorDetailFragment exhibitorDetailFragment = new ExhibitorDetailFragment();
               
                Bundle args = new Bundle();
                args.putLong("id", Long.parseLong(exhibitorId));
                exhibitorDetailFragment.setArguments(args);
                addFragment(exhibitorDetailFragment);
			}
			else {
				System.out.println("Error linking to exhibitor");
			}
			break;
		case R.id.add_device_cal_btn:
			addToDeviceCalendar();
			break;
		}
		
	}
	
	private boolean fromExhibitorDetail;
	boolean deviceHasCalendar;
	/**
	 * Hands the event to the device calendar app through an ACTION_INSERT intent. It passes the
	 * begin and end times in epoch milliseconds and the database time zone's ID. Nothing is
	 * written to a calendar by this code.
	 */
	private void addToDeviceCalendar() {
		TimeZone timeZone = FMDatabase.getTimeZone(activity);
		EditText name = (EditText)findViewById(R.id.name);
        EditText location = (EditText)findViewById(R.id.location);
        EditText notes = (EditText)findViewById(R.id.notes);
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, eventStartDate.getTime());
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, eventEndDate.getTime());
        intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
        intent.putExtra(CalendarContract.Events.ALL_DAY, false);
        intent.putExtra(CalendarContract.Events.TITLE, name.getText().toString());
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location.getText().toString());
        intent.putExtra(CalendarContract.Events.DESCRIPTION, notes.getText().toString());
        startActivity(intent);
	}
	
	/**
	 * This is the sidebar counterpart of populateActionBarMenuItems. It runs from onPreExecute,
	 * before initialized is set, and from setEditable. The Edit item removes itself from the nav
	 * before setEditable adds Done.
	 */
	protected void addNavbarItems() {
        
	    int padding = Utils.dpToPx(activity, 10);
	    Bundle args = this.getArguments();
        if (isReadOnly || (!initialized && args != null && args.containsKey("id"))) {
            edit = new TextView(activity);
        	edit.setText(SyncEngine.localizeString(activity, "Edit"));
			edit.setTextColor(Color.WHITE);
			edit.setPadding(padding, 0, padding, 0);
			edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					messageCenterNav.removeMenuItem(v);
					setEditable();
				}
			});
			hasEditButton = true;
            messageCenterNav.addMenuItem(edit);	
        }
        else {
            done = new TextView(activity);
            done.setText(SyncEngine.localizeString(activity, "Done"));
            done.setTextColor(Color.WHITE);
            done.setPadding(padding, 0, padding, 0);
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDone();
                }
            });
            messageCenterNav.addMenuItem(done);
        }
	}

	/**
	 * Removes the old views, clears the list and repopulates it. This lets switching between Edit
	 * and Done replace the item instead of stacking a second one.
	 */
	private void updateActionBarMenuItems() {
        defaultBar.removeViews(actionbarMenuItems);
        actionbarMenuItems.clear();
        populateActionBarMenuItems(actionbarMenuItems);
        defaultBar.addViews(actionbarMenuItems);
    }
    
    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
        
        Bundle args = this.getArguments();
        if (isReadOnly || (!initialized && args != null && args.containsKey("id"))) {
            edit = new TextView(activity);
            edit.setText(SyncEngine.localizeString(activity, "Edit"));
            edit.setTextColor(Color.WHITE);
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setEditable();
                }
            });
            menuItems.add(edit);
            hasEditButton = true;
        } else {
            done = new TextView(activity);
            done.setText(SyncEngine.localizeString(activity, "Done"));
            done.setTextColor(Color.WHITE);
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDone();
                }
            });
            menuItems.add(done);
        }
    }
	
	/**
	 * Makes the fields unfocusable and clears the date field's touch listener so the picker cannot
	 * open. The calendar copy button appears only when a visible device calendar exists and the
	 * item was opened by "id".
	 */
	private void setReadOnly() {
		isReadOnly = true;
		((EditText)findViewById(R.id.name)).setFocusable(false);
		((EditText)findViewById(R.id.location)).setFocusable(false);
		((EditText)findViewById(R.id.notes)).setFocusable(false);
		((EditText)findViewById(R.id.fromDate)).setFocusable(false);
		((EditText)findViewById(R.id.fromDate)).setOnTouchListener(null);
		((EditText)findViewById(R.id.eventLength)).setFocusable(false);
		
		((Button)findViewById(R.id.delete_btn)).setVisibility(View.VISIBLE);
        
        if(deviceHasCalendar && extras!=null && extras.containsKey("id")) {
        	Button cal = (Button)findViewById(R.id.add_device_cal_btn);
        	cal.setVisibility(View.VISIBLE);
        	cal.setText(SyncEngine.localizeString(activity, "Copy to Device Calendar"));
        }
        
        if (cancelButton != null) {
            //remove cancel button!
            removeCancelButton();
        }
        
        // Back navigation is enabled while read-only and disabled again by setEditable.
        enableBackButton = true;
        
        if (!inSidebar) {
            updateActionBarMenuItems();
        }
	}
	
	/**
	 * Undoes setReadOnly. Both setFocusable and setFocusableInTouchMode are needed so a touch can
	 * focus the fields again. startDateListener is reattached so the picker reopens. The nav
	 * button switches to Done and Cancel is added.
	 */
	private void setEditable() {
        isReadOnly = false;
        ((EditText)findViewById(R.id.name)).setFocusable(true);
        ((EditText)findViewById(R.id.name)).setFocusableInTouchMode(true);
        ((EditText)findViewById(R.id.location)).setFocusable(true);
        ((EditText)findViewById(R.id.location)).setFocusableInTouchMode(true);
        ((EditText)findViewById(R.id.notes)).setFocusable(true);
        ((EditText)findViewById(R.id.notes)).setFocusableInTouchMode(true);
        ((EditText)findViewById(R.id.fromDate)).setFocusable(true);
        ((EditText)findViewById(R.id.fromDate)).setFocusableInTouchMode(true);
        ((EditText)findViewById(R.id.fromDate)).setOnTouchListener(startDateListener);
        ((EditText)findViewById(R.id.eventLength)).setFocusable(true);
        ((EditText)findViewById(R.id.eventLength)).setFocusableInTouchMode(true);
        
        
        ((Button)findViewById(R.id.delete_btn)).setVisibility(View.VISIBLE);
        
        enableBackButton = false;
        
        if (inSidebar) {
            addNavbarItems();
        }
        else {
            updateActionBarMenuItems();
        }
        
        addCancelButton();
	}
	
    /**
     * The Cancel view is created only once. Later calls re-add the same view and disable the nav
     * icon while it is shown. Tapping it leaves without writing anything.
     */
    private void addCancelButton() {
        if (cancelButton == null) {
            cancelButton = new TextView(activity);
            cancelButton.setText(SyncEngine.localizeString(activity, "Cancel"));
            cancelButton.setTextColor(Color.WHITE);
            hasCancelButton = true;
            cancelButton.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) {
            		removeCancelButton();                        			
            		if (inSidebar) {
            			messageCenterNav.back();
            			if (fromExhibitorDetail) {
							((PanesActivity)activity).hideMenu();
						}
            		} else {
            			popLastFragment();
            		}
            	}
            });
        }
        
        if (inSidebar) {
            messageCenterNav.setIconEnabled(false);
            messageCenterNav.addRightMenuItem(cancelButton);
        }
        else {
            defaultBar.setIconEnabled(false);
            defaultBar.addViewToRight(cancelButton);
        }
    }
    
    /**
     * Re-enables the icon and detaches the view but keeps the reference, so a later
     * addCancelButton reuses it.
     */
    private void removeCancelButton() {
        if (cancelButton != null) {
            if (inSidebar) {
                messageCenterNav.setIconEnabled(true);
                messageCenterNav.removeRightMenuItem(cancelButton);
            }
            else {
                defaultBar.setIconEnabled(true);
                defaultBar.removeViewFromRight(cancelButton);
            }
        }
    }

	/**
	 * Validates the form, writes the item, then notifies the sync and dashboard code and navigates
	 * back. The title check uses the untrimmed text.
	 */
	private void onDone() {
	    EditText name = (EditText)findViewById(R.id.name);
        EditText location = (EditText)findViewById(R.id.location);
        EditText notes = (EditText)findViewById(R.id.notes);
        
        System.out.println(name.getText().toString());

        //Check that the user has entered a name       
        if ( name.getText().toString().length()<=0) {
        	Toast t = Toast.makeText(activity, SyncEngine.localizeString(activity, "Your event must have a title"), Toast.LENGTH_SHORT);
        	t.show();
        	name.setError(ssbuilder);
        	return;
        }
            
        //Check that the event lasts at least 15 minutes
        if (eventEndDate.getTime() - eventStartDate.getTime() <  (15*60*1000)) {
            Toast t = Toast.makeText(activity, SyncEngine.localizeString(activity, "Events must be at least 15 minutes long"), Toast.LENGTH_SHORT);
            t.show();
            return;
        }

        // A non-zero editingId updates the existing row, passing its rowid to the conflict check.
        // The date is stored in seconds and the duration as float minutes: 90 minutes is written
        // as "90.0". Color and exhibitorServerId are left unchanged.
        if (editingId!=0) {
            Utils.scheduleConflictCheck(eventStartDate, eventEndDate, String.valueOf(editingId), activity);

			UserDatabase.getDatabase(activity).execSQL("UPDATE userScheduleItems SET synced = 0, name = ?, date = ?, duration = ? , notes = ?, location = ? where rowid = ?",
					new String[] {name.getText().toString(),
							Long.toString(eventStartDate.getTime()/1000),
							Float.toString((eventEndDate.getTime()-eventStartDate.getTime())/60.00f/1000),
							notes.getText().toString(), location.getText().toString(),
							Long.toString(editingId)});
        } else {
            // A new row stores the exhibitor's serverID resolved from its rowId, or an empty
            // string when no exhibitor is linked. The color is always 8385.
            Utils.scheduleConflictCheck(eventStartDate, eventEndDate, null, activity);
            String exhibitorServerId = "";
            if (exhibitorId != null) {
            	QueryResults exhibitor = FMDatabase.getDatabase(activity).rawQuery("SELECT serverID from exhibitors WHERE rowId = ?", new String[] {exhibitorId});
            	exhibitor.moveToFirst();
            	exhibitorServerId = exhibitor.getString(0);
            }
            
			UserDatabase.getDatabase(activity).execSQL("INSERT INTO userScheduleItems (name, date, duration, color, notes, location, exhibitorServerId) values (?, ?, ?, ?, ?, ?, ?)",
					new String[] {name.getText().toString(),
							Long.toString(eventStartDate.getTime()/1000),
							Float.toString((eventEndDate.getTime()-eventStartDate.getTime())/60.00f/1000),
							Integer.toString(8385),
							notes.getText().toString(),
							location.getText().toString(),
							exhibitorServerId});
        	
			UserDatabase.logAction(activity, "Added Custom Schedule Item");
		}
		
		// Runs after either write. My Schedule is pointed at the saved item's start time before
		// the dashboard reloads.
		SyncEngine.userInfoUpdated(activity);
        MyScheduleFragment.setMyScheduleDate(activity,eventStartDate.getTime());

        ScreenRendererActivity.reloadDashboard(activity);
        
        if (inSidebar) {
            messageCenterNav.back();
        }
        else {
            popLastFragment();
        }
	}
	
    /**
     * Built in doInBackground, so it is set before any title edit or onDone can use it.
     */
    SpannableStringBuilder ssbuilder;
    
	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	/**
	 * Runs on each keystroke in the title field. Text that is blank after trimming shows
	 * "Required", and anything else clears the error.
	 */
	@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
		EditText name = (EditText)findViewById(R.id.name);
    	if (name.getText().toString().trim().length() <1)
    		name.setError(ssbuilder);
    	else
    		name.setError(null);
	}
	@Override public void afterTextChanged(Editable s) {}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (dateTimeController != null) {
            dateSelect = (LinearLayout)findViewById(R.id.date_select);
            View parent = parentView.findViewById(R.id.content);
            dateTimeController.onConfigurationChanged(activity, parent, dateSelect, newConfig);
		}
	}

    @Override
	public void onDateTimeUpdate(Date date) {
		startDateCalendar.setTime(date);
		updateStartDate();
	}
	
	/**
	 * Limits the picker to the range from the day before the show start to the show end. The
	 * controller and its limits are created only once, but setup runs on every call with the
	 * current eventStartDate. When the field is editable, a touch hides the keyboard, focuses it,
	 * opens the picker and consumes the event. When read-only, it returns false so normal handling
	 * continues. Losing focus closes the picker.
	 */
	public void setupDateSelect() {
        Calendar dayBefore = Calendar.getInstance(FMDatabase.getTimeZone(activity));
        dayBefore.setTime(FMDatabase.getShowStartDate(activity));
        dayBefore.add(Calendar.DATE, -1);
        Date showEndDate = FMDatabase.getShowEndDate(activity);
        if (dateTimeController == null) {
            dateTimeController = new DateTimePickerController();
            dateTimeController.restrictToDates(true, dayBefore.getTime(), showEndDate);
        }
        dateSelect = (LinearLayout)findViewById(R.id.date_select);
        View parent = parentView.findViewById(R.id.content);
        dateTimeController.setup(activity, parent, dateSelect, this, eventStartDate, dayBefore.getTime(), showEndDate);
        
        EditText dateText = (EditText)parentView.findViewById(R.id.fromDate);
        final EditText date = dateText;
        startDateListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isReadOnly) {
                    hideKeyboard();
                    date.requestFocus();
                    dateTimeController.open(activity, null);
                }
                else {
                    return false;
                }
                return true;
            }
        };
        dateText.setOnTouchListener(startDateListener);
        dateText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					dateTimeController.close();
				}
			}
        });
    }

    private void updateDateSelectOpen(boolean open) {
        isDateSelectOpen = open;
    }
}
