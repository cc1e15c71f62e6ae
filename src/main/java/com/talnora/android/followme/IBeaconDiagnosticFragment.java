/*
 * Shows the live status of one stored iBeacon, picked by the "id" argument, as a status label, a
 * text block and a three-bar strength meter. init chooses among three states: no Bluetooth LE
 * hardware, Bluetooth off, or scanning. Scanning repeats in cycles: scannerTask binds the
 * BeaconManager, onBeaconServiceConnect starts ranging, and a delayed task stops ranging and
 * unbinds after SCAN_DURATION, then schedules the next cycle. The cycle, the Bluetooth state
 * receiver and stopBeaconScan share isScanning, iBeacon, beacon and handler. Range results arrive
 * off the UI thread and are posted back to it before any view is touched.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.IBeacon;
import com.talnora.android.followme.agsconclave.R;
import com.rollbar.android.Rollbar;

import java.util.Collection;
import java.util.HashMap;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class IBeaconDiagnosticFragment extends TimedFragment implements BeaconConsumer {

    public static final String TAG = "IBeaconDiagnosticFragment";

    /**
     * Length of one ranging window in milliseconds, 10 s.
     */
    public static final long SCAN_DURATION  = 10 * 1000;
    /**
     * Pause after a window ends before the next cycle starts, so a cycle starts every 10 s + 11 s
     * = 21 s.
     */
    public static final long SCAN_FREQUENCY = 11 * 1000;

    protected Handler handler;
    protected TextView label;
    protected TextView details;
    protected LinearLayout strength;
    protected BeaconManager beaconManager;

    protected String beaconId;
    /**
     * Reloaded at the start of every cycle; stays null until the first cycle has run, which
     * stopBeaconScan checks.
     */
    IBeacon iBeacon;
    /**
     * Built from the stored guid, major and minor, and compared against each ranged beacon to find
     * the target.
     */
    protected Beacon beacon;

    /**
     * Gates scannerTask; it is cleared by stopBeaconScan, by a missing beacon record, or by
     * Bluetooth being off when a window ends.
     */
    protected boolean isScanning = false;

    protected int disabledColor;
    protected int lowColor;
    protected int mediumColor;
    protected int highColor;

    protected View high;
    protected View medium;
    protected View low;

    /**
     * Runs one scan cycle. The beacon record is fetched again each time, so a changed record takes
     * effect on the next cycle.
     */
    private Runnable scannerTask = new Runnable() {

        @Override
        public void run() {
            // Also ends the loop if the fragment has lost its activity before the posted task
            // runs.
            if (activity == null || !isScanning) {
                return;
            }

            // Ranging starts and the range notifier is installed once onBeaconServiceConnect
            // fires.
            iBeacon = IBeaconManger.getBeacon(activity, beaconId);
            // With no record the loop ends with isScanning false, and nothing restarts it until
            // startBeaconScan is called again.
            if (iBeacon == null) {
                isScanning = false;
                return;
            }

            // Major and minor are passed as decimal strings, so major 1 and minor 2 become "1" and
            // "2".
            beacon = new Beacon.Builder()
                    .setId1(iBeacon.guid)
                    .setId2(Integer.toString(iBeacon.majorVersion))
                    .setId3(Integer.toString(iBeacon.minorVersion))
                    .build();

            // Binding is asynchronous; ranging begins only when the service calls
            // onBeaconServiceConnect.
            beaconManager.bind(IBeaconDiagnosticFragment.this);

            // The stop task is posted outside scannerTask, so removeCallbacks(scannerTask) does
            // not cancel it; stopBeaconScan clears every pending handler callback instead.
            handler.postDelayed(new Runnable() {

                public void run() {
                    //Stop scanning
                    try {
                        beaconManager.stopRangingBeaconsInRegion(iBeacon.getRegion());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        Rollbar.reportException(e);
                    }
                    beaconManager.unbind(IBeaconDiagnosticFragment.this);

                    // continuously loop only if Bluetooth is enabled
                    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                    // A null adapter means the device has no Bluetooth, and the loop ends just as
                    // it does when the adapter is off.
                    if (btAdapter != null && btAdapter.isEnabled()) {
                        handler.postDelayed(scannerTask, SCAN_FREQUENCY);
                    } else {
                        isScanning = false;
                        handler.removeCallbacks(scannerTask);
                    }
                }
            }, SCAN_DURATION);
        }
    };

    /**
     * Reacts only to the final OFF and ON states. Turning-on, turning-off and the ERROR default
     * fall through the switch unhandled.
     */
    private final BroadcastReceiver bluetoothListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int stateCode = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (stateCode) {
                    case BluetoothAdapter.STATE_OFF:
                        stopBeaconScan();
                        displayBluetoothDisabled();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        displayNotDetected();
                        startBeaconScan();
                        break;
                }
            }
        }
    };

    public IBeaconDiagnosticFragment() {
        super();
        fragmentTag = TAG;
    }

    /**
     * Without an "identifier" param no arguments are set, and init() then leaves beaconId
     * null.
     */
    public static void handleDetectBeacon(Activity activity, HashMap<String, String> params) {
        Fragment f = new IBeaconDiagnosticFragment();

        if (params.containsKey("identifier")) {
            Bundle args = new Bundle();
            // The caller's "identifier" value is stored under "id", the key that init reads.
            args.putString("id", params.get("identifier"));
            f.setArguments(args);
        }

        PanesURILauncher.launchFragment(activity, f, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.ibeacon_diagnostic);
        label = view.findViewById(R.id.status_label);
        strength = view.findViewById(R.id.strength_meter);
        details = view.findViewById(R.id.ibeacon_details);

        // The three bars are looked up inside the meter; the *Signal methods colour them from low
        // to high.
        low = strength.findViewById(R.id.low_strength);
        medium = strength.findViewById(R.id.medium_strength);
        high = strength.findViewById(R.id.high_strength);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setActionBarTitle(SyncEngine.localizeString(activity, "Detect iBeacon"));
        // init needs the activity and the views created above, so it runs only after both exist.
        init();
    }
    
    @Override
    public void onDestroy() {
        // the receiver is only registered when the device supports Bluetooth LE
        if (beaconManager != null) {
            activity.unregisterReceiver(bluetoothListener);
        }
        // isScanning can only be true after startBeaconScan, which init calls only once handler
        // and beaconManager are set.
        if (isScanning) {
            stopBeaconScan();
        }

        super.onDestroy();
    }

    /**
     * These three overrides let the BeaconManager bind its service through the host activity,
     * since a fragment cannot bind services itself.
     */
    @Override
    public Context getApplicationContext() {
        return activity.getApplicationContext();
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int mode) {
        return activity.bindService(intent, connection, mode);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        activity.unbindService(conn);
    }

    @Override
    public void onBeaconServiceConnect() {
        // Set again on every connect, which happens once per scan cycle.
        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region beaconRegion) {
                // An empty result shows "not detected". A non-empty result without the target
                // leaves the previous reading on screen.
                if (beacons.size() > 0) {
                    for (Beacon b : beacons) {
                        if (beacon.equals(b)) {
                            // A final local is needed so the Runnable can capture it; it shadows
                            // the field of the same name.
                            final Beacon beacon = b;

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateBeaconDetails(beacon);
                                }
                            });
                            break;
                        }
                    }
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayNotDetected();
                        }
                    });
                }
            }
        });

        try {
            // Ranges the region that getRegion returns for the stored beacon; matching against the
            // target happens in the notifier above.
            beaconManager.startRangingBeaconsInRegion(iBeacon.getRegion());
        } catch (RemoteException e) {
            e.printStackTrace();
            Rollbar.reportException(e);
        }
    }

    private void init() {
        parentView.setBackgroundColor(getResources().getColor(R.color.ios_dark_gray));
        label.setTextSize(Utils.ptToSp(activity, 18));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(getResources().getColor(R.color.ios_light_gray));
        bg.setCornerRadius(Utils.dpToPx(activity, 5));

        lowColor = getResources().getColor(R.color.strength_low);
        mediumColor = getResources().getColor(R.color.strength_medium);
        highColor = getResources().getColor(R.color.strength_high);
        disabledColor = getResources().getColor(R.color.ios_dark_gray);

        strength.setBackgroundDrawable(bg);

        PackageManager pm = activity.getPackageManager();

        // Without Bluetooth LE, handler and beaconManager stay null and the receiver is never
        // registered. onDestroy tests beaconManager for exactly this case.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            displayNotAvailable();
        } else {
            handler = new Handler();
            // Without arguments, beaconId is null and the lookup in scannerTask runs with null.
            beaconId = getArguments() != null ? getArguments().getString("id") : null;

            activity.registerReceiver(bluetoothListener, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            beaconManager = BeaconManager.getInstanceForApplication(activity);

            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            // When Bluetooth is off, no scan starts here; the STATE_ON broadcast starts it later.
            if (btAdapter != null && btAdapter.isEnabled()) {
                displayNotDetected();
                startBeaconScan();
            } else {
                displayBluetoothDisabled();
            }
        }
    }

    private void displayNotAvailable() {
        label.setText(SyncEngine.localizeString(activity, "Monitoring Not Available"));
        details.setText(SyncEngine.localizeString(activity, "beaconDetectNotAvailableMessage", "This device does not have the hardware capabilities necessary to detect iBeacons."));
        noSignal();
    }

    private void displayBluetoothDisabled() {
        label.setText(SyncEngine.localizeString(activity, "Bluetooth Disabled"));
        details.setText(SyncEngine.localizeString(activity, "beaconDetectBluetoothDisabledMessage", "You must enable Bluetooth in the Settings app to detect iBeacons."));
        noSignal();
    }

    private void displayNotDetected() {
        label.setText(SyncEngine.localizeString(activity, "iBeacon Not Detected"));
        details.setText(SyncEngine.localizeString(activity, "Searching for iBeacon..."));
        noSignal();
    }

    /**
     * Builds a multi-line description of the ranged beacon and sets the meter from its estimated
     * distance.
     */
    public void updateBeaconDetails(Beacon beacon) {
        StringBuilder beaconDetails = new StringBuilder();

        String uuid = beacon.getId1().toUuid().toString();
        beaconDetails.append(SyncEngine.localizeString(activity, "UUID")).append(": ").append(uuid).append("\n");
        beaconDetails.append("RSSI: ").append(beacon.getRssi()).append(" dBm\n");
        beaconDetails.append("Transmit Power: ").append(beacon.getTxPower()).append(" dB\n");

        double distance = beacon.getDistance();
        // Uses the default locale, so 1.2 prints as "1.20", or "1,20" in locales with a decimal
        // comma.
        beaconDetails.append("Approximate Distance: ")
                .append(String.format("%.2f", distance))
                .append(" m\n");

        beaconDetails.append("Proximity: ");
        // Below 0.5 m gives IMMEDIATE with all three bars lit; 0.5 m to under 3.0 m gives NEAR
        // with two bars; 3.0 m or more gives FAR with one bar. For example, 1.2 m lights the low
        // and medium bars in the medium colour.
        if (0.5 > distance) {
            beaconDetails.append(SyncEngine.localizeString(activity, "IMMEDIATE"));
            highSignal();
        } else if (3.0 > distance) {
            beaconDetails.append(SyncEngine.localizeString(activity, "NEAR"));
            mediumSignal();
        } else {
            beaconDetails.append(SyncEngine.localizeString(activity, "FAR"));
            lowSignal();
        }
        beaconDetails.append("\n");

        beaconDetails.append("Bluetooth Name: ").append(beacon.getBluetoothName()).append("\n");
        beaconDetails.append("Bluetooth Address: ").append(beacon.getBluetoothAddress()).append("\n");

        // Once the beacon is found, the label shows its UUID in place of a status message.
        label.setText(uuid);
        details.setText(beaconDetails.toString());
    }

    /**
     * The bars fill from the bottom: low lights one bar, medium two, high all three, each in its
     * own colour; noSignal greys all three.
     */
    private void lowSignal() {
        low.setBackgroundColor(lowColor);
        medium.setBackgroundColor(disabledColor);
        high.setBackgroundColor(disabledColor);
    }

    private void mediumSignal() {
        low.setBackgroundColor(mediumColor);
        medium.setBackgroundColor(mediumColor);
        high.setBackgroundColor(disabledColor);
    }

    private void highSignal() {
        low.setBackgroundColor(highColor);
        medium.setBackgroundColor(highColor);
        high.setBackgroundColor(highColor);
    }

    private void noSignal() {
        low.setBackgroundColor(disabledColor);
        medium.setBackgroundColor(disabledColor);
        high.setBackgroundColor(disabledColor);
    }

    private void startBeaconScan() {
        // The flag must be set before posting, or scannerTask would return at once.
        isScanning = true;
        handler.post(scannerTask);
    }

    private void stopBeaconScan() {
        isScanning = false;

        // Null when no cycle has loaded a record yet, so there is no region to stop.
        if (iBeacon != null) {
            try {
                beaconManager.stopRangingBeaconsInRegion(iBeacon.getRegion());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        if (beaconManager.isBound(this)) {
            beaconManager.unbind(this);
        }

        // With a null token, this clears both scannerTask and any pending stop task posted inside
        // it.
        handler.removeCallbacksAndMessages(null);
    }

}
