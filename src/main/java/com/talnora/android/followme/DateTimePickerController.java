/*
 * Builds the picker panel's views in bind, reached through setup or onConfigurationChanged. bind
 * must run before open, which needs the container, and before showDate, which needs the pickers.
 * The working date, zone, bounds and open flag survive each rebuild. A rotation therefore rebuilds
 * around the user's unsaved choice and keeps the panel open or closed as it was. Bounds come from
 * restrictToDates, restrictToShowDates, or the seven-argument setup. constrainTimes is a separate
 * static check of a start/end span.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talnora.android.followme.DataTypes.ThemeVariable;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * Inline date and time picker shown in a screen's date_select panel. The panel is filled here: a
 * header with Cancel and Done, then a date picker and a time picker, side by side in landscape.
 * Done hands the picked time, in the show's time zone, to the callback; Cancel keeps the old one.
 */
public class DateTimePickerController {

	public interface DateTimeCallback {
		void onDateTimeUpdate(Date date);
	}

	private DateTimeCallback callback;
	private View parent;
	private LinearLayout container;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private TimeZone zone;
	private Date date;
	private boolean open = false;

	/**
	 * These flags are read only by the five-argument setup.
	 */
	private boolean restrictToDates = false;
	private boolean restrictToShowDates = false;
	private Date minDate;
	private Date maxDate;

	/**
	 * Passing false also clears both bounds.
	 */
	public void restrictToDates(boolean restrict, Date min, Date max) {
		restrictToDates = restrict;
		minDate = restrict ? min : null;
		maxDate = restrict ? max : null;
	}

	public void restrictToShowDates(boolean restrict) {
		restrictToShowDates = restrict;
	}

	public void setup(Context c, View v, LinearLayout l, DateTimeCallback cb, Date d) {
		// Show dates win over explicit bounds. With restrictToDates alone, the bounds set earlier
		// are kept; with neither flag, both are cleared.
		if (restrictToShowDates) {
			// The start is floored to midnight so the whole first day can be picked; the end is
			// used as stored.
			minDate = FMDatabase.floorDateToDay(c, FMDatabase.getShowStartDate(c));
			maxDate = FMDatabase.getShowEndDate(c);
		} else if (!restrictToDates) {
			minDate = null;
			maxDate = null;
		}
		bind(c, v, l, cb, d, c.getResources().getConfiguration().orientation);
	}

	/**
	 * Explicit bounds that ignore both flags. A null bound leaves that side open.
	 */
	public void setup(Context c, View v, LinearLayout l, DateTimeCallback cb, Date d, Date min, Date max) {
		minDate = min;
		maxDate = max;
		bind(c, v, l, cb, d, c.getResources().getConfiguration().orientation);
	}

	public void onConfigurationChanged(Context c, View v, LinearLayout l, Configuration config) {
		// Before the first setup there is nothing to rebuild.
		if (container == null) {
			return;
		}
		// Passes the pickers' current values rather than date, so edits not yet confirmed survive
		// the rotation.
		bind(c, v, l, callback, pickedDate(), config.orientation);
	}

	/**
	 * Opens the panel, on the given time when there is one, otherwise on the last one.
	 */
	public void open(Context c, Date d) {
		// A null d reopens on the last confirmed date.
		if (d != null) {
			date = d;
			showDate();
		}
		if (parent != null) {
			InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(parent.getWindowToken(), 0);
		}
		// Needs an earlier setup, because only bind sets container.
		container.setVisibility(View.VISIBLE);
		container.bringToFront();
		open = true;
	}

	public void close() {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
		open = false;
	}

	public boolean isOpen() {
		return open;
	}

	/**
	 * True when the span lies within the show: from the start of its first day to the end of its
	 * last day.
	 */
	public static boolean constrainTimes(Context c, Date start, Date end) {
		// Example: a show from Monday 14:00 to Wednesday 10:00 gives a window from Monday 00:00 to
		// Thursday 00:00. An end of exactly Thursday 00:00 passes, since the test is !after.
		Date showStart = FMDatabase.floorDateToDay(c, FMDatabase.getShowStartDate(c));
		Calendar showEnd = new GregorianCalendar(FMDatabase.getTimeZone(c));
		showEnd.setTime(FMDatabase.floorDateToDay(c, FMDatabase.getShowEndDate(c)));
		// Adding a calendar day in the show's zone follows a daylight-saving change, where adding
		// a fixed 24 hours would not.
		showEnd.add(Calendar.DAY_OF_MONTH, 1);
		return !start.before(showStart) && !end.after(showEnd.getTime());
	}

	private void bind(final Context c, View v, LinearLayout l, DateTimeCallback cb, Date d, int orientation) {
		parent = v;
		container = l;
		callback = cb;
		zone = FMDatabase.getTimeZone(c);
		// A null d keeps the previous date, and the very first bind falls back to now.
		if (d != null) {
			date = d;
		} else if (date == null) {
			date = new Date();
		}

		// Clearing first keeps repeated binds from stacking a second header and second pickers.
		container.removeAllViews();
		container.setOrientation(LinearLayout.VERTICAL);
		container.setBackgroundColor(Color.WHITE);
		// Clickable so that taps on the panel do not fall through to the views behind it.
		container.setClickable(true);

		LinearLayout header = new LinearLayout(c);
		header.setOrientation(LinearLayout.HORIZONTAL);
		Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(c);
		if (themeVariables != null && themeVariables.containsKey("secondary-theme-color")) {
			// The theme's secondary colour, when present, fills the header; otherwise a fixed
			// fallback colour is used.
			header.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
		} else {
			header.setBackgroundColor(Color.parseColor("#006BBD"));
		}
		int padding = Utils.dpToPx(c, 8);
		TextView cancel = headerButton(c, SyncEngine.localizeString(c, "Cancel"), padding);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel resets the pickers to the last confirmed date so the next open shows it,
				// and the callback is not called.
				showDate();
				close();
			}
		});
		View spacer = new View(c);
		TextView done = headerButton(c, SyncEngine.localizeString(c, "Done"), padding);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The picked value is stored before close and the callback, so later opens and
				// rebuilds start from it.
				date = pickedDate();
				close();
				if (callback != null) {
					callback.onDateTimeUpdate(date);
				}
			}
		});
		header.addView(cancel);
		// The weighted spacer takes the free width, which puts Cancel at the left edge and Done at
		// the right.
		header.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
		header.addView(done);
		container.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout pickers = new LinearLayout(c);
		pickers.setOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		pickers.setGravity(Gravity.CENTER);
		datePicker = new DatePicker(c);
		datePicker.setCalendarViewShown(false);
		datePicker.setSpinnersShown(true);
		// Bounds are applied only when min is not after max. For example, min of May 5 and max of
		// May 3 applies neither bound.
		if (minDate == null || maxDate == null || !minDate.after(maxDate)) {
			if (minDate != null) {
				datePicker.setMinDate(minDate.getTime());
			}
			if (maxDate != null) {
				datePicker.setMaxDate(maxDate.getTime());
			}
		}
		timePicker = new TimePicker(c);
		timePicker.setIs24HourView(DateFormat.is24HourFormat(c));
		pickers.addView(datePicker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		pickers.addView(timePicker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		container.addView(pickers, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		showDate();
		// Keeps the panel open or closed across a rebuild.
		container.setVisibility(open ? View.VISIBLE : View.GONE);
	}

	private static TextView headerButton(Context c, String text, int padding) {
		TextView button = new TextView(c);
		button.setText(text);
		button.setTextColor(Color.WHITE);
		button.setGravity(Gravity.CENTER);
		button.setPadding(padding, padding, padding, padding);
		return button;
	}

	private void showDate() {
		// The same show zone is used here and in pickedDate, so the pickers show show-local wall
		// time and convert back without drifting.
		Calendar cal = new GregorianCalendar(zone);
		cal.setTime(date);
		datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
	}

	private Date pickedDate() {
		Calendar cal = new GregorianCalendar(zone);
		// clear() zeroes every field first, so the result has 0 seconds and 0 ms. For example,
		// 9:30 becomes 09:30:00.000 show time.
		cal.clear();
		cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
		return cal.getTime();
	}
}
