/*
 * Shows a friend's schedule one day at a time, with a spinner listing every day that has an item
 * from either the friend or the user. InitializeMyScheduleTask sets up the nav bar or action bar
 * title before running, then on a worker thread reads the friend's first name, builds the parallel
 * allDates and captions lists and picks a starting day. Back on the main thread it configures
 * ScheduleView, fills the spinner, restores the scroll offset and shows a one-time explanatory
 * dialog. After that, spinner picks go through onItemSelected to the ScheduleView, and
 * scrollUpdated records the offset that scrollDown restores on the next run.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talnora.android.followme.agsconclave.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class FriendScheduleFragment extends TimedFragment implements AdapterView.OnItemSelectedListener, ScheduleView.ScrollPositionListener {
	private static final String CAPTION_CONTEXT = "Friends";

	public static final String TAG = "FriendScheduleFragment";
	
	/**
	 * Becomes true at the end of the first onPostExecute, so a later run of the task on this
	 * instance keeps the day the user last picked.
	 */
	private boolean initialized = false;
	/**
	 * Holds one midnight per day and lines up index by index with captions, so a spinner position
	 * indexes both lists.
	 */
	private ArrayList<Date> allDates;
	
	Date currentDate = null;
	int schedulePosition;
	
	/**
	 * Recorded by scrollUpdated; while scrollPositionSet is false, scrollDown scrolls to the
	 * current hour instead.
	 */
	int scrollPosition;
	boolean scrollPositionSet;
	
	MessageCenterNav messageCenterNav;
	
	ArrayList<String> captions;
	
	public FriendScheduleFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.my_schedule);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The action bar is used unless the arguments contain "menuFragment", in which case
		// MessageCenterNav supplies the header.
		useActionBar = !getArguments().containsKey("menuFragment");
		init();
	}
	
	private void init(){
		new InitializeMyScheduleTask().execute();
	}

	@Override
	public void scrollUpdated() {
		View view = findViewById(R.id.scrollview);
		scrollPosition = view.getScrollY();
		scrollPositionSet = true;
	}

	@Override
	public void onResume() {
		ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
		scheduleView.postInvalidate();
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Kept so that a later run of the task can reselect this day.
		schedulePosition = position;
		ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
		scheduleView.setCurrentDate(allDates.get(schedulePosition));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	final Runnable scrollDown = new Runnable() {
		
		@Override
		public void run() {
			ScheduleView view = (ScheduleView) findViewById(R.id.schedule);
			View scrollView = findViewById(R.id.scrollview);
			
			if(scrollPositionSet) {
				scrollView.scrollTo(0, scrollPosition);
			} else {
				// Scroll to the current hour
				float scale = (float)(activity.getResources().getDisplayMetrics().densityDpi/160.0);
				float hourScaledHeight = 44.0f * scale;
				Date date = new Date();
				int intY = (int) hourScaledHeight * date.getHours();
				scrollView.scrollTo(0, intY);
			}
		}
	};
	
	private class InitializeMyScheduleTask extends AsyncTask<Void, Void, Void> {
		String friendServerId;
		@Override
		protected void onPreExecute() {
			if(!FriendScheduleFragment.this.useActionBar) {
				messageCenterNav = new MessageCenterNav(
						FriendScheduleFragment.this,
						parentView.findViewById(R.id.message_center_navbar),
						SyncEngine.localizeString(FriendScheduleFragment.this.activity, "Friend", "Friend", CAPTION_CONTEXT),
						false);
			} else {
				findViewById(R.id.message_center_navbar).setVisibility(View.GONE);
				setActionBarTitle(SyncEngine.localizeString(FriendScheduleFragment.this.activity, "Friend", "Friend", CAPTION_CONTEXT));
			}
			findViewById(R.id.dateLayout).setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			friendServerId = getArguments().getString("friendserverid");
			// Set the timed action name
			setTimedAction("Friend Schedule: " + friendServerId);
			
			Cursor name = UserDatabase.getDatabase(activity).rawQuery("SELECT firstName FROM friends WHERE serverId = ?", new String[] {friendServerId});
			name.moveToFirst();
			setActionBarTitle(name.getString(0));
			name.close();
			
			allDates = new ArrayList<Date>();
			
			// Dates from the user's own items are included so the spinner also offers days where
			// only the user has something scheduled; duplicates from UNION ALL are removed below.
			Cursor events = UserDatabase.getDatabase(activity).rawQuery(
					"SELECT date FROM friendScheduleItems WHERE friendId = ? AND deleted != 1 " +
					"UNION ALL " +
					"SELECT date FROM userScheduleItems WHERE isDeleted != 1 " +
					"order by DATE",
					new String[]{friendServerId});
			
			captions = new ArrayList<String>();
			Calendar showEnd = new GregorianCalendar(FMDatabase.getTimeZone(activity));
			showEnd.setTime(SyncEngine.getShowEndDate(activity));
			Calendar now = Calendar.getInstance();
			now.setTimeZone(FMDatabase.getTimeZone(activity));
			
			SimpleDateFormat dayFormatter = Utils.getDateFormat(activity);
			dayFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
			
			while(events.moveToNext()){
				GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
				
				// The date column holds seconds, hence the conversion to milliseconds.
				Date eventStart = new Date(events.getLong(0)*1000);
				cal.setTime(eventStart);
				cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
				cal.set(GregorianCalendar.MINUTE, 0);
				// Items at 09:00 and 14:30 on the same day both reduce to that day's 00:00, so the
				// day is added once; its caption is formatted from the first item's start time.
				if(!allDates.contains(cal.getTime())){
					allDates.add(cal.getTime());
					captions.add(dayFormatter.format(eventStart));

					// Select the first day that is today or later
					if(currentDate == null && (cal.get(GregorianCalendar.YEAR) > now.get(GregorianCalendar.YEAR) ||
							(cal.get(GregorianCalendar.YEAR) == now.get(GregorianCalendar.YEAR) &&
							cal.get(GregorianCalendar.DAY_OF_YEAR) >= now.get(GregorianCalendar.DAY_OF_YEAR)))){
						// Example: today is March 5 and the days are March 3 and March 6, so March
						// 6 at index 1 becomes the starting day.
						schedulePosition = allDates.size() - 1;
						currentDate = cal.getTime();
					}
				}
			}
			
			// Every day is before today: if the show has not yet ended the last day is chosen,
			// otherwise the first; with no days at all currentDate stays null.
			if(currentDate == null && allDates.size() > 0){
				if(now.getTimeInMillis() < showEnd.getTimeInMillis()) {
					schedulePosition = allDates.size() - 1;
					currentDate = allDates.get(schedulePosition);
				} else {
					schedulePosition = 0;
					currentDate = allDates.get(schedulePosition);
				}
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Void v) {
			ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
			scheduleView.setActivity(activity);
			scheduleView.setFragment(FriendScheduleFragment.this);
			scheduleView.setFriendServerId(friendServerId);
			if(!useActionBar) {
				scheduleView.setMessageCenterNav(messageCenterNav);
			}
			// A null currentDate here means the list was empty, so the view falls back to the
			// database's effective date.
			if(initialized) {
				scheduleView.setCurrentDate(allDates.get(schedulePosition));
			} else {
				if(currentDate != null){
					scheduleView.setCurrentDate(currentDate);
				} else {
					scheduleView.setCurrentDate(FMDatabase.getEffectiveDate(activity));
				}
			}
			
			Spinner spinner = (Spinner)findViewById(R.id.daypicker);
			spinner.setVisibility(View.VISIBLE);
			findViewById(R.id.leftButton).setVisibility(View.GONE);
			findViewById(R.id.rightButton).setVisibility(View.GONE);
			ArrayAdapter<String> dates = new FormattedListArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, captions);
			dates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(dates);
			// Passing false applies the selection without animation, and it happens before this
			// fragment is attached as the listener.
			spinner.setSelection(schedulePosition, false);
			spinner.setOnItemSelectedListener(FriendScheduleFragment.this);
			
			scheduleView.setScrollPositionListener(FriendScheduleFragment.this);
			Handler handler = new Handler();
			// Runs scrollDown on this thread's Handler after a 10 ms delay instead of scrolling
			// here directly.
			handler.postDelayed(scrollDown, 10);
			
			// The flag is committed before the dialog is shown, so the notice appears only once
			// per preferences store.
			if(!ShellUtils.getSharedPreferences(activity, "Prefs", 0).getBoolean("friendsScheduleToastDisplayed",  false)) {
				SharedPreferences.Editor e = ShellUtils.getSharedPreferences(activity, "Prefs", 0).edit();
				e.putBoolean("friendsScheduleToastDisplayed",  true);
				e.commit();
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    		String localizedTitle = SyncEngine.localizeString(activity, "Viewing %%Friend%%'s Schedule", "Viewing %%Friend%%'s Schedule", CAPTION_CONTEXT);
				builder.setTitle(SyncEngine.localizeString(activity, localizedTitle, localizedTitle, CAPTION_CONTEXT));
				builder.setMessage(SyncEngine.localizeString(activity, "About My Friend's Schedule.", "Your %%Friend%%'s scheduled items are displayed in red.", CAPTION_CONTEXT));
				builder.setPositiveButton(SyncEngine.localizeString(activity, "Ok", "Ok", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
			initialized = true;
			helpManager.trigger("ch_tmpl_my_schedule_friend_schedule");
		}
	}
}
