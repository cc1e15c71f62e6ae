/*
 * Shows a one-day schedule with a day selector. The selector is either a row of equal-width day
 * buttons or left/right arrows, and in arrow mode a long press opens a date picker. An AsyncTask
 * loads settings off the UI thread, then builds the list of show days and their captions, picks
 * the starting day, wires up the ScheduleView and the selector, and scrolls to an hour. Every day
 * change goes through selectDate, which updates the static currentDay, the selector styling, the
 * caption and the ScheduleView date. Local broadcasts let other code jump to a date or force a
 * refresh; the receiver is registered in onActivityCreated and removed in onDestroy.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyScheduleFragment extends TimedFragment implements View.OnClickListener, ScheduleView.ScrollPositionListener {
	public static final String TAG = "MyScheduleFragment";

	/**
	 * Short per-day label formatter used for button text and for measuring label width; set in
	 * onPostExecute in the show's time zone.
	 */
	SimpleDateFormat dayButtonFormatter;
	private ImageButton leftButton;
	private ImageButton rightButton;
	private ArrayList<Date> allDates;
	private Map<Date, String> captions;
	Map<String, ThemeVariable> themeVariables;
	int minButtonWidth;
	int minButtonSpace;
	/**
	 * Index into allDates of the shown day. It is static, so every instance of this fragment reads
	 * and writes the same value.
	 */
	private static int currentDay;
    /**
     * Holds the widest day-button label, in pixels, measured over all days in onPostExecute.
     */
    int dateButtonTextWidth = 0;
    public static final String SET_MYSCHEDULE_DATE = "setMyScheduleDate";
    public static final String SCHEDULE_ITEM_DELETED = "scheduleItemDeleted";
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Moves the selection by the whole-day distance between the broadcast date and the
            // ScheduleView's current date, relative to currentDay.
            if (intent.getAction().equals(SET_MYSCHEDULE_DATE)) {
                Date eventDate = new Date(intent.getExtras().getLong("currentDate"));
                long eventDateInMilliseconds = eventDate.getTime();

                ScheduleView scheduleView = (ScheduleView)findViewById(R.id.schedule);
                Date mTempDate = scheduleView.getCurrentDate();
                // The ScheduleView can report no date yet, so the initial date stands in.
                if (mTempDate == null) {
                    mTempDate = scheduleViewInitialDate;
                }
                long scheduleViewDateInMs = mTempDate.getTime();

                if (eventDateInMilliseconds > scheduleViewDateInMs) {
                    // Later dates truncate: a 36-hour gap moves forward one day, and a gap under
                    // 24 hours leaves the selection unchanged.
                    long days = (eventDateInMilliseconds - scheduleViewDateInMs) / (1000 * 60 * 60 * 24);
                    if (days > 0)
                        selectDate((int)(currentDay + days));

                } else {
                    // Equal times give (0 + 86399999) / 86400000 = 0, so the day stays put.
                    long days = (scheduleViewDateInMs - eventDateInMilliseconds + (1000 * 60 * 60 * 24) - 1) / (1000 * 60 * 60 * 24);
                    // In this branch the difference is rounded up to whole days, since any earlier
                    // time falls on a previous day. A 36-hour gap selects currentDay - 2.
                    if (days > 0)
                        selectDate((int)(currentDay - days));
                }
            }else if(intent.getAction().equals(SCHEDULE_ITEM_DELETED)){
                refresh();
            }
        }
    };
	/**
	 * Stays false until the first onPostExecute finishes. After that, a rerun of the task no
	 * longer overwrites currentDay.
	 */
	private boolean initialized = false;

	/**
	 * If there are more show days than this, the arrows are used instead of buttons.
	 */
	private static final int MAX_DAY_BUTTON_COUNT = 12;
	private static final int DAY_BUTTON_SPACE = 5;
	private static final int DAY_BUTTON_FONT_SIZE = 12;
	/**
	 * Converted to pixels in doInBackground and stored in minButtonWidth.
	 */
	private static final int DAY_BUTTON_MIN_WIDTH = 50;	// dp

	/**
	 * Either the effective date or the day of the requested schedule item. It is the fallback when
	 * the ScheduleView has no date, and the date picker's starting value.
	 */
	Date scheduleViewInitialDate;
	/**
	 * Date of the item named by the "id" argument. scrollDown reads it once to scroll to its hour,
	 * then clears it.
	 */
	Date itemDate;
    /**
     * Set once the user has scrolled. From then on scrollDown restores scrollPosition instead of
     * computing an hour offset.
     */
    boolean scrollPositionSet;
    int scrollPosition;

    public MyScheduleFragment(){
        fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates R.layout.my_schedule through TimedFragment's overload.
        return onCreateView(inflater, container, savedInstanceState, R.layout.my_schedule);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTimedAction("My Schedule");

		// The receiver is registered twice, once per action. A single unregisterReceiver call in
		// onDestroy removes both registrations.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(SET_MYSCHEDULE_DATE));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(SCHEDULE_ITEM_DELETED));

        // The views come from onCreateView, which has already run, so the task's findViewById
        // calls can find them.
        init();
    }

	@Override
	public void onDestroy () {
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}

	private void init() {
		(new InitializeMyScheduleTask()).execute();
	}

	@Override
	public void onClick(View v) {
		// Only the two arrow buttons use this listener. The bounds checks keep the index within 0
		// to size - 1.
		if (v.getId() == leftButton.getId()) {
			if (currentDay > 0) selectDate(currentDay - 1);
		} else if (v.getId() == rightButton.getId()) {
			if (currentDay < captions.size() - 1) selectDate(currentDay + 1);
		}
	}

    @Override
    public void scrollUpdated() {
	    View view = findViewById(R.id.scrollview);
	    // Called through ScheduleView's scroll listener; it records the offset so scrollDown can
	    // restore it later.
	    scrollPosition = view.getScrollY();
        scrollPositionSet = true;
    }

	/**
	 * Arrows are used when there are no dates, more than 12, or when the buttons don't fit.
	 * Example: each date needs 50dp + 2 × 5dp = 60dp, which is 120px at density 2, so 7 days need
	 * 840px and a 720px-wide screen gets arrows.
	 */
	private boolean useScrollSelect() {
		int minRequiredWith = (minButtonWidth + (minButtonSpace*2))*allDates.size();
		int availableWidth = Utils.getScreenWidthInPixels(activity);
		return allDates == null || allDates.size() < 1 || allDates.size() > MAX_DAY_BUTTON_COUNT || minRequiredWith > availableWidth;
	}

	private void addDateButtons(){
		LinearLayout dayButtonContainer = (LinearLayout)findViewById(R.id.day_button_container);
		// onConfigurationChanged calls this again, so old buttons are cleared before new ones are
		// added.
		if(dayButtonContainer.getChildCount() > 0){
			dayButtonContainer.removeAllViews();
		}
		int margin = Utils.dpToPx(activity, DAY_BUTTON_SPACE);
		float fontSize = Utils.ptToSp(activity, DAY_BUTTON_FONT_SIZE);
		// The weight sum equals the day count, and every button has weight 1 and width 0, so each
		// gets an equal share of the row.
		dayButtonContainer.setWeightSum(allDates.size());
		for(Date date : allDates){

			TextView dateButton = new TextView(activity);
			GradientDrawable bg = new GradientDrawable();
			int color;
			if (themeVariables.containsKey("daypicker-normal-bg")){
				color = Color.parseColor(themeVariables.get("daypicker-normal-bg").value);
			}else{
				color = Color.parseColor("#555555");
			}	
			bg.setColor(color);
			bg.setCornerRadius(Utils.dpToPx(activity, 5));
			dateButton.setBackgroundDrawable(bg);

			LinearLayout.LayoutParams layoutParams;
			// A freshly created TextView has no layout params yet, so in practice the else branch
			// builds them.
			if (dateButton.getLayoutParams() != null){
				layoutParams = (LinearLayout.LayoutParams) dateButton.getLayoutParams();
			}else{
				layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			}
			layoutParams.weight = 1;
			layoutParams.width = 0; 
			layoutParams.setMargins(margin, margin, margin, margin);
			dateButton.setLayoutParams(layoutParams);
			dateButton.setGravity(Gravity.CENTER);
			dateButton.setTextSize(fontSize);
			dateButton.setText(dayButtonFormatter.format(date));
			// The tag stores the day index. Consecutive days are distinct, so indexOf finds this
			// date's own position.
			dateButton.setTag(allDates.indexOf(date));
			dateButton.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View view) {
							int index = (Integer)view.getTag();
							selectDate(index);
						}
					});
			dayButtonContainer.addView(dateButton);
		}
	}

	/**
	 * Precondition: day must be within 0 to allDates.size() - 1, or allDates.get throws.
	 * currentDay is assigned first because updateButtonVisibility reads it.
	 */
	private void selectDate(int day) {
		currentDay = day;
		updateButtonVisibility();
		Date date = allDates.get(day);
		((TextView)findViewById(R.id.dateText)).setText(captions.get(date));
		ScheduleView scheduleView = (ScheduleView)findViewById(R.id.schedule);
		scheduleView.setCurrentDate(date);
		System.out.println("Setting schedule begin date as: " + date.getTime()/1000);
	}

	private void updateButtonVisibility() {
		// In arrow mode an arrow is hidden at each end of the range. Each visible arrow's content
		// description is the caption of the day it leads to.
		if (useScrollSelect()) {
			if (currentDay==0) {
				leftButton.setVisibility(View.INVISIBLE);
			} else {
				leftButton.setVisibility(View.VISIBLE);
				leftButton.setContentDescription(captions.get(allDates.get(currentDay-1)));
			}
			if (currentDay == allDates.size()-1) {
				rightButton.setVisibility(View.INVISIBLE);
			} else {
				rightButton.setVisibility(View.VISIBLE);
				rightButton.setContentDescription(captions.get(allDates.get(currentDay+1)));
			}
		} else {
			// Child i of the container is the button for allDates[i], because addDateButtons adds
			// them in list order. The selected index gets the selected colours.
			LinearLayout dayButtonContainer = (LinearLayout)findViewById(R.id.day_button_container);
			
			GradientDrawable normalBg = new GradientDrawable();
			int normalBgColor;
			// Each colour uses its theme variable when present, otherwise a fixed default.
			if (themeVariables.containsKey("daypicker-normal-bg")){
				normalBgColor = Color.parseColor(themeVariables.get("daypicker-normal-bg").value);
			}else{
				normalBgColor = Color.parseColor("#555555");
			}
			normalBg.setColor(normalBgColor);
			normalBg.setCornerRadius(Utils.dpToPx(activity, 5));
			int normalFgColor;
			if (themeVariables.containsKey("daypicker-normal-fg")){
				normalFgColor = Color.parseColor(themeVariables.get("daypicker-normal-fg").value);
			}else{
				normalFgColor = Color.parseColor("#ffffff");
			}
			
			GradientDrawable selectedBg = new GradientDrawable();
			int selectedBgColor;
			if (themeVariables.containsKey("daypicker-selected-bg")){
				selectedBgColor = Color.parseColor(themeVariables.get("daypicker-selected-bg").value);
			}else{
				selectedBgColor = Color.parseColor("#aaaaaa");
			}
			int selectedFgColor;
			if (themeVariables.containsKey("daypicker-selected-fg")){
				selectedFgColor = Color.parseColor(themeVariables.get("daypicker-selected-fg").value);
			}else{
				selectedFgColor = Color.parseColor("#000000");
			}
			selectedBg.setColor(selectedBgColor);
			selectedBg.setCornerRadius(Utils.dpToPx(activity, 5));

			TextView dayButton;
			for(int i = 0; i < dayButtonContainer.getChildCount(); i++){
				dayButton = (TextView)dayButtonContainer.getChildAt(i);
				if(currentDay == i){
					dayButton.setBackgroundDrawable(selectedBg);
					dayButton.setTextColor(selectedFgColor);
				}else{
					dayButton.setBackgroundDrawable(normalBg);
					dayButton.setTextColor(normalFgColor);
				}
			}
		}
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		// The "whatsNow" feature defaults to enabled when no setting is found.
		if(SyncEngine.isFeatureEnabled(activity, "whatsNow", true)) {
			ImageView currentEvents = new ImageView(activity);
			currentEvents.setClickable(true);
			currentEvents.setImageDrawable(Utils.getActionBarDrawable(activity, R.drawable.alarm_clock_white));
			currentEvents.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openCurrentEvents();
				}
			});
			menuItems.add(currentEvents);
		}

        // The add button is always put in the action bar.
        ImageView add = new ImageView(activity);
        add.setClickable(true);
        add.setImageDrawable(Utils.getActionBarDrawable(activity, R.drawable.add_ab));
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewEvent();
            }
        });
        menuItems.add(add);
	}

    public void createNewEvent(){
        ScheduleView scheduleView = (ScheduleView)findViewById(R.id.schedule);
        Fragment fragment = new EditEventFragment();
        Bundle args = new Bundle();
	    // If getCurrentDate returns null, the dereference throws, and the initial date is used
	    // instead.
	    try {
            args.putLong("date", scheduleView.getCurrentDate().getTime());
        } catch (Exception e) {
            args.putLong("date", scheduleViewInitialDate.getTime());
	    }
        args.putBoolean("editable", true);
        args.putBoolean("inSidebar", false);
        fragment.setArguments(args);

        // The fragment is pushed only when the activity implements FragmentLauncher.
        if (activity != null && activity instanceof FragmentLauncher) {
            ((PanesActivity)activity).addFragment(this, fragment);
        }
    }

	public void openCurrentEvents(){
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity)activity).addFragment(this, new CurrentEventsFragment());
			UserDatabase.logAction(activity, "Opened What's On Now from My Schedule");
		}
	}

    @Override
    public void onResume(){
        // Requests a redraw of the schedule both directly and through the message queue.
        ScheduleView scheduleView = (ScheduleView)findViewById(R.id.schedule);
	    scheduleView.invalidate();
	    scheduleView.postInvalidate();
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

	/**
	 * Converts a timestamp into a day index counted from the earliest show date. The delta is
	 * divided by 24, 60, 60 and 1000 (86,400,000 ms per day) and truncated. Example: 2.5 days
	 * after the earliest date gives index 2.
	 */
	public void navigateToDay(long currentDate) {
		Date date = new Date(currentDate);
		Date firstDate = FMDatabase.getEarliestDate(activity); 
		long delta = date.getTime() - firstDate.getTime();
		delta = delta / 24;
		delta = delta / 60;
		delta = delta / 60;
		delta = delta / 1000;
		int dayDistance = (int) delta;
		selectDate(dayDistance);
	}
    
    public void refresh(){
        ScheduleView scheduleView = (ScheduleView)findViewById(R.id.schedule);
	    scheduleView.invalidate();
	    scheduleView.postInvalidate();
        // Re-selecting the same day reapplies the caption, the selector styling and the
        // ScheduleView date.
        selectDate(currentDay);
    }

	/**
	 * Set to true in landscape and false in portrait by onConfigurationChanged.
	 */
	boolean hideHeader = false;
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs only when the fragment is not on a panes tablet. Portrait lets the date selector
        // wrap its content, landscape makes it fill the height. Then the button-or-arrow choice is
        // made again, because rotation changes the screen width.
        if (!isPanesTablet()) {
            LinearLayout dateSelect = (LinearLayout)findViewById(R.id.date_select);
            LinearLayout layout = (LinearLayout) dateSelect.findViewById(R.id.header);

            RelativeLayout.LayoutParams dateSelectParams;
            if (dateSelect.getLayoutParams() != null) {
                dateSelectParams = (RelativeLayout.LayoutParams) dateSelect.getLayoutParams();
            } else {
                dateSelectParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            }

            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                dateSelectParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                hideHeader = false;
            } else {
                dateSelectParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                hideHeader = true;
            }

            dateSelect.setLayoutParams(dateSelectParams);

            //Add date selection buttons top screen
            RelativeLayout rl = (RelativeLayout)findViewById(R.id.dateLayout);
            LinearLayout dayButtonContainer = (LinearLayout)findViewById(R.id.day_button_container);
            // Repeats the mode setup from onPostExecute so the selector matches the new width.
            if(useScrollSelect()){
                rl.setVisibility(View.VISIBLE);
                dayButtonContainer.setVisibility(View.GONE);
                String backgroundColor = SyncEngine.getListMetrics(activity, "default").optJSONObject("table").optString("background-color");
                // The list background colour is applied only when the metrics give a non-empty
                // value.
                if (backgroundColor.length() > 0) {
                    rl.setBackgroundColor(Color.parseColor(backgroundColor));
                }

                leftButton = (ImageButton)findViewById(R.id.leftButton);
                leftButton.setOnClickListener(this);

                rightButton = (ImageButton)findViewById(R.id.rightButton);
                rightButton.setOnClickListener(this);
            }else{
                rl.setVisibility(View.GONE);
                dayButtonContainer.setVisibility(View.VISIBLE);
                addDateButtons();
            }
            updateButtonVisibility();
        }
    }

    /**
     * Sets up the date picker overlay. A long press on the date caption shows it and "Done" hides
     * it. onPostExecute calls this only in arrow mode.
     */
    public void setupDateSelect(){
        final LinearLayout dateSelect = (LinearLayout)findViewById(R.id.date_select);
        final DatePicker datePicker = (DatePicker)dateSelect.findViewById(R.id.date_picker);

        // Uses the show's time zone, so the picker's year, month and day match the show's days.
        Calendar c = new GregorianCalendar(FMDatabase.getTimeZone(activity));
        c.setTime(scheduleViewInitialDate);

        datePicker.setSpinnersShown(true);
        datePicker.setCalendarViewShown(false);
        datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar = new GregorianCalendar(FMDatabase.getTimeZone(activity));
                // set keeps the current time of day from the new calendar. If the earliest date is
                // at midnight, picking the day three days later at 15:00 gives 3.625 days, which
                // navigateToDay truncates to 3.
                calendar.set(year, monthOfYear, dayOfMonth);
                navigateToDay(calendar.getTimeInMillis());
            }
        });
        // Limits the picker to the first and last show days.
        if(allDates != null && allDates.size() > 0){
            datePicker.setMinDate(allDates.get(0).getTime());
            datePicker.setMaxDate(allDates.get(allDates.size() - 1).getTime());
        }

        LinearLayout header = (LinearLayout)dateSelect.findViewById(R.id.header);
        // This local copy hides the themeVariables field inside this method.
        Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(activity);
        if(themeVariables != null && themeVariables.containsKey("secondary-theme-color")){
            header.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
        }else{
            header.setBackgroundColor(Color.parseColor("#006BBD"));
        }

        LinearLayout closeBack = (LinearLayout)dateSelect.findViewById(R.id.left_menu);
        TextView close = (TextView)closeBack.findViewById(R.id.close_date_time_button);
        close.setText(SyncEngine.localizeString(activity, "Done"));
        close.setTextColor(Color.parseColor("#ffffff"));

        int margin = Utils.dpToPx(activity, 2);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(margin, margin, margin, margin);
        close.setLayoutParams(lp);
        close.setGravity(Gravity.CENTER);

        close.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        dateSelect.setVisibility(View.GONE);
                    }
                });

        TextView dateText = (TextView)findViewById(R.id.dateText);
        dateText.setOnLongClickListener(new View.OnLongClickListener(){

                    @Override
                    public boolean onLongClick(View view) {
                        dateSelect.setVisibility(View.VISIBLE);
                        dateSelect.bringToFront();
                        // Returning false means the long press is not reported as consumed.
                        return false;
                    }
                });
        // hide the cancel button
        dateSelect.findViewById(R.id.right_menu).setVisibility(View.GONE);
    }

	/**
	 * The fields set in doInBackground are read in onPostExecute. AsyncTask runs onPostExecute on
	 * the UI thread after doInBackground returns.
	 */
	private class InitializeMyScheduleTask extends AsyncTask<Void,Void,Void> {

		@Override
		protected void onPreExecute() {
			RelativeLayout rl = (RelativeLayout)findViewById(R.id.dateLayout);
			// The arrow row stays hidden until onPostExecute picks the mode.
			rl.setVisibility(View.INVISIBLE);
		}

		GregorianCalendar cal;
		SimpleDateFormat dayFormatter;
		Date effectiveDate;
		int numberOfDays;
		Calendar testCal;
		boolean hasTargetDay = false;
		int targetDayOfYear;
		int targetYear;
        Bitmap logo;

		protected Void doInBackground(Void... arg0) {
			// If the fragment is no longer added, it stops here, and onPostExecute repeats the
			// check.
			if (!isAdded()) return null;

            minButtonWidth = Utils.dpToPx(activity, DAY_BUTTON_MIN_WIDTH);
            minButtonSpace = Utils.dpToPx(activity, DAY_BUTTON_SPACE);
			themeVariables = SyncEngine.getThemeVariables(activity);

			setActionBarTitle(SyncEngine.localizeString(activity, "My Schedule"));

			// The returned preferences are not kept.
			ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
			
			Bundle extras = getArguments();
			effectiveDate = FMDatabase.getEffectiveDate(activity);
			if(extras != null && extras.containsKey("id")){
				Cursor item = null;
				try {
					// The stored date is in seconds, so it is multiplied by 1000 below.
					item = UserDatabase.getDatabase(activity).rawQuery("SELECT date FROM userScheduleItems WHERE rowId = ?", new String[]{Long.toString(extras.getLong("id"))});
					if(item.moveToFirst()){
						itemDate = new Date(item.getLong(0) * 1000);
						// The target day and year are taken in the device's default time zone.
						Calendar itemCalendar = Calendar.getInstance(); itemCalendar.setTime(itemDate);
						targetDayOfYear = itemCalendar.get(Calendar.DAY_OF_YEAR);
						targetYear = itemCalendar.get(Calendar.YEAR);
						hasTargetDay = true;
					}
				} catch(Exception ex) {
					ex.printStackTrace();
					FMApplication.handleSilentException(ex);
				} finally {
					// The cursor is closed on both success and failure.
					if (item != null) item.close();
				}
			}
			JSONObject show = SyncEngine.getShowRecord(activity);
		    if(show.has("sponsor_logo_url")){
		    	// The bitmap is loaded here, off the UI thread, and shown in onPostExecute.
		    	logo = ImageCaching.imageForURL(activity, show.optString("sponsor_logo_url"), false);
		    }

			numberOfDays = FMDatabase.getNumberOfDays(activity);
			allDates = new ArrayList<Date>(numberOfDays);
			captions = new HashMap<Date, String>();
			cal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
			// cal starts at the earliest show date and moves forward one day per loop pass in
			// onPostExecute.
			cal.setTime(FMDatabase.getEarliestDate(activity));
			testCal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
			testCal.setTime(effectiveDate);
			dayFormatter = Utils.getDateFormat(activity);
			dayFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
			return null;
		}

		public void onPostExecute(Void noresult) {
			if (!isAdded()) return;

			boolean targetReached = false;
			// Starts as the effective date and is replaced only when the requested item's day is
			// found.
			scheduleViewInitialDate = effectiveDate;
			dayButtonFormatter = Utils.getDayFormat(activity);
			dayButtonFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
	
			Rect textDim;
			int calDayOfYear;
			int calYear;
			// For each day: append its date, measure its label, store its caption, and choose
			// currentDay. The item's day wins over the effective date. Example: days Mon to Fri,
			// effective Tue, item Thu, gives currentDay 3. If neither matches on first load,
			// currentDay keeps its static value.
			for(int i = 0; i < numberOfDays; i++) {
				allDates.add(i, cal.getTime());
				textDim = Utils.getTextDrawDimensions(dayButtonFormatter.format(cal.getTime()), DAY_BUTTON_FONT_SIZE);
				if(textDim.width()>dateButtonTextWidth){
					dateButtonTextWidth = textDim.width();
				}
				captions.put(cal.getTime(), dayFormatter.format(cal.getTime()));
				calDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
				calYear = cal.get(Calendar.YEAR);
				if (hasTargetDay && calDayOfYear == targetDayOfYear && calYear == targetYear) {
					((TextView)findViewById(R.id.dateText)).setText(dayFormatter.format(cal.getTime()));
					if (!initialized) {
						currentDay = i;
						targetReached = true;
						scheduleViewInitialDate = cal.getTime();
					}
				} else if(!targetReached && calDayOfYear == testCal.get(Calendar.DAY_OF_YEAR) && calYear == testCal.get(Calendar.YEAR)){
					((TextView)findViewById(R.id.dateText)).setText(dayFormatter.format(cal.getTime()));
					if (!initialized) {
						currentDay = i;
					}
				}
				// Adding DAY_OF_MONTH in the show's time zone moves by calendar days, so each
				// entry keeps the same wall-clock time across daylight-saving changes.
				cal.add(GregorianCalendar.DAY_OF_MONTH, 1);
			}

			ScheduleView scheduleView = (ScheduleView)findViewById(R.id.schedule);			
			scheduleView.setActivity(activity);
			scheduleView.setFragment(MyScheduleFragment.this);
            scheduleView.setScrollPositionListener(MyScheduleFragment.this);
			registerForContextMenu(scheduleView);
			
			RelativeLayout rl = (RelativeLayout)findViewById(R.id.dateLayout);
            LinearLayout dayButtonContainer = (LinearLayout)findViewById(R.id.day_button_container);
			// Same mode selection as in onConfigurationChanged.
			if(useScrollSelect()){
				rl.setVisibility(View.VISIBLE);
				dayButtonContainer.setVisibility(View.GONE);

				String backgroundColor = SyncEngine.getListMetrics(activity, "default").optJSONObject("table").optString("background-color");
				if (backgroundColor.length() > 0) {
					rl.setBackgroundColor(Color.parseColor(backgroundColor));
				}

				leftButton = (ImageButton)findViewById(R.id.leftButton);
				leftButton.setOnClickListener(MyScheduleFragment.this);

				rightButton = (ImageButton)findViewById(R.id.rightButton);
				rightButton.setOnClickListener(MyScheduleFragment.this);
			}else{
				rl.setVisibility(View.GONE);
                dayButtonContainer.setVisibility(View.VISIBLE);
                addDateButtons();
			}

			if(logo != null){
			    showSponsorLogo(logo);
		    }

			// The selector must exist before this, because updateButtonVisibility styles the
			// buttons or arrows.
			selectDate(currentDay);

			Handler h = new Handler();
			// The scroll runs from the message queue about 10 ms later, after this method has
			// finished.
			h.postDelayed(scrollDown, 10);
			// From now on, task reruns keep the user's selected day.
			initialized = true;

			rebuildActionBarMenuItems();
			helpManager.trigger("ch_tmpl_my_schedule_friends");

			// Only arrow mode gets the long-press date picker.
			if(useScrollSelect()){
				setupDateSelect();
			}
		}
	}
	
    private void showSponsorLogo(Bitmap logo) {
    	ImageView sponsorLogoView = (ImageView)findViewById(R.id.sponsor);
		sponsorLogoView.setImageBitmap(logo);
		sponsorLogoView.setContentDescription(SyncEngine.localizeString(activity, "Sponsor Graphic"));
		// Draws the logo at a quarter of full opacity.
		sponsorLogoView.setAlpha(.25F);
	}

	final Runnable scrollDown = new Runnable() {
		public void run() {
			ScheduleView scheduleView = (ScheduleView)findViewById(R.id.schedule);
			View view = findViewById(R.id.scrollview);
			
			if(!scrollPositionSet) {
				// pixels per dp
				float scrollFactor = (float)(activity.getResources().getDisplayMetrics().densityDpi / 160.0);
				float scroll = scrollFactor * 44F;
		
				Calendar scrollTime = Calendar.getInstance();
				scrollTime.setTimeZone(FMDatabase.getTimeZone(activity));
				// Scrolls to the requested item's hour, otherwise to the current hour. Clearing
				// itemDate means later runs use the current time.
				if(itemDate != null) {
					scrollTime.setTime(itemDate);
					itemDate = null;
				}
				//return the scroll position for the current hour
				int intY = (int)scroll * scrollTime.get(Calendar.HOUR_OF_DAY);
				view.scrollTo(0, intY);
            } else {
                view.scrollTo(0, scrollPosition);
            }

		}
	};

	/**
	 * Tells a registered instance to refresh after a schedule item is deleted.
	 */
	public static void onScheduleItemDeleted(Context ctx) {
		Intent intent = new Intent(SCHEDULE_ITEM_DELETED);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

    /**
     * Sends a timestamp in milliseconds, which the receiver turns into a day offset from the shown
     * date.
     */
    public static void setMyScheduleDate(Context ctx, long date) {
        Intent intent = new Intent(SET_MYSCHEDULE_DATE);
        intent.putExtra("currentDate", date);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }
}
