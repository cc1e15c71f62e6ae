/*
 * Sets up crash reporting, preferences, image loading and an Evernote session when the process
 * starts, and drives iBeacon region monitoring. Activities call startMonitoringBeacons or
 * stopMonitoringBeacons, which send local broadcasts; the receivers registered in onCreate turn
 * these into startMonitoring or stopMonitoring. Those two bind or unbind the shared BeaconManager
 * and act on region lists that IBeaconManger delivers through listener callbacks. Region entry and
 * exit callbacks keep a synchronized list of active region ids, which isInRegion reads. Static
 * counters fed by activityResumed and activityStopped track when the app leaves or returns to the
 * foreground, and static fields hold the application context, current activity and a saved map
 * route.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.agsconclave.R;
import com.evernote.client.android.EvernoteSession;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.HttpClientImageDownloader;
import com.rollbar.android.Rollbar;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class FMApplication extends MultiDexApplication implements
		BootstrapNotifier, RangeNotifier, BeaconConsumer {

	/**
	 * Created in startMonitoring once the region list arrives; stopMonitoring disables it and sets
	 * it back to null.
	 */
	private RegionBootstrap mRegionBootstrap;
	/**
	 * Set to null by stopMonitoring after unbinding, so the next startMonitoring fetches the
	 * instance again.
	 */
	private BeaconManager mBeaconManager;
	private BackgroundPowerSaver mBackgroundPowerSaver;
	private BroadcastReceiver startMonitoringReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An intent without a "foreground" message, including one with no extra at all, starts
			// background-mode monitoring. startMonitoringBeacons adds the extra only for
			// ScreenRendererActivity.
			if (intent.getStringExtra("message") != null && intent.getStringExtra("message").equals("foreground")) {
				startMonitoring(false);
			} else {
				startMonitoring(true);
			}
		}
	};
	private BroadcastReceiver stopMonitoringReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopMonitoring();
		}
	};

	public static final long BEACON_BACKGROUND_SCAN_PERIOD = 1000;
	public static final long BEACON_FOREGROUND_SCAN_PERIOD = 1000;
	/**
	 * Set true when the region bootstrap is created and false after unbinding.
	 */
	private static boolean isMonitoring;
	private static final String TAG = "debug";
	public static final String MIME_TYPE_PDF = "application/pdf";
	/**
	 * Synchronized because region callbacks and isInRegion can touch it from different threads.
	 * Each region entry adds one unique id and each exit removes one.
	 */
	private static List<String> activeRegions;
	private static Activity activity;

	static Context ctx;
	/**
	 * This counter and resumedActivities only grow; their difference is the number of activities
	 * resumed but not yet stopped.
	 */
	private static int stoppedActivities;
	private static int resumedActivities;
	static MapRoute route;

	private static final EvernoteSession.EvernoteService EVERNOTE_SERVICE = EvernoteSession.EvernoteService.PRODUCTION;
	private static final boolean SUPPORT_APP_LINKED_NOTEBOOKS = true;

	// Credentials for the Evernote API
	private static final String EVERNOTE_CONSUMER_KEY = "YOUR_EVERNOTE_CONSUMER_KEY";
	private static final String EVERNOTE_CONSUMER_SECRET = "YOUR_EVERNOTE_CONSUMER_SECRET";

	@Override
	public void onCreate() {
		super.onCreate();

		// Created first, so region callbacks and isInRegion find a list once onCreate has begun.
		activeRegions = Collections.synchronizedList(new ArrayList<String>());

		boolean isDebuggable;
		// The debuggable flag selects the Rollbar environment name, "debug" or "production".
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			isDebuggable = true;
		} else {
			isDebuggable = false;
		}
		Rollbar.init(this, getString(R.string.rollbar_api_key), isDebuggable ? "debug" : "production");
		Rollbar.setIncludeLogcat(true);

		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", 0);
		SharedPreferences profilePrefs = ShellUtils.getSharedPreferences(this, "FM_Profile", 0);
		// When the preferences are missing, every value defaults to an empty string. The trim
		// removes the stray space left when the first or last name is absent.
		Rollbar.setPersonData(prefs.getString("FMID", ""),
				(profilePrefs.getString("first_name", "") + " " + profilePrefs.getString("last_name", "")).trim(),
				profilePrefs.getString("email", ""));
		updateRollbarCustomData(this);

		// Initialize Beacon Manager and set layout
		if (mBeaconManager == null) {
			mBeaconManager = BeaconManager.getInstanceForApplication(this);
			// The beacon layout is added to the parser list only when no consumer is bound yet.
			if (mBeaconManager != null && !mBeaconManager.isAnyConsumerBound()) {
				mBeaconManager.getBeaconParsers().add(
						new BeaconParser().setBeaconLayout(getString(R.string.beacon_layout)));
			} else {
				Log.d("IBeacon", "Consumer already bound.");
			}
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Clearing selectedBooth at every process start means a booth choice never carries over
		// into a new process.
		editor.remove("selectedBooth");

		// Run initial app install setup.
		if (prefs.getBoolean("initialLaunch", true) == true) {
			editor.putBoolean("initialLaunch", false);
			editor.putBoolean("skipSplashScreen", true);
		}

		// commit writes synchronously, so these changes are stored before any activity reads them.
		editor.commit();

		SponsorGraphics.logAppOpen(this);

		// getContext and getSafeContext return null until this assignment runs.
		ctx = this;

		disableStrictMode();

		// Image loader setup runs synchronously, so ImageLoader is initialized before the first
		// activity loads images.
		initUniversalImageLoaderSync();

		// Both counters restart at zero in each new process.
		stoppedActivities = 0;
		resumedActivities = 0;

		SplashScreenFragment.Queue.clear(FMApplication.this);

		// Registering through LocalBroadcastManager means only broadcasts sent inside this process
		// start or stop monitoring.
		LocalBroadcastManager.getInstance(this).registerReceiver(startMonitoringReceiver,
				new IntentFilter("startMonitoring"));

		LocalBroadcastManager.getInstance(this).registerReceiver(stopMonitoringReceiver,
				new IntentFilter("stopMonitoring"));

		// Builds the Evernote session once and registers it as the singleton, with authentication
		// forced through the third-party app.
		new EvernoteSession.Builder(this).setEvernoteService(EVERNOTE_SERVICE)
				.setSupportAppLinkedNotebooks(SUPPORT_APP_LINKED_NOTEBOOKS)
				.setForceAuthenticationInThirdPartyApp(true)
				.build(EVERNOTE_CONSUMER_KEY, EVERNOTE_CONSUMER_SECRET).asSingleton();
	}

	/**
	 * Static code has no reference to the application instance, so the request reaches the
	 * instance receiver as a local broadcast.
	 */
	public static void startMonitoringBeacons(Activity activity) {
		Intent i = new Intent("startMonitoring");
		// message = "foreground" signals to monitor in foreground mode,
		// otherwise monitoring runs in background mode
		if (activity instanceof ScreenRendererActivity) {
			i.putExtra("message", "foreground");
		}
		LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
	}

	public static void stopMonitoringBeacons(Context ctx) {
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("stopMonitoring"));
	}

	public static void updateRollbarCustomData(Context ctx) {
		try {
			JSONObject customData = new JSONObject();
			customData.put("show", SyncEngine.abbreviation(ctx));
			customData.put("slug", SyncEngine.slug(ctx));
			try {
				customData.put("tablet_mode", Utils.isPanesTablet(ctx));
			} catch (Exception e) {
				e.printStackTrace();
			}
			Rollbar.setCustomData(customData);
		} catch (JSONException ignored) {
		}
	}

	/*
	 * Sets a StrictMode thread policy through reflection that permits disk
	 * reads and writes and only logs other violations.
	 */
	public static void disableStrictMode() {
		// Any failure, from class lookup through invoke, is logged as a warning and leaves the
		// current thread policy in place. The permit calls run after detectAll, so disk reads and
		// writes are exempt from detection while every other violation is logged.
		try {
			// Class StrictMode
			Class<?> strictModeClass = Class.forName("android.os.StrictMode", true, Thread.currentThread()
					.getContextClassLoader());
			Class<?> threadPolicyClass = Class.forName("android.os.StrictMode$ThreadPolicy", true, Thread
					.currentThread().getContextClassLoader());
			Class<?> threadPolicyBuilderClass = Class.forName("android.os.StrictMode$ThreadPolicy$Builder", true,
					Thread.currentThread().getContextClassLoader());

			// Method
			Method setThreadPolicyMethod = strictModeClass.getMethod("setThreadPolicy", threadPolicyClass);

			// Methods Builder
			Method detectAllMethod = threadPolicyBuilderClass.getMethod("detectAll");
			Method permitDiskReads = threadPolicyBuilderClass.getMethod("permitDiskReads");
			Method permitDiskWrites = threadPolicyBuilderClass.getMethod("permitDiskWrites");
			Method penaltyMethod = threadPolicyBuilderClass.getMethod("penaltyLog");
			Method buildMethod = threadPolicyBuilderClass.getMethod("build");

			// Get object
			Constructor<?> threadPolicyBuilderConstructor = threadPolicyBuilderClass.getConstructor();
			Object threadPolicyBuilderObject = threadPolicyBuilderConstructor.newInstance();

			// Execute method
			Object obj = detectAllMethod.invoke(threadPolicyBuilderObject);
			obj = penaltyMethod.invoke(obj);
			obj = permitDiskReads.invoke(obj);
			obj = permitDiskWrites.invoke(obj);
			obj = buildMethod.invoke(obj);

			// Set thread policy
			setThreadPolicyMethod.invoke(strictModeClass, obj);
		} catch (Exception ex) {

			Log.w("disableStrictMode", ex);

		}
	}

	public static boolean canDisplayPdf(Context context) {
		PackageManager packageManager = context.getPackageManager();
		Intent testIntent = new Intent(Intent.ACTION_VIEW);
		testIntent.setType(MIME_TYPE_PDF);
		// True when at least one activity resolves ACTION_VIEW for the PDF type with the default
		// category.
		if (packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		// Resolves a bare action with no type or data, and is true when any activity matches.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	public static void saveRoute(MapRoute savedRoute) {
		// Held in a static field, so the route is shared by all activities for the life of the
		// process.
		route = savedRoute;
	}

	public static void clearSavedRoute() {
		route = null;
	}

	public static MapRoute getRoute() {
		return route;
	}

	public static Context getContext() {
		return ctx;
	}

	/**
	 * Runs on the calling thread, which is the main thread when called from onCreate.
	 */
	private void initUniversalImageLoaderSync() {
		initUniversalImageLoader();
	}

	private void initUniversalImageLoader() {
		HttpParams params = new BasicHttpParams();
		// Connect and read timeouts are 10 * 1000 = 10000 ms each, and redirects are not followed.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
		HttpConnectionParams.setSoTimeout(params, 10 * 1000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpClientParams.setRedirecting(params, false);
		HttpProtocolParams.setUserAgent(params, "some_randome_user_agent");

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// The loader's pool of 5 threads shares one HttpClient, which is why the thread-safe
		// connection manager is used.
		ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);

		DefaultHttpClient httpClient = new DefaultHttpClient(manager, params);
		HttpClientImageDownloader imageDownloader = new HttpClientImageDownloader(this, httpClient);

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.threadPoolSize(5).memoryCache(new WeakMemoryCache()).imageDownloader(imageDownloader)
				.threadPriority(Thread.MAX_PRIORITY).build();
		// Initialize ImageLoader with previous config
		ImageLoader.getInstance().init(config);
	}

	public static void handleSilentException(Throwable exc) {
		Rollbar.reportException(exc);
	}

	/**
	 * When the number of stopped activities == resumed. Start the splash
	 * fragment queue.
	 * 
	 * @param ctx
	 */
	public static void activityStopped(Context ctx) {
		// Example: A resumes (resumed 1, stopped 0); B opens and resumes (2, 0); A stops (2, 1).
		// Leaving the app stops B (2, 2), the counts match, and the splash queue is enqueued.
		stoppedActivities++;
		if (resumedActivities == stoppedActivities) {
			SplashScreenFragment.Queue.enqueue(ctx);
		}
	}

	/**
	 * When the count of resumed activities - stopped activities = 1, the app
	 * has come back to the foreground and an app open is logged.
	 * 
	 * @param ctx
	 * @param logResmes
	 *            flag to indicate if the app open should be logged
	 */
	public static void activityResumed(Context ctx, boolean logResmes) {
		resumedActivities++;

		// Continuing the example, returning to the app resumes an activity (3, 2). The difference
		// is 1, so an app open is logged when logResmes is true.
		if ((resumedActivities - stoppedActivities) == 1 && logResmes) {
			// log app open
			SponsorGraphics.logAppOpen(ctx);
		}
	}

	@Override
	public void onBeaconServiceConnect() {
		// Called by the beacon library after bind. Monitoring starts for each region in the
		// delivered list; a failure for one region is logged and the loop moves on, and the
		// monitor notifier then forwards events to this instance's methods.
		IBeaconManger.getRegionsListAsync(ctx, new IBeaconManger.IBeaconRegionsListener() {

			@Override
			public void gotRegionsList(ArrayList<Region> regionsList) {
				for (Region r : regionsList) {
					try {
						mBeaconManager.startMonitoringBeaconsInRegion(r);
					} catch (RemoteException e) {
						Log.d(TAG, "FMApplication onBeaconServiceConnect() Error starting monitoring for region: "
								+ r.getUniqueId());
					}
				}

				mBeaconManager.setMonitorNotifier(new MonitorNotifier() {

					@Override
					public void didEnterRegion(Region region) {
						FMApplication.this.didEnterRegion(region);
					}

					@Override
					public void didExitRegion(Region region) {
						FMApplication.this.didExitRegion(region);
					}

					@Override
					public void didDetermineStateForRegion(int state, Region region) {
						FMApplication.this.didDetermineStateForRegion(state, region);
					}
				});
			}

		});
	}

	private void stopMonitoring() {
		// Disabling the bootstrap first stops it delivering region events while the regions are
		// torn down.
		if (mRegionBootstrap != null) {
			mRegionBootstrap.disable();
			mRegionBootstrap = null;
		}
		// The unbind and the reset of mBeaconManager and isMonitoring happen inside the
		// region-list callback, after every region has been stopped.
		if (mBeaconManager != null && mBeaconManager.isBound(FMApplication.this)) {
			IBeaconManger.getRegionsListAsync(FMApplication.this, new IBeaconManger.IBeaconRegionsListener() {

				@Override
				public void gotRegionsList(ArrayList<Region> regionsList) {
					for (Region r : regionsList) {
						try {
							mBeaconManager.stopMonitoringBeaconsInRegion(r);
						} catch (Exception e) {
							e.printStackTrace();
							Log.d(TAG, "Error stopping monitoring for region: " + r.getUniqueId());
						}
					}
					mBeaconManager.unbind(FMApplication.this);
					mBeaconManager = null;
					isMonitoring = false;
				}

			});

			// Runs on every stop while bound, without waiting on the region-list callback above.
			IBeaconManger.exitAllRegionsSync(FMApplication.this);
		}
	}

	/**
	 * @param backgroundMode Indicate if we're running in background mode (true) or foreground mode (false).
	 */
	private void startMonitoring(final boolean backgroundMode) {
		// Fetches the manager again, because stopMonitoring may have set it to null.
		if (mBeaconManager == null) {
			mBeaconManager = BeaconManager.getInstanceForApplication(this);
		}

		// If not bound
		if (mBeaconManager != null && !mBeaconManager.isBound(FMApplication.this)) {
			try {
				BeaconManager.setDebug(SyncEngine.isDevMode(this));
				// Set the period of time between scans in background mode (1s)
				mBeaconManager.setBackgroundBetweenScanPeriod(BEACON_BACKGROUND_SCAN_PERIOD);
				// Set the period of time between scans in foreground mode (1s)
				mBeaconManager.setForegroundBetweenScanPeriod(BEACON_FOREGROUND_SCAN_PERIOD);
				// Start PowerSaver in order to reduce beacon scanning when put
				// the app in the background
				mBackgroundPowerSaver = new BackgroundPowerSaver(this);
				// Bind mBeaconManager
				mBeaconManager.bind(this);
				// Set background mode is (true) or not (false).
				mBeaconManager.setBackgroundMode(backgroundMode);

				IBeaconManger.getRegionsListAsync(this, new IBeaconManger.IBeaconRegionsListener() {
					@Override
					public void gotRegionsList(ArrayList<Region> regionsList) {
						// Passing this as the BootstrapNotifier routes region entry and exit to
						// didEnterRegion and didExitRegion.
						mRegionBootstrap = new RegionBootstrap(FMApplication.this, regionsList);
						isMonitoring = true;
					}
				});

			} catch (Exception e) {
				// A failure anywhere in the setup is reported to Rollbar instead of crashing the
				// app.
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
		}
	}

	public static void setActivity(Activity a) {
		activity = a;
	}

	@Override
	public void didEnterRegion(Region region) {
		// activity is whatever setActivity last stored, and it is passed on even when null.
		IBeaconManger.handleRegionEntrySync(this, activity, region);

		// Entering the same region twice adds its id twice; each exit removes only one occurrence.
		activeRegions.add(region.getUniqueId());
	}

	@Override
	public void didExitRegion(Region region) {
		IBeaconManger.handleRegionExitSync(this, activity, region);

		// The argument is a String, so List.remove(Object) runs, not the index overload.
		activeRegions.remove(region.getUniqueId());
	}

	@Override
	public void didDetermineStateForRegion(int state, Region region) {
	}

	@Override
	public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
	}

	public static boolean isInRegion(String regionId) {
		return activeRegions.contains(regionId);
	}

	/**
	 * Does nothing when no manager exists, for example after stopMonitoring. Otherwise the mode
	 * change runs on an AsyncTask.
	 */
	public void setBackgroundScanMode(boolean isInBackground) {
		if (mBeaconManager != null) {
			SetBackgroundScanModeTask task = new SetBackgroundScanModeTask(mBeaconManager, this, isInBackground);
			task.execute();
		}
	}

	/**
	 * Takes the manager and consumer as fields instead of touching the application's fields, so a
	 * later change to mBeaconManager does not affect a task already scheduled.
	 */
	private static class SetBackgroundScanModeTask extends AsyncTask<Void, Void, Void> {

		private BeaconManager beaconManager;
		private BeaconConsumer beaconConsumer;
		private boolean isInBackground;

		public SetBackgroundScanModeTask(BeaconManager beaconManager, BeaconConsumer beaconConsumer,
				boolean isInBackground) {
			this.beaconManager = beaconManager;
			this.beaconConsumer = beaconConsumer;
			this.isInBackground = isInBackground;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Binding is checked again when the task runs, because stopMonitoring may unbind
			// between scheduling and execution.
			if (beaconManager != null && beaconManager.isBound(beaconConsumer)) {
				beaconManager.setBackgroundMode(isInBackground);
			}
			return null;
		}
	}

	public static Activity getActivity() {
		return activity;
	}

	/**
	 * Falls back to the application context stored in onCreate when the caller passes null.
	 */
	public static Context getSafeContext(Context ctx) {
		if (ctx == null) {
			return getContext();
		} else {
			return ctx;
		}
	}


	private class InitUniversalImageLoaderTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			initUniversalImageLoader();
			return null;
		}

	}

	/**
	 * Starts as true, so isInBackground reports background until onStart is first called.
	 */
	private static boolean inBackground = true;

	public static void onStop() {
		inBackground = true;
	}

	public static void onStart() {
		inBackground = false;
	}

	public static boolean isInBackground() {
		return inBackground;
	}
}
