package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;

/**
 * Handles the lead retrieval activation link that exhibitor staff receive
 * ("activateLeads?email=&token="). A device that already has lead capture opens the capture
 * screen. Otherwise the staff link is kept, like linkStaffAccount, and the app restarts with a
 * forced sync, which links the account with the server; the server's answer decides whether the
 * device becomes a lead capture device.
 */
public class ExhibitorActivation {

	/**
	 * Returns the intent to start. A device that already captures leads ignores the email and
	 * token and goes straight to lead capture.
	 */
	public static Intent handleActivation(Context ctx, HashMap<String, String> parameters) {
		Intent intent;
		if (SyncEngine.isExhibitorDevice(ctx)) {
			intent = new Intent(ctx, ScreenRendererActivity.class);
			intent.setData(Uri.parse(SyncEngine.urlscheme(ctx) + "://leadCapture"));
		} else {
			SharedPreferences.Editor prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit();
			prefs.putString("linkExhibitorAccEmail", parameters.get("email"));
			prefs.putString("linkExhibitorAccToken", parameters.get("token"));
			// commit writes synchronously, so the values are stored before the restart and its
			// forced sync.
			prefs.commit();
			intent = new Intent(ctx, LaunchScreen.class);
			intent.putExtra("force_sync", true);
		}
		return intent;
	}
}
