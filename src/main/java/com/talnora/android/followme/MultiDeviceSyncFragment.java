/*
 * Shows a server-hosted device-login page in the fragment's web view and turns a custom-scheme
 * link from that page into an account-link request. init runs once the activity exists: it turns
 * off cookies, caching and saved form data, then loads the login page with the stored FMID after a
 * connectivity check passes. When the page navigates to a URL whose scheme matches
 * SyncEngine.urlscheme, shouldOverrideUrlLoading reads email and password from its query and,
 * after a second connectivity check, starts MDSTask. MDSTask sends them to the server in the
 * background. On success it stores them, clears server-sourced data and runs a sync; on failure it
 * pops the fragment and shows an alert.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class MultiDeviceSyncFragment extends HTMLViewFragment {

	public static final String TAG = "MultiDeviceSyncFragment";
	
	/**
	 * Sets fragmentTag to TAG and turns off the base class's custom background.
	 */
	public MultiDeviceSyncFragment() {
		super();
		
		fragmentTag = TAG;
		disableCustomBackground();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// init reads activity and webView, so it runs only after super.onActivityCreated has
		// returned.
		init();
	}
	
	private void init() {
		setActionBarTitle(SyncEngine.localizeString(activity, "Multi Device Sync"));
		
		// Cookies, cache, history, form data and saved passwords are turned off or cleared before
		// the login page loads, so no earlier session's data carries into it.
		CookieManager.getInstance().setAcceptCookie(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.clearHistory();
		webView.clearCache(true);
		webView.clearFormData();
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSaveFormData(false);

	    ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean isConnected, boolean onCapturedWifi) {
				// Only a live connection that is not behind a captive Wifi login loads the page.
				// The captive case and the no-connection case each get their own localized error.
				if (isConnected && !onCapturedWifi) {
					SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
					
					// The URL is the server URL, "/", the abbreviation,
					// "/attendee/device_login?fmid=" and the stored FMID. A missing FMID gives an
					// empty fmid value.
					webView.loadUrl(
							SyncEngine.getServerUrl(activity) + "/" +
							SyncEngine.abbreviation(activity) +
							"/attendee/device_login?fmid=" +
							prefs.getString("FMID", ""));	
				} else if (onCapturedWifi) {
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
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		FMApplication.disableStrictMode();
		
		Uri uri = Uri.parse(url);
		// Only links with the app's own scheme are handled here, and returning true keeps the web
		// view from loading them. Any other URL returns false, so normal loading goes on.
		if (uri != null && uri.getScheme().equals(SyncEngine.urlscheme(activity))) {
			HashMap<String, String> parameters = new HashMap<String, String>();
			String query = uri.getQuery();
			if (query != null) {
				// For example, "email=a&password=b" gives email "a" and password "b", each passed
				// through Uri.decode. A pair with no "=" maps its key to null, and a missing key
				// leaves the matching value null.
				String[] pairs = query.split("&");
				for (String pair : pairs) {
					String[] keyValue = pair.split("=");
					if (keyValue.length > 1) parameters.put(keyValue[0], Uri.decode(keyValue[1]));
					else parameters.put(keyValue[0], null);
				}
			}
			
			// These are final so the listener and MDSTask below can capture them.
			final String email = parameters.get("email");
			final String password = parameters.get("password");
			
			ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
				@Override
				public void onConnectionDetermined(boolean isConnected, boolean onCapturedWifi) {
					if (isConnected && !onCapturedWifi) {
						new MDSTask(email, password).execute();
					} else if (onCapturedWifi) {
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
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public void onWebViewError(WebView view, int errorCode, String description, String failingUrl) {
    	// Every load error reported here gets the same localized server-connection message,
    	// whatever errorCode or failingUrl is.
    	Utils.showConnectionError(activity,
    			SyncEngine.localizeString(activity, "serverConnectionErrorTitle", "Unable to connect to server"),
    			SyncEngine.localizeString(activity, "serverConnectionErrorBody", "The app is unable to connect to our servers at this time, please try again in a few minutes."),
    			false, false);
	}
	
	/**
	 * Runs the account-link request off the UI thread, with a modal progress dialog shown in
	 * onPreExecute and dismissed in onPostExecute. The Boolean it passes on is true when linking
	 * failed.
	 */
	private class MDSTask extends AsyncTask<Void, Void, Boolean> {

		private String email;
		private String password;
		
        public MDSTask(String email, String password) {
         super();
         this.email = email;
         this.password = password;
        }
        
        @Override
        protected void onPreExecute() {
        	progressDialog = new ProgressDialog(activity);
    		progressDialog.setMessage(SyncEngine.localizeString(activity, "Loading") + "...");
    		progressDialog.setIndeterminate(true);
    		// The dialog can't be cancelled, so the screen stays blocked until onPostExecute
    		// dismisses it.
    		progressDialog.setCancelable(false);
    		progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
			StringBuilder sb;		
			// Each credential goes through Uri.encode, so characters such as & or = inside it
			// don't split the query parameters.
			String nu = SyncEngine.getServerUrl(activity) + "/" +
					SyncEngine.abbreviation(activity) + 
					"/android/linkAccount?device_id=" + SyncEngine.getDeviceId(activity) + 
					"&install_id=" + Installation.id(activity) + 
					"&username=" + Uri.encode(email) +
					"&password=" + Uri.encode(password);
						
			// error starts true, so an exception, a non-JSON body or a body with no "error" field
			// all count as failure. Only an "error" value of false counts as success.
			boolean error = true;
			
			try {   
				HttpURLConnection urlConnection =  (HttpURLConnection)(new URL(nu).openConnection());
				// Connecting may take up to 30 seconds and each read up to 60 seconds before an
				// exception ends the attempt as a failure.
				urlConnection.setConnectTimeout(30000); //set timeout to 30 seconds
				urlConnection.setReadTimeout(60000);
				urlConnection.setRequestMethod("GET");
				urlConnection.addRequestProperty("Content-Type", "application/json");
				urlConnection.setDoInput(true);

				urlConnection.connect();

				sb = new StringBuilder();

				BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),"UTF-8"));
				String line = null;
				while ((line = br.readLine()) != null)
				{
					sb.append(line);
					// Lines are joined with newlines so the whole body is parsed as one JSON
					// document.
					sb.append('\n');
				}

				System.out.println(sb.toString());
				
				JSONObject responseObject = new JSONObject(sb.toString());
				error = responseObject.optBoolean("error", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return error;
        }

        @Override
        public void onPostExecute(Boolean error) {
        	
        	// The dialog is dismissed first, whatever the result, but only if it is still showing.
        	if (progressDialog != null && progressDialog.isShowing()) {
        		progressDialog.dismiss();
        	}
        	
        	if(error == false){
            	SharedPreferences myPrefs = ShellUtils.getSharedPreferences(activity,"Prefs", Context.MODE_PRIVATE);
            	SharedPreferences.Editor prefsEditor = myPrefs.edit();
            	// The linked account's email and password are stored under OnlineUsername and
            	// OnlinePassword in the Prefs file.
            	prefsEditor.putString("OnlineUsername", email);
            	prefsEditor.putString("OnlinePassword", password);
            	prefsEditor.commit();

            	//All server items are invalid now.
            	prefsEditor = myPrefs.edit();
            	// SSI and EI are reset to 0, and every row flagged isFromServer is deleted from
            	// the four user tables, so only locally created rows remain when the sync runs.
            	prefsEditor.putInt("SSI", 0);
            	prefsEditor.putInt("EI", 0);
            	prefsEditor.commit();

            	UserDatabase.getDatabase(activity).execSQL("DELETE FROM userScheduleItems WHERE isFromServer <> 0");
            	UserDatabase.getDatabase(activity).execSQL("DELETE FROM userExhibitorTags WHERE isFromServer <> 0");
            	UserDatabase.getDatabase(activity).execSQL("DELETE FROM userExhibitorVisits WHERE isFromServer <> 0");
            	UserDatabase.getDatabase(activity).execSQL("DELETE FROM userAbstractTags WHERE isFromServer <> 0");
            	
            	// The editor is reused after the earlier commit, so these two changes need a
            	// commit of their own.
            	prefsEditor.putBoolean("FM_Profile_Edited", true);
            	prefsEditor.remove("mds_id");
            	prefsEditor.commit();

            	// When the sync reports done, the dashboard is reloaded and a SettingsListFragment
            	// still attached under that tag is re-initialised. This fragment is then popped.
            	SyncEngine.sync(activity, new SyncEngine.Delegate() {
					@Override
					public void syncDone() {
						ScreenRendererActivity.reloadDashboard(activity);
						
						Fragment f = activity.getSupportFragmentManager().findFragmentByTag("SettingsListFragment");
	                    if (f != null && f instanceof SettingsListFragment && f.isAdded()) {
	                        ((SettingsListFragment)f).init();
	                    }
	                    
	                    popLastFragment();
					}
				}, true);
        	} else {
        		// On failure the fragment is popped first, and then a non-cancelable alert with a
        		// single OK button reports the failure.
        		popLastFragment();
        		new AlertDialog.Builder(activity)
                .setMessage(SyncEngine.localizeString(activity, "multiDeviceSyncFail", "Your account could not be linked."))
                .setTitle(SyncEngine.localizeString(activity, "Error"))
                .setCancelable(false)
                .setPositiveButton(SyncEngine.localizeString(activity, "Ok"),
                        new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                        })
                .show();
        	}
        }
	}

}
