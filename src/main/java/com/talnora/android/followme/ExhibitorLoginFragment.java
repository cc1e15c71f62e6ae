/*
 * Links the device to an exhibitor staff account using an email and password. It also persists a
 * "schedule blocks availability" checkbox that is shown only when a staff id is already stored and
 * exhibitor meetings are enabled. The "Done" action either closes the screen or runs
 * LinkAccountTask, with a warning first when the email differs from the already linked one. The
 * task posts the credentials to the server's linkAccount endpoint while a progress dialog is
 * shown. On success it removes locally held schedule items and meeting data, stores the email, and
 * then either starts a background sync and pops the fragment, or restarts LaunchScreen with a
 * forced sync.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.Sync.SyncConveniences;
import com.talnora.android.followme.agsconclave.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ExhibitorLoginFragment extends TimedFragment implements View.OnClickListener {	
	EditText etUsername;
	EditText etPassword;
	
	/**
	 * Email of the already linked account, set in init only when a staff id is stored and meetings
	 * are enabled; while null, Done always links without a warning.
	 */
	String linkedEmail;
	
	CheckBox chkScheduleBlock;
	
	public static final String TAG = "ExhibitorLoginFragment";
	
	public ExhibitorLoginFragment() {
		fragmentTag = TAG;
		disableCustomBackground();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.exhibitor_login);
	}
	
	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		TextView done = new TextView(activity);
		done.setText(SyncEngine.localizeString(activity, "Done"));
		done.setTextColor(Color.WHITE);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String userName = etUsername.getText().toString();
				final String password = etPassword.getText().toString();
				
				// An empty email field acts as cancel and leaves the current link as it is.
				if (userName == null || (userName.length() <= 0)) {
					 // Cancel
					popLastFragment();
				} else {
					if (linkedEmail == null) {
						// Link!
						linkAccount(userName, password);
					} else {
						// Relinking to a different email is gated behind a warning because
						// postSync deletes meeting data; the task starts only after the user
						// presses OK.
						if (!userName.equals(linkedEmail)) {
							new AlertDialog.Builder(activity).setMessage(SyncEngine.localizeString(activity, "Warning! This device is already linked to an " +
									"exhibitor account! Linking to a new account will remove " +
									"meeting requests and delete any unrelayed data."))
									.setTitle(SyncEngine.localizeString(activity, "Warning"))
									.setNeutralButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											linkAccount(userName, password);
										}
									}).show();
						} else {
							// Cancel
							popLastFragment();
						}
					}
				}
			}
		});
		menuItems.add(done);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Exhibitor Login");
		
		setHasOptionsMenu(true);
		init();
	}
	
	private void init() {
		setActionBarTitle(SyncEngine.localizeString(activity, "Link Exhibitor"));
		
		TextView infoText = (TextView) findViewById(R.id.infotext);
		infoText.setText(SyncEngine.localizeString(activity, "Enter your email address and password to link your Exhibitor account with your device"));
		
		etUsername = (EditText) findViewById(R.id.username);
		etUsername.setHint(SyncEngine.localizeString(activity, "Email"));
		
		etPassword = (EditText) findViewById(R.id.password);
		etPassword.setHint(SyncEngine.localizeString(activity, "Password"));
		
		SharedPreferences settings = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
		
		chkScheduleBlock = (CheckBox) findViewById(R.id.scheduleBlock);
		// The staff id must be stored and non-empty and the "exhibitorMeetings" feature must be on
		// (off by default); otherwise the checkbox is hidden and linkedEmail stays null.
		if (settings.getString("linkedStaffId", null) != null && settings.getString("linkedStaffId", null).length() > 0 && SyncEngine.isFeatureEnabled(activity, "exhibitorMeetings", false)) {
			linkedEmail = settings.getString("linkedStaffEmail", null);
			etUsername.setText(linkedEmail);
			chkScheduleBlock.setText(SyncEngine.localizeString(activity, "%%My Schedule%% blocks availability"));
			// The checkbox starts unchecked when the preference was never written.
			chkScheduleBlock.setChecked(settings.getBoolean("schedule_blocks_availability", false));
			chkScheduleBlock.setOnClickListener(this);
		} else {
			chkScheduleBlock.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View arg0) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("schedule_blocks_availability", chkScheduleBlock.isChecked());
		// Each tap writes the new state at once with a synchronous commit, so nothing needs saving
		// when the screen closes.
		editor.commit();
	}
	
	@Override
	public void addMenuItems(Menu menu) {
		super.addMenuItems(menu);
		
		MenuItem addToCalendar = menu.add(SyncEngine.localizeString(activity, "Done"));
		// Forces the item to show in the action bar rather than in the overflow menu.
		MenuItemCompat.setShowAsAction(addToCalendar, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
	}
	
	private void linkAccount(String user, String pass) {
		LinkAccountTask at = new LinkAccountTask(user, pass);
		at.execute();
	}
	
	private class LinkAccountTask extends AsyncTask<Void, Void, Boolean> {
		
		private String email;
		private String password;
		
		/**
		 * Records a failed host lookup so onPostExecute can show the connectivity dialog instead
		 * of a login error.
		 */
		private UnknownHostException e;
		/**
		 * Stays 0 when the request throws before a response arrives, which sends onPostExecute to
		 * the generic error toast.
		 */
		private int responseCode;
		
		ProgressDialog progressDialog;
		
		public LinkAccountTask(String email, String password) {
			this.email = email;
			this.password = password;
		}
		
		@Override
		protected void onPreExecute(){
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(SyncEngine.localizeString(activity, "Loading") + "...");
			progressDialog.setIndeterminate(true);
			// The dialog cannot be dismissed by the user; each outcome of onPostExecute dismisses
			// it, on success through postSync.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			// The device's ANDROID_ID and the installation id go in the query string, while the
			// email and password are sent form-encoded in the POST body.
			String urlString = SyncEngine.getServerUrl(activity) + "/" + SyncEngine.abbreviation(activity) +
				"/staff/linkAccount?device_id=" +
				Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID) + "&install_id=" +
				Installation.id(activity);
			
			Boolean valid = false;
			
			try {
				HttpClient httpclient = new DefaultHttpClient();
			    HttpPost httppost = new HttpPost(urlString);
			    
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    nameValuePairs.add(new BasicNameValuePair("email", email));
			    nameValuePairs.add(new BasicNameValuePair("password", password));
			    
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			    
			    HttpResponse response = httpclient.execute(httppost);
				responseCode = response.getStatusLine().getStatusCode();
				
				// Only a 200 body is parsed; any other status leaves valid false.
				if (responseCode == 200) {
				    BufferedReader stream = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				    
				    StringBuilder b = new StringBuilder();
				    String oneLine = "";
	
				    while ((oneLine = stream.readLine()) != null) {
				        b.append(oneLine).append('\n');
				    }
				    String jsonString = b.toString();
				    
					JSONObject jsonResponse = new JSONObject(jsonString);
					
					System.out.println(jsonResponse.toString(3));
					
					// optBoolean returns false when "error" is absent, so a 200 body without that
					// key counts as success; {"error":true} gives false.
					valid = !jsonResponse.optBoolean("error");
				}
			} catch (UnknownHostException e) {
				this.e = e;
			} catch (Exception e) {
				// Other failures, such as unreadable JSON, leave valid false and e null, so
				// onPostExecute chooses between the invalid-login dialog and the generic toast
				// from responseCode.
				e.printStackTrace();
			}
			
			return valid;
		}
		
		@Override
		public void onPostExecute(Boolean result) {
			if (result) {
				// Link successful!
				Toast toast = Toast.makeText(activity, "Your account has been linked successfully", Toast.LENGTH_LONG);
				toast.show();
				
				// Get rid of pending user schedule items which won't be removed during sync
				Cursor c = null;
				Cursor m = null;
				try {
					// Do they match a meeting? If so, it's going to get deleted during sync
					c = UserDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM userScheduleItems WHERE serverId IS NOT NULL", null);
					// Each stored server id is checked against meetings one by one, and m is
					// closed on every pass so only the latest cursor can be open.
					while (c.moveToNext()) {
						m = UserDatabase.getDatabase(activity).rawQuery("SELECT * FROM meetings WHERE serverId = ?", new String[]{ c.getString(0) });
						if (m.getCount() == 0) {
							// No matching meetings
							UserDatabase.getDatabase(activity).execSQL("DELETE FROM userScheduleItems WHERE serverId = ?", new String[]{ c.getString(0) });
						}
						m.close();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
				finally {
					// Covers an exception thrown after m was opened but before it was closed in
					// the loop.
					if (m != null && !m.isClosed()) {
						m.close();
					}
					if (c != null) {
						c.close();
					}
				}
				
				// The progress dialog is still showing here; postSync dismisses it after its own
				// cleanup.
				postSync();
			} else if (e != null) {
				// No internet connection, cannot link!
				
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				
				ConnectivityCheck.showConnectivityRequiredDialog(activity);
				
				
			} else {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				
				// A 200 response that reached this branch means the server reported an error,
				// which is treated as bad credentials.
				if (responseCode == 200) {
					// Login failed!
					new AlertDialog.Builder(activity).setMessage(SyncEngine.localizeString(activity, "Invalid email address or password"))
						.setTitle(SyncEngine.localizeString(activity, "Error"))
						.setNeutralButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
					
				} else {
					// Unexpected response, cannot link!
					Toast toast = Toast.makeText(activity, SyncEngine.localizeString(activity, "An unknown error occured, try again later"), Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}
		
		private void postSync() {
			SharedPreferences settings = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
			// We linked successfully, clean up the data and go to the show!
			SharedPreferences.Editor editor = settings.edit();
			// Only the email is stored here; the staff id itself is not written by this class.
			editor.putString("linkedStaffEmail", email);
			editor.commit();
			
			// Get rid of pending meetings and user schedule items which won't be removed during sync
			Cursor c = null;
			
			try {
				// Schedule items tied to accepted meetings must be read and deleted before the
				// meetings table is emptied, or their server ids would be lost.
				c = UserDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM meetings WHERE status = 'accepted'", null);
				while (c.moveToNext()) {
					UserDatabase.getDatabase(activity).execSQL("DELETE FROM userScheduleItems WHERE serverId = ?", new String[]{ c.getString(0) });
				}
				// "WHERE 1" is always true in SQLite, so every row of each meeting table is
				// removed; messages are removed only when they belong to a meeting.
				UserDatabase.getDatabase(activity).execSQL("DELETE FROM meetings WHERE 1");
				UserDatabase.getDatabase(activity).execSQL("DELETE FROM meetingResponses WHERE 1");
				UserDatabase.getDatabase(activity).execSQL("DELETE FROM meetingComments WHERE 1");
				UserDatabase.getDatabase(activity).execSQL("DELETE FROM meetingAttendees WHERE 1");
				UserDatabase.getDatabase(activity).execSQL("DELETE FROM userMessages WHERE meetingId IS NOT NULL");
			}
			catch(Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
			finally {
				if (c != null) {
					c.close();
				}
			}
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			boolean isBackgroundSyncEnabled = SyncEngine.isFeatureEnabled(activity, "backgroundShowDataSync", false);
			boolean isManualSyncShowSponsorEnabled = SyncEngine.isFeatureEnabled(activity, "manualSyncShowSponsor", true);
			
			boolean hasSponsorGraphic = SponsorGraphics.hasMultipleSponsorLaunchGraphics(activity) || LaunchScreen.hasLegacySponsorLaunch(activity, false);
			
			// Background sync is used only when it is enabled (off by default) and there is no
			// sponsor screen to show, either because "manualSyncShowSponsor" (on by default) is
			// off or because no sponsor graphic exists.
			if (isBackgroundSyncEnabled 
					&& (!isManualSyncShowSponsorEnabled || !hasSponsorGraphic)) {
				
				// The activity is held in a final local so the sync callback can still reach it
				// after this fragment has been popped.
				final Activity syncActivity = activity;
				SyncConveniences.performBackgroundSync(syncActivity, new SyncEngine.Delegate() {
					@Override
					public void syncDone() {
						SyncConveniences.handleSyncComplete(syncActivity);
					}
				});
				
				popLastFragment();
			} else {
				// The fallback relaunches LaunchScreen with a forced, undelayed sync and finishes
				// the current activity.
				Intent i = new Intent(activity, LaunchScreen.class);
				i.putExtra("force_sync", true);
				i.putExtra("no_delay", true);
				activity.startActivity(i);
				activity.finish();
			}
		}
	}
}
