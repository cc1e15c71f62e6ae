/*
 * Shows a full-screen lock dialog that blocks the app until a server accepts a username and code,
 * or, in single-sign-on mode, hands off to ExternalLoginActivity. onCreate starts InitLockScreen:
 * it inflates the inner view on the UI thread, loads the lock config, SSO flag and logo in the
 * background, then styles and shows the dialog. The config field it fills drives captions in
 * localizeString, colours in getColor and the SSO choice, so those give fallback results until the
 * load finishes. Each unlock attempt checks connectivity first, then runs UnlockTask; on success
 * the returned ids are stored and LaunchScreen is relaunched with an "unlocked" extra.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.talnora.android.followme.ConnectivityCheck.ConnectivityDeterminedListener2;
import com.talnora.android.followme.agsconclave.R;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class UnlockActivity extends Activity {

	private static final float LOGO_WIDTH = 256f;
	private static final float LOGO_HEIGHT = 125f;
	EditText username, code;
	TextView cancel, login, help;
	AlertDialog dialog;
	Bitmap logoImage;
	ImageView logo;
	View innerView;
	JSONObject config;
	/**
	 * Written by InitLockScreen.doInBackground through checkSsoUnlock and read in its
	 * onPostExecute, so it is only meaningful after the background load finishes.
	 */
	boolean isSSO = false;
	
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.unlock_dialog);
		
		new InitLockScreen().execute();
		
	}

	/**
	 * Clears the bitmap from the ImageView before recycling it, so the view is not left holding a
	 * recycled bitmap. Dismissing a still-showing dialog here keeps its window from outliving the
	 * activity.
	 */
	public void onDestroy(){
		super.onDestroy();
		
		if (logoImage != null && !logoImage.isRecycled()) {
			logo.setImageBitmap(null);
			logoImage.recycle();
			logoImage = null;
		}

		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}
	
	
	/**
	 * Sends the fixed code "check_for_lock" with a null username and errors disabled.
	 * UnlockTask.doInBackground returns false for a null username before building a request, and
	 * with errorEnabled and isConnectionError both false, onPostExecute shows nothing.
	 */
	private void checkForServerUnlock(){
		
		ConnectivityCheck.isConnected(this, new ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean isConnected, boolean captured_wifi) {
				
				// The captured_wifi flag wins over isConnected: a device that is connected but has
				// captured_wifi set gets the captured-Wi-Fi message and no request.
				if(isConnected && !captured_wifi) {
					new UnlockTask("check_for_lock", null,false).execute();
					
				}
				else if(captured_wifi){
					Utils.showConnectionError(UnlockActivity.this, SyncEngine.localizeString(UnlockActivity.this,"onCapturedWifiTitle", "Unable to connect to server"), SyncEngine.localizeString(UnlockActivity.this,"onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."), false, false);
				}
				else {
					Utils.showConnectionError(UnlockActivity.this, SyncEngine.localizeString(UnlockActivity.this,"noConnectionTitle", "Unable to connect to the internet"), SyncEngine.localizeString(UnlockActivity.this,"noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."), false, false);
				}
				
			}
		});
		
		
	}
	
	/**
	 * The field values are read inside the callback, so they are whatever the fields hold once
	 * connectivity is known, not when the button was pressed. Unlike the server check, this task
	 * is built with errorEnabled true, so a rejected login shows displayError.
	 */
	private void checkForUserUnlock(){
		
		ConnectivityCheck.isConnected(this, new ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean isConnected, boolean captured_wifi) {
				if(isConnected && !captured_wifi) {
					
					String code = null;
					if (UnlockActivity.this.code.getText() != null) {
						code = UnlockActivity.this.code.getText().toString();
					}
					String username = null;
					if (UnlockActivity.this.username.getText() != null) {
						username = UnlockActivity.this.username.getText().toString();
					}
					
							
					new UnlockTask(code, username,true).execute();
					
				}
				else if(captured_wifi){
					Utils.showConnectionError(UnlockActivity.this, SyncEngine.localizeString(UnlockActivity.this,"onCapturedWifiTitle", "Unable to connect to server"), SyncEngine.localizeString(UnlockActivity.this,"onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."), false, false);
				}
				else {
					Utils.showConnectionError(UnlockActivity.this, SyncEngine.localizeString(UnlockActivity.this,"noConnectionTitle", "Unable to connect to the internet"), SyncEngine.localizeString(UnlockActivity.this,"noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."), false, false);
				}
			}
		});
		
		
	}
	
	private void openSSO(){
		
		ConnectivityCheck.isConnected(this, new ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean isConnected, boolean captured_wifi) {
				if(isConnected && !captured_wifi) {
					
					// CLEAR_TOP and the "ssoUnlock" extra hand control to the external login
					// screen. This activity finishes at once, so the lock dialog is not left
					// behind it.
					Intent i = new Intent(UnlockActivity.this, ExternalLoginActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("ssoUnlock", true);
					startActivity(i);
					finish();


				}
				else if(captured_wifi){
					Utils.showConnectionError(UnlockActivity.this, SyncEngine.localizeString(UnlockActivity.this,"onCapturedWifiTitle", "Unable to connect to server"), SyncEngine.localizeString(UnlockActivity.this,"onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."), false, false);
				}
				else {
					Utils.showConnectionError(UnlockActivity.this, SyncEngine.localizeString(UnlockActivity.this,"noConnectionTitle", "Unable to connect to the internet"), SyncEngine.localizeString(UnlockActivity.this,"noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."), false, false);
				}
			}
		});
		
	}
	

	/**
	 * Runs one unlock request off the UI thread. It returns true only when the server's JSON has
	 * result "OK". The two flags decide which message onPostExecute shows on failure.
	 */
	private class UnlockTask extends AsyncTask<Void, Void, Boolean>{

		String code, username;
		boolean errorEnabled = true, isConnectionError = false;

		public UnlockTask(String code, String username, boolean errorEnabled){
			this.code = code;
			this.username = username;
			this.errorEnabled = errorEnabled;
		}
		
		@Override
		public Boolean doInBackground(Void... arg0) {
			
			// A null code or a null or empty username fails at once, with no network call and no
			// change to the error flags.
			if (code == null) {
				return false;
			}
			if (username == null || username.isEmpty()) {
				return false;
			}
			
			
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// The URL has the form <server>/<abbreviation>/unlock/<encoded code>. For example, the
			// code "ab c" becomes "ab%20c". The username is non-null by this point, so
			// "?username=" is always appended and the following "&device=android" joins a query
			// string that already exists.
			String url = SyncEngine.getServerUrl(UnlockActivity.this)+"/"+SyncEngine.abbreviation(UnlockActivity.this)+"/unlock/"+Uri.encode(code);
			if (username != null) {
				url += "?username="+Uri.encode(username);
			}
			url += "&device=android";
			
			
			try {

	            HttpGet method = new HttpGet(new URI(url));


	            HttpResponse response = httpClient.execute(method);
	            InputStream in = response.getEntity().getContent();
	            StringBuilder theString = new StringBuilder();

	            int len1 = 0;
	            byte[] buffer = new byte[1024];


	            // Each byte read is appended as one char, building the response text in 1024-byte
	            // chunks until read returns -1.
	            while( (len1 = in.read(buffer)) > 0) {
	                for(int n=0; n<len1; ++n) {

	                    theString.append((char)buffer[n]);
	                }
	            }


	            String value = theString.toString();


	            JSONObject result = new JSONObject(value);
	            // Any other result value, or a missing one, falls through to the final return
	            // false. That counts as wrong credentials when errorEnabled is set.
	            if (result.optString("result").equals("OK")) {
	            	
	            	SyncEngine.setFmid(UnlockActivity.this, result.optString("fmid"));
	            	SyncEngine.setSecureId(UnlockActivity.this, result.optString("secure_id"));
	            	return true;
	            }
			} catch (Exception ex) {
				FMApplication.handleSilentException(ex);
				ex.printStackTrace();
				// On any exception, the wrong-credentials dialog is switched off and the
				// server-connection message is chosen in onPostExecute instead.
				isConnectionError = true;
				errorEnabled = false;
		    }
			
			return false;
		}
		
		public void onPostExecute(Boolean unlocked) {
			if (unlocked) {
				// unlocked() starts LaunchScreen first. The dialog is then dismissed before
				// finish(), so its window is gone before the activity is destroyed.
				unlocked();
				if (dialog != null) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
				finish();
			}
			else if(errorEnabled) {
				displayError();
			}else if (isConnectionError) {
				Utils.showConnectionError(UnlockActivity.this, SyncEngine.localizeString(UnlockActivity.this,"serverConnectionErrorTitle", "Unable to connect to server"), SyncEngine.localizeString(UnlockActivity.this,"serverConnectionErrorBody", "The app is unable to connect to our servers at this time, please try again in a few minutes."), false, false);

			}
		}
		
	}
	
	
	/**
	 * onPreExecute builds the views on the UI thread before the background load. Every view is
	 * kept in an activity field because onPostExecute and setStyles use them later.
	 */
	protected class InitLockScreen extends AsyncTask<Void, Void, Void> {
		
		@Override
		public void onPreExecute(){

			LayoutInflater factory = LayoutInflater.from(UnlockActivity.this);
			innerView = factory.inflate(R.layout.unlock_innerview, null);

			logo = (ImageView) innerView.findViewById(R.id.logo);
			username = (EditText) innerView.findViewById(R.id.username);
			// config is still null here, so these hints come from the key text with any %% markers
			// removed, not from the loaded captions.
			username.setHint(localizeString("Username"));
			code = (EditText) innerView.findViewById(R.id.unlock_code);
			code.setHint(localizeString("Password"));
			code.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView arg0, int actionId, KeyEvent keyEvent) {
					// IME_NULL covers the Enter key on a hardware keyboard, and IME_ACTION_DONE
					// covers the soft keyboard's done action. Returning false still lets the
					// default editor handling run.
					if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
						checkForUserUnlock();
					}
					// pass on to other listeners. 
					return false;
				}
			});
			
			cancel = (TextView) innerView.findViewById(R.id.cancel_button);
			login = (TextView) innerView.findViewById(R.id.login_button);
			help = (TextView) innerView.findViewById(R.id.help_button);
			
			
			
			
		}
		
		@Override
		public Void doInBackground(Void... arg0) {
			
			// The order matters: checkSsoUnlock reads the config loaded by getUnlockConfig, and
			// fetchLogo reads the "logo" entry from it when no bundled logo asset exists.
			getUnlockConfig();
			checkSsoUnlock();
			logoImage = fetchLogo();
			return null;
		}
		
		@Override
		public void onPostExecute(Void element){
			
			if(isSSO){
				//only show sso button
				username.setVisibility(View.GONE);
				code.setVisibility(View.GONE);
				cancel.setVisibility(View.GONE);
				help.setVisibility(View.GONE);
			}
			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(UnlockActivity.this)
			.setCancelable(false)
			.setView(innerView);
			dialog = builder.create();
			
			// setStyles calls dialog.getWindow(), so it must come after builder.create().
			setStyles();
			
			// This runs after the SSO branch hid the cancel button, so a non-empty slug brings
			// cancel back even in SSO mode.
			if(SyncEngine.slug(UnlockActivity.this).length() > 0){
				cancel.setVisibility(View.VISIBLE);
				cancel.setText(localizeString("Cancel"));
				cancel.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						UnlockActivity.this.cancel();
					}
				});
			}

			if(isSSO){
				
				login.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						openSSO();
					}
				});
				
				// With the other controls hidden in SSO mode, the login button is centred
				// horizontally in its RelativeLayout.
				RelativeLayout.LayoutParams loginParams = (RelativeLayout.LayoutParams)login.getLayoutParams();
				loginParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				login.setLayoutParams(loginParams);
				
				dialog.show();
				
			}
			else{
				//regular login
				
				login.setText(localizeString("Login"));
				login.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						checkForUserUnlock();
					}
				});

				help.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						displayInfo();
					}
				});
				
				/*
				 * show keyboard on open
				 */
				if(username.requestFocus()){
					// The soft-input mode is set before dialog.show() so the keyboard opens with
					// the dialog when the username field takes focus.
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				}
				
				dialog.show();
				
				// Runs once the dialog is visible. As described at checkForServerUnlock, a failed
				// check leaves the dialog showing and silent.
				checkForServerUnlock();
				
			}
			
		}
		
	}
	
	private void displayInfo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The %%username%% and %%password%% markers are resolved by localizeString, either through
		// the captions or by having the %% removed.
		builder.setMessage(localizeString("Information Message", "Access to this app requires a %%username%% and %%password%% provided by the event organizers."))
		.setCancelable(true)
		.setPositiveButton(localizeString("OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog okDialog = builder.create();
		okDialog.show();
	}
	private void displayError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(localizeString("Error Title", "Error"));
		builder.setMessage(localizeString("Error Message", "You have entered an incorrect %%username%% and %%password%%."))
		.setCancelable(true)
		.setPositiveButton(localizeString("OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog okDialog = builder.create();
		okDialog.show();
	}

	/**
	 * Deactivates the current show and relaunches LaunchScreen without the "unlocked" extra.
	 */
	private void cancel(){
		SettingsListFragment.deactivateShow(this);
		reload(false);
	}

	private String localizeString(String key){
		return localizeString(key,key);
	}
	
	/**
	 * Looks up "{Lockscreen}" + key in config.captions, with value as the default. Pieces split on
	 * "%%" alternate between literal text (even indices) and placeholders (odd indices), which is
	 * why i is advanced twice per pass. For example, "a %%username%% b" splits into ["a ",
	 * "username", " b"]. "username" is replaced by the caption "{Lockscreen}username", or left as
	 * "username" if there is none. SCHEME and SHOWNAME are filled from SyncEngine instead.
	 */
	private String localizeString(String key, String value){
		
		String new_value = null;
		
		if (config != null && config.has("captions")) {
			
			JSONObject manifest_json = config.optJSONObject("captions");
			new_value = manifest_json.optString("{Lockscreen}" + key, value);
			
			String[] pieces = new_value.split("%%");
			// A single piece means the text has no %% markers, so it is returned unchanged.
			if (pieces.length == 1) {
				return new_value;
			}
			
			StringBuilder outValue = new StringBuilder();
			
			for (int i = 0; i < pieces.length; i++) {
				outValue.append(pieces[i]);
				i++;
				if (i < pieces.length) {
					if ("SCHEME".equals(pieces[i])) {
						outValue.append(SyncEngine.urlscheme(this));
					}
					else if ("SHOWNAME".equals(pieces[i])) {
						outValue.append(SyncEngine.getShowName(this));
					}
					else {
						outValue.append(manifest_json.optString("{Lockscreen}"+pieces[i], pieces[i]));
					}
				}
			}
			
			
			new_value = outValue.toString();
		}else {
			// Without a config or a captions object, placeholders are not resolved and only the %%
			// markers are removed. For example, "%%username%%" becomes "username".
			new_value = value.replaceAll("%%", "");
		}
		
		return new_value;
		
		
	}
	
	/**
	 * Returns defaultColor when config is null or the key is absent. Color.parseColor accepts
	 * strings such as "#FF0000". An unparseable string throws, is reported, and leaves the default
	 * in place.
	 */
	private int getColor(String key, int defaultColor){
		
		if (config != null) {
			try {
				
				String colorString = config.optString(key, null);
				
				if(colorString != null){
					defaultColor = Color.parseColor(colorString);
				}
				
			} catch (Exception ex) {
				// There's nothing we can do here.
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			}
		}
		return defaultColor;
	}
	
	private void getUnlockConfig() {
		
		// A non-empty slug takes the config from the show data's "lockdata" object. Otherwise the
		// order is the bundled asset cache/lockdata.json, then a copy in the files directory, then
		// a download.
		if (SyncEngine.slug(this).length() > 0) {
			
			JSONObject showData = ShellUtils.getShowData(UnlockActivity.this, SyncEngine.abbreviation(UnlockActivity.this));
			
			if(showData != null){
				config = showData.optJSONObject("lockdata");
			}
		}
		else {
			
			BufferedReader stream;
			
			try {
				List<String> assetsList = Arrays.asList(getAssets().list("cache/"));
				
				if (!assetsList.contains("lockdata.json")) {
					
					File configFile = new File(ShellUtils.getFilesDir(this), "lockdata.json");
					if (!configFile.exists()) {
						
						// The download only happens when neither the asset nor the stored file
						// exists. The response is then written to lockdata.json, so later launches
						// read that file and do not fetch again.
						URL u = new URL(SyncEngine.getServerUrl(this) + "/" + SyncEngine.abbreviation(this) + "/lockdata");
						HttpURLConnection c = (HttpURLConnection)u.openConnection();
						// Connection attempts give up after 10 seconds and reads after 60 seconds.
						// A timeout lands in the generic catch and leaves config null.
						c.setConnectTimeout(10000);
						c.setReadTimeout(60000);
						c.setRequestMethod("GET");
						c.connect();
						StringBuilder sb = new StringBuilder();
						InputStream in = c.getInputStream();
						BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
						String line = null;
						while ((line = br.readLine()) != null) {
							// Lines are joined without separators here but with '\n' in the file
							// and asset branches. JSON parsing accepts either.
							sb.append(line);
						}
						String value = sb.toString();
						config = new JSONObject(value);
						
						FileOutputStream os;
						os = new FileOutputStream(configFile);
						os.write(value.getBytes("UTF-8"));
						os.close();
						
					}
					else {
						stream = new BufferedReader(new InputStreamReader(new FileInputStream(configFile)));
						
						StringBuilder b = new StringBuilder();
						String oneLine;
						
						while ((oneLine = stream.readLine()) != null) {
							b.append(oneLine);
							b.append('\n');
						}
						stream.close();
						config = new JSONObject(b.toString());
					}
					
				}
				else {
					
					stream = new BufferedReader(new InputStreamReader(getAssets().open("cache/lockdata.json"),"UTF-8"));
					
					StringBuilder b = new StringBuilder();
					String oneLine;
					
					while ((oneLine = stream.readLine()) != null) {
						b.append(oneLine);
						b.append('\n');
					}
					
					stream.close();
					config = new JSONObject(b.toString());
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				// There's nothing we can do here.
				FMApplication.handleSilentException(ex);
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Uses the same source order as the config: the slug's per-show file in the shell files
	 * directory, then the bundled asset, then the config's "logo" URL through ImageCaching.
	 * Returns null if no source yields an image or an exception occurs.
	 */
	private Bitmap fetchLogo(){
		
		InputStream logoStream = null;

		try {

			if (SyncEngine.slug(this).length() > 0) {
				
				String logopath = ShellUtils.getShellFilesDir(this)+"/"+SyncEngine.abbreviation(this)+"_lockscreenlogo.png";
				File f = new File(logopath);
				if (f.exists()) {
					logoStream = new FileInputStream(new File(logopath));
				}
				
			}
			else {
				List<String> assetsList = Arrays.asList(getAssets().list("cache/"));
				if (!assetsList.contains("lockscreenlogo.png")) {
					String logoUrl = config.optString("logo");
					if (logoUrl == null) {
						return null;
					}
					return ImageCaching.imageForURL(this, logoUrl, true);
				}
				else {
					logoStream = getAssets().open("cache/lockscreenlogo.png");
				}
			}
			
			if(logoStream != null){
				return BitmapFactory.decodeStream(logoStream);
			}
			
		} catch (FileNotFoundException fnex) {
			fnex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
			FMApplication.handleSilentException(ex);
		} finally {
			// The finally block closes any stream opened above on every path, including a decode
			// that throws.
			if (logoStream != null) {
				IoUtils.closeSilently(logoStream);
			}
		}
		
		return null;
	}
	
	/**
	 * When a slug is set and the per-show logo file does not exist, this returns null rather than
	 * throwing. Without a slug, opening a missing asset throws an IOException to the caller.
	 */
	private InputStream getLogoStream() throws FileNotFoundException, IOException {
		InputStream logoStream = null;
		
		if (SyncEngine.slug(this).length() > 0) {
			
			String logopath = ShellUtils.getShellFilesDir(this)+"/"+SyncEngine.abbreviation(this)+"_lockscreenlogo.png";
			File f = new File(logopath);
			if (f.exists()) {
				logoStream = new FileInputStream(new File(logopath));
			}
			
		}
		else {
			logoStream = getAssets().open("cache/lockscreenlogo.png");
		}
		return logoStream;
	}
	
	private void unlocked() {
		
		reload(true);
		
	}
	
	/**
	 * CLEAR_TOP drops this activity's task entries above LaunchScreen, and "no_delay" is always
	 * sent. "unlocked" is added only on a successful unlock, not on cancel.
	 */
	private void reload(boolean unlocked) {
	
		Intent i = new Intent(UnlockActivity.this, LaunchScreen.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("no_delay", true);
		if (unlocked) {
			i.putExtra("unlocked", true);
		}
		UnlockActivity.this.startActivity(i);
		UnlockActivity.this.finish();
		
	}
	
	
	private void setStyles() {
		
		findViewById(R.id.background).setBackgroundColor(getColor("background_color",Color.WHITE));
		
		// A transparent window background with no dimming lets the activity's background colour
		// show around the rounded inner view.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		
		if (logoImage != null) {
			logo.setVisibility(View.VISIBLE);
			logo.setImageBitmap(logoImage);
		}
		
		/**
		 * view that holds text boxes and buttons
		 */
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setColor(getColor("view_color",Color.WHITE));
		// Corner radius and stroke width are converted from dp to pixels through Utils.dpToPx, so
		// they scale with screen density.
		gradientDrawable.setCornerRadius(Utils.dpToPx(this,10));
		gradientDrawable.setStroke(Utils.dpToPx(this,2),getColor("border_color",Color.BLACK));
		innerView.setBackgroundDrawable(gradientDrawable);
		
		gradientDrawable = new GradientDrawable();
		gradientDrawable.setColor(Color.WHITE);
		gradientDrawable.setStroke(1, Color.BLACK);
		gradientDrawable.setCornerRadius(Utils.dpToPx(this,10));
		
		// username and code share one GradientDrawable instance, so a later change to it affects
		// both fields.
		username.setBackgroundDrawable(gradientDrawable);
		
		code.setBackgroundDrawable(gradientDrawable);
		
		
		GradientDrawable buttonDrawable = new GradientDrawable();
		
		
		// The three buttons share this drawable, with fill and stroke both set to button_color.
		buttonDrawable.setColor(getColor("button_color",Color.BLACK));
		buttonDrawable.setStroke(1, getColor("button_color",Color.BLACK));
		
		help.setTextColor(getColor("button_text_color",android.graphics.Color.WHITE));
		help.setBackgroundDrawable(buttonDrawable);
		
		login.setTextColor(getColor("button_text_color",android.graphics.Color.WHITE));
		login.setBackgroundDrawable(buttonDrawable);
		
		cancel.setTextColor(getColor("button_text_color",android.graphics.Color.WHITE));
		cancel.setBackgroundDrawable(buttonDrawable);
		
	}
	
	/**
	 * A non-null config decides the mode from "ssoUnlock", defaulting to false. Only when the
	 * config could not be loaded does the R.string.ssoUnlock resource apply, and then only the
	 * exact text "true" turns SSO on.
	 */
	private void checkSsoUnlock(){
		
		if(config != null){
			isSSO = config.optBoolean("ssoUnlock",false);
		}else{
			isSSO = getResources().getString(R.string.ssoUnlock).equals("true");
		}
		
	}
	
	
}
