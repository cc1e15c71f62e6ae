package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talnora.android.followme.TestSupport.awaitDialog;
import static com.talnora.android.followme.TestSupport.count;
import static com.talnora.android.followme.TestSupport.draw;
import static com.talnora.android.followme.TestSupport.page;
import static com.talnora.android.followme.TestSupport.post;
import static com.talnora.android.followme.TestSupport.scheduleOf;
import static com.talnora.android.followme.TestSupport.webView;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.Sync.ClientSyncManager;
import com.talnora.android.followme.agsconclave.R;
import com.talnora.stub.server.Store;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Exhibitor staff meetings (request from the exhibitor's staff list and free slots;
 * answering, proposing changes and commenting from the meeting screen a message opens) and
 * attendee meetings of the client sync, against the show server stand-in. The other side of a meeting is another device talking to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingsJobsTest {
	private Context ctx;
	/**
	 * The activity whose active pane and side menu pane the helpers poll.
	 */
	private ScreenRendererActivity app;
	/**
	 * Set only by openNadiasRequest; the queries that use it assume that helper has run.
	 */
	private String meetingId;

	@Before
	public void setUp() {
		TestSupport.startServerAndReset();
		ctx = RuntimeEnvironment.getApplication();
		StartTest.connectNetwork(ctx);
		Robolectric.buildActivity(LaunchScreen.class).setup();
		// The launch screen starts the renderer activity; its started Intent is reused so the
		// renderer gets the same extras.
		app = Robolectric.buildActivity(ScreenRendererActivity.class, StartTest.awaitStartedActivity()).setup().get();
		StartTest.awaitScreen(app, "dashboard");
	}

	@After
	public void tearDown() {
		TestSupport.finish();
	}

	@Test
	public void requestForAFreeSlotIsStoredAndSynced() throws Exception {
		MeetingRequestDetailFragment request = openRequestForFirstSlot();
		((EditText) request.getView().findViewById(R.id.etTopic)).setText("Dashboards for our expo");
		((EditText) request.getView().findViewById(R.id.etLocation)).setText("Booth 101");
		request.getView().findViewById(R.id.btnSchedule).performClick();

		TestSupport.await(() -> !Store.find("staffMeetings", "topic", "Dashboards for our expo").isEmpty());
		JSONObject meeting = Store.first("staffMeetings", "topic", "Dashboards for our expo");
		assertEquals("ex-101", meeting.getString("exhibitor_id"));
		// 1804536000 is the stored start for the first free slot and duration is in minutes; the
		// later tests measure their times from this start.
		assertEquals(1804536000L, meeting.getLong("start"));
		assertEquals(30, meeting.getLong("duration"));
		// Index 1 of the attendees must be att-5003, the staff member picked as the second row of
		// the staff list.
		assertEquals("att-5003", meeting.getJSONArray("attendees").getJSONObject(1).getString("id"));
		// the request row is replaced by the meeting the server made of it
		String id = meeting.getString("id");
		// Waits until the row is keyed by the server's meeting id and pending, with the staff
		// member's name.
		TestSupport.await(() -> count("SELECT rowid FROM meetings WHERE serverId = ? AND status = 'pending' AND name = 'Priya Shah'", id) == 1);
		// A single row in all proves the request row was replaced, not kept beside the meeting.
		assertEquals(1, count("SELECT rowid FROM meetings"));
	}

	@Test
	public void requestOutsideTheFreeSlotIsRefused() throws Exception {
		MeetingRequestDetailFragment request = openRequestForFirstSlot();
		((EditText) request.getView().findViewById(R.id.etTopic)).setText("Early chat");
		((EditText) request.getView().findViewById(R.id.etLocation)).setText("Booth 101");
		// the slot starts at 14:00
		request.getView().findViewById(R.id.start_time_btn).performClick();
		// 13:30 lies before the slot's 14:00 start, so with the 30-minute duration the request
		// spans 13:30 to 14:00.
		pickTime(13, 30);
		assertEquals("Mon, Mar 8, 2027 1:30 PM", ((TextView) request.getView().findViewById(R.id.start_time_btn)).getText().toString());
		request.getView().findViewById(R.id.btnSchedule).performClick();
		// The toast is checked right after the click, before any await, so the refusal happens on
		// the click itself.
		assertEquals("No staff is available from Mon, Mar 8, 2027 1:30 PM to Mon, Mar 8, 2027 2:00 PM", ShadowToast.getTextOfLatestToast());
		// Lets pending work run once, so the checks below see anything a request would have
		// stored.
		TestSupport.await(() -> true);
		assertEquals(0, count("SELECT rowid FROM meetings"));
		assertNull(Store.first("staffMeetings", "topic", "Early chat"));
	}

	@Test
	public void acceptingARequestShowsItInMySchedule() throws Exception {
		Fragment response = openNadiasRequest();
		String page = page(response);
		// The page must name the meeting and its requester and offer the accept link before it is
		// tapped.
		assertTrue(page, page.contains("Booth tour") && page.contains("Nadia Brooks") && page.contains("meetingresponse://accept"));
		// Checked empty first, so the later match proves the acceptance added the item.
		assertTrue(scheduleOf(open("mySchedule")).isEmpty());

		tap(response, "meetingresponse://accept");
		TestSupport.await(() -> count("SELECT rowid FROM userScheduleItems WHERE serverId = ? AND name = ?", meetingId, "Booth tour") == 1);
		assertEquals("Booth tour", scheduleOf(open("mySchedule")));
		// The other device must see the acceptance, and its user gets the matching message.
		assertEquals("accepted", nadiasMeeting().getString("status"));
		assertEquals("Meeting accepted", lastMessageTo("att-6001").getString("subject"));

		// 14:30-15:00 moved a quarter of an hour: the new time overlaps only its own old slot
		Fragment accepted = menu(MeetingResponseDetailFragment.class);
		page(accepted);
		tap(accepted, "meetingresponse://change");
		final MeetingProposeChangesFragment change = menu(MeetingProposeChangesFragment.class);
		// Non-empty text on the start button means the meeting's time has loaded into the screen.
		TestSupport.await(() -> ((TextView) change.getView().findViewById(R.id.start_time_btn)).length() > 0);
		change.getView().findViewById(R.id.start_time_btn).performClick();
		pickTime(14, 45);
		change.getView().findViewById(R.id.btnPropose).performClick();
		// 1804538700 is 1804536000 plus 2700 s, so 14:00 plus 45 minutes, the 14:45 picked above.
		TestSupport.await(() -> nadiasMeeting().optLong("date") == 1804538700L);
		assertEquals("Meeting change proposed", lastMessageTo("att-6001").getString("subject"));
	}

	@Test
	public void proposedChangeAndCommentReachTheOtherSide() throws Exception {
		Fragment response = openNadiasRequest();
		page(response);
		tap(response, "meetingresponse://change");
		final MeetingProposeChangesFragment change = menu(MeetingProposeChangesFragment.class);
		TestSupport.await(() -> ((TextView) change.getView().findViewById(R.id.start_time_btn)).length() > 0);
		change.getView().findViewById(R.id.start_time_btn).performClick();
		pickTime(15, 0);
		((EditText) change.getView().findViewById(R.id.etLocation)).setText("Demo pod");
		change.getView().findViewById(R.id.btnPropose).performClick();
		TestSupport.await(() -> nadiasMeeting().optLong("date") == 1804539600L);
		JSONObject meeting = nadiasMeeting();
		assertEquals("Demo pod", meeting.getString("location"));
		// After a proposed change the meeting is pending again.
		assertEquals("pending", meeting.getString("status"));
		assertEquals("Meeting change proposed", lastMessageTo("att-6001").getString("subject"));

		final Fragment again = menu(MeetingResponseDetailFragment.class);
		page(again);
		tap(again, "meetingresponse://addComment");
		final MeetingNewCommentFragment comment = menu(MeetingNewCommentFragment.class);
		// The subject line filling in shows the comment screen has loaded the meeting.
		TestSupport.await(() -> ((TextView) comment.getView().findViewById(R.id.tvSubject)).getText().toString().equals("Subject: Booth tour"));
		assertEquals("To: Nadia Brooks", ((TextView) comment.getView().findViewById(R.id.tvTo)).getText().toString());
		((EditText) comment.getView().findViewById(R.id.etBody)).setText("The demo pod has the big screen.");
		// the send button of the navigation bar
		((ViewGroup) comment.getView().findViewById(R.id.message_center_navbar).findViewById(R.id.menu)).getChildAt(0).performClick();
		TestSupport.await(() -> nadiasMeeting().optJSONArray("comments").length() == 1);
		JSONObject sent = nadiasMeeting().getJSONArray("comments").getJSONObject(0);
		assertEquals("att-5003", sent.getString("attendeeId"));
		assertEquals("The demo pod has the big screen.", sent.getString("text"));

		// and in the meeting's comments on this device
		TestSupport.await(() -> count("SELECT rowid FROM meetingComments WHERE attendeeId = 'att-5003' AND synced = 1") == 1);
		tap(menu(MeetingResponseDetailFragment.class), "meetingresponse://comments");
		// Tapping the comments link starts a separate MeetingComments activity, built here from
		// its started Intent.
		MeetingComments list = Robolectric.buildActivity(MeetingComments.class, StartTest.awaitStartedActivity()).setup().get();
		View row = list.getListView().getAdapter().getView(0, null, list.getListView());
		// The comment's row shows the name of the linked staff member, this device's user.
		assertEquals("Priya Shah", ((TextView) row.findViewById(R.id.tvNameComment)).getText().toString());
		assertEquals("The demo pod has the big screen.", ((TextView) row.findViewById(R.id.tvTextComment)).getText().toString());
	}

	@Test
	public void attendeeMeetingFromTheClientSyncIsShownAndAcceptingReachesTheServer() throws Exception {
		SyncEngine.sendUserInformation(ctx);
		String me = SyncEngine.getFmid(ctx);
		// Nadia Brooks's device has made a meeting with this user
		JSONObject meeting = new JSONObject().put("meeting_id", "4900").put("client_id", "nadia-1").put("conversation_id", "conv-4900")
				.put("subject", "Poster walk").put("location", "Hall A").put("start", 1804536000L).put("duration", 30)
				.put("last_updated", System.currentTimeMillis() / 1000).put("participants", new JSONArray()
						.put(new JSONObject().put("id", "att-6001").put("type", "attendee").put("status", "accepted").put("initiator", true))
						.put(new JSONObject().put("id", me).put("type", "attendee").put("status", "pending").put("initiator", false)));
		Store.list("meetings").add(meeting);
		ClientSyncManager.sync(ctx);
		// The meeting_id 4900 becomes the local serverId.
		TestSupport.await(() -> count("SELECT rowid FROM userMeetingObjects WHERE serverId = '4900'") == 1);

		open("arMeeting?meetingId=4900");
		Fragment detail = menu(ArbitraryMeetingDetailFragment.class);
		String page = page(detail);
		assertTrue(page, page.contains("Poster walk") && page.contains("Hall A"));
		tap(detail, "armeeting://accept");
		TestSupport.await(() -> meeting.optJSONArray("participants").optJSONObject(1).optString("status").equals("accepted"));
	}

	@Test
	@Config(shadows = TestSupport.PageWebView.class)
	public void newAttendeeMeetingOffersTheCommonFreeTimesOfBoth() throws Exception {
		SyncEngine.sendUserInformation(ctx);
		open("arMeetingEdit?attendeeId=att-6001");
		Fragment edit = menu(ArbitraryMeetingEditFragment.class);
		List<String> scripts = ((TestSupport.PageWebView) Shadow.extract(webView(edit))).scripts;
		String choose = "Template.addSelectionItem(\"date-selector\",\"date-selector-choose\"";
		// The choose-another-time item comes last, so once it appears every date item has been
		// added.
		TestSupport.await(() -> scripts.stream().anyMatch(js -> js.startsWith(choose)));
		// Joins all date-selector scripts in the order they ran into one string.
		String items = scripts.stream().filter(js -> js.startsWith("Template.addSelectionItem(\"date-selector\"")).reduce("", String::concat);
		// the first free half hour of both (Nadia is at the opening keynote until 10:00 show time) first, choosing another time last
		assertTrue(items, items.startsWith("Template.addSelectionItem(\"date-selector\",\"date-selector_1804521600000\",\"Mon, Mar 8, 2027 10:00 AM\""));
		// The JSON quoting escapes the slashes of the datePicker link as \/.
		assertTrue(items, items.endsWith("\"meetingedit:\\/\\/datePicker\",false,true);"));
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * This device is linked to Priya Shah (att-5003) of Aurora Analytics; Nadia Brooks, on her
	 * device, asks her for a meeting at 14:30 on the first show day. The message it brings opens
	 * the meeting.
	 */
	private Fragment openNadiasRequest() throws Exception {
		post("/agsconclave/staff/linkAccount?install_id=" + Installation.id(ctx), "email=priya%40aurora-analytics.example&password=booth-101");
		JSONObject request = new JSONObject().put("rowid", 1).put("topic", "Booth tour").put("location", "Booth 101").put("date", "2703082030")
				.put("duration", 30).put("exhibitorServerId", "ex-101").put("attendeeId", "att-5003").put("synced", 0);
		otherSide(new JSONObject().put("meetings", new JSONArray().put(request)));
		meetingId = Store.first("staffMeetings", "topic", "Booth tour").getString("id");
		SyncEngine.sendUserInformation(ctx);
		// Linking must have taken, or the request would not reach this user.
		assertEquals("att-5003", SyncEngine.getLinkedStaffId(ctx));
		SyncEngine.updateFriends(ctx);
		// updateFriends brings the message that refers to the meeting; its serverId is the link
		// target opened below.
		TestSupport.await(() -> count("SELECT rowid FROM userMessages WHERE meetingId = ?", meetingId) == 1);
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM userMessages WHERE meetingId = ?", new String[] { meetingId });
		c.moveToFirst();
		String message = c.getString(0);
		c.close();
		open("message?message=" + message);
		// The message link shows the response screen in the side menu pane.
		return menu(MeetingResponseDetailFragment.class);
	}

	/** The last message the stand-in keeps for the user. */
	private static JSONObject lastMessageTo(String fmid) {
		List<JSONObject> messages = Store.find("messages", "to", fmid);
		return messages.get(messages.size() - 1);
	}

	/** The meeting as Nadia's device gets it. */
	private static JSONObject nadiasMeeting() {
		try {
			// Reading with null data only fetches the other device's answer; meeting 0 is the
			// first it gets.
			return otherSide(null).getJSONArray("meetings").getJSONObject(0);
		} catch (Exception e) {
			// Turns checked failures into an AssertionError, so await lambdas can call this
			// without a throws clause.
			throw new AssertionError(e);
		}
	}

	/** Nadia Brooks's device sends its user information (with the data given) and gets the answer. */
	private static JSONObject otherSide(JSONObject data) throws Exception {
		// Fixed ids of the other device; its fmid att-6001 is the one messages are checked
		// against.
		JSONObject body = new JSONObject().put("install_id", "seed-install-6001").put("fmid", "att-6001").put("secure_id", "5eed6001");
		// With data the call also uploads it; without, it only reads.
		if (data != null) body.put("data", data);
		return new JSONObject(post("/agsconclave/android/userInfo", body.toString()));
	}

	/** From the exhibitor's page: Request Meeting, the staff list, Priya Shah's first free slot. */
	private MeetingRequestDetailFragment openRequestForFirstSlot() {
		// Committed before the request because the Information Shared dialog shows these profile
		// details.
		ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE).edit().putString("first_name", "Alex")
				.putString("last_name", "Reyes").putString("email", "alex@example.com").commit();
		open("exhibitor?exhibitor=ex-101");
		TestSupport.await(() -> app.getActiveFragment() instanceof ExhibitorDetailFragment);
		Fragment exhibitor = app.getActiveFragment();
		String page = page(exhibitor);
		assertTrue(page, page.contains("agsconclave://requestMeeting"));
		tap(exhibitor, "agsconclave://requestMeeting");
		// the profile details the exhibitor will see
		assertTrue(awaitDialog("Information Shared").contains("alex@example.com"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		TestSupport.await(() -> app.getActiveFragment() instanceof MeetingEmployeeListFragment
				&& ((ListView) app.getActiveFragment().getView().findViewById(android.R.id.list)).getAdapter() != null);
		ListView staff = (ListView) app.getActiveFragment().getView().findViewById(android.R.id.list);
		// Two staff rows; row 1 is the one asserted and picked below.
		assertEquals(2, staff.getAdapter().getCount());
		assertEquals("Priya Shah", staff.getAdapter().getItem(1));
		staff.performItemClick(staff.getAdapter().getView(1, null, staff), 1, 1);

		final ScheduleView slots = (ScheduleView) active(MeetingScheduleFragment.class).getView().findViewById(R.id.schscheduleview);
		TestSupport.await(() -> slots.getCurrentDate() != null && slots.getWidth() > 0);
		// Drawing sets the view's content description, which the next line checks.
		draw(slots);
		assertEquals("Available", slots.getContentDescription().toString());
		// 14:00-16:00 show time on the first day
		float hour = slots.getHeight() / 24f;
		tapAt(slots, slots.getWidth() - 10, 14.25f * hour);
		final MeetingRequestDetailFragment request = active(MeetingRequestDetailFragment.class);
		// The employee name filling in shows the request screen has loaded the chosen slot.
		TestSupport.await(() -> ((TextView) request.getView().findViewById(R.id.etEmployeeName)).getText().length() > 0);
		return request;
	}

	/** Waits until the active pane is a screen of the type, with its views. */
	private <T extends Fragment> T active(final Class<T> type) {
		// Also waits for the view, so callers can use findViewById on it at once.
		TestSupport.await(() -> type.isInstance(app.getActiveFragment()) && app.getActiveFragment().getView() != null);
		return type.cast(app.getActiveFragment());
	}

	/** Waits until the side menu shows a screen of the type, with its views. */
	private <T extends Fragment> T menu(final Class<T> type) {
		TestSupport.await(() -> type.isInstance(app.getMenuFragment()) && app.getMenuFragment().getView() != null);
		return type.cast(app.getMenuFragment());
	}

	private Fragment open(String target) {
		final Fragment before = app.getActiveFragment();
		PanesURILauncher.launchUri(app, Uri.parse(SyncEngine.urlscheme(ctx) + "://" + target), before);
		// Lets pending work run once before the active pane is read.
		TestSupport.await(() -> true);
		return app.getActiveFragment();
	}

	/** Sets the time on the time picker dialog shown and confirms it. */
	private static void pickTime(int hour, int minute) {
		TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog && ShadowDialog.getLatestDialog().isShowing());
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		// The positive button fires the listener the screen set on the dialog.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** A tap on a link of the screen's page. */
	private static void tap(Fragment f, String url) {
		// Calls the page's WebViewClient as if the page had followed the link, without loading any
		// page.
		shadowOf(webView(f)).getWebViewClient().shouldOverrideUrlLoading(webView(f), url);
		TestSupport.await(() -> true);
	}

	private static void tapAt(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A down and an up at one point 50 ms apart, which the view's touch handling sees as a
		// tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
