/*
 * Lists every beacon stored in the local database and lets a tap fire that beacon's alerts by
 * hand. updateList loads the beacons on a background task, keeps them in showBeaconsList, and on
 * the UI thread either shows them through BeaconAdapter or shows the empty label; swipe-to-refresh
 * reruns the same load. A row tap loads the tapped beacon's alerts in the background, then
 * triggers each non-null one with the beacon's region. Rows reuse the debug row layout with the
 * ranging-only fields hidden.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.IBeacon;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.agsconclave.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class BeaconList extends TimedDualPaneActivity
		implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Written by the load task and read by onItemClick; tap positions line up with it because the
	 * adapter is built from the same list.
	 */
	List<IBeacon> showBeaconsList;
	TextView empty;
    ListView listView;
    SwipeRefreshLayout swipeRefresh;

	/**
	 * The "hh" pattern is a 12-hour clock, so 14:05:09 is shown as 02:05:09.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss");
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list_with_search);

		defaultBar.setTitle("Beacon List");
		// The shared list layout carries a search bar that this screen does not use.
		findViewById(com.evernote.androidsdk.R.id.search_bar).setVisibility(View.GONE);
        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
		empty = (TextView) findViewById(android.R.id.empty);
		empty.setText("No Beacons in database");
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshView);
        swipeRefresh.setOnRefreshListener(this);

        updateList();
	}

    @Override
    public void onRefresh() {
        updateList();
    }

	protected void updateList() {
		new AsyncTask<Void,Void,List<IBeacon>>() {
			@Override
			public List<IBeacon> doInBackground(Void... params) {

				// Assigned on the background thread, so a later tap indexes into the most recent
				// load.
				showBeaconsList = IBeaconManger.getAllBeacons(BeaconList.this);
				return showBeaconsList;
			}

			@Override
			public void onPostExecute(List<IBeacon> list) {
                // An empty result hides the list and leaves the previous adapter in place.
                if (list.size() > 0) {
                    empty.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    // Setting a new adapter resets scrolling, so the first visible row is saved
                    // and restored with a zero top offset.
                    int index = listView.getFirstVisiblePosition();
                    listView.setAdapter(new BeaconAdapter(BeaconList.this,list));
                    listView.setSelectionFromTop(index, 0);
                } else {
                    listView.setVisibility(View.GONE);
                    empty.setVisibility(View.VISIBLE);
                }
                // Runs on both paths, so the spinner stops after a swipe and after the first load
                // alike.
                swipeRefresh.setRefreshing(false);

            }
		}.execute();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped position is used directly as the index into the loaded beacons.
		new BeaconManualTrigger(BeaconList.this,showBeaconsList.get(position)).execute();
	}

	/**
	 * Looks up one beacon's alerts off the UI thread, then triggers them back on the UI thread in
	 * onPostExecute.
	 */
	class BeaconManualTrigger extends AsyncTask<Void, Void, List<IBeaconAlert>>{
		Context ctx;
		IBeacon beacon;

		// constructor
		public BeaconManualTrigger(Context ctx, IBeacon beacon){
			this.ctx = ctx;
			this.beacon = beacon;

		}

		@Override
		public List<IBeaconAlert> doInBackground(Void... param) {
			return IBeaconManger.getBeaconAlertsById(ctx,beacon.serverId);
		}

		@Override
		protected void onPostExecute(List<IBeaconAlert> alerts) {
			// A null or empty result triggers nothing.
			if (alerts!=null && alerts.size()>=1){
				for (IBeaconAlert alert : alerts) {
					// Null entries are skipped; each remaining alert is triggered with the tapped
					// beacon's region.
					if (alert!=null) alert.triggerAlert(ctx,beacon.getRegion(),false);
				}
			}
		}
	}

	/**
	 * ArrayAdapter gets an array copy that sets the row count, while getView reads the original
	 * list; both come from the same load and have the same order.
	 */
	private class BeaconAdapter extends ArrayAdapter<IBeacon> {

		List<IBeacon> beaconsList;
		Context ctx;

		public BeaconAdapter(Context ctx, List<IBeacon> objects) {
			super(ctx, R.layout.beacon_debug_row, objects.toArray(new IBeacon[objects.size()]));
			this.beaconsList = objects;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			BeaconHolder holder;
			// The ranging fields have no value for a stored beacon, so they are hidden once at
			// inflation and stay hidden when the row is recycled.
			if (view == null) {
				view = LayoutInflater.from(BeaconList.this).inflate(R.layout.beacon_debug_row, null);
				holder = new BeaconHolder(view);
				holder.uuid.setVisibility(View.GONE);
				holder.max.setVisibility(View.GONE);
				holder.min.setVisibility(View.GONE);
				holder.range.setVisibility(View.GONE);
				holder.rssi.setVisibility(View.GONE);
				holder.bluetoothAddress.setVisibility(View.GONE);
				holder.distance.setVisibility(View.GONE);
				holder.typeCode.setVisibility(View.GONE);
				view.setTag(holder);
			} else {
				holder = (BeaconHolder)view.getTag();
			}
			IBeacon showBeacon = beaconsList.get(position);

			holder.serverId.setText("ServerId: " + showBeacon.serverId);
			holder.name.setText("Name: " + showBeacon.name);
			holder.physicalLabel.setText("Physical label: " + showBeacon.physicalLabel);
			holder.groupName.setText("Group name: " + showBeacon.groupName);
			// Beacons that were never ranged have no lastDetected, so an empty string is shown.
			holder.lastDetected.setText("Last detected: " + (showBeacon.lastDetected!= null ? dateFormat.format(showBeacon.lastDetected): ""));
			holder.deleted.setText("Deleted: " + showBeacon.deleted);
			holder.activated.setText("Activated: " + showBeacon.activated);
			return view;
		}
    }

    /**
     * Caches the row's text views; the ids must match beacon_debug_row, the same ids
     * BeaconDebugScreen fills by hand.
     */
    class BeaconHolder {
        public TextView uuid,max,min,range,rssi,distance,bluetoothAddress,typeCode,
                serverId,name, physicalLabel,groupName, lastDetected,deleted,activated,txPower;

        public BeaconHolder(View view) {
            uuid = (TextView) view.findViewById(R.id.tv_1);
			serverId = (TextView) view.findViewById(R.id.tv_16);
            max = (TextView) view.findViewById(R.id.tv_2);
			min = (TextView) view.findViewById(R.id.tv_3);
            name = (TextView) view.findViewById(R.id.tv_4);
			physicalLabel = (TextView) view.findViewById(R.id.tv_11);
			groupName = (TextView) view.findViewById(R.id.tv_12);
			range = (TextView) view.findViewById(R.id.tv_5);
			distance = (TextView) view.findViewById(R.id.tv_13);
			bluetoothAddress = (TextView) view.findViewById(R.id.tv_6);
			typeCode = (TextView) view.findViewById(R.id.tv_7);
			rssi = (TextView) view.findViewById(R.id.tv_8);
            txPower = (TextView) view.findViewById(R.id.tv_9);
			lastDetected = (TextView) view.findViewById(R.id.tv_10);
            deleted = (TextView) view.findViewById(R.id.tv_14);
			activated = (TextView) view.findViewById(R.id.tv_15);
        }
    }
}
