/*
 * Shows a live debug list of the stored beacons that the beacon library is currently ranging.
 * onCreate loads every stored beacon and binds to the beacon service; once onBeaconServiceConnect
 * runs, each beacon with a region starts ranging and is indexed by its Region in regionsList and
 * regionsMap. Each ranging callback records a sighting for its region in beaconsMap, stamps the
 * stored beacon's lastDetected and rebuilds the list, whose adapter joins the three collections by
 * Region. The lifecycle methods stop ranging on stop, start it again on restart, switch background
 * mode on pause and resume, and stop and unbind on destroy.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.IBeacon;
import com.talnora.android.followme.agsconclave.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BeaconDebugScreen extends TimedDualPaneActivity implements BeaconConsumer {

    protected static final String TAG = "RangingActivity";
    private BeaconManager beaconManager;
    /**
     * Stored beacons loaded once in onCreate; these supply the regions that onBeaconServiceConnect
     * ranges.
     */
    List<IBeacon> showBeaconsList;
    /**
     * Latest library sighting per region, written by the range notifier; rows are shown only for
     * regions present here.
     */
    HashMap<Region, Beacon> beaconsMap;
    /**
     * Stored record per region, so the Region in a callback can be turned back into the stored
     * beacon.
     */
    HashMap<Region, IBeacon> regionsMap;
    /**
     * Regions in the order ranging started; this order drives the adapter's rows and the stop and
     * restart loops.
     */
    List<Region> regionsList;
    TextView empty;

    /**
     * The "hh" pattern is a 12-hour clock, so 14:05:09 is shown as 02:05:09.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss");
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_list_with_search);

        // Loaded before bind so the list is ready when onBeaconServiceConnect iterates it.
        showBeaconsList = IBeaconManger.getAllBeacons(this);

        // Ranging can only start in onBeaconServiceConnect (called within bind when the library
        // scans with scan jobs), so the region maps stay null until then.
        beaconManager = BeaconManager.getInstanceForApplication(this);
        beaconManager.bind(this);
        BeaconManager.setDebug(true);
        defaultBar.setTitle("Beacon Debug");

        // The shared list layout carries a search bar that this screen does not use.
        findViewById(com.evernote.androidsdk.R.id.search_bar).setVisibility(View.GONE);
        empty = (TextView) findViewById(android.R.id.empty);
        empty.setText("No Beacons in range");
    }

    @Override
    public void onBeaconServiceConnect() {
        // Both collections are filled only from here, so until the service connects they stay null
        // and the lifecycle loops skip them.
        regionsList = new ArrayList<Region>();
        regionsMap = new HashMap<Region, IBeacon>();
        for (IBeacon beacon : showBeaconsList) {
            try {
                Region region = beacon.getRegion();
                // Beacons without a region are skipped and can never appear on this screen.
                if (region != null) {
                    // The region is recorded only after ranging starts; if the call throws, it is
                    // left out of both collections, so later stop and restart loops never touch
                    // it.
                    beaconManager.startRangingBeaconsInRegion(region);
                    regionsList.add(region);
                    regionsMap.put(region, beacon);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.d("debug", "Error starting ranging for " + beacon.name + " ERROR: " + e.getMessage());
            }
        }
        beaconsMap = new HashMap<Region, Beacon>();

        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                // An empty callback means nothing was heard this cycle; the old sighting stays in
                // beaconsMap, so the row keeps its previous values.
                if (beacons.size() > 0) {
                    // Only the first beacon is kept, so a region matched by several transmitters
                    // shows a single row.
                    Beacon b  = beacons.iterator().next();


                    // Store both the discovered beacon and the Db one
                    // by the region they correspond to
                    beaconsMap.put(region,b);
                    IBeacon beacon = regionsMap.get(region);
                    // The stamp is the callback time, which is what the row's "Last detected"
                    // shows.
                    beacon.lastDetected = new Date();
                    regionsMap.put(region,beacon);
                }
                // Runs on empty callbacks too, so the list is rebuilt once per region on every
                // ranging cycle.
                updateBeaconsListView();
            }

        });

    }

    /**
     * Ranging stops when the screen leaves view; onRestart starts it again on return because
     * onBeaconServiceConnect is not called again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (beaconManager!=null) {
            // Null here means the service never connected, so no ranging was started.
            if (regionsList != null) {
                for (Region r : regionsList) {
                    try {
                        if (beaconManager != null && r != null) {
                            beaconManager.stopRangingBeaconsInRegion(r);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        FMApplication.activityStopped(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Restarts only the regions that started successfully in onBeaconServiceConnect; before
        // the first connect the list is null and nothing happens.
        if (regionsList != null) {
            for (Region r : regionsList) {
                try {
                    beaconManager.startRangingBeaconsInRegion(r);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }



    // Refreshes the listview building a temp list of the beacons found so far
    private void updateBeaconsListView(){
        final ListView lv = (ListView) findViewById(android.R.id.list);
        // The adapter reads the maps here, on the callback's thread, before the UI task runs.
        final ListAdapter adapter =  new BeaconAdapter();

        // Posting to the UI thread lets this be called from the notifier whichever thread it
        // arrives on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Setting a new adapter resets scrolling, so the first visible row is saved and
                // restored with a zero top offset.
                int index = lv.getFirstVisiblePosition();
                lv.setAdapter(adapter);
                lv.setSelectionFromTop(index, 0);
                // The empty label is toggled by hand because the list view itself is never hidden
                // here.
                if (adapter.getCount() > 0) {
                    empty.setVisibility(View.GONE);
                } else {
                    empty.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (regionsList != null){
            for (Region r : regionsList) {
                try {
                    beaconManager.stopRangingBeaconsInRegion(r);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Log.d("debug", "Unable to stop Raning " + r.getUniqueId());
                }
            }
        }
        // Unbinding comes after the stop loop so each stop call still has a bound service.
        beaconManager.unbind(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Background mode scans less often while the screen is hidden; onResume switches back to
        // foreground scanning, and both only act once bound.
        if (beaconManager.isBound(this)) beaconManager.setBackgroundMode(true);
        actionBar.detach(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (beaconManager.isBound(this)) beaconManager.setBackgroundMode(false);
        actionBar.attach(this);

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        FMApplication.activityResumed(this, true);
        SplashScreenFragment.handleResume(this);
    }

    /**
     * Built fresh on every update; its constructor joins regionsList, beaconsMap and regionsMap,
     * so it must be created only after onBeaconServiceConnect has set all three.
     */
    private class BeaconAdapter extends BaseAdapter{

        private ArrayList<IBeacon> beaconsList = new ArrayList<IBeacon>();

        public BeaconAdapter(){
            for ( Region r : regionsList) {
                Beacon b = beaconsMap.get(r);
                // Regions never heard are left out; e.g. five ranged regions with two sighted give
                // two rows.
                if ( b != null) {
                    IBeacon showBeacon = regionsMap.get(r);
                    // Attaches the sighting to the stored record itself, so the matching entry in
                    // showBeaconsList changes too.
                    showBeacon.beacon = b;
                    beaconsList.add(showBeacon);
                }
            }
        }

        @Override
        public int getCount() {
            return beaconsList.size();
        }

        @Override
        public Object getItem(int i) {
            return beaconsList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is the sighting's RSSI, e.g. -67 for a beacon heard at -67 dBm.
            return beaconsList.get(i).beacon.getRssi();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows are reused as is; every field is rewritten below, so no value from the
            // previous row remains.
            if (view == null) {
                view = LayoutInflater.from(BeaconDebugScreen.this).inflate(R.layout.beacon_debug_row, null);
            }
            IBeacon showBeacon = beaconsList.get(i);
            Beacon beacon = showBeacon.beacon;
            TextView tv = (TextView) view.findViewById(R.id.tv_1);
            tv.setText("UUID: " + beacon.getId1());

            TextView tv1 = (TextView) view.findViewById(R.id.tv_16);
            tv1.setText("ServerId: " + showBeacon.serverId);

            TextView tv2 = (TextView) view.findViewById(R.id.tv_2);
            tv2.setText("Max: " + beacon.getId2());

            TextView tv3 = (TextView) view.findViewById(R.id.tv_3);
            tv3.setText("Min: " + beacon.getId3());

            TextView tv4 = (TextView) view.findViewById(R.id.tv_4);
            tv4.setText("Name: " + showBeacon.name);

            TextView tv5 = (TextView) view.findViewById(R.id.tv_11);
            tv5.setText("Physical label: " + showBeacon.physicalLabel);
            TextView tv6 = (TextView) view.findViewById(R.id.tv_12);
            tv6.setText("Group name: " + showBeacon.groupName);
            TextView tv7 = (TextView) view.findViewById(R.id.tv_5);
            // The range label is derived by IBeaconManger.getRange from the library's distance
            // estimate.
            tv7.setText("Range: " + " " + IBeaconManger.getRange(beacon.getDistance()));
            TextView tv8 = (TextView) view.findViewById(R.id.tv_13);
            // "%.4f" keeps four decimals, e.g. a distance of 1.23456 prints as 1.2346.
            tv8.setText("Distance: " + String.format("%.4f", beacon.getDistance()) + " meters");
            TextView tv9 = (TextView) view.findViewById(R.id.tv_6);
            tv9.setText("Bluetooth Address: " + beacon.getBluetoothAddress());
            TextView tv10 = (TextView) view.findViewById(R.id.tv_7);
            tv10.setText("Type code: " + beacon.getBeaconTypeCode());
            TextView tv11 = (TextView) view.findViewById(R.id.tv_8);
            tv11.setText("RSSI: " + beacon.getRssi());
            TextView tv12 = (TextView) view.findViewById(R.id.tv_9);
            tv12.setText("TxPower: " + beacon.getTxPower());
            TextView tv13 = (TextView) view.findViewById(R.id.tv_10);
            // lastDetected is set for every listed row, since a row exists only after a callback
            // stored its sighting and stamped it in the same step.
            tv13.setText("Last detected: " + dateFormat.format(showBeacon.lastDetected));
            TextView tv14 = (TextView) view.findViewById(R.id.tv_14);
            tv14.setText("Deleted: " + showBeacon.deleted);
            TextView tv15 = (TextView) view.findViewById(R.id.tv_15);
            tv15.setText("Activated: " + showBeacon.activated);
            return view;
        }
    }
}
