/*
 * Estimates the device's map position from Wi-Fi scans by matching each visible network's BSSID
 * and signal level against stored readings in placeWifiSignals. start registers for scan-result
 * broadcasts and starts a scan. Each broadcast scores the stored points, reports the best one, or
 * all zeros when none matches, to the delegate, and while scanning starts another scan 2 s later.
 * The loop repeats until stop unregisters; stop does nothing unless start ran.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.talnora.android.followme.DataTypes.QueryResults;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiLocationProvider extends BroadcastReceiver {

	public interface WifiLocationProviderDelegate {
		void wifiLocationUpdated(int placeId, float mapX, float mapY, float score);
	}
	
	WifiLocationProviderDelegate delegate;
	Context ctx;

	WifiManager wifiManager;
	WifiManager.WifiLock wifiLock;
	
	/**
	 * Gates both the unregister in stop and each repeat scan, so stop also cancels the next
	 * pending scan.
	 */
	boolean scanning;

	public WifiLocationProvider(Context ctx, WifiLocationProviderDelegate delegate) {
		this.delegate = delegate;
		this.ctx = ctx;
	}

	public void start() {
		wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		ctx.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		wifiManager.startScan();

		scanning = true;
	}

	public void stop() {
		if(scanning) {
			scanning = false;
			ctx.unregisterReceiver(this);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		List<ScanResult> results = wifiManager.getScanResults();
		boolean locationFound = false;
		if (results != null) {
			HashMap<String, Float> scoresById = new HashMap<String, Float>();
			//Score the different "map points"
			for (ScanResult r : results) { //Foreach wifi network found
				// A stored reading counts only on an exact match of the lowercase BSSID and the
				// integer signal level.
				QueryResults selectCursor = FMDatabase.getDatabase(ctx).rawQuery(
					"SELECT serverId, score FROM placeWifiSignals WHERE bssid = ? AND reading = ?", 
					new String[] { r.BSSID.toLowerCase(), Integer.toString(r.level)}
				);
				while (selectCursor.moveToNext()) {
					/* put each map point's score into scoresById .. or add to its total */
					Float v = scoresById.get(selectCursor.getString(0));
					if (v == null) v = 0f;
					v += selectCursor.getFloat(1);
					scoresById.put(selectCursor.getString(0), v);
				}
			}
			String maxPoint = null;
			// Starting at 0 means only a positive total can be chosen.
			float maxScore = 0;
			for (String pointId : scoresById.keySet()) {
				float thisScore = scoresById.get(pointId);
				if (maxScore < thisScore) {
					maxScore = thisScore;
					maxPoint = pointId;
				}
			}
			if (maxPoint != null) {
				QueryResults c = FMDatabase.getDatabase(ctx).rawQuery(
						"SELECT placeId, mapX, mapY FROM placeWifiSignals WHERE serverId = ? LIMIT 1", 
						new String[] { maxPoint });
				if (c.moveToFirst()) {
					// The reported score is the total divided by the number of networks seen,
					// times 10; a total of 5 across 4 networks gives 12.5.
					delegate.wifiLocationUpdated(c.getInt(0), c.getFloat(1), c.getFloat(2), (maxScore / (float)results.size()) * 10f);
					locationFound = true;
				}
			}
		}
		if (!locationFound) {
			// All zeros tell the delegate that no location was found.
			delegate.wifiLocationUpdated(0, 0, 0, 0);
		}
		if(scanning) {
			Timer timer = new Timer();
			// Rechecks scanning when the 2000 ms delay ends, so a stop during the wait prevents
			// the next scan.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(scanning) {
						wifiManager.startScan();
					}
				}
				
			}, 2000);
			
		}
	}

	

}
