/*
 * Robolectric tests that drive the app's account and settings screens end to end against a local
 * stub show server. setUp resets the server and app state and connects the network before each
 * test, and tearDown calls TestSupport.finish afterwards. Most tests first call startApp, which
 * syncs the show and opens the dashboard. They then reach screens by routing app-scheme URIs
 * through PanesURILauncher, and they stand in for page clicks by calling the WebView client's
 * shouldOverrideUrlLoading. Results are checked in shared preferences, the server's Store, started
 * intents, dialogs and toasts, mostly by polling with TestSupport.await.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talnora.android.followme.TestSupport.loadedPage;
import static com.talnora.android.followme.TestSupport.page;
import static com.talnora.android.followme.TestSupport.webView;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talnora.android.followme.ContextualHelp.HelpFragment;
import com.talnora.android.followme.agsconclave.R;
import com.talnora.stub.server.ShowServer;
import com.talnora.stub.server.Store;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.altbeacon.beacon.BeaconManager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app lock, account linking, my profile, settings, help prompts and backup to support. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	private Context ctx;
	/**
	 * Set only by startApp; the first test never calls it, so it stays null there, and the helpers
	 * that use it need startApp to have run.
	 */
	private ScreenRendererActivity app;

	@Before
	public void setUp() {
		// Runs first in every test, ahead of reading the context and connecting the network.
		TestSupport.startServerAndReset();
		ctx = RuntimeEnvironment.getApplication();
		StartTest.connectNetwork(ctx);
	}

	@After
	public void tearDown() {
		TestSupport.finish();
	}

	@Test
	public void lockedShowStopsAtTheUnlockScreenAndACodeIsRefused() {
		// a locked show of the shell's list: choosing it keeps the lock flag in Prefs
		ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putBoolean("locked", true).commit();
		// Launching with the lock flag set must hand off to UnlockActivity, which the next started
		// intent shows.
		Robolectric.buildActivity(LaunchScreen.class).setup();
		Intent next = StartTest.awaitStartedActivity();
		assertEquals(UnlockActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(UnlockActivity.class, next).setup();
		AlertDialog lock = awaitDialog("Login");
		((EditText) lock.findViewById(R.id.username)).setText("liam@cumulus.example");
		((EditText) lock.findViewById(R.id.unlock_code)).setText("conclave-2027");
		// Captured before the attempt so the test can show that a refused code leaves the device's
		// fmid as it was.
		String fmid = SyncEngine.getFmid(ctx);
		lock.findViewById(R.id.login_button).performClick();

		// A refused code leaves the login dialog up, starts no activity and keeps the fmid
		// unchanged.
		awaitDialog("You have entered an incorrect email and access code.");
		assertTrue(lock.isShowing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(fmid, SyncEngine.getFmid(ctx));
		SharedPreferences launch = ctx.getSharedPreferences(LaunchScreen.class.getName(), Context.MODE_PRIVATE); // its getPreferences
		assertTrue(launch.getBoolean("outOfPreview", false));
		assertFalse(launch.contains("unlocked"));
		// No show database is made while the show stays locked.
		assertFalse(FMDatabase.isValidDatabase(ctx));

		// A second launch still stops at UnlockActivity, so the failed attempt did not clear the
		// lock.
		Robolectric.buildActivity(LaunchScreen.class).setup();
		assertEquals(UnlockActivity.class.getName(), StartTest.awaitStartedActivity().getComponent().getClassName());
	}

	@Test
	public void lockedFeatureAsksForACodeAndStaysLocked() {
		startApp();
		Fragment dashboard = app.getActiveFragment();
		PanesURILauncher.launchUri(app, Uri.parse("agsconclave://premiumDocuments"), null, dashboard);
		AlertDialog ask = awaitDialog("Please enter the unlock code.");
		((EditText) find(ask.getWindow().getDecorView(), v -> v instanceof EditText)).setText("PREMIUM-2027");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		TestSupport.await(() -> "That code is not valid.".equals(ShadowToast.getTextOfLatestToast()));
		// The dashboard stays the active fragment, so the locked screen never opened.
		assertSame(dashboard, app.getActiveFragment());
		assertTrue(SyncEngine.isFeatureLocked(ctx, "premiumDocuments", false));
	}

	@Test
	public void linkingAccountsStoresTheIdsTheServerAnswers() {
		startApp();
		// multi-device sync: the server's page hands the online profile login to the app
		WebView page = webView(open("multiDeviceSync"));
		// The page loads asynchronously, so the test waits for a URL before checking it.
		TestSupport.await(() -> shadowOf(page).getLastLoadedUrl() != null);
		// The device login page is addressed by this device's fmid.
		assertEquals(ShowServer.BASE_URL + "/agsconclave/attendee/device_login?fmid=" + SyncEngine.getFmid(ctx), shadowOf(page).getLastLoadedUrl());
		// Stands in for the page navigating to the app-scheme link, which is how the page passes
		// the login to the app.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "agsconclave://multiDeviceSync?email=liam%40cumulus.example&password=conclave-2027");
		TestSupport.await(() -> !(app.getActiveFragment() instanceof MultiDeviceSyncFragment)); // done when the sync is over
		// The mds id, the online username and the last name all come from the server's answer to
		// that login.
		assertEquals("mds-5002", SyncEngine.getMdsId(ctx));
		assertEquals("liam@cumulus.example", prefs("Prefs").getString("OnlineUsername", null));
		assertEquals("Novak", prefs("FM_Profile").getString(MyProfileFragment.LNAME, null));

		// exhibitor staff: Settings, Link Exhibitor Account
		clickRow((SettingsListFragment) open("settings"), "Link Exhibitor Account");
		TestSupport.await(() -> app.getActiveFragment() instanceof ExhibitorLoginFragment && app.getActiveFragment().getView() != null);
		View login = app.getActiveFragment().getView();
		((EditText) login.findViewById(R.id.username)).setText("priya@aurora-analytics.example");
		((EditText) login.findViewById(R.id.password)).setText("booth-101");
		// The Done control is found by its text anywhere in the activity's window, not by id.
		find(app.getWindow().getDecorView(), v -> v instanceof TextView && "Done".equals(((TextView) v).getText().toString())).performClick();
		// Linking restarts at LaunchScreen with a force_sync extra, and the staff email is already
		// stored at that point.
		Intent restart = StartTest.awaitStartedActivity();
		assertEquals(LaunchScreen.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.hasExtra("force_sync"));
		assertEquals("priya@aurora-analytics.example", prefs("Prefs").getString("linkedStaffEmail", null));
		Robolectric.buildActivity(LaunchScreen.class, restart).setup(); // its forced sync brings the staff id
		StartTest.awaitStartedActivity();
		assertEquals("att-5003", SyncEngine.getLinkedStaffId(ctx));
		assertTrue(SyncEngine.isExhibitorDevice(ctx));

		// the linked staff member sets her meeting availability on the server's page
		clickRow((SettingsListFragment) open("settings"), "Set Availability");
		TestSupport.await(() -> app.getActiveFragment() instanceof ExhibitorAvailabilityFragment && app.getActiveFragment().getView() != null);
		WebView availability = webView(app.getActiveFragment());
		TestSupport.await(() -> shadowOf(availability).getLastLoadedUrl() != null);
		// Only the start and the end of the URL are pinned: the device id sits between them and is
		// not checked.
		assertTrue(shadowOf(availability).getLastLoadedUrl(), shadowOf(availability).getLastLoadedUrl().startsWith(ShowServer.BASE_URL + "/agsconclave/staff/availability?device_id=")
				&& shadowOf(availability).getLastLoadedUrl().endsWith("&install_id=" + Installation.id(ctx) + "&staff_id=att-5003"));
	}

	@Test
	public void refusedLoginsLinkNothing() {
		startApp();
		OPLFragment opl = (OPLFragment) open("onlineProfileLogin");
		WebView page = webView(opl);
		assertTrue(loadedPage(page).contains("name=\"email\""));
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "agsconclave://submitForm?email=liam%40cumulus.example&password=wrong");
		// Calling this directly plays the part of the page's script after the form was submitted.
		opl.onCompleteCheck(true); // the page's answer: the form is complete
		awaitDialog("Profile Not Found");
		assertNull(prefs("Prefs").getString("OnlineUsername", null));
		// After a refused login the mds id reads back as an empty string, not null.
		assertEquals("", SyncEngine.getMdsId(ctx));

		// The badge exists, but the last name given does not match it.
		linkBadge("5002", "Smith");
		awaitDialog("The badge and last name do not match.");
		assertNull(prefs("FM_Profile").getString("BadgeId", null));
	}

	@Test
	public void linkedBadgeShowsTheCheckInCodeAndAssets() {
		startApp();
		linkBadge("5002", "Novak");
		TestSupport.await(() -> app.getActiveFragment() instanceof AssetsFragment && app.getActiveFragment().getView() != null);
		String html = page(app.getActiveFragment());
		assertEquals("5002", prefs("FM_Profile").getString("BadgeId", null));
		// The check-in and badge images are named from the badge id.
		assertTrue(html.contains("5002-checkin.png"));
		assertTrue(html.contains("5002-badge.png"));

		// later the registration link opens the page straight away
		assertTrue(open("registration") instanceof AssetsFragment);
	}

	@Test
	public void profileEditIsSavedAndUploaded() throws Exception {
		startApp();
		MyProfileFragment profile = (MyProfileFragment) open("myProfile");
		WebView page = webView(profile);
		assertTrue(loadedPage(page).contains("name=\"first_name\""));
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				"agsconclave://submitForm?first_name=Ada&last_name=Lovelace&email=ada%40example.com&title=Analyst&company=Engines+Ltd&phone=");
		// the page's answers: the form is complete and has changed
		Object bridge = shadowOf(page).getJavascriptInterface("Android");
		call(bridge, "onCompleteCheck", true);
		call(bridge, "onSaveChanges", true);
		// Declining to publish still saves the profile locally and uploads it.
		awaitDialog("Publish Your Profile").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		SharedPreferences saved = prefs("FM_Profile");
		assertEquals("Lovelace", saved.getString(MyProfileFragment.LNAME, null));
		assertEquals("Engines Ltd", saved.getString(MyProfileFragment.COMPANY, null));
		// The first edit moves the profile version from 0 to 1, and the server records the same
		// pversion.
		assertEquals(1, saved.getInt(MyProfileFragment.VERSION, 0));
		assertTrue(saved.getBoolean(MyProfileFragment.PROFILE_EDITED, false));
		// Removal of the dirty flag marks the end of the upload, so the server is read only after
		// it.
		TestSupport.await(() -> !prefs("FM_Profile").contains(MyProfileFragment.PROFILE_DIRTY));
		// The server stores the user under the device's fmid, with the first name as fn and other
		// fields under fields.
		JSONObject user = Store.first("users", "fmid", SyncEngine.getFmid(ctx));
		assertEquals("Ada", user.getJSONObject("profile").getString("fn"));
		assertEquals("Analyst", user.getJSONObject("profile").getJSONObject("fields").getString("title"));
		assertEquals(1, user.getInt("pversion"));
	}

	@Test
	public void settingsChangeLanguageAndProximityAlerts() {
		// Bluetooth on and the LE feature present are the conditions the test sets up for beacon
		// monitoring to start.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		startApp();
		SettingsListFragment settings = (SettingsListFragment) open("settings");
		assertTrue(IBeaconManger.shouldStartBeaconMonitoring(ctx));
		// the dashboard had FMApplication monitor the show's beacon regions
		TestSupport.await(() -> BeaconManager.getInstanceForApplication(ctx).getMonitoringNotifiers().contains(ctx));
		// Holder for the flag, since the anonymous receiver cannot assign a local variable.
		final AtomicBoolean stopped = new AtomicBoolean();
		LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				stopped.set(true);
			}
		}, new IntentFilter("stopMonitoring"));
		// The toggle is taken from a row view that row builds itself, so clicking it exercises the
		// toggle's own listener.
		ToggleButton proximity = (ToggleButton) row(settings, "Proximity Notifications").findViewById(R.id.toggle);
		assertTrue(proximity.isChecked());
		// Turning the toggle off broadcasts stopMonitoring and clears the monitoring setting.
		proximity.performClick();
		TestSupport.await(stopped::get);
		assertFalse(IBeaconManger.shouldStartBeaconMonitoring(ctx));

		clickRow(settings, "Select Language");
		AlertDialog languages = awaitDialog("Select Language");
		ListView choices = languages.getListView();
		// Position 1 of the language list is the German entry, which the next line selects.
		assertEquals("Deutsch", ((TextView) choices.getAdapter().getView(1, null, choices)).getText().toString());
		shadowOf(choices).performItemClick(1);
		// Changing the language restarts ScreenRendererActivity and finishes the current one.
		Intent restart = StartTest.awaitStartedActivity();
		assertEquals(ScreenRendererActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(app.isFinishing());
		assertEquals("de-DE", SyncEngine.getLocale(ctx));
		assertEquals("Nachrichten", SyncEngine.localizeString(ctx, "Message Center"));
		// The wait ends only once the server's stored profile fields carry the new locale.
		TestSupport.await(() -> { // the profile upload tells the server the language
			JSONObject user = Store.first("users", "install_id", SyncEngine.getInstallId(ctx));
			return user != null && user.has("profile") && "de-DE".equals(user.optJSONObject("profile").optJSONObject("fields").optString("language"));
		});
	}

	@Test
	public void exportAllEventsPutsEachScheduleItemInTheDeviceCalendarOnce() throws Exception {
		DeviceCalendarStandIn calendar = DeviceCalendarStandIn.install(ctx);
		startApp();
		// Turning export on before adding sessions is what makes each later addition go to the
		// calendar.
		row((SettingsListFragment) open("settings"), "Export All Events to Calendar").findViewById(R.id.toggle).performClick();
		for (String session : new String[] { "sch-2", "sch-4" }) {
			Fragment event = open("event?event=" + session);
			// Waits for the event page to load before sending it the link.
			page(event);
			shadowOf(webView(event)).getWebViewClient().shouldOverrideUrlLoading(webView(event), "agsconclave://addToSchedule?session=" + session);
			TestSupport.awaitBackgroundTasks(); // the user information exchange that follows
		}
		// Sorted by start time, so the two sessions are checked in schedule order.
		Cursor events = calendar.query(CalendarContract.Events.CONTENT_URI, new String[] { "title", "dtstart" }, null, null, "dtstart");
		// Two sessions added give exactly two rows, so each session was exported once.
		assertEquals(2, events.getCount());
		assertTrue(events.moveToFirst());
		assertEquals("Cloud Platforms in Practice", events.getString(0));
		// The start time is given in milliseconds since the epoch.
		assertEquals(1804523400000L, events.getLong(1));
		assertTrue(events.moveToNext());
		assertEquals("Data-Driven Exhibitor Engagement", events.getString(0));
	}

	@Test
	public void helpPromptShowsOnceUntilReset() {
		startApp();
		Fragment dashboard = app.getActiveFragment();
		WebView page = webView(dashboard);
		// Finishing the dashboard page load is what triggers the help prompt.
		shadowOf(page).getWebViewClient().onPageFinished(page, null);
		HelpFragment help = awaitHelp();
		assertTrue(loadedPage(help.getView().findViewById(R.id.webview)).contains("Welcome"));
		WebView helpPage = (WebView) help.getView().findViewById(R.id.webview);
		shadowOf(helpPage).getWebViewClient().shouldOverrideUrlLoading(helpPage, "agsconclave://closeHelp");
		// The help dialog is closed once no fragment carries the dialog tag.
		TestSupport.await(() -> app.getFragmentManager().findFragmentByTag("dialog") == null);

		// A second page finish must not bring the prompt back.
		shadowOf(page).getWebViewClient().onPageFinished(page, null); // shown once only
		idle();
		assertNull(app.getFragmentManager().findFragmentByTag("dialog"));

		clickRow((SettingsListFragment) open("settings"), "Reset Help Prompts");
		awaitDialog("Are you sure that you want to reset the help prompts?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// After the reset, opening the dashboard again shows the welcome prompt once more.
		PanesURILauncher.launchUri(app, Uri.parse("agsconclave://dashboard"), null, app.getActiveFragment());
		assertTrue(loadedPage(awaitHelp().getView().findViewById(R.id.webview)).contains("Welcome"));
	}

	@Test
	public void profileImportsGoUpToTheSignInOfTheirService() {
		startApp();
		MyProfileFragment profile = (MyProfileFragment) open("myProfile");
		page(profile);
		importFrom(profile, "Facebook");
		Intent facebook = StartTest.awaitStartedActivity();
		assertEquals(FacebookLogin.class.getName(), facebook.getComponent().getClassName());
		// FacebookLogin in turn starts the service's own login activity.
		Robolectric.buildActivity(FacebookLogin.class, facebook).setup();
		assertEquals("com.facebook.LoginActivity", StartTest.awaitStartedActivity().getComponent().getClassName());

		importFrom(profile, "Linkedin");
		Intent linkedin = StartTest.awaitStartedActivity();
		assertEquals(LinkedinLogin.class.getName(), linkedin.getComponent().getClassName());
		LinkedinLogin page = Robolectric.buildActivity(LinkedinLogin.class, linkedin).setup().get();
		// The LinkedIn login page is loaded from the stub server and addressed by the device's
		// fmid.
		assertEquals(ShowServer.BASE_URL + "/agsconclave/linkedin/login/" + SyncEngine.getFmid(ctx), shadowOf(page.webView).getLastLoadedUrl());
	}

	@Test
	public void aboutPrivacyAndLinksOpenWhereTheyPoint() {
		startApp();
		assertTrue(page(open("aboutShow")).contains("The annual meeting of the AGS community"));
		// Returning to the dashboard first gives open a different current fragment to wait past.
		PanesURILauncher.launchUri(app, Uri.parse("agsconclave://dashboard"), null, app.getActiveFragment());
		TestSupport.await(() -> "ScreenRendererFragment_dashboard".equals(app.getActiveFragmentTag()));
		assertTrue(page(open("privacyPolicy")).contains("only when you publish it"));

		// An outside link opens in the app's own browser, with the address passed in the url
		// extra.
		PanesURILauncher.launchUri(app, Uri.parse("agsconclave://customLink?url=" + Uri.encode("https://www.example.com/visitors")), null, app.getActiveFragment());
		Intent browser = StartTest.awaitStartedActivity();
		assertEquals(InternalBrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("https://www.example.com/visitors", browser.getStringExtra("url"));

		// A dialer is registered for this exact intent, so the app can resolve the call.
		Intent dial = new Intent(Intent.ACTION_VIEW, Uri.parse("tel://+13125550111")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ResolveInfo dialer = new ResolveInfo();
		dialer.activityInfo = new ActivityInfo();
		dialer.activityInfo.packageName = "com.example.dialer";
		dialer.activityInfo.name = "Dialer";
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(dial, dialer);
		PanesURILauncher.launchUri(app, dial.getData(), null, app.getActiveFragment()); // a person's phone number
		assertEquals(dial.getData(), StartTest.awaitStartedActivity().getData());
		// This number matches no registered handler, so the app shows a toast instead of starting
		// anything.
		PanesURILauncher.launchUri(app, Uri.parse("tel://+15550000"), null, app.getActiveFragment());
		assertEquals("Application Not Found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backupMailsTheUserDataToSupport() throws Exception {
		startApp();
		// The note is written straight into the user database so the backup can be checked for it.
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userNotes (linkedId, noteType, notes) VALUES (?, ?, ?)", new Object[] { "ex-101", "exhibitor", "Ask about pricing" });
		clickRow((SettingsListFragment) open("settings"), "Send Backup to Support");
		Intent chooser = StartTest.awaitStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "support@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		File attached = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The attachment is byte for byte the user database file.
		assertArrayEquals(Files.readAllBytes(ShellUtils.getDatabasePath(ctx, "user.sqlite3").toPath()), Files.readAllBytes(attached.toPath()));
		// ISO-8859-1 maps every byte to one character, so the note text can be searched for in the
		// binary file.
		assertTrue(new String(Files.readAllBytes(attached.toPath()), "ISO-8859-1").contains("Ask about pricing"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("FMID: " + SyncEngine.getFmid(ctx)));
	}

	private void startApp() {
		// The show is synced before the activity starts, so the dashboard has content to render.
		TestSupport.syncShow(ctx);
		app = Robolectric.buildActivity(ScreenRendererActivity.class, new Intent(ctx, ScreenRendererActivity.class).putExtra("name", "dashboard")).setup().get();
		StartTest.awaitScreen(app, "dashboard");
	}

	/** Sends the app URI through the router and waits for the screen it opens. */
	private Fragment open(String uri) {
		// Captured before routing: the wait below needs a different fragment with a view, so the
		// URI must open a screen other than the current one.
		final Fragment before = app.getActiveFragment();
		PanesURILauncher.launchUri(app, Uri.parse("agsconclave://" + uri), null, before);
		TestSupport.await(() -> app.getActiveFragment() != before && app.getActiveFragment() != null && app.getActiveFragment().getView() != null);
		return app.getActiveFragment();
	}

	/** The registration link with no badge linked yet: the link dialog, filled in and sent. */
	private void linkBadge(String badge, String lastName) {
		// With no badge linked yet, the registration link shows the link dialog and not the assets
		// page.
		PanesURILauncher.launchUri(app, Uri.parse("agsconclave://registration"), null, app.getActiveFragment());
		AlertDialog dialog = awaitDialog("This allows you to link your show badge to this device.");
		((EditText) dialog.findViewById(R.id.email_address)).setText(badge);
		((EditText) dialog.findViewById(R.id.password)).setText(lastName);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The profile's import button: the warning, then the service chosen from the list. */
	private static void importFrom(MyProfileFragment profile, String service) {
		// Import first warns that unsaved changes are overwritten, and the service list follows
		// only after the warning is accepted.
		profile.importContact();
		awaitDialog("Importing will overwrite unsaved changes.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ListView services = awaitDialog("Import From").getListView();
		// The service is matched by the list item's value, so the name must match the label
		// exactly.
		for (int i = 0; i < services.getAdapter().getCount(); i++) {
			if (service.equals(services.getAdapter().getItem(i))) {
				shadowOf(services).performItemClick(i);
				return;
			}
		}
		// Fails the test when the list has no such service.
		throw new AssertionError("no import from " + service);
	}

	private SharedPreferences prefs(String name) {
		// Preferences are read through ShellUtils, not ctx.getSharedPreferences, which the first
		// test uses for Prefs directly.
		return ShellUtils.getSharedPreferences(ctx, name, Context.MODE_PRIVATE);
	}

	/**
	 * Twenty rounds of draining the main looper with 20 ms pauses, about 400 ms in all, give work
	 * on other threads time to post back its results.
	 */
	private static void idle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupted pause fails the test and does not continue silently.
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for a showing dialog with the text and returns it. */
	private static AlertDialog awaitDialog(final String text) {
		// Array holder, because the lambda cannot assign a local variable.
		final AlertDialog[] found = new AlertDialog[1];
		TestSupport.await(() -> {
			// Every shown dialog is checked, so when several match, the last one in the list is
			// returned.
			for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AlertDialog && d.isShowing() && StartTest.texts(d.getWindow().getDecorView()).contains(text)) {
					found[0] = (AlertDialog) d;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private HelpFragment awaitHelp() {
		TestSupport.await(() -> {
			// Help is a framework fragment tagged dialog, and it counts as ready only once its
			// WebView has loaded data with a base URL.
			android.app.Fragment f = app.getFragmentManager().findFragmentByTag("dialog");
			return f instanceof HelpFragment && f.getView() != null
					&& shadowOf((WebView) f.getView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL() != null;
		});
		return (HelpFragment) app.getFragmentManager().findFragmentByTag("dialog");
	}

	/** The settings row with the caption, as the list shows it. */
	private static View row(SettingsListFragment settings, String caption) {
		ListView list = (ListView) settings.getView().findViewById(R.id.settingsList);
		// The adapter is set asynchronously, so the search waits for it.
		TestSupport.await(() -> list.getAdapter() != null);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each position gets a freshly built row view, not the one on screen.
			View row = list.getAdapter().getView(i, null, list);
			TextView title = (TextView) row.findViewById(R.id.list_complex_title);
			if (title != null && caption.equals(title.getText().toString())) {
				// The position is kept in the row's tag so clickRow can click that list item.
				row.setTag(i);
				return row;
			}
		}
		throw new AssertionError("no settings row " + caption);
	}

	private static void clickRow(SettingsListFragment settings, String caption) {
		ListView list = (ListView) settings.getView().findViewById(R.id.settingsList);
		shadowOf(list).performItemClick((Integer) row(settings, caption).getTag());
	}

	/**
	 * Depth-first search that tests a view before its children and returns null when nothing
	 * matches.
	 */
	private static View find(View v, Predicate<View> wanted) {
		if (wanted.test(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), wanted);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Calls a method of the page's JavaScript bridge, as the page's script does. */
	private static void call(Object bridge, String method, boolean value) throws Exception {
		// getDeclaredMethod finds only methods declared on the bridge's own class; setAccessible
		// lets the call work even if the method is not public.
		Method m = bridge.getClass().getDeclaredMethod(method, boolean.class);
		m.setAccessible(true);
		m.invoke(bridge, value);
	}
}
