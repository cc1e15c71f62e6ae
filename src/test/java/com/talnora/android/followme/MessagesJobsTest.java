/*
 * Drives the app's message center, global activity feed, conversations and client sync end to end
 * under Robolectric against a locally started show server, checking results both in the app's
 * SQLite tables (through count) and in the server's Store. setUp resets the server, runs the
 * launch screen and keeps the intent it starts; startApp then builds the dashboard activity from
 * that intent, so each test begins where a real launch would. Page content is read from the
 * scripts list that the PageWebView shadow exposes: call, item and comment parse the arguments of
 * recorded JavaScript calls as JSON. tap hands a URL to the page's WebViewClient the way a link
 * tap would, and the other device's actions are made as plain HTTP requests to the server.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talnora.android.followme.TestSupport.awaitDialog;
import static com.talnora.android.followme.TestSupport.count;
import static com.talnora.android.followme.TestSupport.get;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talnora.android.followme.agsconclave.R;
import com.talnora.stub.server.ShowServer;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The message center (alerts, messages, friends, activity feed), the global activity feed
 * and its conversations, and the client sync, against the show server stand-in. Pages are driven
 * as the WebView would: the page's onload calls, its link taps, and the scripts the app runs in it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.PageWebView.class)
public class MessagesJobsTest {
	/**
	 * Nadia's attendee id as it appears in friends.serverId, as the first argument of
	 * MessageCenter.setFriend and in the server's friendships rows.
	 */
	private static final String NADIA = "att-6001";
	/**
	 * Install id sent as install_id whenever the test acts as Nadia's device: asking for a friend
	 * code, accepting one, or sending a message.
	 */
	private static final String NADIA_DEVICE = "seed-install-6001";

	private Context ctx;
	/**
	 * Intent the launch screen started after its sync; startApp reuses it so the dashboard opens
	 * with the same extras the app would give it.
	 */
	private Intent started;
	/**
	 * Reassigned after controller.recreate(), since recreation yields a new activity instance and
	 * the old one must not be used.
	 */
	private ScreenRendererActivity app;
	/**
	 * Kept so a test can recreate the activity after startApp.
	 */
	private ActivityController<ScreenRendererActivity> controller;

	@Before
	public void setUp() {
		// The server is reset before the launch screen exists, so the launch screen's sync runs
		// against the server's fresh state.
		TestSupport.startServerAndReset();
		ctx = RuntimeEnvironment.getApplication();
		// The network must look connected before the launch screen is built, since its startup
		// runs during setup() on the next line.
		StartTest.connectNetwork(ctx);
		Robolectric.buildActivity(LaunchScreen.class).setup();
		// Every test depends on this intent; startApp cannot build the dashboard without it.
		started = StartTest.awaitStartedActivity();
	}

	@After
	public void tearDown() {
		// Runs after every test, passing or failing.
		TestSupport.finish();
	}

	/** The screen the launch screen started after its sync: the dashboard with the message center. */
	private void startApp() {
		controller = Robolectric.buildActivity(ScreenRendererActivity.class, started);
		app = controller.setup().get();
		// Tests reach the message center only after the dashboard screen is up.
		StartTest.awaitScreen(app, "dashboard");
	}

	@Test
	public void alertIsListedAndMarkedReadWhenOpened() throws Exception {
		// the geofence of ga-1 fired on an earlier visit
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO triggeredGeofencedAlerts (date, serverId, read) VALUES (?, ?, 0)", new Object[] { 1736960000L, "ga-1" });
		// The app starts only after the geofence row exists, so the message center can list ga-1
		// when it loads.
		startApp();
		WebView center = messageCenter();
		// Alerts arrive asynchronously; this waits for the first setAlert call for ca-1 before
		// reading it.
		TestSupport.await(() -> call(center, "MessageCenter.setAlert(", "ca-1") != null);
		// In a setAlert call, index 1 holds the title, 3 the read flag and 4 the URL that opens
		// the alert, as the later tap uses.
		JSONArray alert = call(center, "MessageCenter.setAlert(", "ca-1");
		assertEquals("Registration is open", alert.getString(1));
		assertFalse(alert.getBoolean(3));
		assertNotNull(call(center, "MessageCenter.setAlert(", "ca-2"));
		assertEquals("Welcome to the Pavilion", call(center, "MessageCenter.setAlert(", "ga-1").getString(1));
		// targeted (not for this device), not for Android, not sent yet
		for (String hidden : new String[] { "ca-3", "ca-4", "ca-5" }) {
			assertNull(hidden, call(center, "MessageCenter.setAlert(", hidden));
		}
		// last() takes the newest setAlertsCount call whatever its argument, and its argument
		// array prints as "[3]", matching the three listed alerts ca-1, ca-2 and ga-1.
		assertEquals("[3]", last(center, "MessageCenter.setAlertsCount(").toString());

		// Tapping the alert's own URL opens AlertDetailFragment in the side menu.
		tap(center, alert.getString(4));
		String detail = awaitMenuPage(AlertDetailFragment.class);
		assertTrue(detail.contains("Registration is open"));
		assertTrue(detail.contains("Badge pickup opens in the Hall A lobby"));
		assertTrue(detail.contains("<p>Sent at Wednesday Jan 15 <br> at 9:00 AM</p>"));
		assertEquals(1, count("SELECT rowid FROM userReadAlerts WHERE alertServerId = ? AND read = 1", "ca-1"));
		// call() returns the newest setAlert for ca-1, so this holds only once a later call
		// reports it read; the unread count then falls from 3 to 2.
		TestSupport.await(() -> call(center, "MessageCenter.setAlert(", "ca-1").optBoolean(3));
		assertEquals("[2]", last(center, "MessageCenter.setAlertsCount(").toString());

		// the activity recreated (say, for a new system language): the alert is still open over the
		// message center, and going to the root menu closes it
		app = controller.recreate().get();
		// After recreate the side menu still holds the detail fragment rather than the message
		// center.
		assertTrue(app.getMenuFragment() instanceof AlertDetailFragment);
		app.openRootMenu();
		// Idling the main looper lets the fragment transaction posted by openRootMenu complete
		// before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.getMenuFragment() instanceof MessageCenterFragment);
	}

	@Test
	public void friendCodeIsAcceptedAndAWrongOneRefused() throws Exception {
		startApp();
		fillProfile();
		String code = friendCodeOf(NADIA_DEVICE);
		// The code is entered with a dash after its third character, e.g. "123456" becomes
		// "123-456", so the dashed form is what gets accepted.
		assertTrue(enterFriendCode(code.substring(0, 3) + "-" + code.substring(3)).contains("Your friend has been added!"));
		// The friend row appears after the success dialog, so this waits instead of asserting at
		// once.
		TestSupport.await(() -> count("SELECT rowid FROM friends WHERE serverId = ?", NADIA) == 1);
		WebView center = messageCenter();
		TestSupport.await(() -> call(center, "MessageCenter.setFriend(", NADIA) != null);
		JSONArray friend = call(center, "MessageCenter.setFriend(", NADIA);
		assertEquals("Nadia", friend.getString(1));
		assertEquals("Brooks", friend.getString(2));

		// a used code and a wrong one: the stand-in answers 404
		int friends = count("SELECT rowid FROM friends");
		// The code just used a second time, then a malformed one; each must bring the error
		// dialog.
		for (String wrong : new String[] { code, "ABC-DEF" }) {
			assertTrue(enterFriendCode(wrong).contains("Invalid friend code, friend not added"));
		}
		// Neither refused code may add a row.
		assertEquals(friends, count("SELECT rowid FROM friends"));
	}

	@Test
	public void myFriendCodeAndFriendRequestsBringFriends() throws Exception {
		startApp();
		fillProfile();
		WebView center = messageCenter();
		// my code, entered by Nadia on her device
		tap(center, "messagecenter://addFriend");
		TestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.positive_button) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		// The two three-digit halves are captured separately and joined without the dash to form
		// the token Nadia's device sends.
		Matcher code = Pattern.compile("following friend code: (\\d{3})-(\\d{3})").matcher(awaitDialog("following friend code"));
		assertTrue(code.find());
		// Nadia's device accepts the code; the server answers the plain text "OK".
		assertEquals("OK", get("/agsconclave/android/acceptFriend?install_id=" + NADIA_DEVICE + "&token=" + code.group(1) + code.group(2)));
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The neutral button closes the code dialog; the friend then shows in the message center.
		TestSupport.await(() -> call(center, "MessageCenter.setFriend(", NADIA) != null);

		// requests from Omar and Lena: Omar's approved, Lena's ignored
		String me = SyncEngine.getFmid(ctx);
		get("/agsconclave/friends/request?myid=att-6002&theirid=" + me);
		get("/agsconclave/friends/request?myid=att-6003&theirid=" + me);
		// refreshFriends fetches the pending requests from the server into the message center.
		tap(center, "messagecenter://refreshFriends");
		TestSupport.await(() -> call(center, "MessageCenter.setFriendRequest(", "att-6003") != null);
		assertEquals("Omar", call(center, "MessageCenter.setFriendRequest(", "att-6002").getString(1));
		// Index 4 of a setFriendRequest call is the approve URL; index 5, tapped below for Lena,
		// is the ignore URL.
		tap(center, call(center, "MessageCenter.setFriendRequest(", "att-6002").getString(4));
		awaitDialog("Friend request approved");
		tap(center, call(center, "MessageCenter.setFriendRequest(", "att-6003").getString(5));
		awaitDialog("Friend request ignored");
		// Both effects are awaited together: Omar added as a friend and the local friendRequests
		// table emptied.
		TestSupport.await(() -> count("SELECT rowid FROM friends WHERE serverId = ?", "att-6002") == 1 && count("SELECT rowid FROM friendRequests") == 0);
		assertEquals(0, count("SELECT rowid FROM friends WHERE serverId = ?", "att-6003"));
		// No request addressed to this attendee is left pending on the server.
		assertTrue(Store.find("friendRequests", "to", me).isEmpty());
	}

	@Test
	public void friendDetailShowsTheFriendsScheduleAndRemovesTheFriend() throws Exception {
		startApp();
		fillProfile();
		// Only the side effect matters here, so the dialog text returned is ignored.
		enterFriendCode(friendCodeOf(NADIA_DEVICE));
		WebView center = messageCenter();
		TestSupport.await(() -> call(center, "MessageCenter.setFriend(", NADIA) != null);
		// Index 5 of a setFriend call is the URL of the friend's detail page.
		tap(center, call(center, "MessageCenter.setFriend(", NADIA).getString(5));
		String page = awaitMenuPage(FriendDetailFragment.class);
		for (String shown : new String[] { "Nadia Brooks", "Research Lead", "Waypoint Institute", "At the poster session" }) {
			assertTrue(shown, page.contains(shown));
		}
		// The detail page is kept because the later remove link must be tapped on it, after the
		// schedule fragment has replaced it in the menu.
		WebView detail = pageOf(app.getMenuFragment());

		tap(detail, link(page, "friend_schedule"));
		TestSupport.await(() -> app.getMenuFragment() instanceof FriendScheduleFragment && app.getMenuFragment().getView() != null);
		Spinner days = (Spinner) app.getMenuFragment().getView().findViewById(R.id.daypicker);
		// The day picker's adapter is set asynchronously, after the friend's schedule is fetched.
		TestSupport.await(() -> days.getAdapter() != null);
		assertEquals("Mon, Mar 8, 2027", days.getAdapter().getItem(0));
		// The friend's schedule is also stored locally, keyed by friend id and schedule server id.
		assertEquals(1, count("SELECT rowid FROM friendScheduleItems WHERE friendId = ? AND scheduleServerId = ?", NADIA, "sch-1"));

		tap(detail, link(page, "friend_remove"));
		// The removal asks for confirmation; the test waits for that exact question before
		// pressing the positive button.
		TestSupport.await(() -> ShadowDialog.getLatestDialog() != null && StartTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Would you like to remove this friend?"));
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitDialog("This friend has been successfully removed.");
		assertEquals(0, count("SELECT rowid FROM friends WHERE serverId = ?", NADIA));
		// No friendship left on the server pairs Nadia with this attendee.
		for (JSONObject friendship : Store.find("friendships", "a", NADIA)) {
			assertFalse(SyncEngine.getFmid(ctx).equals(friendship.getString("b")));
		}
	}

	@Test
	public void messageToAFriendReachesTheServerAndOneFromItShowsInTheInbox() throws Exception {
		startApp();
		fillProfile();
		enterFriendCode(friendCodeOf(NADIA_DEVICE));
		// the code's friends refresh, then the message center's own, which it starts
		awaitToast("Refreshing Friends...");
		// Waits out both refreshes so the message posted next is not fetched by one that already
		// started.
		TestSupport.awaitBackgroundTasks();
		String me = SyncEngine.getFmid(ctx);
		TestSupport.post("/agsconclave/android/sendMessage", "install_id=" + NADIA_DEVICE + "&to=" + me + "&subject=Poster%20tour&message=Meet%20me%20at%20P-01.");
		List<JSONObject> received = Store.find("messages", "to", me);
		// The newest message addressed to this attendee is the one just posted; its id and date,
		// in seconds, are kept.
		String sent = received.get(received.size() - 1).getString("id");
		long sentOn = received.get(received.size() - 1).getLong("date");

		// the friends tab's refresh fetches it; the open inbox lists it (a message sent before now)
		// and the dashboard counts it
		TestSupport.await(() -> System.currentTimeMillis() / 1000 > sentOn);
		WebView inbox = messageCenter();
		tap(inbox, "messagecenter://refreshFriends");
		TestSupport.await(() -> call(inbox, "MessageCenter.setMessage(", sent) != null);
		// The fetched message is stored unread.
		assertEquals(1, count("SELECT rowid FROM userMessages WHERE serverId = ? AND read = 0", sent));
		JSONArray message = call(inbox, "MessageCenter.setMessage(", sent);
		assertEquals("Poster tour", message.getString(1));
		assertFalse(message.getBoolean(3));
		assertEquals("[1]", last(inbox, "MessageCenter.setMessagesCount(").toString());
		WebView dashboard = pageOf(app.getActiveFragment());
		TestSupport.await(() -> last(dashboard, "Dashboard.setMessageCount(") != null);
		// Index 1 of Dashboard.setMessageCount carries the unread count.
		assertEquals(1, last(dashboard, "Dashboard.setMessageCount(").getInt(1));

		// read it: marked read here and on the stand-in
		tap(inbox, message.getString(4));
		String page = awaitMenuPage(MessageDetailFragment.class);
		assertTrue(page.contains("Poster tour"));
		assertTrue(page.contains("Meet me at P-01."));
		assertTrue(page.contains("Nadia Brooks"));
		assertEquals(1, count("SELECT rowid FROM userMessages WHERE serverId = ? AND read = 1", sent));
		// The read mark reaches the server asynchronously.
		TestSupport.await(() -> Store.first("messages", "id", sent).optInt("read") == 1);

		// reply: the message reaches the stand-in for Nadia
		Matcher reply = Pattern.compile("href=\"([^\"]*messageReply[^\"]*)\"").matcher(page);
		assertTrue(reply.find());
		// The tap goes to the page now in the menu, the message detail.
		tap(pageOf(app.getMenuFragment()), reply.group(1));
		TestSupport.await(() -> app.getMenuFragment() instanceof SendMessageFragment && app.getMenuFragment().getView() != null);
		View compose = app.getMenuFragment().getView();
		// The subject is prefilled asynchronously with "Re: " before the original subject.
		TestSupport.await(() -> "Re: Poster tour".equals(((EditText) compose.findViewById(R.id.etSubject)).getText().toString()));
		assertEquals("To: Nadia Brooks", ((TextView) compose.findViewById(R.id.tvTo)).getText().toString());
		((EditText) compose.findViewById(R.id.etBody)).setText("See you there at noon.");
		// The Send control is found by its visible text.
		viewWithText(compose, "Send").performClick();
		// Delivery is confirmed by the body text alone, then its recipient, sender and subject are
		// checked.
		TestSupport.await(() -> Store.first("messages", "message", "See you there at noon.") != null);
		JSONObject delivered = Store.first("messages", "message", "See you there at noon.");
		assertEquals(NADIA, delivered.getString("to"));
		assertEquals(me, delivered.getString("from_attendee_id"));
		assertEquals("Re: Poster tour", delivered.getString("subject"));
	}

	@Test
	public void feedPostAndCommentRoundTripThroughTheClientSync() throws Exception {
		startApp();
		// Posting and conversations need the profile and online login that joinFeed sets.
		joinFeed();
		enterFriendCode(friendCodeOf(NADIA_DEVICE));
		WebView feed = openFeed();
		assertEquals("Nadia Brooks", item(feed, "101").getString("from_name"));
		assertNotNull(item(feed, "102"));
		// The like URL uses the app's own scheme; the app answers by running GAF.toggleLike on the
		// page.
		tap(feed, SyncEngine.urlscheme(ctx) + "://likeFeedItem?ga_id=101&action=like");
		TestSupport.await(() -> "GAF.toggleLike(101);".equals(shadowOf(feed).getLastEvaluatedJavascript()));
		// The like reaches the server under this device's fmid.
		TestSupport.await(() -> Store.first("globalActivityLikes", "ga_id", "101") != null);
		assertEquals(SyncEngine.getFmid(ctx), Store.first("globalActivityLikes", "ga_id", "101").getString("fmid"));

		post("Who is going to the closing panel?");
		TestSupport.await(() -> Store.first("userGlobalActivityPosts", "message", "Who is going to the closing panel?") != null);
		// Once sent, the post's row leaves the local userGlobalActivityPosts table.
		TestSupport.await(() -> count("SELECT rowid FROM userGlobalActivityPosts") == 0);
		// The post shows only after the feed polls, so virtual time is advanced.
		awaitPolled(() -> item(feed, "Who is going to the closing panel?") != null);
		assertEquals("Alex Reyes", item(feed, "Who is going to the closing panel?").getString("from_name"));

		// Nadia's post: its conversation, and a comment on it
		tap(feed, SyncEngine.urlscheme(ctx) + "://conversation?ga_id=101");
		TestSupport.await(() -> app.getActiveFragment() instanceof ConversationMessageFeedFragment);
		// The conversation page of Nadia's post, item 101.
		WebView conversation = loadPage(app.getActiveFragment());
		TestSupport.await(() -> comment(conversation, "See you there after lunch.") != null);
		assertEquals("Omar Haddad", comment(conversation, "See you there after lunch.").getString("author_name"));
		EditText add = (EditText) app.getActiveFragment().getView().findViewById(R.id.add_comment);
		add.setText("Count me in.");
		// The comment is sent through the keyboard's send action, not a button.
		add.onEditorAction(EditorInfo.IME_ACTION_SEND);
		awaitToast("Your comment will appear in the feed shortly.");
		awaitPolled(() -> comment(conversation, "Count me in.") != null);
		assertEquals("Alex Reyes", comment(conversation, "Count me in.").getString("author_name"));
		// The sent comment leaves no local row.
		assertEquals(0, count("SELECT rowid FROM userGlobalActivityComments"));

		// the client sync brings the friend's post into the message center's activity feed
		WebView center = messageCenter();
		// refreshMeetings starts the client sync that fills the activity feed.
		tap(center, "messagecenter://refreshMeetings");
		TestSupport.await(() -> call(center, "MessageCenter.setActivityItem(", "pa-101") != null);
		JSONArray activity = call(center, "MessageCenter.setActivityItem(", "pa-101");
		assertEquals("Nadia Brooks", activity.getString(1));
		// Index 5 of setActivityItem holds the activity text, prefixed with "posted: ".
		assertEquals("posted: Poster P-01 is up in the Grand Ballroom. Come by! #posters", activity.getString(5));
	}

	@Test
	public void failedSyncLeavesTheLocalRowsUnsynced() throws Exception {
		startApp();
		joinFeed();
		WebView feed = openFeed();
		// The server is stopped so the post fails to send; finally restarts it even if an
		// assertion fails, keeping later tests working.
		ShowServer.stop();
		try {
			post("Lost in Hall A");
			awaitToast("Your post will be sent as soon as you reconnect to the internet.");
			TestSupport.awaitBackgroundTasks();
			// The unsent post stays in the local table.
			assertEquals(1, count("SELECT rowid FROM userGlobalActivityPosts WHERE message = ?", "Lost in Hall A"));
		} finally {
			ShowServer.start();
		}
		// After the restart the server still lacks the post and the local row remains.
		assertNull(Store.first("userGlobalActivityPosts", "message", "Lost in Hall A"));
		assertEquals(1, count("SELECT rowid FROM userGlobalActivityPosts WHERE message = ?", "Lost in Hall A"));

		// the next client sync sends it
		tap(messageCenter(), "messagecenter://refreshMeetings");
		// The row is sent, then removed locally, then shown by the feed's poll.
		TestSupport.await(() -> Store.first("userGlobalActivityPosts", "message", "Lost in Hall A") != null);
		TestSupport.await(() -> count("SELECT rowid FROM userGlobalActivityPosts") == 0);
		awaitPolled(() -> item(feed, "Lost in Hall A") != null);
	}

	// ---------------------------------------------------------------- helpers

	/** A published profile and an online profile login, which posting and conversations ask for. */
	private void joinFeed() throws Exception {
		// Both profile settings must be in place before the feed or a conversation is opened.
		fillProfile();
		ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putString("OnlineUsername", "alex.reyes").commit();
	}

	private WebView openFeed() {
		// Opened through the same URI launcher the app uses for its links.
		open("globalActivityFeed");
		TestSupport.await(() -> app.getActiveFragment() instanceof GlobalActivityFeedFragment);
		WebView feed = loadPage(app.getActiveFragment());
		// Item 101, Nadia's post, must be listed; the feed tests rely on it.
		TestSupport.await(() -> item(feed, "101") != null);
		return feed;
	}

	/** Posts a text through the feed's Post button (Comment). */
	private void post(String text) {
		// The Post button opens a chooser; its first item (Comment) opens a text dialog with
		// text_input.
		viewWithText(app.getWindow().getDecorView(), "Post").performClick();
		TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Only the chooser's first item, Comment, is used.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text_input) != null);
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.text_input)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The item (GAF.addItem) with the id or message; null if none. */
	private static JSONObject item(WebView feed, String idOrMessage) {
		for (String script : ((TestSupport.PageWebView) Shadow.extract(feed)).scripts) {
			if (script.startsWith("GAF.addItem(")) {
				JSONObject item = arguments("GAF.addItem(", script).optJSONObject(0);
				if (idOrMessage.equals(item.optString("id")) || idOrMessage.equals(item.optString("message"))) return item;
			}
		}
		return null;
	}

	/** The conversation message (ConF.addConversationElement) with the text; null if none. */
	private static JSONObject comment(WebView conversation, String message) {
		for (String script : ((TestSupport.PageWebView) Shadow.extract(conversation)).scripts) {
			if (script.startsWith("ConF.addConversationElement(")) {
				JSONObject element = arguments("ConF.addConversationElement(", script).optJSONObject(0);
				if (message.equals(element.optString("message"))) return element;
			}
		}
		return null;
	}

	/** Lets the feed's poll timer run (every 5 s after a post) until the condition holds. */
	private static void awaitPolled(TestSupport.Condition condition) {
		for (int i = 0; i < 12 && !condition.holds(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			for (int j = 0; j < 50 && !condition.holds(); j++) {
				shadowOf(Looper.getMainLooper()).idle();
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
		assertTrue("not shown after polling", condition.holds());
	}

	private static void awaitToast(String text) {
		// Only the latest toast is compared, so a newer toast hides an earlier one.
		TestSupport.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The page of a template fragment, once loaded. */
	private static WebView loadPage(Fragment f) {
		// Waits for the view and for the page's loadDataWithBaseURL.
		TestSupport.await(() -> f.getView() != null && shadowOf(pageOf(f)).getLastLoadDataWithBaseURL() != null);
		return pageOf(f);
	}

	private void open(String target) {
		// The current active fragment is passed as the launching fragment.
		PanesURILauncher.launchUri(app, Uri.parse(SyncEngine.urlscheme(ctx) + "://" + target), app.getActiveFragment());
	}

	/** The message center page (the side menu), loaded: its onload calls Android.onLoaded() and opens messagecenter://ready. */
	private WebView messageCenter() throws Exception {
		final MessageCenterFragment mc = MessageCenterFragment.getInstance(app);
		TestSupport.await(() -> mc.getView() != null && shadowOf((WebView) mc.getView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL() != null);
		WebView page = (WebView) mc.getView().findViewById(R.id.webview);
		Object bridge = shadowOf(page).getJavascriptInterface("Android");
		Method onLoaded = bridge.getClass().getMethod("onLoaded");
		// The bridge's class may not be public, so the method is made accessible before invoking.
		onLoaded.setAccessible(true);
		onLoaded.invoke(bridge);
		tap(page, "messagecenter://ready");
		return page;
	}

	private static WebView pageOf(Fragment f) {
		return (WebView) f.getView().findViewById(R.id.webview);
	}

	/**
	 * Depth-first search returning the first view whose text equals the string exactly; null if
	 * none.
	 */
	private static View viewWithText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = viewWithText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** A tap on a link of the page. */
	private static void tap(WebView page, String url) {
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
		// Idling runs the main-thread work the link posted before the caller checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The arguments of the last call of fn (e.g. "MessageCenter.setAlert(") whose first argument is id; null if none. */
	private static JSONArray call(WebView page, String fn, String id) {
		List<String> scripts = ((TestSupport.PageWebView) Shadow.extract(page)).scripts;
		for (int i = scripts.size() - 1; i >= 0; i--) {
			if (scripts.get(i).startsWith(fn)) {
				JSONArray args = arguments(fn, scripts.get(i));
				if (id == null || id.equals(args.opt(0))) {
					return args;
				}
			}
		}
		return null;
	}

	private static JSONArray last(WebView page, String fn) {
		return call(page, fn, null);
	}

	private static JSONArray arguments(String fn, String script) {
		try {
			// Takes the text between the prefix and the last ')' and parses it as a JSON array,
			// e.g. "MessageCenter.setAlertsCount(3);" gives [3]. The trailing semicolon is
			// excluded, and a parse failure becomes an AssertionError naming the script.
			return new JSONArray("[" + script.substring(fn.length(), script.lastIndexOf(')')) + "]");
		} catch (Exception e) {
			throw new AssertionError(script, e);
		}
	}

	/** Waits for a fragment of the type in the side menu and for its page; returns the page. */
	private String awaitMenuPage(final Class<? extends Fragment> type) {
		// A one-element array lets the lambda hand the HTML back.
		final String[] html = new String[1];
		TestSupport.await(() -> {
			Fragment f = app.getMenuFragment();
			if (!type.isInstance(f) || f.getView() == null) return false;
			WebView page = (WebView) f.getView().findViewById(R.id.webview);
			html[0] = shadowOf(page).getLastLoadDataWithBaseURL() != null ? shadowOf(page).getLastLoadDataWithBaseURL().data : null;
			return html[0] != null;
		});
		return html[0];
	}

	private void fillProfile() {
		// A published profile is what the friend and feed tests ask for.
		ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE).edit().putString("first_name", "Alex")
				.putString("last_name", "Reyes").putString("email", "alex@example.com").putBoolean("publish_profile", true).commit();
	}

	/** What another device does: asks the stand-in for a friend code. */
	private static String friendCodeOf(String installId) throws Exception {
		// The server returns JSON with the code in its token field.
		return new JSONObject(get("/agsconclave/android/newFriendToken?install_id=" + installId + "&format=json")).getString("token");
	}

	/** The href of the page's sidebar button with the id. */
	private static String link(String page, String id) {
		// The id attribute must come before href within the same tag, e.g. id="friend_schedule"
		// class="b" href="U" yields U.
		Matcher m = Pattern.compile("id=\"" + id + "\"[^>]*href=\"([^\"]*)\"").matcher(page);
		assertTrue(id, m.find());
		return m.group(1);
	}

	/** Enters the code through the app's friendCode link and waits for the dialog that answers (Success or Error); returns its texts. */
	private String enterFriendCode(String code) {
		// The dialog showing before the link is kept so a stale one is not taken as the answer.
		final Dialog before = ShadowDialog.getLatestDialog();
		open("friendCode?code=" + code);
		final String[] texts = new String[1];
		TestSupport.await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			texts[0] = d != null && d != before && d.isShowing() ? StartTest.texts(d.getWindow().getDecorView()) : "";
			return texts[0].startsWith("Success") || texts[0].startsWith("Error");
		});
		// Dismissed so the next call waits for its own new dialog.
		ShadowDialog.getLatestDialog().dismiss();
		return texts[0];
	}

}
