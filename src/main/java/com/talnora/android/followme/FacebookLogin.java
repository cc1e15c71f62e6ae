/*
 * Logs the user in to Facebook and returns their profile to the calling activity. The profile is a
 * JSON string under FB_PROFILE with RESULT_OK, or the result is RESULT_CANCELED on error or when
 * no user comes back. onCreate builds a status callback and opens a new session with it. Once the
 * session is opened, the callback requests the /me profile asynchronously and gathers fields from
 * it. The linked Facebook id is kept in the "Prefs" shared preferences; isLinked and getLinkedId
 * read it and callFacebookLogout removes it. onActivityResult must pass login results on to the
 * active session, or the flow never completes.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLogin extends TimedDualPaneActivity {
	
	/**
	 * Result extra key under which the gathered profile JSON string is handed back to the caller.
	 */
	public static final String FB_PROFILE = "fb_profile";
	
	/**
	 * Keys inside the profile JSON. The profile_fields loop may add more keys, named after the
	 * show's fields.
	 */
	public static final String FB_ID = "fb_id";
	public static final String FB_FIRST_NAME = "fb_first_name";
	public static final String FB_LAST_NAME = "fb_last_name";
	public static final String FB_EMAIL = "fb_email";
	public static final String FB_URL = "fb_url";
	public static final String FB_TITLE = "fb_title";
	public static final String FB_COMPANY = "fb_company";
	public static final String FB_USERNAME = "fb_username";
	
	/**
	 * Preference key holding the Facebook id of the last successful login; isLinked only tests
	 * whether it is present.
	 */
	private static final String FB_LINKED_ID = "fb_linked_id";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Session.StatusCallback statusCallback = new Session.StatusCallback() {
			
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// A session error ends the activity with RESULT_CANCELED.
				if (exception != null){
					setResult(RESULT_CANCELED);
					exception.printStackTrace();
					finish();
				}
				
				
                // Status callbacks arrive for each session state change, but only an opened
                // session triggers the profile request.
                if (session.isOpened()) {
                    // make request to the /me API
                    Request.newMeRequest(session,
                            new Request.GraphUserCallback() {

								@Override
								public void onCompleted(GraphUser user, Response response) {
									// A null user means the request gave no profile, so the caller
									// gets RESULT_CANCELED.
									if (user!=null){

										JSONObject fbInfo = new JSONObject();
										// Each put has its own try so that one failure keeps the
										// other fields. Null values are skipped, so the JSON holds
										// only fields the user actually has.
										try {
											fbInfo.put(FB_ID, user.getId());
											
										} catch (JSONException e) {
											e.printStackTrace();
										}
										
										if (user.getFirstName()!=null){
											try {
												fbInfo.put(FB_FIRST_NAME, user.getFirstName());
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										if (user.getLastName()!=null){
											try {
												fbInfo.put(FB_LAST_NAME, user.getLastName());
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										if (user.getProperty("email")!=null){
											try {
												fbInfo.put(FB_EMAIL, user.getProperty("email").toString());
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										if (user.getLink()!=null){
											try {
												fbInfo.put(FB_URL, user.getLink());
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										if (user.getUsername()!=null){
											try {
												fbInfo.put(FB_USERNAME, user.getUsername());
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										
										// Only the first work entry is read: its position name
										// becomes FB_TITLE and its employer name becomes
										// FB_COMPANY. optString yields an empty string for a
										// missing key, so the length checks are what filter out
										// absent names.
										JSONArray work = (JSONArray) user.getProperty("work");
										if (work!=null && work.length()>0){

											try {
												JSONObject job = work.optJSONObject(0);
												if (job != null){
													JSONObject position = job.optJSONObject("position");
													if (position!=null && position.optString("name")!=null && position.optString("name").length()>0){
														fbInfo.put(FB_TITLE, position.optString("name"));
													}
													JSONObject company = job.optJSONObject("employer");
													if (company!=null && company.optString("name")!=null && company.optString("name").length()>0){
														fbInfo.put(FB_COMPANY, company.optString("name"));
													}
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										
										// The show record's profile_fields list names extra user
										// properties to copy, and a field named custom uses its
										// custom_name instead. String values are copied as they
										// are, and objects give their name. Arrays are copied only
										// for multiselect fields, as a JSON array of the string
										// items and item names, and an empty result is not stored.
										// For example, [{"name":"Java"},"Go"] stores
										// ["Java","Go"]. Any exception skips just that one field.
										JSONObject show = SyncEngine.getShowRecord(FacebookLogin.this);
										//fill in the other fields that this event says it likes
										if (show.has("profile_fields")){
											JSONArray fields = show.optJSONArray("profile_fields");
											for (int i=0; i<fields.length(); i++){
												try {
													JSONObject field = fields.getJSONObject(i);
													String name = field.optString("name");
													if (name.equals("custom")){
														name = field.optString("custom_name");
													}
													String type = field.optString("type");
													Object property = user.getProperty(name);
													if (property!=null){
														if (property instanceof String){
															 property = (String) property;
															 fbInfo.put(name, property);
														} else if (property instanceof JSONObject){
															JSONObject objectProperty = (JSONObject) property;
															if (objectProperty.has("name")){
																fbInfo.put(name, objectProperty.optString("name"));
															}
														} else if (property instanceof JSONArray && "multiselect".equals(type)){
															JSONArray values = new JSONArray();
															JSONArray arrayProperty = (JSONArray) property;
															for (int j=0; j<arrayProperty.length(); j++){
																Object value = arrayProperty.get(j);
																if (value instanceof String){
																	values.put((String)value);
																} else if (value instanceof JSONObject){
																	JSONObject objectValue = (JSONObject) value;
																	if (objectValue.has("name")){
																		values.put((objectValue.optString("name")));
																	}
																}
															}
															if (values.length()>0){
																fbInfo.put(name, values);
															}
														}
													}
												} catch (Exception e){
												}
											}
										}
										
										// The linked id is saved before the result is returned, so
										// isLinked reports true from this point on.
										SharedPreferences preferences = ShellUtils.getSharedPreferences(FacebookLogin.this, "Prefs", 0);
										SharedPreferences.Editor editor = preferences.edit();
										editor.putString(FB_LINKED_ID, user.getId());
										editor.commit();
										
										// The profile reaches the caller as a string, which the
										// caller must parse back into JSON.
										Intent data = new Intent();
										data.putExtra(FB_PROFILE, fbInfo.toString());
										setResult(RESULT_OK, data);
										finish();
										
									} else {
										setResult(RESULT_CANCELED);
										finish();
									}
								}
                            }).executeAsync();
                }
				
			}
		};
		
		openActiveSession(this, true, statusCallback);

	}
	
	/**
	 * Builds a fresh session each time. SUPPRESS_SSO limits login to the web dialog. The cast
	 * means the activity must be a FacebookLogin.
	 */
	private static Session openActiveSession(Activity activity, boolean allowLoginUI, Session.StatusCallback callback) {
        Session.OpenRequest openRequest = new Session.OpenRequest(activity).setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO)
				.setPermissions(((FacebookLogin) activity).getPermissions())
				.setCallback(callback);

        Session session = new Session.Builder(activity).build();
		// With allowLoginUI true, as onCreate passes it, the session always opens. Otherwise it
		// opens only when a cached token was loaded, and null is returned in all other cases.
		if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
			Session.setActiveSession(session);
			session.openForRead(openRequest);
			return session;
		}
		return null;
	}
	
	public static boolean isLinked(Context ctx){
		return ShellUtils.getSharedPreferences(ctx, "Prefs", 0).contains(FB_LINKED_ID);
	}
	
	public static String getLinkedId(Context ctx){
		return ShellUtils.getSharedPreferences(ctx, "Prefs", 0).getString(FB_LINKED_ID, null);
	}
	
	public void onActivityResult(int requestCode, int resultCode, android.content.Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the login screen's result to the session so it can finish opening and fire the
		// status callback. It relies on openActiveSession having set an active session.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	/**
	 * Read permissions asked for at login; the email property is only filled in when email is
	 * granted.
	 */
	private List<String> getPermissions(){
		List<String> permissions = new ArrayList<String>();
        permissions.add("public_profile");
        permissions.add("email");
        return permissions;
	}

	/**
	 * A request to log out of a Facebook account.
	 */
	public static void callFacebookLogout(Context context) {
        // An open active session is closed and its token cleared. With no active session, a new
        // one is created and made active just to clear any cached token. Either way the stored
        // linked id is removed below, so isLinked turns false.
        Session session = Session.getActiveSession();
        if (session!=null){
            if (!session.isClosed()) {
                session.closeAndClearTokenInformation();
            }
        } else{
            session = new Session(context);
            Session.setActiveSession(session);
            session.closeAndClearTokenInformation();
        }
        SharedPreferences preferences = ShellUtils.getSharedPreferences(context, "Prefs", 0);
		SharedPreferences.Editor edit = preferences.edit();
		edit.remove("fb_linked_id");
		edit.commit();
    }

}
