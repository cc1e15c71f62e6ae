/*
 * Builds a web-view form that asks for an email address and a password, and uses the answers to
 * link the device to a server-side account. InitializeOPLTask renders the form from a template in
 * the background. On the UI thread it stores the TemplateForm, attaches it to the web view and
 * registers this fragment for its callbacks. shouldOverrideUrlLoading catches links whose host is
 * submitForm or oplHelp. A submit saves the link in submitUrl and asks the form to check itself,
 * and onCompleteCheck then either warns or passes the saved link to login, which checks
 * connectivity and runs OnlineProfileLoginTask.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateForm;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.rollbar.android.Rollbar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class OPLFragment extends FMTemplateFragment implements TemplateForm.JavascriptCallbacks{
	public static final String TAG = "OPLFragment";
	/**
	 * Stays null until InitializeOPLTask's onPostExecute runs; onSubmitClick calls into it, so
	 * submit links are only expected once the form is loaded.
	 */
	private TemplateForm templateForm = null;
	/**
	 * Carries the submit link from onSubmitClick to onCompleteCheck, which reads it and then
	 * resets it to null. A null value makes the callback show the required-field warning instead
	 * of logging in.
	 */
	private String submitUrl = null;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Online Profile Login");
		init();
	}
	
	@Override 
	protected boolean shouldOverrideUrlLoading(WebView view, String url){		
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
	
		boolean handled = true;

		if("submitForm".equals(host)) {
			onSubmitClick(url);
		}
		else if("oplHelp".equals(host)){
			onHelpClick();
		}else
			handled = super.shouldOverrideUrlLoading(view, url);
					
		return handled;	
	}

	@Override
	public void onCompleteCheck(boolean isComplete) {
		try{
			// A missing submitUrl is treated like an incomplete form, because login needs the
			// link's query string to read the fields.
			if (!isComplete || submitUrl == null) {
				Toast.makeText(activity, SyncEngine.localizeString(activity, "OnlineProfileRequiredFieldError", "You must supply an email address and a password."), Toast.LENGTH_LONG).show();
			}
			else {
				login(submitUrl);
			}
			
			// Cleared on both branches, so a later completeness check without a new submit cannot
			// log in again with stale values.
			submitUrl = null;
		}catch(Exception ex){
			// Failures are reported and printed but not rethrown, so the web view callback returns
			// normally.
			Rollbar.reportException(ex);
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onLoadFinished(WebView view, String url){
		// Passes this screen's help key to helpManager every time the page finishes loading.
		helpManager.trigger("ch_tmpl_opl");
	}

	
	private void init(){		
		new InitializeOPLTask().execute();
	}
	
	private void onHelpClick(){
		// A screens row named onlineProfileLoginHelp takes priority; only when the query returns
		// no row is the web help page for the app's abbreviation shown in an HTMLViewFragment.
		QueryResults cursor = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId FROM screens WHERE name = ?", new String[]{"onlineProfileLoginHelp"});			
		Bundle args = new Bundle();
		
		Fragment fragment;
		
		if (cursor.moveToFirst()) {
			args.putString("name", "onlineProfileLoginHelp");
			fragment = new ScreenRendererFragment();
		} else {
			args.putString("url", "http://www.vendorsite.example/" + SyncEngine.abbreviation(activity) + "/iphone/loginhelp.html");
			args.putString("title", SyncEngine.localizeString(activity, "Help"));
			fragment = new HTMLViewFragment();
		}
		fragment.setArguments(args);
		
		// The fragment is only pushed when the activity is a FragmentLauncher, and the cast is to
		// PanesActivity, so the host activity has to be both.
		if(activity != null && activity instanceof FragmentLauncher){
			((PanesActivity)activity).addFragment(this, fragment);
		}
	}
	
	private void onSubmitClick(String url){
		// Saved first because the completeness result comes back through onCompleteCheck, which
		// needs this link to read the field values.
		submitUrl = url;
		templateForm.checkFormComplete();			
	}

	private void login(String url){
		String tmpEmail = "";
		String tmpPass = "";
		
		try{
			// The form posts with GET to the app's scheme, so the values arrive as query
			// parameters named after the fields, email and password.
			JSONObject params = TemplateForm.getQueryParams(url);
			tmpEmail = params.optString("email", "");
			tmpPass = params.optString("password", "");
		}catch(JSONException jex){
			// On a parse failure both values stay empty, and login still goes on to the
			// connectivity check with them.
			jex.printStackTrace();
		}
		
		final String emailAddress = tmpEmail;
		final String password = tmpPass;
		
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
			@Override
			public void onConnectionDetermined(boolean isConnected, boolean isCaptured) {
				// The captured case comes from networks that intercept requests, such as Wifi
				// needing login or accepted terms, and it gets its own message before the plain
				// no-connection case.
				if (isConnected && !isCaptured){
					// we have an internet connection
					new OnlineProfileLoginTask(activity, emailAddress, password).execute(); 
				}
				else if (isCaptured){
					Utils.showConnectionError(activity, SyncEngine.localizeString(activity, "onCapturedWifiTitle", "Unable to connect to server"),
							SyncEngine.localizeString(activity, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."),
							false, false);
				}
				else{
					Utils.showConnectionError(activity, SyncEngine.localizeString(activity, "noConnectionTitle", "Unable to connect to the internet"),
							SyncEngine.localizeString(activity, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."),
							false, false);
				}
			}
		});
	}
	
	/**
	 * Sends the link request off the UI thread behind a progress dialog. It returns true when
	 * linking did not succeed, and false only when the server reports no error.
	 */
	private class OnlineProfileLoginTask extends AsyncTask<Void, Void, Boolean>{
		private ProgressDialog pd;
		private Context ctx;
		private String url;
		/**
		 * Set only after the response body parsed as JSON, so onPostExecute can tell a server-side
		 * rejection from a transport or parse failure.
		 */
		private boolean requestComplete = false;
		
		private String emailAddress;
		private String password;

		
		public OnlineProfileLoginTask(Context ctx, String emailAddress, String password){
			this.ctx = ctx;
			this.emailAddress = emailAddress;
			this.password = password;
			this.url = SyncEngine.getServerUrl(ctx)+"/"+
					SyncEngine.abbreviation(ctx)+"/android/linkAccount"+
					"?device_id="+ SyncEngine.getDeviceId(ctx)+
					"&install_id="+ Installation.id(ctx)+
					"&username="+ Uri.encode(emailAddress)+
					"&password="+ Uri.encode(password);
		}

		@Override
        public void onPreExecute(){	
			// show a progress dialog here
			pd = ProgressDialog.show(ctx, ShellUtils.localizeString(ctx, "Loading..."),
					ShellUtils.localizeString(ctx, "Please Wait"));	
	    }
	
		@Override
		public Boolean doInBackground(Void... params) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
	        	// It waits up to 30 seconds to connect and 60 seconds per read; a timeout throws
	        	// and lands in the catch.
	        	conn.setConnectTimeout(30000);
	        	conn.setReadTimeout(60000);
	        	
				conn.setRequestMethod("GET");
				conn.addRequestProperty("Content-Type", "application/json");
				conn.setDoInput(true);
				conn.connect();
				
				StringBuilder jsonString = new StringBuilder();
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String line;
				// Reads the whole body, rejoining lines with newline characters before parsing.
				while ((line = in.readLine()) != null) {
					jsonString.append(line).append('\n');
				}
				
				System.out.println(jsonString.toString());
								
				JSONObject jo = new JSONObject(jsonString.toString());
				requestComplete = true;
				// A missing error key counts as failure: {"error":false} returns false, while {}
				// returns true.
				return jo.optBoolean("error", true); //false means the account was linked
				
			}catch (Exception ex) {
				SyncEngine.filterExceptions(ex);
				// Any exception, including a body that is not JSON, leaves requestComplete false,
				// so onPostExecute shows the server connection error.
				return true; //also true when unsuccessful!
			}
		}
		
		
		
		    
	    @Override
	    public void onPostExecute(final Boolean error) {
	    	// Dismissed only while still showing, before any result dialog appears.
	    	if(pd != null && pd.isShowing())
				pd.dismiss();
	    	
	    	if (!error) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle(SyncEngine.localizeString(ctx, "onlineLoginSuccessTitle", "Account linked successfully"));
				builder.setMessage(SyncEngine.localizeString(ctx, "onlineLoginSuccessMessage", "Your account has been linked successfully.  This app will now download your profile."));
				builder.setCancelable(false);
				builder.setPositiveButton(SyncEngine.localizeString(ctx, "OK", "OK"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					
						//restart through the launch screen with a force sync flag so the profile gets downloaded
						Intent intent = new Intent(ctx, LaunchScreen.class);
						intent.putExtra("force_sync", true);
						intent.putExtra("no_delay", true);
		
						// Saving OnlineUsername lets InitializeOPLTask pre-fill the email field
						// next time; SSI and EI are reset to 0 in the same commit.
						SharedPreferences.Editor prefsEditor = ShellUtils.getSharedPreferences(ctx, "Prefs", 0).edit();
						prefsEditor.putString("OnlineUsername", emailAddress);
						prefsEditor.putString("OnlinePassword", password);
						
						prefsEditor.putInt("SSI", 0);
						prefsEditor.putInt("EI", 0);
						prefsEditor.commit();
						
						//clear out any items that came from the server so the next sync doesn't create dupes
						UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userScheduleItems WHERE isFromServer <> 0");
						UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userExhibitorTags WHERE isFromServer <> 0");
						UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userExhibitorVisits WHERE isFromServer <> 0");
						
						//now kill the app to reload everything.
						activity.finish();
						// LaunchScreen receives force_sync and no_delay after the current activity
						// is finished.
						ctx.startActivity(intent);
					}
				});
				
				builder.show();
			}
	    	else {
	    		if (requestComplete) {
	    			// the login attempt failed on the server side
		    		AlertDialog.Builder builderRequestFailed = new AlertDialog.Builder(ctx);
		    		builderRequestFailed
		    			.setTitle(SyncEngine.localizeString(ctx, "Profile Not Found"))
		    			.setMessage(SyncEngine.localizeString(ctx, "ProfileNotFound", "Please check your email address and password and try again. " +
		    					"If your online profile is empty, you will not be able to use this feature. " +
		    					"If you initially created your profile on the show website within the past 24 hours, " +
		    					"please try again later."))
		    			.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null)
		    			.create().show();
	    		}
	    		else {
	    			// an error occurred, including a failure to get a connection or invalid JSON from the server
	    			Utils.showConnectionError(activity, SyncEngine.localizeString(ctx, "serverConnectionErrorTitle", "Unable to connect to server"),
		    				SyncEngine.localizeString(ctx, "serverConnectionErrorBody", "The app is unable to connect to our servers at this time, please try again in a few minutes."),
		    				false, false);
	    		}
			}
	    }
	}

	/**
	 * Builds the form HTML in doInBackground and hands the form and HTML to the web view in
	 * onPostExecute.
	 */
	private class InitializeOPLTask extends AsyncTask<Void, Void, String>{
		/**
		 * Filled in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
		 * the UI thread.
		 */
		TemplateForm form = null;
		
		@Override
		public String doInBackground(Void... nothing){
			setActionBarTitle(SyncEngine.localizeString(activity, "Online Profile Login"));
			
			Template tpl = FMTemplateTheme.getTemplate(activity, null, "online_profile_login", null);
			
			//init form templating object
			form = new TemplateForm(activity, tpl);
			form.setFormMethod("get");
			// The action uses the app's own scheme with host submitForm, which
			// shouldOverrideUrlLoading routes to onSubmitClick.
			form.setFormAction(SyncEngine.urlscheme(activity)+"://submitForm");
			
			form.createParagraph(Utils.convertPlainTextToHtml(activity, SyncEngine.localizeString(activity, "onlineProfileExplanation", "This allows your online schedule and exhibitors to be imported." +
					" Changes on the show's website can take up to 24 hours to be imported."),2));
			
			//attempt to default
			String emailAddress = ShellUtils.getSharedPreferences(activity, "Prefs", 0).getString("OnlineUsername", null);
			
			// The saved username is null when no earlier link succeeded, which leaves the field
			// empty; the password field is always passed null.
			form.createSingleline("email", "text", SyncEngine.localizeString(activity, "onlineProfileUsername", "Email Address"),emailAddress, true);
			form.createSingleline("password", "password", SyncEngine.localizeString(activity, "onlineProfilePassword", "Password"), null, true);
			form.createSubmitButton(SyncEngine.localizeString(activity, "Submit"));
			
			//add help button
			if( SyncEngine.isFeatureEnabled(activity, "onlineProfileShowHelpButton", true) ){
				tpl.assign( "BUTTONURL", SyncEngine.urlscheme(activity)+"://oplHelp");
				tpl.parse("main.helpbutton");
			}

			return finishParsingTemplate(tpl);
		}

		
		@Override
		public void onPostExecute(String html){
			// Assigned here on the UI thread, so templateForm becomes non-null just before the
			// page is loaded.
			templateForm = form;
			templateForm.setWebview(webView);
			templateForm.setCallbacks(OPLFragment.this);
			// Loaded with a null base URL; the form's links still use the app's scheme and so
			// reach shouldOverrideUrlLoading.
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			templateForm.setTemplateLoaded(activity);
		}
	}

}
