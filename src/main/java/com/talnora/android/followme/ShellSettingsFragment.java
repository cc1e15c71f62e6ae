/*
 * Builds the shell's settings list with two entries, plus a "Private Shows" entry when the
 * "showRedeemMenu" feature is on. Clicks are dispatched by comparing the tapped caption with the
 * same localized strings used to build the list, so the keys in populateSettings and
 * handleItemClick must stay identical. Private Shows opens the redeem screen only after a
 * connectivity check succeeds.
 */
package com.talnora.android.followme;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

/*
 * This class overrides some of the the default settings to simplify
 * the users options down to my profile, email all notes and,
 * when enabled, private shows
 */
public class ShellSettingsFragment extends SettingsFragment {
	public static final String TAG = "ShellSettingsFragment";
	public static final String CAPTION_CONTEXT = "Msa";
	ListView settingsList;


	public ShellSettingsFragment() {
		super();
		// Registers this fragment under its own tag, and not as a left-pane fragment.
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	@Override
	protected void populateSettings(ArrayList<SettingsFragment.SettingsListItem> settingsItems) {
		settingsItems.add(new SettingsListItem(SyncEngine.localizeString(activity, "MyProfile")));
		settingsItems.add(new SettingsListItem(SyncEngine.localizeString(activity, "Email All Notes")));
		if (SyncEngine.isFeatureEnabled(activity, "showRedeemMenu", false)) {
			settingsItems.add(new SettingsListItem(SyncEngine.localizeString(activity, "Private Shows")));
		}
	}
	
	@Override
	protected void handleItemClick(SettingsListItem clickedItem) {
		String caption = clickedItem.title;
		if (caption.equals(SyncEngine.localizeString(activity, "MyProfile"))) {
			Bundle args = new Bundle();
			// Opens the profile screen with "sharedProfile" set to true.
			args.putBoolean("sharedProfile", true);
			FMTemplateFragment profile = new MyProfileFragment();
			profile.leftPaneFragment = false;
			profile.setArguments(args);
			addFragment(this, profile);
		} else if (caption.equals(SyncEngine.localizeString(activity, "Email All Notes"))) {
			// Sends the action as a URL in the app's own scheme, with host "emailMsaNotes",
			// through the URI launcher.
			PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://emailMsaNotes"), this);
		} else if (caption.equals(SyncEngine.localizeString(activity, "Private Shows"))) {
			ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
				@Override
				public void onConnectionDetermined(final boolean connected, final boolean captured) {
					// There are three outcomes. Connected and not captured logs the action and
					// opens the redeem screen. Captured shows a message about a Wifi network that
					// needs a login. Anything else shows a no-connection message.
					if (connected && !captured) {
						UserDatabase.logAction(activity, "Opened MSA Redeem Code Screen");
						HTMLViewFragment fragment = new MsaRedeemFragment();
						fragment.leftPaneFragment = false;
						addFragment(ShellSettingsFragment.this, fragment);
					} else if (captured) {
						Utils.showConnectionError(activity,
								SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"),
								SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."),
								false, false);
					} else {
						Utils.showConnectionError(activity,
								SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"),
								SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."),
								false, false);
					}
				}
			});
		}
	}
}
