package com.talnora.android.followme;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Lets a linked exhibitor staff member set the times they are available for meetings. The
 * availability form is a page of the show server's staff area, identified like the staff account
 * link (device id and install id) plus the linked staff id; the times saved there are the
 * "meeting_slots" that the exhibitor meeting JSON serves to attendees.
 */
public class ExhibitorAvailabilityFragment extends HTMLViewFragment {

	public static final String TAG = "ExhibitorAvailabilityFragment";

	public ExhibitorAvailabilityFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Set Availability");
		setTimedId(SyncEngine.getLinkedStaffId(activity));
		setActionBarTitle(SyncEngine.localizeString(activity, "Set Availability"));
		// The page lives on the server, so it is loaded only once a connection is found. It is
		// skipped if the view is gone by then.
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
			public void onConnectionEstablished() {
				if (webView != null) {
					webView.loadUrl(getAvailabilityUrl(activity));
				}
			}
		});
	}

	private static String getAvailabilityUrl(Context ctx) {
		String staffId = SyncEngine.getLinkedStaffId(ctx);
		// Each value is percent-encoded so it cannot break the query string.
		return SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/staff/availability?device_id="
				+ Uri.encode(Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID))
				+ "&install_id=" + Uri.encode(Installation.id(ctx))
				+ "&staff_id=" + Uri.encode(staffId != null ? staffId : "");
	}
}
