/*
 * Lists shell alerts and opens one in ShellAlertDetailFragment when it is tapped. initView loads
 * the alerts once into allAlerts. The adapter holds that same list, and buildRow draws each row
 * from it. Tapping a row or confirming "mark all" changes the read flags both in storage and on
 * the objects in that list. The visible rows are then redrawn and the alert badge is refreshed.
 * The theme's secondary colour tints the bullets and the mark-all control, falling back to
 * #006BBD.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.ShellAlert;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.agsconclave.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

public class ShellAlertListPage extends Page {

	private ListView alertListView;
	private ShellAlertAdapter alertListAdapter;
	private ArrayList<ShellAlert> allAlerts;
	private Map<String, ThemeVariable> themeVariables;
	/**
	 * Built once in the constructor from the localized 12 or 24 hour pattern and reused for every
	 * row's date.
	 */
	private SimpleDateFormat dateFormat;

	public ShellAlertListPage(ParentController pc) {
		super(pc);

		Context activity = pc.getActivity();
		if (DateFormat.is24HourFormat(activity)) {
			dateFormat = new SimpleDateFormat(
					SyncEngine.localizeString(activity, "dateTimeFormatString24", "EEEE, MMM d HH:mm"));
		} else {
			dateFormat = new SimpleDateFormat(
					SyncEngine.localizeString(activity, "dateTimeFormatString", "EEEE, MMM d h:mm a"));
		}
	}

	@Override
	public void update() {

	}

	@Override
	public void onShow() {
		if (mParentController!=null) {
			mParentController.updateActionBar(ShellUtils.localizeString(mParentController.getActivity(), "Alerts"));
		}
	}

	@Override
	protected View initView(final Context ctx) {

		// Loaded here, before any row is built, because buildRow reads it for the bullet colour.
		themeVariables = SyncEngine.getThemeVariables(mParentController.getActivity());
		View view = LayoutInflater.from(ctx).inflate(R.layout.shell_alerts_list, null);
		alertListView = (ListView) view.findViewById(R.id.shellAlertsListView);
		TextView emptyTextView = (TextView)view.findViewById(R.id.shellAlertsEmptyTextView);
		emptyTextView.setText(ShellUtils.localizeString(mParentController.getActivity(), "There are currently no alerts"));
		allAlerts = AlertConveniences.getShellAlerts(mParentController.getActivity(), true);
		alertListAdapter = new ShellAlertAdapter(mParentController.getActivity(), allAlerts);
		alertListView.setAdapter(alertListAdapter);
		// On a tap, the alert is first persisted as read when it was unread. Its in-memory flag is
		// set, only that row is redrawn, and the badge is refreshed before the detail page opens.
		alertListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View rowView, int rowPosition, long id) {
				ShellAlert currentAlert = allAlerts.get(rowPosition);
				if (!currentAlert.read) {
					currentAlert.markAsRead(mParentController.getActivity());
				}
				currentAlert.read = true;
				updateRow(rowPosition);
				ShellFragment.updateAlertBadge(ctx);
				openAlert(currentAlert.serverId);
			}
		});
		View markAllView = view.findViewById(R.id.markShellAlertsLayout);

		TextView markAllTextView = (TextView)view.findViewById(R.id.markShellAlertsReadTextView);
		ImageView markAllImageView = (ImageView)view.findViewById(R.id.markShellAlertsImageView);

		if (themeVariables!=null && themeVariables.containsKey("secondary-theme-color")) {
			markAllTextView.setTextColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
			markAllImageView.setColorFilter(Color.parseColor(themeVariables.get("secondary-theme-color").value));
		}
		else {
			markAllTextView.setTextColor(Color.parseColor("#006BBD"));
			markAllImageView.setColorFilter(Color.parseColor("#006BBD"));
		}

		markAllTextView.setText(ShellUtils.localizeString(mParentController.getActivity(), "Mark all Alerts as read"));

		markAllView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMarkAllMessagesReadDialog();
			}
		});
		// An empty or null list shows the empty message and hides the mark-all control; otherwise
		// the reverse.
		if (allAlerts != null && allAlerts.size() > 0) {
			emptyTextView.setVisibility(View.GONE);
			markAllView.setVisibility(View.VISIBLE);
		} else {
			emptyTextView.setVisibility(View.VISIBLE);
			markAllView.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * Wraps the same list object as allAlerts, so flag changes made by the page appear after
	 * notifyDataSetChanged without copying any data.
	 */
	private class ShellAlertAdapter extends BaseAdapter {
		Context ctx;
		ArrayList<ShellAlert> alerts;
		LayoutInflater mLayoutInflater;

		public ShellAlertAdapter(Context ctx, ArrayList<ShellAlert> alerts) {
			init(ctx);
			this.alerts = alerts;
		}

		private void init(Context ctx)
		{
			this.ctx = ctx;
			mLayoutInflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return alerts.size();
		}

		@Override
		public Object getItem(int i) {
			return alerts.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Uses the alert's rowId as the stable item id.
			return alerts.get(i).rowId;
		}

		@Override
		public View getView(int position, View view, ViewGroup container) {
			// Recycled rows are reused as they are; buildRow resets the typeface, bullet and text,
			// so no state carries over from the alert the row showed before.
			View view1 = (view != null) ? view : mLayoutInflater.inflate(R.layout.generic_list_row, null);
			return buildRow(position, view1, ctx);
		}
	}


	private View buildRow(int rowPosition, View row, Context ctx) {

		// Collects the title and the read state into the row's accessibility description;
		// complete() is called once all parts are added.
		ContentDescriptionManager cdm = new ContentDescriptionManager(ctx, row);

		Alert alert = allAlerts.get(rowPosition);

		TextView title = (TextView) row.findViewById(R.id.list_complex_title);
		TextView bulletIcon = (TextView)row.findViewById(R.id.bulletIcon);
		if (themeVariables!=null && themeVariables.containsKey("secondary-theme-color")) {
			bulletIcon.setTextColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
		}
		else {
			bulletIcon.setTextColor(Color.parseColor("#006BBD"));
		}

		cdm.add(alert.title);
		// An unread alert gets a bold title and a visible bullet. A read alert's bullet is
		// INVISIBLE rather than GONE, so it still takes up space and the titles stay aligned.
		if (!alert.read) {
			title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			bulletIcon.setVisibility(View.VISIBLE);
			cdm.addLocalized("Alert Unread");
		} else {
			title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			bulletIcon.setVisibility(View.INVISIBLE);
			cdm.addLocalized("Alert Read");
		}
		title.setText(alert.title);

		TextView subTitle = (TextView) row.findViewById(R.id.list_complex_caption);
		subTitle.setText(dateFormat.format(alert.date));
		subTitle.setVisibility(View.VISIBLE);

		cdm.complete();

		ListUtils.enforceTextSizeLimits(ctx, title);
		ListUtils.enforceTextSizeLimits(ctx, subTitle);

		return row;

	}

	/**
	 * The two bundle keys are what the detail fragment hands to AlertConveniences.getAlert.
	 * Nothing happens when there is no parent controller.
	 */
	private void openAlert(String serverId) {

		if (mParentController!=null) {

			Bundle alertBundle = new Bundle();

			alertBundle.putString("serverid", serverId);
			alertBundle.putString("type", "shellAlert");

			ShellAlertDetailFragment alertDetailFragment = new ShellAlertDetailFragment();
			alertDetailFragment.setArguments(alertBundle);
			mParentController.launchFragment(alertDetailFragment);

		}
	}

	private void updateRow(int rowPosition) {
		// getChildAt counts only on-screen rows. Position 12 with the first visible position at 10
		// gives child 2. A row that is scrolled off yields null and is redrawn by getView when it
		// comes back into view.
		View v = alertListView.getChildAt(rowPosition - alertListView.getFirstVisiblePosition());
		if (v != null) {
			buildRow(rowPosition, v, mParentController.getContext());
		}
	}

	private void showMarkAllMessagesReadDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(mParentController.getActivity());
		AlertDialog d = builder.setTitle(ShellUtils.localizeString(mParentController.getActivity(), "Mark All as Read"))
				.setMessage(ShellUtils.localizeString(mParentController.getActivity(), "Would you like to mark all messages as read?"))
				.setNegativeButton(ShellUtils.localizeString(mParentController.getActivity(), "No"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(ShellUtils.localizeString(mParentController.getActivity(), "Yes"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						UserDatabase.logAction(mParentController.getActivity(), "Shell Alerts Mark All Messages Read");
						// Only unread alerts are written to storage; all of them end up flagged
						// read in memory before the adapter refreshes every visible row.
						for (ShellAlert currentAlert : allAlerts) {
							if (!currentAlert.read) {
								AlertConveniences.markAlertRead(mParentController.getContext(), currentAlert.serverId);
								currentAlert.read = true;
							}
						}
						alertListAdapter.notifyDataSetChanged();
						ShellFragment.updateAlertBadge(mParentController.getContext());
					}
				}).create();
		d.show();
	}
}
