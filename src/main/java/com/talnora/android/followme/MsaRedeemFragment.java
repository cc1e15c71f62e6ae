/*
 * Shows the group's redeem web page in a WebView with cookies, caching, saved form data and saved
 * passwords switched off. It intercepts every navigation and acts only on URLs containing
 * "msaRedeem". For those URLs it checks connectivity, sends the code to the unlock endpoint in the
 * background, and reads the JSON reply. A reply with status OK unlocks the first returned show:
 * the app saves it, rewrites preferences, resets the databases and restarts at LaunchScreen. A bad
 * code or a failed request ends in an error dialog instead.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsaRedeemFragment extends HTMLViewFragment {
	public static final String TAG = "MsaRedeemFragment";
	
	public MsaRedeemFragment() {
		this.fragmentTag = "MsaRedeemFragment";
		disableCustomBackground();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs only after super.onActivityCreated has completed.
		init();
	}
	
	private void init() {
		setActionBarTitle(SyncEngine.localizeString(activity, "Private Shows"));
		
		// The URL has the form <server>/groups/<slug>/redeem.
		webView.loadUrl(SyncEngine.getServerUrl(activity) + "/groups/" + SyncEngine.slug(activity) + "/redeem");
		
		// These settings are applied after loadUrl has been called.
		CookieManager.getInstance().setAcceptCookie(false);
		
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.clearHistory();
		webView.clearCache(true);
		webView.clearFormData();
		
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSaveFormData(false);	
	}	
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		final Uri uri = Uri.parse(url);
		final String scheme = uri.getScheme();
		final String host = uri.getHost();
		
		// A plain substring test, so "msaRedeem" anywhere in the URL matches; returning true for
		// every URL keeps the WebView from following any link itself.
		if(url.contains("msaRedeem")) {
			ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
				@Override
				public void onConnectionDetermined(boolean connected, boolean onCapturedWifi) {
					// Redeems only when connected and not behind a captive-portal Wi-Fi; a captive
					// portal gets its own message, and anything else is reported as no connection.
					if(connected && !onCapturedWifi)
						redeemCode(uri.getQueryParameter("code"));
					else if(onCapturedWifi)
						Utils.showConnectionError(activity, SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"), SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."), false, false);
					else
						Utils.showConnectionError(activity, SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"), SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."), false, false);
				}
			});
		}

		return true;
	}	
		
	protected void redeemCode(final String code) {
		// A URL without a code parameter shows the code error without making any request.
		if(code == null) 
			showCodeError();
		else {
			new AsyncTask<Void, Void, Boolean>() {
				// Filled in on the background thread and read in onPostExecute; it is non-null
				// only when doInBackground returns true.
				JSONObject response = null;
				
				@Override
				public void onPreExecute() {
					try {
						if(MsaRedeemFragment.this.activity != null && progressDialog == null || !progressDialog.isShowing()) {
							progressDialog = ProgressDialog.show(MsaRedeemFragment.this.activity, SyncEngine.localizeString(MsaRedeemFragment.this.activity, "Loading"), null, true);
							progressDialog.setCancelable(true);		
						}
					} catch(WindowManager.BadTokenException e) {
						e.printStackTrace();
					}
				}
			
				@Override
				public Boolean doInBackground(Void... params) {		
					try {
						URL u = new URL(getRedeemUrl(code));
						HttpURLConnection c = (HttpURLConnection) u.openConnection(); 
						// Waits up to 10 seconds to connect and 60 seconds for data.
						c.setConnectTimeout(10000);
						c.setReadTimeout(60000);
						c.setRequestMethod("GET");
						c.connect();

						StringBuilder sb = new StringBuilder();
						String line;
						InputStream in = c.getInputStream();
						BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
						// Only a 200 reply is parsed; lines are joined without separators, which
						// does not affect JSON.
						if(c.getResponseCode() == 200) {			
							while ((line = br.readLine()) != null) 
								sb.append(line);
							String value = sb.toString();
							response = new JSONObject(value);
							return true;
						} 
					} catch(Exception ex) {
						ex.printStackTrace();
						FMApplication.handleSilentException(ex);
					}

					return false;
				}
			
				@Override
				public void onPostExecute(Boolean success) {
					dismissProgressDialog();
					
					if(success) {
						// Any status other than "OK" is treated as an unrecognized code; only the
						// first entry of "shows" is unlocked.
						if("OK".equals(response.optString("status"))) {
							JSONArray unlocked = response.optJSONArray("shows");
							unlockShow(unlocked.optString(0));
						} else
							showCodeError();
					} else {
						Utils.showConnectionError(activity, SyncEngine.localizeString(activity, "serverConnectionErrorTitle", "Unable to connect to server"), SyncEngine.localizeString(activity, "serverConnectionErrorBody", "The app is unable to connect to our servers at this time, please try again in a few minutes."), false, false);
					}
				}
			}.execute();
		}
	}
	
	protected void unlockShow(final String showcode) {
		new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			public Boolean doInBackground(Void... params) {
				try {
					// The show is saved and then read back; a null result stops the unlock and
					// returns false.
					ShellUtils.saveHiddenShow(MsaRedeemFragment.this.activity, showcode);
					FMShow showData = ShellUtils.getHiddenShow(MsaRedeemFragment.this.activity, showcode);
					if(showData == null)
						return false;
	
					SharedPreferences.Editor e = ShellUtils.getSharedPreferences(MsaRedeemFragment.this.activity, "Prefs", 0).edit();
					// Underscores become hyphens, for example "abc_2" is stored as "abc-2".
					e.putString("fm_abbreviation", showcode.replace("_","-"));
					e.putBoolean("locked", showData.locked);
					e.commit();
					
					boolean tabletModeEnabled = SyncEngine.multiPaneEnabled(MsaRedeemFragment.this.activity);

					ShellUtils.resetDatabases(MsaRedeemFragment.this.activity);

					FMApplication.updateRollbarCustomData(MsaRedeemFragment.this.activity);
										
					File f = ShellUtils.getFilesDir(MsaRedeemFragment.this.activity);
					f.mkdirs();

					// Marks the show as chosen by the user and clears the forcedToShow flag.
					MsaRedeemFragment.this.activity.getSharedPreferences("SlugPrefs", 0).edit().putBoolean("userSelectedShow", true).remove("forcedToShow").commit();

					// keep the multi pane setting read before the databases were reset
					ShellUtils.getSharedPreferences(MsaRedeemFragment.this.activity, "Prefs", 0).edit().putBoolean("multiPane", tabletModeEnabled).commit();
					
					SyncEngine.resetThemeObjects();

					// Shared profile data is copied only when the show is not already installed.
					if(!ShellUtils.isShowInstalled(MsaRedeemFragment.this.activity, showcode)) {
						ShellUtils.copySharedProfileData(MsaRedeemFragment.this.activity);					
						
					} 
			} catch (Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
				return false;
			}
			return true;
			}
			
			@Override
			public void onPostExecute(Boolean openShow) {
				// On false nothing is shown, and the user stays on the redeem page.
				if(openShow) {
					Toast.makeText(MsaRedeemFragment.this.activity, SyncEngine.localizeString(MsaRedeemFragment.this.activity, "Opening Show..."), Toast.LENGTH_SHORT).show();
					Intent i = new Intent(MsaRedeemFragment.this.activity, LaunchScreen.class);
					// Finishing the host activity after starting LaunchScreen keeps back
					// navigation from returning to the redeem page.
					i.putExtra("no_delay", true);
					startActivity(i);
					activity.finish();
				}
			}
		}.execute();	
	}	
	
	protected void showCodeError() {
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(ShellUtils.localizeString(activity, "Incorrect Code"));
		b.setMessage(ShellUtils.localizeString(activity, "Code not recognized."));
		// The listener is empty, so tapping OK only closes the dialog.
		b.setPositiveButton(ShellUtils.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		b.show();
	}
	
	protected String getRedeemUrl(String code) {
		// The code is URI-encoded, so "a b" is sent as "a%20b".
		return SyncEngine.getServerUrl(activity) + "/groups/" + SyncEngine.slug(activity) + "/unlockHiddenShow?code=" + Uri.encode(code);
	}

}
