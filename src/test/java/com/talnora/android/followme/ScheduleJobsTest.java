/*
 * Runs the app's schedule screens end to end under Robolectric. Each test launches app URIs
 * through PanesURILauncher from a dashboard activity, waits for the fragment that opens, and then
 * checks its list rows, its rendered HTML page, its dialogs and toasts, or the databases. setUp
 * resets the stub server and syncs the show data before the activity is built, so every test
 * starts from the same schedule. The helpers wrap the asynchronous steps: open and awaitFragment
 * poll for a new active fragment that has a view, awaitList waits for a filled adapter, and click
 * and submit hand URLs to the WebView's client. Tests that depend on whether a session has started
 * rewrite its date relative to the current clock with moveSchedule.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talnora.android.followme.TestSupport.draw;
import static com.talnora.android.followme.TestSupport.page;
import static com.talnora.android.followme.TestSupport.scheduleOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.agsconclave.R;
import com.talnora.stub.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Schedule list, tracks and types, calendar grid, event detail, my schedule, what's on now. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {
	/**
	 * Shared across tests, both as a list row title and as the text inside the detail page's h3.
	 */
	private static final String KEYNOTE = "Opening Keynote: The Next Decade of Events";
	private Context ctx;
	private ScreenRendererActivity app;
	/**
	 * Installed in setUp and queried later to check which events were written to the device
	 * calendar.
	 */
	private DeviceCalendarStandIn calendar;

	@Before
	public void setUp() {
		// The server is reset first so the sync below pulls a known data set.
		TestSupport.startServerAndReset();
		ctx = RuntimeEnvironment.getApplication();
		StartTest.connectNetwork(ctx);
		calendar = DeviceCalendarStandIn.install(ctx);
		TestSupport.syncShow(ctx);
		// The activity starts on the screen named by the "name" extra, so open() always has an
		// active fragment to launch from.
		app = Robolectric.buildActivity(ScreenRendererActivity.class, new Intent(ctx, ScreenRendererActivity.class).putExtra("name", "dashboard")).setup().get();
		StartTest.awaitScreen(app, "dashboard");
	}

	@After
	public void tearDown() {
		TestSupport.finish();
	}

	@Test
	public void scheduleListShowsTheSessionsOfADay() {
		// the cloud session has no row colour (-1)
		FMDatabase.getDatabase(ctx).execSQL("UPDATE schedules SET rowColor = ? WHERE serverId = ?", new Object[] { -1, "sch-2" });
		Fragment filter = open("events");
		assertTrue(filter instanceof TracksFilterFragment);
		ListView rows = awaitList(filter);
		// texts ends each child's text with a newline, and split drops the trailing empty string,
		// leaving exactly the three browse options in order.
		assertEquals(Arrays.asList("Browse by Day", "Browse by Level", "Browse by Track"), Arrays.asList(StartTest.texts(rows).split("\n")));
		// Row 0, "Browse by Day", leads to the day-by-day EventsListFragment.
		rows.performItemClick(rows.getChildAt(0), 0, 0);

		Fragment list = awaitFragment(EventsListFragment.class);
		assertEquals(Arrays.asList(KEYNOTE, "Cloud Platforms in Practice", "Securing Event Networks", "Data-Driven Exhibitor Engagement"),
				titles(awaitList(list)));
		LinearLayout days = (LinearLayout) list.getView().findViewById(R.id.day_button_container);
		// One label per day button, each followed by a newline, hence the trailing "\n".
		assertEquals("Mon 8\nTue 9\nWed 10\n", StartTest.texts(days));
		// a row recycled from the keynote's coloured row gets the plain row background back
		ListView day = awaitList(list);
		// A null convertView makes the adapter build a fresh row, which carries the keynote's row
		// colour.
		View recycled = day.getAdapter().getView(position(day, KEYNOTE), null, day);
		assertEquals(0xFFE6E6FF, ((ColorDrawable) recycled.getBackground()).getColor());
		// The keynote's row is passed as convertView for the cloud session, whose rowColor is -1.
		// Its background must equal a freshly built row's, so the adapter has to reset the
		// background rather than keep the keynote colour.
		recycled = day.getAdapter().getView(position(day, "Cloud Platforms in Practice"), recycled, day);
		View fresh = day.getAdapter().getView(position(day, "Cloud Platforms in Practice"), null, day);
		assertEquals(((ColorDrawable) fresh.getBackground()).getColor(), ((ColorDrawable) recycled.getBackground()).getColor());
		// the last day: the closing panel, but not the unlisted staff briefing
		days.getChildAt(2).performClick();
		assertEquals(Arrays.asList("Closing Panel: What We Learned"), titles(awaitList(list)));
	}

	@Test
	public void trackAndTypeNarrowTheList() {
		// the track link of an event page
		Fragment cloud = open("events?track=tr-2");
		// The track filter leaves a single session on the first day.
		assertEquals(Arrays.asList("Cloud Platforms in Practice"), titles(awaitList(cloud)));
		LinearLayout days = (LinearLayout) cloud.getView().findViewById(R.id.day_button_container);
		// Only the days that have a session on this track get a button.
		assertEquals("Mon 8\nTue 9\n", StartTest.texts(days));
		days.getChildAt(1).performClick();
		// The second day lists two sessions, in this order.
		assertEquals(Arrays.asList("Hands-on: Building Mobile Guides", "Cloud Platforms in Practice"), titles(awaitList(cloud)));

		// The "entertainment" target lists only the reception.
		Fragment entertainment = open("entertainment");
		assertEquals(Arrays.asList("Welcome Reception"), titles(awaitList(entertainment)));
	}

	@Test
	public void calendarGridLaysOutTheFirstDayByRoom() {
		final Fragment grid = open("eventCalendar?calendarId=roomCalendar");
		// Waits until the grid has been added to the inner scroll view before the labels are read.
		TestSupport.await(() -> ((ViewGroup) grid.getView().findViewById(R.id.innerScrollView)).getChildCount() > 0);
		ViewGroup rooms = (ViewGroup) grid.getView().findViewById(R.id.rowLabelLayout);
		ViewGroup times = (ViewGroup) grid.getView().findViewById(R.id.columnLabelLayout);
		assertEquals("Grand Ballroom\nRoom 201\nRoom 202\n", StartTest.texts(rooms));
		// from an hour before the keynote to the hour after the last session ends (14:30)
		String[] labels = StartTest.texts(times).split("\n");
		assertEquals("8:00 AM", labels[0]);
		assertEquals("3:30 PM", labels[labels.length - 1]);

		// the cell at 9:00 in the ballroom row is the keynote
		View gridView = ((ViewGroup) grid.getView().findViewById(R.id.innerScrollView)).getChildAt(0);
		draw(gridView);
		View nine = viewWithText(times, "9:00 AM");
		View ballroom = viewWithText(rooms, "Grand Ballroom");
		// Tap point: the horizontal centre of the "9:00 AM" column label and the vertical middle
		// of the ballroom row, with the row's top taken from the label's parent.
		tap(gridView, nine.getLeft() + nine.getWidth() / 2, ((View) ballroom.getParent()).getTop() + ballroom.getHeight() / 2);
		assertTrue(page(awaitFragment(EventDetailFragment.class)).contains("<h3>" + KEYNOTE + "</h3>"));
	}

	@Test
	public void eventDetailShowsTheSessionAndBookmarkingPutsItInMySchedule() {
		Fragment detail = open("event?event=sch-1");
		String page = page(detail);
		assertTrue(page.contains("<h3>" + KEYNOTE + "</h3>"));
		assertTrue(page.contains("Grand Ballroom"));
		assertTrue(page.contains("href=\"speaker://sp-1\""));
		assertTrue(page.contains("Keynote Slides"));
		// The map link carries both a map and a booth parameter.
		assertTrue(page.contains("href=\"agsconclave://map?map=pl-level-b&booth=bo-b1\">Map</a>"));
		// another event opened from this one, then back: the buttons act on this event again
		page(open("event?event=sch-2"));
		app.onBackPressed();
		assertFalse(scheduleOf(open("mySchedule")).contains(KEYNOTE));

		// This back press leaves My Schedule and returns to the keynote's detail page.
		app.onBackPressed();
		detail = awaitFragment(EventDetailFragment.class);
		click(detail, "agsconclave://addToSchedule?session=sch-1");
		// Only id 1 is bookmarked and id 2 stays unbookmarked, so the button acted on the keynote
		// and not on the event opened last.
		assertTrue(UserDatabase.isScheduleBookmarked(ctx, 1));
		assertFalse(UserDatabase.isScheduleBookmarked(ctx, 2));
		assertEquals(KEYNOTE, scheduleOf(open("mySchedule")));
	}

	@Test
	public void addingAnEventToTheDeviceCalendarBookmarksItAndWritesTheEvent() {
		Fragment detail = open("event?event=sch-2");
		// dialogText waits for the confirmation dialog, reads it and dismisses it.
		click(detail, "agsconclave://sessionAddCalendar?session=sch-2");
		assertEquals("Cloud Platforms in Practice has been added to your calendar\nOK\n", dialogText());
		assertTrue(UserDatabase.isScheduleBookmarked(ctx, 2));

		Cursor event = calendar.query(CalendarContract.Events.CONTENT_URI, new String[] { "_id", "dtstart", "dtend", "eventLocation" }, "title = ?",
				new String[] { "Cloud Platforms in Practice" }, null);
		assertTrue(event.moveToFirst());
		// Calendar times are in milliseconds, so the end is the start plus 45 * 60000 = 2,700,000
		// ms.
		assertEquals(1804523400000L, event.getLong(1));
		assertEquals(1804523400000L + 45 * 60000, event.getLong(2));
		assertEquals("Room 201", event.getString(3));
		// The bookmark row pairs the server session id with the calendar event's _id.
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ? AND calendarEventId = ?",
				new String[] { "sch-2", event.getString(0) }));
	}

	@Test
	public void personalItemSavedInEditEventAppearsInMySchedule() {
		// Opens My Schedule and starts a new item on the day it shows.
		Fragment edit = newScheduleItem();
		((EditText) edit.getView().findViewById(R.id.name)).setText("Lunch with Aurora");
		((EditText) edit.getView().findViewById(R.id.location)).setText("Food court");
		// "Done" is found by its visible text anywhere in the window.
		viewWithText(app.getWindow().getDecorView(), "Done").performClick();

		Cursor item = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, date, duration, location FROM userScheduleItems WHERE name = ?", new String[] { "Lunch with Aurora" });
		assertTrue(item.moveToFirst());
		// noon to one on the first show day (8 March 2027, America/Chicago)
		assertEquals(1804528800L, item.getLong(1));
		assertEquals(60.0, item.getDouble(2), 0.001);
		assertEquals("Food court", item.getString(3));
		// The rowid is read before the cursor is closed, because it is needed to reopen the item.
		long rowid = item.getLong(0);
		item.close();
		// Saving returns to My Schedule, which now lists the item.
		assertEquals("Lunch with Aurora", scheduleOf(awaitFragment(MyScheduleFragment.class)));

		// The scheduleItem target with the rowid reopens the editor, filled with the saved name.
		Fragment reopened = open("scheduleItem?scheduleItem=" + rowid);
		TestSupport.await(() -> "Lunch with Aurora".equals(((EditText) reopened.getView().findViewById(R.id.name)).getText().toString()));
	}

	@Test
	public void deletingAFriendsItemLeavesTheOwnItemWithTheSameId() {
		// an own item and a friend's item that happen to share row number 7
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userScheduleItems (rowid, name, date, duration, isDeleted) VALUES (7, ?, ?, 60, 0)",
				new Object[] { "My booth duty", 1804528800L });
		// The friend's item is in a separate table with the same row number and carries a
		// friendId.
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO friendScheduleItems (rowId, name, date, duration, friendId) VALUES (7, ?, ?, 30, ?)",
				new Object[] { "Nadia's lunch", 1804532400L, "att-6001" });
		// the friend's item as her schedule opens it
		Bundle args = new Bundle();
		// With a friendserverid among the arguments, the editor works on the friend's item.
		args.putLong("id", 7);
		args.putString("friendserverid", "att-6001");
		EditEventFragment friends = new EditEventFragment();
		friends.setArguments(args);
		app.addFragment(friends);
		awaitFragment(EditEventFragment.class).getView().findViewById(R.id.delete_btn).performClick();
		// Waits on a condition that holds at once before the latest dialog is looked up.
		TestSupport.await(() -> true);
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The confirm button is pressed only if a dialog is showing, so the test passes whether or
		// not deletion asks first.
		if (confirm != null && confirm.isShowing()) {
			((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		TestSupport.awaitBackgroundTasks();
		// A count of 1 shows the own item with rowid 7 is still there and not flagged deleted.
		assertEquals(1, TestSupport.count("SELECT rowid FROM userScheduleItems WHERE rowid = 7 AND isDeleted = 0"));
	}

	@Test
	public void untitledOrShortItemsAreRefusedAndTimeConflictsWarned() {
		// Bookmarks sch-4 first, so My Schedule holds a session the new item can overlap.
		click(open("event?event=sch-4"), "agsconclave://addToSchedule?session=sch-4");
		Fragment edit = newScheduleItem();
		EditText length = (EditText) edit.getView().findViewById(R.id.eventLength);
		View done = viewWithText(app.getWindow().getDecorView(), "Done");

		// The first Done, with the name still empty, is refused.
		done.performClick();
		assertEquals("Your event must have a title", ShadowToast.getTextOfLatestToast());
		((EditText) edit.getView().findViewById(R.id.name)).setText("Booth duty");
		// 10 minutes is below the 15-minute minimum.
		length.setText("10");
		done.performClick();
		assertEquals("Events must be at least 15 minutes long", ShadowToast.getTextOfLatestToast());
		// Personal items have no scheduleServerId, so this shows that neither refused attempt was
		// stored.
		assertFalse(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userScheduleItems WHERE scheduleServerId IS NULL", null));

		// 12:00 to 14:00 overlaps the 13:30 session: the app warns and keeps the item
		length.setText("120");
		done.performClick();
		// Waits until the latest toast is the overlap warning before its full text is compared.
		TestSupport.await(() -> ShadowToast.getTextOfLatestToast().startsWith("This overlaps"));
		assertEquals("This overlaps with items on your schedule: Data-Driven Exhibitor Engagement", ShadowToast.getTextOfLatestToast());
		// The two-hour item is stored despite the warning.
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userScheduleItems WHERE name = ? AND duration = 120", new String[] { "Booth duty" }));
	}

	@Test
	public void whatsOnNowListsTheSessionsRunningAtTheTime() {
		// before the show nothing runs: the app explains the screen instead
		PanesURILauncher.launchUri(app, uri("whatsNow"), app.getActiveFragment());
		Dialog explanation = ShadowDialog.getLatestDialog();
		assertTrue(StartTest.texts(explanation.getWindow().getDecorView()).contains("When viewed during the show"));
		explanation.dismiss();

		// The current time is in seconds, matching schedules.date.
		long now = System.currentTimeMillis() / 1000;
		// Keynote started 10 minutes ago and sch-3 starts in 30, so they fill Happening Now and Up
		// Next. sch-2, 90 minutes ahead, and sch-4, two hours back, are absent from the expected
		// text.
		moveSchedule("sch-1", now - 10 * 60);
		moveSchedule("sch-3", now + 30 * 60);
		moveSchedule("sch-2", now + 90 * 60);
		moveSchedule("sch-4", now - 2 * 60 * 60);
		View screen = open("whatsNow").getView();
		TestSupport.await(() -> StartTest.texts(screen).contains("Happening Now"));
		String shown = StartTest.texts(screen);
		// (?s) lets .* span newlines. Each session line is followed by a line that ends with its
		// room.
		assertTrue(shown, shown.matches("(?s).*Happening Now\n" + KEYNOTE + "\n.*, Grand Ballroom\nUp Next\nSecuring Event Networks\n.*, Room 202\n"));
	}

	@Test
	public void ratingAStartedSessionIsStoredAndUploaded() {
		Fragment detail = open("event?event=sch-4");
		click(detail, "agsconclave://rateSession?session=sch-4");
		// Before the session starts, rating is refused with an explanatory dialog.
		assertTrue(dialogText().contains("You can rate this session once it has started."));

		// The date is moved an hour back, so the session has started.
		moveSchedule("sch-4", System.currentTimeMillis() / 1000 - 3600);
		click(detail, "agsconclave://rateSession?session=sch-4");
		Fragment rating = awaitFragment(EventRatingFragment.class);
		String form = page(rating);
		assertTrue(form.contains("Data-Driven Exhibitor Engagement"));
		assertTrue(form.contains("name=\"rating\" value=\"5\""));
		assertTrue(form.contains("action=\"agsconclave://submitRating\""));
		// The form's result goes to the page's client as a URL with rating and comments query
		// parameters.
		submit(rating, "agsconclave://submitRating?rating=4&comments=Useful");
		assertTrue(dialogText().contains("Your rating has been saved"));

		Cursor saved = UserDatabase.getDatabase(ctx).rawQuery("SELECT rating, comments FROM userScheduleRatings WHERE scheduleId = ?", new String[] { "sch-4" });
		assertTrue(saved.moveToFirst());
		assertEquals(4, saved.getInt(0));
		assertEquals("Useful", saved.getString(1));
		saved.close();
		// the saved rating goes up with the user information, which it marks uploaded
		TestSupport.await(() -> Store.first("userScheduleRatings", "scheduleId", "sch-4") != null
				&& UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userScheduleRatings WHERE scheduleId = ? AND uploaded = 1", new String[] { "sch-4" }));
		assertEquals(4, Store.first("userScheduleRatings", "scheduleId", "sch-4").optInt("rating"));
	}

	@Test
	public void checkInOpensTheSessionPageOnceTheSessionRuns() {
		Fragment detail = open("event?event=sch-5");
		assertTrue(page(detail).contains("href=\"agsconclave://sessionCheckin?session=sch-5\""));
		click(detail, "agsconclave://sessionCheckin?session=sch-5");
		// Before the start, check-in only shows a dialog.
		assertTrue(dialogText().contains("Session verification is available once a session has started"));

		// 600 seconds, so the session started ten minutes ago.
		moveSchedule("sch-5", System.currentTimeMillis() / 1000 - 600);
		click(detail, "agsconclave://sessionCheckin?session=sch-5");
		Fragment checkin = awaitFragment(HTMLViewFragment.class);
		WebView web = (WebView) checkin.getView().findViewById(R.id.webview);
		// The check-in URL contains the FMID from the "Prefs" preferences.
		String fmid = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("FMID", "");
		assertEquals("http://localhost:18080/agsconclave/attendees/" + fmid + "/schedules/sch-5/checkin", shadowOf(web).getLastLoadedUrl());

		// the page answers with the app's check-in result link
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "agsconclave://checkinSuccess");
		assertEquals("Session Check-In Successful!", ShadowToast.getTextOfLatestToast());
		// After the success toast the detail screen is active again.
		awaitFragment(EventDetailFragment.class);
	}

	private static Uri uri(String target) {
		// Prefixes the app's scheme to the target.
		return Uri.parse("agsconclave://" + target);
	}

	/** Sends the app URI to PanesURILauncher from the active screen; returns the screen it opens. */
	private Fragment open(String target) {
		// The current screen is captured so the wait can tell that a different fragment has
		// replaced it. The wait also requires a view, because callers read the view at once.
		final Fragment before = app.getActiveFragment();
		PanesURILauncher.launchUri(app, uri(target), before);
		TestSupport.await(() -> app.getActiveFragment() != before && app.getActiveFragment() != null && app.getActiveFragment().getView() != null);
		return app.getActiveFragment();
	}

	/** My schedule's add button: a new item on the day shown. */
	private Fragment newScheduleItem() {
		MyScheduleFragment mine = (MyScheduleFragment) open("mySchedule");
		// scheduleOf is called on My Schedule before createNewEvent.
		scheduleOf(mine);
		mine.createNewEvent();
		final Fragment edit = awaitFragment(EditEventFragment.class);
		// Waits until the length field is filled, which shows that the editor has set its
		// defaults.
		TestSupport.await(() -> ((EditText) edit.getView().findViewById(R.id.eventLength)).length() > 0);
		return edit;
	}

	private <T extends Fragment> T awaitFragment(final Class<T> type) {
		// Polls until the active fragment has this type and a view, then casts it.
		TestSupport.await(() -> type.isInstance(app.getActiveFragment()) && app.getActiveFragment().getView() != null);
		return type.cast(app.getActiveFragment());
	}

	private static ListView awaitList(Fragment f) {
		final ListView lv = (ListView) f.getView().findViewById(android.R.id.list);
		// Waits for a non-empty adapter, so the lists read afterwards have rows.
		TestSupport.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		return lv;
	}

	/** The position of the session's row in an event list. */
	private static int position(ListView lv, String title) {
		// Linear search that skips items that are not Maps. Returns -1 when no row has the title.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (lv.getAdapter().getItem(i) instanceof Map && title.equals(((Map<?, ?>) lv.getAdapter().getItem(i)).get("title"))) {
				return i;
			}
		}
		return -1;
	}

	/** The session titles of an event list, in order. */
	private static List<String> titles(ListView lv) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = lv.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Items that are not Maps are skipped, so only session rows add a title.
			if (adapter.getItem(i) instanceof Map) {
				titles.add((String) ((Map<?, ?>) adapter.getItem(i)).get("title"));
			}
		}
		return titles;
	}

	/** Follows a link of the screen's page as a tap on it would. */
	private static void click(Fragment f, String href) {
		WebView web = (WebView) f.getView().findViewById(R.id.webview);
		// The exact href must appear in the page, with the href as the failure message, so a test
		// cannot follow a link the page does not offer.
		assertTrue(href, page(f).contains("href=\"" + href + "\""));
		submit(f, href);
	}

	/** Hands the page's request (a link or a submitted form) to the screen. */
	private static void submit(Fragment f, String url) {
		WebView web = (WebView) f.getView().findViewById(R.id.webview);
		// Calls shouldOverrideUrlLoading, as the WebView would for a navigation.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		TestSupport.await(() -> true);
	}

	private static String dialogText() {
		// The dialog is dismissed after reading, so a later dialogText call waits for a new
		// showing dialog and does not reuse this one.
		TestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		String text = StartTest.texts(dialog.getWindow().getDecorView());
		dialog.dismiss();
		return text;
	}

	private void moveSchedule(String serverId, long date) {
		// The date is in seconds, like the values the tests compute from
		// System.currentTimeMillis() / 1000.
		FMDatabase.getDatabase(ctx).execSQL("UPDATE schedules SET date = ? WHERE serverId = ?", new Object[] { date, serverId });
	}

	private static View viewWithText(View root, String text) {
		// Depth-first search in which only shown TextViews match. Returns null when no such view
		// has the text.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void tap(View v, float x, float y) {
		// DOWN and UP share a down time and position, 50 ms apart, which makes a tap with no
		// movement.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
