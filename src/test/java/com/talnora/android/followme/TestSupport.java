package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.talnora.android.followme.agsconclave.R;
import com.talnora.stub.server.ShowServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Helpers for tests of the app's jobs: the show server stand-in, a clean app and stand-in for each
 * test (startServerAndReset before it, finish after it) and waiting for background work while the
 * main looper (LooperMode PAUSED) is idled.
 */
public final class TestSupport {
	/**
	 * Static state of the app that would carry one test's show, files, screens and flags into the
	 * next (each test gets a new application and new files, while the app's classes stay loaded):
	 * "Class field..." set back to null, false or 0, or emptied ("field()") where it starts as an
	 * empty collection (or a worker thread waits on it).
	 */
	private static final String[] APP_STATICS = {
		"SyncEngine devMode progressDelegate runningSync waitingDelegates() downloadedUpdates updateAvailable updateRequired cancelled",
		"UserDatabase sTimedActions", "ShellStats database sTimedActions", "Installation sID",
		"ShellUtils shellData updateShowListTask syncShellStatsTask refreshShellData",
		"ImageCaching urlsToCache()",
		"IBeaconManger regionsList regionsMap allBeaconsList allbeaconAlerts getRegionsContext getRegionsListener",
		"FMApplication isMonitoring activity route", "ScreenRendererActivity beaconMonitoring",
		"ScreenRendererFragment initialTargetShown serverHasUpdates millisTillRepeat devDeviceIds language",
		"FMDatabaseConveniences cachedTrackSchedulesForSessionType() cachedSchedulesForSessionType() cachedTrackHierachy",
		"EventFilterCache savedCaches()", "ScheduleView listeners()", "MyScheduleFragment currentDay", "Ars currentTime schedulesWithOpenQuestions()",
		"MapRouter mapRouteNodes allConnections", "GuidedTourStopFragment cachedHTML()", "DataTypes.Place pBounds",
		"GuidedToursHelper standardTours premiumTours ownedSkus priceMap priceViewQueue downloadAllFilesStarted",
		"BillingHelper latestPurchase completedHandler", "PhotosGridViewFragment photos getPhotosTask numPhotosToLoad",
		"SocialPictures photos numPhotosToLoad", "HitListToVisitFragment initHitListToVisit",
		"DownloadsManager downloadListeners() sRunning runningService currentDownloadRowid",
		"GCMIntentService updateAvailable delegate", "GCMRegistrar handler pendingRegistration",
		"GeofenceService serviceRunning", "BootReceiver installed", "ConnectivityCheck networkReceiver receiverContext",
		"LaunchScreen ctx shellRefreshRequested scaledImage isExhDevice", "SplashScreenFragment showingGraphic scaledSponsor",
		"ShellFragment refreshRequested millisTillRepeat", "PanesURILauncher mActivity mCurrentFragment",
		"FriendDetailFragment mCallback", "CaptureLeadsFragment savedCallback currentFragment",
		"FlexibleActionBar.QuickAccessModule instance", "ContextualHelp.HelpManager _this", "FMTemplateTheme webView deviceIdString",
		"ExhibitorsListFragment language boothSort", "PlacesListFragment language", "MyProfileFragment loaderInitialized optionalFields",
	};

	/** The activities of the running test that are not destroyed, with their state (1 created, 2 started, 3 resumed). */
	private static final Map<Activity, Integer> activities = new LinkedHashMap<Activity, Integer>();

	private TestSupport() {
	}

	/**
	 * Starts the show server stand-in with only its seed data, and gives the app a clean start: no
	 * handle, cache, screen or flag of an earlier test.
	 */
	public static void startServerAndReset() {
		// The server keeps running across tests; reset drops whatever an earlier test posted to
		// it.
		ShowServer.start();
		ShowServer.reset();
		forgetBroadcastReceivers();
		FMDatabase.resetDatabase();
		UserDatabase.resetDatabase();
		AdEngine.resetDatabase();
		AdEngine.resetActiveAds();
		SyncEngine.clearShowRecordCache();
		SyncEngine.resetThemeObjects();
		try {
			// Each entry is a class name in this package followed by its fields. A name that no
			// longer matches fails the test at once with an AssertionError.
			for (String entry : APP_STATICS) {
				String[] names = entry.split(" ");
				Class<?> type = Class.forName(TestSupport.class.getPackage().getName() + "." + names[0]);
				for (int i = 1; i < names.length; i++) {
					Field f = type.getDeclaredField(names[i].replace("()", ""));
					f.setAccessible(true);
					if (!names[i].endsWith("()")) {
						// Booleans become false, other primitives 0, and references null. For a
						// long or float field, Field.set widens the Integer 0.
						f.set(null, f.getType() == boolean.class ? Boolean.FALSE : f.getType().isPrimitive() ? (Object) 0 : null);
					} else if (f.get(null) instanceof Map) {
						((Map<?, ?>) f.get(null)).clear();
					} else if (f.get(null) != null) {
						((Collection<?>) f.get(null)).clear();
					}
				}
			}
			// the image cache in this test's files at once (a caching thread of an earlier test must not write elsewhere)
			synchronized (ImageCaching.class) {
				// Both set to null so that initialize builds them again for this test's files.
				for (String name : new String[] { "downloadsPath", "downloadedUrls" }) {
					Field f = ImageCaching.class.getDeclaredField(name);
					f.setAccessible(true);
					f.set(null, null);
				}
				java.lang.reflect.Method init = ImageCaching.class.getDeclaredMethod("initialize", Context.class);
				init.setAccessible(true);
				init.invoke(null, RuntimeEnvironment.getApplication());
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// this test's user database, opened before anything of an earlier test could open its own
		UserDatabase.getDatabase(RuntimeEnvironment.getApplication());
		// The map outlives tests; the previous test's activities belong to an application that is
		// gone. Each test registers new callbacks on its own application.
		activities.clear();
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle state) {
				activities.put(a, 1);
			}

			public void onActivityStarted(Activity a) {
				activities.put(a, 2);
			}

			public void onActivityResumed(Activity a) {
				activities.put(a, 3);
			}

			public void onActivityPaused(Activity a) {
				activities.put(a, 2);
			}

			public void onActivityStopped(Activity a) {
				activities.put(a, 1);
			}

			public void onActivitySaveInstanceState(Activity a, Bundle state) {
			}

			public void onActivityDestroyed(Activity a) {
				activities.remove(a);
			}
		});
	}

	/**
	 * Ends what the test left running, as when the user closes the app once its screens have
	 * loaded: lets the background work started so far end, destroys the activities (their timers,
	 * receivers, listeners and client sync stop) and stops the location poll.
	 */
	public static void finish() {
		// Awaited before the activities go, and again at the end for any work their teardown
		// started.
		awaitBackgroundTasks();
		Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		List<Activity> open = new ArrayList<Activity>(activities.keySet());
		// Newest first, as a back stack unwinds.
		Collections.reverse(open);
		for (Activity a : open) {
			Integer state = activities.get(a);
			// An activity destroyed during an earlier one's teardown is already gone from the map.
			if (state == null) {
				continue;
			}
			// Only the lifecycle steps an activity has not yet gone back through are called, each
			// once: pause if resumed, stop if started, then destroy.
			if (state == 3) {
				instrumentation.callActivityOnPause(a);
			}
			if (state >= 2) {
				instrumentation.callActivityOnStop(a);
			}
			instrumentation.callActivityOnDestroy(a);
			// Work the teardown posts runs before the next activity goes.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The location provider's timers outlive the activities. Both are cancelled and the
		// instance dropped, so the next test makes its own.
		if (MapsLocationProvider.instance != null) {
			for (String timer : new String[] { "mTimer", "mClearTimer" }) {
				Timer t = (Timer) field(MapsLocationProvider.instance, timer);
				if (t != null) {
					t.cancel();
				}
			}
			MapsLocationProvider.instance = null;
		}
		awaitBackgroundTasks();
	}

	/**
	 * The LocalBroadcastManager singleton outlives a test's application, whose receivers stay
	 * registered with it: each test gets a new manager, as each start of the app has its own, with
	 * the receivers this test's application registered (FMApplication's, in its onCreate).
	 */
	@SuppressWarnings("unchecked")
	private static void forgetBroadcastReceivers() {
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
			receivers.setAccessible(true);
			// The receivers of the old manager are read before it is dropped. A manager never
			// created means nothing to carry over.
			Map<Object, List<IntentFilter>> registered = instance.get(null) != null
					? (Map<Object, List<IntentFilter>>) receivers.get(instance.get(null)) : Collections.<Object, List<IntentFilter>>emptyMap();
			instance.set(null, null);
			Application app = RuntimeEnvironment.getApplication();
			// Only receivers held in fields of the application class are registered again; every
			// other registration goes with the old manager. Fields of other types give null, which
			// is never a key.
			for (Field f : app.getClass().getDeclaredFields()) {
				f.setAccessible(true);
				Object receiver = BroadcastReceiver.class.isAssignableFrom(f.getType()) ? f.get(app) : null;
				for (IntentFilter filter : registered.containsKey(receiver) ? registered.get(receiver) : Collections.<IntentFilter>emptyList()) {
					LocalBroadcastManager.getInstance(app).registerReceiver((BroadcastReceiver) receiver, filter);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Object field(Object target, String name) {
		try {
			Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public interface Condition {
		boolean holds();
	}

	/** Idles the main looper until the condition holds; fails after 30 s. */
	public static void await(Condition condition) {
		// The deadline is 30000 ms from now. A condition that already holds returns without
		// idling.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The pause lets background threads move on between idles.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Waits until the background work started so far has run: the AsyncTasks (one after another,
	 * or in the pool) and the user information uploads.
	 */
	public static void awaitBackgroundTasks() {
		// One marker per executor, each counted down once its executor reaches it. Together with
		// an idle pool this means the tasks started so far have run.
		final CountDownLatch done = new CountDownLatch(2);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		try {
			Field uploads = SyncEngine.class.getDeclaredField("userExecutor");
			uploads.setAccessible(true);
			((ExecutorService) uploads.get(null)).execute(done::countDown);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		await(() -> done.getCount() == 0 && pool.getActiveCount() == 0);
		// Delivers the results the finished tasks posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle(); // their results
	}

	/** Runs SyncEngine.sync (the forced sync of the launch screen) and waits until it reports back. */
	public static void syncShow(Context ctx) {
		final AtomicBoolean done = new AtomicBoolean();
		SyncEngine.sync(ctx, new SyncEngine.Delegate() {
			public void syncDone() {
				done.set(true);
			}
		}, false, false);
		await(new Condition() {
			public boolean holds() {
				return done.get();
			}
		});
	}

	/** The number of rows of a query of the user database. */
	public static int count(String sql, String... args) {
		Cursor c = UserDatabase.getDatabase(RuntimeEnvironment.getApplication()).rawQuery(sql, args);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	public static WebView webView(Fragment f) {
		return (WebView) f.getView().findViewById(R.id.webview);
	}

	/** Waits for the page of a template screen; returns it. */
	public static String page(final Fragment f) {
		await(() -> f.getView() != null);
		return loadedPage(webView(f));
	}

	/** Waits until the web view has a page; returns it. */
	public static String loadedPage(View webView) {
		await(() -> shadowOf((WebView) webView).getLastLoadDataWithBaseURL() != null);
		return shadowOf((WebView) webView).getLastLoadDataWithBaseURL().data;
	}

	/** The titles on the shown day of my schedule, as drawn. */
	public static String scheduleOf(final Fragment mySchedule) {
		await(() -> mySchedule.getView() != null);
		final ScheduleView schedule = (ScheduleView) mySchedule.getView().findViewById(R.id.schedule);
		// The view needs a date and a size before it is drawn; the titles are read after the draw.
		await(() -> schedule.getCurrentDate() != null && schedule.getWidth() > 0);
		draw(schedule);
		return schedule.getContentDescription().toString();
	}

	public static void draw(View v) {
		// createBitmap throws for a zero width or height. scheduleOf waits for a width, but not
		// for a height.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Waits for a dialog showing the text; returns all its texts. */
	public static String awaitDialog(final String text) {
		final String[] texts = new String[1];
		await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Gives the empty text while no dialog is showing, so asking for "" matches at once.
			texts[0] = d != null && d.isShowing() ? StartTest.texts(d.getWindow().getDecorView()) : "";
			return texts[0].contains(text);
		});
		return texts[0];
	}

	/** What another device or the show's web site asks of the stand-in: GET path; the answer. */
	public static String get(String path) throws Exception {
		return answer((HttpURLConnection) new URL(ShowServer.BASE_URL + path).openConnection());
	}

	/** POST path with a form (or JSON) body; the answer. */
	public static String post(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(ShowServer.BASE_URL + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// A body starting with "{" goes as JSON, anything else as form data.
		c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		return answer(c);
	}

	private static String answer(HttpURLConnection c) throws Exception {
		InputStream in = c.getInputStream();
		try {
			// "\A" reads the whole stream as one token. An empty answer makes next() throw, and an
			// HTTP error status makes getInputStream throw.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}

	/**
	 * A WebView that finishes loading each page it is given (the client hears onPageStarted and
	 * onPageFinished) and keeps every script the app runs in it (the framework shadow keeps only
	 * the last).
	 */
	@Implements(WebView.class)
	public static class PageWebView extends ShadowWebView {
		final List<String> scripts = new ArrayList<String>();

		@Implementation
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			// The client hears start and finish before the shadow records the page. A wait on
			// getLastLoadDataWithBaseURL therefore ends only after the callbacks have run.
			performSuccessfulPageLoadClientCallbacks();
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		}

		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			// Every script is kept in order, while the parent keeps only the last.
			scripts.add(script);
			super.evaluateJavascript(script, callback);
		}
	}
}
