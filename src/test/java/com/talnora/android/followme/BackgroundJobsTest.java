package com.talnora.android.followme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talnora.android.followme.TestSupport.count;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.IBeacon;
import com.talnora.stub.server.ShowServer;
import com.talnora.stub.server.Store;

import org.altbeacon.beacon.Region;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The background jobs (beacons and the beacon screens, geofences, the boot alarm, push,
 * the downloads service, the update check, usage statistics), started as the app starts them, with
 * Robolectric's shadows as the devices (Bluetooth, location) and the show server stand-in. Beacon
 * regions are entered by calling the app's BootstrapNotifier callbacks, as the beacon library does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.PageWebView.class)
public class BackgroundJobsTest {
	private static final String HANDOUT = ShowServer.BASE_URL + "/files/agsconclave/handouts/aurora-brochure.pdf";
	private Context ctx;
	private ActivityController<ScreenRendererActivity> dashboard;

	@Before
	public void setUp() {
		TestSupport.startServerAndReset();
		ctx = RuntimeEnvironment.getApplication();
		StartTest.connectNetwork(ctx);
	}

	@After
	public void tearDown() {
		TestSupport.finish();
	}

	@Test
	public void beaconRegionEntryNotifiesItsAlertOnceAndOpeningItShowsTheAlert() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// what the beacon caches hold before the show data arrives: nothing; the sync that swaps
		// the data in drops them
		assertTrue(IBeaconManger.getAllBeaconAlerts(ctx).isEmpty() && IBeaconManger.getRegionsMap(ctx).isEmpty());
		startApp();
		FMApplication beacons = (FMApplication) ctx;
		Region entrance = region("bc-1");
		beacons.didEnterRegion(entrance);
		Notification welcome = awaitNotification("Welcome to Hall A");
		assertEquals("Aurora Analytics shows live attendance dashboards at booth 101.", welcome.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// back within the alert's 60 minutes: no second notification; the hunt beacon at the Aurora
		// stand completes the AURORA101 goal of both hunts
		ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE).edit().putString("first_name", "Ann")
				.putString("last_name", "Lee").putString("email", "ann@example.com").commit();
		beacons.didExitRegion(entrance);
		beacons.didEnterRegion(entrance);
		beacons.didEnterRegion(region("bc-2"));
		TestSupport.await(() -> notifications("Treasure Hunt").size() == 2);
		Notification goal = null;
		for (Notification n : notifications("Treasure Hunt")) {
			if ("Expo Explorer - Completed Visit Aurora Analytics".equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) {
				goal = n;
			} else {
				assertEquals("Session Sleuth - Completed Visit Aurora Analytics", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			}
		}
		assertNotNull(goal);
		assertEquals(1, notifications("Welcome to Hall A").size());
		assertEquals(1, count("SELECT rowid FROM triggeredBeaconAlerts WHERE serverId = ?", "ba-1"));

		// the goal's notification opens the hunt, which shows the goal completed
		IBeaconLauncher launcher = Robolectric.buildActivity(IBeaconLauncher.class, shadowOf(goal.contentIntent).getSavedIntent()).setup().get();
		assertTrue(launcher.isFinishing());
		ScreenRendererActivity app = dashboard.newIntent(shadowOf(launcher).getNextStartedActivity()).get();
		TestSupport.await(() -> app.getActiveFragment() instanceof TreasureHuntFragment && page(app.getActiveFragment()) != null);
		String huntPage = page(app.getActiveFragment());
		assertTrue(huntPage.contains("<h1>Expo Explorer</h1>"));
		assertTrue(huntPage.contains("<li id=\"goal1\" class=\"completed\">"));
		assertTrue(huntPage.contains("Points: 10"));

		// the alert's notification opens the alert in the message center, also when the app is not running
		dashboard.pause().stop().destroy();
		ScreenRendererActivity opened = Robolectric.buildActivity(ScreenRendererActivity.class, shadowOf(welcome.contentIntent).getSavedIntent()).setup().get();
		TestSupport.await(() -> opened.getMenuFragment() instanceof AlertDetailFragment && page(opened.getMenuFragment()) != null);
		String alert = page(opened.getMenuFragment());
		assertTrue(alert.contains("Welcome to Hall A"));
		assertTrue(alert.contains("Aurora Analytics shows live attendance dashboards at booth 101."));
		assertTrue(alert.contains("agsconclave://exhibitor?exhibitor=ex-101"));
		assertEquals(1, count("SELECT rowid FROM triggeredBeaconAlerts WHERE serverId = ? AND read = 1", "ba-1"));

		// the usage statistics logged on the way reach the stand-in with the next upload
		TestSupport.await(() -> !SyncEngine.getFmid(ctx).isEmpty() && statistics("iBeacon Alert Opened", "ba-3"));
		assertTrue(statistics("iBeacon Alert Triggered", "ba-1"));
		assertTrue(statistics("ValidHuntCodeEntered", "aurora101"));
		assertEquals(0, count("SELECT rowid FROM userStatistics WHERE action = ?", "iBeacon Alert Triggered"));
	}

	@Test
	public void devBeaconScreensListTheBeaconsAndTheirAlerts() {
		TestSupport.syncShow(ctx);
		ListView beacons = awaitList(Robolectric.buildActivity(BeaconList.class).setup().get());
		assertEquals(2, beacons.getAdapter().getCount());
		assertTrue(StartTest.texts(beacons.getAdapter().getView(0, null, beacons)).contains("Name: Hall A Entrance\n"));
		// tapping a beacon fires its alerts, as entering its region would
		beacons.performItemClick(null, 0, 0);
		awaitNotification("Welcome to Hall A");

		// the beacons' alerts (not the geofence's)
		ListView alerts = awaitList(Robolectric.buildActivity(BeaconMessagesList.class).setup().get());
		assertEquals(2, alerts.getAdapter().getCount());
		assertTrue(StartTest.texts(alerts.getAdapter().getView(1, null, alerts)).contains("ServerId: ba-3\n"));

		BeaconDebugScreen ranging = Robolectric.buildActivity(BeaconDebugScreen.class).setup().get();
		assertEquals("No Beacons in range", ((TextView) ranging.findViewById(android.R.id.empty)).getText().toString());
	}

	@Test
	public void enteringTheGeofenceTriggersItsAlert() throws Exception {
		// the first start: the geofence service starts before the sync, which hands it the fences
		Robolectric.buildActivity(LaunchScreen.class).setup();
		ServiceController<GeofenceService> service = Robolectric.buildService(GeofenceService.class, startedService(GeofenceService.class))
				.create().startCommand(0, 1);
		try {
			final GeofenceService geofences = service.get();
			StartTest.awaitStartedActivity();
			TestSupport.await(() -> geofences.geofenceList.size() == 1);
			assertEquals(60f, ctx.getSharedPreferences(GeofenceService.GEOFENCE_PREFS, Context.MODE_PRIVATE).getFloat(GeofenceService.SCAN_INTERVAL, 0), 0f);
			// it listens for locations again after its sleep
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
			assertTrue(geofences.listening);

			move(geofences.currentProvider, 41.8861, -87.6152);
			Notification alert = awaitNotification("Happy hour at the Pavilion");
			assertEquals("Waypoint Institute serves drinks at its tent until 18:00.", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			assertEquals(1, count("SELECT rowid FROM userStatistics WHERE action = ? AND serverId = ?", "Geofence Entered", "gf-1"));

			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
			move(geofences.currentProvider, 41.8890, -87.6200);
			TestSupport.await(() -> count("SELECT rowid FROM userStatistics WHERE action = ? AND serverId = ?", "Geofence Exited", "gf-1") == 1);
			assertEquals(1, notifications("Happy hour at the Pavilion").size());
		} finally {
			service.destroy();
		}
	}

	@Test
	public void geofenceServiceWithNoFencesEndsItsCycleWhenDestroyed() {
		// before the first sync there are no fences: the cycle sleeps without listening
		ServiceController<GeofenceService> service = Robolectric.buildService(GeofenceService.class).create().startCommand(0, 1);
		GeofenceService geofences = service.get();
		assertFalse(geofences.listening);
		service.destroy();
		assertFalse(geofences.handler.hasCallbacks(geofences.sleepTimer) || geofences.handler.hasCallbacks(geofences.listenTimer));
	}

	@Test
	public void bootInstallsTheAlarmAndTheAlarmPostsTheNewestAlert() throws Exception {
		TestSupport.syncShow(ctx);
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(startedService(GeofenceService.class));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.getIntervalMs());

		alarm.operation.send();
		runAlertService();
		Notification newest = awaitNotification("Live demo at booth 101");
		assertEquals("Aurora Analytics shows live attendance dashboards daily at 11:00.", newest.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(newest.contentIntent).getSavedIntent();
		assertEquals(LaunchScreen.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("force_sync", false));

		// nothing newer at the next alarm
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		alarm.operation.send();
		runAlertService();
		assertTrue(shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}

	@Test
	public void pushRegistersAndAMessageMarksAnUpdateTheDashboardFetches() throws Exception {
		startApp();
		// the start registers for push; the id goes to the stand-in with the user information
		runStartedService(GCMIntentService.class);
		String pushId = ShellUtils.getSharedPreferences(ctx, "GCM", Context.MODE_PRIVATE).getString("id", "");
		assertEquals(GCMRegistrar.getRegistrationId(ctx), pushId);
		assertFalse(pushId.isEmpty());
		SyncEngine.sendUserInformation(ctx);
		JSONObject user = Store.first("users", "fmid", SyncEngine.getFmid(ctx));
		assertEquals(pushId, user.getString("gcm_id"));

		// the profile changed on the server; its push arrives while the dashboard is paused
		JSONObject profile = new JSONObject().put("fn", "Ann").put("ln", "Lee").put("e", "ann@example.com").put("profile_version", 5);
		user.put("profile", profile).put("pversion", 5);
		dashboard.pause();
		push();
		TestSupport.await(() -> GCMIntentService.updateAvailable);
		assertEquals("", ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE).getString("first_name", ""));

		dashboard.resume();
		assertFalse(GCMIntentService.updateAvailable);
		TestSupport.await(() -> "Ann".equals(ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE).getString("first_name", "")));
	}

	@Test
	public void queuedDownloadIsResumedByTheServiceAtTheNextStart() throws Exception {
		TestSupport.syncShow(ctx);
		byte[] full = Files.readAllBytes(new File(ShowServer.dataDir(), "files/agsconclave/handouts/aurora-brochure.pdf").toPath());
		// queued in an earlier run that ended after 100 bytes (marked here as 'x')
		DownloadsManager.addDownload(ctx, "exhibitorHandout", "ex-101", "Aurora Analytics", "eh-1", "Aurora Product Brochure", HANDOUT);
		long rowid = longValue("SELECT rowid FROM userDownloads WHERE url = ?", HANDOUT);
		// (the app's own files: there is no external storage here)
		File partial = ctx.getFileStreamPath("Aurora_Product_Brochure_" + rowid + ".pdf");
		byte[] received = new byte[100];
		Arrays.fill(received, (byte) 'x');
		Files.write(partial.toPath(), received);
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

		Robolectric.buildActivity(LaunchScreen.class).setup();
		StartTest.awaitStartedActivity();
		Intent start = startedService(DownloadsManager.class);
		assertNotNull(start);
		// while a download waits, the network coming back starts the service too
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(startedService(DownloadsManager.class));
		ServiceController<DownloadsManager> service = Robolectric.buildService(DownloadsManager.class, start).create().startCommand(0, 1);
		try {
			TestSupport.await(() -> longValue("SELECT count(*) FROM userDownloads WHERE completed = 1 AND localPath = ?", partial.getAbsolutePath()) == 1);
		} finally {
			service.destroy();
		}
		// only the missing bytes were fetched
		byte[] expected = full.clone();
		System.arraycopy(received, 0, expected, 0, received.length);
		assertArrayEquals(expected, Files.readAllBytes(partial.toPath()));
	}

	@Test
	public void downloadTheServerRefusesIsMarkedFailedAndTheNextOneStillRuns() throws Exception {
		TestSupport.syncShow(ctx);
		String missing = HANDOUT.replace("aurora-brochure.pdf", "withdrawn-podcast.mp3");
		DownloadsManager.addDownload(ctx, "exhibitorHandout", "ex-101", "Aurora Analytics", "eh-2", "Aurora Podcast", missing);
		DownloadsManager.addDownload(ctx, "exhibitorHandout", "ex-101", "Aurora Analytics", "eh-1", "Aurora Product Brochure", HANDOUT);
		// the brochure was last tried in an earlier run: the new podcast (the stand-in answers 404) goes first
		UserDatabase.getDatabase(ctx).execSQL("UPDATE userDownloads SET lastAttempt = 1 WHERE url = ?", new Object[] { HANDOUT });
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

		Robolectric.buildActivity(LaunchScreen.class).setup();
		StartTest.awaitStartedActivity();
		ServiceController<DownloadsManager> service = Robolectric.buildService(DownloadsManager.class, startedService(DownloadsManager.class)).create().startCommand(0, 1);
		try {
			TestSupport.await(() -> longValue("SELECT completed FROM userDownloads WHERE url = ?", HANDOUT) == 1);
		} finally {
			service.destroy();
		}
		assertEquals(2, longValue("SELECT status FROM userDownloads WHERE url = ?", missing));
	}

	@Test
	public void updateCheckShowsTheSyncBannerWhenTheStandInHasNewerDataAndTheSyncClearsIt() throws Exception {
		ScreenRendererFragment.serverHasUpdates = true;
		startApp();
		// the check at the dashboard's start finds the data current
		TestSupport.await(() -> !ScreenRendererFragment.serverHasUpdates);
		WebView page = dashboardPage(dashboard.get());
		// the device holds data version 0, the stand-in version 1: the next check (the dashboard
		// starting again) shows the banner
		ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putInt("show_version", 0).commit();
		assertEquals("Dashboard.showSyncAlert(true, \"New information is available, tap here to sync \u2191\", \"agsconclave:\\/\\/sync\")",
				nextBanner(page));

		// its link syncs the show again, after which the check hides it
		PanesURILauncher.launchUri(dashboard.get(), Uri.parse("agsconclave://sync"), dashboard.get().getActiveFragment());
		Intent restart = StartTest.awaitStartedActivity();
		assertEquals(LaunchScreen.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.getBooleanExtra("force_sync", false));
		Robolectric.buildActivity(LaunchScreen.class, restart).setup();
		StartTest.awaitStartedActivity();
		assertEquals(1, ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getInt("show_version", 0));
		assertTrue(nextBanner(page).startsWith("Dashboard.showSyncAlert(false, "));
	}

	private void startApp() {
		Robolectric.buildActivity(LaunchScreen.class).setup();
		dashboard = Robolectric.buildActivity(ScreenRendererActivity.class, StartTest.awaitStartedActivity()).setup();
		StartTest.awaitScreen(dashboard.get(), "dashboard");
	}

	private static ListView awaitList(Activity screen) {
		final ListView list = (ListView) screen.findViewById(android.R.id.list);
		TestSupport.await(() -> list.getAdapter() != null);
		return list;
	}

	/** The region the app monitors for the beacon. */
	private Region region(String beaconId) {
		for (Map.Entry<Region, IBeacon> beacon : IBeaconManger.getRegionsMap(ctx).entrySet()) {
			if (beaconId.equals(beacon.getValue().serverId)) {
				return beacon.getKey();
			}
		}
		throw new AssertionError("no region for " + beaconId);
	}

	private void move(String provider, double latitude, double longitude) {
		Location here = new Location(provider);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setAccuracy(10);
		here.setTime(System.currentTimeMillis());
		here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	private void push() {
		Intent message = new Intent(GCMRegistrar.INTENT_FROM_GCM_MESSAGE);
		message.setPackage(ctx.getPackageName());
		message.addCategory(ctx.getPackageName());
		message.putExtra("message", "update");
		ctx.sendBroadcast(message);
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService(GCMIntentService.class);
	}

	private void runAlertService() {
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService(AlertService.class);
	}

	/** Runs the started intent service of the class, as Android would, until it has handled its intent. */
	private void runStartedService(Class<? extends IntentService> type) {
		Intent intent = startedService(type);
		assertNotNull(type.getName(), intent);
		ServiceController<? extends IntentService> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		TestSupport.await(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
	}

	/** The next started service of the class (the ones of other classes are dropped), or null. */
	private static Intent startedService(Class<?> type) {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	private Notification awaitNotification(final String title) {
		TestSupport.await(() -> !notifications(title).isEmpty());
		return notifications(title).get(0);
	}

	private List<Notification> notifications(String title) {
		List<Notification> found = new ArrayList<Notification>();
		for (Notification n : shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TITLE);
			if (t != null && title.equals(t.toString())) {
				found.add(n);
			}
		}
		return found;
	}

	private boolean statistics(String action, String serverId) {
		for (JSONObject row : Store.find("userStatistics", "fmid", SyncEngine.getFmid(ctx))) {
			if (action.equals(row.optString("action")) && serverId.equals(row.optString("serverId"))) {
				return true;
			}
		}
		return false;
	}

	private static String page(Fragment f) {
		if (f.getView() == null) {
			return null;
		}
		WebView webView = (WebView) f.getView().findViewById(com.talnora.android.followme.agsconclave.R.id.webview);
		return shadowOf(webView).getLastLoadDataWithBaseURL() != null ? shadowOf(webView).getLastLoadDataWithBaseURL().data : null;
	}

	private static WebView dashboardPage(ScreenRendererActivity app) {
		return (WebView) app.getActiveFragment().getView().findViewById(com.talnora.android.followme.agsconclave.R.id.webview);
	}

	/** Starts the dashboard again, which checks for newer data; returns the sync banner script run then. */
	private String nextBanner(WebView page) {
		// the checks started earlier (the page's load, a sync's end) have shown their banner
		TestSupport.awaitBackgroundTasks();
		shadowOf(Looper.getMainLooper()).idle();
		page.evaluateJavascript("", null);
		dashboard.pause().stop().start().resume();
		TestSupport.await(() -> shadowOf(page).getLastEvaluatedJavascript() != null
				&& shadowOf(page).getLastEvaluatedJavascript().startsWith("Dashboard.showSyncAlert("));
		return shadowOf(page).getLastEvaluatedJavascript();
	}

	private long longValue(String sql, String... args) {
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}
}
