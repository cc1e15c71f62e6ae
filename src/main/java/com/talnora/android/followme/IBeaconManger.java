/*
 * Loads beacon and beacon-alert records from the local database, decrypts each row's JSON and
 * parses it into IBeacon and IBeaconAlert objects, and keeps the results in static caches. The
 * cached beacon list feeds a list of Regions and a Region-to-beacon map, which resolve monitoring
 * callbacks back to beacons. Region entry and exit are handled on AsyncTasks that mark the beacon,
 * fire its alerts by beacon id and by group name, and start or stop visit timing.
 * resetBeaconAlerts stops monitoring and clears every cache so the next access reloads from the
 * database. The class also records triggered and read alerts and decides whether the device and
 * preferences allow beacon monitoring.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.talnora.android.followme.DataTypes.IBeacon;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ShowDatabase;
import com.rollbar.android.Rollbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;

public class IBeaconManger {

	public static final int BEACON_MIN_SKD = 18; //4.3 (Jellybean MR2)
	public static String IMMEDIATE_RANGE = "Immediate";
	public static String NEAR_RANGE = "Near";
	public static String FAR_RANGE = "Far";
	/**
	 * The static caches below are filled lazily on first use and shared by every caller;
	 * resetBeaconAlerts nulls all four together.
	 */
	private static ArrayList<Region> regionsList;
	private static Context getRegionsContext;
	private static IBeaconRegionsListener getRegionsListener;
	private static HashMap<Region,IBeacon> regionsMap;
	private static ArrayList<IBeacon> allBeaconsList;
	private static ArrayList<IBeaconAlert> allbeaconAlerts;
    /**
     * Created once by getDateFormat and reused for every beacon and alert date.
     */
    private static SimpleDateFormat format;

    public interface IBeaconRegionsListener {
		public void gotRegionsList(ArrayList<Region> regions);
	}
	
	/**
	 * Returns the non-deleted alerts whose beaconServerId column matches; a null id gives an empty
	 * list without touching the database. Each row is decrypted with its stored key and the
	 * alert's own serverId, and rows that fail to parse come back as null and are dropped.
	 */
	public static ArrayList<IBeaconAlert> getBeaconAlertsById(Context context, String beaconServerId){
		ArrayList<IBeaconAlert> beaconAlerts = new ArrayList<IBeaconAlert>();
		if(beaconServerId != null){
			ShowDatabase db = FMDatabase.getDatabase(context);
        	QueryResults beaconAlertsCursor = db.rawQuery("SELECT encryptedAsJson, decryptKey, serverId FROM beaconAlerts WHERE beaconServerId = ?", new String[]{beaconServerId});
        	while (beaconAlertsCursor.moveToNext()) {
        		String session = beaconAlertsCursor.getString(0);
				String decryptKey = beaconAlertsCursor.getString(1);					
        		JSONObject rawData = Utils.decryptServerJson(context, beaconAlertsCursor.getString(2), decryptKey, session);
        		IBeaconAlert al = IBeaconManger.getBeaconAlert(beaconAlertsCursor.getString(2), rawData);
        		if(al != null){
        			if (!al.deleted) {
					beaconAlerts.add(al);
        			}
				}
        	}
		}
        return beaconAlerts;
	}

	/**
	 * Same flow as getBeaconAlertsById but matched on group name; the stored group name is copied
	 * onto each alert, with a NULL column becoming an empty string.
	 */
	public static ArrayList<IBeaconAlert> getBeaconAlertByGroupName(Context context, String beaconGroupName){
		ArrayList<IBeaconAlert> beaconAlerts = new ArrayList<IBeaconAlert>();

		ShowDatabase db = FMDatabase.getDatabase(context);
		QueryResults beaconAlertsCursor = db.rawQuery("SELECT encryptedAsJson, decryptKey, serverId, beaconGroupName FROM beaconAlerts WHERE beaconGroupName = ?", new String[]{beaconGroupName});
		while (beaconAlertsCursor.moveToNext()) {
			String session = beaconAlertsCursor.getString(0);
			String decryptKey = beaconAlertsCursor.getString(1);
			JSONObject rawData = Utils.decryptServerJson(context, beaconAlertsCursor.getString(2), decryptKey, session);
			IBeaconAlert al = IBeaconManger.getBeaconAlert(beaconAlertsCursor.getString(2), rawData);
			if(al != null){
				if (!al.deleted) {
					al.groupName = beaconAlertsCursor.isNull(3) ? "" : beaconAlertsCursor.getString(3);
					beaconAlerts.add(al);
				}
			}
		}
		return beaconAlerts;
	}

	/**
	 * Returns the cached beacon list, reading the beacons table only while the cache is empty.
	 * Only beacons that decrypt, parse, are not deleted and are activated are kept; a row that
	 * throws is logged and skipped, so one bad row doesn't drop the rest.
	 */
	public static ArrayList<IBeacon> getAllBeacons(Context context){
		ArrayList<IBeacon> beaconsList = null;
		try{
			if(allBeaconsList == null){
				beaconsList= new ArrayList<IBeacon>();
				ShowDatabase db = FMDatabase.getDatabase(context);
				QueryResults beaconsCursor = db.rawQuery("SELECT encryptedAsJson, decryptKey, serverId FROM beacons",null);
				while (beaconsCursor.moveToNext()) {
					try{
						String beaconServerId = beaconsCursor.getString(2);
						String session = beaconsCursor.getString(0);
						String decryptKey = beaconsCursor.getString(1);
						JSONObject rawData = Utils.decryptServerJson(context, beaconServerId, decryptKey, session);
						IBeacon b = null;
						if (rawData != null) {
							b = IBeaconManger.getBeacon(beaconServerId, rawData);
						}
						else{
							Log.d("debug", "Error parsing beacon rawData");
						}
						if(b != null && !b.deleted && b.activated){
							beaconsList.add(b);
						}
						else{
							Log.d("debug", "Beacon is null, skipping.");
						}
					}
					catch(Exception e){
						e.printStackTrace();
                        Log.d("debug", "Exception: " + e.getMessage());
					}
				}
				// If opening the query throws, this assignment is skipped, the method returns null
				// and the next call tries the database again.
				allBeaconsList = beaconsList;
			}
			return allBeaconsList;	
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return allBeaconsList;
	}
	
	/**
	 * Reads one beacon by server id straight from the database, bypassing the cache, so deleted or
	 * deactivated beacons are returned too; a null id or no matching row gives null.
	 */
	public static IBeacon getBeacon(Context context, String beaconServerId) {
    	IBeacon beacon = null;		
    	if(beaconServerId != null){
    		ShowDatabase db = FMDatabase.getDatabase(context);
        	QueryResults beaconCursor = db.rawQuery("SELECT encryptedAsJson, decryptKey, serverId FROM beacons WHERE serverId = ?"
    				, new String[]{beaconServerId});
        	if (beaconCursor.moveToFirst()) {
        		String session = beaconCursor.getString(0);
				String decryptKey = beaconCursor.getString(1);
        		JSONObject rawData = Utils.decryptServerJson(context, beaconServerId, decryptKey, session);
        		beacon = IBeaconManger.getBeacon(beaconServerId, rawData);
        	}
    	}
		return beacon;
	}
	
	/**
	 * Copies each present, non-null JSON field onto a new IBeacon; absent fields keep the IBeacon
	 * defaults. A JSONException from a mistyped value makes the whole result null.
	 */
	private static IBeacon getBeacon(String serverId, JSONObject rawData) {
		try{
			IBeacon beacon = new IBeacon();
			if (!rawData.isNull("group_name"))
				beacon.groupName = rawData.getString("group_name");
			if (!rawData.isNull("physical_label"))
				beacon.physicalLabel = rawData.getString("physical_label");
			if (!rawData.isNull("external_id"))
				beacon.externalId = rawData.getString("external_id");
			// Only the exact text "true" sets the flag; any other value leaves it unset.
			if (!rawData.isNull("deleted") && rawData.getString("deleted").equals("true"))
				beacon.deleted = true;
			if (!rawData.isNull("version"))
				beacon.version = rawData.getLong("version");
			if (!rawData.isNull("_rev"))
				beacon.rev = rawData.getString("_rev");
			if (!rawData.isNull("guid"))
				beacon.guid = rawData.getString("guid");
			// An empty string is skipped because getInt would throw on it and null the whole
			// beacon.
			if (!rawData.isNull("minor_version")){ 
				if(rawData.getString("minor_version").length() > 0){
					beacon.minorVersion = rawData.getInt("minor_version");
				}
			}
			if (!rawData.isNull("updated_at"))
				beacon.updated = parseBeaconDate(rawData.getString("updated_at"));
			// The id inside the JSON wins over the database id passed in.
			if (!rawData.isNull("_id"))
				beacon.serverId = rawData.getString("_id");
			else
				beacon.serverId = serverId;
			if (!rawData.isNull("activated") && rawData.getString("activated").equals("true"))
				beacon.activated = true;
			if (!rawData.isNull("major_version")){ 
				if(rawData.getString("major_version").length() > 0){
					beacon.majorVersion = rawData.getInt("major_version");
				}
			}
			if (!rawData.isNull("name"))
				beacon.name = rawData.getString("name");
			if (!rawData.isNull("extended_attributes"))
				beacon.extendedAttributes = rawData.getString("extended_attributes");
			if (!rawData.isNull("created_at"))
				beacon.created = parseBeaconDate(rawData.getString("created_at"));					
			return beacon;
		}
		catch(JSONException e){
			e.printStackTrace();
			Log.d("debug", "Error parsing beacon json. Exception: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Linear, case-insensitive search of the list from getAllBeaconAlerts(context), which may be
	 * served from the cache; returns null when nothing matches.
	 */
	public static IBeaconAlert getBeaconAlert(Context handleEnterContext, String id){
		ArrayList<IBeaconAlert> allBeaconAlerts = getAllBeaconAlerts(handleEnterContext);
		IBeaconAlert foundAlert = null;
		for(IBeaconAlert a : allBeaconAlerts){
			if(a.serverId.equalsIgnoreCase(id)){
				foundAlert = a;
				break;
			}
		}
		return foundAlert;
	}
		
	/**
	 * Stops monitoring first, then drops the caches (the regions are built from the beacons) so the
	 * next access reloads from the database.
	 */
	public static void resetBeaconAlerts(Context context){
		FMApplication.stopMonitoringBeacons(context);
		allbeaconAlerts = null;
		allBeaconsList = null;
		regionsList = null;
		regionsMap = null;
	}

	/**
	 * This runs asynchronously, and the listener is called on the main thread.
	 * The context and listener are held in statics, so a second call before the first finishes
	 * redirects the first result to the newer listener.
	 */
	public static void getRegionsListAsync(Context context, IBeaconRegionsListener listener){
		getRegionsContext = context;
		getRegionsListener = listener;
		GetRegionsTask task = new GetRegionsTask();
		task.execute();
	}

	private static class GetRegionsTask extends AsyncTask<Void, Void, ArrayList<Region>> {
		
		@Override
		protected ArrayList<Region> doInBackground(Void... params) {
			return IBeaconManger.getRegionsList(getRegionsContext);
		}
		
		@Override
        public void onPostExecute(ArrayList<Region> result) {
			getRegionsListener.gotRegionsList(result);
        }		
	}
	
	/**
	 * Builds the region cache on first call; later calls return the same list until
	 * resetBeaconAlerts clears it.
	 */
	public static ArrayList<Region> getRegionsList(Context context){
		if(regionsList == null){
			initRegions(context);
		}
		return regionsList;
	}
	
	/**
	 * Shares initRegions with getRegionsList, so either getter fills both structures.
	 */
	public static HashMap<Region, IBeacon> getRegionsMap(Context context){
		if(regionsMap == null){
			initRegions(context);
		}
		return regionsMap;
	}
	
	/**
	 * Creates one Region per cached beacon that yields one and maps it back to that beacon; map
	 * lookups rely on Region's own equals and hashCode. Both containers are assigned before
	 * loading, so after this runs they are non-null and neither getter calls it again until the
	 * caches are reset.
	 */
	private static void initRegions(Context context){
		try{
			regionsList = new ArrayList<Region>();
			regionsMap = new HashMap<Region, IBeacon>();
			ArrayList<IBeacon> beaconsList = IBeaconManger.getAllBeacons(context);
			if(beaconsList != null){
				for (IBeacon beacon : beaconsList) {
					Region r = beacon.getRegion();
					if(r != null){
						regionsList.add(r);
						regionsMap.put(r, beacon);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Default form: all alerts, geofence-linked ones included, served from the cache when it is
	 * filled.
	 */
	public static ArrayList<IBeaconAlert> getAllBeaconAlerts(Context context){
		return getAllBeaconAlerts(context, true, true);
	}


	/**
	 * With includeCache false, the table is always re-read and the result returned without
	 * touching the cache. With includeCache true, a filled cache is returned as is, whatever
	 * includeGeofences asks for; for example, if the first caching call passed includeGeofences
	 * false, later default calls also get the list without geofence alerts.
	 */
	public static ArrayList<IBeaconAlert> getAllBeaconAlerts(Context context, boolean includeGeofences, boolean includeCache){
		if(allbeaconAlerts == null || !includeCache){
			ArrayList<IBeaconAlert> beaconAlertsList = new ArrayList<IBeaconAlert>();
			try{
				ShowDatabase db = FMDatabase.getDatabase(context);
				// Rows come back sorted by serverId; excluding geofences keeps only rows whose
				// geofenceServerId is NULL.
				QueryResults beaconAlertsCursor = db.rawQuery(
						"SELECT encryptedAsJson, decryptKey, serverId, beaconServerId, beaconGroupName FROM beaconAlerts " +
						(includeGeofences ? "" : " WHERE geofenceServerId IS NULL ")+
						" ORDER BY serverId"
						,null);
				while (beaconAlertsCursor.moveToNext()) {
					try{
						// Column 2 is the alert's own serverId, used for decryption and as the
						// fallback id; the linked beacon id is column 3.
						String beaconServerId = beaconAlertsCursor.getString(2);
						String session = beaconAlertsCursor.getString(0);
						String decryptKey = beaconAlertsCursor.getString(1);
						// Rows with no encrypted payload are skipped before decryption.
						if (session == null || session.length() < 1 || decryptKey == null || decryptKey.length() < 0){
							continue;	
						}
						JSONObject rawData = Utils.decryptServerJson(context, beaconServerId, decryptKey, session);
						// A parse failure yields null, and the next line then throws into the
						// per-row catch, so that row is skipped.
						IBeaconAlert a = IBeaconManger.getBeaconAlert(beaconServerId, rawData);
						if (!beaconAlertsCursor.isNull(4)) {
							a.groupName = beaconAlertsCursor.getString(4);
						} else {
							a.groupName = "";
						}
						if(!beaconAlertsCursor.isNull(3))
							a.beaconServerId = beaconAlertsCursor.getString(3);
						if(!a.deleted)
							beaconAlertsList.add(a);	
					}
					catch(Exception e){
						e.printStackTrace();
						Log.d("debug", "Exception parsing beacon alert");
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
				Rollbar.reportException(e);
			}		
			// Uncached reads leave allbeaconAlerts untouched.
			if(!includeCache){
				return beaconAlertsList;
			}
			allbeaconAlerts = beaconAlertsList;
		}
		return allbeaconAlerts;
	}

	/**
	 * Builds an alert from decrypted JSON, copying each present field; numeric and time fields are
	 * skipped when empty. Any exception, including a null rawData or a time string that doesn't
	 * match yyyy-MM-dd HH:mm:ss, returns null.
	 */
	public static IBeaconAlert getBeaconAlert(String serverId, JSONObject rawData) {
		try{
			IBeaconAlert alert = new IBeaconAlert();
			if (!rawData.isNull("repeat_duration") && rawData.getString("repeat_duration").length() > 0)
				alert.repeatDuration = rawData.getInt("repeat_duration");
			if (!rawData.isNull("external_id"))
				alert.externalId = rawData.getString("external_id");
			if (!rawData.isNull("exhibitor_id"))
				alert.exhibitorId = rawData.getString("exhibitor_id");
			if (!rawData.isNull("subject"))
				alert.title = rawData.getString("subject");
			if (!rawData.isNull("deleted") && rawData.getString("deleted").equals("true"))
				alert.deleted = true;
			if (!rawData.isNull("trigger_distance"))
				alert.triggerDistance = rawData.getString("trigger_distance");
			if (!rawData.isNull("_id"))
				alert.serverId = rawData.getString("_id");
			else
				alert.serverId = serverId;
			if (!rawData.isNull("extended_attributes"))
				alert.extendedAttributes = rawData.getString("extended_attributes");
			if (!rawData.isNull("action_url"))
				alert.actionUrl = rawData.getString("action_url");
			if (!rawData.isNull("minutes_long") && rawData.getString("minutes_long").length() > 0)
				alert.minutesLong = rawData.getInt("minutes_long");
			if (!rawData.isNull("start_time") && rawData.getString("start_time").length() > 0)
				alert.startTime = getDateFormat().parse(rawData.getString("start_time"));
			if (!rawData.isNull("end_time") && rawData.getString("end_time").length() > 0)
				alert.endTime = getDateFormat().parse(rawData.getString("end_time"));
			if (!rawData.isNull("message"))
				alert.description = rawData.getString("message");
			if (!rawData.isNull("filter_list"))
				alert.filterList = rawData.getJSONArray("filter_list");
			// type falls back to "alert" when the key is absent.
			alert.type = rawData.optString("type", "alert");
			if (!rawData.isNull("treasure_hunt_code"))
				alert.code = rawData.getString("treasure_hunt_code");
			return alert;
		}
		catch(Exception e){
			e.printStackTrace();
			Log.d("debug", "Error parsing alert");
			return null;
		}
	}


    /**
     * Tries the UTC yyyy-MM-dd HH:mm:ss pattern first; if that fails, the Date(String) constructor
     * parses the text, and any exception it throws is not caught here.
     */
    private static Date parseBeaconDate(String value) {
        try {
            return getDateFormat().parse(value);
        } catch (ParseException e) {
            return new Date(value);
        }
    }

    /**
     * Builds the shared formatter on first use, fixed to UTC so stored timestamps are read as UTC
     * rather than device local time.
     */
    private static SimpleDateFormat getDateFormat() {
        if (format == null) {
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        return format;
    }

    /**
     * Resolves an entered Region to its beacon through the regions map, marks the entry and fires
     * the beacon's alerts, first those tied to its server id and then those tied to its group
     * name. A region with no known beacon instead starts timing an "Inside iBeacon Region" action
     * keyed by the region's first identifier.
     */
    private static class HandleRegionEntryTask extends AsyncTask<Region, Void, IBeacon> {

		private Activity activity;
		private Context ctx;

		public HandleRegionEntryTask(Context ctx, Activity activity) {
			this.ctx = ctx;
			this.activity = activity;
		}

		@Override
		protected IBeacon doInBackground(Region... params) {
			Region region = params[0];
			IBeacon beacon = IBeaconManger.getRegionsMap(ctx).get(region);
			if(beacon != null){
				beacon.didEnterRegion(region);
				ArrayList<IBeaconAlert> alerts = IBeaconManger.getBeaconAlertsById(ctx, beacon.serverId);
				for (IBeaconAlert alert : alerts) {
					if(alert != null){
						alert.triggerAlert(ctx, region);
					}
				}

				// A beacon with no group name fires only its id-linked alerts.
				if (beacon.groupName != null) {
					alerts = IBeaconManger.getBeaconAlertByGroupName(ctx, beacon.groupName);
					for (IBeaconAlert alert : alerts) {
						if (alert != null) {
							alert.triggerAlert(ctx, region);
						}
					}
				}

			}
			else{
				UserDatabase.timeAction(activity, "Inside iBeacon Region", region.getId1().toString(), null);
			}
			return beacon;
		}

		@Override
		public void onPostExecute(IBeacon b) {
			if(b != null){
				if (activity != null && !activity.isFinishing()) {
				}
			}
		}
	}

	/**
	 * Inserts a triggered row holding the current time in milliseconds, logs it, refreshes the
	 * dashboard and returns that same Date; markBeaconAlertRead later finds the row by serverId
	 * plus this millisecond value.
	 */
	public static Date triggerBeaconAlert(Context context, String serverId){
		ContentValues cv = new ContentValues();
		cv.put("serverId", serverId);
		Date now = new Date();
		long time = now.getTime();
		cv.put("triggerDate", time);
		UserDatabase.getDatabase(context).insert("triggeredBeaconAlerts", null, cv);
		UserDatabase.logAction(context, "iBeacon Alert Triggered", serverId);
		ScreenRendererActivity.reloadDashboard(context);
		return now;
		
	}
	
	/**
	 * Expects filters["ibeaconalertid"] as serverId_triggerDate; for example "a1_5000" splits into
	 * serverId "a1" and time "5000", and the row matching both is set read = 1 before the
	 * dashboard is refreshed.
	 */
	public static void markBeaconAlertRead(Context context, HashMap<String, String> filters){
		String ibeaconalertidParts[] = filters.get("ibeaconalertid").split("_");
		String serverId = ibeaconalertidParts[0];
		String time = ibeaconalertidParts[1];
		UserDatabase.logAction(context, "iBeacon Alert Opened", ibeaconalertidParts[0]);
		UserDatabase.getDatabase(context).execSQL("UPDATE triggeredBeaconAlerts set read = 1 WHERE serverId = ? AND triggerDate = ?", new String[]{serverId, time});
		ScreenRendererActivity.reloadDashboard(context);
		
	}
	
	/**
	 * Sends didExitRegion to every cached beacon that reports being in its region; beacons outside
	 * a region are left alone. Exceptions are printed and swallowed.
	 */
	private static class ExitAllRegionsTask extends AsyncTask<Void, Void, Void> {

		private Context ctx;

		public ExitAllRegionsTask(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				ArrayList<IBeacon> beaconList = IBeaconManger.getAllBeacons(ctx);
				if (beaconList != null) {
					for (IBeacon beacon : beaconList) {
						if(beacon != null && beacon.isInRegion()){
							beacon.didExitRegion(ctx);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * An unknown region only stops the generic region-visit timing.
	 */
	private static class HandleRegionExitTask extends AsyncTask<Region, Void, IBeacon> {
		
		private Activity activity;
		private Context ctx;

		public HandleRegionExitTask(Context ctx, Activity activity) {
			this.ctx = ctx;
			this.activity = activity;
		}

		@Override
		protected IBeacon doInBackground(Region... params) {
			Region region = params[0];
			IBeacon beacon = IBeaconManger.getRegionsMap(ctx).get(region);
			if (beacon != null)
				beacon.didExitRegion(ctx);
			UserDatabase.stopTimingAction(activity, "Inside iBeacon Region", region.getId1().toString(), null);
			return beacon;
		}
		
		@Override
        public void onPostExecute(IBeacon b) {
			if(activity != null){
			}
        }
	}		
		
	/**
	 * Returns as soon as the task is queued; the entry work runs in the background.
	 */
	public static void handleRegionEntrySync(Context context, Activity activity, Region region){
		HandleRegionEntryTask task = new HandleRegionEntryTask(context, activity);
		task.execute(region);
	}
	
	/**
	 * Errors thrown while creating or starting the task are reported through handleSilentException
	 * instead of reaching the caller.
	 */
	public static void handleRegionExitSync(Context context, Activity activity, Region region){
		try{
			HandleRegionExitTask task = new HandleRegionExitTask(context, activity);
			task.execute(region);
		}
		catch(Exception e){
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}
	
	/**
	 * Queues the task and returns at once.
	 */
	public static void exitAllRegionsSync(Context context){
		ExitAllRegionsTask task = new ExitAllRegionsTask(context);
		task.execute();
	}
	
	/**
	 * Thresholds are in the unit of the distance passed: 0.3 gives Immediate, 0.5 gives Near
	 * because the first test is strict, 9.9 gives Near, and 10 or more gives Far.
	 */
	public static String getRange(double distance) {
		return distance < 0.5 ? IMMEDIATE_RANGE : (distance < 10 ? NEAR_RANGE : FAR_RANGE);
    }

	/**
	 * Returns the first unmet requirement, API level before Bluetooth LE, or null when both are
	 * met.
	 */
	public static String getIncompatibilityReason(Context context) {
		if (!beaconApiLevelCheck()) {
			return "requires Android 4.3";
		} else if (!hasBluetoothLE(context)) {
			return "requires Bluetooth LE";
		} else {
			return null;
		}
	}
	
    public static boolean hasBluetoothLE(Context context) {
        return context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
    
    public static boolean beaconApiLevelCheck() {
        return Utils.apiLevelCheck(BEACON_MIN_SKD);
    }

	/**
	 * All four checks must pass; && short-circuits, so the database check runs first and the
	 * preference is read only if the device checks pass. A missing proximityAlertsEnabled
	 * preference counts as enabled.
	 */
	public static boolean shouldStartBeaconMonitoring(Context context) {
		return IBeaconManger.hasBeacons(context) && IBeaconManger.isBluetoothEnabled() && IBeaconManger.getIncompatibilityReason(context) == null &&
			ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE).getBoolean("proximityAlertsEnabled", true);
	}
    
    /**
     * False on a device with no default adapter as well as when Bluetooth is off.
     */
    public static boolean isBluetoothEnabled(){
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			return false;
		}
		else{
			return true;
		}
	}

	/**
	 * Existence check: LIMIT 1 fetches at most one row; a missing database or a failed query gives
	 * false, the latter also reported to Rollbar.
	 */
	public static boolean hasBeacons(Context context){
		boolean hasBeacon = false;
		ShowDatabase db = FMDatabase.getDatabase(context);
		if(db != null){
			try{
				QueryResults beaconsCursor = FMDatabase.getDatabase(context).rawQuery("SELECT rowId FROM beacons limit 1", null);
				hasBeacon = beaconsCursor.moveToFirst();
			} catch(Exception ex){
				ex.printStackTrace();
                Rollbar.reportException(ex);
			}
		}
		return hasBeacon;
	}
	
}
