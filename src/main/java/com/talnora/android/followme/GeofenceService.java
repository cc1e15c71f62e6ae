/*
 * Runs a polling geofence monitor. It keeps a list of circular fences and the subset the device is
 * inside. On each location fix it compares distances with radii and broadcasts ENTERED_GEOFENCE or
 * EXITED_GEOFENCE for each change. Fence changes arrive as package-local broadcasts and are
 * applied on a two-thread executor under a shared lock. Location updates are switched on and off
 * by two handler timers: the listen timer enables them for the scan interval when fences exist,
 * then the sleep timer disables them for the sleep interval. Each timer posts the other.
 */
package com.talnora.android.followme;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.talnora.android.followme.DataTypes.FMGeofence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

public class GeofenceService extends Service {
	
	/**
	 * Fences are equal by id alone. List contains and remove therefore match a fence to the stored
	 * entry with the same id, even if its coordinates or radius differ.
	 */
	protected class Geofence {
		public String id;
		public double radius;
		public Location location;
		
		@Override
		public boolean equals(Object obj) {
			return obj instanceof Geofence && id.equals(((Geofence)obj).id);
		}
	}
	
	/**
	 * After the list is replaced, the last known location is checked again, so entries and exits
	 * are reported without waiting for the next fix.
	 */
	protected class GeofenceUpdateTask implements Runnable {
		List<FMGeofence> geofences;
		
		public GeofenceUpdateTask(List<FMGeofence> geofences) {
			this.geofences = geofences;
		}

		@Override
		public void run() {
			updateGeofences(geofences);
			handleLocationUpdate(currentLocation);
		}
	}
	
	protected class GeofenceRemoveTask implements Runnable {

		@Override
		public void run() {
			removeGeofences();
		}
		
	}
	
	protected class AddSingleGeofenceTask implements Runnable {
		Geofence geofence;

		public AddSingleGeofenceTask(Geofence geofence) {
			this.geofence = geofence;
		}

		@Override
		public void run() {
			// The new fence is tested against the last known location right away.
			addSingleGeofence(geofence);
			handleLocationUpdate(currentLocation);
		}
		
	}
	
	protected class RemoveSingleGeofenceTask implements Runnable {
		String id;
		
		public RemoveSingleGeofenceTask(String id) {
			this.id = id;
		}

		@Override
		public void run() {
			removeSingleGeofence(id);
		}
	}
	
	public static final String GEOFENCE_PREFS = "geofence_prefs";
	public static final String UPDATE_GEOFENCES = "com.talnora.android.followme.UPDATE_GEOFENCES";
	public static final String REMOVE_GEOFENCES = "com.talnora.android.followme.REMOVE_GEOFENCES";
	public static final String ADD_SINGLE_GEOFENCE = "com.talnora.android.followme.ADD_GEOFENCE";
	public static final String REMOVE_SINGLE_GEOFENCE = "com.talnora.android.followme.REMOVE_GEOFENCE";
	public static final String ENTERED_GEOFENCE = "com.talnora.android.followme.ENTERED_GEOFENCE";
	public static final String EXITED_GEOFENCE = "com.talnora.android.followme.EXITED_GEOFENCE";
	public static final String SLEEP_INTERVAL = "geofenceSleepInterval";
	public static final String SCAN_INTERVAL = "geofenceScanInterval";
	public static final String UPDATE_INTERVAL = "geofenceUpdateInterval";
	public static final String UPDATE_DISTANCE = "geofenceUpdateDistance";
	/**
	 * Interval values are in seconds, because getIntervalValue multiplies by 1000. Sleep is 1800
	 * s, which is 30 minutes; scan is 60 s; the update interval is 10 s. The update distance is in
	 * metres, as passed to requestLocationUpdates.
	 */
	public static final float DEFAULT_SLEEP_INTERVAL = 30*60;	
	public static final float DEFAULT_SCAN_INTERVAL = 60;
	public static final float DEFAULT_UPDATE_INTERVAL = 10;
	public static final float DEFAULT_UPDATE_DISTANCE = 5;

	/**
	 * Set to true in onStartCommand.
	 */
	public static boolean serviceRunning = false;
	
	/**
	 * Guards geofenceList and currentFences, which executor threads and handleLocationUpdate read
	 * and replace.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	
	/**
	 * defaultProvider starts as the network provider. updateLocationProvider replaces it with the
	 * first listed provider when no network provider exists.
	 */
	String currentProvider, defaultProvider = LocationManager.NETWORK_PROVIDER;
	
	protected Location currentLocation;
	
	protected SQLiteDatabase database;
	protected LocationManager locationManager;
	protected List<Geofence> geofenceList, currentFences;
	ScheduledThreadPoolExecutor geofenceTaskExecutor;
	Handler handler;
	Runnable sleepTimer, listenTimer;
	
	int threadCount;
	protected static final int SERVICE_THREADS = 2;
	
	public GeofenceService() {
	}

	LocationListener locationListener = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			// A newly enabled provider is adopted only if it is the best enabled fine-accuracy
			// provider. While listening, updates are then moved to it with the stored interval and
			// distance.
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			if (provider.equals(locationManager.getBestProvider(criteria, true))) {
				currentProvider = provider;
				if (listening) {
					locationManager.removeUpdates(locationListener);
					
					float updateDistance = getFloatValue(UPDATE_DISTANCE, DEFAULT_UPDATE_DISTANCE);
					long updateInterval = getIntervalValue(UPDATE_INTERVAL, DEFAULT_UPDATE_INTERVAL);
								
					locationManager.requestLocationUpdates(currentProvider, updateInterval, updateDistance, locationListener);
				}
			}
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			// Losing the provider in use triggers a fresh choice through updateLocationProvider.
			if (provider.equals(currentProvider)) {
				updateLocationProvider();
			}
		}
		
		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				currentLocation = location;
				// The fence check runs on the executor, not on the listener's thread. It reads
				// currentLocation when it runs, so it may use a newer fix than this one.
				geofenceTaskExecutor.execute(new Runnable() {
					
					@Override
					public void run() {
						handleLocationUpdate(currentLocation);
					}
				});
			}
		}
	};
	boolean listening = false;

	/**
	 * Loads every non-deleted fence from the database and sends it in the "geofences" extra to
	 * this app's package only. The service's receiver then applies it.
	 */
	public static void setGeofences(Context ctx) {
		Intent i = new Intent();
		i.setAction(UPDATE_GEOFENCES);
		i.setPackage(ctx.getPackageName());
		i.putParcelableArrayListExtra("geofences", GeofenceManager.getAllGeofences(ctx, false));
		ctx.sendBroadcast(i);
	}
	
	public static void removeGeofences(Context ctx) {
		Intent i = new Intent();
		i.setAction(REMOVE_GEOFENCES);
		i.setPackage(ctx.getPackageName());
		ctx.sendBroadcast(i);
	}

	/**
	 * Copies the four tuning values from SyncEngine when an abbreviation is set, with the defaults
	 * as fallbacks; otherwise it writes the defaults. commit writes them before returning.
	 */
	public static void updateSettings(Context context) {
		SharedPreferences geoPrefs = context.getSharedPreferences(GeofenceService.GEOFENCE_PREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = geoPrefs.edit();
		
		if (SyncEngine.abbreviation(context) != null && SyncEngine.abbreviation(context).length() > 0) {
			editor.putFloat(SCAN_INTERVAL, SyncEngine.positiveFloatNamed(context, GeofenceService.SCAN_INTERVAL, GeofenceService.DEFAULT_SCAN_INTERVAL));
			editor.putFloat(SLEEP_INTERVAL, SyncEngine.positiveFloatNamed(context, GeofenceService.SLEEP_INTERVAL, GeofenceService.DEFAULT_SLEEP_INTERVAL));
			editor.putFloat(UPDATE_INTERVAL, SyncEngine.positiveFloatNamed(context, GeofenceService.UPDATE_INTERVAL, GeofenceService.DEFAULT_UPDATE_INTERVAL));
			editor.putFloat(UPDATE_DISTANCE, SyncEngine.positiveFloatNamed(context, GeofenceService.UPDATE_DISTANCE, GeofenceService.DEFAULT_UPDATE_DISTANCE));
		} else {
			editor.putFloat(SCAN_INTERVAL, GeofenceService.DEFAULT_SCAN_INTERVAL);
			editor.putFloat(SLEEP_INTERVAL, GeofenceService.DEFAULT_SLEEP_INTERVAL);
			editor.putFloat(UPDATE_INTERVAL, GeofenceService.DEFAULT_UPDATE_INTERVAL);
			editor.putFloat(UPDATE_DISTANCE, GeofenceService.DEFAULT_UPDATE_DISTANCE);
		}
		editor.commit();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		threadCount = SERVICE_THREADS;

        geofenceTaskExecutor = new ScheduledThreadPoolExecutor(threadCount);
        handler = new Handler();
        listenTimer = new UpdateListenTimer();
        sleepTimer = new UpdateSleepTimer();

		locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);

		geofenceList = new ArrayList<GeofenceService.Geofence>();
		currentFences = new ArrayList<GeofenceService.Geofence>();
		
		// One receiver instance handles all four actions; onDestroy unregisters it once.
		registerGeofenceReceiver(new IntentFilter(UPDATE_GEOFENCES));
		registerGeofenceReceiver(new IntentFilter(REMOVE_GEOFENCES));
		registerGeofenceReceiver(new IntentFilter(ADD_SINGLE_GEOFENCE));
		registerGeofenceReceiver(new IntentFilter(REMOVE_SINGLE_GEOFENCE));
	}

	private void registerGeofenceReceiver(IntentFilter filter) {
		// On API 33 and later the receiver is registered as not exported. Older releases use the
		// overload with no permission and the main-thread handler.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mGeofenceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGeofenceReceiver, filter, null, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int value = super.onStartCommand(intent, flags, startId);
		serviceRunning = true;

        // Fences are loaded straight from the database only when an abbreviation exists and the
        // geofences table is present.
        if (SyncEngine.abbreviation(this) != null && SyncEngine.abbreviation(this).length() > 0 && FMDatabase.hasTable(this, "geofences")) {
    		updateGeofences(GeofenceManager.getAllGeofences(this, false));
        }
        
        // Running the listen timer directly starts the first listen/sleep cycle.
        if (listenTimer != null) {
        	listenTimer.run();
        }
		
		return value;
	}
	
	@Override
	public void onDestroy() {
		if (geofenceTaskExecutor != null) geofenceTaskExecutor.shutdownNow();
		
		// Only one of the two timers is pending at a time. While listening it is the sleep timer;
		// otherwise it is either, since a cycle with no fences posts the sleep timer without
		// listening.
		if (listening) {
			listening = false;
			handler.removeCallbacks(sleepTimer);
		} else {
			handler.removeCallbacks(listenTimer);
			handler.removeCallbacks(sleepTimer);
		}
		unregisterReceiver(mGeofenceReceiver);
		
		// Location updates are removed even when not listening. Removing a listener that is not
		// registered is harmless.
		if (locationManager != null) locationManager.removeUpdates(locationListener);
		
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	protected void updateLocationProvider() {
		if (locationManager != null) {
			// Provider choice: if the network provider is not listed, the first listed provider
			// becomes the fallback. The best enabled fine-accuracy provider is then used, or the
			// fallback when none is enabled.
			if (locationManager.getAllProviders() != null && locationManager.getAllProviders().size() >= 1) {
				if (!locationManager.getAllProviders().contains(defaultProvider)) {
					defaultProvider = locationManager.getAllProviders().get(0);
				}
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				String provider = locationManager.getBestProvider(criteria, true);
				if (provider == null) {
					provider = defaultProvider;
				}
				currentProvider = provider;
				// Updates are requested only during the listening phase; otherwise the provider is
				// just recorded.
				if (listening && currentProvider != null) {
					float updateDistance = getFloatValue(UPDATE_DISTANCE, DEFAULT_UPDATE_DISTANCE);
					long updateInterval = getIntervalValue(UPDATE_INTERVAL, DEFAULT_UPDATE_INTERVAL);
					locationManager.requestLocationUpdates(currentProvider, updateInterval, updateDistance, locationListener);
				}
			}
		}
	}
	
	protected void onGeofenceEntered(Context ctx, String id) {
		Intent i = new Intent();
		i.setAction(ENTERED_GEOFENCE);
		i.setPackage(ctx.getPackageName());
		// The fence id travels in the "id" extra, which GeofenceManager.Receiver reads.
		i.putExtra("id", id);
		ctx.sendBroadcast(i);
	}
	
	protected void onGeofenceExited(Context ctx, String id) {
		Intent i = new Intent();
		i.setAction(EXITED_GEOFENCE);
		i.setPackage(ctx.getPackageName());
		i.putExtra("id", id);
		ctx.sendBroadcast(i);
	}
	
	protected void handleLocationUpdate(Location location) {
		// Both lists are copied under the lock, and the distance checks and broadcasts happen
		// without holding it. For example, with a 100 m radius, a fix 80 m away for a fence not
		// yet current broadcasts an entry and marks it current. A later fix 120 m away broadcasts
		// an exit and unmarks it. Exactly 100 m counts as inside.
		List<Geofence> updateList = new ArrayList<GeofenceService.Geofence>();
		List<Geofence> newCurrent = new ArrayList<GeofenceService.Geofence>();
		
		lock.lock();
		try {
			updateList.addAll(geofenceList);
			newCurrent.addAll(currentFences);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			lock.unlock();
		}
			
		for (Geofence geofence : updateList) {
			if (location.distanceTo(geofence.location) <= geofence.radius && !newCurrent.contains(geofence)) {
				onGeofenceEntered(getApplicationContext(), geofence.id);
				newCurrent.add(geofence);
			} else if (location.distanceTo(geofence.location) > geofence.radius && newCurrent.contains(geofence)) {
				onGeofenceExited(getApplicationContext(), geofence.id);
				newCurrent.remove(geofence);
			}
		}
		
		// The new inside-set is written back, minus any fence removed from geofenceList while the
		// lock was released.
		lock.lock();
		try {
			Iterator<Geofence> it = newCurrent.iterator();
			currentFences.clear();
			while (it.hasNext()) {
				Geofence geofence = it.next();
				if (!geofenceList.contains(geofence)) {
					it.remove();
				} else {
					currentFences.add(geofence);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			lock.unlock();
		}
	}
	
	protected void addSingleGeofence(Geofence geofence) {
		lock.lock();
		try {
			// A fence whose id is already present is ignored, so the stored entry keeps its old
			// location and radius.
			if (!geofenceList.contains(geofence)) {
				geofenceList.add(geofence);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			lock.unlock();
		}
	}
	
	protected void removeSingleGeofence(String id) {
		lock.lock();
		try {
			Iterator<Geofence> it = geofenceList.iterator();
			while (it.hasNext()) {
				Geofence geofence = it.next();
				// Only the first fence with this id is removed, along with its entry in
				// currentFences. No exit broadcast is sent.
				if (geofence.id.equals(id)) {
					it.remove();
					Iterator<Geofence> cit = currentFences.iterator();
					while (cit.hasNext()) {
						geofence = cit.next();
						if (geofence.id.equals(id)) {
							cit.remove();
							break;
						}
					}
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			lock.unlock();
		}
	}
	
	protected void updateGeofences(List<FMGeofence> newGeofences) {
		// A null list leaves everything unchanged. An empty list clears all fences.
		if (newGeofences != null && newGeofences.size()>=0) {
			List<Geofence> newList = new ArrayList<GeofenceService.Geofence>();
			for (FMGeofence fence : newGeofences) {
				Geofence geofence = new Geofence();
				geofence.id = fence.getFenceId();
				geofence.location = new Location(fence.getName());
				geofence.location.setLatitude(fence.getLatitude());
				geofence.location.setLongitude(fence.getLongitude());
				geofence.radius = fence.getRadius();
				newList.add(geofence);
			}
			lock.lock();
			try {
				// The list is replaced as a whole. currentFences keeps only ids still present, so
				// a fence the device is already inside does not report a second entry.
				geofenceList = newList;
				Iterator<Geofence> it = currentFences.iterator();
				while (it.hasNext()) {
					Geofence geofence = it.next();
					if (!geofenceList.contains(geofence)) {
						it.remove();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				lock.unlock();
			}
		}
	}
	
	protected void removeGeofences() {
		lock.lock();
		try {
			// Clearing sends no exit broadcasts for fences the device was inside.
			geofenceList.clear();
			currentFences.clear();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			lock.unlock();
		}
	}
	
	private BroadcastReceiver mGeofenceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (GeofenceService.UPDATE_GEOFENCES.equals(intent.getAction())) {
				List<FMGeofence> geofences = intent.getParcelableArrayListExtra("geofences");
				// Parsing the broadcast stays on the receiver's thread. The list change and
				// location check run on the executor under the lock.
				geofenceTaskExecutor.execute(new GeofenceUpdateTask(geofences));
			} else if (GeofenceService.REMOVE_GEOFENCES.equals(intent.getAction())) {
				geofenceTaskExecutor.execute(new GeofenceRemoveTask());
			} else if (GeofenceService.ADD_SINGLE_GEOFENCE.equals(intent.getAction()) && intent.hasExtra("id")) {
				Geofence geofence = new Geofence();
				geofence.id = intent.getStringExtra("id");
				geofence.location = new Location(geofence.id);
				// Missing coordinates default to 0, and a missing radius defaults to 1 metre.
				geofence.location.setLatitude(intent.getDoubleExtra("latitude", 0));
				geofence.location.setLongitude(intent.getDoubleExtra("longitude", 0));
				geofence.radius = intent.getDoubleExtra("radius", 1);
				geofenceTaskExecutor.execute(new AddSingleGeofenceTask(geofence));
			} else if (GeofenceService.REMOVE_SINGLE_GEOFENCE.equals(intent.getAction())) {
				if (intent.hasExtra("id")) {
					geofenceTaskExecutor.execute(new RemoveSingleGeofenceTask(intent.getStringExtra("id")));
				}
			}
		}
	};
	
	// Stops location updates and schedules the next listening phase
	class UpdateSleepTimer implements Runnable {

		@Override
		public void run() {
			// Updates are removed only if they were started. The next listen phase is posted
			// either way.
			if (listening) {
				listening = false;
				locationManager.removeUpdates(locationListener);
			}
			// With the default 1800 s, the listen timer fires after 1,800,000 ms.
			handler.postDelayed(listenTimer, getIntervalValue(SLEEP_INTERVAL, DEFAULT_SLEEP_INTERVAL));
		}
		
	}
	
	// Starts location updates when there are fences and schedules the next sleep phase
	class UpdateListenTimer implements Runnable {

		@Override
		public void run() {
			// With no fences, listening stays off, but the sleep timer is still posted so the
			// cycle keeps running.
			if (geofenceList != null && geofenceList.size()>0) {
				listening = true;
				updateLocationProvider();
			}
			handler.postDelayed(sleepTimer, getIntervalValue(SCAN_INTERVAL, DEFAULT_SCAN_INTERVAL));
		}
		
	}

	// Stored intervals are in seconds; returns milliseconds
	private long getIntervalValue(String key, float defaultInterval) {
		SharedPreferences prefs = this.getSharedPreferences(GEOFENCE_PREFS, MODE_PRIVATE);
		// The stored float is scaled to milliseconds and truncated. For example, 60 becomes 60000,
		// and 0.5 becomes 500.
		long scanInterval = (long)(prefs.getFloat(key, defaultInterval) * 1000 );
		return scanInterval;
	}
	
	private float getFloatValue(String key, float defaultValue) {
		SharedPreferences prefs = this.getSharedPreferences(GEOFENCE_PREFS, MODE_PRIVATE);
		// Returns the stored value unscaled; it is used for the update distance in metres.
		return prefs.getFloat(key, defaultValue);
	}
	
}
