/*
 * Robolectric tests drive ScreenRendererActivity through app URIs, taps on web view links, dialog
 * buttons and simulated scanner decodes, then check the outcome in the local user database, the
 * stub server's Store, toasts and dialog titles. Before each test the stub server is started and
 * reset, the show is synced and the dashboard is brought up. The private helpers set the path
 * every test follows: open launches a URI and waits for a new active fragment, loaded waits for a
 * page's HTML and reports it finished, click hands a URL to the page's web view client, and scan
 * posts a decode result to the activity's handler. Most helpers idle the main looper after acting,
 * so that posted work has run before the next assertion. The fields ctx, controller and app are
 * shared by all tests and helpers.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.talnora.android.followme.agsconclave.R;
import com.talnora.android.followme.scanner.ActivityCaptureFragment;
import com.talnora.android.followme.scanner.ActivityCaptureHandler;
import com.talnora.stub.server.ShowServer;
import com.talnora.stub.server.Store;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** ARS, surveys, notes, treasure hunt, lead capture, scanner and QR history. */
@RunWith(RobolectricTestRunner.class)
public class EngagementJobsTest {
	private Context ctx;
	/**
	 * Kept as a field so the lead activation test can pause, stop and destroy the first activity
	 * and replace it with a rebuilt one.
	 */
	private ActivityController<ScreenRendererActivity> controller;
	/**
	 * The helpers read this on every call, so replacing it switches them all to the new activity.
	 */
	private ScreenRendererActivity app;

	@Before
	public void setUp() {
		// The stub server has to be running and reset before syncShow fetches the show from it,
		// and the activity is built only afterwards, so the dashboard renders the synced data.
		TestSupport.startServerAndReset();
		ctx = RuntimeEnvironment.getApplication();
		StartTest.connectNetwork(ctx);
		TestSupport.syncShow(ctx);
		// The "name" extra selects which screen the activity renders first; awaitScreen then
		// blocks until the dashboard is up.
		controller = Robolectric.buildActivity(ScreenRendererActivity.class, new Intent(ctx, ScreenRendererActivity.class).putExtra("name", "dashboard"));
		app = controller.setup().get();
		StartTest.awaitScreen(app, "dashboard");
	}

	@After
	public void tearDown() {
		TestSupport.finish();
	}

	@Test
	public void arsAnswerAndQuestionReachTheServer() {
		// the keynote (ARS and questions on) started ten minutes ago
		ContentValues now = new ContentValues();
		// Schedule dates are stored in seconds: current milliseconds divided by 1000, minus 600,
		// puts the session ten minutes in the past, so it counts as running now.
		now.put("date", System.currentTimeMillis() / 1000 - 600);
		FMDatabase.getDatabase(ctx).update("schedules", now, "serverId = ?", new String[] { "sch-1" });

		ArsMultipleChoiceFragment poll = (ArsMultipleChoiceFragment) open("ars?session=sch-1");
		WebView page = loaded(poll);
		// The question arrives through a later URL load on the same web view, not through the
		// first HTML, so the test waits on getLastLoadedUrl.
		TestSupport.await(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).contains("Question Available"));
		click(page, "arsmulti://B");
		// The answer is sent in the background, so the test waits until the Store holds a response
		// for arsq-1.
		TestSupport.await(() -> !Store.find("arsResponses", "question_id", "arsq-1").isEmpty());
		assertEquals("B", Store.find("arsResponses", "question_id", "arsq-1").get(0).optString("response"));

		click(page, "askquestion://");
		ArsSubmitQuestionFragment ask = (ArsSubmitQuestionFragment) awaitFragment(ArsSubmitQuestionFragment.class);
		WebView askPage = loaded(ask);
		// An empty question only produces a toast; nothing is sent.
		click(askPage, "submit://?question=");
		assertEquals("Please enter a question to ask.", ShadowToast.getTextOfLatestToast());
		// The query is form-encoded: "+" becomes a space and %3F becomes "?", so the Store holds
		// the decoded sentence.
		click(askPage, "submit://?question=Will+the+slides+be+online%3F");
		TestSupport.await(() -> !Store.find("arsQuestions", "question", "Will the slides be online?").isEmpty());
		assertEquals("sch-1", Store.find("arsQuestions", "question", "Will the slides be online?").get(0).optString("schedule_id"));
		// After the submit, the question screen is gone and the poll is the active fragment again.
		TestSupport.await(() -> app.getActiveFragment() == poll);

		// covered by another screen, the poll's page finishing a load starts no polling
		open("mySchedule");
		// Reports a finished load on the poll's page while another screen covers it; the static
		// timer field, read through reflection, must stay null.
		shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
		assertNull(ReflectionHelpers.getStaticField(ArsTemplateFragment.class, "timer"));
	}

	@Test
	public void arsRoutesBySessionAndPoll() throws Exception {
		// With no session running, the URI opens no screen, only an explanatory dialog.
		launch("ars");
		TestSupport.await(() -> "Audience Response System".equals(dialogTitle()));
		assertEquals("No session is taking audience responses right now.", dialogMessage());
		// the closing panel (responses and questions on) is on now, but its poll is closed
		ContentValues now = new ContentValues();
		now.put("date", System.currentTimeMillis() / 1000 - 600);
		FMDatabase.getDatabase(ctx).update("schedules", now, "serverId = ?", new String[] { "sch-10" });
		// its status text, here a shell string with a quote, reaches the page whole
		ShellUtils.getShellSharedPreferences(ctx, "StringPrefs", Context.MODE_PRIVATE).edit().putString("Accepting Questions", "We're taking questions").commit();
		// This session's poll is closed, so the same URI routes to the question screen instead of
		// the poll.
		assertTrue(open("ars?session=sch-10") instanceof ArsSubmitQuestionFragment);
		WebView page = loaded(app.getActiveFragment());
		TestSupport.await(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).contains("taking questions"));
		String script = shadowOf(page).getLastLoadedUrl();
		// Takes the argument between ".text(" and ");$('.status-light')" and parses it as a JSON
		// value; for .text("We're taking questions") the tokener returns the whole sentence, which
		// shows the apostrophe survived quoting.
		String text = script.substring(script.indexOf(".text(") + ".text(".length(), script.indexOf(");$('.status-light')"));
		assertEquals("We're taking questions", new JSONTokener(text).nextValue());
	}

	@Test
	public void productSurveyAnswersAndPhotoAreStoredUnsynced() throws Exception {
		// the product page's "rate" link
		Fragment survey = open("survey?survey=sv-product&otherId=pr-1");
		WebView page = loaded(survey);
		// getLastLoadDataWithBaseURL().data is the HTML handed to the web view, which the test
		// then searches with regular expressions.
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("When do you plan to buy?"));

		// the photo answer: "Choose Picture" in the picture menu, then the gallery hands back a picture
		click(page, match(html, "href=\"([^\"]*://photo\\?[^\"]*)\""));
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// A 40 by 30 PNG written to the cache directory plays the picture the gallery returns.
		File picture = new File(ctx.getCacheDir(), "stand.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Delivers RESULT_OK with the file's URI to the activity, as the gallery would.
		shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// The picture is handled off the main thread; waiting here ensures it is ready before the
		// form is submitted.
		TestSupport.awaitBackgroundTasks();

		// the form as the page sends it: a choice, the comment left empty (no survey question is
		// required; an empty text is kept as such), the photo field
		String choice = match(html, "name=\"(singleselect_[^\"]*)\"");
		// Field names carry generated suffixes, so they are read from the page rather than written
		// out.
		String text = match(html, "name=\"(text_[^\"]*)\"");
		String photo = match(html, "name=\"(photoupload_[^\"]*)\"");
		// submitted while the server can't be reached: kept unsynced, sent with the next upload
		ShowServer.stop();
		try {
			click(page, "agsconclave://submitTemplate?" + choice + "=This+year&" + text + "=&" + photo + "=");
			assertEquals("Survey Submitted", dialogTitle());
			assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM survey_responses WHERE surveyServerId = ? AND otherId = ? AND synced = 0",
					new String[] { "sv-product", "pr-1" }));
		} finally {
			ShowServer.start();
		}
		// The upload sends the unsynced response; the Store then holds it with all three answers.
		SyncEngine.sendUserInformation(ctx);
		JSONObject sent = Store.first("survey_responses", "otherId", "pr-1");
		assertEquals(3, sent.getJSONArray("answers").length());

		// Answers are joined to their response through its rowid and ordered by questionId, so
		// rows come back as questions 1, 2 and 3.
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT questionId, value, synced FROM survey_response_answers "
				+ "INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND otherId = ? ORDER BY questionId",
				new String[] { "sv-product", "pr-1" });
		assertTrue(c.moveToNext());
		assertEquals(1, c.getInt(0));
		// The choice is stored in this JSON form, not as the raw text "This year" sent by the
		// form.
		assertEquals("{\"v\":{\"1\":null}}", c.getString(1));
		// The flag reads 1 because the upload above marked the answers synced.
		assertEquals(1, c.getInt(2));
		assertTrue(c.moveToNext());
		assertEquals(2, c.getInt(0));
		// The empty comment is kept as an empty string, not dropped or stored as null.
		assertEquals("", c.getString(1));
		assertTrue(c.moveToNext());
		assertEquals(3, c.getInt(0));
		// The photo answer is Base64 text that decodes to a non-empty byte array.
		assertTrue(Base64.decode(c.getString(1)).length > 0);
		c.close();
	}

	@Test
	public void surveyReopensWithTheChoicesSaved() {
		WebView page = loaded(open("survey?survey=sv-session&otherId=sch-1"));
		String multi = match(shadowOf(page).getLastLoadDataWithBaseURL().data, "name=\"(multiselect_[^\"]*)\"");
		click(page, "agsconclave://submitTemplate?" + multi + "=Event+security");
		assertEquals("Survey Submitted", dialogTitle());

		// Opening the same survey for the same otherId again renders the saved choice as checked
		// and leaves the others unchecked.
		String html = shadowOf(loaded(open("survey?survey=sv-session&otherId=sch-1"))).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("value=\"Event security\" checked"));
		assertFalse(html.contains("value=\"Cloud platforms\" checked"));
	}

	@Test
	public void eventNoteIsSavedListedAndEmailed() {
		NotesFragment notes = (NotesFragment) open("notes?event=sch-1&linkedName=Opening%20Keynote");
		((EditText) notes.getView().findViewById(R.id.noteEditText)).setText("Ask about the slides\nand the recording");
		// the bar's e-mail button saves the note, then offers the mail apps
		notes.actionbarMenuItems.get(0).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		// The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertTrue(email.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("Note on Opening Keynote"));
		// In the HTML body the newline becomes <br>, while the database keeps the raw newline, as
		// checked below.
		assertTrue(email.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("Ask about the slides<br>and the recording"));

		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT notes, linkedName FROM userNotes WHERE linkedId = ? AND noteType = ?",
				new String[] { "sch-1", "event" });
		assertTrue(c.moveToFirst());
		assertEquals("Ask about the slides\nand the recording", c.getString(0));
		assertEquals("Opening Keynote", c.getString(1));
		c.close();

		// Menu item 1 is Save.
		notes.actionbarMenuItems.get(1).performClick();
		final GlobalNotesFragment list = (GlobalNotesFragment) open("notesList");
		// The list shows the note shortened to its first line followed by "...", next to its
		// linked name.
		TestSupport.await(() -> StartTest.texts(list.getView()).contains("Ask about the slides..."));
		assertTrue(StartTest.texts(list.getView()).contains("Opening Keynote"));

		// a new general note, linked to nothing, is saved with the bar's Save
		NotesFragment general = (NotesFragment) open("notes");
		((EditText) general.getView().findViewById(R.id.noteEditText)).setText("Bring business cards");
		general.actionbarMenuItems.get(1).performClick();
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userNotes WHERE noteType = ? AND notes = ?",
				new String[] { "general", "Bring business cards" }));
	}

	@Test
	public void rightHuntCodeScoresAndWrongOneDoesNot() {
		// The profile's name and e-mail are set in FM_Profile before any hunt code is sent.
		ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE).edit().putString("first_name", "Ann")
				.putString("last_name", "Lee").putString("email", "ann@example.com").commit();
		// the codes as the stands' QR codes link them
		launch("huntCode?hunt=hunt-1&code=BASTION102");
		assertEquals("Success", dialogTitle());
		launch("huntCode?hunt=hunt-1&code=BASTION103");
		assertEquals("Failure", dialogTitle());
		// The lower-case form of the code already scored counts as a repeat, so code matching
		// ignores case.
		launch("huntCode?hunt=hunt-1&code=bastion102");
		assertEquals("Already Checked In", dialogTitle());

		// Only one row exists: the wrong code saved nothing, and the repeat added nothing; the
		// code is stored lower-cased, with goalId 2.
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT goalCode, goalId FROM completedGoals WHERE huntId = ?", new String[] { "hunt-1" });
		assertEquals(1, c.getCount());
		assertTrue(c.moveToFirst());
		assertEquals("bastion102", c.getString(0));
		assertEquals(2, c.getInt(1));
		c.close();
		String page = shadowOf(loaded(open("hunt?hunt=hunt-1"))).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("<li id=\"goal2\" class=\"completed\">"));
		assertTrue(page.contains("<li id=\"goal1\" class=\"notcompleted\">"));
		assertTrue(page.contains("Points: 10"));
		assertFalse(page.contains("Hunt completed!"));

		// 30 points complete the hunt, and its wrap-up survey follows
		launch("huntCode?hunt=hunt-1&code=PAVILION");
		assertEquals("Success", dialogTitle());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("Expo Explorer Wrap-up", ((SurveyFragment) awaitFragment(SurveyFragment.class)).getActionBarTitle());
		page = shadowOf(loaded(open("hunt?hunt=hunt-1"))).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("Points: 30"));
		assertTrue(page.contains("Hunt completed!"));

		// a code that two hunts share counts in both at once, whatever its case
		launch("huntCode?hunt=hunt-2&code=Aurora101");
		assertEquals("Success", dialogTitle());
		launch("huntCode?hunt=hunt-1&code=AURORA101");
		assertEquals("Already Checked In", dialogTitle());
	}

	@Test
	public void huntCodeWithoutAHuntCompletesTheGoalBeforeTheHuntIsDone() {
		ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE).edit().putString("first_name", "Ann")
				.putString("last_name", "Lee").putString("email", "ann@example.com").commit();
		// one goal of three: the hunt's wrap-up survey is not asked for yet
		launch("huntCode?code=BASTION102");
		assertEquals("Success", dialogTitle());
		assertEquals("Goal Completed!", dialogMessage());
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM completedGoals WHERE huntId = ? AND goalCode = ?", new String[] { "hunt-1", "bastion102" }));
	}

	@Test
	public void scannedBadgeBecomesALeadWithTheRegistrantsData() {
		// the activation link mailed to the exhibitor's staff; the app restarts with a forced sync
		launch("activateLeads?email=priya%40aurora-analytics.example&token=act-5003-7f2c");
		Intent restart = shadowOf(app).getNextStartedActivity();
		assertEquals(LaunchScreen.class.getName(), restart.getComponent().getClassName());
		// The old activity is torn down, LaunchScreen runs with the restart intent, and the
		// ScreenRendererActivity it starts is rebuilt here, so the field and helpers follow the
		// new activity.
		controller.pause().stop().destroy();
		Robolectric.buildActivity(LaunchScreen.class, restart).setup();
		controller = Robolectric.buildActivity(ScreenRendererActivity.class, StartTest.awaitStartedActivity());
		app = controller.setup().get();
		// an exhibitor's device: the dashboard offers the leads and lead capture
		assertEquals("agsconclave://leadCapture", StartTest.dashboardButtons(StartTest.awaitScreen(app, "dashboard")).get("Capture Lead"));
		// The activation links this device to the staff record att-5003.
		assertEquals("att-5003", SyncEngine.getLinkedStaffId(ctx));

		CaptureLeadsFragment capture = (CaptureLeadsFragment) open("leadCapture");
		capture.getView().findViewById(R.id.scanBtn).performClick();
		awaitFragment(ActivityCaptureFragment.class);
		// Scanning badge 5002 captures the lead and then opens the exhibitor's lead survey.
		scan("5002");
		Fragment survey = awaitFragment(SurveyFragment.class);

		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT firstName, lastName, title, company, email, phone FROM leads WHERE badgeId = ?",
				new String[] { "5002" });
		assertTrue(c.moveToFirst());
		// All six columns are joined with "|" so one assertion compares the whole row.
		assertEquals("Liam|Novak|Developer|Cumulus Systems|liam@cumulus.example|+1 206 555 0175",
				c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4) + "|" + c.getString(5));
		c.close();

		// the exhibitor's lead survey, then the lead
		WebView page = loaded(survey);
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("Interest level"));
		click(page, "agsconclave://submitTemplate?" + match(html, "name=\"(singleselect_[^\"]*)\"") + "=Hot");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		WebView leadPage = loaded(awaitFragment(LeadDetailFragment.class));
		String lead = shadowOf(leadPage).getLastLoadDataWithBaseURL().data;
		assertTrue(lead.contains("Liam Novak"));
		assertTrue(lead.contains("liam@cumulus.example"));
		// A lead survey's otherId combines the badge and the linked staff id, here 5002:att-5003.
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM survey_responses WHERE surveyServerId = ? AND otherId = ?",
				new String[] { "sv-lead", "5002:att-5003" }));
		// the lead page's sidebar offers its notes and its survey
		assertTrue(lead.contains("agsconclave://survey?lead=5002"));
		click(leadPage, "agsconclave://notes?lead=5002");
		awaitFragment(NotesFragment.class);
	}

	@Test
	public void leadCaptureRefusesEmptyUnknownRepeatedAndMisnamedBadges() {
		// A wrong token leaves the device a plain attendee after the sync; the right token makes
		// it an exhibitor device.
		launch("linkStaffAccount?email=priya%40aurora-analytics.example&token=act-0000");
		TestSupport.syncShow(ctx);
		assertFalse(SyncEngine.isExhibitorDevice(ctx));
		launch("linkStaffAccount?email=priya%40aurora-analytics.example&token=act-5003-7f2c");
		TestSupport.syncShow(ctx);
		assertTrue(SyncEngine.isExhibitorDevice(ctx));
		// Lead Scanner Settings: quick capture on, no lead survey
		LeadsListFragment.showScannerSettings(app);
		((ToggleButton) ShadowDialog.getLatestDialog().findViewById(R.id.toggle)).setChecked(true);
		((ToggleButton) ShadowDialog.getLatestDialog().findViewById(R.id.surveyToggle)).setChecked(false);
		ShadowDialog.getLatestDialog().dismiss();

		CaptureLeadsFragment capture = (CaptureLeadsFragment) open("leadCapture");
		EditText badge = (EditText) capture.getView().findViewById(R.id.badge_id);
		// Searching with an empty badge field only shows a toast.
		capture.getView().findViewById(R.id.searchBtn).performClick();
		assertEquals("Please enter a Badge ID", ShadowToast.getTextOfLatestToast());
		// a typed badge: the visitor's name is picked among four, a wrong pick saves nothing
		badge.setText("5004");
		capture.getView().findViewById(R.id.searchBtn).performClick();
		// Picking a wrong name among the offered four rejects the badge, and no lead row is
		// written.
		pickName(false);
		assertFalse(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM leads WHERE badgeId = ?", new String[] { "5004" }));
		badge.setText("5004");
		capture.getView().findViewById(R.id.searchBtn).performClick();
		pickName(true);
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM leads WHERE badgeId = ? AND company = ? AND phone IS NULL",
				new String[] { "5004", "Aurora Analytics" }));

		// scanned badges, one after another
		capture.getView().findViewById(R.id.scanBtn).performClick();
		awaitFragment(ActivityCaptureFragment.class);
		scan("5002");
		assertEquals("Liam Novak captured.", ShadowToast.getTextOfLatestToast());
		// Advances the main looper by RESET_DELAY, so the capture screen's delayed reset runs
		// before the next scan.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CaptureLeadsFragment.RESET_DELAY));
		scan("5002");
		assertEquals("Lead previously captured", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CaptureLeadsFragment.RESET_DELAY));
		// An unknown badge opens the Lead Not Found dialog; its positive button saves a
		// placeholder lead named Pending.
		scan("9999");
		assertEquals("Lead Not Found", dialogTitle());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM leads WHERE badgeId = ? AND firstName = ?", new String[] { "9999", "Pending" }));
		// Three leads: 5004, 5002 and 9999; the repeated scan of 5002 added none.
		assertEquals(3, DatabaseUtils.queryNumEntries(UserDatabase.getDatabase(ctx), "leads"));
		final Fragment leads = open("leads");
		TestSupport.await(() -> StartTest.texts(leads.getView()).contains("Liam Novak"));
		// The placeholder lead is listed as its badge id over "Pending...".
		assertTrue(StartTest.texts(leads.getView()).contains("9999\nPending..."));
	}

	@Test
	public void scannedCodeLandsInTheQrHistory() {
		open("barcodeScanner");
		// a stand's QR code
		scan("agsconclave://exhibitor?exhibitor=ex-101");
		awaitFragment(ExhibitorDetailFragment.class);

		ActivityCaptureFragment scanner = (ActivityCaptureFragment) open("barcodeScanner");
		scanner.actionbarMenuItems.get(0).performClick();
		final Fragment history = awaitFragment(QRHistoryFragment.class);
		TestSupport.await(() -> StartTest.texts(history.getView()).contains("Aurora Analytics"));

		// a stand's lead code for a product opens the product
		open("barcodeScanner");
		scan("agsconclave://qrLead?exhibitor=ex-101&product=pr-2");
		// The lead code opens the product by its local id, 2 for pr-2.
		assertEquals(2, awaitFragment(ProductDetailFragment.class).getArguments().getLong("id"));

		// the product scanner takes a product's code
		open("productBarcodeScanner");
		scan("pr-99");
		// An unknown product code only shows a toast and leaves the scanner open.
		assertEquals("Product not found", ShadowToast.getTextOfLatestToast());
		scan("pr-2");
		assertEquals(2, awaitFragment(ProductDetailFragment.class).getArguments().getLong("id"));
	}

	private Fragment open(String uri) {
		// The current fragment is recorded first; the wait ends only when a different fragment
		// with a built view is active, so a URI that opens no new screen belongs with launch.
		final Fragment before = app.getActiveFragment();
		// The full URI is the app's own scheme plus "://" plus the given path and query.
		PanesURILauncher.launchUri(app, Uri.parse(SyncEngine.urlscheme(ctx) + "://" + uri), before);
		TestSupport.await(() -> app.getActiveFragment() != before && app.getActiveFragment() != null && app.getActiveFragment().getView() != null);
		return app.getActiveFragment();
	}

	/** Sends the app URI (one that opens no new screen). */
	private void launch(String uri) {
		// Unlike open, this waits for no new screen; idling the main looper lets any dialog or
		// toast appear.
		PanesURILauncher.launchUri(app, Uri.parse(SyncEngine.urlscheme(ctx) + "://" + uri), app.getActiveFragment());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void scan(String code) {
		// The decoded text travels as raw bytes under DECODE_SUCCEEDED, just as a decode on the
		// scanner would deliver it.
		Message.obtain(app.getHandler(), ActivityCaptureHandler.DECODE_SUCCEEDED, code.getBytes()).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the right name (or a wrong one) in the lead's name check. */
	private static void pickName(boolean right) {
		// Only the first four list items are examined; if none fits, nothing is clicked and the
		// dialog stays open.
		AlertDialog names = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < 4; i++) {
			// Clicks the first item whose match with "Tom Becker" equals right: the real name for
			// true, any other for false.
			if ("Tom Becker".equals(String.valueOf(names.getListView().getAdapter().getItem(i))) == right) {
				shadowOf(names).clickOnItem(i);
				return;
			}
		}
	}

	private static String dialogMessage() {
		// Reads the latest dialog's message; the dialog must have one.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	private static String dialogTitle() {
		// String.valueOf gives "null" for a dialog with no title instead of throwing.
		return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
	}

	private Fragment awaitFragment(final Class<?> type) {
		// Waits until the active fragment is of the given type and has a view, then returns it.
		TestSupport.await(() -> type.isInstance(app.getActiveFragment()) && app.getActiveFragment().getView() != null);
		return app.getActiveFragment();
	}

	/** The fragment's page once loaded (the web view reports the load as a device's would). */
	private static WebView loaded(Fragment f) {
		final WebView page = (WebView) f.getView().findViewById(R.id.webview);
		// Waits until the fragment has handed HTML to its web view.
		TestSupport.await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		// Robolectric never finishes a load by itself, so the test reports it, then idles the
		// looper so page-finished work runs.
		shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
		shadowOf(Looper.getMainLooper()).idle();
		return page;
	}

	/** A tap on a link of the page. */
	private static void click(WebView page, String url) {
		// Passes the URL to the web view client as a tapped link would, then idles so the handling
		// completes.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String match(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// Fails with the regex as its message when nothing matches; otherwise returns capture
		// group 1 of the first match.
		assertTrue(regex, m.find());
		return m.group(1);
	}
}
