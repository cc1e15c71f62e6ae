/*
 * Draws one day of schedule items as a tall canvas: hour lines and labels in a left time bar, and
 * each item as a rounded rectangle placed by its start time and duration. setCurrentDate floors
 * the date to its day and loads the entries at once. Later invalidate calls only set reloadNeeded,
 * so onDraw reloads from the databases before drawing and then asks ScheduleLayout for horizontal
 * placement whenever the width differs from the width last laid out. Items come from the meeting
 * slots when those are set, and otherwise from the user's own items plus an optional friend's
 * items. A GestureDetector sends each tap to the topmost item under it. Scroll changes of the
 * enclosing ScrollView reach the scroll listener only after the view has been touched.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.talnora.android.followme.DataTypes.MeetingBlock;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One day of a schedule, 44 dp per hour under a time bar, inside a scroll view. It shows the
 * user's schedule items (My Schedule), with a friend's items in red beside them (friend schedule),
 * or the free meeting slots of an exhibitor's staff (meeting schedule). Overlapping items share the
 * width through ScheduleLayout. Tapping an item opens it; tapping a meeting slot hands it to the
 * listeners added with addListener (until removeListener).
 */
public class ScheduleView extends View {
	/**
	 * Pixel sizes are derived once in the constructor by multiplying these dp values by scale.
	 */
	private static final int HOUR_HEIGHT_DP = 44;
	private static final int TIMEBAR_WIDTH_DP = 50;
	private static final int TEXT_SIZE_DP = 12;
	/**
	 * Item kinds: they record where an item came from and decide its alpha and what a tap on it
	 * does.
	 */
	private static final int OWN_ITEM = 0;
	private static final int FRIEND_ITEM = 1;
	private static final int MEETING_SLOT = 2;
	private static final int FRIEND_COLOR = Color.RED;
	private static final int SLOT_COLOR = Color.parseColor("#2E9E44");

	/**
	 * Static, so every ScheduleView instance shares it; access synchronizes on the list because
	 * openEntry copies it and may drop listeners while others add or remove.
	 */
	private static final List<Utils.ScheduleListener> listeners = new ArrayList<Utils.ScheduleListener>();

	public ArrayList<Date> dates;
	public ArrayList<MeetingBlock> meetingSlots;

	private Context activity;
	private ScrollPositionListener fragment;
	private ScrollPositionListener scrollPositionListener;
	private MessageCenterNav messageCenterNav;
	private String friendServerId;
	private String exhibitorServerId;
	private String attendeeId;

	private Date currentDate;
	private List<ScheduleEntry> entries = new ArrayList<ScheduleEntry>();
	/**
	 * The width the entries were last laid out for; -1 forces a layout on the next draw after a
	 * reload.
	 */
	private int laidOutWidth = -1;
	/**
	 * Set by invalidate and setMeetingSlots; onDraw reloads the entries while it is true.
	 */
	private boolean reloadNeeded = false;

	private final float scale;
	private final float hourHeight;
	private final float timebarWidth;
	private final Paint linePaint = new Paint();
	private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector gestureDetector;
	/**
	 * Set true on the first ACTION_DOWN and not reset here, so scroll changes before any touch are
	 * not reported.
	 */
	private boolean touched = false;
	private int lastScrollY = 0;
	private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
		@Override
		public void onScrollChanged() {
			View scroller = scrollContainer();
			// onScrollChanged fires for scrolling anywhere in the view tree; comparing with
			// lastScrollY passes on only real changes of this ScrollView's offset.
			if (scroller != null && touched && scroller.getScrollY() != lastScrollY) {
				lastScrollY = scroller.getScrollY();
				if (scrollPositionListener != null) {
					scrollPositionListener.scrollUpdated();
				}
			}
		}
	};

	public ScheduleView(Context c, AttributeSet a) {
		super(c, a);
		// Same scale the schedule screens use when they scroll to an hour.
		scale = (float) (c.getResources().getDisplayMetrics().densityDpi / 160.0);
		hourHeight = HOUR_HEIGHT_DP * scale;
		timebarWidth = TIMEBAR_WIDTH_DP * scale;
		textPaint.setTextSize(TEXT_SIZE_DP * scale);
		// Keeps lines at least one pixel wide; at scale 1.5 the half-scale width of 0.75 becomes
		// 1.
		linePaint.setStrokeWidth(Math.max(1f, scale / 2));
		gestureDetector = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true from onDown lets the detector follow the rest of the gesture and
				// report onSingleTapUp.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				ScheduleEntry entry = entryAt(e.getX(), e.getY());
				if (entry != null) {
					openEntry((Item) entry);
					return true;
				}
				// A tap on empty space is left unconsumed.
				return false;
			}
		});
	}

	public static void addListener(Utils.ScheduleListener l) {
		synchronized (listeners) {
			// A listener added twice is kept once, so it is called once per tap.
			if (!listeners.contains(l)) {
				listeners.add(l);
			}
		}
	}

	public static void removeListener(Utils.ScheduleListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	public void setActivity(Context c) {
		activity = c;
	}

	public void setFragment(ScheduleView.ScrollPositionListener f) {
		fragment = f;
	}

	public void setScrollPositionListener(ScheduleView.ScrollPositionListener l) {
		scrollPositionListener = l;
	}

	public void setFriendServerId(String id) {
		friendServerId = id;
	}

	public void setMessageCenterNav(MessageCenterNav nav) {
		messageCenterNav = nav;
	}

	public void setAttendeeInfo(String exhibitorServerId, String attendeeId) {
		this.exhibitorServerId = exhibitorServerId;
		this.attendeeId = attendeeId;
	}

	public void setDates(ArrayList<Date> dates) {
		this.dates = dates;
	}

	public void setMeetingSlots(ArrayList<MeetingBlock> slots) {
		meetingSlots = slots;
		reloadNeeded = true;
	}

	public Date getCurrentDate() {
		return currentDate;
	}

	/**
	 * Shows the day holding the given time and reloads its items.
	 */
	public void setCurrentDate(Date date) {
		// The floored time is the origin that loadEntries and onDraw measure every offset from.
		currentDate = FMDatabase.floorDateToDay(context(), date);
		reload();
		// Calls the superclass directly, because this class's invalidate would mark the entries
		// just loaded for another reload.
		super.invalidate();
	}

	private Context context() {
		return activity != null ? activity : getContext();
	}

	private void reload() {
		entries = loadEntries();
		laidOutWidth = -1;
		reloadNeeded = false;
		// Joins the titles with ", ", such as "Keynote, Lunch"; an untitled item adds no text,
		// only a separator when something came before it.
		StringBuilder description = new StringBuilder();
		for (ScheduleEntry entry : entries) {
			if (description.length() > 0) {
				description.append(", ");
			}
			if (((Item) entry).title != null) {
				description.append(((Item) entry).title);
			}
		}
		setContentDescription(description.toString());
	}

	/**
	 * Redrawing also reloads the day, so items changed on other screens show up.
	 */
	@Override
	public void invalidate() {
		// Only marks the reload; the databases are read on the next onDraw, so several invalidate
		// calls in a row cost one reload.
		reloadNeeded = true;
		super.invalidate();
	}

	/**
	 * The items starting on the current day, with their top and bottom set from their time.
	 */
	private List<ScheduleEntry> loadEntries() {
		List<ScheduleEntry> items = new ArrayList<ScheduleEntry>();
		Context ctx = context();
		// The queries compare dates in epoch seconds; the day is the half-open window [dayStart,
		// dayStart + 86400).
		long dayStart = currentDate.getTime() / 1000;
		long dayEnd = dayStart + 24 * 60 * 60;
		String[] dayArgs = new String[] {Long.toString(dayStart), Long.toString(dayEnd)};

		// While meeting slots are set, only they are shown and no database items are read.
		if (meetingSlots != null) {
			String available = SyncEngine.localizeString(ctx, "Available");
			for (MeetingBlock block : meetingSlots) {
				long start = block.start.getTime() / 1000;
				if (start >= dayStart && start < dayEnd) {
					// Duration in minutes: a 09:00 to 09:30 block is 1800000 ms / 60000 = 30.
					Item item = new Item(MEETING_SLOT, start, (block.end.getTime() - block.start.getTime()) / 60000, available, null, SLOT_COLOR);
					item.block = block;
					items.add(item);
				}
			}
		} else {
			Cursor own = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, name, date, duration, location, color, scheduleServerId FROM userScheduleItems " +
					"WHERE (isDeleted IS NULL OR isDeleted <> 1) AND date >= ? AND date < ? ORDER BY date", dayArgs);
			while (own.moveToNext()) {
				// A missing color falls back to a fixed value; OR with 0xFF000000 forces full
				// alpha.
				int color = own.isNull(5) ? 12607521 : own.getInt(5);
				Item item = new Item(OWN_ITEM, own.getLong(2), own.getLong(3), own.getString(1), own.getString(4), 0xFF000000 | color);
				item.rowid = own.getLong(0);
				item.scheduleServerId = own.getString(6);
				items.add(item);
			}
			own.close();
			if (friendServerId != null) {
				Cursor friend = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId, name, date, duration, location, scheduleServerId FROM friendScheduleItems " +
						"WHERE friendId = ? AND deleted != 1 AND date >= ? AND date < ? ORDER BY date", new String[] {friendServerId, dayArgs[0], dayArgs[1]});
				while (friend.moveToNext()) {
					Item item = new Item(FRIEND_ITEM, friend.getLong(2), friend.getLong(3), friend.getString(1), friend.getString(4), FRIEND_COLOR);
					item.rowid = friend.getLong(0);
					item.scheduleServerId = friend.getString(5);
					items.add(item);
				}
				friend.close();
			}
		}

		// The minimum height of 1.5 text lines leaves room for a title; at scale 2 text is 24 px,
		// so a 10 minute item (14.7 px at 88 px per hour) is drawn 36 px tall.
		float minHeight = textPaint.getTextSize() * 1.5f;
		for (ScheduleEntry entry : items) {
			// Seconds since the day start / 60 gives minutes, times hourHeight / 60 gives pixels:
			// 09:30 is 570 minutes, which at 88 px per hour is 836 px.
			float top = (entry.time - dayStart) / 60f * hourHeight / 60f;
			// Left and right are both timebarWidth, a zero width until ScheduleLayout sets them;
			// entryAt skips such rects.
			entry.rect = new RectF(timebarWidth, top, timebarWidth, top + Math.max(minHeight, entry.duration * hourHeight / 60f));
		}
		return items;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The height ignores the spec: 24 hours plus one text size, so an enclosing ScrollView
		// scrolls the day.
		int height = (int) Math.ceil(24 * hourHeight + textPaint.getTextSize());
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		float textSize = textPaint.getTextSize();

		SimpleDateFormat hourFormat = Utils.getTimeFormat(context());
		hourFormat.setTimeZone(FMDatabase.getTimeZone(context()));
		// Runs to 24 inclusive to draw the closing line at the bottom; half-hour lines and labels
		// are drawn only for hours 0 to 23.
		for (int hour = 0; hour <= 24; hour++) {
			float y = hour * hourHeight;
			linePaint.setColor(Color.LTGRAY);
			canvas.drawLine(0, y, width, y, linePaint);
			if (hour < 24) {
				linePaint.setColor(Color.parseColor("#EEEEEE"));
				canvas.drawLine(timebarWidth, y + hourHeight / 2, width, y + hourHeight / 2, linePaint);
				if (currentDate != null) {
					textPaint.setColor(Color.DKGRAY);
					textPaint.setTypeface(Typeface.DEFAULT);
					// The label is the day start plus hour * 3600000 ms, formatted in the
					// database's time zone; the L suffix keeps the product a long.
					canvas.drawText(hourFormat.format(new Date(currentDate.getTime() + hour * 3600000L)), 2 * scale, y + textSize, textPaint);
				}
			}
		}
		linePaint.setColor(Color.LTGRAY);
		canvas.drawLine(timebarWidth, 0, timebarWidth, 24 * hourHeight, linePaint);
		// Without a day there is nothing to load, so only the grid is drawn.
		if (currentDate == null) {
			return;
		}
		if (reloadNeeded) {
			reload();
		}

		// Layout reruns only when the width changed or a reload reset laidOutWidth to -1.
		if (laidOutWidth != width && !entries.isEmpty()) {
			DrawingSettings settings = new DrawingSettings();
			settings.timebarScaledWidth = timebarWidth;
			settings.screenWidth = width;
			entries = new ScheduleLayout(context()).generateLayout(entries, settings, currentDate);
			laidOutWidth = width;
		}

		// Each rect shrinks by one dp on every side so that neighbouring items keep a gap.
		float inset = scale;
		for (ScheduleEntry entry : entries) {
			Item item = (Item) entry;
			RectF r = new RectF(entry.rect.left + inset, entry.rect.top + inset, entry.rect.right - inset, entry.rect.bottom - inset);
			itemPaint.setColor(item.color);
			itemPaint.setAlpha(item.kind == MEETING_SLOT ? 160 : 220);
			canvas.drawRoundRect(r, 3 * scale, 3 * scale, itemPaint);

			canvas.save();
			// The clip keeps title and location inside the item; restore removes it before the
			// next item.
			canvas.clipRect(r);
			textPaint.setColor(Color.WHITE);
			float textWidth = r.width() - 4 * scale;
			float y = r.top + textSize;
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			if (item.title != null) {
				canvas.drawText(TextUtils.ellipsize(item.title, textPaint, textWidth, TextUtils.TruncateAt.END).toString(), r.left + 2 * scale, y, textPaint);
			}
			textPaint.setTypeface(Typeface.DEFAULT);
			// The location line is drawn only if its baseline still fits inside the rect.
			if (item.location != null && item.location.length() > 0 && y + textSize <= r.bottom) {
				canvas.drawText(TextUtils.ellipsize(item.location, textPaint, textWidth, TextUtils.TruncateAt.END).toString(), r.left + 2 * scale, y + textSize, textPaint);
			}
			canvas.restore();
		}

		long now = System.currentTimeMillis();
		// The red current-time line appears only while now lies in the shown day; at 13:15 that is
		// 795 minutes, 795 * 88 / 60 = 1166 px.
		if (now >= currentDate.getTime() && now < currentDate.getTime() + 24 * 3600000L) {
			float y = (now - currentDate.getTime()) / 60000f * hourHeight / 60f;
			linePaint.setColor(Color.RED);
			canvas.drawLine(timebarWidth, y, width, y, linePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touched = true;
		}
		boolean handled = gestureDetector.onTouchEvent(event);
		// super.onTouchEvent sees every event first, so the view's own click handling keeps
		// working alongside the detector.
		return super.onTouchEvent(event) || handled;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		View scroller = scrollContainer();
		// Records the starting offset so the first scroll after attaching is compared with the
		// real position.
		lastScrollY = scroller != null ? scroller.getScrollY() : 0;
		getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
		super.onDetachedFromWindow();
	}

	private View scrollContainer() {
		ViewParent p = getParent();
		// Climbs past parents that are not a ScrollView; stops at the first ScrollView, or at a
		// parent that is not a View.
		while (p instanceof View) {
			if (p instanceof ScrollView) {
				return (View) p;
			}
			p = p.getParent();
		}
		return null;
	}

	/**
	 * The item drawn last (on top) at the point, or null.
	 */
	private ScheduleEntry entryAt(float x, float y) {
		// Searches backwards so that where rects overlap, the one drawn last, on top, wins.
		for (int i = entries.size() - 1; i >= 0; i--) {
			RectF r = entries.get(i).rect;
			if (r.left < r.right && r.contains(x, y)) {
				return entries.get(i);
			}
		}
		return null;
	}

	private void openEntry(Item item) {
		if (item.kind == MEETING_SLOT) {
			List<Utils.ScheduleListener> current;
			synchronized (listeners) {
				// Works on a copy, so listeners run without the lock held and removing a stale one
				// does not disturb the loop.
				current = new ArrayList<Utils.ScheduleListener>(listeners);
			}
			for (Utils.ScheduleListener listener : current) {
				// A listener whose screen has gone is dropped rather than asked to open a request.
				if (listener instanceof Fragment && !((Fragment) listener).isAdded()) {
					synchronized (listeners) {
						listeners.remove(listener);
					}
					continue;
				}
				listener.eventScheduled(item.block, exhibitorServerId, attendeeId);
			}
			return;
		}

		Context ctx = context();
		Fragment detail = null;
		Bundle args = new Bundle();
		// An item linked to a schedule found in the show database opens its event detail; any
		// other item opens the editor for its user database row.
		if (item.scheduleServerId != null && item.scheduleServerId.length() > 0) {
			QueryResults schedule = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[] {item.scheduleServerId});
			if (schedule.moveToFirst()) {
				detail = new EventDetailFragment();
				args.putLong("id", schedule.getLong(0));
			}
		}
		if (detail == null) {
			detail = new EditEventFragment();
			args.putLong("id", item.rowid);
			if (item.kind == FRIEND_ITEM) {
				args.putString("friendserverid", friendServerId);
			}
		}
		// inSidebar tells the detail fragment whether it opens inside the side menu.
		args.putBoolean("inSidebar", messageCenterNav != null);
		detail.setArguments(args);

		// The message center nav takes precedence; otherwise the detail becomes a new pane, added
		// after the hosting fragment when that is a Fragment.
		if (messageCenterNav != null) {
			messageCenterNav.openInMenu(detail);
		} else if (ctx instanceof FragmentLauncher) {
			if (fragment instanceof Fragment) {
				((PanesActivity) ctx).addFragment((Fragment) fragment, detail);
			} else {
				((PanesActivity) ctx).addFragment(detail);
			}
		}
	}

	/**
	 * Width figures handed to ScheduleLayout.
	 */
	public static class DrawingSettings {
		public float timebarScaledWidth;
		public float screenWidth;
	}

	/**
	 * A drawn item: start in epoch seconds, duration in minutes and its place on the view.
	 */
	public static class ScheduleEntry {
		public long time;
		public long duration;
		public RectF rect;
	}

	/**
	 * Adds what drawing and tapping need: kind, text, color, and the source row or meeting block.
	 */
	private static class Item extends ScheduleEntry {
		final int kind;
		final String title;
		final String location;
		final int color;
		long rowid;
		String scheduleServerId;
		MeetingBlock block;

		Item(int kind, long time, long duration, String title, String location, int color) {
			this.kind = kind;
			this.time = time;
			this.duration = duration;
			this.title = title;
			this.location = location;
			this.color = color;
		}
	}

	public interface ScrollPositionListener {
		void scrollUpdated();
	}
}
