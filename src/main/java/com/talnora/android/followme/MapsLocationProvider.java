/*
 * Turns device location fixes and server-reported positions into positions on indoor maps, and
 * tells one listener about each accepted position. startUpdatingLocation starts up to three
 * sources: a 10-second server poll through GetServerLocationTask (only when the feature flag is
 * on), a clear timer, and GPS plus network updates (only when some place uses GPS). Each GPS fix
 * goes through onLocationChanged and mapCoordinateFromLocation, which projects it onto a place
 * using that place's two nearest reference points. Server positions arrive through
 * newServerLocationReported. Both paths meet in considerNewLocation and reportNewLocation, which
 * keep bestLocation and notify the listener on the UI thread. clearLocation drops bestLocation
 * once the newest fix is older than the timeout.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.DataTypes.PlaceGPSPoint;
import com.talnora.android.followme.DataTypes.Point;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MapsLocationProvider implements LocationListener {

	/**
	 * Shared instance, created by getInstance; GetServerLocationTask.onPostExecute delivers its
	 * results through it.
	 */
	static MapsLocationProvider instance;
	
	private Context mContext;
	
	private LocationManager mLocationManager;
	/**
	 * Minimum time in milliseconds between location updates: ONE_SECOND in normal mode,
	 * NINETY_SECONDS in battery-saver mode.
	 */
	public static long ONE_SECOND = 1000;
	public static long NINETY_SECONDS = 90 * 1000;
	private Location mOldLocation;
	private Location mCurrentLMLoc;
	
	/**
	 * Latest mapped fix and arrival time for each source; the times feed getMostRecentDate and the
	 * 15-second staleness test in considerNewLocation.
	 */
	private MapLocation mCurrentGPSLocation;
	private Date mLastGPSTime;
	private MapLocation mCurrentWifiLocation;
	private Date mLastWifiTime;
	private Timer mTimer;
	
	private ArrayList<PlaceGPSPoint> referencePoints;
	private ArrayList<Place> gpsPlaces;
	/**
	 * Size of the nearest-point array in getMapCoordinateFrom; the matching distance array there
	 * is a two-element literal, so this must stay 2.
	 */
	private int pointsToConsider = 2;
	private MapLocation bestLocation;
	
	private PlaceGPSPoint closestPointToCurrentLoc;
	
	public MapLocationChanged mListener;
	/**
	 * Created with no arguments, so it binds to the looper of the constructing thread, which must
	 * have one.
	 */
	private Handler mHandler;
	private Timer mClearTimer;
	
	
	public static MapsLocationProvider getInstance(Context context) {
		if (instance == null)
			instance = new MapsLocationProvider(context);
		return instance;
	}
	
	boolean hasServerProvided;
	
	public MapsLocationProvider(Context context) {
		// Must be set before init, because reloadPositionalPoints queries with mContext.
		mContext = context;
		init(context);
		mHandler = new Handler();
	}
	
	
	public void init(Context context) {
		mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		
		reloadPositionalPoints();
		
		hasServerProvided = SyncEngine.isFeatureEnabled(context, "locationServerProvided", false);
	}
	
	public void startUpdatingLocation(boolean batterySaver) {
		if (hasServerProvided) {
			// Cancelling the old timers first stops repeated calls, such as those from
			// onProviderEnabled, from stacking polls.
			if (mTimer != null) {
				mTimer.cancel();
			}
			mTimer = new Timer();
			// Delay 0 and period 10000 ms: the first poll runs at once, then one every 10 seconds;
			// the post moves the AsyncTask start off the Timer thread and onto the handler's
			// thread.
			mTimer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					mHandler.post(new Runnable() {
						public void run() {
							new GetServerLocationTask(mContext).execute();
						}
					});

				}
			}, 0, 10000);
		}

		if (mClearTimer != null) {
			mClearTimer.cancel();
		}
		mClearTimer = new Timer();
		// The period is locationClearTimeout seconds (default 30, giving 30000 ms); the float is
		// truncated before multiplying, so 2.7 gives 2000 ms.
		mClearTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				clearLocation();
			}
		}, 0, (int)SyncEngine.positiveFloatNamed(mContext, "locationClearTimeout", 30) * 1000);
		
		
		// Without a GPS place only server polling and the clear timer run; both providers use a
		// 1-metre minimum distance.
		if (FMDatabase.queryHasResults(mContext, "SELECT rowid FROM places WHERE locationTechnology = 'gps' LIMIT 1", null)) {
			if (batterySaver) {
				mLocationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, NINETY_SECONDS, 1, this);
				mLocationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, NINETY_SECONDS, 1, this);
			} else {
				mLocationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, ONE_SECOND, 1, this);
				mLocationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, ONE_SECOND, 1, this);
			}
		}
	}
	
	/**
	 * Runs on the clear timer's thread; times are never reset, so once the fix is stale, each tick
	 * sends null again until a newer fix arrives.
	 */
	public void clearLocation() {
		Date recent = getMostRecentDate();
		Date now = new Date();
		
		// if there is a current recent location and it has expired...
		if (recent != null && ((now.getTime() - recent.getTime()) >= (int)SyncEngine.positiveFloatNamed(mContext, "locationClearTimeout", 30) * 1000)) {
			bestLocation = null;
			mHandler.post(new Runnable() {
				public void run() {
					if (mListener != null)
						mListener.newLocation(null);
				}
			});
		}
	}
	
	public void stopUpdatingLocation() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		// Expects startUpdatingLocation to have run, since that creates mClearTimer.
		mClearTimer.cancel();
		mLocationManager.removeUpdates(this);
	}
	
	/**
	 * Accuracy is in metres, with a threshold of 100 by default; places are tried in gpsPlaces
	 * order and the first in-bounds projection wins.
	 */
	public MapLocation mapCoordinateFromLocation(Location location) {
		if (location.getAccuracy() > SyncEngine.positiveFloatNamed(mContext, "gpsAccuracyThreshold", 100))
			return null;
		
		for (Place p : gpsPlaces) {
			MapLocation maploc = getMapCoordinateFrom(location.getLongitude(), location.getLatitude(), p);
			if (maploc != null)
				return maploc;
		}
		return null;
	}
	
	/**
	 * x is longitude and y is latitude. The two reference points of the place nearest to (x, y)
	 * define a rotation and scale from GPS space to map space. The place needs at least two
	 * reference points; with fewer there is no map position (null).
	 */
	public MapLocation getMapCoordinateFrom(double x, double y, Place place) {
				
		PlaceGPSPoint[] pointsToConsiderArr = new PlaceGPSPoint[pointsToConsider];
		float[] pointsToConsiderDistances = new float[] {Float.MAX_VALUE,Float.MAX_VALUE};
	
		// Distances treat longitude and latitude as a flat plane; insertion keeps the two nearest
		// sorted, so distances 5 then 3 give [3, 5] with the first point shifted to slot 1.
		for (PlaceGPSPoint pt : referencePoints) {
			if (!pt.placeId.equals(place.serverId))
				continue;
			
			float distance = (float)Math.sqrt( ((x - pt.actualCoordinateX) * (x - pt.actualCoordinateX)) + ((y - pt.actualCoordinateY) * (y - pt.actualCoordinateY)));
			for (int i = 0; i < pointsToConsider; i++) {
				if (pointsToConsiderDistances[i] > distance) {
					for (int j = pointsToConsider-1; j > i; j--) {
						pointsToConsiderDistances[j] = pointsToConsiderDistances[j-1];
						pointsToConsiderArr[j] = pointsToConsiderArr[j-1];
					}
					pointsToConsiderDistances[i] = distance;
					pointsToConsiderArr[i] = pt;
					break;
				}
			}
		}
		// Updated even when the method then returns null.
		closestPointToCurrentLoc = pointsToConsiderArr[0];

		MapLocation result = new MapLocation();

		PlaceGPSPoint p1 = pointsToConsiderArr[0];
		PlaceGPSPoint p2 = pointsToConsiderArr[1];
		// Slot 0 fills before slot 1, so past this check p1 is non-null too; with zero or one
		// reference points the result is null.
		if (p2 == null)
			return null;

		// fsign flips an axis when p1's coordinate is negative; actualAngle is the bearing p1→p2
		// in GPS space, and mapAngle is the same pair's bearing on the map.
		float actualAngle = (float)(Math.atan2(fsign(p1.actualCoordinateY) * (p2.actualCoordinateY - p1.actualCoordinateY), fsign(p1.actualCoordinateX) * (p2.actualCoordinateX - p1.actualCoordinateX)));
		float mapAngle = (float)(Math.atan2(p2.mapCoordinateY - p1.mapCoordinateY, p2.mapCoordinateX - p1.mapCoordinateX));
		float refActualDistance = (float)(Math.sqrt(Math.pow(p1.actualCoordinateX-p2.actualCoordinateX, 2) + Math.pow(p1.actualCoordinateY-p2.actualCoordinateY, 2)));
		float refMapDistance = (float)(Math.sqrt(Math.pow(p1.mapCoordinateX-p2.mapCoordinateX, 2) + Math.pow(p1.mapCoordinateY-p2.mapCoordinateY, 2)));

		// Map units per degree, which the "actualToMapScale" setting overrides when present.
		float actualToMapDistanceRatio = Math.abs(refMapDistance / refActualDistance);
		actualToMapDistanceRatio = SyncEngine.positiveFloatNamed(mContext, "actualToMapScale", actualToMapDistanceRatio);
		
		double dx = x - p1.actualCoordinateX;
		double dy = y - p1.actualCoordinateY;
		double angleOfOffset = Math.atan2(fsign(p1.actualCoordinateY) * dy, fsign(p1.actualCoordinateX) * dx);
		double actualDistance = Math.sqrt(dx*dx + dy*dy);
		
		// Rotates the offset by the map-minus-GPS bearing, then scales it. Example: p1 at (10,20)
		// maps to (100,100) and p2 at (11,20) maps to (200,100), so the ratio is 100. The point
		// (10.5,20.5) then lands at (150,150).
		double finalAngle = angleOfOffset - actualAngle + mapAngle;
		
		float finalX = (float)(p1.mapCoordinateX + (Math.cos(finalAngle) * actualDistance * actualToMapDistanceRatio));
		float finalY = (float)(p1.mapCoordinateY + (Math.sin(finalAngle) * actualDistance * actualToMapDistanceRatio));

		// Uses the bounds of the nearest point's place and tests the location scaled by
		// place.scale; outside those bounds the result is null, so the caller tries the next
		// place.
		HashMap<String, Float> placeBounds = Place.getPlaceBounds(mContext, pointsToConsiderArr[0].place);
		RectF bounds = new RectF(placeBounds.get("left"), placeBounds.get("top"), placeBounds.get("right"), placeBounds.get("bottom"));
		result.place = pointsToConsiderArr[0].place;
		result.location = new Point(finalX, finalY);

		if (!bounds.contains(result.location.x * result.place.scale, result.location.y * result.place.scale))
			result = null;
		
		return result;
	}
	
	public void reloadPositionalPoints() {
		referencePoints = PlaceGPSPoint.getAllPlaceGPSPoints(mContext);
		gpsPlaces = Place.getPlacesMatching(mContext, "WHERE locationTechnology = 'gps'", null);
	}
	
	public void considerNewLocation(MapLocation location) {
		Date now = new Date();
		
		// A GPS fix wins when there is no wifi fix, when it is more accurate, or when wifi is over
		// 15 s old. Providers other than "gps" or "wifi", such as "network", match neither branch
		// and are dropped.
		if (location.technology.equals(LocationManager.GPS_PROVIDER)) {
			// gps location
			if (mCurrentWifiLocation == null || 
					(location.accuracy < mCurrentWifiLocation.accuracy) || 
					(mLastWifiTime != null && now.getTime() - mLastWifiTime.getTime() > 15000)) 
			{
				reportNewLocation(location);
			}
			
			
			
		} else if (location.technology.equals("wifi")) {
			// wifi location
			if (mCurrentGPSLocation == null || 
					(location.accuracy < mCurrentGPSLocation.accuracy) || 
					(mLastGPSTime != null && now.getTime() - mLastGPSTime.getTime() > 15000)) 
			{
				reportNewLocation(location);
			}
		}
	}
	
	public void reportNewLocation(final MapLocation location) {
		// Drops NaN accuracy (optDouble returns NaN for a missing key) and values of 1000 or more;
		// GPS accuracy arrives in feet.
		if (Float.isNaN(location.accuracy) || location.accuracy >= 1000)
			return;
		
		// bestLocation is replaced only by an equal or better accuracy, but the listener and the
		// database get every accepted fix.
		if (bestLocation == null) {
			bestLocation = location;
		} else if (bestLocation.accuracy >= location.accuracy) {
			bestLocation = location;
		}
		
		// Callers run on worker threads, so the callback hops to the UI thread; this needs
		// mContext to be an Activity.
		if (mListener != null) {
			((Activity)mContext).runOnUiThread(new Runnable() {
				public void run() {
					mListener.newLocation(location);
				}
			});
		}
		
		UserDatabase.addUserLocation(mContext, location);
	}

	public void onLocationChanged(final Location loc) {
		System.out.println(loc.toString());
		// Fixes are ignored until SyncEngine.abbreviation is set.
		if (SyncEngine.abbreviation(mContext) == null){
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				Location location = loc;
				
				// Set even when the fix maps to no place, which keeps clearLocation from expiring
				// the last position.
				mLastGPSTime = new Date();
				mCurrentLMLoc = location;
				MapLocation maploc = mapCoordinateFromLocation(location);
				if (maploc != null) {
					// Metres to feet, the unit that reportNewLocation's limit and the wifi
					// comparison use.
					maploc.accuracy = location.getAccuracy() * 3.28084f; // feet
					maploc.technology = location.getProvider();

					mCurrentGPSLocation = maploc;
					considerNewLocation(maploc);
				}	
			}
		}).start();
		
	}

	/**
	 * A null result from a failed request is ignored without touching mLastWifiTime; any other
	 * response updates the time before the place lookup, even if the lookup then fails.
	 */
	private void newServerLocationReported(JSONObject newLocation) {
		if (newLocation != null) {
			mLastWifiTime = new Date();

			MapLocation loc = new MapLocation();
			loc.location = new Point((float)newLocation.optDouble("x"), (float)newLocation.optDouble("y"));
			if (newLocation.has("place_id"))
				loc.place = Place.getPlaceMatching(mContext, "WHERE serverId = ?", new String[] {newLocation.optString("place_id")});
			if (loc.place == null)
				return;
			// Subtracts the place's offsets from the server coordinates.
			loc.location.x -= loc.place.offsetX;
			loc.location.y -= loc.place.offsetY;
			loc.accuracy = (float)newLocation.optDouble("accuracy");
			loc.technology = "wifi";
			
			considerNewLocation(loc);
		}
		
	}
	
	public MapLocation getCurrentLocation() {
		return bestLocation;
	}
	
	/**
	 * Returns the later of the two source times, or null before any fix.
	 */
	public Date getMostRecentDate() {
		if (mLastGPSTime == null && mLastWifiTime == null)
			return null;
		if (mLastWifiTime == null)
			return mLastGPSTime;
		if (mLastGPSTime == null)
			return mLastWifiTime;
		
		if (mLastGPSTime.getTime() > mLastWifiTime.getTime())
			return mLastGPSTime;
		
		return mLastWifiTime;
	}

	public void onStatusChanged(String provider, int status, Bundle extras) { }
    /**
     * Enabling restarts in full-rate mode; disabling also stops server polling and the clear
     * timer.
     */
    public void onProviderEnabled(String provider) { startUpdatingLocation(false); }
    public void onProviderDisabled(String provider) { stopUpdatingLocation(); }

    public boolean isLocationServerProvided() {
		return hasServerProvided;
	}
	
	public interface MapLocationChanged {
		public void newLocation(MapLocation location);
	}
	
	
	public static class GetServerLocationTask extends AsyncTask<Void, Void, JSONObject> {

		Context mContext;
		
		public GetServerLocationTask(Context context) {
			mContext = context;
		}
		
		protected JSONObject doInBackground(Void... params) {
			
			try {
				// FMID comes from the "Prefs" preferences, or "" if unset, and is appended to the
				// query as is.
				SharedPreferences settings = mContext.getSharedPreferences("Prefs", Activity.MODE_PRIVATE);
				String fmid = settings.getString("FMID", "");
				
			
				URL u = new URL(SyncEngine.getServerUrl(mContext) + "/" + SyncEngine.abbreviation(mContext) + "/deviceLocation?fmid=" + fmid);
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				c.setConnectTimeout(10000);
				c.setReadTimeout(60000);
				c.setRequestMethod("GET");
				c.connect();
				
			    StringBuilder sb = new StringBuilder();
			    
			    InputStream in = c.getInputStream();
			    BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			    
			    String line = null;
			    // Lines are joined without separators, which JSON parsing tolerates.
			    while ((line = br.readLine()) != null){
			    	sb.append(line);
			    }
			    return new JSONObject(sb.toString());
			} catch (Exception e) {
				return null;
			}						    
		}
		
		protected void onPostExecute(JSONObject result) {
			// Goes through getInstance, which creates a provider if none exists yet.
			MapsLocationProvider.getInstance(mContext).newServerLocationReported(result);
		}
		
	}
	
	float fsign(float value) {
		// Zero counts as positive.
		return (value < 0)?-1f:1f;
	}
	
}
