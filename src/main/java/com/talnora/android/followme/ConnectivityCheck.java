/*
 * isConnected checks the active network on the calling thread, and with no connected network it
 * posts a false result at once. Otherwise a background thread probes the server URL from
 * SyncEngine and posts the reachable and captured pair back through a main-looper Handler. The
 * single-listener form turns that pair into either its success callback or a dialog or toast that
 * explains the problem. startServiceIfNeeded keeps the receiver and its context in two static
 * fields, guarded by the class lock.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.talnora.android.followme.Sync.ClientSyncManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asynchronous check that the device has a network and that the show server answers. The answer
 * is always delivered on the main thread.
 *
 * A network that is up but whose request to the server is redirected to another host (a Wi-Fi
 * login or terms page) is reported as captured. startServiceIfNeeded registers, once per process,
 * a receiver that restarts waiting downloads and the client sync when the network comes back.
 */
public class ConnectivityCheck {
	/**
	 * Used for both the connect and the read timeout, so a probe that connects slowly and then
	 * reads slowly can take up to about 20 seconds.
	 */
	private static final int TIMEOUT_MS = 10000;
	/**
	 * Set together in startServiceIfNeeded and compared there to skip a second registration.
	 */
	private static BroadcastReceiver networkReceiver;
	private static Context receiverContext;

	public interface ConnectivityDeterminedListener {
		void onConnectionEstablished();
	}

	public interface ConnectivityDeterminedListener2 {
		void onConnectionDetermined(boolean connected, boolean capturedWifi);
	}

	/**
	 * Calls back only when the server can be reached; otherwise the user is told why not.
	 */
	public static void isConnected(final Context c, final ConnectivityDeterminedListener l) {
		// Bridges to the two-flag form. Only a plain success reaches l; a captured network counts
		// as failure here even though it reports connected.
		isConnected(c, new ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean connected, boolean capturedWifi) {
				if (connected && !capturedWifi) {
					l.onConnectionEstablished();
				} else {
					showConnectionProblem(c, capturedWifi);
				}
			}
		});
	}

	public static void isConnected(Context c, final ConnectivityDeterminedListener2 l) {
		// Bound to the main looper, whatever thread calls this, so both result paths run the
		// listener on the main thread.
		final Handler main = new Handler(Looper.getMainLooper());
		NetworkInfo network = activeNetwork(c);
		if (network == null || !network.isConnected()) {
			main.post(new Runnable() {
				@Override
				public void run() {
					l.onConnectionDetermined(false, false);
				}
			});
			return;
		}
		// A captive portal is only recognised on Wi-Fi. On mobile data, a redirect to another host
		// gives reachable false and captured false, so it reads as no connection.
		final boolean onWifi = network.getType() == ConnectivityManager.TYPE_WIFI;
		final String serverUrl = SyncEngine.getServerUrl(c);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean reachable;
				final boolean captured;
				// With no server URL configured, a connected network is taken as reachable without
				// any probe.
				if (serverUrl == null || serverUrl.length() == 0) {
					reachable = true;
					captured = false;
				} else {
					int answer = probe(serverUrl);
					// Example: on Wi-Fi a redirect to another host gives captured true and
					// reachable true, and the single-listener form shows the captured-Wi-Fi
					// message. PROBE_FAILED gives false for both.
					captured = onWifi && answer == PROBE_REDIRECTED;
					reachable = answer == PROBE_ANSWERED || captured;
				}
				main.post(new Runnable() {
					@Override
					public void run() {
						l.onConnectionDetermined(reachable, captured);
					}
				});
			}
		}, "ConnectivityCheck").start();
	}

	public static void showConnectivityRequiredDialog(final Context c) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				String title = SyncEngine.localizeString(c, "connectivityRequiredTitle", "Internet connection required");
				String body = SyncEngine.localizeString(c, "connectivityRequiredBody",
						"This feature needs an internet connection. Please connect and try again.");
				// A dialog needs a live activity window, so a finishing activity or a non-activity
				// context gets a long toast showing only the title.
				if (c instanceof Activity && !((Activity) c).isFinishing()) {
					new AlertDialog.Builder(c).setTitle(title).setMessage(body)
							.setPositiveButton(SyncEngine.localizeString(c, "OK", "OK"), null).show();
				} else {
					Toast.makeText(c, title, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	public static synchronized void startServiceIfNeeded(Context c) {
		final Context app = c.getApplicationContext();
		// The application context is compared by reference, so a repeat call from any activity of
		// the same process returns here without registering again.
		if (networkReceiver != null && receiverContext == app) {
			return;
		}
		receiverContext = app;
		networkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Registering for this action delivers the current state at once as a sticky
				// broadcast. Skipping it means restarts happen only on later network changes.
				if (isInitialStickyBroadcast()) {
					return;
				}
				NetworkInfo network = activeNetwork(app);
				if (network != null && network.isConnected()) {
					// Downloads are restarted only when one is waiting, and sync only when the
					// sync manager is already running, so a reconnect never starts either from
					// nothing.
					if (DownloadsManager.hasActiveDownload(app)) {
						try {
							DownloadsManager.startServiceIfNeeded(app);
						} catch (IllegalStateException e) {
							// no service starts while the app is in the background; LaunchScreen
							// starts it on the next launch
						}
					}
					if (ClientSyncManager.isSyncManagerRunning()) {
						ClientSyncManager.sync(app);
					}
				}
			}
		};
		// Registered on the application context, so it is tied to the process rather than to any
		// activity.
		app.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private static final int PROBE_ANSWERED = 0;
	private static final int PROBE_REDIRECTED = 1;
	private static final int PROBE_FAILED = 2;

	/**
	 * Any HTTP answer from the server's own host counts as reachable; a redirect to another host
	 * is what a captive portal gives.
	 */
	private static int probe(String serverUrl) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(serverUrl);
			connection = (HttpURLConnection) url.openConnection();
			// Redirects are not followed, so the 3xx status and its Location header can be
			// inspected here.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setUseCaches(false);
			// Any status, even a 404 or a 500, counts as answered. Only an IOException such as a
			// refused connection, a timeout or a failed name lookup gives PROBE_FAILED.
			int code = connection.getResponseCode();
			if (code >= 300 && code < 400) {
				String location = connection.getHeaderField("Location");
				// Location is resolved against the request URL, so a relative "/login" keeps the
				// same host and counts as answered. A 3xx without a Location header also counts as
				// answered.
				if (location != null && !url.getHost().equalsIgnoreCase(new URL(url, location).getHost())) {
					return PROBE_REDIRECTED;
				}
			}
			return PROBE_ANSWERED;
		} catch (IOException e) {
			return PROBE_FAILED;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static NetworkInfo activeNetwork(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated the same as having no active network.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	private static void showConnectionProblem(Context c, boolean capturedWifi) {
		String title;
		String body;
		if (capturedWifi) {
			title = SyncEngine.localizeString(c, "onCapturedWifiTitle", "Unable to connect to server");
			body = SyncEngine.localizeString(c, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms.");
		} else {
			title = SyncEngine.localizeString(c, "noConnectionTitle", "Unable to connect to the internet");
			body = SyncEngine.localizeString(c, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again.");
		}
		// Only an activity can host the connection error UI; other contexts get a long toast with
		// the title alone.
		if (c instanceof Activity) {
			Utils.showConnectionError(c, title, body, false, false);
		} else {
			Toast.makeText(c, title, Toast.LENGTH_LONG).show();
		}
	}

	private static void runOnMain(Runnable r) {
		// Already on the main thread, the runnable runs at once and the dialog appears before the
		// call returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
