/*
 * Lists the beacon alerts stored in the database, reusing the beacon debug row layout. updateList
 * loads the alerts on a background task and, on the UI thread, either shows them through
 * BeaconAlertAdapter or shows the empty label. Swipe-to-refresh is wired but disabled, so the list
 * loads once in onCreate, and row taps do nothing. BeaconAlertHolder maps the row's text views to
 * alert fields under ids that differ from the ones the beacon screens use.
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

import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.agsconclave.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class BeaconMessagesList extends TimedDualPaneActivity
		implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

	List<IBeaconAlert> beaconAlertList;
	TextView empty;
    ListView listView;
    SwipeRefreshLayout swipeRefresh;

	/**
	 * The "hh" pattern is a 12-hour clock with no date, so start and end times show only the time
	 * of day.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss");
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list_with_search);

		defaultBar.setTitle("Beacon Messages List");
		findViewById(com.evernote.androidsdk.R.id.search_bar).setVisibility(View.GONE);
        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
		empty = (TextView) findViewById(android.R.id.empty);
		empty.setText("No beacon alerts in database");
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshView);
        swipeRefresh.setOnRefreshListener(this);
        // With swiping disabled, onRefresh runs only if this is enabled again.
        swipeRefresh.setEnabled(false);

        updateList();
	}

    @Override
    public void onRefresh() {
        updateList();
    }

	protected void updateList() {
		new AsyncTask<Void,Void,List<IBeaconAlert>>() {

			@Override
			public List<IBeaconAlert> doInBackground(Void... params) {

				// The two false flags are passed as they stand to IBeaconManger.getAllBeaconAlerts
				// and filter or shape which alerts are returned.
				beaconAlertList = IBeaconManger.getAllBeaconAlerts(BeaconMessagesList.this, false, false);
				return beaconAlertList;
			}

			@Override
			public void onPostExecute(List<IBeaconAlert> list) {
                // An empty result hides the list and leaves the previous adapter in place.
                if (list.size() > 0) {
                    empty.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    // Setting a new adapter resets scrolling, so the first visible row is saved
                    // and restored with a zero top offset.
                    int index = listView.getFirstVisiblePosition();
                    listView.setAdapter(new BeaconAlertAdapter(BeaconMessagesList.this,list));
                    listView.setSelectionFromTop(index, 0);
                } else {
                    listView.setVisibility(View.GONE);
                    empty.setVisibility(View.VISIBLE);
                }
                // Stops the refresh spinner on both paths.
                swipeRefresh.setRefreshing(false);
            }
		}.execute();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	private class BeaconAlertAdapter extends ArrayAdapter<IBeaconAlert> {

		List<IBeaconAlert> alertsList;
		Context ctx;

		public BeaconAlertAdapter(Context ctx, List<IBeaconAlert> objects) {
			// The array copy sets the row count; getView reads the original list, which has the
			// same order.
			super(ctx, R.layout.beacon_debug_row, objects.toArray(new IBeaconAlert[objects.size()]));
			this.alertsList = objects;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			BeaconAlertHolder holder;
			if (view == null) {
				view = LayoutInflater.from(BeaconMessagesList.this).inflate(R.layout.beacon_debug_row, null);
				holder = new BeaconAlertHolder(view);
				view.setTag(holder);
			} else {
				holder = (BeaconAlertHolder)view.getTag();
			}
			// tv_14 to tv_16 carry no alert field, so they are hidden on every bind, for new and
			// recycled rows alike.
			view.findViewById(R.id.tv_14).setVisibility(View.GONE);
			view.findViewById(R.id.tv_15).setVisibility(View.GONE);
			view.findViewById(R.id.tv_16).setVisibility(View.GONE);
			IBeaconAlert currentAlert = alertsList.get(position);

			holder.serverId.setText("ServerId: " + currentAlert.serverId);
			holder.externalId.setText("ExternalId: " + currentAlert.externalId);
			holder.exhibitorId.setText("ExhibitorId: " + currentAlert.exhibitorId);
			holder.title.setText("Title: " + currentAlert.title);
			holder.message.setText("Message: " + currentAlert.description);
			holder.groupName.setText("Group name: " + currentAlert.groupName);
			holder.actionUrl.setText("Action url: " + currentAlert.actionUrl);
			// Null times show as an empty string instead of failing to format.
			holder.startTime.setText("Start time: " + (currentAlert.startTime!= null ? dateFormat.format(currentAlert.startTime): ""));
			holder.endTime.setText("End time: " + (currentAlert.endTime!= null ? dateFormat.format(currentAlert.endTime): ""));
			holder.repeatDuration.setText("Repeat duration: " + currentAlert.repeatDuration);
			// Shows the result of isActiveAlert() rather than a stored field.
			holder.activated.setText("Active: " + currentAlert.isActiveAlert());
			holder.triggerDistance.setText("Trigger Distance: " + currentAlert.triggerDistance);
			holder.extendedAttributes.setText("Extended attributes: " + currentAlert.extendedAttributes);
			return view;
		}
    }

    /**
     * The ids bound here reuse the beacon row's text views for alert fields, so the same view id
     * holds different data on this screen than on the beacon screens.
     */
    class BeaconAlertHolder {
        public TextView subject,serverId,externalId,exhibitorId,groupName, title,message,startTime,
		endTime,triggerDistance,repeatDuration,extendedAttributes,activated,actionUrl;

        public BeaconAlertHolder(View view) {
            serverId = (TextView) view.findViewById(R.id.tv_1);
			externalId = (TextView) view.findViewById(R.id.tv_2);
            exhibitorId = (TextView) view.findViewById(R.id.tv_3);
			// tv_4 is the view the beacon screens fill with the name.
			activated = (TextView) view.findViewById(R.id.tv_4);
			groupName = (TextView) view.findViewById(R.id.tv_5);
			title = (TextView) view.findViewById(R.id.tv_6);
			message = (TextView) view.findViewById(R.id.tv_7);
			actionUrl = (TextView) view.findViewById(R.id.tv_8);
			startTime = (TextView) view.findViewById(R.id.tv_9);
			endTime = (TextView) view.findViewById(R.id.tv_10);
			triggerDistance = (TextView) view.findViewById(R.id.tv_11);
			repeatDuration = (TextView) view.findViewById(R.id.tv_12);
			extendedAttributes = (TextView) view.findViewById(R.id.tv_13);
        }
    }
}
