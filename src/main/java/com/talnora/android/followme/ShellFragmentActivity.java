package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.mivarix.paneslayout.PanesActivity;
import com.mivarix.paneslayout.PhoneDelegate;
import com.mivarix.paneslayout.TabletDelegate;

import java.util.Map;

public class ShellFragmentActivity extends PanesActivity {
	/**
	 * Shows the screen status message while a shell sync runs and hides it when the sync
	 * completes.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("shell_sync_started")) {
				setScreenStatusMessage(SyncEngine.localizeString(ShellFragmentActivity.this, "Updating Data"));
				// Uses the localized status bar height, defaulting to 5.0 when none is set.
				setScreenStatusHeight(SyncEngine.positiveFloatNamed(ShellFragmentActivity.this, "statusBarNotificationHeight", 5.0f));
				toggleScreenStatus(true);
			} else if (intent.getAction().equals("shell_sync_complete")) {
				toggleScreenStatus(false);
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On a restore the fragments come back from saved state, so none are added again; the
		// receivers are registered every time, and onDestroy always unregisters.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("shell_sync_started"));
		// The same receiver object is registered under both actions, so the single
		// unregisterReceiver call in onDestroy removes both registrations.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("shell_sync_complete"));

		// Everything below runs only on a fresh start, not when the activity is restored.
		if (savedInstanceState == null) {

			//Enable Web debugging for Developer Mode
			if (Build.VERSION.SDK_INT
					>= Build.VERSION_CODES.KITKAT) {
				if (SyncEngine.isDevMode(this)) {
					WebView.setWebContentsDebuggingEnabled(true);
				}
			}

			TimedFragment shellFragment;
			Bundle dataBundle = new Bundle();
			Bundle data = getIntent().getExtras();
			if (data != null) {
				// First make sure this isn't a deep link into a show
				if (data.containsKey("abbreviation")) {
					String abbr = data.getString("abbreviation");
					dataBundle.putString("abbreviation", abbr);
					shellFragment = new ShowDetailFragment();
					shellFragment.setArguments(dataBundle);
					addFragment(shellFragment);
					return;
				}
				// Copies the refresh flag into the shell fragment's arguments, defaulting to
				// false.
				if (data.containsKey("shellRefresh")) {
					boolean doShellRefresh = data.getBoolean("shellRefresh", false);
					dataBundle.putBoolean("shellRefresh", doShellRefresh);
				} 
			}
			shellFragment = new ShellFragment();
			shellFragment.setArguments(dataBundle);
			addFirstPanesFragment(shellFragment);

			// An intent URI with a host is handed to PanesURILauncher together with the shell
			// fragment just added.
			Uri locationUri = getIntent().getData();
			if (locationUri != null) {
				if (locationUri.getHost() != null) {
					PanesURILauncher.launchUri(this, locationUri, shellFragment);
				}
			}
		}

	}


	@Override
	public void onDestroy() {
		// Unregister since the activity is about to be closed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	/**
	 * Picks the tablet or phone pane layout and passes the saved state on to the chosen delegate.
	 */
	protected void initActivityDelegate(Bundle savedInstanceState) {

		if (Utils.isPanesTablet(this)) {
			mDelegate = new TabletDelegate(this);
		} else {
			mDelegate = new PhoneDelegate(this, false);
		}
		mDelegate.onCreate(savedInstanceState);
	}

	protected void initActionBar() {

		// The action bar is coloured only when the theme JSON is valid; otherwise it keeps its
		// existing colour.
		if (SyncEngine.hasValidThemeJson(this)) {

			Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(this);
			if (themeVariables!=null && themeVariables.containsKey("secondary-theme-color")){
				actionBar.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
			}
			else {
				actionBar.setBackgroundColor(Color.parseColor("#006BBD"));
			}
		}

		defaultBar = new DefaultModule(this); 
		actionBar.addModule(defaultBar);
		defaultBar.setIconEnabled(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for request codes 1001 to 1004 are forwarded to MyProfileFragment, but only
		// while it is attached.
		if (requestCode >= 1001 && requestCode <= 1004) {
			MyProfileFragment fragment = (MyProfileFragment) getSupportFragmentManager().findFragmentByTag("MyProfileFragment");

			if (fragment != null && fragment.isAdded()) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
}
